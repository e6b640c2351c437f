/*
 * Binds each public static String field to the key of the same name in this package's messages
 * properties file. NLS fills the fields once, in the static initializer, when the class is first
 * used.
 */
package org.ixvanix.nativecommon.po.editor;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.ixvanix.nativecommon.po.editor.messages"; //$NON-NLS-1$

	public static String POPage_Title_RemoveLang;
	public static String POPage_Title_AddLang;
	public static String POPage_Error_KeyExists;
	public static String POPage_Error_Save;
	public static String POPage_FormTitle;
	public static String POPage_KeyHeader;
	public static String POPage_PartName;
	public static String POPage_Progress_CreatePO;
	public static String POPage_Progress_CreatePO2;
	public static String POPage_RemoveKey;
	public static String POPage_SelectAll;
	public static String POPage_StrDesc;
	public static String POPage_StrTitle;
	public static String POPage_Tooltip_AddKey;
	public static String POPage_Tooltip_AddLang;
	public static String POPage_Tooltip_RemoveLang;
	public static String POPage_VisibilityDesc;
	public static String POPage_VisibilityTitle;
	public static String ComboSelectionDialog_BaseLang;
	public static String ComboSelectionDialog_NoBaseLang;

	static {
		// Runs on first use of the class, before any field can be read.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}

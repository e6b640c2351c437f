/*
 * Holds the localized strings for the resource manager view and its dialog. The static block calls
 * NLS.initializeMessages, which fills each public static String field from the properties bundle
 * named after this class, matching bundle keys to field names.
 */
package org.ixvanix.nativecommon.rm.ui.view;

import org.eclipse.osgi.util.NLS;

public class TizenRMMessages extends NLS {
	// view
	public static String VIEW_NOT_AVAILABLE;
	public static String VIEW_NOT_SUPPORT_PROJECT;
	public static String VIEW_LABEL_TITLE_DIRECTORY;
	public static String VIEW_LABEL_TITLE_RESOLUTION;
	public static String VIEW_LABEL_TITLE_LANGUAGE;

	public static String VIEW_ACTION_TOOLTIP_PIN;
	public static String VIEW_ACTION_OPEN;
	public static String VIEW_ITEM_DEFAULT;
	public static String VIEW_RESOLUTION_ALL;

	// dialog
	public static String DIALOG_TABLE_COLUMN_LOCALE;
	public static String DIALOG_TABLE_COLUMN_DELETE;
	public static String DIALOG_LABEL_DPI;
	public static String DIALOG_TITLE;
	public static String DIALOG_BUTTON_ADD;
	public static String DIALOG_REMOVE_MESSAGE;
	public static String DIALOG_REMOVE_MESSAGE2;

	static {
		// initialize resource bundle
		NLS.initializeMessages(TizenRMMessages.class.getName(),
				TizenRMMessages.class);
	}

}

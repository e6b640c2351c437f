/*
 * Shows a modal error dialog over the workbench's modal dialog shell, with the title taken from
 * the JFace "error" resource string.
 */
package org.ixvanix.common.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.PlatformUI;

public class DialogUtil {

	public static void openErrorDialog(String message) {
		MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				JFaceResources.getString("error"), message); //$NON-NLS-1$
	}
}

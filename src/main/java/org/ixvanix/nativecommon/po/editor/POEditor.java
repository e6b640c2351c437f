/*
 * Hosts a single form page for the edited file. The page is given the file, its project and the
 * file-system location of the project's res/po folder. Saving is handed to the page, and Save As
 * is turned off.
 */
package org.ixvanix.nativecommon.po.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * The editor of res/po/*.po files: hosts one POEditorPage for the project's
 * res/po folder.
 */
public class POEditor extends FormEditor {

	public static final String PAGE_ID = "org.ixvanix.nativecommon.po.editor.POEditorPage"; //$NON-NLS-1$

	private POEditorPage page;

	@Override
	protected void addPages() {
		// The editor input must adapt to a workspace file; otherwise file is null and the next
		// line fails.
		IFile file = Adapters.adapt(getEditorInput(), IFile.class);
		IProject project = file.getProject();
		setPartName(file.getName());
		page = new POEditorPage(this, PAGE_ID, file.getName(),
				project.getFolder("res/po").getLocation(), project, file); //$NON-NLS-1$
		try {
			addPage(page);
		} catch (PartInitException e) {
			// addPages cannot throw checked exceptions, so a page that fails to start is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		page.doSave(monitor);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}

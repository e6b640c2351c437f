/*
 * Shows the resource configurations of the project behind the workbench's current selection, as a
 * tab folder or as expandable sections toggled by the toolbar switch. showProject discards the
 * current layout and body and builds new ones, or a not-available label when no open project is
 * selected; update fills the layout from a newly built ResConfig. A post-selection listener
 * changes the project. A workspace listener rebuilds or refreshes the view on the UI thread when
 * the project or anything under its res folder changes. Both listeners are added in
 * createPartControl and removed in dispose.
 */
package org.ixvanix.nativecommon.rm.ui.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.ixvanix.common.util.DialogUtil;
import org.ixvanix.common.util.SWTUtil;
import org.ixvanix.nativecommon.rm.model.ResConfig;
import org.ixvanix.nativecommon.rm.model.ResConfig.Item;
import org.ixvanix.nativecommon.rm.model.ResConfig.Key;

/**
 * The Resource Manager view: the resource configurations of the project
 * selected in the workbench, as tabs or as folding sections.
 */
public class TizenRMView extends ViewPart {

	public static final String ID = "org.ixvanix.nativecommon.rm.ui.view.TizenRMView"; //$NON-NLS-1$

	private Composite parent;
	private Composite body;
	private IProject project;
	private RMViewTabFolder tabFolder;
	private RMExpandableLayout expandableLayout;
	/**
	 * false shows tabs; true shows expandable sections.
	 */
	private boolean folding;

	private final Action switchAction = new Action() {
		@Override
		public void run() {
			folding = !folding;
			showProject();
		}
	};

	private final Action openAction = new Action(TizenRMMessages.VIEW_ACTION_OPEN) {
		@Override
		public void run() {
			doOpenAction();
		}
	};

	private final ISelectionListener selectionListener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			IProject selected = getProject(selection);
			// Selections from this view, selections without a resource, and the same project are
			// ignored, so the view keeps its last project.
			if (part != TizenRMView.this && selected != null && !selected.equals(project)) {
				project = selected;
				showProject();
			}
		}
	};

	private final IResourceChangeListener resourceListener = new IResourceChangeListener() {
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			// only what changes under res/, and the project's closing, opening or removal, change the configurations
			IResourceDelta delta = project == null ? null : event.getDelta().findMember(project.getFullPath());
			// The OPEN flag covers both the closing and the opening of the project.
			if (delta != null && (delta.getKind() == IResourceDelta.REMOVED || (delta.getFlags() & IResourceDelta.OPEN) != 0
					|| delta.findMember(project.getFolder("res").getProjectRelativePath()) != null)) { //$NON-NLS-1$
				// Workspace events can arrive outside the UI thread, so the widgets are touched
				// later, on that thread.
				SWTUtil.asyncExec(parent.getDisplay(), new Runnable() {
					@Override
					public void run() {
						// The view may have been disposed before this runs.
						if (parent.isDisposed() || project == null) {
							return;
						}
						// the layout is built while the project is open, the label while it is not
						if (project.isOpen() && (tabFolder != null || expandableLayout != null)) {
							update();
						} else {
							showProject();
						}
					}
				});
			}
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(new FillLayout());
		getViewSite().getActionBars().getToolBarManager().add(switchAction);
		// The starting project comes from the current selection and may be null, in which case the
		// label is shown.
		project = getProject(getSite().getWorkbenchWindow().getSelectionService().getSelection());
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(selectionListener);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener,
				IResourceChangeEvent.POST_CHANGE);
		showProject();
	}

	private static IProject getProject(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IResource res = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (res != null) {
				return res.getProject();
			}
		}
		return null;
	}

	// builds the layout shown for the project, or the label when there is none
	private void showProject() {
		disposeLayout();
		if (body != null) {
			body.dispose();
		}
		body = new Composite(parent, SWT.NONE);
		boolean available = project != null && project.isOpen();
		// The switch works only while there is an open project to show.
		switchAction.setEnabled(available);
		// The switch shows the mode it would change to: while folding it offers the tab folder,
		// and the other way round.
		if (folding) {
			setSwitchAction(RMViewTabFolder.TEXT, RMViewTabFolder.ENABLE_ICON, RMViewTabFolder.DISABLE_ICON);
		} else {
			setSwitchAction(RMExpandableLayout.TEXT, RMExpandableLayout.ENABLE_ICON,
					RMExpandableLayout.DISABLE_ICON);
		}
		if (!available) {
			body.setLayout(new FillLayout());
			new Label(body, SWT.WRAP).setText(TizenRMMessages.VIEW_NOT_AVAILABLE);
		} else {
			if (folding) {
				expandableLayout = new RMExpandableLayout(body, this);
			} else {
				tabFolder = new RMViewTabFolder(body, this, SWT.TOP);
			}
			update();
		}
		// Both flags are set so that the new body and all its children are laid out again.
		parent.layout(true, true);
	}

	/**
	 * The fields are cleared so that update, the resource listener and doOpenAction can see that
	 * no layout exists.
	 */
	private void disposeLayout() {
		if (tabFolder != null) {
			tabFolder.dispose();
		}
		if (expandableLayout != null) {
			expandableLayout.dispose();
		}
		tabFolder = null;
		expandableLayout = null;
	}

	private void setSwitchAction(String text, ImageDescriptor enabled, ImageDescriptor disabled) {
		switchAction.setText(text);
		switchAction.setToolTipText(text);
		switchAction.setImageDescriptor(enabled);
		switchAction.setDisabledImageDescriptor(disabled);
	}

	private void update() {
		// A new ResConfig on each call, so res.xml is read again and every configuration folder is
		// walked again.
		Set<Item> items = new ResConfig(project).getItems();
		if (tabFolder != null) {
			tabFolder.update(items);
		} else if (expandableLayout != null) {
			expandableLayout.update(items);
		}
	}

	public IProject getProject() {
		return project;
	}

	public void createDefaultItem() {
		// Creates res and then res/contents when either is missing; the resource listener then
		// sees the change under res and refreshes the view. A failure is shown in an error dialog.
		IFolder res = project.getFolder("res"); //$NON-NLS-1$
		IFolder contents = res.getFolder("contents"); //$NON-NLS-1$
		try {
			if (!res.exists()) {
				res.create(true, true, null);
			}
			if (!contents.exists()) {
				contents.create(true, true, null);
			}
		} catch (CoreException e) {
			DialogUtil.openErrorDialog(e.getMessage());
		}
	}

	public List<IAction> getActions(Item item) {
		// Every item gets a new list holding only the shared open action.
		List<IAction> actions = new ArrayList<IAction>();
		actions.add(openAction);
		return actions;
	}

	public void doOpenAction() {
		// Needs a layout, which exists only while an open project is shown.
		List<Key> keys = tabFolder != null ? tabFolder.getSelectedKeys() : expandableLayout.getSelectedKeys();
		for (Key key : keys) {
			// Folders are skipped. A file that fails to open shows an error, and the remaining
			// files still open.
			if (key.isKey()) {
				try {
					IDE.openEditor(getSite().getPage(), (IFile) key.getRes());
				} catch (PartInitException e) {
					DialogUtil.openErrorDialog(e.getMessage());
				}
			}
		}
	}

	@Override
	public void setFocus() {
		body.setFocus();
	}

	@Override
	public void dispose() {
		// Removing both listeners stops callbacks into the disposed view.
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(selectionListener);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		disposeLayout();
		super.dispose();
	}
}

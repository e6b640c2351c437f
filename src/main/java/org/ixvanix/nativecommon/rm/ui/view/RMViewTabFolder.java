/*
 * Builds the resource manager panel: a project name label, a separator, and a vertical sash with a
 * tab folder above an info pane. Each ResConfig.Item gets one tab, but all tabs share a single
 * TreeViewer; selecting a tab reattaches the viewer's composite to that tab, sets the item as
 * input and refills the directory, resolution and language labels. update reconciles the tabs
 * against a new item set and then redraws. The tree accepts dropped files, which are copied into a
 * workspace folder. It can be dragged out as file paths, a key string or a C call snippet, and its
 * context menu and open action are delegated to the owning view.
 */
package org.ixvanix.nativecommon.rm.ui.view;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.TreeDragSourceEffect;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.part.PluginDropAdapter;
import org.ixvanix.common.CommonPlugin;
import org.ixvanix.common.core.command.file.DirectoryCopyHandlingCommand;
import org.ixvanix.common.util.ArrayUtil;
import org.ixvanix.common.util.FileUtil;
import org.ixvanix.common.util.ImageUtil;
import org.ixvanix.nativecommon.rm.model.ResConfig;
import org.ixvanix.nativecommon.rm.model.ResConfig.Item;
import org.ixvanix.nativecommon.rm.model.ResConfig.Key;

public class RMViewTabFolder {
	/**
	 * DIRECTORY and ITEM are TabItem data keys: DIRECTORY holds getDirForResXml() for matching
	 * existing tabs in addTabItem, and ITEM holds the Item itself, read by getSelectedItem and
	 * removeTabItem.
	 */
	private static final String DIRECTORY = "dir"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String ITEM = "item"; //$NON-NLS-1$

	private TabFolder tabFolder;
	private final TizenRMView rmView;

	/**
	 * One viewer serves every tab; only its input and its host tab change.
	 */
	private TreeViewer treeViewer;

	private Composite parent;
	private SashForm sashForm;
	private Label directoryText;
	private Label resolutionText;
	private Label languageText;
	private Composite infoItemComp;
	private Label separator;
	private Label projectName;
	/**
	 * Held in a field so removeAllListener can detach exactly this listener.
	 */
	private SelectionAdapter selectionAdapter;

	public static final ImageDescriptor ENABLE_ICON = ImageUtil
			.getImageDescriptor("org.ixvanix.nativecommon", //$NON-NLS-1$
					"icons/rm/elcl18/switch_tab.png"); //$NON-NLS-1$
	public static final ImageDescriptor DISABLE_ICON = ImageUtil
			.getImageDescriptor("org.ixvanix.nativecommon", //$NON-NLS-1$
					"icons/rm/dlcl18/switch_tab.png"); //$NON-NLS-1$
	public static final String DESCRIPTION = ""; //$NON-NLS-1$

	public static final String TEXT = "Switch Tab List";
	public MenuManager menuMgr;

	/**
	 * The tab folder must exist before createListViewer, because the tree's composite is created
	 * as a child of tabFolder; createInfo then adds the info pane as the sash's second child,
	 * below the folder.
	 */
	public RMViewTabFolder(Composite parent, final TizenRMView view, int style) {
		this.parent = parent;
		rmView = view;
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		projectName = new Label(parent, SWT.NONE);
		projectName.setText(rmView.getProject().getName());

		separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		separator.setLayoutData(layoutData);

		sashForm = new SashForm(parent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setLayout(new GridLayout());
		tabFolder = new TabFolder(sashForm, style);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		// A tab switch moves the shared tree into the new tab and refreshes the info labels.
		selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				drawTabBody();
				drawInfoTable();
			}
		};
		tabFolder.addSelectionListener(selectionAdapter);

		createListViewer();

		createInfo(sashForm);
	}
	
	public void pack(){
		sashForm.pack();
	}

	/**
	 * Each createInfoItem call fills both columns of a row: a bold title on the left and an empty
	 * value label on the right, which is returned and stored for drawInfoTable.
	 */
	public void createInfo(Composite parent) {
		infoItemComp = new Composite(parent, SWT.BORDER);
		infoItemComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = GridLayoutFactory.fillDefaults().numColumns(2).create();
		gl.marginHeight += 5;
		gl.marginWidth += 5;
		infoItemComp.setLayout(gl);
		directoryText = createInfoItem(infoItemComp,
				"Directory");
		resolutionText = createInfoItem(infoItemComp,
				"Resolution");
		languageText = createInfoItem(infoItemComp,
				"Language");
	}

	/**
	 * With no selected tab the labels keep their old values; language is shown only as an image,
	 * never as text.
	 */
	public void drawInfoTable() {
		ResConfig.Item item = getSelectedItem();
		if (null == item) {
			return;
		}
		directoryText.setText(item.getDir());
		resolutionText.setText(item.getResolutionToString());
		languageText.setImage(item.getLocaleImage());
	}

	private Label createInfoItem(Composite parent, String title) {
		Label l = new Label(parent, SWT.NONE);
		GridData gd = GridDataFactory.swtDefaults().create();
		gd.widthHint = 100;
		l.setLayoutData(gd);
		l.setText(title);
		// The bold font copies the name and height of the label's first FontData; each label owns
		// its own font, which is disposed along with the label.
		FontData fontData = l.getFont().getFontData()[0];
		Font font = new Font(l.getDisplay(), new FontData(fontData.getName(),
				fontData.getHeight(), SWT.BOLD));
		l.setFont(font);
		l.addDisposeListener(e -> font.dispose());
		Label valueLabel = new Label(parent, SWT.NONE);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		valueLabel.setLayoutData(gd1);
		return valueLabel;
	}

	public void dispose() {
		projectName.dispose();
		separator.dispose();
		tabFolder.dispose();
		treeViewer.getControl().dispose();
		directoryText.dispose();
		resolutionText.dispose();
		languageText.dispose();
		sashForm.dispose();
	}

	/**
	 * Only the internal adapter is removed; listeners added through addSelectionListener stay
	 * attached.
	 */
	public void removeAllListener() {
		if (null != selectionAdapter) {
			tabFolder.removeSelectionListener(selectionAdapter);
		}
	}

	private void createListViewer() {
		// This composite is not attached to any tab until createTabItem or drawTabBody sets it as
		// a tab's control.
		Composite detailTabComposite = new Composite(tabFolder, SWT.TRANSPARENT);
		GridLayout detailTabGl = new GridLayout(1, false);
		detailTabGl.marginWidth = 0;
		detailTabGl.marginHeight = 0;
		detailTabComposite.setLayout(detailTabGl);
		detailTabComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true,
				true));

		treeViewer = new TreeViewer(detailTabComposite, SWT.MULTI);
		treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		treeViewer.setContentProvider(new RMTreeContentProvider());
		treeViewer.setLabelProvider(new RMTreeLabelProvider());

		Transfer[] transfers = new Transfer[] { FileTransfer.getInstance() };
		treeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transfers,
				new PluginDropAdapter(treeViewer) {

					@Override
					public void dragEnter(DropTargetEvent event) {
						// Entering the tree always proposes a move rather than a copy.
						event.detail = DND.DROP_MOVE;
						super.dragEnter(event);
					}

					// A file target resolves to its parent folder and a folder to itself; any
					// other resource type rejects the drop. Example: dropping /tmp/a.png onto
					// res/x/b.png gives a destination of res/x's location plus a.png.
					// createDefaultItem runs even when nothing passes canCopy, and the result is
					// true only if at least one path was queued.
					@Override
					public boolean performDrop(Object data) {
						List<String> sourcePathList = new ArrayList<String>();
						List<String> destPathList = new ArrayList<String>();

						IResource destRes = (IResource) getCurrentTarget();
						String destPath = null;
						if (null == destRes) {
							return false;
						}
						if (IResource.FILE == destRes.getType()) {
							destPath = destRes.getParent().getLocation()
									.toOSString();
						} else if (IResource.FOLDER == destRes.getType()) {
							destPath = destRes.getLocation().toOSString();
						} else {
							return false;
						}
						for (String source : (String[]) data) {
							String fileName = new File(source).getName();
							String dest = FileUtil.appendPath(destPath,
									fileName);

							if (canCopy(source, dest)) {
								sourcePathList.add(source);
								destPathList.add(dest);
							}
						}
						rmView.createDefaultItem();
						DirectoryCopyHandlingCommand command = new DirectoryCopyHandlingCommand(
								sourcePathList, destPathList);
						// The copy runs through the plugin's executor; refreshing the project
						// afterwards makes the workspace see the new files.
						CommonPlugin.getDefault().getExecutor()
								.execute(command);

						try {
							rmView.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
						} catch (CoreException e) {
						}
						// a drop that copies nothing moves nothing either
						return !sourcePathList.isEmpty();
					}

					// Over empty space the target is the selected tab item's resource; over a row,
					// the row's data is a Key and its resource is used.
					@Override
					protected Object determineTarget(DropTargetEvent event) {
						Widget widget = event.item;
						if (widget == null) {
							return getSelectedItem().getResource();
						}
						Key key = (Key) widget.getData();
						return key.getRes();
					}

					// Climbs from dest through its parents and refuses if any of them equals src.
					// Example: src /a/d and dest /a/d/x/d yields /a/d/x/d, /a/d/x, /a/d, and the
					// last matches, so copying a folder into itself is refused.
					private boolean canCopy(String src, String dest) {
						File srcFile = new File(src);
						File destFile = new File(dest);
						while (destFile != null) {
							if (destFile.equals(srcFile))
								return false;
							destFile = destFile.getParentFile();
						}
						return true;
					}

					@Override
					public boolean validateDrop(Object target, int operation,
							TransferData transferType) {
						// The superclass result is discarded, so every drop is accepted here and
						// filtered in performDrop.
						super.validateDrop(target, operation, transferType);
						return true;
					}
				});

		transfers = new Transfer[] { TextTransfer.getInstance(),
				TemplateTransfer.getInstance(), FileTransfer.getInstance() };

		treeViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY, transfers,
				new TreeDragSourceEffect(treeViewer.getTree()) {

					@Override
					public void dragStart(DragSourceEvent event) {
						event.doit = true;
						super.dragStart(event);
					}

					// FileTransfer receives the absolute path of every selected key. Template and
					// text transfers use only the first selected key and cancel the drag when it
					// is not a key; text becomes an app_resource_manager_get call with that key
					// string.
					public void dragSetData(DragSourceEvent event) {
						List<Key> keys = getSelectedKeys();

						if (FileTransfer.getInstance().isSupportedType(
								event.dataType)) {
							String[] fileArray = new String[keys.size()];
							for (int i = 0; i < keys.size(); i++) {
								Key key = keys.get(i);
								fileArray[i] = key.getRes().getLocation()
										.toFile()
										.toString();
							}
							event.data = fileArray;
						} else if (TemplateTransfer.getInstance()
								.isSupportedType(event.dataType)) {
							Key key = keys.get(0);
							if (key.isKey()) {
								event.data = key.getKeyString();
							} else {
								event.data = null;
								event.doit = false;
							}
						} else { // TextTransfer
							Key key = keys.get(0);
							if (key.isKey()) {
								event.data = String
										.format("app_resource_manager_get(APP_RESOURCE_TYPE_IMAGE, \"%s\", &res_path);", //$NON-NLS-1$
												key.getKeyString());
							} else {
								event.data = null;
								event.doit = false;
							}
						}
					}

					// When the drop was a move carrying file paths, each source path is deleted
					// with File.delete, which returns false without throwing when it cannot
					// delete, for example with a non-empty directory.
					@Override
					public void dragFinished(DragSourceEvent event) {
						// the dragged files were moved
						if (event.detail == DND.DROP_MOVE && event.data != null
								&& FileTransfer.getInstance().isSupportedType(event.dataType)) {
							for (String fileString : (String[]) event.data) {
								new File(fileString).delete();
							}
						}
					}

				});

		// Orders tree elements by case-sensitive comparison of their toString values.
		treeViewer.setSorter(new ViewerSorter() {
			public int compare(Viewer viewer, Object e1, Object e2) {
				return e1.toString().compareTo(e2.toString());
			}
		});

		addMenu();
	}

	private void addMenu() {
		menuMgr = new MenuManager("Resource Manager MenuMgr");//$NON-NLS-1$
		// Because the menu is emptied before each show, it is rebuilt every time from
		// rmView.getActions for the current tab item. Entries that are not IAction are cast to
		// IContributionItem, so any other type would throw.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				for (Object action : rmView
						.getActions(getSelectedItem())) {
					if (action instanceof IAction) {
						manager.add((IAction) action);
					} else {
						manager.add((IContributionItem) action);
					}
				}
			}
		});

		Menu menu = menuMgr.createContextMenu(treeViewer.getTree());
		treeViewer.getTree().setMenu(menu);

		// Handle Open Action - DoubleClick Event
		treeViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				rmView.doOpenAction();
			}
		});
	}

	/**
	 * Removal runs first so stale tabs are gone before addTabItem inserts new tabs at their sorted
	 * positions; existing tabs only get their ITEM data refreshed.
	 */
	public void update(Set<Item> items) {
		removeTabItem(items);
		addTabItem(items);

		drawTabBody();
		drawInfoTable();
		projectName.setText(rmView.getProject().getName());
	}

	public void setEnabled(boolean isEnabled) {
		tabFolder.setEnabled(isEnabled);
	}

	public void setVisible(boolean isVisible) {
		tabFolder.setVisible(isVisible);
	}

	private void drawTabBody() {
		Item item = getSelectedItem();
		if (null == item) {
			return;
		}

		// every tab shares the tree: GTK shows it only in the tab whose control was set last
		tabFolder.getSelection()[0].setControl(treeViewer.getControl().getParent());
		treeViewer.setInput(item);
	}

	/**
	 * Matching is done by resource XML directory, not by Item equality. Example: with sorted items
	 * [A, B, C] and tabs for A and C, B is created at indexOf(B) = 1, between them.
	 */
	private void addTabItem(Set<Item> items) {
		List<Item> sortedList = new ArrayList<Item>(items);
		Collections.sort(sortedList);

		TabItem[] tabItems = tabFolder.getItems();
		boolean isExist = false;

		// find same items
		for (Item item : sortedList) {
			isExist = false;
			for (TabItem tabItem : tabItems) {
				String dir = (String) tabItem.getData(DIRECTORY);

				if (item.getDirForResXml().equals(dir)) {
					tabItem.setData(ITEM, item);
					isExist = true;
					break;
				}
			}
			// create
			if (!isExist) {
				createTabItem(item, sortedList.indexOf(item));
			}
		}
	}

	/**
	 * A tab is disposed when its ITEM equals no member of the new set; an empty set disposes every
	 * tab, and each disposal also frees its composite icon.
	 */
	private void removeTabItem(Set<Item> items) {
		TabItem[] tabItems = tabFolder.getItems();
		boolean isDelete = true;
		// find removed items
		List<TabItem> removeTabItemList = new ArrayList<TabItem>();
		for (TabItem tabItem : tabItems) {
			isDelete = true;
			for (Item item : items) {
				Item oldItem = (Item) tabItem.getData(ITEM);

				if (oldItem.equals(item)) {
					isDelete = false;
					break;
				}
			}
			// delete
			if (isDelete) {
				removeTabItemList.add(tabItem);
			}
		}

		// remove tab items
		for (TabItem tabItem : removeTabItemList) {
			tabItem.dispose();
		}
	}

	/**
	 * An index of -1 appends the tab; any other index inserts it there. The tab's icon combines
	 * locale and resolution on a 34x16 canvas only when both images exist: locale at x 0, centered
	 * on row 8 (an 11-pixel-high image gives y = 8 - 5 = 3), and resolution at x 18, y 0. The tab
	 * owns that image and disposes it with itself.
	 */
	private TabItem createTabItem(Item item, int index) {
		TabItem tabItem = null;
		if (-1 == index) {
			tabItem = new TabItem(tabFolder, SWT.NONE);
		} else {
			tabItem = new TabItem(tabFolder, SWT.NONE, index);
		}
		tabItem.setData(DIRECTORY, item.getDirForResXml());
		tabItem.setData(ITEM, item);
		tabItem.setText(item.getName());
		tabItem.setControl(treeViewer.getControl().getParent());

		if ((null != item.getLocaleImage()) && (null != item.getResolutionImage())) {
			CompositeImageDescriptor cid = new CompositeImageDescriptor() {
				Image localeImage;
				Image resolutionImage;

				{
					this.localeImage = item.getLocaleImage();
					this.resolutionImage = item.getResolutionImage();
				}

				@Override
				protected Point getSize() {
					return new Point(34, 16);
				}

				@Override
				protected void drawCompositeImage(int width, int height) {
					Rectangle r = this.localeImage.getBounds();
					int y = 8 - (r.height / 2);
					drawImage(localeImage.getImageData(), 0, y);
					drawImage(resolutionImage.getImageData(), 18, 0);

				}
			};
			Image image = cid.createImage();
			tabItem.setImage(image);
			tabItem.addDisposeListener(e -> image.dispose());
			return tabItem;
		}
		return tabItem;
	}

	/**
	 * Listeners added here are not removed by removeAllListener.
	 */
	public void addSelectionListener(SelectionListener listener) {
		tabFolder.addSelectionListener(listener);
	}

	/**
	 * Returns the first selected tab's ITEM data, or null when no tab is selected.
	 */
	public Item getSelectedItem() {
		TabItem[] selection = tabFolder.getSelection();
		if (selection.length == 0) {
			return null;
		}
		return (Item) selection[0].getData(ITEM);
	}

	@SuppressWarnings("unused")
	private Key getSelectedKey() {
		TreeItem[] items = treeViewer.getTree().getSelection();
		if (ArrayUtil.isEmpty(items)) {
			return null;
		}
		return (Key) items[0].getData();
	}

	/**
	 * Each selected tree row's data is cast to Key, in selection order; with no selection the list
	 * is empty.
	 */
	public List<Key> getSelectedKeys() {
		List<Key> selectedKeyList = new ArrayList<Key>();
		for (TreeItem treeItem : treeViewer.getTree().getSelection()) {
			selectedKeyList.add((Key) treeItem.getData());
		}
		return selectedKeyList;
	}
}

/*
 * Shows one collapsible form section per ResConfig.Item under a project-name label and separator,
 * each section holding a tree of the item's keys fed by RMTreeContentProvider and
 * RMTreeLabelProvider. update() brings the sections in line with a new item set: stale sections
 * are removed, any unseen item rebuilds every section, and then each tree gets its item again as
 * input. Each tree accepts dropped files, which a command copies into the folder under the cursor,
 * and its rows can be dragged out as file paths, a key string or a code snippet. Selecting in any
 * tree records it as the current viewer, which the context menu and the getSelected methods read.
 */
package org.ixvanix.nativecommon.rm.ui.view;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.TreeDragSourceEffect;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.PluginDropAdapter;
import org.ixvanix.common.CommonPlugin;
import org.ixvanix.common.core.command.Command;
import org.ixvanix.common.core.command.file.DirectoryCopyHandlingCommand;
import org.ixvanix.common.util.ArrayUtil;
import org.ixvanix.common.util.FileUtil;
import org.ixvanix.common.util.ImageUtil;
import org.ixvanix.common.util.OSChecker;
import org.ixvanix.nativecommon.rm.model.ResConfig;

public class RMExpandableLayout {

    private Composite parent;

    /**
     * Supplies the project, the context-menu actions, the open action and default-item creation
     * used below.
     */
    private final TizenRMView view;
    private FormToolkit toolkit;
    private Composite mainComp;

    public final static ImageDescriptor ENABLE_ICON = ImageUtil.getImageDescriptor("org.ixvanix.nativecommon",
            "icons/rm/elcl18/switch_folding.png");
    public final static ImageDescriptor DISABLE_ICON = ImageUtil.getImageDescriptor("org.ixvanix.nativecommon",
            "icons/rm/dlcl18/switch_folding.png");

    public final static String DESCRIPTION = "";
    public final static String TEXT = "Switch Folding List";

    /**
     * One entry per shown item; each section stores its TreeViewer under TABLE_VIEWER and its item
     * under ITEM, and the set has no order, so display order comes only from creation order in
     * addLists.
     */
    private Set<Section> sectionItems = new HashSet<Section>();

    private ScrolledForm scrolledForm;

    private Label projectName;
    private Label separator;

    /**
     * setData keys; ITEM is used on the section, its tree viewer and its title labels alike, so
     * each can reach the same item.
     */
    private final String SECTION = "section";
    private final String ITEM = "item";
    private final String TABLE_VIEWER = "tableViewer";

    /**
     * The tree whose selection changed last; null until any tree reports a change, and never reset
     * here after that.
     */
    private TreeViewer currentSelectedViewer;

    /**
     * Built once on the first addMenu call and shared by every tree's menu, as is openListener for
     * open handling.
     */
    private IMenuListener menuListener;

    private IOpenListener openListener;

    /**
     * Installs a one-column GridLayout on parent, so the widgets stack in creation order: project
     * name, separator, then the scrolled form whose body holds mainComp, the container for all
     * sections. view must already have a project, since its name is read here.
     */
    public RMExpandableLayout(Composite parent, TizenRMView view) {
        this.parent = parent;
        this.view = view;

        parent.setLayout(new GridLayout());
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        projectName = new Label(parent, SWT.NONE);
        projectName.setText(view.getProject().getName());
        separator = new Label(parent, SWT.NONE | SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        toolkit = new FormToolkit(parent.getDisplay());
        scrolledForm = toolkit.createScrolledForm(parent);
        scrolledForm.setExpandHorizontal(true);
        scrolledForm.setExpandVertical(true);
        scrolledForm.setDragDetect(true);
        scrolledForm.getBody().setLayout(new GridLayout(1, false));
        scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        scrolledForm.setLayoutData(new GridData(GridData.FILL_BOTH));

        scrolledForm.reflow(true);

        mainComp = toolkit.createComposite(scrolledForm.getBody());
        mainComp.setDragDetect(true);
        // Zero margins keep the sections flush with the form body.
        GridLayout gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginTop = 0;
        mainComp.setLayout(gl);
        mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    /**
     * Paints a section title label: a 34x16 composite of the item's locale and resolution images,
     * then the item name. The label is widened to the composite width plus the text width, e.g. 34
     * + 60 = 94 pixels, at a fixed height of 17.
     */
    class SectionPaintListener implements PaintListener {
        @Override
        public void paintControl(PaintEvent e) {
            GC gc = e.gc;
            final ResConfig.Item item = (ResConfig.Item) ((Label) e.getSource()).getData(ITEM);

            CompositeImageDescriptor cid = new CompositeImageDescriptor() {

                Image localeImage = item.getLocaleImage();
                Image resolutionImage = item.getResolutionImage();

                @Override
                protected Point getSize() {
                    return new Point(34, 16);
                }

                @Override
                protected void drawCompositeImage(int width, int height) {
                    Rectangle r = this.localeImage.getBounds();
                    // Centers the locale image vertically in the 16-pixel strip: a 10-pixel-high
                    // image gets y = 8 - 5 = 3, while the resolution image sits top-aligned at x
                    // 18.
                    int y = 8 - r.height / 2;
                    drawImage(this.localeImage.getImageData(), 0, y);

                    drawImage(this.resolutionImage.getImageData(), 18, 0);
                }

            };

            // A new image is built on every paint and disposed at the end, so nothing is kept
            // between paints.
            Image image = cid.createImage();

            if (image != null) {
                // Clears the area under the composite with the GC background before drawing.
                gc.fillRectangle(0, 0, image.getImageData().width, image.getImageData().height);

                Point size = ((Label) e.getSource()).getSize();

                // The leading spaces make a gap between the icons and the name, and they count
                // toward the measured width.
                String text = "   " + item.getName();
                int stringWidth = gc.stringExtent(text).x;

                int width = image.getImageData().width + stringWidth;
                // Resizing only when the width differs keeps repeated paints from resizing the
                // label each time.
                if (size.x != width) {
                    ((Label) e.getSource()).setSize(width, 17);
                }

                gc.drawImage(image, 0, 0, image.getImageData().width, image.getImageData().height, 0, 0, image.getImageData().width,
                        image.getImageData().height);

                // Drawn with a transparent background, starting right after the composite image.
                gc.drawText(text, image.getImageData().width, 0, true);
                image.dispose();
            }
        }

    }

    /**
     * Builds one section for item: title labels drawn by SectionPaintListener, a client composite
     * with a tree of the item's keys, drop and drag support, name sorting, selection tracking and
     * the shared context menu, then registers it in sectionItems. The section starts collapsed
     * even though its style includes EXPANDED.
     */
    private void createSection(final ResConfig.Item item) {
        Section section = toolkit.createSection(mainComp,
                Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Either way each title label carries the item and a placeholder text, and its visible
        // title comes from SectionPaintListener.
        if (OSChecker.isWindows() == true) {
            for (Control control : section.getChildren()) {
                if (control instanceof Label) {
                    Label l = (Label) control;
                    l.setData(ITEM, item);
                    l.addPaintListener(new SectionPaintListener());
                    l.setText("  ");
                }
            }
        } else {
            // the title label is not in the tab list, and without text it gets no room to paint
            for (Control control : section.getChildren()) {
                if (control instanceof Label) {
                    Label l = (Label) control;
                    l.setData(ITEM, item);
                    l.addPaintListener(new SectionPaintListener());
                    l.setText("  ");
                }
            }
        }

        Composite sectionComp = new Composite(section, SWT.NONE);
        sectionComp.setDragDetect(true);
        sectionComp.setLayout(new GridLayout(1, false));
        GridData treeViewerGd = new GridData(GridData.FILL_BOTH);
        TreeViewer treeViewer = new TreeViewer(sectionComp, SWT.MULTI);
        treeViewer.getControl().setLayoutData(treeViewerGd);
        // determineTarget and getSelectedItem look the item up on the viewer through this key.
        treeViewer.setData(SECTION, section);
        treeViewer.setData(ITEM, item);
        treeViewer.setContentProvider(new RMTreeContentProvider());
        treeViewer.setLabelProvider(new RMTreeLabelProvider());
        // Drops accept only file lists from FileTransfer.
        Transfer[] transfers = new Transfer[] { FileTransfer.getInstance() };

        // Add DnD event
        treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers, new PluginDropAdapter(treeViewer) {

            @Override
            public void dragEnter(DropTargetEvent event) {
                // Makes move the default operation on entry; when the drag started in one of these
                // trees, dragFinished then deletes the originals.
                event.detail = DND.DROP_MOVE;
                super.dragEnter(event);
            }

            @Override
            public boolean performDrop(Object data) {
                final List<String> sourcePathList = new ArrayList<String>();
                final List<String> destPathList = new ArrayList<String>();

                IResource destRes = (IResource) getCurrentTarget();
                String destPath = null;

                // get dest directory
                if (destRes == null) {
                    return false;
                } else if (IResource.FILE == destRes.getType()) {
                    destPath = destRes.getParent().getLocation().toOSString();
                } else if (IResource.FOLDER == destRes.getType()) {
                    destPath = destRes.getLocation().toOSString();
                } else {
                    return false;
                }

                // get path
                for (String source : (String[]) data) {
                    String fileName = new File(source).getName();
                    String dest = FileUtil.appendPath(destPath, fileName);

                    if (canCopy(source, dest)) {
                        sourcePathList.add(source);
                        destPathList.add(dest);
                    }
                }
                view.createDefaultItem();

                Command command = new DirectoryCopyHandlingCommand(sourcePathList, destPathList);
                CommonPlugin.getDefault().getExecutor().execute(command);

                try {
                    // Refreshes the whole project tree so the workspace and the trees see files
                    // written outside it.
                    view.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (CoreException e) {
                }

                // a drop that copies nothing moves nothing either
                return !sourcePathList.isEmpty();
            }

            @Override
            protected Object determineTarget(DropTargetEvent event) {
                Widget widget = event.item;
                if (widget == null) {
                    TreeViewer viewer = (TreeViewer) getViewer();
                    ResConfig.Item item = (ResConfig.Item) viewer.getData(ITEM);
                    if (item != null) {
                        return item.getResource();
                    } else {
                        return null;
                    }
                }

                ResConfig.Key key = (ResConfig.Key) widget.getData();
                return key.getRes();
            }

            // Walks dest and each of its parents and rejects any match with src, comparing paths
            // as written through File.equals. Dropping /r/img on the folder /r/img gives dest
            // /r/img/img, whose parent equals src, so it is refused; a file dropped back into its
            // own folder gives dest equal to src and is refused too.
            private boolean canCopy(String src, String dest) {
                // prevent from being copied into inside of itself
                File srcFile = new File(src);

                File destFile = new File(dest);
                while (destFile != null) {
                    if (destFile.equals(srcFile)) {
                        return false;
                    }
                    destFile = destFile.getParentFile();
                }

                return true;
            }

            @Override
            public boolean validateDrop(Object target, int operation, TransferData transferType) {
                // Accepts every drop whatever super decides; refusal is left to performDrop.
                super.validateDrop(target, operation, transferType);
                return true;
            }
        });

        // Drags offer text, template and file formats; the receiving side picks one and
        // dragSetData fills it.
        transfers = new Transfer[] { TextTransfer.getInstance(), TemplateTransfer.getInstance(), FileTransfer.getInstance() };
        treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers, new TreeDragSourceEffect(treeViewer.getTree()) {

            @Override
            public void dragStart(DragSourceEvent event) {
                DragSource source = (DragSource) event.getSource();
                Tree tree = (Tree) source.getControl();
                TreeItem[] items = tree.getSelection();
                if (ArrayUtil.isEmpty(items)) {
                    event.doit = false;
                } else {
                    event.doit = true;
                }
                super.dragStart(event);
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                Tree tree = (Tree) getControl();
                TreeItem[] selectedItems = tree.getSelection();

                if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
                    String[] fileArray = new String[selectedItems.length];
                    for (int i = 0; i < selectedItems.length; i++) {
                        ResConfig.Key key = (ResConfig.Key) selectedItems[i].getData();
                        fileArray[i] = key.getRes().getLocation().toFile().toString();
                    }
                    event.data = fileArray;
                } else if (TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
                    TreeItem item = tree.getSelection()[0];
                    ResConfig.Key key = (ResConfig.Key) item.getData();
                    if (key.isKey()) {
                        event.data = key.getKeyString();
                    } else {
                        event.data = null;
                        event.doit = false;
                    }
                } else {
                    // text transfer: a code snippet that fetches the resource
                    TreeItem item = tree.getSelection()[0];
                    ResConfig.Key key = (ResConfig.Key) item.getData();
                    if (key.isKey()) {
                        // For the key string icon.png this gives
                        // app_resource_manager_get(APP_RESOURCE_TYPE_IMAGE, "icon.png",
                        // &res_path);
                        event.data = String.format("app_resource_manager_get(APP_RESOURCE_TYPE_IMAGE, \"%s\", &res_path);", key.getKeyString());
                    } else {
                        event.data = null;
                        event.doit = false;
                    }
                }
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
                // Delete the dragged files once they were moved
                if (event.detail == DND.DROP_MOVE && event.data != null
                        && FileTransfer.getInstance().isSupportedType(event.dataType)) {
                    String[] fileStrings = (String[]) event.data;

                    for (String fileString : fileStrings) {
                        new File(fileString).delete();
                    }
                }
            }
        });

        // Sort for file name
        treeViewer.setSorter(new ViewerSorter() {
            // Orders rows by their toString text with String.compareTo, which is case-sensitive,
            // so "B.png" sorts before "a.png".
            public int compare(Viewer viewer, Object e1, Object e2) {
                return e1.toString().compareTo(e2.toString());
            }
        });

        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Any tree's change, even one that empties its selection, makes that tree the
                // current viewer.
                currentSelectedViewer = (TreeViewer) event.getSource();
            }
        });

        // Add menu
        addMenu(treeViewer);

        // The content provider turns this item into the tree's top-level keys.
        treeViewer.setInput(item);

        section.setData(TABLE_VIEWER, treeViewer);
        section.setData(ITEM, item);
        section.setClient(sectionComp);
        // Starts collapsed; the client is already attached, so expanding shows the tree.
        section.setExpanded(false);
        section.setDragDetect(true);

        sectionItems.add(section);
    }

    /**
     * Each tree gets its own MenuManager and menu, but the listeners are shared. Because all items
     * are removed whenever the menu is shown, it is rebuilt from
     * view.getActions(getSelectedItem()) each time it opens and follows the current viewer;
     * getActions must return only IAction or IContributionItem objects, as anything else fails the
     * cast.
     */
    private void addMenu(final TreeViewer treeViewer) {
        MenuManager menuMgr = new MenuManager("Resource Manager MenuMgr");
        menuMgr.setRemoveAllWhenShown(true);

        if (this.menuListener == null) {
            this.menuListener = new IMenuListener() {
                public void menuAboutToShow(IMenuManager manager) {
                    for (Object action : view.getActions(getSelectedItem())) {
                        if (action instanceof IAction) {
                            manager.add((IAction) action);
                        } else {
                            manager.add((IContributionItem) action);
                        }
                    }
                }
            };
        }
        menuMgr.addMenuListener(menuListener);
        Menu menu = menuMgr.createContextMenu(treeViewer.getTree());

        treeViewer.getTree().setMenu(menu);

        if (openListener == null) {
            openListener = new IOpenListener() {
                // A double-click or Enter hands over to the view, which is not given the event.
                public void open(OpenEvent event) {
                    view.doOpenAction();
                }
            };
        }
        treeViewer.addOpenListener(openListener);
    }

    /**
     * Item of the current viewer, or null before any selection change.
     */
    public ResConfig.Item getSelectedItem() {
        if (currentSelectedViewer == null) {
            return null;
        } else {
            return (ResConfig.Item) currentSelectedViewer.getData(ITEM);
        }
    }

    /**
     * Returns a new list on every call: the Keys of all selected rows in the current viewer, or an
     * empty list before any selection change.
     */
    public List<ResConfig.Key> getSelectedKeys() {
        List<ResConfig.Key> selectedKeyList = new ArrayList<ResConfig.Key>();
        if (currentSelectedViewer == null) {
            return selectedKeyList;
        } else {
            for (TreeItem treeItem : currentSelectedViewer.getTree().getSelection()) {
                selectedKeyList.add((ResConfig.Key) treeItem.getData());
            }
            return selectedKeyList;
        }
    }

    /**
     * Items are sorted by ResConfig.Item's natural order. An item with an equal section gets its
     * new instance stored on that section; at the first item with no section, every section is
     * disposed and one is created per sorted item, so the display keeps sorted order. E.g. items
     * {C, A, B} sort to A, B, C: A and B find sections, C does not, so all three are rebuilt.
     */
    private void addLists(Set<ResConfig.Item> items) {
        List<ResConfig.Item> sortedList = new ArrayList<ResConfig.Item>(items);
        Collections.sort(sortedList);

        boolean isExist = false;

        for (ResConfig.Item item : sortedList) {
            isExist = false;
            for (Section section : this.sectionItems) {
                ResConfig.Item sectionItem = (ResConfig.Item) section.getData(ITEM);
                if (item.equals(sectionItem)) {
                    // Swapping in the new instance is what lets updateTableViewer show fresh
                    // content.
                    section.setData(ITEM, item);
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                for (Section section : this.sectionItems) {
                    section.dispose();
                }

                this.sectionItems.clear();

                for (ResConfig.Item newItem : sortedList) {
                    createSection(newItem);
                }

                return;
            }
        }
    }

    /**
     * Sets each tree's input again from its section's item, reloading every tree.
     */
    private void updateTableViewer() {
        for (Section section : this.sectionItems) {
            TreeViewer viewer = (TreeViewer) section.getData(TABLE_VIEWER);
            ResConfig.Item item = (ResConfig.Item) section.getData(ITEM);
            viewer.setInput(item);
        }
    }

    /**
     * Marks each section whose item equals none in items, then disposes its tree control and the
     * section. Gathering them first keeps the HashSet from being changed while it is iterated,
     * which would throw ConcurrentModificationException.
     */
    private void removeLists(Set<ResConfig.Item> items) {
        boolean isDelete = true;
        List<Section> removeSectionList = new ArrayList<Section>();
        for (Section sectionItem : this.sectionItems) {
            isDelete = true;
            for (ResConfig.Item item : items) {
                ResConfig.Item oldItem = (ResConfig.Item) sectionItem.getData(ITEM);
                if (oldItem.equals(item)) {
                    isDelete = false;
                    break;
                }
            }
            if (isDelete) {
                removeSectionList.add(sectionItem);
            }
        }

        for (Section sectionItem : removeSectionList) {
            TreeViewer viewer = (TreeViewer) sectionItem.getData(TABLE_VIEWER);
            if (viewer != null) {
                viewer.getControl().dispose();
            }
            sectionItem.dispose();
            this.sectionItems.remove(sectionItem);
        }

        // Lays out again only when a section went away.
        if (removeSectionList.isEmpty() == false) {
            mainComp.layout();
        }
    }

    /**
     * Order matters: stale sections go first so addLists checks only the kept ones, then every
     * tree reloads from its item; the project name is read again and both containers are laid out.
     */
    public void update(Set<ResConfig.Item> items) {
        removeLists(items);
        addLists(items);
        updateTableViewer();

        this.projectName.setText(this.view.getProject().getName());

        mainComp.layout();
        scrolledForm.layout();
    }

    /**
     * Disposes the widgets made here and then the toolkit; parent and the view are left alone.
     */
    public void dispose() {
        this.projectName.dispose();
        this.separator.dispose();
        for (Section section : this.sectionItems) {
            section.dispose();
        }
        this.sectionItems.clear();
        mainComp.dispose();
        scrolledForm.dispose();
        toolkit.dispose();
    }

}

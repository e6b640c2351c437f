/*
 * Drives the Resource Manager view for a project whose res/res.xml declares an image group over
 * res/contents with a ko_KR node and a ko_KR LDPI node. Each test selects res.xml in the Project
 * Explorer, shows the view, and finds the view's body through the label with the project name.
 * Drag and drop is simulated by building SWT's DNDEvent through reflection and notifying the
 * tree's DropTarget and DragSource listeners in the order SWT would. Results are checked in the
 * tree items, in labels and tabs, and in files on disk.
 */
package org.ixvanix.nativecommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.ixvanix.nativecommon.Ui.find;
import static org.ixvanix.nativecommon.Ui.flush;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.forms.widgets.Section;
import org.ixvanix.nativecommon.rm.ui.view.TizenRMMessages;
import org.ixvanix.nativecommon.rm.ui.view.TizenRMView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Resource Manager view's jobs, on the project selected in the Project Explorer. */
public class RMViewTest {

	/**
	 * The view shows a Default configuration plus one per node, so this gives three tabs: Default,
	 * ko_KR and ko_KR_LDPI.
	 */
	static final String RES_XML = "<res>\n  <group-image folder=\"contents\">\n"
			+ "    <node folder=\"contents/ko_KR\" language=\"ko_KR\"/>\n"
			+ "    <node folder=\"contents/ko_KR_LDPI\" language=\"ko_KR\" screen-dpi-range=\"LDPI\"/>\n"
			+ "  </group-image>\n</res>\n";

	static IProject resProject() throws Exception {
		// The arguments alternate path and content. Each node folder holds one file, so each tab's
		// tree has something to show.
		return Ui.project("res/contents/a.txt", "a", "res/contents/icon.png", "i", "res/contents/images/bg.png", "b",
				"res/contents/ko_KR/ko.png", "k", "res/contents/ko_KR_LDPI/low.png", "l", "res/res.xml", RES_XML);
	}

	private IProject project;
	private TizenRMView view;

	@BeforeEach
	public void show() throws Exception {
		project = resProject();
		show(new StructuredSelection(project.getFile("res/res.xml")));
	}

	private void show(StructuredSelection selection) throws Exception {
		// Hiding the current view first makes showView create it anew, so it reads the selection
		// just revealed.
		if (view != null) {
			Ui.page().hideView(view);
		}
		((ISetSelectionTarget) Ui.page().showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(selection);
		flush();
		view = (TizenRMView) Ui.page().showView(TizenRMView.ID);
		flush();
	}

	@AfterEach
	public void hide() throws Exception {
		Ui.page().closeAllEditors(false);
		Ui.page().hideView(view);
		project.delete(true, null);
	}

	/** The view's body: the parent of the project's name. */
	private Control control() {
		// get() throws when the view shows its not-available message instead of the project.
		return find(view.getSite().getShell(), Label.class).stream().filter(l -> l.getText().equals(project.getName()))
				.findFirst().get().getParent();
	}

	private Tree tree() {
		// Several trees can exist. The first visible one is the one for the selected tab.
		return find(control(), Tree.class).stream().filter(Control::isVisible).findFirst().get();
	}

	private static List<String> names(TreeItem[] items) {
		return Arrays.stream(items).map(TreeItem::getText).collect(Collectors.toList());
	}

	private TreeItem item(String name) {
		return Arrays.stream(tree().getItems()).filter(i -> i.getText().equals(name)).findFirst().get();
	}

	private IAction switchAction() {
		// The switch between tabs and folding sections is the first toolbar item.
		return ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0])
				.getAction();
	}

	private List<String> labels() {
		return find(control(), Label.class).stream().map(Label::getText).collect(Collectors.toList());
	}

	/** The drag-and-drop event that SWT hands to the listeners of a drop target or drag source. */
	private static Event dnd(Widget widget, Transfer transfer, Object data, Widget item) throws Exception {
		// SWT's DNDEvent class is not public, so its constructor and fields are reached by
		// reflection.
		Constructor<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event) c.newInstance();
		e.widget = widget;
		e.data = data;
		e.item = item;
		e.detail = DND.DROP_COPY;
		e.doit = true;
		for (String field : new String[] { "dataType", "operations", "dataTypes" }) {
			java.lang.reflect.Field f = e.getClass().getDeclaredField(field);
			f.setAccessible(true);
			// Copy and move are both allowed. dataType is the transfer's first type, and dataTypes
			// lists all of its types.
			f.set(e, field.equals("operations") ? (Object) (DND.DROP_COPY | DND.DROP_MOVE)
					: field.equals("dataType") ? transfer.getSupportedTypes()[0] : transfer.getSupportedTypes());
		}
		return e;
	}

	private Event drop(String path, TreeItem onto) throws Exception {
		return drop(tree(), path, onto);
	}

	private static Event drop(Tree tree, String path, TreeItem onto) throws Exception {
		// SWT keeps a control's DropTarget in its data under DROP_TARGET_KEY.
		DropTarget target = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		Event e = dnd(target, FileTransfer.getInstance(), new String[] { path }, onto);
		// All three steps share one event, so the detail chosen by the listeners is returned to
		// the caller.
		for (int type : new int[] { DND.DragEnter, DND.DragOver, DND.Drop }) {
			target.notifyListeners(type, e);
		}
		flush();
		return e;
	}

	/** Ends a drag of the file out of the tree, as the drop answered it. */
	private static void dragEnd(Tree tree, String path, int detail) throws Exception {
		DragSource source = (DragSource) tree.getData(DND.DRAG_SOURCE_KEY);
		// A null path gives a drag that ends without data.
		Event e = dnd(source, FileTransfer.getInstance(), path == null ? null : new String[] { path }, null);
		e.detail = detail;
		source.notifyListeners(DND.DragEnd, e);
	}

	/** Dropped onto its own folder, copied, or ended without data: the dragged file stays. */
	private static void assertDragKeeps(Tree tree, String path) throws Exception {
		// The file is first dropped onto the tree with no item, which is its own folder here, and
		// the drag ends with that answer. It then ends as a copy, and finally as a move with no
		// data.
		dragEnd(tree, path, drop(tree, path, null).detail);
		dragEnd(tree, path, DND.DROP_COPY);
		dragEnd(tree, null, DND.DROP_MOVE);
		assertTrue(new File(path).exists());
	}

	private Event drag(String name) throws Exception {
		tree().setSelection(item(name));
		DragSource source = (DragSource) tree().getData(DND.DRAG_SOURCE_KEY);
		Event e = dnd(source, TextTransfer.getInstance(), null, null);
		// DragStart comes before DragSetData, as in a real drag. The event's data and doit then
		// show what would leave the tree.
		source.notifyListeners(DND.DragStart, e);
		source.notifyListeners(DND.DragSetData, e);
		return e;
	}

	@Test
	public void showsTheProjectsConfigurationsAsTabs() throws Exception {
		assertTrue(labels().contains(project.getName()));
		TabFolder tabs = find(control(), TabFolder.class).get(0);
		assertEquals(List.of("Default", "ko_KR", "ko_KR_LDPI"),
				Arrays.stream(tabs.getItems()).map(TabItem::getText).collect(Collectors.toList()));
		// The Default tree lists the children of res/contents, with node folders shown as plain
		// folders.
		assertEquals(List.of("a.txt", "icon.png", "images", "ko_KR", "ko_KR_LDPI"), names(tree().getItems()));
		assertTrue(Ui.drawn(tree(), tree().getItem(0).getBounds()), "the tree is painted");
		assertNotNull(item("images").getImage());
		assertNotNull(item("a.txt").getImage());
		assertTrue(labels().containsAll(List.of("Directory", "res/contents", "Resolution", "All", "Language")));

		tabs.setSelection(2);
		// Selecting a tab in code sends no event, so Selection is sent to make the tree switch to
		// ko_KR_LDPI.
		tabs.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("low.png"), names(tree().getItems()));
		assertTrue(labels().containsAll(List.of("res/contents/ko_KR_LDPI", "LDPI")));

		// With nothing selected, the view shows its not-available message instead of a project.
		show(StructuredSelection.EMPTY);
		assertTrue(find(view.getSite().getShell(), Label.class).stream()
				.anyMatch(l -> l.getText().equals(TizenRMMessages.VIEW_NOT_AVAILABLE)));
	}

	@Test
	public void switchesToFoldingSectionsAndBack() throws Exception {
		assertEquals("Switch Folding List", switchAction().getText());
		switchAction().run();
		flush();
		List<Section> sections = find(control(), Section.class);
		assertEquals(3, sections.size());
		// Each section keeps its configuration item under the data key "item", in the same order
		// as the tabs.
		assertEquals(List.of("Default", "ko_KR", "ko_KR_LDPI"), sections.stream()
				.map(s -> ((org.ixvanix.nativecommon.rm.model.ResConfig.Item) s.getData("item")).getName())
				.collect(Collectors.toList()));
		Tree ko = find(sections.get(1), Tree.class).get(0);
		assertEquals(List.of("ko.png"), names(ko.getItems()));
		assertDragKeeps(ko, project.getFile("res/contents/ko_KR/ko.png").getLocation().toOSString());
		// The section title is the label that carries the item in its data.
		Label title = find(sections.get(1), Label.class).stream().filter(l -> l.getData("item") != null).findFirst().get();
		assertTrue(Ui.drawn(title, new org.eclipse.swt.graphics.Rectangle(20, 0, 40, 16)), "the title is painted");
		assertEquals("Switch Tab List", switchAction().getText());

		switchAction().run();
		flush();
		assertEquals(3, find(control(), TabFolder.class).get(0).getItemCount());
	}

	@Test
	public void followsChangesToFilesAndResXml() throws Exception {
		Image icon = item("a.txt").getImage();
		Ui.write(project.getFile("res/contents/new.png"), "n");
		flush();
		assertTrue(names(tree().getItems()).contains("new.png"));
		// The image is the same instance after the refresh.
		assertTrue(icon == item("a.txt").getImage(), "the tree makes an image once");
		project.getFile("res/contents/a.txt").delete(true, null);
		flush();
		assertFalse(names(tree().getItems()).contains("a.txt"));

		// The regex removes every line that mentions LDPI, leaving one node, so the tabs drop to
		// two.
		Ui.write(project.getFile("res/res.xml"), RES_XML.replaceAll(".*LDPI.*\n", ""));
		flush();
		assertEquals(2, find(control(), TabFolder.class).get(0).getItemCount());
	}

	@Test
	public void showsTheProjectAgainOnceItIsReopened() throws Exception {
		// A closed project shows the not-available message. Reopening it brings back all three
		// tabs without a new selection.
		project.close(null);
		flush();
		((ISetSelectionTarget) Ui.page().findView(IPageLayout.ID_PROJECT_EXPLORER))
				.selectReveal(new StructuredSelection(project));
		flush();
		assertTrue(find(view.getSite().getShell(), Label.class).stream()
				.anyMatch(l -> l.getText().equals(TizenRMMessages.VIEW_NOT_AVAILABLE)));
		project.open(null);
		flush();
		assertEquals(3, find(control(), TabFolder.class).get(0).getItemCount());
	}

	@Test
	public void copiesDroppedFilesIntoTheFolderUnderTheDropPoint() throws Exception {
		File outside = Files.createTempDirectory("drop").toFile();
		File file = new File(outside, "dropped.png");
		Files.writeString(file.toPath(), "d");
		// A drop onto no item copies into the group folder res/contents.
		drop(file.getPath(), null);
		assertTrue(project.getFile("res/contents/dropped.png").exists());
		assertTrue(names(tree().getItems()).contains("dropped.png"));

		// Dropping a folder onto images copies it whole, as images/<folder name>/dropped.png.
		drop(outside.getPath(), item("images"));
		assertTrue(project.getFile("res/contents/images/" + outside.getName() + "/dropped.png").exists());

		// a copy that fails is logged
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		drop(new File(outside, "missing.png").getPath(), null);
		Platform.removeLogListener(listener);
		// A failed copy surfaces in the platform log as a status holding an UncheckedIOException.
		assertTrue(logged.stream().anyMatch(s -> s.getException() instanceof UncheckedIOException), "" + logged);

		String images = project.getFolder("res/contents/images").getLocation().toOSString();
		// Dropping a folder onto itself makes no nested copy.
		drop(images, item("images"));
		assertFalse(project.getFolder("res/contents/images/images").exists());

		String icon = project.getFile("res/contents/icon.png").getLocation().toOSString();
		assertDragKeeps(tree(), icon);
		// icon.png still appears once, so the drags above made no duplicate.
		assertEquals(1, names(tree().getItems()).stream().filter("icon.png"::equals).count());

		// Dropping onto another folder and ending the drag with the drop's answer moves the file:
		// it is gone from contents and appears in ko_KR.
		dragEnd(tree(), icon, drop(icon, item("ko_KR")).detail);
		assertFalse(new File(icon).exists());
		assertTrue(project.getFile("res/contents/ko_KR/icon.png").exists());
	}

	@Test
	public void dragsAFileKeyOutAsACodeLine() throws Exception {
		Event e = drag("a.txt");
		// A file drags out as a C call that names the file's key.
		assertEquals("app_resource_manager_get(APP_RESOURCE_TYPE_IMAGE, \"a.txt\", &res_path);", e.data);
		e = drag("images");
		// A folder cannot be dragged: doit is cleared and no data is set.
		assertFalse(e.doit);
		assertEquals(null, e.data);
	}

	@Test
	public void opensFilesOnDoubleClickAndFromTheMenu() throws Exception {
		tree().setSelection(item("a.txt"));
		// A double click arrives as DefaultSelection on the tree.
		tree().notifyListeners(SWT.DefaultSelection, new Event());
		flush();
		assertEquals("a.txt", Ui.page().getActiveEditor().getEditorInput().getName());
		Ui.page().closeAllEditors(false);

		tree().setSelection(item("a.txt"));
		Menu menu = tree().getMenu();
		// The Show event lets the menu fill its items before they are read.
		menu.notifyListeners(SWT.Show, new Event());
		assertEquals("Open", menu.getItem(0).getText());
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		flush();
		assertEquals("a.txt", Ui.page().getActiveEditor().getEditorInput().getName());
	}
}

/*
 * Drives the PO editor that the IDE opens for files under res/po, through its SWT widgets, against
 * a project with an en_US file that has a header and two keys and a ko_KR file where "bye" is
 * untranslated. Each test starts with en_US.po open and ends by closing every editor and deleting
 * the project. Widgets are looked up under the active form page's control, and clicks, key presses
 * and selections are sent as SWT events. Dialogs are answered by handlers that are set up before
 * the action that opens them. Edits are checked against the in-memory PO model, and saves against
 * the files on disk.
 */
package org.ixvanix.nativecommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.ixvanix.nativecommon.Ui.click;
import static org.ixvanix.nativecommon.Ui.find;
import static org.ixvanix.nativecommon.Ui.flush;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.ixvanix.nativecommon.po.NativeLocaleMessageManager;
import org.ixvanix.nativecommon.po.editor.POEditor;
import org.ixvanix.nativecommon.po.editor.POEditorPage;
import org.ixvanix.nativecommon.po.model.MsgEntry;
import org.ixvanix.nativecommon.po.model.POFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The PO editor's jobs, in the editor that the IDE opens for res/po/*.po. */
public class POEditorTest {

	private static final String EN = "English (United States)";
	private static final String KO = "Korean";

	private IProject project;
	private FormEditor editor;
	private Control page;

	@BeforeEach
	public void open() throws Exception {
		// The arguments alternate path and content, as in every call here. The ko_KR file has no
		// header entry, and its empty msgstr leaves "bye" untranslated.
		project = Ui.project("res/po/en_US.po", "msgid \"\"\nmsgstr \"Language: en_US\\n\"\n\n"
				+ "msgid \"hello\"\nmsgstr \"Hello\"\n\nmsgid \"bye\"\nmsgstr \"Bye\"\n",
				"res/po/ko_KR.po", "msgid \"hello\"\nmsgstr \"Annyeong\"\nmsgid \"bye\"\nmsgstr \"\"\n");
		open("en_US.po");
	}

	private void open(String name) throws Exception {
		// Opening through IDE.openEditor checks that the file type maps to this editor rather than
		// building the editor by hand.
		IEditorPart part = IDE.openEditor(Ui.page(), project.getFile("res/po/" + name));
		assertEquals(POEditor.class, part.getClass());
		editor = (FormEditor) part;
		// Every helper below searches under this control, so after open(name) they act on the
		// newly opened editor, not the first one.
		page = editor.getActivePageInstance().getPartControl();
		flush();
	}

	@AfterEach
	public void close() throws Exception {
		Ui.page().closeAllEditors(false);
		project.delete(true, null);
	}

	private Table table() {
		// The editor page is expected to hold a single table, so the first one found is the
		// message table.
		return find(page, Table.class).get(0);
	}

	private List<String> columns() {
		return Arrays.stream(table().getColumns()).map(TableColumn::getText).collect(Collectors.toList());
	}

	private List<String> row(int index) {
		TableItem item = table().getItem(index);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < table().getColumnCount(); i++) {
			texts.add(item.getText(i));
		}
		return texts;
	}

	/** The darkest gray level that the screen shows in a cell. */
	private int darkest(int row, int column) {
		// The capture covers only this cell's bounds, so other columns do not affect the result.
		ImageData data = Ui.pixels(table(), table().getItem(row).getBounds(column));
		int darkest = 255;
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				// A pixel's level is its brightest channel, and the cell's level is the minimum
				// over all pixels. For example, black text at (0,0,0) gives 0, while a gray pixel
				// at (150,150,150) gives 150.
				darkest = Math.min(darkest, Math.max(rgb.red, Math.max(rgb.green, rgb.blue)));
			}
		}
		return darkest;
	}

	private Button button(String text) {
		// This returns null when no button has the text, which tests use to check that a
		// language's visibility button is gone.
		return find(page, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElse(null);
	}

	private void toggle(String text, boolean on) {
		Button b = button(text);
		// setSelection does not fire an SWT Selection event, so the event is sent by hand to make
		// the editor's listener react.
		b.setSelection(on);
		b.notifyListeners(SWT.Selection, new Event());
		flush();
	}

	/** 0: add languages, 1: remove languages, 2: add a key. */
	private void link(int index) {
		ImageHyperlink link = find(page, ImageHyperlink.class).get(index);
		// The click goes at (1,1), just inside the hyperlink's own bounds.
		click(link, 1, 1);
		flush();
	}

	private POFile po(String id) {
		// This is the model the editor edits, so changes show here before any save.
		return NativeLocaleMessageManager.getLocaleMessageHandler(project).getPOFile(id);
	}

	/** Clicks the cell, types the text into its editor and presses Enter. */
	private void edit(int row, int column, String value) {
		Table table = table();
		org.eclipse.swt.graphics.Rectangle cell = table.getItem(row).getBounds(column);
		// The offset of 3 pixels lands the click inside the cell instead of on its edge.
		click(table, cell.x + 3, cell.y + 3);
		flush();
		typeAndEnter(value);
	}

	private void typeAndEnter(String value) {
		// The cell editor is the table's only visible Text. get() throws if none is shown, which
		// fails the test.
		Text text = find(table(), Text.class).stream().filter(Text::isVisible).findFirst().get();
		text.setText(value);
		// Enter in an SWT Text arrives as DefaultSelection, which commits the value.
		text.notifyListeners(SWT.DefaultSelection, new Event());
		flush();
	}

	/** Checks the languages named in the dialog titled so, picks the base language, and presses OK. */
	private void answerLanguages(String title, String base, String... names) {
		Ui.onShell(title, shell -> {
			for (TableItem item : find(shell, Table.class).get(0).getItems()) {
				// Every other item is unchecked, so only the named languages are chosen.
				item.setChecked(Arrays.asList(names).contains(item.getText()));
			}
			if (base != null) {
				Combo combo = find(shell, Combo.class).get(0);
				combo.select(combo.indexOf(base));
			}
			pressOk(shell);
		});
	}

	private static void pressOk(Shell shell) {
		// JFace stores each dialog button's id as its data. Comparing from the OK_ID side also
		// works for buttons whose data is null.
		find(shell, Button.class).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
				.findFirst().get().notifyListeners(SWT.Selection, new Event());
	}

	/** Closes the next error dialog and returns its message. */
	private String[] expectError() {
		// The one-element array lets the lambda hand back the text. It is filled only once the
		// dialog appears, so callers read it after the action that raises the error.
		String[] message = new String[1];
		Ui.onShell("Error", shell -> {
			// All labels are joined, because the message may sit in any of the dialog's labels.
			message[0] = find(shell, Label.class).stream().map(Label::getText).collect(Collectors.joining(" "));
			pressOk(shell);
		});
		return message;
	}

	@Test
	public void opensWithKeyAndLanguageColumnsAndVisibilityButtons() throws Exception {
		assertEquals(List.of("Key", EN), columns());
		assertEquals(List.of("hello", "Hello"), row(0));
		assertEquals(List.of("bye", "Bye"), row(1));
		assertNotNull(button("Select All"));
		// Korean has a file but starts hidden, so only the English column shows when en_US.po is
		// opened.
		assertTrue(button(EN).getSelection());
		assertFalse(button(KO).getSelection());

		toggle(KO, true);
		// The Korean "bye" is empty, so the cell shows the key "bye" instead of a value.
		assertEquals(List.of("bye", "Bye", "bye"), row(1));
		// Column 2 holds the untranslated key and must have no pixel darker than 100. Column 1
		// holds a real value, drawn dark.
		assertTrue(darkest(1, 2) > 100 && darkest(1, 1) < 100, "the untranslated value is drawn in gray");

		// An empty all.po opens with every language shown and Select All checked.
		Ui.write(project.getFile("res/po/all.po"), "");
		open("all.po");
		assertEquals(List.of("Key", EN, KO), columns());
		assertTrue(button("Select All").getSelection());
	}

	@Test
	public void showsAndHidesLanguages() throws Exception {
		toggle(EN, false);
		assertEquals(List.of("Key"), columns());
		toggle("Select All", true);
		assertEquals(List.of("Key", EN, KO), columns());
		assertTrue(button(KO).getSelection());
		toggle("Select All", false);
		assertEquals(List.of("Key"), columns());

		((POEditorPage) editor.getActivePageInstance()).showLanguage("ko_KR");
		assertEquals(List.of("Key", KO), columns());
		assertTrue(button(KO).getSelection());
	}

	@Test
	public void addsLanguagesCopiedFromABaseLanguage() throws Exception {
		String[] offered = new String[1];
		// This records the dialog's offered languages as one comma-joined string. answerLanguages
		// then answers the same dialog.
		Ui.onShell("Add Languages", shell -> offered[0] = Arrays.stream(find(shell, Table.class).get(0).getItems())
				.map(TableItem::getText).collect(Collectors.joining(",")));
		answerLanguages("Add Languages", KO, "German");
		link(0);
		// Languages that already have a file are not offered.
		assertFalse(offered[0].contains(EN) || offered[0].contains(KO), offered[0]);
		assertTrue(offered[0].contains("German"));

		// The file is read fresh from disk, so this checks what was written. Its values come from
		// the Korean base: "hello" is "Annyeong", and there are two entries because ko_KR has no
		// header.
		POFile german = new POFile(project.getFile("res/po/de_DE.po").getLocation().toFile());
		german.open();
		assertEquals("Annyeong", german.getMsgValue("hello"));
		assertEquals(2, german.getMsgEntries().size());
		assertTrue(button("German").getSelection());
		assertEquals(List.of("Key", EN, "German"), columns());

		// a language whose file cannot be made is not listed
		project.getFolder("res/po").delete(true, null);
		// With res/po deleted the new file cannot be created, so Danish gets no visibility button.
		answerLanguages("Add Languages", null, "Danish");
		link(0);
		assertEquals(null, button("Danish"));
	}

	@Test
	public void asksForALanguageWhenThereIsNone() throws Exception {
		Ui.page().closeAllEditors(false);
		project.getFile("res/po/en_US.po").delete(true, null);
		project.getFile("res/po/ko_KR.po").delete(true, null);
		Ui.write(project.getFile("res/po/all.po"), "");
		// The dialog is answered before the editor opens, because opening with no language files
		// asks for one.
		answerLanguages("Add Languages", null, "Japanese");
		open("all.po");
		flush();
		assertTrue(project.getFile("res/po/ja_JP.po").exists());
		assertNotNull(button("Japanese"));

		// a closed editor no longer follows the files
		Ui.page().closeAllEditors(false);
		flush();
		List<IStatus> logged = new ArrayList<>();
		// Statuses logged while the file is deleted are collected. An empty list shows that the
		// closed editor no longer reacts to the change.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		project.getFile("res/po/ja_JP.po").delete(true, null);
		flush();
		Platform.removeLogListener(listener);
		assertEquals(List.of(), logged);
	}

	@Test
	public void removesLanguages() throws Exception {
		answerLanguages("Remove Languages", null, KO);
		link(1);
		// This checks the disk through java.io.File, not the workspace.
		assertFalse(new File(project.getLocation().toFile(), "res/po/ko_KR.po").exists());
		assertEquals(null, button(KO));

		// deleted in the Project Explorer
		project.getFile("res/po/en_US.po").delete(true, null);
		flush();
		assertEquals(null, button(EN));
		assertEquals(List.of("Key"), columns());
	}

	@Test
	public void addsAKeyToEveryLanguage() throws Exception {
		link(2);
		// Adding a key opens a blank row at index 0 with the key editor already open.
		assertEquals("", table().getItem(0).getText(0));
		typeAndEnter("new");
		assertEquals("new", table().getItem(0).getText(0));
		assertTrue(po("ko_KR").existsMsg("new"));
		// The new key exists in every language with an empty value.
		assertEquals("", po("en_US").getMsgValue("new"));
		assertTrue(editor.isDirty());

		// The error handler is set before typing, because the duplicate key raises the dialog
		// during typeAndEnter. The count stays at 3 (hello, bye, new), since the header entry is
		// not counted.
		String[] error = expectError();
		link(2);
		typeAndEnter("hello");
		assertTrue(error[0].contains("\"hello\""), error[0]);
		assertEquals(3, po("en_US").getMsgEntries().size());

		link(2);
		// An empty key is dropped, leaving both the model and the table at 3 entries.
		typeAndEnter("");
		assertEquals(3, po("en_US").getMsgEntries().size());
		assertEquals(3, table().getItemCount());
	}

	@Test
	public void editsKeysAndValues() throws Exception {
		edit(0, 0, "greeting");
		// Renaming a key renames it in every language. In ko_KR it stays the first entry, and
		// English keeps its value "Hello".
		assertEquals("greeting", po("ko_KR").getMsgEntries().get(0).getMsgId());
		assertEquals("Hello", po("en_US").getMsgValue("greeting"));
		assertTrue(editor.isDirty());

		String[] error = expectError();
		// Renaming to an existing key is rejected with its name in quotes, and "greeting" is kept.
		edit(0, 0, "bye");
		assertTrue(error[0].contains("\"bye\""), error[0]);
		assertTrue(po("en_US").existsMsg("greeting"));

		edit(1, 1, "Goodbye");
		assertEquals("Goodbye", po("en_US").getMsgValue("bye"));
		assertEquals("Goodbye", table().getItem(1).getText(1));

		// a cleared value is untranslated: kept empty, shown as its key
		edit(1, 1, "");
		assertEquals("", po("en_US").getMsgValue("bye"));
		assertEquals("bye", table().getItem(1).getText(1));
		assertTrue(editor.isDirty());
	}

	@Test
	public void removesAKeyFromEveryLanguage() throws Exception {
		table().setSelection(0);
		// The first item of the table's context menu removes the selected key from every language.
		table().getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
		flush();
		assertFalse(po("en_US").existsMsg("hello"));
		assertFalse(po("ko_KR").existsMsg("hello"));
		assertEquals(List.of("bye", "Bye"), row(0));
		assertTrue(editor.isDirty());
	}

	@Test
	public void savesEveryFile() throws Exception {
		// The quotes in the value check that saving escapes them and reading undoes that.
		edit(0, 1, "Hi \"there\"");
		editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
		assertFalse(editor.isDirty());

		IFile file = project.getFile("res/po/en_US.po");
		POFile saved = new POFile(file.getLocation().toFile());
		saved.open();
		assertEquals("Hi \"there\"", saved.getMsgValue("hello"));
		assertEquals("Bye", saved.getMsgValue("bye"));

		Ui.page().closeAllEditors(false);
		// Reopening reads from disk, so the row shows the saved value.
		open("en_US.po");
		assertEquals(List.of("hello", "Hi \"there\""), row(0));

		// a file that cannot be written keeps the editor dirty, and says so
		edit(0, 1, "Hey");
		file.getLocation().toFile().delete();
		// Replacing the file with a directory of the same name makes the write fail.
		file.getLocation().toFile().mkdir();
		String[] error = expectError();
		editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
		assertTrue(editor.isDirty());
		assertTrue(error[0].contains("en_US.po"), error[0]);
	}

	@Test
	public void editsFromTheKeyboard() throws Exception {
		Table table = table();
		table.setFocus();
		// setFocus in a test does not always deliver FocusIn, so the event is sent by hand.
		table.notifyListeners(SWT.FocusIn, new Event());
		// Right arrow moves from the key column to English, and Enter opens the editor with
		// "Hello".
		Ui.send(table, SWT.KeyDown, SWT.ARROW_RIGHT, 0, 0);
		Ui.send(table, SWT.KeyDown, SWT.CR, 0, 0);
		flush();
		Text text = find(table, Text.class).stream().filter(Text::isVisible).findFirst().get();
		assertEquals("Hello", text.getText());
		text.setText("Hey");
		// Tab commits "Hey" and moves on. English is the last shown column, so it wraps to row 1's
		// key "bye".
		Ui.send(text, SWT.Traverse, SWT.TAB, 0, SWT.TRAVERSE_TAB_NEXT);
		flush();
		assertEquals("Hey", po("en_US").getMsgValue("hello"));
		text = find(table, Text.class).stream().filter(Text::isVisible).findFirst().get();
		assertEquals("bye", text.getText());
		// Shift+Tab goes back to row 0's English cell, which now holds "Hey".
		Ui.send(text, SWT.Traverse, SWT.TAB, SWT.SHIFT, SWT.TRAVERSE_TAB_PREVIOUS);
		flush();
		text = find(table, Text.class).stream().filter(Text::isVisible).findFirst().get();
		assertEquals("Hey", text.getText());
	}
}

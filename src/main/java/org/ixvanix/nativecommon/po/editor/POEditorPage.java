/*
 * Provides an Eclipse form page for editing a project's gettext .po translation files side by
 * side. At construction it loads every .po file in the locale folder whose name is a known
 * language id into the shared poHandler, and records those languages in availableLangs. The page
 * shows one checkbox per language and a table whose first column holds message ids, with one more
 * column per checked language. Each edit writes straight into the in-memory POFile entries and
 * marks the page dirty, and doSave writes every file. Changing the visible columns, adding or
 * removing keys or languages, and workspace deletions of .po files all rebuild the table through
 * redrawTable, which disposes the old Table and creates a new one.
 */
package org.ixvanix.nativecommon.po.editor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixvanix.common.util.DialogUtil;
import org.ixvanix.common.util.FileUtil;
import org.ixvanix.common.util.SWTUtil;
import org.ixvanix.common.util.StringUtil;
import org.ixvanix.nativecommon.po.NativeLocaleMessageHandler;
import org.ixvanix.nativecommon.po.NativeLocaleMessageManager;
import org.ixvanix.nativecommon.po.model.Language;
import org.ixvanix.nativecommon.po.model.LanguageParser;
import org.ixvanix.nativecommon.po.model.MsgEntry;
import org.ixvanix.nativecommon.po.model.POFile;

@SuppressWarnings("restriction")
public class POEditorPage extends FormPage {

	private final Logger logger = LoggerFactory.getLogger(POEditorPage.class);

	/**
	 * Holds the Select All checkbox and one checkbox per available language, laid out in a
	 * five-column grid.
	 */
	private Composite visibilityComp;
	/**
	 * Stable parent of the table; the Table inside it is disposed and recreated on every redraw,
	 * so listeners that must survive redraws go here.
	 */
	private Composite tableComp;
	/**
	 * Replaced on every redrawTable, so a reference to an earlier viewer or Table is stale after
	 * any rebuild.
	 */
	private TableViewer fTable;
	/**
	 * Row being edited, set in canModify and then read by getValue and modify.
	 */
	private TableItem selectedItem;
	private Button allButton;
	private IProject project;
	private FormPage fPage;
	/**
	 * Gray marks an untranslated cell that shows its key as a placeholder; black marks a cell that
	 * holds a real translation.
	 */
	private Color grayColor;
	private Color blackColor;
	private Font italicFont;
	private Font boldFont;
	private Font defaultFont;
	private ImageHyperlink addKeyLink;

	/**
	 * Column and row of the cell being edited, taken in canModify from the column property and the
	 * row's TableData.rowID.
	 */
	private int selectedColumn;
	private int selectedRow;

	private FormEditor editor;

	/**
	 * Key text and cell text captured when editing starts; modify compares the new text against
	 * them to decide whether anything changed.
	 */
	private String prevStringKey;
	private String prevStringValue;
	private IFile selectedFile;
	private IPath localePath;

	private Languages languageMgr;
	/**
	 * Holds one POFile per locale code; every edit changes its entries, and doSave writes each of
	 * them.
	 */
	private NativeLocaleMessageHandler poHandler;
	private TableViewerFocusHandler fFocusHandler;

	private boolean mDirty;

	/**
	 * Set after the add-key link is used and cleared after the next modify; together with row 0
	 * and column 0 it marks an edit of the blank new-key row.
	 */
	private boolean addingStringkey;

	/**
	 * Headers for the first table: the key header, then either every available language (when
	 * all.po was opened) or the single language of the opened file.
	 */
	private List<String> initColumns = new ArrayList<String>();
	/**
	 * Languages that have a .po file in the locale folder, kept sorted by id.
	 */
	private List<Language> availableLangs = new ArrayList<Language>();
	/**
	 * Visibility checkboxes, one per available language, in the same order as availableLangs.
	 */
	private List<Button> langBtns = new ArrayList<Button>();

	/**
	 * Set when all.po is opened; addLanguageButton uses it once to pre-check Select All and then
	 * clears it.
	 */
	private boolean allSelected = false;

	private final IResourceChangeListener resourceChangeListener = new ResourceChangeListener();

	// the fonts and icons that the page made, disposed with it
	private final List<Resource> resources = new ArrayList<Resource>();

	/**
	 * Minimum width in pixels for the key column when an equal share would be narrower.
	 */
	private static final int KEYSIZE = 220;

	/**
	 * poHandler must exist before initData, because setPOFileMap fills it; initData must finish
	 * before createFormContent, which reads availableLangs and initColumns.
	 */
	public POEditorPage(FormEditor editor, String id, String title,
			IPath localePath, IProject project, IFile selectedFile) {
		super(editor, id, project.getName());

		setContentDescription(title);
		setPartName(Messages.POPage_PartName);

		this.editor = editor;
		this.localePath = localePath;
		this.selectedFile = selectedFile;
		this.project = project;
		fPage = this;
		this.poHandler = NativeLocaleMessageManager
				.getLocaleMessageHandler(project);
		fFocusHandler = new TableViewerFocusHandler();
		initData();

		// Registered for POST_CHANGE only, so the listener sees complete deltas after each
		// workspace change.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.addResourceChangeListener(resourceChangeListener,
				IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public void dispose() {
		// The listener is removed first so that no later delta reaches a page whose widgets are
		// gone; then the owned fonts and icons are freed.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
		for (Resource resource : resources) {
			resource.dispose();
		}
		super.dispose();
	}

	/**
	 * Attached once to tableComp rather than to the table, so it keeps working after the table is
	 * rebuilt.
	 */
	ControlAdapter controlAdapter = new ControlAdapter() {
		@Override
		public void controlResized(ControlEvent e) {
			resizeAllItemsSame();
		}
	};

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		form.setText(Messages.POPage_FormTitle);

		Composite body = form.getBody();
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		body.setLayout(layout);

		// Must run before the table section, because setLanguageTableItems paints untranslated
		// cells with grayColor.
		setFontAndColor();
		createVisibilitySection(form, Messages.POPage_VisibilityTitle);
		createTableSection(form, Messages.POPage_StrTitle);

		// With no .po file found, the add-language dialog opens once the page is built; the
		// refresh afterwards lets the workspace see files made through java.io.File.
		if (availableLangs.isEmpty())
			SWTUtil.asyncExec(getSite().getShell().getDisplay(),
					new Runnable() {
						@Override
						public void run() {
							addLang();
							try {
								project.refreshLocal(IResource.DEPTH_INFINITE,
										new NullProgressMonitor());
							} catch (CoreException e1) {
								e1.printStackTrace();
							}
						}
					});
	}

	/**
	 * Derives normal, bold italic and bold fonts from the shell's first FontData; only the fonts
	 * go into resources, because system colors belong to the display and must not be disposed.
	 */
	private void setFontAndColor() {
		Shell shell = getSite().getShell();
		Display display = shell.getDisplay();
		FontData[] fontD = shell.getFont().getFontData();
		FontData fd = fontD[0];
		blackColor = display.getSystemColor(SWT.COLOR_BLACK);
		grayColor = display.getSystemColor(SWT.COLOR_GRAY);
		defaultFont = new Font(display, fd.getName(), fd.getHeight(), SWT.NORMAL);
		italicFont = new Font(display, fd.getName(), fd.getHeight(), SWT.BOLD | SWT.ITALIC);
		boldFont = new Font(display, fd.getName(), fd.getHeight(), SWT.BOLD);
		resources.addAll(Arrays.asList(defaultFont, italicFont, boldFont));
	}

	private void createVisibilitySection(final ScrolledForm form, String title) {
		FormToolkit toolkit = getManagedForm().getToolkit();

		Section visiblitySection = toolkit.createSection(form.getBody(),
				ExpandableComposite.TWISTIE | ExpandableComposite.TITLE_BAR
						| Section.DESCRIPTION | ExpandableComposite.EXPANDED);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 2;
		visiblitySection.setLayoutData(gd);

		// Reflowing makes the scrolled form recompute its extent when the section collapses or
		// expands.
		visiblitySection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				form.reflow(true);
			}
		});
		visiblitySection.setText(title);
		visiblitySection.setDescription(Messages.POPage_VisibilityDesc);

		// Puts the add-language and remove-language links in the section's title bar.
		createLanguageButton(visiblitySection);

		visibilityComp = getManagedForm().getToolkit().createComposite(
				visiblitySection);
		GridLayout layout = new GridLayout();
		layout.numColumns = 5;
		gd = new GridData(GridData.FILL_HORIZONTAL);

		visibilityComp.setLayoutData(gd);
		visibilityComp.setLayout(layout);

		addLanguageButton();

		visiblitySection.setClient(visibilityComp);

	}

	private void createLanguageButton(Section section) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Composite toolbar = new Composite(section, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		toolbar.setLayout(layout);
		section.setTextClient(toolbar);

		ImageHyperlink addLanguageLink = new ImageHyperlink(toolbar, SWT.NULL);
		toolkit.adapt(addLanguageLink, true, true);
		addLanguageLink.setImage(getLangAddIcon());
		addLanguageLink.setToolTipText(Messages.POPage_Tooltip_AddLang);
		addLanguageLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Resets the focus handler's column-focusing state before a dialog takes focus
				// away from the table.
				restoreIfFocusingStatus();
				addLang();
				try {
					// addLang creates .po files with java.io.File outside the workspace API, so a
					// refresh is needed for the workspace to see them.
					project.refreshLocal(IResource.DEPTH_INFINITE,
							new NullProgressMonitor());
				} catch (CoreException e1) {
					e1.printStackTrace();
				}
			}
		});
		addLanguageLink.setBackground(section.getTitleBarGradientBackground());

		ImageHyperlink removeLanguageLink = new ImageHyperlink(toolbar,
				SWT.NULL);
		toolkit.adapt(removeLanguageLink, true, true);
		removeLanguageLink.setImage(getLangRemoveIcon());
		removeLanguageLink.setToolTipText(Messages.POPage_Tooltip_RemoveLang);
		removeLanguageLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				restoreIfFocusingStatus();
				removeLang();
				try {
					project.refreshLocal(IResource.DEPTH_INFINITE,
							new NullProgressMonitor());
				} catch (CoreException e1) {
					e1.printStackTrace();
				}

			}
		});
		removeLanguageLink.setBackground(section.getTitleBarGradientBackground());

	}

	private void createTableSection(final ScrolledForm form, String title) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Section section = toolkit.createSection(form.getBody(),
				ExpandableComposite.TITLE_BAR
				);
		section.setActiveToggleColor(toolkit.getHyperlinkGroup()
				.getActiveForeground());
		section.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		toolkit.createCompositeSeparator(section);

		createTableButton(section);

		tableComp = toolkit.createComposite(section, SWT.WRAP);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;

		tableComp.setLayout(layout);

		// The first table uses initColumns; later tables take their headers from the current table
		// or from a checkbox action.
		createTable(tableComp, initColumns.toArray(new String[0]), false);

		section.setText(title);
		section.setDescription(Messages.POPage_StrDesc);

		// Re-sizes rows every time the table area changes size.
		tableComp.addControlListener(controlAdapter);

		section.setClient(tableComp);

		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL));

	}

	private void createTableButton(Section section) {

		FormToolkit toolkit = getManagedForm().getToolkit();
		Composite toolbar = new Composite(section, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		toolbar.setLayout(layout);
		section.setTextClient(toolbar);

		addKeyLink = new ImageHyperlink(toolbar, SWT.NULL);
		toolkit.adapt(addKeyLink, true, true);
		addKeyLink.setImage(getStrKeyAddIcon());
		addKeyLink.setToolTipText(Messages.POPage_Tooltip_AddKey);
		// addStringKey rebuilds the table with a blank first row and starts editing it; the flag
		// is set afterwards and is read only later, when modify applies the typed key.
		addKeyLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				restoreIfFocusingStatus();
				addStringKey();
				addingStringkey = true;
			}
		});
		addKeyLink.setBackground(section.getTitleBarGradientBackground());
		// Keys can only be added once at least one language exists.
		addKeyLink.setEnabled(!availableLangs.isEmpty());

	}

	private void addStringKey() {
		redrawTable(null, true);
	}

	/**
	 * Builds a fresh Table with the given headers. Rows come from the entries of the PO file for
	 * columns[1], so only keys of the first language column become rows, and a key-only table has
	 * no rows at all. With isAddedNewKey, a blank item is created before the rows so that it is
	 * row 0, and editing starts on its key cell.
	 */
	private void createTable(Composite parent, String[] columns,
			boolean isAddedNewKey) {

		TableData newData = null;
		FormToolkit toolkit = getManagedForm().getToolkit();
		final Table table;
		table = toolkit.createTable(parent, SWT.SINGLE | SWT.BORDER
				| SWT.FULL_SELECTION);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		gd.widthHint = 100;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// A click outside any cell resets focus handling; a click on a gray cell clears the key
		// placeholder so that the cell is shown empty.
		table.addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				Point p = new Point(event.x, event.y);
				ViewerCell cell = fTable.getCell(p);
				if (cell == null) {
					restoreIfFocusingStatus();
				} else {
					Color fc = cell.getForeground();
					if (fc.equals(grayColor))
						cell.setText("");
				}
			}

		});

		setTableMenu(table);

		setColumnSize(table, columns);

		// Set translation data
		if (columns.length > 1) {
			POFile pofile;

			// Example: headers {key header, French, Korean} take their rows from the French PO
			// file, and Korean cells are looked up by those ids.
			pofile = getPOfile(columns[1]);

			List<MsgEntry> msgEntries = null;

			if (pofile != null) {
				msgEntries = pofile.getMsgEntries();
			} else {
				msgEntries = new ArrayList<MsgEntry>();
			}

			// Added space in first row
			if (isAddedNewKey) {
				newData = addNewStringKey(table);
			}

			setLanguageTableItems(table, msgEntries, columns);
		}

		// Items were created directly on the table, each carrying a TableData that the viewer
		// passes as the element to the cell modifier.
		fTable = new TableViewer(table);
		fTable.setContentProvider(new ArrayContentProvider());

		toolkit.paintBordersFor(tableComp);
		setCellEditors();

		setKeyboardSupporter();

		// The focus handler keeps the header list that getIndexFromProperty searches, so it must
		// be refreshed for each rebuilt table.
		saveColumnValues();

		if (isAddedNewKey) {
			// Goes through canModify for row 0 and column 0, which opens the key editor on the
			// blank row.
			fTable.editElement(newData, 0);
		}
	}

	/**
	 * The Remove key item deletes the first entry with the selected id from every locale's PO
	 * file, skipping locales that lack the id, then rebuilds the table and marks the page dirty.
	 */
	private void setTableMenu(final Table table) {

		Menu menu = new Menu(getSite().getShell(), SWT.POP_UP);
		table.setMenu(menu);
		MenuItem item = new MenuItem(menu, SWT.POP_UP);
		item.setText(Messages.POPage_RemoveKey);
		item.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				int index = table.getSelectionIndex();
				// With nothing selected the menu item does nothing.
				if (index < 0) {
					return;
				}
				String msgId = table.getItem(index).getText(0);

				// delete key
				for (String locale : poHandler.getLocaleCodes()) {
					POFile file = poHandler.getPOFile(locale);
					List<MsgEntry> list = file.getMsgEntries();
					int index1;
					for (index1 = 0; index1 < list.size(); index1++) {
						if (list.get(index1).getMsgId().equals(msgId))
							break;
					}
					if (index1 < list.size()) {
						list.remove(index1);
					}
				}

				redrawTable(null, false);
				enableSaveAction();
				// The old Table was disposed by the redraw, so focus goes to the new one.
				fTable.getTable().setFocus();
			}

		});

	}

	/**
	 * The first column gets the key width and every other column gets the shared language width
	 * from getColumnSize.
	 */
	private void setColumnSize(Table table, String[] columns) {
		int[] size = getColumnSize(table, columns.length);
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			Image image = FlagImageManager.getImage(columns[i]);
			column.setImage(image);
			column.setText(columns[i]);
			if (i == 0) {
				column.setWidth(size[0]);
			} else {
				column.setWidth(size[1]);
			}
		}

	}

	/**
	 * Created before any other item, so index 0 matches the TableData rowID of 0.
	 */
	private TableData addNewStringKey(Table table) {

		TableItem addItem = new TableItem(table, SWT.CENTER);
		TableData newData = new TableData(0, false);
		addItem.setData(newData);
		return newData;

	}

	private void removeStringKey() {
		Table table = fTable.getTable();
		int index = table.getSelectionIndex();
		String msgId = table.getItem(index).getText(0);

		// delete key
		for (String locale : poHandler.getLocaleCodes()) {
			POFile file = poHandler.getPOFile(locale);
			List<MsgEntry> list = file.getMsgEntries();
			int index1;
			for (index1 = 0; index1 < list.size(); index1++) {
				if (list.get(index1).getMsgId().equals(msgId))
					break;
			}
			list.remove(index1);
		}

		redrawTable(null, false);
	}

	/**
	 * Fills one item per entry. Column 0 holds the id; each other column looks up the PO file by
	 * its header name and is left empty when there is none. A language with an empty msgstr shows
	 * the id in gray, so an entry "hello" with msgstr "" shows "hello" in gray, while msgstr
	 * "bonjour" shows "bonjour".
	 */
	private void setLanguageTableItems(Table table, List<MsgEntry> entries,
			String[] columns) {

		for (int i = 0; i < entries.size(); i++) {

			TableItem item = new TableItem(table, SWT.NONE);
			String id = entries.get(i).getMsgId();
			for (int j = 0; j < columns.length; j++) {

				if (j == 0) {
					item.setText(j, id);
				} else {
					POFile file = getPOfile(columns[j]);

					if (file == null) {
						item.setText(j, "");
						continue;
					}

					String value = file.getMsgValue(id);
					if (value.isEmpty()) {
						item.setForeground(j, grayColor);
						item.setText(j, id);

					} else {
						item.setText(j, value);

					}
				}

			}

			// The index is taken after creation, so it accounts for a blank new-key row already at
			// index 0.
			TableData td = new TableData(table.indexOf(item), false);

			item.setData(td);
		}
	}

	/**
	 * A null columnString keeps the current headers; otherwise the given headers are used. The old
	 * table is disposed before the new one is created, so tableComp holds a single table. The
	 * add-key link is enabled only when some language column exists besides the key column.
	 */
	private void redrawTable(String[] columnString, boolean isAddedNewKey) {

		List<String> list = new ArrayList<String>();

		if (columnString == null) {

			TableColumn[] columns = fTable.getTable().getColumns();
			for (TableColumn column : columns) {
				list.add(column.getText());
			}

			fTable.getTable().dispose();

			createTable(tableComp, list.toArray(new String[0]), isAddedNewKey);
			addKeyLink.setEnabled(list.size() > 1);
		} else {
			fTable.getTable().dispose();
			createTable(tableComp, columnString, isAddedNewKey);
			addKeyLink.setEnabled(columnString.length > 1);
		}

		saveColumnValues();
		// Lays out the whole subtree so the new table gets its size.
		tableComp.layout(true, true);

	}

	/**
	 * Usable width is the client width minus the table trim and the scrollbar width, reduced by
	 * the scrollbar once more when the rows are taller than the area. Example: a width of 900 with
	 * 3 columns gives 300 each, because 300 exceeds KEYSIZE; a width of 500 with 3 columns gives
	 * 166, so the key column gets 220 and the other two get (500 - 220) / 2 = 140.
	 */
	private int[] getColumnSize(Table table, int columnSize) {
		Rectangle area = tableComp.getClientArea();
		Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		ScrollBar vBar = table.getVerticalBar();

		int width = area.width - table.computeTrim(0, 0, 0, 0).width
				- vBar.getSize().x;

		if (preferredSize.y > area.height + table.getHeaderHeight()) {

			Point vBarSize = vBar.getSize();
			width -= vBarSize.x;
		}

		if (columnSize == 1) {
			// With only the key column it takes the full width; the second value is not used.
			return new int[] { width, 0 };
		}

		int tempSize = width / columnSize;
		int size1 = KEYSIZE;
		int size2;

		if (tempSize > KEYSIZE) {
			size1 = tempSize;
			size2 = tempSize;
		} else {
			size2 = (width - KEYSIZE) / (columnSize - 1);
		}
		return new int[] { size1, size2 };
	}

	/**
	 * Creates one text editor per column and uses the header text as the column property, which is
	 * how the modifier finds the column index again. The page is marked dirty on every keystroke
	 * in an editor, before the value is applied.
	 */
	private void setCellEditors() {
		CellEditor[] editors = new CellEditor[fTable.getTable()
		                                      .getColumnCount()];
		String[] columnProperties = new String[fTable.getTable()
		                                       .getColumnCount()];
		for (int i = 0; i < editors.length; i++) {
			columnProperties[i] = fTable.getTable().getColumn(i).getText();
			editors[i] = new TextCellEditor(fTable.getTable());
			editors[i].addListener(new ICellEditorListener() {

				public void applyEditorValue() {
				}

				public void cancelEditor() {
				}

				public void editorValueChanged(boolean oldValidState,
						boolean newValidState) {
					enableSaveAction();
				}
			});
		}

		fTable.setCellModifier(new TabbedCellModifier());
		fTable.setCellEditors(editors);
		fTable.setColumnProperties(columnProperties);
	}

	private void setKeyboardSupporter() {

		// A new supporter is attached to each rebuilt viewer.
		TableViewerKeyBoardSupporter supporter = new TableViewerKeyBoardSupporter(
				tableComp, fTable, fFocusHandler);
		supporter.startSupport();
	}

	/**
	 * Returns false as soon as any available language's file already contains msgId.
	 */
	private boolean validateStringKey(String msgId) {
		boolean validation = true;

		for (Language lang : availableLangs) {
			String langId = lang.getId();
			POFile file = poHandler.getPOFile(langId);
			if (file.existsMsg(msgId)) {
				validation = false;
				break;
			}
		}

		return validation;
	}

	/**
	 * Puts an entry with an empty msgstr at the front of every available language's file, so after
	 * a rebuild the new key is the first row.
	 */
	private void addNewStringKey(String msgId, String msgValue) {

		for (Language lang : availableLangs) {
			String langId = lang.getId();
			POFile file = poHandler.getPOFile(langId);
			MsgEntry newEntry = new MsgEntry();
			newEntry.setMsgId(msgId);
			newEntry.setMsgStr("");
			file.addMsgEntryFirst(newEntry);
		}

	}

	/**
	 * Maps a column header (a language display name) to that language's POFile; returns null when
	 * the header is not a known language name.
	 */
	private POFile getPOfile(String langName) {
		Language lang = languageMgr.getLangByName(langName);
		if (lang == null) {
			return null;
		}
		String langId = lang.getId();
		return poHandler.getPOFile(langId);
	}

	/**
	 * canModify records the row, column, item and original texts, and getValue and modify rely on
	 * that shared state instead of on their element arguments.
	 */
	class TabbedCellModifier implements ICellModifier {

		/**
		 * Editing is allowed whenever the property maps to a column and the element has a
		 * non-negative row; before allowing it, the cell is focused and the original texts are
		 * saved.
		 */
		public boolean canModify(Object element, String property) {
			selectedColumn = getIndexFromProperty(property);
			selectedRow = ((TableData) element).rowID;
			if (selectedColumn >= 0 && selectedRow >= 0) {

				restoreIfFocusingStatus();

				selectedItem = fTable.getTable().getItem(selectedRow);
				prevStringKey = selectedItem.getText();
				prevStringValue = selectedItem.getText(selectedColumn);

				focusSelectedItem(selectedColumn);

				tableComp.layout(true, true);
				return true;
			}
			return false;
		}

		/**
		 * Returns the displayed text, so a gray cell whose placeholder was not cleared starts with
		 * the key text.
		 */
		public Object getValue(Object element, String property) {

			return selectedItem.getText(selectedColumn);
		}

		public void modify(Object element, String property, Object value) {

			// The viewer passes the TableItem as the element in modify, so this check accepts only
			// the cell that canModify prepared.
			if (selectedColumn == getIndexFromProperty(property)
					&& selectedItem == element) {

				String changedValue = (String) value;

				// The cases are tried in order: typing a new key, renaming a key, clearing a
				// translation, and changing a translation.
				boolean isNewStringCell = selectedColumn == 0
						&& selectedRow == 0 && addingStringkey;
				boolean isStringKeyColumn = selectedColumn == 0;
				boolean isChangedValue = StringUtil.isEmpty(changedValue);

				// An empty new key is dropped and a duplicate key shows an error; in every case
				// the table is rebuilt, which removes the blank row and shows an accepted key
				// first.
				if (isNewStringCell) {
					if (!changedValue.isEmpty()) {

						if (!validateStringKey(changedValue)) {
							DialogUtil
							.openErrorDialog(String.format(
									Messages.POPage_Error_KeyExists,
									changedValue));

						} else {
							addNewStringKey(changedValue, "");
							enableSaveAction();
						}

					}
					redrawTable(null, false);
				} else if (isStringKeyColumn) {

					// A rename changes msgId in every matching entry of every available language;
					// identical text is ignored and an id that already exists is rejected.
					if (!prevStringKey.equals(changedValue)) {
						if (validateStringKey(changedValue)) {

							for (Language lang : availableLangs) {
								POFile file = poHandler.getPOFile(lang.getId());
								List<MsgEntry> entries = file.getMsgEntries();
								for (MsgEntry entry : entries) {
									if (entry.getMsgId().equals(prevStringKey))
										entry.setMsgId(changedValue);
								}
							}
							enableSaveAction();
							selectedItem.setText(changedValue);
						} else {
							DialogUtil.openErrorDialog(String.format(
									Messages.POPage_Error_KeyExists,
									changedValue));
						}
					}
					tableComp.layout(true, true);

				} else if (isChangedValue) {
					// an untranslated value is stored empty and shown as its key in gray
					String msgId = selectedItem.getText(0);
					// The old color is read before recoloring; only a cell that held a real
					// translation writes the empty value, and an already gray cell just keeps its
					// placeholder.
					boolean translated = !grayColor.equals(selectedItem.getForeground(selectedColumn));
					selectedItem.setForeground(selectedColumn, grayColor);
					if (translated) {
						modifyTableColumnText(msgId, changedValue);
					}
					selectedItem.setText(selectedColumn, msgId);
				} else if (!prevStringValue.equals(changedValue)) {
					String msgId = selectedItem.getText(0);
					selectedItem.setForeground(selectedColumn, blackColor);
					modifyTableColumnText(msgId, changedValue);
				}
				// Reset after every applied edit, so only the edit right after the add-key link
				// counts as a new key.
				addingStringkey = false;
			}

		}

		/**
		 * Finds the language by the edited column's header and sets msgstr on every entry with
		 * msgId in that file, then updates the cell and marks the page dirty.
		 */
		public void modifyTableColumnText(String msgId, String changedValue) {

			String header = fTable.getTable().getColumns()[selectedColumn]
			                                               .getText();

			Language lang = languageMgr.getLangByName(header);

			if (lang != null) {
				String langId = lang.getId();
				POFile file = poHandler.getPOFile(langId);
				List<MsgEntry> entries = file.getMsgEntries();
				for (MsgEntry entry : entries) {
					if (entry.getMsgId().equals(msgId))
						entry.setMsgStr(changedValue);
				}

				selectedItem.setText(selectedColumn, changedValue);
				enableSaveAction();
			} else {
				logger.error("Failed to get languate: " + header);
			}

		}

		/**
		 * Returns the position of property in the header list saved by the focus handler, or -1
		 * when it is absent, which makes canModify refuse the edit.
		 */
		private int getIndexFromProperty(String property) {
			List<String> columns = fFocusHandler.getColumnValues();

			if (columns.isEmpty()) {
				saveColumnValues();
			}

			int i = 0;
			boolean found = false;
			for (String s : columns) {

				if (s.equals(property)) {
					found = true;
					break;

				}
				i++;
			}

			if (found) {
				return i;
			}
			return -1;
		}

	}

	/**
	 * Element attached to each item; canModify uses rowID, the item's index at creation, to fetch
	 * the item back from the table.
	 */
	static class TableData {
		int rowID;
		boolean emptyErr;
		Int sameMsgIDErr;
		int errCount;

		TableData(int rowID, boolean emptyErr) {
			this.rowID = rowID;
			this.emptyErr = false;
			setSameErr(0);
			this.errCount = -1;
		}

		private void setSameErr(int err) {
			this.sameMsgIDErr = new Int(err);
		}

		/**
		 * <pre>
		 * this class is not synchronized class 
		 * if you want to use this class in multiple threads,
		 * you must use synchronize block
		 * </pre>
		 */
		static class Int {
			int value;

			Int(int value) {
				this.value = value;
			}
		}
	}

	/**
	 * Writes every locale's PO file and shows one error per file that fails, leaving the page
	 * dirty in that case; the folder is refreshed either way so the workspace matches the disk.
	 */
	public void doSave(IProgressMonitor monitor) {

		boolean saved = true;
		for (String locale : poHandler.getLocaleCodes()) {
			POFile file = poHandler.getPOFile(locale);
			try {
				file.save();
			} catch (IOException e) {
				saved = false;
				DialogUtil.openErrorDialog(String.format(Messages.POPage_Error_Save, locale, e.getMessage()));
			}
		}

		IFolder folder = project.getFolder("res/po");

		try {
			folder.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		if (saved) {
			disableSaveAction();
		}
	}

	/**
	 * Offers the sorted available languages for removal and deletes each chosen file from res/po.
	 * A file that cannot be deleted ends the method at that point. Because the language has
	 * already left availableLangs, the workspace listener finds nothing to do when it later sees
	 * the same deletion.
	 */
	private void removeLang(){
		List<Language> langList = new ArrayList<Language>();
		Map<String, Language> langMap = languageMgr.getLangTable();
		for(Language l : availableLangs){
			langList.add(l);
		}

		sortLanguageList(langList);

		Shell parentShell
		= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ComboSelectionDialog dialog = new ComboSelectionDialog(parentShell, langList,
				null, Messages.POPage_Title_RemoveLang);
		List<String> langIDs = null;
		if (dialog.open() == Window.OK) {
			langIDs = dialog.getValue();
		} else {
			return;
		}
		List<Language> removeLang = new ArrayList<Language>();
		for(String langID : langIDs){
			Language l = langMap.get(langID);
			IPath filepath = project.getLocation().append("res").append("po").append(
					langID + ".po");
			File file = new File(filepath.toOSString());
			if(!file.delete()){
				return;
			}
			removeLang.add(l);
			availableLangs.remove(l);
			poHandler.removeLocale(langID);
		}

		removeLanguageButton(removeLang.toArray(new Language[0]));

		visibilityComp.layout(true, true);
		getManagedForm().reflow(true);
		addKeyLink.setEnabled(!availableLangs.isEmpty());
	}

	/**
	 * Offers every known language that is not yet available; the table is copied so that removing
	 * from it leaves languageMgr's map unchanged. The chosen files are created in a forked,
	 * cancelable progress job. A language whose file cannot be created is skipped, and each
	 * created file is registered in poHandler and saved right away.
	 */
	private void addLang(){

		List<Language> langList = new ArrayList<Language>();
		Map<String, Language> langMap = languageMgr.getLangTable();
		Map<String, Language> langMap2 = new HashMap<String, Language>();
		langMap2.putAll(langMap);

		for(Language l : availableLangs){
			if(langMap.containsKey(l.getId())){
				langMap2.remove(l.getId());
			}
		}
		for(String s : langMap2.keySet()){
			langList.add(langMap2.get(s));
		}

		sortLanguageList(langList);


		Shell parentShell
		= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ComboSelectionDialog dialog = new ComboSelectionDialog(parentShell, langList,
				availableLangs, Messages.POPage_Title_AddLang);
		List<String> langIDs = null;
		String baseLang = null;

		if (dialog.open() == Window.OK) {
			langIDs = dialog.getValue();
			baseLang = dialog.getBaseLang();
		} else {
			return;
		}

		final List<String> langIDs2 = langIDs;
		final String baseLang2 = baseLang;
		final List<Language> newLang = new ArrayList<Language>();

		ProgressMonitorDialog progressMonitor =
				new ProgressMonitorDialog(getSite().getShell());

		try {
			progressMonitor.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {

					int size = langIDs2.size();
					monitor.beginTask(Messages.POPage_Progress_CreatePO, size);

					for(String langID : langIDs2){
						monitor.subTask(String.format(
										Messages.POPage_Progress_CreatePO2, langID));
						Language l = languageMgr.getLangTable().get(langID);
						IPath filepath = project.getLocation()
								.append("res/po").append(langID + ".po");
						File file = new File(filepath.toOSString());

						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							monitor.worked(1);
							continue;
						}
						// only a language whose file could be made is listed
						availableLangs.add(l);
						newLang.add(l);
						POFile newPO = new POFile(file);
						// With a base language chosen, each base entry's id and msgstr are copied,
						// so the new file starts as a copy of that language.
						if (baseLang2 != null) {
							Language lang = languageMgr.getLangByName(baseLang2);
							if (lang != null) {
								String baseLangId = lang.getId();
								POFile basefile = poHandler.getPOFile(baseLangId);
								List<MsgEntry> entries = basefile.getMsgEntries();
								for(MsgEntry e : entries){
									MsgEntry newe = new MsgEntry();
									newe.setMsgId(e.getMsgId());
									newe.setMsgStr(e.getMsgStr());
									newPO.addMsgEntry(newe);
								}
							} else {
								logger.error("Failed to get language: " + baseLang2);
							}

						}

						poHandler.putLocaleData(langID, newPO);
						try {
							newPO.save();
						} catch (IOException e) {
							e.printStackTrace();
						}

						monitor.worked(1);
					}
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}

		// New languages were appended at the end, so the list is sorted again before the buttons
		// are rebuilt from it.
		sortLanguageList(availableLangs);
		addNewLanguageButton(newLang.toArray(new Language[0]));

		visibilityComp.layout(true, true);
		getManagedForm().reflow(true);
		addKeyLink.setEnabled(!availableLangs.isEmpty());
	}

	/**
	 * Checking a language appends its column at the right; unchecking removes the column with that
	 * header and clears Select All. Both rebuild the table.
	 */
	SelectionListener listener = new SelectionListener() {

		public void widgetDefaultSelected(SelectionEvent arg0) {
			return;

		}

		public void widgetSelected(SelectionEvent event) {

			if (!(event.getSource() instanceof Button)) {
				return;
			}

			Button bt = (Button) event.getSource();

			boolean selection = bt.getSelection();

			Table table = fTable.getTable();
			String text = bt.getText();

			restoreIfFocusingStatus();

			if (selection) {
				TableColumn[] columns = table.getColumns();
				List<String> list = new ArrayList<String>();
				for (TableColumn column : columns) {
					list.add(column.getText());
				}

				list.add(text);

				redrawTable(list.toArray(new String[0]), false);

				return;
			}
			allButton.setSelection(false);

			TableColumn[] columns = table.getColumns();
			List<String> list = new ArrayList<String>();
			for (TableColumn column : columns) {
				if (!column.getText().equals(text)) {
					list.add(column.getText());
				}
			}

			redrawTable(list.toArray(new String[0]), false);

		}

	};

	/**
	 * Checking sets every language box and shows the key column plus all available languages in
	 * sorted order; unchecking clears every box and leaves only the key column.
	 */
	SelectionListener alllistener = new SelectionListener() {

		public void widgetDefaultSelected(SelectionEvent arg0) {
			return;

		}

		public void widgetSelected(SelectionEvent event) {

			if (!(event.getSource() instanceof Button)) {
				return;
			}

			Button bt = (Button) event.getSource();

			boolean selection = bt.getSelection();

			if (selection) {
				for (Button b : langBtns) {
					b.setSelection(true);
				}

				List<String> list = new ArrayList<String>();
				list.add(Messages.POPage_KeyHeader);
				for (Language l : availableLangs) {
					list.add(l.getLang());

				}

				redrawTable(list.toArray(new String[0]), false);
				return;
			}
			for (Button b : langBtns) {
				b.setSelection(false);
			}
			List<String> list = new ArrayList<String>();
			list.add(Messages.POPage_KeyHeader);
			redrawTable(list.toArray(new String[0]), false);
		}

	};

	/**
	 * Disposes the checkboxes of removed languages and drops their columns, then rebuilds the
	 * table. When no checkbox remains, Select All is disposed and set to null so that
	 * addNewLanguageButton creates it again.
	 */
	private void removeLanguageButton(Language[] removeLang) {

		List<String> list = new ArrayList<String>();

		TableColumn[] columns = fTable.getTable().getColumns();
		for (TableColumn column : columns) {
			list.add(column.getText());
		}

		List<Button> remainBtList = new ArrayList<Button>();
		List<Button> removeBtList = new ArrayList<Button>();

		for (Language lang : removeLang) {
			for (Button bt : langBtns) {
				if (bt.getText().equals(lang.getLang())) {
					removeBtList.add(bt);
					list.remove(lang.getLang());
				}
			}
		}

		for (Button bt : removeBtList) {
			bt.dispose();
		}

		for (Button bt : langBtns) {
			if (!bt.isDisposed()) {
				remainBtList.add(bt);
			}
		}
		langBtns.clear();

		if (remainBtList.isEmpty()) {
			allButton.dispose();
			allButton = null;
		} else {
			langBtns.addAll(remainBtList);
		}

		redrawTable(list.toArray(new String[0]), false);
	}

	/**
	 * Disposes and recreates every language checkbox in the order of availableLangs, keeping each
	 * check state by display name. New languages are checked and appended as columns, and Select
	 * All is created when it is missing.
	 */
	private void addNewLanguageButton(Language[] newLang) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		List<String> list = new ArrayList<String>();

		if (allButton == null) {
			allButton = toolkit.createButton(visibilityComp,
					Messages.POPage_SelectAll, SWT.CHECK);
			allButton.setLayoutData(gd);
			allButton.addSelectionListener(alllistener);
		}

		TableColumn[] columns = fTable.getTable().getColumns();
		for (TableColumn column : columns) {
			list.add(column.getText());
		}

		List<String> checkedList = new ArrayList<String>();
		for (Button bt : langBtns) {

			if (bt.getSelection()) {
				checkedList.add(bt.getText());
			}

			bt.dispose();

		}

		for (Language lang : newLang) {
			checkedList.add(lang.getLang());
			list.add(lang.getLang());
		}
		langBtns.clear();

		for (Language lang : availableLangs) {
			boolean checked = false;

			for (String s : checkedList) {
				if (lang.getLang().equals(s)) {
					checked = true;
				}
			}
			Button button = toolkit.createButton(visibilityComp,
					lang.getLang(), SWT.CHECK);
			Image image = FlagImageManager.getImage(lang.getLang());
			button.setImage(image);
			button.setSelection(checked);
			button.setLayoutData(gd);
			button.addSelectionListener(listener);
			langBtns.add(button);

		}

		redrawTable(list.toArray(new String[0]), false);
	}

	/**
	 * Creates the initial checkboxes, checking those whose language is already a column in
	 * initColumns.
	 */
	private void addLanguageButton() {
		FormToolkit toolkit = getManagedForm().getToolkit();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);

		if (!availableLangs.isEmpty()) {
			allButton = toolkit.createButton(visibilityComp,
					Messages.POPage_SelectAll, SWT.CHECK);
			allButton.setLayoutData(gd);
			allButton.addSelectionListener(alllistener);
			if (allSelected) {
				allButton.setSelection(true);
				allSelected = false;
			}
		}
		langBtns.clear();
		for (Language lang : availableLangs) {
			boolean checked = false;

			for (String column : initColumns) {

				if (lang.getLang().equals(column)) {
					checked = true;
				}
			}
			Button button = toolkit.createButton(visibilityComp,
					lang.getLang(), SWT.CHECK);
			Image image = FlagImageManager.getImage(lang.getLang());
			button.setImage(image);
			button.setSelection(checked);
			button.setLayoutData(gd);
			button.addSelectionListener(listener);
			langBtns.add(button);
		}
	}

	/**
	 * For a file named "fr.po" the id is "fr"; an id with no known language leaves only the key
	 * column.
	 */
	private void setInitColumn() {
		initColumns.add(Messages.POPage_KeyHeader);

		if (selectedFile.getName().equals("all.po")) {
			allSelected = true;
			for (Language lang : availableLangs) {
				if (lang != null) {
					initColumns.add(lang.getLang());
				}
			}

		} else {
			String poFileName = selectedFile.getName();
			String languageId = getCodeFromFileName(poFileName);
			Language lang = languageMgr.getLangById(languageId);
			if (lang != null) {
				initColumns.add(lang.getLang());
			}
		}

	}

	private void setLanguageManager() {
		languageMgr = LanguageParser.process();
	}

	/**
	 * Scans the locale folder and keeps files with a po extension whose name, minus ".po", is a
	 * known language id. The language is added to availableLangs before its file is opened, so a
	 * file that fails to open leaves the language listed without a POFile in poHandler.
	 */
	private void setPOFileMap() {

		// The flag manager receives the whole language table before any checkbox or column asks it
		// for an image.
		FlagImageManager.process(languageMgr.getLangTable());

		File poFileDir = new File(localePath.toOSString());
		if (poFileDir.exists() == false) {
			return;
		}

		File[] listFiles = poFileDir.listFiles();

		if (listFiles == null) {
			return;
		}

		for (File localeFile : listFiles) {
			if (localeFile.isFile() == false) {
				continue;
			}

			String poFileName = localeFile.getName();
			String ext = FileUtil.getFileExtension(poFileName);

			if (ext == null || ext.equals("po") == false) {
				continue;
			}

			// Get language ID from PO file name.
			String languageId = getCodeFromFileName(poFileName);
			if (languageMgr.contain(languageId) == false) {
				continue;
			}

			// Add into map.

			availableLangs.add(languageMgr.getLangTable().get(languageId));

			POFile poFile = new POFile(localeFile);
			try {
				poFile.open();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			}

			poHandler.putLocaleData(languageId, poFile);
		}

		sortLanguageList(availableLangs);

	}

	/**
	 * Orders by id ignoring case, so "en", "FR" and "ko" sort in that order.
	 */
	private void sortLanguageList(List<Language> list) {
		Collections.sort(list, new Comparator<Language>() {
			@Override
			public int compare(Language lang1, Language lang2) {
				return lang1.getId().compareToIgnoreCase(lang2.getId());
			}
		});
	}

	/**
	 * The language table is needed to resolve file names, and setInitColumn reads the
	 * availableLangs that setPOFileMap fills.
	 */
	private void initData() {
		setLanguageManager();
		setPOFileMap();
		setInitColumn();
	}

	/**
	 * Drops the last three characters, so "fr.po" gives "fr"; a name shorter than three characters
	 * throws StringIndexOutOfBoundsException.
	 */
	private String getCodeFromFileName(String name) {
		return name.substring(0, name.length() - 3);
	}

	private void enableSaveAction() {
		setDirty(true);
		// Tells the editor to query isDirty again so that its save state updates.
		editor.editorDirtyStateChanged();
	}

	private void disableSaveAction() {
		setDirty(false);
		editor.editorDirtyStateChanged();
	}

	/**
	 * Shows the language's column when that language is available and not shown yet. It returns
	 * early for an unknown id, an unavailable language, or a box that is already checked.
	 */
	public void showLanguage(String langID) {
		Map<String, Language> langMap = languageMgr.getLangTable();
		Language language = langMap.get(langID);

		if(!availableLangs.contains(language)){
			return;
		}

		String langName = language.getLang();

		for (Button bt : langBtns) {
			if (bt.getText().equals(langName)){
				if (bt.getSelection()) {
					return;
				} else {
					bt.setSelection(true);
				}

			}
		}

		List<String> list = new ArrayList<String>();

		TableColumn[] columns = fTable.getTable().getColumns();
		for (TableColumn column : columns) {
			list.add(column.getText());
		}

		list.add(langName);

		for(Button bt : langBtns){
			if (bt.getText().equals(langName)) {
				bt.setSelection(true);
			}
		}

		redrawTable(list.toArray(new String[0]), false);
	}

	/**
	 * Resolves a bundle entry to a local file URL and loads the image from that path; the image is
	 * tracked in resources so dispose frees it.
	 */
	private Image getIcon(String path){
		Bundle bundle = Platform.getBundle("org.ixvanix.nativecommon");
		URL filePath = bundle.getEntry(path);

		try {
			filePath = FileLocator.toFileURL(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		IPath tempFileName = new Path(filePath.getPath());

		Image icon = new Image(Display.getCurrent(), tempFileName.toOSString());
		resources.add(icon);

		return icon;
	}

	private Image getLangAddIcon(){
		return getIcon("/icons/localization/language_add.png");
	}

	private Image getLangRemoveIcon(){
		return getIcon("/icons/localization/language_delete.png");
	}

	private Image getStrKeyAddIcon(){
		return getIcon("/icons/localization/string_add.png");
	}

	private Image getStrKeyRemoveIcon(){
		return getIcon("/icons/localization/string_delete.png");
	}

	/**
	 * Looks only at the project's res/po delta. When a .po file of an available language is
	 * removed, the same cleanup as removeLang runs on the UI thread, because resource events can
	 * arrive on other threads.
	 */
	private class ResourceChangeListener implements IResourceChangeListener {
		public void resourceChanged(final IResourceChangeEvent event) {

			IResourceDelta rootDelta = event.getDelta();
			IResourceDelta poDelta = rootDelta.findMember(project.getFullPath().append("res/po"));
			if (poDelta == null)
				return;

			IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {

				public boolean visit(IResourceDelta delta) {
					switch (delta.getKind()) {
					case IResourceDelta.REMOVED:
						IResource res = delta.getResource();

						final List<Language> removeLang = new ArrayList<Language>();
						if (res.getType() == IResource.FILE && "po".equalsIgnoreCase(res.getFileExtension())) {
							Map<String, Language> langMap = languageMgr.getLangTable();
							String filename = res.getName();
							// Example: "de.po" gives the language id "de".
							final String langId = filename.replace(".po", "");
							final Language l = langMap.get(langId);
							if(availableLangs.contains(l)){
								Display.getDefault().asyncExec(new Runnable(){
									public void run() {
										synchronized (this) {
											removeLang.add(l);
											availableLangs.remove(l);
											poHandler.removeLocale(langId);
											removeLanguageButton(removeLang.toArray(new Language[0]));
											visibilityComp.layout(true, true);
											getManagedForm().reflow(true);
											addKeyLink.setEnabled(!availableLangs.isEmpty());
										}
									}

								});

							}
						}
						break;
					default:
						break;
					}

					// Returning true makes the visitor walk into child deltas as well.
					return true;
				}

			};

			try {
				poDelta.accept(visitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	public void setDirty(boolean dirty){
		mDirty = dirty;
	}

	/**
	 * Besides reporting mDirty, each call that finds a table without a focused column schedules a
	 * UI-thread task. That task drains pending events, marks column focusing and focuses the
	 * table.
	 */
	@Override
	public boolean isDirty() {
		if (fTable != null
				&& !isColumnFocused()) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					while (Display.getDefault().readAndDispatch());
					setColumnFocusing(true);
					fTable.getTable().setFocus();
				}
			});
		}
		return mDirty;
	}

	private boolean isColumnFocused() {
		return fFocusHandler.isColumnFocused();
	}

	private void setColumnFocusing(boolean value) {
		fFocusHandler.setColumnFocusing(value);
	}

	/**
	 * These wrappers hand the focus handler the current table and tableComp's client area, so they
	 * are valid only after the first table exists.
	 */
	private void restoreIfFocusingStatus() {
		fFocusHandler.restoreIfFocusingStatus(tableComp.getClientArea(), fTable.getTable());
	}

	private void saveColumnValues() {
		fFocusHandler.saveColumnValues(fTable.getTable());
	}

	private void resizeAllItemsSame() {
		fFocusHandler.resizeAllItemsSame(tableComp.getClientArea(), fTable.getTable());
	}

	private void focusSelectedItem(int selectedColumn) {
		fFocusHandler.focusSelectedItem(tableComp.getClientArea(), fTable.getTable(), selectedColumn);
	}
}

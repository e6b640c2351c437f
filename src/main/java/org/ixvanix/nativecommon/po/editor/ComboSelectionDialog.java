/*
 * Shows a dialog with a checkable table of languages. When base choices are given, it also shows a
 * read-only combo whose first entry means no base language. The widgets are read only when OK is
 * pressed, so getValue and getBaseLang hold results only after OK; on cancel the list stays empty
 * and the base stays null.
 */
package org.ixvanix.nativecommon.po.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.ixvanix.nativecommon.po.model.Language;

/**
 * Lets the user check languages from a list and, where base choices are
 * given, pick a base language to copy from.
 */
public class ComboSelectionDialog extends Dialog {

	private final List<Language> choices;
	private final List<Language> baseChoices;
	private final String title;

	private Table table;
	private Combo combo;
	/**
	 * Ids of the checked languages in table order, filled only by okPressed.
	 */
	private final List<String> value = new ArrayList<String>();
	private String baseLang;

	public ComboSelectionDialog(Shell parentShell, List<Language> choices,
			List<Language> baseChoices, String title) {
		super(parentShell);
		this.choices = choices;
		this.baseChoices = baseChoices;
		this.title = title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		table = new Table(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.heightHint = 250;
		table.setLayoutData(gd);
		for (Language lang : choices) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(lang.getLang());
			// Each row keeps its Language, so okPressed can read the id while the row shows the
			// display name.
			item.setData(lang);
		}
		if (baseChoices != null) {
			new Label(area, SWT.NONE).setText(Messages.ComboSelectionDialog_BaseLang);
			combo = new Combo(area, SWT.READ_ONLY);
			// Index 0 is the no-base entry, so base choice i sits at combo index i + 1.
			combo.add(Messages.ComboSelectionDialog_NoBaseLang);
			for (Language lang : baseChoices) {
				combo.add(lang.getLang());
			}
			combo.select(0);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// Read here because super.okPressed closes the dialog and disposes these widgets.
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				value.add(((Language) item.getData()).getId());
			}
		}
		// An index above 0 means a real language was picked. The stored value is that language's
		// display name, not its id, unlike the ids kept in value.
		if (combo != null && combo.getSelectionIndex() > 0) {
			baseLang = combo.getText();
		}
		super.okPressed();
	}

	public List<String> getValue() {
		return value;
	}

	public String getBaseLang() {
		return baseLang;
	}
}

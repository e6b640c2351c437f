/*
 * Sets the widths of a table's columns from the available area, either all equal or with one
 * column given two shares. columnFocusing records whether a widened layout may be in place, so
 * restoreIfFocusingStatus only resizes when needed. saveColumnValues keeps a copy of the column
 * headers.
 */
package org.ixvanix.nativecommon.po.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The column widths of the PO table: all equal, or the edited column widened
 * while it has the focus.
 */
public class TableViewerFocusHandler {

	private final List<String> columnValues = new ArrayList<String>();
	private boolean columnFocusing;

	public void saveColumnValues(Table table) {
		columnValues.clear();
		for (TableColumn column : table.getColumns()) {
			columnValues.add(column.getText());
		}
	}

	public List<String> getColumnValues() {
		return columnValues;
	}

	public void resizeAllItemsSame(Rectangle area, Table table) {
		focusSelectedItem(area, table, -1);
		// Cleared after the call, because focusSelectedItem always sets the flag, even for -1.
		columnFocusing = false;
	}

	/**
	 * Gives the column twice the width of each other column.
	 */
	public void focusSelectedItem(Rectangle area, Table table, int column) {
		TableColumn[] columns = table.getColumns();
		// Usable width is the area minus the table's trim and the width of the vertical scroll
		// bar.
		int width = area.width - table.computeTrim(0, 0, 0, 0).width
				- table.getVerticalBar().getSize().x;
		// Example: with 3 columns, width 400 and column 1 focused, there are 4 shares and the
		// widths are 100, 200, 100. With -1 each column gets 133, since integer division drops the
		// remainder.
		int shares = columns.length + (column < 0 ? 0 : 1);
		for (int i = 0; i < columns.length; i++) {
			columns[i].setWidth(width * (i == column ? 2 : 1) / Math.max(1, shares));
		}
		columnFocusing = true;
	}

	public void restoreIfFocusingStatus(Rectangle area, Table table) {
		if (columnFocusing) {
			resizeAllItemsSame(area, table);
		}
	}

	public boolean isColumnFocused() {
		return columnFocusing;
	}

	public void setColumnFocusing(boolean columnFocusing) {
		this.columnFocusing = columnFocusing;
	}
}

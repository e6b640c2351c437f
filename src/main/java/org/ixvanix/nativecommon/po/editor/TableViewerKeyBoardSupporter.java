package org.ixvanix.nativecommon.po.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellHighlighter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Keyboard editing of the PO table: the arrow keys move between cells, Enter
 * or F2 edits the focused cell, and Tab and Shift+Tab move the editor along
 * the row and on to the next row.
 */
public class TableViewerKeyBoardSupporter {

	private final TableViewer viewer;

	public TableViewerKeyBoardSupporter(Composite composite, TableViewer viewer,
			TableViewerFocusHandler focusHandler) {
		// the page widens the edited column itself, through its cell modifier
		this.viewer = viewer;
	}

	public void startSupport() {
		// the focused cell is shown in bold: an owner-draw highlighter would lose the gray of untranslated values
		TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(viewer,
				new FocusCellHighlighter(viewer) {
					@Override
					protected void focusCellChanged(ViewerCell newCell, ViewerCell oldCell) {
						if (oldCell != null && !oldCell.getItem().isDisposed()) {
							oldCell.setFont(null);
						}
						if (newCell != null) {
							newCell.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
						}
					}
				});
		ColumnViewerEditorActivationStrategy activation = new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
								&& (event.keyCode == SWT.CR || event.keyCode == SWT.F2));
			}
		};
		TableViewerEditor.create(viewer, focusCellManager, activation, ColumnViewerEditor.KEYBOARD_ACTIVATION);
		for (CellEditor editor : viewer.getCellEditors()) {
			editor.getControl().addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent e) {
					traverse(e);
				}
			});
		}
	}

	// Tab and Shift+Tab: the edited value is applied before the next cell is
	// asked whether it can be edited, since the page's cell modifier keeps the
	// cell that it last allowed
	private void traverse(TraverseEvent e) {
		ViewerCell cell = viewer.getColumnViewerEditor().getFocusCell();
		if (cell == null || (e.detail != SWT.TRAVERSE_TAB_NEXT && e.detail != SWT.TRAVERSE_TAB_PREVIOUS)) {
			return;
		}
		e.doit = false;
		Table table = viewer.getTable();
		int columns = table.getColumnCount();
		int next = table.indexOf((TableItem) cell.getItem()) * columns + cell.getColumnIndex()
				+ (e.detail == SWT.TRAVERSE_TAB_NEXT ? 1 : -1);
		viewer.applyEditorValue();
		if (!table.isDisposed() && next >= 0 && next < table.getItemCount() * columns) {
			viewer.editElement(table.getItem(next / columns).getData(), next % columns);
		}
	}
}

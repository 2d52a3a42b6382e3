/*
 * Tests RowSorter, the table model placed between a JTable and a DefaultTableModel. A click on a
 * header sorts by that column, and a second click on the same column reverses the order.
 * toModelIndex and toViewIndex map rows in both directions. Edits and model changes pass through
 * the sorter, and DottedLabel cells sort by their own compareTo in both directions.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

import app.telvenix.ui.DottedLabel;

public class UiRowSorterTest {

	private static DefaultTableModel model(Object[][] rows) {
		return new DefaultTableModel(rows, new Object[] { "ID", "Count" });
	}

	/**
	 * Reads a column as strings through each cell's toString, so numbers and labels can be
	 * compared with plain string arrays.
	 */
	private static Object[] column(JTable table, int col) {
		Object[] values = new Object[table.getRowCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(table.getValueAt(i, col));
		}
		return values;
	}

	/**
	 * Sends a single left click at x, which the header turns into a column; these tests use 10 for
	 * the first column and 80 for the second.
	 */
	private static void clickHeader(JTableHeader header, int x) {
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, 5,
				1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void headerClicksSortAndIndexesMapBothWays() {
		DefaultTableModel m = model(new Object[][] { { "c", 3 }, { "a", 10 }, { "b", 2 } });
		RowSorter sorter = new RowSorter(m);
		JTable table = ComponentFactory.createTable(sorter);
		sorter.attachHeader(table.getTableHeader());

		clickHeader(table.getTableHeader(), 10); // column 0, ascending
		assertArrayEquals(new Object[] { "a", "b", "c" }, column(table, 0));
		// After the ascending sort, view row 0 shows "a", which is model row 1.
		assertEquals(1, sorter.toModelIndex(0));
		assertEquals(2, sorter.toViewIndex(0)); // model row 0 is "c"
		// Rows outside the table on either side map to -1.
		assertEquals(-1, sorter.toModelIndex(-1));
		assertEquals(-1, sorter.toViewIndex(-1));
		assertEquals(-1, sorter.toModelIndex(3));

		clickHeader(table.getTableHeader(), 10); // same column again: descending
		assertArrayEquals(new Object[] { "c", "b", "a" }, column(table, 0));

		clickHeader(table.getTableHeader(), 80); // numbers sort by value, not text
		// Sorting the Integer counts gives 2, 3, 10, where comparing them as text would give 10,
		// 2, 3.
		assertArrayEquals(new Object[] { "2", "3", "10" }, column(table, 1));

		// edits go to the model row behind the view row
		sorter.setValueAt(99, 0, 1);
		// View row 0 now holds count 2, which is model row 2 ("b"), so the new value lands in that
		// model row.
		assertEquals(99, m.getValueAt(2, 1));
	}

	@Test
	public void modelChangesArePassedOnResorted() {
		DefaultTableModel m = model(new Object[][] { { "b", 1 }, { "d", 2 } });
		RowSorter sorter = new RowSorter(m);
		JTable table = new JTable(sorter);

		m.addRow(new Object[] { "a", 3 }); // unsorted: model order
		assertArrayEquals(new Object[] { "b", "d", "a" }, column(table, 0));

		sorter.sortByColumn(0, true);
		m.addRow(new Object[] { "c", 4 });
		// With a sort active, the new row "c" is placed between "b" and "d": model row 3 shows at
		// view row 2.
		assertArrayEquals(new Object[] { "a", "b", "c", "d" }, column(table, 0));
		assertEquals(3, sorter.toModelIndex(2));
		m.removeRow(0); // "b"
		// Removing model row 0 moves every later model index down by one.
		assertArrayEquals(new Object[] { "a", "c", "d" }, column(table, 0));
		assertEquals(2, sorter.toViewIndex(0)); // "d" is model row 0 now
	}

	@Test
	public void dottedLabelsSortByTheirOwnOrderInBothDirections() {
		// DottedLabel.compareTo answers Integer.MIN_VALUE / MAX_VALUE for unkeyed labels: the
		// descending order must not overflow when it reverses that.
		DefaultTableModel m = model(new Object[][] { { new DottedLabel("q", "q.10"), 0 },
				{ new DottedLabel(null, "zz"), 0 }, { new DottedLabel("q", "q.9"), 0 } });
		RowSorter sorter = new RowSorter(m);
		JTable table = new JTable(sorter);
		sorter.sortByColumn(0, true);
		// q.9 sorts before q.10 even though it is greater as text, and the unkeyed label comes
		// last in ascending order and first in descending order.
		assertArrayEquals(new Object[] { "q.9", "q.10", "zz" }, column(table, 0));
		sorter.sortByColumn(0, false);
		assertArrayEquals(new Object[] { "zz", "q.10", "q.9" }, column(table, 0));
	}
}

package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Sorting view of a table model. It is itself the table's model: it shows the wrapped model's rows
 * in the order of one column (set by clicking on the header it is attached to), and passes the
 * wrapped model's events on, re-sorted. View rows map to model rows through toModelIndex and back
 * through toViewIndex.
 */
public class RowSorter extends AbstractTableModel implements TableModelListener {

	private final TableModel model;

	/** view row -> model row; null while the rows are in model order. */
	private int[] viewToModel;
	/** model row -> view row, built together with viewToModel. */
	private int[] modelToView;

	/** Model column the rows are sorted by, -1 for none. */
	private int sortColumn = -1;
	private boolean ascending = true;

	public RowSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	/** The wrapped model. */
	public TableModel getModel() {
		return model;
	}

	/**
	 * Sorts on clicks on the header: a click on a column sorts the rows by it in ascending order,
	 * a further click on the same column reverses the order.
	 */
	public void attachHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) {
					return;
				}
				JTable table = header.getTable();
				int viewColumn = header.columnAtPoint(e.getPoint());
				if (table == null || viewColumn < 0) {
					return;
				}
				int column = table.convertColumnIndexToModel(viewColumn);
				sortByColumn(column, column == sortColumn ? !ascending : true);
			}
		});
	}

	/** Sorts the rows by the values of model column column (-1: model order). */
	public void sortByColumn(int column, boolean ascending) {
		this.sortColumn = column;
		this.ascending = ascending;
		sort();
		fireTableDataChanged();
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public boolean isAscending() {
		return ascending;
	}

	/** The model row shown in view row viewRow; -1 for a row that is not shown. */
	public int toModelIndex(int viewRow) {
		checkMapping();
		if (viewRow < 0 || viewRow >= model.getRowCount()) {
			return -1;
		}
		return viewToModel == null ? viewRow : viewToModel[viewRow];
	}

	/** The view row that shows model row modelRow; -1 for a row that is not there (-1 stays -1). */
	public int toViewIndex(int modelRow) {
		checkMapping();
		if (modelRow < 0 || modelRow >= model.getRowCount()) {
			return -1;
		}
		return modelToView == null ? modelRow : modelToView[modelRow];
	}

	/** Re-sorts when the wrapped model changed its row count without telling. */
	private void checkMapping() {
		if (viewToModel != null && viewToModel.length != model.getRowCount()) {
			sort();
		}
	}

	private void sort() {
		int n = model.getRowCount();
		if (sortColumn < 0 || sortColumn >= model.getColumnCount()) {
			sortColumn = -1;
			viewToModel = null;
			modelToView = null;
			return;
		}
		Integer[] rows = new Integer[n];
		for (int i = 0; i < n; i++) {
			rows[i] = Integer.valueOf(i);
		}
		final int column = sortColumn;
		final int sign = ascending ? 1 : -1;
		// Arrays.sort on objects is stable: equal values keep their model order.
		Arrays.sort(rows, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return sign * compareValues(model.getValueAt(a.intValue(), column),
						model.getValueAt(b.intValue(), column));
			}
		});
		viewToModel = new int[n];
		modelToView = new int[n];
		for (int i = 0; i < n; i++) {
			viewToModel[i] = rows[i].intValue();
			modelToView[viewToModel[i]] = i;
		}
	}

	/**
	 * Order of two cell values as -1, 0 or 1: null first, numbers by value, Comparable values of
	 * one kind by compareTo, anything else by its text.
	 */
	@SuppressWarnings("unchecked")
	static int compareValues(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			try {
				return Integer.signum(((Comparable<Object>) a).compareTo(b));
			} catch (RuntimeException e) {
				// values that cannot compare fall back to their text
			}
		}
		String sa = a.toString();
		String sb = b.toString();
		int c = sa.compareToIgnoreCase(sb);
		return Integer.signum(c != 0 ? c : sa.compareTo(sb));
	}

	/** Passes the wrapped model's change on, re-sorted. */
	public void tableChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			if (sortColumn >= model.getColumnCount()) {
				sortColumn = -1;
			}
			sort();
			fireTableStructureChanged();
		} else if (sortColumn < 0) {
			// Model order: the rows are the same, so the event can be passed on as it is.
			viewToModel = null;
			modelToView = null;
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(),
					e.getType()));
		} else {
			sort();
			fireTableDataChanged();
		}
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(toModelIndex(row), column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(toModelIndex(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, toModelIndex(row), column);
	}
}

/*
 * Shows a question bank's questions as a sortable Swing table whose columns the user picks from a
 * fixed set, each backed by a reflective getter. The row list arrives through update, since the
 * table observes an AuthorCollection. The inner model observes the bank's metadata to track the
 * question-id prefix used when showing ids. Chosen column names are stored in user preferences as
 * a comma-separated string. View row indexes go through the RowSorter before the list is indexed.
 * Edit and delete requests become EditActions that are handed to the command handler on new
 * threads, and navigation works by moving the selection.
 */
package app.telvenix.ui;

import app.model.Author;
import app.model.BankMetaData;
import app.model.Question;
import app.model.QuestionBank;
import app.ui.AuthorCollection;
import app.ui.BaseTableModel;
import app.ui.BasePanel;
import app.ui.ColumnSelection;
import app.ui.CommandHandler;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.EditAction;
import app.ui.NodeType;
import app.ui.QuestionNavigator;
import app.ui.ReviewTable;
import app.ui.RowSorter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class QuestionTable extends ReviewTable implements Observer,
		ActionListener, QuestionNavigator {
	/**
	 * The sorter wraps model and is what the table displays, so every view row index must be
	 * turned into a model index with toModelIndex before rows is read.
	 */
	final RowSorter sorter;

	final QuestionTableModel model;

	volatile QuestionBank bank;

	final JPopupMenu headerPopup;

	final JMenuItem customizeItem;

	final JMenuItem deleteItem;

	final JMenuItem editItem;

	final ColumnSelection columnChooser;

	private volatile CommandHandler commandHandler;

	/**
	 * These are the user-chosen column names. The model puts a serial-number column first, so
	 * model column c reads columnNames[c - 1].
	 */
	private volatile String[] columnNames;

	final JPopupMenu rowPopup;

	final BasePanel parent;
	
	/**
	 * Set by update from a Boolean argument. While it is false, getToolTipText returns null.
	 */
	volatile boolean showTags;

	/**
	 * Maps each selectable column name to a reflective Method. Most are no-argument Question
	 * getters invoked on the row's question; Section and Test Name are QuestionBank methods that
	 * take the Question. The map's key set is the list the column chooser offers.
	 */
	private static final HashMap columnGetters = new HashMap();

	static {
		// If a getMethod lookup throws, the stack trace is printed and the entries after it are
		// never put into the map.
		try {
			columnGetters.put("ID", Question.class.getMethod("getQid", null));
			columnGetters.put("Toughness", Question.class.getMethod(
					"getToughness", null));
			columnGetters.put("Type", Question.class.getMethod("getType", null));
			columnGetters.put("Author", Question.class.getMethod("getAuthorid", null));
            columnGetters.put("Creation Time", Question.class
                    .getMethod("getCreationtimestamp", null));
			columnGetters.put("Text", Question.class.getMethod("getProblemstatement",
					null));
			columnGetters.put("Author Notes", Question.class.getMethod(
					"getAuthorNotes", null));
			columnGetters.put("Last Author", Question
					.class.getMethod("getLastupdatedbyid", null));
			columnGetters.put("Last Updated Time", Question
					.class.getMethod("getLutimestamp", null));
			columnGetters.put("Section", QuestionBank.class.getMethod(
					"getFirstSectionNameForQuestion",
					new Class[] { Question.class }));
			columnGetters.put("Test Name", QuestionBank.class.getMethod(
					"getTestsForQuestion", new Class[] { Question.class }));

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Replaced as a whole by update. getValueAt and the selection helpers index it with model row
	 * numbers.
	 */
	private volatile List rows = new ArrayList();

	/**
	 * Used in getValueAt for every column whose name contains "Time".
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public QuestionTable(QuestionBank bank, BasePanel parent) {
		this.parent = parent;

		// This default applies when no preference is stored. A saved value ends with a comma,
		// which split drops: "ID,Text," gives {"ID", "Text"}.
		String tableCols = AppSettings.getInstance().prefs.get(
				AppSettings.tableColumnsKey,
				"ID,Text,Toughness,Type");
		columnNames = tableCols.split(",");
		columnChooser = new ColumnSelection(columnGetters.keySet());

		this.bank = bank;

		headerPopup = new JPopupMenu();
		customizeItem = new JMenuItem("Customize Columns");
		headerPopup.add(customizeItem);

		customizeItem.addActionListener(this);

		rowPopup = new JPopupMenu();
		deleteItem = new JMenuItem("Delete");
		editItem = new JMenuItem("Edit");
		rowPopup.add(editItem);
		rowPopup.add(deleteItem);

		deleteItem.addActionListener(this);
		editItem.addActionListener(this);

		// columnNames must be set before this point, because setModel with automatic column
		// creation asks the model for its column count and names.
		model = new QuestionTableModel(bank);
		sorter = new RowSorter(model);
		setModel(sorter);
		setAutoCreateColumnsFromModel(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		sorter.attachHeader(getTableHeader());

		// Popups are checked on both press and release because platforms differ on which of the
		// two events is the popup trigger.
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}

			}

			public void showPopup(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				headerPopup.show(getTableHeader(), x, y);

			}
		});

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showRowPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showRowPopup(e);
				}
			}

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					editSelected();
				}
			}

			public void showRowPopup(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// A popup click outside every row does nothing. Otherwise that row becomes the
				// only selection, so Edit and Delete act on it.
				int row = rowAtPoint(e.getPoint());
				if (row == -1) {
					return;
				}
				getSelectionModel().setSelectionInterval(row, row);
				rowPopup.show(QuestionTable.this, x, y);

			}

		});

		this.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent ev) {
				// Typing Enter edits the selected row; editRow ignores -1 when nothing is
				// selected.
				if (ev.getKeyChar() == '\n') {
					int r = getSelectedRow();
					editRow(r);
				}
			}
		});

	}

	public void setQuestionBank(QuestionBank bank) {
		this.bank = bank;
		model.setBank(bank);
	}

	public void editSelected() {
		int r = getSelectedRow();
		editRow(r);
	}

	public void deleteSelected() {
		int r = getSelectedRow();
		deleteRow(r);
	}
	
	/**
	 * Maps each selected view row through the sorter and collects its Question, skipping null
	 * entries. An empty list is returned when nothing is selected.
	 */
	public ArrayList getSelectedQuestions(){
		int[] selectedRows = getSelectedRows();
		ArrayList a = new ArrayList();
		if(selectedRows == null) return a;
		for (int i = 0; i < selectedRows.length; i++) {
            int r = selectedRows[i];
            int mappedRow = sorter.toModelIndex(r);
            Question q = (Question) rows.get(mappedRow);
            if (q == null)
                continue;
            a.add(q);
        }
		return a;
	}

	/**
	 * Turns a view row into its question and sends an edit. It returns quietly for -1 or a null
	 * entry.
	 */
	private void editRow(int r) {
		if (r == -1)
			return;
		int mappedRow = sorter.toModelIndex(r);
		Question q = (Question) rows.get(mappedRow);
		if (q == null)
			return;
		sendEdit(q);

	}

	private void deleteRow(int r) {
		if (r == -1)
			return;
		int mappedRow = sorter.toModelIndex(r);
		Question q = (Question) rows.get(mappedRow);
		if (q == null)
			return;
		sendDelete(q);

	}

	/**
	 * Does nothing until setCommandHandler has been called. The handler runs off the event thread
	 * and is read again inside that thread.
	 */
	private void sendEdit(final Question q) {
		if (commandHandler == null) {
			return;
		}
		new Thread() {
			public void run() {
				EditAction ea = new EditAction(EditAction.ActionType.EDIT,
						NodeType.QUESTION, parent, null, null, q);
				getCommandHandler().handleCommand( ea);
			}
		}.start();
	}

	private void sendDelete(final Question q) {
		if (commandHandler == null) {
			return;
		}
		new Thread() {
			public void run() {
				EditAction ea = new EditAction(EditAction.ActionType.DELETE,
						NodeType.QUESTION, parent, null, null, q);
				getCommandHandler().handleCommand( ea);
			}
		}.start();

	}

	/**
	 * arg0 must be an AuthorCollection whose item is an ArrayList of questions. Any argument that
	 * is not a Boolean turns tags off.
	 */
	public void update(Observable arg0, Object arg1) {
		if (arg1 instanceof Boolean) {
			showTags = ((Boolean) arg1).booleanValue();
		} else {
			showTags = false;
		}
		rows = (ArrayList) ((AuthorCollection) arg0).getItem();
		// The selection is read before firing, because a full data change resets the table's
		// selection.
		int r0 = getSelectedRow();

		model.fireTableDataChanged();
		if (r0 > -1) {
			// Clamps to the last row when the list has shrunk: with 5 rows and row 7 selected, 7 -
			// (7 - 5 + 1) = 4. An empty table gives -1, and then no row is selected.
			if (r0 >= getRowCount()) {
				r0 = r0 - (r0 - getRowCount() + 1);
			}
			if (r0 > -1) {
				setRowSelectionInterval(r0, r0);
			}
		}
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == customizeItem) {
			columnChooser.setSelectedColumns(columnNames);
			if (DialogUtil.showDialog(this, columnChooser,
					"Column Chooser", null) == true) {
				// The preference write happens on a background thread. The new names and the
				// structure change are posted back to the event thread together, so rendering
				// never reads the new names through the old columns.
				new Thread() {
					public void run() {
						// Builds the names array and a comma-terminated string at the same time,
						// so ID and Text give "ID,Text,".
						List v = columnChooser.getSelectedColumns();
						String[] newNames = new String[v.size()];
						Iterator it = v.iterator();

						int i = 0;
						StringBuffer cols = new StringBuffer();
						while (it.hasNext()) {
							Object name = it.next();
							newNames[i++] = (String) name;
							cols.append(name + ",");
						}

						AppSettings.getInstance().prefs
								.put( AppSettings.tableColumnsKey,
										cols.toString());

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								columnNames = newNames;
								model.fireTableStructureChanged();
							}
						});
					}
				}.start();
			}
		}

		// The row popup has already selected the clicked row, so these act on that row.
		if (ae.getSource() == editItem) {
			editSelected();

		} else if (ae.getSource() == deleteItem) {
			deleteSelected();
		}
	}

	/**
	 * Supplies the cells: a serial number followed by the chosen columns, read from the outer rows
	 * and columnNames. It observes the bank's metadata only to keep qidPrefix current.
	 */
	private class QuestionTableModel extends BaseTableModel implements Observer {
		AuthorCollection metaData;
		
		String qidPrefix = "";

		public QuestionTableModel(QuestionBank bank) {
			setBank(bank);
		}

		/**
		 * Moves observation from the previous bank's metadata to the new one and reads its prefix
		 * at once, so ids show correctly before any notification arrives. Rows are left unchanged
		 * here; they come through the outer update.
		 */
		public void setBank(QuestionBank b) {
			if (metaData != null) {
				metaData.deleteObserver(this);
			}
			metaData = b.getBankMetaData();
			metaData.addObserver(this);
			update(metaData, null);
		}

		public void update(Observable o, Object arg) {
			// A missing prefix becomes "", so ids then match only when they start with ".".
			qidPrefix = ((BankMetaData)metaData.getItem()).getQidPrefix();
			if (qidPrefix == null) {
				qidPrefix = "";
			}
		}

		/**
		 * Column 0, the serial number, reports Integer. A column named id in any letter case
		 * reports DottedLabel, which matches what getValueAt returns for ID.
		 */
		public Class getColumnClass(int col) {
			if (col == 0) {
				return Integer.class;
			} else if (columnNames[col - 1]
					.equalsIgnoreCase("id")) {
				return DottedLabel.class;
			}
			return Object.class;
		}

		public String getColumnName(int col) {
			if (col == 0) {
				return "S. No.";
			}
			return columnNames[col - 1];
		}
		public int getRowCount() {
			if (rows == null) {
				return 0;
			}
			return rows.size();
		}

		public int getColumnCount() {
			return columnNames.length +1;
		}

		public Object getValueAt(int row, int col) {
			if (col == 0) {
				return row + 1;
			}
			int j = col - 1;
			// This placeholder is returned when the getter throws; a failed read at row 2 of the
			// first chosen column gives "Unknown(2, 0)".
			Object v = "Unknown(" + row + ", " + j + ")";
			Question q = (Question) rows.get(row);
			String field = columnNames[j];

			Method m = (Method) columnGetters.get(field);
			try {
				// Section and Test Name getters belong to QuestionBank and take the question, so
				// they are invoked on bank with q as the argument; the others are invoked on q.
				if( field.equalsIgnoreCase( "Section") ||
						field.equalsIgnoreCase( "Test Name"))
					v = m.invoke( bank, q);
				else
					v = m.invoke(q);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (field.equalsIgnoreCase( "ID")) {
				String q1 = "" + v;
				DottedLabel dc = null;
				// Strips the prefix plus its '.' separator: prefix "Q" and id "Q.12" give a tail of
				// "12". Ids without the prefix and dot keep the whole string and a null head.
				if (q1.startsWith(qidPrefix + ".")) {
					dc = new DottedLabel(qidPrefix, q1
							.substring(qidPrefix.length()
									+ 1));

				} else {
					dc = new DottedLabel(null, q1);
				}
				return dc;
			} else if (field.indexOf("Time") != -1) {
				try {
					Date d = new Date(Long.parseLong("" + v));
					return dateFormat.format(d);
				} catch (Exception e) {
				}

			} else if (field.indexOf( "Author") != -1) {
				// Author and Last Author hold numeric ids, which are replaced by the author's name
				// when the bank knows them; unknown ids return the raw value. Author Notes also
				// matches this check, and text that is not a number fails the parse and is
				// returned unchanged.
				try {
                    Integer creatorId = new Integer("" + v);
                    Author a = bank.getAuthor( creatorId);
					if( a == null)
						return v;
					return a.getName();
				} catch (Exception e) {
				}

			}

			return v;
		}
	}

	/**
	 * Standalone preview on a new bank; the button forces a rebuild of the column structure.
	 */
	public static void main(String[] args) throws Exception {
		QuestionBank bank = new QuestionBank("asdf", true, null, 1, 26);
		JFrame f = new JFrame();
		f.setTitle("asdf asdf");
		f.setSize(400, 400);
		final QuestionTable t = new QuestionTable(bank, null);
		f.getContentPane().add(
				((ComponentFactory) null).createScrollPane(t),
				BorderLayout.CENTER);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JButton b = new JButton("asdf");
		f.add(b, BorderLayout.SOUTH);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				t.model.fireTableStructureChanged();
			}
		});
		f.setVisible(true);
	}

	public CommandHandler getCommandHandler() {
		return commandHandler;
	}

	public void setCommandHandler(CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	public boolean hasPrevious() {
		// A selection on row 0, or no selection, counts as having no previous row.
		if (getSelectedRow() <= 0)
			return false;
		return true;
	}

	/**
	 * With no selection, -1 differs from getRowCount() - 1 unless the table is empty, so hasNext
	 * is true and next then moves to the first row.
	 */
	public boolean hasNext() {
		if (getSelectedRow() == getRowCount() - 1)
			return false;
		return true;
	}

	public Object previous() {
		int selectedRow = getSelectedRow();
		if (selectedRow <= 0)
			return null;
		int mappedRow = sorter.toModelIndex(selectedRow - 1);
		Question q = (Question) rows.get(mappedRow);
		if (q == null)
			return null;
		getSelectionModel().setSelectionInterval(selectedRow - 1,
				selectedRow - 1);
		return q;
	}

	/**
	 * With no selection, selectedRow is -1, so the first view row is selected and its question
	 * returned.
	 */
	public Object next() {
		int selectedRow = getSelectedRow();
		if (selectedRow == getRowCount() - 1)
			return null;
		int mappedRow = sorter.toModelIndex(selectedRow + 1);
		Question q = (Question) rows.get(mappedRow);
		if (q == null)
			return null;
		getSelectionModel().setSelectionInterval(selectedRow + 1,
				selectedRow + 1);
		return q;
	}

	/**
	 * Only the four selection-moving methods above navigate. These index-based members return
	 * fixed values: null or 0.
	 */
	public Object getItemAt(int index) {
		return null;
	}

	public int indexOfItem(Object item) {
		return 0;
	}

	public int getItemCount() {
		return 0;
	}

	public Object getSelectedItem() {
		return null;
	}

	public int getIndex() {
		return 0;
	}

	/**
	 * Returns null, meaning no tooltip, unless the last update received Boolean true. Otherwise it
	 * maps the row under the pointer to the model and shows that question's temporary tag data.
	 */
	public String getToolTipText(MouseEvent e) {
		if( !showTags) return null;
		int row = rowAtPoint(e.getPoint());
		int mappedRow = sorter.toModelIndex(row);
		Question q = (Question) rows.get(mappedRow);
		return "" + q.getTemporaryTagData();
	}
}

/*
 * Shows a question bank's expansion cache as a sortable two-column table of keys, plus an HTML
 * pane with the cached text for the single selected row. setStudyReference copies the cache's key
 * set into keys, which fixes the model row order. The table reads rows through RowSorter, so view
 * indices are mapped back to model indices before keys is indexed. Remove splits the selected key
 * into a question number and keyword, asks the bank to drop that entry, then reloads the whole
 * cache so the table and keys stay in step.
 */
package app.telvenix.ui;

import app.model.QuestionBank;
import app.ui.BaseTableModel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.RowSorter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class ExpansionPointsPanel extends JPanel implements ListSelectionListener, ActionListener{
	JTable topicTable;
	TopicTableModel tableModel;
	RowSorter sorter;
	JScrollPane tableScroll;
	JEditorPane detailPane = ComponentFactory.createEditorPane();
	JButton removeButton;
	/**
	 * View index of the row whose detail is shown, or -1 when zero or several rows are selected;
	 * valueChanged uses it to skip work when the same row is chosen again.
	 */
	int selectedRow = -1;
	QuestionBank bank;
	/**
	 * Cache keys in model row order; rebuilt only by setStudyReference, and getValueAt and
	 * showDetail index it by model row.
	 */
	ArrayList keys = new ArrayList();
	HashMap expansionCache;
	Comparator keyComparator;
	boolean initialized = true;

	public ExpansionPointsPanel() {
		tableModel = new TopicTableModel();
		sorter = new app.ui.RowSorter(tableModel);
		topicTable = ComponentFactory.createTable(sorter);
		sorter.attachHeader(topicTable.getTableHeader());
		detailPane.setEditable(false);
		detailPane.setContentType("text/html");
		
		// Orders keys by String.compareTo, so '10_a' sorts before '9_a'; any non-String argument
		// fails the cast.
		keyComparator = new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				String key1 = (String)arg0;
				String key2 = (String)arg1;
				return key1.compareTo(key2);
			}
		};

		tableScroll = new JScrollPane(topicTable);
		tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	
		tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		topicTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		topicTable.setColumnSelectionAllowed(false);
		topicTable.getSelectionModel().addListSelectionListener(this);
		
		removeButton = ComponentFactory.createButton("Remove");
		removeButton.setMnemonic('R');
		removeButton.setToolTipText("Remove selected topic from Study Reference");
		removeButton.addActionListener(this);

		layoutComponents();
	}
	
	private void layoutComponents() {
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.WEST;
		this.add(ComponentFactory.createLabel("Tags"), c);
		c = ComponentFactory.createConstraints(0, 1, 2, 1, 1, 1,
				GridBagConstraints.BOTH);
		this.add(tableScroll,c);
		tableScroll.setPreferredSize(new Dimension(400,100));
		c = ComponentFactory.createConstraints(0, 2, 2, 1, 1, 1,
				GridBagConstraints.BOTH);
		this.add(new JScrollPane(detailPane), c);
		detailPane.setPreferredSize(new Dimension(400,100));
		c = ComponentFactory.createConstraints(1, 3, 1, 1, 0, 1,
				GridBagConstraints.NONE);
		this.add(removeButton, c);
	
		// With auto-resize off, the widths set below hold and the horizontal scroll bar appears
		// when the columns exceed the viewport; the ID column stays between 30 and 40 pixels.
		topicTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		TableColumn col = topicTable.getColumnModel().getColumn(0);
		col.setMinWidth(30);
		col.setMaxWidth(40);
		col.setPreferredWidth(30);
		col = topicTable.getColumnModel().getColumn(1);
		col.setPreferredWidth(300);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		int[] r = topicTable.getSelectedRows();
		// Mid-drag events and zero or multi-row selections clear the detail and forget the shown
		// row, so the next single selection repaints.
		if (e.getValueIsAdjusting() || r.length != 1) {
			detailPane.setText("");
			selectedRow = -1;
			return;
		}
		
		int newRow = topicTable.getSelectedRow();
		if (newRow == selectedRow) return;

		// Both view indices go through the sorter because sorting changes the row order while keys
		// stays in model order.
		if (selectedRow < keys.size()) {
			int clickedRow = selectedRow == -1 ? -1 : sorter.toModelIndex(selectedRow);
			int newClickedRow = newRow == -1 ? -1 : sorter.toModelIndex(newRow);
			showDetail(clickedRow, newClickedRow);
		} else {
			detailPane.setText("");
		}
		selectedRow = newRow;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == removeButton) {
			String key = selectedKey();
			// With no selection the key is null; the message still shows it, and if confirmed the
			// substring call below throws and the error dialog appears.
			int result = JOptionPane.showConfirmDialog( this, "Are you sure you want to remove this topic from Study Reference? " + key + "\r\n", "Remove Topic", JOptionPane.YES_NO_OPTION );
	        // Choosing No or closing the dialog leaves the bank untouched.
	        if (result != JOptionPane.YES_OPTION) return;
			try{
				// The key is a number, an underscore, then a keyword: '12_loops' gives qnum 12 and
				// keyword 'loops'. A non-numeric prefix or a missing underscore throws and lands
				// in the catch.
				int qnum = Integer.parseInt(key.substring(0, key.indexOf("_")));
				String keyword = key.substring(key.indexOf("_")+1);
				bank.removeExpansionPoint(qnum, keyword);
				setStudyReference(bank);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(this, "Unable to remove topic from Study Ref "+ex.getClass()+" "+ex.getMessage());
			}
		}
	}


	private class TopicTableModel extends BaseTableModel {
		String[] columnNames = {
				"ID",
				"Name"};

		public TopicTableModel() {}

		@Override
		public String getColumnName(int column) { return columnNames[column]; }
		
		@Override
		public int getRowCount() {
			// No rows until setStudyReference has supplied a cache.
			if (expansionCache==null)return 0;
			return expansionCache.size();
		}
		@Override
		public int getColumnCount() { return 2; }
		@Override
		public Object getValueAt(int row, int col) { 
			// Column 0 is the text before the first underscore and column 1 the rest, so
			// '7_arrays' shows as '7' and 'arrays'; every key needs an underscore or substring
			// throws.
			String key = (String)keys.get(row);
			int u = key.indexOf("_");
			if (col == 0) {
				return key.substring(0, u);
			}
			return key.substring(u+1);

		}
		@Override
		public boolean isCellEditable(int row, int col) { return false; } 
		@Override
		public void setValueAt(Object value, int row, int col) {} 
	}

	/**
	 * rowIndex must be a model index into keys; the cached string is rendered as HTML.
	 */
	private void showDetail(int wid, int rowIndex) {
		String key = (String)keys.get(rowIndex);
		String html = (String)expansionCache.get(key);
		detailPane.setText(html);
	}
	
	public void setStudyReference(QuestionBank bank){
		this.bank = bank;
		expansionCache = bank.getExpansionCache();
		// The model is fired only after keys is rebuilt, so the table re-reads row count and
		// values once both match; row order is the key-set iteration order of the returned map.
		keys.clear();
		keys.addAll(expansionCache.keySet());
		tableModel.fireTableDataChanged();
	}
	
	// returns the key of the first selected row, or null if none is selected
	public String selectedKey(){
		int[] rows = topicTable.getSelectedRows();
		for (int i: rows) {
			int row = sorter.toModelIndex(i);
			String key = (String)keys.get(row);
			return key;
		}
		return null;
	}

	/**
	 * Standalone harness: loads a bank from a file, shows the panel in a dialog, prints the
	 * selected key if the dialog returns true, then exits.
	 */
	public static void main(String[] args) throws Exception{
				
			QuestionBank bank = new QuestionBank("G:\\works\\OCM-JEA-807\\jdoe\\test2.ets",false, null, 1, 26);
			
			JFrame frame = new JFrame();
			frame.setTitle("asdf");
			frame.setSize(400 ,400);
			final ExpansionPointsPanel p = new ExpansionPointsPanel();
			try{				
				p.setStudyReference(bank);
				
				if(DialogUtil.showDialog(frame, p, "Expansion Pointsx", frame)){
					
					String k = p.selectedKey();
					System.out.println(k);		
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			System.exit(0);	
	}
}

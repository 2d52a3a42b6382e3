/*
 * Lists an exam's toughness levels in a sortable, single-selection table with add, rename and
 * remove. On each notification from the observed level collection, update rebuilds levelMap and
 * the name-sorted levelList that the inner table model reads. View rows are turned into list
 * indexes through rowMapper. Removing a level asks the exam to move its uses to another level
 * chosen from the sorted list.
 */
package app.telvenix.ui;

import app.model.QuestionBank;
import app.model.ToughnessLevel;
import app.ui.AuthorCollection;
import app.ui.BaseTableModel;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.RowSorter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

public class ToughnessLevelEditor extends BasePanel implements ActionListener{

	JTable levelTable;
	JButton addButton, removeButton;
	ToughnessTableModel tableModel;
	RowSorter rowMapper;
	AuthorCollection levels;
	QuestionBank exam;
	
	HashMap levelMap;
	ArrayList levelList;
	Comparator levelComparator;
	
	JScrollPane scrollPane;

	public ToughnessLevelEditor(QuestionBank t){		
		tableModel = new ToughnessTableModel();
		rowMapper = new RowSorter(tableModel);
		levelTable = ComponentFactory.createTable(rowMapper);
		// Single selection means getSelectedLevel returns exactly one level or null.
		levelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rowMapper.attachHeader(levelTable.getTableHeader());
		levelComparator = new Comparator(){
			public int compare(Object o1, Object o2) {
				return ((ToughnessLevel)o1).getName().compareTo(((ToughnessLevel)o2).getName());
			}
		};
		
		scrollPane = new JScrollPane(levelTable);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);		
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);		
		addButton = ComponentFactory.createButton("Add New");
		addButton.setMnemonic('A');
		addButton.setToolTipText("Add a new Toughness Level");
		removeButton = ComponentFactory.createButton("Remove");
		removeButton.setMnemonic('R');
		removeButton.setToolTipText("Remove selected Toughness Level");
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		
		layoutComponents();
		
		setExam(t);
	}
	
	
	public void setExam(QuestionBank e){
		// Detaches from the previous exam's collection, then refreshes at once so the table shows
		// the new levels; the constructor call skips the detach because exam is still null.
		if(exam != null) levels.deleteObserver(this);
		exam = e;
		levels = exam.getToughnessLevels();
		levels.addObserver(this);		
		update(levels, null);
	}


	private void layoutComponents() {
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.WEST;
		this.add(ComponentFactory.createLabel("Toughness Levels"), c);
		
		c = ComponentFactory.createConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.BOTH);
		add(scrollPane, c);
		scrollPane.setPreferredSize(new Dimension(400, 200));
		
		c = ComponentFactory.createConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.NONE);
		add(addButton, c);
		c = ComponentFactory.createConstraints(1, 2, 1, 1, 0, 1, GridBagConstraints.NONE);
		add(removeButton, c);
		
		
		levelTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumn tc = levelTable.getColumnModel().getColumn(0);
		tc.setMinWidth(30);
		tc.setMaxWidth(40);
		tc.setPreferredWidth(30);
		tc = levelTable.getColumnModel().getColumn(1);		
		// In Swing this sets the name column's width to its header cell's preferred width.
		tc.sizeWidthToFit();				
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == addButton){
			String name = JOptionPane.showInputDialog(this, "Please enter the new Toughness Level Name", "");
			// A cancelled or blank name adds nothing.
			if(name == null || name.trim().length() <= 0) return;
			ToughnessLevel level = exam.createNewToughnessLevel(name);
			
			exam.addNewToughnessLevel(level);
		}else if(e.getSource() == removeButton){
			int n = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove this Toughness Level?\r\n" +
					"(Questions associated with this Toughness Level will not be removed.)", "Remove Section", JOptionPane.YES_NO_OPTION);
			if(n == JOptionPane.YES_OPTION){
				ToughnessLevel l = getSelectedLevel();
				// The replacement is the first level in name order, or the last one when the level
				// being removed is itself first. Example: with sorted [Easy, Hard, Medium],
				// removing Hard uses Easy, and removing Easy uses Medium.
				if(levelList.indexOf(l) != 0){
					//replace deleted level with the first one
					exam.removeToughnessLevel(l, (ToughnessLevel)levelList.get(0));
				}else{
					//or else replace with the last one
					exam.removeToughnessLevel(l, (ToughnessLevel)levelList.get(levelList.size()-1));
				}
			}
		}
	}


	public void update(Observable o, Object arg) {
		levelMap = (HashMap)levels.getItem();
		levelList = new ArrayList(levelMap.values());
		Collections.sort(levelList, levelComparator);
		// Unlike the section editor there is no selection listener here, so the refresh needs no
		// guard flag.
		tableModel.fireTableDataChanged();		
	}

	public ToughnessLevel getSelectedLevel(){
		int selection = levelTable.getSelectedRow();
		// Nothing selected gives null; otherwise the view row is mapped to a model index into
		// levelList.
		if(selection == -1) return null;
		int i1 = rowMapper.toModelIndex(selection);
		return (ToughnessLevel)levelList.get(i1);
	}
	
	/**
	 * Reads the outer levelList and levelMap rebuilt by update; only the name column is editable.
	 */
	private class ToughnessTableModel extends BaseTableModel{

		String []columnNames = {"ID", "Name"};
		
		public ToughnessTableModel(){
			super();
		}
		
		public String getColumnName(int column) {
			return columnNames[column];
		}

		public int getRowCount() {
			if(levelMap == null) return 0;
			return levelMap.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			ToughnessLevel m = (ToughnessLevel)levelList.get(rowIndex);
			if(columnIndex == 0) return "" + m.getId();
			return m.getName();
		}	
		
		public boolean isCellEditable(int row, int col){
			if(col == 1) return true;
			return false;
		}
		
		public void setValueAt(Object aValue, int row, int col){
			((ToughnessLevel)levelList.get(row)).setName("" + aValue);
			levels.notifyObservers();
			exam.setChanged(true);
		}
	}
	
	//for testing purposes
	public static void main(String[] args) throws Exception{
		// Test harness: shows the panel in a dialog, reads the selection on success, then exits.
		QuestionBank t = new QuestionBank("asdf", true, null, 1, 26);
		JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400, 400);
		
		ToughnessLevelEditor f = new ToughnessLevelEditor(t);
		boolean success = DialogUtil.showDialog(frame, f, "Toughness Levels", null);
		if(success){
			f.getSelectedLevel();
		}
		System.exit(0);		
	}
		
}

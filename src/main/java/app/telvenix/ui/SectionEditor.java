/*
 * Lists an exam's sections in a sortable table and edits the objectives text of the selected one.
 * Whenever the observed section collection notifies, update rebuilds sectionMap and the
 * name-sorted sectionList, which the inner table model reads. Table rows are view indexes and go
 * through rowMapper to reach sectionList. valueChanged tracks the last single selected row and
 * calls switchSection, which saves, or asks to save, the edited objectives of the section being
 * left before loading the next one. updatingTable makes switchSection do nothing while the
 * collection is being changed or the table refreshed.
 */
package app.telvenix.ui;

import app.model.QuestionBank;
import app.model.Section;
import app.ui.AuthorCollection;
import app.ui.BaseTableModel;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.ContentEditPanel;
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
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class SectionEditor extends BasePanel implements ActionListener, ListSelectionListener{

	JTable sectionTable;
	JButton addButton, removeButton;
	SectionTableModel tableModel;
	RowSorter rowMapper;
	AuthorCollection sections;
	QuestionBank exam;
	
	/**
	 * Map taken from the section collection; its size is the table's row count.
	 */
	HashMap sectionMap;
	/**
	 * Values of sectionMap sorted by name; model row indexes point into it, and it is rebuilt on
	 * every update, so a section's position can change after an add, remove or rename.
	 */
	ArrayList sectionList;
	Comparator sectionComparator;
	
	JScrollPane scrollPane;
	ContentEditPanel objectivesPanel; 
	
	/**
	 * View index of the last single-row selection, or -1 for none. valueChanged compares against
	 * it to detect a switch, and it is reset to -1 when several rows are selected.
	 */
	int selectedRowIndex = -1;
	boolean updatingTable = false;   //true while user is updating the table (adding sections etc)
	
	
	public SectionEditor(QuestionBank t){		
		tableModel = new SectionTableModel();
		rowMapper = new RowSorter(tableModel);
		// The table is built on rowMapper rather than tableModel, so every selected view row must
		// go through toModelIndex before indexing sectionList.
		sectionTable = ComponentFactory.createTable(rowMapper);		
		rowMapper.attachHeader(sectionTable.getTableHeader());				
		objectivesPanel = new ContentEditPanel("Exam Objectives", true);		
		objectivesPanel.setContent(null, "", false, false);
		
		// Plain String.compareTo, so ordering is case-sensitive: "Zeta" sorts before "alpha".
		sectionComparator = new Comparator(){
			public int compare(Object o1, Object o2) {
				return ((Section)o1).getName().compareTo(((Section)o2).getName());
			}
		};
		
		scrollPane = new JScrollPane(sectionTable);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);		
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		addButton = ComponentFactory.createButton("Add New");
		addButton.setMnemonic('A');
		addButton.setToolTipText("Add a new section");
		removeButton = ComponentFactory.createButton("Remove");
		removeButton.setMnemonic('R');
		removeButton.setToolTipText("Remove selected section");
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		
		// Several rows may be selected so Remove can delete them together; valueChanged then
		// treats the selection as having no current section.
		sectionTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sectionTable.setColumnSelectionAllowed(false);
		sectionTable.getSelectionModel().addListSelectionListener(this);
		
		layoutComponents();
		
		setExam(t);
	}
	
	
	/**
	 * Stops observing the previous exam's collection so its changes no longer refresh this table,
	 * then refreshes at once to fill it. In the constructor exam is still null, so nothing is
	 * detached.
	 */
	public void setExam(QuestionBank e){
		if(exam != null) sections.deleteObserver(this);
		exam = e;
		sections = exam.getSections();
		sections.addObserver(this);
		update(sections, null);
	}


	private void layoutComponents() {
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.WEST;
		this.add(ComponentFactory.createLabel("Sections"), c);
		
		c = ComponentFactory.createConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.BOTH);
		add(scrollPane, c);
		scrollPane.setPreferredSize(new Dimension(500, 200));
		
		c = ComponentFactory.createConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.BOTH);
		add(objectivesPanel, c);
		objectivesPanel.setPreferredSize(new Dimension(500, 200));
		
		c = ComponentFactory.createConstraints(0, 3, 1, 1, 0, 1, GridBagConstraints.NONE);
		add(addButton, c);
		c = ComponentFactory.createConstraints(1, 3, 1, 1, 0, 1, GridBagConstraints.NONE);
		add(removeButton, c);
		
		
		// The ID column is held between 30 and 40 pixels, and the name column starts at 300.
		sectionTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumn tc = sectionTable.getColumnModel().getColumn(0);
		tc.setMinWidth(30);
		tc.setMaxWidth(40);
		tc.setPreferredWidth(30);
		tc = sectionTable.getColumnModel().getColumn(1);		
		tc.setPreferredWidth(300);						
	}

	//table selection listener
	public void valueChanged(ListSelectionEvent e) {
		int[] selectedRows = sectionTable.getSelectedRows();
		// Only the final event of a selection gesture is handled. One row switches section, no
		// rows leaves the current one, and several rows leave it too but keep the panel empty.
		if(e.getValueIsAdjusting() == false && selectedRows.length == 1){
			int selectedRow = sectionTable.getSelectedRow();				
			if(selectedRow != selectedRowIndex){
				// The remembered row may point past the end after sections were removed. For
				// example, with three sections and row 2 selected, removing it leaves two, so 2 <
				// 2 fails and the panel is cleared without a save. A previous value of -1 always
				// passes.
				if(selectedRowIndex < sectionList.size()){
					// Both rows are turned into model indexes, keeping -1 as "no section", before
					// switching.
					switchSection((selectedRowIndex == -1 ? -1 : rowMapper.toModelIndex(selectedRowIndex)),
							(selectedRow == -1 ? -1 : rowMapper.toModelIndex(selectedRow)));
				}else{
					//previous row no longer exists... just clear the objectives
					objectivesPanel.setContent(null, "", false, false);
				}
			}
			// Recorded even when the row is unchanged, so the next event compares against the
			// current row.
			selectedRowIndex = selectedRow;
		}else if(e.getValueIsAdjusting() == false && selectedRows.length == 0){
			int selectedRow = -1;			
			if(selectedRow != selectedRowIndex){				
				if(selectedRowIndex < sectionList.size()){
					switchSection((selectedRowIndex == -1 ? -1 : rowMapper.toModelIndex(selectedRowIndex)), -1);
				}else{
					//previous row no longer exists... just clear the objectives
					objectivesPanel.setContent(null, "", false, false);
				}
			}
			selectedRowIndex = selectedRow;
		}else if(e.getValueIsAdjusting() == false && selectedRows.length > 1){
			//multiple selection: keep the edits of the section left, then clear the objectives
			if(selectedRowIndex != -1) switchSection(rowMapper.toModelIndex(selectedRowIndex), -1);
			selectedRowIndex = -1;
			objectivesPanel.setContent(null, "", false, false);
		}
		
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == addButton){
			// A cancelled dialog gives null, and a blank name also returns without creating
			// anything.
			String name = JOptionPane.showInputDialog(this, "Please enter the new section name", "");
			if(name == null || name.trim().length() <= 0) return;
			Section section = exam.createNewSection(name);			
			Section s = null; 
			// The selected section is captured before the add, because the add rebuilds and
			// re-sorts sectionList and the old index may then point elsewhere.
			int selectedRow = sectionTable.getSelectedRow();
			if(selectedRow != -1){
				s = (Section)sectionList.get(rowMapper.toModelIndex(selectedRow));
			}
						
			updatingTable = true;
			exam.addNewSection(section);		
			updatingTable = false;
			
			int index = -1;
			// The old selection's new position is looked up, and switchSection(index, -1) then
			// saves or asks about its objectives and clears the panel.
			if(s != null) index = sectionList.indexOf(s);
			if(s != null) switchSection(index, -1);
		}else if(e.getSource() == removeButton){
			int n = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove this section?\r\n" +
					"(Questions associated with this section will not be removed.)", "Remove Section", JOptionPane.YES_NO_OPTION);
			if(n == JOptionPane.YES_OPTION){
				// Sections are read before the flag is set; with nothing selected the loop removes
				// nothing.
				ArrayList s1 = getSelectedSections();
				updatingTable = true;
				for(Section s : (ArrayList<Section>)s1){
					exam.removeSection(s);
				}
				updatingTable = false;
			}
		}
	}
	
	/**
	 * from and to are model indexes into sectionList, or -1 for none. When leaving a section, the
	 * trimmed panel text and HTML flag are compared with the stored ones. Stored objectives that
	 * were non-empty prompt before saving, while a section with none gets the new text without a
	 * prompt. The target section is then loaded or the panel cleared.
	 */
	private void switchSection(int from, int to){
		if(updatingTable) return; //ignore section switching while the table is being updated
		if(from == -1){
			//switching from empty value to some section
			if(to != -1){
				Section s = (Section)sectionList.get(to);
				String text = s.getExamobjectives()==null?"":s.getExamobjectives();				
				objectivesPanel.setContent(null, text, s.isHtml(), text.length() == 0);
			}
		}else{
			//switching from a section to another section or to empty
			if(to != -1){
				//switching from a section to another section
				String currObjectives = objectivesPanel.getContent();
				if(currObjectives == null) currObjectives = "";
				else currObjectives = currObjectives.trim();
				Section s1 = (Section)sectionList.get(from);
				String oldObjectives = s1.getExamobjectives();
				if(oldObjectives == null) oldObjectives = "";
				else oldObjectives = oldObjectives.trim();				
				// Example: stored "Intro " and panel "Intro" trim to equal text, so with the same
				// HTML flag nothing is saved. When both are empty, a differing HTML flag alone is
				// also ignored.
				if(!(currObjectives.length() == 0 && oldObjectives.length() == 0) && 
						(!currObjectives.equals(oldObjectives) || objectivesPanel.isHtml() != s1.isHtml())){
					//something changed...
					if(oldObjectives.length() != 0){
						int n = JOptionPane.showConfirmDialog(this, "You have changed section objectives for " + 
								s1.getName() + ".\r\nDo you want to save?", "Section Details", JOptionPane.YES_NO_OPTION);
						if(n == JOptionPane.YES_OPTION){
							// The trimmed text is what gets stored.
							s1.setExamobjectives(currObjectives);
							s1.setHtml(objectivesPanel.isHtml());
							// Marks the exam as modified after an accepted save.
							exam.setChanged(true);
						}
					}else{
						//don't insist on saving new objective
						s1.setExamobjectives(currObjectives);
						s1.setHtml(objectivesPanel.isHtml());
						exam.setChanged(true);
					}
				}
				//now update the objectives pane
				Section s = (Section)sectionList.get(to);
				String ob = s.getExamobjectives()==null?"":s.getExamobjectives();
				// The target's objectives are loaded with its own HTML flag, using "" when it has
				// none.
				objectivesPanel.setContent(null, ob, s.isHtml(), ob.length() == 0);
			}else{
				//switching from a section to empty...
				String currObjectives = objectivesPanel.getContent();
				if(currObjectives == null) currObjectives = "";
				else currObjectives = currObjectives.trim();
				// Same save check as the branch above, but the panel is cleared afterwards instead
				// of loaded.
				Section s1 = (Section)sectionList.get(from);
				String oldObjectives = s1.getExamobjectives();
				if(oldObjectives == null) oldObjectives = "";
				else oldObjectives = oldObjectives.trim();
				if(!(currObjectives.length() == 0 && oldObjectives.length() == 0) && 
						(!currObjectives.equals(oldObjectives) || objectivesPanel.isHtml() != s1.isHtml())){
					//something changed...
					if(oldObjectives.length() != 0){
						int n = JOptionPane.showConfirmDialog(this, "You have changed section objectives for " + 
								s1.getName() + ".\r\nDo you want to save?", "Section Details", JOptionPane.YES_NO_OPTION);
						if(n == JOptionPane.YES_OPTION){
							s1.setExamobjectives(currObjectives);
							s1.setHtml(objectivesPanel.isHtml());
							exam.setChanged(true);
						}
					}else{
						//don't insist on saving new objective
						s1.setExamobjectives(currObjectives);
						s1.setHtml(objectivesPanel.isHtml());
						exam.setChanged(true);
					}
				}
				
				//just fill up empty values
				objectivesPanel.setContent(null, "", false, true);
			}			
		}
	}


	public void update(Observable o, Object arg) {
		// Called by the observed collection and directly by setExam; selectedRowIndex is left as
		// it is, which valueChanged checks against the new list size.
		sectionMap = (HashMap)sections.getItem();
		sectionList = new ArrayList(sectionMap.values());
		// HashMap values come in no fixed order, so sorting by name keeps the row order stable
		// between refreshes.
		Collections.sort(sectionList, sectionComparator);
		// The flag stops selection events fired during the refresh from switching sections.
		updatingTable = true; tableModel.fireTableDataChanged(); updatingTable = false;		
	}
	
	public void selectSections(Set s){
		if(s == null) return;
		Iterator i = s.iterator();
		while(i.hasNext()){
			Section m = (Section)i.next();
			int index = sectionList.indexOf(m);
			int viewIndex = rowMapper.toViewIndex(index);
			// addSelectionInterval extends the current selection, so rows that are already
			// selected stay selected.
			sectionTable.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
		}
	}
	
	public void selectSectionArray(Section[] s){
		if(s == null) return;
		for(int a=0; a<s.length; a++){			
			int index = sectionList.indexOf(s[a]);
			int viewIndex = rowMapper.toViewIndex(index);
			sectionTable.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
		}
	}

	public ArrayList getSelectedSections(){
		// Sections come out in the order of the selected view rows.
		ArrayList al = new ArrayList(2);
		int []selection = sectionTable.getSelectedRows();
		for(int a=0; a<selection.length; a++){
			int i1 = rowMapper.toModelIndex(selection[a]);
			al.add(sectionList.get(i1));
		}
		return al;
	}
	
	/**
	 * Reads the outer sectionList and sectionMap, which update keeps the same size, so row indexes
	 * are model indexes into that list.
	 */
	private class SectionTableModel extends BaseTableModel{

		String []columnNames = {"ID", "Name"};
		
		public SectionTableModel(){
			super();
		}
		
		public String getColumnName(int column) {
			return columnNames[column];
		}

		public int getRowCount() {
			if(sectionMap == null) return 0;
			return sectionMap.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Section m = (Section)sectionList.get(rowIndex);
			// The id is returned as a String.
			if(columnIndex == 0) return "" + m.getId();
			return m.getName();
		}	
		
		public boolean isCellEditable(int row, int col){
			// Only the name column is editable; the ID column is read-only.
			if(col == 1) return true;
			return false;
		}
		
		public void setValueAt(Object aValue, int row, int col){
			((Section)sectionList.get(row)).setName("" + aValue);
			sections.notifyObservers();
			exam.setChanged(true);
		}
	}
	
	//for testing purposes
	public static void main(String[] args) throws Exception{
		// Test harness: shows the panel in a dialog and, when it returns success, prints the
		// selected sections before exiting.
		QuestionBank t = new QuestionBank("asdf", true, null, 1, 26);
		JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400, 400);
		
		SectionEditor f = new SectionEditor(t);
		boolean success = DialogUtil.showDialog(frame, f, "Sections", null);
		if(success){
			ArrayList m = f.getSelectedSections();
			System.out.println(m);
		}
		System.exit(0);		
	}
		
}

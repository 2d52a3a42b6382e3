/*
 * Edits a QuestionBank's URLs through a sortable two-column table of IDs and names, a
 * ContentEditPanel for the selected URL's value, and Add New and Remove buttons. The panel
 * observes the bank's URL collection, and update rebuilds urlList sorted by name and refreshes the
 * table, whose model reads rows from urlList and urlMap. Table selection events go to
 * valueChanged. It converts view rows to model rows through rowSorter and calls saveRowChange,
 * which stores the edited value of the row being left and loads the value of the row being
 * entered. The suppressEvents flag is raised around model changes so that saveRowChange ignores
 * the selection events they cause.
 */
package app.telvenix.ui;

import app.ui.AuthorCollection;
import app.ui.BaseTableModel;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.RowSorter;
import app.ui.ContentEditPanel;
import app.model.QuestionBank;
import app.model.Url;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class UrlEditorPanel extends BasePanel implements ActionListener, ListSelectionListener{
    JTable table;
    JButton addButton, removeButton;
    UrlTableModel tableModel;
    RowSorter rowSorter;
    AuthorCollection urls;
    QuestionBank document;
    HashMap urlMap;
    ArrayList urlList;
    Comparator nameComparator;
    JScrollPane scrollPane;
    ContentEditPanel editPanel;
    /**
     * View index of the last single selected row, or -1 when none; valueChanged compares it with
     * the new selection to detect a change of row.
     */
    int lastRow = -1;
    /**
     * While true, saveRowChange returns at once, so selection events raised by table refreshes,
     * adds or removes neither save nor reload the editor.
     */
    boolean suppressEvents = false;

    public UrlEditorPanel (QuestionBank document){
        super();
        tableModel = new UrlTableModel();
        // Rows are shown through the sorter, so table row numbers are view indexes and must go
        // through toModelIndex before they index urlList.
        rowSorter = new RowSorter(tableModel);

        table = ComponentFactory.createTable(rowSorter);
        rowSorter.attachHeader(table.getTableHeader());
        
        editPanel = new ContentEditPanel("URL Value", true);
        editPanel.setContent(null, "", false, false);
        // Orders urlList by name with String.compareTo, which is case-sensitive; a URL with a null
        // name would throw NullPointerException here.
        nameComparator = new Comparator(){
            public int compare(Object one, Object two){
                return ((Url) one).getName().compareTo(((Url) two).getName());
            }
        };
        
        scrollPane = new JScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        addButton = ComponentFactory.createButton("Add New");
        addButton.setMnemonic('A');
        addButton.setToolTipText("Add a new URL");
        removeButton = ComponentFactory.createButton("Remove");
        removeButton.setMnemonic('R');
        removeButton.setToolTipText("Remove selected URL");

        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnSelectionAllowed(false);

        table.getSelectionModel().addListSelectionListener(this);

        buildLayout();
        // Runs last, so the first update fills a table whose listeners and layout are already in
        // place.
        setDocument(document);
    }

    public void setDocument(QuestionBank document){
        //remove from old document
        if(this.document != null){
            // Skipped on the first call, while document is null; urls was assigned together with
            // document, so here it still refers to the old collection.
            urls.deleteObserver(this);
        }

        this.document = document;

        //observe new document
        urls = document.getUrls();
        urls.addObserver(this);

        update(urls, null);
    }

    //arrange components on the panel
    private void buildLayout(){
        setLayout(new GridBagLayout());
        GridBagConstraints constraint = ComponentFactory.createConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        constraint.anchor = GridBagConstraints.WEST;
        this.add(ComponentFactory.createLabel("URLs"), constraint);

        constraint = ComponentFactory.createConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.BOTH);
        this.add(scrollPane, constraint);
        scrollPane.setPreferredSize(new Dimension(400, 100));

        constraint = ComponentFactory.createConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.BOTH);
        this.add(editPanel, constraint);
        editPanel.setPreferredSize(new Dimension(400, 100));

        constraint = ComponentFactory.createConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NONE);
        this.add(addButton, constraint);

        constraint = ComponentFactory.createConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NONE);
        this.add(removeButton, constraint);

        //set proper width for ID column
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // With auto-resize off, column 0 stays between 30 and 40 pixels and column 1 asks for 300,
        // so a narrow panel scrolls sideways instead of squeezing the columns.
        TableColumn tableCol = table.getColumnModel().getColumn(0);
        tableCol.setMinWidth(30);
        tableCol.setMaxWidth(40);
        tableCol.setPreferredWidth(30);
        table.getColumnModel().getColumn(1).setPreferredWidth(300);
    }

    public void valueChanged(ListSelectionEvent event){
        int [] selectedRows = table.getSelectedRows();
        
        //show edit panel if a single row is selected
        if(event.getValueIsAdjusting() == false && selectedRows.length <= 1){
            // Reached only once the selection settles on at most one row; -1 means nothing is
            // selected.
            int row = table.getSelectedRow();
            // A lastRow past the end of urlList means the row just left was removed, so the editor
            // is cleared without saving. Example: with three URLs and view row 2 selected,
            // removing one leaves size 2, the test 2 < 2 fails, and the else branch runs.
            if(row != lastRow){
                //save URL change if there was a previous selection
                if(lastRow < urlList.size()){
                    // Both rows are converted to model indexes, with -1 kept as is, because
                    // saveRowChange indexes urlList directly.
                    saveRowChange(
                        lastRow == -1 ? -1 : rowSorter.toModelIndex(lastRow),
                        row == -1 ? -1 :  rowSorter.toModelIndex(row)
                    );

                }
                else{
                    //a row was deleted
                    editPanel.setContent(null, "", false, false);
                }
            }
            // Recorded whether or not the save was suppressed, so the next event compares against
            // the current row.
            lastRow = row;
        }
        else if(event.getValueIsAdjusting() == false && selectedRows.length > 1){
            //keep the edits of the row left, then clear the editor if multiple rows selected
            if(lastRow != -1) saveRowChange(rowSorter.toModelIndex(lastRow), -1);
            // After a multi-row selection no single row is being edited, so the next single
            // selection starts from -1 and only loads its value.
            lastRow = -1;
            editPanel.setContent(null, "", false, false);
        }
    }

    public void actionPerformed(ActionEvent event){
        if(event.getSource() == addButton){
            String name = JOptionPane.showInputDialog(
                this,
                "Please enter the new URL name",
                ""
            );

            // Cancel returns null and blank names are ignored, so nothing is created in either
            // case.
            if(name != null && name.trim().length() > 0){        
                Url url = document.createNewURL(name);

                // The selected URL is captured before adding, because the add can rebuild and
                // re-sort urlList through update and move that URL to another row.
                int selRow = table.getSelectedRow();
                Url selUrl = null;
                if(selRow != -1) selUrl = ((Url) urlList.get(rowSorter.toModelIndex(selRow)));

                suppressEvents = true;
                document.addNewURL(url);
                suppressEvents = false;

                int rowToSelect = -1;
                if(selUrl != null) rowToSelect = urlList.indexOf(selUrl);

                if(selUrl != null){
                    // Saves the editor's content into the previously selected URL, found by its
                    // new model index, and then clears the editor.
                    saveRowChange(rowToSelect, -1);
                }
            }
        }
        else if(event.getSource() == removeButton){
            int response = JOptionPane.showConfirmDialog(
                this,
                "Are you sure you want to remove this URL?",
                "Remove URL",
                JOptionPane.YES_NO_OPTION
            );

            if(response == JOptionPane.YES_OPTION){
                // Selected URLs are collected before any removal, since each removal can rebuild
                // urlList and shift the rows.
                Set selSets = getSelectedUrls();
                Iterator setIt;
                suppressEvents = true;
                for(setIt = selSets.iterator(); setIt.hasNext();){
                    document.removeURL((Url) setIt.next());
                }
                suppressEvents = false;
            }
        }
    }

    /**
     * Takes model indexes into urlList, with -1 for none. Leaving a row stores the trimmed editor
     * text into that URL when it differs from the trimmed stored value, asking first only when the
     * stored value is non-empty. Entering a row loads its value, and entering no row clears the
     * editor.
     */
    private void saveRowChange(int oldRow, int newRow){
        if(suppressEvents) return;
        
        //ask user if he wants to save the value
        if(oldRow == -1){
            if(newRow == -1) return;                    //selection of nothing
            else{//list item selected
                // Coming from no selection there is nothing to save, so only the new URL's value
                // is loaded, and a null value shows as an empty string.
                Url url = (Url) urlList.get(newRow);
                String modelVal = url.getUrl();
                if(modelVal == null) modelVal = "";
                editPanel.setContent(null, modelVal, false, modelVal.length() == 0);
            }
        }
        else if(newRow != -1){//list item changed
            //get old edited value and store them
            String editorVal = editPanel.getContent();
            if(editorVal == null) editorVal = "";
            else editorVal = editorVal.trim();

            Url oldUrl = (Url) urlList.get(oldRow);
            String modelVal = oldUrl.getUrl();
            if(modelVal == null) modelVal = "";
            else modelVal = modelVal.trim();

            // Examples: a stored null with a blank editor gives "" and "", so nothing is saved; a
            // stored empty value with editor "x" saves without asking; stored "x" with editor "y"
            // asks first.
            if(editorVal.length() != 0 || modelVal.length() != 0){
                //don't prompt to change if change is
                //from null to empty string
                if(editorVal.equals(modelVal) == false){
                    //confirm before replacing an existing value
                    if(modelVal.length() != 0){
                        int response = JOptionPane.showConfirmDialog(
                            this,
                            "You have changed URL value for " + oldUrl.getName() + ".\r\n" + 
                                "Do you want to save?",
                            "Section Details",
                            JOptionPane.YES_NO_OPTION
                        );

                        // Answering No keeps the stored value and drops the edit, because the
                        // editor is then loaded with the new row.
                        if(response == JOptionPane.YES_OPTION){
                            oldUrl.setUrl(editorVal);
                            // The bank is marked changed only when a value is actually written.
                            document.setChanged(true);
                        }
                    }
                    else{
                        oldUrl.setUrl(editorVal);
                        document.setChanged(true);
                    }
                }
            }

            //display value of the newly selected URL
            Url url = (Url) urlList.get(newRow);
            String newVal = url.getUrl();
            if(newVal == null) newVal = "";
            editPanel.setContent(null, newVal, false, newVal.length() == 0);
        }
        else{//selection cleared
            //get old edited value and store them
            String editorVal = editPanel.getContent();
            // The same save rules as the branch above apply, but afterwards the editor is cleared
            // instead of showing another URL.
            if(editorVal == null) editorVal = "";
            else editorVal = editorVal.trim();

            Url oldUrl = (Url) urlList.get(oldRow);
            String modelVal = oldUrl.getUrl();
            if(modelVal == null) modelVal = "";
            else modelVal = modelVal.trim();

            if(editorVal.length() != 0 || modelVal.length() != 0){
                //don't prompt to change if change is
                //from null to empty string
                if(editorVal.equals(modelVal) == false){
                    //confirm before replacing an existing value
                    if(modelVal.length() != 0){
                        int response = JOptionPane.showConfirmDialog(
                            this,
                                "You have changed section URL value for " + oldUrl.getName() + ".\r\n" + 
                                "Do you want to save?",
                            "URL Details",
                            JOptionPane.YES_NO_OPTION
                        );

                        if(response == JOptionPane.YES_OPTION){
                            oldUrl.setUrl(editorVal);
                            document.setChanged(true);
                        }
                    }
                    else{
                        oldUrl.setUrl(editorVal);
                        document.setChanged(true);
                    }
                }
            }

            //clear the editor since nothing is selected
            editPanel.setContent(null, "", false, true);
        }
    }

    public void update(Observable o, Object obj) {
        // Takes the notifying collection as the current one and rebuilds urlList from its map;
        // urlMap and urlList are replaced together so that getRowCount and getValueAt agree.
        urls = (AuthorCollection) o;
        urlMap = (HashMap) urls.getItem();
        urlList = new ArrayList(urlMap.values());
        Collections.sort(urlList, nameComparator);
        // The refresh can change the table selection, and the flag keeps those selection events
        // from saving or loading editor values.
        suppressEvents = true; tableModel.fireTableDataChanged(); suppressEvents = false;
    }

    //select specified URLs in table
    public void selectUrlsInSet(Set urls){
        if(urls == null) return;
        Iterator urlIt;
        int urlIndex, tableRow;

        
        // Each URL is found in urlList, mapped to its view row and added to the existing
        // selection, which is not cleared first; once more than one row is selected, valueChanged
        // clears the editor.
        for(urlIt = urls.iterator(); urlIt.hasNext();){
            //add row to selection
            urlIndex = urlList.indexOf(urlIt.next());
            tableRow = rowSorter.toViewIndex(urlIndex);
            table.getSelectionModel().addSelectionInterval(tableRow, tableRow);
        }
    }

    //select specified urls in table
    public void selectUrlsInArray(Url [] urls){
        if(urls == null) return;
        int urlIndex, tableRow;

        
        for(int i=0; i < urls.length; i++){
            //add row to selection
            urlIndex = urlList.indexOf(urls[i]);
            tableRow = rowSorter.toViewIndex(urlIndex);
            table.getSelectionModel().addSelectionInterval(tableRow, tableRow);
        }
    }

    /**
     * Maps each selected view row to its model index and returns the Url objects; the set is empty
     * when nothing is selected, and repeats collapse into one entry.
     */
    public Set getSelectedUrls(){
        Set selUrls = new HashSet(2);
        int [] selRows = table.getSelectedRows();

        for(int i=0; i < selRows.length; i++){
            //place each URL in result set by copying its reference
            int modelRow = rowSorter.toModelIndex(selRows[i]);
            selUrls.add(urlList.get(modelRow));
        }

        return selUrls;

    }

    //test method
    public static void main(String [] args) throws Exception{
        // Manual check that shows the panel for a new bank in a dialog, reads the selection if
        // DialogUtil.showDialog returns true, and then exits.
        QuestionBank document = new QuestionBank("asdf", true, null, 1, 26);

        JFrame frame = new JFrame();
        frame.setTitle("asdf");
        frame.setSize(400,400);
        UrlEditorPanel panel = new UrlEditorPanel(document);
        if(DialogUtil.showDialog(frame, panel, "URLs", null)){
            panel.getSelectedUrls();
        }
        System.exit(0);
    }

        //retrieves data from program for JTable
    private class UrlTableModel extends BaseTableModel{
        String [] columnNames = new String [] {"ID", "Name"};

        public UrlTableModel(){

        }

        public String getColumnName(int column){
            return columnNames[column];
        }

        public int getRowCount(){
            // Row count and getValueAt both depend on update having filled urlMap and urlList from
            // the same map; until then the table shows no rows.
            if(urlMap == null) return 0;
            else return urlMap.size();
        }

        public int getColumnCount(){
            return 2;
        }

        public Object getValueAt(int row, int column){
            Url url = (Url) urlList.get(row);
            if(column == 0) return "" + url.getId();
            else return url.getName();
        }

        public boolean isCellEditable(int row, int column){
            // Only the Name column can be edited in the table; URL values are edited in editPanel.
            if(column == 1) return true;
            else return false;
        }

        public void setValueAt(Object value, int row, int column){
            ((Url) urlList.get(row)).setName("" + value);
            // After renaming the URL at the given model index, the collection's observers are
            // notified and the bank is marked changed.
            urls.notifyObservers();
            document.setChanged(true);
        }
    }
}

/*
 * Lists the study references of a QuestionBank in a sortable two-column table (ID, Name) above a
 * ContentEditPanel that edits the selected reference's data, with Add New and Remove buttons
 * below. The panel observes the bank's study-reference collection: update rebuilds the name-sorted
 * rows list that the table model reads by model index, and the RowSorter maps between those
 * indices and visible rows. Selection changes call switchEditedRow, which writes the editor text
 * back into the row being left before loading the next one. The updatingRows flag makes that
 * switch do nothing while rows are rebuilt or the bank is modified.
 */
package app.telvenix.ui;

import app.ui.BaseTableModel;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.ContentEditPanel;
import app.ui.DialogUtil;
import app.ui.RowSorter;
import app.ui.AuthorCollection;
import app.model.QuestionBank;
import app.model.StudyReference;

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

/**
 * This panel presents the current Study Reference list and allows for edit of
 * the selected StudyReference.
 */
public class StudyReferencePanel extends BasePanel implements ActionListener,
        ListSelectionListener {
    /**
     * Its model is the RowSorter, so its row indices are view indices that must go through
     * sorter.toModelIndex before indexing rows.
     */
    JTable table;

    JButton addButton;
    JButton removeButton;

    ReferenceTableModel tableModel;
    RowSorter sorter;
    /**
     * Study references of the current question bank, observed for changes
     */
    AuthorCollection studyReferenceList;
    /**
     * The bank whose study references are listed and edited; it is marked changed after each saved
     * edit or rename.
     */
    QuestionBank question;

    /**
     * Map from the collection's getItem; only its values and size are used, the values becoming
     * rows and the size the table's row count.
     */
    HashMap referencesById;
    /**
     * References sorted by name; a model row index is a position in this list, which is replaced
     * on every update, so stored indices only hold until the next one.
     */
    ArrayList rows;
    Comparator nameComparator;

    JScrollPane scrollPane;

    ContentEditPanel editor;

    /**
     * used in row changes to identify the index of the row we are leaving in
     * order to save current editor's content
     */
    int lastSelectedRow = -1;
    /**
     * Flag signaling that the current set of rows is being updated, and changes
     * from the Observables will be ignored
     */
    boolean updatingRows = false;

    /**
     * Table, sorter and editor are built before initLayout sizes the table's columns, and
     * setQuestion runs last so the first update fills rows once the listeners exist.
     */
    public StudyReferencePanel(QuestionBank question) {
        tableModel = new ReferenceTableModel();
        sorter = new RowSorter(tableModel);
        table = ComponentFactory.createTable(sorter);
        sorter.attachHeader(table.getTableHeader());

        editor = new ContentEditPanel("Reference", true);
        // Starts empty because no row is selected yet.
        editor.setContent(null, "", false, false);

        /*
         * this comparator sorts the reference rows by name
         */
        nameComparator = new Comparator() {
            // Uses String.compareTo on names, so the order is case-sensitive: "Zeta" sorts before
            // "alpha".
            public int compare(Object o1, Object o2) {
                return ((StudyReference) o1).getName().compareTo(
                        ((StudyReference) o2).getName());
            }
        };

        scrollPane = new JScrollPane(table);
        scrollPane
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        addButton = ComponentFactory.createButton("Add New");
        addButton.setMnemonic('A');
        removeButton = ComponentFactory.createButton("Remove");
        removeButton.setMnemonic('R');
        addButton.addActionListener(this);
        removeButton.addActionListener(this);

        // Several rows may be selected so Remove can delete them together; valueChanged loads a
        // row into the editor only when exactly one is selected.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.getSelectionModel().addListSelectionListener(this);

        initLayout();
        setQuestion(question);
    }

    /**
     * Detaches from the old collection before studyReferenceList is reassigned, so it stops
     * calling update; the direct update call then fills rows for the new bank without waiting for
     * a notification.
     */
    public void setQuestion(QuestionBank question) {
        if (this.question != null)
            studyReferenceList.deleteObserver(this);

        this.question = question;
        this.studyReferenceList = question.getStudyrefs();
        studyReferenceList.addObserver(this);
        update(studyReferenceList, null);
    }

    private void initLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints gc = ComponentFactory.createConstraints(0, 0, 1, 1, 0,
                0, GridBagConstraints.NONE);
        gc.anchor = GridBagConstraints.WEST;
        add(ComponentFactory.createLabel("Study References"), gc);
        gc = ComponentFactory.createConstraints(0, 1, 2, 1, 1, 1,
                GridBagConstraints.BOTH);

        add(scrollPane, gc);
        scrollPane.setPreferredSize(new Dimension(400, 100));

        gc = ComponentFactory.createConstraints(0, 2, 2, 1, 1, 1,
                GridBagConstraints.BOTH);
        add(editor, gc);
        editor.setPreferredSize(new Dimension(400, 100));

        gc = ComponentFactory.createConstraints(0, 3, 1, 1, 0, 1,
                GridBagConstraints.NONE);
        add(addButton, gc);

        gc = ComponentFactory.createConstraints(1, 3, 1, 1, 0, 1,
                GridBagConstraints.NONE);
        add(removeButton, gc);

        // Automatic resizing is off so the widths below hold: ID stays between 30 and 40 pixels,
        // Name starts at 300, and the scroll pane scrolls horizontally when needed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        TableColumn col = table.getColumnModel().getColumn(0);
        col.setMinWidth(30);
        col.setMaxWidth(40);
        col.setPreferredWidth(30);

        col = table.getColumnModel().getColumn(1);
        col.setPreferredWidth(300);

    }

    /**
     * Manages selection of table rows: setting the current StudyReference data
     * into the editor area on row select
     */
    public void valueChanged(ListSelectionEvent e) {
        // Acts only on final selection events, and only when the selected row actually changes, so
        // repeated events for the same row do not save or reload the editor.
        int[] selectedRows = table.getSelectedRows();
        if (!e.getValueIsAdjusting() && selectedRows.length == 1) {
            // selected one row, put it in the editor
            int tableIndex = table.getSelectedRow();
            // lastSelectedRow is a view index, so both indices go through the sorter; moving from
            // view row 2 to view row 0 calls switchEditedRow(toModelIndex(2), toModelIndex(0)).
            if (tableIndex != lastSelectedRow) {
                // change in edited row because of left click or up/down
                // navigation
                if (lastSelectedRow < rows.size()) {
                    // Saves the editor text into the row being left, then loads the newly selected
                    // row.
                    switchEditedRow(
                            lastSelectedRow == -1 ? -1 : sorter
                                    .toModelIndex(lastSelectedRow), tableIndex == -1 ? -1
                                    : sorter.toModelIndex(tableIndex));
                } else {
                    // the previously selected row is out of range
                    editor.setContent(null, "", false, false);
                }
            }

            lastSelectedRow = tableIndex;

        } else if (!e.getValueIsAdjusting() && selectedRows.length == 0) {
            // With nothing selected the previous row's edits are saved and the editor is emptied,
            // through switchEditedRow with newRow -1.
            int tableIndex = -1;
            if (tableIndex != lastSelectedRow) {
                // change in edited row because of left click or up/down
                // navigation
                if (lastSelectedRow < rows.size()) {
                    switchEditedRow(
                            lastSelectedRow == -1 ? -1 : sorter
                                    .toModelIndex(lastSelectedRow), tableIndex);
                } else {
                    // the previously selected row is out of range
                    editor.setContent(null, "", false, false);
                }
            }

            lastSelectedRow = tableIndex;

        } else if (!e.getValueIsAdjusting() && selectedRows.length > 1) {
            // several rows: keep the edits of the row left, then clear the editor
            if (lastSelectedRow != -1)
                switchEditedRow(sorter.toModelIndex(lastSelectedRow), -1);
            // Reset so a later single selection counts as a change from no row, which loads
            // without saving again.
            lastSelectedRow = -1;
            editor.setContent(null, "", false, false);
        }
    }

    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == addButton) {
            // A cancelled dialog returns null and a blank name is ignored, so neither creates a
            // reference.
            String name = JOptionPane.showInputDialog(this,
                    "Please enter the new Study Reference name (e.g. Tips)", "");
            if (name != null && name.trim().length() > 0) {
                StudyReference ref = question.createNewStudyReference(name);
                int tableIndex = table.getSelectedRow();
                StudyReference currentrow = null;
                if (tableIndex != -1) {
                    // converting table position to data row index, to select it
                    // again later
                    currentrow = (StudyReference) rows.get(sorter
                            .toModelIndex(tableIndex));
                }

                // Set around the insertion so selection events fired while the table refreshes
                // cannot make switchEditedRow use indices of the replaced rows.
                updatingRows = true;
                question.addNewStudyReference(ref);
                updatingRows = false;
                int index = -1;
                if (currentrow != null) {
                    // The previously selected reference is found again by lookup, since rows may
                    // have been rebuilt and re-sorted by the insertion.
                    index = rows.indexOf(currentrow);
                }
                if (currentrow != null) {
                    // Saves the editor text into that reference and empties the editor, leaving no
                    // reference loaded.
                    switchEditedRow(index, -1);
                }
            }
        } else if (ev.getSource() == removeButton) {
            if (JOptionPane
                    .showConfirmDialog(this,
                            "Are you sure you want to remove this Study Reference?",
                            "Remove Study Reference", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Selected references are collected as objects first, because removal can change
                // rows and invalidate the selected indices.
                Set ids = getSelectedReferences();
                updatingRows = true;
                for (Iterator it = ids.iterator(); it.hasNext();) {
                    StudyReference ref = (StudyReference) it.next();
                    question.removeStudyReference(ref);
                }
                updatingRows = false;
            }
        }
    }

    /**
     * Saves data in editor buffer to the oldRow and switches the editor buffer
     * to the new row. On switch of rows, confirms save of changed existing
     * content.
     */
    private void switchEditedRow(int oldRow, int newRow) {
        // Skips both saving and loading while rows are rebuilt or the bank is modified, so a stale
        // index is never used.
        if (updatingRows == true)
            return;

        // oldRow and newRow are model indices into rows, with -1 meaning none.
        if (oldRow == -1) {
            if (newRow != -1) {
                // put up the new reference data to be edited
                StudyReference ref = (StudyReference) rows.get(newRow);
                String text = ref.getData() == null ? "" : new String(ref
                        .getData());
                editor.setContent(null, text, true, text.length() == 0);
            }
        } else {
            if (newRow != -1) {
                // Compares trimmed editor text with trimmed stored data; equal or both-empty texts
                // save nothing, so stored " Tips " and edited "Tips" count as unchanged.
                // Overwriting non-empty data needs Yes in the dialog, while filling empty data
                // saves at once.
                String modContent = editor.getContent();
                // save modified data, asking confirmation
                String modText;
                if (modContent == null) {
                    modText = "";
                } else {
                    modText = modContent.trim();
                }
                StudyReference ref = (StudyReference) rows.get(oldRow);
                // Data is stored as bytes from getBytes in the platform default charset and
                // decoded the same way, and the trimmed text is what gets saved.
                String oldContent = ref.getData() == null ? null : new String(ref.getData());
                String oldText;
                if (oldContent == null) {
                    oldText = "";
                } else {
                    oldText = oldContent.trim();
                }

                if ((modText.length() != 0 || oldText.length() != 0)
                        && !modText.equals(oldText)) {
                    // changed content
                    if (oldText.length() != 0) {
                        // existing content changed: ask confirmation
                        if (JOptionPane
                                .showConfirmDialog(
                                        this,
                                        "You have changed Study Reference for " + ref.getName()
                                                + ".\r\nDo you want to save?",
                                        "Study Reference Details",
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            // approved => save
                            ref.setData(modText.getBytes());
                            question.setChanged(true);
                        }
                    } else {
                        ref.setData(modText.getBytes());
                        question.setChanged(true);
                    }
                }

                // put up the new reference data to be edited
                StudyReference ref1 = (StudyReference) rows.get(newRow);
                String text = ref1.getData() == null ? "" : new String(ref1
                        .getData());
                editor.setContent(null, text, true, text.length() == 0);
            } else {
                // Same save check as above, after which the editor is emptied because no row
                // follows.
                String modContent = editor.getContent();
                // save modified data, asking confirmation
                String modText;
                if (modContent == null) {
                    modText = "";
                } else {
                    modText = modContent.trim();
                }
                StudyReference ref = (StudyReference) rows.get(oldRow);
                String oldContent = ref.getData() == null ? null : new String(ref.getData());
                String oldText;
                if (oldContent == null) {
                    oldText = "";
                } else {
                    oldText = oldContent.trim();
                }

                if ((modText.length() != 0 || oldText.length() != 0)
                        && !modText.equals(oldText)) {
                    // changed content
                    if (oldText.length() != 0) {
                        // existing content changed: ask confirmation
                        if (JOptionPane
                                .showConfirmDialog(
                                        this,
                                        "You have changed Study Reference for " + ref.getName()
                                                + ".\r\nDo you want to save?",
                                        "Study Reference Details",
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            // approved => save
                            ref.setData(modText.getBytes());
                            question.setChanged(true);
                        }
                    } else {
                        ref.setData(modText.getBytes());
                        question.setChanged(true);
                    }
                }

                editor.setContent(null, "", false, true);
            }
        }
    }

    public void update(Observable o, Object arg) {
        // Rebuilds rows from the collection's current map on every notification, and the name sort
        // fixes the model order that the sorter's indices refer to.
        referencesById = (HashMap) studyReferenceList.getItem();
        rows = new ArrayList(referencesById.values());
        Collections.sort(rows, nameComparator);
        // fireTableDataChanged can fire selection events; the flag makes switchEditedRow ignore
        // them so edits are not saved against rows just replaced.
        updatingRows = true; tableModel.fireTableDataChanged(); updatingRows = false;
    }

    /**
     * Adds each reference's row to the current selection without clearing it, converting its
     * position in rows to a view index through the sorter.
     */
    public void selectReferenceSet(Set refs) {
        if (refs == null) {
            return;
        }

        for (Iterator it = refs.iterator(); it.hasNext();) {
            StudyReference ref = (StudyReference) it.next();
            // retrieve data row index
            int idx = rows.indexOf(ref);
            // row index in the table view
            int idx1 = sorter.toViewIndex(idx);
            // select using the visible row index
            table.getSelectionModel().addSelectionInterval(idx1, idx1);
        }
    }

    /**
     * Array form of selectReferenceSet, with the same additive selection.
     */
    public void selectReferenceArray(StudyReference[] refs) {
        if (refs == null) {
            return;
        }

        for (int i = 0; i < refs.length; i++) {
            StudyReference ref = refs[i];
            // retrieve data row index
            int idx = rows.indexOf(ref);
            // row index in the table view
            int idx1 = sorter.toViewIndex(idx);
            // select using the visible row index
            table.getSelectionModel().addSelectionInterval(idx1, idx1);
        }
    }

    public Set getSelectedReferences() {
        // Each selected view row is mapped to its model row; the HashSet holds each reference once
        // and in no set order.
        Set refs = new HashSet(2);
        int[] selected = this.table.getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
            int row = selected[i];
            // get the data row corresponding to the currently sorted table row
            int modelrow = sorter.toModelIndex(row);
            StudyReference ref = (StudyReference) rows.get(modelrow);
            refs.add(ref);
        }

        return refs;
    }

    public static void main(String[] args) throws Exception {
        // Stand-alone check that shows the panel in a dialog and prints the selected references
        // when showDialog returns true.
        QuestionBank bank = new QuestionBank("asdf", true, null, 1, 26);

        JFrame frame = new JFrame();
        frame.setTitle("asdf");
        frame.setSize(400, 400);
        StudyReferencePanel panel = new StudyReferencePanel(bank);
        if (DialogUtil.showDialog(frame, panel, "StudyReference", null)) {
            Set referenceIds = panel.getSelectedReferences();
            System.out.println(referenceIds);
        }
        System.exit(0);
    }

    private class ReferenceTableModel extends BaseTableModel {
        String[] columnNames = {"ID", "Name"};

        public ReferenceTableModel() {
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Reports zero rows until the first update fills referencesById; afterwards its size
         * matches rows, which is built from the same map's values.
         */
        public int getRowCount() {
            if (referencesById == null)
                return 0;
            return referencesById.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int row, int column) {
            // row is a model index into rows, and the ID column shows the id as text.
            StudyReference ref = (StudyReference) rows.get(row);
            if (column == 0) {
                return "" + ref.getId();
            } else {
                return ref.getName();
            }
        }

        public boolean isCellEditable(int row, int column) {
            // Only Name is editable; ID cells are read-only.
            if (column == 1) {
                return true;
            } else {
                return false;
            }
        }

        public void setValueAt(Object aValue, int row, int column) {
            ((StudyReference) rows.get(row)).setName("" + aValue);
            // After renaming in place, observers of the collection are notified and the bank is
            // marked changed.
            studyReferenceList.notifyObservers();
            question.setChanged(true);
        }
    }

}

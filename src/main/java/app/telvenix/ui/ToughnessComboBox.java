/*
 * Lists a QuestionBank's toughness levels in a combo box headed by a "None" entry. setDocument
 * moves the observer registration to the given bank's level collection and calls update. On each
 * notification, update rebuilds every item from that collection's map. getSelectedItem reports
 * null unless a ToughnessLevel is selected, and the inner renderer draws levels by name and any
 * other entry as "None", so the head entry reads as no level.
 */
package app.telvenix.ui;

import app.ui.AuthorCollection;
import app.ui.DialogUtil;
import app.model.QuestionBank;
import app.model.ToughnessLevel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ToughnessComboBox extends JComboBox implements Observer {
    QuestionBank bank;
    AuthorCollection levels;
    ToughnessCellRenderer renderer;

    public ToughnessComboBox(QuestionBank bank) {
        // The bank must not be null, because setDocument calls getToughnessLevels on it at once.
        setDocument(bank);

        renderer = new ToughnessCellRenderer();
        setRenderer(renderer);

    }

    public Object getSelectedItem(){
        Object item = super.getSelectedItem();
        // Example: with the "None" String selected, super returns that String and callers get
        // null.
        if(item instanceof ToughnessLevel) return item;
        else return null;
    }

    //renders toughness levels by name, anything else as "None"
    private class ToughnessCellRenderer extends JLabel implements ListCellRenderer {
        public ToughnessCellRenderer() {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            if(value instanceof ToughnessLevel) {
                ToughnessLevel level = (ToughnessLevel) value;
                if(level!= null){
                    setText(level.getName());
                    setFont(list.getFont());
                }
            }
            else{
                // Reached for the "None" String and also for a null value, since instanceof is
                // false for null, so an empty selection also shows "None".
                setText("None");
                setFont(list.getFont());
            }

            return this;
        }
    }

    public void setDocument(QuestionBank bank){
        //remove observer from previous document
        if(this.bank != null){
            // Skipped on the first call, when bank is still null; bank and levels are always
            // assigned together below, so levels is set whenever bank is.
            levels.deleteObserver(this);
        }

        this.bank = bank;
        levels = bank.getToughnessLevels();
        levels.addObserver(this);

        //load the current levels
        update(levels, null);
    }

    public void update(Observable o, Object obj) {
        // Reads the levels field rather than the Observable argument, so it reflects whichever
        // collection setDocument registered last; the cast needs getItem to return a HashMap.
        HashMap items = (HashMap) levels.getItem();

        removeAllItems();
        addItem("None");
        // Levels follow HashMap iteration order, which is sorted neither by name nor by insertion.
        for(Iterator i = items.values().iterator(); i.hasNext();){
            addItem(i.next());
        }
    }

    /**
     * Manual check: a bank with one level named "Simple" gives a box showing "None" and "Simple",
     * and the button opens a ToughnessLevelEditor on the same bank in a dialog.
     */
    public static void main (String args []) throws Exception{
        QuestionBank bank = new QuestionBank("asdf", true, null, 1, 26);
        final ToughnessLevelEditor editor = new ToughnessLevelEditor(bank);
        final ToughnessLevel level = bank.createNewToughnessLevel("Simple");
        bank.addNewToughnessLevel(level);


        final JFrame frame = new javax.swing.JFrame();
        frame.setTitle("asdf");
        frame.setSize(400,400);
        final ToughnessComboBox box = new ToughnessComboBox(bank);
        frame.getContentPane().add(box, BorderLayout.NORTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JButton button = new JButton("asdf");
        frame.add(button, BorderLayout.SOUTH);
        button.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(DialogUtil.showDialog(frame, editor, "ToughnessLevels", null))
                    editor.getSelectedLevel();
            }
        });

        frame.setVisible(true);
    }
}

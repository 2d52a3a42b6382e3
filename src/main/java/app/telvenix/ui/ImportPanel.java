/*
 * Builds a Swing form for choosing how questions are imported: six mutually exclusive radio
 * buttons in a titled box, a scrollable section list backed by a list model, checkboxes for
 * related item kinds, and Import and Cancel buttons. The constructor creates each component
 * through ComponentFactory and then calls layoutComponents. That method stacks the components in
 * one GridBagLayout column, rows 0 to 7, and joins the radio buttons into one group. The panel
 * registers no listeners itself; the components are package-private fields, so code in the same
 * package can read the user's choices from them and fill sectionModel.
 */
package app.telvenix.ui;

import app.ui.ComponentFactory;
import app.ui.DialogUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class ImportPanel extends JPanel {
    JCheckBox questionsBox, sectionsBox, toughnessBox, urlsBox, studyRefsBox,
    imagesBox;
    /**
     * These become mutually exclusive only once layoutComponents adds them all to one ButtonGroup;
     * before that, several could be selected together.
     */
    JRadioButton overwriteAllRadio, newIdAllRadio, newIdIfExistsRadio,
    importNewOnlyRadio, overwriteExistingRadio, noImportRadio;

    JList sectionList;    
    JButton importButton, cancelButton;

    /**
     * Backs sectionList, so elements added to or removed from this model show up in the list
     * without further calls.
     */
    DefaultListModel sectionModel;

    public ImportPanel(){
        questionsBox = ComponentFactory.createCheckBox("Import Questions");
        sectionsBox = ComponentFactory.createCheckBox("Import Sections");
        toughnessBox = ComponentFactory.createCheckBox("Import Toughness Levels");
        urlsBox = ComponentFactory.createCheckBox("Import URLs");
        studyRefsBox = ComponentFactory.createCheckBox("Import Study Refs");
        imagesBox = ComponentFactory.createCheckBox("Import Images");

        overwriteAllRadio = ComponentFactory.createRadioButton("Import all questions and overwrite questions having same Question IDs");
        newIdAllRadio = ComponentFactory.createRadioButton("Import all questions and generate a new Question ID for each question");
        newIdIfExistsRadio = ComponentFactory.createRadioButton("Import all questions and generate a new Question ID only if the Question ID already exists");
        importNewOnlyRadio = ComponentFactory.createRadioButton("Import only those questions where Question IDs do not already exist");
        overwriteExistingRadio = ComponentFactory.createRadioButton("Import and overwrite only those questions where Question IDs already exist");
        noImportRadio = ComponentFactory.createRadioButton("Do not import questions");

        sectionModel = new DefaultListModel();
        sectionList = ComponentFactory.createList();
        // The list shows this model's contents, replacing whatever model createList gave it.
        sectionList.setModel(sectionModel);

        importButton = ComponentFactory.createButton("Import");
        cancelButton = ComponentFactory.createButton("Cancel");

        // Must run after every field above is assigned, since it adds these components to the
        // panel and to the button group.
        layoutComponents();
    }

    private void layoutComponents(){
        this.setLayout(new GridBagLayout());

        JPanel radioPanel = new JPanel();
        // Zero rows with one column lets the grid grow by one equal-height row per radio button,
        // in the order they are added.
        radioPanel.setLayout(new GridLayout(0, 1));

        radioPanel.add(noImportRadio);
        radioPanel.add(overwriteAllRadio);
        radioPanel.add(newIdAllRadio);
        radioPanel.add(newIdIfExistsRadio);
        radioPanel.add(importNewOnlyRadio);
        radioPanel.add(overwriteExistingRadio);

        // The starting choice is to import no questions.
        noImportRadio.setSelected(true);

        radioPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Color.black), "Questions"
        ));

        //add the question panel to this panel
        this.add(radioPanel, ComponentFactory.createConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL));

        //setup section list
        JScrollPane listPane = ComponentFactory.createScrollPane(sectionList);
        listPane.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Color.black),
            "Select sections to import questions from")
        );
        
        // The list pane is the only component added with BOTH fill, so it stretches in both
        // directions while the rows above and below fill only across.
        this.add(listPane, ComponentFactory.createConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH));

        //add checkboxes
        GridBagConstraints con = ComponentFactory.createConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        this.add(sectionsBox, con);

        con = ComponentFactory.createConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        this.add(toughnessBox, con);

        con = ComponentFactory.createConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        this.add(urlsBox, con);

        con = ComponentFactory.createConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        this.add(studyRefsBox, con);

        con = ComponentFactory.createConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        this.add(imagesBox, con);

        //add the import and cancel buttons
        JPanel buttonPanel = new JPanel();
        // A plain JPanel uses FlowLayout, so the two buttons sit side by side, centered, in row 7.
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);

        con = ComponentFactory.createConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);

        this.add(buttonPanel, con);

        //create a radio group
        ButtonGroup group = new ButtonGroup();
        // The group stays in effect after this method returns because each button's model keeps a
        // reference to it.
        group.add(overwriteAllRadio);
        group.add(newIdAllRadio);
        group.add(newIdIfExistsRadio);
        group.add(importNewOnlyRadio);
        group.add(overwriteExistingRadio);
        group.add(noImportRadio);
    }

    /**
     * Manual check that builds the panel, shows an empty frame, and passes both to
     * DialogUtil.showDialog.
     */
    public static void main (String [] args) throws Exception{
        ImportPanel panel = new ImportPanel();

        JFrame frame = new JFrame();
        frame.setTitle("asdf asdf");
        frame.setSize(400,400);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        DialogUtil.showDialog(frame, panel, "Selector", null, frame);
        System.out.println();
    }
}

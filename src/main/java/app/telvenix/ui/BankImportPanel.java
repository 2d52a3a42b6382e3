/*
 * Builds a Swing panel that copies questions, images, URLs and study references from a source
 * question bank into a target bank, after the user maps each source section and toughness level to
 * one in the target. The constructor calls buildLayout, which reads the source bank's maps and
 * builds one combo box per source section and toughness level; itemStateChanged records choices as
 * they change. Pressing the load button starts loadQuestions on a new thread. That method imports
 * images, URLs and study references first, so their old-to-new id maps exist before the questions
 * are copied and their references remapped. After a load the same button reads DONE and closes the
 * window.
 */
package app.telvenix.ui;

import app.ui.BaseDialog;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;

public class BankImportPanel extends BasePanel implements ItemListener, ActionListener {

    /**
     * Fixed by the constructor; sourceBank is only read, while targetBank receives every new
     * image, URL, study reference and question.
     */
    app.model.QuestionBank targetBank, sourceBank;
    JButton addSectionButton = ComponentFactory.createButton("Add New Section");
    JButton addToughnessButton = ComponentFactory.createButton("Add New Toughness Level");
    JButton loadButton = ComponentFactory.createButton("Load Now");
    JTextField reservedField1 = ComponentFactory.createTextField();
    JTextField reservedField2 = ComponentFactory.createTextField();
    JTextField reservedField3 = ComponentFactory.createTextField();
    /**
     * The three option boxes are read only inside loadQuestions, so changing them before pressing
     * load is what counts.
     */
    JCheckBox keepQidsBox = ComponentFactory.createCheckBox("Keep Source QIDs");
    JCheckBox overwriteQuestionsBox = ComponentFactory.createCheckBox("Overwrite Target Questions");
    JCheckBox copyTimestampsBox = ComponentFactory.createCheckBox("Copy Timestamps");
    /**
     * Added above the message area but never updated after construction.
     */
    JLabel loadStatusLabel = new JLabel("Load Status...");
    /**
     * Progress log for loadQuestions, rebuilt by appending to its whole text and moving the caret
     * to the end so the newest line stays in view.
     */
    JTextArea messageArea = ComponentFactory.createTextArea();
    JScrollPane messageScroll = ComponentFactory.createScrollPane(messageArea);
    // combo box -> source section / toughness level it maps
    HashMap sectionComboOwners = new HashMap();
    HashMap toughnessComboOwners = new HashMap();
    // source section / toughness level -> selected target one
    HashMap sectionMapping = new HashMap();
    HashMap toughnessMapping = new HashMap();
    /**
     * Reused while building each panel, so after construction it holds only the last section combo
     * created; per-combo state lives in sectionComboOwners.
     */
    JComboBox sectionCombo = null;
    /**
     * Keys are source section names, plus the literal key "default" for questions that have no
     * section; values are the Ignore check boxes.
     */
    HashMap sectionCheckBoxes = new HashMap();
    /**
     * A fresh Section used only as an identity key: it owns the default combo and is put into the
     * section list of any question that has no section.
     */
    app.model.Section defaultSection = new app.model.Section();
    /**
     * Same role as defaultSection for toughness: it keys the mapping used when a question's
     * toughness is not found among the source levels.
     */
    app.model.ToughnessLevel defaultToughness = new app.model.ToughnessLevel();
    JComboBox toughnessCombo = null;
    /**
     * Source bank maps, assigned at the start of buildLayout; both panel builders and
     * loadQuestions depend on them being set.
     */
    HashMap questions = null;
    HashMap images = null;
    HashMap urls = null;
    HashMap studyRefs = null;
    HashMap toughnessLevels = null;
    HashMap sections = null;
    JButton helpButton = new JButton("Help");
    // source id -> target id
    HashMap imageIdMap = new HashMap();
    HashMap urlIdMap = new HashMap();
    HashMap studyRefIdMap = new HashMap();
    SectionEditor sectionsFrame = null;
    ToughnessLevelEditor toughnessFrame = null;
    /**
     * Guards loadQuestions against a second concurrent run; it is read and written only inside
     * that synchronized method.
     */
    private boolean isLoading = false;
    private HelpFrame helpFrame;
    /**
     * HTML shown by HelpFrame in an editor pane set to text/html.
     */
    private String helpText = "Please note the following points before proceeding with import feature:<br><br>"
        + "<ul>"
        + "  <li>Source Bank means Bank being imported. Target Bank means"
        + "Bank to which source bank is being imported. This means the bank from"
        + "which you are running the import command.</li>"
        + "  <li>Only Questions, Images, URLs, and Study References are"
        + "imported.&nbsp;</li>"
        + "  <li>Sections and Toughness Levels are not imported.</li>"
        + "  <li>Sections and Toughness Levels contained in the source bank"
        + "must be mapped to the Sections and Toughness Levels contained in the"
        + "target bank. "
        + "</li>"
        + "  <li>Images, URLs, and Study References having the same name as"
        + "the ones in target bank are not imported. The imported questions that"
        + "refer to such Images and URLs are made to refer to the Images and URLs"
        + "that have the same name is the pre-exit in target bank.</li>"
        + "  <li>If the \"Keep Source QIDs\" options is checked, the qids of"
        + "the source bank are not changed and the same qids are used in the"
        + "target question bank for those questions. If it is unchecked, the"
        + "source questions are imported in the target bank but new QIDs are"
        + "generated for them.</li>"
        + "  <li>If the \"Overwrite Target Questions\" is checked, the"
        + "questions in the target bank that have the same QID as the questions in"
        + "the source bank are overwritten. If unchecked, such questions are"
        + "ignored. i.e. they are not imported. <br>"
        + "This option makes sense only if \"Keep Source QIDs\" option is checked"
        + "because otherwise all the source questions are loaded in the target"
        + "bank with new QIDs.</li>"
        + "</ul>";

    @Override
    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The bank fields must be assigned before buildLayout, because buildLayout reads both banks to
     * build the mapping rows.
     */
    public BankImportPanel(app.model.QuestionBank targetBank, app.model.QuestionBank sourceBank) {
        messageArea.setRows(10);
        messageArea.setColumns(60);
        loadButton.setToolTipText("Starts Loading the questions");
        this.targetBank = targetBank;
        this.sourceBank = sourceBank;

        addSectionButton.addActionListener(this);
        addToughnessButton.addActionListener(this);
        buildLayout();

        loadButton.addActionListener(this);
        keepQidsBox.setBackground(getBackground());
        overwriteQuestionsBox.setBackground(getBackground());
        helpButton.addActionListener(this);
    }

    /**
     * Builds the section mapping grid: column 0 holds an Ignore check box, column 1 the source
     * section name and column 2 a combo of target sections sorted by name. Row 1 is the default
     * row for questions that have no section, and source sections fill rows 2 onward. It requires
     * sections to be set already, and it registers each combo in sectionComboOwners so later code
     * can find which source section the combo maps.
     */
    private JPanel buildSectionsPanel() {
        sectionCheckBoxes.clear();
        HashMap sectionsMap = (HashMap) targetBank.getSections().getItem();
        // Ordering by name means target sections that share a name compare as equal, so the
        // TreeSet keeps only one of them in the combo list.
        TreeSet tree = new TreeSet(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((app.model.Section) o1).getName().compareTo(((app.model.Section) o2).getName());
            }
        });
        tree.addAll(sectionsMap.values());
        app.model.Section[] sectionsList = (app.model.Section[]) tree.toArray(new app.model.Section[]{});
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>Ignore Section</b></html>"), gbc);

        gbc = ComponentFactory.createConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>New Sections Found</b></html>"), gbc);

        gbc = ComponentFactory.createConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>Existing Sections</b></html>"), gbc);

        //default section
        JCheckBox checkBox = ComponentFactory.createCheckBox("");
        // The literal key "default" lets loadQuestions find this box for questions whose section
        // list is empty or null.
        sectionCheckBoxes.put("default", checkBox);
        gbc = ComponentFactory.createConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(checkBox, gbc);
        gbc = ComponentFactory.createConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("Default Section"), gbc);

        // No preselection here, so the default row starts on the first target section in name
        // order.
        sectionCombo = ComponentFactory.createComboBox(sectionsList);
        gbc = ComponentFactory.createConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(sectionCombo, gbc);
        sectionComboOwners.put(sectionCombo, defaultSection);
        sectionCombo.addItemListener(this);

        int row = 2;
        Collection coll = sections.values();
        for (Iterator itr = coll.iterator(); itr.hasNext(); row++) {
            app.model.Section section = (app.model.Section) itr.next();
            checkBox = ComponentFactory.createCheckBox("");
            // Keyed by name, so loadQuestions looks up the Ignore box through the name of a
            // question's first section.
            sectionCheckBoxes.put(section.getName(), checkBox);
            gbc = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(checkBox, gbc);
            gbc = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel(section.getName()), gbc);

            gbc = ComponentFactory.createConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            sectionCombo = ComponentFactory.createComboBox(sectionsList);
            panel.add(sectionCombo, gbc);
            // preselect the target section with the same name, if any
            int selectedIndex = 0;
            for (int i = 0; i < sectionsList.length; i++) {
                if (sectionsList[i].getName().equalsIgnoreCase(section.getName())) {
                    selectedIndex = i;
                    break;
                }
            }
            // The index is set before the listener is attached, so this initial choice fires no
            // item event; loadQuestions reads every combo again before loading, so the initial
            // choice is still used. For example, a source "Algebra" facing target sections
            // [Algebra, Geometry] starts at index 0; a source "Physics" has no match and also
            // starts at 0.
            sectionCombo.setSelectedIndex(selectedIndex);
            sectionComboOwners.put(sectionCombo, section);
            sectionCombo.addItemListener(this);
        }
        // The loop ends with row at 2 plus the number of source sections, so the add button sits
        // just below the last mapping row.
        gbc = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(addSectionButton, gbc);
        return panel;
    }

    /**
     * Builds the toughness mapping grid the same way as the section grid, but without Ignore boxes
     * and without preselecting by name. Each combo therefore starts on the first target level in
     * name order until the user changes it. Row 1 maps defaultToughness, which loadQuestions uses
     * when a question's toughness is not among the source levels.
     */
    private JPanel buildToughnessPanel() {
        HashMap tMap = (HashMap) targetBank.getToughnessLevels().getItem();
        TreeSet tree = new TreeSet(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((app.model.ToughnessLevel) o1).getName().compareTo(((app.model.ToughnessLevel) o2).getName());
            }
        });
        tree.addAll(tMap.values());
        app.model.ToughnessLevel[] tlList = (app.model.ToughnessLevel[]) tree.toArray(new app.model.ToughnessLevel[]{});
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = ComponentFactory.createConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>New Toughness Levels</b></html>"), gbc);

        gbc = ComponentFactory.createConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>Existing Toughness Level</b></html>"), gbc);

        //default toughness
        gbc = ComponentFactory.createConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("Default Toughness"), gbc);

        gbc = ComponentFactory.createConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        toughnessCombo = ComponentFactory.createComboBox(tlList);
        panel.add(toughnessCombo, gbc);
        toughnessComboOwners.put(toughnessCombo, defaultToughness);
        toughnessCombo.addItemListener(this);

        int row = 2;
        Collection coll = toughnessLevels.values();
        for (Iterator itr = coll.iterator(); itr.hasNext(); row++) {
            app.model.ToughnessLevel toughness = (app.model.ToughnessLevel) itr.next();
            gbc = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel(toughness.getName()), gbc);

            gbc = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            toughnessCombo = ComponentFactory.createComboBox(tlList);
            panel.add(toughnessCombo, gbc);
            toughnessComboOwners.put(toughnessCombo, toughness);
            toughnessCombo.addItemListener(this);

        }
        gbc = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(addToughnessButton, gbc);

        return panel;
    }

    private void buildLayout() {
        // All six source maps are captured before any panel is built, since the count label and
        // both mapping grids read them.
        questions = (HashMap) sourceBank.getQuestions().getItem();
        images = (HashMap) sourceBank.getImgs().getItem();
        urls = (HashMap) sourceBank.getUrls().getItem();
        studyRefs = (HashMap) sourceBank.getStudyrefs().getItem();
        toughnessLevels = (HashMap) sourceBank.getToughnessLevels().getItem();
        sections = (HashMap) sourceBank.getSections().getItem();

        setBackground(Color.white);
        keepQidsBox.setToolTipText("QIDs from the bank being imported will be used. \r\n"
            + "New QIDs will not be generated.");

        overwriteQuestionsBox.setToolTipText("Questions with the same QIDs will be "
            + "overwritten with the questions from the bank being imported.");

        copyTimestampsBox.setToolTipText("If selected, Creation and Last Updated Timestamps"
            + " will be copied otherwise current timestamp will be used.");

        JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setLayout(new GridBagLayout());
        int row = 0;
        // row++ gives each following add call its own grid row in order: help, counts, sections,
        // toughness, options, load button, log.
        GridBagConstraints gbc = ComponentFactory.createConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.CENTER;
        add(helpButton, gbc);

        gbc = ComponentFactory.createConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel("<html><b>" + questions.size() + " Question(s) Found.<br>"
            + images.size() + " Image(s) found.<br>"
            + urls.size() + " URL(s) found.<br>"
            + studyRefs.size() + " Study Refs(s) found.<br>"
            + "Following Sections were found in the loaded questions. Please map them to actual Sections contained in the Question Bank.</b></html>"), gbc);

        gbc = ComponentFactory.createConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        JPanel sectionsPanel = buildSectionsPanel();
        sectionsPanel.setBorder(BorderFactory.createLineBorder(Color.blue));
        add(sectionsPanel, gbc);

        gbc = ComponentFactory.createConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel("<html><b>Following Toughness Levels were found in the loaded questions. Please map them to actual Toughness Levels contained in the Question Bank.</b></html>"), gbc);

        gbc = ComponentFactory.createConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.WEST;
        JPanel toughnessPanel = buildToughnessPanel();
        toughnessPanel.setBorder(BorderFactory.createLineBorder(Color.blue));
        add(toughnessPanel, gbc);

        Box hbox = Box.createHorizontalBox();
        hbox.add(keepQidsBox);
        hbox.add(overwriteQuestionsBox);
        hbox.add(copyTimestampsBox);
        gbc = ComponentFactory.createConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        add(hbox, gbc);

        gbc = ComponentFactory.createConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.CENTER;
        add(loadButton, gbc);

        Box vbox = Box.createVerticalBox();
        vbox.add(loadStatusLabel);
        vbox.add(messageScroll);
        vbox.setBorder(BorderFactory.createLineBorder(Color.blue));
        // Only the log box has a vertical weight, so it takes any extra height when the window
        // grows.
        gbc = ComponentFactory.createConstraints(0, row++, 2, 1, 0.0, 1.0, GridBagConstraints.BOTH);
        gbc.anchor = GridBagConstraints.CENTER;
        add(vbox, gbc);
    }

    /**
     * Fills imageIdMap from source image id to target image id. Target images are indexed by name
     * first; a source image whose name already exists is not copied and is mapped to the existing
     * target id, and any other image is created in the target and mapped to its new id. For
     * example, if the source has id 4 named "map.png" and the target already has "map.png" as id
     * 9, the map gets 4 -> 9. A dialog listing the skipped names is shown only when at least one
     * name matched.
     */
    private void importImages() {
        if (images == null || images.size() == 0) {
            return;
        }
        HashMap targetImagesMap = (HashMap) targetBank.getImgs().getItem();
        HashMap allImagesMap = new HashMap();
        for (Iterator itr = targetImagesMap.values().iterator(); itr.hasNext();) {
            app.model.Image image = (app.model.Image) itr.next();
            // If two target images share a name, the later one in iteration order overwrites the
            // earlier one, so only one id per name is kept.
            allImagesMap.put(image.getName(), image.getId());
        }
        boolean printMessages = false;
        StringBuilder sb = new StringBuilder();
        for (Iterator itr = images.values().iterator(); itr.hasNext();) {
            app.model.Image sourceImg = (app.model.Image) itr.next();
            if (allImagesMap.containsKey(sourceImg.getName())) {
                printMessages = true;
                sb.append("Image with name " + sourceImg.getName() + " ID: " + allImagesMap.get(sourceImg.getName()) + " already exists. Not imported.\r\n");
                imageIdMap.put(sourceImg.getId(), allImagesMap.get(sourceImg.getName()));
                continue;
            }

            // Only the name and data are carried over; the target bank chooses the new id.
            app.model.Image img = targetBank.createNewImg(sourceImg.getName());
            img.setData(sourceImg.getData());
            targetBank.addNewImage(img);
            imageIdMap.put(sourceImg.getId(), img.getId());
        }
        if (printMessages) {
            JTextComponent text = new JTextPane();
            text.setEditable(false);
            text.setText(sb.toString());
            text.setPreferredSize(new Dimension(400, 300));
            DialogUtil.showDialog(this, text, "Import Messages", this);
        }
    }

    /**
     * Same name-matching rule as importImages, applied to URLs, filling urlIdMap; a matched source
     * URL reuses the target id and its address is not copied.
     */
    private void importUrls() {
        if (urls == null || urls.size() == 0) {
            return;
        }
        HashMap targetUrlsMap = (HashMap) targetBank.getUrls().getItem();
        HashMap allUrlsMap = new HashMap();
        for (Iterator itr = targetUrlsMap.values().iterator(); itr.hasNext();) {
            app.model.Url url = (app.model.Url) itr.next();
            allUrlsMap.put(url.getName(), url.getId());
        }
        boolean printMessages = false;
        StringBuilder sb = new StringBuilder();
        for (Iterator itr = urls.values().iterator(); itr.hasNext();) {
            app.model.Url sourceUrl = (app.model.Url) itr.next();
            if (allUrlsMap.containsKey(sourceUrl.getName())) {
                printMessages = true;
                sb.append("URL with name " + sourceUrl.getName() + " ID: " + allUrlsMap.get(sourceUrl.getName()) + " already exists. Not imported.\r\n");
                urlIdMap.put(sourceUrl.getId(), allUrlsMap.get(sourceUrl.getName()));
                continue;
            }

            app.model.Url url = targetBank.createNewURL(sourceUrl.getName());
            url.setUrl(sourceUrl.getUrl());
            targetBank.addNewURL(url);
            urlIdMap.put(sourceUrl.getId(), url.getId());
        }
        if (printMessages) {
            JTextComponent text = new JTextPane();
            text.setEditable(false);
            text.setText(sb.toString());
            text.setPreferredSize(new Dimension(400, 300));
            DialogUtil.showDialog(this, text, "Import Messages", this);
        }
    }

    /**
     * Same name-matching rule as importImages, applied to study references, filling studyRefIdMap.
     */
    private void importStudyRefs() {
        if (studyRefs == null || studyRefs.size() == 0) {
            return;
        }
        HashMap targetStudyRefsMap = (HashMap) targetBank.getStudyrefs().getItem();
        HashMap allStudyRefsMap = new HashMap();
        for (Iterator itr = targetStudyRefsMap.values().iterator(); itr.hasNext();) {
            app.model.StudyReference studyRef = (app.model.StudyReference) itr.next();
            allStudyRefsMap.put(studyRef.getName(), studyRef.getId());
        }
        boolean printMessages = false;
        StringBuilder sb = new StringBuilder();
        for (Iterator itr = studyRefs.values().iterator(); itr.hasNext();) {
            app.model.StudyReference sourceStudyRef = (app.model.StudyReference) itr.next();
            if (allStudyRefsMap.containsKey(sourceStudyRef.getName())) {
                printMessages = true;
                sb.append("Study Reference with name " + sourceStudyRef.getName() + " ID: " + allStudyRefsMap.get(sourceStudyRef.getName()) + " already exists. Not imported.\r\n");
                studyRefIdMap.put(sourceStudyRef.getId(), allStudyRefsMap.get(sourceStudyRef.getName()));
                continue;
            }

            app.model.StudyReference studyRef = targetBank.createNewStudyReference(sourceStudyRef.getName());
            studyRef.setData(sourceStudyRef.getData());
            targetBank.addNewStudyReference(studyRef);
            studyRefIdMap.put(sourceStudyRef.getId(), studyRef.getId());
        }
        if (printMessages) {
            JTextComponent text = new JTextPane();
            text.setEditable(false);
            text.setText(sb.toString());
            text.setPreferredSize(new Dimension(400, 300));
            DialogUtil.showDialog(this, text, "Import Messages", this);
        }
    }

    /**
     * Runs the whole import on the caller's thread, which is the one started by actionPerformed.
     * Attachments are imported first because the question loop reads imageIdMap and urlIdMap. Next
     * every combo's current choice is copied into the mapping maps, then each source question is
     * filtered by the Ignore box of its first section and by the QID options, copied into the
     * target, and relinked to the mapped section, toughness, images and URLs. Failures of a single
     * question are counted and logged; the method runs once per panel, since afterwards the button
     * closes the window.
     */
    public synchronized void loadQuestions() {
        // synchronized together with this flag means a second call made during or after a load
        // returns at once instead of importing twice.
        if (isLoading) {
            return;
        }
        isLoading = true;
        loadButton.setEnabled(false);
        try {
            //first load all images
            importImages();

            //load all urls
            importUrls();
            //load all studyrefs
            importStudyRefs();

            //now load the questions
            messageArea.setText("");
            // Snapshots every combo rather than relying on itemStateChanged, because preselected
            // and untouched combos never fired an event.
            for (Iterator itr = sectionComboOwners.keySet().iterator(); itr.hasNext();) {
                JComboBox combo = (JComboBox) itr.next();
                app.model.Section section = (app.model.Section) sectionComboOwners.get(combo);
                sectionMapping.put(section, (app.model.Section) combo.getSelectedItem());
            }
            for (Iterator itr = toughnessComboOwners.keySet().iterator(); itr.hasNext();) {
                JComboBox combo = (JComboBox) itr.next();
                app.model.ToughnessLevel toughness = (app.model.ToughnessLevel) toughnessComboOwners.get(combo);
                toughnessMapping.put(toughness, (app.model.ToughnessLevel) combo.getSelectedItem());
            }
            int count = 0;
            int loadedQuestions = 0;
            int unableToLoad = 0;
            StringBuilder sb = new StringBuilder();
            for (Iterator itr = questions.values().iterator(); itr.hasNext();) {
                app.model.Question question = (app.model.Question) itr.next();
                ArrayList sections = sourceBank.getSectionsForQuestion(question);
                boolean ignored = false;
                // A question with no sections is given defaultSection, so the later lookups in
                // sectionMapping use the default row's combo.
                if (sections == null || sections.size() == 0) {
                    ignored = ((Boolean) ((JCheckBox) sectionCheckBoxes.get("default")).isSelected()).booleanValue();
                    if (sections == null) {
                        sections = new ArrayList();
                    }
                    sections.add(defaultSection);
                } else {
                    // Only the first section of a question decides whether it is ignored and which
                    // target section it gets; any further source sections are dropped.
                    app.model.Section sec = (app.model.Section) sections.get(0);
                    ignored = ((Boolean) ((JCheckBox) sectionCheckBoxes.get(sec.getName())).isSelected()).booleanValue();
                }
                app.model.Section section = (app.model.Section) sections.get(0);
                if (ignored) {
                    // Ignored-by-section messages are collected here and written after the loop,
                    // while QID skip messages go straight to the log.
                    sb.append("Ignoring " + question.getQid() + " because its section " + section.getName() + " is set to Ignore.\r\n");
                    continue;
                }
                app.model.Question q = null;
                try {
                    // Three cases: the QID is kept and exists (overwrite the existing target
                    // object, or skip when Overwrite is off); the QID is kept and is new (create a
                    // question under that QID); or QIDs are not kept (the target bank makes a
                    // fresh question). The Overwrite box matters only in the first case.
                    if (keepQidsBox.isSelected()) {
                        if (targetBank.doesQIDExist(question.getQid())) {
                            if (!overwriteQuestionsBox.isSelected()) {
                                messageArea.setText(messageArea.getText() + "\r\nIgnoring " + question.getQid() + " because it already exits and Overwrite checkbox is not selected. ");
                                continue;
                            }
                            HashMap map = (HashMap) targetBank.getQuestions().getItem();
                            q = (app.model.Question) map.get(question.getQid());
                            // The existing target question object is updated in place, so no
                            // addNewQuestion call is needed in this case.
                            q.copyFrom(question);
                            // Timestamps are set after copyFrom, so the source values are what
                            // remain when the box is ticked.
                            if (copyTimestampsBox.isSelected()) {
                                q.setCreationtimestamp(question.getCreationtimestamp());
                                q.setLutimestamp(question.getLutimestamp());
                            }
                        } else {
                            q = new app.model.Question();
                            q.setQid(question.getQid());
                            targetBank.addNewQuestion(q);
                            q.copyFrom(question);
                            if (copyTimestampsBox.isSelected()) {
                                q.setCreationtimestamp(question.getCreationtimestamp());
                                q.setLutimestamp(question.getLutimestamp());
                            }
                        }
                    } else {
                        q = targetBank.createNewQuestion();
                        q.copyFrom(question);
                        if (copyTimestampsBox.isSelected()) {
                            q.setCreationtimestamp(question.getCreationtimestamp());
                            q.setLutimestamp(question.getLutimestamp());
                        }
                        targetBank.addNewQuestion(q);
                    }
                    // Each question ends up with exactly one target section, the one chosen in the
                    // combo owned by its first source section.
                    app.model.Section sec = (app.model.Section) sectionMapping.get(section);
                    ArrayList list = new ArrayList();
                    list.add(sec);
                    targetBank.updateSectionsForQuestion(q, list);
                    // The source level is looked up by the question's toughness value; if there is
                    // no match, the default row's choice is used. For example, a question whose
                    // toughness is not a key of the source map gets whatever target level the
                    // Default Toughness combo shows.
                    app.model.ToughnessLevel toughness = (app.model.ToughnessLevel) toughnessLevels.get(question.getToughness());
                    if (toughness == null) {
                        toughness = (app.model.ToughnessLevel) toughnessMapping.get(defaultToughness);
                    } else {
                        toughness = (app.model.ToughnessLevel) toughnessMapping.get(toughness);
                    }
                    q.setToughness(toughness.getId());
                    // remap image and url ids to the ids used in the target bank
                    int[] oldImages = question.getImgs();
                    if (oldImages != null && oldImages.length > 0) {
                        int[] newImages = new int[oldImages.length];
                        for (int i = 0; i < oldImages.length; i++) {
                            // For example, a source question with images [4, 7] where importImages
                            // recorded 4 -> 9 and 7 -> 12 ends up with [9, 12]; an id with no
                            // entry makes the unboxing throw, and the catch below counts that
                            // question as not loaded.
                            newImages[i] = ((Integer) imageIdMap.get(oldImages[i])).intValue();
                        }
                        q.setImgs(newImages);
                    }
                    int[] oldUrls = question.getUrls();
                    if (oldUrls != null && oldUrls.length > 0) {
                        int[] newUrls = new int[oldUrls.length];
                        for (int i = 0; i < oldUrls.length; i++) {
                            newUrls[i] = ((Integer) urlIdMap.get(oldUrls[i])).intValue();
                        }
                        q.setUrls(newUrls);
                    }
                    // Every imported question, including an overwritten one, is credited to the
                    // target bank's logged-in user.
                    q.setAuthorid(targetBank.loggedinuser.getId());
                    // count is shared by loaded and failed questions, so the log lines are
                    // numbered in processing order starting at 0.
                    messageArea.setText(messageArea.getText() + "\r\n" + (count++) + " Loaded Question: " + question.getProblemstatement());
                    messageArea.setCaretPosition(messageArea.getText().length());
                    loadedQuestions++;
                } catch (Exception excp) {
                    excp.printStackTrace();
                    unableToLoad++;
                    messageArea.setText(messageArea.getText() + "\r\n" + (count++) + " Exception in Loading : " + question.getProblemstatement());
                    messageArea.setCaretPosition(messageArea.getText().length());
                }
                messageArea.invalidate();
            }
            // The summary counts only loaded and failed questions; questions skipped for their
            // section or their QID appear in the log but in neither total.
            messageArea.setText(messageArea.getText() + "\r\n" + sb);
            messageArea.setText(messageArea.getText() + "\r\n---------------------------------\r\n"
                + loadedQuestions + " Questions Loaded.\r\nUnable to load "
                + unableToLoad + " Questions.");
            messageArea.setCaretPosition(messageArea.getText().length());
            messageArea.invalidate();
        } catch (Exception excp) {
            excp.printStackTrace();
            messageArea.setText(messageArea.getText() + "\r\nException in Loading : " + excp);
        } finally {
            // Runs on success and on failure alike, so the button always turns into DONE and the
            // next click closes the window rather than loading again.
            isLoading = false;
            loadButton.setText("DONE");
            loadButton.setToolTipText("Closes this window");
            loadButton.setEnabled(true);
        }
    }

    /**
     * Dispatches on the event source: the load button either starts a load or closes the window,
     * the two add buttons open the target bank's editors, and the help button shows the cached
     * help dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == loadButton) {
            // The button text is the only state that tells a finished load apart from a fresh
            // panel.
            if ("DONE".equals(loadButton.getText())) {
                DialogUtil.getWindow(this).dispose();
            } else {
                // Disabled here, on the event thread, so a second click cannot start another load.
                loadButton.setEnabled(false);
                // The load runs off the event thread so that the click handler returns at once.
                new Thread() {
                    @Override
                    public void run() {
                        loadQuestions();
                    }
                }.start();
            }
        } else if (e.getSource() == addSectionButton) {
            // The editor is created once per panel and reused on later clicks.
            if (sectionsFrame == null) {
                sectionsFrame = new SectionEditor(targetBank);
            }
            DialogUtil.showDialog(this, sectionsFrame, "Exam Sections", null);
            // The mapping grids are built only once, in the constructor, so sections added in the
            // editor do not show up in this panel's combos.
            JOptionPane.showMessageDialog(this, "Please start over the load process to see the updated Sections", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
        } else if (e.getSource() == addToughnessButton) {
            if (toughnessFrame == null) {
                toughnessFrame = new ToughnessLevelEditor(targetBank);
            }
            DialogUtil.showDialog(this, toughnessFrame, "Toughness Levels", null);
            JOptionPane.showMessageDialog(this, "Please start over the load process to see the updated Toughness Levels", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
        } else if (e.getSource() == helpButton) {
            if (helpFrame == null) {
                // Created lazily with the main window as its owner and kept, so later clicks show
                // the same dialog.
                helpFrame = new HelpFrame(MainWindow.instance);
            }
            helpFrame.setVisible(true);
        }
    }

    /**
     * Keeps the mapping maps up to date as combos change, looking each combo up in
     * sectionComboOwners and then in toughnessComboOwners. A selection change fires both a
     * DESELECTED and a SELECTED event; both read getSelectedItem, so both write the same current
     * choice. A source that is in neither map changes nothing.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        app.model.Section section = (app.model.Section) sectionComboOwners.get(source);
        if (section != null) {
            sectionMapping.put(section, (app.model.Section) ((JComboBox) source).getSelectedItem());
        } else {
            app.model.ToughnessLevel tl = (app.model.ToughnessLevel) toughnessComboOwners.get(source);
            if (tl != null) {
                toughnessMapping.put(tl, (app.model.ToughnessLevel) ((JComboBox) source).getSelectedItem());
                return;
            }
        }
    }

    /**
     * Read-only help dialog that shows helpText in a scrollable HTML pane sized 500 by 400 and
     * centred on its owner.
     */
    private class HelpFrame extends BaseDialog {
        public HelpFrame(JFrame frame) {
            super(frame);
            this.setSize(500, 400);
            this.setTitle("Import ETS Question Bank");
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Hides rather than disposes, so the cached helpFrame in the outer panel can
                    // be shown again.
                    helpFrame.setVisible(false);
                }
            });
            JEditorPane text = ComponentFactory.createEditorPane();
            text.setContentType("text/html");
            text.setEditable(false);
            text.setText(helpText);
            JScrollPane scrollPane = new JScrollPane(text);
            this.getContentPane().add(scrollPane);
            setLocationRelativeTo(frame);
            // Setting the text moves the caret to the end, so it is reset to 0 to open the help
            // scrolled to the top.
            text.setCaretPosition(0);
        }
    }
}

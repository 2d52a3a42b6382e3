/*
 * Connects the bank tree and editor panels to one QuestionBank model, turning each edit command
 * into a dialog, a prompt or a model call. The constructor builds one editor panel per kind of
 * bank data, all bound to the same bank. handleCommand then routes each command and node type to a
 * method that shows one of those panels or calls the model. Editing questions with navigation
 * shares three fields between editQuestion, actionPerformed and closeQuestionEditor: navigator,
 * currentWrapper and currentObserver. The bulk tools read the bank's maps through getItem casts,
 * rewrite ids or test lists, mark the bank changed and show a text report.
 */
package app.telvenix.ui;

import app.ui.AuthorCollection;
import app.ui.CommandHandler;
import app.ui.ComponentFactory;
import app.ui.ContentDialog;
import app.ui.DialogUtil;
import app.ui.EditAction;
import app.ui.MainFrame;
import app.ui.NavigationPanel;
import app.ui.NodeType;
import app.ui.QuestionNavigator;
import app.AppConstants;
import app.util.AppGlobals;
import app.model.BankMetaData;
import app.model.Question;
import app.model.QuestionBank;
import app.model.StudyReference;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.model.Image;
import app.model.Section;
import app.model.AnswerPart;
import app.model.Option;
import app.model.ComponentSpec;
import app.model.ComponentData;
import app.model.QuestionPart;
import app.model.FillInPart;
import app.model.DndSpecificPart;

import teltemex.AnyFormatQuestionExporter;
import teltemex.AnyFormatQuestionFileLoader;
import teltemex.FileClassLoader;
import teltemex.NonETSQuestion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JWindow;

/**
 * Main controller for Question Bank data.
 * Serves as the Controller (as in MVC) for the GUI and delegates all operations to the QuestionBank model.
 * Also submits changes to the views (even though the changes themselves are made from the Model).
 */
public class QuestionBankController implements CommandHandler, ActionListener
{
    /**
     * The model that every panel and command works on. It is set once in the constructor and
     * handed to each editor panel, so they all see the same data.
     */
    QuestionBank questionBank;
    SectionEditor sectionsPanel;
    ToughnessLevelEditor toughnessPanel;
    TestEnvironmentPanel testEnvironmentPanel;
    ExtendedTestEnvironmentPanel extendedTestEnvironmentPanel;
    StudyReferencePanel studyReferencePanel;
    AuthorPanel authorsPanel;
    BankPropertiesPanel miscPanel;
    QuestionEditorPanel questionPanel;
    ImagePanel imagesPanel;
    UrlEditorPanel urlsPanel;
    TestCriteriaPanel testCriteriaPanel;
    /**
     * Its selected node is read by undo and moveTestCriteria. The constructor registers this
     * controller with it.
     */
    BankTreePanel treePanel;
    BankEditorPanel bankEditorPanel;
    /**
     * Hosts questionPanel inside the navigation dialog that editQuestion builds. The commands
     * NPOC_OK, NPOC_CANCEL, NPOC_NEXT and NPOC_PREVIOUS are handled in actionPerformed.
     */
    NavigationPanel navigationPanel;
    /**
     * One shared instance. editQuestion adds it to each navigation dialog and closeQuestionEditor
     * removes it, so both calls must use this same object.
     */
    WindowCloseListener windowCloseListener;
    /**
     * Reused by saveAs across calls. saveAs also points it at the last directory stored in the
     * preferences before showing it.
     */
    JFileChooser  fileChooser;

    /**
     * Its prefs hold the last directory used by saveAs.
     */
    AppSettings settings = AppSettings.getInstance();
    /**
     * Wrapper through which editTestCriteria hands a criteria to testCriteriaPanel, which the
     * constructor registers as its observer.
     */
    AuthorCollection editModel = new AuthorCollection();

    HashMap bankCache = new HashMap();

    /**
     * Choices offered by addStudyReference when the picked file name has no extension. "html" is
     * preselected.
     */
    static String[] fileTypes = { "txt", "html",  "pdf",  "gif", "jpeg", "doc", "ppt", "zip"};

    /**
     * Set only when a question edit comes from a QuestionNavigator component. NPOC_NEXT and
     * NPOC_PREVIOUS call it, so it must be non-null while the navigation dialog is open.
     * closeQuestionEditor clears it.
     */
    QuestionNavigator navigator = null;


    /**
     * The wrapper of the question shown in the navigation dialog and the observer attached to it.
     * They are kept as a pair so the observer can be detached from the right wrapper when moving
     * to another question or closing.
     */
    AuthorCollection currentWrapper = null;
    Observer currentObserver = null;

    /**
     * Returns null for every node type and data value, so callers get no wrapper from this
     * controller.
     */
    @Override
    public AuthorCollection wrapperFor(NodeType type, Object data) {
        return null;
    }

    /**
     * Stores the bank and views and registers with the tree panel first. It then creates the
     * navigation panel, the shared close listener and each editor panel around the same bank.
     * testCriteriaPanel also gets this controller and is subscribed to editModel, which is how
     * editTestCriteria feeds it a criteria.
     */
    public QuestionBankController(QuestionBank questionBank,
                                  BankTreePanel treePanel,
                                  BankEditorPanel bankEditorPanel) {
        this.questionBank = questionBank;
        this.treePanel = treePanel;
        this.bankEditorPanel = bankEditorPanel;
        this.treePanel.setController(this);
        bankEditorPanel.refresh(this);
        this.navigationPanel=new NavigationPanel(this);
        this.windowCloseListener = new WindowCloseListener();  
        sectionsPanel=new SectionEditor(questionBank);
        toughnessPanel=new ToughnessLevelEditor(questionBank);
        testEnvironmentPanel=new TestEnvironmentPanel(questionBank,true);
        extendedTestEnvironmentPanel=new ExtendedTestEnvironmentPanel(questionBank,true);
        studyReferencePanel=new StudyReferencePanel(questionBank);
        authorsPanel=new AuthorPanel(questionBank);
        miscPanel=new BankPropertiesPanel(questionBank);
        questionPanel=new QuestionEditorPanel(questionBank);
        imagesPanel=new ImagePanel(questionBank);
        urlsPanel=new UrlEditorPanel(questionBank);
        testCriteriaPanel=new TestCriteriaPanel(questionBank, this);
        editModel.addObserver(testCriteriaPanel);
        fileChooser = new JFileChooser();
        // Directories must be selectable because saveAs treats a chosen directory as the place to
        // create a file whose name it asks for.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setMultiSelectionEnabled(false);
        

    } // End  of QuestionBankController()

    /**
     *  Command dispatcher based on EditAction structure.
     */
    @Override
    public void handleCommand(EditAction ea) {
        // ea.command picks the action and ea.nodeType its target. ea.item carries the selected
        // model object and ea.component the Swing component that raised the request. Combinations
        // with no case do nothing. The TELVENIX and TESTCRITERIA branches cast ea.item without
        // checking, so callers must pass a StudyReference or TestCriteria there.
        switch (ea.command) {
            case SAVE:
                save();
                break;
            case SAVEAS:
                saveAs();
                break;
            case SAVEBAKUP:
                saveBackup();
                break;
            // NEW on a group type such as SECTIONS or AUTHORS opens that group's list dialog
            // rather than creating an item here. TESTENV adds a criteria under the given
            // environment, while TESTENVS creates a new environment.
            case NEW:
                switch (ea.nodeType) {
                    case QUESTION:
                    case QUESTIONS:
                        newQuestion();
                        break;
                    case SECTION:
                    case SECTIONS:
                        showSections();
                        break;
                    case TOUGHNESSLEVEL:
                    case TOUGHNESSLEVELS:
                        showToughnessLevels();
                        break;
                    case AUTHOR:
                    case AUTHORS:
                        showAuthors();
                        break;
                    case TESTENV:
                        createTestCriteria((TestEnvironment)ea.item);
                        break;
                    case TESTENVS:
                        newTestEnvironment();
                        break;
                    case IMG:
                    case IMGS:
                        showImages();
                        break;
                    case URL:
                    case URLS:
                        showUrls();
                        break;
                    case TELVENIX:
                    case STUDYREFS:
                        addStudyReference();
                        break;
                    // UNKNOWN is routed to undo, which has the tree rebuild the selected node.
                    case UNKNOWN:
                        undo();
                        break;
                } // End of switch(ea.nodeType)
                break;
            case EDIT:
                switch (ea.nodeType) {
                    case QUESTION:
                        // Navigated editing is chosen only when the request came from a
                        // QuestionNavigator and the item is a Question. The navigator is stored so
                        // later NEXT and PREVIOUS commands can step through it. Any other item
                        // from a navigator is ignored.
                        if ( ea.component instanceof QuestionNavigator ) {
                            if ( (ea.component instanceof QuestionNavigator) && (ea.item instanceof Question) ) {                           
                                navigator = (QuestionNavigator) ea.component;
                                editQuestion((Question) ea.item, true, ea.component);
                            }
                        }
                        else {
                            // Regular edit without navigation
                            if ( ea.item instanceof Question) {
                                editQuestion((Question) ea.item, false, ea.component);
                            }
                        }
                        break;
                    case SECTION:
                    case SECTIONS:
                        editSections();
                        break;
                    case TOUGHNESSLEVEL:
                    case TOUGHNESSLEVELS:
                        editToughnessLevels();
                        break;
                    case AUTHOR:
                    case AUTHORS:
                        editAuthors();
                        break;
                    case TESTENV:
                        if ( ea.item instanceof TestEnvironment ){
                            editTestEnvironment((TestEnvironment)ea.item);                            
                        }
                        break;
                    case IMG:
                    case IMGS:
                        showImages();
                        break;
                    case URL:
                    case URLS:
                        showUrls();
                        break;
                    // A single study reference node asks whether to edit or open it, while the
                    // STUDYREFS group opens the list panel directly.
                    case TELVENIX:
                        editOrOpenStudyReference ((StudyReference) ea.item);
                        break;
                    case STUDYREFS:
                        DialogUtil.showDialog(MainFrame.instance, studyReferencePanel, "Study References", null);
                        break;
                    case TESTCRITERIA:
                        editTestCriteria ((TestCriteria) ea.item, ea.component);
                        break;
                    } // End of switch(ea.nodeType)
                break;
            // For sections, toughness levels, authors, images and URLs, deleting only opens the
            // matching list dialog; any removal happens inside that panel. QUESTIONS expects
            // ea.item to be an ArrayList of the selected entries.
            case DELETE:
                switch (ea.nodeType) {
                    case QUESTION:
                        if ( ea.item instanceof Question)
                            deleteQuestion((Question) ea.item);
                        break;
                    case QUESTIONS:
                        if ( ea.item instanceof ArrayList)
                            deleteQuestions((ArrayList) ea.item);
                        break;
                    case SECTION:
                        deleteSections();
                        break;
                    case TOUGHNESSLEVEL:
                        deleteToughnessLevels();
                        break;
                    case AUTHOR:
                        deleteAuthors();
                        break;
                    case TESTENV:
                        if ( ea.item instanceof TestEnvironment )
                            removeTestEnvironment((TestEnvironment) ea.item);
                        break;
                    case IMG:
                    case IMGS:
                        showImages();
                        break;
                    case URL:
                    case URLS:
                        showUrls();
                        break;
                    case TELVENIX:
                        removeStudyReference((StudyReference) ea.item);
                        break;
                    case TESTCRITERIA:
                        removeTestCriteria((TestCriteria) ea.item);
                        break;
                  } // End of switch(ea.nodeType)
                break;
        } // End of switch(ea.command)
        
    }  // End of handleCommand()


    /**
     * Asks the tree to create a node for the current selection. With no selection nothing happens.
     */
    public void undo() {
        TreeItem m = treePanel.selectedNode();
        if ( m != null) {
            treePanel.createNode(m);
        }
    }


    /*************************************************************************************************************************************************************
     *
     *
     *   ACTIONS....
     *
     *
     *************************************************************************************************************************************************************/
    // Now for all the named commands.
    public void createTestCriteria(TestEnvironment env) {
        // A cancelled or blank name does nothing, and the name is trimmed before use. A null
        // result from addNewTestCriteria is taken to mean the environment already has a criteria
        // with that name.
        String s = JOptionPane.showInputDialog(MainFrame.instance, "Please enter the name for the new Test Criteria");
        if ( s != null && s.trim().length() > 0) {
           TestCriteria txc=this.questionBank.addNewTestCriteria(env.getName(), s.trim());
           if ( txc == null)  {
               JOptionPane.showMessageDialog(MainFrame.instance, "A TestCriteria by this name already exists.", "Invalid Data", JOptionPane.ERROR_MESSAGE);
           }
        }                    
    }

    public void editOrOpenStudyReference(StudyReference studyReference) {
        // Yes replaces the stored data from a file and No opens the stored bytes. Only
        // CANCEL_OPTION returns early. Closing the prompt returns CLOSED_OPTION, which is neither
        // cancel nor no, so it takes the edit path.
        int res = JOptionPane.showConfirmDialog(MainFrame.instance, "Do you want to Edit this TelveNix? Yes to Edit, No to open, Cancel to cancel", "Edit or Open Study Ref", JOptionPane.YES_NO_CANCEL_OPTION);
        if ( res==JOptionPane.CANCEL_OPTION ) return;
        if ( res==JOptionPane.NO_OPTION ) {
            // Open the file...
            try {
                // The document name is the reference name plus "." plus its type, so a reference
                // "notes" of type "html" opens as "notes.html". The length passed is that of the
                // stored byte array.
                AppGlobals.openDocument(new ByteArrayInputStream(studyReference.getData()), studyReference.getName()+"." +studyReference.getType(), studyReference.getData().length);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(bankEditorPanel, "Unable to open the Study Reference because of exception : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            // The edit path accepts only .html, .htm, .xml or .txt files. The test ignores case
            // because the name is lowercased first, and a null choice returns quietly.
            File file = AppGlobals.chooseFile(MainFrame.instance, AppConstants.RESOURCEFILE);
            if (file==null) return;
            String fileName = file.getName();
            if (fileName==null) return;
            fileName=fileName.toLowerCase();

            if ( !(fileName.toLowerCase().endsWith(".html") ||
                         fileName.toLowerCase().endsWith(".htm") ||
                         fileName.toLowerCase().endsWith(".xml") ||
                         fileName.toLowerCase().endsWith(".txt") ) ) {
                JOptionPane.showMessageDialog(MainFrame.instance, "Must select html, xml, or txt file");
                return;
            }                
            try {
                // The whole file is read into an array sized by available(), stored as the
                // reference's data and then re-registered with addNewStudyReference. The
                // reference's type is not changed, so a .txt file loaded into an html reference
                // keeps type html. Any exception is only printed.
                FileInputStream fis = new FileInputStream(file);
                byte [] barr = new byte[fis.available()];
                fis.read(barr);
                fis.close();
                studyReference.setData(barr);
                questionBank.addNewStudyReference(studyReference);
            }
            catch (Exception e) {e.printStackTrace();}            
        }
    }

    /**
     * The criteria is pushed to testCriteriaPanel through editModel before the dialog opens.
     * setItem must come before notifyObservers so the panel is given the new item. saveCriteria
     * runs only when the dialog returns true.
     */
    public void editTestCriteria (TestCriteria crit, JComponent parent) {

        editModel.setItem(crit, NodeType.TESTCRITERIA);
        editModel.notifyObservers();

        if ( DialogUtil.showDialog(parent, testCriteriaPanel, "Test Criteria Details", null) ) {
            testCriteriaPanel.saveCriteria();
        }
    }

    public void removeTestCriteria(TestCriteria crit) {
        questionBank.removeTestCriteria(crit);
    }

    public void removeStudyReference(StudyReference studyReference) {
        questionBank.removeStudyReference(studyReference);
    }

    /**
     * The name is checked for blankness after trimming but passed to createNewTestEnvironment
     * untrimmed. A null result does nothing. The new environment is shown in a fresh wrapper and
     * added to the bank only when the dialog returns true.
     */
    public void newTestEnvironment(){
        String s = JOptionPane.showInputDialog(MainFrame.instance, "Please enter a Name for the Test Environment", "New Test Environment", JOptionPane.WARNING_MESSAGE);
        if ( s != null && s.trim().length() > 0) {
           TestEnvironment te=questionBank.createNewTestEnvironment(s);
           if ( te != null) {
                AuthorCollection envwrapper = new AuthorCollection();
                envwrapper.setItem(te, NodeType.TESTENV);
                testEnvironmentPanel.update(envwrapper, null);
                if ( DialogUtil.showDialog(MainFrame.instance, testEnvironmentPanel, "Test Environment", null) ) {
                    questionBank.addNewTestEnvironment(te);
                }
            }
        }            
    }

    /**
     * Uses the bank's own wrapper for the environment and the extended panel. The dialog result is
     * ignored, so whatever the panel changed stays.
     */
    public void editTestEnvironment(TestEnvironment env){
        if ( env != null ) {
            AuthorCollection envwrapper = questionBank.getWrapper(env);
            extendedTestEnvironmentPanel.update(envwrapper, null);
            DialogUtil.showDialog(MainFrame.instance, extendedTestEnvironmentPanel, "Test Environment", null);
        }
    }

    /**
     * Removal runs only on an explicit Yes. The prompt tells the user that the environment's
     * criteria are removed with it.
     */
    public void removeTestEnvironment(TestEnvironment env){
        if ( env != null ) {
            if ( JOptionPane.showConfirmDialog(MainFrame.instance,"Are you sure you want to remove this Test Environment?\r\nAll Test Criteria under this environment will also be removed.", "Remove Test Environment", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
                questionBank.removeTestEnvironment(env);
            }
        }
    }

    /**
     * The question is created before the dialog opens but added only when the dialog returns true.
     * On any other result, the section assignments made for its qid are removed, as the comment
     * below states.
     */
    public void newQuestion() {
        // Create new question and add to tree
        Question q=questionBank.createNewQuestion();
        AuthorCollection wrapper = new AuthorCollection();
        wrapper.setItem(q, NodeType.QUESTION);
        questionPanel.update(wrapper, null);

        if ( DialogUtil.showDialog(MainFrame.instance, questionPanel, "Question Details", null) ) {
            // Tab titles are refreshed before the question is added to the bank.
            questionPanel.updateTabTitles();
            questionBank.addNewQuestion(q);
        }
        else {
            // Must undo question ID allocation to sections assigned to this question
            questionBank.removeSectionsForQuestion(q.getQid());
        }
    }

    /**
     * With allowNav, the wrapper and observer go into fields so actionPerformed and
     * closeQuestionEditor can swap or detach them later. The dialog is modal, so this call blocks
     * until closeQuestionEditor hides it. Without allowNav, a local wrapper is observed only while
     * the standard dialog is open.
     */
    public void editQuestion(Question q, boolean allowNav, Object navComp ) {
        // Get current node and launch editor.

        if ( allowNav ) {
            currentObserver=questionPanel;
            currentWrapper = questionBank.getWrapper(q);
            currentWrapper.addObserver(questionPanel);
            questionPanel.update(currentWrapper, null);
            // navComp must be a JComponent whose window is a JDialog or a JFrame, because the
            // result is cast to one of them as the owner of the new dialog.
            Window mainFrame = DialogUtil.getWindow((JComponent) navComp);
            JDialog navDlg = null;
            if ( mainFrame instanceof JDialog) navDlg = new PositionedDialog((JDialog) mainFrame, "ETS Dialog", true /*modal*/);
            else navDlg = new PositionedDialog((JFrame) mainFrame, "ETS Dialog", true /*modal*/);

            // The same navigationPanel is reused for every navigated edit, and setContent places
            // questionPanel inside it.
            navigationPanel.setContent(questionPanel);        
            navDlg.add(navigationPanel, BorderLayout.CENTER);

            navDlg.pack();
            // Closing the window frame goes through this listener to closeQuestionEditor, the same
            // cleanup that NPOC_CANCEL uses.
            navDlg.addWindowListener(this.windowCloseListener);                        
            navDlg.setVisible(true);
        }
        else {            
            AuthorCollection wrapper = questionBank.getWrapper(q);
            wrapper.addObserver(questionPanel);
            questionPanel.update(wrapper, null);
            if ( DialogUtil.showDialog(MainFrame.instance, questionPanel, "Question Details", null) ) {
                questionPanel.updateTabTitles();
            }
            // The observer is detached whatever the dialog returned, so later changes to that
            // wrapper no longer update the panel.
            wrapper.deleteObserver(questionPanel);
        }
    }

    public void deleteQuestion(Question q) {

        if ( JOptionPane.showConfirmDialog(MainFrame.instance, "Are you sure you want to delete this question?", "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION  ) {                    
            // Passes true as the second argument, which deleteQuestions does only for the last
            // question of a batch.
            questionBank.removeQuestion(q, true);
        }
    }

    /**
     * One confirmation covers the whole list, and any answer other than YES_OPTION, which is 0,
     * returns. Each entry but the last is removed with false and the last with true; for three
     * questions, indexes 0 and 1 use false and index 2 uses true. Entries that are not Questions
     * are skipped, so if the last one isn't a Question no removal uses true.
     */
    public void deleteQuestions(ArrayList list) {        
        int n = list.size();

        int i;
        if ( 0 != JOptionPane.showConfirmDialog(MainFrame.instance, "You have selected " + n + " Question(s) to be removed. Once removed, they cannot be retrieved. " +
                                    "Are you sure you want to remove?", "ETS Alert", JOptionPane.YES_NO_OPTION)) return;

        Question q;
        for (i=0; i<n-1; i++) {
            Object item = list.get(i);
            if ( item instanceof Question) {
                q = (Question)  item;
                questionBank.removeQuestion(q, false);
            }
        }
        if ( n > 0) {
            Object item = list.get(n-1);
            if ( item instanceof Question) {
                q = (Question)  item;
                questionBank.removeQuestion(q, true);
            }
        }
    }

    /**
     * Serves NEW, EDIT and DELETE of images alike; any change happens inside the images panel.
     */
    public void showImages() {
        DialogUtil.showDialog(MainFrame.instance, imagesPanel, "Images", null);
    }

    // Copies the selected file into the bank as a study reference
    public void addStudyReference() {
        // The file name is split at its last dot, so "guide.v2.pdf" gives name "guide.v2" and type
        // "pdf". A name without a dot keeps the whole name, and the type is picked from fileTypes,
        // where cancelling returns. Any exception is silently dropped.
        File  file = AppGlobals.chooseFile(bankEditorPanel, AppConstants.RESOURCEFILE);
        if ( file != null ) {
            try {
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                String type=null, newName=null;
                if ( dot == -1 ) {
                    type= (String) JOptionPane.showInputDialog(bankEditorPanel, "Please select the type of this Study Reference material...", "ETS Input", JOptionPane.QUESTION_MESSAGE, null, fileTypes, "html");
                    if ( type == null ) return;
                    newName = fileName;
                }
                else {
                    newName=fileName.substring(0,dot);
                    type=fileName.substring(dot+1);
                }

                StudyReference exist = questionBank.getStudyReference(newName);
                if ( exist != null ) {
                    // Only NO_OPTION stops here. Closing the prompt goes on and overwrites the
                    // existing reference.
                    if ( JOptionPane.showConfirmDialog(bankEditorPanel, "A study reference by this name already exists. It will be updated. Do you want to continue?","ETS Alert",  JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) return;
                }                    

                FileInputStream fis = new FileInputStream(file);
                byte [] barr = new byte[fis.available()];
                fis.read(barr);
                fis.close();
                // An existing reference with the same name is reused, so its type and data are
                // replaced rather than a second entry being made.
                StudyReference mydata = exist;
                if ( exist == null ) mydata = questionBank.createNewStudyReference(newName);
                mydata.setType(type);
                mydata.setData(barr);
                questionBank.addNewStudyReference(mydata);
            }
            catch (Exception e) {}
        }
    }

    public void showUrls() {
        DialogUtil.showDialog(MainFrame.instance, urlsPanel, "URLs", null);
    }

    /**
     * The show, edit and delete variants for authors all open the same authors dialog; changes are
     * made inside that panel.
     */
    public void showAuthors() {
        DialogUtil.showDialog(MainFrame.instance, authorsPanel, "Authors", null);        
    }    
    public void editAuthors() {
        DialogUtil.showDialog(MainFrame.instance, authorsPanel, "Authors", null);
    }
    public void deleteAuthors() {
        DialogUtil.showDialog(MainFrame.instance, authorsPanel, "Authors", null);
    }

    /**
     * All three section commands open the same sections dialog.
     */
    public void showSections() {
        DialogUtil.showDialog(MainFrame.instance, this.sectionsPanel, "Sections", null);        
    }    

    public void editSections() {
        DialogUtil.showDialog(MainFrame.instance, this.sectionsPanel, "Sections", null);
    }
    public void deleteSections() {
        DialogUtil.showDialog(MainFrame.instance, this.sectionsPanel, "Sections", null);
    }
    /**
     * All three toughness commands open the same toughness levels dialog.
     */
    public void showToughnessLevels() {
        DialogUtil.showDialog(MainFrame.instance, this.toughnessPanel, "Toughness Levels", null);        
    }    
    public void editToughnessLevels() {
        DialogUtil.showDialog(MainFrame.instance, this.toughnessPanel, "Toughness Levels", null);
    }
    public void deleteToughnessLevels() {
        DialogUtil.showDialog(MainFrame.instance, this.toughnessPanel, "Toughness Levels", null);
    }

    /**
     * Handles three picks. A name that doesn't exist yet is used as is. An existing directory asks
     * for a file name inside it. An existing file is deleted after Yes so the bank can be written
     * fresh. The parent directory is then stored as the last directory, and the bank saves to the
     * file's canonical path.
     */
    public void saveAs(){

        try {

            Preferences prefs = settings.prefs;
            String lastdir = prefs.get(AppConstants.ETSFILE+"."+"lastdir", "");
            // The preference key is AppConstants.ETSFILE plus ".lastdir", and an empty value
            // leaves the chooser where it was.
            if ( !lastdir.equals("") ) {
                fileChooser.setSelectedFile(new File(lastdir));
            }                    

            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            // Any result other than approval returns without saving.
            if( fileChooser.showOpenDialog( MainFrame.instance ) != JFileChooser.APPROVE_OPTION )
                return;
            
            
            String userSelectedFileName = "";
            String userSelectedFilePath = "";
            File file = fileChooser.getSelectedFile();

            if ( !file.exists() ) {
                // New file to be created
                userSelectedFileName = file.getName();
                userSelectedFilePath = file.getParentFile().getCanonicalPath();
            }
            else {
                
                if ( file.isDirectory() ) {

                    String path = file.getCanonicalPath();
                    String relname = JOptionPane.showInputDialog(MainFrame.instance, "Please enter the file name. \r\nThis file will be created in the " + path + " directory.", "Create New ETS Question Bank", JOptionPane.WARNING_MESSAGE);
                    if (relname == null || relname.trim().length() == 0) return;

                    // The typed name is joined to the directory with the platform separator, so
                    // directory "banks" and name "b1.ets" give "banks" + separator + "b1.ets". If
                    // that path is an existing directory, no prompt appears and the code goes on
                    // with it.
                    file = new File(path + File.separator + relname);

                    if ( file.exists() && !file.isDirectory() ) {
                        // Only Yes deletes the existing file before saving; No or closing the
                        // prompt keeps it. The same rule applies to a picked existing file
                        // below.
                        if ( JOptionPane.showConfirmDialog(MainFrame.instance, "This file already exists. Do you want to overwrite?", "Create New ETS Question Bank", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
                            file.delete();
                        }
                        else {
                            return; // User said NO to overwriting the existing file.
                        }
                    }

                    // In this case the directory itself is remembered, so the next saveAs starts
                    // there.
                    userSelectedFilePath = path;

                }
                else {

                    // User selected existing file                    
                    if ( JOptionPane.showConfirmDialog(MainFrame.instance, "This file already exists. Do you want to overwrite?", "Create New ETS Question Bank", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
                        userSelectedFileName = file.getName();
                        userSelectedFilePath = file.getParentFile().getCanonicalPath();
                        file.delete(); // Delete, so that the file can be recreated.
                    }
                    else {
                        return; // User said NO to overwriting the existing file.
                    }

                }

            }
            
            // The directory is stored before the parent check and the save, so it is remembered
            // even if saving then fails.
            prefs.put(AppConstants.ETSFILE+"."+"lastdir", userSelectedFilePath);

            // Guards names such as a new file whose parent path does not exist, and reports
            // instead of attempting the save.
            if ( !file.getParentFile().exists()) {
                JOptionPane.showMessageDialog(MainFrame.instance, "Unable to create file because parent directory "+file.getParent()+" does not exist.","New ETS Question Bank", JOptionPane.ERROR_MESSAGE);                
                return;
            }

            // Finally create the QuestionBank objects and the dat files ...
            try {
                // Failures of the save itself get their own message. The outer catch handles
                // failures earlier in the chooser or path handling.
                questionBank.saveAs( file.getCanonicalPath());
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog(MainFrame.instance, "Unable to create file because of unknown file system issue." +e.getMessage(),"New ETS Question Bank", JOptionPane.ERROR_MESSAGE);
            }

        } catch( Exception e ) {
            JOptionPane.showMessageDialog(MainFrame.instance, "Unable to save as new file because of unknown issue." +e.getMessage(),"New ETS Question Bank", JOptionPane.ERROR_MESSAGE);
        }

    }       


    /**
     * An undecorated window with a bordered white label sits over the main frame during
     * questionBank.save. The finally block disposes it even when saving throws, and the exception
     * is then shown by the outer catch.
     */
    public void save() {
        try {
            JWindow blockingFrame = new JWindow(MainFrame.instance);
            JLabel lbl=ComponentFactory.createLabel("  Please wait while the bank is being saved ...  ");
            lbl.setBorder(BorderFactory.createLineBorder(Color.black));
            lbl.setOpaque(true);
            lbl.setBackground(Color.WHITE);
            blockingFrame.getContentPane().add(lbl);
            blockingFrame.setSize(400, 100);
            blockingFrame.setLocationRelativeTo(MainFrame.instance);

            blockingFrame.setVisible(true);
            try { questionBank.save(); } finally { blockingFrame.dispose(); }
            blockingFrame.setVisible(false);
            blockingFrame.dispose();

        } catch( Exception e ) {
            JOptionPane.showMessageDialog(MainFrame.instance, "Unable to save the QuestionBank because of unknown issue." +e.getMessage(),"Save ETS Question Bank", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void saveBackup() {
        try {
            JWindow blockingFrame = new JWindow(MainFrame.instance);
            
            // The backup name is the bank's full path with its extension, then "_" and a stamp in
            // the pattern year-month-day-hourminutesecond. Two backups within the same second
            // therefore get the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
            String fileName = questionBank.getFullFilePathWithExtension() + "_" + sdf.format(new Date());
            
            JLabel lbl=ComponentFactory.createLabel("  Please wait while the bank is being backed up ...\r\n  "+fileName);
            lbl.setBorder(BorderFactory.createLineBorder(Color.black));
            lbl.setOpaque(true);
            lbl.setBackground(Color.WHITE);
            blockingFrame.getContentPane().add(lbl);
            blockingFrame.setSize(400, 100);
            blockingFrame.setLocationRelativeTo(MainFrame.instance);

            blockingFrame.setVisible(true);
            // As in save, the finally block removes the wait window whether or not the backup
            // succeeds.
            try { questionBank.saveBakup(fileName); } finally { blockingFrame.dispose(); }
            blockingFrame.setVisible(false);
            blockingFrame.dispose();

        } catch( Exception e ) {
            JOptionPane.showMessageDialog(MainFrame.instance, "Unable to save the QuestionBank because of unknown issue." +e.getMessage(),"Save ETS Question Bank", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * ActionListener Interface implementation
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only NPOC_CANCEL closes the dialog; NPOC_OK just refreshes the tab titles and leaves it
        // open. The other branches act only while currentObserver is the question panel, which
        // only a navigated editQuestion sets.
        String cmd = e.getActionCommand();

        if (cmd.equals("NPOC_OK")) {
            if ( currentObserver instanceof QuestionEditorPanel) {
                questionPanel.updateTabTitles();
            }
        } else if ( cmd.equals("NPOC_CANCEL")) {
            closeQuestionEditor();
        } else if ( cmd.equals("NPOC_NEXT")) {
            if ( currentObserver instanceof QuestionEditorPanel) {

                // The navigator must yield Questions, since its result is cast directly. Null
                // means there is no next element.
                Question q = (Question) navigator.next();
                if ( q != null) {

                    // The panel is detached from the old wrapper before the field is reassigned.
                    // Otherwise the previous question's wrapper would keep updating the panel.
                    currentWrapper.deleteObserver(questionPanel);

                    currentWrapper = questionBank.getWrapper(q);
                    currentWrapper.addObserver(questionPanel);
                    questionPanel.update(currentWrapper, null);
                }
                else {
                                            
                    // Reached the end of the navigator while editing a question
                    JOptionPane.showMessageDialog(navigationPanel, "This is the last element.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            
        } else if ( cmd.equals("NPOC_PREVIOUS")) {
            if ( currentObserver instanceof QuestionEditorPanel) {
                // Mirrors NPOC_NEXT, stepping back through the navigator. Null means the start has
                // been reached.
                Question q = (Question) navigator.previous();                                    
                if ( q != null) {
                    currentWrapper.deleteObserver(questionPanel);
                    currentWrapper = questionBank.getWrapper(q);
                    currentWrapper.addObserver(questionPanel);
                    questionPanel.update(currentWrapper, null);
                }
                else {
                    // Reached the start of the navigator while editing a question
                    JOptionPane.showMessageDialog(navigationPanel, "This is the first element.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                }                                    
            }
        }
    }

    /**
     * Reached from NPOC_CANCEL and from windowClosing. It relies on editQuestion having set
     * currentWrapper and on navigationPanel being inside the navigation dialog. It detaches the
     * observer, clears the navigator and removes the shared listener, then hides and disposes the
     * dialog.
     */
    private void closeQuestionEditor() {
        JDialog navDlg = (JDialog) DialogUtil.getWindow(navigationPanel);
        currentWrapper.deleteObserver(currentObserver);
		navigator = null;
        navDlg.removeWindowListener(windowCloseListener);
        navDlg.setVisible(false);
        navDlg.dispose();
    }

    /**
     * Every qid that does not start with the bank's prefix gets the id returned by
     * getNewQuestionId, and its old qid is recorded in the author notes. userprefix, the prefix
     * plus "." plus the user id and "." or "U." when no user is logged in, appears only in the
     * confirmation text. Only an explicit No cancels.
     */
    public synchronized void fixQuestionIds() {

        BankMetaData meta = (BankMetaData) questionBank.getBankMetaData().getItem();
        HashMap questions = (HashMap) questionBank.getQuestions().getItem();

        String prefix = meta.getQidPrefix();
        String userprefix = prefix + "." + (questionBank.loggedinuser==null?"U.":questionBank.loggedinuser.getId() +".");

        if ( JOptionPane.showConfirmDialog(MainFrame.instance, "All QuestionIds that do not start with "+prefix+" will be changed to "+userprefix+".\r\nThis operation cannot be undone. Is that ok?", "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) return;

        // The keys are copied first because the loop looks the renamed question up under its new
        // id in the same map, so the map is changed while the loop runs.
        ArrayList qidList = new ArrayList(questions.keySet());
        String newqid, oldqid, notes;

        StringBuilder sb = new StringBuilder();

        for (Object id : qidList) {
            oldqid = (String) id;
            // This is a plain prefix test with no separator, so with prefix "QB" a qid "QB2.5"
            // counts as matching and is left alone.
            if ( !oldqid.startsWith(prefix) ) {
                newqid = questionBank.getNewQuestionId();
                // A refused rename is listed as not changed, and its notes are left as they were.
                if ( ! questionBank.changeQid(oldqid, newqid, false)) {
                    sb.append(oldqid).append(" WAS NOT changed").append("\r\n");
                    continue;
                }
                sb.append(oldqid).append(" changed to ").append(newqid).append("\r\n");
                // Update author notes
                Question q = (Question) questions.get(newqid);
                notes = q.getAuthorNotes();
                if ( notes == null || notes.trim().length()==0)
                    q.setAuthorNotes("Old QID:" + oldqid );
                else
                    q.setAuthorNotes(notes+"\r\nOld QID:"+oldqid);
            }
        }

        // Mark the bank dirty.
        questionBank.setChanged(true);

        // The report lists one line per renamed or refused qid in a scrollable area of 10 rows by
        // 60 columns.
        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Fix Question IDs", "Output", MainFrame.instance);
    }

    /**
     * Asks for confirmation, then the text to replace and its replacement, then confirms again.
     * Cancelling either input returns, and only an explicit No on a confirmation cancels.
     */
    public synchronized void replaceQuestionIds() {

        HashMap questions = (HashMap) questionBank.getQuestions().getItem();

        if ( JOptionPane.showConfirmDialog(MainFrame.instance, "This operation cannot be undone. Is that ok?", "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) return;

        String replaceThis = JOptionPane.showInputDialog("Enter the string to be replaced...");
        String withThis = JOptionPane.showInputDialog("Enter the new string ...");
        if ( replaceThis == null || withThis == null ) return;

        if ( JOptionPane.showConfirmDialog(MainFrame.instance, "All QuesionIds containing "+replaceThis+" will be updated with "+withThis+". This operation cannot be undone. Is that ok?", "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) return;

        ArrayList qidList = new ArrayList(questions.keySet());
        String newqid, oldqid, notes;

        StringBuilder sb = new StringBuilder();

        for (Object id : qidList) {
            oldqid = (String) id;
            // Every occurrence is replaced, so "A.1.1" with "1" to "2" becomes "A.2.2". An empty
            // search text matches every qid and inserts the replacement around each character, so
            // "ab" with "x" becomes "xaxbx". Ids left equal are skipped without a report line.
            if ( oldqid.indexOf(replaceThis) > -1 ) {
                newqid = oldqid.replace(replaceThis, withThis);
                if ( oldqid.equals(newqid) ) continue;

                if ( ! questionBank.changeQid(oldqid, newqid, false)) {
                    sb.append(oldqid).append(" WAS NOT changed").append("\r\n");
                    continue;
                }
                sb.append(oldqid).append(" changed to ").append(newqid).append("\r\n");
                // Update author notes
                Question q = (Question) questions.get(newqid);
                notes = q.getAuthorNotes();
                if ( notes == null || notes.trim().length()==0)
                    q.setAuthorNotes("Old QID:" + oldqid );
                else
                    q.setAuthorNotes(notes+"\r\nOld QID:"+oldqid);
            }
        }

        // Mark the bank dirty.
        questionBank.setChanged(true);

        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Replace Question IDs", "Output", MainFrame.instance);
    }

    /**
     * Renumbers questions whose trimmed problem statement starts with the search text. Each keeps
     * the part of its qid before the last dot and takes the next free number from the counter. The
     * search text itself is not trimmed, only checked for blankness. An empty or non-numeric start
     * reports and aborts.
     */
    public synchronized void changeQuestionIds() {

        HashMap questions = (HashMap) questionBank.getQuestions().getItem();

        String searchFor = JOptionPane.showInputDialog("Enter the string to search in Problem Statement ...");
        if (searchFor==null||searchFor.trim().length()==0) return;

        int start;
        String sstart = JOptionPane.showInputDialog("Enter the new starting index...");
        try{
            start = Integer.parseInt(sstart);
        }
        catch (Exception e){
            JOptionPane.showConfirmDialog(MainFrame.instance, "Invalid starting number "+sstart+". Aborting.");
            return;
        }
        
        if ( JOptionPane.showConfirmDialog(MainFrame.instance, "Question Ids of all Questions with problem statement starting with "+searchFor+" will be updated with numbers starting from " + start + ". This operation cannot be undone. Is that ok?", "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) return;

        // Values are copied so the loop is unaffected by changeQid rekeying the map.
        ArrayList qidList = new ArrayList(questions.values());
        String newqid, oldqid, prefix, notes, ps;
        Question q, q1;

        int nc = 0;
        StringBuilder sb = new StringBuilder();

        for (Object id : qidList) {
            q = (Question) id;
            oldqid = q.getQid();
            ps=q.getProblemstatement();            
            if ( ps.trim().startsWith(searchFor) ) {

                // With qid "QB.U.17" and start 100, the new id is "QB.U.100", or "QB.U.101" if
                // that already exists. The counter advances for every match, even when the change
                // is then refused. A qid with no dot makes substring throw, which is not caught
                // here.
                prefix = q.getQid().substring(0, q.getQid().lastIndexOf("."));
                newqid = prefix + "." + (start++);

                while ( questionBank.doesQIDExist(newqid)) {
                    newqid = prefix + "." + (start++);
                }

                if ( ! questionBank.changeQid(q.getQid(), newqid, false)) {
                    sb.append(q.getQid()).append(" WAS NOT changed").append("\r\n");
                    continue;
                }
                // nc counts only successful renames and feeds the total line at the end of the
                // report.
                nc++;
                sb.append(oldqid).append(" changed to ").append(newqid).append("\r\n");
                q1 = (Question) questions.get(newqid);                
                notes = q1.getAuthorNotes();
                if ( notes == null || notes.trim().length()==0)
                    q1.setAuthorNotes("Old QID:" + oldqid );
                else
                    q1.setAuthorNotes(notes+"\r\nOld QID:"+oldqid);
            }
        }

        sb.append("Total "+nc+" Qids were changed. \r\n");

        // Mark the bank dirty.
        questionBank.setChanged(true);

        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Change Question IDs", "Output", MainFrame.instance);
    }

    /**
     * Created on first use and shared by loadQuestions and exportQuestions, so field values carry
     * over between them. The export defaults are set only if exportQuestions creates it first.
     */
    private LoaderPanel loaderPanel;
    /**
     * The four fields are saved to preferences before loading, and the LoaderPanel constructor
     * reads them back next time. The class comes from the classpath by name or from the given
     * .class file. It is instantiated and must implement AnyFormatQuestionFileLoader. The loaded
     * questions and images go to a QuestionLoadPanel, where sections and toughness levels are
     * mapped.
     */
    public synchronized void loadQuestions() {

        if ( loaderPanel==null ) loaderPanel = new LoaderPanel();
        if ( !DialogUtil.showDialog(MainFrame.instance, loaderPanel, "Question Loader", MainFrame.instance) ) return;
        AppGlobals.savePreference(AppConstants.ANYFORMATLOADERCLASS, ""+loaderPanel.classFileField.getText());
        AppGlobals.savePreference(AppConstants.ANYFORMATLOADERCLASSNAME, ""+loaderPanel.classNameField.getText());
        AppGlobals.savePreference(AppConstants.ANYFORMATQUESTIONS, ""+loaderPanel.dataFileField.getText());
        AppGlobals.savePreference(AppConstants.ANYFORMATLOADERCHKB, ""+loaderPanel.classpathCheckBox.isSelected());

        FileClassLoader classloader = new FileClassLoader();
        try {
            Class aClass =null;
            if ( loaderPanel.classpathCheckBox.isSelected() ) {
                aClass = Class.forName(loaderPanel.classNameField.getText());
            }
            else {
                aClass = classloader.findClass(loaderPanel.classFileField.getText(), loaderPanel.classNameField.getText());
            }

            // newInstance needs a public no-argument constructor. A failure here, or a
            // ClassCastException for a class of the wrong type, lands in the Throwable catch and
            // is shown to the user.
            AnyFormatQuestionFileLoader loader = (AnyFormatQuestionFileLoader) aClass.newInstance();
            ArrayList qsList = loader.loadFile(loaderPanel.dataFileField.getText());
            //Load the images ..
            HashMap images=loader.getImages();
           
            QuestionLoadPanel lp = new QuestionLoadPanel(this.questionBank, qsList, images);
            lp.setPreferredSize(new Dimension(500, 600));
            JScrollPane sp = new JScrollPane(lp);            

            ContentDialog dlg = new ContentDialog(MainFrame.instance);
            dlg.add(new JLabel("Please map the sections and toughness levels."), BorderLayout.NORTH);
            dlg.add(sp, BorderLayout.CENTER);
            dlg.setSize(550, 650);
            dlg.setLocationRelativeTo(MainFrame.instance);
            dlg.setTitle("Question Loader");
            dlg.setVisible(true);

        } catch (Throwable t) {
            JOptionPane.showMessageDialog(MainFrame.instance, "Unable to load the file : " + t);
            t.printStackTrace();
        }
    }

    /**
     * Unlike loading, the panel values are not saved to preferences. The exporter is loaded the
     * same two ways and given four things: every question converted to a NonETSQuestion, image
     * name to bytes, section name to exam objectives, and the output path.
     */
    public synchronized void exportQuestions() {

        if ( loaderPanel==null ) {
            loaderPanel = new LoaderPanel();
            loaderPanel.classpathCheckBox.setSelected(true);
            loaderPanel.classFileField.setText("c:\\temp\\SampleExporter.class");
            loaderPanel.classNameField.setText("teltemex.SampleExporter");
            loaderPanel.dataFileField.setText(questionBank.getFullFilePathWithExtension() +"-export.xml");
        }
        if ( !DialogUtil.showDialog(MainFrame.instance, loaderPanel, "Question Exporter", MainFrame.instance) ) return;

        FileClassLoader classloader = new FileClassLoader();
        try {
            Class aClass =null;
            if ( loaderPanel.classpathCheckBox.isSelected() ) {
                aClass = Class.forName(loaderPanel.classNameField.getText());
            }
            else {
                aClass = classloader.findClass(loaderPanel.classFileField.getText(), loaderPanel.classNameField.getText());
            }

            AnyFormatQuestionExporter exporter = (AnyFormatQuestionExporter) aClass.newInstance();

            // Convert questions ...
            ArrayList qs = new ArrayList();
            NonETSQuestion target;
            HashMap hm = (HashMap) questionBank.getQuestions().getItem();
            for ( Object o : hm.values()) {
                Question q = (Question) o;
                target= new NonETSQuestion();
                // Converted one by one in HashMap order, so the exporter gets no particular
                // question order.
                copyQuestionToNonEts(questionBank, target, q);
                qs.add(target);
            }

            // Convert images ...
            HashMap oldhm = (HashMap) questionBank.getImgs().getItem();
            HashMap newhm = new HashMap();
            for ( Object o : oldhm.values()) {
                Image img = (Image) o;
                // Keyed by image name, so if two images share a name the later one in iteration
                // order replaces the earlier.
                newhm.put(img.getName(), img.getData());
            }

            // Convert the Section names/objectives                    
            HashMap oldSections = (HashMap) questionBank.getSections().getItem();
            HashMap newsHM = new HashMap();
            for ( Object o : oldSections.values()) {
                Section sec = (Section) o;
                newsHM.put(sec.getName(), sec.getExamobjectives());
            }

            exporter.setQuestions(qs, newhm, newsHM, loaderPanel.dataFileField.getText());

        } catch (Throwable t) {
            JOptionPane.showMessageDialog(MainFrame.instance, "Unable to export question data : " + t);
            t.printStackTrace();
        }
    }

    /**
     * Waits until the selected bank has loaded, so it blocks the calling thread.
     */
    public void importSections() {
        try {                        
                String selectedBank = AppGlobals.chooseFilePath(MainFrame.instance, AppConstants.ETSFILE);
                if (selectedBank==null) return;
                
                // The chosen file is loaded as a separate bank with the editor's major and minor
                // version, and the loop then polls isLoaded once a second.
                QuestionBank importBank = new QuestionBank(selectedBank, false, null, MainFrame.majorVersion, MainFrame.minorVersion);
                
                while (!importBank.isLoaded())
                    try {Thread.sleep(1000);}  catch (Exception e){};
                                
                String encryptedkeys = ((BankMetaData) importBank.getBankMetaData().getItem()).getBankpublickey();
                // A public key longer than 7 characters after trimming marks the file as encrypted
                // and stops the import. A null key or one of up to 7 characters is treated as
                // unencrypted.
                if ( encryptedkeys != null && encryptedkeys.trim().length() > 7) {
                    JOptionPane.showMessageDialog(MainFrame.instance, "Sections can be imported only from an Unencrypted ets file.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                HashMap hashmap = (HashMap)importBank.getSections().getItem();
                if ( hashmap== null || hashmap.size() == 0) {
                    JOptionPane.showMessageDialog(MainFrame.instance, "This ets file has no sections!", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                    return;
                }                

                Section sec;
                // Each source section is recreated by name with its objectives and HTML flag and
                // added to this bank. The count shown is the size of the source map, whatever
                // addNewSection did with each one.
                for ( Object o : hashmap.values()) {
                    sec = (Section) o;
                    Section mainsec = questionBank.createNewSection(sec.getName());
                    mainsec.setExamobjectives(sec.getExamobjectives());
                    mainsec.setHtml(sec.isHtml());
                    questionBank.addNewSection(mainsec);
                }
                sec=null;
                JOptionPane.showMessageDialog(MainFrame.instance, hashmap.size()+" section(s) imported.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);                
          }
          catch (Exception e){
              JOptionPane.showMessageDialog(MainFrame.instance, "Exception in processing : "+e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
              e.printStackTrace();
          }
    }
        
    /**
     * The prompt is prefilled with the current maximum qid. Only values above zero are applied, so
     * "0" or "-3" change nothing while "250" resets the counter to 250. Cancelling makes parseInt
     * throw, and that is swallowed.
     */
    public void resetQidCounter() {
        
        try{
            String val = JOptionPane.showInputDialog("Please enter new value", ""+questionBank.getMaxQid());            
            int newcount = Integer.parseInt(val);
            if ( newcount > 0) questionBank.resetQIDCounter(newcount);
        }
        catch (Exception e){
        }
    }
        
    
    /**
     * Compares this bank as source with a chosen bank file as target. Any non-blank key on the
     * target must pass MainController.checkBankKeys before questions are read; this threshold is
     * any length, unlike the 7 used in importSections. The report is shown in a text pane 600 by
     * 300.
     */
    public void compareBank() {
        
        try{

            
            String selectedBank = AppGlobals.chooseFilePath(MainFrame.instance, AppConstants.ETSFILE);
            if (selectedBank==null) return;

            QuestionBank importBank = new QuestionBank(selectedBank, false, null, MainFrame.majorVersion, MainFrame.minorVersion);

            while (!importBank.isLoaded())
                try {Thread.sleep(1000);}  catch (Exception e){};

            // Check ets keys.
            BankMetaData targetMeta = (BankMetaData) importBank.getBankMetaData().getItem();
            String encryptedkeys = targetMeta.getBankpublickey();
            if ( encryptedkeys != null && encryptedkeys.trim().length() > 0) {
                if ( !MainController.checkBankKeys(encryptedkeys, targetMeta ) ) return;
            }            

            HashMap source = (HashMap) questionBank.getQuestions().getItem();
            HashMap target = (HashMap) importBank.getQuestions().getItem();
            
            
            ComparisonResult result = compareQuestions(source, target);
            JTextPane tpx = new JTextPane();
            JScrollPane sp = new JScrollPane(tpx, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            tpx.setText(result.getReport());
            sp.setPreferredSize(new Dimension(600, 300));
            DialogUtil.showDialog(MainFrame.instance, sp, "Comparison Details", MainFrame.instance);
            
        }
        catch (Exception e){
            JOptionPane.showMessageDialog(MainFrame.instance, "Exception in processing : "+e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }                
    }
    
    /**
     * Sorts qids into four groups. differences maps each changed qid to a length marker followed
     * by the text from compareContents.
     */
    public static class ComparisonResult {

        public ArrayList sameQuestions = new ArrayList();
        public HashMap differences = new HashMap();
        public ArrayList extraInSource = new ArrayList();
        public ArrayList extraInTarget =  new ArrayList();

        /**
         * The sections come in a fixed order: differences, extras in source, extras in target,
         * same questions. Each starts with its count. Differences take one line each as qid, tab
         * and diff text, while the other lists are comma-terminated on one line. Order within a
         * section follows HashMap iteration.
         */
        public String getReport() {
            StringBuilder buff = new StringBuilder();

            buff.append("Differences: "+differences.size()+"\r\n");
            String key;
            for (Object o : differences.keySet()) {
                key = (String) o;
                buff.append(key).append("\t").append((String)differences.get(key)).append("\r\n");
            }
            buff.append("\r\n\r\n");
            buff.append("Extra Questions in Source : "+extraInSource.size()+"\r\n");
            for (Object key1 : extraInSource) {
                buff.append(key1).append(",");
            }
            buff.append("\r\n\r\n");
            buff.append("Extra Questions in Target : "+extraInTarget.size()+"\r\n");
            for (Object key1 : extraInTarget) {
                buff.append(key1).append(",");
            }
            buff.append("\r\n\r\n");
            buff.append("Same Questions: "+sameQuestions.size()+"\r\n");
            for (Object key1 : sameQuestions) {
                buff.append(key1).append(",");
            }
            buff.append("\r\n");
            return buff.toString();
        }

    }   
    
    /**
     * The first pass walks the target. A qid also in the source counts as same only when both
     * question texts have equal length and compareContents returns an empty string. A qid missing
     * from the source is an extra in the target. The second pass only collects source qids missing
     * from the target.
     */
    private static ComparisonResult compareQuestions(HashMap source, HashMap target) throws Exception
    {
        ComparisonResult result = new ComparisonResult();
        Question q1, q2;

        for (Object o2 : target.values()) {
            q2 = (Question) o2;
            q1 = (Question) source.get(q2.getQid());
            if (q1 != null) {
                String strdiff = q2.compareContents(q1);
                int len1 = AppGlobals.questionText(q2).length();
                int len2 = AppGlobals.questionText(q1).length();
                if (len1 == len2 && strdiff.length() == 0) {
                    result.sameQuestions.add(q2.getQid());
                    continue;
                }
                // The marker compares target text length with source text length: "-" when the
                // target is shorter, such as 120 against 150, "+" when longer, and a space when
                // equal but compareContents still found a difference.
                strdiff = (len1 < len2 ? "-" : (len1 > len2 ? "+" : " ")) + " \t" + strdiff;
                result.differences.put(q2.getQid(), strdiff);
            } else {
                result.extraInTarget.add(q2.getQid());
            }
        }        
        
        for (Object o1 : source.values()) {
            q1 = (Question) o1;
            q2 = (Question) target.get(q1.getQid());
            if (q2 == null) {
                result.extraInSource.add(q1.getQid());
                continue;
            }        
        }
        return result;
    }
    
    
    /**
     * Lists all qids except the excluded ones, with the bank prefix removed, in random order and
     * qpl per line. If the per-line count can't be parsed, including on cancel, qpl stays 61
     * rather than the prefilled 60. A count of 0 makes the division throw.
     */
    public synchronized void randomizeQuestionIds() {

        BankMetaData meta = (BankMetaData) questionBank.getBankMetaData().getItem();
        HashMap questions = (HashMap) questionBank.getQuestions().getItem();

        String prefix = meta.getQidPrefix();

        String sqpl = (String) JOptionPane.showInputDialog(MainFrame.instance, "Enter number of questions per line...", "ETS Input", JOptionPane.INFORMATION_MESSAGE, null, null, "60");
        int qpl =61;
        try{
            qpl = Integer.parseInt(sqpl);
        }
        catch (Exception e){
        }
        
        String exclusions = (String) JOptionPane.showInputDialog(MainFrame.instance, "Specify Qids that should be excluded...", "ETS Input", JOptionPane.INFORMATION_MESSAGE, null, null, "");

        // The original qid list
        ArrayList qidList = new ArrayList(questions.keySet());        
        if ( exclusions!= null && exclusions.trim().length()>0){
            // Exclusions are split on comma, space or semicolon, and each id without the prefix
            // gets the prefix and "." added, so "12" becomes "QB.12" and matches the stored key.
            String[] qids = exclusions.split("[, ;]");
            for (int i=0; i<qids.length; i++)
                if ( !qids[i].startsWith(prefix) ) qids[i] = prefix + "." + qids[i];
            qidList.removeAll(Arrays.asList(qids));
        }
                
        // Strip the prefix
        ArrayList list = new ArrayList(qidList.size());
        String qid;
        for (Object oqid : qidList) {
            qid = (String) oqid;
            if ( !qid.startsWith(prefix) ) {                           
                list.add(qid);
            }
            else {
                // Removes the prefix and the single character after it, so "QB.12" becomes "12".
                // Ids without the prefix are listed whole.
                list.add(qid.substring(prefix.length()+1));
            }            
        }

        Collections.shuffle(list);
        // With 130 ids and qpl 60, n is 2. Two full lines of 60 are written, j ends at 120, and
        // the remaining 10 go on the final line.
        int n = list.size()/qpl;
        int i, j;
        j=0;
        StringBuilder sb = new StringBuilder();
        for (i=0; i<n; i++) {
            for (int k=0; k<qpl; k++)
                 sb.append(list.get(j++)+",");
            sb.append("\r\n");
        }
        
        for (i=j;i<list.size();i++) sb.append(list.get(i)+",");
        sb.append("\r\n");

        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Randomized Question IDs", "Output", MainFrame.instance);
    }

    /**
     * Expects input "environment;criteria;position". When a criteria node is selected, the prompt
     * is prefilled with its environment and name, leaving only the position to type. A missing
     * part, a bad number or no selection at all throws, and the catch reports it. The message
     * shows the old index returned by the bank and the new one.
     */
    public synchronized void moveTestCriteria() {

        try{
            
            // populate default value
            TreeItem m = treePanel.selectedNode();
            String testname = ""; 

            // m.data[0] is cast to TestCriteria, so it relies on criteria nodes carrying their
            // criteria there.
            if ( m.type == NodeType.TESTCRITERIA) {
                TestCriteria txc = (TestCriteria) m.data[0];
                testname=txc.getEnvname()+";"+txc.getName() + ";";
            }
            String answer = (String) JOptionPane.showInputDialog(MainFrame.instance, "Enter TestEnvName;TestCrtName;NewPosition ...", "ETS Input", JOptionPane.INFORMATION_MESSAGE, null, null, testname);
            if ( answer==null ) return;
            if (answer.trim().equals("") ) return;

            String [] arg = answer.split(";");
            String env = arg[0];
            String crit = arg[1];
            int newindex = Integer.parseInt(arg[2]);
            int oldindex = questionBank.moveTestCriteria(env, crit, newindex);
            JOptionPane.showMessageDialog(MainFrame.instance, "Test moved from "+oldindex+" To "+newindex, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
            
        }
        catch (Exception e){
            JOptionPane.showMessageDialog(MainFrame.instance, "Unable to move test : "+e+" : "+e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);            
        }        
    }

    /**
     * Analyses the environment whose name contains "standard" in any case. It reports qids used by
     * more than one of its criteria, bank qids used by none, each criteria's qid list with its
     * size, and the criteria listed for each qid. Nothing in the bank is changed.
     */
    public synchronized void analyzeStandardTests() {

        HashMap testsQidsToSectionMap = new HashMap();
        HashMap dupsmap = new HashMap();
        ArrayList allUsedQids = new ArrayList();

        String stdxName=null;
        // First check if any env by the name "Standard" exists or not
        String name;
        ArrayList list = (ArrayList) questionBank.getTestEnvironments().getItem();
        for (Object o : list) {
            name = ((TestEnvironment)o).getName();
            // The loop does not stop at a match, so when several names contain "standard" the last
            // one in the list is used.
            if ( name.toLowerCase().indexOf("standard")>-1 ) stdxName = ((TestEnvironment)o).getName();
        }

        if ( stdxName==null) {
            JOptionPane.showMessageDialog(MainFrame.instance, "There are no Standard Tests in this question bank");
            return;
        }

        TreeMap testQids = new TreeMap();
        TreeMap qidTestMap = new TreeMap();

        Map critsmap = (Map) questionBank.getTestCriterias().getItem();
        ArrayList criterias = (ArrayList) critsmap.get(stdxName);

        String qid;
        List qids;
        TestCriteria t;
        qids=new ArrayList();
        qids.addAll( ((HashMap) questionBank.getQuestions().getItem()).keySet());

        // testQids is a TreeMap, so criteria appear sorted by name. qidTestMap keeps only the last
        // criteria seen for each qid, while dupsmap collects every criteria name that lists it.
        for (Object o : criterias ) {
            t = (TestCriteria) o;                        
            qids = questionBank.getQuestionsIds(t);
            testQids.put(t.getName(), qids);

            testsQidsToSectionMap.put(t.getName(), qids);

            for (Object o2 : qids) {
                qid= (String) o2;
                qidTestMap.put(qid, t.getName());
                list = (ArrayList) dupsmap.get(qid);
                if ( list== null ) {
                    list = new ArrayList();
                    dupsmap.put(qid, list);
                }
                list.add(t.getName());
                allUsedQids.add(qid);                
            }
        }

        ArrayList sources;
        StringBuilder sb = new StringBuilder();

        sb.append("Duplicates:\r\n");
        for (Object o : dupsmap.keySet()) {
            qid=(String)o;
            sources = (ArrayList) dupsmap.get(qid);
            // A qid counts as a duplicate when its list has more than one entry. That includes a
            // qid listed twice in the same criteria, since each occurrence adds the criteria name
            // again.
            if ( sources.size() > 1) {
                sb.append(qid).append(":").append(sources).append("\r\n");
            }
        }

        list = new ArrayList();
        list.addAll( ((HashMap) questionBank.getQuestions().getItem()).keySet());
        list.removeAll(allUsedQids);
        sb.append("\r\nUnused Qids:\r\n");

        String prefix = ((BankMetaData) questionBank.getBankMetaData().getItem()).getQidPrefix();
        // A null prefix becomes empty, and the plen check then leaves every qid unstripped.
        if (prefix == null) prefix = "";
        int plen = prefix.length();
        for (Object o : list) {
            qid=(String)o;
            if ( plen>0 && qid.startsWith(prefix) ) {
                // Drops the prefix and the separator after it, so "QB.12" is listed as "12".
                sb.append(qid.substring(plen+1)).append("|");
            }
            else {
                sb.append(qid).append("|");
            }
        }

        sb.append( "\r\n-----------------------\r\n");

        // TestCriteria : qid list
        for (Object o : testQids.keySet()) {
            qid=(String)o;
            sb.append(qid).append(":").append( ((List) testQids.get(qid)).size() ).append(":").append(testQids.get(qid)).append("\r\n");
        }

        sb.append( "\r\n-----------------------\r\n");
        // qid : TestCriteria
        for (Object o : qidTestMap.keySet()) {
            qid=(String)o;
            sb.append(qid).append(":").append( (String)qidTestMap.get(qid) ).append("\r\n");
        }
        sb.append( "\r\n-----------------------\r\n");

        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Standard Tests Analysis", "Output", MainFrame.instance);

    }


    /**
     * Rewrites every criteria of the "standard" environment. It keeps only qids that still exist
     * and whose first section id is not in the user's list, and reports, per criteria, its
     * starting count, the missing and unwanted qids, and the final count. There is no
     * confirmation, and cancelling the section prompt still removes missing qids.
     */
    public synchronized void cleanUpStandardTests() {

        String stdxName=null;
        // First check if any env by the name "Standard" exists or not
        String name;
        ArrayList list = (ArrayList) questionBank.getTestEnvironments().getItem();
        for (Object o : list) {
            name = ((TestEnvironment)o).getName();
            if ( name.toLowerCase().indexOf("standard")>-1 ) stdxName = ((TestEnvironment)o).getName();
        }

        if ( stdxName==null) {
            JOptionPane.showMessageDialog(MainFrame.instance, "There are no Standard Tests in this question bank");
            return;
        }

        Map critsmap = (Map) questionBank.getTestCriterias().getItem();
        ArrayList criterias = (ArrayList) critsmap.get(stdxName);

        ArrayList qids;
        TestCriteria t;
        String qid;
        String[] ids;
        String sections = JOptionPane.showInputDialog("Please enter Section ids to avoid (questions from these sections will be removed from tests):");
        List badsecs;
        if ( sections==null) badsecs=new ArrayList();
        else badsecs = Arrays.asList(sections.split("[,; ]"));
        
        int n;
        StringBuilder sb = new StringBuilder();
        for (Object o : criterias ) {
            t = (TestCriteria) o;
            ids = t.getQuestionIds();
            n=ids.length;
            qids = new ArrayList();
            ArrayList notfound=new ArrayList();
            ArrayList badsec = new ArrayList();
            for (String o1 : ids) {
                qid= o1;

                if ( !questionBank.doesQIDExist(qid)) {
                    notfound.add(qid);
                }
                else {
                    int id = questionBank.getFirstSectionIdForQuestion(qid);
                    // Section ids are compared as strings after splitting on comma, semicolon or
                    // space. "3, 5" splits into "3", "" and "5", and a question whose first
                    // section id is 5 is dropped.
                    if ( badsecs.contains(""+id)){
                        badsec.add(qid);                        
                    }
                    else {
                        qids.add(qid);                                                            
                    }
                }                                
            }

            sb.append(t.getName()+" := Total Qs in original:"+n+" Unfound ("+notfound.size()+") : "+notfound+" Unwanted Qids ("+badsec.size()+") : "+badsec+" Final Total Qs: "+qids.size()+"\r\n");
            t.setQuestionIds((String[]) qids.toArray(new String[0]));
        }
        questionBank.setChanged(true);

        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Standard Tests Clean up", "Output", MainFrame.instance);
    }


    /**
     * Removes the last qpl qids from each explicit-list criteria of the named environment. A bad
     * count or an unknown environment name, including a cancelled prompt, shows "Invalid Input."
     * and stops.
     */
    public synchronized void trimTests() {

        String sqpl = (String) JOptionPane.showInputDialog(MainFrame.instance, "Enter number of questions to be removed per test...", "ETS Input", JOptionPane.INFORMATION_MESSAGE, null, null, "12");
        int qpl;
        try{
            qpl = Integer.parseInt(sqpl);
        }
        catch (Exception e){
            JOptionPane.showMessageDialog(MainFrame.instance, "Invalid Input.");
            return;
        }
        
        String testEnvName = (String) JOptionPane.showInputDialog(MainFrame.instance, "Enter Test Envorinment Name...", "ETS Input", JOptionPane.INFORMATION_MESSAGE, null, null, "Standard Tests");
        HashMap critsmap = (HashMap) questionBank.getTestCriterias().getItem();
        ArrayList criterias = (ArrayList) critsmap.get(testEnvName);
        if ( criterias == null ) {
            JOptionPane.showMessageDialog(MainFrame.instance, "Invalid Input.");
            return;
        }

        int i, n;
        TestCriteria t;
        String[] ids;

        StringBuilder sb = new StringBuilder();
        for (Object o : criterias ) {
            t = (TestCriteria) o;
            sb.append("From: "+t.getName() + " Removed: ");
            // Only criteria of type 2 hold an explicit qid list
            if ( t.getType() == 2) {
                ids = t.getQuestionIds();
                // A criteria with no more ids than qpl is left whole. Its "From: ... Removed:"
                // prefix has already been written without a line break, so the next criteria
                // continues on the same report line.
                if (ids.length<=qpl) continue;
                // With 50 ids and qpl 12, n is 38. ids[38] to ids[49] are reported as removed and
                // the first 38 are kept in order.
                n=ids.length - qpl;
                for (i=0;i<qpl;i++)
                    sb.append(ids[n+i]+",");
                sb.append("\r\n");
                String[] downsizeids = new String[n];
                for (i=0;i<n;i++) downsizeids[i]=ids[i];
                t.setQuestionIds(downsizeids);
            }
        }
        questionBank.setChanged(true);

        JTextArea tap = ComponentFactory.createTextArea();
        tap.setRows(10);
        tap.setColumns(60);
        tap.setText(sb.toString());
        JScrollPane sp=ComponentFactory.createScrollPane(tap);
        DialogUtil.showOutputDialog(MainFrame.instance, sp, "Trim Tests", "Output", MainFrame.instance);
    }


    /**
     * Writes all questions, sorted by qid, to a text file.
     */
    public void dumpQuestionsToText() {
        File file = AppGlobals.chooseFile(MainFrame.instance, AppConstants.TXTDUMP);
        
        if(file != null) {
            
            // The answer is passed to convertText for every text written.
            boolean excludecode = JOptionPane.showConfirmDialog(MainFrame.instance, "Exclude code?", "ETS Alert", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;            
            
            FileOutputStream fos = null;
            BufferedWriter wr = null;  
            
            try {
                fos = new FileOutputStream(file);            
                wr = new BufferedWriter(new OutputStreamWriter(fos));                        
                HashMap hm = (HashMap) questionBank.getQuestions().getItem();
                if ( hm != null ){
                    // Keys are sorted as strings, so "Q.10" comes before "Q.2". Entries are
                    // numbered from 1 in that order.
                    TreeSet set = new TreeSet(hm.keySet());// sorted
                    String key;
                    Question q;
                    int c=1;
                    for (Object o : set) {
                        key = (String)o;
                        q = (Question) hm.get(key);
                        wr.write(c++ + ". "+key+"  ");
                        wr.newLine();
                        try{
                            writeQuestion(wr, q, excludecode);
                        }
                        catch (Exception e){
                            // A failure in one question is shown with its qid and rethrown. This
                            // ends the dump at that point, and the outer catch only prints the
                            // trace.
                            JOptionPane.showMessageDialog(MainFrame.instance, "Exception in dumping Qid : "+key+" : "+e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
                            throw e;
                        }
                        wr.newLine();                            
                        wr.write("--------------------------------------------------------");
                        wr.newLine();
                        wr.newLine();
                        wr.newLine();
                    }
                }
                
            }catch (Exception e){
                e.printStackTrace();                
            } 
            finally {
                // The stream is closed even after an error. If opening the file failed, wr is
                // null, and the resulting exception is swallowed here.
                try{
                wr.flush();
                wr.close();
                fos.flush();
                fos.close();
                }
                catch (Exception e){}
            }                                    
        }
        
    }

    /**
     * Writes one file per section in the chosen directory, named "Explanations_" plus the section
     * name plus ".html". It contains every explanation of the section's questions, optionally
     * headed by the qid and wrapped in spans. The two yes/no answers apply to all sections.
     */
    public void exportExplanations() {

        File file = AppGlobals.chooseDirectory(MainFrame.instance, AppConstants.TXTDUMP);

        if(file != null) {

            HashMap secs = (HashMap) questionBank.getSections().getItem();

            int addQids = JOptionPane.showConfirmDialog(MainFrame.instance, "Add Qids?", "ETS Input", JOptionPane.YES_NO_OPTION);
            int spanwrap = JOptionPane.showConfirmDialog(MainFrame.instance, "Wrap inside SPANs?", "ETS Input", JOptionPane.YES_NO_OPTION);

            FileOutputStream fos = null;
            BufferedWriter wr = null;

            Set<Question> qs;
            for ( Object o : secs.values()) {
                Section sec = (Section) o;
                try {
                    fos = new FileOutputStream(file.getCanonicalPath()+File.separator+"Explanations_"+sec.getName()+".html");
                    wr = new BufferedWriter(new OutputStreamWriter(fos));
                    qs = questionBank.getQuestionsForSections(new String[]{sec.getName()});
                    // The file has already been created at this point, so a section with no
                    // question set is left as an empty file, and finally still closes it.
                    if ( qs == null) continue;
                    wr.write("<html><body>");
                    
                    for (Question q : qs) {
                        // Questions with a blank explanation get no entry at all.
                        if ( q.getExplanation() == null || q.getExplanation().trim().length() == 0 ) continue;
                        if ( addQids ==JOptionPane.YES_OPTION ) {
                            wr.write("<br><b>"+q.getQid()+"</b><br><br>");
                            wr.newLine();
                        }
                        else{
                            wr.write("<br>");
                        }
                        
                        if ( spanwrap == JOptionPane.YES_OPTION ) {                            
                            // Each explanation sits in a span whose id is the qid and is followed
                            // by an empty span with id "close_" plus the qid, marking where the
                            // entry ends.
                            wr.write("<span id=\""+q.getQid()+"\">");
                        }                                                
                        if ( q.isExplHTML() )
                            wr.write(q.getExplanation());
                        else 
                            wr.write(AppGlobals.toHtml("bankid", q.getExplanation()));

                        if ( spanwrap == JOptionPane.YES_OPTION ) {
                            wr.write("</span><span id=\"close_"+q.getQid()+"\"/>");
                        }
                        
                        wr.write("<br>"); 
                        wr.newLine();

                        wr.newLine();
                    }
                    wr.write("</body></html>");   
                } catch (Exception e) {
                    // An error in one section is printed and the loop moves on to the next
                    // section.
                    e.printStackTrace();
                }
                finally {
                    try {
                        wr.flush();
                        wr.close();
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void exportReport() {
        Kf8Exporter kfe = new Kf8Exporter(questionBank);
        kfe.generate();
    }

    public void exportMoodleXml() {
        // Prints a console line, then hands the whole bank to the exporter.
        System.out.println("Dumping to moodle xml");
        MoodleXmlExporter mx = new MoodleXmlExporter();
        mx.exportQuestionBank(questionBank);
    }

    public void importQuestions() {
        try{
            String selectedBank = AppGlobals.chooseFilePath(MainFrame.instance, AppConstants.ETSFILE);
            if (selectedBank==null) return;

            // Unlike importSections and compareBank, this does not wait for isLoaded, and it
            // passes the fixed numbers 1 and 26 instead of the editor's version. Both banks go to
            // the import panel, which does the work in the dialog.
            QuestionBank importBank = new QuestionBank(selectedBank, false, null, 1, 26);
            BankImportPanel impPanel = new BankImportPanel(this.questionBank, importBank);

            JScrollPane sp = new JScrollPane(impPanel);

            ContentDialog dlg = new ContentDialog(MainFrame.instance);
            ((BorderLayout) dlg.getLayout()).setHgap(5);
            ((BorderLayout) dlg.getLayout()).setVgap(5);
            
            dlg.add(new JLabel("Please click on Help to understand how this Import feature works..."), BorderLayout.NORTH);
            dlg.add(sp, BorderLayout.CENTER);
            dlg.setSize(550, 650);
            dlg.setLocationRelativeTo(MainFrame.instance);
            dlg.setTitle("Question Loader");
            dlg.setVisible(true);
                             
        }
        catch (Exception e){
            JOptionPane.showMessageDialog(MainFrame.instance, "Exception in processing : "+e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    public void showSummary() {        
        BankTemplateDialog dlg = new BankTemplateDialog(MainFrame.instance, questionBank);
        dlg.pack();
        dlg.setVisible(true);
    }

    public void showErrors() {
        QuestionReviewPanel qerrors = new QuestionReviewPanel(questionBank);
        qerrors.update(null, null);        
        DialogUtil.showDialog(bankEditorPanel, qerrors, "Errors in Question Bank", null);        
    }        

    /**
     * Returns the text unchanged unless excludecode is set; otherwise runs it through both conversions
     * and keeps the result of each one that succeeded.
     * @param qBankSource text as stored in the bank
     * @param excludecode whether the text should be converted
     * @return the text to write
     */
    public String convertText(String qBankSource, boolean excludecode ) {
        // Only Boolean.FALSE in slot 0 counts as a failed conversion. Any other value takes slot 1
        // as the new text. The markup conversion always runs on the result of the code conversion.
        if ( !excludecode ) return qBankSource;                    
        Object[] narr = AppGlobals.convertCode(qBankSource);                    
        String nStr =  Boolean.FALSE.equals(narr[0])?qBankSource:(String) narr[1];
        narr = AppGlobals.convertMarkup(nStr);
        return Boolean.FALSE.equals(narr[0])?nStr:(String) narr[1];                    
    }

    /**
     * Writes the question's first section, type and toughness, then the problem statement, the
     * exhibit when non-empty, a type-specific block, the explanation and the author notes. Every
     * text except the notes goes through convertText. Types other than MCQ, SCQ and DND write
     * nothing between the exhibit and the explanation.
     */
    public void writeQuestion(BufferedWriter wr, Question q, boolean excludecode ) throws Exception
    {
        ArrayList secs = questionBank.getSectionsForQuestion(q);        
        if ( secs!=null && secs.size() > 0 ) {
            wr.write("Section : "+ ((Section) secs.get(0)).getName()+"         Type: "+ q.getType() + "            Toughness: "+ q.getToughness());
            wr.newLine();
        }

        wr.write("Problem Statement : " + convertText(q.getProblemstatement(), excludecode));
        wr.newLine();
        if ( q.getExhibit()!=null && q.getExhibit().length()>0) {
            wr.write("Exhibit "+(q.isExhibitHTML()?"(HTML)":"")+" : "+(convertText(q.getExhibit(), excludecode)));
            wr.newLine();
        }

        // Options are lettered A, B, C and so on. Each entry shows the correct flag and an HTML
        // marker, then the statement and short comment on their own lines.
        char optnID = 'A';
        switch(q.getType()) {
            case MCQ:
            case SCQ:
                AnswerPart ap = (AnswerPart) q.getSpecificPart();
                // A null answer part returns at once, so the explanation and notes are not
                // written. An empty option list only breaks, and they are still written.
                if ( ap== null) {
                    wr.write("No Options.");
					return;
                }
                List opts = ap.getOptions();
                if ( opts== null || opts.size()==0){
                    wr.write("No Options.");                    
                    break;
                }

                for (Object o : opts) {
                    Option opt = (Option)o;
                    wr.newLine();
                    wr.write((optnID++)+".        "+opt.isCorrect()+"      "+(opt.isHTML()?"HTML":""));
                    wr.newLine();
                    wr.newLine();
                    wr.write(opt.getStatement()==null? "":convertText(opt.getStatement(), excludecode));
                    wr.newLine();
                    wr.newLine();
                    wr.write(opt.getShortcomment()==null? "":convertText(opt.getShortcomment(), excludecode));
                    wr.newLine();                                        
                }
               
                break;

            // The three null checks return early, skipping the explanation and notes. Components
            // are numbered from 1 with name, value and type.
            case DND:
                DndSpecificPart dndp = (DndSpecificPart) q.getSpecificPart();
                if ( dndp== null) {
                    wr.write("DnD DP is NULL.");
                    wr.newLine();
					return;
                }

                ComponentData cdata = dndp.getPanelInfo();
                if ( cdata == null) {
                    wr.write("DnD is NULL.");
                    wr.newLine();
					return;
                }

                Collection comps = cdata.getComponents();

                if ( comps == null) {
                    wr.write("DnD is EMPTY.");
                    wr.newLine();
					return;
                }
                int i=1;

                wr.write("DnD Components :  --- ");
                wr.newLine();
                for (Object o : comps) {
                    ComponentSpec spec = (ComponentSpec)o;
                    wr.write((i++) + ". " + spec.getName() + "         " + spec.getValue() + "      " + spec.getType());
                    wr.newLine();
                }

                HashMap hm = cdata.getAssociations();
                if ( hm==null || hm.size()==0) {
                    wr.write("No answer is set.");
                    wr.newLine();
                    break;
                }
                

                // The associations map is written with HashMap.toString, so it appears as
                // {key=value, ...}.
                wr.write(hm.toString());
                wr.newLine();
                break;
        }

        if ( q.getExplanation()!=null && q.getExplanation().length() > 0 ) {
            wr.write("Explanation: "+(q.isExplHTML()?"HTML :":": ")+convertText(q.getExplanation(), excludecode) );
            wr.newLine();
       }

        if ( q.getAuthorNotes()!=null && q.getAuthorNotes().length()>0 ) {
            wr.write("Author Notes: "+q.getAuthorNotes());
            wr.newLine();
        }
    }

    /**
     * Each of problem statement, exhibit and explanation is kept as is with its HTML flag set when
     * already HTML. Otherwise it is run through convertForBank, which returns the text in slot 1,
     * and the flag is set only when slot 0 is Boolean.TRUE. The first section name, image names
     * and options are then copied.
     */
    private void copyQuestionToNonEts(QuestionBank bank, NonETSQuestion target, Question source ) {
        target.setQid(source.getQid());
        target.setToughness(""+source.getToughness());
        String bankid;

        if ( source.isHTML() ) {
            target.setProblemstmt(source.getProblemstatement());
            target.setQInHtml(true);
        }
        else {
            bankid=((BankMetaData) bank.getBankMetaData().getItem()).getBankid();
            Object [] os = AppGlobals.convertForBank(bankid, source.getProblemstatement());
            target.setProblemstmt( (String) os[1]);
            target.setQInHtml(Boolean.TRUE.equals(os[0]));
        }

        if ( source.isExhibitHTML() ) {
            target.setExhibit(source.getExhibit());
            target.setExhibitInHtml(source.isExhibitHTML());
        }
        else {
            bankid=((BankMetaData) bank.getBankMetaData().getItem()).getBankid();
            Object [] os = AppGlobals.convertForBank(bankid, source.getExhibit());
            target.setExhibit( (String) os[1]);
            target.setExhibitInHtml(Boolean.TRUE.equals(os[0]));
        }
        
        if ( source.isExplHTML() ) {
            target.setExplanation(source.getExplanation());
            target.setExplInHtml(true);
        }
        else {
            bankid=((BankMetaData) bank.getBankMetaData().getItem()).getBankid();
            Object [] os = AppGlobals.convertForBank(bankid, source.getExplanation());
            target.setExplanation((String) os[1]);
            target.setExplInHtml(Boolean.TRUE.equals(os[0]));
        }

        // The fill-in flag is true only when the question's specific part is a FillInPart.
        target.setFillIn((source.getSpecificPart() instanceof FillInPart));

        ArrayList secs = bank.getSectionsForQuestion(source);        
        if ( secs!=null && secs.size() > 0 ) {
            target.setSection(((Section) secs.get(0)).getName());
        }

        if ( source.getImgs() != null && source.getImgs().length > 0 ){
            ArrayList imgNames = new ArrayList(source.getImgs().length);
            // Image ids are turned into names through getImageInfo, in the question's id order.
            for (int id : source.getImgs()) {
                imgNames.add( bank.getImageInfo(id).getName());
            }
            target.setImgNames(imgNames);
        }

        // Set the options
        QuestionPart qpt = source.getSpecificPart();
        if ( qpt instanceof AnswerPart ) {
            AnswerPart ap =(AnswerPart) qpt;
            List<Option> opts = ap.getOptions();
            if ( opts!= null && opts.size() > 0) {
                ArrayList options = new ArrayList(opts.size());
                for ( Option opt : opts) {
                    // Each option becomes five strings: statement, short comment, correct flag,
                    // statement-in-HTML flag and comment-in-HTML flag. HTML options set both HTML
                    // flags to "true", and the others take them from each conversion.
                    if ( opt.isHTML() )
                        options.add(new String[] {opt.getStatement(), opt.getShortcomment(), opt.isCorrect()+"", "true", "true"});
                    else {
                        bankid=((BankMetaData) bank.getBankMetaData().getItem()).getBankid();
                        Object [] stmtos = AppGlobals.convertForBank(bankid, opt.getStatement());
                        Object [] shorttos = AppGlobals.convertForBank(bankid, opt.getShortcomment());
                        options.add(new String[] {(String)stmtos[1], (String)shorttos[1], opt.isCorrect()+"", Boolean.TRUE.equals(stmtos[0])+"", Boolean.TRUE.equals(shorttos[0])+""});
                    }
                }
                target.setOptions(options);
            }
        }
    }

    /**
     * One form serves both loading and exporting. It holds the implementation class file, the
     * class name, the data file and whether the class is already on the classpath. Fields start
     * from saved preferences with fixed defaults, and the buttons fill them from file choosers.
     */
    private static class LoaderPanel extends JPanel implements ActionListener
    {            
        JButton helpButton = ComponentFactory.createButton("Help");        
        JButton selectClassButton = ComponentFactory.createButton("Select .class File");
        JButton selectDataButton = ComponentFactory.createButton("Select output data File");

        public JTextField classFileField = ComponentFactory.createTextField();
        public JTextField classNameField = ComponentFactory.createTextField();
        public JTextField dataFileField = ComponentFactory.createTextField();

        JCheckBox classpathCheckBox = ComponentFactory.createCheckBox("Are class files in classpath?");

        JLabel infoLabel = new JLabel();
        String tooltip=null;

        public LoaderPanel() {
            helpButton.addActionListener(this);
            selectClassButton.addActionListener(this);
            selectDataButton.addActionListener(this);

            String txt = "<html><b><font color='red'>To load/export questions from any file, you need to implement teltemex.AnyFormatQuestionFileLoader/AnyFormatQuestionExporter <br>"
                    + "interface available in etseditor.jar. Please select the implementation class file, the name of the class including package name, and the output file name</font></b></html>";
            tooltip="<html><b><font color='red'>To load/export questions from any file, you need to implement <br>"+
                                    "teltemex.AnyFormatQuestionFileLoader/AnyFormatQuestionExporter <br>"+
                                    "interface available in etseditor.jar. Please select the implementation <br>"+
                                    "class file, the name of the class including package name, and the <br>"+
                                    "output file name</font></b></html>";

            infoLabel.setText(txt);
            infoLabel.setPreferredSize(new Dimension(670, 50));
            infoLabel.setToolTipText(tooltip);
            
            BorderLayout lp = new BorderLayout();
            this.setLayout(lp);
            lp.setHgap(10);
            this.add(infoLabel, BorderLayout.NORTH);

            JPanel mp = new JPanel();
            mp.setLayout(new GridBagLayout());
            GridBagConstraints gbc;

            // Class file ...
            gbc = ComponentFactory.createConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            mp.add(new JLabel("Class File"), gbc);

            gbc = ComponentFactory.createConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
            mp.add(classFileField, gbc);
            classFileField.setText(AppGlobals.getPreference(AppConstants.ANYFORMATLOADERCLASS, "C:\\files\\MyMockLoader\\build\\classes\\SampleMockLoader.class" ));

            gbc = ComponentFactory.createConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            mp.add(selectClassButton,gbc);

            // Class Name ...
            gbc = ComponentFactory.createConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            mp.add(new JLabel("Class Name"), gbc);

            gbc = ComponentFactory.createConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
            mp.add(classNameField, gbc);
            classNameField.setText(AppGlobals.getPreference(AppConstants.ANYFORMATLOADERCLASSNAME, "SampleMockLoader"));

            gbc = ComponentFactory.createConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            mp.add(classpathCheckBox, gbc);            
            classpathCheckBox.setToolTipText("<html>If selected, Class.forName() is used to load <br>"+
                    "the class using the given class name otherwise <br>"+
                    "ClassLoader.findClass() is used to load the class <br>"+
                    "from the given .class file.</html>");
            // loadQuestions stores the checkbox as the text "true" or "false", which is read back
            // here ignoring case. A missing preference defaults to unchecked.
            classpathCheckBox.setSelected("true".equalsIgnoreCase(AppGlobals.getPreference(AppConstants.ANYFORMATLOADERCHKB, "false" )));


            // Data File ...
            gbc = ComponentFactory.createConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            mp.add(new JLabel("Data File"), gbc);

            gbc = ComponentFactory.createConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
            mp.add(dataFileField, gbc);
            
            gbc = ComponentFactory.createConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.WEST;
            mp.add(selectDataButton,gbc);
            dataFileField.setText(AppGlobals.getPreference(AppConstants.ANYFORMATQUESTIONS, "c:\\files\\Questions0.txt"));

            this.add(mp, BorderLayout.CENTER);

            this.add(helpButton,BorderLayout.SOUTH);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Picking a class file fills its path and takes the class name from the part before
            // the first dot, so "SampleMockLoader.class" gives "SampleMockLoader" with no package.
            // Cancelling a chooser returns null, and the exception this causes is swallowed,
            // leaving the fields unchanged.
            Object source = e.getSource();
            try {
                if ( source==this.helpButton) {
                    String text = "For Loading Questions: You just have to write a java class that reads a file and returns an array of NonETSQuestion objects.\r\n\r\nETS Editor calls ArrayList<NonETSQuestion> loadFile(String questionFile) method and HashMap<String, byte[]> getImages() to load the questions and images from the file. Images is just a hashmap of name of the image and image data. If you don't have images, you can return emtpy hashmap.\r\n\r\nNonETSQuestion is a straight forward data object that captures all the properties of a mock question - \r\nString section, toughness, problemstmt, explanation, exhibit, authornotes;\r\n\r\nboolean qInHtml, exhibitInHtml, explInHtml <- set qInHtml to true if question text is in HTML;\r\n\r\nArrayList<String[]> options;  // { {opttiontext, explanationtext, true|false ->whether the option is a right answer or not, true|false ->whether the option and option comment is in HTML or not}, {opt, expl, true|false, true|false}, ... }\r\n\r\nArrayList<String> imgNames;     // { {name1, name2, ... } ->Only if you have images. Return empty if you don't.\r\n\r\nboolean fillIn; -> whether the question is a fill in type or not.\r\n\r\nThe teltemex.AnyFormatQuestionFileLoader interface can be seen using javap -classpath .\\etseditor.jar teltemex.AnyFormatQuestionFileLoader command.\r\n\r\npublic interface teltemex.AnyFormatQuestionFileLoader{\r\npublic abstract java.util.HashMap getImages() throws java.lang.Exception;\r\npublic abstract java.util.ArrayList loadFile(java.lang.String) throws java.lang.Exception;\r\n}\r\n\r\nFor Exporting Questions: You need to implement teltemex.AnyFormatQuestionExporter interface. It has only one method:\r\nvoid setQuestions(ArrayList<NonETSQuestion> questionsList, HashMap<String, byte[]> images, HashMap<String, String> sectionObjectives, String exportFilePath);\r\nIn this method, you can iterate through the questions and print them to a file however you like.\r\n\r\nThat's it.";
                    JTextArea ta = new JTextArea(10, 50);
                    ta.setLineWrap(true);
                    ta.setWrapStyleWord(true);
                    ta.setText(text);
                    JScrollPane sp = new JScrollPane(ta);
                    DialogUtil.showDialog(MainFrame.instance, sp, "Any File Loader Help", MainFrame.instance);
                }
                else if ( source==this.selectClassButton) {
                    File file = AppGlobals.chooseFile(MainFrame.instance, AppConstants.ANYFORMATLOADERCLASS);
                    classFileField.setText( file.getCanonicalPath());
                    classNameField.setText( file.getName().split("\\.")[0]);                    
                } else if ( source==this.selectDataButton) {
                    File file = AppGlobals.chooseFile(MainFrame.instance, AppConstants.ANYFORMATQUESTIONS);
                    dataFileField.setText( file.getCanonicalPath());
                }
            } catch (Exception ex) {                
            }

        }

    }
    
    /**
     * Closes the question edit dialog. 
     */
    public class WindowCloseListener extends WindowAdapter {

		/**
		 * Closes the question editor when its window is being closed.
		 */
        @Override
        public void windowClosing(WindowEvent e) {
            // Closing the navigation dialog by its window frame runs the same cleanup as
            // NPOC_CANCEL. The class is an inner class so it can reach the controller's fields
            // through that call.
            closeQuestionEditor();
        }    
    }

}  // End of QuestionBankController class

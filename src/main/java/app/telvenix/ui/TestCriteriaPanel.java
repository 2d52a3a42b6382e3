/*
 * Shows and edits one test criteria of a question bank in a Swing form, made up of toughness
 * checkboxes, a selection-type choice, a section table or dynamic property sheet, a summary,
 * comments and Save, Reset and View Questions buttons. The panel registers with the bank's
 * collections and reacts in update(): a TESTCRITERIA notification stores the collection's item as
 * the saved criteria and puts a clone in the shared field criteria. Every inner panel reads and
 * edits that clone and then calls refreshPanels, so the stored object changes only when Save
 * copies the clone into it. View Questions resolves question ids from the bank, or for dynamic
 * criteria from a server reply, and lists them in a dialog. setBank must run before any
 * notification, since it fills the sections array and question counts that the table reads.
 */
package app.telvenix.ui;

import app.model.BankEvent;
import app.model.BankMetaData;
import app.model.ProgressListener;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.model.ToughnessLevel;
import app.ui.AuthorCollection;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.CommandHandler;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.quiz.core.ui.DynamicTestDetailsPanel;
import app.ui.NodeType;
import app.ui.QuestionNavigator;
import app.ui.RowSorter;
import app.quiz.core.ui.account.EmailUtil;
import app.util.AppGlobals;
import app.util.BeanProperty;
import app.util.KeyUtil;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumnModel;

/**
 * Answers its own buttons and the disabled checkbox through actionPerformed, takes change notices
 * from the bank collections through update, and meets the navigator contract by handing the move
 * methods to the question table shown by View Questions.
 */
public class TestCriteriaPanel extends BasePanel implements ActionListener,QuestionNavigator{
    
    JTable sectionTable;
    JButton cancelButton;
    JButton helpButton;
    RowSorter sortedModel;
    JButton saveButton;
    JButton resetButton;
    JButton viewQuestionsButton;
    JCheckBox disabledCheckBox;
    /**
     * Holds the criteria's comments; the text is copied into the criteria only by saveCriteria,
     * and the editor is filled only when a TESTCRITERIA notice arrives.
     */
    JEditorPane commentsEditor = ComponentFactory.createEditorPane();
    
    /**
     * Assigned only in the TESTCRITERIA branch of update, so it stays null until a criteria has
     * been delivered; setBank checks it for null for that reason.
     */
    AuthorCollection criteriaSource;
    AuthorCollection infomatrixSource;
    AuthorCollection toughnessSource;
    AuthorCollection questionsSource;
    /**
     * Map taken from the infomatrix collection, keyed by strings of the form
     * sectionId_toughnessLevel with Integer counts; the section table's Available Questions column
     * sums its entries.
     */
    HashMap questionCounts;
    
    Section[] sections;
    QuestionBank bank;
    /**
     * Shared by every instance; the constructor sets its id to -1 so it sorts ahead of sections
     * with higher ids and can be stored in section ranges like a real section.
     */
    private static Section noSection = new Section("No Section");
    
    /**
     * The inner panels are created as fields, before the constructor body runs, so they already
     * exist when setBank triggers update(null,null).
     */
    HeaderPanel headerPanel=new HeaderPanel();
    ToughnessPanel toughnessPanel = new ToughnessPanel();
    SelectionTypePanel selectionTypePanel = new SelectionTypePanel();
    SectionPanel sectionPanel = new SectionPanel();
    DynamicPropertiesPanel dynamicPanel = new DynamicPropertiesPanel();
    /**
     * Card panel with two cards, "sectionp" for the section table and "dynap" for the dynamic
     * property sheet; SelectionTypePanel chooses between them by criteria type.
     */
    JPanel cardPanel;
    SummaryPanel summaryPanel = new SummaryPanel();
    /**
     * Built after setBank, so the first update pass does not reach it; it is filled only by
     * viewQuestions.
     */
    QuestionTable questionsPanel;
    JPanel questionsContainer;
    
    
    private Font font;     
    private Color borderColor = Color.black;
    
    CardLayout cardLayout = new CardLayout();
    /**
     * Working copy, cloned from savedCriteria; all edits land here and reach savedCriteria only
     * through saveCriteria.
     */
    private TestCriteria criteria;
    /**
     * The object held by the criteria collection; resetCriteria copies it back over the working
     * copy.
     */
    private TestCriteria savedCriteria;
    /**
     * Bank loaded by main and then shown by showDemo once loading reports done.
     */
    static QuestionBank demoBank = null;
    
    
    /**
     * Order matters: cards are added before buildLayout places the card panel, and buildLayout
     * runs before setBank because a full checkbox rebuild calls validate on the toughness panel's
     * parent, which exists only once buildLayout has added the panel.
     */
    public TestCriteriaPanel(QuestionBank bank,CommandHandler commandHandler){
        // Sets the id on the shared static section every time, before setBank sorts it into the
        // sections array.
        noSection.setId(-1);
        saveButton = ComponentFactory.createButton("Save");
        disabledCheckBox = ComponentFactory.createCheckBox("Disabled");
        disabledCheckBox.setBackground(Color.white);
        disabledCheckBox.setToolTipText("If checked, users will not be allowed to take this test. Used to disable Standard Test in Trial version.");
        disabledCheckBox.addActionListener(this);
        saveButton.setToolTipText("Saves the Test Criteria to the Bank. Does not save the Bank to the file.");
        resetButton = ComponentFactory.createButton("Reset");
        resetButton.setToolTipText("Reverts back to the original values.");
        viewQuestionsButton = ComponentFactory.createButton("View Questions");
        viewQuestionsButton.setToolTipText("Shows the question ids for this test criteria.");
        saveButton.addActionListener(this);
        resetButton.addActionListener(this);
        viewQuestionsButton.addActionListener(this);
        cardPanel = new JPanel(cardLayout);
        cardPanel.add(sectionPanel,"sectionp");
        cardPanel.add(dynamicPanel,"dynap");
        buildLayout();
        
        setBank(bank);
        questionsPanel = new QuestionTable(bank,this);
        questionsPanel.setCommandHandler(commandHandler);
        questionsContainer = new JPanel();
        questionsContainer.setLayout(new BorderLayout());
        questionsContainer.add(new JScrollPane(questionsPanel));
        
    }
    /**
     * Detaches from the previous bank's collections when one was set, registers with the new
     * bank's toughness, infomatrix and questions collections, rebuilds the sorted sections array,
     * takes the question counts and then runs the full no-collection refresh in update so the
     * checkboxes and table columns match the new bank.
     */
    public void setBank(QuestionBank b){
        if(bank != null) {
            if(criteriaSource != null) criteriaSource.deleteObserver(this);
            infomatrixSource.deleteObserver(this);
            toughnessSource.deleteObserver(this);
            questionsSource.deleteObserver(this);
        }
        this.bank = b;
        this.toughnessSource = b.getToughnessLevels();
        toughnessSource.addObserver(this);
        this.infomatrixSource = b.getInfomatrix();
        infomatrixSource.addObserver(this);
        this.questionsSource = b.getQuestions();
        questionsSource.addObserver(this);
        
            TreeSet sdata  = new TreeSet<Section>(
                new Comparator<Section>(){
                    public int compare(Section o1,Section o2){
                        return o1.getId()-o2.getId();
                } 
            });
            // Reads the section map's values; the map keys are not used.
            sdata.addAll(((HashMap<Long,Section>)b.getSections().getItem()).values());
            
            sdata.add(noSection);
            
            this.sections = (Section[])sdata.toArray(new Section[sdata.size()]);  
            
            
            questionCounts = (HashMap)infomatrixSource.getItem();
            
        // A null observable selects the full-rebuild branch of update.
        update(null,null);
    }
    /**
     * Stacks header, summary, toughness, selection type, card panel, comments and button row in
     * one GridBag column at y 0 to 6, each with a 5 pixel margin except the button row. Only the
     * card panel and the comments pane use BOTH fill.
     */
    private void buildLayout(){
        commentsEditor.setPreferredSize(new Dimension(200,50));
        font = this.getFont();
        this.setOpaque(true);
        this.setBackground(Color.white);
        this.setLayout(new GridBagLayout());
        
        Insets margin = new Insets(5,5,5,5);
        
        GridBagConstraints c = ComponentFactory.createConstraints(0,0,1,1,1,0,GridBagConstraints.HORIZONTAL);
        c.insets = margin;
        add(headerPanel,c);
        
        c = ComponentFactory.createConstraints(0,1,1,1,1,0,GridBagConstraints.HORIZONTAL);
        c.insets = margin;
        add(summaryPanel,c);
        
        c = ComponentFactory.createConstraints(0,2,1,1,1,0,GridBagConstraints.HORIZONTAL);
        c.insets = margin;
        add(toughnessPanel,c);
        
        c = ComponentFactory.createConstraints(0,3,1,1,1,0,GridBagConstraints.HORIZONTAL);
        c.insets = margin;
        add(selectionTypePanel,c);
        
        c = ComponentFactory.createConstraints(0,4,1,1,1,1,GridBagConstraints.BOTH);
        c.insets = margin;
        // Starts on the section table card; updateSelection later switches cards by criteria type.
        cardLayout.show(cardPanel,"sectionp");
        add(cardPanel,c);
        
        JScrollPane scrollPane = new  JScrollPane(commentsEditor);
        scrollPane.setToolTipText("Add comments for this Test Criteria.");
        commentsEditor.setToolTipText("Add comments for this Test Criteria.");
        scrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor),"Comments"));
        c = ComponentFactory.createConstraints(0,5,1,1,1,0,GridBagConstraints.BOTH);
        c.insets = margin;
        commentsEditor.setMinimumSize(new Dimension(300,100));
        add(scrollPane,c);
        
        Box buttonBox = new Box(BoxLayout.X_AXIS);
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(disabledCheckBox);
        buttonBox.add(saveButton);
        buttonBox.add(resetButton);
        buttonBox.add(viewQuestionsButton);
        buttonBox.add(Box.createHorizontalGlue());
        
        // The button row is not stretched; the glue on both sides keeps the buttons centred inside
        // the box.
        c = ComponentFactory.createConstraints(0,6,1,1,0,0,GridBagConstraints.NONE);
        c.insets = new Insets(0,0,3,0);
        add(buttonBox,c);
        
    }
    /**
     * Copies the comments, commits any cell still being edited in the property sheet so its typed
     * value is not lost, writes the sheet into the working criteria, then copies the working
     * criteria into the stored one and marks the bank changed. Requires both criteria fields to be
     * set, which actionPerformed checks before calling.
     */
    public void saveCriteria(){
        criteria.setComments(this.commentsEditor.getText());
        dynamicPanel.propertySheet.getTable().commitEditing();
        dynamicPanel.propertySheet.writeToObject(criteria);
        savedCriteria.copyFrom(criteria);
        bank.setChanged(true);
    }
    
    /**
     * Discards unsaved edits by copying the stored criteria over the working copy and redrawing
     * the panels from it.
     */
    public void resetCriteria(){
        criteria.copyFrom(savedCriteria);
        refreshPanels();
    }
    
    /**
     * For dynamic criteria the ids come from fetchQuestionIdsFromServer and are resolved by the
     * bank; for every other type the bank selects questions from the criteria itself. The result
     * is pushed into the question table, which is then shown in a dialog.
     */
    public void viewQuestions(){
        AuthorCollection ac = null;
        
        // type 3: dynamic selection, the question ids come from the server
        if(criteria.getType() == 3){
            ArrayList<String> list = fetchQuestionIdsFromServer(criteria);
            ac = bank.getQuestions(list);
        }else{
            ac = bank.getQuestions(criteria);
        }
        
        
        questionsPanel.update(ac,null);
        
        DialogUtil.showDialog(this,questionsContainer,"Questions List",null);
        
    }
    /**
     * Dispatches by event source; the disabled checkbox writes its state straight into the working
     * criteria, so it is kept only after Save.
     */
    public void actionPerformed(ActionEvent evt){
        // Handle Save/Reset/View Questions Buttons; they do nothing until a criteria has arrived.
        if(criteria == null) return;
        if(evt.getSource() == saveButton){
            saveCriteria();
        }else if(evt.getSource() == resetButton){
            resetCriteria();
        }else if(evt.getSource() == viewQuestionsButton){
            viewQuestions();
        }else if(evt.getSource() == disabledCheckBox && criteria != null){
            criteria.setDisabled(disabledCheckBox.isSelected());
        }
    }
    
    
    
    /**
      * Updates the values seen in all the panels to match that of the criteria object.
      */
    public void refreshPanels(){
        headerPanel.refreshTitle();
        summaryPanel.refreshSummary();
        toughnessPanel.rebuildCheckBoxes(false);
        selectionTypePanel.updateSelection();
        sectionPanel.refreshContents(false);
        dynamicPanel.loadFromCriteria();
        if(criteria != null && criteria.isDisabled()){
            disabledCheckBox.setSelected(true);
        } else {
            disabledCheckBox.setSelected(false);
        }
    }
    
    /**
     * Reacts to change notices from the observed collections, and to a null observable sent by
     * setBank for a full rebuild.
     */
    public void update(Observable o,Object arg){
       AuthorCollection collection = (AuthorCollection)o;
        
       // With no collection the checkboxes and table structure are rebuilt for the current bank,
       // and the disabled checkbox is cleared whatever criteria holds.
       if(collection == null){
           headerPanel.refreshTitle();
           toughnessPanel.rebuildCheckBoxes(true);
           selectionTypePanel.updateSelection();
           sectionPanel.refreshContents(true);
           summaryPanel.refreshSummary();
           dynamicPanel.loadFromCriteria();
           disabledCheckBox.setSelected(false);
       }else{
       
        switch(collection.type){
        // A newly delivered criteria is cloned so the form edits a private copy; the stored object
        // is touched again only by save and reset.
        case TESTCRITERIA:
               criteriaSource = ((AuthorCollection)o);
               savedCriteria = (TestCriteria)criteriaSource.getItem();
               criteria = (TestCriteria)savedCriteria.clone();
               headerPanel.refreshTitle();
               toughnessPanel.rebuildCheckBoxes(false);
               selectionTypePanel.updateSelection();
               sectionPanel.refreshContents(false);
               summaryPanel.refreshSummary();
               dynamicPanel.loadFromCriteria();
               // The comments editor is loaded only here, not in refreshPanels.
               commentsEditor.setText(criteria.getComments());
               if(criteria != null && criteria.isDisabled()){
                   disabledCheckBox.setSelected(true);
               } else {
                   disabledCheckBox.setSelected(false);
               }
               break;
          // SECTIONS and INFOMATRIX rebuild the sections array and then fall through into the
          // TOUGHNESSLEVELS case and then into QUESTIONS, so they also rebuild the checkboxes; a
          // toughness change also refreshes the table and summary; a question change only
          // refreshes the table and summary.
          case SECTIONS:
          case INFOMATRIX:
              // Check if the Sections list in the bank would have 
              // changed a bit.
              TreeSet sdata  = new TreeSet<Section>(
                new Comparator<Section>(){
                    public int compare(Section o1,Section o2){
                        return o1.getId()-o2.getId();
                } 
            });
            // Same ordering as in setBank, so row positions stay sorted by id after the bank's
            // sections change.
            sdata.addAll(((HashMap<Long,Section>)bank.getSections().getItem()).values());
            
            sdata.add(noSection);
            
            this.sections = (Section[])sdata.toArray(new Section[sdata.size()]);
            sectionPanel.refreshContents(true);
            summaryPanel.refreshSummary();
          case TOUGHNESSLEVELS:
               // New toughness levels added ?
               toughnessPanel.rebuildCheckBoxes(true);
               sectionPanel.refreshContents(true);
               summaryPanel.refreshSummary();
          case QUESTIONS:
               sectionPanel.refreshContents(true);
               summaryPanel.refreshSummary();
               break;
          default:
              
          break;
        }
        }
    }
    
    /**
     * Loads the bank from a fixed local path; showDemo runs from the listener's done callback,
     * that is, only after loading reports done.
     */
    public static void main(String args[]) throws Exception{
        demoBank = new QuestionBank("c:\\temp\\test.ets",false,new ProgressListener(){

            public void progressed(int i) {}
            public void done(BankEvent event) {
                showDemo();
            }},1,26);  
    }
    
    @Override
    public boolean hasPrevious() {
       // Navigation moves through the question table filled by viewQuestions.
       return this.questionsPanel.hasPrevious();
    }
    @Override
    public boolean hasNext() {
       return this.questionsPanel.hasNext(); 
    }
    @Override
    public Object previous() {
        return this.questionsPanel.previous();
    }
    @Override
    public Object next() {
        return this.questionsPanel.next();
    }
    /**
     * The index and selection queries are not delegated and answer with fixed null or 0 values.
     */
    @Override
    public Object getItemAt(int i) {
        return null;
    }
    @Override
    public int indexOfItem(Object obj) {
        return 0;
    }
    public int getTotal() {
        return 0;
    }
    @Override
    public Object getSelectedItem() {
        return null;
    }
    @Override
    public int getItemCount() {
        return 0;
    }
    
    /**
     * Builds a panel on the demo bank and feeds it a new TestCriteria through an AuthorCollection
     * of type TESTCRITERIA, the same path by which update receives a real criteria.
     */
    public static void showDemo(){
        demoBank.setChanged(true);
        JFrame f = new JFrame();
        f.setTitle("asdf");
        TestCriteriaPanel b = new TestCriteriaPanel(demoBank,null);
        TestCriteria tc = new TestCriteria();
        tc.setComments("asdf adfasdfadsf");
        AuthorCollection ac = new AuthorCollection();
        ac.setItem(tc,NodeType.TESTCRITERIA);
        ac.addObserver(b);
        ac.notifyObservers();
        f.add(b);
        f.pack();
        f.setDefaultCloseOperation(f.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
    
    
    
    /**
     * Asks a server, or an alternate address, for the question ids of a dynamic test and returns
     * the ids that exist in this bank, or null after showing a message on any failure or cancel.
     * The bank must carry a public key, used to encrypt the request.
     */
    public ArrayList fetchQuestionIdsFromServer(TestCriteria criteria){
                
                int qid_count = 0;
                BankMetaData metaData = (BankMetaData)bank.getBankMetaData().getItem();
                ArrayList<String> result = null;
                String bpk = metaData.getBankpublickey();
                
            
                // A missing or empty public key ends the request at once, since the request body
                // is encrypted with that key.
                if(bpk == null || bpk.length() == 0){
                    JOptionPane.showMessageDialog(MainWindow.instance, "This option is available only for QuestionBanks that are encrypted.",
                            "ETS Alert",
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                
                PublicKey pk = null;

                try {
                    pk = KeyUtil.parsePublicKey(metaData.getBankpublickey());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(MainWindow.instance, "Invalid Public Key.",
                            "ETS Alert",
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                
                
                // The details dialog is built from the panel's own criteria field; viewQuestions
                // passes that same object as the parameter, so the two match. Cancelling the
                // dialog returns null.
                DynamicTestDetailsPanel dtdp = new DynamicTestDetailsPanel(this.criteria);
        
                if(DialogUtil.showDialog(MainWindow.instance,dtdp,
                    "Dynamic Test Details",null,null)){
                        dtdp.apply();
                }
                else  return  null;
                
                Map parameters = dtdp.getParameters();
                
                // Plain query part with the bank id and versions, sent beside the encrypted part.
                String baseURL = "bankid=" + metaData.getBankid()
                    + "&majorversion=" + metaData.getMajorversion() + "&minorversion=" +metaData.getMinorversion() ;
                
                // Local address and host name default to "na" when they cannot be looked up.
                String localip = "na";
                String localhost = "na";
                try {
                    InetAddress ia = InetAddress.getLocalHost();
                    localip = ia.getHostAddress();
                    localhost = ia.getHostName();
                } catch (Exception ignore) {
                }
                // Command text of key=value pairs joined by '&', encrypted as a whole below.
                // Appending a null Object writes the four letters null as the order id, and each
                // dialog parameter is added as key=value followed by '&'.
                StringBuilder sb = new StringBuilder("actualcmd=com.enthuware.ets.GetDynamicTestCommand&");
                sb.append("useremail=").append(EmailUtil.getUserEmail(metaData));
                sb.append("&orderid=").append((Object) null);
                
                sb.append("&testname=").append(criteria.getName());
                sb.append("&localip=").append(localip);
                sb.append("&localhost=").append(localhost);
                sb.append("&");
                for(Object key : parameters.keySet()){
                    String oStr=key+"="+parameters.get(key)+"&";
                    sb.append(oStr);
                }
                
                String secureData = null;
                try {
                    // If encryption throws, secureData stays null and the fetch goes ahead with
                    // it.
                    secureData = KeyUtil.encrypt(sb.toString(), pk);
                } catch (Exception ex) {
                }
                
                
                try {
                        String data = "";
                        try {
                                // When the criteria is not set to use the server URL, the thrown
                                // exception sends control straight into the alternate-URL branch.
                                if (!criteria.isUseserverurl()) {
                                        throw new Exception();
                                }
                                data = AppGlobals.fetch(metaData.getServerurl(), baseURL, secureData);
                        } catch (Exception e) {
                                // An alternate address ending in .html or .txt, in any letter
                                // case, is read as plain content with no parameters; any other is
                                // called like the server. With no alternate address the error is
                                // rethrown and the outer catch shows the connection message.
                                String altURL = criteria.getAlternateURL();
                                if (altURL != null) {
                                        if (altURL.toLowerCase().endsWith(".html")
                                                        || altURL.toLowerCase().endsWith(".txt")) {
                                                data = AppGlobals.fetchContent(altURL);
                                        } else {
                                                data = AppGlobals.fetch(altURL, baseURL, secureData);
                                        }
                                } else {
                                        throw e;
                                }
                        }
                        
                        // The reply is expected as status=S;message=M;data=IDS. The markers are 7,
                        // 9 and 6 characters long, which gives the offsets used below.
                        int i = data.indexOf("status=");
                        int j = data.indexOf(";message=");
                        int k = data.indexOf(";data=");
                        // Status and message present with the data marker absent or last in the
                        // text means no ids came back. Example: status=false;message=busy has no
                        // data marker, so the message shown is busy.
                        if (i > -1 && j > i && (k == -1 || k+6==data.length())) {
                                String msg = "";
                                if (k == -1)
                                        msg = data.substring(j+9);
                                else
                                        msg = data.substring(j+9, k);

                                JOptionPane.showMessageDialog(MainWindow.instance, "Server returned no questions. Message from server : "+msg
                                                + "\r\n"
                                                + "Please contact "
                                                + metaData.getHomepageurl()
                                                + " for more information.",
                                                "ETS Alert",
                                                JOptionPane.ERROR_MESSAGE);
                                return null;
                        }

                        // Any marker missing, or the message marker not after the status marker,
                        // is treated as a malformed reply.
                        if (i <= -1 || j <= i || k <= -1) {
                        JOptionPane.showMessageDialog(MainWindow.instance, "Server returned an invalid response. Please contact "
                                + metaData.getHomepageurl()
                                + " for more information.",
                                                "ETS Alert",
                                                JOptionPane.ERROR_MESSAGE);
                                return null;
                        }

                        // Example: status=true;message=ok;data=Q1,Q2 gives i 0, j 11, k 22, so
                        // status is true, message is ok and qids is Q1,Q2.
                        String status = data.substring(i + 7, j);
                        String message = data.substring(j + 9, k);
                        String qids = data.substring(k + 6).trim();
                        // Only the exact lowercase text true is accepted as status.
                        if (!"true".equals(status)) {
                                JOptionPane.showMessageDialog(MainWindow.instance, "Server did not accept the request. Message from server : \r\n"
                                                + message
                                                + "\r\n"
                                                + "Please contact "
                                                + metaData.getHomepageurl()
                                                + " for more information.",
                                                "ETS Alert",
                                                JOptionPane.ERROR_MESSAGE);
                                return null;

                        }

                        // Parse qids into an array.
                        String[] questionIds = qids.split(",");
                        // An empty data part was already caught above, since then k+6 equals the
                        // length.
                        ArrayList<String> qidList = new ArrayList<String>();
                        if (questionIds.length == 0) {
                                JOptionPane.showMessageDialog(MainWindow.instance, "Server returned no questions. "
                                                + "Please contact "
                                                + metaData.getHomepageurl()
                                                + " for more information.",
                                                "ETS Alert",
                                                JOptionPane.ERROR_MESSAGE);
                                return null;
                        }
                        
                        // Ids unknown to this bank are dropped and flagged; the known ones are
                        // kept in server order.
                        boolean missingQIDFound = false;
                        for(String q:questionIds){
                                if(!bank.doesQIDExist(q)){
                                    missingQIDFound = true;
                                }else{
                                    qidList.add(q);
                                }
                        }
                try {
                        // After warning about unknown ids, the known ones are still returned if
                        // any remain, otherwise null.
                        if (missingQIDFound) {
                                JOptionPane.showMessageDialog(MainWindow.instance, "Server returned QuestionIds that are not available in this QuestionBank. "
                                                + "Please update your QuestionBank from : "
                                                + metaData.getHomepageurl(),
                                                "ETS Alert",
                                                JOptionPane.ERROR_MESSAGE);
                                
                                if (qidList.size() <= 0) {
                                    return null;
                                }
                                else return qidList;
                                
                        }
                        else return qidList;
                } catch (Exception ex) {
                        JOptionPane.showMessageDialog(MainWindow.instance, "Unable to create new Test : " + ex.getMessage(),
                                        "ETS Alert",
                                        JOptionPane.ERROR_MESSAGE);
                        return null;
                }
                } catch (Exception ex) {
                        JOptionPane.showMessageDialog(MainWindow.instance,
                                        "Unable to receive data from Server. Either the server is down or you have no internet connection.\r\n"
                                                        + "Please check Tools -> Proxy Settings.",
                                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                }
        
        // Reached only after the outer catch has shown its connection message.
        return null;
    }
    
    
    
    
    
    
    
    
        /**
      * Table Model to show the sections for selection.
      */
    private class SectionTableModel extends BaseTableModel{
       
        String[] columnNames = {"Select",
                                "Sections",
                                "Available Questions",
                                "Selected Range",
                                "Number of Questions in Test"};
        
        
        public SectionTableModel(){}
        
       public Class getColumnClass(int columnIndex){
        if(columnIndex == 0){
            return Boolean.class;
        }else{
            return String.class;
        }
    }
    public String getColumnName(int columnIndex){
        return columnNames[columnIndex];
    }
    public int getRowCount() {
        
        if(sections == null) return 0;
        
        return sections.length;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Column 2 adds up the counts for the section over the criteria's toughness levels. Example:
     * section 4 with levels 1 and 2 reads keys 4_1 and 4_2; counts 3 and none give 3.
     */
    public Object getValueAt(int row,int col){
        int[][] ranges=null;
        int sectionId=-1;
        // Before a criteria has arrived only the section names are shown.
        if(criteria == null && col != 1) return null;
        switch(col){
            case 0:
             ranges = criteria.getSectionranges();

            if(ranges == null || ranges.length == 0) return false;

            sectionId = sections[row].getId();
            for(int[] r:ranges){
                if(r[0] == sectionId){
                    return true;
                }
            }
            return false;
            case 1:
             return sections[row].getName();
            case 2:
                int[] toughnesslevels = criteria.getToughnesslevels();
                if(toughnesslevels == null || toughnesslevels.length == 0){
                    return 0;
                }else{
                    int count=0;
                    for(int tl:toughnesslevels){
                       Integer c = (Integer)questionCounts.get(sections[row].getId()+"_"+tl);
                       if(c != null){
                           count += c;
                       }
                    }
                    return count;
                }
            case 3:
                int[][] sectionranges = criteria.getSectionranges();
                if(sectionranges == null || sectionranges.length == 0){
                    return " - ";
                }else{
                    // 3: Selected Range
                    sectionId = sections[row].getId();
                    for(int[] r:sectionranges){
                        if(r[0] == sectionId){
                           return r[1]+" - "+r[2];
                       }
                    }
                    return " - ";
                }
                // Random criteria show no per-section count; otherwise a range with both ends
                // nonzero gives end - start + 1, so 5 to 12 gives 8.
                case 4:
                    // 4: Number of Questions in Test.
                    if(criteria.getType() == 0){
                        return " - ";
                    }
                    sectionranges = criteria.getSectionranges();
                    if(sectionranges == null || sectionranges.length == 0){
                        return 0;
                    }else{
                        sectionId = sections[row].getId();
                        for(int[] r:sectionranges){
                            if(r[0] == sectionId){
                                if(r[2] != 0 && r[1] != 0){
                                    return r[2]-r[1]+1;
                                } else {
                                    return " - ";
                                }
                            }
                        }
                        return " - ";
                    }
            }
            // Returned only for a column index outside 0 to 4.
            return "asdf";
    }

    /**
     * Range criteria allow ticking any section and editing the range only of ticked sections;
     * random criteria allow ticking only; hardcoded and dynamic criteria allow no edits. A refused
     * range edit shows a message from inside this check.
     */
    public boolean isCellEditable(int rowIndex,int columnIndex){
        if(criteria == null) return false;
        if(criteria.getType() == 1){
            if(columnIndex == 0){
                return true;
            }else if(columnIndex == 3){
                int[][] sectionranges = criteria.getSectionranges();
                if(sectionranges == null){
                    JOptionPane.showMessageDialog(TestCriteriaPanel.this,
                        "Please select this section first to change the range of questions.",
                        "ETS Alert",
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                for(int[] r:sectionranges){
                    if(r[0] == sections[rowIndex].getId()){
                        return true;
                    }
                } 
                JOptionPane.showMessageDialog(TestCriteriaPanel.this,
                    "Please select this section first to change the range of questions.",
                    "ETS Alert",
                    JOptionPane.ERROR_MESSAGE);
                return false;   
            }else {
                return false;
            }
        }else if(criteria.getType() == 0){
            if(columnIndex == 0){
                return true;
            }else if(columnIndex == 3){
                JOptionPane.showMessageDialog(TestCriteriaPanel.this,
                "You cannot set section ranges if the Question Selection Criteria is Random.",
                "ETS Alert",
                JOptionPane.ERROR_MESSAGE);
                
                return false;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * Ticks every row through setValueAt, which adds a default range only for sections not yet
     * ticked, then redraws once more.
     */
    private void selectAllSections(){
        if(sections == null) return;
        for(int i=0;i<sections.length;i++){
            setValueAt(true,i,0);
        }
        refreshPanels();
    }
    
    /**
     * Column 0 adds or removes the section's range entry by building a new array; column 3 parses
     * a new start and end for a ticked section.
     */
    public void setValueAt(Object value,int row,int colInt){
        if(colInt == 0){
            // 0: Select column 
            int[][] sectionranges = criteria.getSectionranges();
            if(sectionranges == null || sectionranges.length == 0){
                sectionranges = new int[0][0];
            }
            boolean found = false;
            int newsr[][];
            int sectionId = sections[row].getId();
            for(int[] r:sectionranges){
                if(r[0] == sectionId){
                    found = true;
                    // Unticking copies every other entry into an array one shorter and stores it
                    // back in the criteria.
                    if((Boolean)value == false){
                        int ins=0;
                        newsr = new int[sectionranges.length - 1][];
                        for(int i=0;i<sectionranges.length;i++){
                            if(sectionranges[i][0] != sectionId){
                                newsr[ins++] = sectionranges[i];
                            }
                        }
                        criteria.setSectionranges(newsr);
                        refreshPanels();
                        break;
                    }
                }
            }
            // Ticking appends {sectionId, 1, 1}. Example: {{2,1,5}} after ticking section 7
            // becomes {{2,1,5},{7,1,1}}.
            if(!found && (Boolean)value == true){
                // Add a range for this section.
                newsr = new int[sectionranges.length + 1][];
                for(int i=0;i<sectionranges.length;i++){
                    newsr[i] = sectionranges[i];
                }
                // Set the newly added range for this section
                newsr[newsr.length - 1] = new int[]{sectionId,1,1};
                criteria.setSectionranges(newsr);
                refreshPanels();
            }   
        }else if(colInt == 3){    
            // Range text is split on comma, dash, semicolon or space and must give exactly two
            // tokens, so 3-10 and 3 - 10 both give 3 and 10; a leading minus is treated as a
            // separator, so -3,5 gives 3 and 5.
            if((Boolean)getValueAt(row,0) == false) return;
            String[] split=new String[2];
            
            StringTokenizer st=new StringTokenizer(value+"",",-; ");
            if(st.countTokens()!=2){
                return;
            }
            split[0]=st.nextToken().trim(); // the value of range start.
            split[1]=st.nextToken().trim(); // the value of range end.
            int sectionId = sections[row].getId();

            if(split.length == 2){
                try{
                    int a = Integer.parseInt(split[0]);
                    int b = Integer.parseInt(split[1]);
                    
                    // Zero is refused with a message; text that is not a number is ignored
                    // silently by the catch below.
                    if(a == 0 || b == 0) {
                        JOptionPane.showMessageDialog(TestCriteriaPanel.this,
                        "The range value cannot be 0.",
                        "ETS Alert",
                        JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Writes the new ends into the entries of the array returned by
                    // getSectionranges without calling setSectionranges.
                    int sectionranges[][] = criteria.getSectionranges();  
                    for(int i=0;i<sectionranges.length;i++){
                        if(sectionranges[i][0] == sectionId){
                           sectionranges[i][1] = a;
                           sectionranges[i][2] = b;
                        }
                    }
                    refreshPanels();
                } catch(Exception e){}
            }
        
        }
    }
    
    }
    
    /**
     * Wraps the section table and a Select All button; the table sits behind a RowSorter whose
     * header clicks sort the view.
     */
    public class SectionPanel extends JPanel{
        
        JButton selectAllButton = ComponentFactory.createButton("Select All");
        JLabel totalLabel = ComponentFactory.createLabel("Total Qs : ");
        SectionTableModel tableModel;
        RowSorter sorter;
        JTable table;
        
        public SectionPanel(){
            setOpaque(true);
            setBackground(Color.white);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor),"Step 3: Section Criteria"));
            setPreferredSize(new Dimension(200,200));
            
            
            JPanel temp = new JPanel();
            temp.add(selectAllButton);
            
            tableModel = new SectionTableModel();
            sorter = new RowSorter(tableModel);
            table = ComponentFactory.createTable(sorter);
            sorter.attachHeader(table.getTableHeader());
            // Auto resize is off so the widths set in configureColumns hold and the scroll pane
            // scrolls sideways.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            configureColumns();
            
            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            
            add(scrollPane,BorderLayout.CENTER);
            add(temp,BorderLayout.NORTH);
            selectAllButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    tableModel.selectAllSections();
                }
            });
        }
        private void configureColumns(){
            TableColumnModel model = table.getColumnModel();
            model.getColumn(0).setPreferredWidth(80);
            model.getColumn(1).setPreferredWidth(120);
            model.getColumn(2).setPreferredWidth(120);
            model.getColumn(3).setPreferredWidth(120);
            model.getColumn(4).setPreferredWidth(200);
        }
        /**
         * A structure change can rebuild the table's columns, so the preferred widths are applied
         * again afterwards; a data change keeps the columns.
         */
        public void refreshContents(boolean structureChanged){
            if(structureChanged){
                tableModel.fireTableStructureChanged();
                configureColumns();
            }else{
                tableModel.fireTableDataChanged();
            }
        }
    }
    
    
    /**
     * Property sheet for the four dynamic-test bean properties of TestCriteria; values are read
     * from the criteria on load and written back on save or when the user leaves the dynamic type.
     */
    public class DynamicPropertiesPanel extends JPanel{
        
        PropertySheetPanel  propertySheet;
        Property[]  properties;
        
        
        public DynamicPropertiesPanel(){

            // The properties array must be filled before setProperties hands it to the sheet.
            buildProperties(true);
                
            propertySheet = new PropertySheetPanel();
            propertySheet.setMode(PropertySheetPanel.VIEW_AS_FLAT_LIST);
            propertySheet.setSorting(false);
            propertySheet.setToolBarVisible(false);
            propertySheet.setProperties(properties);
            propertySheet.setDescriptionVisible(true);
            propertySheet.setPreferredSize(new Dimension(300,400));
            
            setLayout(new GridBagLayout());
            
            GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.BOTH);
            add(propertySheet, c);
            
  
            setBackground(Color.white);
            propertySheet.setBackground(Color.white);
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Step 3: Dynamic Test Properties"));
            setPreferredSize(new Dimension(200,200));

        }
        /**
         * Each call replaces the array with four new BeanProperty objects bound to the named
         * TestCriteria properties, all with the given editability.
         */
        public void buildProperties(boolean editable){
            properties = new Property[4];
            properties[0] = new BeanProperty(TestCriteria.class,"onlineparams","Test Criteria",
                    "Dynamic Test Parameters","ETS Viewer will send these values as HTTP parameters to the server. "
                    +"Format: (paramname|displayname|description|type - int or string|" +
                    "defaultvalue|editable - true or false;)*",editable);   
            properties[1] = new BeanProperty(TestCriteria.class,"onlinedesc","Test Criteria","Description for Dynamic Test",
                    "ETS Viewer show this description to the user. "+ 
                    "Example: This test contacts the server to fetch N randomly selected questions out of M most missed questions.", editable);
            properties[2] = new BeanProperty(TestCriteria.class,"useserverurl","Test Criteria","Use Server URL",
                    "If checked, ETS Viewer will first try to retrieve questions from Server URL and then go to Alternate URL. " +
                    "If you have a set of questions that doesn't change too often, put it as html or txt file and uncheck this box.",editable);
            properties[3] = new BeanProperty(TestCriteria.class,"alternateURL","Test Criteria","Alternate URL",
                    "ETS Viewer will use this to fetch questions if Bank's ServerURL does not work. " +
                    "Example: http://questions.example/mostmissedquestions.html",editable);
            
        }
        
        /**
         * Skips loading while no criteria exists, so the sheet keeps its earlier values.
         */
        public void loadFromCriteria(){
            if( criteria != null){
               propertySheet.readFromObject(criteria);
            }
        }
    }
    
    /**
     * Radio buttons for the four selection types; choosing one changes the type of the working
     * criteria, may prompt for values, switches the card and redraws everything.
     */
    public class SelectionTypePanel extends JPanel implements ActionListener{
        
        JRadioButton rangeButton;  
        JRadioButton randomButton;
        JRadioButton hardcodedButton;
        JRadioButton dynamicButton;
        ButtonGroup typeGroup = new ButtonGroup();
        
        public SelectionTypePanel(){
            
            rangeButton = ComponentFactory.createRadioButton("Range");
            rangeButton.setToolTipText("Double click on the range column for a section below to change the range.");
            randomButton = ComponentFactory.createRadioButton("Random");
            randomButton.setToolTipText("Click to set the number of questions appearing in the test.");
            hardcodedButton = ComponentFactory.createRadioButton("HardCoded");
            hardcodedButton.setToolTipText("Click to set the comma separated list of questionids.");
            dynamicButton = ComponentFactory.createRadioButton("Dynamic");
            dynamicButton.setToolTipText("ETS Viewer sends a request to the server to fetch questionids.");
            typeGroup.add(rangeButton);
            typeGroup.add(randomButton);
            typeGroup.add(hardcodedButton);
            typeGroup.add(dynamicButton);
            
            setOpaque(true);
            setBackground(Color.white);
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor),
                "Step 2: Question Selection Criteria"));
            setLayout(new GridLayout(1,0));
            
            add(randomButton);
            add(rangeButton);
            add(hardcodedButton);
            add(dynamicButton);
            
            rangeButton.addActionListener(this);
            randomButton.addActionListener(this);
            hardcodedButton.addActionListener(this);
            dynamicButton.addActionListener(this);
            
            rangeButton.setBackground(Color.white);
            randomButton.setBackground(Color.white);
            hardcodedButton.setBackground(Color.white);
            dynamicButton.setBackground(Color.white);
        }
        
        /**
         * Clears the buttons and picks the one for the criteria's type, showing the dynamic
         * property sheet only for type 3 and the section table for the others; the random label
         * shows the question count.
         */
        public void updateSelection(){
            randomButton.setSelected(false);    
            rangeButton.setSelected(false);
            hardcodedButton.setSelected(false);
            randomButton.setText("Random");
            
            // types: 0 random, 1 range, 2 hardcoded, 3 dynamic
            if(criteria == null){
                randomButton.setText("Random");
                rangeButton.setText("Range");
                hardcodedButton.setText("Hardcoded");
            }else if(criteria.getType() == 0){
                randomButton.setSelected(true);
                randomButton.setText("Random : "+criteria.calcNOQ()+" question(s)");
                cardLayout.show(cardPanel, "sectionp");
            }else if(criteria.getType() == 1){
                rangeButton.setSelected(true);
                cardLayout.show(cardPanel,"sectionp");
            } else if(criteria.getType() == 2) {
                hardcodedButton.setSelected(true);
                cardLayout.show(cardPanel,"sectionp");
            } else if(criteria.getType() == 3) {
                dynamicButton.setSelected(true);
                cardLayout.show(cardPanel,"dynap");
            }
        }
        public void actionPerformed(ActionEvent evt){
            
            // Leaving the dynamic type first commits and writes the property sheet into the
            // criteria, so values typed there are kept before the card changes.
            if(evt.getSource()== dynamicButton){
                cardLayout.show(cardPanel,"dynap");
            } else {
                dynamicPanel.propertySheet.getTable().commitEditing();
                if(criteria != null){
                    dynamicPanel.propertySheet.writeToObject(criteria);
                }
                    cardLayout.show(cardPanel,"sectionp");
            }
            
            if(criteria == null) return;
            // Random asks for a count and then for ids to exclude. A cancelled or non-numeric
            // entry makes parseInt throw, and so does a count of 0, because the type is set to
            // random before the check; the catch then falls back to range.
            if (evt.getSource() == randomButton){
                if(randomButton.isSelected()){
                    String input = JOptionPane.showInputDialog(this,
                        "Please enter the number of questions ...",criteria.calcNOQ());
                    try{
                        // keep the number of questions temporarily
                        criteria.setNOQ(Integer.parseInt(input));
                        // Change the type
                        criteria.setType(0);
                        
                        // the number must not be 0
                        if(criteria.getNOQ()==0) throw new Exception();
                        
                        // The prompt is prefilled as "a, b, "; blank input clears the exclusions,
                        // other input is split on commas and each part trimmed.
                        StringBuffer initialText=new StringBuffer();
                        if(criteria.getExcludeQids()!=null){
                            for(String str:criteria.getExcludeQids()){
                                initialText.append(str+", ");
                            }
                        }
                        input = JOptionPane.showInputDialog(this,
                            "Please enter questionsIds (csv) to be excluded (if any) ...",initialText);
                        if(input==null||input.trim().length()==0){
                            criteria.setExcludeQids(null);
                        } else {
                            String[] qids=input.split(",");
                            List<String> trimmedQids=new ArrayList<String>(qids.length);
                            for(String str:qids) trimmedQids.add(str.trim());
                            criteria.setExcludeQids(trimmedQids.toArray(new String[0]));
                        }
                        
                        
                    } catch(Exception e){
                        JOptionPane.showMessageDialog(this,
                            "Must specify a number greater than 0.",
                            "ETS Alert - Invalid Data",
                            JOptionPane.ERROR_MESSAGE);
                        criteria.setType(1);
                        rangeButton.setSelected(true);
                    }
                } else {
                    criteria.setType(1);
                }
            }else if(evt.getSource() == rangeButton){
                if(rangeButton.isSelected()){
                    criteria.setType(1);
                }
            } else if(evt.getSource() == hardcodedButton) {
                // Hardcoded sets type 2 before prompting; cancel leaves the existing ids. Tokens
                // are trimmed, empty ones and repeats dropped, order kept, so "Q3, Q1,,Q3" gives
                // Q3, Q1.
                if(hardcodedButton.isSelected()){
                    criteria.setType(2);
                    StringBuffer initialText = new StringBuffer();
                    if(criteria.getQuestionIds() != null){
                        for(String id:criteria.getQuestionIds()){
                            initialText.append(id+", ");
                        }
                    }
                    String text = JOptionPane.showInputDialog(this,
                        "Please enter the questionids separated by commas ...",initialText);
                    if(text !=null){
                        try{
                            StringTokenizer st = new StringTokenizer(text,",");
                            ArrayList list = new ArrayList();
                            while(st.hasMoreTokens()){
                                String next = st.nextToken().trim();
                                if(next.length() > 0 && !list.contains(next)){
                                    list.add(next);
                                }
                            }
                            criteria.setQuestionIds((String[])list.toArray(new String[0]));
                        }catch(Exception e){
                            criteria.setQuestionIds(new String[0]);
                        }
                    }
                }
            } else if(evt.getSource() == dynamicButton) {
                if(dynamicButton.isSelected()){
                    criteria.setType(3);
                }
            }
            refreshPanels();
            
        }
    }
    
    /**
     * One checkbox per toughness level of the bank, keyed in checkBoxes by level id; ticking one
     * rewrites the criteria's toughness levels.
     */
    public class ToughnessPanel extends JPanel implements ActionListener,ItemListener {
        
        /**
         * Level id to checkbox, rebuilt on a full rebuild.
         */
        HashMap checkBoxes = new HashMap(); 
        
        
        public ToughnessPanel(){
            
            setOpaque(true);
            setBackground(Color.white);
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor),
                "Step 1: Toughness Criteria"));
            setLayout(new GridLayout(0,5));
        }
        
        /**
         * A full rebuild drops all checkboxes and makes one per level in ascending key order, then
         * revalidates through the parent, which must already exist. Every call then enables the
         * boxes unless the criteria is hardcoded, clears them and ticks the criteria's levels for
         * random or range criteria.
         */
        public void rebuildCheckBoxes(boolean fullRebuild){
            if(fullRebuild){
                if(checkBoxes != null){
                    for(JCheckBox cb : (Collection<JCheckBox>) checkBoxes.values()){
                        this.remove(cb);
                        cb.removeActionListener(this);
                    }
                }
                checkBoxes.clear();

                HashMap tdata = (HashMap)toughnessSource.getItem();

                for(Iterator itr = new TreeSet(tdata.keySet()).iterator();itr.hasNext();){


                    ToughnessLevel ti = (ToughnessLevel)tdata.get( ((Integer)itr.next()).intValue() );
                    JCheckBox cb = ComponentFactory.createCheckBox(ti.getName());
                    cb.setToolTipText(ti.getName());
                    cb.setBackground(Color.white);
                    cb.addActionListener(this);
                    checkBoxes.put(ti.getId(),cb);
                    add(cb);
                }

                invalidate();
                this.getParent().validate();
            
            }
            
            
            // hardcoded selection (2) does not use toughness levels
            if(criteria != null && criteria.getType() == 2){
                for(JCheckBox cb:(Collection<JCheckBox>)checkBoxes.values()){
                    cb.setEnabled(false);
                }
            }else{
                for(JCheckBox cb:(Collection<JCheckBox>)checkBoxes.values()){
                    cb.setEnabled(true);
                }
            } 
            
            for(JCheckBox cb:(Collection<JCheckBox>)checkBoxes.values()){
                    cb.setSelected(false);
            }
            if(criteria != null && (criteria.getType()==1 ||
                criteria.getType()==0)
                && criteria.getToughnesslevels() != null){
                
                for(int i:criteria.getToughnesslevels()){
                    ((JCheckBox)checkBoxes.get(i)).setSelected(true);
                }
            }
        }
        
        public void itemStateChanged(ItemEvent itemEvent){
            
        }
        /**
         * Collects the ids of ticked boxes in the map's iteration order, so the stored array is
         * not sorted, stores it on the criteria and redraws.
         */
        public void actionPerformed(ActionEvent evt){
            
            ArrayList list = new ArrayList(5);
            Set entries = checkBoxes.entrySet();
            for(Iterator itr = entries.iterator();itr.hasNext();){
                Map.Entry entry = (Map.Entry)itr.next();
                JCheckBox cb = (JCheckBox)entry.getValue();
                if(cb.isSelected()){
                    list.add(entry.getKey());
                }
            }
            int[] toughnesslevels = new int[list.size()];
            for(int i=0;i<toughnesslevels.length;i++){
                toughnesslevels[i] = (Integer)list.get(i);
            }
            criteria.setToughnesslevels(toughnesslevels);
            refreshPanels();
        }
    }
    
    /**
     * Shows either the bank's validation messages for the working criteria or a sentence
     * describing the test it would produce.
     */
    public class SummaryPanel extends JPanel{
        
        JLabel summaryLabel = ComponentFactory.createLabel("");
        
        public SummaryPanel(){
            
            setOpaque(true);
            setBackground(Color.white);
           
            setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(borderColor),"Summary"));
            setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
            
            add(summaryLabel);
        }
        
        public void refreshSummary(){
            
            if(criteria == null){
                summaryLabel.setText("<html><font color='red'>This is an invalid test criteria.</font></html>");
                return;
            }
            
            // Validation messages come from the bank; any message marks the criteria invalid.
            List msgs = bank.validate(criteria);
            
            if(msgs != null && msgs.size() != 0){
                StringBuffer sb = new StringBuffer("<html><font color='red'><b>This is an invalid test criteria.</b><ul>");
                // At most 15 messages are listed, each cut to 200 characters, followed by a count
                // of the rest. Example: 18 messages give 15 items and "3 more...".
                if(msgs.size() > 15){
                    for(int i=0;i<15;i++){
                        String msg = ""+msgs.get(i);
                        if(msg.length() > 200){
                            msg = msg.substring(0,200)+"...";
                        }
                        sb.append("<li>"+msg);
                    }
                    sb.append("<li>"+(msgs.size()-15)+" more...");
                }else{
                    for(Iterator itr = msgs.iterator();itr.hasNext();){
                        String msg = (String)itr.next();
                        
                        if(msg.length() > 200){
                            msg = msg.substring(0,200)+"...";
                        }
                        sb.append("<li>"+msg);
                    }
                }
                sb.append("</ul></font></html>");
                summaryLabel.setText(sb.toString());
            }else{
                if(criteria.getType() == 0){
                    summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will contain "+criteria.getNOQ()+
                    " randomly selected question(s).</font></b></html>");
                }else if(criteria.getType()==2){
                    // Hardcoded ids are joined with ", " and the joined text is cut to 200
                    // characters.
                    if(criteria.getQuestionIds() != null && criteria.getQuestionIds().length > 0){
                        StringBuffer buf = new StringBuffer();
                        int len = criteria.getQuestionIds().length;
                        for(int i=0;i<len - 1;i++){
                            buf.append(criteria.getQuestionIds()[i]+", ");
                        }
                        buf.append(criteria.getQuestionIds()[len-1]);
                        if(buf.length() > 200){
                            buf = new StringBuffer(buf.substring(0,200)+"...");
                        }
                        summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will contain "+criteria.calcNOQ()+
                            " question(s). It will contain the following hardcoded QuestionIds:"+buf+"</font></b></html>");
                    }else{
                        summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will contain "+criteria.calcNOQ()+
                            " question(s). No questionids have been specified.</font></b></html>");
                    }
                }else if(criteria.getType() == 1){
                     
                    summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will contain "+criteria.calcNOQ()+
                    " question(s).</font></b></html>");  
                    
                } else if(criteria.getType() == 3){
                    summaryLabel.setText("<html><b><font color='#660066'>This Test Criteria cannot be validated.</font></b></html>");
                } 
            }
        }
    }
    
    
    
    /**
     * Title line naming the criteria and its environment, with a placeholder when no criteria has
     * arrived.
     */
    public class HeaderPanel extends JPanel{
        
        JLabel titleLabel = ComponentFactory.createLabel("");
        
        
        public HeaderPanel(){
            
            
            setOpaque(true);
            setBackground(Color.white);
            setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
            
            add(titleLabel);
        }
        
        public void refreshTitle(){
            
            if(criteria != null){
                titleLabel.setText("<html><font color=navy><b>" + 
                    criteria.getName()+"</b></font> of <font color=navy><b>" +
                    criteria.getEnvname() + "</b></font></html>");
            }else{
                 titleLabel.setText("<html><font color=navy>Unnamed Test Criteria</font>"+
                    " of <font color=navy>Unknown Test Environment</font></html>");
            }
        }
    }
}

/*
 * Turns a list of loaded NonETSQuestion objects and a name-to-bytes image map into questions of a
 * QuestionBank. The constructor collects each distinct section and toughness name from the
 * questions and builds one combo box per name, listing the bank's own sections or toughness
 * levels. Choices are kept in name-to-object maps, which itemStateChanged updates and
 * loadQuestions re-reads from every combo before loading. The Load button runs loadQuestions on a
 * new thread: it stores the images first so their ids are known, then copies each question into
 * the bank and writes one log line per question plus a summary. After any load the button reads
 * "DONE", and a further click closes the enclosing window.
 */
package app.telvenix.ui;

import app.model.AnswerPart;
import app.model.FillInPart;
import app.model.Image;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.ToughnessLevel;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;

import teltemex.NonETSQuestion;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Lets the user map the sections and toughness levels found in the loaded
 * questions to the sections and toughness levels of the question bank,
 * and then loads the questions and their images into the bank.
 */
public class QuestionLoadPanel extends BasePanel
implements ItemListener, ActionListener {
   
   /**
    * The target bank; the combos, the images and every new question go into it.
    */
   QuestionBank bank;
   /**
    * Holds NonETSQuestion elements; buildLayout casts each one, so any other element type fails
    * there.
    */
   ArrayList questions;
   
   JButton addSectionButton = ComponentFactory.createButton("Add New Section");
   JButton addToughnessButton = ComponentFactory.createButton("Add New Toughness Level");
   JButton loadButton = ComponentFactory.createButton("Load Now");
   JTextField scratchField1 = ComponentFactory.createTextField();
   JTextField scratchField2 = ComponentFactory.createTextField();
   JTextField scratchField3 = ComponentFactory.createTextField();
   
   JLabel loadStatusLabel = new JLabel("Load Status...");
   
   JTextArea logArea = ComponentFactory.createTextArea();
   JScrollPane logScroll = ComponentFactory.createScrollPane(logArea);
   
   /**
    * Maps image name to its raw byte array; uploadImages stores each entry in the bank.
    */
   HashMap images;
   /**
    * Keyed by each section combo box, valued by the section name found in the questions that the
    * combo maps.
    */
   HashMap sectionByCombo = new HashMap();
   /**
    * Same as sectionByCombo, but for toughness combos and found toughness names.
    */
   HashMap toughnessByCombo = new HashMap();
   /**
    * Found section name to the bank Section chosen for it; loadQuestions looks up each question's
    * section name here.
    */
   TreeMap sectionMapping = new TreeMap();
   /**
    * Found toughness name to the chosen bank ToughnessLevel, whose id becomes the new question's
    * toughness.
    */
   TreeMap toughnessMapping = new TreeMap();
   
   /**
    * Distinct found section names, with blank or null ones folded into the empty string so they
    * share one row.
    */
   HashSet sectionNames = new HashSet();
   HashSet toughnessNames = new HashSet();
   
   /**
    * Only the combo created last stays referenced here; the full set of combos is reached through
    * sectionByCombo.
    */
   JComboBox sectionCombo = null;
   JComboBox toughnessCombo = null;
   
   /**
    * Image name to the id the bank gave it, filled by uploadImages and read by attachImages.
    */
   HashMap imageIds = new HashMap();
   
   /**
    * Created on the first "Add New Section" click and reused on later clicks.
    */
   SectionEditor sectionMapper = null;
   ToughnessLevelEditor toughnessMapper = null;
   
   
   /**
    * True while a load runs; loadQuestions returns at once when it finds this set.
    */
   private boolean loading = false;
   
   /**
    * Creates a new instance of QuestionLoadPanel
    */
   public QuestionLoadPanel(QuestionBank bank,  ArrayList questions,
   HashMap images) {
      
      // The constructor must call buildLayout before the maps are used, since buildLayout fills
      // the name sets that the combo panels iterate.
      logArea.setRows(10);
      logArea.setColumns(60);
      loadButton.setToolTipText("Starts Loading the questions");
      
      this.bank = bank;
      this.questions = questions;
      this.images = images;
      
      addSectionButton.addActionListener(this);
      addToughnessButton.addActionListener(this);
      
      buildLayout();
      
      loadButton.addActionListener(this);
   }//end constructor
   
   /**
    * Throws for every call, so this panel must not be registered where Observer updates are
    * delivered.
    */
   public void update(Observable obs, Object obj) {
      throw new UnsupportedOperationException("Not supported yet.");
   }//end update
   
   /**
    * Builds a two-column grid: the found section name on the left, a combo of the bank's sections
    * on the right, with the add button under the last row.
    */
   private JPanel buildSectionPanel() {
      HashMap bsections = (HashMap)bank.getSections().getItem();
      // Sorting by name gives a stable combo order; because the TreeSet treats equal compare
      // results as duplicates, two bank sections with the same name appear only once.
      TreeSet<Section> set = new TreeSet<Section>(
      new Comparator() {
         public int compare(Object s1, Object s2) {
            return((Section)s1).getName().compareTo(
            ((Section)s2).getName());
         }//end compare
      });
      set.addAll(bsections.values());
      
      Section choices[] =
      set.toArray(new Section[0]);
      
      GridBagConstraints c = null;
      JPanel p = new JPanel();
      p.setLayout(new GridBagLayout());
      c = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
      c.anchor = GridBagConstraints.WEST;
      p.add(new JLabel("<html><b>Section Name</b></html>"), c);
      c = ComponentFactory.createConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
      c.anchor = GridBagConstraints.WEST;
      p.add(new JLabel("<html><b>ETS Section</b></html>"), c);
      int row = 1;
      // One row per found name; the empty name, from questions with no section, is labelled
      // "Default Section".
      for (String x:(HashSet<String>)sectionNames) {
         c = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NONE);
         c.anchor = GridBagConstraints.WEST;
         if (x.trim().length() == 0) {
            p.add(new JLabel("Default Section"), c);
         } else {
            p.add(new JLabel(x), c);
         }
         c = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
         c.anchor = GridBagConstraints.WEST;
         sectionCombo = ComponentFactory.createComboBox(choices);
         p.add(sectionCombo, c);
         // Registering the combo with its found name lets itemStateChanged and loadQuestions tell
         // which name a selection belongs to.
         sectionByCombo.put(sectionCombo, x);
         sectionCombo.addItemListener(this);
         row++;
      }//end for names
      
      c = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
      c.anchor = GridBagConstraints.WEST;
      p.add(addSectionButton, c);
      
      return p;
   }//end buildSectionPanel
   
   /**
    * Mirrors buildSectionPanel for toughness levels, using toughnessNames and toughnessByCombo.
    */
   private JPanel buildToughnessPanel() {
      HashMap btough = (HashMap)bank.getToughnessLevels().getItem();
      TreeSet<ToughnessLevel> set = new TreeSet<ToughnessLevel>(
      new Comparator() {
         public int compare(Object s1, Object s2) {
            return((ToughnessLevel)s1).getName().compareTo(
            ((ToughnessLevel)s2).getName());
         }//end compare
      });
      set.addAll(btough.values());
      
      ToughnessLevel choices[] =
      set.toArray(new ToughnessLevel[0]);
      
      GridBagConstraints c = null;
      JPanel p = new JPanel();
      p.setLayout(new GridBagLayout());
      c = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
      c.anchor = GridBagConstraints.WEST;
      p.add(new JLabel("<html><b>Toughness</b></html>"), c);
      c = ComponentFactory.createConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
      c.anchor = GridBagConstraints.WEST;
      p.add(new JLabel("<html><b>ETS Toughness Level</b></html>"), c);
      int row = 1;
      // The empty name here stands for questions without a toughness and is labelled "Default
      // Toughness".
      for (String x:(HashSet<String>)toughnessNames) {
         c = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NONE);
         c.anchor = GridBagConstraints.WEST;
         if (x.trim().length() == 0) {
            p.add(new JLabel("Default Toughness"), c);
         } else {
            p.add(new JLabel(x), c);
         }
         c = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
         c.anchor = GridBagConstraints.WEST;
         toughnessCombo = ComponentFactory.createComboBox(choices);
         p.add(toughnessCombo, c);
         toughnessByCombo.put(toughnessCombo, x);
         toughnessCombo.addItemListener(this);
         row++;
      }//end for names
      
      c = ComponentFactory.createConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.NONE);
      c.anchor = GridBagConstraints.WEST;
      p.add(addToughnessButton, c);
      
      return p;
   }//end buildToughnessPanel
   
   private void buildLayout() {
      setBackground(Color.white);
      
      JScrollPane scrollpane = new JScrollPane(
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      
      // Null or blank section and toughness values are rewritten to the empty string on the
      // question itself, so the later lookup by getSection or getToughness hits the same key as
      // the "Default" row.
      Iterator iter = questions.iterator();
      while (iter.hasNext()) {
         NonETSQuestion eq = (NonETSQuestion)iter.next();
         if (eq.getSection() == null || eq.getSection().trim().length() == 0) {
            eq.setSection("");
         }
         sectionNames.add(eq.getSection());
         if (eq.getToughness() == null || eq.getToughness().trim().length() == 0) {
            eq.setToughness("");
         }
         toughnessNames.add(eq.getToughness());
      }//end while iter has next()
      
      
      // Rows run top to bottom: summary label, section grid, toughness label, toughness grid, Load
      // button, then the status and log box.
      int currentRow = 0;
      
      setLayout(new GridBagLayout());
      GridBagConstraints constraints = ComponentFactory.createConstraints(0, currentRow, 2, 1, 0, 0,
      GridBagConstraints.HORIZONTAL);
      constraints.anchor = GridBagConstraints.WEST;
      JLabel l = new JLabel("<html><b>" + (questions == null?0:questions.size()) +
      " Question(s) Found.<br>" + (images == null?0:images.size()) +
      " Image(s) found.<br>" +
      "Following Sections were found in the loaded questions. Please map them " +
      "to actual Sections contained in the Question Bank.</b></html>");
      add(l, constraints);
      
      currentRow++;
      constraints = ComponentFactory.createConstraints(0, currentRow, 1, 1, 0, 0,
      GridBagConstraints.HORIZONTAL);
      constraints.anchor = GridBagConstraints.WEST;
      JComponent c = buildSectionPanel();
      c.setBorder(BorderFactory.createLineBorder(Color.blue));
      add(c, constraints);
      
      currentRow++;
      constraints = ComponentFactory.createConstraints(0, currentRow, 2, 1, 0, 0,
      GridBagConstraints.HORIZONTAL);
      constraints.anchor = GridBagConstraints.WEST;
      l = new JLabel("<html><b>Following Toughness Levels were found in the " +
      "loaded questions. Please map them " +
      "to actual Toughness Levels contained in the Question Bank.</b></html>");
      add(l, constraints);
      
      currentRow++;
      constraints = ComponentFactory.createConstraints(0, currentRow, 1, 1, 0, 0,
      GridBagConstraints.HORIZONTAL);
      constraints.anchor = GridBagConstraints.WEST;
      c = buildToughnessPanel();
      c.setBorder(BorderFactory.createLineBorder(Color.blue));
      add(c, constraints);
      
      currentRow++;
      constraints = ComponentFactory.createConstraints(0, currentRow, 2, 1, 0, 0,
      GridBagConstraints.NONE);
      constraints.anchor = GridBagConstraints.CENTER;
      add(loadButton, constraints);
      
      Box vbox = Box.createVerticalBox();
      vbox.add(loadStatusLabel);
      vbox.add(logScroll);
      vbox.setBorder(BorderFactory.createLineBorder(Color.blue));
      
      currentRow++;
      // Only this last row is built with the BOTH fill, so the log box is the part meant to grow
      // with the panel.
      constraints = ComponentFactory.createConstraints(0, currentRow, 2, 1, 0, 1,
      GridBagConstraints.BOTH);
      constraints.anchor = GridBagConstraints.CENTER;
      add(vbox, constraints);
   }//end buildLayout
   
   /**
    * This method adds options to the newly added question. Each option is a
    * String array of statement, short comment, correct flag and an optional
    * HTML flag. The answer part type depends on the fill-in flag and on the
    * number of correct options.
    */
   private void addOptions(Question q, ArrayList options, boolean fillin) {
      
      // With no options the question still gets an empty MultipleChoicePart rather than no answer
      // part.
      if (options == null || options.size() == 0) {
         q.setSpecificPart(new MultipleChoicePart());
         return;
      }//end if options are null
      int correct = 0;
      ArrayList optionList = new ArrayList(options.size());
      
      Iterator iter = options.iterator();
      while (iter.hasNext()) {
         String strings[] = (String[])iter.next();
         Option option = new Option();
         option.setStatement(strings[0]);
         option.setShortcomment(strings[1]);
         
         // The correct flag is case-insensitive and trimmed; for flags "true", " TRUE ", "no" the
         // count ends at 2, while a null or any other text counts as false.
         if (strings[2] != null &&	"true".equals(strings[2].trim().toLowerCase())) {
            option.setCorrect(true);
            correct++;
         } else {
            option.setCorrect(false);
         }//end else
         
         // Options given as three strings leave the HTML flag untouched at whatever Option starts
         // with.
         if (strings.length > 3) {
            if (strings[3] != null &&	"true".equals(strings[3].trim().toLowerCase())) {
               option.setHTML(true);
            } else {
               option.setHTML(false);
            }//end else
         }//end if length > 3
         optionList.add(option);
      }//end while over options
      
      // Fill-in wins over the count; otherwise more than one correct option gives
      // MultipleChoicePart, and one or zero correct gives SingleChoicePart.
      if (fillin) {
         AnswerPart ap = new FillInPart();
         ap.setOptions(optionList);
         q.setSpecificPart(ap);
      } else {
         AnswerPart ap = null;
         if (correct > 1) {
            ap = new MultipleChoicePart();
         } else {
            ap = new SingleChoicePart();
         }//end else
         ap.setOptions(optionList);
         q.setSpecificPart(ap);
      }//end else
      
   }//end addOptions
   
   /**
    * Converts the question's image names into bank ids in list order, so uploadImages must have
    * run first; an unknown name gives a null lookup and throws, which loadQuestions counts as a
    * failed question.
    */
   private void attachImages(Question q, ArrayList images) {
      
      if (images == null || images.size() == 0) {
         return;
      }//end if no images
      
      int imgIds[] = new int[images.size()];
      int i = 0;
      Iterator iter = images.iterator();
      while (iter.hasNext()) {
         imgIds[i++] = ((Integer)imageIds.get(iter.next())).intValue();
      }//end while images
      q.setImgs(imgIds);
   }//attachImages
   
   /**
    * Each image becomes a new bank image named by its key, and its assigned id is saved for
    * attachImages.
    */
   private void uploadImages() {
      
      if (images == null || images.size() == 0) {
         return;
      }//end if no images
      
      Iterator iter = images.keySet().iterator();
      while (iter.hasNext()) {
         String name = (String)iter.next();
         Image image = bank.createNewImg(name);
         image.setData((byte[])images.get(name));
         bank.addNewImage(image);
         imageIds.put(name, new Integer(image.getId()));
      }//end while
   }//end uploadImages
   
   
   /**
    * Called on a worker thread from actionPerformed, which disables the button first. The
    * synchronized method plus the loading flag make a call that overlaps a running load return.
    */
   public synchronized void loadQuestions() {
      if (loading) {
         return;
      }
      loading = true;
      loadButton.setEnabled(false);
      
      try {
         // Images go in before any question so that every name used by attachImages already has an
         // id.
         uploadImages();
         logArea.setText("");
         // Re-reading every combo here fills the mappings even for combos whose selection was
         // never changed.
         Iterator j = sectionByCombo.keySet().iterator();
         JComboBox box;
         
         while (j.hasNext()) {
            box = (JComboBox)j.next();
            sectionMapping.put(sectionByCombo.get(box), box.getSelectedItem());
         }//end while
         
         j = toughnessByCombo.keySet().iterator();
         while (j.hasNext()) {
            box = (JComboBox)j.next();
            toughnessMapping.put(toughnessByCombo.get(box), box.getSelectedItem());
         }//end while
         
         // One timestamp is taken for the whole batch, so every question loaded in this run shares
         // it.
         long timestamp = new Date().getTime();
         // Numbers log lines from 1 across successes and failures alike; with three questions
         // where the second throws, the log shows 1, 2 and 3, then "2 Questions Loaded" and
         // "Unable to load 1".
         int offset = 1;
         int success = 0;
         int failure = 0;
         Iterator iter = questions.iterator();
         while (iter.hasNext()) {
            NonETSQuestion tempQuestion = (NonETSQuestion)iter.next();
            try {
               Question newQuestion = bank.createNewQuestion();
               newQuestion.setAuthorNotes(
               tempQuestion.getAuthornotes());
               newQuestion.setExhibit(
               tempQuestion.getExhibit());
               newQuestion.setExhibitHTML(
               tempQuestion.isExhibitInHtml());
               newQuestion.setLutimestamp(
               timestamp);
               newQuestion.setProblemstatement(
               tempQuestion.getProblemstmt());
               
               newQuestion.setHTML(
               tempQuestion.isQInHtml());
               // If no level is selected for this toughness name, the lookup returns null and the
               // cast call throws, so the question is logged as an exception.
               newQuestion.setToughness(
               ((ToughnessLevel)toughnessMapping.get(
               tempQuestion.getToughness())).getId());
               newQuestion.setExplanation(tempQuestion.getExplanation());
               newQuestion.setExplHTML(tempQuestion.isExplInHtml());
               addOptions(newQuestion, tempQuestion.getOptions(),
               tempQuestion.isFillIn());
               // Steps after this call, image attachment and section update, act on a question
               // already added to the bank; an exception in them still counts it as a failure.
               bank.addNewQuestion(newQuestion);
               
               attachImages(newQuestion, tempQuestion.getImgNames());
               // assign the question to the mapped bank section
               ArrayList sections = new ArrayList();
               sections.add((Section)sectionMapping.get(
               tempQuestion.getSection()));
               
               bank.updateSectionsForQuestion(newQuestion,sections);
               logArea.setText(logArea.getText() + "\r\n" +
               (offset++) + " Loaded Question: " + tempQuestion.getProblemstmt());
               logArea.setCaretPosition(logArea.getText().length());
               success++;
            } catch(Exception e) {
               e.printStackTrace();
               failure++;
               logArea.setText(logArea.getText() + "\r\n" + (offset++) +
               " Exception in Loading : " + tempQuestion.getProblemstmt());
               logArea.setCaretPosition(logArea.getText().length());
            }//end catch(Exception)
            
            logArea.invalidate();
            
         }//end while iter
         logArea.setText(logArea.getText() + "\r\n---------------------------------\r\n"
         +success+" Questions Loaded.\r\nUnable to load " + failure+" Questions.");
         logArea.setCaretPosition(logArea.getText().length());
         logArea.invalidate();
      } catch(Exception e) {
         e.printStackTrace();
         logArea.setText(logArea.getText() + "\r\nException in Loading : " + e);
         return;
      }	finally {
         // Runs after the early return too, so the flag is always cleared and the button always
         // ends as an enabled "DONE", whether or not anything loaded.
         loading = false;
         loadButton.setText("DONE");
         loadButton.setToolTipText("Closes this window");
         loadButton.setEnabled(true);
      }//end finally
   }//end loadQuestions()
   
   
   /**
    * The Load button serves two roles decided by its text: before a load it starts one, afterwards
    * it closes the enclosing window.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == loadButton) {
         if ("DONE".equals(loadButton.getText())) {
            DialogUtil.getWindow(QuestionLoadPanel.this).dispose();
         } else {
            // Disabled here, on the event thread, so a second click cannot start another load.
            loadButton.setEnabled(false);
            // The load runs off the event thread so the dialog stays responsive while the log
            // fills.
            new Thread() {
               public void run() {
                  loadQuestions();
               }//end run()
            }.start();
         }//end else
      } else if (e.getSource() == addSectionButton) {
         // The section editor works on the same bank, but the combos here were built once, so new
         // sections only show after the user restarts the load.
         if (sectionMapper == null) {
            sectionMapper = new SectionEditor(bank);
         }
         DialogUtil.showDialog(QuestionLoadPanel.this, sectionMapper, "Exam Sections", null);
         JOptionPane.showMessageDialog(QuestionLoadPanel.this,"Please start over the load process to see the updated Sections","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
      } else if (e.getSource() == addToughnessButton) {
         if (toughnessMapper == null) {
            toughnessMapper = new ToughnessLevelEditor(bank);
         }
         DialogUtil.showDialog(QuestionLoadPanel.this, toughnessMapper, "Toughness Levels", null);
         JOptionPane.showMessageDialog(QuestionLoadPanel.this,"Please start over the load process to see the updated Toughness Levels","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
      }//end if new section button was pressed
   }//end actionPerformed
   
   /**
    * A combo is in at most one of the two maps, so the first match decides which mapping is
    * updated; getSelectedItem gives the current choice for both selected and deselected events.
    */
   public void itemStateChanged(ItemEvent e) {
      Object current = e.getSource();
      String match = (String)sectionByCombo.get(current);
      if (match != null) {
         sectionMapping.put(match, ((JComboBox)current).getSelectedItem());
         return;
      }
      match = (String)toughnessByCombo.get(current);
      if (match != null) {
         toughnessMapping.put(match, ((JComboBox)current).getSelectedItem());
         return;
      }
   }//end item stateChanged
   
   
}//end QuestionLoadPanel

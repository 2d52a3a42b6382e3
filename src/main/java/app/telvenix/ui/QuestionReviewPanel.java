/*
 * Shows a table of quality findings for the questions of a QuestionBank, with one row for each
 * question that has at least one error, warning or suggestion. buildRows scans every question:
 * toughness, sections, problem statement, exhibit, explanation and answer options. checkText,
 * checkDuplicates and findMisspellings add messages to three StringBuilders, and each row is
 * stored as a String array of qid, errors, warnings and suggestions. update rebuilds the rows off
 * the event thread whenever the bank's question collection notifies or Refresh is pressed, then
 * refreshes the model on the event thread. The table reads the model through a RowSorter, so every
 * view row is mapped to a model index before its qid is looked up in questionsById. Double-click,
 * Enter, next and previous turn a row back into its Question.
 */
package app.telvenix.ui;

import app.util.AppGlobals;
import app.model.ComponentData;
import app.model.Option;
import app.model.AnswerPart;
import app.model.DndSpecificPart;
import app.model.Question;
import app.model.QuestionBank;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.ComponentFactory;
import app.ui.EditAction;
import app.ui.NodeType;
import app.ui.QuestionNavigator;
import app.ui.ReviewTable;
import app.ui.RowSorter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class QuestionReviewPanel extends BasePanel implements QuestionNavigator
{
    
    final ReviewTable table;
    
    final ReviewTableModel model;
    
    final QuestionBank bank;
    
    final RowSorter sorter;
    
    /**
     * Replaced as a whole by the background build and read by the table model on the event thread.
     * Entries are in model order, and each holds four strings: qid, errors, warnings and
     * suggestions.
     */
    volatile ArrayList rows = new ArrayList();
    
    /**
     * The bank's question map keyed by qid. buildRows reassigns it on every run, so lookups use
     * the map from the latest build.
     */
    HashMap questionsById;
    
    public QuestionReviewPanel(QuestionBank bank)
    {
        this.bank = bank;
        
        table = new ReviewTable();
        model = new ReviewTableModel();
        
        // The table shows the sorter rather than the model, so after a header sort, view rows and
        // positions in rows differ.
        sorter = new RowSorter(model);
        
        table.setModel(sorter);
        
        table.setAutoCreateColumnsFromModel(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        sorter.attachHeader(table.getTableHeader());
        
        this.setLayout(new BorderLayout());
        this.add(ComponentFactory.createScrollPane(table));
        // Changes to the bank's questions call update, which rebuilds the findings.
        bank.getQuestions().addObserver(this);
        JButton refreshButton = ComponentFactory.createButton("Refresh");
        this.add(refreshButton, BorderLayout.SOUTH);
        refreshButton.addActionListener(
                              new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                update(null,null);
            }
        }
        );
        
        table.addMouseListener(
                               new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click anywhere in the table opens the currently selected row.
                if (e.getClickCount() == 2)
                    editSelectedQuestion();
            }
        }
        );
        
        table.addKeyListener(
                             new KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {
                // Enter arrives as the typed character '\n'.
                if (e.getKeyChar() == '\n')
                {
                    editSelectedQuestion();
                }
            }
        }
        );
        
    }
    
    public void editSelectedQuestion()
    {
        int viewRow = table.getSelectedRow();
        
        if (viewRow == -1)
            return;
        
        // Selection indexes are view rows, and rows is indexed in model order, so the index must
        // pass through the sorter first.
        int r = sorter.toModelIndex(viewRow);
        
        String qid = ((String[]) rows.get(r))[0];
        
        // A qid whose question has left the map since the last build gives null, and then nothing
        // is opened.
        Question q = (Question) questionsById.get(qid);
        
        if (q != null)
            onQuestionSelected(
                    new EditAction(EditAction.ActionType.EDIT, NodeType.QUESTION, this, null, null, q));
    }
    
    /**
     * Each call rebuilds on a new thread. buildRows is synchronized, so overlapping refreshes run
     * one after another. The table is then refreshed on the event thread.
     */
    public void update(Observable o, Object arg)
    {
        (new Thread()
        {
            public void run()
            {
                // The scan runs on this worker thread. Only the finished list is swapped into
                // rows, and the table is told about it later on the event thread.
                reloadRows();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                // fireTableDataChanged makes JTable drop its selection, so the view row is saved
                // first and selected again afterwards. This keeps the position, not the same
                // question.
                int r = table.getSelectedRow();
                model.refresh();
                if (r > -1)
                {
                    // If the list shrank past the old selection, the last row is selected.
                    // For example, row 5 was selected and 5 rows remain, so row 4 is selected.
                    if (r >= table.getRowCount())
                        r = table.getRowCount() - 1;
                    if (r > -1)
                        table.setRowSelectionInterval(r, r);
                }
                    }
                });
            }
        }
        ).start();
    }
    
    private void reloadRows()
    {
        rows = buildRows();
        
    }
    
    /**
     * fieldLabel is Explanation, Problem Statement etc.
     */
    public void checkText(
                          String text,
                          String fieldLabel,
                          StringBuilder errors,
                          StringBuilder warnings,
                          StringBuilder suggestions,
                          boolean isHtml
                          ){
        
        // Lowercasing makes every check case-insensitive. Null or blank text skips all checks and
        // adds nothing.
        String tl = (text == null ? null : text.toLowerCase());
        
        if (tl != null && tl.trim().length() > 0){
            
            // Text not marked as HTML is flagged when it contains a non-breaking-space entity or a
            // pre tag.
            if ((tl.indexOf("&nbsp;") > -1 || tl.indexOf("pre>") > -1)
                && !isHtml){
                errors.append(fieldLabel + " contains HTML;");
            }
            
            if (isHtml && tl.indexOf("///") > -1){
                errors.append (fieldLabel + " is HTML but contains ///;");
            }
            
            if (tl.indexOf("code]") > -1){
                errors.append(fieldLabel + " contains [code];");
            }
            
            if (!AppGlobals.isPreContentEscaped(tl)){
                errors.append(fieldLabel + " contains <>/& within PRE;");
            }
            
            if (!AppGlobals.hasMatchedPre(tl)){
                errors.append(fieldLabel + " contains unmatched PRE;");
            }
            
            if (tl.indexOf("<image") > -1){
                errors.append(fieldLabel + " contains <image>;");
            }
            
            if (tl.indexOf("an't") > -1 || tl.indexOf("it's") > -1)
            {
                warnings.append(fieldLabel + " contains it's or can't;");
            }
            
            if (!AppGlobals.hasMatchedSlashes(tl))
            {
                errors.append(fieldLabel + " contains unmatched ///;");
            }
            
            // The spaces and dots are part of each pattern: "this ie that" matches " ie ", while
            // "tie" and "ies" do not.
            if (tl.indexOf("for eg") > -1 || tl.indexOf("for e.g") > -1
                || tl.indexOf(" eg.") > -1 || tl.indexOf(" ie ") > -1
                || tl.indexOf("i.e ") > -1 || tl.indexOf("ie. ") > -1){
                warnings.append(fieldLabel + " contains eg/ie;");
            }
            
            if (tl.indexOf("an't") > -1 || tl.indexOf("it's") > -1){
                warnings.append(fieldLabel + " contains it's or can't;");
            }
            
            // A suggestion only: " as " needs a space on both sides, so "has" or an "as" at the
            // very end of the text does not match.
            if (tl.indexOf(" as ") > -1){
                suggestions.append(
                                   fieldLabel +
                                   " contains as instead of since/because;");
            }
            
            // Receives the lowercased text. findMisspellings returns an empty string when nothing
            // is found, so only real findings add a warning.
            String misspellings = findMisspellings(tl);
            if (misspellings != null && misspellings.length() > 0){
                warnings.append(fieldLabel + " has misspels :" + misspellings + ";");
            }
            
        } // if text is not null
        
    } // checkText
    
    
    public void checkDuplicates( List options,
                                String fieldLabel,
                                StringBuilder errors,
                                StringBuilder warnings,
                                StringBuilder suggestions){
        // Compares each unordered pair once, with c less than c2. Positions in the messages are
        // 1-based: the same trimmed statement in options 1 and 3 gives "Duplicate OS (1, 3) ". Two
        // blank statements also count as a duplicate, while blank short comments never do. Lists
        // with fewer than two options add nothing.
        if (options == null || options.size() == 0){return;}
        for (int c = 0; c < options.size()-1; c++){
            for (int c2 = c+1; c2 < options.size(); c2++){
                Option o1 = (Option) options.get(c);
                Option o2 = (Option) options.get(c2);
                
                if (o1.getStatement() != null &&
                    o2.getStatement() != null &&
                    o1.getStatement().trim().equals(o2.getStatement().trim())){
                    errors.append("Duplicate OS (" + (c+1) + ", " + (c2+1) + ") ");
                }
                
                if (o1.getShortcomment() != null &&
                    o2.getShortcomment() != null &&
                    o1.getShortcomment().trim().length() > 0 &&
                    o2.getShortcomment().trim().length() > 0 &&
                    o1.getShortcomment().trim().equals(o2.getShortcomment().trim())){
                    warnings.append("Duplicate OC (" + (c+1) + ", " + (c2+1) + ") ");
                }
                
            }
        }
    }
    
    
    
    /**
     * Synchronized, so two refreshes never scan at the same time. It builds and returns a new list
     * instead of editing rows, so the table never sees a half-built list.
     */
    public synchronized ArrayList buildRows()
    {
        ArrayList newRows = new ArrayList();
        
        questionsById = (HashMap) bank.getQuestions().getItem();
        
        HashMap tl = (HashMap) bank.getToughnessLevels().getItem();
        
        // Iteration holds this map's monitor, which only excludes code that also synchronizes on
        // the same map.
        synchronized (questionsById)
        {
            
            Iterator qi = questionsById.values().iterator();
            
            while (qi.hasNext())
            {
                StringBuilder errors = new StringBuilder();
                StringBuilder warnings = new StringBuilder();
                StringBuilder suggestions = new StringBuilder();
                
                Question q = (Question) qi.next();
                
                // stays 1 until a long enough explanation or option comment is found
                int expMissing = 1;
                
                int toughness = q.getToughness();
                
                if (toughness == -1)
                    errors.append("Toughness Not Specified;");
                else
                {
                    // A toughness that has no entry in the bank's toughness levels gives the same
                    // error as -1.
                    if (tl.get(toughness) == null)
                        errors.append("Toughness Not Specified;");
                }
                
                ArrayList secNames = bank.getSectionsForQuestion(q);
                
                if (secNames == null || secNames.size() == 0)
                {
                    errors.append("Section Not Specified;");
                }
                
                
                String ps = q.getProblemstatement();
                
                
                checkText(
                          ps,
                          "PS",
                          errors,warnings,suggestions,q.isHTML());
                
                String exhibit = q.getExhibit();
                if (exhibit == null){exhibit = null;}
                else {exhibit = exhibit.toLowerCase();}
                
                
                // A blank exhibit is skipped completely. A non-blank one needs a width and a
                // height that are both non-zero.
                if (exhibit != null && exhibit.trim().length() > 0)
                {
                    if (q.getExhibitSizeW() == 0 ||
                        q.getExhibitSizeH() == 0){
                        errors.append("Exhibit Size Not Specified;");
                    }
                    checkText(
                              exhibit,
                              "Exhibit ",
                              errors,warnings,suggestions,q.isExhibitHTML());
                }
                
                String expl = q.getExplanation();
                
                if (expl == null){expl = null;}
                else {expl = expl.toLowerCase();}
                
                // The explanation counts only when its trimmed length exceeds longTextLength. With
                // the default of 40, 41 characters clear the No Explanation warning and 40 do not.
                if (expl != null && expl.trim().length() > longTextLength)
                {
                    expMissing = 0;
                    
                    String invalids = bank.validateExpansions(expl);
                    if (invalids != null)
                    {
                        // Any non-null result from validateExpansions is reported inside square
                        // brackets as an error.
                        errors.append("[" + invalids + "];");
                    }
                    checkText(
                              expl,
                              "Expl ",
                              errors,warnings,suggestions,q.isExplHTML());
                    
                    
                }
                
                if (q.getType() != null)
                {
                    int overallCorrect = 0;
                    
                    // Only DND, MCQ, SCQ and FIB get answer checks. Other types fall through with
                    // no answer errors.
                    switch (q.getType())
                    {
                        case DND:
                        {
                            DndSpecificPart specpart = (DndSpecificPart) q.getSpecificPart();
                            if (specpart == null)
                            {
                                errors.append("No DnD data;");
                                // This break leaves the switch, so later DnD checks are skipped
                                // when earlier data is missing.
                                break;
                            }
                            
                            ComponentData cd = specpart.getPanelInfo();
                            if (cd == null)
                            {
                                errors.append("No DnD data;");
                                break;
                            }
                            
                            HashMap associations = cd.getAssociations();
                            if (associations == null || associations.size() == 0)
                            {
                                errors.append("No correct answer;");
                            }
                            
                        }
                        
                        break;
                        
                        case MCQ:
                        case SCQ:
                        case FIB:
                        {
                            
                            AnswerPart sp = (AnswerPart) q.getSpecificPart();
                            if (sp == null || sp.getOptions() == null)
                            {
                                errors.append("No options;");
                                // Leaving the switch here also skips the correct-answer checks.
                                break;
                            }
                            List options = sp.getOptions();
                            
                            checkDuplicates(
                                            options,
                                            "Question", errors, warnings, suggestions);
                            
                            int oIndex = 0;
                            
                            for (int o = 0; o < options.size(); o++)
                            {
                                Option cOp = (Option) options.get(o);
                                
                                // oIndex is the 1-based option number used in messages, so option
                                // 0 is reported as "OS 1".
                                oIndex++;
                                
                                if (cOp.isCorrect())
                                    overallCorrect++;
                                
                                String temp = cOp.getStatement();
                                
                                String s = (temp == null ? "" : temp.toLowerCase());
                                
                                temp = cOp.getShortcomment();
                                
                                String c = (temp == null ? "" : temp.toLowerCase());
                                
                                // A long enough option comment also counts as an explanation, the
                                // same as a long explanation does.
                                if (c.length() > longTextLength)
                                {
                                    expMissing = 0;
                                }
                                
                                checkText(
                                          s,
                                          "OS " + oIndex,
                                          errors,warnings,suggestions,cOp.isHTML());
                                
                                // The comment is checked with the option's own isHTML flag, the
                                // same one used for its statement.
                                checkText(
                                          c,
                                          "OC " + oIndex,
                                          errors,warnings,suggestions,cOp.isHTML());
                            } // options
                            
                            // With an empty option list, overallCorrect and the size are both 0,
                            // so both this error and the all-correct error are added for non-FIB
                            // types.
                            if (overallCorrect == 0)
                                errors.append("No correct answer;");
                            
                            // Fill-in-the-blank questions may have every option correct. For
                            // example, three options that are all correct raise this error for MCQ
                            // or SCQ but not for FIB.
                            if ((overallCorrect ==
                                 options.size()) && q.getType() !=
                                Question.QuestionType.FIB){
                                errors.append("All answers are correct;");
                            }
                        }
                        
                        break;
                        
                    }
                } // if type is MCQ etc
                
                
                if (expMissing != 0)
                    warnings.append("No Explanation;");
                
                // Questions with no findings get no row, so an empty table means nothing was
                // found.
                if ((errors != null && errors.length() != 0) ||
                    (warnings != null && warnings.length() != 0) ||
                    (suggestions != null && suggestions.length() != 0)){
                    newRows.add(
                              // qid err warn suggestion
                              new String[]
                              {q.getQid(), errors.toString(),
                            warnings.toString(), suggestions.toString()}
                              );
                }
            } // question
            
        } // synced
        
        return newRows;
        
    }
    
    /**
     * Public, static and mutable: a change affects every panel from the next build on.
     */
    public static int longTextLength = 40;
    
    /**
     * Reads the outer rows list directly, so it shows whatever list was last swapped in.
     */
    private class ReviewTableModel extends BaseTableModel
    {
        
        final String[] headers =
        { "No.","QID", "Error(s)", "Warning(s)","Suggestion(s)"};
        
        
        public ReviewTableModel()
        {
        }
        
        /**
         * A full data-change event makes the table and sorter query the row count and all values
         * again.
         */
        public void refresh()
        {
            // table model does not need to read
            fireTableDataChanged();
        }
        
        public String getColumnName(int col)
        {
            return headers[col];
        }
        
        public int getRowCount()
        {
            if (rows == null)
            {
                return 0;
            }
            else
                return rows.size();
        }
        
        public int getColumnCount()
        {
            return headers.length;
        }
        
        public Object getValueAt(int row, int col)
        {
            // Column 0 is the model position plus one, so each number stays with its row after
            // sorting. Other columns shift by one into the array: column 2 returns index 1, the
            // errors.
            if (col == 0)
                return (row + 1);
            else
                return ((String[]) rows.get(row))[col - 1];
        }
        
    }
    
    public static void showDemo(String[] args)throws Exception
    {
        
        QuestionBank bank = new QuestionBank("asdf",true,null,2,0);
        JFrame j = new JFrame();
        j.setTitle("asdf asdf");
        j.setSize(400,400);
        QuestionReviewPanel panel = new QuestionReviewPanel(bank);
        j.getContentPane().add(ComponentFactory.createScrollPane(panel),BorderLayout.CENTER);
        j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JButton b = new JButton("asdf");
        j.add(b,BorderLayout.SOUTH);
        b.addActionListener(
                            new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Rebuilds the findings on demand, the same as the panel's Refresh button.
                panel.update(null,null);
            }
        }   );
        
        j.setVisible(true);
    }
    
    /**
     * Returns null whatever row is selected.
     */
    public Object getSelectedItem()
    {
        return null;
    }
    
    public int getItemCount()
    {
        return 0;
    }
    
    public int getIndex()
    {
        return 0;
    }
    
    /**
     * index is a model position in rows, not a view row.
     */
    public Object getQidAt(int index)
    {
        
        return ((String[]) rows.get(index))[0];
    }
    
    public boolean hasNext()
    {
        
        // With no selection (-1), this returns true unless the table is empty. In that case next
        // moves to view row 0, because r + 1 is 0.
        if (table.getSelectedRow() == table.getRowCount()-1)
        {
            return false;
        }
        else
            return true;
    }
    
    public boolean hasPrevious()
    {
        // Row 0 or no selection (-1) means there is no previous row.
        if (table.getSelectedRow() <= 0)
        {
            return false;
        }
        else
            return true;
    }
    
    public int indexOfItem(Object question)
    {
        return 0;
    }
    
    public Object next()
    {
        int r = table.getSelectedRow();
        if (r == table.getRowCount() - 1)
        {
            return null;
        }
        
        // The next view row is mapped to its model position before rows is read.
        int r1 = sorter.toModelIndex(r+1);
        
        Question q = (Question) questionsById.get(((String[]) rows.get(r1))[0]);
        
        if (q != null)
        {
            
            // Selection uses the view index. When the question is gone, the selection is left
            // unchanged and null is returned.
            table.getSelectionModel().setSelectionInterval(r + 1,r + 1);
            
            return q;
        }
        else
            return null;
        
    }
    
    /**
     * Moves the selection up one view row. Returns null at row 0 or with no selection, or when the
     * qid is gone from the bank, leaving the selection unchanged.
     */
    public Object previous()
    {
        int r = table.getSelectedRow();
        if (r <= 0)
        {
            return null;
        }
        
        // The row above in the view is mapped to its model position, as next does for the row
        // below.
        int r1 = sorter.toModelIndex(r-1);
        
        Question q = (Question) questionsById.get(((String[]) rows.get(r1))[0]);
        
        if (q != null)
        {
            
            table.getSelectionModel().setSelectionInterval(r - 1,r - 1);
            
            return q;
        }
        else
            return null;
        
    }
    
    /**
     * Returns the words that look like misspellings of a few common words,
     * each followed by a comma.
     */
    public String findMisspellings(String s)
    {
        if (s == null)
            return null;
        
        StringBuilder sb = new StringBuilder();
        
        // Tokens split on runs of spaces, dots, commas, semicolons and hyphens. For example,
        // "necesary" and "lenght" are reported, while "necessary" and "lengths" are not.
        String[] toks = s.toLowerCase().split("[ .,;-]+");
        
        for (String tok:toks)
        {
            if (tok.startsWith("nece") && !tok.startsWith("necessary") &&
                !tok.equals("necessarily")){
                sb.append(tok +",");
            }else if (tok.startsWith("occur") && !tok.startsWith("occurrence") &&
                      !tok.startsWith("occurring") && !tok.equals("occurs") &&
                      !tok.equals("occur")){
                sb.append(tok + ",");
            }else if (tok.startsWith("arithm") && !tok.startsWith("arithmetic")){
                sb.append( tok + ",");
            }else if (tok.startsWith("theor") && !tok.startsWith("theoretically")){
                sb.append(tok + ",");
            }else if (tok.startsWith("leng") && !tok.startsWith("length")){
                sb.append(tok + ",");
            }
        }
        // Returns an empty string when no token matches.
        return sb.toString();
    }
}

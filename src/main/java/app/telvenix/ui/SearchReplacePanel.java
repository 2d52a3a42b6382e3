package app.telvenix.ui;

import app.util.AppGlobals;
import app.model.AnswerPart;
import app.model.BankMetaData;
import app.model.Option;
import app.model.Question;
import app.model.Question.QuestionPart;
import app.model.Question.QuestionType;
import app.model.QuestionBank;
import app.model.ToughnessLevel;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.CommandHandler;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.EditAction;
import app.ui.EditAction.ActionType;
import app.ui.NodeType;
import app.ui.QuestionNavigator;
import app.ui.WideToolTip;
import app.ui.AuthorCollection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.table.TableCellRenderer;

/**
 * This panel allows the user to search and replace text in the QBank.
 */
public class SearchReplacePanel extends BasePanel implements ActionListener, QuestionNavigator, KeyListener {
	// UI : Section starts
	/**
	 * Field for QID.
	 */
	final JTextField qidField;
	/**
	 * To store problem statement.
	 */
	final JTextField textField;
	
	/**
	 * To store author notes.
	 */
	final JTextField authorNotesField;
	
	/**
	 * To store option text.
	 */
	final JTextField optionTextField;
	
	/**
	 * To store explanation data.
	 */
	final JTextField explanationField;
	
	/**
	 * Search text used for all attributes of a question.
	 */
	final JTextField allAttributesField;
	
	/**
	 * Decides whether the Find text needs to be RegEx.
	 */
	final JCheckBox regexBox;
	
	/**
	 * Decides whether a case-sensitive search will be performed.
	 */
	final JCheckBox caseSensitiveBox;
	
	/**
	 * Add to search Text in  all fields of the question.
	 */
	final JCheckBox searchAllBox;
	
	/**
	 * Check to search the actual word rather than a substring.
	 * Depending on this the word boundaries are used in the pattern.
	 */
	final JCheckBox wordBoundaryBox;
	
	/**
	 * To store the level of difficulty.
	 */
	final ToughnessComboBox toughnessCombo;
	
	/**
	 * To store the sections .
	 */
	final SectionsLinkButton sectionList;
	
	/**
	 * A reference to the Question Bank.
	 */
	volatile QuestionBank bankManager;
	
	/**
	 * Action Button to find.
	 */
	final JButton findButton;
	
	/**
	 * Action Button to delete a particular question.
	 */
	final JButton deleteButton;
	
	/**
	 * Button for replacing the text.
	 */
	final JButton replaceButton;
	
	/**
	 * A list of Question based on the search text.
	 */
	final QuestionTable questionTableModel;

	/**
	 * The current search results; observed by the results table.
	 */
	final AuthorCollection questionSet = new AuthorCollection();
	
	/**
	 * A panel for  previewing the replacement.
	 */
	final ReplacePreviewPanel replacePreview;
	private JPanel topPanel;
	private JPanel optionsPanel;

	/**
	 * Initializes Components.
	 * @param bankManager QuestionBank
	 */
	public SearchReplacePanel(QuestionBank bankManager) {
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ComponentFactory.FORWARD_KEYS);
		this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ComponentFactory.BACKWARD_KEYS);
		regexBox = ComponentFactory.createCheckBox("RegEx?");
		wordBoundaryBox = ComponentFactory.createCheckBox("WordBoundry?");
		caseSensitiveBox = ComponentFactory.createCheckBox("Case Sensitive?");
		searchAllBox = ComponentFactory.createCheckBox("Search All Attributes?");

		try {
			// A missing preference defaults to "false", and any failure while reading it leaves
			// the box unchecked.
			searchAllBox.setSelected(Boolean.parseBoolean(AppGlobals.getPreference("searchall", "false")));
		} catch (Exception e) {
			searchAllBox.setSelected(false);
		}
		searchAllBox
				.setToolTipText("<html>Check to search in all attributes of a Question.<br>Enter search text in the next text field.</html>");

		qidField = ComponentFactory.createTextField();
		textField = ComponentFactory.createTextField();
		authorNotesField = ComponentFactory.createTextField();
		optionTextField = ComponentFactory.createTextField();
		explanationField = ComponentFactory.createTextField();
		allAttributesField = ComponentFactory.createTextField();

		this.bankManager = bankManager;

		toughnessCombo = new ToughnessComboBox(bankManager);
		sectionList = new SectionsLinkButton(bankManager);
		findButton = ComponentFactory.createButton("Find");
		deleteButton = ComponentFactory.createButton("Delete");
		deleteButton.setToolTipText("Remove selected Questions");
		replaceButton = ComponentFactory.createButton("Replace");
		replaceButton.setToolTipText("Replaces search String only in the attributes searched.");
		findButton.addActionListener(this);
		deleteButton.addActionListener(this);
		replaceButton.addActionListener(this);
		this.questionTableModel = new QuestionTable(bankManager, this);
		this.replacePreview = new ReplacePreviewPanel("", new ArrayList<Replacement>());

		buildLayout();
		// This runs after the section list, toughness box and table model exist, because the bank
		// is handed to each of them.
		setBankManager(bankManager);

		qidField.addKeyListener(this);
		optionTextField.addKeyListener(this);
		explanationField.addKeyListener(this);
		authorNotesField.addKeyListener(this);
		allAttributesField.addKeyListener(this);
		textField.addKeyListener(this);

		allAttributesField
				.setToolTipText("<html>This field is used to search in all attributes of a Question.<br>This field is used ONLY if the \"Search All Attributes?\" is checked.<br>Text in other fields create additional AND conditions.");

		// Results start as an empty list before the table begins observing them.
		questionSet.setItem(new ArrayList<Question>(), NodeType.QUESTIONS);
		questionSet.addObserver(this.questionTableModel);
	}//end constructor


	@Override
	public void refresh(CommandHandler handler) {
		super.refresh(handler);
		// The table gets the same handler so that its actions go through it too.
		questionTableModel.setCommandHandler(handler);
	}

	/**
	 * Assemble the components on this panel.
	 */
	private void buildLayout() {
		topPanel = buildSearchPanel();
		this.setLayout(new BorderLayout());
		this.add(topPanel, BorderLayout.NORTH);
		this.add(ComponentFactory.createScrollPane(questionTableModel), BorderLayout.CENTER);
	}//end method

	/**
	 * Creates the panel for the search options.
	 * @return JPanel
	 */
	private JPanel buildSearchPanel() {

		int row = 0;
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new GridBagLayout());
		// Row 1
		GridBagConstraints constraints = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(ComponentFactory.createLabel("QID"), constraints);

		constraints = ComponentFactory.createConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(qidField, constraints);
		constraints = ComponentFactory.createConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(ComponentFactory.createLabel("Sections"), constraints);
		constraints = ComponentFactory.createConstraints(3, row, 1, 2, 1.0, 0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		searchPanel.add(sectionList, constraints);
		++row;
		// Row 2
		constraints = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(ComponentFactory.createLabel("Text"), constraints);

		constraints = ComponentFactory.createConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(textField, constraints);
		constraints = ComponentFactory.createConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(ComponentFactory.createLabel("Explanation Text"), constraints);

		constraints = ComponentFactory.createConstraints(3, row, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(explanationField, constraints);

		++row;
		// Row 3
		/*
		 * Put the ComboBox for Toughness in the third column.
		 */		 
		constraints = ComponentFactory.createConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.NONE);
        constraints.anchor = GridBagConstraints.WEST;
        searchPanel.add(toughnessCombo, constraints);
		
		 //Put the JLabel 'Option Text' in the first column.
		 
		constraints = ComponentFactory.createConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(ComponentFactory.createLabel("Option Text"), constraints);

		/*
		 * Put the text field for option text in the second column.
		 */
		constraints = ComponentFactory.createConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(optionTextField, constraints);

		/*
		 * Put the buttons in the fourth column. The buttons are placed HORIZONTALly.
		 */
		constraints = ComponentFactory.createConstraints(3, row, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		JPanel optionPanel = new JPanel();
		optionPanel.add(findButton);
		optionPanel.add(replaceButton);
		optionPanel.add(deleteButton);
		searchPanel.add(optionPanel, constraints);
		++row;
		
		/*
		 * Put the sub panel for the options at grid row 4, first column.
		 */
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new GridBagLayout());
		constraints = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		subPanel.add(regexBox, constraints);
		constraints = ComponentFactory.createConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		subPanel.add(caseSensitiveBox, constraints);
		constraints = ComponentFactory.createConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		subPanel.add(wordBoundaryBox, constraints);
		constraints = ComponentFactory.createConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		constraints.anchor = GridBagConstraints.WEST;
		subPanel.add(searchAllBox, constraints);
		constraints = ComponentFactory.createConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.WEST;
		subPanel.add(allAttributesField, constraints);
		constraints = ComponentFactory.createConstraints(0, 4, 4, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		constraints.anchor = GridBagConstraints.WEST;
		searchPanel.add(subPanel, constraints);

		return searchPanel;
	}//end method

	/**
	 * This is used to set the bank manager for fresh searches.
	 */
	 
	public void setBankManager(QuestionBank bankManager) {
		this.bankManager = bankManager;
		sectionList.setBankManager(bankManager);
		toughnessCombo.setDocument(bankManager);
		questionTableModel.setQuestionBank(bankManager);
		// Registers this panel so update can prune results when the bank's questions change.
		bankManager.getQuestions().addObserver(this); // Add the SearchReplacePanel as an observer for any changes in the questions collection.
	}//end method

	/**
	 * This method calls the search algorithm to find the results.
	 */
	public void performSearch() {
		try {
			// Find stays disabled while the search runs. finally re-enables it even after an
			// invalid pattern or other exception, which is reported in the dialog.
			findButton.setEnabled(false);
			runSearch();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(SearchReplacePanel.this, "Unable to search : " + e.getMessage(),
					"ETS Alert", JOptionPane.ERROR_MESSAGE);
		} finally {
			findButton.setEnabled(true);
		}//end catch
	}//end method

	/**
	 * This method handles the action performed.
	 * @see java.awt.event.ActionListener
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == findButton) {
			performSearch();
		} else if (e.getSource() == replaceButton) 
		{
			performReplace();
		} else {
			// Any source other than Find and Replace is treated as Delete; only those three
			// buttons register this listener.
			deleteSelected();
		}
	}//end method

	
	/**
	 * Handles the replacement of the search text.
	 * 1. TextSelection for replacement.
	 * 2. Preserve the selection in one run.
	 * 3. De-select unselected Replacement from ArrayList.
	*/
	private void performReplace() {
		ArrayList<Question> questions = (ArrayList<Question>) questionSet.getItem();
		// Replace works only on the current search results; with none, the user is asked to search
		// first.
		if (questions == null || questions.size() == 0) {
			JOptionPane.showMessageDialog(SearchReplacePanel.this, "There are no search results. Please search first.");
			return;
		}
		final String replacement = JOptionPane.showInputDialog("Please enter replacement text...");
		// showInputDialog returns null on cancel. An empty string is accepted and removes the
		// matched text.
		if (replacement == null) {
			// User clicked cancel.
			return;
		}
		
		/**
		 * Collects the potential replacements without applying them.
		 */
		ArrayList<Replacement> replacements = collectReplacements(false, questions, replacement, null);
		// Sorting by QID, section and option index keeps the rows of one question together.
		Collections.sort(replacements);
		// The prefix lets the QID column show shortened ids.
		replacePreview.prefix = ((BankMetaData) bankManager.getBankMetaData().getItem()).getQidPrefix();
		replacePreview.replacements = replacements;
		// update copies prefix and replacements into the table model, so both are set first.
		replacePreview.update(null, "Please confirm the following potential replacements...");
		/**
		 * This calls the preview panel.
		 * The use can select which questions to replace in the Dialog.
		 */
		if (DialogUtil.showDialog(SearchReplacePanel.this, replacePreview, "Replacement Details", this)) {
		
			/**
			 * Asks for a final confirmation once the preview dialog is accepted.
			 */
			if (JOptionPane.showConfirmDialog(SearchReplacePanel.this, "Are you sure? This operation cannot be undone.",
					"ETS Alert", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION) {
			
				/**
				 * The replacements are made here.
				 */
				Iterator<Replacement> itr = replacements.iterator();
				/**
				 * Help in preserving the text selection from preview 
				 * while replacing the text in actual Question.
				 */
				while(itr.hasNext())
				{
					// Rows unchecked in the preview are dropped. The flags were set through the
					// table model, which shares this list.
					if(!itr.next().selected)
						itr.remove();
				}
				
				// When every row was unchecked nothing is changed, and the result dialog shows an
				// empty table.
				if(!replacements.isEmpty()){
					// The second pass recomputes each match from the questions' current text. It
					// applies only those whose key (question, section, option index) is in the
					// confirmed list. The returned list holds just the applied replacements.
					replacements = collectReplacements(true, questions, replacement, replacements);
					
					Collections.sort(replacements);
				}
				replacePreview.prefix = ((BankMetaData) bankManager.getBankMetaData().getItem()).getQidPrefix();
				replacePreview.replacements = replacements;
				replacePreview.update(null, "The following replacements were performed.");
				DialogUtil.showDialog(SearchReplacePanel.this, replacePreview, "Replacement Details", this);

			}//end if
		}//end if
	}//end method

	/**
	 * Creates the text explaining what all fields will be updated in greater detail.
	 * @param replacement the String containing the replacement value.
	 * @return String a summary of what fields will be updated and what the prospective new values will be.
	 */
	private String buildReplaceSummary(String replacement) {
		// This follows the same field chain as collectReplacements: Search All uses the
		// all-attributes text for every field, and exhibits are listed only then.
		boolean searchAll = searchAllBox.isSelected();
		try {
			AppGlobals.savePreference("searchall", searchAll + "");
		} catch (Exception e) {
			e.printStackTrace();
		} // end catch
		String old = allAttributesField.getText();
		StringBuilder summary = new StringBuilder();
		old = searchAll ? old : textField.getText();
		if (old != null) {
			summary.append("Replace '" + old + "' in Problem Statements with '" + replacement + "'\r\n");
		} // end if
		old = searchAll ? old : null;
		if (old != null) {
			summary.append("Replace '" + old + "' in Exhibits with '" + replacement + "'\r\n");
		} // end if
		old = searchAll ? old : optionTextField.getText();
		if (old != null) {
			summary.append("Replace '" + old + "' in Options/Option Comments with '" + replacement + "'\r\n");
		} // end if
		old = searchAll ? old : explanationField.getText();
		if (old != null) {
			summary.append("Replace '" + old + "' in Explanations with '" + replacement + "'\r\n");
		} // end if
		return summary.toString();
	}// end method

	/**
	 * Finds the matches in each searched field and collects the replacements.
	 * When update is false this is a dry run, used to see what will be affected
	 * before the actual replacement begins.
	 * @param update whether update must occur
	 * @param qs collection of questions for matches
	 * @param replacement the String replacement value
	 * @param selectedReplacements the replacements to apply when updating
	 * @return an ArrayList containing the list of replacements.
	 */
	private ArrayList<Replacement> collectReplacements(boolean update, ArrayList<Question> qs, String replacement,
			Collection<Replacement> selectedReplacements) {
		// Options are read at call time, and the commit pass builds its patterns again from the
		// same fields.
		boolean regex = regexBox.isSelected();
		boolean wordBoundry = wordBoundaryBox.isSelected();
		boolean matchCase = caseSensitiveBox.isSelected();
		boolean searchAll = searchAllBox.isSelected();
		if (regex == false) {
			// Only RegEx mode reads group references; plain text inserts '$' and '\' as typed.
			replacement = Matcher.quoteReplacement(replacement);
		} // end if

		ArrayList<Replacement> replacements = new ArrayList<Replacement>(qs.size());
		try {
			// The Search All state is saved as "true" or "false" so the next session starts with
			// it; a failure to save is only printed.
			AppGlobals.savePreference("searchall", searchAll + "");
		} catch (Exception e) {
			e.printStackTrace();
		} // end catch
		String old = allAttributesField.getText();
		// When Search All is on, old keeps the all-attributes text through every step below;
		// otherwise each step takes its own field's text.
		old = searchAll ? old : textField.getText();
		if (old != null && old.length() > 0) {
			replacements.addAll(collectFieldReplacements(update, qs, buildPattern(old, regex, wordBoundry, matchCase), replacement,
					QuestionPart.PROBLEM_STATEMENT, selectedReplacements));
		} // end if
		// Exhibits are searched only under Search All; otherwise old becomes null and the block is
		// skipped.
		old = searchAll ? old : null;
		if (old != null && old.length() > 0) {
			replacements.addAll(collectFieldReplacements(update, qs, buildPattern(old, regex, wordBoundry, matchCase), replacement,
					QuestionPart.EXHIBIT, selectedReplacements));
		} // end if
		old = searchAll ? old : optionTextField.getText();
		if (old != null && old.length() > 0) {
			// Options and option comments share one pattern built from the same text.
			Pattern p = buildPattern(old, regex, wordBoundry, matchCase);
			replacements.addAll(collectFieldReplacements(update, qs, p, replacement,
					QuestionPart.OPTION, selectedReplacements));
			replacements.addAll(collectFieldReplacements(update, qs, p, replacement,
					QuestionPart.OPTION_COMMENT, selectedReplacements));
		} // end if
		old = searchAll ? old : explanationField.getText();
		if (old != null && old.length() > 0) {
			replacements.addAll(collectFieldReplacements(update, qs, buildPattern(old, regex, wordBoundry, matchCase), replacement,
					QuestionPart.EXPLANATION, selectedReplacements));
		} // end if
		return replacements;
	}// end method

	/**
	 * Finds the matched patterns in one field of each question.
	 * It also handles the replacement of selected matches.
	 * @param commit whether update must occur
	 * @param questions collection of questions for matches
	 * @param pattern Pattern of text to be replaced
	 * @param replacement the String replacement value
	 * @param section the question field to search
	 * @param selectedReplacements the replacements to apply when committing
	 * @return An arrayList.
	 */
	private ArrayList<Replacement> collectFieldReplacements(boolean commit, ArrayList<Question> questions, Pattern pattern,
			String replacement, QuestionPart section, Collection<Replacement> selectedReplacements) {
		ArrayList<Replacement> replacements = new ArrayList<Replacement>();
		// A null selection list always means a dry run, whatever commit says, so contains is never
		// called on null below.
		if (selectedReplacements == null) {
			commit = false;
		} // end if
		for (Question q : questions) {
			String originalText = "";
			String replacementText = "";
			ArrayList<String> details = new ArrayList<String>();
			switch (section) {
			case PROBLEM_STATEMENT:
				{
				originalText = q.getProblemstatement();
				replacementText = replaceMatches(originalText, pattern, replacement, details);
				// A null field, or one the replacement leaves unchanged (replacing "a" with "a"),
				// produces no row; continue moves on to the next question.
				if (replacementText == null || replacementText.equals(originalText)) {
					continue;
				} // end if
				Replacement r = new Replacement(q.getQid(),  section,1,
						originalText, replacementText, details);
				if (commit == false) {
					replacements.add(r);
				} // end if
				if (commit && selectedReplacements.contains(r)) {
					replacements.add(r);
					q.setProblemstatement(replacementText);
				} // end if
				}// end case
				break;
			case EXHIBIT:
				{
				originalText = q.getExhibit();
				replacementText = replaceMatches(originalText, pattern, replacement, details);
				if (replacementText == null || replacementText.equals(originalText)) {
					continue;
				} // end if
				Replacement r = new Replacement(q.getQid(), section,1, originalText,
						replacementText, details);
				if (commit == false) {
					replacements.add(r);
				} // end if
				if (commit && selectedReplacements.contains(r)) {
					replacements.add(r);
					q.setExhibit(replacementText);
				} // end if
				}//end case
				break;
			case AUTHORNOTES:
				{
				originalText = q.getAuthorNotes();
				replacementText = replaceMatches(originalText, pattern, replacement, details);
				if (replacementText == null || replacementText.equals(originalText)) {
					continue;
				} // end if
				Replacement r = new Replacement(q.getQid(), section,1, originalText,
						replacementText, details);
				if (commit == false) {
					replacements.add(r);
				} // end if
				if (commit && selectedReplacements.contains(r)) {
					replacements.add(r);
					q.setAuthorNotes(replacementText);
				} // end if
				}//end case
				break;
			case OPTION:
				{
				if (q.getType() == QuestionType.MCQ
						|| q.getType() == QuestionType.SCQ ||q.getType() == QuestionType.FIB) {
					AnswerPart ap = (AnswerPart) q.getSpecificPart();
					List<Option> options = optionsOf(ap);
					// The count is the zero-based position in the option list. It is the index
					// that identifies this option when the commit pass looks it up.
					int count = 0;
					for (Option o : options) {
						// first figure out if a replacement needs to occur.
						originalText = o.getStatement();
						replacementText = replaceMatches(originalText, pattern, replacement, details);
						if (replacementText != null && replacementText.equals(originalText) == false) {
							Replacement r = new Replacement(q.getQid(), section,count, originalText,
									replacementText, details);
							if (commit == false) {
								replacements.add(r);
							} // end if
							if (commit && selectedReplacements.contains(r)) {
								replacements.add(r);
								o.setStatement(replacementText);
							} // end if
						} // end if
						// The Replacement constructor copies details into its own buffer. Clearing
						// here therefore keeps each option's matches separate without touching
						// rows already built.
						details.clear();
						++count;
					} // end for
				} // end if
				}//end case
				break;
			case OPTION_COMMENT:
				{
				if (q.getType() == QuestionType.MCQ
						|| q.getType() == QuestionType.SCQ ||q.getType() == QuestionType.FIB) {
					AnswerPart ap = (AnswerPart) q.getSpecificPart();
					List<Option> options = optionsOf(ap);
					int count = 0;
					for (Option o : options) {
						// first figure out if a replacement needs to occur.
						originalText = o.getShortcomment();
						replacementText = replaceMatches(originalText, pattern, replacement, details);
						if (replacementText != null && replacementText.equals(originalText) == false) {
							Replacement r = new Replacement(q.getQid(), section,count, originalText,
									replacementText, details);
							if (commit == false) {
								replacements.add(r);
							} // end if
							if (commit && selectedReplacements.contains(r)) {
								replacements.add(r);
								o.setShortcomment(replacementText);
							} // end if
						} // end if
						details.clear();
						++count;
					} // end for
				} // end if
				}//end case
				break;

			case EXPLANATION:
				{
				originalText = q.getExplanation();
				replacementText = replaceMatches(originalText, pattern, replacement, details);
				if (replacementText == null || replacementText.equals(originalText)) {
					continue;
				} // end if
				Replacement r = new Replacement(q.getQid(), section,1, originalText,
						replacementText, details);
				if (commit == false) {
					replacements.add(r);
				} // end if
				if (commit && selectedReplacements.contains(r)) {
					replacements.add(r);
					q.setExplanation(replacementText);
				} // end if
				}//end case
				break;
			}// end switch
		}// end for
		return replacements;
	}// end method

	/**
	 * Delete the selected questions.
	 */
	private void deleteSelected() {
		ArrayList<Question> temp = questionTableModel.getSelectedQuestions();
		// A null or empty selection does nothing.
		if (temp == null || temp.size() <= 0) {
			return;
		} // end if
		// Deletion is passed on as an EditAction rather than removed here.
		onQuestionSelected(new EditAction(ActionType.DELETE, NodeType.QUESTIONS, this, null, null, temp));
	}//end method

	
	/**
	 * This method does the actual replacement.
	 * @param orig the String in which replacement must occur
	 * @param pattern a Pattern representing the text that must be replaced
	 * @param replacement the String value of the replacement text
	 * @param matches receives a description of each match
	 * @return the replaced text, or null if orig is null
	 */
	private String replaceMatches(String orig, Pattern pattern, String replacement, ArrayList<String> matches) {

		if (orig == null) {
			return null;
		} // end if
		/**
		 * Determines and calls the matcher class to generate instance to match the text.
		 */
		Matcher matcher = pattern.matcher(orig);
		
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			
			// The context runs from the last space at or before the match start up to the next
			// space at or after its end. Example: in "the cat sat" a match of "cat" has start 4
			// and end 7, with spaces at 3 and 7, so the entry reads "cat : 4 -  cat".
			int space = orig.lastIndexOf(' ', start);
			if (space == -1) {
				// With no space before the match, the context starts at the beginning of the text.
				space = 0;
			} // end if
			int nextSpace = orig.indexOf(' ', end);
			if (nextSpace == -1) {
				// With no space after the match, the context ends at the match end.
				nextSpace = end;
			} // end if
			matches.add(orig.substring(start, end) + " : " + start + " - " + orig.substring(space, nextSpace));
		} // end while
		// The find loop leaves the matcher at the end of the input; it is rewound before
		// replacing.
		matcher.reset();
		// replaceAll reads '$' and '\' in the replacement text as group references and escapes, so
		// in RegEx mode "$1" inserts the first group; collectReplacements quotes them otherwise.
		return matcher.replaceAll(replacement);
	}// end method

	/** The part's options; a part loaded without an option list has none. */
	private static List<Option> optionsOf(AnswerPart ap) {
		return ap.getOptions() == null ? new ArrayList<Option>() : ap.getOptions();
	}

	/**
	 * Match a string with the pattern to be searched for.
	 * @param input the text to search, may be null
	 * @param pattern Pattern
	 * @return boolean returns true if a match is found 
	 */
	private boolean containsMatch(String input, Pattern pattern) {
		if (input == null) {
			return false;
		} // end if
		if (pattern.matcher(input).find()) {
			return true;
		} // end if
		return false;
	}//end method

	/**
	 * Keeps only the questions with a match in any attribute and tags them with the matching fields.
	 * @param questions Collection<Question>
	 * @param searchText String
	 * @param regex boolean
	 * @param wordBoundry boolean
	 * @param matchCase boolean
	 */
	private void filterQuestions(Collection<Question> questions, String searchText, boolean regex, boolean wordBoundry, boolean matchCase) {
		if (searchText == null || searchText.length() == 0) {
			return;
		} // end if
		Pattern pattern = buildPattern(searchText, regex, wordBoundry, matchCase);
		
		// iterate over all the questions and determine which fields matches.
		HashMap<String, HashSet<QuestionPart>> matchData = new HashMap<String, HashSet<QuestionPart>>();
		for (Question q : questions) {
			HashSet<QuestionPart> matches = findMatchingFields(q, pattern);
			if (matches != null) {
				// Matches are keyed by QID. A question with no matching field gets no entry and is
				// removed below.
				matchData.put(q.getQid(), matches);
			}//end if
		}// end for

		// remove questions that don't match.
		Iterator<Question> itr = questions.iterator();
		while (itr.hasNext()) {
			Question q = itr.next();
			Set<QuestionPart> matches = matchData.get(q.getQid());
			if (matches == null) {
				itr.remove();
			} else {
				// Each remaining question is tagged with the set of parts that matched.
				q.setTemporaryTagData(matches);
			}//end if
		}// end while

		ArrayList<Question> tempList = new ArrayList<Question>(questions);
		questionSet.setItem(tempList, NodeType.QUESTIONS);
		questionSet.notifyObservers(Boolean.TRUE);
	}//end method

	/**
	 * Find the matches in the question fields.
	 * 
	 * @param question Question
	 * @param pattern Pattern
	 * @return a HashSet which contains the matching fields, or null if none match
	 */
	private HashSet<QuestionPart> findMatchingFields(Question question, Pattern pattern) {
		HashSet<QuestionPart> matchSections = new HashSet<QuestionPart>(5);
		if (containsMatch(question.getProblemstatement(), pattern)) {
			matchSections.add(QuestionPart.PROBLEM_STATEMENT);
		} // end if
		if (containsMatch(question.getExhibit(), pattern)) {
			matchSections.add(QuestionPart.EXHIBIT);
		} // end if
		if (containsMatch(question.getAuthorNotes(), pattern)) {
			matchSections.add(QuestionPart.AUTHORNOTES);
		} // end if
		
		/**
		 * Then the QID, the options and the option comments.
		 */
		if (containsMatch(question.getQid(), pattern)) {
			matchSections.add(QuestionPart.QID);
		} // end if
		if (question.getType() == QuestionType.MCQ
				|| question.getType() == QuestionType.SCQ ||question.getType() == QuestionType.FIB) {
			AnswerPart ap = (AnswerPart) question.getSpecificPart();
			if (ap != null) {
				List<Option> options = ap.getOptions();
				if (options != null) {
					for (Option o : options) {
						if (containsMatch(o.getStatement(), pattern)) {
							matchSections.add(QuestionPart.OPTION);
						} // end if
						if (containsMatch(o.getShortcomment(), pattern)) {
							matchSections.add(QuestionPart.OPTION_COMMENT);
						} // end if
					} // end for
				} // end if
			} // end if
		} // end if
		if (containsMatch(question.getExplanation(), pattern)) {
			matchSections.add(QuestionPart.EXPLANATION);
		} // end if
		// An empty set becomes null; filterQuestions treats null as no match.
		if (matchSections.size() == 0) {
			matchSections = null;
		} // end if
		return matchSections;
	}// end method

	/**
	 * Runs the search and publishes the results.
	 */
	private void runSearch() 
	{
		boolean searchAll = searchAllBox.isSelected();
		try {
			AppGlobals.savePreference("searchall", searchAll + "");
		} catch (Exception e) {
			e.printStackTrace();
		} // end catch

		String searchText = null;
		boolean regex = regexBox.isSelected();
		boolean wordBoundry = wordBoundaryBox.isSelected();
		boolean matchCase = caseSensitiveBox.isSelected();

		/**
		 * First apply filter to select Questions for the selected sections type.
		 * Otherwise, search every Question.
		 */
		ArrayList sections = sectionList.getSelectedSections();
		Collection<Question> questions = null;
		if (sections != null && sections.size() > 0) {
			questions = bankManager.getQuestionsForSections(sections);
		} else {
			HashMap<String, Question> questionMap = (HashMap<String, Question>) bankManager.getQuestions().getItem();
			// Map values are copied into a new list, so the removals below never alter the bank's
			// own map.
			questions = new ArrayList<Question>(questionMap.values());
		}//end if

		/**
		 * Keep only the questions of the selected toughness level.
		 */
		if (toughnessCombo.getSelectedItem() != null) 
		{
			// A question is kept only when its toughness equals the selected level's id.
			int id = ((ToughnessLevel) toughnessCombo.getSelectedItem()).getId();
			Iterator<Question> itr = questions.iterator();
			while(itr.hasNext())
			{
				Question question = itr.next();
				if(question.getToughness()!=id)
				{
					itr.remove();
				}//end if
			}//end while
		}//end if

		/**
		 * Search in each and every field for the particular Question.
		 */
		//Removes any question not for particular qid.
		if ((searchText = qidField.getText()) != null && searchText.length() > 0) 
		{
			String lowerSearchText = searchText.toLowerCase();
			Iterator<Question> itr = questions.iterator();
			// RegEx mode uses the raw pattern with no case or word options. Otherwise this is a
			// plain substring test, case-sensitive only when Case Sensitive is checked. Word
			// boundaries are not applied by this filter, nor by the problem statement and
			// explanation filters.
			if (regex == true) 
			{
				Pattern pattern = Pattern.compile(searchText);
				while (itr.hasNext()) 
				{
					Question q = itr.next();
					if (pattern.matcher(q.getQid()).find() == false) 
					{
						itr.remove();
					} // end if
				} // end if
			} else if (matchCase == true) 
			{
				while (itr.hasNext()) 
				{
					Question q = itr.next();
					if (q.getQid().contains(searchText) == false) 
					{
						itr.remove();
					} // end if
				} // end while
			} else 
			{
				while (itr.hasNext()) 
				{
					Question q = itr.next();
					if (q.getQid().toLowerCase().contains(lowerSearchText) == false) 
					{
						itr.remove();
					} // end if
				} // end while
			} // end if
		}//end if
		
		/**
		 * Search all the attributes for the searchText
		 */
		if (searchAll) {
			filterQuestions(questions, allAttributesField.getText(), regex, wordBoundry, matchCase);
			return;
		} // end if
		
		//Removes any question not for particular searched text.
		if ((searchText = textField.getText()) != null && searchText.length() > 0) {
			String lowerSearchText = searchText.toLowerCase();
			Iterator<Question> itr = questions.iterator();
			if (regex == true) {
				Pattern pattern = Pattern.compile(searchText);
				while (itr.hasNext()) {
					Question q = itr.next();
					if (q.getProblemstatement() == null || pattern.matcher(q.getProblemstatement()).find() == false) {
						itr.remove();
					} // end if
				} // end if
			} else if (matchCase == true) {
				while (itr.hasNext()) {
					Question q = itr.next();
					if (q.getProblemstatement() == null || q.getProblemstatement().contains(searchText) == false) {
						itr.remove();
					} // end if
				} // end while
			} else {
				while (itr.hasNext()) {
					Question q = itr.next();
					if (q.getProblemstatement() == null || q.getProblemstatement().toLowerCase().contains(lowerSearchText) == false) {
						itr.remove();
					} // end if
				} // end while
			} // end if
		}//end if
		
		//Removes any question whose explanation doesn't match.
		if ((searchText = explanationField.getText()) != null && searchText.length() > 0) {
			String lowerSearchText = searchText.toLowerCase();
			Iterator<Question> itr = questions.iterator();
			if (regex == true) {
				Pattern pattern = Pattern.compile(searchText);
				while (itr.hasNext()) {
					Question q = itr.next();
					if (q.getExplanation() == null || pattern.matcher(q.getExplanation()).find() == false) {
						itr.remove();
					} // end if
				} // end if
			} else if (matchCase == true) {
				while (itr.hasNext()) {
					Question q = itr.next();
					if (q.getExplanation() == null || q.getExplanation().contains(searchText) == false) {
						itr.remove();
					} // end if
				} // end while
			} else {
				while (itr.hasNext()) {
					Question q = itr.next();
					if (q.getExplanation() == null || q.getExplanation().toLowerCase().contains(lowerSearchText) == false) {
						itr.remove();
					} // end if
				} // end while
			} // end if
		}//end if
		//Removes any question whose options and option comments don't match.
		if ((searchText = optionTextField.getText()) != null && searchText.length() > 0) {
			// RegEx and Case Sensitive apply as in Replace; word boundaries, as in the filters above, do not.
			Pattern pattern = buildPattern(searchText, regex, false, matchCase);
			Iterator<Question> itr = questions.iterator();
			while (itr.hasNext()) {
				Question q = itr.next();
				if (q.getType() == QuestionType.MCQ
						|| q.getType() == QuestionType.SCQ||q.getType() == QuestionType.FIB) {
					AnswerPart ap = (AnswerPart) q.getSpecificPart();
					List<Option> options = optionsOf(ap);
					boolean toRemove = true;
					for (Option o : options) {
						String st = o.getStatement();
						String c = o.getShortcomment();
						if (containsMatch(st, pattern) || containsMatch(c, pattern)) {
							toRemove = false;
							break;
						} // end if
					} // end for
					if (toRemove) {
						itr.remove();
					} // end if
				} else {
					// Question types without options are dropped whenever option text is given.
					itr.remove();
				} // end if
			} // end while
		}//end if
		// The results are published as a fresh copy with no notification argument, unlike the
		// all-attributes path, which passes Boolean.TRUE.
		ArrayList<Question> tempList = new ArrayList<Question>(questions);
		questionSet.setItem(tempList, NodeType.QUESTIONS);
		questionSet.notifyObservers();
	}//end method

	/**
	 * Drops results whose questions no longer exist in the bank.
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Results whose QID is no longer in the bank are removed in place, then the table is
		// refreshed.
		Iterator<Question> itr = ((ArrayList<Question>) questionSet.getItem()).iterator();
		while (itr.hasNext()) {
			Question q = itr.next();
			if (bankManager.doesQIDExist(q.getQid()) == false) {
				itr.remove();
			} // end if
		} // end while
		// At this point, the current set of questions only contains those
		// questions belonging to this bank.
		questionSet.notifyObservers();
	}//end method

	/**
	 * A standalone window showing the panel on a bank with one section and two toughness levels.
	 */
	public static void main(String[] args) throws Exception {
		final QuestionBank bank1 = new QuestionBank("asdf", true, null, 1, 26);
		bank1.addNewSection(bank1.createNewSection("some section"));
		bank1.addNewToughnessLevel(bank1.createNewToughnessLevel("Simple"));
		bank1.addNewToughnessLevel(bank1.createNewToughnessLevel("Very Tough"));
		final JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400, 400);
		frame.add(new SearchReplacePanel(bank1), BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JButton temp = new JButton("asdf");
		frame.add(temp, BorderLayout.SOUTH);
		temp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		frame.setVisible(true);
	}//end method

	
	@Override
	public boolean hasNext() {
		return questionTableModel.hasNext();
	}

	
	@Override
	public boolean hasPrevious() {
		return questionTableModel.hasPrevious();
	}

	
	@Override
	public Object next() {
		return questionTableModel.next();
	}

	
	@Override
	public Object previous() {
		return questionTableModel.previous();
	}

	
	@Override
	public Object getItemAt(int at) {
		return null;
	}

	
	@Override
	public int indexOfItem(Object o) {
		return 0;
	}

	
	@Override
	public int getItemCount() {
		return 0;
	}

	
	@Override
	public Object getSelectedItem() {
		return null;
	}

	

	
	@Override
	public void keyTyped(KeyEvent e) {
	}

	
	@Override
	public void keyPressed(KeyEvent e) {
		Object o = e.getSource();
		if (e.getKeyCode() == KeyEvent.VK_ENTER && (o == qidField || o == textField || o == explanationField
				|| o == authorNotesField || o == this.allAttributesField || o == this.optionTextField || o == this.textField)) {
			performSearch();
		} // end if
	}

	
	@Override
	public void keyReleased(KeyEvent e) {
	}
	public void editQuestion(int rowClicked) {
		// The clicked row is used directly as an index into replacements. The preview table has no
		// sorter, so view and model rows agree.
		Replacement replacement = replacePreview.replacements.get(rowClicked);
		String qid = replacement.questionId;
		// The question is looked up by QID in the bank's map before the edit request is sent.
		Question q = ((HashMap<String, Question>) bankManager.getQuestions().getItem()).get(qid);
		onQuestionSelected(new EditAction(ActionType.EDIT, NodeType.QUESTION, replacePreview, null, null, q));

	}// end method
	
	/**
	 * Build a pattern depending on the type of search specified.
	 * @param text
	 * @param regex
	 * @param wordBoundry
	 * @param matchCase
	 * @return
	 */
	public static Pattern buildPattern(String text, boolean regex,boolean wordBoundry, boolean matchCase){
		// RegEx mode compiles the text as typed. The word-boundary and case options are not
		// applied, so matching is case-sensitive unless the pattern carries its own flag such as
		// (?i).
		if(regex){
			return Pattern.compile(text);
		}
		/**
		* For whole-word searches the quoted text is wrapped in word boundaries (\b).
		*/
		if (wordBoundry) 
		{
			if(matchCase) {
				// \Q...\E makes the text literal. Example: "a.b" with whole words and no case
				// match becomes (?i)\b\Qa.b\E\b, which matches "a.b" but not "axb" or "xa.b".
				return Pattern.compile("\\b\\Q" + text + "\\E\\b");
			}
			return Pattern.compile("(?i)\\b\\Q" + text + "\\E\\b");
		
		}else if(matchCase) {
			return Pattern.compile("\\Q" + text + "\\E");
		}
		// For case-insensitive, we use the escaped string with the (?i) flag.
		return Pattern.compile("(?i)\\Q" + text + "\\E");
		
	}//end method

	private static class Replacement implements Comparable {

		String questionId;
		QuestionPart section;
		int optionIndex = -1;
		String originalText;
		String replacementText;
		boolean selected = true;
		StringBuilder details = new StringBuilder();

		public Replacement(String questionId, QuestionPart section, 
				int optionIndex, String originalText, String replacedText, ArrayList<String> details) {
			this.questionId = questionId;
			this.section = section;
			this.optionIndex = optionIndex;
			this.originalText = originalText;
			this.replacementText = replacedText;
			if (details != null) {
				for (String s : details) {
					this.details.append(s).append("\r\n");
				}
			} // end if
			// Non-option sections always get -1 here, whatever index was passed in. That keeps
			// equals, hashCode and compareTo on the same key for a field in both the preview pass
			// and the commit pass. The earlier assignment survives only for OPTION and
			// OPTION_COMMENT.
			if (section == QuestionPart.OPTION || section == QuestionPart.OPTION_COMMENT) {
				this.optionIndex = optionIndex;
			} else {
				this.optionIndex = -1;
			} // end if
		}// end constructor

		
		/**
		 * Built from the same three fields as equals, so equal replacements hash alike.
		 */
		@Override
		public int hashCode() {
			return (questionId + " " + section + " " + optionIndex).hashCode();
		}

		
		/**
		 * Two replacements are equal when question id, section and option index agree; the texts
		 * are not compared. This is what lets the commit pass find a freshly computed Replacement
		 * in the list the user confirmed.
		 */
		@Override
		public boolean equals(Object o) {
			Replacement other = (Replacement) o;
			if (this.questionId.equals(other.questionId) && this.section.equals(other.section)
					&& this.optionIndex == other.optionIndex) {
				return true;
			} // end
			return false;
		}

		
		/**
		 * Orders by the joined string "qid_section_index", so indexes compare as text: for one
		 * question "Q1_OPTION_10" sorts before "Q1_OPTION_2".
		 */
		@Override
		public int compareTo(Object o) {
			Replacement other = (Replacement) o;
			String me = this.questionId + "_" + this.section + "_" + this.optionIndex;
			String them = other.questionId + "_" + other.section + "_" + other.optionIndex;
			return me.compareTo(them);
		}
	}// end inner class
	
	
	/**
	 * It is used to display or provide the preview of the text which will
	 * be replaced. We can also select the text to be replaced explicitly.
	 */
	private class ReplacePreviewPanel extends BasePanel implements ActionListener {

		String prefix = "";
		ArrayList<Replacement> replacements = new ArrayList<Replacement>();		
		ResultTableModel tableModel;

		JLabel headerLabel = ComponentFactory.createLabel("\r\n" + "Please confirm the replacements ... " + "\r\n");
		JTable previewTable;
		JPanel buttonPanel = new JPanel();
		JButton replaceSelectedButton = ComponentFactory.createButton("Replace Selected");
		JButton unselectAllButton = ComponentFactory.createButton("Unselect All");
		JButton selectAllButton = ComponentFactory.createButton("Select All");

		/**
		 * Builds the preview of the replacements.
		 * @param prefix the String representing the prefix
		 * @param replacements an ArrayList containing replacements
		 */
		public ReplacePreviewPanel(String prefix, ArrayList<Replacement> replacements) {
			this.prefix = prefix;
			this.replacements = replacements;
			this.tableModel = new ResultTableModel(prefix, replacements);
			previewTable = new JTable(tableModel) {
				
				@Override
				public JToolTip createToolTip() {
					WideToolTip tip = new WideToolTip();
					tip.setWidth(600);
					return tip;
				}// end method

				
				@Override
				public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
					Component component = super.prepareRenderer(renderer, row, column);
					// Each cell's tooltip is its own value, so text cut off by a narrow column can
					// still be read whole in the 600-wide tip.
					if (component instanceof JComponent) {
						((JComponent) component).setToolTipText(this.getValueAt(row, column) + "");
					} // end if
					return component;
				}// end method
			};
			// Columns keep their preferred widths and the table scrolls horizontally instead of
			// squeezing them.
			previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			previewTable.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						int row = previewTable.rowAtPoint(e.getPoint());
						if (row != -1) {
							// A double-click selects the row before the edit request, so the
							// selection shows which replacement is being edited.
							previewTable.getSelectionModel().setSelectionInterval(row, row);
							editQuestion(row);
						} // end if
					} // end if
				}
			});
			JScrollPane jsp = new JScrollPane(previewTable);
			buttonPanel.add(selectAllButton);
			buttonPanel.add(unselectAllButton);
			unselectAllButton.addActionListener(this);
			selectAllButton.addActionListener(this);
			this.setLayout(new BorderLayout());
			this.add(headerLabel, BorderLayout.NORTH);
			this.add(jsp, BorderLayout.CENTER);
			this.add(buttonPanel, BorderLayout.SOUTH);
			this.setPreferredSize(new Dimension(800, 400));
		}// end constructor

		
		@Override
		public void update(Observable o, Object arg) {

			// This is called directly with a null Observable; arg becomes the header text. The
			// model gets the QID prefix too.
			this.tableModel.rows = replacements;
			this.tableModel.prefix = prefix;
			headerLabel.setText("<html><h3>" + arg + "</h3></html>");
			tableModel.fireTableDataChanged();
		}// end method

		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == unselectAllButton) {
				Iterator<Replacement> itr = replacements.iterator();
				while (itr.hasNext()) {
					itr.next().selected = false;
				} // end while
			} else if (e.getSource() == selectAllButton) {
				Iterator<Replacement> itr = replacements.iterator();
				while (itr.hasNext()) {
					itr.next().selected = true;
				} // end while
			} // end if
			// Refreshes the table so the checkboxes show the new flags.
			tableModel.fireTableDataChanged();
		}// end method
	}//end inner class
	
	/**
	 * 
	 * This class provides the implementation of the preview which shows the replacements 
	 * which will be done.
	 * These replacements are determined by the collectReplacements() method.
	 */
	private class ResultTableModel extends BaseTableModel {
		/**
		 * The QID prefix, shown apart from the rest of each QID.
		 */
		String prefix = "";
		ArrayList<Replacement> rows;

		String[] columnNames = { "Replace?","Original","Matches", "Updated", "QID", "Location", "Option" };

		/**
		 * Constructor to set the QID prefix and the replacements.
		 * @param prefix the QID prefix
		 * @param replacements an ArrayList containing elements which can be replaced.
		 */
		public ResultTableModel(String prefix, ArrayList<Replacement> replacements) {
			this.prefix = prefix;
			this.rows = replacements;
		}

		
		@Override
		public boolean isCellEditable(int rowIndex, int colIndex) {
			// Only the Replace? checkbox column is editable, so setValueAt always receives a
			// Boolean.
			return colIndex == 1;
		}

		@Override
		public Class getColumnClass(int col) {
			// Column 0 is the row number. Column 1 returns Boolean so the flag renders as a
			// checkbox.
			if (col == 0) {
				return Integer.class;
			} // end if

			if (col == 5) {
				return DottedLabel.class;
			} //end if

			if (col == 1) {
				return Boolean.class;
			} //end if

			return String.class;
		}//end method

		
		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "S. No.";
			} // end if
			// Column 0 is not in columnNames, so every other column is shifted by one.
			return columnNames[column - 1];
		}//end method

		
		@Override
		public int getRowCount() {
			if (rows == null) {
				return 0;
			} // end if
			return rows.size();
		}//end method

		
		@Override
		public int getColumnCount() {
			// Seven named columns plus the row number give eight.
			return columnNames.length + 1;
		}//end method

		@Override
		public void setValueAt(Object aValue, int rowIndex, int colIndex) {
			Replacement r = rows.get(rowIndex);
			r.selected = (Boolean) aValue;
		}

		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return rowIndex + 1;
			}//end if

			Replacement r = rows.get(rowIndex);
			if (columnIndex == 5) {
				DottedLabel label = null;
				// The prefix is stripped together with the one character after it. Example: prefix
				// "AB" and QID "AB-12" give the parts "AB" and "12".
				if (r.questionId.startsWith(prefix)) {
					label = new DottedLabel(prefix, r.questionId.substring(prefix.length() + 1));
				} else {
					label = new DottedLabel(null, r.questionId);
				}//end

				return label;
			} else if (columnIndex == 6) {
				return r.section;
			} else if (columnIndex == 7) {
				// -1 marks a non-option section and shows as "-".
				if (r.optionIndex == -1) {
					return "-";
				} //end if
				return r.optionIndex + "";
			} else if (columnIndex == 2) {
				return r.originalText;
			} else if (columnIndex == 3) {
				return r.details;
			} else if (columnIndex == 4) {
				return r.replacementText;
			}//end if
			else if (columnIndex == 1) {
				return r.selected;
			}//end if
			return "ILLEGAL COLUMN";
		}//end method
	}//end inner class
}//end outer class

/*
 * Builds a modal dialog that derives a trial question bank from a source bank, using a template
 * that holds a bank ID, a bank name, QIDs to add and QIDs to leave alone. The template is saved to
 * and loaded from a file with Java serialization, and populateFields and updateTemplateFromFields
 * map the form fields to and from it. Generate takes one of two paths. For a new file it
 * duplicates the source, trims and relabels the copy, and saves it at once. For an existing file
 * it merges source questions into the loaded target and holds the result in targetBank, which only
 * Save Target writes out.
 */
package app.telvenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.ui.ComponentFactory;
import app.ui.ContentDialog;
import app.AppConstants;
import app.util.AppGlobals;
import app.quiz.attempt.LabelRecord;
import app.model.BankMetaData;
import app.model.Question;
import app.model.QuestionBank;
import app.model.StudyReference;
import app.model.TestCriteria;

/**
 * Handles every button itself through actionPerformed, telling them apart by the event source.
 */
public class BankTemplateDialog extends ContentDialog implements ActionListener {

	/**
	 * The bank questions are copied from; it may be null, as in main, and then the ID and name
	 * fields start empty.
	 */
	QuestionBank sourceBank;
	/**
	 * Holds the last loaded or saved template, or one built from the fields when Generate runs; it
	 * stays null until one of these happens.
	 */
	LabelRecord template = null;
	JTextField bankIdField = ComponentFactory.createTextField();
	JTextField bankNameField =ComponentFactory.createTextField();
	
	JButton loadTemplateButton = ComponentFactory.createButton("Load Template");
	JButton saveTargetButton = ComponentFactory.createButton("Save Target");
	JButton saveTemplateButton = ComponentFactory.createButton("Save Template");
	JButton generateButton = ComponentFactory.createButton("Generate Trial Question Bank");
	
	/**
	 * Set only by the existing-file Generate path, and cleared at the start of every Generate, so
	 * Save Target writes only a bank from the latest successful merge.
	 */
	private QuestionBank targetBank;
	
	JTextArea addQidsArea = ComponentFactory.createTextArea();
	JTextArea doNotCopyArea = ComponentFactory.createTextArea();
	JTextArea messageArea = ComponentFactory.createTextArea();
	/**
	 * Prefills the ID and name fields from the source metadata after the layout is built; the
	 * template QID areas start empty.
	 */
	public BankTemplateDialog(JFrame parentFrame, QuestionBank sourceBank_) {
		super(parentFrame, "Bank Details Template", true);
		sourceBank = sourceBank_;
		buildLayout();
		if (sourceBank != null) {
			BankMetaData meta = (BankMetaData) sourceBank.getBankMetaData().getItem();
			bankIdField.setText(meta.getBankid());
			bankNameField.setText(meta.getBankname());
		}
	}

	private void buildLayout() {
		// These tooltips describe the two Generate paths, but only the existing-file path leaves a
		// bank for Save Target; the new-file path saves on its own.
		generateButton.setToolTipText("<html>Updates questions in the target question bank with questions from <br>source if the target exist. If the target does not exist, <br>creates a new question bank.</html>");
		saveTargetButton.setToolTipText("<html>Saves the target question bank file to the file system.<br>Must click this to persist the changes.</html>");
		loadTemplateButton.addActionListener(this);
		saveTemplateButton.addActionListener(this);
		generateButton.addActionListener(this);
		saveTargetButton.addActionListener(this);
		
		JPanel middlePanel = new JPanel();
		JPanel bottomPanel = new JPanel();
		middlePanel.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		middlePanel.add(ComponentFactory.createLabel("Bank ID"), gbc);
		gbc = ComponentFactory.createConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		middlePanel.add(bankIdField, gbc);
		bankIdField.setToolTipText("Leave blank to keep existing ID as it is");
		
		gbc = ComponentFactory.createConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		middlePanel.add(ComponentFactory.createLabel("Bank Name"), gbc);
		gbc = ComponentFactory.createConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		middlePanel.add(bankNameField, gbc);
		bankNameField.setToolTipText("Leave blank to keep existing Name as it is");
		
		gbc = ComponentFactory.createConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
		middlePanel.add(ComponentFactory.createLabel("Add QIDs (CSV)"), gbc);
		gbc = ComponentFactory.createConstraints(1, 1, 3, 2, 1, 1, GridBagConstraints.BOTH);
		middlePanel.add(new JScrollPane(addQidsArea), gbc);
		addQidsArea.setToolTipText("Enter qids that you want to add to the target. If left empty, only existing questions will be copied over.");
		
		gbc = ComponentFactory.createConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
		middlePanel.add(ComponentFactory.createLabel("Do Not Copy QIDs (CSV)"), gbc);
		gbc = ComponentFactory.createConstraints(1, 3, 3, 2, 1, 1, GridBagConstraints.BOTH);
		middlePanel.add(new JScrollPane(doNotCopyArea), gbc);
		doNotCopyArea.setToolTipText("Enter qids that you want do not want to touch in target.");

		gbc = ComponentFactory.createConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.NONE);
		gbc = ComponentFactory.createConstraints(0, 5, 4, 2, 1, 1, GridBagConstraints.BOTH);
		middlePanel.add(new JScrollPane(messageArea), gbc);
		messageArea.setToolTipText("Error Messages");

		// Puts Save Target in the first column below the Add QIDs label, beside the rows the add
		// area spans.
		gbc = ComponentFactory.createConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
		middlePanel.add(saveTargetButton, gbc);

		bottomPanel.add(loadTemplateButton);
		bottomPanel.add(saveTemplateButton);
		bottomPanel.add(generateButton);
		
		getContentPane().add(middlePanel, BorderLayout.CENTER);  
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);  
		
		// Sets only the preferred size; the caller must pack the dialog, as main does, for it to
		// take effect.
		setPreferredSize(new Dimension(600, 500));
	}
	

	/**
	 * Uses the same field mapping as updateTemplateFromFields: title is the bank ID, summary the
	 * bank name, code the add list and detail the do-not-copy list. Changing one method without
	 * the other breaks templates saved earlier.
	 */
	private void populateFields() {
		if (template != null) {
			bankIdField.setText(template.getTitle());
			bankNameField.setText(template.getSummary());
			addQidsArea.setText(template.getCode());
			doNotCopyArea.setText(template.getDetail());
		}
	}

	/**
	 * Creates the template on first use, then overwrites all four of its values with the current
	 * text, including empty text.
	 */
	private void updateTemplateFromFields() {
		if (template == null) {
			template = new LabelRecord();
		}
		template.setTitle(bankIdField.getText());
		template.setSummary(bankNameField.getText());
		template.setCode(addQidsArea.getText());
		template.setDetail(doNotCopyArea.getText());
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == loadTemplateButton) {
			// A null file from the chooser leaves the current template and fields untouched.
			File tfile = AppGlobals.chooseFile(this, AppConstants.TRIALTMPL);
			if (tfile != null) {
				try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(tfile))) {
					// The filter must be set before readObject so it applies to this stream. It
					// accepts classes under app and its subpackages plus top-level classes of
					// java.lang and java.util, and it rejects all others.
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("app.**;java.lang.*;java.util.*;!*"));
					template = (LabelRecord) ois.readObject();
					populateFields();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Exception while loading:" + ex.getMessage());
					ex.printStackTrace();
				} 
			}
		} else if (source == saveTargetButton) {
			try {
				// With no merged bank, for example after a new-file Generate or before any
				// Generate, this button does nothing and shows no message.
				if (targetBank != null) {
					targetBank.save();
					JOptionPane.showMessageDialog(this, "Updated Target Question Bank "+ targetBank.getFullFilePathWithExtension(), "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				} 
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Exception while saving:" + ex.getMessage());
				ex.printStackTrace();
			}
		} else if (source == saveTemplateButton) {
			File tfile = AppGlobals.chooseFile(this, AppConstants.TRIALTMPL);
			if (tfile != null) {
				try {
					// A fresh record replaces any loaded template, so the saved file reflects only
					// what is in the form now.
					template = new LabelRecord();
					updateTemplateFromFields();

					ObjectOutputStream ois = new ObjectOutputStream(new FileOutputStream(tfile));
					ois.writeObject(template);
					ois.close();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Exception while saving:" + ex.getMessage());
					ex.printStackTrace();
				}
			}
		} else if (source == generateButton) {
			// The template is refreshed first because the new-file path reads the bank ID and name
			// from it rather than from the fields.
			updateTemplateFromFields();
			targetBank = null;
			File tfile = AppGlobals.chooseFile(this, AppConstants.TEMPFILE);
			if (tfile != null) {
				try {
					if (!tfile.exists()) {  // create new file
						// New-file path: the duplicate starts with every source question and is
						// then cut down to the add list. With an empty add list, no question is
						// kept.
						QuestionBank newBank = sourceBank.saveDuplicateAs(tfile.getCanonicalPath());
						HashMap<String, Question> savedQuestions = (HashMap<String, Question>) newBank.getQuestions().getItem();
						BankMetaData metadata = (BankMetaData) newBank.getBankMetaData().getItem();
						ArrayList<String> qidsToDelete = new ArrayList<String> ();
						String addqids = addQidsArea.getText();
						if (addqids == null) {
							addqids = "";
						}
						ArrayList<String> qidsAdded = new ArrayList<String> ();
						StringBuilder qidsNotFound = new StringBuilder();
						// QIDs are resolved against the duplicate's map, which at this point holds
						// the same keys as the source.
						collectQids(qidsAdded, qidsNotFound, addqids, savedQuestions, metadata.getQidPrefix());
						// When every QID is found, the message area keeps whatever text it had
						// before.
						if (qidsNotFound.length() > 0) {
							messageArea.setText("Following Qids were not found : \r\n" + qidsNotFound);
						}

						// Keys are gathered first and removed in a second loop, so removal never
						// happens while the key set is being iterated.
						for (String key : savedQuestions.keySet()) {
							if (!qidsAdded.contains(key)) {
								qidsToDelete.add(key);
							}
						}
						for (String key : qidsToDelete) {
							Question question = savedQuestions.get(key);
							newBank.removeQuestion(question, false);  // dont do a save now
						}
						
						// Every test criterion in the new bank is disabled, whatever its state was
						// in the source.
						Map<String, List<TestCriteria>> criterias = (Map<String, List<TestCriteria>>) newBank.getTestCriterias().getItem();
						for (List<TestCriteria> clist : criterias.values()) {
							for (TestCriteria tc : clist) {
								tc.setDisabled(true);
							}
						}
						
						// - from template, replace metadata ID.
						metadata.setBankid(template.getTitle());
						metadata.setBankname(template.getSummary());
						
						newBank.save();
						
						// The return skips the merge path, so targetBank stays null after a new
						// bank is created.
						JOptionPane.showMessageDialog(this, "Created and saved new Trial Question Bank", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// File exists, so lets modify questions
					
					HashMap<String, Question> sourceQuestions = (HashMap<String, Question>) sourceBank.getQuestions().getItem();
					BankMetaData basemeta = (BankMetaData) sourceBank.getBankMetaData().getItem();
					StringBuilder updateSummary = new StringBuilder();
					// Existing-file path: the target is loaded from disk and changed only in
					// memory until Save Target is pressed.
					QuestionBank questionBank = new QuestionBank(tfile.getCanonicalPath(), false, null, MainWindow.majorVersion, MainWindow.minorVersion);
					HashMap<String, Question> questions = (HashMap<String, Question>) questionBank.getQuestions().getItem();
					// If the target has no question map, nothing is merged, targetBank stays null
					// and no message is shown.
					if (questions != null) {
						HashMap<String, Question> sourceQMap = (HashMap<String, Question>) sourceBank.getQuestions().getItem();
						ArrayList<Question> deleted = new ArrayList<Question>();
						ArrayList<String> ignoreQids = new ArrayList<String> ();
						if (doNotCopyArea.getText() != null) {
							// Do-not-copy QIDs are resolved against the source, so a listed QID
							// missing from the source is not skipped below.
							collectQids(ignoreQids, new StringBuilder(), doNotCopyArea.getText(), sourceQMap, basemeta.getQidPrefix());
						}
						
						boolean askToKeep = true;
						
						StringBuilder updatedQuestions = new StringBuilder(); 
						// Deleted questions are only collected here and removed after the loop, so
						// the map being iterated is not changed inside it.
						for (Question question : questions.values()) {
							if (ignoreQids.contains(question.getQid())) {  
								continue;
							}
							Question sourceQuestion = sourceQMap.get(question.getQid());
							if (sourceQuestion != null) {
								String logEntry = question.compareContents(sourceQuestion);
								boolean copyIt = false;
								// srcTextLength is the target question's text length before any
								// copy, and sourceLength is the source question's length.
								int srcTextLength = AppGlobals.questionText(question).length();
								int sourceLength = AppGlobals.questionText(sourceQuestion).length();
								// Nothing is copied only when both lengths match and
								// compareContents returns an empty string. Otherwise the target
								// question takes the source's contents.
								if (srcTextLength == sourceLength && logEntry.length() == 0) {
									// do nothing
								} else {
									question.copyFrom(sourceQuestion);
									updatedQuestions.append(question.getQid()+";");
								}
								int updatedsrcTextLength = AppGlobals.questionText(question).length();
								// Because copyIt is never set, a summary line is written when the
								// target's length before or after the copy differs from the
								// source's. For example, with a 120-character target and a
								// 150-character source, the copy gives 150, which matches the
								// source and is longer than before, so the line starts with "+".
								// "*" means the result still differs from the source.
								if (!(!copyIt && srcTextLength == sourceLength) || sourceLength != updatedsrcTextLength) {
									updateSummary.append(((updatedsrcTextLength != sourceLength? "*" : (srcTextLength < updatedsrcTextLength? "+" : (srcTextLength > updatedsrcTextLength? "-" : " ")))) + 
											question.getQid() + " \t" +logEntry+ "\r\n");
								}
							} else if (askToKeep) {
								// YES, or closing the prompt, keeps the question. NO marks it for
								// removal. CANCEL keeps it and stops all further prompts, so later
								// target-only questions are kept too.
								int response = JOptionPane.showConfirmDialog(this, "QuestionID : "+ question.getQid() + " is not present in the Source.\n" +
										"Do you want to keep it in the Target version? Click CANCEL to leave all new questions in the Target alone.", "ETS Input", JOptionPane.YES_NO_CANCEL_OPTION);
								if (response == JOptionPane.NO_OPTION) {
									deleted.add(question);  // remove it
								} else if (response == JOptionPane.CANCEL_OPTION) {
									JOptionPane.showMessageDialog(this, "No further questions will be removed from the Target question bank.");
									askToKeep = false;
								}
							} 
						}
						for (Question question : deleted) {
							questionBank.removeQuestion(question, false);  // dont save yet in store
						}
						// The removal count is always reported, even when it is zero.
						updateSummary.append(deleted.size() + " question(s) removed from the Target question bank.\r\n");
						
						String addqids = addQidsArea.getText();
						ArrayList<String> qidsAdded = new ArrayList<String> ();
						StringBuilder qidsNotFound = new StringBuilder();
						// QIDs to add are resolved against the source. A QID found only through
						// the prefix is stored in its prefixed form.
						collectQids(qidsAdded, qidsNotFound, addqids, sourceQuestions, basemeta.getQidPrefix());

						// The add report appears only if something was requested. QIDs already in
						// the target are listed but not replaced.
						if (qidsAdded.size() > 0 || qidsNotFound.length() > 0) {
							StringBuilder notFoundQids = new StringBuilder(qidsNotFound);
							StringBuilder notAddedSinceExists = new StringBuilder();
							StringBuilder actuallyAdded = new StringBuilder();
							for (String qid : qidsAdded) {
								Question sourceQ = sourceQMap.get(qid);
								if (sourceQ == null) {
									notFoundQids.append(qid+",");
								} else {
									Question existingQ = questions.get(qid);
									if (existingQ != null) {
										notAddedSinceExists.append(qid+",");
									} else {
										questionBank.addNewQuestion(sourceQ);	
										actuallyAdded.append(qid+",");
									}
								}
							}
							
							StringBuilder errorQids = new StringBuilder();
							updateSummary.append("Questions not present in Source: ");
							updateSummary.append(notFoundQids + "\r\n");
							updateSummary.append("Questions already present in Target: ");
							updateSummary.append(notAddedSinceExists +"\r\n");
							updateSummary.append("Questions added in Target: "+ actuallyAdded);
						}
						messageArea.setText(updateSummary.toString());
						
						// replace the target's study references with the source's

						HashMap<String, StudyReference> studyrefs = (HashMap<String, StudyReference>) questionBank.getStudyrefs().getItem();
						// The values are copied into a list first, so removing references does not
						// change the collection being iterated.
						ArrayList<StudyReference> clist = new ArrayList<StudyReference>(studyrefs.values());
						for (StudyReference c : clist) {
							questionBank.removeStudyReference(c);
						}

						HashMap<String, StudyReference> sstudyrefs = (HashMap<String, StudyReference>) sourceBank.getStudyrefs().getItem();
						// After this loop the target's study references are exactly the source's,
						// with none of its own kept.
						for (StudyReference sc : sstudyrefs.values()) {
							questionBank.addNewStudyReference(sc);
						}
						
						targetBank = questionBank;
						JOptionPane.showMessageDialog(this, "Updated Target Question Bank. Click Save Target to save.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Exception while generating:" + ex.getMessage());
					ex.printStackTrace();
				} 
			}
			
		}
	}
	

	/**
	 * Runs the dialog on its own with no source bank, so Generate has no questions to draw from.
	 */
	public static void main(String [] args) {
		AppGlobals.settings = AppSettings.getInstance();
		JFrame frame = new JFrame();
		frame.setSize(300, 399);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		BankTemplateDialog dialog = new BankTemplateDialog(frame, null);
		dialog.pack();
		dialog.setDefaultCloseOperation(BankTemplateDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		
	}

	
	// Resolves each entry of the list to a known qid, trying it as given and then with the prefix; unknown entries go to errorQids.
	private void collectQids(ArrayList qidList, StringBuilder errorQids, String list, HashMap<String, Question> qlist, String prefix) {
		// The split is on a single comma, space or semicolon each time. Repeated separators yield
		// empty tokens, which the length check drops. Newlines and tabs do not split, so QIDs on
		// separate lines need one of these separators between them.
		String [] qids = list.split("[, ;]");
		for (String q: qids) {
			String qq = q.trim();
			// Entries of one character are ignored without being reported as not found.
			if (qq.length() > 1) {
				if (qlist.containsKey(qq.trim())) {
					qidList.add(qq.trim());
				} else {
					// Falls back to the prefixed key; for example, with prefix "Q" the entry "17"
					// matches the key "Q.17" and is added as "Q.17".
					if (qlist.containsKey(prefix+"."+qq.trim())) {
						qidList.add(prefix+"."+qq.trim());
					} else {
						errorQids.append(qq+",");
					}
				}
			}
		}
	}
}

/*
 * Tests the trial-version dialog on a source bank of three questions in one section and toughness
 * level, with one test criteria. Each test sets the dialog's fields directly and presses a button
 * through async. It then picks a file in the chooser and closes the alert that follows. The
 * written trial file is read back as a new QuestionBank to check which questions, metadata and
 * criteria it holds. Saving and loading a template, updating an existing trial file and a failed
 * run are covered too.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.model.BankMetaData;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.model.ToughnessLevel;
import app.ui.EditorGuiDriver.PrivatePreferences;

/**
 * Extract Trial Version: a trial bank holding the chosen qids, and the template that remembers
 * the choices.
 */
public class BankTemplateDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(AppSettings.getInstance());

	/**
	 * These fields are set by dialog(), so each test calls it before it uses them.
	 */
	private QuestionBank source;
	private Question q1, q2, q3;

	/**
	 * Builds the source bank in the temporary folder, keeps its three questions for the asserts,
	 * and opens the dialog on it with no parent window.
	 */
	private BankTemplateDialog dialog() throws Exception {
		source = BankImportPanelTest.newBank(tmp.getRoot(), "full");
		Section s = BankImportPanelTest.section(source, "S");
		ToughnessLevel t = BankImportPanelTest.level(source, "T");
		q1 = BankImportPanelTest.question(source, "one", s, t);
		q2 = BankImportPanelTest.question(source, "two", s, t);
		q3 = BankImportPanelTest.question(source, "three", s, t);
		source.addNewTestCriteria("Standard", "Test 1");
		return new BankTemplateDialog(null, source);
	}

	@Test
	public void trialBankHoldsTheChosenQuestions() throws Exception {
		BankTemplateDialog dlg = dialog();
		// The bank id field starts with the id of the source bank.
		assertEquals("full", dlg.bankIdField.getText());
		dlg.bankIdField.setText("trial.id");
		dlg.bankNameField.setText("Trial Bank");
		// The list mixes a comma and a semicolon and ends with an unknown qid; that qid is
		// reported in the message area, and generation still goes on.
		dlg.addQidsArea.setText(q1.getQid() + ", " + q3.getQid() + "; nosuchqid");
		File trial = new File(tmp.getRoot(), "trial.ets");
		Future<?> f = async(() -> dlg.generateButton.doClick());
		// a name without extension: the bank goes to trial.ets and no full copy stays at "trial"
		choose(new File(tmp.getRoot(), "trial"));
		// The alert text confirms that the trial bank was created and saved before the file checks
		// below.
		assertEquals("Created and saved new Trial Question Bank", ok("ETS Alert"));
		finish(f);
		assertTrue(dlg.messageArea.getText().contains("nosuchqid"));
		assertFalse(new File(tmp.getRoot(), "trial").exists());

		// The trial file is read back as a separate QuestionBank, so only what was saved is
		// checked.
		QuestionBank saved = new QuestionBank(trial.getPath(), false, null, 1, 0);
		// The key sets are compared as TreeSets, so the order of the map's keys does not matter.
		assertEquals(new TreeSet<String>(List.of(q1.getQid(), q3.getQid())), new TreeSet<String>(((Map) saved.getQuestions().getItem()).keySet()));
		BankMetaData meta = (BankMetaData) saved.getBankMetaData().getItem();
		assertEquals("trial.id", meta.getBankid());
		assertEquals("Trial Bank", meta.getBankname());
		// The Standard criteria copied into the trial bank comes out disabled.
		TestCriteria tc = (TestCriteria) ((List) ((Map) saved.getTestCriterias().getItem()).get("Standard")).get(0);
		assertTrue(tc.isDisabled());
		// the source bank is left as it was
		assertEquals(3, ((Map) source.getQuestions().getItem()).size());
	}

	@Test
	public void templateIsSavedAndLoaded() throws Exception {
		BankTemplateDialog dlg = dialog();
		dlg.bankIdField.setText("trial.id");
		dlg.bankNameField.setText("Trial Bank");
		dlg.addQidsArea.setText(q2.getQid());
		dlg.doNotCopyArea.setText(q1.getQid());
		File template = new File(tmp.getRoot(), "trial.tmpl");
		Future<?> f = async(() -> dlg.saveTemplateButton.doClick());
		choose(template);
		finish(f);

		// A second dialog on the same source has its own fields, so the values checked below can
		// only come from the template file.
		BankTemplateDialog other = new BankTemplateDialog(null, source);
		f = async(() -> other.loadTemplateButton.doClick());
		choose(template);
		finish(f);
		assertEquals("trial.id", other.bankIdField.getText());
		assertEquals("Trial Bank", other.bankNameField.getText());
		assertEquals(q2.getQid(), other.addQidsArea.getText());
		assertEquals(q1.getQid(), other.doNotCopyArea.getText());
	}

	@Test
	public void existingTrialBankIsUpdatedFromTheSource() throws Exception {
		BankTemplateDialog dlg = dialog();
		dlg.addQidsArea.setText(q1.getQid());
		File trial = new File(tmp.getRoot(), "trial.ets");
		Future<?> f = async(() -> dlg.generateButton.doClick());
		choose(trial);
		ok("ETS Alert");
		finish(f);
		// The statement is changed in the source after the first run, so the second run must carry
		// the edit into the trial file.
		q1.setProblemstatement("one, edited in the full bank");

		// second run on the same file: q1 is refreshed and q2 added; Save Target writes it
		dlg.addQidsArea.setText(q2.getQid());
		f = async(() -> dlg.generateButton.doClick());
		choose(trial);
		ok("ETS Alert");
		finish(f);
		// Save Target writes the updated trial bank, and its alert begins with the text checked
		// below.
		f = async(() -> dlg.saveTargetButton.doClick());
		String updated = ok("ETS Alert");
		assertTrue(updated, updated.startsWith("Updated Target Question Bank "));
		finish(f);
		assertTrue(dlg.messageArea.getText(), dlg.messageArea.getText().contains("Questions added in Target: " + q2.getQid()));
		// The trial file now holds two questions: q1 with the edited statement, and q2.
		Map saved = (Map) new QuestionBank(trial.getPath(), false, null, 1, 0).getQuestions().getItem();
		assertEquals(2, saved.size());
		assertEquals("one, edited in the full bank", ((Question) saved.get(q1.getQid())).getProblemstatement());
	}

	@Test
	public void failedGenerationIsReported() throws Exception {
		BankTemplateDialog dlg = dialog();
		// A plain text file picked as the target makes generation fail, and the error is shown in
		// a Message dialog.
		File notes = tmp.newFile("notes.txt");
		Future<?> f = async(() -> dlg.generateButton.doClick());
		choose(notes);
		String msg = ok("Message");
		assertTrue(msg, msg.startsWith("Exception while generating:"));
		finish(f);
	}
}

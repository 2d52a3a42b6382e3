package app.telvenix.ui;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import app.model.QuestionBank;
import app.ui.EditorGuiDriver.PrivatePreferences;

/**
 * A new bank file in a temporary folder, with the editor's settings on a preference node of the
 * test's own; both are removed after the test.
 */
public abstract class BankTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(AppSettings.getInstance());

	String path;
	QuestionBank bank;

	@Before
	public void newBank() throws Exception {
		path = new File(tmp.getRoot(), "bank.ets").getPath();
		bank = new QuestionBank(path, true, null, 1, 0);
	}

	/** Saves the bank and reads it again from its file. */
	QuestionBank reopen() throws Exception {
		bank.save();
		return new QuestionBank(path, false, null, 1, 0);
	}
}

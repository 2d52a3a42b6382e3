/*
 * Drives the test-criteria panel against a bank seeded with two toughness levels, one section,
 * four questions and one criteria named Test 1. openPanel builds the panel on the event thread and
 * hands it the criteria through an AuthorCollection. Edits change a working copy that only Save
 * writes into crit. Question ids for dynamic criteria come from an HttpServer on a free local
 * port, either through a DynamicTestHandler built with an encrypted bank's key or through a plain
 * handler replying with altReply. Modal dialogs are opened with later() and answered from the test
 * thread.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.BankMetaData;
import app.model.Question;
import app.model.Section;
import app.model.TestCriteria;
import app.model.ToughnessLevel;
import app.ui.AuthorCollection;
import app.ui.NodeType;
import app.util.AppGlobals;
import app.util.KeyUtil;
import supportserver.DynamicTestHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestCriteriaPanelTest extends BankTestBase {

	ToughnessLevel easy;
	Section s1;
	TestCriteria crit;
	TestCriteriaPanel panel;
	/**
	 * Started only by the tests that need it and stopped after each test.
	 */
	HttpServer server;
	/**
	 * Volatile because the server's handler thread reads the reply that this test thread sets.
	 */
	volatile String altReply;

	@Before
	public void setUp() throws Exception {
		easy = bank.createNewToughnessLevel("Easy");
		bank.addNewToughnessLevel(easy);
		ToughnessLevel hard = bank.createNewToughnessLevel("Hard");
		bank.addNewToughnessLevel(hard);
		s1 = bank.createNewSection("S1");
		bank.addNewSection(s1);
		// Q1 to Q3 are Easy and in S1; Q4 is Hard and in no section, so Easy plus S1 selects three
		// questions.
		for (int i = 1; i <= 4; i++) {
			Question q = bank.createNewQuestion();
			q.setQid("Q" + i);
			q.setToughness(i < 4 ? easy.getId() : hard.getId());
			bank.addNewQuestion(q);
			if (i < 4) bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(s1)));
		}
		bank.addNewTestEnvironment(bank.createNewTestEnvironment("Env"));
		crit = bank.addNewTestCriteria("Env", "Test 1");
		// Leaves the changed flag cleared, so later isChanged checks see only what the panel did.
		bank.setChanged(true);
		bank.setChanged(false);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Builds the panel and hands it the criteria the way the controller's editModel does. */
	void openPanel() throws Exception {
		// Waits for the event thread, so panel is set and holds crit when openPanel returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel = new TestCriteriaPanel(bank, null);
				AuthorCollection editModel = new AuthorCollection();
				editModel.addObserver(panel);
				editModel.setItem(crit, NodeType.TESTCRITERIA);
				editModel.notifyObservers();
			}
		});
	}

	/** The qids in the showing Questions List, in row order; the list is then closed. */
	List<String> listedQids() throws Exception {
		waitForDialog("Questions List");
		final List<String> qids = new ArrayList<String>();
		onEdt(() -> {
			panel.questionsPanel.selectAll();
			for (Object q : panel.questionsPanel.getSelectedQuestions()) {
				qids.add(((Question) q).getQid());
			}
		});
		// Closing the list lets the queued viewQuestions click return, so the caller's finish can
		// end.
		ok("Questions List");
		return qids;
	}

	int row(Section s) {
		for (int i = 0; i < panel.sections.length; i++) {
			if (panel.sections[i].getId() == s.getId()) return i;
		}
		// Fails with the section named instead of returning an index that would break the table
		// call.
		throw new AssertionError("no row for " + s);
	}

	String summary() {
		return panel.summaryPanel.summaryLabel.getText();
	}

	@Test
	public void rangeCriteriaIsEditedSavedAndListed() throws Exception {
		openPanel();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((javax.swing.JCheckBox) panel.toughnessPanel.checkBoxes.get(easy.getId())).doClick();
				// Column 0 includes the section and column 3 takes its range; with three Easy
				// questions in S1, "2-3" gives the 2 questions in the summary and the list Q2, Q3.
				panel.sectionPanel.table.setValueAt(true, row(s1), 0);
				panel.sectionPanel.table.setValueAt("2-3", row(s1), 3);
			}
		});
		assertTrue(summary(), summary().contains("will contain 2 question(s)"));
		assertNull("edits stay in the working copy until Save", crit.getSectionranges());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.commentsEditor.setText("range test");
				panel.saveButton.doClick();
			}
		});
		// Each saved range row holds the section id followed by the low and high bound.
		assertArrayEquals(new int[] { s1.getId(), 2, 3 }, crit.getSectionranges()[0]);
		assertArrayEquals(new int[] { easy.getId() }, crit.getToughnesslevels());
		assertTrue(crit.getComments().contains("range test"));
		assertTrue(bank.isChanged());

		// The list opens as a modal dialog, so the click is queued and listedQids answers it.
		Future<?> f = later(() -> panel.viewQuestionsButton.doClick());
		assertEquals(Arrays.asList("Q2", "Q3"), listedQids());
		finish(f);
	}

	@Test
	public void beforeAnyCriteriaTheTableShowsAndTheButtonsAndBankSwitchDoNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> panel = new TestCriteriaPanel(bank, null));
		// With no criteria loaded, reading every cell, pressing the three buttons and switching
		// banks must open nothing; onEdt would fail on an unanswered modal dialog.
		onEdt(() -> {
			for (int c = 0; c < panel.sectionPanel.table.getColumnCount(); c++) {
				panel.sectionPanel.table.getValueAt(row(s1), c);
			}
			panel.saveButton.doClick();
			panel.resetButton.doClick();
			panel.viewQuestionsButton.doClick();
			panel.setBank(bank);
		});
		assertEquals("S1", panel.sectionPanel.table.getValueAt(row(s1), 1));
		assertFalse(bank.isChanged());
	}

	@Test
	public void randomAndHardcodedSelectionsAreAskedAndValidated() throws Exception {
		openPanel();
		// Both clicks share one later() because choosing random asks for the count and then for
		// the excluded ids.
		Future<?> f = later(() -> {
			((javax.swing.JCheckBox) panel.toughnessPanel.checkBoxes.get(easy.getId())).doClick();
			panel.selectionTypePanel.randomButton.doClick();
		});
		input("Input", "2");
		input("Input", "Q1"); // excluded
		finish(f);
		assertTrue(summary(), summary().contains("will contain 2 randomly selected"));

		f = later(() -> panel.selectionTypePanel.hardcodedButton.doClick());
		// The duplicate Q3 is dropped and the unknown Q9 is kept but reported, which makes the
		// criteria invalid.
		input("Input", "Q3, Q9, Q3");
		finish(f);
		assertTrue(summary(), summary().contains("This is an invalid test criteria.")
				&& summary().contains("Question Q9 does not exist."));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.saveButton.doClick();
			}
		});
		assertEquals(2, crit.getType());
		// Hard-coded ids are saved as given minus the duplicate, and the count and exclusion from
		// the random step are saved too.
		assertArrayEquals(new String[] { "Q3", "Q9" }, crit.getQuestionIds());
		assertEquals(2, crit.getNOQ());
		assertArrayEquals(new String[] { "Q1" }, crit.getExcludeQids());
	}

	/** Makes the bank encrypted (a fresh key pair) and returns the pair. */
	KeyPair encryptBank(String serverurl) throws Exception {
		// Bank id test.bank ties together the stored user e-mail preference and the id the
		// DynamicTestHandler is built with.
		KeyPair kp = KeyUtil.generateKeyPair(1024);
		BankMetaData meta = (BankMetaData) bank.getBankMetaData().getItem();
		meta.setBankid("test.bank");
		meta.setBankpublickey(KeyUtil.publicKeyToString(kp.getPublic()));
		meta.setServerurl(serverurl);
		meta.setHomepageurl("http://127.0.0.1/home");
		AppGlobals.savePreference("useremail.test.bank", "user@example.org");
		return kp;
	}

	HttpServer startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	@Test
	public void dynamicCriteriaAsksDetailsAndListsTheServersIds() throws Exception {
		startServer();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		KeyPair kp = encryptBank(url + "/dynamictest");
		Map<String, List<String>> ids = Collections.singletonMap("Test 1", Arrays.asList("Q3", "Q1", "Q2"));
		server.createContext("/dynamictest", new DynamicTestHandler(kp.getPrivate(), "test.bank", ids));
		// One int parameter, count, defaulting to 3; the details dialog asks for it, and with 2
		// the list shows Q3, Q1, the first two ids in the server's order.
		crit.setOnlineparams("count|Questions|How many questions|int|3|true;");
		crit.setUseserverurl(true);
		openPanel();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.selectionTypePanel.dynamicButton.doClick();
			}
		});
		assertTrue(summary(), summary().contains("cannot be validated"));

		Future<?> f = later(() -> panel.viewQuestionsButton.doClick());
		final JDialog details = waitForDialog("Dynamic Test Details");
		onEdt(() -> find(details.getContentPane(), JTextField.class).setText("2"));
		ok("Dynamic Test Details");
		assertEquals(Arrays.asList("Q3", "Q1"), listedQids());
		finish(f);
	}

	@Test
	public void mainShowsThePanelOnceTheDemoBankIsLoaded() throws Exception {
		Files.copy(new File(path).toPath(), new File(tmp.getRoot(), "c:\\temp\\test.ets").toPath());
		// Runs main in a separate JVM with the same class path, preferences rooted in the
		// temporary folder, that folder as working directory and output in main.log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.util.prefs.userRoot=" + tmp.getRoot(),
				"-cp", System.getProperty("java.class.path"), TestCriteriaPanel.class.getName())
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(tmp.newFile("main.log")).start();
		try {
			// Passes only if the process is still running after 5 seconds; it is killed either
			// way.
			assertFalse("main ended before its frame showed", p.waitFor(5, TimeUnit.SECONDS));
		} finally {
			p.destroy();
		}
	}

	/** Asks the server for the ids, accepts the dynamic test's details and returns the alert; no ids come back. */
	String alertAfterDetails() throws Exception {
		// The fetch runs on the event thread, where it shows the details and alert dialogs, and
		// must return null for each bad reply.
		Future<?> f = later(() -> assertNull(panel.fetchQuestionIdsFromServer(crit)));
		ok("Dynamic Test Details");
		String alert = ok("ETS Alert");
		finish(f);
		return alert;
	}

	@Test
	public void badRepliesAreReportedAndUnknownIdsDropped() throws Exception {
		startServer();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Serves whatever altReply holds at the time of each request, with status 200 and its
		// exact UTF-8 length.
		server.createContext("/ids.txt", ex -> {
			byte[] b = altReply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		});
		crit.setType(3);
		// With the server URL off, the ids are read from the alternate URL.
		crit.setUseserverurl(false);
		crit.setAlternateURL(url + "/ids.txt");

		openPanel();
		// An unencrypted bank gets an alert and no ids, so the list that follows is empty.
		Future<?> f = later(() -> panel.viewQuestions());
		String alert = ok("ETS Alert");
		assertTrue(alert, alert.contains("available only for QuestionBanks that are encrypted"));
		assertEquals(Collections.emptyList(), listedQids()); // no ids from the server list no questions
		finish(f);

		encryptBank(url + "/unused");
		// Replies take the form status, message and data separated by semicolons, with data a
		// comma list of ids.
		altReply = "status=false;message=not allowed;data=Q1";
		alert = alertAfterDetails();
		assertTrue(alert, alert.contains("did not accept the request") && alert.contains("not allowed"));

		altReply = "status=true;message=nothing today;data=";
		alert = alertAfterDetails();
		assertTrue(alert, alert.contains("no questions. Message from server : nothing today"));

		altReply = "<html>not found</html>";
		alert = alertAfterDetails();
		assertTrue(alert, alert.contains("invalid response"));

		// Q9 is not in the bank, so it is reported and only Q2 is listed.
		altReply = "status=true;message=ok;data=Q9,Q2";
		f = later(() -> panel.viewQuestions());
		ok("Dynamic Test Details");
		alert = ok("ETS Alert");
		assertTrue(alert, alert.contains("not available in this QuestionBank"));
		assertEquals(Arrays.asList("Q2"), listedQids());
		finish(f);
	}
}

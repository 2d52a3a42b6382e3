package app.telvenix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.AppConstants;
import app.model.BankMetaData;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.model.ToughnessLevel;
import app.ui.AuthorCollection;
import app.ui.NodeType;
import app.util.AppGlobals;
import app.util.KeyUtil;
import supportserver.DynamicTestHandler;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestCriteriaPanelTest {

	File dir;
	QuestionBank bank;
	ToughnessLevel easy;
	Section s1;
	TestCriteria crit;
	TestCriteriaPanel panel;
	HttpServer server;
	AppConstants oldSettings;
	Preferences prefs;
	volatile String altReply;

	@Before
	public void setUp() throws Exception {
		oldSettings = AppGlobals.settings;
		AppGlobals.settings = new AppConstants();
		prefs = Preferences.userRoot().node("criteria-panel-test-" + System.nanoTime());
		AppGlobals.settings.prefs = prefs;

		dir = Files.createTempDirectory("tcp").toFile();
		bank = new QuestionBank(new File(dir, "bank").getPath(), true, null, 1, 0);
		easy = bank.createNewToughnessLevel("Easy");
		bank.addNewToughnessLevel(easy);
		ToughnessLevel hard = bank.createNewToughnessLevel("Hard");
		bank.addNewToughnessLevel(hard);
		s1 = bank.createNewSection("S1");
		bank.addNewSection(s1);
		for (int i = 1; i <= 4; i++) {
			Question q = bank.createNewQuestion();
			q.setQid("Q" + i);
			q.setToughness(i < 4 ? easy.getId() : hard.getId());
			bank.addNewQuestion(q);
			if (i < 4) bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(s1)));
		}
		bank.addNewTestEnvironment(bank.createNewTestEnvironment("Env"));
		crit = bank.addNewTestCriteria("Env", "Test 1");
		bank.setChanged(true);
		bank.setChanged(false);
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop(0);
		prefs.removeNode();
		AppGlobals.settings = oldSettings;
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	/** Builds the panel and hands it the criteria the way the controller's editModel does. */
	void openPanel() throws Exception {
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

	interface Answer {
		/** Answers one modal dialog; must close it through pane.setValue. */
		void answer(String title, JOptionPane pane);
	}

	/**
	 * Runs task on the event thread and answers every modal dialog it opens, until it returns.
	 * Returns "title: message" of each message dialog and the title of every other dialog.
	 */
	List<String> drive(final Runnable task, final Answer answer) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] error = new Throwable[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					error[0] = t;
				} finally {
					done.countDown();
				}
			}
		});
		final List<String> seen = new ArrayList<String>();
		Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
		long end = System.currentTimeMillis() + 30000;
		while (!done.await(50, TimeUnit.MILLISECONDS)) {
			if (System.currentTimeMillis() > end) fail("still running; dialogs seen: " + seen);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && handled.add(w)) {
					final JDialog d = (JDialog) w;
					final JOptionPane pane = find(d, JOptionPane.class);
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							Object m = pane.getMessage();
							seen.add(m instanceof String ? d.getTitle() + ": " + m : d.getTitle());
							answer.answer(d.getTitle(), pane);
						}
					});
				}
			}
		}
		if (error[0] != null) throw new AssertionError(error[0]);
		return seen;
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Questions List: records the listed qids in row order, then closes. Other dialogs: OK. */
	Answer listing(final List<String> listed) {
		return new Answer() {
			public void answer(String title, JOptionPane pane) {
				if (title.equals("Questions List")) {
					try {
						Field rows = QuestionTable.class.getDeclaredField("rows");
						rows.setAccessible(true);
						for (Object q : (List) rows.get(panel.questionsPanel)) {
							listed.add(((Question) q).getQid());
						}
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
				pane.setValue(JOptionPane.OK_OPTION);
			}
		};
	}

	int row(Section s) {
		for (int i = 0; i < panel.sections.length; i++) {
			if (panel.sections[i].getId() == s.getId()) return i;
		}
		throw new AssertionError("no row for " + s);
	}

	String summary() {
		return panel.selectionPanel.summaryLabel.getText();
	}

	@Test
	public void rangeCriteriaIsEditedSavedAndListed() throws Exception {
		openPanel();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((javax.swing.JCheckBox) panel.toughnessPanel.checkBoxes.get(easy.getId())).doClick();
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
		assertArrayEquals(new int[] { s1.getId(), 2, 3 }, crit.getSectionranges()[0]);
		assertArrayEquals(new int[] { easy.getId() }, crit.getToughnesslevels());
		assertTrue(crit.getComments().contains("range test"));
		assertTrue(bank.isChanged());

		List<String> listed = new ArrayList<String>();
		List<String> seen = drive(new Runnable() {
			public void run() {
				panel.viewQuestionsButton.doClick();
			}
		}, listing(listed));
		assertEquals(Arrays.asList("Questions List"), seen);
		assertEquals(Arrays.asList("Q2", "Q3"), listed);

		// The listed questions are stepped through with the panel as the controller's navigator.
		panel.questionsPanel.getSelectionModel().setSelectionInterval(0, 0);
		assertTrue(panel.hasNext() && !panel.hasPrevious());
		assertEquals("Q3", ((Question) panel.next()).getQid());
		assertEquals("Q2", ((Question) panel.previous()).getQid());
	}

	@Test
	public void randomAndHardcodedSelectionsAreAskedAndValidated() throws Exception {
		openPanel();
		final String[] inputs = { "2", "Q1", "Q3, Q9, Q3" };
		final int[] next = { 0 };
		Answer typing = new Answer() {
			public void answer(String title, JOptionPane pane) {
				if (pane.getWantsInput()) pane.setInputValue(inputs[next[0]++]);
				pane.setValue(JOptionPane.OK_OPTION);
			}
		};
		drive(new Runnable() {
			public void run() {
				((javax.swing.JCheckBox) panel.toughnessPanel.checkBoxes.get(easy.getId())).doClick();
				panel.summaryPanel.randomButton.doClick();
			}
		}, typing);
		assertTrue(summary(), summary().contains("will contain 2 randomly selected"));

		drive(new Runnable() {
			public void run() {
				panel.summaryPanel.hardcodedButton.doClick();
			}
		}, typing);
		assertTrue(summary(), summary().contains("This is an invalid test criteria.")
				&& summary().contains("Question Q9 does not exist."));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.saveButton.doClick();
			}
		});
		assertEquals(2, crit.getType());
		assertArrayEquals(new String[] { "Q3", "Q9" }, crit.getQuestionIds());
		assertEquals(2, crit.getNOQ());
		assertArrayEquals(new String[] { "Q1" }, crit.getExcludeQids());
	}

	/** Makes the bank encrypted (a fresh key pair) and returns the pair. */
	KeyPair encryptBank(String serverurl) throws Exception {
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
		crit.setOnlineparams("count|Questions|How many questions|int|3|true;");
		crit.setUseserverurl(true);
		openPanel();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.summaryPanel.dynamicButton.doClick();
			}
		});
		assertTrue(summary(), summary().contains("cannot be validated"));

		final List<String> listed = new ArrayList<String>();
		final Answer listing = listing(listed);
		List<String> seen = drive(new Runnable() {
			public void run() {
				panel.viewQuestionsButton.doClick();
			}
		}, new Answer() {
			public void answer(String title, JOptionPane pane) {
				if (title.equals("Dynamic Test Details")) {
					find((Component) pane.getMessage(), JTextField.class).setText("2");
				}
				listing.answer(title, pane);
			}
		});
		assertEquals(Arrays.asList("Dynamic Test Details", "Questions List"), seen);
		assertEquals(Arrays.asList("Q3", "Q1"), listed);
	}

	@Test
	public void badRepliesAreReportedAndUnknownIdsDropped() throws Exception {
		startServer();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/ids.txt", ex -> {
			byte[] b = altReply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		});
		crit.setType(3);
		crit.setUseserverurl(false);
		crit.setAlternateURL(url + "/ids.txt");

		openPanel();
		final List<String> listed = new ArrayList<String>();
		Runnable view = new Runnable() {
			public void run() {
				panel.viewQuestions();
			}
		};
		List<String> seen = drive(view, listing(listed));
		assertEquals(1, seen.size());
		assertTrue(seen.get(0), seen.get(0).contains("available only for QuestionBanks that are encrypted"));

		encryptBank(url + "/unused");
		altReply = "status=false;message=not allowed;data=Q1";
		seen = drive(view, listing(listed));
		assertTrue("" + seen, seen.size() == 2 && seen.get(1).contains("did not accept the request")
				&& seen.get(1).contains("not allowed"));

		altReply = "status=true;message=nothing today;data=";
		seen = drive(view, listing(listed));
		assertTrue("" + seen, seen.size() == 2 && seen.get(1).contains("no questions. Message from server : nothing today"));

		altReply = "<html>not found</html>";
		seen = drive(view, listing(listed));
		assertTrue("" + seen, seen.size() == 2 && seen.get(1).contains("invalid response"));

		altReply = "status=true;message=ok;data=Q9,Q2";
		seen = drive(view, listing(listed));
		assertTrue("" + seen, seen.size() == 3 && seen.get(1).contains("not available in this QuestionBank")
				&& seen.get(2).equals("Questions List"));
		assertEquals(Arrays.asList("Q2"), listed);
	}
}

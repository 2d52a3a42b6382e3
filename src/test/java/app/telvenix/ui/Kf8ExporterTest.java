package app.telvenix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import app.AppConstants;
import app.model.Image;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.model.ToughnessLevel;
import app.util.AppGlobals;

/**
 * Dump To KF8: generate() asks for the output folder and its options, then writes the book files.
 */
public class Kf8ExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Answers the modal dialogs the code under test opens, in order: a File for a file chooser, an
	 * Integer for an option pane, a String for an input pane; null takes the default (YES/OK, the
	 * offered input). Records the messages shown.
	 */
	public static class DialogDriver implements AutoCloseable {
		final Deque<Object> answers = new LinkedList<Object>();
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		private final Timer timer;

		public DialogDriver(Object... answers) {
			this.answers.addAll(Arrays.asList(answers));
			timer = new Timer(50, e -> answer());
			timer.start();
		}

		private void answer() {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof Dialog) || !w.isShowing() || !((Dialog) w).isModal()) {
					continue;
				}
				Object a = answers.isEmpty() ? null : answers.peek();
				JFileChooser fc = find(w, JFileChooser.class);
				JOptionPane op = find(w, JOptionPane.class);
				if (fc != null) {
					answers.poll();
					fc.setSelectedFile((File) a);
					fc.approveSelection();
				} else if (op != null) {
					answers.poll();
					messages.add(String.valueOf(op.getMessage()));
					if (op.getWantsInput()) {
						op.setInputValue(a != null ? a : op.getInitialSelectionValue());
						op.setValue(JOptionPane.OK_OPTION);
					} else {
						op.setValue(a != null ? a : Integer.valueOf(JOptionPane.YES_OPTION));
					}
				}
			}
		}

		private static <T> T find(Component c, Class<T> type) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				for (Component child : ((Container) c).getComponents()) {
					T t = find(child, type);
					if (t != null) {
						return t;
					}
				}
			}
			return null;
		}

		@Override
		public void close() {
			timer.stop();
		}
	}

	/** The choosers remember their folders in a preference node of the test's own. */
	public static class PrivatePreferences extends ExternalResource {
		private Preferences savedPrefs;
		private AppConstants savedGlobals;
		private Preferences testPrefs;

		@Override
		protected void before() {
			testPrefs = Preferences.userRoot().node("impexp-test-" + System.nanoTime());
			savedPrefs = AppSettings.getInstance().prefs;
			AppSettings.getInstance().prefs = testPrefs;
			savedGlobals = AppGlobals.settings;
			AppConstants s = new AppConstants();
			s.prefs = testPrefs;
			AppGlobals.settings = s;
		}

		@Override
		protected void after() {
			AppSettings.getInstance().prefs = savedPrefs;
			AppGlobals.settings = savedGlobals;
			try {
				testPrefs.removeNode();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void generateWritesTheBookFilesIntoTheChosenFolder() throws Exception {
		QuestionBank bank = BankImportPanelTest.newBank(tmp.getRoot(), "kbank");
		Section basics = BankImportPanelTest.section(bank, "1 - Basics");
		ToughnessLevel easy = BankImportPanelTest.level(bank, "Easy");
		Question q1 = BankImportPanelTest.question(bank, "What is 1+1?", basics, easy);
		Question q2 = BankImportPanelTest.question(bank, "Which is <b>bold</b>?", basics, easy);
		q2.setHTML(true);
		q2.setExplanation("Because.");
		Image img = bank.createNewImg("pic");
		img.setData(new byte[] { 'G', 'I', 'F' });
		bank.addNewImage(img);
		q1.setImgs(new int[] { img.getId() });
		TestEnvironment env = bank.createNewTestEnvironment("Standard Tests");
		bank.addNewTestEnvironment(env);
		TestCriteria test = bank.addNewTestCriteria("Standard Tests", "Test 1");
		test.setType(2);
		test.setQuestionIds(new String[] { q1.getQid(), q2.getQid() });

		File out = tmp.newFolder("book");
		Files.write(new File(out, "sampleqids.txt").toPath(), q2.getQid().getBytes());
		Kf8Exporter exporter = new Kf8Exporter(bank);
		// folder; padding yes; objective sets yes; sample as padding no; 2 padding pages;
		// authors as offered; the final message
		try (DialogDriver d = new DialogDriver(out, JOptionPane.YES_OPTION, JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, "2", null, null)) {
			exporter.generate();
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(d.messages.toString(), new File(out, "book.html").getCanonicalPath() + " generated.", d.messages.get(d.messages.size() - 1));
		}

		String book = read(new File(out, "book.html"));
		assertTrue(book.contains("What is 1+1?") && book.contains("Which is <b>bold</b>?"));
		assertTrue(book.contains("<a name=\"SAMPLEQUESTIONS\"></a>") && book.contains("<a name=\"padding_1\">"));
		assertTrue(book.contains("<h3>Test 1</h3>") && book.contains("Basics (Answered)") && book.contains("Because."));
		assertTrue(read(new File(out, "thetoc.html")).contains("Objective-wise Questions"));
		assertTrue(read(new File(out, "bookopf.opf")).contains("<dc:creator opf:file-as=\"admin\""));
		assertTrue(read(new File(out, "bookncx.ncx")).contains("<navLabel><text>Standard Tests</text></navLabel>"));
		assertTrue(read(new File(out, "style.css")).contains(".PS {"));
		assertArrayEquals(new byte[] { 'G', 'I', 'F' }, Files.readAllBytes(new File(out, "images/img_" + img.getId() + ".gif").toPath()));
	}
}

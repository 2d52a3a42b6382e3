/*
 * Drives the viewer window on the Swing event thread. Each test builds a small bank in a temporary
 * folder, opens it in a ViewerMainWindow and works a BankView through the action commands its
 * buttons fire. The tests check the test list, stepping through questions, the timer, grading, the
 * section scores, and the score history saved under the data directory. The settings' data
 * directory and preferences are swapped for private ones during each test and restored afterwards.
 * Every window a test opens is disposed together with its bank frames.
 */
package app.ui.viewer;

import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.controllerOf;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.openFrames;
import static app.ui.EditorGuiDriver.waitFor;
import static app.ui.EditorGuiDriver.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.model.FillInPart;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.quiz.attempt.StatsStore;
import app.ui.EditorGuiDriver.OldSupportServer;
import app.ui.EditorGuiDriver.PrivatePreferences;
import app.ui.MainFrame;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.EtsViewer;

/**
 * The viewer as EtsViewer opens it: a bank from the first argument (or File > Open), its
 * tests, a running test, the result and the score history kept across runs.
 */
public class ViewerMainWindowTest {

	/**
	 * A class rule, so a single server instance serves all the tests in this class.
	 */
	@ClassRule
	public static OldSupportServer support = new OldSupportServer();

	/**
	 * The data directory that was in effect before the test; cleanUp puts it back.
	 */
	File savedDataDir;
	/**
	 * Every window a test opens, so that cleanUp can dispose of it and of its bank frames.
	 */
	final List<ViewerMainWindow> windows = new ArrayList<ViewerMainWindow>();
	/**
	 * Ids of q1, q2 and q3 from the latest makeBank call, in that order; the tests use them to
	 * read answers, flags and missed questions.
	 */
	String[] qids;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(ViewerSettings.getInstance());

	@Before
	public void privateSettings() throws Exception {
		savedDataDir = ViewerSettings.getInstance().dataDir;
		// Score histories a test writes stay inside its own temporary folder.
		ViewerSettings.getInstance().dataDir = tmp.newFolder("scores");
	}

	@After
	public void cleanUp() throws Exception {
		// Bank frames are disposed before their window, on the event thread; the list is copied
		// first so that disposing a frame cannot change the list being looped over.
		for (final ViewerMainWindow w : windows) {
			onEdt(() -> {
				for (Object f : new ArrayList(openFrames(controllerOf(w)))) ((ViewerMainWindow.BankView) f).dispose();
				w.dispose();
			});
		}
		ViewerSettings.getInstance().dataDir = savedDataDir;
	}

	static Option option(String text, boolean correct) {
		Option o = new Option();
		o.setStatement(text);
		o.setCorrect(correct);
		return o;
	}

	/**
	 * A bank with sections "Basics" (q1: single choice, B right) and "Collections" (q2: multiple
	 * choice, A and C right), q3 without a section (fill in "33"); environment "Practice" (10 s a
	 * question, pass at 60%) with the test "Test 1" of these three and the empty test "Later".
	 */
	String makeBank(String name) throws Exception {
		QuestionBank b = new QuestionBank(new File(tmp.getRoot(), name + ".ets").getPath(), true, null, 1, 0);
		Section basics = b.createNewSection("Basics");
		b.addNewSection(basics);
		Section coll = b.createNewSection("Collections");
		b.addNewSection(coll);
		Question q1 = b.createNewQuestion();
		q1.setProblemstatement("Which keyword declares a constant?");
		SingleChoicePart sc = new SingleChoicePart();
		sc.setOptions(new ArrayList<Option>(Arrays.asList(option("const", false), option("final", true), option("static", false))));
		q1.setSpecificPart(sc);
		b.addNewQuestion(q1);
		// q1 goes into Basics only, and q3 is given no section, which puts it under Miscellaneous
		// in the section scores.
		b.updateSectionsForQuestion(q1, new ArrayList<Section>(Arrays.asList(basics)));
		Question q2 = b.createNewQuestion();
		q2.setProblemstatement("Which are interfaces?");
		MultipleChoicePart mc = new MultipleChoicePart();
		mc.setOptions(new ArrayList<Option>(Arrays.asList(option("List", true), option("ArrayList", false), option("Map", true))));
		q2.setSpecificPart(mc);
		b.addNewQuestion(q2);
		b.updateSectionsForQuestion(q2, new ArrayList<Section>(Arrays.asList(coll)));
		Question q3 = b.createNewQuestion();
		q3.setProblemstatement("What does 1 + 2 + \"3\" give?");
		FillInPart fi = new FillInPart();
		fi.setOptions(new ArrayList<Option>(Arrays.asList(option("33", true))));
		q3.setSpecificPart(fi);
		b.addNewQuestion(q3);
		TestEnvironment te = b.createNewTestEnvironment("Practice");
		// 10 seconds for each of the 3 questions gives the 30 second total that the tests expect;
		// 60 is the pass mark that 2 of 3 (67%) clears.
		te.setSecsperq(10);
		te.setPasspercent(60);
		b.addNewTestEnvironment(te);
		qids = new String[] { q1.getQid(), q2.getQid(), q3.getQid() };
		TestCriteria tc = b.addNewTestCriteria("Practice", "Test 1");
		tc.setType(2);
		// Test 1 lists all three questions by id, while Later is given none, which makes it the
		// empty test.
		tc.setQuestionIds(qids);
		b.addNewTestCriteria("Practice", "Later").setType(2);
		b.save();
		// The saved file's full path is what the viewer is started on.
		return b.getFullFilePathWithExtension();
	}

	/**
	 * Creates the window on the event thread and records it for cleanUp; the one-element array
	 * carries the window out of the lambda.
	 */
	ViewerMainWindow start(final String bankPath) throws Exception {
		final ViewerMainWindow[] w = new ViewerMainWindow[1];
		onEdt(() -> w[0] = new ViewerMainWindow(bankPath, null));
		windows.add(w[0]);
		return w[0];
	}

	/**
	 * Returns the i-th bank frame open in the window's controller, counted in the order the banks
	 * were opened.
	 */
	static ViewerMainWindow.BankView view(ViewerMainWindow w, int i) {
		return (ViewerMainWindow.BankView) openFrames(controllerOf(w)).get(i);
	}

	/**
	 * Calls the view's action handler directly, with the label as the action command.
	 */
	static void click(final ViewerMainWindow.BankView v, final String label) throws Exception {
		onEdt(() -> v.actionPerformed(new java.awt.event.ActionEvent(v, 0, label)));
	}

	/** Starts the test at index i of the list. */
	static void startTest(final ViewerMainWindow.BankView v, final int i) throws Exception {
		onEdt(() -> v.testList.setSelectedIndex(i));
		click(v, "Start Test");
	}

	/**
	 * Only selects the options at these indexes; it never clears any others.
	 */
	static void pick(final ViewerMainWindow.BankView v, final int... options) throws Exception {
		onEdt(() -> {
			for (int i : options) v.optionButtons.get(i).setSelected(true);
		});
	}

	/**
	 * Searches every menu on the bar for an item with this text; JMenu.getItem gives null for
	 * entries such as separators, so those are skipped.
	 */
	static JMenuItem menuItem(ViewerMainWindow w, String label) {
		for (int i = 0; i < w.getJMenuBar().getMenuCount(); i++) {
			for (int j = 0; j < w.getJMenuBar().getMenu(i).getItemCount(); j++) {
				JMenuItem mi = w.getJMenuBar().getMenu(i).getItem(j);
				if (mi != null && label.equals(mi.getText())) return mi;
			}
		}
		return null;
	}

	@Test
	public void startsOnTheBankGivenFirstOpensAnotherAndShowsTheStartupReport() throws Exception {
		final String first = makeBank("first");
		final File second = new File(makeBank("second"));
		// startApp runs on another thread because it can wait on the vendor warning dialog, which
		// this thread must answer.
		Future<?> started = async(() -> {
			EtsViewer.startApp(new String[] { first });
			return null;
		});
		// The launcher warns about JVMs from other vendors than Sun/Oracle before it goes on.
		String vendor = System.getProperty("java.vm.vendor", "").toLowerCase();
		if (!vendor.contains("sun") && !vendor.contains("oracle")) {
			answer("ETS Warning", JOptionPane.OK_OPTION, null);
		}
		// Waits up to 30 seconds for startup; anything startApp throws surfaces here wrapped in an
		// ExecutionException.
		started.get(30, TimeUnit.SECONDS);
		// The launcher leaves its window in MainFrame.instance; adding it to windows makes cleanUp
		// dispose of it.
		final ViewerMainWindow w = (ViewerMainWindow) MainFrame.instance;
		windows.add(w);
		assertEquals(1, openFrames(controllerOf(w)).size());
		assertEquals("first", view(w, 0).getTitle());

		onEdt(() -> menuItem(w, "Open").doClick());
		JDialog chooser = waitForDialog("Open");
		// The JFileChooser is found inside the dialog and driven on the event thread, as Swing
		// requires.
		final JFileChooser fc = find(chooser.getContentPane(), JFileChooser.class);
		onEdt(() -> {
			fc.setSelectedFile(second);
			fc.approveSelection();
		});
		waitFor("second bank", 10000, () -> openFrames(controllerOf(w)).size() == 2);
		assertEquals("second", view(w, 1).getTitle());

		onEdt(() -> menuItem(w, "Startup Report").doClick());
		final JDialog report = waitForDialog("Startup Report");
		String shown = find(report.getContentPane(), JTextArea.class).getText();
		// Each line of the report ends in CRLF, so the expected line includes it.
		assertTrue(shown, shown.contains("JVM Version: " + System.getProperty("java.version") + "\r\n"));
		onEdt(() -> report.dispose());
	}

	@Test
	public void listsTheTestsAndStartsOneOverItsCriteriasQuestions() throws Exception {
		ViewerMainWindow.BankView v = view(start(makeBank("list")), 0);
		// The list names each test as environment / criteria, in the order the criteria were
		// added.
		assertEquals("[Practice / Test 1, Practice / Later]", v.testModel.toString());

		startTest(v, 1);
		// Starting the empty test makes no attempt; it only reports the problem in the status
		// line.
		assertNull(v.attempt);
		assertEquals("The test Practice / Later has no questions.", v.testsStatus.getText());

		startTest(v, 0);
		assertArrayEquals(qids, v.attempt.getQuestionIds());
		assertEquals("Practice", v.attempt.getQuizName());
		// 10 seconds a question times 3 questions gives 30.
		assertEquals(30, v.attempt.getTotalTime());
		// q1 has three options, so three buttons are shown.
		assertEquals(3, v.optionButtons.size());
		assertTrue(v.progressLabel.getText().startsWith("Question 1 of 3"));
	}

	@Test
	public void recordsAnswersStepsAndRunsTheTimeDown() throws Exception {
		final ViewerMainWindow.BankView v = view(start(makeBank("run")), 0);
		startTest(v, 0);
		pick(v, 1);
		click(v, "Next");
		// Answers are stored per option as one-element arrays; option 1, "final", is the only one
		// picked.
		assertArrayEquals(new boolean[][] { { false }, { true }, { false } }, (boolean[][]) v.attempt.getAnswer(qids[0]));
		assertTrue(v.progressLabel.getText().startsWith("Question 2 of 3"));
		click(v, "Next");
		onEdt(() -> ((JTextField) v.textAnswer).setText("33"));
		// Moving away records the text field's answer; q2 was passed without a pick, so it has no
		// answer.
		click(v, "Previous");
		assertEquals("33", v.attempt.getAnswer(qids[2]));
		assertNull(v.attempt.getAnswer(qids[1]));
		click(v, "Previous");
		// Going back to q1 restores the option picked there.
		assertTrue(v.optionButtons.get(1).isSelected());

		// The timer is stopped so that only the manual ticks below change the remaining time, one
		// second for each tick.
		onEdt(() -> v.timer.stop());
		final int before = v.attempt.getTimeRemaining();
		final ActionListener tick = v.timer.getActionListeners()[0];
		onEdt(() -> tick.actionPerformed(null));
		assertEquals(before - 1, v.attempt.getTimeRemaining());

		// When the time is up the test is finished and graded.
		onEdt(() -> {
			// With one second left, a single tick reaches zero, so the full 30 seconds count as
			// used.
			v.attempt.setTimeRemaining(1);
			tick.actionPerformed(null);
		});
		assertTrue(v.attempt.isFinished());
		assertEquals(30, v.attempt.getTimeUsed());
		// q1 and q3 are right and q2 has no answer: 2 of 3 is 67%, above the 60% pass mark.
		assertEquals("Passed - 67% 2/3", v.attempt.getStatus());
	}

	@Test
	public void finishGradesAndShowsTheStatusAndSectionScores() throws Exception {
		ViewerMainWindow.BankView v = view(start(makeBank("finish")), 0);
		startTest(v, 0);
		pick(v, 1);
		click(v, "Next");
		pick(v, 0);
		click(v, "Next");
		onEdt(() -> ((JTextField) v.textAnswer).setText("33"));
		click(v, "Finish");

		// Only A is picked for q2, while A and C are both right, so q2 counts as wrong; q1 and q3
		// are right.
		assertEquals("Passed - 67% 2/3", v.attempt.getStatus());
		String html = v.resultPane.getText();
		assertTrue(html, html.contains("Passed - 67% 2/3"));
		// The keys come in section order with Miscellaneous last; Collections holds 0 right out of
		// 1.
		Map scores = v.attempt.getSectionScores(v.bank);
		assertEquals("[Basics, Collections, Miscellaneous]", scores.keySet().toString());
		assertArrayEquals(new Integer[] { 0, 1 }, (Integer[]) scores.get("Collections"));
		// Whitespace is collapsed so the cells of the table row can be matched however the HTML is
		// laid out.
		assertTrue(html, html.replaceAll("\\s+", " ").matches(".*Collections </td> <td> 0 </td> <td> 1 </td> <td> 0% .*"));
	}

	@Test
	public void keepsTheScoreHistoryAcrossRuns() throws Exception {
		String path = makeBank("history");
		ViewerMainWindow.BankView v = view(start(path), 0);
		startTest(v, 0);
		pick(v, 1);
		click(v, "Finish");

		// The next run of the viewer reads the history back.
		v = view(start(path), 0);
		StatsStore s = (StatsStore) v.stats.get("Practice / Test 1");
		assertEquals(1, s.getHistory().size());
		// Only q1 was answered, so 1 of 3 gives 33; index 1 of a history entry holds that
		// percentage.
		assertEquals(33, ((Object[]) s.getHistory().get(0))[1]);
		// Index 3 holds the missed question ids joined with ", ".
		assertEquals(qids[1] + ", " + qids[2], ((Object[]) s.getHistory().get(0))[3]);
		// The counter for this test holds the number of runs finished so far.
		assertEquals(Integer.valueOf(1), v.counters.getCount("Practice / Test 1"));

		startTest(v, 0);
		// Finishing with no answers adds a second entry, and Basics, right once in two runs,
		// averages 50.
		click(v, "Finish");
		assertEquals(2, s.getHistory().size());
		assertEquals(Integer.valueOf(50), s.getAverages().get("Basics"));
		assertArrayEquals(new Integer[] { 1, 1 }, (Integer[]) s.getTotals().get("Basics"));
		// Attempts in a row that missed a question: q2 both, q1 only the last (as saved).
		assertEquals(Integer.valueOf(2), v.counters.getFlag(qids[1]));
		// q1 is read through a fresh BankView, which loads the flags as they were saved.
		assertEquals(Integer.valueOf(1), new ViewerMainWindow.BankView(v.bank).counters.getFlag(qids[0]));

		click(v, "Score History");
		String html = v.historyPane.getText();
		assertTrue(html, html.contains("Taken 2 times"));
		// Showing the history keeps the same StatsStore object instead of loading a new one.
		assertSame(s, v.stats.get("Practice / Test 1"));
	}
}

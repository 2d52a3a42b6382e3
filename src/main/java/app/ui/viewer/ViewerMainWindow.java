/*
 * Runs the quiz viewer. The constructor installs the settings, builds the File and Help menus
 * wired to a ViewerController, and optionally opens a bank. The controller runs each menu command
 * on a new thread and hands Swing work back through runOnEdt. Each bank becomes a BankView whose
 * CardLayout moves from the test list to the running question, then to the result and the history.
 * Within a BankView, startTest creates the QuizAttempt, showQuestion builds the answer widgets,
 * storeAnswer reads them back on every step and on finish, and finish grades the attempt, updates
 * the counters and the history and rewrites the score file.
 */
package app.ui.viewer;

import app.AppConstants;
import app.model.AnswerPart;
import app.model.BankMetaData;
import app.model.ComponentData;
import app.model.DndSpecificPart;
import app.model.EssayPart;
import app.model.FillInPart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.SingleChoicePart;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.quiz.attempt.CounterStore;
import app.quiz.attempt.QuizAttempt;
import app.quiz.attempt.StatsStore;
import app.ui.BaseMenuBar;
import app.ui.ChildFrame;
import app.ui.ComponentFactory;
import app.ui.Controller;
import app.ui.DragPanel;
import app.ui.MainFrame;
import app.util.AppGlobals;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.JTextComponent;

/**
 * The viewer's main window. Each bank (the first argument, or File > Open) gets a window on the
 * desktop that lists the bank's tests, runs one as a QuizAttempt (questions, answers, Next and
 * Previous, the clock), grades it and keeps the scores across runs: a StatsStore per test and a
 * CounterStore per bank (counts: times each test was taken; flags: how many attempts in a row
 * missed each question, at most 3), saved with XMLEncoder in ViewerSettings.dataDir.
 */
public class ViewerMainWindow extends MainFrame {

	/** Name of the operating system, set by the launchers. */
	public static String osName;

	/** Log collected by the viewer's launcher before the window opens (Help > Startup Report). */
	public static String startupLog;

	/**
	 * Opens the window and, when bankPath is not null, that bank. The second argument of the
	 * launcher is accepted but not used.
	 */
	public ViewerMainWindow(String bankPath, String unused) {
		// The settings are taken from the singleton and installed as the global settings only when
		// none have been set yet.
		settings = ViewerSettings.getInstance();
		if (AppGlobals.settings == null) {
			AppGlobals.settings = settings;
		}
		instance = this;
		fileChooser = new JFileChooser();
		listener = new BaseMenuBar();
		JMenu file = new JMenu("File");
		file.setMnemonic('F');
		// The item labels are the strings the controller matches as action commands; Ctrl+O and
		// Ctrl+X act as accelerators.
		file.add(listener.createMenuItem("Open", KeyEvent.VK_O, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK)));
		file.add(new JSeparator());
		file.add(listener.createMenuItem("Exit", KeyEvent.VK_X, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK)));
		listener.add(file);
		JMenu help = new JMenu("Help");
		help.setMnemonic('H');
		help.add(listener.createMenuItem("Startup Report", KeyEvent.VK_S, null));
		listener.add(help);
		// The controller is created before being handed to the menu bar, which dispatches the menu
		// items to it.
		controller = new ViewerController();
		listener.setController(controller);
		setTitle(productName);
		setJMenuBar(listener);
		setIconImage(ComponentFactory.getIcon("AboutETS.png", 1).getImage());
		// Size and position come from the stored preferences, defaulting to 800x600 at (5, 5).
		setSize(settings.prefs.getInt(AppConstants.WINDOW_WIDTH, 800), settings.prefs.getInt(AppConstants.WINDOW_HEIGHT, 600));
		setLocation(ComponentFactory.computeLocation(settings.prefs.getInt(AppConstants.WINDOW_X, 5), settings.prefs.getInt(AppConstants.WINDOW_Y, 5), null));
		setVisible(true);
		// The bank is loaded on the constructor's thread; openBank moves its desktop work onto the
		// event thread through runOnEdt.
		if (bankPath != null) {
			((ViewerController) controller).openBank(bankPath);
		}
	}

	/**
	 * null becomes the empty string before escaping, so the text "null" never shows.
	 */
	static String esc(Object o) {
		return AppGlobals.escapeHtml(o == null ? "" : o.toString());
	}

	/**
	 * Comma-joins the elements, so [Q1, Q2] gives "Q1, Q2" and an empty list gives "".
	 */
	static String join(List l) {
		StringBuilder sb = new StringBuilder();
		for (Object o : l) {
			sb.append(sb.length() > 0 ? ", " : "").append(o);
		}
		return sb.toString();
	}

	/**
	 * Formats seconds as minutes and zero-padded seconds: 125 gives "2:05" and 59 gives "0:59".
	 */
	static String minutes(int secs) {
		return (secs / 60) + ":" + String.format("%02d", secs % 60);
	}

	/** Handles the menu: Open, Exit, Startup Report; each command runs on its own thread. */
	class ViewerController extends Controller {

		/**
		 * Created on the first Startup Report request and reused afterwards, so later requests
		 * show the same window again.
		 */
		JDialog reportDialog;

		ViewerController() {
			super(ViewerMainWindow.this);
		}

		public void actionPerformed(ActionEvent e) {
			final String command = e.getActionCommand();
			// Each command runs on a new thread, so choosing a file and loading a bank keep the
			// event thread free.
			new Thread() {
				public void run() {
					if ("Open".equals(command)) {
						String path = chooseFilePath(AppConstants.ETSFILE);
						if (path != null) {
							openBank(path);
						}
					} else if ("Exit".equals(command)) {
						exit();
					} else if ("Startup Report".equals(command)) {
						showStartupReport();
					}
				}
			}.start();
		}

		/** Loads the bank and shows it in a window of its own; null (after a message) when it cannot be read. */
		BankView openBank(String path) {
			final BankView view;
			try {
				// Loading runs on the calling thread. Any exception produces an error message and
				// a null return, and no window is added.
				view = new BankView(new QuestionBank(path, false, null, majorVersion, minorVersion));
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(mainFrame, "Unable to open " + path + " : " + ex.getMessage(), "ETS Viewer", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			Controller.runOnEdt(new Runnable() {
				public void run() {
					openBanks.add(view);
					view.addInternalFrameListener(ViewerController.this);
					addFrame(view);
					// A vetoed maximize is ignored, and the frame keeps its normal size.
					try {
						view.setMaximum(true);
					} catch (Exception ex) {
					}
				}
			});
			return view;
		}

		/** Shows the launcher's startup report in a window beside the main window. */
		void showStartupReport() {
			Controller.runOnEdt(new Runnable() {
				public void run() {
					if (reportDialog == null) {
						// The log text is captured when the dialog is first built; later changes
						// to startupLog do not appear in it.
						JTextArea area = new JTextArea(startupLog == null ? "" : startupLog, 20, 60);
						area.setEditable(false);
						reportDialog = new JDialog(mainFrame, "Startup Report", false);
						reportDialog.getContentPane().add(ComponentFactory.createScrollPane(area));
						reportDialog.pack();
						reportDialog.setLocationRelativeTo(mainFrame);
					}
					reportDialog.setVisible(true);
				}
			});
		}

		public void internalFrameOpened(InternalFrameEvent e) {
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {
		}

		public void internalFrameIconified(InternalFrameEvent e) {
		}

		public void internalFrameDeiconified(InternalFrameEvent e) {
		}
	}

	/** One test of the bank: an environment and one of its criteria. */
	static class TestItem {
		final TestEnvironment env;
		final TestCriteria criteria;

		TestItem(TestEnvironment env, TestCriteria criteria) {
			this.env = env;
			this.criteria = criteria;
		}

		/** The key of the test's scores. */
		public String toString() {
			// This "environment / criteria" string is the key into both stats and counters, so two
			// tests with the same pair of names share one history.
			return env.getName() + " / " + criteria.getName();
		}
	}

	/**
	 * The window of one bank, with four cards: the tests, the running test, its result and the
	 * score history of a test.
	 */
	static class BankView extends ChildFrame {

		final QuestionBank bank;
		/**
		 * May be null when the bank has no id; scoreFile then falls back to the file name.
		 */
		final String bankId;
		final File scoreFile;
		/**
		 * Maps each test key to its StatsStore. Both maps are replaced by loadScores when a score
		 * file exists.
		 */
		HashMap stats = new HashMap();
		CounterStore counters = new CounterStore();

		final CardLayout cards = new CardLayout();
		final JPanel cardPanel = new JPanel(cards);
		final DefaultListModel testModel = new DefaultListModel();
		final JList testList = new JList(testModel);
		final JLabel testsStatus = new JLabel(" ");
		final JLabel progressLabel = new JLabel();
		final JLabel timeLabel = new JLabel();
		final JEditorPane statementPane = ComponentFactory.createEditorPane();
		final JPanel answerPanel = new JPanel();
		final JButton prevButton = button("Previous");
		final JButton nextButton = button("Next");
		final JEditorPane resultPane = ComponentFactory.createEditorPane();
		final JEditorPane historyPane = ComponentFactory.createEditorPane();

		/**
		 * running is set from startTest until Back to Tests, so it stays set while the result card
		 * is shown.
		 */
		QuizAttempt attempt;
		TestItem running;
		Timer timer;
		/**
		 * The answer widgets of the question on screen. showQuestion sets at most one kind, and
		 * storeAnswer checks them in this order.
		 */
		final List<AbstractButton> optionButtons = new ArrayList<AbstractButton>();
		JTextComponent textAnswer;
		DragPanel dragPanel;

		BankView(QuestionBank bank) {
			this.bank = bank;
			BankMetaData bmd = (BankMetaData) bank.getBankMetaData().getItem();
			bankId = bmd.getBankid();
			String name = bmd.getBankname() != null ? bmd.getBankname() : new File(bank.getFullFilePathWithExtension()).getName();
			setTitle(name);
			String base = bankId != null ? bankId : new File(bank.getFullFilePathWithExtension()).getName();
			// Every character other than a letter, digit, ".", "_" or "-" becomes "_", so a bank
			// id "My Bank/1" gives "My_Bank_1.scores.xml".
			scoreFile = new File(ViewerSettings.getInstance().dataDir, base.replaceAll("[^A-Za-z0-9._-]", "_") + ".scores.xml");
			loadScores();

			// Maps an environment name to its list of criteria. Environments with no entry are
			// skipped and disabled criteria are left out, so the list holds only enabled pairs.
			HashMap criterias = (HashMap) bank.getTestCriterias().getItem();
			for (Object o : (List) bank.getTestEnvironments().getItem()) {
				TestEnvironment env = (TestEnvironment) o;
				List l = (List) criterias.get(env.getName());
				if (l == null) continue;
				for (Object c : l) {
					if (!((TestCriteria) c).isDisabled()) {
						testModel.addElement(new TestItem(env, (TestCriteria) c));
					}
				}
			}
			testList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			if (!testModel.isEmpty()) {
				// The first test is preselected, so Start Test works without a click in the list.
				testList.setSelectedIndex(0);
			} else {
				testsStatus.setText("This bank has no tests.");
			}
			JPanel tests = new JPanel(new BorderLayout(5, 5));
			tests.add(new JLabel("<html><b>" + esc(name) + "</b>: choose a test</html>"), BorderLayout.NORTH);
			tests.add(ComponentFactory.createScrollPane(testList), BorderLayout.CENTER);
			tests.add(south(testsStatus, button("Start Test"), button("Score History")), BorderLayout.SOUTH);
			cardPanel.add(tests, "tests");

			statementPane.setEditable(false);
			statementPane.setContentType("text/html");
			answerPanel.setLayout(new BoxLayout(answerPanel, BoxLayout.Y_AXIS));
			JPanel body = new JPanel(new BorderLayout(5, 5));
			body.add(statementPane, BorderLayout.CENTER);
			body.add(answerPanel, BorderLayout.SOUTH);
			JPanel top = new JPanel(new GridLayout(1, 2));
			top.add(progressLabel);
			timeLabel.setHorizontalAlignment(JLabel.RIGHT);
			top.add(timeLabel);
			JPanel question = new JPanel(new BorderLayout(5, 5));
			question.add(top, BorderLayout.NORTH);
			question.add(ComponentFactory.createScrollPane(body), BorderLayout.CENTER);
			question.add(south(null, prevButton, nextButton, button("Finish")), BorderLayout.SOUTH);
			cardPanel.add(question, "question");

			// On the result card, Score History shows the test that just ran, because running is
			// still set.
			cardPanel.add(htmlCard(resultPane, button("Score History"), button("Back to Tests")), "result");
			cardPanel.add(htmlCard(historyPane, button("Back to Tests")), "history");
			setContentPane(cardPanel);
			setSize(700, 500);
		}

		/**
		 * The label doubles as the action command, so the two buttons labelled Score History, and
		 * the two labelled Back to Tests, behave identically.
		 */
		JButton button(String label) {
			JButton b = ComponentFactory.createButton(label);
			b.setActionCommand(label);
			b.addActionListener(this);
			return b;
		}

		static JPanel south(JLabel status, JButton... buttons) {
			JPanel p = new JPanel(new BorderLayout());
			if (status != null) p.add(status, BorderLayout.CENTER);
			JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			for (JButton b : buttons) bp.add(b);
			p.add(bp, BorderLayout.EAST);
			return p;
		}

		static JPanel htmlCard(JEditorPane pane, JButton... buttons) {
			pane.setEditable(false);
			pane.setContentType("text/html");
			JPanel p = new JPanel(new BorderLayout(5, 5));
			p.add(ComponentFactory.createScrollPane(pane), BorderLayout.CENTER);
			p.add(south(null, buttons), BorderLayout.SOUTH);
			return p;
		}

		public void actionPerformed(ActionEvent e) {
			String c = e.getActionCommand();
			TestItem selected = (TestItem) testList.getSelectedValue();
			if ("Start Test".equals(c)) {
				if (selected != null) startTest(selected);
			} else if ("Score History".equals(c)) {
				// From the result card this picks the test that just ran; from the test list it
				// picks the selection.
				TestItem t = running != null ? running : selected;
				if (t != null) showHistory(t);
			} else if ("Back to Tests".equals(c)) {
				// Reachable only from the result and history cards, after finish has already
				// stopped the timer.
				running = null;
				cards.show(cardPanel, "tests");
			} else if ("Next".equals(c)) {
				step(true);
			} else if ("Previous".equals(c)) {
				step(false);
			} else if ("Finish".equals(c)) {
				finish();
			}
		}

		/** Starts an attempt over the questions the test's criteria selects, with its environment as the quiz. */
		void startTest(TestItem t) {
			ArrayList questions = (ArrayList) bank.getQuestions(t.criteria).getItem();
			if (questions.isEmpty()) {
				testsStatus.setText("The test " + t + " has no questions.");
				return;
			}
			// The qids keep the criteria's order, and the map lets the attempt resolve each qid to
			// its Question.
			String[] qids = new String[questions.size()];
			HashMap map = new HashMap();
			for (int i = 0; i < qids.length; i++) {
				Question q = (Question) questions.get(i);
				qids[i] = q.getQid();
				map.put(q.getQid(), q);
			}
			attempt = new QuizAttempt(bankId + "-" + System.currentTimeMillis(), t.env, bank.loggedinuser, qids);
			attempt.questionMap = map;
			// The clock starts full. A total time of 0 or less means no limit and no timer.
			attempt.setTimeRemaining(attempt.getTotalTime());
			attempt.setStartTime(new Date());
			running = t;
			testsStatus.setText(" ");
			showQuestion();
			timeLabel.setText(attempt.getTotalTime() > 0 ? "Time left " + minutes(attempt.getTimeRemaining()) : "No time limit");
			if (attempt.getTotalTime() > 0) {
				// A Swing timer fires on the event thread every 1000 ms, so tick can update
				// components directly.
				timer = new Timer(1000, e -> tick());
				timer.start();
			}
			cards.show(cardPanel, "question");
		}

		/** Shows the attempt's current question with its options and the answer given so far. */
		void showQuestion() {
			Question q = (Question) attempt.getSelectedItem();
			// The index is zero-based, so index 0 of 5 questions shows as "Question 1 of 5".
			progressLabel.setText("Question " + (attempt.getIndex() + 1) + " of " + attempt.getItemCount() + "  (" + q.getQid() + ")");
			String html = text(q.getProblemstatement(), q.isHTML());
			if (q.getExhibit() != null && q.getExhibit().trim().length() > 0) {
				html += "<hr>" + text(q.getExhibit(), q.isExhibitHTML());
			}
			statementPane.setText("<html><body>" + html + "</body></html>");
			statementPane.setCaretPosition(0);

			// The previous question's widgets are removed and the fields reset, so storeAnswer
			// reads only this question's widgets.
			answerPanel.removeAll();
			optionButtons.clear();
			textAnswer = null;
			dragPanel = null;
			Object given = attempt.getAnswer(q.getQid());
			app.model.QuestionPart part = q.getSpecificPart();
			// Fill-in gets a 30-column field and an essay gets a 6x40 area; a stored answer is
			// restored only when it is a String.
			if (part instanceof FillInPart || part instanceof EssayPart) {
				textAnswer = part instanceof FillInPart ? new JTextField(30) : new JTextArea(6, 40);
				textAnswer.setText(given instanceof String ? (String) given : "");
				textAnswer.setAlignmentX(LEFT_ALIGNMENT);
				answerPanel.add(new JLabel("Your answer:"));
				answerPanel.add(textAnswer);
			} else if (part instanceof AnswerPart && ((AnswerPart) part).getOptions() != null) {
				List<Option> opts = ((AnswerPart) part).getOptions();
				// Single choice puts its radio buttons in one ButtonGroup, so picking one clears
				// the others. Multiple choice uses independent check boxes.
				ButtonGroup group = part instanceof SingleChoicePart ? new ButtonGroup() : null;
				// A stored choice answer is boolean[n][1]; the i < sel.length check covers a
				// stored answer with fewer rows than options.
				boolean[][] sel = given instanceof boolean[][] ? (boolean[][]) given : null;
				for (int i = 0; i < opts.size(); i++) {
					Option o = opts.get(i);
					// Wrapped in HTML so the option's markup renders, with labels like "A. ...".
					String label = "<html>" + (char) ('A' + i) + ". " + text(o.getStatement(), o.isHTML()) + "</html>";
					AbstractButton b = group != null ? new JRadioButton(label) : new JCheckBox(label);
					if (group != null) group.add(b);
					b.setSelected(sel != null && i < sel.length && sel[i][0]);
					optionButtons.add(b);
					answerPanel.add(b);
				}
			} else if (part instanceof DndSpecificPart && ((DndSpecificPart) part).getPanelInfo() != null) {
				ComponentData cd = ((DndSpecificPart) part).getPanelInfo();
				dragPanel = new DragPanel(cd);
				if (given instanceof HashMap) dragPanel.setState((HashMap) given);
				dragPanel.setAlignmentX(LEFT_ALIGNMENT);
				answerPanel.add(dragPanel);
			}
			prevButton.setEnabled(attempt.hasPrevious());
			nextButton.setEnabled(attempt.hasNext());
			answerPanel.revalidate();
			answerPanel.repaint();
		}

		String text(String s, boolean html) {
			if (s == null) return "";
			// HTML text passes through unchanged, and plain text is converted with the bank id.
			return html ? s : AppGlobals.toHtml(bankId, s);
		}

		/**
		 * Records the answer on screen for the current question: for choice questions one row
		 * per option ([i][0] = selected), the text for written answers, the drop state for
		 * drag-and-drop. Nothing given removes the answer.
		 */
		void storeAnswer() {
			Object answer = null;
			if (!optionButtons.isEmpty()) {
				// For example, ticking A and C out of four options gives
				// {{true},{false},{true},{false}}, while ticking none gives no answer.
				boolean[][] sel = new boolean[optionButtons.size()][1];
				boolean any = false;
				for (int i = 0; i < sel.length; i++) {
					sel[i][0] = optionButtons.get(i).isSelected();
					any |= sel[i][0];
				}
				if (any) answer = sel;
			} else if (textAnswer != null) {
				// A blank or whitespace-only text counts as no answer; other text is stored
				// untrimmed.
				if (textAnswer.getText().trim().length() > 0) answer = textAnswer.getText();
			} else if (dragPanel != null) {
				HashMap state = dragPanel.getState();
				// Empty drop targets are dropped, and if none remain there is no answer.
				state.values().removeIf(v -> v == null || "".equals(v));
				if (!state.isEmpty()) answer = state;
			}
			String qid = attempt.getCurrentQuestionId();
			// Removing the entry matters, because finish counts a question as not answered when
			// getAnswer returns null.
			if (answer == null) {
				attempt.getAnswers().remove(qid);
			} else {
				attempt.getAnswers().put(qid, answer);
			}
		}

		void step(boolean forward) {
			// The answer is stored before moving. A null from next or previous leaves the screen
			// as it is.
			storeAnswer();
			if ((forward ? attempt.next() : attempt.previous()) != null) {
				showQuestion();
			}
		}

		/** One second of the clock; the test finishes when the time is up. */
		void tick() {
			int left = attempt.tickTimeRemaining();
			// The time left is shown clamped at 0, so an overrun never displays as a negative
			// time.
			timeLabel.setText("Time left " + minutes(Math.max(left, 0)));
			if (left <= 0) {
				finish();
			}
		}

		/** Grades the attempt, shows the result and adds it to the score history. */
		void finish() {
			// The timer is stopped first, so a later tick cannot call finish again for the same
			// attempt.
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			// The answer on screen is stored before grading.
			storeAnswer();
			attempt.setEndTime(new Date());
			ArrayList incorrect = attempt.gradeAttempt();
			Map sectionScores = attempt.getSectionScores(bank);
			Map sectionPercents = attempt.getSectionPercentages(bank);
			ArrayList skipped = new ArrayList();
			for (String qid : attempt.getQuestionIds()) {
				if (attempt.getAnswer(qid) == null) skipped.add(qid);
				// A correct question resets its flag; any other result increments it, so the flag
				// counts consecutive attempts that missed the question.
				if (attempt.isCorrect(qid)) {
					counters.resetFlag(qid);
				} else {
					counters.incrementFlag(qid);
				}
			}
			String key = running.toString();
			StatsStore s = (StatsStore) stats.get(key);
			// Each test's StatsStore is created on its first finished attempt.
			if (s == null) {
				s = new StatsStore();
				stats.put(key, s);
			}
			s.addDetailedEntry(attempt.getEndTime(), sectionScores, attempt.getPercent(), join(incorrect), join(skipped), null);
			// The history entry and the count are added together and then written in one save.
			counters.incrementCount(key);
			String saveError = "";
			try {
				// A failed save still shows the result, with the error appended to it.
				save();
			} catch (Exception ex) {
				ex.printStackTrace();
				saveError = "<p>The score could not be saved: " + esc(ex.getMessage()) + "</p>";
			}

			StringBuilder sb = new StringBuilder("<html><body><h2>" + esc(key) + "</h2>");
			sb.append("<p><b>").append(esc(attempt.getStatus())).append("</b></p>");
			if (attempt.getTotalTime() > 0) {
				sb.append("<p>Time used: ").append(minutes(attempt.getTimeUsed())).append(" of ").append(minutes(attempt.getTotalTime())).append("</p>");
			}
			sb.append("<table border=1><tr><th>Section</th><th>Correct</th><th>Missed</th><th>Score</th></tr>");
			for (Iterator it = sectionScores.keySet().iterator(); it.hasNext();) {
				Object sec = it.next();
				// Each section's value is {correct, missed}, matching the table columns.
				Integer[] cm = (Integer[]) sectionScores.get(sec);
				sb.append("<tr><td>").append(esc(sec)).append("</td><td>").append(cm[0]).append("</td><td>").append(cm[1])
						.append("</td><td>").append(sectionPercents.get(sec)).append("%</td></tr>");
			}
			sb.append("</table>");
			// missed reads the flags updated above, so the counts include this attempt.
			sb.append("<p>Incorrect: ").append(missed(incorrect)).append("</p>");
			sb.append("<p>Not answered: ").append(missed(skipped)).append("</p>");
			sb.append(saveError).append("</body></html>");
			resultPane.setText(sb.toString());
			resultPane.setCaretPosition(0);
			cards.show(cardPanel, "result");
		}

		/** The qids, each with how many attempts in a row missed it when more than one did. */
		String missed(List qids) {
			if (qids.isEmpty()) return "none";
			StringBuilder sb = new StringBuilder();
			for (Object qid : qids) {
				Integer n = counters.getFlag((String) qid);
				sb.append(sb.length() > 0 ? ", " : "").append(esc(qid));
				// A flag of 2 gives "Q7 (missed 2 times in a row)", 3 or more gives "3 or more",
				// and 1 gives only the qid.
				if (n != null && n > 1) sb.append(" (missed ").append(n >= 3 ? "3 or more" : "" + n).append(" times in a row)");
			}
			return sb.toString();
		}

		/** Shows the score history of a test: every attempt, then the per-section averages and totals. */
		void showHistory(TestItem t) {
			String key = t.toString();
			StatsStore s = (StatsStore) stats.get(key);
			Integer taken = counters.getCount(key);
			StringBuilder sb = new StringBuilder("<html><body><h2>Score history: " + esc(key) + "</h2>");
			// A test that was never taken has no count and shows 0.
			sb.append("<p>Taken ").append(taken == null ? 0 : taken).append(" times.</p>");
			if (s != null) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				sb.append("<table border=1><tr><th>Date</th><th>Score</th><th>Incorrect</th><th>Not answered</th></tr>");
				for (Object o : s.getHistory()) {
					Object[] row = (Object[]) o;
					// Each row holds the date, the percent, and when present the incorrect and
					// unanswered lists; rows with fewer entries get blank cells.
					sb.append("<tr><td>").append(df.format((Date) row[0])).append("</td><td>").append(row[1]).append("%</td><td>")
							.append(row.length > 2 ? esc(row[2]) : "").append("</td><td>").append(row.length > 3 ? esc(row[3]) : "").append("</td></tr>");
				}
				sb.append("</table><p></p><table border=1><tr><th>Section</th><th>Average</th><th>Correct</th><th>Missed</th></tr>");
				for (Object sec : s.getAverages().keySet()) {
					// A section with no totals gets blank Correct and Missed cells.
					Integer[] tot = (Integer[]) s.getTotals().get(sec);
					sb.append("<tr><td>").append(esc(sec)).append("</td><td>").append(s.getAverages().get(sec)).append("%</td><td>")
							.append(tot == null ? "" : tot[0]).append("</td><td>").append(tot == null ? "" : tot[1]).append("</td></tr>");
				}
				sb.append("</table>");
			}
			historyPane.setText(sb.append("</body></html>").toString());
			historyPane.setCaretPosition(0);
			cards.show(cardPanel, "history");
		}

		/** Reads the bank's score file (a map test → StatsStore, then the CounterStore) if there is one. */
		void loadScores() {
			// With no score file, the empty stats and counters from the field initializers are
			// kept. The read order must match save: stats, then counters.
			if (!scoreFile.exists()) return;
			try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(scoreFile)))) {
				stats = (HashMap) in.readObject();
				counters = (CounterStore) in.readObject();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/** Writes the bank's score file. */
		public void save() throws Exception {
			// Creates the data directory on the first save.
			scoreFile.getParentFile().mkdirs();
			// Rewrites the whole file each time, in the same order that loadScores reads it.
			try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(scoreFile)))) {
				out.writeObject(stats);
				out.writeObject(counters);
			}
		}

		/** The scores are saved when each test finishes. */
		public boolean isModified() {
			return false;
		}

		public void dispose() {
			// Stops the clock, so a closed window's timer stops calling tick.
			if (timer != null) timer.stop();
			super.dispose();
		}
	}
}

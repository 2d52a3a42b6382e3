package app.telvenix.ui;

import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.waitFor;
import static app.ui.EditorGuiDriver.waitForDialog;

import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.ui.EditorGuiDriver;
import app.util.AppGlobals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A real bank in a BankFrame built as the program builds it, with its controller; the
 * controller's commands run in the background while the test answers their dialogs.
 */
public abstract class QbcTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Preferences savedPrefs;
	QuestionBank bank;
	BankFrame frame;
	QuestionBankController c;
	Section basics, advanced;

	@Before
	public void bankWindow() throws Exception {
		AppGlobals.settings = AppSettings.getInstance();
		savedPrefs = EditorGuiDriver.usePrivatePreferences(AppSettings.getInstance());
		bank = new QuestionBank(new File(tmp.getRoot(), "bank").getPath(), true, null, 1, 0);
		basics = bank.createNewSection("Basics");
		bank.addNewSection(basics);
		advanced = bank.createNewSection("Advanced");
		bank.addNewSection(advanced);
		onEdt(() -> frame = new BankFrame(bank));
		c = frame.controller;
	}

	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		EditorGuiDriver.restorePreferences(AppSettings.getInstance(), savedPrefs);
	}

	/** A multiple choice question "statement" with two correct options in section s, added to the bank. */
	Question question(String statement, Section s) {
		Question q = bank.createNewQuestion();
		q.setProblemstatement(statement);
		MultipleChoicePart p = new MultipleChoicePart();
		List<Option> opts = new ArrayList<Option>();
		for (int i = 0; i < 2; i++) {
			Option o = new Option();
			o.setStatement("option " + i);
			o.setCorrect(true);
			opts.add(o);
		}
		p.setOptions(opts);
		q.setSpecificPart(p);
		bank.addNewQuestion(q);
		bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(s)));
		return q;
	}

	/** Runs a controller command in the background (it may block on modal dialogs). */
	static Future<?> run(final Runnable r) {
		return async(new Callable<Object>() {
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	static void finish(Future<?> f) throws Exception {
		try {
			f.get(20, TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			StringBuilder sb = new StringBuilder("command still running; dialogs showing:");
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) sb.append(" '").append(((JDialog) w).getTitle()).append("'");
			}
			throw new AssertionError(sb.toString());
		}
	}

	/**
	 * Answers the option pane titled title with the value (and input); returns its message. The
	 * pane resets its value when its "shown" event arrives, so that event is let pass first.
	 */
	static String reply(String title, Object value, String input) throws Exception {
		waitForDialog(title);
		Thread.sleep(200);
		onEdt(() -> {
		});
		return answer(title, value, input);
	}

	static String yes(String title) throws Exception {
		return reply(title, JOptionPane.YES_OPTION, null);
	}

	static String ok(String title) throws Exception {
		return reply(title, JOptionPane.OK_OPTION, null);
	}

	static String input(String title, String text) throws Exception {
		return reply(title, JOptionPane.OK_OPTION, text);
	}

	/** The text shown by the output dialog titled title, which is then closed. */
	static String output(String title) throws Exception {
		JDialog d = waitForDialog(title);
		String text = find(d.getContentPane(), JTextComponent.class).getText();
		ok(title);
		return text;
	}

	/** Picks f in the file chooser that the command shows. */
	static void choose(final File f) throws Exception {
		waitFor("file chooser", 10000, () -> chooser() != null);
		final JFileChooser fc = chooser();
		onEdt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	static JFileChooser chooser() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JFileChooser fc = find(((JDialog) w).getContentPane(), JFileChooser.class);
				if (fc != null) return fc;
			}
		}
		return null;
	}

	/** All components of the type inside c, in layout order. */
	static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) l.add(type.cast(child));
			if (child instanceof Container) l.addAll(findAll((Container) child, type));
		}
		return l;
	}

	/** Selects the tree node of the kind holding o (for a group node, o is null). */
	void select(final app.ui.NodeType type, final Object o) throws Exception {
		onEdt(() -> {
			BankTreePanel tp = frame.treePanel;
			for (Enumeration e = tp.root.breadthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				TreeItem item = (TreeItem) n.getUserObject();
				if (item.type == type && (o == null || item.data[0] == o)) {
					tp.tree.setSelectionPath(new TreePath(n.getPath()));
					return;
				}
			}
			throw new AssertionError("no tree node " + type + " " + o);
		});
	}

	/** Sends the tree's edit action for the selected node, as its double click and menu do. */
	Future<?> tree(final app.ui.EditAction.ActionType command) {
		return run(() -> frame.treePanel.send(command));
	}

	/** Runs the bank window's keyed menu command. */
	void menu(final String key) throws Exception {
		onEdt(() -> frame.actionPerformed(new java.awt.event.ActionEvent(frame, java.awt.event.ActionEvent.ACTION_PERFORMED, key)));
	}
}

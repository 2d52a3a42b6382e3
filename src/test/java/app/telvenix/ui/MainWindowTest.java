/*
 * Drives a real MainWindow through its menu bar and its MainController. The tests cover the title
 * and menu layout, which items are enabled before and after a bank opens, how Save and Close Bank
 * are routed, the exit prompt with restored window bounds, and the Help and About dialogs.
 * newWindow builds each window inside onEdt and records it in windows, and cleanUp disposes every
 * recorded window after each test. openNewBank writes an empty bank file in the temporary folder,
 * opens it through the controller, logs in, and waits for one more bank frame. Settings go through
 * a PrivatePreferences rule on AppSettings, and the exit test relies on bounds carrying over from
 * one MainWindow to the next.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.controllerOf;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.openFrames;
import static app.ui.EditorGuiDriver.waitFor;
import static app.ui.EditorGuiDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.QuestionBank;
import app.ui.EditorGuiDriver.OldSupportServer;
import app.ui.EditorGuiDriver.PrivatePreferences;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window as MainWindow builds it: menus, bank items, bounds, exit, routing, help.
 */
public class MainWindowTest {

	@ClassRule
	public static OldSupportServer support = new OldSupportServer();

	/**
	 * Every window made by newWindow, kept here so cleanUp can dispose all of them even when a
	 * test fails midway.
	 */
	final List<MainWindow> windows = new ArrayList<MainWindow>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(AppSettings.getInstance());

	/**
	 * Runs after each test, disposing each recorded window through onEdt, the same way newWindow
	 * builds them.
	 */
	@After
	public void cleanUp() throws Exception {
		for (final MainWindow w : windows) {
			onEdt(() -> w.dispose());
		}
	}

	/**
	 * The lambda can only assign to an element of an effectively final array, hence the one-slot
	 * array. The window is registered before it is returned so cleanUp always sees it.
	 */
	MainWindow newWindow() throws Exception {
		final MainWindow[] w = new MainWindow[1];
		onEdt(() -> w[0] = new MainWindow());
		windows.add(w[0]);
		return w[0];
	}

	static MainController controller(MainWindow w) {
		return (MainController) controllerOf(w);
	}

	/**
	 * Searches the top-level menus left to right and returns the first item whose text equals
	 * label, or null. Callers dereference the result at once, so a missing label fails as a
	 * NullPointerException.
	 */
	static JMenuItem item(JMenuBar bar, String label) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem found = item(bar.getMenu(i), label);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Depth-first search: null entries, which JMenu.getItem returns for separators, are skipped. A
	 * submenu's own label is compared before its items are searched recursively.
	 */
	static JMenuItem item(JMenu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem mi = menu.getItem(i);
			if (mi == null) continue;
			if (label.equals(mi.getText())) return mi;
			if (mi instanceof JMenu) {
				JMenuItem found = item((JMenu) mi, label);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Opens a new empty bank through MainController.openBank; returns its window. */
	BankFrame openNewBank(MainWindow w, String name) throws Exception {
		// The bank is created on disk first, with the .ets extension, so that openBank has an
		// existing file to open.
		final String path = new File(tmp.getRoot(), name + ".ets").getPath();
		new QuestionBank(path, true, null, 1, 26);
		final MainController c = controller(w);
		// The frame count is taken before opening, so the wait below detects exactly one new
		// frame, found at index before.
		final int before = openFrames(c).size();
		c.openBank(path);
		// The bank has no authors: its first user becomes its administrator.
		MainControllerTest.logIn("admin", "pw");
		waitFor("bank window", 10000, () -> openFrames(c).size() == before + 1);
		return (BankFrame) openFrames(c).get(before);
	}

	/**
	 * Before any bank is open only bank-independent items such as Open Bank are enabled. The bank
	 * items switch on after openNewBank returns, so Save is polled with waitFor rather than
	 * asserted at once.
	 */
	@Test
	public void menusAndBankItemsEnabledOnlyWithActiveBank() throws Exception {
		MainWindow w = newWindow();
		assertEquals("Quiz Authoring Suite", w.getTitle());
		final JMenuBar bar = w.getJMenuBar();
		assertEquals(3, bar.getMenuCount());
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Tools", bar.getMenu(1).getText());
		assertEquals("Help", bar.getMenu(2).getText());
		assertTrue(item(bar, "Open Bank").isEnabled());
		assertFalse(item(bar, "Save").isEnabled());
		assertFalse(item(bar, "Dump To KF8").isEnabled());

		openNewBank(w, "menus");
		waitFor("Save enabled", 5000, () -> item(bar, "Save").isEnabled());
		assertTrue(item(bar, "Export").isEnabled());
	}

	@Test
	public void menuRoutingSavesThroughBankWindowAndClosesThroughController() throws Exception {
		MainWindow w = newWindow();
		final JMenuBar bar = w.getJMenuBar();
		final BankFrame bf = openNewBank(w, "routing");
		waitFor("Save enabled", 5000, () -> item(bar, "Save").isEnabled());
		// Marking the bank changed gives the save an effect to observe: isChanged turning false
		// proves that Save reached the bank.
		bf.bank.setChanged(true);

		// Keyed item: goes to the active bank window, which saves the bank.
		onEdt(() -> item(bar, "Save").doClick());
		waitFor("bank saved", 5000, () -> !bf.bank.isChanged());

		// Unkeyed item: goes to MainController by its label.
		onEdt(() -> item(bar, "Close Bank").doClick());
		final MainController c = controller(w);
		// Closing is confirmed three ways: the controller's frame list empties, the frame reports
		// closed, and Save turns off again because no bank is active.
		waitFor("bank closed", 5000, () -> openFrames(c).isEmpty());
		assertTrue(bf.isClosed());
		waitFor("Save disabled", 5000, () -> !item(bar, "Save").isEnabled());
	}

	@Test
	public void exitAsksAboutUnsavedBankAndBoundsComeBackAtNextStart() throws Exception {
		final MainWindow w = newWindow();
		// These bounds are set before exit; the last assertions expect a fresh MainWindow to come
		// up at exactly 700 by 500 at 40, 30.
		onEdt(() -> {
			w.setSize(700, 500);
			w.setLocation(40, 30);
		});
		BankFrame bf = openNewBank(w, "unsaved");
		bf.bank.setChanged(true);

		SecurityManager old = System.getSecurityManager();
		// This manager grants every permission but turns System.exit into a SecurityException
		// carrying the status. The program's shutdown then ends the exit task instead of the JVM
		// running the tests.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// exit is run through async because it stops at the Exit confirmation. answer replies
			// Yes, and the question must name the unsaved bank's file.
			Future<?> exit = async(() -> {
				w.exit();
				return null;
			});
			String question = answer("Exit", JOptionPane.YES_OPTION, null);
			assertTrue(question, question.contains("unsaved.ets"));
			// exit.get must fail: a normal return would mean exit never reached System.exit. The
			// cause must be the SecurityException thrown by checkExit.
			try {
				exit.get();
				throw new AssertionError("the program did not shut down");
			} catch (ExecutionException e) {
				assertTrue(e.getCause() instanceof SecurityException);
			}
		} finally {
			// The earlier manager is restored in finally, so a failed assertion cannot leave later
			// tests unable to exit.
			System.setSecurityManager(old);
		}
		// Answering Yes saved the bank before shutdown, and the window was disposed.
		assertFalse("the unsaved bank was saved", bf.bank.isChanged());
		assertFalse(w.isDisplayable());

		MainWindow next = newWindow();
		assertEquals(new Dimension(700, 500), next.getSize());
		assertEquals(new Point(40, 30), next.getLocation());
	}

	@Test
	public void helpShowsHelpPageAndAboutShowsVersion() throws Exception {
		MainWindow w = newWindow();
		MainController c = controller(w);
		// Help and About are sent straight to the controller as action commands, the same way
		// unkeyed menu items reach it by label.
		c.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Help"));
		JDialog help = waitForDialog("Help");
		final JEditorPane pane = find(help.getContentPane(), JEditorPane.class);
		// The help page fills in after the dialog appears, so the test waits for text known to be
		// on it.
		waitFor("help page", 5000, () -> pane.getText().contains("List QB Versions"));
		onEdt(() -> help.dispose());

		c.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "About"));
		// The About message dialog must contain the version string.
		String about = answer("About ETS", JOptionPane.OK_OPTION, null);
		assertTrue(about, about.contains("v3.35"));
	}
}

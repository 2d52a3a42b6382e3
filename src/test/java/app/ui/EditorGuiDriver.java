package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

import supportserver.SupportServer;

import app.AppConstants;
import app.util.AppGlobals;

/**
 * The tests' one driver of the program's windows: runs the code that opens modal dialogs off the
 * test thread, answers those dialogs from the test thread as a user would, gives the settings a
 * preference node of the test's own and points the update check at the support server's stand-in.
 */
public final class EditorGuiDriver {

	private EditorGuiDriver() {
	}

	/** A piece of test code that may throw. */
	public interface Task {
		void run() throws Exception;
	}

	static final ExecutorService background = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "test-background");
		t.setDaemon(true);
		return t;
	});

	/** Runs c on a background thread (it may block on modal dialogs). */
	public static <T> Future<T> async(Callable<T> c) {
		return background.submit(c);
	}

	public static Future<?> async(Task t) {
		return background.submit(() -> {
			t.run();
			return null;
		});
	}

	/** Runs t later on the event thread, where it may open modal dialogs; finish() waits for it. */
	public static Future<?> later(Task t) {
		final CompletableFuture<Object> f = new CompletableFuture<Object>();
		SwingUtilities.invokeLater(() -> {
			try {
				t.run();
				f.complete(null);
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		return f;
	}

	/** Waits (up to 20 s) for f to end, passing on its failure; on a timeout names the dialogs still showing. */
	public static <T> T finish(Future<T> f) throws Exception {
		try {
			return f.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw rethrow(e.getCause());
		} catch (TimeoutException e) {
			throw new AssertionError("still running; " + showing());
		}
	}

	/** The titles of the dialogs showing. */
	static String showing() {
		StringBuilder sb = new StringBuilder("dialogs showing:");
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) sb.append(" '").append(((JDialog) w).getTitle()).append("'");
		}
		return sb.toString();
	}

	private static Exception rethrow(Throwable t) {
		if (t instanceof Error) throw (Error) t;
		return (Exception) t;
	}

	/**
	 * Runs t on the event thread and waits for it and for what it left queued there; fails (rather
	 * than hangs) when t opens a modal dialog that nobody answers.
	 */
	public static void onEdt(Task t) throws Exception {
		finish(later(t));
		finish(later(() -> {
		}));
	}

	/** Waits until cond is true (polling), failing after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** A showing dialog with the title (any title when null), or null. */
	public static JDialog showingDialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/**
	 * Waits for the dialog with the title (any when null) and for its "shown" event to be handled:
	 * an option pane resets its value on that event, so an answer given before it would be lost.
	 * Window.show() posts the event under the tree lock, in the step that makes the window visible.
	 */
	public static JDialog waitForDialog(final String title) throws Exception {
		try {
			waitFor("dialog " + title, 10000, () -> showingDialog(title) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; " + showing());
		}
		JDialog d = showingDialog(title);
		synchronized (d.getTreeLock()) {
			// the event is posted once the lock is free
		}
		onEdt(() -> {
		});
		return d;
	}

	/** The first component of the type inside c, or null. */
	public static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** All components of the type inside c, in layout order. */
	public static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) l.add(type.cast(child));
			if (child instanceof Container) l.addAll(findAll((Container) child, type));
		}
		return l;
	}

	/** The button labelled label inside c. */
	public static AbstractButton button(Container c, String label) {
		for (AbstractButton b : findAll(c, AbstractButton.class)) {
			if (label.equals(b.getText())) return b;
		}
		throw new AssertionError("no button " + label);
	}

	/** Presses the button labelled label in the dialog (for a button that opens no modal dialog). */
	public static void press(JDialog d, String label) throws Exception {
		onEdt(() -> button(d, label).doClick());
	}

	/** Presses the button later on the event thread, for a button that opens a modal dialog. */
	public static Future<?> pressLater(JDialog d, String label) {
		return later(() -> button(d, label).doClick());
	}

	/**
	 * Waits for the option-pane dialog with the title (any when null), gives it the input (when
	 * not null) and the answer, and returns its message.
	 */
	public static String answer(String title, final Object value, final String input) throws Exception {
		JDialog d = waitForDialog(title);
		final JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> {
			if (input != null) pane.setInputValue(input);
			pane.setValue(value);
		});
		return message;
	}

	public static String ok(String title) throws Exception {
		return answer(title, JOptionPane.OK_OPTION, null);
	}

	public static String yes(String title) throws Exception {
		return answer(title, JOptionPane.YES_OPTION, null);
	}

	public static String input(String title, String text) throws Exception {
		return answer(title, JOptionPane.OK_OPTION, text);
	}

	/** Accepts the input dialog titled title with the text it offers; returns its message. */
	public static String acceptOffered(String title) throws Exception {
		JOptionPane pane = find(waitForDialog(title).getContentPane(), JOptionPane.class);
		return input(title, String.valueOf(pane.getInitialSelectionValue()));
	}

	/** The text shown by the output dialog titled title, which is then closed. */
	public static String output(String title) throws Exception {
		JDialog d = waitForDialog(title);
		String text = find(d.getContentPane(), JTextComponent.class).getText();
		ok(title);
		return text;
	}

	/** Picks f in the file chooser that is showing. */
	public static void choose(final File f) throws Exception {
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

	/** The controller of a main frame. */
	public static Controller controllerOf(MainFrame f) {
		return f.controller;
	}

	/** The open child frames of a controller. */
	public static java.util.List openFrames(Controller c) {
		return c.openBanks;
	}

	/** The address of the update check on server s. */
	public static String supportUrl(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/ETSServer/ETSServlet";
	}

	/**
	 * A class rule: the program's update check goes to a stand-in that knows only an old version,
	 * so no slide-in message appears.
	 */
	public static class OldSupportServer extends ExternalResource {
		public HttpServer server;

		@Override
		protected void before() throws Exception {
			server = new SupportServer("1.0").start(0);
			System.setProperty("supportUrl", supportUrl(server));
		}

		@Override
		protected void after() {
			server.stop(0);
			System.clearProperty("supportUrl");
		}
	}

	/**
	 * Gives settings a fresh preference node for the test (and makes it AppGlobals.settings); puts
	 * its own node back and removes the test's afterwards.
	 */
	public static class PrivatePreferences extends ExternalResource {
		private final AppConstants settings;
		private Preferences saved;

		public PrivatePreferences(AppConstants settings) {
			this.settings = settings;
		}

		@Override
		protected void before() {
			AppGlobals.settings = settings;
			saved = settings.prefs;
			settings.prefs = Preferences.userRoot().node("qas-test-" + System.nanoTime());
		}

		@Override
		protected void after() {
			Preferences used = settings.prefs;
			settings.prefs = saved;
			try {
				used.removeNode();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

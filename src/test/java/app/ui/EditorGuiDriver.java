package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.AppConstants;

/**
 * Test helper for the editor's tests: answers the program's modal dialogs from the test thread,
 * runs blocking calls in the background and gives the settings a private preference node.
 */
public class EditorGuiDriver {

	static final ExecutorService background = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "test-background");
		t.setDaemon(true);
		return t;
	});

	public static Future<?> async(Callable<?> c) {
		return background.submit(c);
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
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

	public static JDialog waitForDialog(final String title) throws Exception {
		waitFor("dialog " + title, 10000, () -> showingDialog(title) != null);
		return showingDialog(title);
	}

	/** The first component of the type inside c, or null. */
	public static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Waits for the option-pane dialog with the title, gives it the input (when not null) and
	 * the answer, and returns its message.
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

	/** The controller of a main frame. */
	public static Controller controllerOf(MainFrame f) {
		return f.controller;
	}

	/** The open child frames of a controller. */
	public static java.util.List openFrames(Controller c) {
		return c.openBanks;
	}

	/** Gives the settings a fresh preference node; returns the one to put back. */
	public static Preferences usePrivatePreferences(AppConstants settings) {
		Preferences saved = settings.prefs;
		settings.prefs = Preferences.userRoot().node("qas-editor-test-" + System.nanoTime());
		return saved;
	}

	public static void restorePreferences(AppConstants settings, Preferences saved) throws Exception {
		Preferences used = settings.prefs;
		settings.prefs = saved;
		if (used != saved) used.removeNode();
	}
}

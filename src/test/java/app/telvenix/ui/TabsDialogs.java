package app.telvenix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper for the bank editor tab tests: answers the modal dialogs the panels open, the way
 * a user would, so that no test blocks on them.
 */
final class TabsDialogs {

	private TabsDialogs() {
	}

	/** Waits (up to 10 s) for a showing dialog with the given title (null = any). */
	static JDialog await(String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog titled " + title);
	}

	/** The text of the message shown by the dialog's JOptionPane. */
	static String message(JDialog d) {
		JOptionPane p = find(d, JOptionPane.class);
		return p == null ? null : String.valueOf(p.getMessage());
	}

	/** Runs r on the event thread and waits for it. */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses the button labelled text in the dialog. */
	static void press(final JDialog d, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				for (AbstractButton b : findAll(d, AbstractButton.class)) {
					if (text.equals(b.getText())) {
						b.doClick();
						return;
					}
				}
				throw new AssertionError("no button " + text + " in " + d.getTitle());
			}
		});
	}

	/** Waits for the dialog with the title and presses its button labelled text; returns its message. */
	static String answer(String title, String text) throws Exception {
		JDialog d = await(title);
		String msg = message(d);
		press(d, text);
		return msg;
	}

	/** Runs r later on the event thread (where it may open modal dialogs) and returns a flag set when r has ended. */
	static boolean[] startOnEdt(final Runnable r) {
		final boolean[] done = new boolean[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		return done;
	}

	/** Waits (up to 10 s) for a flag from startOnEdt. */
	static void awaitDone(boolean[] done) throws Exception {
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
		if (!done[0]) {
			throw new AssertionError("action did not end");
		}
	}

	static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		collect(c, type, l);
		return l;
	}

	private static <T> void collect(Container c, Class<T> type, List<T> l) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				l.add(type.cast(child));
			}
			if (child instanceof Container) {
				collect((Container) child, type, l);
			}
		}
	}
}

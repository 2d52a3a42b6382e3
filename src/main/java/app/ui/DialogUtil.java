package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Static helpers for the modal dialogs the panels open.
 */
public class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * Modal OK/Cancel dialog around content, placed over parent (or owner when parent is null).
	 * Returns true when the user pressed OK.
	 */
	public static boolean showDialog(Component parent, JComponent content, String title, Component owner) {
		return showDialog(parent, content, title, null, owner);
	}

	/** The same with an HTML message above the content (null = none). */
	public static boolean showDialog(Component parent, JComponent content, String title, String message,
			Component owner) {
		JOptionPane pane = new JOptionPane(wrap(content, message), JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		Object answer = show(pane, parent != null ? parent : owner, title);
		return answer instanceof Integer && ((Integer) answer).intValue() == JOptionPane.OK_OPTION;
	}

	/** Shows a result (content) below a label (null = none); display only, returns when closed. */
	public static void showOutputDialog(Component parent, JComponent content, String title, String label,
			Component owner) {
		JOptionPane pane = new JOptionPane(wrap(content, label), JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION);
		show(pane, parent != null ? parent : owner, title);
	}

	/** Shows pane in a modal, resizable dialog over where and returns the chosen value. */
	private static Object show(JOptionPane pane, Component where, String title) {
		JDialog dialog = pane.createDialog(where, title);
		dialog.setResizable(true);
		dialog.setVisible(true);
		dialog.dispose();
		return pane.getValue();
	}

	/** The window that holds c (or c itself when it is a window); null when none. */
	public static Window getWindow(Component c) {
		if (c == null) {
			return null;
		}
		if (c instanceof Window) {
			return (Window) c;
		}
		return SwingUtilities.getWindowAncestor(c);
	}

	static JComponent wrap(JComponent content, String message) {
		if (message == null) {
			return content;
		}
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		String text = message.regionMatches(true, 0, "<html>", 0, 6) ? message : "<html>" + message + "</html>";
		panel.add(new JLabel(text), BorderLayout.NORTH);
		if (content != null) {
			panel.add(content, BorderLayout.CENTER);
		}
		return panel;
	}
}

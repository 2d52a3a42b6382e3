package app.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds an editor above the buttons Previous, Next, OK and Cancel, which send the action commands
 * "NPOC_PREVIOUS", "NPOC_NEXT", "NPOC_OK" and "NPOC_CANCEL" to the listener.
 */
public class NavigationPanel extends JPanel {

	public static final String OK = "NPOC_OK";
	public static final String CANCEL = "NPOC_CANCEL";
	public static final String NEXT = "NPOC_NEXT";
	public static final String PREVIOUS = "NPOC_PREVIOUS";

	private JComponent content;

	public NavigationPanel(ActionListener listener) {
		super(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button("<< Previous", 'P', PREVIOUS, listener));
		buttons.add(button("Next >>", 'N', NEXT, listener));
		buttons.add(button("OK", 'O', OK, listener));
		buttons.add(button("Cancel", 'C', CANCEL, listener));
		add(buttons, BorderLayout.SOUTH);
	}

	private static JButton button(String label, char mnemonic, String command, ActionListener listener) {
		JButton b = ComponentFactory.createButton(label);
		b.setMnemonic(mnemonic);
		b.setActionCommand(command);
		b.addActionListener(listener);
		return b;
	}

	/** Puts editor above the buttons in place of the one shown before. */
	public void setContent(JComponent editor) {
		if (content != null) {
			remove(content);
		}
		content = editor;
		if (editor != null) {
			add(editor, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}

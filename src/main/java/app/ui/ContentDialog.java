package app.ui;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Dialog owned by a frame that shows one content panel (the bank editors).
 */
public class ContentDialog extends JDialog {

	public ContentDialog(JFrame owner) {
		this(owner, null, false);
	}

	public ContentDialog(JFrame owner, String title, boolean modal) {
		super(owner, title, modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}
}

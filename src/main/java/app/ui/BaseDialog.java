package app.ui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Non-modal dialog owned by a frame (preview and help windows); closing only hides it.
 */
public class BaseDialog extends JDialog {

	public BaseDialog(JFrame owner) {
		super(owner);
	}
}

package app.ui;

import java.awt.event.ActionListener;

import javax.swing.JInternalFrame;

/**
 * A document window inside a MainFrame's desktop. It receives the keyed menu commands while it
 * is active (actionPerformed, the command being the menu key). Closing it is left to the
 * controller, which asks whether to save first.
 */
public abstract class ChildFrame extends JInternalFrame implements ActionListener {

	public ChildFrame() {
		super("", true, true, true, true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/** Saves the window's document. */
	public abstract void save() throws Exception;

	/** True when the window's document has changes that are not saved. */
	public abstract boolean isModified();
}

package app.ui;

import java.awt.Window;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.model.QuestionBank;

/**
 * Base of the bank editor panels: observes the model, keeps the controller handed to it by
 * refresh, and sends the panel's edit actions to that controller.
 */
public abstract class BasePanel extends JPanel implements Observer {

	/** The bank the panel edits (QuestionEditorPanel assigns it; other panels declare their own). */
	protected QuestionBank bank;

	/** The controller that runs this panel's edit actions; set by refresh. */
	protected CommandHandler handler;

	public BasePanel() {
	}

	/** Hands the controller to the panel. */
	public void refresh(CommandHandler handler) {
		this.handler = handler;
	}

	/** Sends action to the controller given to refresh; nothing happens before refresh. */
	public void onQuestionSelected(EditAction action) {
		if (handler != null) {
			handler.handleCommand(action);
		}
	}

	/** Copies the panel's pending edits into the model; panels with edits override it. */
	public void writeEdits() {
	}

	/** The window that holds the panel, or null while it is in none. */
	public Window getParentWindow() {
		return SwingUtilities.getWindowAncestor(this);
	}
}

package app.ui;

import javax.swing.JComponent;

/**
 * An edit request sent by a panel to its CommandHandler.
 */
public class EditAction {

	public enum ActionType {
		SAVE, SAVEAS, SAVEBAKUP, NEW, EDIT, DELETE
	}

	public ActionType command;
	public NodeType nodeType;
	/** The sender; a QuestionNavigator here gets navigated editing. */
	public JComponent component;
	/** A Question or an ArrayList of them (or the other node's object). */
	public Object item;

	/** The 4th and 5th arguments are null at every call and not kept. */
	public EditAction(ActionType command, NodeType nodeType, JComponent component, Object unused1, Object unused2,
			Object item) {
		this.command = command;
		this.nodeType = nodeType;
		this.component = component;
		this.item = item;
	}
}

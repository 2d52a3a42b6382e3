package app.ui;

/**
 * Runs the edit actions the panels send (implemented by the bank controller).
 */
public interface CommandHandler {

	AuthorCollection wrapperFor(NodeType type, Object data);

	void handleCommand(EditAction action);
}

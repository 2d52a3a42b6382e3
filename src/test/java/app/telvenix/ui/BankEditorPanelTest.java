package app.telvenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.ui.AuthorCollection;
import app.ui.CommandHandler;
import app.ui.EditAction;
import app.ui.NodeType;

/** The bank editor: its eight tabs on one bank, and the controller handed to them. */
public class BankEditorPanelTest extends BankTestBase {

	@Test
	public void showsTheEightTabsAndHandsTheControllerToThem() throws Exception {
		BankEditorPanel editor = new BankEditorPanel(bank);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < editor.tabbedPane.getTabCount(); i++) {
			titles.add(editor.tabbedPane.getTitleAt(i));
		}
		assertEquals(List.of("Bank Info", "Question Search", "Images", "URLs", "Sections", "Authors",
				"Toughness Levels", "Errors"), titles);

		CommandHandler handler = new CommandHandler() {
			public AuthorCollection wrapperFor(NodeType type, Object data) {
				return bank.getWrapper(data);
			}

			public void handleCommand(EditAction action) {
			}
		};
		editor.refresh(handler);
		// the search results table sends its Edit/Delete actions to the same controller
		assertSame(handler, editor.questionSearchTab.questionTableModel.getCommandHandler());
	}
}

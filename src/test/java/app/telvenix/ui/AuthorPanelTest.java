/*
 * Drives AuthorPanel over the bank that BankTestBase provides, editing through the author table
 * and info pane, then checks the Author objects and the bank reopened from disk. Rows are sorted
 * by name, and the administrator's name is shown after "* ".
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Set;

import javax.swing.JEditorPane;

import org.junit.Test;

import app.model.Author;

/** The Authors tab: other information, rename (admin marker), remove. */
public class AuthorPanelTest extends BankTestBase {

	Author addAuthor(String name) {
		Author a = bank.createNewAuthor(name, "secret");
		bank.addNewAuthor(a);
		return a;
	}

	@Test
	public void infoRenameAndRemoveSurviveSaveAndReopen() throws Exception {
		Author root = addAuthor("root"); // the first author is the administrator
		Author bob = addAuthor("bob");
		Author zed = addAuthor("zed");
		bank.loggedinuser = root;
		AuthorPanel panel = new AuthorPanel(bank);
		// Sorted by name, the second author comes first, so the administrator sits in row 1.
		assertEquals("* root", panel.authorTable.getValueAt(1, 1));

		// other information typed for bob is saved when the selection moves on
		panel.authorTable.setRowSelectionInterval(0, 0);
		// Info typed into the pane is stored on the selected author only when the selection
		// changes.
		find(panel.infoPane, JEditorPane.class).setText("QA lead");
		panel.authorTable.setRowSelectionInterval(1, 1);
		assertEquals("QA lead", bob.getOtherinfo());

		// a typed administrator marker is not kept in the name
		panel.authorTable.setValueAt("* Robert", 0, 1);
		assertEquals("Robert", bob.getName());

		// Row 2 holds the third author.
		panel.authorTable.setRowSelectionInterval(2, 2);
		Set selected = panel.getSelectedAuthors();
		assertTrue(selected.size() == 1 && selected.contains(zed));
		assertTrue(bank.removeAuthor(zed));
		assertEquals(2, panel.authorTable.getRowCount());

		HashMap authors = (HashMap) reopen().getAuthors().getItem();
		assertEquals(2, authors.size());
		Author again = (Author) authors.get(bob.getId());
		assertEquals("Robert", again.getName());
		assertEquals("QA lead", again.getOtherinfo());
	}

	@Test
	public void renameThatMovesARowKeepsInfoWithItsAuthor() throws Exception {
		Author root = addAuthor("root");
		root.setOtherinfo("boss");
		Author amy = addAuthor("amy");
		bank.loggedinuser = root;
		AuthorPanel panel = new AuthorPanel(bank);
		panel.authorTable.setRowSelectionInterval(1, 1);
		// Row 1 is the administrator; the new name sorts first, so its row moves to 0.
		panel.authorTable.setValueAt("aaron", 1, 1);
		assertEquals("* aaron", panel.authorTable.getValueAt(0, 1));
		panel.authorTable.setRowSelectionInterval(1, 1);
		// The info pane follows the moved author, so the other author's info stays empty.
		panel.authorTable.setRowSelectionInterval(0, 0);
		assertNull(amy.getOtherinfo());
		assertEquals("boss", root.getOtherinfo());
	}
}

/*
 * Drives the URL editor table and its value pane. Values are saved into the Url when the row
 * selection changes, names are edited through column 1, and rows follow removals made in the bank.
 * The results are checked after reopen().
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

import app.model.Url;

/** The URLs tab: add, rename, edit the value, remove. */
public class UrlEditorPanelTest extends BankTestBase {

	Url addUrl(String name) {
		Url u = bank.createNewURL(name);
		bank.addNewURL(u);
		return u;
	}

	@Test
	public void valueRenameAndRemoveSurviveSaveAndReopen() throws Exception {
		Url docs = addUrl("docs");
		Url home = addUrl("home");
		Url old = addUrl("old");
		UrlEditorPanel panel = new UrlEditorPanel(bank);
		assertEquals(3, panel.table.getRowCount());

		// a value typed for docs is saved when the selection moves on
		panel.table.setRowSelectionInterval(0, 0);
		find(panel.editPanel, JEditorPane.class).setText("http://127.0.0.1/docs");
		// Moving to row 1 saves the value typed for docs.
		panel.table.setRowSelectionInterval(1, 1);
		assertEquals("http://127.0.0.1/docs", docs.getUrl());

		// Rows are in name order, so row 1 is home; after the rename the order is docs, help, old.
		panel.table.setValueAt("help", 1, 1);
		assertEquals("help", home.getName());

		panel.table.setRowSelectionInterval(2, 2);
		Set selected = panel.getSelectedUrls();
		assertEquals(1, selected.size());
		assertTrue(selected.contains(old));
		// Removed through the bank directly; the table drops to two rows without a refresh call.
		bank.removeURL(old);
		assertEquals(2, panel.table.getRowCount());
		assertTrue(bank.isChanged());

		HashMap urls = (HashMap) reopen().getUrls().getItem();
		assertEquals(2, urls.size());
		assertEquals("http://127.0.0.1/docs", ((Url) urls.get(docs.getId())).getUrl());
		assertEquals("help", ((Url) urls.get(home.getId())).getName());
	}

	@Test
	public void renameThatMovesARowKeepsValueWithItsUrl() throws Exception {
		Url a = addUrl("a");
		a.setUrl("http://127.0.0.1/a");
		Url b = addUrl("b");
		UrlEditorPanel panel = new UrlEditorPanel(bank);
		panel.table.setRowSelectionInterval(0, 0);
		// Renaming a to c sorts it below b, so the editor's value must stay with a rather than go
		// to b in row 0.
		panel.table.setValueAt("c", 0, 1);
		assertEquals("b", panel.table.getValueAt(0, 1));
		panel.table.setRowSelectionInterval(1, 1);
		panel.table.setRowSelectionInterval(0, 0);
		assertNull(b.getUrl());
		assertEquals("http://127.0.0.1/a", a.getUrl());
	}

	@Test
	public void valueTypedBeforeSelectingSeveralRowsIsKept() throws Exception {
		Url a = addUrl("a");
		addUrl("b");
		UrlEditorPanel panel = new UrlEditorPanel(bank);
		// Cleared so the assertion below shows that saving through a multi-row selection marks the
		// bank changed.
		bank.setChanged(false);
		panel.table.setRowSelectionInterval(0, 0);
		find(panel.editPanel, JEditorPane.class).setText("http://127.0.0.1/a");
		panel.table.setRowSelectionInterval(0, 1);
		assertEquals("http://127.0.0.1/a", a.getUrl());
		assertTrue(bank.isChanged()); // closing the bank offers to save the value
	}
}

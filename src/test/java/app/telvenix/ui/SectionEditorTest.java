/*
 * Tests the section editor: a table of sections sorted by name beside an objectives panel.
 * Objectives typed for the selected section are saved to it when the selection moves, without a
 * prompt. Renames are done through the Name cell, and removal through the bank with the table
 * following. The first test also reopens the bank to check that objectives, the HTML flag, names
 * and ids were saved.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.button;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.JEditorPane;

import org.junit.Test;

import app.model.QuestionBank;
import app.model.Section;

/** The Sections tab: add, rename, edit exam objectives (text or HTML), remove. */
public class SectionEditorTest extends BankTestBase {

	Section addSection(String name) {
		Section s = bank.createNewSection(name);
		bank.addNewSection(s);
		return s;
	}

	@Test
	public void objectivesAsHtmlRenameAndRemoveSurviveSaveAndReopen() throws Exception {
		Section alpha = addSection("Alpha");
		Section beta = addSection("Beta");
		Section gone = addSection("Zeta");
		SectionEditor editor = new SectionEditor(bank);
		assertEquals(3, editor.sectionTable.getRowCount());

		// type objectives for Alpha as HTML, then move to Beta: new objectives are saved silently
		editor.sectionTable.setRowSelectionInterval(0, 0);
		// The text goes into the panel's editor pane and the HTML button marks it as HTML; moving
		// to row 1 saves both to Alpha.
		find(editor.objectivesPanel, JEditorPane.class).setText("<b>Know loops</b>");
		button(editor.objectivesPanel, "HTML").doClick();
		editor.sectionTable.setRowSelectionInterval(1, 1);
		assertEquals("<b>Know loops</b>", alpha.getExamobjectives());
		assertTrue(alpha.isHtml());

		// rename Beta through its Name cell (the name keeps its place in the sort)
		editor.sectionTable.setValueAt("Gamma", 1, 1);
		// Gamma sorts between Alpha and Zeta, so the renamed row stays at index 1.
		assertEquals("Gamma", editor.sectionTable.getValueAt(1, 1));

		// Remove: the selected rows are the sections removed
		editor.sectionTable.setRowSelectionInterval(2, 2);
		// The selected rows come back as the Section objects themselves, checked by identity.
		ArrayList selected = editor.getSelectedSections();
		assertEquals(1, selected.size());
		assertTrue(selected.get(0) == gone);
		// Removal goes through the bank directly; the table drops to two rows and the bank is
		// marked changed.
		bank.removeSection(gone);
		assertEquals(2, editor.sectionTable.getRowCount());
		assertTrue(bank.isChanged());

		QuestionBank again = reopen();
		SectionEditor reopened = new SectionEditor(again);
		assertEquals(2, reopened.sectionTable.getRowCount());
		reopened.sectionTable.setRowSelectionInterval(0, 0);
		assertEquals("Alpha", reopened.sectionTable.getValueAt(0, 1));
		assertEquals("<b>Know loops</b>", reopened.objectivesPanel.getContent());
		assertTrue(reopened.objectivesPanel.isHtml());
		assertEquals("Gamma", reopened.sectionTable.getValueAt(1, 1));
		// Column 0 shows the id as text; Gamma keeps Beta's id, so a rename does not create a new
		// section.
		assertEquals("" + beta.getId(), reopened.sectionTable.getValueAt(1, 0));
	}

	@Test
	public void renameThatMovesARowKeepsObjectivesWithTheirSection() throws Exception {
		Section a = addSection("A");
		a.setExamobjectives("first");
		Section b = addSection("B");
		SectionEditor editor = new SectionEditor(bank);
		editor.sectionTable.setRowSelectionInterval(0, 0);
		// Renaming A to C sorts it after B, so row 0 becomes B; selecting B and then C must
		// neither copy "first" onto B nor clear A.
		editor.sectionTable.setValueAt("C", 0, 1);
		assertEquals("B", editor.sectionTable.getValueAt(0, 1));
		editor.sectionTable.setRowSelectionInterval(0, 0);
		editor.sectionTable.setRowSelectionInterval(1, 1);
		assertNull(b.getExamobjectives());
		assertEquals("first", a.getExamobjectives());
		assertFalse(a.isHtml());
	}

	@Test
	public void objectivesTypedBeforeSelectingSeveralRowsAreKept() throws Exception {
		Section a = addSection("A");
		Section b = addSection("B");
		b.setExamobjectives("second");
		SectionEditor editor = new SectionEditor(bank);
		editor.sectionTable.setRowSelectionInterval(0, 0);
		find(editor.objectivesPanel, JEditorPane.class).setText("Know loops");
		// Selecting two rows still saves the text typed for A before the panel changes.
		editor.sectionTable.setRowSelectionInterval(0, 1);
		assertEquals("Know loops", a.getExamobjectives());
		// picking one row again compares nothing with the empty panel, so B is not offered for saving
		onEdt(() -> {
			editor.sectionTable.setRowSelectionInterval(1, 1);
			editor.sectionTable.setRowSelectionInterval(0, 1);
			editor.sectionTable.setRowSelectionInterval(0, 0);
		});
		assertEquals("second", b.getExamobjectives());
		assertEquals("Know loops", editor.objectivesPanel.getContent());
	}
}

/*
 * Drives the study-reference editor and the expansion-point chooser through their Swing tables and
 * editor panes. It then checks the model objects and, after reopen(), the saved bank. References
 * are added with addRef before a panel is built, so its table lists them. Rows come out in name
 * order, which is why row numbers shift after a rename. A click that opens a modal confirmation is
 * queued with later(), answered from the test thread and awaited with finish.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.waitForDialog;
import static app.ui.EditorGuiDriver.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.Future;

import javax.swing.JEditorPane;
import javax.swing.JTable;

import org.junit.Test;

import app.model.QuestionBank;
import app.model.StudyReference;

/** Study references (StudyReferencePanel) and their expansion points (ReferenceEditPanel, ExpansionPointsPanel). */
public class StudyReferencePanelTest extends BankTestBase {

	/**
	 * Null data stays null; other text is stored as bytes in the platform charset, which new
	 * String(getData()) in the assertions reads back the same way.
	 */
	StudyReference addRef(String name, String type, String data) {
		StudyReference r = bank.createNewStudyReference(name);
		r.setType(type);
		r.setData(data == null ? null : data.getBytes());
		bank.addNewStudyReference(r);
		return r;
	}

	/**
	 * Scans every reference in the bank's map and returns the one with the id, or null, so a
	 * reference can be found after a rename or shown to be gone.
	 */
	static StudyReference byId(QuestionBank b, int id) {
		for (Object o : ((HashMap) b.getStudyrefs().getItem()).values()) {
			if (((StudyReference) o).getId() == id) {
				return (StudyReference) o;
			}
		}
		return null;
	}

	/**
	 * Matches column 1, the name column, and returns -1 when no row has the name.
	 */
	static int rowOf(JTable table, String name) {
		for (int i = 0; i < table.getRowCount(); i++) {
			if (name.equals(table.getValueAt(i, 1))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void textRenameAndRemoveSurviveSaveAndReopen() throws Exception {
		StudyReference tips = addRef("Tips", null, null);
		StudyReference notes = addRef("Notes", null, null);
		StudyReference old = addRef("Old", null, null);
		StudyReferencePanel panel = new StudyReferencePanel(bank);
		assertEquals(3, panel.table.getRowCount());

		// text typed for Tips is saved as its data when the selection moves on
		panel.table.setRowSelectionInterval(2, 2);
		// Row 2 is Tips (order Notes, Old, Tips); the trailing space checks that the stored text
		// comes back trimmed.
		find(panel.editor, JEditorPane.class).setText("Read chapter 1 ");
		// Moving the selection away is what writes the typed text into Tips.
		panel.table.setRowSelectionInterval(0, 0);
		assertEquals("Read chapter 1", new String(tips.getData()));

		panel.table.setValueAt("Guide", 0, 1);
		assertEquals("Guide", notes.getName());

		// After the rename the order is Guide, Old, Tips, so row 1 is Old.
		panel.table.setRowSelectionInterval(1, 1);
		// The click opens a modal confirmation, so it runs later on the event thread while this
		// thread answers it.
		Future<?> f = later(() -> panel.removeButton.doClick());
		yes("Remove Study Reference");
		finish(f);
		assertEquals(2, panel.table.getRowCount());
		assertNull(bank.getStudyReference("Old"));

		QuestionBank again = reopen();
		assertEquals("Read chapter 1", new String(byId(again, tips.getId()).getData()));
		assertEquals("Guide", byId(again, notes.getId()).getName());
		assertNull(byId(again, old.getId()));
	}

	@Test
	public void renameThatMovesARowKeepsTextWithItsReference() throws Exception {
		StudyReference a = addRef("A", null, "alpha");
		StudyReference b = addRef("B", null, null);
		StudyReferencePanel panel = new StudyReferencePanel(bank);
		panel.table.setRowSelectionInterval(0, 0);
		// Renaming A to C sorts it below B, so row 0 now holds B while the editor still shows A's
		// text.
		panel.table.setValueAt("C", 0, 1);
		assertEquals("B", panel.table.getValueAt(0, 1));
		// Selecting away and back saves the editor; the text must go to A, not to B, which now
		// sits in A's old row.
		panel.table.setRowSelectionInterval(1, 1);
		panel.table.setRowSelectionInterval(0, 0);
		assertNull(b.getData());
		assertEquals("alpha", new String(a.getData()));
	}

	@Test
	public void expansionPointMadeFromSelectedTextIsListedShownAndRemoved() throws Exception {
		StudyReference guide = addRef("Guide", "html", "<html><body><p id=\"intro\">Hello</p></body></html>");
		ReferenceEditPanel explanation = new ReferenceEditPanel("Explanation", true);
		explanation.setContentWithQuestion(null, "Loops repeat code", false, true, bank, false);
		JEditorPane pane = find(explanation, JEditorPane.class);
		// Offsets 6 to 12 cover "repeat" in "Loops repeat code".
		pane.select(6, 12);
		ExpansionPointsPanel chooser = explanation.expansionChooser;

		// "Refactor out": pick the point to follow, name the new one
		Future<?> f = later(() -> explanation.extractButton.doClick());
		waitForDialog("Expansion Points");
		onEdt(() -> {
			// Picks intro, the point that comes from the p element's id in the guide's HTML.
			int row = rowOf(chooser.topicTable, "intro");
			chooser.topicTable.setRowSelectionInterval(row, row);
		});
		ok("Expansion Points");
		input("Input", "rep");
		finish(f);
		// The selection becomes a link to the guide id plus "_rep", and the guide's HTML gains a
		// span with id rep around the word.
		assertEquals("Loops <a href=\"sref:" + guide.getId() + "_rep\">rep</a> code", pane.getText());
		assertTrue(new String(guide.getData()).contains("<span id=\"rep\">repeat</span>"));

		// the chooser lists the points; one selected shows its HTML
		chooser.setStudyReference(bank);
		assertEquals(2, chooser.topicTable.getRowCount());
		int row = rowOf(chooser.topicTable, "rep");
		assertEquals("" + guide.getId(), chooser.topicTable.getValueAt(row, 0));
		chooser.topicTable.setRowSelectionInterval(row, row);
		assertTrue(chooser.detailPane.getText().contains("repeat"));
		assertEquals(guide.getId() + "_rep", chooser.selectedKey());

		f = later(() -> chooser.removeButton.doClick());
		yes("Remove Topic");
		finish(f);
		assertEquals(1, chooser.topicTable.getRowCount());
		assertEquals("intro", chooser.topicTable.getValueAt(0, 1));

		QuestionBank again = reopen();
		HashMap points = again.getExpansionCache();
		assertEquals(1, points.size());
		assertFalse(new String(byId(again, guide.getId()).getData()).contains("rep"));
	}

	@Test
	public void textTypedBeforeSelectingSeveralRowsIsKept() throws Exception {
		StudyReference a = addRef("A", null, null);
		StudyReference b = addRef("B", null, "beta");
		StudyReferencePanel panel = new StudyReferencePanel(bank);
		panel.table.setRowSelectionInterval(0, 0);
		find(panel.editor, JEditorPane.class).setText("Read chapter 2");
		panel.table.setRowSelectionInterval(0, 1);
		assertEquals("Read chapter 2", new String(a.getData()));
		// picking one row again compares nothing with the empty editor, so B is not offered for saving
		onEdt(() -> {
			panel.table.setRowSelectionInterval(1, 1);
			panel.table.setRowSelectionInterval(0, 1);
			panel.table.setRowSelectionInterval(0, 0);
		});
		assertEquals("beta", new String(b.getData()));
	}
}

/*
 * Drives the toughness-level editor table: adding through an input dialog, renaming through the
 * Name cell, and removing with a confirmation, after which the removed level's questions take
 * another level. The result is checked again after reopen().
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.Future;

import org.junit.Test;

import app.model.Question;
import app.model.QuestionBank;
import app.model.ToughnessLevel;

/** The Toughness Levels tab: add, rename, remove with a replacement level for its questions. */
public class ToughnessLevelEditorTest extends BankTestBase {

	/**
	 * Registers the level with the bank before the editor is built, so its table lists it.
	 */
	ToughnessLevel addLevel(String name) {
		ToughnessLevel t = bank.createNewToughnessLevel(name);
		bank.addNewToughnessLevel(t);
		return t;
	}

	Question addQuestion(ToughnessLevel t) {
		Question q = bank.createNewQuestion();
		q.setToughness(t.getId());
		bank.addNewQuestion(q);
		return q;
	}

	@Test
	public void addRenameAndRemoveWithReplacementSurviveSaveAndReopen() throws Exception {
		ToughnessLevel easy = addLevel("Easy");
		ToughnessLevel hard = addLevel("Hard");
		ToughnessLevel medium = addLevel("Medium");
		Question qMedium = addQuestion(medium);
		Question qEasy = addQuestion(easy);
		ToughnessLevelEditor editor = new ToughnessLevelEditor(bank);

		// The add button asks for a name in a modal input dialog, so it is clicked later and
		// answered here.
		Future<?> f = later(() -> editor.addButton.doClick());
		input("Input", "Expert");
		finish(f);
		assertEquals(4, editor.levelTable.getRowCount());
		// Rows are in name order: Easy, Expert, Hard, Medium, so Expert is row 1.
		assertEquals("Expert", editor.levelTable.getValueAt(1, 1));

		// rename Hard through its Name cell
		editor.levelTable.setValueAt("Tough", 2, 1);
		assertEquals("Tough", hard.getName());

		// removing Medium gives its questions the first level by name (Easy)
		editor.levelTable.setRowSelectionInterval(2, 2);
		// After the rename the order is Easy, Expert, Medium, Tough, so row 2 is the Medium object
		// itself.
		assertTrue(editor.getSelectedLevel() == medium);
		f = later(() -> editor.removeButton.doClick());
		yes("Remove Section");
		finish(f);
		assertEquals(easy.getId(), qMedium.getToughness());

		// removing the first level by name (Easy) gives its questions the last one (Tough)
		editor.levelTable.setRowSelectionInterval(0, 0);
		// Row 0 is Easy; its question and qMedium, which Easy had taken over, both move to Tough.
		f = later(() -> editor.removeButton.doClick());
		yes("Remove Section");
		finish(f);
		assertEquals(hard.getId(), qEasy.getToughness());
		assertEquals(hard.getId(), qMedium.getToughness());
		assertTrue(bank.isChanged());

		QuestionBank again = reopen();
		HashMap levels = (HashMap) again.getToughnessLevels().getItem();
		// Only Expert and Tough are left.
		assertEquals(2, levels.size());
		assertEquals("Tough", ((ToughnessLevel) levels.get(hard.getId())).getName());
		assertNull(levels.get(medium.getId()));
		HashMap questions = (HashMap) again.getQuestions().getItem();
		assertEquals(hard.getId(), ((Question) questions.get(qMedium.getQid())).getToughness());
		assertEquals(hard.getId(), ((Question) questions.get(qEasy.getQid())).getToughness());
	}
}

/*
 * Tests the question search panel against three questions in two sections and two toughness
 * levels. search() presses Find, waits for it to finish, and returns the result qids as a sorted
 * set, so comparisons ignore order. The tests vary the text fields, the case and regex boxes, the
 * toughness combo, the section dialog and search-all. They also replace text through a chain of
 * dialogs and then reopen the bank to check what was saved. Edit and delete are forwarded to a
 * CommandHandler that also plays the controller for deletion.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import app.model.BankMetaData;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.Section;
import app.model.ToughnessLevel;
import app.ui.AuthorCollection;
import app.ui.CommandHandler;
import app.ui.EditAction;
import app.ui.NodeType;
import app.util.AppGlobals;

/** The Question Search tab: search by field, section, toughness and options; replace; edit and delete. */
public class SearchReplacePanelTest extends BankTestBase {

	/**
	 * q1 is in S1 at Easy with two options; q2 is in S2 at Hard with no explanation or options; q3
	 * is in S1 at Hard.
	 */
	Question q1, q2, q3;
	ToughnessLevel hard;
	SearchReplacePanel panel;

	@Before
	public void setUp() throws Exception {
		Section s1 = bank.createNewSection("S1");
		bank.addNewSection(s1);
		Section s2 = bank.createNewSection("S2");
		bank.addNewSection(s2);
		ToughnessLevel easy = bank.createNewToughnessLevel("Easy");
		bank.addNewToughnessLevel(easy);
		hard = bank.createNewToughnessLevel("Hard");
		bank.addNewToughnessLevel(hard);
		q1 = question("The quick brown fox", "Foxes are quick", s1, easy, "quick one", "slow one");
		q2 = question("A lazy dog", null, s2, hard);
		q3 = question("QUICK thinking", "think", s1, hard);
		panel = new SearchReplacePanel(bank);
	}

	Question question(String ps, String expl, Section s, ToughnessLevel t, String... options) {
		Question q = bank.createNewQuestion();
		q.setProblemstatement(ps);
		q.setExplanation(expl);
		q.setToughness(t.getId());
		MultipleChoicePart part = new MultipleChoicePart();
		List<Option> l = new ArrayList<Option>();
		for (String o : options) {
			Option op = new Option();
			op.setStatement(o);
			l.add(op);
		}
		part.setOptions(l);
		q.setSpecificPart(part);
		bank.addNewQuestion(q);
		bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(s)));
		return q;
	}

	/** Presses Find and returns the qids of the results shown in the table. */
	TreeSet<String> search() throws Exception {
		// The click runs through later and finish waits for it, so questionSet holds the new
		// results before it is read.
		finish(later(() -> panel.findButton.doClick()));
		List<?> results = (List<?>) panel.questionSet.getItem();
		// The table must show exactly the rows of the result list.
		assertEquals(results.size(), panel.questionTableModel.getRowCount());
		TreeSet<String> qids = new TreeSet<String>();
		for (Object q : results) {
			qids.add(((Question) q).getQid());
		}
		return qids;
	}

	TreeSet<String> qids(Question... qs) {
		TreeSet<String> s = new TreeSet<String>();
		for (Question q : qs) {
			s.add(q.getQid());
		}
		return s;
	}

	@Test
	public void findFiltersByFieldsOptionsToughnessAndSection() throws Exception {
		// Matching is case-insensitive by default, so "quick" finds q1's "quick" and q3's "QUICK"
		// in the problem statement.
		panel.textField.setText("quick");
		assertEquals(qids(q1, q3), search());
		panel.caseSensitiveBox.setSelected(true);
		assertEquals(qids(q1), search());
		panel.regexBox.setSelected(true);
		// Anchored at the start, "Q", anything, "K" and a space match q3's "QUICK thinking" only.
		panel.textField.setText("^Q.*K ");
		assertEquals(qids(q3), search());
		panel.regexBox.setSelected(false);
		panel.caseSensitiveBox.setSelected(false);

		// q2 has no explanation: it is simply not a match
		panel.textField.setText("");
		// q1's "Foxes are quick" matches "QUICK" regardless of case; q3's "think" does not.
		panel.explanationField.setText("QUICK");
		assertEquals(qids(q1), search());
		panel.explanationField.setText("");
		panel.optionTextField.setText("slow");
		assertEquals(qids(q1), search());
		panel.optionTextField.setText("");
		// The qid field finds just the question with that id.
		panel.qidField.setText(q2.getQid());
		assertEquals(qids(q2), search());
		panel.qidField.setText("");

		// Choosing Hard keeps q2 and q3 whatever the text fields say, as they are empty.
		panel.toughnessCombo.setSelectedItem(hard);
		assertEquals(qids(q2, q3), search());
		// Column 1 of the section table holds the name; selecting S1 there and confirming the
		// "Sections" dialog restricts results to S1, which with Hard leaves only q3.
		final JTable sections = panel.sectionList.sectionSelector.sectionTable;
		onEdt(() -> {
			for (int r = 0; r < sections.getRowCount(); r++) {
				if ("S1".equals(String.valueOf(sections.getValueAt(r, 1)))) {
					sections.setRowSelectionInterval(r, r);
				}
			}
		});
		Future<?> f = later(() -> panel.sectionList.doClick());
		ok("Sections");
		finish(f);
		assertTrue(panel.sectionList.getText().contains("S1"));
		assertEquals(qids(q3), search());

		// Index 0 drops the toughness filter, since Easy q1 is found again; the S1 section filter
		// still holds.
		panel.toughnessCombo.setSelectedIndex(0);
		panel.searchAllBox.setSelected(true);
		panel.allAttributesField.setText("quick");
		assertEquals(qids(q1, q3), search());
		// q1's temporary tag data is expected to name OPTION, as its option "quick one" matches
		// the search-all text.
		assertTrue(String.valueOf(q1.getTemporaryTagData()).contains("OPTION"));
	}

	@Test
	public void findSkipsMissingStatementsAndMatchesOptionsByRegexAndCase() throws Exception {
		Section s3 = bank.createNewSection("S3");
		bank.addNewSection(s3);
		// q4 has a null statement and explanation, and the next question has no option list;
		// searching must pass over both without failing.
		Question q4 = question(null, null, s3, hard, "Slow ONE");
		question(null, null, s3, hard).setSpecificPart(new MultipleChoicePart()); // no option list
		panel.textField.setText("quick");
		assertEquals(qids(q1, q3), search());
		panel.textField.setText("");
		panel.optionTextField.setText("slow one");
		// "slow one" matches q1's "slow one" and q4's "Slow ONE" ignoring case; case-sensitive
		// keeps q1; the anchored regex needs a capital S, so only q4 remains.
		assertEquals(qids(q1, q4), search());
		panel.caseSensitiveBox.setSelected(true);
		assertEquals(qids(q1), search());
		panel.regexBox.setSelected(true);
		panel.optionTextField.setText("^S\\w+ ONE$");
		assertEquals(qids(q4), search());
	}

	@Test
	public void resultIdsLoseOnlyThePrefixAndItsDot() throws Exception {
		BankMetaData meta = (BankMetaData) bank.getBankMetaData().getItem();
		// notifyObservers makes the panel redraw with the changed prefix; with an empty prefix the
		// full qid is shown.
		meta.setQidPrefix("");
		bank.getBankMetaData().notifyObservers();
		panel.qidField.setText(q1.getQid());
		assertEquals(qids(q1), search());
		assertEquals(q1.getQid(), String.valueOf(panel.questionTableModel.getValueAt(0, 1)));
		// The prefix is now the whole qid, with no dot after it, so the shown id is expected to
		// stay unchanged.
		meta.setQidPrefix(q1.getQid());
		bank.getBankMetaData().notifyObservers();
		assertEquals(q1.getQid(), String.valueOf(panel.questionTableModel.getValueAt(0, 1)));
	}

	@Test
	public void searchAllIsRememberedWithoutProgramSettings() throws Exception {
		AppGlobals.settings = null; // as the panel's own main starts it
		// The search-all choice is stored under "searchall" in the user preferences of AppGlobals'
		// package and removed in finally so later runs start unset.
		Preferences node = Preferences.userNodeForPackage(AppGlobals.class);
		try {
			panel = new SearchReplacePanel(bank);
			panel.searchAllBox.setSelected(true);
			panel.allAttributesField.setText("lazy");
			assertEquals(qids(q2), search());
			// A second panel on the same bank reads the stored choice back as selected.
			assertTrue(new SearchReplacePanel(bank).searchAllBox.isSelected());
		} finally {
			node.remove("searchall");
		}
	}

	@Test
	public void replaceChangesOnlyTheSearchedFieldAndSurvivesSaveAndReopen() throws Exception {
		panel.textField.setText("quick");
		assertEquals(qids(q1, q3), search());

		// Replace opens a dialog for the new text, then "Replacement Details" listing the two
		// matches, then "ETS Alert" and a second "Replacement Details", each confirmed in turn.
		Future<?> f = later(() -> panel.replaceButton.doClick());
		input("Input", "slow");
		assertEquals(2, find(waitForDialog("Replacement Details"), JTable.class).getRowCount());
		ok("Replacement Details");
		ok("ETS Alert");
		ok("Replacement Details");
		finish(f);

		HashMap<?, ?> reopened = (HashMap<?, ?>) reopen().getQuestions().getItem();
		Question r1 = (Question) reopened.get(q1.getQid());
		// Only the problem statement was searched, so the explanation and option of q1 keep
		// "quick", while q3's "QUICK" is replaced regardless of case.
		assertEquals("The slow brown fox", r1.getProblemstatement());
		assertEquals("slow thinking", ((Question) reopened.get(q3.getQid())).getProblemstatement());
		assertEquals("Foxes are quick", r1.getExplanation());
		assertEquals("quick one", ((MultipleChoicePart) r1.getSpecificPart()).getOptions().get(0).getStatement());
	}

	@Test
	public void plainReplaceInsertsDollarAndBackslashAsTyped() throws Exception {
		panel.textField.setText("brown");
		assertEquals(qids(q1), search());
		Future<?> f = later(() -> panel.replaceButton.doClick());
		// In Java source this is the text $1\d; with regex off, $ and \ must be inserted
		// literally, where Matcher.replaceAll would treat $1 as a group reference.
		input("Input", "$1\\d");
		ok("Replacement Details");
		ok("ETS Alert");
		ok("Replacement Details");
		finish(f);
		assertEquals("The quick $1\\d fox", q1.getProblemstatement());
	}

	@Test
	public void editAndDeleteSendEditActionsToTheCommandHandler() throws Exception {
		// A blocking queue lets the test wait up to 10 seconds for each action, whichever thread
		// sends it.
		final BlockingQueue<EditAction> sent = new LinkedBlockingQueue<EditAction>();
		panel.refresh(new CommandHandler() {
			public AuthorCollection wrapperFor(NodeType type, Object data) {
				return bank.getWrapper(data);
			}

			public void handleCommand(EditAction action) {
				sent.add(action);
				// Acting as the controller, the handler removes every question in a DELETE action
				// from the bank.
				if (action.command == EditAction.ActionType.DELETE) {
					for (Object q : (List<?>) action.item) {
						bank.removeQuestion((Question) q, true);
					}
				}
			}
		});
		// With every field empty, Find returns all three questions.
		assertEquals(3, search().size());

		onEdt(() -> panel.questionTableModel.setRowSelectionInterval(0, 0));
		final Question first = (Question) panel.questionTableModel.getSelectedQuestions().get(0);
		onEdt(() -> panel.questionTableModel.editSelected());
		EditAction edit = sent.poll(10, TimeUnit.SECONDS);
		assertEquals(EditAction.ActionType.EDIT, edit.command);
		assertEquals(NodeType.QUESTION, edit.nodeType);
		assertSame(first, edit.item);
		assertSame(panel, edit.component);

		// Delete sends the selected questions as a list, with node type QUESTIONS rather than
		// QUESTION.
		onEdt(() -> panel.deleteButton.doClick());
		EditAction delete = sent.poll(10, TimeUnit.SECONDS);
		assertEquals(EditAction.ActionType.DELETE, delete.command);
		assertEquals(NodeType.QUESTIONS, delete.nodeType);
		assertEquals(Arrays.asList(first), delete.item);
		// the controller removed it: the results follow the bank
		assertEquals(2, panel.questionTableModel.getRowCount());
		// Reopening shows that the removal was saved.
		assertTrue(!reopen().doesQIDExist(first.getQid()));
	}
}

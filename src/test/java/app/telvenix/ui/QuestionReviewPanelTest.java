/*
 * Checks the review panel's table of questions with problems. Questions are built by a helper as
 * good (correct first option, long explanation, level and section) or bad (none of these). The
 * panel rebuilds its list asynchronously, so tests poll the row count before reading cells. The
 * tests cover the error texts per column, Refresh, automatic checking of newly added questions,
 * opening a listed question through a CommandHandler, next and previous navigation, and that
 * table-model events fire on the event thread. The bank comes from BankTestBase.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.button;
import static app.ui.EditorGuiDriver.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.Section;
import app.model.ToughnessLevel;
import app.ui.AuthorCollection;
import app.ui.CommandHandler;
import app.ui.EditAction;
import app.ui.NodeType;

/** The Errors tab: lists the questions with problems; Refresh; opens a listed question. */
public class QuestionReviewPanelTest extends BankTestBase {

	/**
	 * Good questions get this text so the explanation check passes; bad ones get none and show "No
	 * Explanation;".
	 */
	static final String LONG = "This explanation is long enough to be counted here.";

	Section section;
	ToughnessLevel level;
	QuestionReviewPanel panel;

	@Before
	public void setUp() throws Exception {
		// One section and one level are needed so that good questions can be given both.
		section = bank.createNewSection("S1");
		bank.addNewSection(section);
		level = bank.createNewToughnessLevel("Easy");
		bank.addNewToughnessLevel(level);
		panel = new QuestionReviewPanel(bank);
	}

	/** A question with a correct option and an explanation, in a section and a level when good. */
	Question question(boolean good, String ps, String... options) {
		Question q = bank.createNewQuestion();
		q.setProblemstatement(ps);
		MultipleChoicePart part = new MultipleChoicePart();
		List<Option> l = new ArrayList<Option>();
		for (String s : options) {
			Option o = new Option();
			o.setStatement(s);
			// Only the first option is correct, and only for a good question; a bad one has no
			// correct option and shows "No correct answer;".
			o.setCorrect(good && l.isEmpty());
			l.add(o);
		}
		part.setOptions(l);
		q.setSpecificPart(part);
		if (good) {
			q.setExplanation(LONG);
			q.setToughness(level.getId());
		}
		// The question is added to the bank before its sections are set, so the section assignment
		// below applies to a question the bank already holds.
		bank.addNewQuestion(q);
		if (good) {
			bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(section)));
		}
		return q;
	}

	void refreshAndWait(int rows) throws Exception {
		onEdt(() -> button(panel, "Refresh").doClick());
		waitForRows(rows);
	}

	void waitForRows(int rows) throws Exception {
		// The list is rebuilt off the caller's thread, so the row count is polled every 50 ms for
		// up to 10 seconds; the following assert reports the count if it never matches.
		long end = System.currentTimeMillis() + 10000;
		while (panel.table.getRowCount() != rows && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(rows, panel.table.getRowCount());
		Thread.sleep(300); // lets the rebuild finish firing its change
	}

	@Test
	public void listsTheQuestionsWithProblemsAndRefreshes() throws Exception {
		question(true, "A fine question", "one", "two");
		// "&nbsp;" triggers "PS contains HTML;", and the two "same" statements give "Duplicate OS
		// (1, 2)", with positions counted from 1.
		Question bad = question(false, "Use&nbsp;this", "same", "same");
		refreshAndWait(1);
		// Column 1 holds the qid, column 2 the errors, and column 3 further findings such as a
		// missing explanation.
		assertEquals(bad.getQid(), panel.table.getValueAt(0, 1));
		String errors = (String) panel.table.getValueAt(0, 2);
		for (String e : new String[] { "Toughness Not Specified;", "Section Not Specified;", "PS contains HTML;",
				"Duplicate OS (1, 2)", "No correct answer;" }) {
			assertTrue(errors, errors.contains(e));
		}
		assertTrue(((String) panel.table.getValueAt(0, 3)).contains("No Explanation;"));

		// Each problem is cleared in turn: plain text, a level, an explanation, a correct option,
		// distinct statements and a section; after Refresh no row remains.
		bad.setProblemstatement("Use this");
		bad.setToughness(level.getId());
		bad.setExplanation(LONG);
		((MultipleChoicePart) bad.getSpecificPart()).getOptions().get(0).setCorrect(true);
		((MultipleChoicePart) bad.getSpecificPart()).getOptions().get(1).setStatement("other");
		bank.updateSectionsForQuestion(bad, new ArrayList<Section>(Arrays.asList(section)));
		refreshAndWait(0);

		// a question added to the bank is checked without Refresh
		question(false, "New", "x", "y");
		waitForRows(1);
	}

	@Test
	public void aQuestionWithoutAnOptionListIsListed() throws Exception {
		Question q = question(true, "A fine question", "one", "two");
		// An empty MultipleChoicePart has no option list, so a question that is otherwise good is
		// listed with "No options;".
		q.setSpecificPart(new MultipleChoicePart());
		refreshAndWait(1);
		assertTrue(((String) panel.table.getValueAt(0, 2)).contains("No options;"));
	}

	@Test
	public void opensAListedQuestionThroughTheCommandHandlerAndNavigates() throws Exception {
		final List<EditAction> sent = new ArrayList<EditAction>();
		// refresh sets the handler that receives edit commands; wrapperFor hands back the bank's
		// own wrapper for the data.
		panel.refresh(new CommandHandler() {
			public AuthorCollection wrapperFor(NodeType type, Object data) {
				return bank.getWrapper(data);
			}

			public void handleCommand(EditAction action) {
				sent.add(action);
			}
		});
		Question a = question(false, "A", "x", "y");
		Question b = question(false, "B", "x", "y");
		// The row order of A and B is not fixed, so the next line picks whichever question is in
		// row 0.
		waitForRows(2);
		onEdt(() -> panel.table.setRowSelectionInterval(0, 0));
		Question first = a.getQid().equals(panel.table.getValueAt(0, 1)) ? a : b;
		onEdt(() -> panel.editSelectedQuestion());
		assertEquals(1, sent.size());
		assertEquals(EditAction.ActionType.EDIT, sent.get(0).command);
		assertEquals(NodeType.QUESTION, sent.get(0).nodeType);
		assertSame(first, sent.get(0).item);
		assertSame(panel, sent.get(0).component);

		// next and previous move through the listed rows and return the question of the new row;
		// with no selection there is no previous row and previous returns null.
		assertTrue(panel.hasNext());
		assertSame(first == a ? b : a, panel.next());
		assertSame(first, panel.previous());
		onEdt(() -> panel.table.clearSelection());
		assertFalse(panel.hasPrevious());
		assertNull(panel.previous());
	}

	@Test
	public void theTableIsUpdatedOnTheEventThread() throws Exception {
		final List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
		// The listener records whether each model change ran on the event thread; the list is
		// copy-on-write because events could come from any thread.
		panel.table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		question(false, "A", "x", "y");
		waitForRows(1);
		assertTrue(onEventThread.contains(true) && !onEventThread.contains(false));
	}
}

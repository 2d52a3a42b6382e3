/*
 * Builds QuizAttempt objects straight from questions, putting the question map in place of a bank,
 * then records answers and hand marks by qid and checks grading, status text, timing and
 * navigation. The picks helper gives choice answers in the viewer's one-row-per-option form;
 * fill-in and essay answers are plain strings. Total time is seconds per question times the number
 * of questions. Before grading the status reports progress; after gradeAttempt it reads "Passed"
 * or "Failed" with the percent and the right/total count, and gradeAttempt returns the qids judged
 * wrong.
 */
package app.quiz.attempt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.model.AnswerPart;
import app.model.EssayPart;
import app.model.FillInPart;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionPart;
import app.model.SingleChoicePart;
import app.model.TestEnvironment;
import app.ui.QuestionNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Grading of an attempt (QuizAttempt.gradeAttempt through Question.evaluate/getAnswerStatus)
 * and its navigation as a QuestionNavigator.
 */
public class QuizAttemptTest {

	/**
	 * A question with only a qid and a specific part, enough for grading.
	 */
	static Question question(String qid, QuestionPart part) {
		Question q = new Question();
		q.setQid(qid);
		q.setSpecificPart(part);
		return q;
	}

	/** A choice part whose options are correct where the flags say so. */
	static Question choice(String qid, AnswerPart part, boolean... correct) {
		// Each option's statement is "option " plus its index, so the flags line up with the
		// option indexes.
		List<Option> opts = new ArrayList<Option>();
		for (boolean c : correct) {
			Option o = new Option();
			o.setStatement("option " + opts.size());
			o.setCorrect(c);
			opts.add(o);
		}
		part.setOptions(opts);
		return question(qid, part);
	}

	static Question fillIn(String qid, String accepted) {
		Option o = new Option();
		o.setStatement(accepted);
		FillInPart part = new FillInPart();
		part.setOptions(new ArrayList<Option>(Arrays.asList(o)));
		return question(qid, part);
	}

	/** An answer as the viewer records it: one row per option, [i][0] = selected. */
	static boolean[][] picks(boolean... selected) {
		// Each row holds a single selected flag.
		boolean[][] rows = new boolean[selected.length][1];
		for (int i = 0; i < selected.length; i++) {
			rows[i][0] = selected[i];
		}
		return rows;
	}

	static QuizAttempt attempt(int secsPerQ, double passPercent, Question... qs) {
		TestEnvironment env = new TestEnvironment();
		env.setName("Practice");
		env.setSecsperq(secsPerQ);
		env.setPasspercent(passPercent);
		String[] qids = new String[qs.length];
		// Raw map matching the type of the questionMap field assigned below.
		HashMap map = new HashMap();
		for (int i = 0; i < qs.length; i++) {
			qids[i] = qs[i].getQid();
			map.put(qids[i], qs[i]);
		}
		QuizAttempt a = new QuizAttempt("a1", env, null, qids);
		// Assigned directly so grading finds the question objects without any bank.
		a.questionMap = map;
		// The clock starts full: for example 30 seconds times 3 questions gives 90.
		a.setTimeRemaining(a.getTotalTime());
		a.setStartTime(new Date());
		return a;
	}

	@Test
	public void allCorrectAnswersPass() {
		QuizAttempt a = attempt(60, 60, choice("q1", new SingleChoicePart(), false, true, false),
				choice("q2", new MultipleChoicePart(), true, false, true), fillIn("q3", "33"));
		a.getAnswers().put("q1", picks(false, true, false));
		a.getAnswers().put("q2", picks(true, false, true));
		a.getAnswers().put("q3", " 33 ");

		// An empty list means no question was judged wrong.
		assertTrue(a.gradeAttempt().isEmpty());
		assertEquals(100, a.getPercent());
		assertEquals("Passed - 100% 3/3", a.getStatus());
		assertEquals(Question.AnswerStatus.CORRECT, a.getAnswerStatus("q2"));

		a.getAnswers().put("q3", "34");
		a.getAnswers().put("q2", picks(true, false, false));
		a.gradeAttempt();
		// One of three right is 33%, below the pass mark of 60, so the attempt fails.
		assertEquals("Failed - 33% 1/3", a.getStatus());
	}

	@Test
	public void choiceIsRightOnlyWhenTheSelectionIsExactlyTheCorrectOptions() {
		QuizAttempt a = attempt(60, 50, choice("part", new MultipleChoicePart(), true, false, true),
				choice("extra", new MultipleChoicePart(), true, false, true),
				choice("wrong", new SingleChoicePart(), false, true), choice("exact", new MultipleChoicePart(), true, false, true));
		a.getAnswers().put("part", picks(true, false, false));
		a.getAnswers().put("extra", picks(true, true, true));
		a.getAnswers().put("wrong", picks(true, false));
		a.getAnswers().put("exact", picks(true, false, true));

		// Missing one correct option, adding a wrong one, or picking the wrong single option each
		// make the answer incorrect; the list follows question order. One of four is 25%, below
		// 50.
		assertEquals(Arrays.asList("part", "extra", "wrong"), a.gradeAttempt());
		assertEquals(25, a.getPercent());
		assertEquals("Failed - 25% 1/4", a.getStatus());
		assertEquals(Question.AnswerStatus.INCORRECT, a.getAnswerStatus("part"));
	}

	@Test
	public void unansweredQuestionsCountAsWrongButNotAsIncorrectAnswers() {
		QuizAttempt a = attempt(30, 50, choice("q1", new SingleChoicePart(), true, false),
				choice("q2", new MultipleChoicePart(), true, true), choice("q3", new SingleChoicePart(), true, false));
		a.getAnswers().put("q1", picks(true, false));
		// A row with nothing selected counts as not answered, as a missing entry does.
		a.getAnswers().put("q2", picks(false, false));
		assertEquals(1, a.countAnswered());
		assertEquals("Incomplete. Attempted : 1/3 Time Remaining : 90", a.getStatus());
		assertEquals(Question.AnswerStatus.NOT_ANSWERED, a.getAnswerStatus("q2"));
		assertEquals(Question.AnswerStatus.NOT_ANSWERED, a.getAnswerStatus("q3"));

		// q2 has an entry with nothing selected and is listed as wrong. q3 has no entry and is not
		// listed, but it still scores as not correct: 1 of 3 gives 33%.
		assertEquals(Arrays.asList("q2"), a.gradeAttempt());
		assertFalse(a.isCorrect("q3"));
		assertEquals("Failed - 33% 1/3", a.getStatus());
	}

	@Test
	public void handMarkedPartsAreGradedFromTheMarksGiven() {
		QuizAttempt a = attempt(60, 50, question("essay", new EssayPart()), fillIn("fill", "33"));
		a.getAnswers().put("essay", "Because the stack unwinds.");
		a.getAnswers().put("fill", "34");
		assertEquals(Question.AnswerStatus.ANSWERED, a.getAnswerStatus("essay"));
		// An essay is answered but not right until it is marked, and a wrong fill-in is not right
		// either.
		assertFalse(a.evaluateAnswer("essay"));
		assertFalse(a.evaluateAnswer("fill"));

		// Marks of {3, 5} leave the essay incorrect, {5, 5} make it correct, and a single mark of
		// 1 makes the wrong fill-in count as correct.
		a.getScores().put("essay", new Integer[] { 3, 5 });
		assertEquals(Question.AnswerStatus.INCORRECT, a.getAnswerStatus("essay"));
		a.getScores().put("essay", new Integer[] { 5, 5 });
		a.getScores().put("fill", new Integer[] { 1 });
		assertTrue(a.gradeAttempt().isEmpty());
		assertEquals(Question.AnswerStatus.CORRECT, a.getAnswerStatus("essay"));
	}

	@Test
	public void timeUsedIsTheTimeRunDown() {
		QuizAttempt a = attempt(30, 50, choice("q1", new SingleChoicePart(), true, false),
				choice("q2", new SingleChoicePart(), true, false));
		// 30 seconds times 2 questions gives 60.
		assertEquals(60, a.getTotalTime());
		a.tickTimeRemaining();
		a.tickTimeRemaining();
		// Each tick takes one second off and returns what is left: 60 minus 3 gives 57, and the
		// time used is those 3 seconds.
		assertEquals(57, a.tickTimeRemaining());
		a.gradeAttempt();
		assertEquals(3, a.getTimeUsed());
	}

	@Test
	public void stepsThroughItsQuestionsAsANavigator() {
		Question q1 = choice("q1", new SingleChoicePart(), true);
		Question q2 = choice("q2", new SingleChoicePart(), true);
		// A QuizAttempt is itself a QuestionNavigator.
		QuestionNavigator nav = attempt(10, 50, q1, q2);
		assertEquals(2, nav.getItemCount());
		assertSame(q1, nav.getSelectedItem());
		assertFalse(nav.hasPrevious());
		assertSame(q2, nav.next());
		// next past the last question returns null and keeps the index at the last question, 1.
		assertNull(nav.next());
		assertEquals(1, nav.getIndex());
		assertSame(q1, nav.previous());
		assertSame(q2, nav.getItemAt(1));
		assertEquals(1, nav.indexOfItem(q2));
		assertArrayEquals(new String[] { "q1", "q2" }, ((QuizAttempt) nav).getQuestionIds());
	}
}

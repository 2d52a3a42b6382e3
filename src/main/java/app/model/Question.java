/*
 * Holds one question's texts, display flags, specific answer part and bank references, and grades
 * answers to a part. evaluate decides by the part's class whether an answer is right, with
 * selection turning the several choice-answer forms into one flag per option. getAnswerStatus
 * wraps evaluate with the not-answered and awaiting-score cases. copyFrom and compareContents
 * cover the same content fields and both leave out the qid, author ids and timestamps.
 */
package app.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One question of a bank. Its sections are kept by the bank
 * ({@link QuestionBank#getSectionsForQuestion}).
 */
public class Question implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** The kind of question, derived from its specific part. */
	public enum QuestionType {
		MCQ, SCQ, FIB, DND, TF
	}

	/** The text fields of a question (search and replace). */
	public enum QuestionPart {
		PROBLEM_STATEMENT, EXHIBIT, OPTION, OPTION_COMMENT, EXPLANATION, AUTHORNOTES, QID
	}

	/** The state of an answer: ANSWERED = given but waiting for a hand-entered score. */
	public enum AnswerStatus {
		NOT_ANSWERED, ANSWERED, CORRECT, INCORRECT
	}

	/**
	 * Key of the question in the bank's map. For a question in a bank, change it through
	 * QuestionBank.changeQid, which moves the map entry, its sections and the test criteria naming
	 * it; setQid alone does none of that.
	 */
	private String qid;
	/**
	 * Holds -1 until a level is set. QuestionBank uses -1 for no level, and test criteria match
	 * this value against their level ids.
	 */
	private int toughness = -1;
	private String problemstatement;
	private boolean html;
	private String exhibit;
	private boolean exhibitHTML;
	private int exhibitSizeW;
	private int exhibitSizeH;
	private String authorNotes;
	private String explanation;
	private boolean explHTML;
	/**
	 * Named in full because the nested enum QuestionPart hides the model class of that name inside
	 * this class.
	 */
	private app.model.QuestionPart specificPart;
	/**
	 * Ids of bank images and URLs; QuestionBank.removeImage and removeURL strip a removed id and
	 * set the array to null when it empties.
	 */
	private int[] imgs;
	private int[] urls;
	private int authorid;
	private int lastupdatedbyid;
	/**
	 * Milliseconds since the epoch; QuestionBank.createNewQuestion sets both to the same moment.
	 */
	private long creationtimestamp;
	private long lutimestamp;
	/**
	 * Transient, so it is not written to the bank file and is null after a load.
	 */
	private transient Object temporaryTagData;

	public Question() {
	}

	/**
	 * Grades an answer to a part. Choice parts (MCQ, SCQ): the answer is a boolean[][] (one row
	 * per option, row[0] = selected), a boolean[], an int[] of selected indexes or one Integer
	 * index; it is right when the selected options are exactly the correct ones. DND: the answer
	 * is the drop state map (target name to movable name); right when it holds exactly the
	 * part's associations. Parts graded by hand (essay, fill-in) use scores when given:
	 * scores[0] = marks given, scores[1] (optional) = full marks; right when scores[0] reaches
	 * full marks, or is above 0 when there is no full mark. A fill-in without scores is right
	 * when the text equals one of its options (case and outer blanks ignored).
	 */
	public static boolean evaluate(app.model.QuestionPart part, Object answer, Integer[] scores) {
		// A null answer is never right, whatever the scores say.
		if (part == null || answer == null) {
			return false;
		}
		if (part instanceof EssayPart || part instanceof FillInPart) {
			// For essays and fill-ins, scores decide first: {3, 5} is wrong, {5, 5} right, {2}
			// right and {0} wrong.
			if (scores != null && scores.length > 0 && scores[0] != null) {
				if (scores.length > 1 && scores[1] != null) {
					return scores[0] >= scores[1];
				}
				return scores[0] > 0;
			}
			// An unscored essay cannot be judged here; getAnswerStatus reports it as ANSWERED
			// before calling this.
			if (part instanceof EssayPart) {
				return false;
			}
			List<Option> opts = ((FillInPart) part).getOptions();
			// Both sides are trimmed and compared ignoring case, so the answer " paris " matches
			// an option "Paris".
			String text = answer.toString().trim();
			if (opts != null) {
				for (Option o : opts) {
					if (o.getStatement() != null && o.getStatement().trim().equalsIgnoreCase(text)) {
						return true;
					}
				}
			}
			return false;
		}
		if (part instanceof AnswerPart) {
			List<Option> opts = ((AnswerPart) part).getOptions();
			if (opts == null || opts.isEmpty()) {
				return false;
			}
			boolean[] selected = selection(answer, opts.size());
			if (selected == null) {
				return false;
			}
			// Every option must agree with its correct flag, and at least one must be selected, so
			// a part with no correct option is never answered rightly. With correct flags [true,
			// false, true], int[]{0, 2} is right and int[]{0} is wrong at index 2.
			boolean any = false;
			for (int i = 0; i < opts.size(); i++) {
				if (selected[i] != opts.get(i).isCorrect()) {
					return false;
				}
				any |= selected[i];
			}
			return any;
		}
		if (part instanceof DndSpecificPart) {
			ComponentData cd = ((DndSpecificPart) part).getPanelInfo();
			// A layout with no key is never answered rightly, and the state must be a Map.
			if (cd == null || cd.getAssociations() == null || cd.getAssociations().isEmpty() || !(answer instanceof Map)) {
				return false;
			}
			Map<?, ?> state = (Map<?, ?>) answer;
			Map<?, ?> key = cd.getAssociations();
			for (Map.Entry<?, ?> e : key.entrySet()) {
				// Values are compared as strings, so a key mapping target t1 to m1 needs the state
				// to map t1 to m1.
				if (!String.valueOf(e.getValue()).equals(String.valueOf(state.get(e.getKey())))) {
					return false;
				}
			}
			for (Map.Entry<?, ?> e : state.entrySet()) {
				// Targets outside the key may appear only with null, for empty drops: key {t1:m1}
				// accepts {t1:m1, t2:null} but not {t1:m1, t2:m2}.
				if (e.getValue() != null && !key.containsKey(e.getKey())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/** The selected options of a choice answer, or null when its form is unknown. */
	private static boolean[] selection(Object answer, int n) {
		// The array starts all false; each answer form fills it, or returns null when the form
		// doesn't fit n options.
		boolean[] sel = new boolean[n];
		if (answer instanceof boolean[][]) {
			boolean[][] rows = (boolean[][]) answer;
			if (rows.length != n) {
				return null;
			}
			for (int i = 0; i < n; i++) {
				// Row i counts as selected only when it exists, is non-empty and its first cell is
				// true.
				sel[i] = rows[i] != null && rows[i].length > 0 && rows[i][0];
			}
		} else if (answer instanceof boolean[]) {
			boolean[] b = (boolean[]) answer;
			if (b.length != n) {
				return null;
			}
			sel = b.clone();
		} else if (answer instanceof int[] || answer instanceof Number) {
			// A single Number is taken as one index through intValue, so 2L selects option 2.
			// Repeated indexes just select again, and an empty int[] selects nothing.
			int[] idx = answer instanceof int[] ? (int[]) answer : new int[] { ((Number) answer).intValue() };
			for (int i : idx) {
				// Any index outside 0 to n-1 rejects the whole answer.
				if (i < 0 || i >= n) {
					return null;
				}
				sel[i] = true;
			}
		} else {
			return null;
		}
		return sel;
	}

	/** NOT_ANSWERED, ANSWERED (hand-graded and no score yet), CORRECT or INCORRECT. */
	public static AnswerStatus getAnswerStatus(app.model.QuestionPart part, Object answer, Integer[] scores) {
		// An empty string counts as no answer, as does a boolean[][] with no selected row.
		if (answer == null || "".equals(answer)) {
			return AnswerStatus.NOT_ANSWERED;
		}
		if (answer instanceof boolean[][]) {
			boolean any = false;
			for (boolean[] row : (boolean[][]) answer) {
				any |= row != null && row.length > 0 && row[0];
			}
			if (!any) {
				return AnswerStatus.NOT_ANSWERED;
			}
		}
		// Only essays wait for a score. An unscored fill-in is graded against its options, and
		// every other answer, even an empty int[], is CORRECT or INCORRECT.
		boolean scored = scores != null && scores.length > 0 && scores[0] != null;
		if (part instanceof EssayPart && !scored) {
			return AnswerStatus.ANSWERED;
		}
		return evaluate(part, answer, scores) ? AnswerStatus.CORRECT : AnswerStatus.INCORRECT;
	}

	public QuestionType getType() {
		// Each test is an instanceof check in this order; an EssayPart or a null part gives null.
		if (specificPart instanceof SingleChoicePart) {
			return QuestionType.SCQ;
		}
		if (specificPart instanceof FillInPart) {
			return QuestionType.FIB;
		}
		if (specificPart instanceof DndSpecificPart) {
			return QuestionType.DND;
		}
		if (specificPart instanceof MultipleChoicePart) {
			return QuestionType.MCQ;
		}
		return null;
	}

	/** Copies the content of q (not the qid, the authors or the timestamps). */
	public void copyFrom(Question q) {
		toughness = q.toughness;
		problemstatement = q.problemstatement;
		html = q.html;
		exhibit = q.exhibit;
		exhibitHTML = q.exhibitHTML;
		exhibitSizeW = q.exhibitSizeW;
		exhibitSizeH = q.exhibitSizeH;
		authorNotes = q.authorNotes;
		explanation = q.explanation;
		explHTML = q.explHTML;
		// The part is copied through its copy method and the id arrays are cloned, so edits to
		// this question don't reach q; the strings are shared.
		specificPart = q.specificPart == null ? null : q.specificPart.copy();
		imgs = q.imgs == null ? null : q.imgs.clone();
		urls = q.urls == null ? null : q.urls.clone();
	}

	/**
	 * "" when q has the same content as this question, otherwise the names of the fields that
	 * differ, separated by "; ".
	 */
	public String compareContents(Question q) {
		// Fields are checked in a fixed order, so two questions differing in exhibit and second
		// option give "Exhibit; Option 2".
		StringBuilder sb = new StringBuilder();
		diff(sb, "Problem Statement", Objects.equals(problemstatement, q.problemstatement) && html == q.html);
		diff(sb, "Exhibit", Objects.equals(exhibit, q.exhibit) && exhibitHTML == q.exhibitHTML
				&& exhibitSizeW == q.exhibitSizeW && exhibitSizeH == q.exhibitSizeH);
		diff(sb, "Explanation", Objects.equals(explanation, q.explanation) && explHTML == q.explHTML);
		diff(sb, "Author Notes", Objects.equals(authorNotes, q.authorNotes));
		diff(sb, "Toughness", toughness == q.toughness);
		diff(sb, "Type", getType() == q.getType());
		diff(sb, "Images", Arrays.equals(imgs, q.imgs));
		diff(sb, "URLs", Arrays.equals(urls, q.urls));
		// Options are compared by position only when both parts carry options; a different count
		// is reported once instead of per option.
		if (specificPart instanceof AnswerPart && q.specificPart instanceof AnswerPart) {
			List<Option> a = ((AnswerPart) specificPart).getOptions();
			List<Option> b = ((AnswerPart) q.specificPart).getOptions();
			int na = a == null ? 0 : a.size();
			int nb = b == null ? 0 : b.size();
			if (na != nb) {
				diff(sb, "Options count", false);
			} else {
				for (int i = 0; i < na; i++) {
					Option x = a.get(i), y = b.get(i);
					diff(sb, "Option " + (i + 1), Objects.equals(x.getStatement(), y.getStatement())
							&& Objects.equals(x.getShortcomment(), y.getShortcomment())
							&& x.isCorrect() == y.isCorrect() && x.isHTML() == y.isHTML());
				}
			}
		} else if (specificPart instanceof DndSpecificPart && q.specificPart instanceof DndSpecificPart) {
			ComponentData x = ((DndSpecificPart) specificPart).getPanelInfo();
			ComponentData y = ((DndSpecificPart) q.specificPart).getPanelInfo();
			// Identical or both-null layouts match; the widgets are compared as sets of spec
			// strings, so their order does not matter.
			diff(sb, "DnD layout", x == y || (x != null && y != null && x.getWidth() == y.getWidth()
					&& x.getHeight() == y.getHeight() && Arrays.equals(x.getImagedata(), y.getImagedata())
					&& Objects.equals(specs(x.getComponents()), specs(y.getComponents()))
					&& Objects.equals(x.getAssociations(), y.getAssociations())));
		}
		return sb.toString();
	}

	private static Set<String> specs(Collection c) {
		if (c == null) {
			return null;
		}
		Set<String> s = new HashSet<String>();
		for (Object o : c) {
			ComponentSpec cs = (ComponentSpec) o;
			// Columns and rows are not part of the string, so size changes alone do not count; the
			// three flags run together, as in truefalsetrue.
			s.add(cs.getName() + "|" + cs.getValue() + "|" + cs.getType() + "|" + cs.getLocationx() + "|" + cs.getLocationy()
					+ "|" + cs.isMovable() + cs.isTargetable() + cs.isReusable());
		}
		return s;
	}

	private static void diff(StringBuilder sb, String what, boolean same) {
		if (!same) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(what);
		}
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public int getToughness() {
		return toughness;
	}

	public void setToughness(int toughness) {
		this.toughness = toughness;
	}

	public String getProblemstatement() {
		return problemstatement;
	}

	public void setProblemstatement(String problemstatement) {
		this.problemstatement = problemstatement;
	}

	public boolean isHTML() {
		return html;
	}

	public void setHTML(boolean html) {
		this.html = html;
	}

	public String getExhibit() {
		return exhibit;
	}

	public void setExhibit(String exhibit) {
		this.exhibit = exhibit;
	}

	public boolean isExhibitHTML() {
		return exhibitHTML;
	}

	public void setExhibitHTML(boolean exhibitHTML) {
		this.exhibitHTML = exhibitHTML;
	}

	public int getExhibitSizeW() {
		return exhibitSizeW;
	}

	public void setExhibitSizeW(int exhibitSizeW) {
		this.exhibitSizeW = exhibitSizeW;
	}

	public int getExhibitSizeH() {
		return exhibitSizeH;
	}

	public void setExhibitSizeH(int exhibitSizeH) {
		this.exhibitSizeH = exhibitSizeH;
	}

	public String getAuthorNotes() {
		return authorNotes;
	}

	public void setAuthorNotes(String authorNotes) {
		this.authorNotes = authorNotes;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public boolean isExplHTML() {
		return explHTML;
	}

	public void setExplHTML(boolean explHTML) {
		this.explHTML = explHTML;
	}

	public app.model.QuestionPart getSpecificPart() {
		return specificPart;
	}

	public void setSpecificPart(app.model.QuestionPart specificPart) {
		this.specificPart = specificPart;
	}

	public int[] getImgs() {
		return imgs;
	}

	public void setImgs(int[] imgs) {
		this.imgs = imgs;
	}

	public int[] getUrls() {
		return urls;
	}

	public void setUrls(int[] urls) {
		this.urls = urls;
	}

	public int getAuthorid() {
		return authorid;
	}

	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}

	public int getLastupdatedbyid() {
		return lastupdatedbyid;
	}

	public void setLastupdatedbyid(int lastupdatedbyid) {
		this.lastupdatedbyid = lastupdatedbyid;
	}

	public long getCreationtimestamp() {
		return creationtimestamp;
	}

	public void setCreationtimestamp(long creationtimestamp) {
		this.creationtimestamp = creationtimestamp;
	}

	public long getLutimestamp() {
		return lutimestamp;
	}

	public void setLutimestamp(long lutimestamp) {
		this.lutimestamp = lutimestamp;
	}

	public Object getTemporaryTagData() {
		return temporaryTagData;
	}

	public void setTemporaryTagData(Object temporaryTagData) {
		this.temporaryTagData = temporaryTagData;
	}

	/**
	 * The qid, which can be null for a question not given one yet.
	 */
	public String toString() {
		return qid;
	}
}

package app.model;

/**
 * The specific (answer) part of a question.
 */
public abstract class QuestionPart implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** A deep copy of this part. */
	abstract QuestionPart copy();
}

package app.model;

/** A free-text answer graded by hand. */
public class EssayPart extends QuestionPart {
	private static final long serialVersionUID = 1L;

	QuestionPart copy() {
		return new EssayPart();
	}
}

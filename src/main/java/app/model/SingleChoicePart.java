package app.model;

/** SCQ: exactly one correct option. */
public class SingleChoicePart extends AnswerPart {
	private static final long serialVersionUID = 1L;

	QuestionPart copy() {
		return copyOptionsTo(new SingleChoicePart());
	}
}

package app.model;

/** FIB: every option is an accepted answer. */
public class FillInPart extends AnswerPart {
	private static final long serialVersionUID = 1L;

	QuestionPart copy() {
		return copyOptionsTo(new FillInPart());
	}
}

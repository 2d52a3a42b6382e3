package app.model;

/** MCQ: one or more correct options. */
public class MultipleChoicePart extends AnswerPart {
	private static final long serialVersionUID = 1L;

	QuestionPart copy() {
		return copyOptionsTo(new MultipleChoicePart());
	}
}

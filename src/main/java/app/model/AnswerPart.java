/*
 * Holds the option list shared by the choice and fill-in parts, and copies it for their copy
 * methods.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The option-bearing part of MCQ, SCQ and FIB questions.
 */
public abstract class AnswerPart extends QuestionPart {
	private static final long serialVersionUID = 1L;

	private List<Option> options;

	public List<Option> getOptions() {
		return options;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	<T extends AnswerPart> T copyOptionsTo(T part) {
		// A null list leaves part's options unset; otherwise each Option is duplicated, with null
		// entries kept, so editing the copy leaves these options alone.
		if (options != null) {
			List<Option> l = new ArrayList<Option>();
			for (Option o : options) {
				l.add(o == null ? null : new Option(o));
			}
			part.setOptions(l);
		}
		return part;
	}
}

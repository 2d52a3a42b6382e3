package app.ui;

/**
 * Walks through a list of questions (a table, a search result, a test attempt). Every method has
 * a default, because each implementer supports a different subset.
 */
public interface QuestionNavigator {

	default boolean hasNext() {
		return false;
	}

	default boolean hasPrevious() {
		return false;
	}

	/** Moves to and returns the next item, or null past the end. */
	default Object next() {
		return null;
	}

	/** Moves to and returns the previous item, or null before the start. */
	default Object previous() {
		return null;
	}

	default Object getItemAt(int index) {
		return null;
	}

	default int indexOfItem(Object item) {
		return -1;
	}

	default int getItemCount() {
		return 0;
	}

	default Object getSelectedItem() {
		return null;
	}

	default int getIndex() {
		return -1;
	}

	default boolean hasSelection() {
		return false;
	}

	default boolean canEdit() {
		return false;
	}
}

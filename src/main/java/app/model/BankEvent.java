package app.model;

/**
 * Passed to {@link ProgressListener#done}: null error when the bank loaded, else the error
 * (the bank then holds no metadata).
 */
public class BankEvent implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final Exception error;

	public BankEvent(Exception error) {
		this.error = error;
	}

	public Exception getError() {
		return error;
	}
}

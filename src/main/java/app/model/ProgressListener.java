package app.model;

/**
 * Told how far a bank has loaded and when it is done.
 */
public interface ProgressListener {
	void progressed(int percent);

	void done(BankEvent evt);
}

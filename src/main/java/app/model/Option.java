/*
 * Holds one option's text, comment, correct flag and HTML flag; the choice and fill-in parts keep
 * lists of them and copy them with the copy constructor.
 */
package app.model;

/**
 * One answer option. Equality is identity (editors key maps by option).
 */
public class Option implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String statement;
	private String shortcomment;
	private boolean correct;
	private boolean html;

	public Option() {
	}

	/**
	 * Copies all four fields; the strings are immutable, so nothing the copy holds can be changed
	 * through the original.
	 */
	public Option(Option o) {
		statement = o.statement;
		shortcomment = o.shortcomment;
		correct = o.correct;
		html = o.html;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public String getShortcomment() {
		return shortcomment;
	}

	public void setShortcomment(String shortcomment) {
		this.shortcomment = shortcomment;
	}

	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	public boolean isHTML() {
		return html;
	}

	public void setHTML(boolean html) {
		this.html = html;
	}

	public String toString() {
		// Never null, so a null statement shows as an empty string in lists.
		return statement == null ? "" : statement;
	}
}

/*
 * Holds one bank section's id, name, exam objectives text and html flag as a serializable bean.
 * Every field is read and written through plain getters and setters, with no checks.
 */
package app.model;

/**
 * A section (topic) of the bank. toString() is the name.
 */
public class Section implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String examobjectives;
	private boolean html;

	public Section() {
	}

	/**
	 * The id stays 0 until setId is called.
	 */
	public Section(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExamobjectives() {
		return examobjectives;
	}

	public void setExamobjectives(String examobjectives) {
		this.examobjectives = examobjectives;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	/**
	 * Returns null when no name was set, as after the no-argument constructor.
	 */
	public String toString() {
		return name;
	}
}

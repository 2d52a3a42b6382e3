/*
 * Stores a link's id, display name and address. The id is set once at construction, and the name
 * and address change only through their setters.
 */
package app.model;

/**
 * A named link of the bank.
 */
public class Url implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String url;

	Url(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String toString() {
		return name;
	}
}

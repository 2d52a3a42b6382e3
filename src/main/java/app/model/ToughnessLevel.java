package app.model;

/**
 * A toughness level of the bank. toString() is the name.
 */
public class ToughnessLevel implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

	public ToughnessLevel() {
	}

	ToughnessLevel(int id, String name) {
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

	public String toString() {
		return name;
	}
}

/*
 * Keeps a study-reference document's id, display name, type and raw bytes in one serializable
 * object. The id is fixed at construction and the rest can be set.
 */
package app.model;

/**
 * A study-reference document: its bytes and type (file extension, e.g. "html").
 */
public class StudyReference implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String type;
	private byte[] data;

	/**
	 * Package-private, so only code in app.model can create one. The type and data stay null until
	 * they are set.
	 */
	StudyReference(int id, String name) {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it also change this object.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String toString() {
		return name;
	}
}

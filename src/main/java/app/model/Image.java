/*
 * Stores a bank image's id, name and file bytes; ids come from QuestionBank.createNewImg, and
 * questions refer to images by id.
 */
package app.model;

/**
 * An image of the bank: its name and raw file bytes.
 */
public class Image implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private byte[] data;

	Image(int id, String name) {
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

	public byte[] getData() {
		return data;
	}

	/**
	 * LocalImageCache decodes once per byte array, so a new array set here is decoded again on the
	 * next look-up.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public String toString() {
		return name;
	}
}

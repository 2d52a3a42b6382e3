/*
 * Holds one user's id, name, password and admin flag. The constructor is package-private, so
 * authors come from QuestionBank.createNewAuthor, which takes the id from the bank counter and
 * makes the first author of a bank its administrator.
 */
package app.model;

/**
 * A bank user.
 */
public class Author implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String password;
	private boolean admin;
	private String otherinfo;

	Author(int id, String name, String password, boolean admin) {
		this.id = id;
		this.name = name;
		this.password = password;
		this.admin = admin;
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

	/** True when p is this author's password. */
	public boolean checkPassword(String p) {
		// A null stored password matches nothing, not even a null p.
		return password != null && password.equals(p);
	}

	public boolean isAdmin() {
		return admin;
	}

	public String getOtherinfo() {
		return otherinfo;
	}

	public void setOtherinfo(String otherinfo) {
		this.otherinfo = otherinfo;
	}

	public String toString() {
		return name;
	}
}

/*
 * Serializable holder of four independent text values (title, summary, code and detail), each read
 * and written through its own getter and setter with no checks.
 */
package app.quiz.attempt;

public class LabelRecord implements java.io.Serializable {
	
	private String title, summary, code, detail;

	public LabelRecord() {
	}
	
	public String getTitle() { return title; };
	
	public void setTitle(String v) { title = v; };
	
	public String getSummary() { return summary; };
	
	public void setSummary(String v) { summary = v; };
	
	public String getCode() { return code; };
	
	public void setCode(String v) { code = v; };

	public String getDetail() { return detail; };
	
	public void setDetail(String v) { detail = v; };
	
}

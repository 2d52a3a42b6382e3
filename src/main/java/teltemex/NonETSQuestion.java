/*
 * Holds one multiple-choice question as mutable fields with getters and setters; loaders fill it
 * and exporters read it. toKeyString joins the statement, options and explanation into one string.
 */
package teltemex;

import java.util.ArrayList;

/**
* This class holds the actual question data.
*/
public class NonETSQuestion {
  /**
   * Written as providerQuestionId by SampleExporter and matched against a fixed id set by
   * SampleExporter3.
   */
  private String qid;
  private String section;
  /**
   * Written verbatim as the toughness attribute by SampleExporter.
   */
  private String toughness;
  private String problemstmt;
  private String explanation;
  private String exhibit;
  private String authornotes;
  /**
   * Each element is a String[3]: [0] the option text, [1] its explanation or null, [2] "true" or
   * "false" as the correct flag. The list is null until it is set.
   */
  private ArrayList options;
  /**
   * Image file names that SampleExporter writes as figure elements.
   */
  private ArrayList imgNames;
  private boolean fillIn;  
  /**
   * When true, SampleExporter3 writes the problem statement as HTML instead of escaping it;
   * exhibitInHtml plays the same role for the exhibit.
   */
  private boolean qInHtml;
  private boolean exhibitInHtml;
  private boolean explInHtml;
  
  public String getSection() {
    return section;
  }
  public void setSection(String section) {
    this.section = section;
  }
  public String getToughness() {
    return toughness;
  }
  public void setToughness(String toughness) {
    this.toughness = toughness;
  }
  public String getAuthornotes() {
    return authornotes;
  }
  public void setAuthornotes(String authornotes) {
    this.authornotes = authornotes;
  }
  public String getProblemstmt() {
    return problemstmt;
  }
  public void setProblemstmt(String problemstmt) {
    this.problemstmt = problemstmt;
  }
  public String getExplanation() {
    return explanation;
  }
  public void setExplanation(String explanation) {
    this.explanation = explanation;
  }
  public String getExhibit() {
    return exhibit;
  }
  public void setExhibit(String exhibit) {
    this.exhibit = exhibit;
  }
  public ArrayList getOptions() {
    return options;
  }
  public void setOptions(ArrayList options) {
    this.options = options;
  }  
  public ArrayList getImgNames() {
    return imgNames;
  }
  public void setImgNames(ArrayList imgNames) {
    this.imgNames = imgNames;
  }
  
  /**
   * Null fields appear as "null" through string concatenation, and a null options list throws in
   * the loop. Questions with equal content give equal strings.
   */
  public String toKeyString() {
    StringBuilder sb = new StringBuilder();
    sb.append(problemstmt);
    for (String[] option : (ArrayList<String[]>)options) {
      sb.append(" {" + option[0] + ", " + option[1] + ", " + option[2] + "} ");
    }
    sb.append(explanation);
    return sb.toString();
  }
  public boolean isFillIn() {
    return fillIn;
  }
  public void setFillIn(boolean fillIn) {
    this.fillIn = fillIn;
  }
  public boolean isQInHtml() {
    return qInHtml;
  }
  public void setQInHtml(boolean qInHtml) {
    this.qInHtml = qInHtml;
  }
  public boolean isExhibitInHtml() {
    return exhibitInHtml;
  }
  public void setExhibitInHtml(boolean exhibitInHtml) {
    this.exhibitInHtml = exhibitInHtml;
  }
  public boolean isExplInHtml() {
    return explInHtml;
  }
  public void setExplInHtml(boolean explInHtml) {
    this.explInHtml = explInHtml;
  }
  public String getQid() {
    return qid;
  }
  public void setQid(String qid) {
    this.qid = qid;
  }

}

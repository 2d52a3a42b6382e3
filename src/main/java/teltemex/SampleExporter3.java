/*
 * Writes one HTML page that lists only the questions whose ids appear in a fixed set. Each
 * question shows its statement, an optional exhibit, lettered options and a button that reveals
 * the correct letters in an alert. Plain-text statements and exhibits are escaped with escapeHTML,
 * wrapped by shortenLines and placed in pre blocks; those flagged as HTML are written as they are.
 * appendWrappedLine does the wrapping for each line that shortenLines splits out.
 */
package teltemex;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

//this converter loads the data into html pages.
public class SampleExporter3 implements AnyFormatQuestionExporter {
  private String outputDir = "c:\\works\\SCBCD\\";
  private HashMap sectionFiles = new HashMap();
  int counter = 0;
  
  public SampleExporter3() {
  }
  
  /**
   * Creates or overwrites the output file under outputDir and writes only a heading; no html or
   * body tags are added here or when the page is closed.
   */
  private BufferedWriter openToughestWriter() throws Exception {
    String fileName = outputDir + "toughest_questions_ejb50_certification.html";
    FileOutputStream f = new FileOutputStream(fileName);
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(f));    
    out.write("<h3>Toughest Questions for - Oracle EJB 5.0 (SCBCD) Certification</h3>\r\n");
    return out;
  }

  @Override
  public void setQuestions(ArrayList questions, HashMap imageFiles, HashMap sectionDescriptions, String questionFilePath) {
    HashSet toughestQs = new HashSet();
    // The ids are split on commas into a HashSet, so each question needs one lookup. An id must
    // equal getQid exactly, with no surrounding spaces.
    String toughestQids = "com.enthuware.ets.scbcd.v5.2.102,com.enthuware.ets.scbcd.v5.2.119,com.enthuware.ets.scbcd.v5.2.333,com.enthuware.ets.scbcd.v5.2.75,com.enthuware.ets.scbcd.v5.2.297,com.enthuware.ets.scbcd.v5.2.258,com.enthuware.ets.scbcd.v5.2.81,com.enthuware.ets.scbcd.v5.2.251,com.enthuware.ets.scbcd.v5.2.204,com.enthuware.ets.scbcd.v5.2.287,com.enthuware.ets.scbcd.v5.2.267,com.enthuware.ets.scbcd.v5.2.188,com.enthuware.ets.scbcd.v5.2.61,com.enthuware.ets.scbcd.v5.2.230,com.enthuware.ets.scbcd.v5.2.148,com.enthuware.ets.scbcd.v5.2.138,com.enthuware.ets.scbcd.v5.2.327,com.enthuware.ets.scbcd.v5.2.269,com.enthuware.ets.scbcd.v5.2.311,com.enthuware.ets.scbcd.v5.2.118,com.enthuware.ets.scbcd.v5.2.96,com.enthuware.ets.scbcd.v5.2.11,com.enthuware.ets.scbcd.v5.2.329,com.enthuware.ets.scbcd.v5.2.48,com.enthuware.ets.scbcd.v5.2.88,com.enthuware.ets.scbcd.v5.2.276,com.enthuware.ets.scbcd.v5.2.290,com.enthuware.ets.scbcd.v5.2.278,com.enthuware.ets.scbcd.v5.2.144,com.enthuware.ets.scbcd.v5.2.256";
    toughestQs.addAll(Arrays.asList(toughestQids.split(",")));
    try {
      BufferedWriter out = openToughestWriter();
      
      int questionCount = 0;
      for(Iterator it = questions.iterator(); it.hasNext();) {
        NonETSQuestion q = (NonETSQuestion)it.next();
        // A question with a null qid is skipped, since the set holds only the listed ids.
        if (!toughestQs.contains(q.getQid())) {continue;}
        // Questions with fewer than two options are left out.
        if (q.getOptions()==null || q.getOptions().size() <= 1) {
          continue;
        }
        // The span opened here is closed after the answer button.
        out.write("\r\n<span class='question'><b>Q. No. " + (questionCount + 1) + "</b><br>\r\n");
        if (q.isQInHtml()) {
          out.write("<span class=\"pstmt\">" + q.getProblemstmt() + "</span><br>\r\n");
        } else {
          String qstm = q.getProblemstmt();
          qstm = escapeHTML(qstm);
          qstm = shortenLines(qstm);
          out.write("<span class=\"pstmt\"><pre>" + qstm + "</pre></span><br>\r\n");
        }        
        // Exhibits of five characters or fewer are not written.
        if (q.getExhibit() != null && q.getExhibit().length() > 5) {
          out.write("<span class=\"exhibit\">");
          if (q.isExhibitInHtml()) {
            out.write(q.getExhibit() + "</span><br>\r\n");
          } else {
            String etext = q.getExhibit();
            etext = escapeHTML(etext);
            etext = shortenLines(etext);            
            out.write("<pre>" + etext + "</pre></span><br>\r\n");
          }
        }

        char option = 'a';
        String correctOptions = "";
        ArrayList options = q.getOptions();
        if (options!=null && options.size()>0) {
          for(String[] op : (ArrayList<String[]>)options) {
            // Option text is always escaped, whatever the HTML flags say.
            out.write("(" + option + ") " + escapeHTML(op[0]) +"<br>");
            if ("true".equals(op[2])) {
              // All flagged letters are collected; for example, options a and c marked true give
              // "a c " in the alert.
              correctOptions += "" + option + " ";
            }
            option++;                                
          }
        }
        // The letters sit inside a single-quoted JavaScript string within a double-quoted
        // attribute, and they hold only letters and spaces.
        out.write("<br><input type='button' class=\"showans\" onClick=\"javascript:alert('Right Option(s) is/are : " + correctOptions + "')\" value=\"Click here to see the correct answer(s).\"></span>\r\n");
        out.write("<br><hr>\r\n");
        questionCount++;
      }
      out.flush();
      out.close();
      System.out.println("Total q " + questionCount);
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Single pass, so nothing is escaped twice: "a<b&c" becomes "a&lt;b&amp;c". Quotes are kept;
   * null throws.
   */
  final static public String escapeHTML(String s){
    StringBuilder sb = new StringBuilder();
    int n = s.length();
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      switch(c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        default:  sb.append(c);
      }
    }
    return sb.toString();
  }  
  
  /**
   * Splits on LF or CRLF, wraps each line and ends every output line with CRLF, so any non-empty
   * result ends with a line break. split drops trailing empty lines, and a null text throws. The
   * text is printed before and after wrapping.
   */
  public static String shortenLines(String text) {
      System.out.println("Shorting:" + text);
      String[] lines = text.split("[\\r]?\\n");
      StringBuilder sb = new StringBuilder();
      for (String origLine : lines) {
          appendWrappedLine(sb, origLine);
      }
      System.out.println("Shorted:" + sb.toString());
      return sb.toString();
  }
  
  // breaks a line at the first space after column 100, repeatedly
  private static void appendWrappedLine(StringBuilder sb, String origLine) {
      String oLine = origLine;
      String line = "";
      while ( oLine.length() > 100) {
          // Searching from index 100 makes every broken piece at least 100 characters long, and
          // the space itself is dropped. Example: a 150-character line with spaces at 103 and 120
          // gives a 103-character piece, then the remaining 46 characters as the final line.
          int lastpos = oLine.indexOf(' ', 100);
          // When there is no space at or after index 100, the rest of the line is written
          // unbroken.
          if ( lastpos == -1){
              sb.append(oLine).append("\r\n");
              return;
          }
          line = oLine.substring(0, lastpos);
          
          sb.append(line).append("\r\n");
          oLine = oLine.substring(lastpos + 1);
      }
      sb.append(oLine).append("\r\n");
  }
  
  /**
   * Prints shortenLines applied to a fixed three-line sample.
   */
  public static void main(String[] args) {
    System.out.println(shortenLines("akjhk faskdjhfk jahkdj fkajdhf kajk akdjshfkjah dskfjhakjdhf akjdhfka jk adkfjhakjhdf line\r\nline kajdhfkjahdkfjha kjdfha ksdfjhakd fkajdh fkaj fkajhdfkj adkfjhadk fkaj dfhka jdfkajhdfk adhfk akjfhak dfkjahdkf akj dhfka dfkah dfkajdhfkajd line\r\nline hfk adfkj "));            
  }
}

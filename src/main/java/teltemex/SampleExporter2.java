/*
 * Writes questions as static HTML pages. For each section in sectionDescriptions it writes
 * numbered question sets of up to 50 questions per file, then it writes an index page linking
 * every set. openSetWriter opens each set file, writes its header and records the file name under
 * the section in sectionFiles. The index step reads those lists back, so it has to run after the
 * section loop. Each answer letter is written in white text, so the reader sees it only by
 * selecting that line.
 */
package teltemex;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//this converter loads the data into html pages.
public class SampleExporter2 implements AnyFormatQuestionExporter {
  /**
   * A directory prefix that ends in a separator; file names are appended to it directly.
   */
  private String outputDir = "c:\\works\\CivilJudgeExam\\CJQuestHtmlQuestions\\";
  /**
   * Names are stored in the order the sets are opened, and this order becomes the Set numbering on
   * the index page.
   */
  private HashMap sectionFiles = new HashMap();//Section Name => filenames in this section.
  int counter = 0;
  
  public SampleExporter2() {
  }

  @Override
  public void setQuestions(ArrayList questions, HashMap imageFiles, HashMap sectionDescriptions, String questionFilePath) {
    try {      
      for(Map.Entry entry : (Set<Map.Entry>)sectionDescriptions.entrySet()) {
        // fileCounter is zero-based; openSetWriter always receives fileCounter + 1 as the set
        // number.
        int fileCounter = 0;
        String sectionName = (String) entry.getKey();
          
        BufferedWriter out = openSetWriter(sectionName, fileCounter + 1);
        int qCount = 0;
        for(Iterator it = questions.iterator(); it.hasNext();) {
          NonETSQuestion q = (NonETSQuestion)it.next();
          // Only null option lists are skipped. A question with an empty list still gets a number
          // and the default answer letter.
          if (sectionName.equals(q.getSection()) && q.getOptions()!=null) { 
            out.write("<br><b>Q. No. " + (qCount + 1) + "</b><br>\r\n");
            out.write("<b>" + q.getProblemstmt() + "</b><br>\r\n");
            char option = 'a';
            // Stays 'a' when no option is flagged. If several options are flagged, the last one
            // wins.
            char correctOption = 'a';
            ArrayList options = q.getOptions();
            if (options!=null && options.size()>0) {
              for(String[] op : (ArrayList<String[]>)options) {
                out.write("(" + option + ") " + op[0] +"<br>");
                if ("true".equals(op[2])) {
                  correctOption = option;
                }
                option++;                                
              }
            }
            out.write("<br><b>Select this line to see correct answer  : <font color=\"white\">" + correctOption + "</font></b>\r\n");            
            out.write("<br><br><hr>\r\n");               
            qCount++;
            // Example: after the 50th question qCount % 50 is 0, so set 1 is closed and set 2 is
            // opened; questions 51 to 100 then go to set 2.
            if (qCount % 50 == 0) {
              out.write("</body>");
              out.write("</html>");
              out.flush();
              out.close();
              fileCounter++;
              out = openSetWriter(sectionName, fileCounter + 1);              
            }
          }
        } //end of question loop
        // Closes the section's last set, which the question loop leaves open.
        out.write("</body>");
        out.write("</html>");
        out.flush();
        out.close();
      } //end of section loop
      
      {
        // The index is written with the platform default charset, as are the set files.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDir + "index.html")));
        out.write("<html lang=\"en-us\">\r\n");
        out.write("<head>\r\n");
        out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\r\n");
        out.write("<title>Jordan's CJQuest Core - Objective Questions for Civil Judge Exams</title>\r\n");
        out.write("</head>\r\n");
        out.write("<body style=\"background-image: url(watermark.jpg);\">\r\n");
        out.write("<center><h3>Jordan's CJQuest Core - Objective Questions on Core Topics for Civil Judge Exams</h3></center>\r\n");
        // The total counts every question in the list, including those in no listed section.
        out.write("<center><h4>Total Questions : " + questions.size() + "</h4></center>\r\n");
        
        out.write("<ol>");
        for(Map.Entry entry : (Set<Map.Entry>)sectionDescriptions.entrySet()) {
          out.write("<li><h3>" + entry.getKey() + "</h3>\r\n");
          // Each listed section has a list here because openSetWriter ran at least once for it in
          // the section loop.
          ArrayList sectionFileList = (ArrayList) sectionFiles.get(entry.getKey());
          out.write("<ol>");
          // This local counter shadows the field and numbers the links from 1, in the order the
          // sets were opened.
          int counter = 1;
          for(String sectionHtmlFile : (ArrayList<String>)sectionFileList) {
            out.write("<li><a href=\"/cjexampapers/" + sectionHtmlFile + "\">" + entry.getKey() + " Set " + counter + "</a></li>\r\n");
            counter++;
          }
          out.write("</ol></li>\r\n");
        }
        out.write("</ol>");
        out.write("</body>");
        out.write("</html>");
        out.flush();
        out.close();
      }
      
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Spaces in the section name become underscores; for example, section "Civil Law" with set 2
   * gives a file name ending in "Civil_Law_set2.html". The name is recorded before the file is
   * opened, and the header tags are written before any question.
   */
  private BufferedWriter openSetWriter(String sectionName, int setNumber) throws Exception {
    String venueName = "jordan_CJQCore_";
      
    String fileSectionName = sectionName.replace(' ', '_');
    String fileName = outputDir + venueName + fileSectionName + "_set" + setNumber + ".html";
    
    ArrayList sns = (ArrayList) sectionFiles.get(sectionName);
    
    if (sns == null) {
      sns = new ArrayList();
      sectionFiles.put(sectionName, sns);
    }
    sns.add(venueName + fileSectionName + "_set" + setNumber + ".html");
    
    FileOutputStream f = new FileOutputStream(fileName);
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(f));
    
    out.write("<html lang=\"en-us\">\r\n");
    out.write("<head>\r\n");
    out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\r\n");
    out.write("<title>Jordan's CJQuest Core - Objective Questions on " + sectionName + " - Set " + setNumber + "</title>\r\n");
    out.write("</head>\r\n");
    out.write("<body style=\"background-image: url(watermark.jpg);\">\r\n");
    
    out.write("<h3>Jordan's CJQuest Core - Objective Questions on " + sectionName + " - Set " + setNumber + "</h3>\r\n");
    return out;
  }
}

/*
 * Writes questions to one UTF-8 XML file grouped by section, then writes each image beside it as a
 * .gif file. For every entry of sectionDescriptions it opens a section with a single objective. It
 * then scans the whole question list and emits each question whose section matches and that has at
 * least one option, so questions in no listed section are left out. Text goes into CDATA blocks
 * unescaped, and attribute values are written as plain strings.
 */
package teltemex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SampleExporter implements AnyFormatQuestionExporter {

    @Override
    public void setQuestions(ArrayList questions, HashMap imageFiles, HashMap sectionDescriptions, String questionFilePath) {
        try {
            // An empty prefix leaves element names unqualified; every tag below is built by
            // concatenating it.
            String tagPrefix = "";
            FileOutputStream f = new FileOutputStream(questionFilePath);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(f, "UTF-8"));
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            out.write("<" + tagPrefix + "questions xmlns=\"http://www.quizvendor.example/schema/questionbank/questionLoader\">\r\n");
            // Sections appear in the HashMap's iteration order, which is unspecified.
            for(Map.Entry entry : (Set<Map.Entry>)sectionDescriptions.entrySet()) {
                String sectionName = (String) entry.getKey();
                String desc = (String) entry.getValue();
                out.write("  <" + tagPrefix + "section>\r\n");
                out.write("      <" + tagPrefix + "description><![CDATA[" + sectionName + "]]></" + tagPrefix + "description>\r\n");
                out.write("      <" + tagPrefix + "objective number=\"1\">\r\n");
                out.write("          <" + tagPrefix + "description><![CDATA[" + desc + "]]></" + tagPrefix + "description>\r\n");
                for(Iterator it = questions.iterator(); it.hasNext();) {
                    NonETSQuestion q = (NonETSQuestion)it.next();
                    // equals is called on sectionName, so a question whose section is null never
                    // matches and is not written.
                    if (sectionName.equals(q.getSection()) && q.getOptions()!=null && q.getOptions().size() > 0) {                                
                        // A null toughness or qid is written as the text "null".
                        out.write("          <" + tagPrefix + "question toughness=\"" + q.getToughness() + "\" providerQuestionId=\"" + q.getQid() + "\">\r\n");
                        out.write("              <" + tagPrefix + "description><![CDATA[" + q.getProblemstmt() + "]]></" + tagPrefix + "description>\r\n");
                        if (q.getImgNames()!=null && q.getImgNames().size() > 0) {
                            for(String imgFileName : (ArrayList<String>)q.getImgNames()) {
                                out.write("              <" + tagPrefix + "figure>" + imgFileName + "</" + tagPrefix + "figure>\r\n");
                            }
                        }
                        if (q.getExhibit()!=null && q.getExhibit().length() > 0) {
                            out.write("              <" + tagPrefix + "code><![CDATA[" + q.getExhibit() + "]]></" + tagPrefix + "code>\r\n");
                        }
                        ArrayList options = q.getOptions();
                        if (options!=null && options.size()>0) {
                            for(String[] op : (ArrayList<String[]>)options) {
                                // op[2] becomes the correct attribute as is. op[1] goes into the
                                // explanation CDATA, so a null option explanation is written as
                                // "null".
                                out.write("              <" + tagPrefix + "option correct=\"" + op[2] + "\">\r\n");
                                out.write("                  <" + tagPrefix + "description><![CDATA[" + op[0] + "]]></" + tagPrefix + "description>\r\n");
                                out.write("                  <" + tagPrefix + "explanation><![CDATA[" + op[1] + "]]></" + tagPrefix + "explanation>\r\n");
                                out.write("              </" + tagPrefix + "option>\r\n");                                
                            }
                        }
                        // A null question explanation gives an empty element rather than the text
                        // "null".
                        out.write("              <" + tagPrefix + "explanation>" + (q.getExplanation()==null?"":"<![CDATA[" + q.getExplanation() + "]]>") + "</" + tagPrefix + "explanation>\r\n");
                        out.write("          </" + tagPrefix + "question>\r\n");
                    }
                } //end of question loop
                
                out.write("      </" + tagPrefix + "objective>\r\n");
                out.write("  </" + tagPrefix + "section>\r\n");                                                
             } //end of section loop
            
            out.write("</" + tagPrefix + "questions>");
            out.flush();
            // Closing the writer also closes the underlying stream before the image files are
            // created.
            out.close();
            
            File qfile = new File(questionFilePath);
            // Images go to the XML file's directory. With no parent, the null parent makes File
            // resolve the name against the current directory.
            File parentDir = qfile.getParentFile();
            for(Object entry : imageFiles.keySet()) {
                String imgName = (String) entry;
                // Each key is a base name and its value must be a byte array. The .gif suffix is
                // added whatever the bytes hold.
                File imgFile = new File(parentDir, imgName  + ".gif");
                FileOutputStream fos = new FileOutputStream(imgFile);
                fos.write((byte[])imageFiles.get(imgName));
                fos.flush();
                fos.close();
            }            
            
        } catch(Exception e) {
            // Any failure stops the export midway and is passed on to the caller.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    
}

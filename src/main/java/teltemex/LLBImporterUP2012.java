/*
 * Reads a numbered multiple-choice paper from a text file, reads its answer key from a companion
 * file named by appending ".ans.txt", and returns the questions as NonETSQuestion objects.
 * loadFile calls extractQuestions, which turns each regex match into a question with four options
 * whose correct flags start as "false". It then orders the questions by number, calls
 * extractAnswers, and sets the flag of the option each answer names. If two questions share a
 * number, only the last one read is kept.
 */
package teltemex;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LLBImporterUP2012 implements AnyFormatQuestionFileLoader {

    /**
     * Groups: 1 is the question number, 2 the stem before "(a)", 3 to 6 the options. DOTALL lets
     * text span lines; option (d) ends just before the next line that starts with "digits." or at
     * end of input.
     */
    static Pattern questionPattern = Pattern.compile("\\s*(\\d+)\\.\\s*(.+?)\\(a\\)(.+?)\\(b\\)(.+?)\\(c\\)(.+?)\\(d\\)(.+?)(?=\\n\\s*\\d+\\.|$)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches text such as "12. (c)" or "12 .(C) rest": group 1 is the number and group 2 the
     * letter. The trailing .* consumes only the rest of that line, because DOTALL is not set here.
     */
    static Pattern answerPattern = Pattern.compile("\\s*(\\d+)\\s*\\.\\s*\\(([a|b|c|d])\\).*", Pattern.CASE_INSENSITIVE);
    
    @Override
    public HashMap getImages() throws Exception {
        return new HashMap();
    }

    @Override
    public ArrayList loadFile(String fileName) throws Exception {
        
        HashMap h = extractQuestions(fileName);
        // The TreeMap orders questions by number, so the returned list follows the paper's
        // numbering whatever order the HashMap held.
        TreeMap<Integer, NonETSQuestion> sortedMap = new TreeMap<Integer, NonETSQuestion>(h);
        ArrayList answers = extractAnswers(fileName + ".ans.txt");
        for (Object o : answers) {
            Object[] answerEntry = (Object[]) o;
            // Letter to option index, e.g. "c" or "C" - 'a' = 2, the third option, whose flag at
            // [2] becomes "true". An answer to a number with no question is skipped.
            int i = Character.toLowerCase(((String) answerEntry[1]).charAt(0)) - 'a'; // we need 0 based index
            System.out.println("setting answer for " + answerEntry[0]);
            // The lookup works because extractAnswers stores the number as an Integer, the same
            // key type that extractQuestions uses.
            if (sortedMap.containsKey(answerEntry[0])) {
                ((String[]) sortedMap.get(answerEntry[0]).getOptions().get(i))[2] = "true";
            }
            
        }
        return new ArrayList(sortedMap.values());
    }

    /**
     * Runs the importer on a fixed local file and prints how many questions were found.
     */
    public static void main(String[] args) throws Exception {
        LLBImporterUP2012 l = new LLBImporterUP2012();
        ArrayList questions = l.loadFile("C:\\temp\\LLB Papers V2\\UP CJ 2012\\MP CJ 2012.txt");
        System.out.println(questions.size());
    }

    /**
     * Keys are the question numbers parsed from group 1. Each option is a three-element array
     * holding the text, a null explanation and the correct flag as a string.
     */
    public static HashMap extractQuestions(String fileName) throws Exception {
        HashMap h = new HashMap();
        FileInputStream fis = new FileInputStream(fileName);
        // The whole file goes into one buffer and is decoded with the platform default charset.
        byte buf[] = new byte[fis.available()];
        fis.read(buf);
        fis.close();
        String s = new String(buf);
        
        Matcher m = questionPattern.matcher(s);
        
        int count = 0;
        // Each find resumes after the previous match. The lookahead in questionPattern leaves the
        // next question's number unconsumed, so every question can be matched in turn.
        while (m.find()) {
            count++;
            if (count == 98) {
                System.out.println("doing 98");
            }
            NonETSQuestion q = new NonETSQuestion();
            q.setProblemstmt(m.group(2).trim());
            ArrayList options = new ArrayList();
            q.setOptions(options);
            options.add(new String[]{m.group(3).trim(), null, "false"});
            options.add(new String[]{m.group(4).trim(), null, "false"});
            options.add(new String[]{m.group(5).trim(), null, "false"});
            options.add(new String[]{m.group(6).trim(), null, "false"});
            System.out.println(count + " --- " + m.group(1));
            h.put(Integer.parseInt(m.group(1)), q);
        }
        return h;
    }
    
    /**
     * Returns pairs of the Integer question number and the answer letter as written, in file
     * order.
     */
    public static ArrayList extractAnswers(String fileName) throws Exception {
        ArrayList answers = new ArrayList();
        FileInputStream fis = new FileInputStream(fileName);
        byte buf[] = new byte[fis.available()];
        fis.read(buf);
        fis.close();
        String s = new String(buf);
        Matcher m = answerPattern.matcher(s);
        int i = 0;
        while (m.find()) {
            i++;
            System.out.println("Ans - " + m.group(1) + " --- " + i + " " + m.group(2));
            answers.add(new Object[]{Integer.parseInt(m.group(1)), m.group(2)});
        }
        return answers;
    }
    
    
}

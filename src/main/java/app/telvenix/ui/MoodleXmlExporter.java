/*
 * Turns a bank's questions into a Moodle XML quiz file. exportQuestionBank asks for the file,
 * calls write, and reports the count or the error in a dialog. write groups the questions into
 * categories and passes each one to writeQuestion, which returns false for any question it cannot
 * express. The static helpers convert field text to HTML, escape markup, wrap CDATA and name
 * embedded images.
 */
package app.telvenix.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import app.AppConstants;
import app.model.AnswerPart;
import app.model.BankMetaData;
import app.model.FillInPart;
import app.model.Image;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.ui.MainFrame;
import app.util.AppGlobals;

/**
 * Writes the questions of a bank as Moodle XML (question bank import format): one category per
 * section, multichoice for option questions, shortanswer for fill-in questions. Question images
 * are embedded in the question text. Drag and drop questions have no Moodle counterpart and are
 * left out.
 */
public class MoodleXmlExporter {

	/**
	 * Captures everything between the opening body tag and the last closing body tag, across lines
	 * and in any case, so an HTML field is exported without its outer html and head wrappers.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public MoodleXmlExporter() {
	}

	/**
	 * Asks for the output file, writes it and tells the user how many questions it holds.
	 */
	public void exportQuestionBank(QuestionBank bank) {
		File file = AppGlobals.chooseFile(MainFrame.instance, AppConstants.TXTDUMP);
		if (file == null) {
			return;
		}
		try {
			// total counts every question in the bank, so its difference from written is the
			// number that writeQuestion skipped.
			int total = ((Map) bank.getQuestions().getItem()).size();
			int written = write(bank, file);
			JOptionPane.showMessageDialog(MainFrame.instance, written + " question(s) written to " + file.getCanonicalPath()
					+ (written < total ? "\r\n" + (total - written) + " drag and drop question(s) left out." : ""),
					"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainFrame.instance, "Unable to write Moodle XML : " + e, "ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes the bank's questions to file; returns the number of questions written.
	 */
	int write(QuestionBank bank, File file) throws IOException {
		BankMetaData meta = (BankMetaData) bank.getBankMetaData().getItem();
		// A missing or blank bank name falls back to "Question Bank", since the name tops every
		// category path.
		String bankName = meta.getBankname() == null || meta.getBankname().trim().length() == 0 ? "Question Bank" : meta.getBankname().trim();
		// a question goes to the category of its first section, questions without one to the bank's
		TreeMap<String, TreeMap<String, Question>> categories = new TreeMap<String, TreeMap<String, Question>>();
		for (Object o : ((Map) bank.getQuestions().getItem()).values()) {
			Question q = (Question) o;
			ArrayList secs = bank.getSectionsForQuestion(q);
			String cat = secs == null || secs.isEmpty() ? "" : ((Section) secs.get(0)).getName();
			// Both maps are TreeMaps. Categories come out sorted by section name, with the empty
			// key for questions without a section first, and the questions in each category are
			// sorted by qid.
			categories.computeIfAbsent(cat, k -> new TreeMap<String, Question>()).put(q.getQid(), q);
		}
		int written = 0;
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz>\n");
			for (Map.Entry<String, TreeMap<String, Question>> cat : categories.entrySet()) {
				// Doubling each slash keeps a name from splitting the path: bank "A/B" with
				// section "Intro" gives "$course$/A//B/Intro", and the empty key gives
				// "$course$/A//B".
				String path = "$course$/" + bankName.replace("/", "//") + (cat.getKey().length() == 0 ? "" : "/" + cat.getKey().replace("/", "//"));
				// The category entry is written before its questions so that the questions
				// following it are imported into it.
				out.write("  <question type=\"category\">\n    <category><text>" + xml(path) + "</text></category>\n  </question>\n");
				for (Question q : cat.getValue().values()) {
					if (writeQuestion(out, bank, meta.getBankid(), q)) {
						written++;
					}
				}
			}
			out.write("</quiz>\n");
		}
		return written;
	}

	private boolean writeQuestion(Writer out, QuestionBank bank, String bankId, Question q) throws IOException {
		// Only answer-part questions are exported; FillInPart ones become shortanswer and every
		// other answer part becomes multichoice.
		if (!(q.getSpecificPart() instanceof AnswerPart)) {
			return false;
		}
		boolean fillIn = q.getSpecificPart() instanceof FillInPart;
		List<Option> options = ((AnswerPart) q.getSpecificPart()).getOptions();
		if (options == null) {
			options = new ArrayList<Option>();
		}
		StringBuilder text = new StringBuilder(html(bank, bankId, q.getProblemstatement(), q.isHTML()));
		if (q.getExhibit() != null && q.getExhibit().trim().length() > 0) {
			text.append(q.isExhibitHTML() ? html(bank, bankId, q.getExhibit(), true) : "<pre>" + AppGlobals.escapeHtml(q.getExhibit()) + "</pre>");
		}
		StringBuilder files = new StringBuilder();
		if (q.getImgs() != null) {
			for (int id : q.getImgs()) {
				Image img = bank.getImageInfo(id);
				if (img == null || img.getData() == null) {
					continue;
				}
				// The name img_<id>.<ext> ties the img tag in the text to its base64 file element,
				// which Moodle resolves through the @@PLUGINFILE@@ prefix.
				String name = "img_" + id + "." + extension(img.getData());
				text.append("<p><img src=\"@@PLUGINFILE@@/" + name + "\" alt=\"" + xml(String.valueOf(img.getName())) + "\"/></p>");
				files.append("      <file name=\"" + name + "\" path=\"/\" encoding=\"base64\">" + Base64.getEncoder().encodeToString(img.getData()) + "</file>\n");
			}
		}
		out.write("  <question type=\"" + (fillIn ? "shortanswer" : "multichoice") + "\">\n");
		out.write("    <name><text>" + xml(q.getQid()) + "</text></name>\n");
		out.write("    <questiontext format=\"html\">\n      <text>" + cdata(text.toString()) + "</text>\n" + files + "    </questiontext>\n");
		out.write("    <generalfeedback format=\"html\"><text>" + cdata(html(bank, bankId, q.getExplanation(), q.isExplHTML())) + "</text></generalfeedback>\n");
		out.write("    <defaultgrade>1</defaultgrade>\n    <penalty>0.3333333</penalty>\n    <hidden>0</hidden>\n");
		out.write("    <idnumber>" + xml(q.getQid()) + "</idnumber>\n");
		if (fillIn) {
			// every option is an accepted answer
			out.write("    <usecase>0</usecase>\n");
			for (Option o : options) {
				// Each option is a full-mark accepted answer, written as escaped plain text rather
				// than HTML because it is compared with what the student types; the usecase 0
				// above makes that comparison ignore case.
				out.write("    <answer fraction=\"100\" format=\"moodle_auto_format\">\n      <text>" + xml(String.valueOf(o.getStatement()).trim()) + "</text>\n");
				out.write("      <feedback format=\"html\"><text>" + cdata(html(bank, bankId, o.getShortcomment(), o.isHTML())) + "</text></feedback>\n    </answer>\n");
			}
		} else {
			int correct = 0;
			for (Option o : options) {
				if (o.isCorrect()) {
					correct++;
				}
			}
			// several correct options share the full mark; wrong ones give nothing
			String fraction = correct == 0 ? "0" : String.format(Locale.ROOT, "%.5f", 100.0 / correct).replaceAll("\\.?0+$", "");
			// single is true for zero or one correct option; with several correct options the
			// question becomes multiple-answer.
			out.write("    <single>" + (correct <= 1) + "</single>\n    <shuffleanswers>0</shuffleanswers>\n    <answernumbering>ABCD</answernumbering>\n");
			for (Option o : options) {
				out.write("    <answer fraction=\"" + (o.isCorrect() ? fraction : "0") + "\" format=\"html\">\n");
				out.write("      <text>" + cdata(html(bank, bankId, o.getStatement(), o.isHTML())) + "</text>\n");
				out.write("      <feedback format=\"html\"><text>" + cdata(html(bank, bankId, o.getShortcomment(), o.isHTML())) + "</text></feedback>\n    </answer>\n");
			}
		}
		out.write("  </question>\n");
		return true;
	}

	/** Text of a question field as HTML, converted the way the bank shows it. */
	private static String html(QuestionBank bank, String bankId, String txt, boolean isHtml) {
		if (txt == null || txt.trim().length() == 0) {
			return "";
		}
		if (isHtml) {
			Matcher m = BODY.matcher(txt);
			// With no body element the whole trimmed text is kept; either way the result goes
			// through the bank's handleExpansion.
			return bank.handleExpansion(m.find() ? m.group(1).trim() : txt.trim());
		}
		Object[] ret = AppGlobals.convertForBank(bankId, txt);
		// convertForBank returns a pair: when its first element is TRUE, the second is used as it
		// stands; otherwise finishText is applied to it.
		return Boolean.TRUE.equals(ret[0]) ? (String) ret[1] : AppGlobals.finishText((String) ret[1]);
	}

	private static String xml(String s) {
		// The & is replaced first, so the ampersands of the entities added afterwards are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String cdata(String s) {
		// Splitting each "]]>" across two CDATA sections keeps it from ending the section early:
		// "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". Empty text gives an empty element.
		return s.length() == 0 ? "" : "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static String extension(byte[] data) {
		// The extension is picked from the data's leading bytes; anything matching neither the PNG
		// nor the JPEG signature is named gif.
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "png";
		}
		if (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "jpg";
		}
		return "gif";
	}
}

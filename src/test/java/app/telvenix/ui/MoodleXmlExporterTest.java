/*
 * Builds a bank with two sections holding four questions: a single-answer question with an image
 * and a two-line explanation, a multiple choice with two correct options, a fill-in, and a
 * drag-and-drop. It exports them with MoodleXmlExporter while answering the file chooser and the
 * result alert, then parses the written file with DOM. The parse walks question elements in
 * document order, remembering the latest category so each real question is mapped to the category
 * it follows. The assertions check the sequence of types, the category paths, escaping, the
 * embedded image, answer fractions and feedback.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.model.DndSpecificPart;
import app.model.FillInPart;
import app.model.Image;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.ToughnessLevel;
import app.ui.EditorGuiDriver.PrivatePreferences;

/**
 * Dump To Moodle XML: the bank's questions become Moodle questions, one category per section.
 */
public class MoodleXmlExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(AppSettings.getInstance());

	/**
	 * Builds an option with the given text and correct flag.
	 */
	private static Option option(String text, boolean correct) {
		Option o = new Option();
		o.setStatement(text);
		o.setCorrect(correct);
		return o;
	}

	/**
	 * getElementsByTagName searches all descendants, not just direct children, so this returns the
	 * first match at any depth, or null when there is none.
	 */
	private static Element child(Element e, String tag) {
		return (Element) e.getElementsByTagName(tag).item(0);
	}

	@Test
	public void bankIsWrittenAsMoodleQuestionsPerSection() throws Exception {
		QuestionBank bank = BankImportPanelTest.newBank(tmp.getRoot(), "mbank");
		Section torts = BankImportPanelTest.section(bank, "Torts");
		Section crimes = BankImportPanelTest.section(bank, "Crimes");
		ToughnessLevel easy = BankImportPanelTest.level(bank, "Easy");
		Question single = BankImportPanelTest.question(bank, "Is 1 < 2?", torts, easy);
		Image img = bank.createNewImg("chart");
		// Four bytes of image data; the exported file element must Base64-decode back to exactly
		// four bytes.
		img.setData(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		bank.addNewImage(img);
		single.setImgs(new int[] { img.getId() });
		// The newline here must come out as <br> in the general feedback.
		single.setExplanation("Line one\nline two");

		Question multi = BankImportPanelTest.question(bank, "Pick two", crimes, easy);
		ArrayList<Option> opts = new ArrayList<Option>();
		opts.add(option("a", true));
		opts.add(option("b", false));
		opts.add(option("c", true));
		MultipleChoicePart mp = new MultipleChoicePart();
		mp.setOptions(opts);
		multi.setSpecificPart(mp);

		Question fill = BankImportPanelTest.question(bank, "Capital of France?", crimes, easy);
		ArrayList<Option> answers = new ArrayList<Option>();
		answers.add(option("Paris", true));
		FillInPart fp = new FillInPart();
		fp.setOptions(answers);
		fill.setSpecificPart(fp);

		Question dnd = BankImportPanelTest.question(bank, "Drag", crimes, easy);
		// The drag-and-drop question is not exported: the alert counts 3 questions although four
		// exist, and the type order has no entry for it.
		dnd.setSpecificPart(new DndSpecificPart());

		File out = new File(tmp.getRoot(), "moodle.xml");
		// The export runs through async because it stops on a file chooser and then an alert;
		// finish waits for it after both are answered.
		Future<?> export = async(() -> new MoodleXmlExporter().exportQuestionBank(bank));
		choose(out);
		String written = ok("ETS Alert");
		assertTrue(written, written.startsWith("3 question(s) written to "));
		finish(export);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		NodeList qs = doc.getElementsByTagName("question");
		Map<String, Element> byName = new HashMap<String, Element>();
		ArrayList<String> order = new ArrayList<String>();
		String category = null;
		Map<String, String> categoryOf = new HashMap<String, String>();
		// A category element sets the current category. Every other question is stored under its
		// name text, which is the question id, together with the category last seen.
		for (int i = 0; i < qs.getLength(); i++) {
			Element q = (Element) qs.item(i);
			String type = q.getAttribute("type");
			order.add(type);
			if (type.equals("category")) {
				category = child(q, "text").getTextContent();
			} else {
				String name = child(child(q, "name"), "text").getTextContent();
				byName.put(name, q);
				categoryOf.put(name, category);
			}
		}
		// Crimes comes first with the multiple choice and the fill-in (shortanswer). Torts follows
		// with the single-answer question, which is also written as multichoice.
		assertEquals("[category, multichoice, shortanswer, category, multichoice]", order.toString());
		assertEquals("$course$/mbank/Torts", categoryOf.get(single.getQid()));
		assertEquals("$course$/mbank/Crimes", categoryOf.get(multi.getQid()));

		Element s = byName.get(single.getQid());
		String text = child(child(s, "questiontext"), "text").getTextContent();
		// The statement's < is escaped in the question text, and the image is referenced through
		// @@PLUGINFILE@@ under a file name built from its id.
		assertTrue(text, text.contains("Is 1 &lt; 2?") && text.contains("@@PLUGINFILE@@/img_" + img.getId() + ".png"));
		Element file = child(s, "file");
		assertEquals("img_" + img.getId() + ".png", file.getAttribute("name"));
		assertEquals(4, Base64.getDecoder().decode(file.getTextContent()).length);
		// The single-answer question is flagged single, and its first answer carries fraction 100.
		assertEquals("true", child(s, "single").getTextContent());
		assertEquals("100", child(s, "answer").getAttribute("fraction"));
		assertTrue(child(child(s, "generalfeedback"), "text").getTextContent().contains("Line one<br>line two"));

		Element m = byName.get(multi.getQid());
		assertEquals("false", child(m, "single").getTextContent());
		NodeList ma = m.getElementsByTagName("answer");
		// Two of the three options are correct. The first correct option gets 50 and the wrong one
		// 0, consistent with 100 shared between the two correct options.
		assertEquals("50", ((Element) ma.item(0)).getAttribute("fraction"));
		assertEquals("0", ((Element) ma.item(1)).getAttribute("fraction"));

		Element f = byName.get(fill.getQid());
		// The fill-in's correct option becomes the shortanswer's answer text.
		assertEquals("Paris", child(child(f, "answer"), "text").getTextContent());
	}
}

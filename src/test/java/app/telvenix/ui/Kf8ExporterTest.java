/*
 * Tests the KF8 export of a bank. generate asks for an output folder and answers a series of
 * prompts, then writes book.html and its companion files there. The first test builds a bank with
 * an HTML question, an explanation, an image and a Standard Tests environment whose criteria lists
 * both questions. It then checks the book, contents page, OPF, NCX, stylesheet and image files.
 * The second bank has only a Practice environment; that test checks the book's declared charset
 * and that the practice test is left out. In both tests, a sampleqids.txt that names one question
 * is placed in the folder before the run.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.acceptOffered;
import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.model.Image;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.model.ToughnessLevel;
import app.ui.EditorGuiDriver.PrivatePreferences;

/**
 * Dump To KF8: generate() asks for the output folder and its options, then writes the book files.
 */
public class Kf8ExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(AppSettings.getInstance());

	/**
	 * The file is decoded as ISO-8859-1, so each byte maps to one char and the accented text in
	 * the second test compares as written.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void generateWritesTheBookFilesIntoTheChosenFolder() throws Exception {
		QuestionBank bank = BankImportPanelTest.newBank(tmp.getRoot(), "kbank");
		Section basics = BankImportPanelTest.section(bank, "1 - Basics");
		ToughnessLevel easy = BankImportPanelTest.level(bank, "Easy");
		Question q1 = BankImportPanelTest.question(bank, "What is 1+1?", basics, easy);
		Question q2 = BankImportPanelTest.question(bank, "Which is <b>bold</b>?", basics, easy);
		q2.setHTML(true);
		q2.setExplanation("Because.");
		Image img = bank.createNewImg("pic");
		// The image data is only three bytes; the export copies them unchanged into the images
		// folder.
		img.setData(new byte[] { 'G', 'I', 'F' });
		bank.addNewImage(img);
		q1.setImgs(new int[] { img.getId() });
		TestEnvironment env = bank.createNewTestEnvironment("Standard Tests");
		bank.addNewTestEnvironment(env);
		TestCriteria test = bank.addNewTestCriteria("Standard Tests", "Test 1");
		test.setType(2);
		test.setQuestionIds(new String[] { q1.getQid(), q2.getQid() });

		File out = tmp.newFolder("book");
		// The sample file names q2, and the book gets a SAMPLEQUESTIONS anchor.
		Files.write(new File(out, "sampleqids.txt").toPath(), q2.getQid().getBytes());
		Kf8Exporter exporter = new Kf8Exporter(bank);
		// generate runs through async so that its prompts can be answered from this thread in the
		// order they appear.
		Future<?> f = async(() -> exporter.generate());
		choose(out);
		yes("ETS Alert"); // padding
		yes("ETS Alert"); // objective-wise sets
		answer("ETS Alert", JOptionPane.NO_OPTION, null); // the sample as padding
		input("Input", "2"); // padding pages
		acceptOffered("Input"); // the authors
		// The last alert gives the canonical path of book.html followed by generated.
		assertEquals(new File(out, "book.html").getCanonicalPath() + " generated.", ok("ETS Alert"));
		finish(f);

		String book = read(new File(out, "book.html"));
		assertTrue(book.contains("What is 1+1?") && book.contains("Which is <b>bold</b>?"));
		assertTrue(book.contains("<a name=\"SAMPLEQUESTIONS\"></a>") && book.contains("<a name=\"padding_1\">"));
		assertTrue(book.contains("<h3>Test 1</h3>") && book.contains("Basics (Answered)") && book.contains("Because."));
		assertTrue(read(new File(out, "thetoc.html")).contains("Objective-wise Questions"));
		assertTrue(read(new File(out, "bookopf.opf")).contains("<dc:creator opf:file-as=\"admin\""));
		assertTrue(read(new File(out, "bookncx.ncx")).contains("<navLabel><text>Standard Tests</text></navLabel>"));
		assertTrue(read(new File(out, "style.css")).contains(".PS {"));
		// The image is written as images/img_ plus its id with a .gif ending, byte for byte.
		assertArrayEquals(new byte[] { 'G', 'I', 'F' }, Files.readAllBytes(new File(out, "images/img_" + img.getId() + ".gif").toPath()));
	}

	@Test
	public void generateWithoutStandardTestsWritesTheBookInItsDeclaredCharset() throws Exception {
		QuestionBank bank = BankImportPanelTest.newBank(tmp.getRoot(), "kbank");
		bank.addNewTestEnvironment(bank.createNewTestEnvironment("Practice"));
		bank.addNewTestCriteria("Practice", "Test 1");
		Question q = BankImportPanelTest.question(bank, "Caf\u00e9 cr\u00e8me?", BankImportPanelTest.section(bank, "1 - Basics"),
				BankImportPanelTest.level(bank, "Easy"));

		File out = tmp.newFolder("book");
		Files.write(new File(out, "sampleqids.txt").toPath(), q.getQid().getBytes());
		Kf8Exporter exporter = new Kf8Exporter(bank);
		Future<?> f = async(() -> exporter.generate());
		choose(out);
		// Both prompts are answered No, so no input for padding pages is asked before the authors.
		answer("ETS Alert", JOptionPane.NO_OPTION, null); // padding
		answer("ETS Alert", JOptionPane.NO_OPTION, null); // objective-wise sets
		acceptOffered("Input"); // the authors
		assertEquals(new File(out, "book.html").getCanonicalPath() + " generated.", ok("ETS Alert"));
		finish(f);

		String book = read(new File(out, "book.html"));
		// The book declares ISO-8859-1 and holds the accented characters in that encoding.
		assertTrue(book.contains("charset=ISO-8859-1") && book.contains("Caf\u00e9 cr\u00e8me?"));
		// A test of an environment other than Standard Tests does not appear as a heading in the
		// book.
		assertTrue(!book.contains("<h3>Test 1</h3>"));
	}
}

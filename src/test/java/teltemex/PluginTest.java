/*
 * Checks the plug-in classes end to end, each test working in a fresh directory from the
 * TemporaryFolder rule. A text paper with a sibling answer file is parsed by the importer into
 * NonETSQuestion lists. Question lists built by questions() and sections() are written by the
 * three exporters as XML or HTML, which the tests read back. Classes are reached both by
 * Class.forName and through FileClassLoader from their compiled .class file, so the same checks
 * cover both routes. The last test runs plug-in main methods in a separate JVM.
 */
package teltemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The any-format plug-ins as the controller uses them: loaded by name or from a .class file,
 * created with newInstance and called through the two interfaces.
 */
public class PluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The second question breaks its options across a newline, so the loader has to carry options
	 * over line ends; ANSWERS marks (b) for both questions.
	 */
	private static final String PAPER = "1. Which court hears appeals? (a) Civil Judge (b) High Court (c) Tehsildar (d) Collector\n"
			+ "2. A contract without consideration is (a) valid (b) void\n(c) voidable (d) illegal\n";
	private static final String ANSWERS = "1. (b)\n2. (b)\n";

	private File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * new File(URI) accepts only file: URIs, so this works when the classes sit on disk as loose
	 * files, not inside a jar.
	 */
	private static File classFile(Class c) throws Exception {
		return new File(c.getResource(c.getSimpleName() + ".class").toURI());
	}

	@Test
	public void loaderFoundByNameOrFromClassFileReadsQuestionsAndAnswers() throws Exception {
		File data = write(tmp.newFile("paper.txt"), PAPER);
		// The answer file's name is the paper's full path with ".ans.txt" appended, e.g.
		// paper.txt.ans.txt.
		write(new File(data.getPath() + ".ans.txt"), ANSWERS);

		Class byName = Class.forName("teltemex.LLBImporterUP2012");
		Class fromFile = new FileClassLoader().findClass(classFile(LLBImporterUP2012.class).getPath(), "teltemex.LLBImporterUP2012");
		// Distinct Class objects show that FileClassLoader defined its own copy from the file
		// instead of returning the already loaded class.
		assertNotSame(byName, fromFile);
		for (Class c : new Class[] { byName, fromFile }) {
			AnyFormatQuestionFileLoader loader = (AnyFormatQuestionFileLoader) c.getDeclaredConstructor().newInstance();
			ArrayList qs = loader.loadFile(data.getPath());
			assertEquals(2, qs.size());
			NonETSQuestion q1 = (NonETSQuestion) qs.get(0);
			NonETSQuestion q2 = (NonETSQuestion) qs.get(1);
			assertEquals("Which court hears appeals?", q1.getProblemstmt());
			// Each option is {text, comment, correct}; the answer (b) maps to index 1, so only
			// that option carries "true".
			assertArrayEquals(new String[] { "High Court", null, "true" }, (String[]) q1.getOptions().get(1));
			assertArrayEquals(new String[] { "Civil Judge", null, "false" }, (String[]) q1.getOptions().get(0));
			assertEquals("illegal", ((String[]) q2.getOptions().get(3))[0]);
			assertEquals("true", ((String[]) q2.getOptions().get(1))[2]);
			assertTrue(loader.getImages().isEmpty());
		}
	}

	@Test
	public void upperCaseAnswersAnswersToNoQuestionAndNumbersInOptionsLoad() throws Exception {
		File data = write(tmp.newFile("paper2.txt"), "1. Which applies? (a) Order 7 (b) Rule 2 (c) None (d) Section 12. of the Code\n"
				+ "2. Which court hears appeals? (a) Civil Judge (b) High Court (c) Tehsildar (d) Collector\n");
		// The answers mix an upper-case letter, an entry for question 7 that does not exist, and
		// out-of-order numbering; (D) must still mark index 3 of question 1, and the stray entry
		// must not break loading.
		write(new File(data.getPath() + ".ans.txt"), "1. (D)\n7. (c)\n2. (b)\n");
		ArrayList qs = new LLBImporterUP2012().loadFile(data.getPath());
		assertEquals(2, qs.size());
		// The "12." inside the option text must not be taken as the start of question 12.
		assertArrayEquals(new String[] { "Section 12. of the Code", null, "true" }, (String[]) ((NonETSQuestion) qs.get(0)).getOptions().get(3));
		assertEquals("true", ((String[]) ((NonETSQuestion) qs.get(1)).getOptions().get(1))[2]);
	}

	/**
	 * A missing class file is expected to surface as NoClassDefFoundError, not as
	 * ClassNotFoundException.
	 */
	@Test(expected = NoClassDefFoundError.class)
	public void missingClassFileIsReported() {
		new FileClassLoader().findClass(new File(tmp.getRoot(), "None.class").getPath(), "teltemex.None");
	}

	/** Questions as the controller hands them over: options are {text, comment, correct, html, html}. */
	private ArrayList questions() {
		ArrayList qs = new ArrayList();
		for (int i = 1; i <= 3; i++) {
			NonETSQuestion q = new NonETSQuestion();
			q.setQid("p.user." + i);
			// Questions 1 and 2 fall in Torts and question 3 in Contracts, which gives the two
			// sections the XML test counts.
			q.setSection(i < 3 ? "Torts" : "Contracts");
			q.setToughness("2");
			q.setProblemstmt("Question " + i + " a<b");
			// Only question 1 has a null explanation and the image name fig1, so those two cases
			// are covered by the first question alone.
			q.setExplanation(i == 1 ? null : "Because " + i);
			ArrayList opts = new ArrayList();
			opts.add(new String[] { "yes " + i, "right", "true", "false", "false" });
			opts.add(new String[] { "no " + i, null, "false", "false", "false" });
			q.setOptions(opts);
			if (i == 1) {
				q.setImgNames(new ArrayList(Arrays.asList("fig1")));
			}
			qs.add(q);
		}
		return qs;
	}

	private HashMap sections() {
		HashMap s = new HashMap();
		s.put("Torts", "Civil wrongs");
		s.put("Contracts", "Agreements");
		return s;
	}

	@Test
	public void sampleExporterFromClassFileWritesXmlAndImages() throws Exception {
		Class c = new FileClassLoader().findClass(classFile(SampleExporter.class).getPath(), "teltemex.SampleExporter");
		AnyFormatQuestionExporter exporter = (AnyFormatQuestionExporter) c.getDeclaredConstructor().newInstance();
		HashMap images = new HashMap();
		// The bytes are arbitrary; the test only expects them copied unchanged to fig1.gif next to
		// the XML file.
		images.put("fig1", new byte[] { 'G', 'I', 'F', '8' });
		File out = new File(tmp.getRoot(), "bank.ets-export.xml");
		ArrayList qs = questions();
		((NonETSQuestion) qs.get(0)).setExhibit("if (a < b && c) {}");
		((NonETSQuestion) qs.get(1)).setProblemstmt("Qu\u00e9 es?");
		exporter.setQuestions(qs, images, sections(), out.getPath());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		// Three questions with two options each give the six option elements asserted below.
		assertEquals(2, doc.getElementsByTagName("section").getLength());
		assertEquals(3, doc.getElementsByTagName("question").getLength());
		Element q1 = (Element) doc.getElementsByTagName("question").item(0);
		String allText = doc.getDocumentElement().getTextContent();
		// Text is compared after XML parsing, so the '<' and '&&' in the statement and exhibit
		// must be escaped or wrapped, and the accented letter must survive the file's encoding.
		assertTrue(allText.contains("Question 1 a<b") && allText.contains("if (a < b && c) {}") && allText.contains("Qu\u00e9 es?"));
		assertTrue(allText.contains("Civil wrongs"));
		assertEquals(6, doc.getElementsByTagName("option").getLength());
		assertTrue(q1.getAttribute("providerQuestionId").startsWith("p.user."));
		assertArrayEquals(new byte[] { 'G', 'I', 'F', '8' }, Files.readAllBytes(new File(tmp.getRoot(), "fig1.gif").toPath()));
	}

	/**
	 * The field is stored with a trailing separator because the test then expects the HTML files
	 * directly inside dir.
	 */
	private static void setOutputDir(Object exporter, File dir) throws Exception {
		Field f = exporter.getClass().getDeclaredField("outputDir");
		f.setAccessible(true);
		f.set(exporter, dir.getPath() + File.separator);
	}

	@Test
	public void htmlExportersWritePagesAndIndex() throws Exception {
		SampleExporter2 pages = new SampleExporter2();
		setOutputDir(pages, tmp.getRoot());
		// The path argument is null here; output goes to the outputDir set above.
		pages.setQuestions(questions(), new HashMap(), sections(), null);
		String torts = new String(Files.readAllBytes(new File(tmp.getRoot(), "jordan_CJQCore_Torts_set1.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(torts.contains("Question 2 a<b") && torts.contains("(b) no 2"));
		// The correct option's letter, a for option 0, is printed in a white font.
		assertTrue(torts.contains("correct answer  : <font color=\"white\">a</font>"));
		String index = new String(Files.readAllBytes(new File(tmp.getRoot(), "index.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(index.contains("Total Questions : 3") && index.contains("jordan_CJQCore_Contracts_set1.html"));

		SampleExporter3 toughest = new SampleExporter3();
		File dir3 = tmp.newFolder("toughest");
		setOutputDir(toughest, dir3);
		ArrayList qs = questions();
		// only the qids on the exporter's own list are written; take one of them from its class file
		Matcher m = Pattern.compile("[\\w.]+\\.v5\\.2\\.102").matcher(new String(Files.readAllBytes(classFile(SampleExporter3.class).toPath()), StandardCharsets.ISO_8859_1));
		// Fails early if no listed qid can be found in the class file, rather than later on a
		// missing HTML line.
		assertTrue(m.find());
		String listed = m.group();
		((NonETSQuestion) qs.get(2)).setQid(listed);
		toughest.setQuestions(qs, new HashMap(), sections(), null);
		String html = new String(Files.readAllBytes(new File(dir3, "toughest_questions_ejb50_certification.html").toPath()), StandardCharsets.UTF_8);
		// Question 3's statement is HTML-escaped and ends with CRLF inside the pre block.
		assertTrue(html.contains("<pre>Question 3 a&lt;b\r\n</pre>"));
		// Question 1, whose qid is not on the list, is left out of the page.
		assertTrue(!html.contains("Question 1") && html.contains("Right Option(s) is/are : a "));
	}

	private static String runMain(String className, File dir) throws Exception {
		// The child JVM uses the running JVM's java.home and class path, and runs in dir so
		// relative file names resolve there.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), className).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is the assertion message, so a non-zero exit shows what the child
		// printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void pluginMainMethodsRun() throws Exception {
		// the importer's main reads its fixed Windows path, which is a plain file name elsewhere
		String fixed = "C:\\temp\\LLB Papers V2\\UP CJ 2012\\MP CJ 2012.txt";
		write(new File(tmp.getRoot(), fixed), PAPER);
		write(new File(tmp.getRoot(), fixed + ".ans.txt"), ANSWERS);
		// After trimming, the output must end with a line holding 2, preceded by a newline.
		assertTrue(runMain("teltemex.LLBImporterUP2012", tmp.getRoot()).trim().endsWith("\n2"));

		String wrapped = runMain("teltemex.SampleExporter3", tmp.getRoot());
		// The exporter's main is expected to print a line containing "Shorted:".
		assertTrue(wrapped.contains("Shorted:"));
	}
}

/*
 * Exercises QuestionBank directly: each test makes a fresh bank file in a JUnit temporary folder
 * through newBank, fills it through the bank's create/add method pairs, and checks what survives
 * save, saveAs, backup, duplicate and reload. The remaining tests cover how test criteria select
 * questions, how question ids are allocated and renamed, what removing a toughness level does,
 * answer grading, the image cache, study-reference expansion points, author rights and a
 * drag-and-drop text field. Reloading goes through the same QuestionBank constructor with the
 * create flag false. With a ProgressListener the test waits on a latch for its done callback
 * before checking the bank; with no listener a broken file is expected to throw from the
 * constructor.
 */
package app.model;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BankModelTest {

	/**
	 * Gives each test method its own empty directory, so bank files named alike in different tests
	 * never clash.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The true flag makes the constructor create the bank file, which appears as the given name
	 * plus ".ets". The trailing 1 and 26 are passed the same way wherever this class opens a bank.
	 */
	private QuestionBank newBank(String name) throws Exception {
		return new QuestionBank(new File(tmp.getRoot(), name).getPath(), true, null, 1, 26);
	}

	/**
	 * Grading and selection compare answers against the correctness flag set here.
	 */
	private static Option option(String text, boolean correct) {
		Option o = new Option();
		o.setStatement(text);
		o.setCorrect(correct);
		return o;
	}

	/**
	 * The question is added to the bank before its sections are assigned. With no sections given,
	 * the question has none, and the criteria and toughness tests then find it under section id
	 * -1.
	 */
	private static Question question(QuestionBank bank, int toughness, Section... secs) {
		Question q = bank.createNewQuestion();
		q.setToughness(toughness);
		bank.addNewQuestion(q);
		bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(secs)));
		return q;
	}

	/**
	 * Fills every kind of bank item and saves. The private key must be absent from the
	 * decompressed file bytes and from the reloaded metadata, while everything else comes back
	 * equal.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void filledBankSurvivesSaveAndReopenWithoutPrivateKey() throws Exception {
		QuestionBank bank = newBank("full");
		assertTrue(new File(tmp.getRoot(), "full.ets").exists());
		// getItem returns an untyped value, so each collection or item is cast to the type the
		// test expects.
		BankMetaData meta = (BankMetaData) bank.getBankMetaData().getItem();
		meta.setBankname("Java Bank");
		meta.setPasspercent(62.5);
		meta.setBankpublickey("PUBLIC-KEY-TEXT");
		meta.setBankprivatekey("SECRET-PRIVATE-KEY-TEXT");
		Author admin = bank.createNewAuthor("ann", "pw");
		bank.addNewAuthor(admin);
		// The logged-in author is the one the bank treats as current for authorship and rights;
		// after reload this first author reports isAdmin.
		bank.loggedinuser = admin;
		Section sec = bank.createNewSection("Loops");
		sec.setExamobjectives("objectives");
		bank.addNewSection(sec);
		ToughnessLevel easy = bank.createNewToughnessLevel("Easy");
		bank.addNewToughnessLevel(easy);
		Image img = bank.createNewImg("pic.png");
		img.setData(new byte[] { 1, 2, 3 });
		bank.addNewImage(img);
		Url url = bank.createNewURL("docs");
		url.setUrl("http://127.0.0.1/docs");
		bank.addNewURL(url);
		StudyReference ref = bank.createNewStudyReference("notes");
		ref.setType("html");
		ref.setData("<html><body><span id=\"intro\">Intro text</span></body></html>".getBytes("UTF-8"));
		bank.addNewStudyReference(ref);
		TestEnvironment env = bank.createNewTestEnvironment("Standard Tests");
		env.setSecsperq(90);
		bank.addNewTestEnvironment(env);
		// Creates the test under the named environment; type 2, as in the criteria test, means a
		// fixed list of question ids.
		TestCriteria tc = bank.addNewTestCriteria("Standard Tests", "Test 1");
		tc.setType(2);
		Question q = question(bank, easy.getId(), sec);
		q.setProblemstatement("What is 1+1?");
		q.setAuthorNotes("note");
		// Questions refer to images and URLs only by their bank ids.
		q.setImgs(new int[] { img.getId() });
		q.setUrls(new int[] { url.getId() });
		MultipleChoicePart part = new MultipleChoicePart();
		part.setOptions(new ArrayList<Option>(Arrays.asList(option("2", true), option("3", false))));
		q.setSpecificPart(part);
		tc.setQuestionIds(new String[] { q.getQid() });
		bank.save();

		// The saved file is gzip data, so it is inflated first. ISO-8859-1 maps every byte to one
		// char, so the text search works on any binary content.
		byte[] raw = unzip(new File(bank.getFullFilePathWithExtension()));
		assertFalse(new String(raw, "ISO-8859-1").contains("SECRET-PRIVATE-KEY-TEXT"));

		// With no listener, loading completes before the constructor returns, so isLoaded and the
		// items can be checked at once.
		QuestionBank back = new QuestionBank(bank.getFullFilePathWithExtension(), false, null, 1, 26);
		assertTrue(back.isLoaded());
		BankMetaData m2 = (BankMetaData) back.getBankMetaData().getItem();
		assertEquals("Java Bank", m2.getBankname());
		assertEquals(62.5, m2.getPasspercent(), 0);
		assertEquals("PUBLIC-KEY-TEXT", m2.getBankpublickey());
		assertNull(m2.getBankprivatekey());
		// The questions map is keyed by qid.
		Question q2 = (Question) ((HashMap) back.getQuestions().getItem()).get(q.getQid());
		// An empty string from compareContents means no field of the reloaded question differs
		// from the original.
		assertEquals("", q2.compareContents(q));
		// The type follows from the specific part: a MultipleChoicePart gives MCQ.
		assertEquals(Question.QuestionType.MCQ, q2.getType());
		assertEquals("Loops", ((Section) back.getSectionsForQuestion(q2).get(0)).getName());
		assertEquals("objectives", ((Section) ((HashMap) back.getSections().getItem()).get(sec.getId())).getExamobjectives());
		assertEquals("Easy", ((ToughnessLevel) ((HashMap) back.getToughnessLevels().getItem()).get(easy.getId())).getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getImageInfo(img.getId()).getData());
		assertEquals("http://127.0.0.1/docs", back.getURLInfo(url.getId()).getUrl());
		assertTrue(back.getAuthor(admin.getId()).isAdmin());
		assertEquals("html", back.getStudyReference("notes").getType());
		// The expansion cache is built from the reference's HTML, keyed by element id; the span
		// with id "intro" yields its inner text.
		assertEquals("Intro text", back.getExpansionCache(ref.getId(), "intro"));
		assertEquals(90, ((List<TestEnvironment>) back.getTestEnvironments().getItem()).get(0).getSecsperq());
		List<TestCriteria> tests = (List<TestCriteria>) ((HashMap) back.getTestCriterias().getItem()).get("Standard Tests");
		assertEquals(Collections.singletonList(q.getQid()), back.getQuestionsIds(tests.get(0)));
		// The info matrix counts questions per "sectionId_toughnessId" key; one question in the
		// one section at the one level gives a count of 1.
		assertEquals(Integer.valueOf(1), ((HashMap) back.getInfomatrix().getItem()).get(sec.getId() + "_" + easy.getId()));
		assertEquals(bank.getMaxQid(), back.getMaxQid());
	}

	/**
	 * Reads the whole gzip stream into memory; transferTo needs Java 9 or later.
	 */
	private static byte[] unzip(File f) throws Exception {
		try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/**
	 * saveAs changes the bank's own path, saveBakup writes a copy without changing it, and
	 * saveDuplicateAs returns a separate bank.
	 */
	@Test
	public void saveAsMovesTheBankAndBackupCopiesLeaveItInPlace() throws Exception {
		QuestionBank bank = newBank("orig");
		bank.addNewSection(bank.createNewSection("S"));
		String moved = new File(tmp.getRoot(), "moved").getPath();
		bank.saveAs(moved);
		// saveAs adds ".ets" to the path it is given.
		assertEquals(moved + ".ets", bank.getFullFilePathWithExtension());
		String bak = new File(tmp.getRoot(), "orig.bak").getPath();
		// The backup path is used as given, with no extension added; it is read back from that
		// exact path below.
		bank.saveBakup(bak);
		assertEquals(moved + ".ets", bank.getFullFilePathWithExtension());
		for (String p : new String[] { moved + ".ets", bak }) {
			assertEquals(1, ((HashMap) new QuestionBank(p, false, null, 1, 26).getSections().getItem()).size());
		}
		// The duplicate is independent: a section added to it leaves the original with its single
		// section.
		QuestionBank dup = bank.saveDuplicateAs(new File(tmp.getRoot(), "dup.ets").getPath());
		dup.addNewSection(dup.createNewSection("T"));
		assertEquals(1, ((HashMap) bank.getSections().getItem()).size());
	}

	/**
	 * A good file reports progress ending at 100 and then done with no error. A truncated file
	 * reports its error through done, leaving the bank unloaded with null metadata. With no
	 * listener, the constructor throws instead.
	 */
	@Test
	public void loadingReportsProgressAndDoneOrTheError() throws Exception {
		QuestionBank bank = newBank("async");
		bank.addNewQuestion(bank.createNewQuestion());
		bank.save();
		// The listener is called while the test thread waits, so progress goes to a synchronized
		// list and the done event is handed over through a latch.
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		// A one-element array lets the anonymous listeners store the event even though the local
		// variable itself is final.
		final BankEvent[] event = new BankEvent[1];
		final CountDownLatch done = new CountDownLatch(1);
		ProgressListener l = new ProgressListener() {
			public void progressed(int p) {
				progress.add(p);
			}

			public void done(BankEvent e) {
				event[0] = e;
				done.countDown();
			}
		};
		QuestionBank loading = new QuestionBank(bank.getFullFilePathWithExtension(), false, l, 1, 26);
		// Ten seconds is the limit; a false result means done was never called.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNull(event[0].getError());
		assertTrue(loading.isLoaded());
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		assertEquals(1, ((HashMap) loading.getQuestions().getItem()).size());

		// a truncated file: the header reads, the rest fails and done carries the error
		File f = new File(bank.getFullFilePathWithExtension());
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// Integer arithmetic keeps two thirds of the bytes: a 3000-byte file becomes 2000
			// bytes.
			raf.setLength(raf.length() * 2 / 3);
		}
		final CountDownLatch failed = new CountDownLatch(1);
		// Cleared so that the earlier successful event cannot satisfy the error check below.
		event[0] = null;
		QuestionBank broken = new QuestionBank(f.getPath(), false, new ProgressListener() {
			public void progressed(int p) {
			}

			public void done(BankEvent e) {
				event[0] = e;
				failed.countDown();
			}
		}, 1, 26);
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		assertNotNull(event[0].getError());
		assertFalse(broken.isLoaded());
		assertNull(broken.getBankMetaData().getItem());
		// The same broken file, opened without a listener, must fail in the constructor itself.
		try {
			new QuestionBank(f.getPath(), false, null, 1, 26);
			fail("a broken file must not load");
		} catch (Exception expected) {
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void criteriaSelectQuestionsPerType() throws Exception {
		QuestionBank bank = newBank("tests");
		Section a = bank.createNewSection("A");
		bank.addNewSection(a);
		ToughnessLevel t1 = bank.createNewToughnessLevel("t1");
		ToughnessLevel t2 = bank.createNewToughnessLevel("t2");
		bank.addNewToughnessLevel(t1);
		bank.addNewToughnessLevel(t2);
		List<String> inA = new ArrayList<String>();
		// Twelve questions in section A at level t1; inA keeps their qids in creation order, so
		// indexes 9 to 11 are the tenth to twelfth.
		for (int i = 0; i < 12; i++) {
			inA.add(question(bank, t1.getId(), a).getQid());
		}
		// The hard question is in A but at level t2; the loose question is at t1 with no section.
		Question hard = question(bank, t2.getId(), a);
		Question loose = question(bank, t1.getId());

		// Random selection draws NOQ questions at the allowed levels, skipping excluded ids.
		// Eligible are the 11 remaining questions of A plus the loose one, 12 in all, so 5 can be
		// met. 20 cannot, so validate then reports a problem.
		TestCriteria random = new TestCriteria();
		random.setType(0);
		random.setNOQ(5);
		random.setToughnesslevels(new int[] { t1.getId() });
		random.setExcludeQids(new String[] { inA.get(0) });
		List<String> picked = bank.getQuestionsIds(random);
		assertEquals(5, picked.size());
		assertFalse(picked.contains(inA.get(0)));
		assertFalse(picked.contains(hard.getQid()));
		assertTrue(bank.validate(random).isEmpty());
		random.setNOQ(20);
		assertFalse(bank.validate(random).isEmpty());

		// Each row is {sectionId, from, to}, 1-based and inclusive, with -1 meaning questions that
		// have no section. calcNOQ sums the rows: (12-10+1)+(1-1+1) = 4. The result follows row
		// order, then creation order within a section. The hard question is excluded by the level
		// filter.
		TestCriteria range = new TestCriteria();
		range.setType(1);
		range.setToughnesslevels(new int[] { t1.getId() });
		range.setSectionranges(new int[][] { { a.getId(), 10, 12 }, { -1, 1, 1 } });
		assertEquals(4, range.calcNOQ());
		assertEquals(Arrays.asList(inA.get(9), inA.get(10), inA.get(11), loose.getQid()), bank.getQuestionsIds(range));
		assertTrue(bank.validate(range).isEmpty());
		// A has only 12 questions at t1, so a range up to 13 gives exactly one validation problem.
		range.setSectionranges(new int[][] { { a.getId(), 10, 13 } });
		assertEquals(1, bank.validate(range).size());

		// A fixed list keeps its given order, and getQuestions leaves out the unknown id, but
		// validate counts that id as one problem.
		TestCriteria fixed = new TestCriteria();
		fixed.setType(2);
		fixed.setQuestionIds(new String[] { hard.getQid(), "NO.SUCH.1", inA.get(3) });
		ArrayList<Question> qs = (ArrayList<Question>) bank.getQuestions(fixed).getItem();
		assertEquals(Arrays.asList(hard, (Question) ((HashMap) bank.getQuestions().getItem()).get(inA.get(3))), qs);
		assertEquals(1, bank.validate(fixed).size());

		// A dynamic criteria returns nothing until ids are set, then returns exactly those ids.
		TestCriteria dynamic = new TestCriteria();
		dynamic.setType(3);
		assertTrue(bank.getQuestionsIds(dynamic).isEmpty());
		dynamic.setQuestionIds(new String[] { loose.getQid() });
		assertEquals(Collections.singletonList(loose.getQid()), bank.getQuestionsIds(dynamic));

		// A criteria left at its defaults fails validation.
		assertFalse(bank.validate(new TestCriteria()).isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void qidCounterAndChangeQid() throws Exception {
		QuestionBank bank = newBank("qids");
		((BankMetaData) bank.getBankMetaData().getItem()).setQidPrefix("JQ");
		Question q = bank.createNewQuestion();
		assertEquals("JQ.U.1", q.getQid());
		bank.addNewQuestion(q);
		// After the counter is reset to 0, the next id would be JQ.U.1 again, but that id is
		// taken, so the counter moves on to 2, which getMaxQid then reports.
		bank.resetQIDCounter(0);
		assertEquals("JQ.U.2", bank.getNewQuestionId()); // JQ.U.1 is taken
		assertEquals(2, bank.getMaxQid());
		Author a = bank.createNewAuthor("a", "p");
		bank.addNewAuthor(a);
		bank.loggedinuser = a;
		// The counter keeps rising across the prefix forms: 3 follows 2 even though the middle
		// part changed.
		assertEquals("JQ." + a.getId() + ".3", bank.getNewQuestionId());

		Section s = bank.createNewSection("S");
		bank.addNewSection(s);
		bank.updateSectionsForQuestion(q, new ArrayList<Section>(Collections.singletonList(s)));
		Question other = bank.createNewQuestion();
		bank.addNewQuestion(other);
		TestCriteria tc = bank.addNewTestCriteria("env", "t");
		tc.setQuestionIds(new String[] { "JQ.U.1" });
		// A rename onto a qid that already exists is refused with false.
		assertFalse(bank.changeQid("JQ.U.1", other.getQid(), false));
		// A successful rename rekeys the question map and updates the question's own qid, its
		// section link and the id lists in test criteria.
		assertTrue(bank.changeQid("JQ.U.1", "JQ.U.99", false));
		assertFalse(bank.doesQIDExist("JQ.U.1"));
		assertSame(q, ((HashMap) bank.getQuestions().getItem()).get("JQ.U.99"));
		assertEquals("JQ.U.99", q.getQid());
		assertEquals(s.getId(), bank.getFirstSectionIdForQuestion("JQ.U.99"));
		assertArrayEquals(new String[] { "JQ.U.99" }, tc.getQuestionIds());
	}

	@Test
	public void removedToughnessLevelMovesQuestionsToReplacement() throws Exception {
		QuestionBank bank = newBank("tough");
		ToughnessLevel t1 = bank.createNewToughnessLevel("t1");
		ToughnessLevel t2 = bank.createNewToughnessLevel("t2");
		bank.addNewToughnessLevel(t1);
		bank.addNewToughnessLevel(t2);
		Question q = question(bank, t1.getId());
		TestCriteria tc = bank.addNewTestCriteria("env", "t");
		tc.setToughnesslevels(new int[] { t1.getId(), t2.getId() });
		bank.removeToughnessLevel(t1, t2);
		assertEquals(t2.getId(), q.getToughness());
		assertArrayEquals(new int[] { t2.getId() }, tc.getToughnesslevels());
		assertFalse(((HashMap) bank.getToughnessLevels().getItem()).containsKey(t1.getId()));
		assertEquals(Integer.valueOf(1), ((HashMap) bank.getInfomatrix().getItem()).get("-1_" + t2.getId()));
	}

	/** Grading rules the attempt tests (QuizAttemptTest) do not reach: an index answer, case, drag and drop. */
	@Test
	public void gradingAnswers() {
		// For a single-choice part the answer can be an option index: 1 is the second option, the
		// correct one.
		SingleChoicePart scq = new SingleChoicePart();
		scq.setOptions(Arrays.asList(option("a", false), option("b", true)));
		assertTrue(Question.evaluate(scq, 1, null));
		assertFalse(Question.evaluate(scq, 0, null));
		// " paris " matches the accepted "Paris", so the match is trimmed and ignores case.
		FillInPart fib = new FillInPart();
		fib.setOptions(Arrays.asList(option("Paris", true)));
		assertTrue(Question.evaluate(fib, " paris ", null));
		// The drag-and-drop key maps each target to a match; an answer equal to the key is
		// correct, and one extra pair makes it wrong.
		DndSpecificPart dnd = new DndSpecificPart();
		HashMap<String, String> key = new HashMap<String, String>();
		key.put("T1", "M1");
		dnd.setPanelInfo(new ComponentData(100, 100, null, null, key));
		HashMap<String, String> answer = new HashMap<String, String>(key);
		assertTrue(Question.evaluate(dnd, answer, null));
		answer.put("T2", "M1");
		assertFalse(Question.evaluate(dnd, answer, null));
	}

	@Test
	public void imageCacheServesBankImagesByUrl() throws Exception {
		QuestionBank bank = newBank("imgs");
		Image img = bank.createNewImg("logo.png");
		img.setData(new byte[] { 1 });
		bank.addNewImage(img);
		java.util.Dictionary cache = bank.getLocalImageCache().getCache();
		assertNotNull(cache.get(new java.net.URL("file:/images/img_" + img.getId() + ".gif")));
		assertNotNull(cache.get(new java.net.URL("file:/images/logo.png")));
		assertNull(cache.get(new java.net.URL("file:/images/img_999.gif")));
	}

	@Test
	public void expansionPointsAndAuthorRights() throws Exception {
		QuestionBank bank = newBank("refs");
		StudyReference ref = bank.createNewStudyReference("notes");
		ref.setType("html");
		ref.setData("<html><body><p id=\"p1\">First <b>para</b></p></body></html>".getBytes("UTF-8"));
		bank.addNewStudyReference(ref);
		// Without any added point, the cache serves the inner HTML of the element with the given
		// id.
		assertEquals("First <b>para</b>", bank.getExpansionCache(ref.getId(), "p1"));
		bank.addExpansionPoint(ref.getId(), "p1", "loops", "Loop text");
		assertEquals("Loop text", bank.getExpansionCache(ref.getId(), "loops"));
		String html = "<a href=\"sref:" + ref.getId() + "_loops\">loops</a>";
		assertEquals("<a href=\"local:" + ref.getId() + ":loops\">loops</a>", bank.handleExpansion(html));
		assertNull(bank.validateExpansions(html.toLowerCase()));
		bank.removeExpansionPoint(ref.getId(), "loops");
		assertEquals(ref.getId() + "_loops", bank.validateExpansions(html.toLowerCase()));

		Author admin = bank.createNewAuthor("admin", "pw");
		assertTrue(bank.addNewAuthor(admin));
		Author user = bank.createNewAuthor("user", "pw");
		assertTrue(bank.addNewAuthor(user));
		// From here the logged-in author is the second one, not the first, who is admin.
		bank.loggedinuser = user;
		assertFalse(bank.addNewAuthor(bank.createNewAuthor("x", "pw")));
		assertFalse(bank.removeAuthor(admin));
		assertTrue(bank.removeAuthor(user));
		assertTrue(admin.checkPassword("pw"));
		// Passwords are compared with case.
		assertFalse(admin.checkPassword("PW"));

		// A rename (as StudyReferencePanel does it) is found under the new name and removable.
		ref.setName("chapter 1");
		bank.setChanged(true);
		// Lookup by the new name returns the same object.
		assertSame(ref, bank.getStudyReference("chapter 1"));
		bank.removeStudyReference(ref);
		assertTrue(((HashMap) bank.getStudyrefs().getItem()).isEmpty());
	}

	@Test
	public void dragAndDropTextFieldTakesInput() {
		javax.swing.JTextField f = (javax.swing.JTextField) ComponentSpec.createComponent(
				new ComponentSpec("F1", "", "TEXTFIELD", 12, 0, 0, 0, false, false, false));
		assertTrue(f.isEditable());
		assertEquals(12, f.getColumns());
	}
}

/*
 * Exercises QuestionBankController's Tools commands on the bank window that QbcTestBase builds.
 * The commands covered are question id fixing, replacing and renumbering, id randomizing, the id
 * counter, the Standard Tests tools, test reordering, Compare and Import Sections. Each command is
 * started with async, and its prompts are answered in the order it shows them with input, yes,
 * answer and choose. Its report is read with output, and finish then waits for the command to end.
 * The test then checks ids, author notes, test contents and the bank's changed flag; fresh ids
 * follow the Q.U.n pattern from the bank's counter, as qids shows.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.output;
import static app.ui.EditorGuiDriver.showingDialog;
import static app.ui.EditorGuiDriver.waitFor;
import static app.ui.EditorGuiDriver.waitForDialog;
import static app.ui.EditorGuiDriver.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppConstants;
import app.model.BankMetaData;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.ui.NodeType;
import app.util.KeyUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The controller's Tools on a real bank: the question id rules, the standard tests' tools,
 * Compare and Import Sections.
 */
public class QbcToolsTest extends QbcTestBase {

	Question q1, q2, q3;

	/**
	 * Two questions go in basics and one in advanced. Created in this order they take Q.U.1, Q.U.2
	 * and Q.U.3, which every id assertion below relies on.
	 */
	void threeQuestions() {
		q1 = question("What is A?", basics);
		q2 = question("What is B?", basics);
		q3 = question("Which C?", advanced);
	}

	/**
	 * Copies the bank's question-map keys into a new set, so the snapshot is unaffected by later
	 * renames.
	 */
	Set<String> qids() {
		return new HashSet<String>(((HashMap<String, Question>) bank.getQuestions().getItem()).keySet());
	}

	@Test
	public void fixQuestionIdsRenamesIdsWithoutThePrefixFromTheCounter() throws Exception {
		// Q.U.2 is renamed to OLD.7 so it lacks the prefix. Answering No leaves it alone;
		// answering Yes renames it from the counter. The counter already stands at 3, so the new
		// id is Q.U.4, not the freed Q.U.2.
		threeQuestions();
		bank.changeQid(q2.getQid(), "OLD.7", false);
		q2.setAuthorNotes("keep");
		// Clearing the flag lets the final assertion prove that the fix marked the bank changed.
		bank.setChanged(false);

		Future<?> f = async(() -> c.fixQuestionIds());
		answer("ETS Alert", JOptionPane.NO_OPTION, null);
		finish(f);
		assertEquals("OLD.7", q2.getQid());

		f = async(() -> c.fixQuestionIds());
		assertTrue(yes("ETS Alert").contains("changed to Q.U."));
		assertEquals("OLD.7 changed to Q.U.4\r\n", output("Fix Question IDs"));
		finish(f);
		assertEquals(new HashSet<String>(Arrays.asList("Q.U.1", "Q.U.4", "Q.U.3")), qids());
		// The old id is appended to the existing notes after a CRLF.
		assertEquals("keep\r\nOld QID:OLD.7", q2.getAuthorNotes());
		assertTrue(bank.isChanged());
	}

	@Test
	public void replaceQuestionIdsLeavesTakenIdsAlone() throws Exception {
		// The two inputs give the text replaced and its replacement. Q.U.1 would become Q.V.1,
		// which q3 already holds, so it is left and reported. Q.U.2 becomes Q.V.2 and records its
		// old id in the notes.
		threeQuestions();
		bank.changeQid(q3.getQid(), "Q.V.1", false);
		Future<?> f = async(() -> c.replaceQuestionIds());
		yes("ETS Alert");
		input("Input", "U.");
		input("Input", "V.");
		yes("ETS Alert");
		String report = output("Replace Question IDs");
		finish(f);
		assertTrue(report, report.contains("Q.U.1 WAS NOT changed"));
		assertTrue(report, report.contains("Q.U.2 changed to Q.V.2"));
		assertEquals(new HashSet<String>(Arrays.asList("Q.U.1", "Q.V.2", "Q.V.1")), qids());
		assertEquals("Old QID:Q.U.2", q2.getAuthorNotes());
	}

	@Test
	public void bulkChangeRenumbersMatchingQuestionsPastTakenNumbers() throws Exception {
		// The first run gives a non-numeric start number, which is rejected with no id changed.
		// The second run renumbers the two statements matching "What" from 2.
		threeQuestions();
		Future<?> f = async(() -> c.changeQuestionIds());
		input("Input", "What");
		input("Input", "x");
		assertTrue(answer("Select an Option", JOptionPane.OK_OPTION, null).contains("Invalid starting number x"));
		finish(f);
		assertEquals(new HashSet<String>(Arrays.asList("Q.U.1", "Q.U.2", "Q.U.3")), qids());

		f = async(() -> c.changeQuestionIds());
		input("Input", "What");
		input("Input", "2");
		yes("ETS Alert");
		String report = output("Change Question IDs");
		finish(f);
		// 2 and 3 are taken: the two matches get 4 and 5; "Which C?" keeps its id.
		assertTrue(report, report.endsWith("Total 2 Qids were changed. \r\n"));
		assertEquals(new HashSet<String>(Arrays.asList("Q.U.4", "Q.U.5", "Q.U.3")), qids());
		assertEquals("Q.U.3", q3.getQid());
	}

	@Test
	public void randomizeListsTheOtherIdsWithoutPrefixPerLine() throws Exception {
		// With five questions, 2 is given first and then the ids to leave out, written both with
		// and without the Q. prefix. The remaining three ids are listed without the prefix, two on
		// the first line and one on the second, and the bank stays unchanged.
		threeQuestions();
		question("What is D?", basics);
		question("What is E?", basics);
		bank.setChanged(false);
		Future<?> f = async(() -> c.randomizeQuestionIds());
		input("ETS Input", "2");
		input("ETS Input", "U.1;Q.U.2");
		String[] lines = output("Randomized Question IDs").split("\r\n");
		finish(f);
		assertEquals(2, lines.length);
		assertEquals(2, lines[0].split(",").length);
		Set<String> listed = new HashSet<String>(Arrays.asList((lines[0] + lines[1]).split(",")));
		assertEquals(new HashSet<String>(Arrays.asList("U.3", "U.4", "U.5")), listed);
		assertFalse(bank.isChanged());
	}

	@Test
	public void resetQidCounterTakesOnlyPositiveNumbers() throws Exception {
		// Both "abc" and "0" are refused, and each leaves the maximum id at 3. A value of 40 sets
		// the counter so the next new question gets Q.U.41.
		threeQuestions();
		for (String bad : new String[] { "abc", "0" }) {
			Future<?> f = async(() -> c.resetQidCounter());
			input("Input", bad);
			finish(f);
			assertEquals(3, bank.getMaxQid());
		}
		Future<?> f = async(() -> c.resetQidCounter());
		input("Input", "40");
		finish(f);
		assertEquals("Q.U.41", bank.createNewQuestion().getQid());
	}

	/**
	 * Adds a test named name to environment env with the given type and the questions' ids in
	 * argument order.
	 */
	TestCriteria test(String env, String name, int type, Question... qs) {
		TestCriteria t = bank.addNewTestCriteria(env, name);
		t.setType(type);
		String[] ids = new String[qs.length];
		for (int i = 0; i < qs.length; i++) ids[i] = qs[i].getQid();
		t.setQuestionIds(ids);
		return t;
	}

	/**
	 * Creates the environment named "Standard Tests" that the Standard Tests tools work on.
	 */
	void standardTests() {
		bank.addNewTestEnvironment(bank.createNewTestEnvironment("Standard Tests"));
	}

	@Test
	public void trimTestsShortensOnlyLongHardCodedTests() throws Exception {
		// Both a non-numeric count and an unknown environment give "Invalid Input.". With 2 and
		// Standard Tests, A loses its last two ids and keeps the first three in order. B, with two
		// ids, and R, of type 1, are left as they were.
		threeQuestions();
		Question q4 = question("What is D?", basics), q5 = question("What is E?", basics);
		standardTests();
		TestCriteria a = test("Standard Tests", "A", 2, q1, q2, q3, q4, q5);
		TestCriteria b = test("Standard Tests", "B", 2, q1, q2);
		TestCriteria r = test("Standard Tests", "R", 1, q1, q2, q3);

		Future<?> f = async(() -> c.trimTests());
		input("ETS Input", "x");
		assertEquals("Invalid Input.", ok("Message"));
		finish(f);

		f = async(() -> c.trimTests());
		input("ETS Input", "2");
		input("ETS Input", "No Such Tests");
		assertEquals("Invalid Input.", ok("Message"));
		finish(f);

		bank.setChanged(false);
		f = async(() -> c.trimTests());
		input("ETS Input", "2");
		input("ETS Input", "Standard Tests");
		String report = output("Trim Tests");
		finish(f);
		assertTrue(report, report.contains("From: A Removed: " + q4.getQid() + "," + q5.getQid() + ",\r\n"));
		assertArrayEquals(new String[] { q1.getQid(), q2.getQid(), q3.getQid() }, a.getQuestionIds());
		assertEquals(2, b.getQuestionIds().length);
		assertEquals(3, r.getQuestionIds().length);
		assertTrue(bank.isChanged());
	}

	@Test
	public void analyseStandardTestsFindsDuplicatesAndUnusedQuestions() throws Exception {
		// With no Standard Tests environment only a message is shown. With A holding q1 and q2 and
		// B holding q2 and q3, Q.U.2 is listed as a duplicate in both tests. The question in no
		// test is listed as U.4 without the Q. prefix. In the per-id listing Q.U.2 is attributed
		// to B.
		threeQuestions();
		Future<?> f = async(() -> c.analyzeStandardTests());
		assertEquals("There are no Standard Tests in this question bank", ok("Message"));
		finish(f);

		Question q4 = question("What is D?", basics);
		standardTests();
		test("Standard Tests", "A", 2, q1, q2);
		test("Standard Tests", "B", 2, q2, q3);
		bank.setChanged(false);
		f = async(() -> c.analyzeStandardTests());
		String report = output("Standard Tests Analysis");
		finish(f);
		assertTrue(report, report.startsWith("Duplicates:\r\nQ.U.2:[A, B]\r\n\r\nUnused Qids:\r\nU.4|\r\n"));
		assertTrue(report, report.contains("A:2:[Q.U.1, Q.U.2]\r\nB:2:[Q.U.2, Q.U.3]\r\n"));
		assertTrue(report, report.contains("Q.U.1:A\r\nQ.U.2:B\r\nQ.U.3:B\r\n"));
		assertFalse(bank.isChanged());
		assertEquals(q4.getQid(), "Q.U.4");
	}

	@Test
	public void cleanupDropsMissingIdsAndQuestionsOfUnwantedSections() throws Exception {
		// A holds q1, a missing Q.U.99, q3 and q2. Entering advanced's id makes q3 unwanted, so
		// Q.U.99 is dropped as unfound and Q.U.3 as unwanted. q1 and q2 remain in their original
		// order, taking A from 4 ids to 2.
		threeQuestions();
		standardTests();
		TestCriteria a = test("Standard Tests", "A", 2, q1, q3);
		a.setQuestionIds(new String[] { q1.getQid(), "Q.U.99", q3.getQid(), q2.getQid() });
		bank.setChanged(false);

		Future<?> f = async(() -> c.cleanUpStandardTests());
		input("Input", "" + advanced.getId());
		String report = output("Standard Tests Clean up");
		finish(f);
		assertEquals("A := Total Qs in original:4 Unfound (1) : [Q.U.99] Unwanted Qids (1) : [Q.U.3] Final Total Qs: 2\r\n", report);
		assertArrayEquals(new String[] { q1.getQid(), q2.getQid() }, a.getQuestionIds());
		assertTrue(bank.isChanged());
	}

	@Test
	public void moveTestPositionStartsFromTheSelectedTest() throws Exception {
		standardTests();
		final TestCriteria a = test("Standard Tests", "A", 2);
		final TestCriteria b = test("Standard Tests", "B", 2);
		// select looks up tree nodes, so the test first waits for the environment node and its two
		// test nodes to appear.
		waitFor("tests in tree", 5000, () -> frame.treePanel.environments.node.getChildCount() == 1
				&& frame.treePanel.environments.node.getChildAt(0).getChildCount() == 2);
		select(NodeType.TESTCRITERIA, b);

		Future<?> f = async(() -> c.moveTestCriteria());
		JOptionPane pane = find(waitForDialog("ETS Input").getContentPane(), JOptionPane.class);
		// The prompt is prefilled with the selected test's environment and name, and the user
		// appends a position. Position 0 moves B ahead of A.
		assertEquals("Standard Tests;B;", pane.getInitialSelectionValue());
		input("ETS Input", "Standard Tests;B;0");
		assertEquals("Test moved from 1 To 0", ok("ETS Alert"));
		finish(f);
		List tests = (List) ((HashMap) bank.getTestCriterias().getItem()).get("Standard Tests");
		assertEquals(Arrays.asList(b, a), tests);

		f = async(() -> c.moveTestCriteria());
		// Without a position the move is refused.
		input("ETS Input", "Standard Tests;B");
		assertTrue(ok("ETS Alert").startsWith("Unable to move test"));
		finish(f);
	}

	/** Another bank file beside this one. */
	QuestionBank otherBank(String name) throws Exception {
		// Creates another bank file in the temporary folder, beside this bank.
		return new QuestionBank(new File(tmp.getRoot(), name).getPath(), true, null, 1, 0);
	}

	@Test
	public void compareReportsDifferentExtraAndSameQuestions() throws Exception {
		threeQuestions();
		File other = new File(tmp.getRoot(), "other.ets");
		// The backup captures Q.U.1 to Q.U.3 before the edits. Changing q1, removing q3 and adding
		// q4 then give one difference and one extra question on each side, with Q.U.2 the same in
		// both.
		bank.saveBakup(other.getPath());
		q1.setProblemstatement("What is A now?");
		bank.removeQuestion(q3, true);
		Question q4 = question("What is D?", basics);

		Future<?> f = async(() -> c.compareBank());
		choose(other);
		String report = output("Comparison Details");
		finish(f);
		assertTrue(report, report.startsWith("Differences: 1\r\nQ.U.1\t-"));
		assertTrue(report, report.contains("Extra Questions in Source : 1\r\n" + q4.getQid() + ",\r\n"));
		assertTrue(report, report.contains("Extra Questions in Target : 1\r\nQ.U.3,\r\n"));
		assertTrue(report, report.contains("Same Questions: 1\r\nQ.U.2,\r\n"));
	}

	@Test
	public void compareOpensABankWithPublicKeyOnlyWithItsKeys() throws Exception {
		// A 512-bit key pair is made, and its public key is stored in the other bank's metadata.
		KeyPair keys = KeyUtil.generateKeyPair(512);
		QuestionBank locked = otherBank("locked");
		((BankMetaData) locked.getBankMetaData().getItem()).setBankpublickey(KeyUtil.publicKeyToString(keys.getPublic()));
		locked.save();
		File lockedFile = new File(locked.getFullFilePathWithExtension());

		// No key file: the user is asked for one and cancels; nothing is compared.
		Future<?> f = async(() -> c.compareBank());
		choose(lockedFile);
		assertTrue(answer("ETS Alert", JOptionPane.CANCEL_OPTION, null).contains("encrypted using Security Keys"));
		finish(f);
		assertNull(showingDialog("Comparison Details"));

		// With the matching key file the comparison is shown.
		File keyFile = tmp.newFile("bank.key");
		// Private key first, then public, each written with writeUTF.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(keyFile));
		out.writeUTF(KeyUtil.privateKeyToString(keys.getPrivate()));
		out.writeUTF(KeyUtil.publicKeyToString(keys.getPublic()));
		out.close();
		// The preference under SECURITYKEY + ".lastdir" points at the key file itself; the message
		// then names bank.key. Neither bank holds any question, so the comparison reports no
		// differences.
		AppSettings.getInstance().prefs.put(AppConstants.SECURITYKEY + ".lastdir", keyFile.getPath());
		f = async(() -> c.compareBank());
		choose(lockedFile);
		assertTrue(ok("Message").contains("bank.key"));
		assertTrue(output("Comparison Details").startsWith("Differences: 0"));
		finish(f);
	}

	@Test
	public void importSectionsCopiesSectionsOfAnUnencryptedBankOnly() throws Exception {
		// A section with HTML objectives is saved in an unencrypted source bank. Importing it adds
		// a third section to this bank's two, keeping its objectives and HTML flag.
		QuestionBank src = otherBank("src");
		Section net = src.createNewSection("Networking");
		net.setExamobjectives("<b>Routing</b>");
		net.setHtml(true);
		src.addNewSection(net);
		src.save();

		Future<?> f = async(() -> c.importSections());
		choose(new File(src.getFullFilePathWithExtension()));
		assertEquals("1 section(s) imported.", ok("ETS Alert"));
		finish(f);
		List<String> names = new ArrayList<String>();
		Section copy = null;
		for (Object o : ((HashMap) bank.getSections().getItem()).values()) {
			names.add(((Section) o).getName());
			if ("Networking".equals(((Section) o).getName())) copy = (Section) o;
		}
		assertEquals(3, names.size());
		assertEquals("<b>Routing</b>", copy.getExamobjectives());
		assertTrue(copy.isHtml());

		((BankMetaData) src.getBankMetaData().getItem()).setBankpublickey("PUBLICKEY-TEXT");
		src.save();
		f = async(() -> c.importSections());
		choose(new File(src.getFullFilePathWithExtension()));
		assertEquals("Sections can be imported only from an Unencrypted ets file.", ok("ETS Alert"));
		finish(f);
		assertEquals(3, ((HashMap) bank.getSections().getItem()).size());
	}
}

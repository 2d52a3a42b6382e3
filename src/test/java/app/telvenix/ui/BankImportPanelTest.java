/*
 * Builds a source bank and a target bank in a temporary folder, each with an administrator logged
 * in, sets BankImportPanel's check boxes, calls loadQuestions and inspects the target bank and the
 * panel's log. Source sections map to target sections of the same name. Questions whose qid
 * already exists in the target are skipped, overwritten or given new ids, depending on the boxes.
 * The last test clicks Load Now twice while holding the panel's lock and checks that only one
 * import happens.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.model.Author;
import app.model.Image;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.StudyReference;
import app.model.ToughnessLevel;
import app.model.Url;

/**
 * Import of another bank: the user's choices in BankImportPanel decide what arrives in the
 * target bank.
 */
public class BankImportPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Logs in the first author so imported questions can take the target's author id.
	 */
	static QuestionBank newBank(File dir, String name) throws Exception {
		QuestionBank b = new QuestionBank(new File(dir, name).getPath(), true, null, 1, 0);
		Author admin = b.createNewAuthor("admin", "pw");
		b.addNewAuthor(admin);
		b.loggedinuser = admin;
		return b;
	}

	static Section section(QuestionBank b, String name) {
		Section s = b.createNewSection(name);
		b.addNewSection(s);
		return s;
	}

	static ToughnessLevel level(QuestionBank b, String name) {
		ToughnessLevel t = b.createNewToughnessLevel(name);
		b.addNewToughnessLevel(t);
		return t;
	}

	/** An added single-choice question in section s whose first of two options is correct. */
	static Question question(QuestionBank b, String text, Section s, ToughnessLevel t) {
		Question q = b.createNewQuestion();
		q.setProblemstatement(text);
		q.setToughness(t.getId());
		Option right = new Option();
		right.setStatement("right");
		right.setCorrect(true);
		Option wrong = new Option();
		wrong.setStatement("wrong");
		ArrayList<Option> opts = new ArrayList<Option>();
		opts.add(right);
		opts.add(wrong);
		SingleChoicePart part = new SingleChoicePart();
		part.setOptions(opts);
		q.setSpecificPart(part);
		b.addNewQuestion(q);
		// Raw list, as updateSectionsForQuestion takes an ArrayList of sections.
		ArrayList secs = new ArrayList();
		secs.add(s);
		b.updateSectionsForQuestion(q, secs);
		return q;
	}

	static Map questions(QuestionBank b) {
		return (Map) b.getQuestions().getItem();
	}

	@Test
	public void chosenItemsArriveInTargetBank() throws Exception {
		QuestionBank source = newBank(tmp.getRoot(), "source");
		Section srcLaw = section(source, "Law");
		Section srcSkip = section(source, "Skipped");
		ToughnessLevel srcHard = level(source, "Hard");
		Image img = source.createNewImg("diagram");
		img.setData(new byte[] { 1, 2, 3 });
		source.addNewImage(img);
		Url url = source.createNewURL("home");
		url.setUrl("http://127.0.0.1/home");
		source.addNewURL(url);
		StudyReference ref = source.createNewStudyReference("Tips");
		ref.setData("read more".getBytes());
		source.addNewStudyReference(ref);
		Question kept = question(source, "Imported question", srcLaw, srcHard);
		kept.setImgs(new int[] { img.getId() });
		kept.setUrls(new int[] { url.getId() });
		Question skipped = question(source, "Ignored question", srcSkip, srcHard);

		QuestionBank target = newBank(tmp.getRoot(), "target");
		section(target, "Another");
		Section tgtLaw = section(target, "Law");
		ToughnessLevel tgtTough = level(target, "Tough");
		Image existing = target.createNewImg("older");
		target.addNewImage(existing);

		BankImportPanel panel = new BankImportPanel(target, source);
		panel.keepQidsBox.setSelected(true);
		((javax.swing.JCheckBox) panel.sectionCheckBoxes.get("Skipped")).setSelected(true);
		panel.loadQuestions();

		Question q = (Question) questions(target).get(kept.getQid());
		assertNotNull(q);
		assertEquals("Imported question", q.getProblemstatement());
		assertFalse(questions(target).containsKey(skipped.getQid()));
		// the source section is mapped to the target section of the same name
		assertEquals(tgtLaw.getId(), ((Section) target.getSectionsForQuestion(q).get(0)).getId());
		// The source level's name has no match in the target, yet the question ends up at the
		// target's only level.
		assertEquals(tgtTough.getId(), q.getToughness());
		// The image arrives as a copy in the target, referenced by the id the question now holds.
		Image copied = target.getImageInfo(q.getImgs()[0]);
		assertEquals("diagram", copied.getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, copied.getData());
		assertEquals("http://127.0.0.1/home", target.getURLInfo(q.getUrls()[0]).getUrl());
		assertEquals("read more", new String(target.getStudyReference("Tips").getData()));
		// Imported questions take the id of the target's logged-in author.
		assertEquals(target.loggedinuser.getId(), q.getAuthorid());
		String log = panel.messageArea.getText();
		assertTrue(log, log.contains("1 Questions Loaded.") && log.contains("Ignoring " + skipped.getQid()));
		assertEquals("DONE", panel.loadButton.getText());
	}

	@Test
	public void existingQidsAreSkippedOverwrittenOrGivenNewIds() throws Exception {
		QuestionBank source = newBank(tmp.getRoot(), "source");
		Question src = question(source, "source text", section(source, "S"), level(source, "L"));
		QuestionBank target = newBank(tmp.getRoot(), "target");
		Section ts = section(target, "T");
		ToughnessLevel tl = level(target, "L");
		Question same = question(target, "target text", ts, tl);
		target.changeQid(same.getQid(), src.getQid(), false);
		// A shallow copy, so later changes to the target's map do not alter the snapshot.
		HashMap before = new HashMap(questions(target));

		BankImportPanel skip = new BankImportPanel(target, source);
		skip.keepQidsBox.setSelected(true);
		// By default an existing qid is skipped, leaving the target's map and text unchanged.
		skip.loadQuestions();
		assertEquals(before, questions(target));
		assertEquals("target text", same.getProblemstatement());

		BankImportPanel overwrite = new BankImportPanel(target, source);
		overwrite.keepQidsBox.setSelected(true);
		overwrite.overwriteQuestionsBox.setSelected(true);
		// With overwrite on, the same keys remain but the content under the qid is the source's.
		overwrite.loadQuestions();
		assertEquals(before.keySet(), questions(target).keySet());
		assertEquals("source text", ((Question) questions(target).get(src.getQid())).getProblemstatement());

		BankImportPanel newIds = new BankImportPanel(target, source);
		// Without keeping qids, the question gets a new id and is added: one more entry.
		newIds.loadQuestions();
		assertEquals(before.size() + 1, questions(target).size());
	}

	@Test
	public void aQuickSecondClickOnLoadNowDoesNotImportAgain() throws Exception {
		QuestionBank source = newBank(tmp.getRoot(), "source");
		question(source, "Only question", section(source, "S"), level(source, "L"));
		QuestionBank target = newBank(tmp.getRoot(), "target");
		section(target, "S");
		level(target, "L");
		BankImportPanel panel = new BankImportPanel(target, source);
		clickTwiceAndWait(panel, panel.loadButton);
		assertEquals(1, questions(target).size());
	}

	/**
	 * Two quick clicks on a panel's Load Now, then waits for the load (and any second one) to end.
	 * The worker waits for the panel's lock, so both clicks come before it can run.
	 */
	static void clickTwiceAndWait(Object panel, JButton load) throws Exception {
		synchronized (panel) {
			onEdt(() -> {
				load.doClick(0);
				load.doClick(0);
			});
		}
		// Polls for up to 10000 ms until the button reads DONE.
		waitFor("the load", 10000, () -> "DONE".equals(load.getText()));
		// The half-second pause gives a second load, had one started, time to finish before the
		// count is checked.
		Thread.sleep(500);
	}
}

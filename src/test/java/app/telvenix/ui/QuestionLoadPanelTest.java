/*
 * Checks that questions from a file loader, plus hand-built loader questions, reach the bank
 * through QuestionLoadPanel with the right part type, options, sections, toughness and images. The
 * first test writes a data file and an answer file and loads them with a loader made by class
 * name. It appends two extra questions and one image, builds a bank with two sections and two
 * levels, maps the panel's combo boxes, and calls loadQuestions. It then indexes the bank's
 * questions by problem statement to check each one. The second test checks that two quick clicks
 * on the load button add the question only once.
 */
package app.telvenix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.model.AnswerPart;
import app.model.FillInPart;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.ToughnessLevel;
import teltemex.AnyFormatQuestionFileLoader;
import teltemex.NonETSQuestion;

/**
 * Load From File: a loader found by name reads a data file, and QuestionLoadPanel adds the
 * questions to the bank with the sections and toughness levels the user mapped.
 */
public class QuestionLoadPanelTest {

	/**
	 * Each test gets a fresh directory, removed afterwards, which holds both the data file and the
	 * bank.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadedQuestionsArriveInMappedSections() throws Exception {
		File data = tmp.newFile("paper.txt");
		// Two questions with four options each; by the answer file below, question 1's correct
		// option is (b), at index 1, and question 2's is (a).
		Files.write(data.toPath(), "1. First? (a) w (b) r (c) w2 (d) w3\n2. Second? (a) r (b) w (c) w2 (d) w3\n".getBytes());
		// The answers sit beside the data file, under its path plus ".ans.txt"; the assert that
		// option index 1 of "First?" is correct depends on the loader reading them.
		Files.write(new File(data.getPath() + ".ans.txt").toPath(), "1. (b)\n2. (a)\n".getBytes());
		// The loader is built through reflection with its no-argument constructor, so the named
		// class must have one and must implement AnyFormatQuestionFileLoader, or the cast fails.
		AnyFormatQuestionFileLoader loader = (AnyFormatQuestionFileLoader) Class.forName("teltemex.LLBImporterUP2012").getDeclaredConstructor().newInstance();
		ArrayList qs = loader.loadFile(data.getPath());
		HashMap images = loader.getImages();

		// one more question as another loader may give it: a section, a level, an image, two answers
		NonETSQuestion extra = new NonETSQuestion();
		extra.setProblemstmt("<b>Third</b>");
		extra.setQInHtml(true);
		extra.setSection("Law");
		extra.setToughness("Hard");
		// The name "fig" has to match the key put into the images map below, which is how the bank
		// later finds the bytes for this question.
		extra.setImgNames(new ArrayList(Arrays.asList("fig")));
		ArrayList opts = new ArrayList();
		// The asserts below expect index 1 as the short comment and a fourth "true" to mark the
		// option as HTML; " TRUE " on option b must still count as correct despite spaces and
		// case, and three-element arrays must be accepted.
		opts.add(new String[] { "a", "c1", "true", "true" });
		opts.add(new String[] { "b", null, " TRUE " });
		opts.add(new String[] { "c", null, "false" });
		extra.setOptions(opts);
		qs.add(extra);
		NonETSQuestion fill = new NonETSQuestion();
		fill.setProblemstmt("Fill ___");
		// Marked fill-in, so it is expected to become a FillInPart even though its single option
		// is stored like a choice.
		fill.setFillIn(true);
		ArrayList fopts = new ArrayList();
		fopts.add(new String[] { "word", null, "true" });
		fill.setOptions(fopts);
		qs.add(fill);
		images.put("fig", new byte[] { 7, 8 });

		// The helpers from BankImportPanelTest create the bank inside the temporary folder and add
		// named sections and levels to it.
		QuestionBank bank = BankImportPanelTest.newBank(tmp.getRoot(), "bank");
		Section general = BankImportPanelTest.section(bank, "General");
		Section law = BankImportPanelTest.section(bank, "Law");
		ToughnessLevel easy = BankImportPanelTest.level(bank, "Easy");
		ToughnessLevel hard = BankImportPanelTest.level(bank, "Hard");

		// The panel collects the section and toughness names found in the questions, one combo box
		// per name; sectionByCombo and toughnessByCombo map each combo to its name.
		QuestionLoadPanel panel = new QuestionLoadPanel(bank, qs, images);
		// the user maps the found names; rows left alone keep the first choice
		for (Object o : panel.sectionByCombo.entrySet()) {
			// Only the name "Law" goes to the Law section, and every other found name goes to
			// General; the loop for levels does the same with "Hard".
			Map.Entry e = (Map.Entry) o;
			((JComboBox) e.getKey()).setSelectedItem("Law".equals(e.getValue()) ? law : general);
		}
		for (Object o : panel.toughnessByCombo.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			((JComboBox) e.getKey()).setSelectedItem("Hard".equals(e.getValue()) ? hard : easy);
		}
		panel.loadQuestions();

		Map<String, Question> loaded = new HashMap<String, Question>();
		// Keying by problem statement requires the four statements to differ; expected size 4 is
		// the two loaded questions plus extra plus fill.
		for (Object o : ((Map) bank.getQuestions().getItem()).values()) {
			Question q = (Question) o;
			loaded.put(q.getProblemstatement(), q);
		}
		assertEquals(4, loaded.size());
		// The loader is expected to strip the "1." number and the option text, leaving only
		// "First?" as the statement.
		Question first = loaded.get("First?");
		assertTrue(first.getSpecificPart() instanceof SingleChoicePart);
		List<Option> fo = ((AnswerPart) first.getSpecificPart()).getOptions();
		assertEquals(4, fo.size());
		assertTrue(fo.get(1).isCorrect() && !fo.get(0).isCorrect());
		assertEquals(general, bank.getSectionsForQuestion(first).get(0));
		// The question stores the level's id, not the level object.
		assertEquals(easy.getId(), first.getToughness());

		Question third = loaded.get("<b>Third</b>");
		assertTrue(third.isHTML() && third.getSpecificPart() instanceof MultipleChoicePart);
		List<Option> to = ((AnswerPart) third.getSpecificPart()).getOptions();
		// Option c with "false" must stay incorrect, while b's padded " TRUE " counts as correct.
		assertTrue(to.get(0).isHTML() && to.get(1).isCorrect() && !to.get(2).isCorrect());
		assertEquals("c1", to.get(0).getShortcomment());
		assertEquals(law, bank.getSectionsForQuestion(third).get(0));
		assertEquals(hard.getId(), third.getToughness());
		// The image is stored in the bank and found through the id held in the question's image
		// list.
		assertArrayEquals(new byte[] { 7, 8 }, bank.getImageInfo(third.getImgs()[0]).getData());

		assertTrue(loaded.get("Fill ___").getSpecificPart() instanceof FillInPart);
		assertTrue(panel.logArea.getText().contains("4 Questions Loaded."));
	}

	/**
	 * clickTwiceAndWait presses the load button twice in quick succession; only one question may
	 * result, so the second press must not start another load.
	 */
	@Test
	public void aQuickSecondClickOnLoadNowDoesNotLoadAgain() throws Exception {
		NonETSQuestion only = new NonETSQuestion();
		only.setProblemstmt("Only?");
		ArrayList opts = new ArrayList();
		opts.add(new String[] { "yes", null, "true" });
		only.setOptions(opts);
		QuestionBank bank = BankImportPanelTest.newBank(tmp.getRoot(), "bank");
		BankImportPanelTest.section(bank, "General");
		BankImportPanelTest.level(bank, "Easy");
		// A null images map is passed, which the panel must accept for questions without images.
		QuestionLoadPanel panel = new QuestionLoadPanel(bank, new ArrayList(Arrays.asList(only)), null);
		BankImportPanelTest.clickTwiceAndWait(panel, panel.loadButton);
		assertEquals(1, ((Map) bank.getQuestions().getItem()).size());
	}
}

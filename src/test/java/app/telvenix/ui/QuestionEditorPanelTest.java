/*
 * Tests the question editor panel alone in a frame, on a real bank. Each test loads a new question
 * into the panel and changes it through buttons, pickers and editor panes on the EDT. It then
 * calls updateTabTitles, after which the assertions find the panel's fields copied into the
 * question. Buttons that open modal dialogs are clicked through later, the dialog is answered by
 * title from the test thread, and finish joins the click. Every window is disposed after each
 * test.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.button;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.findAll;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.press;
import static app.ui.EditorGuiDriver.waitForDialog;
import static app.ui.EditorGuiDriver.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.ComponentData;
import app.model.DndSpecificPart;
import app.model.FillInPart;
import app.model.Image;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.ToughnessLevel;
import app.model.Url;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The question editor on a real bank, driven through its buttons; the modal dialogs it opens
 * are answered from the test thread.
 */
public class QuestionEditorPanelTest extends BankTestBase {
	/**
	 * Built on the EDT in setUp, and each load call shows a new question in it.
	 */
	private QuestionEditorPanel panel;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		bank.loggedinuser = bank.createNewAuthor("author", "pw"); // a save stamps the logged-in user
		onEdt(() -> {
			panel = new QuestionEditorPanel(bank);
			frame = new JFrame("QuestionEditorPanelTest");
			frame.getContentPane().add(panel);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception {
		// Disposes every window, stray dialogs included, so none carries over to the next test.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	// ------------------------------------------------------------------ helpers

	private static Option option(String statement, boolean correct) {
		// Builds a detached option with only its statement and correct flag set.
		Option o = new Option();
		o.setStatement(statement);
		o.setCorrect(correct);
		return o;
	}

	/** A new question of the bank, with the given part, shown in the editor. */
	private Question load(app.model.QuestionPart part) throws Exception {
		// The bank creates the question, so each one gets its own qid. A null part leaves the
		// answer type to the editor.
		Question q = bank.createNewQuestion();
		q.setSpecificPart(part);
		bank.addNewQuestion(q);
		onEdt(() -> panel.update(bank.getWrapper(q), null));
		return q;
	}

	private static SingleChoicePart scq() {
		// A single-choice part with option 4, marked correct, and option 5.
		SingleChoicePart p = new SingleChoicePart();
		p.setOptions(new ArrayList<Option>(Arrays.asList(option("4", true), option("5", false))));
		return p;
	}

	private void save() throws Exception {
		// updateTabTitles is the step after which the tests find the panel's fields in the
		// question, so it serves as the save here.
		onEdt(() -> panel.updateTabTitles());
	}

	// ------------------------------------------------------------------ 1 toolbar

	@Test
	public void toolbarSetsQidSectionsAndToughness() throws Exception {
		Section net = bank.createNewSection("Networking");
		bank.addNewSection(net);
		ToughnessLevel hard = bank.createNewToughnessLevel("Hard");
		bank.addNewToughnessLevel(hard);
		Question q = load(scq());

		// The qid button is labelled with the current qid, so it is found by that text.
		Future<?> f = later(() -> button(panel, q.getQid()).doClick());
		input("Override Question ID", "Q.own.1");
		finish(f);
		onEdt(() -> panel.sectionPicker.selectSections(new HashSet<Section>(Arrays.asList(net))));
		// The section button reads NONE before any section is set. Clicking it brings up Exam
		// Sections, whose OK applies the picker's choice.
		f = later(() -> button(panel, "NONE").doClick());
		ok("Exam Sections");
		finish(f);
		onEdt(() -> panel.toughnessPicker.levelTable.setRowSelectionInterval(0, 0));
		// The toughness button reads Invalid until a level is chosen. Selected row 0 must be Hard,
		// as the assertion below shows.
		f = later(() -> button(panel, "Invalid").doClick());
		ok("Toughness Levels");
		finish(f);
		onEdt(() -> {
			// After the dialogs the buttons relabel, sections as html lines and toughness by name.
			assertEquals("<html>Networking<br></html>", button(panel, "<html>Networking<br></html>").getText());
			assertEquals("Hard", button(panel, "Hard").getText());
		});

		save();
		assertEquals("Q.own.1", q.getQid());
		assertTrue(bank.doesQIDExist("Q.own.1"));
		assertEquals(Arrays.asList(net), bank.getSectionsForQuestion(q));
		assertEquals(hard.getId(), q.getToughness());
		assertTrue(bank.isChanged());
	}

	@Test
	public void takenQidIsRefused() throws Exception {
		Question other = load(scq());
		Question q = load(scq());
		Future<?> f = later(() -> button(panel, q.getQid()).doClick());
		input("Override Question ID", other.getQid());
		// The refusal comes as a second dialog with the same title, and it must be answered before
		// the click can finish.
		assertEquals("This Question ID already exists in the question bank.", ok("Override Question ID"));
		finish(f);
		String qid = q.getQid();
		save();
		assertEquals(qid, q.getQid());
	}

	// ------------------------------------------------------------------ 2 problem, exhibit, preview

	@Test
	public void problemAndExhibitAreSavedAndPreviewed() throws Exception {
		Question q = load(scq());
		onEdt(() -> {
			find(panel.problemPanel, JEditorPane.class).setText("What is 2+2?");
			find(panel.exhibitPanel, JEditorPane.class).setText("int x = 2 + 2;");
		});
		// View opens a modal preview, so the click runs later and Close ends it before finish.
		Future<?> f = later(() -> button(panel, "View").doClick());
		JDialog preview = waitForDialog("Question Preview");
		String previewed = find(preview, JEditorPane.class).getText();
		press(preview, "Close");
		finish(f);
		assertTrue(previewed, previewed.contains("What is 2+2?"));
		assertTrue(previewed, previewed.contains("int x = 2 + 2;"));

		save();
		assertEquals("What is 2+2?", q.getProblemstatement());
		assertEquals("int x = 2 + 2;", q.getExhibit());
		// Text set in plain panes saves with isHTML false.
		assertFalse(q.isHTML());
	}

	// ------------------------------------------------------------------ 3 the answer

	private void addOption(String statement, boolean correct) throws Exception {
		// Add Option opens a modal. The statement and the Correct? toggle are set on the EDT
		// before OK.
		Future<?> f = later(() -> button(panel.mcqPanel, "Add Option").doClick());
		JDialog d = waitForDialog("Add New Option");
		onEdt(() -> {
			find(d, JEditorPane.class).setText(statement);
			button(d, "Correct?").setSelected(correct);
		});
		ok("Add New Option");
		finish(f);
	}

	@Test
	public void optionsAreAddedDeletedAndSavedByCorrectCount() throws Exception {
		// With a null part, two correct options save as a MultipleChoicePart.
		Question q = load(null);
		addOption("Paris", true);
		addOption("Lyon", true);
		save();
		assertTrue(q.getSpecificPart() instanceof MultipleChoicePart);
		List<Option> opts = ((MultipleChoicePart) q.getSpecificPart()).getOptions();
		assertEquals(2, opts.size());
		assertEquals("Paris", opts.get(0).getStatement());
		assertTrue(opts.get(1).isCorrect());

		// delete the second row, then ask for one correct option
		onEdt(() -> {
			// The Lyon row is found by its editor text rather than by position.
			Container lyonRow = findAll(panel.mcqPanel, QuestionEditorPanel.OptionRow.class).stream()
					.filter(r -> find(r, JEditorPane.class).getText().contains("Lyon")).findFirst().get();
			button(lyonRow, "Delete").doClick();
			// One Correct Option? makes the save produce a SingleChoicePart holding only Paris.
			button(panel.mcqPanel, "One Correct Option?").doClick();
		});
		save();
		assertTrue(q.getSpecificPart() instanceof SingleChoicePart);
		opts = ((SingleChoicePart) q.getSpecificPart()).getOptions();
		assertEquals(1, opts.size());
		assertEquals("Paris", opts.get(0).getStatement());
	}

	@Test
	public void fillInMarksAllCorrectAndDoesNotLeakIntoNextQuestion() throws Exception {
		Question q = load(null);
		addOption("four", false);
		// Fill In Type? saves a FillInPart whose only option is correct, though it was added as
		// incorrect.
		onEdt(() -> button(panel.mcqPanel, "Fill In Type?").doClick());
		save();
		assertTrue(q.getSpecificPart() instanceof FillInPart);
		assertTrue(((FillInPart) q.getSpecificPart()).getOptions().get(0).isCorrect());

		// Loading a fresh question must leave the Fill In toggle cleared.
		load(null);
		onEdt(() -> assertFalse(button(panel.mcqPanel, "Fill In Type?").isSelected()));
	}

	@Test
	public void dndLayoutFromDesignerIsSaved() throws Exception {
		Question q = load(new DndSpecificPart());
		JDialog.setDefaultLookAndFeelDecorated(true); // a window frame, as a desktop draws it, narrows the 500 pixels
		Future<?> f = later(() -> button(panel.dndPanel, "Edit").doClick());
		JDialog d = waitForDialog("Drag and Drop Designer");
		// Decoration is switched off right after the designer opens, so only that dialog gets the
		// frame.
		JDialog.setDefaultLookAndFeelDecorated(false);
		onEdt(() -> {
			// Buttons with empty text are skipped by the bounds check.
			for (JButton b : findAll(d.getContentPane(), JButton.class)) // every tool lies whole inside its row
				assertTrue(b.getText(), b.getText().isEmpty() || new Rectangle(b.getParent().getSize()).contains(b.getBounds()));
			button(d, "Movable").doClick();
			button(d, "Target").doClick();
			// M1 is chosen in the combo, and Apply links it to the target. It is saved below as
			// the association from T1 to M1.
			find(d, JComboBox.class).setSelectedItem("M1");
			button(d, "Apply").doClick();
			button(d, "OK").doClick();
		});
		finish(f);
		onEdt(() -> assertEquals(1, findAll(panel.dndPanel, app.ui.DragPanel.class).size()));
		save();
		assertTrue(q.getSpecificPart() instanceof DndSpecificPart);
		ComponentData cd = ((DndSpecificPart) q.getSpecificPart()).getPanelInfo();
		// The layout saves two components, the movable and the target.
		assertEquals(2, cd.getComponents().size());
		assertEquals("M1", cd.getAssociations().get("T1"));
	}

	// ------------------------------------------------------------------ 4 images and URLs

	@Test
	public void imagesAndUrlsArePickedAndRemoved() throws Exception {
		Image img = bank.createNewImg("dot.png");
		img.setData(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		bank.addNewImage(img);
		Url url = bank.createNewURL("Docs");
		url.setUrl("http://127.0.0.1/docs");
		bank.addNewURL(url);
		Question q = load(scq());

		// The selection is set in the picker first, and then Select Images' OK attaches it.
		onEdt(() -> panel.imagePicker.selectImageArray(new Image[] { img }));
		Future<?> f = later(() -> button(panel, "Add Image").doClick());
		ok("Select Images");
		finish(f);
		onEdt(() -> panel.urlPicker.selectUrlsInArray(new Url[] { url }));
		f = later(() -> button(panel, "Add URL").doClick());
		ok("Select URLs");
		finish(f);
		save();
		assertArrayEquals(new int[] { img.getId() }, q.getImgs());
		assertArrayEquals(new int[] { url.getId() }, q.getUrls());

		onEdt(() -> {
			button(panel, "Remove Image Ref").doClick();
			button(panel, "Remove URL Ref").doClick();
		});
		save();
		// Removing the references leaves the question's arrays null, while the image itself stays
		// in the bank.
		assertNull(q.getImgs());
		assertNull(q.getUrls());
		assertNotNull(bank.getImageInfo(img.getId()));
	}

	@Test
	public void addUrlKeepsTheUrlsAlreadyAttached() throws Exception {
		Url url = bank.createNewURL("Docs");
		bank.addNewURL(url);
		Question q = bank.createNewQuestion();
		q.setSpecificPart(scq());
		q.setUrls(new int[] { url.getId() });
		bank.addNewQuestion(q);
		onEdt(() -> panel.update(bank.getWrapper(q), null));

		// Add URL with no new selection must keep the URL already on the question.
		Future<?> f = later(() -> button(panel, "Add URL").doClick());
		ok("Select URLs");
		finish(f);
		save();
		assertArrayEquals(new int[] { url.getId() }, q.getUrls());
	}

	// ------------------------------------------------------------------ 5 explanation and notes

	@Test
	public void explanationAndAuthorNotesAreSaved() throws Exception {
		Question q = load(scq());
		onEdt(() -> {
			find(panel.explanationPanel, JEditorPane.class).setText("Two and two make four.");
			// Tab 3 is a scroll pane whose view is the authors' notes editor.
			JScrollPane notes = (JScrollPane) panel.tabs.getComponentAt(3);
			((JEditorPane) notes.getViewport().getView()).setText("check the source");
		});
		save();
		assertEquals("Two and two make four.", q.getExplanation());
		assertEquals("check the source", q.getAuthorNotes());
		// The titles of tabs that have content gain a plus sign.
		assertEquals("Explanation +", panel.tabs.getTitleAt(2));
		assertEquals("Authors' Notes +", panel.tabs.getTitleAt(3));
	}

	// ------------------------------------------------------------------ 6 serialize

	@Test
	public void serializedQuestionIsReadBack() throws Exception {
		Question q = load(scq());
		File file = new File(tmp.getRoot(), "q.ser");
		onEdt(() -> {
			find(panel.problemPanel, JEditorPane.class).setText("Original text");
			panel.updateTabTitles();
			// Serialize writes the panel's question to the path in the field. DeSerialize reads it
			// back into the panel and restores the original text.
			find(panel.serializePanel, JTextField.class).setText(file.getPath());
			button(panel.serializePanel, "Serialize").doClick();
		});
		assertTrue(file.length() > 0);
		onEdt(() -> {
			find(panel.problemPanel, JEditorPane.class).setText("Changed");
			button(panel.serializePanel, "DeSerialize").doClick();
			assertEquals("Original text", find(panel.problemPanel, JEditorPane.class).getText());
		});
		save();
		assertEquals("Original text", q.getProblemstatement());
		// The part stays a SingleChoicePart after the round trip.
		assertTrue(q.getSpecificPart() instanceof SingleChoicePart);
	}

	@Test
	public void deserializedQuestionWithoutAnswerLeavesFillInMode() throws Exception {
		Question blank = load(null);
		File file = new File(tmp.getRoot(), "blank.ser");
		onEdt(() -> {
			find(panel.serializePanel, JTextField.class).setText(file.getPath());
			// The blank question, which has no part, is written first.
			button(panel.serializePanel, "Serialize").doClick();
		});
		FillInPart fib = new FillInPart();
		fib.setOptions(new ArrayList<Option>(Arrays.asList(option("four", true))));
		Question q = load(fib);
		// DeSerialize over this question needs Yes on an ETS Alert.
		Future<?> f = later(() -> button(panel.serializePanel, "DeSerialize").doClick());
		yes("ETS Alert");
		finish(f);
		// The blank has no answer, so Fill In is cleared.
		onEdt(() -> assertFalse(button(panel.mcqPanel, "Fill In Type?").isSelected()));
		// The save warns twice in order, first for no options and then for no correct option. It
		// leaves a MultipleChoicePart, and the question keeps its own qid.
		f = later(() -> panel.updateTabTitles());
		assertEquals("This question is set as MCQ but has no option.", ok("Inconsistent Data"));
		assertEquals("This question has no correct option.", ok("Inconsistent Data"));
		finish(f);
		assertTrue(q.getSpecificPart() instanceof MultipleChoicePart);
		assertFalse(blank.getQid().equals(q.getQid()));
	}
}

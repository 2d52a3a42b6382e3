package app.telvenix.ui;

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
import app.model.QuestionBank;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.ToughnessLevel;
import app.model.Url;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The question editor on a real bank, driven through its buttons; the modal dialogs it opens
 * are answered from the test thread.
 */
public class QuestionEditorPanelTest {
	private File dir;
	private QuestionBank bank;
	private QuestionEditorPanel panel;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("qeptest").toFile();
		bank = new QuestionBank(new File(dir, "qep.ets").getPath(), true, null, 1, 0);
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
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
				.forEach(File::delete);
	}

	// ------------------------------------------------------------------ helpers

	interface Action {
		void run() throws Exception;
	}

	private static void onEdt(Action a) throws Exception {
		AtomicReference<Exception> err = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				a.run();
			} catch (Exception e) {
				err.set(e);
			}
		});
		// let the rows that addOption adds later appear
		SwingUtilities.invokeAndWait(() -> {
		});
		if (err.get() != null)
			throw err.get();
	}

	/** Runs action on the event thread; answers the modal dialogs it opens, one driver each. */
	@SafeVarargs
	private static void modal(Action action, Consumer<Dialog>... drivers) throws Exception {
		Set<Window> seen = new HashSet<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				seen.add(w);
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> err = new AtomicReference<Exception>();
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Exception e) {
				err.set(e);
			} finally {
				done.countDown();
			}
		});
		for (Consumer<Dialog> driver : drivers) {
			Dialog dialog = null;
			for (int i = 0; i < 200 && dialog == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && w.isShowing() && !seen.contains(w) && ((Dialog) w).isModal())
						dialog = (Dialog) w;
			}
			assertNotNull("no dialog opened", dialog);
			seen.add(dialog);
			final Dialog d = dialog;
			SwingUtilities.invokeAndWait(() -> driver.accept(d));
		}
		assertTrue("dialog did not close", done.await(10, TimeUnit.SECONDS));
		onEdt(() -> {
		});
		if (err.get() != null)
			throw err.get();
	}

	private static <T extends Component> List<T> all(Container c, Class<T> type, Predicate<T> p) {
		List<T> found = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k)))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(all((Container) k, type, p));
		}
		return found;
	}

	private static <T extends Component> T first(Container c, Class<T> type, Predicate<T> p) {
		List<T> l = all(c, type, p);
		assertFalse("not found: " + type.getSimpleName(), l.isEmpty());
		return l.get(0);
	}

	private static AbstractButton button(Container c, String text) {
		return first(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static void click(Dialog d, String text) {
		button(d, text).doClick();
	}

	private static Option option(String statement, boolean correct) {
		Option o = new Option();
		o.setStatement(statement);
		o.setCorrect(correct);
		return o;
	}

	/** A new question of the bank, with the given part, shown in the editor. */
	private Question load(app.model.QuestionPart part) throws Exception {
		Question q = bank.createNewQuestion();
		q.setSpecificPart(part);
		bank.addNewQuestion(q);
		onEdt(() -> panel.update(bank.getWrapper(q), null));
		return q;
	}

	private static SingleChoicePart scq() {
		SingleChoicePart p = new SingleChoicePart();
		p.setOptions(new ArrayList<Option>(Arrays.asList(option("4", true), option("5", false))));
		return p;
	}

	private void save() throws Exception {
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

		modal(() -> button(panel, q.getQid()).doClick(), d -> {
			first(d, JTextField.class, f -> true).setText("Q.own.1");
			click(d, "OK");
		});
		onEdt(() -> panel.sectionPicker.selectSections(new HashSet<Section>(Arrays.asList(net))));
		modal(() -> button(panel, "NONE").doClick(), d -> click(d, "OK"));
		onEdt(() -> panel.toughnessPicker.levelTable.setRowSelectionInterval(0, 0));
		modal(() -> button(panel, "Invalid").doClick(), d -> click(d, "OK"));
		onEdt(() -> {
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
		modal(() -> button(panel, q.getQid()).doClick(), d -> {
			first(d, JTextField.class, f -> true).setText(other.getQid());
			click(d, "OK");
		}, refusal -> click(refusal, "OK"));
		String qid = q.getQid();
		save();
		assertEquals(qid, q.getQid());
	}

	// ------------------------------------------------------------------ 2 problem, exhibit, preview

	@Test
	public void problemAndExhibitAreSavedAndPreviewed() throws Exception {
		Question q = load(scq());
		onEdt(() -> {
			first(panel.problemPanel, JEditorPane.class, p -> true).setText("What is 2+2?");
			first(panel.exhibitPanel, JEditorPane.class, p -> true).setText("int x = 2 + 2;");
		});
		String[] previewed = new String[1];
		modal(() -> button(panel, "View").doClick(), d -> {
			previewed[0] = first(d, JEditorPane.class, p -> true).getText();
			click(d, "Close");
		});
		assertTrue(previewed[0], previewed[0].contains("What is 2+2?"));
		assertTrue(previewed[0], previewed[0].contains("int x = 2 + 2;"));

		save();
		assertEquals("What is 2+2?", q.getProblemstatement());
		assertEquals("int x = 2 + 2;", q.getExhibit());
		assertFalse(q.isHTML());
	}

	// ------------------------------------------------------------------ 3 the answer

	private void addOption(String statement, boolean correct) throws Exception {
		modal(() -> button(panel.mcqPanel, "Add Option").doClick(), d -> {
			first(d, JEditorPane.class, p -> true).setText(statement);
			((JCheckBox) button(d, "Correct?")).setSelected(correct);
			click(d, "OK");
		});
	}

	@Test
	public void optionsAreAddedDeletedAndSavedByCorrectCount() throws Exception {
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
			Container lyonRow = first(panel.mcqPanel, QuestionEditorPanel.OptionRow.class,
					r -> !all(r, JEditorPane.class, p -> p.getText().contains("Lyon")).isEmpty());
			button(lyonRow, "Delete").doClick();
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
		onEdt(() -> button(panel.mcqPanel, "Fill In Type?").doClick());
		save();
		assertTrue(q.getSpecificPart() instanceof FillInPart);
		assertTrue(((FillInPart) q.getSpecificPart()).getOptions().get(0).isCorrect());

		load(null);
		onEdt(() -> assertFalse(button(panel.mcqPanel, "Fill In Type?").isSelected()));
	}

	@Test
	public void dndLayoutFromDesignerIsSaved() throws Exception {
		Question q = load(new DndSpecificPart());
		modal(() -> button(panel.dndPanel, "Edit").doClick(), d -> {
			click(d, "Movable");
			click(d, "Target");
			first(d, JComboBox.class, c -> true).setSelectedItem("M1");
			click(d, "Apply");
			click(d, "OK");
		});
		onEdt(() -> assertEquals(1, all(panel.dndPanel, app.ui.DragPanel.class, p -> true).size()));
		save();
		assertTrue(q.getSpecificPart() instanceof DndSpecificPart);
		ComponentData cd = ((DndSpecificPart) q.getSpecificPart()).getPanelInfo();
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

		onEdt(() -> panel.magpipePicker.selectImageArray(new Image[] { img }));
		modal(() -> button(panel, "Add Image").doClick(), d -> click(d, "OK"));
		onEdt(() -> panel.urlPicker.selectUrlsInArray(new Url[] { url }));
		modal(() -> button(panel, "Add URL").doClick(), d -> click(d, "OK"));
		save();
		assertArrayEquals(new int[] { img.getId() }, q.getImgs());
		assertArrayEquals(new int[] { url.getId() }, q.getUrls());

		onEdt(() -> {
			button(panel, "Remove Image Ref").doClick();
			button(panel, "Remove URL Ref").doClick();
		});
		save();
		assertNull(q.getImgs());
		assertNull(q.getUrls());
		assertNotNull(bank.getImageInfo(img.getId()));
	}

	// ------------------------------------------------------------------ 5 explanation and notes

	@Test
	public void explanationAndAuthorNotesAreSaved() throws Exception {
		Question q = load(scq());
		onEdt(() -> {
			first(panel.explanationPanel, JEditorPane.class, p -> true).setText("Two and two make four.");
			JScrollPane notes = (JScrollPane) panel.tabs.getComponentAt(3);
			((JEditorPane) notes.getViewport().getView()).setText("check the source");
		});
		save();
		assertEquals("Two and two make four.", q.getExplanation());
		assertEquals("check the source", q.getAuthorNotes());
		assertEquals("Explanation +", panel.tabs.getTitleAt(2));
		assertEquals("Authors' Notes +", panel.tabs.getTitleAt(3));
	}

	// ------------------------------------------------------------------ 6 serialize

	@Test
	public void serializedQuestionIsReadBack() throws Exception {
		Question q = load(scq());
		File file = new File(dir, "q.ser");
		onEdt(() -> {
			first(panel.problemPanel, JEditorPane.class, p -> true).setText("Original text");
			panel.updateTabTitles();
			first(panel.serializePanel, JTextField.class, f -> true).setText(file.getPath());
			button(panel.serializePanel, "Serialize").doClick();
		});
		assertTrue(file.length() > 0);
		onEdt(() -> {
			first(panel.problemPanel, JEditorPane.class, p -> true).setText("Changed");
			button(panel.serializePanel, "DeSerialize").doClick();
			assertEquals("Original text", first(panel.problemPanel, JEditorPane.class, p -> true).getText());
		});
		save();
		assertEquals("Original text", q.getProblemstatement());
		assertTrue(q.getSpecificPart() instanceof SingleChoicePart);
	}
}

package app.telvenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.model.Question;
import app.model.QuestionBank;
import app.model.ToughnessLevel;

/** The Toughness Levels tab: add, rename, remove with a replacement level for its questions. */
public class ToughnessLevelEditorTest {

	File dir;
	String path;
	QuestionBank bank;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("toughnesstab").toFile();
		path = new File(dir, "bank.ets").getPath();
		bank = new QuestionBank(path, true, null, 1, 0);
	}

	@After
	public void tearDown() {
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	ToughnessLevel addLevel(String name) {
		ToughnessLevel t = bank.createNewToughnessLevel(name);
		bank.addNewToughnessLevel(t);
		return t;
	}

	Question addQuestion(ToughnessLevel t) {
		Question q = bank.createNewQuestion();
		q.setToughness(t.getId());
		bank.addNewQuestion(q);
		return q;
	}

	// ---- answering the panel's modal dialogs from another thread ----

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Types text (unless null) into the dialog's field and presses the button labelled key's text. */
	static Consumer<Window> press(String key, String text) {
		return w -> {
			if (text != null) {
				find(w, JTextField.class, null).setText(text);
			}
			find(w, AbstractButton.class, UIManager.getString(key)).doClick();
		};
	}

	/** Runs action on the EDT; each dialog it opens in turn is answered by the next step. */
	@SafeVarargs
	static void runAnswering(Runnable action, Consumer<Window>... steps) throws Exception {
		Set<Window> seen = new HashSet<Window>();
		Thread t = new Thread(() -> {
			for (Consumer<Window> step : steps) {
				Window shown = null;
				for (int i = 0; i < 200 && shown == null; i++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && seen.add(w)) {
							shown = w;
						}
					}
					if (shown == null) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (shown == null) {
					return;
				}
				final Window w = shown;
				SwingUtilities.invokeLater(() -> step.accept(w));
			}
		});
		t.setDaemon(true);
		t.start();
		SwingUtilities.invokeAndWait(action);
	}

	// ---- tests ----

	@Test
	public void addRenameAndRemoveWithReplacementSurviveSaveAndReopen() throws Exception {
		ToughnessLevel easy = addLevel("Easy");
		ToughnessLevel hard = addLevel("Hard");
		ToughnessLevel medium = addLevel("Medium");
		Question qMedium = addQuestion(medium);
		Question qEasy = addQuestion(easy);
		ToughnessLevelEditor editor = new ToughnessLevelEditor(bank);

		runAnswering(editor.addButton::doClick, press("OptionPane.okButtonText", "Expert"));
		assertEquals(4, editor.levelTable.getRowCount());
		assertEquals("Expert", editor.levelTable.getValueAt(1, 1));

		// rename Hard through its Name cell
		editor.levelTable.setValueAt("Tough", 2, 1);
		assertEquals("Tough", hard.getName());

		// removing Medium gives its questions the first level by name (Easy)
		editor.levelTable.setRowSelectionInterval(2, 2);
		assertTrue(editor.getSelectedLevel() == medium);
		runAnswering(editor.removeButton::doClick, press("OptionPane.yesButtonText", null));
		assertEquals(easy.getId(), qMedium.getToughness());

		// removing the first level by name (Easy) gives its questions the last one (Tough)
		editor.levelTable.setRowSelectionInterval(0, 0);
		runAnswering(editor.removeButton::doClick, press("OptionPane.yesButtonText", null));
		assertEquals(hard.getId(), qEasy.getToughness());
		assertEquals(hard.getId(), qMedium.getToughness());
		assertTrue(bank.isChanged());

		bank.save();
		QuestionBank again = new QuestionBank(path, false, null, 1, 0);
		HashMap levels = (HashMap) again.getToughnessLevels().getItem();
		assertEquals(2, levels.size());
		assertEquals("Tough", ((ToughnessLevel) levels.get(hard.getId())).getName());
		assertNull(levels.get(medium.getId()));
		HashMap questions = (HashMap) again.getQuestions().getItem();
		assertEquals(hard.getId(), ((Question) questions.get(qMedium.getQid())).getToughness());
		assertEquals(hard.getId(), ((Question) questions.get(qEasy.getQid())).getToughness());
	}
}

package app.telvenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.model.QuestionBank;
import app.model.StudyReference;

/** Study references (StudyReferencePanel) and their expansion points (ReferenceEditPanel, ExpansionPointsPanel). */
public class StudyReferencePanelTest {

	File dir;
	String path;
	QuestionBank bank;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("studyrefs").toFile();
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

	StudyReference addRef(String name, String type, String data) {
		StudyReference r = bank.createNewStudyReference(name);
		r.setType(type);
		r.setData(data == null ? null : data.getBytes());
		bank.addNewStudyReference(r);
		return r;
	}

	static StudyReference byId(QuestionBank b, int id) {
		for (Object o : ((HashMap) b.getStudyrefs().getItem()).values()) {
			if (((StudyReference) o).getId() == id) {
				return (StudyReference) o;
			}
		}
		return null;
	}

	static int rowOf(JTable table, String name) {
		for (int i = 0; i < table.getRowCount(); i++) {
			if (name.equals(table.getValueAt(i, 1))) {
				return i;
			}
		}
		return -1;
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

	static Consumer<Window> press(String key) {
		return w -> find(w, AbstractButton.class, UIManager.getString(key)).doClick();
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
	public void textRenameAndRemoveSurviveSaveAndReopen() throws Exception {
		StudyReference tips = addRef("Tips", null, null);
		StudyReference notes = addRef("Notes", null, null);
		StudyReference old = addRef("Old", null, null);
		StudyReferencePanel panel = new StudyReferencePanel(bank);
		assertEquals(3, panel.table.getRowCount());

		// text typed for Tips is saved as its data when the selection moves on
		panel.table.setRowSelectionInterval(2, 2);
		find(panel.editor, JEditorPane.class, null).setText("Read chapter 1 ");
		panel.table.setRowSelectionInterval(0, 0);
		assertEquals("Read chapter 1", new String(tips.getData()));

		panel.table.setValueAt("Guide", 0, 1);
		assertEquals("Guide", notes.getName());

		panel.table.setRowSelectionInterval(1, 1);
		runAnswering(panel.removeButton::doClick, press("OptionPane.yesButtonText"));
		assertEquals(2, panel.table.getRowCount());
		assertNull(bank.getStudyReference("Old"));

		bank.save();
		QuestionBank again = new QuestionBank(path, false, null, 1, 0);
		assertEquals("Read chapter 1", new String(byId(again, tips.getId()).getData()));
		assertEquals("Guide", byId(again, notes.getId()).getName());
		assertNull(byId(again, old.getId()));
	}

	@Test
	public void renameThatMovesARowKeepsTextWithItsReference() throws Exception {
		StudyReference a = addRef("A", null, "alpha");
		StudyReference b = addRef("B", null, null);
		StudyReferencePanel panel = new StudyReferencePanel(bank);
		panel.table.setRowSelectionInterval(0, 0);
		panel.table.setValueAt("C", 0, 1);
		assertEquals("B", panel.table.getValueAt(0, 1));
		panel.table.setRowSelectionInterval(1, 1);
		panel.table.setRowSelectionInterval(0, 0);
		assertNull(b.getData());
		assertEquals("alpha", new String(a.getData()));
	}

	@Test
	public void expansionPointMadeFromSelectedTextIsListedShownAndRemoved() throws Exception {
		StudyReference guide = addRef("Guide", "html", "<html><body><p id=\"intro\">Hello</p></body></html>");
		ReferenceEditPanel explanation = new ReferenceEditPanel("Explanation", true);
		explanation.setContentWithQuestion(null, "Loops repeat code", false, true, bank, false);
		JEditorPane pane = find(explanation, JEditorPane.class, null);
		pane.select(6, 12);
		ExpansionPointsPanel chooser = explanation.expansionChooser;

		// "Refactor out": pick the point to follow, name the new one
		runAnswering(explanation.extractButton::doClick, w -> {
			int row = rowOf(chooser.topicTable, "intro");
			chooser.topicTable.setRowSelectionInterval(row, row);
			press("OptionPane.okButtonText").accept(w);
		}, w -> {
			find(w, JTextField.class, null).setText("rep");
			press("OptionPane.okButtonText").accept(w);
		});
		assertEquals("Loops <a href=\"sref:" + guide.getId() + "_rep\">rep</a> code", pane.getText());
		assertTrue(new String(guide.getData()).contains("<span id=\"rep\">repeat</span>"));

		// the chooser lists the points; one selected shows its HTML
		chooser.setStudyReference(bank);
		assertEquals(2, chooser.topicTable.getRowCount());
		int row = rowOf(chooser.topicTable, "rep");
		assertEquals("" + guide.getId(), chooser.topicTable.getValueAt(row, 0));
		chooser.topicTable.setRowSelectionInterval(row, row);
		assertTrue(chooser.detailPane.getText().contains("repeat"));
		assertEquals(guide.getId() + "_rep", chooser.selectedKey());

		runAnswering(chooser.removeButton::doClick, press("OptionPane.yesButtonText"));
		assertEquals(1, chooser.topicTable.getRowCount());
		assertEquals("intro", chooser.topicTable.getValueAt(0, 1));

		bank.save();
		QuestionBank again = new QuestionBank(path, false, null, 1, 0);
		HashMap points = again.getExpansionCache();
		assertEquals(1, points.size());
		assertFalse(new String(byId(again, guide.getId()).getData()).contains("rep"));
	}
}

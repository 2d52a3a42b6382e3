package app.telvenix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.model.Image;
import app.model.QuestionBank;

/** The Images tab: add, reload, rename and remove images, with preview. */
public class ImagePanelTest {

	File dir;
	String path;
	QuestionBank bank;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("imagetab").toFile();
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

	File gif(String name, int width) throws Exception {
		File f = new File(dir, name);
		ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "gif", f);
		return f;
	}

	Image addImage(String name, File data) throws Exception {
		Image img = bank.createNewImg(name);
		img.setData(Files.readAllBytes(data.toPath()));
		bank.addNewImage(img);
		return img;
	}

	/** Width of the previewed image, 0 when there is no preview. */
	static int previewWidth(ImagePanel panel) {
		if (panel.imageView.getComponentCount() != 1) {
			return 0;
		}
		return ((JLabel) panel.imageView.getComponent(0)).getIcon().getIconWidth();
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

	static Consumer<Window> typeAndPressOk(String text) {
		return w -> {
			find(w, JTextField.class, null).setText(text);
			find(w, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick();
		};
	}

	static Consumer<Window> chooseFile(File f) {
		return w -> {
			ImagePanel.fileChooser.setSelectedFile(f);
			ImagePanel.fileChooser.approveSelection();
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
	public void addAndReloadFromFilesSurviveSaveAndReopen() throws Exception {
		File small = gif("small.gif", 3);
		File wide = gif("wide.gif", 7);
		ImagePanel panel = new ImagePanel(bank);

		runAnswering(panel.addButton::doClick, typeAndPressOk("logo"), chooseFile(small));
		assertEquals(1, panel.table.getRowCount());
		assertEquals("logo", panel.table.getValueAt(0, 1));
		panel.table.setRowSelectionInterval(0, 0);
		assertEquals(3, previewWidth(panel));

		// a double click on the preview reloads the selected image from a file
		bank.save();
		runAnswering(() -> panel.handleDoubleClick(null), chooseFile(wide));
		assertEquals(7, previewWidth(panel));
		assertTrue(bank.isChanged());

		bank.save();
		HashMap images = (HashMap) new QuestionBank(path, false, null, 1, 0).getImgs().getItem();
		Image again = (Image) images.values().iterator().next();
		assertEquals("logo", again.getName());
		assertArrayEquals(Files.readAllBytes(wide.toPath()), again.getData());
	}

	@Test
	public void renameAndRemoveSurviveSaveAndReopen() throws Exception {
		Image a = addImage("a", gif("a.gif", 2));
		Image b = addImage("b", gif("b.gif", 4));
		ImagePanel panel = new ImagePanel(bank);

		panel.table.setValueAt("banner", 1, 1);
		assertEquals("banner", b.getName());

		// Remove takes the selected images; the preview of a removed image goes
		panel.table.setRowSelectionInterval(0, 0);
		assertEquals(2, previewWidth(panel));
		Set selected = panel.getSelectedImages();
		assertTrue(selected.size() == 1 && selected.contains(a));
		bank.removeImage(a);
		assertEquals(1, panel.table.getRowCount());
		assertEquals(0, previewWidth(panel));

		bank.save();
		HashMap images = (HashMap) new QuestionBank(path, false, null, 1, 0).getImgs().getItem();
		assertEquals(1, images.size());
		assertEquals("banner", ((Image) images.get(b.getId())).getName());
	}

	@Test
	public void previewFollowsTheSelectionAfterTheListChanges() throws Exception {
		addImage("a", gif("a.gif", 2));
		addImage("b", gif("b.gif", 4));
		ImagePanel panel = new ImagePanel(bank);
		panel.table.setRowSelectionInterval(1, 1);
		assertEquals(4, previewWidth(panel));

		// an image sorted first moves b down: row 1 is now a
		addImage("0", gif("0.gif", 6));
		assertFalse(panel.table.isRowSelected(1));
		panel.table.setRowSelectionInterval(1, 1);
		assertEquals(2, previewWidth(panel));

		panel.table.setRowSelectionInterval(0, 2);
		assertEquals(0, previewWidth(panel));
	}
}

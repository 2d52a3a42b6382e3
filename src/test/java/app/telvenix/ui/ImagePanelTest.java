/*
 * Tests the Images tab on a bank from BankTestBase. Small GIFs of chosen widths are written to the
 * temporary folder, so the width of the preview icon shows which image the panel displays. Images
 * are added through the panel's Add button or straight to the bank. They are also renamed in the
 * table and removed from the bank. The tests check that the table rows, the selection and the
 * preview follow each change, and that names and data come back after save and reopen.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.Test;

import app.model.Image;

/** The Images tab: add, reload, rename and remove images, with preview. */
public class ImagePanelTest extends BankTestBase {

	/**
	 * The image is 2 pixels high; only its width tells the images apart in the preview.
	 */
	File gif(String name, int width) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "gif", f);
		return f;
	}

	/**
	 * Adds the image to the bank directly, not through the panel, so the tests can see the panel
	 * follow changes made in the bank.
	 */
	Image addImage(String name, File data) throws Exception {
		Image img = bank.createNewImg(name);
		img.setData(Files.readAllBytes(data.toPath()));
		bank.addNewImage(img);
		return img;
	}

	/** Width of the previewed image, 0 when there is no preview. */
	static int previewWidth(ImagePanel panel) {
		// No component, or more than one, counts as no preview; a single component is taken as the
		// label that holds the icon.
		if (panel.imageView.getComponentCount() != 1) {
			return 0;
		}
		return ((JLabel) panel.imageView.getComponent(0)).getIcon().getIconWidth();
	}

	@Test
	public void addAndReloadFromFilesSurviveSaveAndReopen() throws Exception {
		File small = gif("small.gif", 3);
		File wide = gif("wide.gif", 7);
		ImagePanel panel = new ImagePanel(bank);

		Future<?> f = later(() -> panel.addButton.doClick());
		// Add first asks for a name in an Input dialog, then for the file in the chooser.
		input("Input", "logo");
		choose(small);
		finish(f);
		assertEquals(1, panel.table.getRowCount());
		// Column 1 of the table holds the image name.
		assertEquals("logo", panel.table.getValueAt(0, 1));
		panel.table.setRowSelectionInterval(0, 0);
		assertEquals(3, previewWidth(panel));

		// a double click on the preview reloads the selected image from a file
		bank.save();
		// handleDoubleClick is called directly, with a null event.
		f = later(() -> panel.handleDoubleClick(null));
		choose(wide);
		finish(f);
		assertEquals(7, previewWidth(panel));
		assertTrue(bank.isChanged());

		HashMap images = (HashMap) reopen().getImgs().getItem();
		Image again = (Image) images.values().iterator().next();
		assertEquals("logo", again.getName());
		assertArrayEquals(Files.readAllBytes(wide.toPath()), again.getData());
	}

	@Test
	public void renameAndRemoveSurviveSaveAndReopen() throws Exception {
		Image a = addImage("a", gif("a.gif", 2));
		Image b = addImage("b", gif("b.gif", 4));
		ImagePanel panel = new ImagePanel(bank);

		// Editing the name cell renames the Image object held by the bank.
		panel.table.setValueAt("banner", 1, 1);
		assertEquals("banner", b.getName());

		// Remove takes the selected images; the preview of a removed image goes
		panel.table.setRowSelectionInterval(0, 0);
		assertEquals(2, previewWidth(panel));
		Set selected = panel.getSelectedImages();
		assertTrue(selected.size() == 1 && selected.contains(a));
		// The removal goes through the bank alone; the panel drops the row and the preview with no
		// call from the test.
		bank.removeImage(a);
		assertEquals(1, panel.table.getRowCount());
		assertEquals(0, previewWidth(panel));

		HashMap images = (HashMap) reopen().getImgs().getItem();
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
		// The list change leaves row 1 unselected rather than keeping the selection on it.
		assertFalse(panel.table.isRowSelected(1));
		panel.table.setRowSelectionInterval(1, 1);
		assertEquals(2, previewWidth(panel));

		// With three rows selected, no image is previewed.
		panel.table.setRowSelectionInterval(0, 2);
		assertEquals(0, previewWidth(panel));

		// Add New keeps the selected image selected and shown: "00" sorts second, so b moves to row 3
		panel.table.setRowSelectionInterval(2, 2);
		Future<?> f = later(() -> panel.addButton.doClick());
		input("Input", "00");
		choose(gif("00.gif", 8));
		finish(f);
		assertTrue(panel.table.isRowSelected(3) && panel.table.getSelectedRowCount() == 1);
		assertEquals(4, previewWidth(panel));
	}
}

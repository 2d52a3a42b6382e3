package app.ui;

import java.awt.FlowLayout;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import app.model.Image;

/**
 * Shows bank images side by side: the image list of a question (setImages), or one image from
 * its file data (setImageData).
 */
public class ImageListPanel extends JPanel {

	private Image[] images = new Image[0];

	public ImageListPanel() {
		super(new FlowLayout(FlowLayout.LEFT, 5, 5));
	}

	/** The images shown by setImages, in order (empty when none). */
	public Image[] getImages() {
		return images.clone();
	}

	/** Shows the images (null = none); withNames puts each image's name below it. */
	public void setImages(Set<Image> imgs, boolean withNames) {
		setImages(imgs == null ? null : imgs.toArray(new Image[imgs.size()]), withNames);
	}

	/** Shows the images (null = none; a null slot is kept but shows nothing). */
	public void setImages(Image[] imgs, boolean withNames) {
		images = imgs == null ? new Image[0] : imgs.clone();
		removeAll();
		for (Image img : images) {
			if (img != null) {
				add(imageLabel(img.getData(), withNames ? img.getName() : null));
			}
		}
		revalidate();
		repaint();
	}

	/** Shows one image from its file data alone (null clears the panel). */
	public void setImageData(byte[] data) {
		images = new Image[0];
		removeAll();
		if (data != null) {
			add(imageLabel(data, null));
		}
		revalidate();
		repaint();
	}

	private static JLabel imageLabel(byte[] data, String name) {
		JLabel label = new JLabel(name);
		if (data != null) {
			ImageIcon icon = new ImageIcon(data);
			if (icon.getIconWidth() > 0) {
				label.setIcon(icon);
			} else if (name == null) {
				label.setText("(not an image)");
			}
		}
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		return label;
	}
}

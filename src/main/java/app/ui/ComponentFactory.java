package app.ui;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

/**
 * Static factory of the Swing components the panels use. Every method returns a new object.
 */
public class ComponentFactory {

	/** Focus moves forward on TAB and ctrl-TAB (ctrl-TAB also leaves text areas). */
	public static final Set<AWTKeyStroke> FORWARD_KEYS = keys(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK));

	/** Focus moves backward on shift-TAB and ctrl-shift-TAB. */
	public static final Set<AWTKeyStroke> BACKWARD_KEYS = keys(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK),
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK));

	public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor defaultCursor = Cursor.getDefaultCursor();

	private ComponentFactory() {
	}

	private static Set<AWTKeyStroke> keys(AWTKeyStroke... strokes) {
		Set<AWTKeyStroke> set = new HashSet<AWTKeyStroke>();
		Collections.addAll(set, strokes);
		return Collections.unmodifiableSet(set);
	}

	/**
	 * Constraints for one grid cell; callers set anchor and insets themselves where they need
	 * others than the default (WEST, 2 pixels around).
	 */
	public static GridBagConstraints createConstraints(int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int fill) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.weightx = weightx;
		c.weighty = weighty;
		c.fill = fill;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		return c;
	}

	public static JButton createButton(String text) {
		return new JButton(text);
	}

	/** A button showing the icon resource iconFile; the file name is its tooltip if the icon is missing. */
	public static JButton createIconButton(String iconFile) {
		ImageIcon icon = getIcon(iconFile, 1);
		JButton b = icon != null ? new JButton(icon) : new JButton(iconFile);
		b.setMargin(new Insets(1, 1, 1, 1));
		return b;
	}

	public static JScrollPane createScrollPane(Component view) {
		return new JScrollPane(view);
	}

	public static JEditorPane createEditorPane() {
		return new JEditorPane();
	}

	/**
	 * Icon loaded as a class-path resource (a name without a leading slash is looked up at the
	 * root of the class path). size is a scale factor: 1 (or less) keeps the image as it is.
	 * Returns null when the resource does not exist.
	 */
	public static ImageIcon getIcon(String file, int size) {
		String path = file.startsWith("/") ? file : "/" + file;
		URL url = ComponentFactory.class.getResource(path);
		if (url == null) {
			return null;
		}
		ImageIcon icon = new ImageIcon(url);
		if (size > 1 && icon.getIconWidth() > 0) {
			Image scaled = icon.getImage().getScaledInstance(icon.getIconWidth() * size,
					icon.getIconHeight() * size, Image.SCALE_SMOOTH);
			icon = new ImageIcon(scaled);
		}
		return icon;
	}

	/**
	 * On-screen location for a saved x/y: the point is kept inside the screen that holds owner
	 * (or the default screen) so a window saved on a screen that is gone stays reachable.
	 */
	public static Point computeLocation(int x, int y, Window owner) {
		Rectangle bounds;
		if (GraphicsEnvironment.isHeadless()) {
			return new Point(Math.max(0, x), Math.max(0, y));
		}
		GraphicsConfiguration gc = owner != null ? owner.getGraphicsConfiguration() : null;
		if (gc == null) {
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration();
		}
		bounds = gc.getBounds();
		int px = Math.max(bounds.x, Math.min(x, bounds.x + bounds.width - 50));
		int py = Math.max(bounds.y, Math.min(y, bounds.y + bounds.height - 50));
		return new Point(px, py);
	}

	public static JLabel createLabel(String text) {
		return new JLabel(text);
	}

	public static JTextField createTextField() {
		return new JTextField();
	}

	public static JTextArea createTextArea() {
		return new JTextArea();
	}

	public static JCheckBox createCheckBox(String text) {
		return new JCheckBox(text);
	}

	public static JRadioButton createRadioButton(String text) {
		return new JRadioButton(text);
	}

	public static JComboBox createComboBox(Object[] items) {
		return items != null ? new JComboBox(items) : new JComboBox();
	}

	public static JList createList() {
		return new JList();
	}

	public static JPanel createPanel() {
		return new JPanel();
	}

	public static JTabbedPane createTabbedPane() {
		return new JTabbedPane();
	}

	/**
	 * A table showing model. A RowSorter passed here stays the table's model (the callers attach
	 * it to the header themselves).
	 */
	public static JTable createTable(TableModel model) {
		return new JTable(model);
	}
}

package app.ui;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Enlarges (or shrinks) every font of the Swing look and feel.
 */
public class FontScaling {

	/**
	 * Adds increment points to the size of every font in the UI defaults. Call it before any
	 * component is created.
	 */
	public static void applyIncrement(int increment) {
		UIDefaults defaults = UIManager.getDefaults();
		ArrayList<Object> keys = new ArrayList<Object>();
		for (Enumeration<Object> e = defaults.keys(); e.hasMoreElements();) {
			keys.add(e.nextElement());
		}
		for (Object key : keys) {
			Object value = UIManager.get(key);
			if (value instanceof Font) {
				Font f = (Font) value;
				float size = Math.max(1f, f.getSize2D() + increment);
				UIManager.put(key, new FontUIResource(f.deriveFont(size)));
			}
		}
	}
}

/*
 * Describes one widget of a drag-and-drop layout by name, text, type, size, position and drag
 * flags, and builds the Swing widget for it. Only the text, type, columns and rows shape the
 * widget; position and the flags are not read by createComponent.
 */
package app.model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * One widget of a drag-and-drop layout. type is "LABEL", "MOVABLE", "TEXTFIELD" or "TARGET";
 * columns size a text field or target, rows a target (0 = its text's size).
 */
public class ComponentSpec implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String type;
	private int columns;
	private int rows;
	private int locationx;
	private int locationy;
	private boolean movable;
	private boolean targetable;
	private boolean reusable;

	public ComponentSpec(String name, String value, String type, int columns, int rows, int locationx, int locationy,
			boolean movable, boolean targetable, boolean reusable) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.columns = columns;
		this.rows = rows;
		this.locationx = locationx;
		this.locationy = locationy;
		this.movable = movable;
		this.targetable = targetable;
		this.reusable = reusable;
	}

	/**
	 * Builds the widget of a spec; null for an unknown type.
	 */
	public static JComponent createComponent(ComponentSpec spec) {
		String t = spec.getType();
		// Types are compared with the constant first, so a null type falls through to null instead
		// of throwing.
		if ("LABEL".equals(t)) {
			return new JLabel(spec.getValue());
		}
		if ("TEXTFIELD".equals(t)) {
			// columns is the JTextField column count, which sets its preferred width.
			return new JTextField(spec.getValue(), spec.getColumns());
		}
		if ("MOVABLE".equals(t)) {
			JLabel l = new JLabel(spec.getValue(), SwingConstants.CENTER);
			// A JLabel is not opaque by default, so without this the yellow background would not
			// be painted.
			l.setOpaque(true);
			l.setBackground(new Color(255, 255, 200));
			l.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			return l;
		}
		if ("TARGET".equals(t)) {
			JLabel l = new JLabel(spec.getValue(), SwingConstants.CENTER);
			l.setBorder(BorderFactory.createDashedBorder(Color.BLUE));
			// With columns 0 no preferred size is set and the target sizes to its text.
			if (spec.getColumns() > 0) {
				FontMetrics fm = l.getFontMetrics(l.getFont());
				int rows = Math.max(1, spec.getRows());
				// Width is columns times the width of 'm' plus 4, and height is at least one line
				// plus 4. With 10 columns, an 'm' 9 pixels wide, 16-pixel lines and rows 0, the
				// size is 94 by 20.
				l.setPreferredSize(new Dimension(spec.getColumns() * fm.charWidth('m') + 4, rows * fm.getHeight() + 4));
			}
			return l;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getLocationx() {
		return locationx;
	}

	public int getLocationy() {
		return locationy;
	}

	public boolean isMovable() {
		return movable;
	}

	public boolean isTargetable() {
		return targetable;
	}

	public boolean isReusable() {
		return reusable;
	}
}

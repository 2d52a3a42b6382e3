package app.ui;

import java.awt.FontMetrics;

import javax.swing.JToolTip;

/**
 * Tool tip whose text wraps into lines no wider than a set width instead of running off the
 * screen.
 */
public class WideToolTip extends JToolTip {

	private int width;

	public WideToolTip() {
	}

	/** Widest line of the tip in pixels (0 = no wrapping). */
	public void setWidth(int width) {
		this.width = width;
		setTipText(getTipText());
	}

	@Override
	public void setTipText(String text) {
		super.setTipText(wrap(text));
	}

	/** text as HTML with the set width when it is plain text wider than that. */
	String wrap(String text) {
		if (text == null || width <= 0 || text.regionMatches(true, 0, "<html>", 0, 6)) {
			return text;
		}
		FontMetrics fm = getFontMetrics(getFont());
		if (fm.stringWidth(text) <= width) {
			return text;
		}
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\n", "<br>");
		return "<html><body style='width: " + width + "px'>" + escaped + "</body></html>";
	}
}

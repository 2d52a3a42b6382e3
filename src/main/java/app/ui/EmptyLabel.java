package app.ui;

import javax.swing.JLabel;

/**
 * Label that keeps the height of one line of text while it shows none, so the layout around it
 * does not jump when a text comes and goes.
 */
public class EmptyLabel extends JLabel {

	public EmptyLabel(String text) {
		super(text);
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.length() == 0 ? " " : text);
	}
}

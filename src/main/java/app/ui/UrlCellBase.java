package app.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the list-cell renderers of URLs: the name in bold above the URL. The labels take the
 * panel's foreground, so a renderer only sets the panel's colours.
 */
public class UrlCellBase extends JPanel {

	private final JLabel nameLabel = new JLabel();
	private final JLabel urlLabel = new JLabel();

	public UrlCellBase() {
		super(new GridLayout(2, 1));
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		add(nameLabel);
		add(urlLabel);
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	public void setUrlAndName(String url, String name) {
		nameLabel.setText(name == null || name.length() == 0 ? " " : name);
		urlLabel.setText(url == null || url.length() == 0 ? " " : url);
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// the labels do not exist yet while the JPanel constructor runs
		if (nameLabel != null) {
			nameLabel.setForeground(fg);
			urlLabel.setForeground(fg);
		}
	}
}

package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows a bank's splash image in the middle of the screen while the bank opens.
 */
public class SplashHelper {

	/** Longest time a splash stays up when nobody closes it. */
	static final int MAX_SHOW_MILLIS = 10000;

	static JWindow window;

	/**
	 * Shows the image (bytes of a GIF, JPEG or PNG) in place of any splash already shown. A click
	 * closes it, and so does MAX_SHOW_MILLIS passing.
	 */
	public static void show(final byte[] image) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				closeNow();
				ImageIcon icon = new ImageIcon(image);
				if (icon.getIconWidth() <= 0) {
					return;
				}
				final JWindow w = new JWindow();
				JLabel label = new JLabel(icon);
				label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
				w.getContentPane().add(label, BorderLayout.CENTER);
				w.pack();
				w.setLocationRelativeTo(null);
				label.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						closeNow();
					}
				});
				Timer t = new Timer(MAX_SHOW_MILLIS, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (window == w) closeNow();
					}
				});
				t.setRepeats(false);
				t.start();
				window = w;
				w.setVisible(true);
			}
		});
	}

	/** Closes the splash, if one is shown. */
	public static void close() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				closeNow();
			}
		});
	}

	static void closeNow() {
		if (window != null) {
			window.setVisible(false);
			window.dispose();
			window = null;
		}
	}
}

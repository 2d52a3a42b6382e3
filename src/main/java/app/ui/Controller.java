package app.ui;

import app.AppConstants;
import app.util.AppGlobals;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Handles the main window's own commands (the menu items without a key) and the life of its
 * child frames: closing them (asking whether to save), help, proxy settings, update check and
 * shutdown.
 */
public abstract class Controller implements ActionListener, InternalFrameListener {

	protected MainFrame mainFrame;
	protected AppConstants appConstants;
	/** The open child frames (bank windows). */
	protected ArrayList openBanks = new ArrayList();
	protected JEditorPane helpPane;

	/** The child frame that is active, null when none. */
	protected volatile ChildFrame activeFrame;

	JDialog helpDialog;

	public Controller(MainFrame mf) {
		this.mainFrame = mf;
		this.appConstants = mf.settings;
		// A program started without a launcher (e.g. MainWindow.main) gets its settings here.
		if (AppGlobals.settings == null) {
			AppGlobals.settings = mf.settings;
		}
	}

	/** Prepares what the controller shows later: the help page. */
	public void initialize() {
		loadHelpPage();
	}

	/** Creates the help pane; subclasses load their page into it. */
	public void loadHelpPage() {
		if (helpPane == null) {
			helpPane = ComponentFactory.createEditorPane();
			helpPane.setEditable(false);
			helpPane.setContentType("text/html");
			helpPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
					// Links within the page scroll to their anchor; other links open in the browser.
					if (e.getDescription() != null && e.getDescription().startsWith("#")) {
						helpPane.scrollToReference(e.getDescription().substring(1));
					} else if (e.getURL() != null) {
						AppGlobals.openUrl(e.getURL().toString());
					}
				}
			});
		}
	}

	/** Shows the help page in a window beside the main window. */
	public void showHelp() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (helpDialog == null) {
					helpDialog = new JDialog(mainFrame, "Help", false);
					helpDialog.getContentPane().add(ComponentFactory.createScrollPane(helpPane));
					helpDialog.setSize(new Dimension(640, 520));
					helpDialog.setLocationRelativeTo(mainFrame);
				}
				helpDialog.setVisible(true);
				helpDialog.toFront();
			}
		});
	}

	/**
	 * Asks for the proxy host and port and stores them; the program's HTTP requests then go
	 * through that proxy. An empty host removes it.
	 */
	public void showProxySettings() {
		JTextField host = ComponentFactory.createTextField();
		JTextField port = ComponentFactory.createTextField();
		host.setText(appConstants.prefs.get(AppGlobals.PROXY_HOST, ""));
		int p = appConstants.prefs.getInt(AppGlobals.PROXY_PORT, 0);
		port.setText(p > 0 ? "" + p : "");
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("Proxy Host"));
		panel.add(host);
		panel.add(new JLabel("Proxy Port"));
		panel.add(port);
		host.setColumns(20);
		if (DialogUtil.showDialog(mainFrame, panel, "Proxy Settings", "Leave the host empty to connect directly.", null)) {
			int portNo = 0;
			try {
				portNo = Integer.parseInt(port.getText().trim());
			} catch (NumberFormatException e) {
				if (host.getText().trim().length() > 0) {
					JOptionPane.showMessageDialog(mainFrame, "The proxy port must be a number.", "Proxy Settings", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			saveProxySettings(host.getText(), portNo);
		}
	}

	/** Stores the proxy; an empty host means a direct connection. */
	public void saveProxySettings(String host, int port) {
		host = host == null ? "" : host.trim();
		appConstants.prefs.put(AppGlobals.PROXY_HOST, host);
		appConstants.prefs.putInt(AppGlobals.PROXY_PORT, host.length() == 0 ? 0 : port);
	}

	public void checkForUpdates() {
		mainFrame.checkForUpdates();
	}

	/** Closes the active child frame (asking whether to save it). */
	public void closeBank() {
		ChildFrame f = activeFrame;
		if (f != null) {
			closeFrame(f);
		}
	}

	/**
	 * Closes the frame. When it has unsaved changes the user is asked first: Yes saves, No
	 * discards, Cancel keeps the frame open. Returns true when the frame was closed.
	 */
	public boolean closeFrame(final ChildFrame f) {
		if (f.isModified()) {
			int answer = JOptionPane.showConfirmDialog(mainFrame, f.getTitle() + " has unsaved changes. Do you want to save them before closing?", "Close", JOptionPane.YES_NO_CANCEL_OPTION);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION && !save(f)) {
				return false;
			}
		}
		runOnEdt(new Runnable() {
			public void run() {
				f.dispose();
			}
		});
		return true;
	}

	/** Saves the frame's content; shows the failure and returns false when saving fails. */
	protected boolean save(ChildFrame f) {
		try {
			f.save();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(mainFrame, "Unable to save " + f.getTitle() + " : " + ex.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** Exits the program: the main frame saves its bounds, then calls shutdown(). */
	public void exit() {
		mainFrame.exit();
	}

	/**
	 * Asks for every open child frame with unsaved changes whether to save it, then closes the
	 * main window and ends the program.
	 */
	public void shutdown() {
		ArrayList frames = new ArrayList(openBanks);
		for (Iterator iter = frames.iterator(); iter.hasNext();) {
			ChildFrame f = (ChildFrame) iter.next();
			if (f.isClosed() || !f.isModified()) continue;
			int answer = JOptionPane.showConfirmDialog(mainFrame, f.getTitle() + " has unsaved changes. Do you want to save them before exiting?", "Exit", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				save(f);
			}
		}
		runOnEdt(new Runnable() {
			public void run() {
				mainFrame.dispose();
			}
		});
		System.exit(0);
	}

	public static void runOnEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		if (e.getInternalFrame() instanceof ChildFrame) {
			activeFrame = (ChildFrame) e.getInternalFrame();
		}
	}

	/** The close button asks like Close Bank; the frame stays open on Cancel. */
	public void internalFrameClosing(InternalFrameEvent e) {
		if (e.getInternalFrame() instanceof ChildFrame) {
			final ChildFrame f = (ChildFrame) e.getInternalFrame();
			// Not on the event thread: the question and the save must not block painting.
			new Thread() {
				public void run() {
					closeFrame(f);
				}
			}.start();
		}
	}

	/** Forgets a closed child frame and takes it off the desktop. */
	public void internalFrameClosed(InternalFrameEvent e) {
		if (e.getInternalFrame() instanceof ChildFrame) {
			ChildFrame f = (ChildFrame) e.getInternalFrame();
			openBanks.remove(f);
			if (activeFrame == f) {
				activeFrame = null;
			}
			mainFrame.removeFrame(f);
		}
	}
}

package app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Menu bar of a main frame. Items are routed when chosen: an item registered in menuComponents
 * under a key goes to the active child frame with the key as its command; any other item goes
 * to the controller with its label as the command. The keyed items are enabled only while a
 * child frame is active.
 */
public class BaseMenuBar extends JMenuBar implements InternalFrameListener {

	public static int MAX_RECENT_FILES = 10;

	protected JMenu fileMenu = new JMenu("File");
	protected JMenu toolsMenu = new JMenu("Tools");
	protected JMenu helpMenu = new JMenu("Help");
	protected JMenu recentFilesMenu = new JMenu("Recent Files");

	/** Bank-dependent items by key. */
	protected HashMap<String, JMenuItem> menuComponents = new HashMap<String, JMenuItem>();

	protected volatile Controller controller;

	/** The child frame the keyed items go to; null when none is active. */
	protected volatile ChildFrame activeFrame;

	private final ActionListener router = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			route(e);
		}
	};

	public BaseMenuBar() {
		recentFilesMenu.setMnemonic('R');
	}

	/**
	 * A menu item whose action command is its label. A mnemonic of 0 and a null accelerator
	 * leave them unset.
	 */
	public JMenuItem createMenuItem(String label, int mnemonic, KeyStroke accelerator) {
		JMenuItem item = new JMenuItem(label);
		if (mnemonic != 0) {
			item.setMnemonic(mnemonic);
		}
		if (accelerator != null) {
			item.setAccelerator(accelerator);
		}
		item.setActionCommand(label);
		item.addActionListener(router);
		return item;
	}

	/** Sends a chosen item to the active child frame (keyed items) or the controller. */
	protected void route(ActionEvent e) {
		String key = keyOf(e.getSource());
		if (key != null) {
			ChildFrame f = activeFrame;
			if (f != null) {
				f.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, key, e.getWhen(), e.getModifiers()));
			}
		} else if (controller != null) {
			controller.actionPerformed(e);
		}
	}

	private String keyOf(Object source) {
		for (Iterator<Map.Entry<String, JMenuItem>> it = menuComponents.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, JMenuItem> en = it.next();
			if (en.getValue() == source) {
				return en.getKey();
			}
		}
		return null;
	}

	/** Enables or disables the keyed (bank-dependent) items only. */
	public void setItemsEnabled(boolean enabled) {
		for (JMenuItem item : menuComponents.values()) {
			item.setEnabled(enabled);
		}
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Lists path in the recent-files menu (at the top when first is true, else at the end); the
	 * item fires "rf:" + path. The menu keeps at most MAX_RECENT_FILES items.
	 */
	public void addRecentFileItem(final String path, final boolean first) {
		onEdt(new Runnable() {
			public void run() {
				for (Component c : recentFilesMenu.getMenuComponents()) {
					if (c instanceof JMenuItem && ("rf:" + path).equals(((JMenuItem) c).getActionCommand())) {
						recentFilesMenu.remove(c);
					}
				}
				JMenuItem item = new JMenuItem(path);
				item.setActionCommand("rf:" + path);
				item.addActionListener(router);
				if (first) {
					recentFilesMenu.insert(item, 0);
				} else {
					recentFilesMenu.add(item);
				}
				while (recentFilesMenu.getItemCount() > MAX_RECENT_FILES) {
					recentFilesMenu.remove(first ? recentFilesMenu.getItemCount() - 1 : 0);
				}
			}
		});
	}

	/**
	 * Lists path at the end of the recent-files menu and, when open is true, opens it through the
	 * controller.
	 */
	public void openRecentFile(String path, boolean open) {
		addRecentFileItem(path, false);
		if (open && controller != null) {
			controller.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "rf:" + path));
		}
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		if (e.getInternalFrame() instanceof ChildFrame) {
			activeFrame = (ChildFrame) e.getInternalFrame();
			setItemsEnabled(true);
		}
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
		if (e.getInternalFrame() == activeFrame) {
			activeFrame = null;
			setItemsEnabled(false);
		}
	}

	public void internalFrameClosed(InternalFrameEvent e) {
		if (e.getInternalFrame() == activeFrame) {
			activeFrame = null;
			setItemsEnabled(false);
		}
	}

	public void internalFrameOpened(InternalFrameEvent e) {
	}

	public void internalFrameClosing(InternalFrameEvent e) {
	}

	public void internalFrameIconified(InternalFrameEvent e) {
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
	}
}

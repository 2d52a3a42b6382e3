/*
 * Builds the application's menu bar entirely in its constructor: a File menu, a Tools menu with
 * Export and Import submenus, and a Help menu, added in that order. Each item comes from the base
 * class's createMenuItem with a label, a mnemonic and an accelerator keystroke. Items registered
 * in menuComponents under a MenuCommands key can later be found by command; the rest are only
 * added to their menu. The constructor ends by calling setItemsEnabled(false), and main shows the
 * bar in an empty frame.
 */
package app.telvenix.ui;

import app.ui.BaseMenuBar;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class MainMenuBar extends BaseMenuBar {
	public MainMenuBar() {
		// File Menu
		fileMenu.setMnemonic('F');
		// The variable n is reused for every item: each one is added to its menu, and sometimes
		// registered, before n is reassigned.
		JMenuItem n = createMenuItem("New Bank", KeyEvent.VK_B, KeyStroke
				.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
		// New Bank, Open Bank, Close Bank and Exit are only added to the menu, with no
		// menuComponents entry to look them up by.
		fileMenu.add(n);
		n = createMenuItem("New", KeyEvent.VK_N, KeyStroke.getKeyStroke(KeyEvent.VK_N,
				ActionEvent.CTRL_MASK));
		menuComponents.put(MenuCommands.FILE_NEW, n);
		fileMenu.add(n);
		fileMenu.add(new JSeparator());
		n = createMenuItem("Open Bank", KeyEvent.VK_O, KeyStroke.getKeyStroke(KeyEvent.VK_O,
				ActionEvent.CTRL_MASK));
		fileMenu.add(n);
		// Open takes P as its mnemonic and Ctrl+P as its shortcut because O and Ctrl+O already
		// belong to Open Bank above.
		n = createMenuItem("Open", KeyEvent.VK_P, KeyStroke.getKeyStroke(KeyEvent.VK_P,
				ActionEvent.CTRL_MASK));
		menuComponents.put(MenuCommands.FILE_OPEN, n);
		fileMenu.add(n);
		n = createMenuItem("Close Bank", KeyEvent.VK_L, KeyStroke.getKeyStroke(KeyEvent.VK_L,
				ActionEvent.CTRL_MASK));
		fileMenu.add(n);
		fileMenu.add(new JSeparator());
		n = createMenuItem("Save", KeyEvent.VK_S, KeyStroke.getKeyStroke(KeyEvent.VK_S,
				ActionEvent.CTRL_MASK));
		menuComponents.put(MenuCommands.FILE_SAVE, n);
		fileMenu.add(n);
		n = createMenuItem("Save As", KeyEvent.VK_A, KeyStroke.getKeyStroke(KeyEvent.VK_A,
				ActionEvent.CTRL_MASK));
		// Index 5 is the capital A of "Save As" (S0 a1 v2 e3 space4 A5), so the underline marks
		// that letter instead of the lowercase a at index 1.
		n.setDisplayedMnemonicIndex(5);
		menuComponents.put(MenuCommands.FILE_SAVE_AS, n);
		fileMenu.add(n);
		n = createMenuItem("Close", KeyEvent.VK_C, KeyStroke.getKeyStroke(KeyEvent.VK_C,
				ActionEvent.CTRL_MASK));
		menuComponents.put(MenuCommands.FILE_CLOSE, n);
		fileMenu.add(n);
		fileMenu.add(new JSeparator());
		// recentFilesMenu comes from the base class and is framed by separators between the Close
		// and Exit items.
		fileMenu.add(recentFilesMenu);
		fileMenu.add(new JSeparator());
		n = createMenuItem("Exit", KeyEvent.VK_X, KeyStroke.getKeyStroke(KeyEvent.VK_X,
				ActionEvent.CTRL_MASK));
		fileMenu.add(n);
		// Menus appear on the bar in the order they are added, so File comes first.
		add(fileMenu);

		// Tools Menu
		toolsMenu.setMnemonic('T');
		// The mnemonic is O, but the accelerator is Ctrl+T.
		n = createMenuItem("Options", KeyEvent.VK_O, KeyStroke.getKeyStroke(KeyEvent.VK_T,
				ActionEvent.CTRL_MASK));
		toolsMenu.add(n);

		// The update check and proxy settings items are added to Tools without being registered in
		// menuComponents.
		n = createMenuItem("Check For ETS Editor Update", KeyEvent.VK_U, KeyStroke
				.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
		toolsMenu.add(n);
		// Ctrl+L is already Close Bank, so this item uses Ctrl+Shift+L.
		n = createMenuItem("List QB Versions", KeyEvent.VK_L, KeyStroke.getKeyStroke(
				KeyEvent.VK_L, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
		toolsMenu.add(n);

		n = createMenuItem("Proxy Settings", KeyEvent.VK_R, KeyStroke.getKeyStroke(
				KeyEvent.VK_R, ActionEvent.CTRL_MASK));
		toolsMenu.add(n);

		toolsMenu.add(new JSeparator());

		// The Export submenu itself is registered, so the whole submenu can be found by key as
		// well as its items.
		JMenu emenu = new JMenu("Export");
		toolsMenu.add(emenu);
		menuComponents.put(MenuCommands.TOOLS_EXPORT_MENU, emenu);

		n = createMenuItem("Dump To File", KeyEvent.VK_D, KeyStroke.getKeyStroke(
				KeyEvent.VK_D, ActionEvent.CTRL_MASK));
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_DUMP, n);

		// The digit keys 8 and 9 serve as both mnemonic and Ctrl shortcut for these two dump
		// items.
		n = createMenuItem("Dump To KF8", KeyEvent.VK_8, KeyStroke.getKeyStroke(
				KeyEvent.VK_8, ActionEvent.CTRL_MASK));
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_KF8, n);

		n = createMenuItem("Dump To Moodle XML", KeyEvent.VK_9, KeyStroke.getKeyStroke(
				KeyEvent.VK_9, ActionEvent.CTRL_MASK));
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_MOODLE_XML, n);

		n = createMenuItem("Export Questions", KeyEvent.VK_H, KeyStroke.getKeyStroke(
				KeyEvent.VK_H, ActionEvent.CTRL_MASK));
		n.setToolTipText("Export Questions");
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_EXPORT, n);

		// This is the only item created with mnemonic 0 and a null keystroke.
		n = createMenuItem("Dump Explanations", 0, null);
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_DUMP_EXPLANATIONS, n);

		n = createMenuItem("Extract Trial Version", KeyEvent.VK_E, KeyStroke
				.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_TRIAL, n);

		// emenu is reassigned from the finished Export submenu to a new Import submenu, which is
		// registered under its own key.
		emenu = new JMenu("Import");
		toolsMenu.add(emenu);
		menuComponents.put(MenuCommands.TOOLS_IMPORT_MENU, emenu);

		n = createMenuItem("Import ETS Question Bank", KeyEvent.VK_I, KeyStroke
				.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_IMPORT_QB, n);

		n = createMenuItem("Import Sections", KeyEvent.VK_T, KeyStroke.getKeyStroke(
				KeyEvent.VK_T, ActionEvent.CTRL_MASK));
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_IMPORT_SECTIONS, n);

		// The tooltips set on items such as this one are the only hover text in the menus.
		n = createMenuItem("Load From File", KeyEvent.VK_F, KeyStroke.getKeyStroke(
				KeyEvent.VK_F, ActionEvent.CTRL_MASK));
		n.setToolTipText("Load Questions From Any File.");
		emenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_LOAD_FROM_FILE, n);

		n = createMenuItem("Fix QuestionIds", KeyEvent.VK_Q, KeyStroke.getKeyStroke(
				KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
		n
				.setToolTipText("Update Questions Ids that do not use Question prefix. Old QID will be saved in Author's notes.");
		// Fix, Replace, Bulk Change and Randomize QuestionIds, and the items after them, go
		// directly on the Tools menu rather than in a submenu.
		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_FIX_QIDS, n);

		n = createMenuItem("Replace QuestionIds", KeyEvent.VK_W, KeyStroke.getKeyStroke(
				KeyEvent.VK_W, ActionEvent.CTRL_MASK));
		n.setToolTipText("Replace the prefix of Questions Ids.");
		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_REPLACE_QIDS, n);

		n = createMenuItem("Bulk Change QuestionIds", KeyEvent.VK_Y, KeyStroke.getKeyStroke(
				KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
		n
				.setToolTipText("Change the questionid (integer) with new number for questions with problem statement that matches search string");
		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_CHANGE_QIDS, n);

		n = createMenuItem("Randomize QuestionIds", KeyEvent.VK_Z, KeyStroke.getKeyStroke(
				KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
		n
				.setToolTipText("Gets all Qids in random order in multiple lines separated by comma. " +
								"Used to create hardcoded tests.");
		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_RANDOMIZE_QIDS, n);

		n = createMenuItem("Trim Tests", KeyEvent.VK_R, KeyStroke.getKeyStroke(
				KeyEvent.VK_R, ActionEvent.CTRL_MASK));
		n
				.setToolTipText("Reduce the size of test criteria by removing qids from hardcoded tests.");

		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_TRIM_TESTS, n);

		// Compare uses Ctrl+Shift+C, which is separate from Close's Ctrl+C.
		n = createMenuItem("Compare", KeyEvent.VK_C, KeyStroke.getKeyStroke(
				KeyEvent.VK_C, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
		n.setToolTipText("Compare questions in this question bank with another");

		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_COMPARE_QB, n);

		// Reset QID Counter is bound to Ctrl+Shift+R.
		n = createMenuItem("Reset QID Counter", KeyEvent.VK_R, KeyStroke.getKeyStroke(
				KeyEvent.VK_R, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
		n.setToolTipText("Reset QID Counter to any number");

		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_RESET_QID_COUNTER, n);
		
		n = createMenuItem("Analyse Standard Tests", KeyEvent.VK_T, KeyStroke.getKeyStroke(
				KeyEvent.VK_T, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
		n.setToolTipText("Analyse Standard Tests to find duplicates and unused questions");

		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_ANALYSE_TESTS, n);

		
		// Move Test Position uses Ctrl+Shift+M, with M as its mnemonic.
		n = createMenuItem("Move Test Position", KeyEvent.VK_M, KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
		n.setToolTipText("Move the position of a Test Criteria under a Test Environment");

		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_MOVE_TEST, n);

		n = createMenuItem("Cleanup Standard Tests", KeyEvent.VK_K, KeyStroke.getKeyStroke(KeyEvent.VK_K, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
		n.setToolTipText("Remove Qids that are not in the question bank from Standard Tests");

		toolsMenu.add(n);
		menuComponents.put(MenuCommands.TOOLS_CLEANUP_TEST, n);

		// Tools is added after all of its items and submenus are in place.
		add(toolsMenu);

		// Help Menu
		helpMenu.setMnemonic('H');
		// Help is bound to F1 with no modifier (0), unlike the Ctrl-based shortcuts elsewhere.
		n = createMenuItem("Help", KeyEvent.VK_H, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		helpMenu.add(n);
		helpMenu.add(new JSeparator());
		n = createMenuItem("About", KeyEvent.VK_A, KeyStroke.getKeyStroke(KeyEvent.VK_A,
				ActionEvent.CTRL_MASK));
		helpMenu.add(n);

		add(helpMenu);
		// This runs last, after all three menus are on the bar.
		setItemsEnabled(false);
	}
	
	

	/**
	 * Standalone preview that shows the bar in a 400x400 frame; closing the frame exits the JVM,
	 * and no command handling is attached.
	 */
	public static void main(String[] args) throws Exception {
		JFrame f = new JFrame();
		f.setJMenuBar(new MainMenuBar());
		f.setTitle("asdf");
		f.setSize(400, 400);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
}

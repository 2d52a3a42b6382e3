package app.telvenix.ui;

import app.AppConstants;
import app.model.QuestionBank;
import app.ui.ChildFrame;
import app.ui.EditAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The window of one open bank inside the main window: the bank tree on the left and, on the
 * right, the bank editor (its tabs). The bank controller joins both; the window gets the keyed
 * menu commands (MenuCommands) while it is active and hands them to the controller.
 */
public class BankFrame extends ChildFrame {

	/** Key of the bank window's backup command (offered by the tree's context menu). */
	static final String FILE_BACKUP = "file_backup";

	final QuestionBank bank;
	final BankTreePanel treePanel;
	/**
	 * Right side of the window: the place where the bank editor (BankEditorPanel, joined with
	 * the tree by QuestionBankController) goes.
	 */
	final JPanel editorArea = new JPanel(new BorderLayout());
	final JSplitPane split;
	final BankEditorPanel bankEditorPanel;
	final QuestionBankController controller;

	public BankFrame(QuestionBank bank) {
		this.bank = bank;
		setTitle(bank.getFullFilePathWithExtension());
		treePanel = new BankTreePanel(bank);
		bankEditorPanel = new BankEditorPanel(bank);
		editorArea.add(bankEditorPanel, BorderLayout.CENTER);
		controller = new QuestionBankController(bank, treePanel, bankEditorPanel);
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, editorArea);
		split.setDividerLocation(AppSettings.getInstance().prefs.getInt(AppSettings.splitKey, 250));
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(AppSettings.getInstance().prefs.getInt(AppConstants.bankFrameWidthKey, 600), AppSettings.getInstance().prefs.getInt(AppConstants.bankFrameHeightKey, 450));
		// The size and the divider of a normal (not maximized) window are kept for the next one.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (!isMaximum() && !isIcon() && getWidth() > 0) {
					AppSettings.getInstance().prefs.putInt(AppConstants.bankFrameWidthKey, getWidth());
					AppSettings.getInstance().prefs.putInt(AppConstants.bankFrameHeightKey, getHeight());
				}
			}
		});
		split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				AppSettings.getInstance().prefs.putInt(AppSettings.splitKey, split.getDividerLocation());
			}
		});
	}

	/**
	 * Writes the bank to its file through the controller (File > Save, autosave and closing), which
	 * shows the "please wait" window and reports a failure itself; a bank still unsaved afterwards
	 * throws, so that closing stops.
	 */
	public void save() throws Exception {
		controller.save();
		if (bank.isChanged()) {
			throw new Exception("The bank was not saved.");
		}
	}

	public boolean isModified() {
		return bank.isChanged();
	}

	/**
	 * A keyed menu command for this bank. Close is handled here; the others run on their own
	 * thread (as the main controller's commands do), so that the event thread paints the
	 * controller's windows while they work, and the tree is rebuilt afterwards.
	 */
	public void actionPerformed(ActionEvent e) {
		final String key = e.getActionCommand();
		if (MenuCommands.FILE_CLOSE.equals(key)) {
			doDefaultCloseAction();
			return;
		}
		new Thread("bank command " + key) {
			public void run() {
				try {
					command(key);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setTitle(bank.getFullFilePathWithExtension());
							treePanel.createNode((TreeItem) treePanel.root.getUserObject());
						}
					});
				}
			}
		}.start();
	}

	/** Runs the keyed menu command through the controller. */
	void command(String key) {
		if (MenuCommands.FILE_SAVE.equals(key)) {
			controller.handleCommand(new EditAction(EditAction.ActionType.SAVE, null, treePanel, null, null, bank));
		} else if (MenuCommands.FILE_SAVE_AS.equals(key)) {
			controller.handleCommand(new EditAction(EditAction.ActionType.SAVEAS, null, treePanel, null, null, bank));
		} else if (FILE_BACKUP.equals(key)) {
			controller.handleCommand(new EditAction(EditAction.ActionType.SAVEBAKUP, null, treePanel, null, null, bank));
		} else if (MenuCommands.FILE_NEW.equals(key)) {
			// A new object of the selected node's kind; a new question when nothing is selected.
			if (treePanel.selectedNode() == null) controller.newQuestion();
			else treePanel.send(EditAction.ActionType.NEW);
		} else if (MenuCommands.FILE_OPEN.equals(key)) {
			if (treePanel.selectedNode() == null) JOptionPane.showMessageDialog(this, "Please select an item of the bank tree to open.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			else treePanel.send(EditAction.ActionType.EDIT);
		} else if (MenuCommands.TOOLS_DUMP.equals(key)) {
			controller.dumpQuestionsToText();
		} else if (MenuCommands.TOOLS_KF8.equals(key)) {
			controller.exportReport();
		} else if (MenuCommands.TOOLS_MOODLE_XML.equals(key)) {
			controller.exportMoodleXml();
		} else if (MenuCommands.TOOLS_DUMP_EXPLANATIONS.equals(key)) {
			controller.exportExplanations();
		} else if (MenuCommands.TOOLS_TRIAL.equals(key)) {
			controller.showSummary();
		} else if (MenuCommands.TOOLS_ERROR_CHECK.equals(key)) {
			controller.showErrors();
		} else if (MenuCommands.TOOLS_IMPORT_QB.equals(key)) {
			controller.importQuestions();
		} else if (MenuCommands.TOOLS_LOAD_FROM_FILE.equals(key)) {
			controller.loadQuestions();
		} else if (MenuCommands.TOOLS_EXPORT.equals(key)) {
			controller.exportQuestions();
		} else if (MenuCommands.TOOLS_FIX_QIDS.equals(key)) {
			controller.fixQuestionIds();
		} else if (MenuCommands.TOOLS_REPLACE_QIDS.equals(key)) {
			controller.replaceQuestionIds();
		} else if (MenuCommands.TOOLS_CHANGE_QIDS.equals(key)) {
			controller.changeQuestionIds();
		} else if (MenuCommands.TOOLS_RANDOMIZE_QIDS.equals(key)) {
			controller.randomizeQuestionIds();
		} else if (MenuCommands.TOOLS_IMPORT_SECTIONS.equals(key)) {
			controller.importSections();
		} else if (MenuCommands.TOOLS_TRIM_TESTS.equals(key)) {
			controller.trimTests();
		} else if (MenuCommands.TOOLS_COMPARE_QB.equals(key)) {
			controller.compareBank();
		} else if (MenuCommands.TOOLS_RESET_QID_COUNTER.equals(key)) {
			controller.resetQidCounter();
		} else if (MenuCommands.TOOLS_ANALYSE_TESTS.equals(key)) {
			controller.analyzeStandardTests();
		} else if (MenuCommands.TOOLS_MOVE_TEST.equals(key)) {
			controller.moveTestCriteria();
		} else if (MenuCommands.TOOLS_CLEANUP_TEST.equals(key)) {
			controller.cleanUpStandardTests();
		} else {
			System.out.println("Menu command not handled by the bank window : " + key);
		}
	}
}

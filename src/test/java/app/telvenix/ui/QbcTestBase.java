package app.telvenix.ui;

import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.onEdt;

import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.Question;
import app.model.Section;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;

/**
 * A real bank in a BankFrame built as the program builds it, with its controller; the
 * controller's commands run in the background while the test answers their dialogs.
 */
public abstract class QbcTestBase extends BankTestBase {

	BankFrame frame;
	QuestionBankController c;
	Section basics, advanced;

	@Before
	public void bankWindow() throws Exception {
		basics = bank.createNewSection("Basics");
		bank.addNewSection(basics);
		advanced = bank.createNewSection("Advanced");
		bank.addNewSection(advanced);
		onEdt(() -> frame = new BankFrame(bank));
		c = frame.controller;
	}

	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** A multiple choice question "statement" with two correct options in section s, added to the bank. */
	Question question(String statement, Section s) {
		Question q = bank.createNewQuestion();
		q.setProblemstatement(statement);
		MultipleChoicePart p = new MultipleChoicePart();
		List<Option> opts = new ArrayList<Option>();
		for (int i = 0; i < 2; i++) {
			Option o = new Option();
			o.setStatement("option " + i);
			o.setCorrect(true);
			opts.add(o);
		}
		p.setOptions(opts);
		q.setSpecificPart(p);
		bank.addNewQuestion(q);
		bank.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(s)));
		return q;
	}

	/** Selects the tree node of the kind holding o (for a group node, o is null). */
	void select(final app.ui.NodeType type, final Object o) throws Exception {
		onEdt(() -> {
			BankTreePanel tp = frame.treePanel;
			for (Enumeration e = tp.root.breadthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				TreeItem item = (TreeItem) n.getUserObject();
				if (item.type == type && (o == null || item.data[0] == o)) {
					tp.tree.setSelectionPath(new TreePath(n.getPath()));
					return;
				}
			}
			throw new AssertionError("no tree node " + type + " " + o);
		});
	}

	/** Sends the tree's edit action for the selected node on the event thread, as its double click and menu do. */
	Future<?> tree(final app.ui.EditAction.ActionType command) {
		return later(() -> frame.treePanel.send(command));
	}

	/** Runs the bank window's keyed menu command. */
	void menu(final String key) throws Exception {
		onEdt(() -> frame.actionPerformed(new java.awt.event.ActionEvent(frame, java.awt.event.ActionEvent.ACTION_PERFORMED, key)));
	}
}

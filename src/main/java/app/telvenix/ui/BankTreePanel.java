package app.telvenix.ui;

import app.model.Author;
import app.model.BankMetaData;
import app.model.Image;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.StudyReference;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.model.ToughnessLevel;
import app.model.Url;
import app.ui.AuthorCollection;
import app.ui.CommandHandler;
import app.ui.ComponentFactory;
import app.ui.EditAction;
import app.ui.NodeType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The bank as a tree: under the bank, one group each for the questions, sections, toughness
 * levels, authors, test environments (with their test criteria), images, URLs and study
 * references. Each node holds a TreeItem. A group is rebuilt when its collection in the bank
 * notifies a change. Double click edits the selected node; the context menu offers New, Edit and
 * Delete. Both go to the controller as EditActions. The context menu also offers the bank
 * window's Save Backup and Check Errors.
 */
public class BankTreePanel extends JPanel {

	final QuestionBank bank;
	final DefaultMutableTreeNode root;
	final DefaultTreeModel model;
	final JTree tree;
	volatile CommandHandler controller;

	/** A group of the tree: its collection in the bank and the kind of its children. */
	class Group implements Observer {
		final TreeItem item;
		final NodeType childType;
		final AuthorCollection collection;
		DefaultMutableTreeNode node;

		Group(String label, NodeType type, NodeType childType, AuthorCollection collection) {
			this.item = new TreeItem(type, label, collection);
			this.childType = childType;
			this.collection = collection;
			this.node = new DefaultMutableTreeNode(item);
			collection.addObserver(this);
		}

		public void update(Observable o, Object arg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					rebuild(Group.this);
				}
			});
		}
	}

	final List<Group> groups = new ArrayList<Group>();
	Group environments;

	public BankTreePanel(QuestionBank bank) {
		super(new BorderLayout());
		this.bank = bank;
		root = new DefaultMutableTreeNode(new TreeItem(NodeType.UNKNOWN, bankLabel(), bank));
		groups.add(new Group("Questions", NodeType.QUESTIONS, NodeType.QUESTION, bank.getQuestions()));
		groups.add(new Group("Sections", NodeType.SECTIONS, NodeType.SECTION, bank.getSections()));
		groups.add(new Group("Toughness Levels", NodeType.TOUGHNESSLEVELS, NodeType.TOUGHNESSLEVEL, bank.getToughnessLevels()));
		groups.add(new Group("Authors", NodeType.AUTHORS, NodeType.AUTHOR, bank.getAuthors()));
		groups.add(environments = new Group("Test Environments", NodeType.TESTENVS, NodeType.TESTENV, bank.getTestEnvironments()));
		groups.add(new Group("Images", NodeType.IMGS, NodeType.IMG, bank.getImgs()));
		groups.add(new Group("URLs", NodeType.URLS, NodeType.URL, bank.getUrls()));
		groups.add(new Group("Study References", NodeType.STUDYREFS, NodeType.TELVENIX, bank.getStudyrefs()));
		// The criteria are shown under their environments.
		bank.getTestCriterias().addObserver(environments);
		for (Group g : groups) {
			root.add(g.node);
			fill(g);
		}
		model = new DefaultTreeModel(root);
		tree = new JTree(model);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					send(EditAction.ActionType.EDIT);
				}
			}

			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
		add(ComponentFactory.createScrollPane(tree), BorderLayout.CENTER);
	}

	private String bankLabel() {
		Object meta = bank.getBankMetaData().getItem();
		if (meta instanceof BankMetaData && ((BankMetaData) meta).getBankname() != null && ((BankMetaData) meta).getBankname().trim().length() > 0) {
			return ((BankMetaData) meta).getBankname();
		}
		return new java.io.File(bank.getFullFilePathWithExtension()).getName();
	}

	/** The controller that gets the tree's edit actions. */
	public void setController(CommandHandler handler) {
		this.controller = handler;
	}

	/** The item of the selected node; null when nothing is selected. */
	public TreeItem selectedNode() {
		TreePath p = tree.getSelectionPath();
		if (p == null) return null;
		return (TreeItem) ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
	}

	/**
	 * Builds the node of the item again from the bank: the whole tree for the bank's node, a
	 * group with its children, an environment with its criteria, or the label of any other node.
	 */
	public void createNode(TreeItem item) {
		DefaultMutableTreeNode node = find(item);
		if (node == null) return;
		if (node == root) {
			((TreeItem) root.getUserObject()).label = bankLabel();
			for (Group g : groups) {
				rebuild(g);
			}
			model.nodeChanged(root);
			return;
		}
		for (Group g : groups) {
			if (g.node == node) {
				rebuild(g);
				return;
			}
		}
		item = (TreeItem) node.getUserObject();
		item.label = label(item.data[0]);
		if (item.type == NodeType.TESTENV) {
			node.removeAllChildren();
			addCriteria(node, (TestEnvironment) item.data[0]);
			model.nodeStructureChanged(node);
		} else {
			model.nodeChanged(node);
		}
	}

	/** Fills the group again and keeps it expanded (and selected) as it was. */
	void rebuild(Group g) {
		TreePath path = new TreePath(g.node.getPath());
		boolean expanded = tree.isExpanded(path);
		TreeItem selected = selectedNode();
		g.node.removeAllChildren();
		fill(g);
		model.nodeStructureChanged(g.node);
		if (expanded) tree.expandPath(path);
		if (selected != null) {
			DefaultMutableTreeNode n = find(selected);
			if (n != null) tree.setSelectionPath(new TreePath(n.getPath()));
		}
	}

	/** The node of the item, or else the node now showing the same object. */
	private DefaultMutableTreeNode find(TreeItem item) {
		DefaultMutableTreeNode same = null;
		for (Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			TreeItem other = (TreeItem) n.getUserObject();
			if (other == item) return n;
			if (same == null && other.type == item.type && other.data.length > 0 && item.data.length > 0 && other.data[0] == item.data[0]) same = n;
		}
		return same;
	}

	/** Adds a node for each object of the group's collection. */
	void fill(Group g) {
		Object content = g.collection.getItem();
		List<Object> objects = new ArrayList<Object>();
		if (content instanceof Map) {
			// The bank may be changing on a command's thread: copy again until the copy is whole.
			while (true) {
				try {
					objects.addAll(((Map) content).values());
					break;
				} catch (java.util.ConcurrentModificationException e) {
					objects.clear();
				}
			}
			// Maps have no order of their own: sort by label.
			Collections.sort(objects, new Comparator<Object>() {
				public int compare(Object a, Object b) {
					return String.CASE_INSENSITIVE_ORDER.compare(label(a), label(b));
				}
			});
		} else if (content instanceof Collection) {
			objects.addAll((Collection) content);
		}
		for (Object o : objects) {
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(new TreeItem(g.childType, label(o), o));
			if (g == environments) {
				addCriteria(n, (TestEnvironment) o);
			}
			g.node.add(n);
		}
	}

	private void addCriteria(DefaultMutableTreeNode envNode, TestEnvironment env) {
		Object all = bank.getTestCriterias().getItem();
		if (!(all instanceof Map)) return;
		Object list = ((Map) all).get(env.getName());
		if (!(list instanceof Collection)) return;
		for (Object c : (Collection) list) {
			envNode.add(new DefaultMutableTreeNode(new TreeItem(NodeType.TESTCRITERIA, label(c), c)));
		}
	}

	static String label(Object o) {
		String s = null;
		if (o instanceof Question) s = ((Question) o).getQid();
		else if (o instanceof Section) s = ((Section) o).getName();
		else if (o instanceof ToughnessLevel) s = ((ToughnessLevel) o).getName();
		else if (o instanceof Author) s = ((Author) o).getName();
		else if (o instanceof TestEnvironment) s = ((TestEnvironment) o).getName();
		else if (o instanceof TestCriteria) s = ((TestCriteria) o).getName();
		else if (o instanceof Image) s = ((Image) o).getName();
		else if (o instanceof Url) s = ((Url) o).getName();
		else if (o instanceof StudyReference) s = ((StudyReference) o).getName();
		else if (o != null) s = o.toString();
		return s == null ? "" : s;
	}

	/** Sends the action for the selected node to the controller. */
	void send(EditAction.ActionType command) {
		TreeItem item = selectedNode();
		CommandHandler handler = controller;
		if (item == null || handler == null) return;
		handler.handleCommand(new EditAction(command, item.type, this, null, null, item.data.length > 0 ? item.data[0] : null));
		// An edit may rename the node's object (a qid, an environment) without the bank telling.
		final TreeItem edited = item;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createNode(edited);
			}
		});
	}

	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) return;
		TreePath p = tree.getPathForLocation(e.getX(), e.getY());
		if (p != null) tree.setSelectionPath(p);
		JPopupMenu menu = new JPopupMenu();
		for (final EditAction.ActionType t : new EditAction.ActionType[] { EditAction.ActionType.NEW, EditAction.ActionType.EDIT, EditAction.ActionType.DELETE }) {
			String name = t.name().charAt(0) + t.name().substring(1).toLowerCase();
			JMenuItem mi = new JMenuItem(name);
			mi.setEnabled(controller != null && selectedNode() != null);
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					send(t);
				}
			});
			menu.add(mi);
		}
		// Bank commands that have no item in the main menu go to the bank window as its keys.
		final BankFrame frame = (BankFrame) SwingUtilities.getAncestorOfClass(BankFrame.class, this);
		menu.addSeparator();
		String[][] bankItems = { { "Save Backup", BankFrame.FILE_BACKUP }, { "Check Errors", MenuCommands.TOOLS_ERROR_CHECK } };
		for (final String[] b : bankItems) {
			JMenuItem mi = new JMenuItem(b[0]);
			mi.setEnabled(frame != null);
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, b[1]));
				}
			});
			menu.add(mi);
		}
		menu.show(tree, e.getX(), e.getY());
	}
}

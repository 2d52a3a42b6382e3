package app.telvenix.ui;

import app.ui.NodeType;

/**
 * What one node of the bank tree shows: its kind, its label and its objects (data[0] is the
 * node's object: a Question, a Section, a TestEnvironment... or, for a group node, the bank's
 * collection of them).
 */
public class TreeItem {
	public NodeType type;
	public Object[] data;
	String label;

	public TreeItem(NodeType type, String label, Object... data) {
		this.type = type;
		this.label = label;
		this.data = data;
	}

	public String toString() {
		return label;
	}
}

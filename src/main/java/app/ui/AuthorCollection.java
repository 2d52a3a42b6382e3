package app.ui;

import java.util.Observable;

/**
 * Observable holder of one bank object (a map, a list, the metadata or the item being edited)
 * and its kind. Observers are told when the holder's owner calls notifyObservers.
 */
public class AuthorCollection extends Observable {

	public NodeType type;

	private Object item;

	public AuthorCollection() {
	}

	public void setItem(Object item, NodeType type) {
		this.item = item;
		this.type = type;
	}

	public Object getItem() {
		return item;
	}

	@Override
	public void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}

	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}

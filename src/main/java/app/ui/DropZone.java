package app.ui;

import java.awt.Point;

/**
 * Layout constraint of one component of a DragPanel: whether it can be dragged, whether
 * movables can be dropped on it, whether a movable stays available after being dropped
 * (reusable), and where it starts.
 */
public class DropZone {
	final boolean movable;
	final boolean targetable;
	final boolean reusable;
	final Point start;

	public DropZone(boolean movable, boolean targetable, boolean reusable, Point start) {
		this.movable = movable;
		this.targetable = targetable;
		this.reusable = reusable;
		this.start = start == null ? new Point(0, 0) : new Point(start);
	}
}

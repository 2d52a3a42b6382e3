/*
 * Places each child of a container at a point kept for it, and lets mouse drags move movable
 * children onto targetable ones. Each added component's DropZone goes into zones, and a copy of
 * its start point goes into places. layoutContainer sets each child's bounds from places at its
 * preferred size, so drags, drops, sendBack and reset only change places and then revalidate. On
 * release, the dragged component goes onto the target whose bounds hold its centre, and occupants
 * records this. A reusable movable goes back to its start while a JLabel copy takes the target.
 * getState and setState turn occupants and text-field contents into and from a map of names.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Lays out the components of a DragPanel at their DropZone start points and lets the user drag
 * the movable ones onto targets. The answer state is the map target name to movable name, plus
 * text field name to typed text.
 */
public class DragLayout implements LayoutManager2 {
	/**
	 * Returned as a fresh copy for preferred, minimum and maximum size, so a caller changing the
	 * result cannot change the layout.
	 */
	private final Dimension size;
	/**
	 * Insertion order matters: targetUnder and find return the first match in the order the
	 * components were added.
	 */
	private final Map<Component, DropZone> zones = new LinkedHashMap<Component, DropZone>();
	/**
	 * Current top-left point of each component, read by layoutContainer; a component without an
	 * entry is laid out at 0,0.
	 */
	private final Map<Component, Point> places = new HashMap<Component, Point>();
	/** target component to the movable (or copy of a reusable one) that lies on it */
	private final Map<Component, Component> occupants = new LinkedHashMap<Component, Component>();
	/**
	 * JLabels made by copyOf; when sent back they are removed from the parent instead of returning
	 * to a start point.
	 */
	private final List<Component> copies = new ArrayList<Component>();
	/**
	 * Text each text component had when added; reset writes it back.
	 */
	private final Map<Component, String> initialTexts = new HashMap<Component, String>();

	/**
	 * One listener shared by every movable, added in addLayoutComponent as both mouse and motion
	 * listener.
	 */
	private final MouseAdapter dragger = new MouseAdapter() {
		// Press point inside the pressed component; null outside a drag, so drags and releases
		// without a press are ignored.
		private Point grab;

		@Override
		public void mousePressed(MouseEvent e) {
			Component c = e.getComponent();
			grab = e.getPoint();
			if (c.getParent() instanceof JLayeredPane) {
				((JLayeredPane) c.getParent()).moveToFront(c);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (grab == null)
				return;
			Component c = e.getComponent();
			Point p = SwingUtilities.convertPoint(c, e.getPoint(), c.getParent());
			// Subtracting the grab offset keeps the grabbed point under the pointer: grab 10,5
			// with the mouse at 110,45 in the parent gives location 100,40.
			Point loc = new Point(p.x - grab.x, p.y - grab.y);
			// Stored in places too, or the next layoutContainer would snap the component back.
			places.put(c, loc);
			c.setLocation(loc);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (grab == null)
				return;
			grab = null;
			Component c = e.getComponent();
			dropOn(c, targetUnder(c));
		}
	};

	public DragLayout(Dimension size) {
		this.size = new Dimension(size);
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		// A component added without a DropZone is fixed, not a target, and starts at 0,0.
		DropZone dz = constraints instanceof DropZone ? (DropZone) constraints
				: new DropZone(false, false, false, new Point(0, 0));
		zones.put(comp, dz);
		// A copy, so later moves in places leave the zone's start unchanged.
		places.put(comp, new Point(dz.start));
		if (comp instanceof JTextComponent) {
			initialTexts.put(comp, ((JTextComponent) comp).getText());
		}
		if (dz.movable) {
			comp.addMouseListener(dragger);
			comp.addMouseMotionListener(dragger);
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, null);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		zones.remove(comp);
		places.remove(comp);
		copies.remove(comp);
		initialTexts.remove(comp);
		occupants.remove(comp);
		// Also drops any entry where this component is the occupant, so getState stops reporting
		// it.
		occupants.values().remove(comp);
		comp.removeMouseListener(dragger);
		comp.removeMouseMotionListener(dragger);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(size);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(size);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(size);
	}

	@Override
	public void layoutContainer(Container parent) {
		for (Component c : parent.getComponents()) {
			Point p = places.get(c);
			if (p == null)
				p = new Point(0, 0);
			Dimension d = c.getPreferredSize();
			c.setBounds(p.x, p.y, d.width, d.height);
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}

	/** The target whose bounds hold the centre of c, or null. */
	private Component targetUnder(Component c) {
		Rectangle r = c.getBounds();
		Point centre = new Point(r.x + r.width / 2, r.y + r.height / 2);
		for (Map.Entry<Component, DropZone> e : zones.entrySet()) {
			Component t = e.getKey();
			// The dragged component itself and hidden components never count as targets.
			if (t != c && e.getValue().targetable && t.isVisible() && t.getBounds().contains(centre))
				return t;
		}
		return null;
	}

	/**
	 * Puts movable m on target (null = nowhere). A reusable movable stays at its start and a copy
	 * of it goes on the target; whatever lay on the target before goes back.
	 */
	private void dropOn(Component m, Component target) {
		// Taken first because sendBack can remove a copy from its parent.
		Container parent = m.getParent();
		// Clears m from the target it lay on before, so it is not recorded on two targets.
		occupants.values().remove(m);
		if (target == null) {
			sendBack(m);
		} else {
			Component old = occupants.remove(target);
			if (old != null && old != m)
				sendBack(old);
			Component placed = m;
			// A copy is placed as it is; only an original reusable goes back to its start and is
			// duplicated.
			if (zones.get(m).reusable && !copies.contains(m)) {
				places.put(m, new Point(zones.get(m).start));
				placed = copyOf(m);
			}
			// The occupant takes the target's point, so their top-left corners line up.
			places.put(placed, new Point(places.get(target)));
			occupants.put(target, placed);
			if (placed.getParent() instanceof JLayeredPane) {
				((JLayeredPane) placed.getParent()).moveToFront(placed);
			}
		}
		if (parent != null) {
			parent.revalidate();
			parent.repaint();
		}
	}

	private void sendBack(Component m) {
		if (copies.contains(m)) {
			Container parent = m.getParent();
			if (parent != null)
				parent.remove(m);
			copies.remove(m);
		} else {
			places.put(m, new Point(zones.get(m).start));
		}
	}

	private Component copyOf(Component m) {
		JLabel copy = new JLabel(textOf(m));
		copy.setName(m.getName());
		copy.setFont(m.getFont());
		copy.setForeground(m.getForeground());
		copy.setBackground(m.getBackground());
		copy.setOpaque(m.isOpaque());
		if (m instanceof JComponent)
			copy.setBorder(((JComponent) m).getBorder());
		copy.setPreferredSize(m.getPreferredSize());
		copies.add(copy);
		// Adding with a DropZone runs addLayoutComponent, which registers the copy as movable at
		// the original's start and attaches the dragger; dropOn then moves it onto the target.
		m.getParent().add(copy, new DropZone(true, false, false, zones.get(m).start));
		return copy;
	}

	private static String textOf(Component c) {
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof JTextComponent)
			return ((JTextComponent) c).getText();
		// Components without text fall back to their name.
		return c.getName();
	}

	private boolean isTextField(Component c) {
		DropZone z = zones.get(c);
		// Only fixed, non-target text components that are not copies count as input fields.
		return c instanceof JTextComponent && !z.movable && !z.targetable && !copies.contains(c);
	}

	/** target name to movable name, and text field name to its text */
	public HashMap getState() {
		HashMap map = new HashMap();
		for (Map.Entry<Component, Component> e : occupants.entrySet()) {
			// A copy carries its original's name, so a reusable answer is reported under that
			// name.
			map.put(e.getKey().getName(), e.getValue().getName());
		}
		for (Component c : zones.keySet()) {
			if (isTextField(c) && c.getName() != null) {
				map.put(c.getName(), ((JTextComponent) c).getText());
			}
		}
		return map;
	}

	/** Resets, then puts each named movable on its named target and fills the named text fields. */
	public void setState(HashMap map) {
		reset();
		if (map == null)
			return;
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// String.valueOf turns a null key or value into "null".
			String key = String.valueOf(e.getKey());
			String value = String.valueOf(e.getValue());
			Component target = find(key, true, false);
			// An entry is a placement only when the key names a target and the value names a
			// movable original; otherwise the value is set as text on fields named by the key.
			Component movable = find(value, false, true);
			if (target != null && movable != null) {
				dropOn(movable, target);
			} else {
				for (Component c : new ArrayList<Component>(zones.keySet())) {
					if (isTextField(c) && key.equals(c.getName()))
						((JTextComponent) c).setText(value);
				}
			}
		}
	}

	private Component find(String name, boolean targetable, boolean movable) {
		for (Map.Entry<Component, DropZone> e : zones.entrySet()) {
			DropZone z = e.getValue();
			if (name.equals(e.getKey().getName()) && !copies.contains(e.getKey())
					&& (targetable ? z.targetable : z.movable == movable && !z.targetable))
				return e.getKey();
		}
		return null;
	}

	/** Movables back at their start points, copies removed, text fields as they were. */
	public void reset() {
		// Iterates over a snapshot because sendBack removes each copy from copies.
		for (Component c : new ArrayList<Component>(copies)) {
			sendBack(c);
		}
		occupants.clear();
		Container parent = null;
		// The parent revalidated afterwards is that of the last component in zones.
		for (Map.Entry<Component, DropZone> e : zones.entrySet()) {
			Component c = e.getKey();
			parent = c.getParent();
			if (e.getValue().movable)
				places.put(c, new Point(e.getValue().start));
			if (initialTexts.containsKey(c))
				((JTextComponent) c).setText(initialTexts.get(c));
		}
		if (parent != null) {
			parent.revalidate();
			parent.repaint();
		}
	}
}

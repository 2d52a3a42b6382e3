/*
 * Checks the drag-and-drop answer panel and its designer dialog, all on the event thread.
 * DragPanel lays out the items of a ComponentData, synthetic mouse events drag movables onto
 * targets, and getState maps each target name to the movable lying on it. reset clears that map
 * and removes copies, and setState puts movables back on their targets. The designer test builds a
 * layout through its buttons and reads it back as ComponentData.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.model.ComponentData;
import app.model.ComponentSpec;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DragPanelTest {

	/**
	 * B and D are movables that differ only in the last flag, which makes D reusable; T1 and T2
	 * are targets. The last two ints are the location, as the first test reads back (B at 100,
	 * 10).
	 */
	private static ComponentData layout() {
		ArrayList list = new ArrayList();
		list.add(new ComponentSpec("A", "AAA", "LABEL", 0, 0, 10, 10, false, false, false));
		list.add(new ComponentSpec("B", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false));
		list.add(new ComponentSpec("D", "Reusable", "MOVABLE", 0, 0, 100, 50, true, false, true));
		list.add(new ComponentSpec("T1", "", "TARGET", 20, 1, 10, 150, false, true, false));
		list.add(new ComponentSpec("T2", "", "TARGET", 20, 1, 10, 200, false, true, false));
		return new ComponentData(300, 300, null, list, new HashMap());
	}

	/**
	 * Looks only at direct children; returns the first match when first is set, otherwise the
	 * last, and null when none has the name.
	 */
	private static Component named(Container c, String name, boolean first) {
		Component found = null;
		for (Component k : c.getComponents()) {
			if (name.equals(k.getName())) {
				if (first)
					return k;
				found = k;
			}
		}
		return found;
	}

	/** Drags c with the mouse so that its top-left lands on the top-left of target. */
	private static void drag(Component c, Component target) {
		Point from = new Point(3, 3);
		// The release point is the press point shifted by the gap between the two top-left
		// corners; for B at (100, 10) onto T1 at (10, 150) it is (-87, 143) in B's coordinates.
		Point to = new Point(3 + target.getX() - c.getX(), 3 + target.getY() - c.getY());
		long t = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, 0, from.x, from.y, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, 0, to.x, to.y, 0, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void rendersLayoutAtSpecLocations() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DragPanel dp = new DragPanel(layout());
			dp.layers.doLayout();
			assertEquals(5, dp.layers.getComponentCount());
			assertEquals(new Point(100, 10), named(dp.layers, "B", true).getLocation());
			assertEquals(new Point(10, 150), named(dp.layers, "T1", true).getLocation());
			// The layers' preferred width is the 300 given to ComponentData.
			assertEquals(300, dp.layers.getPreferredSize().width);

			// an answer set before the first layout (the preview's Show Answer) lies on its target
			DragPanel shown = new DragPanel(layout());
			HashMap answer = new HashMap();
			answer.put("T1", "B");
			// Set before the first doLayout, the T1 answer must still place B on T1.
			shown.setState(answer);
			shown.layers.doLayout();
			assertEquals(new Point(10, 150), named(shown.layers, "B", true).getLocation());
		});
	}

	@Test
	public void dragAndDropMakesStateAndResetUndoesIt() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DragPanel dp = new DragPanel(layout());
			dp.layers.doLayout();
			Component b = named(dp.layers, "B", true);
			Component d = named(dp.layers, "D", true);
			Component t1 = named(dp.layers, "T1", true);
			Component t2 = named(dp.layers, "T2", true);

			drag(b, t1);
			dp.layers.doLayout();
			assertEquals(t1.getLocation(), b.getLocation());
			// a reusable movable stays at its start; a copy lies on the target
			drag(d, t2);
			dp.layers.doLayout();
			assertEquals(new Point(100, 50), d.getLocation());
			// The copy of D makes a sixth component.
			assertEquals(6, dp.layers.getComponentCount());
			HashMap state = dp.getState();
			assertEquals("B", state.get("T1"));
			assertEquals("D", state.get("T2"));

			// dropping B next to no target sends it home and drops its answer
			drag(b, named(dp.layers, "A", true));
			dp.layers.doLayout();
			assertEquals(new Point(100, 10), b.getLocation());
			assertFalse(dp.getState().containsKey("T1"));

			dp.reset();
			dp.layers.doLayout();
			assertTrue(dp.getState().isEmpty());
			// Reset removes D's copy along with the answers.
			assertEquals(5, dp.layers.getComponentCount());

			dp.setState(state);
			dp.layers.doLayout();
			assertEquals(state, dp.getState());
			assertEquals(t1.getLocation(), b.getLocation());
		});
	}

	/**
	 * Searches nested containers depth first and returns null when no button has the text.
	 */
	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void designerBuildsLayoutWithAnswersAndReportsOk() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Not modal, so the clicks below return at once.
			DndDesignerDialog d = new DndDesignerDialog((java.awt.Frame) null, false);
			List<String> commands = new ArrayList<String>();
			d.setDragPanel(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					commands.add(e.getActionCommand());
				}
			});
			button(d.getContentPane(), "Movable").doClick();
			d.valueField.setText("Paris");
			button(d.getContentPane(), "Apply").doClick();
			button(d.getContentPane(), "Target").doClick();
			// Links the new target T1 to the movable M1.
			d.answerCombo.setSelectedItem("M1");
			button(d.getContentPane(), "Apply").doClick();
			button(d.getContentPane(), "Label").doClick();

			ComponentData cd = d.getLayoutInfo();
			assertEquals(3, cd.getComponents().size());
			assertEquals("M1", cd.getAssociations().get("T1"));
			ComponentSpec m = (ComponentSpec) cd.getComponents().iterator().next();
			assertEquals("Paris", m.getValue());
			assertTrue(m.isMovable());

			button(d.getContentPane(), "OK").doClick();
			// OK fires a single action to the listener.
			assertEquals(List.of("DND_DESIGNER_FRAME_OK"), commands);

			// a stored layout opens again with its items and answers
			DndDesignerDialog again = new DndDesignerDialog((java.awt.Frame) null, false);
			// Loading the layout and reading it back keeps the items and answers.
			again.setLayoutInfo(cd);
			ComponentData back = again.getLayoutInfo();
			assertEquals(3, back.getComponents().size());
			assertEquals(cd.getAssociations(), back.getAssociations());
			assertNotNull(new DragPanel(back));
			again.dispose();
		});
	}
}

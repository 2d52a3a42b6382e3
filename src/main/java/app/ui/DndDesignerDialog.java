/*
 * Lets the user lay out a drag-and-drop exercise on a canvas with no layout manager. Each Item
 * pairs the widget's description with the component shown for it, and the view's location is the
 * item's position. Button presses go through actionPerformed to addNew, remove, setImage or
 * applySelected, while select keeps the right-hand fields in step with the chosen item.
 * setLayoutInfo builds items from a ComponentData, and getLayoutInfo turns them back into one.
 * Target answers are stored as movable names, so renaming or deleting an item rewrites or clears
 * the answers that point to it.
 */
package app.ui;

import app.model.ComponentData;
import app.model.ComponentSpec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Designer of a drag-and-drop layout: labels, movables, targets and text fields are added to a
 * canvas (optionally over a background image) and dragged to their places; the selected item is
 * named and worded on the right, where a target also gets its answer (the movable that belongs on
 * it). OK hands the layout to the listener given to setDragPanel with the command
 * "DND_DESIGNER_FRAME_OK".
 */
public class DndDesignerDialog extends JDialog implements ActionListener {
	/**
	 * Action command of the event sent to the listener on OK; the event's source is this dialog.
	 */
	public static final String OK_COMMAND = "DND_DESIGNER_FRAME_OK";

	/** One widget being designed. */
	class Item {
		String name;
		String value;
		/**
		 * addNew uses LABEL, MOVABLE, TARGET or TEXTFIELD; a loaded layout keeps whatever type its
		 * spec had, and toSpec derives the movable and target flags from it.
		 */
		String type;
		int columns;
		int rows;
		boolean reusable;
		/** for a target: name of the movable that belongs on it, or null */
		String answer;
		/**
		 * The component on the canvas; its location is the item's position, read back by toSpec
		 * and kept when applySelected rebuilds it.
		 */
		JComponent view;
		/**
		 * The view's own border, kept so select can put it back after the red selection border.
		 */
		javax.swing.border.Border border;

		ComponentSpec toSpec() {
			Point p = view.getLocation();
			return new ComponentSpec(name, value, type, columns, rows, p.x, p.y, "MOVABLE".equals(type),
					"TARGET".equals(type), reusable);
		}
	}

	private ActionListener dragPanel;
	private final List<Item> items = new ArrayList<Item>();
	private Item selected;
	/**
	 * Raw image bytes handed back by getLayoutInfo; icon is decoded from them only for painting.
	 */
	private byte[] imageData;
	private ImageIcon icon;

	/**
	 * Children are placed by setLocation and sized in makeView; the image is painted 4 pixels in,
	 * under the children.
	 */
	final JPanel canvas = new JPanel(null) {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (icon != null)
				icon.paintIcon(this, g, 4, 4);
		}
	};
	/**
	 * Canvas size, 50 to 3000 in steps of 10, starting at 400 x 300; either change resizes the
	 * canvas.
	 */
	final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(400, 50, 3000, 10));
	final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(300, 50, 3000, 10));
	final JButton labelButton = ComponentFactory.createButton("Label");
	final JButton movableButton = ComponentFactory.createButton("Movable");
	final JButton targetButton = ComponentFactory.createButton("Target");
	final JButton textButton = ComponentFactory.createButton("Text Field");
	final JButton deleteButton = ComponentFactory.createButton("Delete");
	final JButton imageButton = ComponentFactory.createButton("Image...");
	final JButton noImageButton = ComponentFactory.createButton("No Image");
	final JTextField nameField = ComponentFactory.createTextField();
	final JTextField valueField = ComponentFactory.createTextField();
	final JCheckBox reusableBox = ComponentFactory.createCheckBox("Reusable");
	final JComboBox answerCombo = ComponentFactory.createComboBox(new Object[0]);
	final JButton applyButton = ComponentFactory.createButton("Apply");
	final JButton okButton = ComponentFactory.createButton("OK");
	final JButton cancelButton = ComponentFactory.createButton("Cancel");

	/**
	 * Shared by every view; grab is the press point in the pressed view's own coordinates, and
	 * null means no drag is under way.
	 */
	private final MouseAdapter mover = new MouseAdapter() {
		private Point grab;

		@Override
		public void mousePressed(MouseEvent e) {
			grab = e.getPoint();
			select(itemOf(e.getComponent()));
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (grab == null)
				return;
			JComponent c = (JComponent) e.getComponent();
			// New origin is the old origin plus how far the mouse moved from the grab point,
			// floored at 0. Example: view at (100,50) grabbed at (5,5), mouse now at (12,3) in
			// view coordinates, gives (107,48).
			int x = Math.max(0, c.getX() + e.getX() - grab.x);
			int y = Math.max(0, c.getY() + e.getY() - grab.y);
			c.setLocation(x, y);
			canvas.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			grab = null;
		}
	};

	public DndDesignerDialog(Frame owner, boolean modal) {
		super(owner, "Drag and Drop Designer", modal);
		build();
	}

	public DndDesignerDialog(Dialog owner, boolean modal) {
		super(owner, "Drag and Drop Designer", modal);
		build();
	}

	private void build() {
		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(new JLabel("Add:"));
		tools.add(labelButton);
		tools.add(movableButton);
		tools.add(targetButton);
		tools.add(textButton);
		// more rows, so the tools fit the editor's 500-pixel designer inside a window's frame
		JPanel tools2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools2.add(deleteButton);
		tools2.add(imageButton);
		tools2.add(noImageButton);
		JPanel tools3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools3.add(new JLabel("W"));
		tools3.add(widthSpinner);
		tools3.add(new JLabel("H"));
		tools3.add(heightSpinner);
		JPanel toolRows = new JPanel(new GridLayout(3, 1));
		toolRows.add(tools);
		toolRows.add(tools2);
		toolRows.add(tools3);

		canvas.setBackground(Color.WHITE);
		canvas.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		ChangeListener resizer = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				resizeCanvas();
			}
		};
		widthSpinner.addChangeListener(resizer);
		heightSpinner.addChangeListener(resizer);
		// Called once here so the canvas has its preferred size before pack.
		resizeCanvas();
		// FlowLayout lets the canvas keep its preferred size inside the scroll pane instead of
		// being stretched.
		JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT));
		holder.add(canvas);

		JPanel props = new JPanel(new GridBagLayout());
		props.setBorder(BorderFactory.createTitledBorder("Selected item"));
		// The empty label stands beside the Reusable box, which carries its own text.
		String[] labels = { "Name", "Text", "", "Answer" };
		JComponent[] fields = { nameField, valueField, reusableBox, answerCombo };
		for (int i = 0; i < labels.length; i++) {
			props.add(new JLabel(labels[i]), ComponentFactory.createConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.NONE));
			props.add(fields[i], ComponentFactory.createConstraints(1, i, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL));
		}
		props.add(applyButton, ComponentFactory.createConstraints(1, labels.length, 1, 1, 0, 0, GridBagConstraints.NONE));
		// Filler with vertical weight 1 pushes the property rows to the top.
		props.add(new JPanel(), ComponentFactory.createConstraints(0, labels.length + 1, 2, 1, 0, 1, GridBagConstraints.BOTH));
		nameField.setColumns(12);
		answerCombo.setToolTipText("The movable that belongs on this target");
		reusableBox.setToolTipText("A reusable movable can be dropped on several targets");

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolRows, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(holder), BorderLayout.CENTER);
		getContentPane().add(props, BorderLayout.EAST);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		for (JButton b : new JButton[] { labelButton, movableButton, targetButton, textButton, deleteButton,
				imageButton, noImageButton, applyButton, okButton, cancelButton }) {
			b.addActionListener(this);
		}
		// Starts with nothing selected, so the property fields and Delete are disabled.
		select(null);
		pack();
	}

	/** The listener told of OK. */
	public void setDragPanel(ActionListener listener) {
		this.dragPanel = listener;
	}

	/** Loads a layout for editing (null = empty). */
	public void setLayoutInfo(ComponentData cd) {
		// Iterates a copy because remove changes items.
		for (Item it : new ArrayList<Item>(items))
			remove(it);
		// Clears any earlier image first, so a layout without one does not keep it.
		setImage(null);
		if (cd != null) {
			if (cd.getImagedata() != null)
				setImage(cd.getImagedata());
			// A size of 0 or less keeps the spinner's current value.
			if (cd.getWidth() > 0)
				widthSpinner.setValue(cd.getWidth());
			if (cd.getHeight() > 0)
				heightSpinner.setValue(cd.getHeight());
			Collection specs = cd.getComponents();
			if (specs != null) {
				for (Object o : specs) {
					ComponentSpec cs = (ComponentSpec) o;
					Item it = new Item();
					it.name = cs.getName();
					it.value = cs.getValue();
					it.type = cs.getType();
					it.columns = cs.getColumns();
					it.rows = cs.getRows();
					it.reusable = cs.isReusable();
					add(it, new Point(cs.getLocationx(), cs.getLocationy()));
				}
			}
			if (cd.getAssociations() != null) {
				for (Object o : cd.getAssociations().entrySet()) {
					Map.Entry e = (Map.Entry) o;
					// Keys name targets and values name movables; a key matching no target is
					// skipped.
					Item t = find(String.valueOf(e.getKey()), "TARGET");
					if (t != null && e.getValue() != null)
						t.answer = String.valueOf(e.getValue());
				}
			}
		}
		select(null);
		pack();
	}

	/** The designed layout: size, image, components and the answers (target name to movable name). */
	public ComponentData getLayoutInfo() {
		// Specs follow the order of items; answers hold only targets that have one.
		ArrayList specs = new ArrayList();
		HashMap answers = new HashMap();
		for (Item it : items) {
			specs.add(it.toSpec());
			if ("TARGET".equals(it.type) && it.answer != null)
				answers.put(it.name, it.answer);
		}
		return new ComponentData((Integer) widthSpinner.getValue(), (Integer) heightSpinner.getValue(), imageData,
				specs, answers);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == labelButton) {
			addNew("LABEL", "L", "Label");
		} else if (src == movableButton) {
			addNew("MOVABLE", "M", "Movable");
		} else if (src == targetButton) {
			addNew("TARGET", "T", "");
		} else if (src == textButton) {
			addNew("TEXTFIELD", "F", "");
		} else if (src == deleteButton) {
			if (selected != null)
				remove(selected);
			select(null);
		} else if (src == imageButton) {
			JFileChooser fc = new JFileChooser();
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				try {
					setImage(Files.readAllBytes(f.toPath()));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Unable to read " + f + ": " + ex.getMessage(), "Image",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if (src == noImageButton) {
			setImage(null);
		} else if (src == applyButton) {
			applySelected();
		} else if (src == okButton) {
			// The listener is told before dispose.
			if (dragPanel != null)
				dragPanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, OK_COMMAND));
			dispose();
		} else if (src == cancelButton) {
			dispose();
		}
	}

	private void addNew(String type, String prefix, String text) {
		// Picks the smallest free number among names of any type: with M1 and M3 present a new
		// movable gets M2 and the text "Movable 2".
		int n = 1;
		while (find(prefix + n, null) != null)
			n++;
		Item it = new Item();
		it.name = prefix + n;
		it.value = text.length() > 0 ? text + " " + n : text;
		it.type = type;
		if ("TARGET".equals(type)) {
			it.columns = 10;
			it.rows = 1;
		} else if ("TEXTFIELD".equals(type)) {
			it.columns = 10;
		}
		// k cycles 0 to 9, so new items cascade 20 pixels apart and the eleventh starts again at
		// (10,10).
		int k = items.size() % 10;
		add(it, new Point(10 + 20 * k, 10 + 20 * k));
		select(it);
	}

	private void add(Item it, Point at) {
		it.view = makeView(it);
		it.view.setLocation(at);
		items.add(it);
		canvas.add(it.view);
		// Z-order 0 puts the newest view in front, so it gets the clicks where views overlap.
		canvas.setComponentZOrder(it.view, 0);
		canvas.repaint();
	}

	private JComponent makeView(Item it) {
		// Position and flags are left at defaults because only the look of the component is used
		// here; a null result falls back to a plain label.
		JComponent v = ComponentSpec.createComponent(new ComponentSpec(it.name, it.value, it.type, it.columns,
				it.rows, 0, 0, false, false, false));
		if (v == null)
			v = new JLabel(it.value);
		if (v instanceof JTextField && it.columns > 0)
			((JTextField) v).setColumns(it.columns);
		v.setToolTipText(it.type + " " + it.name);
		it.border = v.getBorder();
		// Without a layout manager nothing sizes the view, so it takes its preferred size.
		v.setSize(v.getPreferredSize());
		v.addMouseListener(mover);
		v.addMouseMotionListener(mover);
		return v;
	}

	private void remove(Item it) {
		items.remove(it);
		canvas.remove(it.view);
		// Targets whose answer named the removed item lose that answer.
		for (Item t : items) {
			if (it.name.equals(t.answer))
				t.answer = null;
		}
		canvas.repaint();
	}

	private Item itemOf(Object view) {
		for (Item it : items) {
			if (it.view == view)
				return it;
		}
		return null;
	}

	/** The item with this name (and type, unless null). */
	private Item find(String name, String type) {
		for (Item it : items) {
			if (it.name.equals(name) && (type == null || type.equals(it.type)))
				return it;
		}
		return null;
	}

	void select(Item it) {
		selected = it;
		// Only the selected view gets the red border; the others get their saved border back.
		for (Item i : items)
			i.view.setBorder(i == it ? BorderFactory.createLineBorder(Color.RED) : i.border);
		boolean on = it != null;
		nameField.setEnabled(on);
		valueField.setEnabled(on);
		applyButton.setEnabled(on);
		deleteButton.setEnabled(on);
		// Short-circuit keeps it.type from being read when nothing is selected.
		reusableBox.setEnabled(on && "MOVABLE".equals(it.type));
		answerCombo.setEnabled(on && "TARGET".equals(it.type));
		nameField.setText(on ? it.name : "");
		valueField.setText(on && it.value != null ? it.value : "");
		reusableBox.setSelected(on && it.reusable);
		// Rebuilt on every selection so renamed, added or deleted movables appear; the empty entry
		// means no answer.
		answerCombo.removeAllItems();
		answerCombo.addItem("");
		for (Item m : items) {
			if ("MOVABLE".equals(m.type))
				answerCombo.addItem(m.name);
		}
		answerCombo.setSelectedItem(on && it.answer != null ? it.answer : "");
		canvas.repaint();
	}

	/** Writes the right-hand fields into the selected item; names must be unique. */
	private void applySelected() {
		if (selected == null)
			return;
		String name = nameField.getText().trim();
		Item other = find(name, null);
		// Rejects an empty name or one held by another item; keeping the same name is allowed.
		if (name.length() == 0 || (other != null && other != selected)) {
			JOptionPane.showMessageDialog(this, "Each item needs a name of its own.", "Name",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Answers are moved to the new name before the item is renamed, so targets keep pointing
		// at this movable.
		for (Item t : items) {
			if (selected.name.equals(t.answer))
				t.answer = name;
		}
		selected.name = name;
		selected.value = valueField.getText();
		// Only a movable can be reusable; the box is ignored for other types.
		selected.reusable = "MOVABLE".equals(selected.type) && reusableBox.isSelected();
		if ("TARGET".equals(selected.type)) {
			Object a = answerCombo.getSelectedItem();
			selected.answer = a == null || "".equals(a) ? null : a.toString();
		}
		// The view is rebuilt because its text and columns come from the item; its location and
		// front position are kept.
		Point at = selected.view.getLocation();
		canvas.remove(selected.view);
		selected.view = makeView(selected);
		selected.view.setLocation(at);
		canvas.add(selected.view);
		canvas.setComponentZOrder(selected.view, 0);
		select(selected);
	}

	private void setImage(byte[] data) {
		imageData = data;
		icon = data == null ? null : new ImageIcon(data);
		// Enlarges the canvas to the image plus 8 pixels (a 4-pixel margin on each side) and never
		// shrinks it: a 500 x 250 image on a 400 x 300 canvas gives 508 x 300.
		if (icon != null && icon.getIconWidth() > 0) {
			if ((Integer) widthSpinner.getValue() < icon.getIconWidth() + 8)
				widthSpinner.setValue(icon.getIconWidth() + 8);
			if ((Integer) heightSpinner.getValue() < icon.getIconHeight() + 8)
				heightSpinner.setValue(icon.getIconHeight() + 8);
		}
		canvas.repaint();
	}

	/**
	 * Through setPreferredSize and revalidate, the holder and scroll pane take the new size.
	 */
	private void resizeCanvas() {
		Dimension d = new Dimension((Integer) widthSpinner.getValue(), (Integer) heightSpinner.getValue());
		canvas.setPreferredSize(d);
		canvas.revalidate();
		canvas.repaint();
	}
}

package app.ui;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Check boxes to choose which of a set of columns a table shows. The chosen columns keep the
 * order they were given in; columns ticked anew follow in the order of the boxes.
 */
public class ColumnSelection extends JPanel {

	private final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();
	private List<String> order = new ArrayList<String>();

	public ColumnSelection(Set columnNames) {
		TreeSet<String> names = new TreeSet<String>();
		for (Iterator it = columnNames.iterator(); it.hasNext();) {
			names.add(String.valueOf(it.next()));
		}
		setLayout(new GridLayout(0, 2, 4, 2));
		setBorder(BorderFactory.createTitledBorder("Columns to show"));
		for (String name : names) {
			JCheckBox box = new JCheckBox(name);
			boxes.put(name, box);
			add(box);
		}
	}

	/** Ticks exactly the given columns (unknown names are ignored) and keeps their order. */
	public void setSelectedColumns(String[] columns) {
		order = new ArrayList<String>();
		if (columns != null) {
			order.addAll(Arrays.asList(columns));
		}
		for (Map.Entry<String, JCheckBox> e : boxes.entrySet()) {
			e.getValue().setSelected(order.contains(e.getKey()));
		}
	}

	/** Names of the ticked columns (String elements). */
	public List getSelectedColumns() {
		List<String> result = new ArrayList<String>();
		for (String name : order) {
			JCheckBox box = boxes.get(name);
			if (box != null && box.isSelected() && !result.contains(name)) {
				result.add(name);
			}
		}
		for (Map.Entry<String, JCheckBox> e : boxes.entrySet()) {
			if (e.getValue().isSelected() && !result.contains(e.getKey())) {
				result.add(e.getKey());
			}
		}
		return result;
	}
}

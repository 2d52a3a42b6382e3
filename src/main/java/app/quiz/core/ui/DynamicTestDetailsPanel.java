package app.quiz.core.ui;

import app.model.TestCriteria;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the user for the parameters of a dynamic test. The parameters are declared by the
 * criteria's onlineparams, "(paramname|displayname|description|type - int or string|defaultvalue|editable - true or false;)*",
 * and the criteria's onlinedesc is shown above them.
 */
public class DynamicTestDetailsPanel extends JPanel {

	private final TestCriteria criteria;
	/** One entry per declared parameter, always six fields. */
	private final List<String[]> params = new ArrayList<String[]>();
	private final List<JTextField> fields = new ArrayList<JTextField>();

	public DynamicTestDetailsPanel(TestCriteria criteria) {
		this.criteria = criteria;
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		String desc = criteria.getOnlinedesc();
		if (desc != null && desc.trim().length() > 0) {
			add(new JLabel("<html>" + desc + "</html>"), c);
			c.gridy++;
		}
		c.gridwidth = 1;
		String spec = criteria.getOnlineparams();
		if (spec != null) {
			for (String entry : spec.split(";")) {
				if (entry.trim().length() == 0) continue;
				String[] p = new String[] { "", "", "", "string", "", "true" };
				String[] parts = entry.split("\\|", -1);
				for (int i = 0; i < parts.length && i < p.length; i++) p[i] = parts[i].trim();
				if (p[0].length() == 0) continue;
				if (p[1].length() == 0) p[1] = p[0];
				params.add(p);

				JLabel label = new JLabel(p[1]);
				JTextField field = new JTextField(p[4], 15);
				field.setEditable(!"false".equalsIgnoreCase(p[5]));
				if (p[2].length() > 0) {
					label.setToolTipText(p[2]);
					field.setToolTipText(p[2]);
				}
				fields.add(field);
				c.gridx = 0;
				c.fill = GridBagConstraints.NONE;
				c.weightx = 0;
				add(label, c);
				c.gridx = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1;
				add(field, c);
				c.gridy++;
			}
		}
		if (params.isEmpty()) {
			c.gridx = 0;
			c.gridwidth = 2;
			add(new JLabel("This test needs no details."), c);
		}
	}

	/**
	 * Takes the entered values (an int parameter that does not parse keeps its previous value)
	 * and writes them into the criteria's onlineparams as the new default values.
	 */
	public void apply() {
		StringBuilder spec = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			String[] p = params.get(i);
			String value = fields.get(i).getText().trim();
			if ("int".equalsIgnoreCase(p[3])) {
				try {
					value = "" + Integer.parseInt(value);
				} catch (NumberFormatException e) {
					value = p[4];
					fields.get(i).setText(value);
				}
			}
			p[4] = value;
			spec.append(String.join("|", p)).append(';');
		}
		if (!params.isEmpty()) {
			criteria.setOnlineparams(spec.toString());
		}
	}

	/** Parameter name to value, in declaration order. */
	public Map getParameters() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String[] p : params) {
			result.put(p[0], p[4]);
		}
		return result;
	}
}

/*
 * Builds a panel with a path field, a Browse button, Serialize and DeSerialize buttons and a
 * status line. The Serialize and DeSerialize buttons do no I/O themselves: a click only re-sends
 * its command to the registered observers through fire. The reading and writing happen when
 * serialize or deserialize is called. Each of those reads the path from the field at call time,
 * uses Java object streams, and reports success or the caught exception in the status label
 * instead of throwing.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.model.Question;

/**
 * Saves the edited question to a file as a serialized object, and reads one back, e.g. to carry
 * a question over to another bank. The buttons send "OLP_SERIALIZE" / "OLP_DESERIALIZE" to the
 * observers, which call serialize / deserialize.
 */
public class SerializePanel extends JPanel {

	/**
	 * Set as the buttons' action commands and re-sent unchanged by fire, so observers compare the
	 * event's command with these constants.
	 */
	public static final String SERIALIZE = "OLP_SERIALIZE";
	public static final String DESERIALIZE = "OLP_DESERIALIZE";

	/**
	 * Read and trimmed on every serialize or deserialize call, so typing a new path takes effect
	 * without any event.
	 */
	final JTextField pathField;
	final JLabel statusLabel = new EmptyLabel(null);
	private final List<ActionListener> observers = new ArrayList<ActionListener>();

	public SerializePanel() {
		super(new BorderLayout(5, 5));
		pathField = ComponentFactory.createTextField();
		// The default path is the JVM's temp directory joined with recentquestion.ser.
		pathField.setText(new File(System.getProperty("java.io.tmpdir"), "recentquestion.ser").getPath());
		pathField.setColumns(40);
		JButton browse = ComponentFactory.createButton("Browse...");
		JButton serialize = ComponentFactory.createButton("Serialize");
		JButton deserialize = ComponentFactory.createButton("DeSerialize");
		serialize.setToolTipText("Writes the current question to the file");
		deserialize.setToolTipText("Fills the editor with the question read from the file");
		serialize.setActionCommand(SERIALIZE);
		deserialize.setActionCommand(DESERIALIZE);
		// One listener shared by both buttons re-fires their command, with this panel as the event
		// source in place of the button.
		ActionListener forward = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fire(e.getActionCommand());
			}
		};
		serialize.addActionListener(forward);
		deserialize.addActionListener(forward);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens in the folder of the current path; for a bare file name
				// getParentFile is null and JFileChooser falls back to its default directory.
				JFileChooser chooser = new JFileChooser(new File(pathField.getText()).getParentFile());
				if (chooser.showDialog(SerializePanel.this, "Select") == JFileChooser.APPROVE_OPTION) {
					pathField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});

		JPanel file = new JPanel(new FlowLayout(FlowLayout.LEFT));
		file.add(new JLabel("File:"));
		file.add(pathField);
		file.add(browse);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(serialize);
		buttons.add(deserialize);
		JPanel top = new JPanel(new BorderLayout());
		top.add(file, BorderLayout.NORTH);
		top.add(buttons, BorderLayout.CENTER);
		top.add(statusLabel, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);
	}

	/** l gets the action commands "OLP_SERIALIZE" and "OLP_DESERIALIZE". */
	public void addObserver(ActionListener l) {
		observers.add(l);
	}

	private void fire(String command) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		// Iterates over a copy, so an observer that registers another observer while handling the
		// event does not break the loop.
		for (ActionListener l : new ArrayList<ActionListener>(observers)) {
			l.actionPerformed(e);
		}
	}

	/** Writes q to the file; the outcome shows in the panel. */
	public void serialize(Question q) {
		File f = new File(pathField.getText().trim());
		// The stream is closed even when writing fails; FileOutputStream creates the file or
		// truncates an existing one.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(q);
			statusLabel.setText("Question " + q.getQid() + " written to " + f.getPath());
		} catch (Exception e) {
			statusLabel.setText("Unable to write " + f.getPath() + ": " + e);
		}
	}

	/** The Question read from the file, or null (the reason shows in the panel). */
	public Object deserialize() {
		File f = new File(pathField.getText().trim());
		// readObject needs the stored object's classes on the classpath; a ClassNotFoundException
		// lands in the catch below.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			Object o = in.readObject();
			// A stored object of another type, or a stored null, falls through to the "holds no
			// question" message and the null return.
			if (o instanceof Question) {
				statusLabel.setText("Question " + ((Question) o).getQid() + " read from " + f.getPath());
				return o;
			}
			statusLabel.setText(f.getPath() + " holds no question");
		} catch (Exception e) {
			statusLabel.setText("Unable to read " + f.getPath() + ": " + e);
		}
		return null;
	}

	/** Clears the message of the last serialize / deserialize. */
	public void clear() {
		statusLabel.setText(null);
	}
}

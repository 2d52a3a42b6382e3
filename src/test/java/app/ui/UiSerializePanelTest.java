/*
 * Checks that the Serialize and DeSerialize buttons of SerializePanel send their commands to
 * observers, which decide what to call. It also checks that serialize followed by deserialize,
 * through the file named in pathField, gives back a Question with the same qid.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Test;

import app.model.Question;

public class UiSerializePanelTest {

	/**
	 * Clicks every button with this label anywhere in the container tree, searching nested
	 * containers depth first.
	 */
	private static void press(java.awt.Container c, String label) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
			} else if (child instanceof java.awt.Container) {
				press((java.awt.Container) child, label);
			}
		}
	}

	@Test
	public void buttonsAskObserversAndTheQuestionMakesTheRoundTrip() throws Exception {
		// The temporary file is created first so that the path exists, and the finally block
		// deletes it whether or not an assertion fails.
		File f = File.createTempFile("uiserialize", ".ser");
		try {
			final SerializePanel panel = new SerializePanel();
			panel.pathField.setText(f.getPath());
			final List<Object> read = new ArrayList<Object>();
			final Question q = new Question();
			q.setQid("Q-17");
			// wired as QuestionEditorPanel does: the commands decide what to call
			panel.addObserver(e -> {
				if ("OLP_SERIALIZE".equals(e.getActionCommand())) {
					panel.serialize(q);
				} else if ("OLP_DESERIALIZE".equals(e.getActionCommand())) {
					read.add(panel.deserialize());
				}
			});
			press(panel, "Serialize");
			press(panel, "DeSerialize");
			assertEquals("Q-17", ((Question) read.get(0)).getQid());

			f.delete();
			assertNull(panel.deserialize()); // a missing file gives null
		} finally {
			f.delete();
		}
	}
}

/*
 * Tests the static markup helpers and the view and edit behaviour of ContentEditPanel. formatText
 * puts "///" marks around the first and third words of lines that split into three parts. The wrap
 * helpers act on a pane's selection, or on all of its text. setContent, setEditMode and getContent
 * keep the source text in whichever mode the pane is showing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;

import org.junit.Test;

public class UiContentEditPanelTest {

	/**
	 * Builds a pane holding the text with selStart..selEnd selected; equal values leave only a
	 * caret and no selection, which the wrap helpers treat as nothing to wrap.
	 */
	private static JEditorPane pane(String text, int selStart, int selEnd) {
		JEditorPane p = new JEditorPane();
		p.setText(text);
		p.select(selStart, selEnd);
		return p;
	}

	@Test
	public void formatTextWrapsFirstAndThirdOfThreePartLines() {
		// Whitespace around and between the three parts, tabs included, survives unchanged; only
		// the first and third words gain the marks.
		assertEquals("///int/// and ///long///\nleft as it is\n  ///a///\t=\t///b///  ",
				ContentEditPanel.formatText("int and long\nleft as it is\n  a\t=\tb  "));
		assertEquals("two words", ContentEditPanel.formatText("two words"));
		// Text that is already marked comes back unchanged instead of being marked twice.
		assertEquals("///a/// b ///c///", ContentEditPanel.formatText("///a/// b ///c///"));
		assertNull(ContentEditPanel.formatText(null));
	}

	@Test
	public void markupButtonsWrapSelectionOrAllText() {
		JEditorPane p = pane("use List<String> here", 4, 16);
		JCheckBox htmlBox = new JCheckBox();
		ContentEditPanel.wrapPre(p, htmlBox);
		// The span 4..16 is "List<String>"; its angle brackets are escaped as HTML entities inside
		// the pre tags.
		assertEquals("use <pre>List&lt;String&gt;</pre> here", p.getText());
		assertTrue("code in <pre> makes the text HTML", htmlBox.isSelected());

		p = pane("call foo now", 5, 8);
		ContentEditPanel.wrapDivSelection(p);
		assertEquals("call ///foo/// now", p.getText());

		p = pane("x", 0, 0);
		ContentEditPanel.wrapDivSelection(p); // no selection: no change
		ContentEditPanel.wrapDivAll(p);
		assertEquals("///x///", p.getText());

		// Selecting 0..6 covers only the first line, so the second line stays as it is.
		p = pane("a or b\nsee a or b", 0, 6);
		ContentEditPanel.wrapFindSelection(p);
		assertEquals("///a/// or ///b///\nsee a or b", p.getText());
		ContentEditPanel.wrapFindAll(p);
		// wrapFindAll leaves the first line alone because it is already marked, and leaves "see a
		// or b" alone because it has four words.
		assertEquals("///a/// or ///b///\nsee a or b", p.getText()); // marked and 4-part lines stay
	}

	@Test
	public void editAndViewModesKeepTheSourceText() {
		ContentEditPanel panel = new ContentEditPanel("Objectives", true);
		String html = "<p>Know <b>this</b></p>";
		// The last flag picks edit mode: false here leaves the pane read-only, and true further
		// down makes it editable.
		panel.setContent(null, html, true, false); // view mode renders the HTML
		assertFalse(panel.editorPane.isEditable());
		assertEquals("text/html", panel.editorPane.getContentType());
		assertEquals(html, panel.getContent()); // not the kit's rewritten HTML
		assertTrue(panel.isHtml());

		panel.setEditMode(true); // the Edit toggle shows the source
		assertTrue(panel.editButton.isSelected());
		assertEquals(html, panel.editorPane.getText());
		panel.editorPane.setText("changed");
		assertEquals("changed", panel.getContent());
		panel.editButton.setSelected(false); // back to view keeps the edit
		assertEquals("changed", panel.getContent());

		panel.setEditMode(true);
		panel.editorPane.setText("unsaved");
		panel.setContent(null, "next", false, false); // a new text replaces the pane's
		assertEquals("next", panel.getContent());
		assertFalse(panel.isHtml());
		// A null text comes back as an empty string from getContent.
		panel.setContent(null, null, false, true);
		assertEquals("", panel.getContent());
		assertTrue(panel.editorPane.isEditable());
	}

	@Test
	public void plainTextWithCodeMarksIsViewedAsHtmlForABank() {
		ContentEditPanel panel = new ContentEditPanel("Problem", true);
		// With a bank id, "///" marks are enough to show the text as HTML, while getContent and
		// isHtml still report the plain source.
		panel.setContent("bank1", "Run ///java X/// now", false, false);
		assertEquals("text/html", panel.editorPane.getContentType());
		assertEquals("Run ///java X/// now", panel.getContent());
		assertFalse(panel.isHtml());
	}
}

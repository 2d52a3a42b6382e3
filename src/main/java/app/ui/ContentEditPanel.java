package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Dictionary;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import app.model.QuestionBank;
import app.util.AppGlobals;

/**
 * Titled editor of one text field that is plain text or HTML. In edit mode the pane shows the
 * source as plain text; in view mode it shows the text rendered (HTML, or plain text converted
 * by the bank's markup rules when a bank id is given). The "Edit" toggle switches the modes, the
 * "HTML" box says how the text is to be read.
 */
public class ContentEditPanel extends JPanel implements ActionListener, MouseListener {

	/** When true a double click in the pane asks for the size (the exhibit pane). */
	public boolean resizable;
	/** Size set by double click (resizable panes only). */
	public Dimension size;

	protected JToolBar toolbar;
	protected JEditorPane editorPane;
	protected JToggleButton editButton;
	/** The bank of the text shown, for the study-reference tools; null unless setContentForQuestion. */
	protected QuestionBank bank;

	protected JCheckBox htmlBox;

	private String title;
	/** The text; while in edit mode the pane holds the newer one. */
	private String text = "";
	private boolean html;
	private String bankId;
	private boolean editMode;
	private Dictionary imageCache;

	public ContentEditPanel(String title, boolean withScroll) {
		this.title = title;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(title));

		toolbar = new JToolBar();
		toolbar.setFloatable(false);
		editButton = new JToggleButton("Edit");
		editButton.setToolTipText("Switches between editing the text and viewing it");
		htmlBox = new JCheckBox("HTML");
		htmlBox.setToolTipText("Check this if the text is HTML");
		toolbar.add(editButton);
		toolbar.add(htmlBox);
		htmlBox.addActionListener(this);
		// setSelected from code (e.g. a subclass returning to edit mode) switches the mode too.
		editButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				applyMode(e.getStateChange() == ItemEvent.SELECTED);
			}
		});

		editorPane = new JEditorPane();
		editorPane.addMouseListener(this);

		add(toolbar, BorderLayout.NORTH);
		add(withScroll ? new JScrollPane(editorPane) : editorPane, BorderLayout.CENTER);
		initEditor();
	}

	/** Empties the editor: no text, plain, in the current mode. */
	public void initEditor() {
		text = "";
		html = false;
		htmlBox.setSelected(false);
		display(editMode);
	}

	/**
	 * Shows text (null = empty). html tells whether it is HTML; bankId (may be null) selects the
	 * markup rules used to view plain text; editable=true starts in edit mode, false in view mode.
	 */
	public void setContent(String bankId, String text, boolean html, boolean editable) {
		this.bankId = bankId;
		this.text = text == null ? "" : text;
		this.html = html;
		htmlBox.setSelected(html);
		// the pane's old text is dropped, not taken back as the text
		editMode = editable;
		if (editButton.isSelected() != editable) {
			editButton.setSelected(editable); // shows through the item listener
		} else {
			display(editable);
		}
	}

	/** setContent, and binds the bank the study-reference tools work on. */
	public void setContentForQuestion(String bankId, String text, boolean html, boolean editable,
			QuestionBank bank) {
		this.bank = bank;
		setContent(bankId, text, html, editable);
	}

	/** The current text (what is in the pane while editing). */
	public String getContent() {
		return editMode ? editorPane.getText() : text;
	}

	public boolean isHtml() {
		return html;
	}

	/** Switches to edit mode (true) or view mode (false). */
	public void setEditMode(boolean edit) {
		if (editButton.isSelected() != edit) {
			editButton.setSelected(edit);
		} else {
			applyMode(edit);
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void addHyperlinkListener(HyperlinkListener l) {
		editorPane.addHyperlinkListener(l);
	}

	/** Table URL -> Image the HTML view uses for its images (the document's "imageCache"). */
	public void setImageCache(Dictionary cache) {
		this.imageCache = cache;
		editorPane.getDocument().putProperty("imageCache", cache);
	}

	private void applyMode(boolean edit) {
		if (editMode && !edit) {
			text = editorPane.getText();
		}
		display(edit);
	}

	/** Fills the pane with text in the given mode. */
	private void display(boolean edit) {
		editMode = edit;
		if (edit) {
			editorPane.setContentType("text/plain");
			editorPane.setText(text);
			editorPane.setEditable(true);
		} else {
			String shown = text;
			boolean asHtml = html;
			if (!html && bankId != null) {
				Object[] converted = AppGlobals.convertForBank(bankId, text);
				if (converted != null && Boolean.TRUE.equals(converted[0])) {
					shown = (String) converted[1];
					asHtml = true;
				}
			}
			editorPane.setEditable(false);
			editorPane.setContentType(asHtml ? "text/html" : "text/plain");
			if (asHtml && imageCache != null) {
				editorPane.getDocument().putProperty("imageCache", imageCache);
			}
			try {
				editorPane.setText(shown);
			} catch (RuntimeException e) {
				// HTML the kit cannot read is shown as its source
				editorPane.setContentType("text/plain");
				editorPane.setText(shown);
			}
		}
		editorPane.setCaretPosition(0);
	}

	/** The "HTML" box: the text is read as HTML (or not) from now on. */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == htmlBox) {
			html = htmlBox.isSelected();
			if (!editMode) {
				display(false);
			}
		}
	}

	/** A double click on a resizable pane asks for its size as "width x height". */
	public void mouseClicked(MouseEvent e) {
		if (!resizable || e.getClickCount() != 2) {
			return;
		}
		String current = size == null ? "" : size.width + " x " + size.height;
		String answer = JOptionPane.showInputDialog(this, "Size (width x height) of " + title, current);
		if (answer == null) {
			return;
		}
		Dimension d = parseSize(answer);
		if (d == null) {
			JOptionPane.showMessageDialog(this, "Enter the size as width x height, e.g. 400 x 300");
		} else {
			size = d;
		}
	}

	/** "w x h" (also "w,h" or "w h") as a Dimension; null when it is not two whole numbers >= 0. */
	static Dimension parseSize(String s) {
		String[] parts = s.trim().split("\\s*[xX,*]\\s*|\\s+");
		if (parts.length != 2) {
			return null;
		}
		try {
			int w = Integer.parseInt(parts[0]);
			int h = Integer.parseInt(parts[1]);
			return w < 0 || h < 0 ? null : new Dimension(w, h);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	// ---- markup of plain text: "///" marks code, <pre> marks preformatted HTML ----

	private static final String MARK = "///";

	/**
	 * Wraps string1 and string3 of every line that is "string1 string2 string3" (three parts
	 * separated by white space) between /// and ///, e.g. "int and long" becomes
	 * "///int/// and ///long///". Other lines, and lines that hold /// already, stay as they are;
	 * null stays null.
	 */
	public static String formatText(String text) {
		if (text == null) {
			return null;
		}
		String[] lines = text.split("\n", -1);
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				out.append('\n');
			}
			out.append(formatLine(lines[i]));
		}
		return out.toString();
	}

	private static String formatLine(String line) {
		if (line.contains(MARK)) {
			return line;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("^(\\s*)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s*)$").matcher(line);
		if (!m.matches()) {
			return line;
		}
		return m.group(1) + MARK + m.group(2) + MARK + m.group(3) + m.group(4) + m.group(5) + MARK + m.group(6)
				+ MARK + m.group(7);
	}

	/**
	 * Wraps the selection between &lt;pre&gt; and &lt;/pre&gt;, escaping &amp;, &lt; and &gt; inside, and
	 * ticks htmlBox: the text is HTML from then on. Nothing happens without a selection.
	 */
	public static void wrapPre(JEditorPane pane, JCheckBox htmlBox) {
		String sel = selection(pane);
		if (sel == null) {
			return;
		}
		replaceSelection(pane, "<pre>" + escapeHtml(sel) + "</pre>");
		if (htmlBox != null) {
			htmlBox.setSelected(true);
		}
	}

	/** Wraps the selection between /// and ///; nothing happens without a selection. */
	public static void wrapDivSelection(JEditorPane pane) {
		String sel = selection(pane);
		if (sel != null) {
			replaceSelection(pane, MARK + sel + MARK);
		}
	}

	/** Wraps all the text between /// and ///; an empty text stays empty. */
	public static void wrapDivAll(JEditorPane pane) {
		String all = allText(pane);
		if (all.length() > 0) {
			replaceAll(pane, MARK + all + MARK);
		}
	}

	/** formatText applied to the selection. */
	public static void wrapFindSelection(JEditorPane pane) {
		String sel = selection(pane);
		if (sel != null) {
			replaceSelection(pane, formatText(sel));
		}
	}

	/** formatText applied to all the text. */
	public static void wrapFindAll(JEditorPane pane) {
		String all = allText(pane);
		String formatted = formatText(all);
		if (!formatted.equals(all)) {
			replaceAll(pane, formatted);
		}
	}

	static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The selected text, or null when nothing is selected. */
	private static String selection(JEditorPane pane) {
		int start = pane.getSelectionStart();
		int end = pane.getSelectionEnd();
		if (start == end) {
			return null;
		}
		try {
			return pane.getDocument().getText(start, end - start);
		} catch (BadLocationException e) {
			return null;
		}
	}

	private static void replaceSelection(JEditorPane pane, String replacement) {
		int start = pane.getSelectionStart();
		int end = pane.getSelectionEnd();
		Document doc = pane.getDocument();
		try {
			doc.remove(start, end - start);
			doc.insertString(start, replacement, null);
			pane.select(start, start + replacement.length());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String allText(JEditorPane pane) {
		Document doc = pane.getDocument();
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}

	private static void replaceAll(JEditorPane pane, String replacement) {
		Document doc = pane.getDocument();
		try {
			doc.remove(0, doc.getLength());
			doc.insertString(0, replacement, null);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}

package app.telvenix.ui;

import app.ui.ComponentFactory;
import app.ui.ContentEditPanel;
import app.ui.DialogUtil;
import app.model.QuestionBank;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Extends the ContentEditPanel class with Study Reference specific controls,
 * including options to convert text to expansion points, through the
 * corresponding dialogs.
 */
public class ReferenceEditPanel extends ContentEditPanel implements
        ActionListener, MouseListener {
    /**
     * Extra button for wrapping the selected text into a Study Reference
     * anchor, added after the base class's tool buttons
     */
    JButton embedButton = ComponentFactory.createIconButton("embedsref.png");
    /**
     * Extra button for moving selected text to a Study Reference
     */
    JButton extractButton = ComponentFactory
            .createIconButton("extractsref.png");
    /**
     * @see ExpansionPointsPanel
     */
    ExpansionPointsPanel expansionChooser = null;

    public ReferenceEditPanel(String title, boolean withScroll) {
        super(title, withScroll);
        expansionChooser = new ExpansionPointsPanel();

        // -- init extra controls
        // add to the tool panel that has been initialized in base class
        // constructor, add at the end after other images
        toolbar.add(extractButton);
        toolbar.add(embedButton);
        // add event trigger methods for each interactive object
        embedButton.addActionListener(this);
        extractButton.addActionListener(this);

        embedButton.setToolTipText("Wraps selection into <a href=\"local:"
                + "TelveNixID_spanid\">...</a>");
        extractButton.setToolTipText("Refactors selected text out into a "
                + "Study Reference");

        setEditMode(true);
    }

    /**
     * Delegates to super class for basic actions of its buttons, then runs the
     * action of the extra buttons when the editor is in edit mode.
     */
    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        super.actionPerformed(ev);

        if (src == embedButton) {// if in view mode shows message
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }

            extractSelectionToReference();
        } else if (src == extractButton) { // if in view mode shows message
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }

            wrapSelectionAsExpansion();
        }
    }

    /**
     * Implements the action assigned to Extract button by actionPerformed(ev)
     *
     * @see #actionPerformed(ActionEvent)
     */
    public void wrapSelectionAsExpansion() {
        ReferenceEditPanel.wrapSelection(bank, editorPane, expansionChooser);
    }

    /**
     * Adds the selected text as an expansion point of a Study Reference and
     * replaces it with an anchor to that point
     */
    public static void wrapSelection(QuestionBank bank,
                                     JEditorPane editorPane, ExpansionPointsPanel expansionChooser) {
        if (bank == null) {
            JOptionPane.showMessageDialog(editorPane,
                    "This feature is available only in Explanation text");
            return;
        }

        int start = 0, end = 0;
        String textAfter = "", textBefore = "";

        String editorText = editorPane.getText();
        if (editorText == null || editorText.trim().length() == 0) {
            return;
        }

        String modifiedText = "";
        start = editorPane.getSelectionStart();
        end = editorPane.getSelectionEnd();
        if (start == end) {
            // nop, single click, does not change context
            return;
        }
        try {
            textBefore = editorPane.getDocument().getText(0, start);
            modifiedText = editorPane.getDocument().getText(start, end - start);
            int totalTextSize = editorPane.getDocument().getLength();
            textAfter = end < totalTextSize ? editorPane.getDocument().getText(
                    end, totalTextSize - end) : "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (modifiedText.trim().length() == 0)
            return;

        // with selected context, add a new study reference
        expansionChooser.setStudyReference(bank);
        if (!DialogUtil.showDialog(editorPane, expansionChooser,
                "Expansion Points", editorPane)) {
            return;
        }

        String pointIdTag = expansionChooser.selectedKey();
        // key is built as <srefId>_<span tag eltId>
        int reId = Integer.parseInt(pointIdTag
                .substring(0, pointIdTag.indexOf("_")));
        String spanId = pointIdTag.substring(pointIdTag.indexOf("_") + 1);

        String anchorName = JOptionPane.showInputDialog(editorPane,
                "Enter tag name");

        if (anchorName == null || anchorName.trim().length() == 0) {
            return; // cancel modification
        }

        try {
            bank.addExpansionPoint(reId, spanId, anchorName, modifiedText);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(editorPane,
                    "Unable to add text to Study Ref " + e.getClass() + " "
                            + e.getMessage());
            return;
        }

        // build new text with anchor <a href="sref:<srefId>_<tag>"><tag></a>
        editorPane.setText(new StringBuilder(textBefore).append("<a href=\"sref:").append(
                        reId).append("_").append(anchorName).append("\">").append(
                anchorName).append("</a>").append(textAfter).toString());
    }

    /**
     * Wraps selected text in an anchor tag pointing to a newly added or
     * selected study reference.
     */
    public void extractSelectionToReference() {
        ReferenceEditPanel.extractToReference(bank, editorPane,
                expansionChooser);
        // return from View mode to edit mode
        editButton.setSelected(true);
    }

    /**
     * Implements the wrapping dialog controller
     */
    public static void extractToReference(QuestionBank bank,
                                          JEditorPane editorPane, ExpansionPointsPanel expansionChooser) {
        if (bank == null) {
            JOptionPane.showMessageDialog(editorPane,
                    "This feature is available only in Explanation text");
            return;
        }

        int start = 0, end = 0;
        String textAfter = "", textBefore = "";
        String editorText = editorPane.getText();
        String modifiedText = "";
        if (editorText != null && editorText.trim().length() > 0) {
            start = editorPane.getSelectionStart();
            end = editorPane.getSelectionEnd();
            try {
                textBefore = editorPane.getDocument().getText(0, start);
                modifiedText = editorPane.getDocument().getText(start,
                        end - start);
                int totalTextSize = editorPane.getDocument().getLength();
                textAfter = end < totalTextSize ? editorPane.getDocument()
                        .getText(end, totalTextSize - end) : "";

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            expansionChooser.setStudyReference(bank);
            if (!DialogUtil.showDialog(editorPane, expansionChooser,
                    "Expansion Points", editorPane)) {
                return;
            }

            String pointIdTag = expansionChooser.selectedKey();
            if (pointIdTag == null) {
                // cancelled operation or no operation requested
                return;
            }

            // update modified text
            String spanId = "" + pointIdTag;
            String newAnchor = "<a href=\"sref:" + spanId + "\">";
            if (modifiedText == null || modifiedText.trim().length() == 0)
                modifiedText = pointIdTag;
            // update editor content
            editorPane.setText(textBefore + newAnchor + modifiedText + "</a>"
                    + textAfter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to ContentEditPanel's setContentForQuestion; the last flag is
     * not used.
     */
    public void setContentWithQuestion(final String windowTitle,
                                       final String text, final boolean showToolbar,
                                       final boolean editable, final QuestionBank bank,
                                       boolean showHeading) {
        super.setContentForQuestion(windowTitle, text, showToolbar, editable,
                bank);
    }

    public static void main(String[] args) throws Exception {
        final ReferenceEditPanel panel = new ReferenceEditPanel(
                "Exam Objectives", true);
        JButton setButton = new JButton("set");
        setButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                panel
                        .setContent(
                                null,
                                "<html><font color='red'>asdf</font><br/>t<br/>t t&nbsp;t</html>",
                                true, true);
                panel.setEditMode(false);
            }
        });

        JFrame frame = new JFrame();
        frame.setSize(500, 300);
        frame.getContentPane().add(panel, "Center");
        frame.getContentPane().add(setButton, "South");

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);

    }
}

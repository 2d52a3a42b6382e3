/*
 * Shows one question in a modal dialog whose body is a read-only HTML pane, plus a vertical panel
 * for what HTML cannot hold: the drag-and-drop panel and the images. setQuestion stores the
 * question and the navigator, unticks Show Answer and calls render. render rebuilds the whole view
 * from scratch, so toggling Show Answer or stepping Previous/Next simply renders again. Every
 * question text passes through html, which picks the bank's expansion for HTML text, a
 * bank-specific conversion for plain text, or plain escaping. Closing only hides the dialog, so
 * the same instance can be shown again after another setQuestion.
 */
package app.ui.preview;

import app.model.AnswerPart;
import app.model.BankMetaData;
import app.model.ComponentData;
import app.model.DndSpecificPart;
import app.model.FillInPart;
import app.model.Image;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.SingleChoicePart;
import app.ui.ComponentFactory;
import app.ui.DragPanel;
import app.ui.QuestionNavigator;
import app.util.AppGlobals;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows one question as the candidate sees it: problem statement, exhibit, options (or the
 * fill-in blank, or the drag-and-drop layout) and images; "Show Answer" adds the correct options,
 * their comments, the answer layout and the explanation. Previous/Next step through the
 * navigator, when it has more questions.
 */
public class QuestionPreviewDialog extends JDialog implements ActionListener {
	/**
	 * Supplies the image data, the HTML expansion and the bank id used to convert plain text.
	 */
	private final QuestionBank bank;
	private Question question;
	/**
	 * May be null; render then disables Previous and Next.
	 */
	private QuestionNavigator navigator;

	final JLabel titleLabel = new JLabel();
	final JCheckBox answerBox = ComponentFactory.createCheckBox("Show Answer");
	final JEditorPane htmlPane = ComponentFactory.createEditorPane();
	final JPanel extraPanel = new JPanel();
	final JButton previousButton = ComponentFactory.createButton("Previous");
	final JButton nextButton = ComponentFactory.createButton("Next");
	final JButton closeButton = ComponentFactory.createButton("Close");

	/** third is not used (null at the only call). */
	public static QuestionPreviewDialog create(JFrame owner, QuestionBank bank, Object third) {
		// Centred on the owner after construction, once the constructor has set the size.
		QuestionPreviewDialog d = new QuestionPreviewDialog(owner, bank);
		d.setLocationRelativeTo(owner);
		return d;
	}

	private QuestionPreviewDialog(JFrame owner, QuestionBank bank) {
		// Modal: setVisible(true) blocks the caller until the dialog is hidden.
		super(owner, "Question Preview", true);
		this.bank = bank;
		// Hiding instead of disposing keeps the components for the next setQuestion.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		htmlPane.setContentType("text/html");
		htmlPane.setEditable(false);
		// Stacks the drag-and-drop panel and the image labels vertically under the HTML.
		extraPanel.setLayout(new BoxLayout(extraPanel, BoxLayout.Y_AXIS));
		JPanel body = new JPanel(new BorderLayout());
		body.add(htmlPane, BorderLayout.CENTER);
		body.add(extraPanel, BorderLayout.SOUTH);
		JPanel top = new JPanel(new BorderLayout());
		top.add(titleLabel, BorderLayout.WEST);
		top.add(answerBox, BorderLayout.EAST);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(previousButton);
		buttons.add(nextButton);
		buttons.add(closeButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		// One scroll pane holds both the HTML and the extra components, so they scroll together.
		getContentPane().add(new JScrollPane(body), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		answerBox.addActionListener(this);
		previousButton.addActionListener(this);
		nextButton.addActionListener(this);
		closeButton.addActionListener(this);
		setSize(700, 550);
	}

	/** Shows q; navigator (may be null) gives the Previous/Next questions. */
	public void setQuestion(Question q, QuestionNavigator navigator) {
		this.question = q;
		this.navigator = navigator;
		// Each new question starts with its answer hidden. setSelected fires no action event, so
		// render is called explicitly.
		answerBox.setSelected(false);
		render();
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == answerBox) {
			render();
		} else if (src == previousButton || src == nextButton) {
			// navigator is not null here, because render disables both buttons when it is null. A
			// result that is not a Question, such as null, leaves the current question on screen.
			Object o = src == nextButton ? navigator.next() : navigator.previous();
			if (o instanceof Question)
				setQuestion((Question) o, navigator);
		} else if (src == closeButton) {
			setVisible(false);
		}
	}

	private void render() {
		Question q = question;
		boolean answer = answerBox.isSelected();
		// The button states are set before the null check, so they are right even when nothing is
		// shown.
		previousButton.setEnabled(navigator != null && navigator.hasPrevious());
		nextButton.setEnabled(navigator != null && navigator.hasNext());
		// Cleared on every render, because the drag panel and the image labels are rebuilt each
		// time.
		extraPanel.removeAll();
		if (q == null) {
			titleLabel.setText("");
			htmlPane.setText("");
			return;
		}
		titleLabel.setText("QID: " + q.getQid());
		StringBuilder sb = new StringBuilder("<html><body>");
		sb.append("<div>").append(html(q.getProblemstatement(), q.isHTML())).append("</div>");
		// The exhibit is shown only when it is non-blank after trimming.
		if (q.getExhibit() != null && q.getExhibit().trim().length() > 0) {
			sb.append("<p><b>Exhibit</b></p><div style=\"border:1px solid gray; padding:4px\">")
					.append(html(q.getExhibit(), q.isExhibitHTML())).append("</div>");
		}
		if (q.getSpecificPart() instanceof FillInPart) {
			sb.append("<p>Answer: ____________________</p>");
			if (answer) {
				sb.append("<p><b>Accepted answers:</b></p><ul>");
				// A fill-in part's options are its accepted answers, and they are listed only
				// while Show Answer is ticked.
				List<Option> opts = ((FillInPart) q.getSpecificPart()).getOptions();
				if (opts != null)
					for (Option o : opts)
						sb.append("<li>").append(html(o.getStatement(), o.isHTML())).append("</li>");
				sb.append("</ul>");
			}
		} else if (q.getSpecificPart() instanceof AnswerPart) {
			List<Option> opts = ((AnswerPart) q.getSpecificPart()).getOptions();
			// A SingleChoicePart gets radio-style "( )" marks and "Select 1 option."; any other
			// AnswerPart gets "[ ]" marks and "Select all that apply."
			boolean single = q.getSpecificPart() instanceof SingleChoicePart;
			sb.append("<p>").append(single ? "Select 1 option." : "Select all that apply.").append("</p>");
			sb.append("<table>");
			if (opts != null) {
				// The letter advances once per option, so the third option is labelled C.
				char letter = 'A';
				for (Option o : opts) {
					sb.append("<tr><td valign=\"top\">").append(single ? "( ) " : "[ ] ").append(letter++)
							.append(".</td><td>").append(html(o.getStatement(), o.isHTML()));
					if (answer) {
						if (o.isCorrect())
							sb.append(" <b>(correct)</b>");
						// With Show Answer ticked, an option's short comment appears in italics
						// under it, but only when it is non-empty.
						if (o.getShortcomment() != null && o.getShortcomment().length() > 0)
							sb.append("<br><i>").append(html(o.getShortcomment(), o.isHTML())).append("</i>");
					}
					sb.append("</td></tr>");
				}
			}
			sb.append("</table>");
		} else if (q.getSpecificPart() instanceof DndSpecificPart) {
			ComponentData cd = ((DndSpecificPart) q.getSpecificPart()).getPanelInfo();
			if (cd != null) {
				// A fresh DragPanel is built on each render. With Show Answer ticked it is filled
				// with the stored associations; otherwise it is left unfilled.
				DragPanel dp = new DragPanel(cd);
				if (answer && cd.getAssociations() != null)
					dp.setState(cd.getAssociations());
				extraPanel.add(dp);
			}
		}
		// The explanation appears only with Show Answer ticked and only when it is non-empty.
		if (answer && q.getExplanation() != null && q.getExplanation().length() > 0) {
			sb.append("<p><b>Explanation</b></p><div>").append(html(q.getExplanation(), q.isExplHTML()))
					.append("</div>");
		}
		sb.append("</body></html>");
		htmlPane.setText(sb.toString());
		// Moving the caret to 0 scrolls the pane back to the top for the new content.
		htmlPane.setCaretPosition(0);
		int[] imgs = q.getImgs();
		if (imgs != null) {
			// Image ids with no image or no data in the bank are skipped without a message.
			for (int id : imgs) {
				Image img = bank.getImageInfo(id);
				if (img != null && img.getData() != null) {
					JLabel l = new JLabel(img.getName(), new ImageIcon(img.getData()), JLabel.LEFT);
					extraPanel.add(l);
				}
			}
		}
		// Revalidate and repaint are needed because the children changed after the last layout.
		extraPanel.revalidate();
		extraPanel.repaint();
	}

	/** HTML of a question text: HTML as it is, plain text converted for the bank or escaped. */
	private String html(String text, boolean isHtml) {
		// null becomes the empty string, so callers can append the result directly.
		if (text == null)
			return "";
		if (isHtml)
			return bank.handleExpansion(text);
		// When element 0 of the result is TRUE, element 1 holds the converted text. Otherwise the
		// text is escaped; for example "a<b" followed by a newline and "c" becomes "a&lt;b<br>c".
		Object[] r = AppGlobals.convertForBank(bankId(), text);
		if (r != null && Boolean.TRUE.equals(r[0]))
			return String.valueOf(r[1]);
		// "&" is replaced first, so the entities added by the later replacements are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	private String bankId() {
		// The bank id is null when the metadata item is not a BankMetaData.
		Object meta = bank.getBankMetaData().getItem();
		return meta instanceof BankMetaData ? ((BankMetaData) meta).getBankid() : null;
	}
}

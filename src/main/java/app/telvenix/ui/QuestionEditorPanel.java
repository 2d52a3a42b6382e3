package app.telvenix.ui;

import app.util.AppGlobals;
import app.ui.preview.QuestionPreviewDialog;
import app.ui.AuthorCollection;
import app.ui.BaseDialog;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.DndDesignerDialog;
import app.ui.DragPanel;
import app.ui.EmptyLabel;
import app.ui.ImageListPanel;
import app.ui.QuestionNavigator;
import app.ui.ContentEditPanel;
import app.ui.SerializePanel;
import app.ui.UrlCellBase;
import app.model.BankMetaData;
import app.model.ComponentData;
import app.model.DndSpecificPart;
import app.model.FillInPart;
import app.model.Image;
import app.model.MultipleChoicePart;
import app.model.Option;
import app.model.QuestionBank;
import app.model.Question;
import app.model.Question.QuestionType;
import app.model.Section;
import app.model.SingleChoicePart;
import app.model.ToughnessLevel;
import app.model.Url;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class QuestionEditorPanel extends BasePanel implements
		ActionListener, MouseListener {
	
	/**
	 * createTopSplit, createImagesPanel and createTypeBar must run before createAnswerPanel, which
	 * uses typeBar, and before layoutComponents, which places all of them.
	 */
	public QuestionEditorPanel(QuestionBank bank) {
		wrapOptionItem.setToolTipText("Wraps all option text between /// and ///");
		wrapCommentItem.setToolTipText("Wraps all comment text between /// and ///");
		wrap2OptionItem.setToolTipText("Finds string1 string2 string3 in all option text and wraps string1 and string3 between /// and ///");
		wrap2CommentItem.setToolTipText("Finds string1 string2 string3 in all comment text and wraps string1 and string3 between /// and ///");
		statusLabel = new EmptyLabel(null);
		this.viewButton = ComponentFactory.createButton("View");
		this.sectionPicker = new SectionEditor(bank);
		this.toughnessPicker = new ToughnessLevelEditor(bank);
		imagePicker = new ImagePanel(bank);
		this.urlPicker = new UrlEditorPanel(bank);
		this.qidButton = ComponentFactory.createButton("");
		qidButton.setMnemonic('Q');
		discussButton = ComponentFactory.createButton("Discuss");
		discussButton.setMnemonic('D');
		sectionButton = ComponentFactory.createButton("NONE");
		sectionButton.setMnemonic('S');
		sectionButton.setBorder(BorderFactory.createLineBorder(Color.RED));
		toughnessButton = ComponentFactory.createButton("------");
		toughnessButton.setMnemonic('T');
		toughnessButton.setBorder(BorderFactory.createLineBorder(Color.RED));
		this.typeCombo = ComponentFactory.createComboBox(QuestionType.values());
		problemPanel = new ContentEditPanel("Problem Statement", true);
		exhibitPanel = new ContentEditPanel("Exhibit/Code, double click below to set size", true);
		exhibitPanel.resizable = true;
		explanationPanel = new ReferenceEditPanel("Enter Explanation", true);
		explanationPanel.initEditor();
		explanationPanel.addHyperlinkListener(new HyperlinkHandler());
		explanationPanel.setImageCache(bank.getLocalImageCache().getCache());
		authorNotesPane = ComponentFactory.createEditorPane();
		authorNotesPane.setContentType("text/plain");
		this.addImageButton = ComponentFactory.createButton("Add Image");
		addImageButton.setToolTipText("Add Image. The image will be visible in the question.");
		addImageButton.setMnemonic('I');
		this.removeImageButton = ComponentFactory.createButton("Remove Image Ref");
		removeImageButton.setToolTipText("Remove " + "Image references from this question. " + "Image will still exist in the .ets file.");
		this.addUrlButton = ComponentFactory.createButton("Add URL");
		addUrlButton.setToolTipText("Add a reference URL. Reference URLs are displayed while displaying the solution.");
		addUrlButton.setMnemonic('U');
		this.removeUrlButton = ComponentFactory.createButton("Remove URL Ref");
		removeUrlButton.setToolTipText("Remove URL references from this question. URLs will still exist in the .ets file.");
		this.mcqRadio = ComponentFactory.createRadioButton("MCQ/SCQ");
		this.dndRadio = ComponentFactory.createRadioButton("DnD");
		ButtonGroup group = new ButtonGroup();
		group.add(mcqRadio);
		group.add(dndRadio);
		urlModel = new DefaultListModel();
		urlList = new JList(urlModel) {

			// locationToIndex returns the nearest cell even below the last row, so the bounds
			// check limits tooltips to points over an actual item.
			public String getToolTipText(MouseEvent e) {
				int index = this.locationToIndex(e.getPoint());
				if (index == -1)
					return null;
				Rectangle bounds = getCellBounds(index, index);
				if (!bounds.contains(e.getPoint())) {
					// Point is not over any item
					return null;
				} else {
					Url u = (Url) this.getModel().getElementAt(index);
					if (u == null)
						return "Invalid URLInfo";
					else if (u.getUrl() == null)
						return "Invalid URL";
					return u.getUrl();
				}
			}
		};
		urlList.setCellRenderer(new UrlCellRenderer());
		this.tabs = ComponentFactory.createTabbedPane();
		this.topSplit = createTopSplit();
		imagesPanel = createImagesPanel();
		this.typeBar = createTypeBar();
		detailsPanel = createAnswerPanel();
		addListeners();
		layoutComponents();
		// setBank runs after the section and toughness pickers exist, because it passes the bank
		// to them.
		setBank(bank);
		this.bankMeta = (BankMetaData) bank.getBankMetaData().getItem();
		int w = this.settings.prefs.getInt(AppSettings.panelWidthKey, 800);
		int h = this.settings.prefs.getInt(AppSettings.panelHeightKey, 600);
		setPreferredSize(new Dimension(w, h));
		// The preferred size is reset from prefs each time the panel is shown again. On removal,
		// the split positions are stored as fractions and the panel size in pixels.
		this.addAncestorListener(new AncestorListener() {

			@Override public void ancestorAdded(AncestorEvent arg0) { 
				Dimension d = new Dimension(settings.prefs.getInt(AppSettings.panelWidthKey, 800), settings.prefs.getInt(AppSettings.panelHeightKey, 600));
				setPreferredSize(d);
			}

			@Override public void ancestorMoved(AncestorEvent arg0) {
			}

			@Override public void ancestorRemoved(AncestorEvent arg0) {
				// The ratio is divider position over split size. For example, a divider at 450 on
				// a 900-pixel-wide split stores 0.5, which setDividerLocation(double) later turns
				// back into a position.
				settings.prefs.putDouble(AppSettings.panelHorizontalSplitKey, (double)topSplit.getDividerLocation()/topSplit.getWidth());
				settings.prefs.putDouble(AppSettings.panelVerticalSplitKey, (double)mainSplit.getDividerLocation()/mainSplit.getHeight());
				settings.prefs.putInt(AppSettings.panelWidthKey, getWidth());
				settings.prefs.putInt(AppSettings.panelHeightKey, getHeight());
			}

		});
		
		wrapOptionItem.addActionListener(this);
		wrapCommentItem.addActionListener(this);
		wrap2OptionItem.addActionListener(this);
		wrap2CommentItem.addActionListener(this);
		optionPopup.add(wrapOptionItem);
		optionPopup.add(this.wrapCommentItem);
		optionPopup.add(this.wrap2OptionItem);
		optionPopup.add(this.wrap2CommentItem);
	}

	public void setBank(QuestionBank bank) {
		this.bank = bank;
		this.sectionPicker.setExam(bank);
		this.toughnessPicker.setExam(bank);
	}

	/**
	 * This navigator lets the preview dialog show just previewQuestion: it reports one item, no
	 * selection and no editing, so the dialog has nothing to step through.
	 */
	QuestionNavigator navigator = new QuestionNavigator(){

		@Override
		public boolean hasSelection() {
			return false;
		}

		@Override
		public boolean canEdit() {
			return false;
		}

		@Override
		public Object getSelectedItem() {
			return null;
		}

		public Object getSelectedRow() {
			return null;
		}

		@Override
		public Object getItemAt(int row) {
			return null;
		}

		@Override
		public int indexOfItem(Object row) {
			return -1;
		}

		@Override
		public int getItemCount() {
			return 1;
		}

		public Object getSelection() {
			return previewQuestion;
		}

		public int getSize() {
			return 0;
		}};
	
	OptionRow selectedOption = null;
	private void addListeners() {
		this.mcqRadio.addActionListener(this);
		this.dndRadio.addActionListener(this);
		this.tabs.addMouseListener(this);
		this.topSplit.addMouseListener(this);
		this.discussButton.addActionListener(this);
		this.qidButton.addActionListener(this);
		this.sectionButton.addActionListener(this);
		this.viewButton.addActionListener(this);
		this.toughnessButton.addActionListener(this);
		this.addImageButton.addActionListener(this);
		this.removeImageButton.addActionListener(this);
		this.addUrlButton.addActionListener(this);
		this.removeUrlButton.addActionListener(this);
		this.serializePanel.addObserver(this);
	}

	/**
	 * Row 0 holds the toolbar in columns 0 to 8, and row 1 holds the main split spanning all 9
	 * columns.
	 */
	private void layoutComponents() {
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = ComponentFactory
				.createConstraints(0, 0, 1, 1, 0.0, 0, GridBagConstraints.NONE);
		JLabel qidLabel = ComponentFactory.createLabel("QID");
		qidLabel.setLabelFor(qidButton);
		qidLabel.setDisplayedMnemonic('Q');
		add(qidLabel, constraints);
		constraints = ComponentFactory.createConstraints(1, 0, 1, 1, 0.0, 0,
				GridBagConstraints.NONE);
		add(qidButton, constraints);
		this.qidButton.setText("");
		constraints = ComponentFactory.createConstraints(2, 0, 1, 1, 0.0, 0,
				GridBagConstraints.NONE);
		JLabel sctnLabel = ComponentFactory.createLabel("Section");
		sctnLabel.setLabelFor(sectionButton);
		sctnLabel.setDisplayedMnemonic('S');
		add(sctnLabel, constraints);
		constraints = ComponentFactory.createConstraints(3, 0, 1, 1, 1.0, 0,
				GridBagConstraints.HORIZONTAL);
		add(sectionButton, constraints);
		constraints = ComponentFactory.createConstraints(4, 0, 1, 1, 0.0, 0,
				GridBagConstraints.NONE);
		add(discussButton, constraints);
		
		constraints = ComponentFactory.createConstraints(5, 0, 1, 1, 0.0, 0,
				GridBagConstraints.NONE);
		JLabel toughnessLabel = ComponentFactory.createLabel("Toughness");
		toughnessLabel.setLabelFor(toughnessButton);
		toughnessLabel.setDisplayedMnemonic('T');
		add(toughnessLabel, constraints);
		constraints = ComponentFactory.createConstraints(6, 0, 1, 1, 0.0, 0,
				GridBagConstraints.HORIZONTAL);
		add(toughnessButton, constraints);	
		
		constraints = ComponentFactory.createConstraints(7, 0, 1, 1, 0.0, 0,
				GridBagConstraints.NONE);
		add(viewButton, constraints);	
		
		constraints = ComponentFactory.createConstraints(8, 0, 1, 1, 0.0, 0,
				GridBagConstraints.NONE);
		add(this.statusLabel, constraints);

		this.tabs.add("Question Details", detailsPanel);
		this.tabs.add("Images/URLs", this.imagesPanel);
		this.tabs.add("Explanation", this.explanationPanel);
		JScrollPane authorNotesScroller = ComponentFactory.createScrollPane(this.authorNotesPane);
		authorNotesScroller.setMinimumSize(new Dimension(100,100));
		this.tabs.add("Author's Notes", authorNotesScroller);
		// Tooltip indices 3 and 4 depend on the tabs being added in this order.
		this.tabs.setToolTipTextAt(3, "These notes are not shown to the end user.");
		this.tabs.add("Serialize/DeSerialize", this.serializePanel);
		this.tabs.setToolTipTextAt(4, "Export/Import a question to/from text.");
		this.tabs.setPreferredSize(new Dimension(400,200));
		this.mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				this.topSplit, this.tabs);
		constraints = ComponentFactory.createConstraints(0, 1, 9, 1, 1.0, 1,
				GridBagConstraints.BOTH);
		add(mainSplit, constraints);
		// setDividerLocation(double) throws IllegalArgumentException for stored ratios outside
		// 0..1. Such a value is ignored and the default layout is kept.
		try {
			mainSplit.setDividerLocation(this.settings.prefs.getDouble(AppSettings.panelVerticalSplitKey, 0.5));
		} catch (Exception e) {
		}
		this.mainSplit.setOneTouchExpandable(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == this.dndRadio) {
			this.answerCardLayout.show(answerCards, "DND");
		} else if (source == this.mcqRadio) {
			this.answerCardLayout.show(answerCards, "MCQ");
		} else if (source == qidButton) {
			// Cancelled or blank input leaves the QID alone. An ID already in the bank is refused.
			String val = (String) JOptionPane.showInputDialog(this,
				"Please enter new Question ID", "Override Question ID", JOptionPane.WARNING_MESSAGE, null,null, qidButton.getText());
			if (val != null && val.trim().length()>0) {
				if (bank.doesQIDExist(val.trim())) {
					JOptionPane.showMessageDialog(this, "This Question ID already exists in the question bank.",
							"Override Question ID", JOptionPane.ERROR_MESSAGE);
				} else {
					// The new ID is only staged here. The bank is renamed on the next saveQuestion
					// call with changeQid true.
					this.qidText = val.trim();
					this.qidButton.setText(qidText);
				}
			}
		} else if (source == this.discussButton) {
			if(bankMeta.getServerurl()!=null) AppGlobals.openOnServer(bankMeta.getServerurl(), bankMeta.getBankid(), qidButton.getText());
		} else if (source == this.viewButton) {
			// View saves into the scratch previewQuestion rather than the edited question, and
			// with changeQid false, so previewing never renames a QID in the bank.
			this.saveQuestion(previewQuestion, false);
			// A single preview dialog is created on first use and reused afterwards.
			if (previewDialog == null) {
				previewDialog = QuestionPreviewDialog.create(MainWindow.instance, this.bank, null);
			}
			previewDialog.setQuestion(this.previewQuestion, navigator);
			previewDialog.setVisible(true);
		} else if (source == this.sectionButton) {
			if (DialogUtil.showDialog(this, this.sectionPicker,
				"Exam Sections", null)) {
				sections = this.sectionPicker.getSelectedSections();
				if (sections != null && sections.isEmpty() == false) {
					StringBuffer sb = new StringBuffer("<html>");
					for (Section ss : (ArrayList<Section>) sections)
						sb.append(AppGlobals.escapeHtml(ss.getName())).append("<br>");
					this.sectionButton.setText(sb.append("</html>").toString());
				} else {
					sectionButton.setText("NONE");
				}
			}		
		} else if (source == this.toughnessButton) {
			if (DialogUtil.showDialog(this, this.toughnessPicker,
				"Toughness Levels", null)) {
				ToughnessLevel lvl = toughnessPicker.getSelectedLevel();
				// Confirming the dialog without picking a level keeps the current toughness.
				if(lvl == null) return;
				this.toughnessId = lvl.getId();
				this.toughnessButton.setText(((ToughnessLevel) ((HashMap) bank.getToughnessLevels().getItem()).get(toughnessId)).getName());
			}		
		} else if (source == this.addImageButton) {
			// The picker is preselected with the images already attached, so confirming replaces
			// the whole set rather than adding to it.
			Image[] images = imageList.getImages();
			if (images != null && images.length > 0) {
				imagePicker.selectImageArray(images);
			}
			if (DialogUtil.showDialog(this, this.imagePicker,
					"Select Images", null)) {
				Set<Image> imgs = imagePicker.getSelectedImages();
				imageList.setImages(imgs, true);
			}

		} else if (source == this.removeImageButton) {
			// Only this question's references are cleared; the images themselves stay in the bank.
			Set<Image> imgs = new HashSet<Image>(0);
			imageList.setImages(imgs, true);

		} else if (source == this.addUrlButton) {
			Object[] allUrls = urlModel.toArray();
			if (allUrls != null && allUrls.length > 0) {
				urlPicker.selectUrlsInArray(Arrays.copyOf(allUrls, allUrls.length, Url[].class));
			}
			// The confirmed URL selection replaces the list entirely.
			if (DialogUtil.showDialog(this, this.urlPicker, "Select URLs",
					null)) {
				Set<Url> urls = urlPicker.getSelectedUrls();
				((DefaultListModel) urlList.getModel()).removeAllElements();
				for (Url u : urls) {
					((DefaultListModel) urlList.getModel()).addElement(u);
				}
			}

		} else if (source == this.removeUrlButton) {
			((DefaultListModel) urlList.getModel()).removeAllElements();

		} else if (source == this.wrapOptionItem) {
			if (selectedOption != null) {
				selectedOption.wrapStatement();
			}
		} else if (source == this.wrapCommentItem) {
			if (this.selectedOption != null) {
				selectedOption.wrapComment();
			}
		} else if (source == this.wrap2OptionItem) {
			if (this.selectedOption != null) {
				selectedOption.formatStatement();
			}
		} else if (source == this.wrap2CommentItem) {
			if (this.selectedOption != null) {
				selectedOption.formatComment();
			}
		} else if("OLP_SERIALIZE".equals(ae.getActionCommand())) {
			// Serialize and deserialize are matched by action command rather than by source.
			// Serialize does nothing until a question has been delivered through update.
			if(this.editedQuestionInfo != null){
				this.serializePanel.serialize(this.editedQuestionInfo);
			}
		} else if("OLP_DESERIALIZE".equals(ae.getActionCommand())) {
			// A deserialized question only refills the fields. Nothing is written to the bank
			// until the next save. Like serialize, it needs a question delivered through update.
			Question qi = (Question) serializePanel.deserialize();
			if(qi != null && this.editedQuestionInfo != null){
				applyQuestion(qi);
			}
		} 
	}

	private JSplitPane createTopSplit() {
		// The small minimum size lets the divider squeeze the exhibit almost completely.
		exhibitPanel.setMinimumSize(new Dimension(10, 10));
		topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, problemPanel, exhibitPanel);
		topSplit.setContinuousLayout(true);
		topSplit.setOneTouchExpandable(true);
		topSplit.setBorder(null);
		try {
			// The default ratio of 1.0 gives the whole width to the problem statement, with the
			// exhibit pushed to the right edge.
			topSplit.setDividerLocation(this.settings.prefs.getDouble(AppSettings.panelHorizontalSplitKey, 1.0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		topSplit.setPreferredSize(new Dimension(500, 200));
		return topSplit;
	}
	
	private JPanel createImagesPanel(){
		JPanel p = ComponentFactory.createPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1, 1, 0,
				0, GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.WEST;
		p.add(ComponentFactory.createLabel("Images"), c);
		c = ComponentFactory.createConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.EAST;
		p.add(addImageButton, c);
		c = ComponentFactory.createConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.EAST;
		p.add(removeImageButton, c);
		c = ComponentFactory.createConstraints(0, 1, 3, 1, 1.0, 1,
				GridBagConstraints.BOTH);
		JScrollPane scroller = ComponentFactory.createScrollPane(imageList);
		scroller
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroller
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		p.add(scroller, c);
		c = ComponentFactory.createConstraints(3, 0, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.WEST;
		p.add(ComponentFactory.createLabel("URLs"), c);
		c = ComponentFactory.createConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.EAST;
		p.add(addUrlButton, c);
		c = ComponentFactory.createConstraints(5, 0, 1, 1, 0, 0,
				GridBagConstraints.NONE);
		c.anchor = GridBagConstraints.EAST;
		p.add(removeUrlButton, c);
		c = ComponentFactory.createConstraints(3, 1, 3, 1, 1.0, 1,
				GridBagConstraints.BOTH);
		scroller = ComponentFactory.createScrollPane(urlList);
		scroller
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroller
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		p.add(scroller, c);
		return p;
	}
	
	private JComponent createTypeBar() {
		Box typeBox = new Box(BoxLayout.X_AXIS);
		typeBox.add(ComponentFactory.createLabel("Type"));
		typeBox.add(new JLabel(" : "));
		typeBox.add(this.mcqRadio);
		typeBox.add(this.dndRadio);
		return typeBox;
	}
	
	JPanel imagesPanel;
	JPanel detailsPanel;

	/**
	 * The card names "MCQ" and "DND" must match the names used with answerCardLayout.show
	 * elsewhere.
	 */
	private JPanel createAnswerPanel() {
		JPanel p = ComponentFactory.createPanel();
		p.setLayout(new BorderLayout());
		p.add(typeBar, BorderLayout.NORTH);
		this.mcqPanel = (OptionListPanel) createMcqPanel();
		dndPanel = (DndLayoutPanel) createDndPanel();
		answerCards = ComponentFactory.createPanel();
		answerCardLayout = new CardLayout();
		answerCards.setLayout(answerCardLayout);
		JScrollPane mcqPanelScroller = ComponentFactory.createScrollPane(mcqPanel);
		mcqPanelScroller.setBorder(null);
		JScrollPane dndPanelScroller = ComponentFactory.createScrollPane(dndPanel);
		dndPanelScroller.setBorder(null);
		answerCards.add("MCQ", mcqPanelScroller);
		answerCards.add("DND", dndPanelScroller);
		p.add(answerCards, BorderLayout.CENTER);
		// A new panel starts in MCQ mode.
		this.mcqRadio.setSelected(true);
		return p;
	}

	OptionListPanel mcqPanel;
	DndLayoutPanel dndPanel;
	JComponent typeBar;
	JTabbedPane tabs;
	private JSplitPane topSplit;
	private JPanel createMcqPanel() {
		return new OptionListPanel();
	}
	
	private JPanel createFillInPanel() {
		OptionListPanel ol = new OptionListPanel();
		ol.setFillInMode(true);
		return ol;
	}

	private JPanel createTfPanel() {
		JPanel p = ComponentFactory.createPanel();
		p.add(new JLabel("TF"));
		return p;
	}

	private JPanel createDndPanel() {
		return new DndLayoutPanel();
	}

	private Object collapsedComponent;
	private int savedMainDivider;
	private int savedTopDivider;
	/**
	 * A double-click toggles a maximised view. On the tabs it moves the vertical divider to 0; on
	 * a side of the top split it fills the panel with that side. A second double-click on the same
	 * component restores the saved dividers.
	 */
	@Override
	public void mouseClicked(MouseEvent me) {
		if (me.getClickCount() == 2) {
			if ((me.getSource() == tabs)) {
				if (me.getSource() == this.collapsedComponent) {
					mainSplit.setDividerLocation(this.savedMainDivider);
					this.collapsedComponent = null;
					validate();
				} else {
					this.savedMainDivider = mainSplit.getDividerLocation();
					this.collapsedComponent = tabs;
					mainSplit.setDividerLocation(0);
					validate();
				}
			} else if (me.getSource() == topSplit) {

				Component clickedComponent = null;
				int index = 0;
				// The left component decides the side. A click anywhere else in the split, the
				// divider included, counts as the right side.
				if (topSplit.getLeftComponent().contains(me.getX(), me.getY())) {
					clickedComponent = topSplit.getLeftComponent();
				} else {
					clickedComponent = topSplit.getRightComponent();
					index = 1;
				}
				if (clickedComponent == this.collapsedComponent) {
					topSplit.setDividerLocation(this.savedTopDivider);
					mainSplit.setDividerLocation(this.savedMainDivider);
					this.collapsedComponent = null;
					validate();
				} else {
					this.savedTopDivider = topSplit.getDividerLocation();
					this.savedMainDivider = mainSplit.getDividerLocation();
					// The top split takes the whole height. Its divider is then set to 1.0 to show
					// only the left side, or 0.0 to show only the right.
					mainSplit.setDividerLocation(1.0);
					this.collapsedComponent = clickedComponent;
					topSplit.setDividerLocation(index != 0 ? 0.0
							: 1.0);
					validate();
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

	/**
	 * One renderer component is reused for every cell, so the colours are set again on each call.
	 */
	public class UrlCellRenderer extends UrlCellBase implements ListCellRenderer{

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Url mi = (Url) value;
			if(mi != null) setUrlAndName(mi.getUrl(), mi.getName());
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setOpaque(true);
			return this;
		}
	}

	/**
	 * Edits the option list of an MCQ, SCQ or FIB question. optionList keeps the order used when
	 * saving; optionMap finds the row for each Option object.
	 */
	public class OptionListPanel extends JPanel implements ActionListener {

		private JButton addOptionButton;
		private HashMap optionMap;
		private ArrayList optionList;
		private JCheckBox oneCorrectBox;
		private JCheckBox fillInBox;
		/**
		 * Fill-in and one-correct exclude each other. Fill-in mode unticks and disables the
		 * one-correct box, and leaving fill-in mode only re-enables it.
		 */
		public void setFillInMode(boolean val){
			if(val){
				this.oneCorrectBox.setSelected(false);
				this.oneCorrectBox.setEnabled(false);
				fillInBox.setSelected(true);
			} else {
				fillInBox.setSelected(false);
				oneCorrectBox.setEnabled(true);
			}
		}
		
		public OptionListPanel() {
			optionMap = new HashMap(6);
			optionList = new ArrayList(5);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			this.addOptionButton = ComponentFactory
					.createButton("Add Option");
			addOptionButton.setMnemonic('O');
			addOptionButton.setToolTipText("Add a new Option");
			addOptionButton.addActionListener(this);
			JPanel tbar = ComponentFactory.createPanel();
			tbar.setLayout(new GridBagLayout());
			GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1,
					1, 0.0, 0, GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.NORTHWEST;
			tbar.add(addOptionButton, c);
			this.oneCorrectBox = ComponentFactory
					.createCheckBox("One Correct Option?");
			oneCorrectBox.addActionListener(this);
			c = ComponentFactory.createConstraints(1, 0, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.NORTHWEST;
			tbar.add(oneCorrectBox, c);
			this.fillInBox = ComponentFactory
			.createCheckBox("Fill In Type?");
			fillInBox.addActionListener(this);
			c = ComponentFactory.createConstraints(2, 0, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.NORTHWEST;
			tbar.add(fillInBox, c);
			add(tbar);
			c = ComponentFactory.createConstraints(2, 0, 1, 1, 1.0, 1,
					GridBagConstraints.HORIZONTAL);
			c.anchor = GridBagConstraints.NORTHWEST;
			tbar.add(new JPanel(), c);
			optionEditor = new OptionEditor();
			this.setBackground(Color.white);
		}

		/**
		 * The spacer is removed with the row, so no gap is left behind.
		 */
		public void removeOption(OptionRow panel) {
			remove(panel);
			remove(panel.spacer);
			optionMap.remove(panel.option);
			optionList.remove(panel.option);
			this.invalidate();
			this.getParent().validate();
		}
		
		/**
		 * The copy gets the four fields shown and is appended at the end of the list, not next to
		 * the original.
		 */
		public void duplicateOption(OptionRow panel) {
			Option opnew = new Option();
			opnew.setHTML(panel.option.isHTML());
			opnew.setCorrect(panel.option.isCorrect());
			opnew.setStatement(panel.option.getStatement());
			opnew.setShortcomment(panel.option.getShortcomment());
			addOption(opnew);
		}

		public void addOption(Option opn) {
			// In fill-in mode every option is an answer, so it is forced correct.
			if (this.fillInBox.isSelected()) {
				opn.setCorrect(true);
			}
			OptionRow p = new OptionRow(this);
			p.showOption(opn);
			optionList.add(p.option);
			// The Option joins the list and map at once, but its row is added only after the
			// current event finishes. Rows still appear in call order because invokeLater runs
			// tasks first in, first out.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					add(p);
					p.spacer = Box.createVerticalStrut(2);
					add(p.spacer);
					validate();
				}
			});
			optionMap.put(opn, p);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == addOptionButton) {
				Option opn = new Option();
				if (this.fillInBox.isSelected()) {
					opn.setCorrect(true);
				}
				optionEditor.loadOption(opn);
				if (DialogUtil.showDialog(this, optionEditor, "Add New Option",
						null)) {
					optionEditor.saveOption();
					// The count is taken before the new option is added. Exactly one existing
					// correct option plus a new correct one breaks single-choice: the author is
					// told, the box is unticked, and the option is still added.
					if (this.oneCorrectBox.isSelected()) {
						int count = 0;
						for (Object ox : optionMap.keySet()) {
							Option opt = (Option) ox;
							if (opt.isCorrect())
								count += 1;
						}
						if (count == 1) {
							if (opn.isCorrect()) {
								JOptionPane
										.showMessageDialog(
												this,
												"One correct option already exists in the question.",
												"Inconsistent Data",
												JOptionPane.ERROR_MESSAGE);
								oneCorrectBox.setSelected(false);
							}
							addOption(opn);
						} else {
							addOption(opn);
						}
					} else {
						addOption(opn);
					}
				}
			} else if (e.getSource() == oneCorrectBox) {
				// Ticking one-correct leaves fill-in mode and is undone if more than one option is
				// already correct.
				if (oneCorrectBox.isSelected()) {
					setFillInMode(false);
					int count = 0;
					for (Object ox : optionMap.keySet()) {
						Option opt = (Option) ox;
						if (opt.isCorrect())
							count += 1;
					}
					if (count > 1) {
						oneCorrectBox.setSelected(false);
						JOptionPane
								.showMessageDialog(
										this,
										"There are more than one correct options in this question.\r\n"
											+ "Please change the options so that it has only one correct option.",
										"Inconsistent Data",
										JOptionPane.ERROR_MESSAGE);
					}

				}
			} else if (e.getSource() == fillInBox) {
				// Entering fill-in mode marks every option correct, in both the model and the row
				// checkboxes.
				if (fillInBox.isSelected()) {
					this.setFillInMode(true);
					for (Object ox : optionMap.keySet()) {
						Option opt = (Option) ox;
						opt.setCorrect(true);
					}
					for(Map.Entry<Option, OptionRow> li : new HashSet<Map.Entry<Option, OptionRow>>(optionMap.entrySet())) {
						OptionRow or = li.getValue();
						or.correctBox.setSelected(true);
					}
				} else{
					// Leaving fill-in mode usually leaves several correct options, so
					// single-choice is switched off.
					this.setFillInMode(false);
					int count = 0;
					for (Object ox : optionMap.keySet()) {
						Option opt = (Option) ox;
						if (opt.isCorrect())
							count += 1;
					}
					if (count > 1) {
						oneCorrectBox.setSelected(false);
					}
				}
			}
		}

		/**
		 * Clears all rows, then rebuilds from colls. A null colls just clears the list. val sets
		 * the one-correct box last, so the caller decides it after the rows are in place.
		 */
		public void setOptions(List colls, boolean val) {
			// The entries are iterated from a snapshot because removeOption changes optionMap;
			// iterating the live set would throw ConcurrentModificationException.
			Set<Map.Entry> set = new HashSet<Map.Entry>(optionMap.entrySet());
			for (Object o : set) {
				Map.Entry le = (Map.Entry) o;
				removeOption((OptionRow) le.getValue());
			}
			if (colls == null) {
				
			} else {
				for (Object o : colls) {
					Option leOld = (Option) o;
					// Each row gets a new Option built from the source, so edits in the rows act
					// on those objects until the next save.
					Option leNew = new Option(leOld);
					addOption(leNew);
				}
			}
			oneCorrectBox.setSelected(val);
		}

	}

	/**
	 * A read-only view of one Option. Panes and checkboxes are disabled, and all changes go
	 * through the shared OptionEditor dialog.
	 */
	public class OptionRow extends JPanel implements ActionListener {

		public Component spacer;

		private JEditorPane statementPane;

		private JEditorPane commentPane;

		private JCheckBox correctBox;

		private JCheckBox htmlBox;

		private JButton editButton;

		private JButton duplicateButton;
		private JButton deleteButton;

		private Option option;

		Object owner;

		public OptionRow(Object owner) {
			this.owner = owner;
			this.statementPane = ComponentFactory.createEditorPane();
			this.commentPane = ComponentFactory.createEditorPane();
			this.correctBox = ComponentFactory.createCheckBox("Correct?");
			this.htmlBox = ComponentFactory.createCheckBox("HTML?");
			this.editButton = ComponentFactory.createButton("Edit");
			this.duplicateButton = ComponentFactory.createButton("Duplicate");
			this.deleteButton = ComponentFactory.createButton("Delete");
			statementPane
					.setToolTipText("Option Statement (Click to edit)");
			commentPane
					.setToolTipText("This will be displayed as a part of answer to the question.(Click to edit)");
			this.correctBox.setToolTipText("Check this if this is a correct option");
			this.htmlBox.setToolTipText("Check this if you want to enter HTML");
			setLayout(new GridBagLayout());
			editButton.setMnemonic('E');
			editButton.setToolTipText("Edit this option");
			deleteButton.setMnemonic('D');
			deleteButton.setToolTipText("Delete this option");
			GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1,
					1, 1.0, 0, GridBagConstraints.HORIZONTAL);
			c.anchor = GridBagConstraints.WEST;
			JScrollPane scroller = ComponentFactory
					.createScrollPane(statementPane);
			scroller
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			statementPane.setForeground(Color.black);
			add(statementPane, c);
			c = ComponentFactory.createConstraints(0, 1, 1, 1, 1.0, 0,
					GridBagConstraints.HORIZONTAL);
			c.anchor = GridBagConstraints.WEST;
			JScrollPane commentScroller = ComponentFactory.createScrollPane(commentPane);
			commentScroller
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			commentScroller
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			commentPane.setForeground(commentTextColor);
			add(commentPane, c);
			c = ComponentFactory.createConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(correctBox, c);
			c = ComponentFactory.createConstraints(1, 1, 1, 1, 0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(htmlBox, c);
			c = ComponentFactory.createConstraints(2, 0, 1, 1, 0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(editButton, c);
			c = ComponentFactory.createConstraints(2, 1, 1, 1, 0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(deleteButton, c);
			c = ComponentFactory.createConstraints(2, 2, 1, 1, 0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(duplicateButton, c);
			statementPane.setEditable(false);
			commentPane.setEditable(false);
			htmlBox.setEnabled(false);
			correctBox.setEnabled(false);
			this.setBackground(Color.white);
			htmlBox.setBackground(Color.white);
			correctBox.setBackground(Color.white);
			statementPane.setBorder(null);
			commentPane.setBorder(null);
			scroller.setBorder(null);
			commentScroller.setBorder(null);
			editButton.addActionListener(this);
			deleteButton.addActionListener(this);
			duplicateButton.addActionListener(this);
			MouseAdapter mouseHandler = new MouseAdapter(){

				@Override
				public void mouseClicked(MouseEvent e) {
					// A right-click remembers this row for the popup's wrap items. Any other click
					// opens the edit dialog.
					if((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK){
						QuestionEditorPanel.this.selectedOption = OptionRow.this; 
						optionPopup.show(OptionRow.this, e.getX(), e.getY());
					} else {
						editOption();
					}
				}};

			this.addMouseListener(mouseHandler);
			statementPane.addMouseListener(mouseHandler);
			commentPane.addMouseListener(mouseHandler);
			this.setBorder(BorderFactory.createLineBorder(optionBorderColor));
		}

		/**
		 * For example, "abc" becomes "///abc///". Wrapping again nests the markers.
		 */
		public void wrapStatement() {
			if (option != null) {
				option.setStatement("///" + option.getStatement() + "///");
				this.showOption(option);
			}
		}
		
		public void wrapComment() {
			if (option != null) {
				option.setShortcomment("///" + option.getShortcomment() + "///");
				this.showOption(option);
			}
		}
		
		public void formatStatement() {
			if (option != null) {
				option.setStatement(ContentEditPanel.formatText(option.getStatement()));
				this.showOption(option);
			}
		}
		
		public void formatComment() {
			if (option != null) {
				option.setShortcomment(ContentEditPanel.formatText(option.getShortcomment()));
				this.showOption(option);
			}
		}
		
		/**
		 * HTML options show the statement as-is and expand references in the comment. Plain
		 * options go through renderStatement, whose result is [Boolean, String]: TRUE means the
		 * String is HTML to display; otherwise the raw text is shown as plain.
		 */
		public void showOption(Option opn) {
			this.option = opn;
			if (opn.isHTML()) {
				statementPane.setContentType("text/html");
				commentPane.setContentType("text/html");
				statementPane.setText(opn.getStatement());
				commentPane.setText(bank.handleExpansion(opn.getShortcomment()));
			} else {
				if (opn.getStatement() != null) {
					Object[] op = AppGlobals.convertForBank(bankMeta.getBankid(),
							opn.getStatement());
					if (Boolean.TRUE.equals(op[0])) {
						statementPane.setContentType("text/html");
						statementPane.setText((String) op[1]);
					} else {
						statementPane.setContentType("text/plain");
						statementPane.setText(opn.getStatement());
					}
				} else {
					statementPane.setContentType("text/plain");
					statementPane.setText(opn.getStatement());
				}
				if (opn.getShortcomment() != null) {
					Object[] op = AppGlobals.convertForBank(bankMeta.getBankid(),
							opn.getShortcomment());
					if (Boolean.TRUE.equals(op[0])) {
						commentPane.setContentType("text/html");
						commentPane.setText((String) op[1]);
					} else {
						commentPane.setContentType("text/plain");
						commentPane.setText(opn.getShortcomment());
					}
				} else {
					commentPane.setContentType("text/plain");
					commentPane.setText(opn.getShortcomment());
				}
			}
			htmlBox.setSelected(opn.isHTML());
			correctBox.setSelected(opn.isCorrect());
			if (opn.isCorrect()) {
				correctBox.setToolTipText("This is a right option");
			} else {
				correctBox.setToolTipText("This is a wrong option");
			}

		}

		private void editOption() {
			optionEditor.loadOption(option);
			if (DialogUtil.showDialog(this, optionEditor, "Update Option",
					null)) {
				// saveOption writes into the same Option object this row shows, so refreshing the
				// row is enough. The option list panel's correct-count checks are not run for
				// edits.
				optionEditor.saveOption();
				showOption(option);
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editButton) {
				editOption();
			} else if (e.getSource() == deleteButton) {
				if (owner instanceof OptionListPanel) {
					OptionListPanel olp = (OptionListPanel) owner;
					olp.removeOption(this);
				}
			} else if (e.getSource() == duplicateButton) {
				if (owner instanceof OptionListPanel) {
					OptionListPanel olp = (OptionListPanel) owner;
					olp.duplicateOption(this);
				}
			}
		}

	}
	
	/**
	 * Shows the content of a "local:" reference. Closing only hides the window, so the single
	 * instance is reused for each link.
	 */
	private class PreviewWindow extends BaseDialog {
		JEditorPane htmlPane;

		public PreviewWindow(JFrame owner) {
			super(owner);
			setSize(500, 400);
			setTitle("");

			addWindowListener(new WindowAdapter() {

				public void windowClosing(WindowEvent we) {
					previewWindow.setVisible(false);
				}
			});
			htmlPane = ComponentFactory.createEditorPane();
			htmlPane.setContentType("text/html");
			htmlPane.setEditable(false);
			htmlPane.setText("");
			JScrollPane ascroller = new JScrollPane(htmlPane);
			getContentPane().add(ascroller);
			setLocationRelativeTo(owner);
			htmlPane.setCaretPosition(0);
		}

		public void setPreviewContent(String title, String html) {
			setTitle(title);
			htmlPane.setText(html);
		}

	}

	/**
	 * Border colour of each option row; the colour below is for option comment text.
	 */
	private static Color optionBorderColor = new Color(188, 201, 231);

	private static Color commentTextColor = new Color(111, 152, 129);

	private final PreviewWindow previewWindow = new PreviewWindow(MainWindow.instance);
	
	private String pendingText = "";
	private String pendingNote = "";
	
	QuestionPreviewDialog previewDialog;
	
	Question previewQuestion = new Question();

	OptionEditor optionEditor;

	/**
	 * One shared editor serves both adding and editing. loadOption must run before saveOption,
	 * because saveOption writes into the Option object that was last loaded.
	 */
	public class OptionEditor extends JPanel implements ActionListener {

		private JEditorPane statementArea;

		private JEditorPane commentArea;

		private JCheckBox correctBox;

		private JCheckBox htmlBox;
		
		JButton wrapPreButton;
		JButton wrapDivButton;
		JButton wrapAllButton;
		JButton wrapFindButton;
		JButton wrapFindAllButton;
		JButton embedRefButton;
		JButton extractRefButton;

		private Option option;
		
		ExpansionPointsPanel refHolder = new ExpansionPointsPanel();
		
		public OptionEditor() {
			this.statementArea = ComponentFactory.createEditorPane();
			this.commentArea = ComponentFactory.createEditorPane();
			this.correctBox = ComponentFactory.createCheckBox("Correct?");
			this.htmlBox = ComponentFactory.createCheckBox("HTML?");
			wrapPreButton = ComponentFactory.createButton("<pre/>");
			wrapDivButton = ComponentFactory.createButton("///");
			wrapAllButton = ComponentFactory.createButton("///2");
			wrapFindButton = ComponentFactory.createButton("///3");
			wrapFindAllButton = ComponentFactory.createButton("///4");
			embedRefButton = ComponentFactory.createIconButton("embedsref.png");
			extractRefButton = ComponentFactory.createIconButton("extractsref.png");
			
			this.statementArea.setToolTipText("Enter option statement here.");
			this.commentArea
					.setToolTipText("Enter comment here. This will be displayed as a part of answer to the question.");
			this.correctBox
					.setToolTipText("Check this if this is a correct option");
			this.htmlBox.setToolTipText("Check this if you want to enter HTML");
			wrapPreButton.setToolTipText("Wraps selected text between <pre></pre>");
			wrapPreButton.addActionListener(this);
			wrapDivButton.setToolTipText("Wraps selected text between /// and ///");
			wrapDivButton.addActionListener(this);
			wrapAllButton.addActionListener(this);
			wrapFindButton.addActionListener(this);
			wrapFindAllButton.addActionListener(this);
			wrapAllButton.setToolTipText("Wraps all text between /// and ///");
			wrapFindButton.setToolTipText("Wraps finds string1 string2 string3 in selected text and wraps string1 and string2 between /// and ///");
			wrapFindAllButton.setToolTipText("Wraps finds string1 string2 string3 in all text and wraps string1 and string2 between /// and ///");
			embedRefButton.addActionListener(this);
			extractRefButton.addActionListener(this);
			embedRefButton.setToolTipText("Wraps selection into <a href=\"local:TelveNixID_spanid\">...</a>");
			extractRefButton.setToolTipText("Refactors selected text out into a Study Reference");
			setLayout(new GridBagLayout());
			GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 1,
					1, 0.0, 0, GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(ComponentFactory.createLabel("Option"), c);
			c = ComponentFactory.createConstraints(0, 1, 9, 1, 1.0, 1,
					GridBagConstraints.BOTH);
			JScrollPane scroller = new JScrollPane(statementArea);
			scroller
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scroller.setPreferredSize(new Dimension(600, 200));
			add(scroller, c);
			c = ComponentFactory.createConstraints(0, 2, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(ComponentFactory.createLabel("Comment"), c);
			c = ComponentFactory.createConstraints(0, 3, 9, 1, 1.0, 1,
					GridBagConstraints.BOTH);
			scroller = new JScrollPane(commentArea);
			scroller
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scroller.setPreferredSize(new Dimension(600, 200));
			add(scroller, c);
			c = ComponentFactory.createConstraints(0, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(correctBox, c);
			c = ComponentFactory.createConstraints(1, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(htmlBox, c);
			c = ComponentFactory.createConstraints(2, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(wrapDivButton, c);
			c = ComponentFactory.createConstraints(3, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(wrapAllButton, c);
			c = ComponentFactory.createConstraints(4, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(wrapFindButton, c);
			c = ComponentFactory.createConstraints(5, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(wrapFindAllButton, c);
			c = ComponentFactory.createConstraints(6, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(wrapPreButton, c);
			c = ComponentFactory.createConstraints(7, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(extractRefButton, c);
			c = ComponentFactory.createConstraints(8, 4, 1, 1, 0.0, 0,
					GridBagConstraints.NONE);
			c.anchor = GridBagConstraints.WEST;
			add(embedRefButton, c);
		}

		/**
		 * The wrap buttons act on both the statement and the comment. The reference buttons act
		 * only on the comment.
		 */
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == wrapPreButton) {
				ContentEditPanel.wrapPre(statementArea, htmlBox);
				ContentEditPanel.wrapPre(commentArea, htmlBox);
			} else if (source == wrapDivButton) {
				ContentEditPanel.wrapDivSelection(statementArea);
				ContentEditPanel.wrapDivSelection(commentArea);
			} else if (source == wrapAllButton) {
				ContentEditPanel.wrapDivAll(statementArea);
				ContentEditPanel.wrapDivAll(commentArea);
			} else if (source == wrapFindButton) {
				ContentEditPanel.wrapFindSelection(statementArea);
				ContentEditPanel.wrapFindSelection(commentArea);
			} else if (source == wrapFindAllButton) {
				ContentEditPanel.wrapFindAll(statementArea);
				ContentEditPanel.wrapFindAll(commentArea);
			} else if (source == embedRefButton) {
				ReferenceEditPanel.wrapSelection(bank, commentArea, refHolder);
			} else if (source == extractRefButton) {
				ReferenceEditPanel.extractToReference(bank, commentArea, refHolder);
			}
		}
		
		/**
		 * The dialog fields are filled from opn; nothing changes in opn until saveOption.
		 */
		public void loadOption(Option opn) {
			this.option = opn;
			this.statementArea.setText(opn.getStatement());
			this.commentArea.setText(opn.getShortcomment());
			this.htmlBox.setSelected(opn.isHTML());
			this.correctBox.setSelected(opn.isCorrect());
		}

		public void saveOption() {
			this.option.setCorrect(correctBox.isSelected());
			this.option.setHTML(htmlBox.isSelected());
			this.option.setShortcomment(commentArea.getText());
			this.option.setStatement(statementArea.getText());
		}

	}

	/**
	 * Shows the drag-and-drop layout. The designer dialog sends its result back through the
	 * "DND_DESIGNER_FRAME_OK" action command.
	 */
	public class DndLayoutPanel extends JPanel implements ActionListener {

		private JButton editButton;
		private JButton secondaryButton;
		private DragPanel layoutView;
		ComponentData layoutInfo;
		Dimension storedSize = null;
		JPanel layoutHolder;
		Border border;
		public DndLayoutPanel() {
			layoutHolder = new JPanel();
			border = BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.black), "DnD View");
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			this.editButton = ComponentFactory.createButton("Edit");
			editButton.setMnemonic('E');
			editButton.setToolTipText("Create/Edit Layout for Drag and Drop questions");
			editButton.addActionListener(this);
			JPanel tbar = ComponentFactory.createPanel();
			tbar.add(editButton);
			add(tbar);
			layoutHolder.setLayout(new FlowLayout());
			add(layoutHolder);
			this.setBackground(Color.white);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editButton) {
				Window parent = getParentWindow();
				if(parent instanceof Frame) dndDesigner = new DndDesignerDialog((Frame)parent, true);
				else if(parent instanceof Dialog)dndDesigner = new DndDesignerDialog((Dialog)parent, true);
				// dispose() is called straight after setVisible, which assumes setVisible blocks
				// until the designer closes.
				dndDesigner.setDefaultCloseOperation(DndDesignerDialog.DISPOSE_ON_CLOSE);
				dndDesigner.setDragPanel(this);
				if (layoutInfo != null) {
					dndDesigner.setLayoutInfo(layoutInfo);
				} else {
					// storedSize remembers the last designer size, but it is applied only when no
					// layout exists yet.
					if (storedSize == null) {
						dndDesigner.setSize(500, 500);
					} else {
						dndDesigner.setSize(storedSize);
					}
				}
				dndDesigner.setLocationRelativeTo(parent);
				dndDesigner.setVisible(true);
				dndDesigner.dispose();
			} else if ("DND_DESIGNER_FRAME_OK".equals(e.getActionCommand())) {
				// The size is kept so the next empty layout opens at the same size. The preview is
				// rebuilt from the returned layout.
				this.storedSize = dndDesigner.getSize();
				layoutInfo = dndDesigner.getLayoutInfo();
				dndDesigner.dispose();
				layoutView = new DragPanel(layoutInfo);
				layoutHolder.removeAll();
				layoutHolder.add(layoutView);
				QuestionEditorPanel.this.validate();
			}
		}
		/**
		 * A null layout empties the view.
		 */
		public void setLayoutInfo(ComponentData ci){
			layoutHolder.removeAll();
			this.layoutInfo = ci;
			if(ci != null){
				layoutView = new DragPanel(ci);
				layoutHolder.add(layoutView);
			}
			QuestionEditorPanel.this.validate();
		}
	}

	private AuthorCollection collection;
	private Question editedQuestionInfo;

	/**
	 * Observer callback. The observable must be an AuthorCollection; its current question becomes
	 * the one edited, and the bank is published as current before loading.
	 */
	@Override
	public void update(Observable observable, Object o) {
		this.collection = (AuthorCollection) observable;
		this.editedQuestionInfo = (Question) this.collection.getItem();
		AppGlobals.currentBankId.set(this.bankMeta.getBankid());
		AppGlobals.currentBank.set(this.bank);
		loadCurrentQuestion();
	}
	
	/**
	 * Does nothing until a question has been delivered through update.
	 */
	public void loadCurrentQuestion() {
		if (this.editedQuestionInfo == null)
			return;
		this.serializePanel.clear();
		this.qidButton.setText(editedQuestionInfo.getQid());
		sections = bank.getSectionsForQuestion(editedQuestionInfo);
		if (sections != null && sections.isEmpty() == false) {
			StringBuffer sb = new StringBuffer("<html>");
			for (Section ss : (ArrayList<Section>) sections)
				sb.append(AppGlobals.escapeHtml(ss.getName())).append("<br>");
			this.sectionButton.setText(sb.append("</html>").toString());
		} else {
			sectionButton.setText("NONE");
		}		
		this.toughnessId = editedQuestionInfo.getToughness();
		ToughnessLevel lvl = (ToughnessLevel) ((HashMap) bank.getToughnessLevels().getItem()).get(toughnessId);
		if(lvl != null){
			this.toughnessButton.setText(lvl.getName());
		} else {
			this.toughnessButton.setText("Invalid");
		}
		this.qidText = editedQuestionInfo.getQid();
		this.qidButton.setText(qidText);
		problemPanel.setContent(this.bankMeta.getBankid(), editedQuestionInfo.getProblemstatement(), editedQuestionInfo.isHTML(), true);
		exhibitPanel.setContent(this.bankMeta.getBankid(), editedQuestionInfo.getExhibit(), editedQuestionInfo.isExhibitHTML(), true);
		exhibitPanel.size = new Dimension(editedQuestionInfo.getExhibitSizeW(), editedQuestionInfo.getExhibitSizeH());
		authorNotesPane.setText(editedQuestionInfo.getAuthorNotes());
		// Tab 3 (author's notes) and tab 2 (explanation) get a "+" when they hold text. These
		// indices follow the order in which layoutComponents adds the tabs.
		if (editedQuestionInfo.getAuthorNotes() != null && editedQuestionInfo.getAuthorNotes().length() > 0) {
			this.tabs.setTitleAt(3, "Authors' Notes +");
			this.tabs.setToolTipTextAt(3, editedQuestionInfo.getAuthorNotes());
		} else {
			this.tabs.setTitleAt(3, "Authors' Notes");
			this.tabs.setToolTipTextAt(3, null);
		}
		// For MCQ and SCQ, fill-in mode is turned off before setOptions, so the options keep their
		// own correct flags. The SCQ call ticks one-correct.
		if (this.editedQuestionInfo.getSpecificPart() != null) {
			if (editedQuestionInfo.getType() == QuestionType.MCQ) {
				mcqPanel.setFillInMode(false);
				this.mcqRadio.setSelected(true);
				mcqPanel.setOptions(((MultipleChoicePart) editedQuestionInfo.getSpecificPart())
						.getOptions(), false);
				this.answerCardLayout.show(answerCards, "MCQ");
				this.dndPanel.setLayoutInfo(null);
			} else if (editedQuestionInfo.getType() == QuestionType.SCQ) {
				mcqPanel.setFillInMode(false);
				this.mcqRadio.setSelected(true);
				mcqPanel.setOptions(((SingleChoicePart) editedQuestionInfo.getSpecificPart())
						.getOptions(), true);
				this.answerCardLayout.show(answerCards, "MCQ");
				this.dndPanel.setLayoutInfo(null);
			} else if (editedQuestionInfo.getType() == QuestionType.FIB) {
				// Fill-in mode must be on before setOptions, so addOption marks every incoming
				// option correct.
				this.mcqRadio.setSelected(true);
				mcqPanel.setFillInMode(true);
				mcqPanel.setOptions(((FillInPart) editedQuestionInfo.getSpecificPart()).getOptions(), false);
				this.answerCardLayout.show(answerCards, "MCQ");
				this.dndPanel.setLayoutInfo(null);
			} else if (editedQuestionInfo.getType() == QuestionType.DND) {
				this.dndRadio.setSelected(true);
				ComponentData ci = ((DndSpecificPart) editedQuestionInfo.getSpecificPart())
						.getPanelInfo();
				this.dndPanel.setLayoutInfo(ci);
				this.answerCardLayout.show(answerCards, "DND");
				// A DnD question clears the option rows so a later switch to MCQ starts empty.
				this.mcqPanel.setOptions(null, false);
			} else {
				// Unknown types are logged and shown as an empty MCQ.
				System.out.println("This question (Qid:"
						+ editedQuestionInfo.getQid()
						+ ") has unsupported Specific Part : "
						+ editedQuestionInfo.getType());
				this.mcqRadio.setSelected(true);
				mcqPanel.setOptions(new ArrayList(), false);
				this.answerCardLayout.show(answerCards, "MCQ");
				this.dndPanel.setLayoutInfo(null);
			}
		} else {
			this.mcqRadio.setSelected(true);
			mcqPanel.setFillInMode(false);
			mcqPanel.setOptions(new ArrayList(), false);
			this.answerCardLayout.show(answerCards, "MCQ");
			this.dndPanel.setLayoutInfo(null);
		}
		// Image ids are resolved through the bank. If a lookup gives null, saveQuestion drops that
		// slot.
		int[] ints = editedQuestionInfo.getImgs();
		if (ints == null || ints.length == 0) {
			imageList.setImages((Image[])null, true);
		} else {
			Image[] images = new Image[ints.length];
			for(int i=0; i<ints.length; i++) {
				images[i] = bank.getImageInfo(ints[i]);
			}
			imageList.setImages(images, true);
		}
		int[] intsUrl = editedQuestionInfo.getUrls();
		urlModel.removeAllElements();
		if (intsUrl != null && intsUrl.length >= 0) {
			for (int i = 0; i < intsUrl.length; i++) {
				urlModel.addElement(bank.getURLInfo(intsUrl[i]));
			}
		}
		explanationPanel.setContentWithQuestion(this.bankMeta.getBankid(), editedQuestionInfo.getExplanation(), editedQuestionInfo.isExplHTML(), true, bank, true);
		if (editedQuestionInfo.getExplanation() != null && editedQuestionInfo.getExplanation().length() > 0) {
			this.tabs.setTitleAt(2, "Explanation +");
			this.tabs.setToolTipTextAt(2, editedQuestionInfo.getExplanation());
		} else {
			this.tabs.setTitleAt(2, "Explanation");
			this.tabs.setToolTipTextAt(2, null);
		}
	}
	
	/**
	 * Fills the editor from a deserialized question. The currently edited question must already be
	 * set, because its QID is compared here.
	 */
	public void applyQuestion(Question qi) {
		if (qi == null)
			return;
		// On a QID mismatch, yes keeps the current QID and no adopts the serialized one. Either
		// choice is only staged in qidText until the next save.
		if(!this.editedQuestionInfo.getQid().equals(qi.getQid())) {
			int showresult = JOptionPane.showConfirmDialog(
					this, "The QuestionId of the serialized question that you are trying to load does not match the QuestionId of the current question. " +
					"\nDo you want to use the currently displayed QuestionId? " +
					"(Click yes, if you just want to update the current question data with the serialized question.)", 
					"ETS Alert", JOptionPane.YES_NO_OPTION);
			if (JOptionPane.YES_OPTION == showresult) {
				this.qidText = this.editedQuestionInfo.getQid();
			} else {
				this.qidText = qi.getQid();
			}
		} else {
			this.qidButton.setText(qi.getQid());
		}
		this.serializePanel.clear();
		sections = bank.getSectionsForQuestion(qi);
		if (sections != null && sections.isEmpty() == false) {
			StringBuffer sb = new StringBuffer("<html>");
			for (Section ss : (ArrayList<Section>) sections)
				sb.append(AppGlobals.escapeHtml(ss.getName())).append("<br>");
			this.sectionButton.setText(sb.append("</html>").toString());
		} else {
			sectionButton.setText("NONE");
		}		
		this.toughnessId = qi.getToughness();
		ToughnessLevel lvl = (ToughnessLevel) ((HashMap) bank.getToughnessLevels().getItem()).get(toughnessId);
		if(lvl != null){
			this.toughnessButton.setText(lvl.getName());
		} else {
			this.toughnessButton.setText("Invalid");
		}
		this.qidButton.setText(this.qidText);
		problemPanel.setContent(this.bankMeta.getBankid(), qi.getProblemstatement(), qi.isHTML(), true);
		exhibitPanel.setContent(this.bankMeta.getBankid(), qi.getExhibit(), qi.isExhibitHTML(), true);
		exhibitPanel.size = new Dimension(qi.getExhibitSizeW(), qi.getExhibitSizeH());
		authorNotesPane.setText(qi.getAuthorNotes());
		if (qi.getAuthorNotes() != null && qi.getAuthorNotes().length() > 0) {
			this.tabs.setTitleAt(3, "Authors' Notes +");
			this.tabs.setToolTipTextAt(3, qi.getAuthorNotes());
		} else {
			this.tabs.setTitleAt(3, "Authors' Notes");
			this.tabs.setToolTipTextAt(3, null);
		}
		if (qi.getSpecificPart() != null) {
			if (qi.getType() == QuestionType.MCQ) {
				mcqPanel.setFillInMode(false);
				mcqRadio.setSelected(true);
				mcqPanel.setOptions(((MultipleChoicePart) qi.getSpecificPart())
						.getOptions(), false);
				this.answerCardLayout.show(answerCards, "MCQ");
			} else if (qi.getType() == QuestionType.SCQ) {
				mcqPanel.setFillInMode(false);
				mcqRadio.setSelected(true);
				mcqPanel.setOptions(((SingleChoicePart) qi.getSpecificPart())
						.getOptions(), true);
				this.answerCardLayout.show(answerCards, "MCQ");
			} else if (qi.getType() == QuestionType.FIB) {
				mcqRadio.setSelected(true);
				// Fill-in mode is set before the options are added so all of them load as correct.
				mcqPanel.setFillInMode(true);
				mcqPanel.setOptions(((FillInPart) qi.getSpecificPart())
						.getOptions(), false);
				this.answerCardLayout.show(answerCards, "MCQ");
			} else if (qi.getType() == QuestionType.DND) {
				dndRadio.setSelected(true);
				if (((DndSpecificPart) qi.getSpecificPart()).getPanelInfo() != null)
					dndPanel.setLayoutInfo(((DndSpecificPart) qi.getSpecificPart())
							.getPanelInfo());
				this.answerCardLayout.show(answerCards, "DND");
			} else {
				System.out.println("This question (Qid:" + qi.getQid()
						+ ") has unsupported Specific Part : " + qi.getType());
				mcqRadio.setSelected(true);
				mcqPanel.setOptions(new ArrayList(), false);
				this.answerCardLayout.show(answerCards, "MCQ");
			}
		} else {
			mcqRadio.setSelected(true);
			mcqPanel.setFillInMode(false);
			mcqPanel.setOptions(new ArrayList(), false);
			this.answerCardLayout.show(answerCards, "MCQ");
		}
		int[] ints = qi.getImgs();
		if (ints == null || ints.length == 0) {
			imageList.setImages((Image[])null, true);
		} else {
			Image[] images = new Image[ints.length];
			for(int i=0; i<ints.length; i++) {
				images[i] = bank.getImageInfo(ints[i]);
			}
			imageList.setImages(images, true);
		}
		int[] intsUrl = qi.getUrls();
		urlModel.removeAllElements();
		if (intsUrl != null && intsUrl.length >= 0) {
			for (int i = 0; i < intsUrl.length; i++) {
				urlModel.addElement(bank.getURLInfo(intsUrl[i]));

			}
		}
		explanationPanel.setContentWithQuestion(this.bankMeta.getBankid(), qi.getExplanation(), qi.isExplHTML(), true, bank, true);
		if (qi.getExplanation() != null && qi.getExplanation().length() > 0) {
			this.tabs.setTitleAt(2, "Explanation +");
			this.tabs.setToolTipTextAt(2, qi.getExplanation());
		} else {
			this.tabs.setTitleAt(2, "Explanation");
			this.tabs.setToolTipTextAt(2, null);
		}
	}
	
	/**
	 * Copies the editor state into qi and returns false only when a requested QID change clashes
	 * with an existing one. In that case qi is left untouched. Every successful call marks the
	 * bank changed and records the panel size.
	 */
	private boolean saveQuestion(Question qi, boolean changeQid) {
		// The bank is renamed only when changeQid is true and the staged QID differs. If the
		// rename fails, nothing below runs.
		if(changeQid && !qi.getQid().equals(this.qidText)) {
			boolean qidChanged = bank.changeQid(qi.getQid(), this.qidText, false);
			if (!qidChanged) {
				JOptionPane.showMessageDialog(MainWindow.instance, "Unable to save question due to duplicate Question ID. Please change Question ID.", "Duplicate Question ID", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		qi.setProblemstatement(problemPanel.getContent());
		qi.setExhibit(exhibitPanel.getContent());
		if (exhibitPanel.size != null) {
			qi.setExhibitSizeW(exhibitPanel.size.width);
			qi.setExhibitSizeH(exhibitPanel.size.height);
		} else {
			qi.setExhibitSizeW(0);
			qi.setExhibitSizeH(0);
		}
		qi.setHTML(problemPanel.isHtml());
		qi.setExhibitHTML(exhibitPanel.isHtml());
		// The QID is taken from the button text, which is where the override dialog and the
		// loaders put the staged ID.
		qi.setQid(qidButton.getText());
		qi.setAuthorNotes(authorNotesPane.getText());
		// The sections picked in this panel are written to the bank on every save, not only when
		// the Section dialog was confirmed.
		bank.updateSectionsForQuestion(qi, this.sections);
		// The toughness is written only if the staged id still names a level in the bank;
		// otherwise qi keeps its previous toughness and the button shows "Invalid".
		ToughnessLevel lvl = (ToughnessLevel) ((HashMap) bank.getToughnessLevels().getItem()).get(toughnessId);
		if(lvl != null){
			qi.setToughness(toughnessId);
			this.toughnessButton.setText(lvl.getName());
		} else {
			this.toughnessButton.setText("Invalid");
		}
		// The MCQ/SCQ radio covers MCQ, SCQ and FIB. Which one is stored depends only on the
		// checkboxes and the correct-option count, not on the type the question had when it was
		// loaded.
		if (this.mcqRadio.isSelected()) {
			int count = 0;
			if (mcqPanel.optionList == null
					|| mcqPanel.optionList.size() == 0) {
				// The warning is informational only. An MCQ with no options is still saved.
				JOptionPane.showMessageDialog(MainWindow.instance,
						"This question is set as MCQ but has no option.",
						"Inconsistent Data",JOptionPane.ERROR_MESSAGE);
			}
			for (Object ox : mcqPanel.optionList) {
				Option opt = (Option) ox;
				if (opt.isCorrect())
					count += 1;
			}
			// Once there are two or more correct answers, the one-correct flag is cleared, so the
			// single-choice branch below can only be taken with zero or one correct option.
			if (count > 1) { // Multiple Correct Options
				mcqPanel.oneCorrectBox.setSelected(false);
			}
			// count <= 1 also admits zero correct options, so a ticked "One Correct Option?" box
			// saves a SingleChoicePart even when no option is marked correct.
			if (mcqPanel.oneCorrectBox.isSelected()
					&& count <= 1) { // Single Correct Options
				SingleChoicePart temp = new SingleChoicePart();
				temp.setOptions(new ArrayList(mcqPanel.optionList));
				qi.setSpecificPart(temp);
			} else if (mcqPanel.fillInBox.isSelected()) { // Fill In type
				                                          // Question
				FillInPart temp = new FillInPart();
				// A fill-in question is only reached when one-correct is unticked. Every option is
				// forced correct in the saved part, matching what addOption and the fill-in
				// checkbox already do.
				for(Object ox : mcqPanel.optionList) ((Option)ox).setCorrect(true);
				temp.setOptions(new ArrayList(mcqPanel.optionList));
				qi.setSpecificPart(temp);
			} else if (count == 0) { // No Correct Option
				// This message does not stop the save; the options are still stored as a
				// MultipleChoicePart.
				JOptionPane.showMessageDialog(MainWindow.instance,
						"This question has no correct option.",
						"Inconsistent Data",JOptionPane.ERROR_MESSAGE);
				MultipleChoicePart temp = new MultipleChoicePart();
				temp.setOptions(new ArrayList(mcqPanel.optionList));
				qi.setSpecificPart(temp);
			} else if (count == 1) { // One Correct Option
				// With exactly one correct option and the one-correct box unticked, the author
				// chooses the type. Answering yes also ticks the box so the panel matches the
				// saved part.
				if (JOptionPane
						.showConfirmDialog(MainWindow.instance,
								"This question has only one correct option. Do you want to make it a Single Choice Question?",
								"Suggestion", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					mcqPanel.oneCorrectBox.setSelected(true);
					SingleChoicePart temp = new SingleChoicePart();
					temp.setOptions(new ArrayList(mcqPanel.optionList));
					qi.setSpecificPart(temp);
				} else {
					MultipleChoicePart temp = new MultipleChoicePart();
					temp.setOptions(new ArrayList(mcqPanel.optionList));
					qi.setSpecificPart(temp);
				}
			} else { // Multiple Correct Options
				// Reached only with two or more correct options and fill-in unticked.
				MultipleChoicePart temp = new MultipleChoicePart();
				temp.setOptions(new ArrayList(mcqPanel.optionList));
				qi.setSpecificPart(temp);
			}
		} else if (this.dndRadio.isSelected()) {
			DndSpecificPart temp = new DndSpecificPart();
			// Stores whatever layout the DnD panel holds. This is null if no layout was ever
			// designed or loaded.
			temp.setPanelInfo(dndPanel.layoutInfo);
			qi.setSpecificPart(temp);
		}
		Image[] images = imageList.getImages();
		if (images == null || images.length == 0) {
			qi.setImgs(null);
		} else {
			// Image slots that resolved to null are marked -1 and then squeezed out. For example,
			// [id 4, null, id 9] becomes [4, -1, 9] with count 1, and the stored ids are [4, 9]. A
			// real image id of -1 would be dropped the same way.
			int[] ints = new int[images.length];
			int count = 0;
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					ints[i] = images[i].getId();
				} else {
					ints[i] = -1;
					count += 1;
				}
			}
			if (count > 0) {
				int[] newInts = new int[ints.length - count];
				int index = 0;
				for (int i = 0; i < ints.length; i++) {
					if (ints[i] != -1)
						newInts[index++] = ints[i];
				}
				qi.setImgs(newInts);
			} else {
				qi.setImgs(ints);
			}
		}
		Object[] objs = urlModel.toArray();
		if (objs == null || objs.length == 0) {
			qi.setUrls(null);
		} else {
			int[] ints = new int[objs.length];
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] != null) {
					ints[i] = ((Url) objs[i])
							.getId();
				}
			}
			qi.setUrls(ints);
		}
		// The last editor and the time in milliseconds since the epoch are stamped on every
		// successful save.
		qi.setLastupdatedbyid(bank.loggedinuser.getId());
		qi.setLutimestamp(new Date().getTime());
		qi.setExplanation(explanationPanel.getContent());
		qi.setExplHTML(explanationPanel.isHtml());
		// This is also reached by View's save into previewQuestion.
		bank.setChanged(true);
		// The panel size is persisted here as well as on removal, so the next editor opens at the
		// size used at the last save.
		AppSettings.getInstance().prefs.putInt(AppSettings.panelWidthKey, this.getWidth());
		AppSettings.getInstance().prefs.putInt(AppSettings.panelHeightKey, this.getHeight());
		this.setPreferredSize(new Dimension(this.getWidth(), this.getHeight()));
		return true;
	}

	public void updateTabTitles() {
		// The tab titles are refreshed only after a save is accepted. If the QID clashes, the
		// titles keep their previous state.
		if(saveQuestion(this.editedQuestionInfo, true) == false) return;
		if (authorNotesPane.getText() != null && authorNotesPane.getText().length() > 0) {
			this.tabs.setTitleAt(3, "Authors' Notes +");
			this.tabs.setToolTipTextAt(3, authorNotesPane.getText());
		} else {
			this.tabs.setTitleAt(3, "Authors' Notes");
			this.tabs.setToolTipTextAt(3, null);
		}
		if (explanationPanel.getContent() != null && explanationPanel.getContent().length() > 0) {
			this.tabs.setTitleAt(2, "Explanation +");
			this.tabs.setToolTipTextAt(2, explanationPanel.getContent());
		} else {
			this.tabs.setTitleAt(2, "Explanation");
			this.tabs.setToolTipTextAt(2, null);
		}
	}
	
	/**
	 * Never renames the QID in the bank. The MCQ consistency dialogs in saveQuestion can still
	 * appear.
	 */
	public void saveSilently(Question qi) {
		this.saveQuestion(qi, false);
	}

	/**
	 * Reads a serialized QuestionInfo from the temp directory. Any failure prints the trace and
	 * returns null.
	 */
	private Question loadRecentQuestion() {
		String tmpDir = System.getProperties().getProperty("java.io.tmpdir");
		System.out.println(tmpDir);
		try {
			return (Question) new ObjectInputStream(new FileInputStream(
					tmpDir + "recentquestion.ser")).readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A standalone harness that opens the editor on a throwaway bank.
	 */
	public static void showTestFrame(String[] args) throws Exception {
		JFrame frame = new JFrame("Test Frame");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(700, 500);
		frame.setVisible(true);
		QuestionBank testBank = new QuestionBank("asdf", true, null, 1, 26);
		DialogUtil.showDialog(frame, new QuestionEditorPanel(testBank), "QP", null);
	}

	public class HyperlinkHandler implements HyperlinkListener {

		public void hyperlinkUpdate(HyperlinkEvent evt) {
			// Only clicks are handled; hover enter and exit events are ignored.
			if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				String src = evt.getDescription();
				// Without a scheme the href has no URL, so the href itself is opened.
				String dst = evt.getURL() != null ? "" + evt.getURL() : src;
				String remoteUrl = null;
				// The link's description is checked before its parsed URL, so a "local:" reference
				// still works when Swing cannot turn the href into a URL.
				if(src.startsWith("local:")) remoteUrl = src;
				else if(dst.startsWith("local:")) remoteUrl = dst;
				if (remoteUrl != null) {
					// The link text after "local:" is read as "<refid>:...:<spanid>". For
					// "local:12:intro", refid is the digits between the first two colons (12) and
					// spanid is everything after the last colon ("intro"). A link with no second
					// colon, or a non-numeric refid, throws out of this listener.
					int refid = Integer.parseInt(remoteUrl.substring(6, remoteUrl.indexOf(":", 6)));
					String spanid = remoteUrl.substring(remoteUrl.lastIndexOf(":") + 1).trim();
					String refContent = bank.getExpansionCache(refid, spanid);
					previewWindow.setPreviewContent("Explanation", refContent);
					previewWindow.setVisible(true);
				} else {
					if(!dst.contains("://")){
						dst = "http://" + dst;
					}
					AppGlobals.openUrl(dst);
				}
			}
		}

	}

	ImageListPanel imageList = new ImageListPanel();
	ImagePanel imagePicker;
	JButton addImageButton;
	JButton removeImageButton;
	JButton addUrlButton;
	JButton removeUrlButton;
	JList urlList;
	DefaultListModel urlModel = new DefaultListModel();
	UrlEditorPanel urlPicker;
	CardLayout answerCardLayout;
	DndDesignerDialog dndDesigner;
	JPanel answerCards;
	private JRadioButton mcqRadio;
	private JRadioButton dndRadio;
	SectionEditor sectionPicker;
	ContentEditPanel problemPanel;
	ContentEditPanel exhibitPanel;
	ReferenceEditPanel explanationPanel;
	ToughnessLevelEditor toughnessPicker;
	ArrayList sections;
	int toughnessId;
	AppSettings settings = AppSettings.getInstance();
	String qidText;
	JLabel statusLabel;
	
	private JButton qidButton; 
	private JButton sectionButton;
	private JButton toughnessButton; 
	private JButton discussButton;
	private JButton viewButton; 
	private JButton extraButton;
	private JComboBox typeCombo;
	private JEditorPane authorNotesPane;
	private JSplitPane mainSplit;
	SerializePanel serializePanel = new SerializePanel();
	BankMetaData bankMeta;
	
	
    private JPopupMenu optionPopup = new JPopupMenu();
	private JMenuItem wrapOptionItem = new JMenuItem("Wrap Option");
	private JMenuItem wrap2OptionItem = new JMenuItem("Wrap2 Option");
	private JMenuItem wrapCommentItem = new JMenuItem("Wrap Comment");
	private JMenuItem wrap2CommentItem = new JMenuItem("Wrap2 Comment");
}

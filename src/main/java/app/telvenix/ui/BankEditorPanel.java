package app.telvenix.ui;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.util.Observable;

import javax.swing.JTabbedPane;

import app.model.QuestionBank;
import app.ui.BasePanel;
import app.ui.CommandHandler;
import app.ui.ComponentFactory;

/**
 ** This class defines the BankEditor UI
 ** component that is used to support
 ** editing an existing bank. It shows
 ** tabs for the bank info, question
 ** search, images, URLs, sections,
 ** authors, toughness levels and errors.
 */
public class BankEditorPanel extends BasePanel {
	
	JTabbedPane tabbedPane = new JTabbedPane();
	QuestionBank bank;
	ToughnessLevelEditor	 toughnessTab;
	SectionEditor sectionTab;
	BankPropertiesPanel bankInfoTab;
	TestEnvironmentPanel spareTab;
	AuthorPanel authorsTab;
	SearchReplacePanel questionSearchTab;
	UrlEditorPanel urlsTab;
	ImagePanel imagesTab;
	QuestionReviewPanel errorsTab;

	public BankEditorPanel(QuestionBank bank) {
		
		// The panel uses the traversal key sets from ComponentFactory for both directions instead
		// of the default ones.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
		ComponentFactory.FORWARD_KEYS);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
		ComponentFactory.BACKWARD_KEYS);
		
		this.bank = bank;
		setLayout(new BorderLayout());
		
		// Every tab is built on the same bank passed in here.
		toughnessTab = new ToughnessLevelEditor(bank);
		sectionTab = new SectionEditor(bank);
		bankInfoTab = new BankPropertiesPanel(bank);
		authorsTab = new AuthorPanel(bank);
		questionSearchTab = new SearchReplacePanel(bank);
		imagesTab = new ImagePanel(bank);
		urlsTab = new UrlEditorPanel(bank);
		errorsTab = new QuestionReviewPanel(bank);

		// Tabs appear in the order they are added here.
		tabbedPane.add("Bank Info",bankInfoTab);
		tabbedPane.add("Question Search",questionSearchTab);
		tabbedPane.add("Images",imagesTab);
		tabbedPane.add("URLs",urlsTab);
		tabbedPane.add("Sections",sectionTab);
		tabbedPane.add("Authors",authorsTab);
		tabbedPane.add("Toughness Levels",toughnessTab);
		tabbedPane.add("Errors",errorsTab);
		add(tabbedPane,BorderLayout.CENTER);
		
	}//end constructor
	
	public void update(Observable obs, Object obj){};
	
	@Override
	public void refresh(CommandHandler refresher) {
		super.refresh(refresher);
		bankInfoTab.refresh(refresher);
		questionSearchTab.refresh(refresher);
		sectionTab.refresh(refresher);
		authorsTab.refresh(refresher);
		toughnessTab.refresh(refresher);
		imagesTab.refresh(refresher);
		urlsTab.refresh(refresher);
		errorsTab.refresh(refresher);
	}//end refresh
	
}//end BankEditorPanel

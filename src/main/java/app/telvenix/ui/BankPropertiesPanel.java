/*
 * Shows and edits a question bank's metadata in a Swing panel with two tabs: a categorised
 * property sheet and a free-text notes area. The panel reads values from the BankMetaData bean
 * held by the bank's AuthorCollection and writes edits back into that bean in memory, then flags
 * the QuestionBank as changed. It registers as an observer-style listener, so update both loads
 * the bean and refreshes the display whenever the collection notifies. A nested KeyPanel
 * generates, tests, loads and saves a public/private key pair, which the edit-keys action checks
 * before storing both keys on the bean.
 */
package app.telvenix.ui;

import app.ui.BasePanel;
import app.ui.AuthorCollection;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.AppConstants;
import app.util.BeanProperty;
import app.util.KeyUtil;
import app.model.BankMetaData;
import app.model.QuestionBank;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class BankPropertiesPanel extends BasePanel implements ActionListener {
    
	/**
	 * Each button below is registered with this panel as its ActionListener, and actionPerformed
	 * tells them apart by comparing the event source against these references.
	 */
	final JButton saveButton;
	final JButton resetButton;
	final JButton editKeysButton;
    final JButton defaultsButton;
	final PropertySheetPanel propertySheet;
    /**
     * Holds exactly 24 entries, filled by initProperties; the defaults action addresses entries by
     * fixed index, so each slot's position is part of the contract.
     */
    final Property[] properties;
    final JTabbedPane tabbedPane = new JTabbedPane();
    final JPanel propertiesPanel = ComponentFactory.createPanel();
    final JPanel notesPanel = ComponentFactory.createPanel();
    final JTextArea notesArea = ComponentFactory.createTextArea();
    final JButton saveNotesButton = ComponentFactory.createButton("Save Notes");
    final JButton resetNotesButton = ComponentFactory.createButton("Reset");
    
    /**
     * Reused for every edit-keys dialog, so its text areas are overwritten with the bank's current
     * keys before each display.
     */
    final KeyPanel keyPanel = new KeyPanel();
    
    /**
     * Three views of the same bank: the file owner (for changed flag, path and logged-in user),
     * the observable wrapper, and the bean being edited; volatile because the key-edit thread
     * reads bank off the event thread.
     */
    volatile QuestionBank bankFile;
    volatile AuthorCollection bankObservable;
    volatile BankMetaData bank;
    
    /**
     * Builds the widgets, wires listeners, lays out both tabs and finally loads the given bank's
     * metadata into them.
     */
    public BankPropertiesPanel(QuestionBank qb) {
        
        saveButton = ComponentFactory.createButton("Save");
        resetButton = ComponentFactory.createButton("Reset");
        defaultsButton = ComponentFactory.createButton("Set Defaults");
        editKeysButton = ComponentFactory.createButton("Edit Security Keys");
        
        // Must exist before initProperties runs, since that method writes into indexes 0 to 23.
        properties = new Property[24];
        
        initProperties();
        
        // Created after initProperties so setProperties receives the fully populated array.
        propertySheet = new PropertySheetPanel();
        // Category view groups rows by the second string given to each BeanProperty, such as
        // Company Information, Bank Information and Licensing.
        propertySheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
        propertySheet.setProperties(properties);
        propertySheet.setDescriptionVisible(true);
        propertySheet.setPreferredSize(new Dimension(300, 300));
        PropertyChangeListener pcl = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Property p = (Property)evt.getSource();
            }
        };
        propertySheet.addPropertySheetChangeListener(pcl);
        
        saveButton.addActionListener(this);
        saveButton.setToolTipText("Does not save the bank. Use File -> Save to save the bank file.");
        resetButton.addActionListener(this);
        defaultsButton.addActionListener(this);
        editKeysButton.addActionListener(this);
        saveNotesButton.addActionListener(this);
        resetNotesButton.addActionListener(this);
        saveNotesButton.setToolTipText("Does not save the bank. Use File -> Save to save the bank file.");
        propertiesPanel.setLayout(new GridBagLayout());
        // Row 0 spans all four columns and takes all extra space; the four buttons share row 1 at
        // their natural size.
        GridBagConstraints gbc = ComponentFactory.createConstraints(0,0, 4,1, 1F,1F, GridBagConstraints.BOTH);
        propertiesPanel.add(propertySheet, gbc);
        gbc = ComponentFactory.createConstraints(0,1, 1,1, 0F,0F, GridBagConstraints.NONE);
        propertiesPanel.add(saveButton, gbc);
        gbc = ComponentFactory.createConstraints(1,1, 1,1, 0F,0F, GridBagConstraints.NONE);
        propertiesPanel.add(resetButton, gbc);
        gbc = ComponentFactory.createConstraints(2,1, 1,1, 0F,0F, GridBagConstraints.NONE);
        propertiesPanel.add(defaultsButton, gbc);
        gbc = ComponentFactory.createConstraints(3,1, 1,1, 0F,0F, GridBagConstraints.NONE);
        propertiesPanel.add(editKeysButton, gbc);
        
        notesPanel.setLayout(new BorderLayout());
    	JPanel notesButtons = new JPanel();
        notesPanel.add(notesArea);
        notesButtons.add(saveNotesButton);
        notesButtons.add(resetNotesButton);
        notesPanel.add(notesButtons, BorderLayout.SOUTH);
        
        // Tab order matters: the tooltip calls below address index 0 as Properties and index 1 as
        // Notes.
        tabbedPane.add("Properties", propertiesPanel);
        tabbedPane.add("Notes", notesPanel);
        tabbedPane.setToolTipTextAt(0, "Customize the behavior of this question bank using these properties.");
        tabbedPane.setToolTipTextAt(1, "These notes will not be visible to the users of this question bank.");
        
        setLayout(new BorderLayout());
        add(tabbedPane);
        // Runs last because update reads into propertySheet and notesArea, which must already be
        // built.
        setBankFile(qb);
    }
    
    /**
     * Replaces the bank this panel works on and reloads the sheet and notes from its metadata
     * collection, passing null as the update argument.
     */
    public void setBankFile(QuestionBank qb) {
        bankFile = qb;
        update(qb.getBankMetaData(), null);
    }
    
    /**
     * Binds each sheet row to a named BankMetaData bean property with a category, display name and
     * description; descriptions starting with html tags are shown as formatted text in the
     * description pane.
     */
    public void initProperties() {
        properties[0] = new BeanProperty(BankMetaData.class, "companyname", 
                "Company Information", "Name", "Name of the Question Bank provider.");
        properties[1] = new BeanProperty(BankMetaData.class, "companyurl", 
                "Company Information", "Home Page", "Homepage URL of the Question Bank provider.");
        properties[2] = new BeanProperty(BankMetaData.class, "companycontact", 
                "Company Information", "Contact", "Contact information of the Question Bank provider.");
        properties[3] = new BeanProperty(BankMetaData.class, "bankid", 
                "Bank Information", "Identifier", "Customized identifier for the question bank for your own tracking. " +
                "Such as com.vendor.ets.scjp.1_5.1. Author ID is always prepended to the questionid.");
        properties[4] = new BeanProperty(BankMetaData.class, "bankname", 
                "Bank Information", "Name", "Name of the Question Bank such as SCJP 1.5.");
        properties[5] = new BeanProperty(BankMetaData.class, "majorversion", 
                "Bank Information", "Major Version", "Major version number such as 1.");
        properties[6] = new BeanProperty(BankMetaData.class, "minorversion", 
                "Bank Information", "Minor Version", "Minor version number such as 2.");
        properties[7] = new BeanProperty(BankMetaData.class, "homepageurl", 
                "Bank Information", "Bank HomePage", "<html>The homepage of the bank for example: http://helpdesk.example or http://helpdesk.example/etsbanks.jsp ");
        properties[8] = new BeanProperty(BankMetaData.class, "serverurl", 
                "Bank Information", "Server URL", "<html>The URL to your server that can satisfy automatic requests from ETS Viewer, for example: " +
                        "http://helpdesk.example/ETSServer/ETSServlet or http://helpdesk.example/etsbanks.jsp " +
                        "ETS Viewer will contact this URL (with parameters if required) for various activities such as Discussion and Updation. This should accept parameters and return appropriate response. The following are the URLs that must be supported :-<br>" +
                        "1. For discussion on a question : &lt;Server URL&gt;?src=etsviewer&cmd=discuss&etsbankid=&lt;bankid&gt;&qid=&lt;qid&gt;<br>" +
                        "2. To check for updates : &lt;Server URL&gt;?src=etsviewer&cmd=checkforupdates&etsbankid=&lt;bankid&gt;&qid=&lt;qid&gt;</html>");
        properties[9] = new BeanProperty(BankMetaData.class, "updateurl", 
                "Bank Information", "Update URL (Automatic)", "This is used for automatic updates. It should either return a URL, " +
                "in which case, the file name should end with .url or the most recent ETS file as a stream, in which case the file name should end with .ets");
        properties[10] = new BeanProperty(BankMetaData.class, "qidPrefix", 
                "Bank Information", "QuestionID Prefix", "A prefix used to generate questionid. E.g. com.vendor.ets.SCJP_1_5");
        properties[11] = new BeanProperty(BankMetaData.class, "imageid", 
                "Bank Information", "Bank Icon 16x16", "An image that will be used for the Root folder of the Bank details tree. Please enter the Image ID as displayed in the Images tab.");
        properties[12] = new BeanProperty(BankMetaData.class, "bigimageid", 
                "Bank Information", "Large Bank Icon", "An image that will be used in License Information dialog and other places where a bigger icon may be appropriate. Please enter the Image ID as displayed in the Images tab.");
        properties[13] = new BeanProperty(BankMetaData.class, "splashimageid", 
                "Bank Information", "Splash Screen", "An image that will be used as the splash screen while loading the bank. Please enter the Image ID as displayed in the Images tab.");
        properties[14] = new BeanProperty(BankMetaData.class, "passpercent", 
                "Bank Information", "Passing Score", "The default passing score.");
        // Index 15 through 19 form the Licensing category; the defaults action sets 15 and 16 to
        // true and fills 17 to 19.
        properties[15] =  new BeanProperty(BankMetaData.class, "licensed", 
                "Licensing", "Check for License?", "If checked, ETS Viewer will run the licensing procedure to check for a license. ETS Licensing is NOT very secure but can be used for tracking of customers. If unchecked, ETS Viewer will open the bank without any checks. You may still require users to buy a license.");
        properties[16] = new BeanProperty(BankMetaData.class, "onlinelicensing", 
                "Licensing", "Automatic License Retrieval", "If checked, ETS Viewer will ask the user to input the parameters specified in License Parameters and submit them to License URL.<br>" +
                        "The license url must return the license (encrypted using your private key) as a stream.<br>" + 
                        "The format of the license is as follows : <br>" +
                        "Line 1:bankids=comma separated list of bankids that the user can use.<br>" +
                        "Line 2:header=Message that will be displayed at the beginning of the license information.<br>" +
                        "Line 3 to N-1:&lt;name&gt;=&lt;value&gt; These name-value pairs will be displayed to the user in Licensing Information dialog.<br>" +
                        "Line N:footer=Message that will be displayed at the end of the license information.<br>");
        properties[17] = new BeanProperty(BankMetaData.class, "licenseurl", 
                "Licensing", "License URL", "Your license server URL. The server should return a valid license upon valid request.");
        properties[18] = new BeanProperty(BankMetaData.class, "licenseurlalt", 
                "Licensing", "License URL (Manual)", "Your license server URL that allows users to download a license manually.");
        properties[19] = new BeanProperty(BankMetaData.class, "licenseparams", 
                "Licensing", "License Parameters", "Specify parameters that your license server requires to generate a license file. " +
                        "The ETS Viewer will collect the parameters from the user and will send them to the server while requesting a license. " +
                        "BankID will always be included." +
                        "The format is as follows:&lt;param name&gt;=&lt;description&gt;;&lt;param name&gt;=&lt;description&gt;;...");
        properties[20] = new BeanProperty(BankMetaData.class, "chatserverurl", 
                "Bank Information", "Chat Server URL", "Your ETS Chat Server URL.");
        properties[21] =  new BeanProperty(BankMetaData.class, "toughnesslabel", 
                "Bank Information", "Label for Toughness Level", "Whatever you want to display for Toughness Levels e.g. Book, Exam Name, etc.");
        properties[22] =  new BeanProperty(BankMetaData.class, "sectionlabel", 
                "Bank Information", "Label for Section", "Whatever you want to display for Sections. e.g. Chapters, Objectives, etc.");
        properties[23] =  new BeanProperty(BankMetaData.class, "minetsviewerversion", 
                "Bank Information", "Minimum ETS Viewer Version", "This will ensure that the question bank will not be opened by an older version of ETS Viewer.");
    }
    
    /**
     * Dispatches on the clicked button; save, reset and notes actions run on the event thread,
     * while the key editor runs its dialog on a new thread after the admin and confirmation
     * checks.
     */
    public void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();
        if (o == saveButton) {
            // Copies sheet values and notes into the bean first, so observers notified next read
            // the edited values.
            this.writeEdits();
            this.bankObservable.notifyObservers();
        } else if (o == resetNotesButton) {
        	// Discards unsaved note edits by reloading the text last stored on the bean.
        	notesArea.setText(bank.getBanknotes());
        } else if (o == saveNotesButton) {
        	// Stores notes on the bean only; unlike writeEdits this does not mark the bank file as
        	// changed.
        	bank.setBanknotes(notesArea.getText());
        } else if (o == resetButton) {
        	// Rereads every row from the bean, dropping sheet edits not yet written by Save.
        	propertySheet.readFromObject(bank);
        } else if (o == defaultsButton) {
        	String domain = JOptionPane.showInputDialog("Please enter company domain...", "vendor.example");
        	properties[1].setValue("http://" + domain);
        	properties[2].setValue("support@" + domain);
        	properties[7].setValue("http://" + domain);
        	properties[8].setValue("http://helpdesk.example/ETSServer/ETSServlet");
        	File f = new File(bankFile.getFullFilePathWithExtension());
        	properties[9].setValue("http://" + domain + "/downloads/" + f.getName());
        	properties[15].setValue(Boolean.TRUE);
        	properties[16].setValue(Boolean.TRUE);
        	properties[17].setValue("http://helpdesk.example/ETSServer/ETSServlet");
        	properties[18].setValue("http://" + domain);
        	// Entries use the name=description format with semicolons between them, as described
        	// for the License Parameters property.
        	String licensingParams = "Order ID=REQUIRED - You should have received it in your email after purchase.;" +
            "Order E-Mail=REQUIRED - This is the Email address that was given while ordering.;" +
            "End User Name=OPTIONAL - This is required only if the order has multiple licenses.;" +
            "End User E-Mail=OPTIONAL - This is required only if the order has multiple licenses.";

        	String bankid = "";
        	// Treats a missing bank id as empty so the trial test below never calls toLowerCase on
        	// null.
        	if (bank.getBankid() != null) bankid = bank.getBankid();
        	// Case-insensitive substring match, so an id such as com.vendor.Trial.1 selects the
        	// trial parameter set.
        	if (bankid.toLowerCase().indexOf("trial") > -1) {
        		String orderid = JOptionPane.showInputDialog(this, "Please enter Trial OrderID...", "ETS Alert", JOptionPane.QUESTION_MESSAGE);
        		licensingParams = "Order ID=Use " + orderid + "<" + orderid + ">;" +
	            "E-Mail=REQUIRED - This is required for trial licenses.;" +
	            "Name=REQUIRED - This is required for trial licenses.;" ;
        		
        	}
        	// Only sheet Property objects are changed here; the bean itself is updated later when
        	// Save calls writeEdits.
        	properties[19].setValue(licensingParams);
        	properties[20].setValue("http://helpdesk.example/ChatServer/ChatServlet");
        	properties[23].setValue("3.11");
        	// Repaints so the table shows the values just pushed into the Property objects.
        	this.propertySheet.repaint();
        } else if (o == editKeysButton) {
        	// Only an admin logged into this bank file may open the key editor; a missing user is
        	// refused as well.
        	if (this.bankFile.loggedinuser == null || this.bankFile.loggedinuser.isAdmin() == false) {
        		JOptionPane.showMessageDialog(this, "You do not have rights to edit Security Keys", "ETS Authentication", JOptionPane.ERROR_MESSAGE);
        		return;
        	}
        	// Asks for confirmation only when the bank already has a public key; a bank without
        	// keys goes straight to the editor.
        	if (this.bank.getBankpublickey() != null && this.bank.getBankpublickey().length() > 0) {
        		int res = JOptionPane.showConfirmDialog(this, "Are you sure you want to change the keys of the bank?", "Generate Keys", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        		if (res != JOptionPane.YES_OPTION) return;
        	}
        	new Thread() {
        		public void run()  {
        			// Starts with the message for a bank that has keys and swaps in the
        			// no-encryption message when the public key is null or empty.
        			String msg = "<html><b>The bank is currently using using the following keys for encryption. ...</b></html>";
        			if (bank.getBankpublickey() == null || bank.getBankpublickey().length() == 0) {
        				msg = "<html><b>The bank currently does not have any encryption. " +
        				"Please generate new keys.<br>After generating new keys, please save the Provider Key to a file.</b></html>";
        			}
	        		try {
	        			keyPanel.publicKeyArea.setText(bank.getBankpublickey());
	        			keyPanel.privateKeyArea.setText(bank.getBankprivatekey());
	        			boolean ret = DialogUtil.showDialog(BankPropertiesPanel.this, keyPanel, "ETS Security Keys", msg, null);
	        			if (!ret) return;
	        			String publicKeyStr = keyPanel.publicKeyArea.getText();
	        			String privateKeyStr = keyPanel.privateKeyArea.getText();
	        			
	        			// Both areas empty means the user cleared the keys, which removes
	        			// encryption by setting both bean keys to null.
	        			if ((publicKeyStr == null || publicKeyStr.length() == 0) && (privateKeyStr == null || privateKeyStr.length()==0)) {
	        				bank.setBankpublickey(null);
	        				bank.setBankprivatekey(null);
	        				return;
	        			}
	        			// unparsable keys fall through to the outer catch
	        			boolean val = KeyUtil.keysMatch(KeyUtil.parsePublicKey(publicKeyStr), KeyUtil.parsePrivateKey(privateKeyStr));
	        			if (val) {
	        				bank.setBankpublickey(publicKeyStr);
	        				bank.setBankprivatekey(privateKeyStr);
	        				JOptionPane.showMessageDialog(BankPropertiesPanel.this, "Please make sure you save the keys to a safe location.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
	        			} else {
	        				JOptionPane.showMessageDialog(BankPropertiesPanel.this, "Unable to use provided keys.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
	        			}
	        				
	        		} catch (Exception e) {
	        			JOptionPane.showMessageDialog(BankPropertiesPanel.this, "The keys are invalid. Bank's keys are not changed.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
	        			
	        		}
        		}
        	}.start();
        }
    }
	
	/**
	 * Observer callback, also called directly by setBankFile; it expects obs to be an
	 * AuthorCollection whose item is a BankMetaData and ignores args.
	 */
	public void update(Observable obs, Object args) {
        // Both fields are set before reading so later button actions work on the bank just loaded.
        bankObservable = (AuthorCollection)obs;
        bank = (BankMetaData)bankObservable.getItem();
		propertySheet.readFromObject(bank);
		notesArea.setText(bank.getBanknotes());
	}
	
	@Override
	public void writeEdits() {
		// Ends any cell edit still open so the value being typed reaches its Property before
		// writeToObject copies the properties onto the bean.
		propertySheet.getTable().commitEditing();
		propertySheet.writeToObject(bank);
		bank.setBanknotes(this.notesArea.getText());
        this.bankFile.setChanged(true);
    }
    
    /**
     * Manual harness: opens the panel in a dialog for a new bank and, after five seconds, changes
     * two bean fields and notifies observers to show the panel refreshing through update.
     */
    public static void demo(String args[]) throws Exception {
        JFrame fr = new JFrame();
        fr.setTitle("asdf");
        fr.setSize(400, 400);
        fr.setVisible(true);
        final QuestionBank qb = new QuestionBank("c:\\temp\\test.ets", true, null, 2, 0);
        final AuthorCollection ac = qb.getBankMetaData();
        final BankPropertiesPanel ap = new BankPropertiesPanel(qb);
        // Registers the panel so the later notifyObservers call from the worker thread reaches
        // update.
        ac.addObserver(ap);
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    BankMetaData bmd = (BankMetaData)ac.getItem();
                    bmd.setCompanyname("Vendor");
                    bmd.setBankname("SCJP 1.5");
                    ac.notifyObservers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();

        // Edits are committed only when the dialog reports acceptance; the printed company name
        // then shows either the edited or the thread-set value.
        boolean ret = DialogUtil.showDialog(fr, ap, "Bank Meta Data", null);
        if (ret) {
        	ap.writeEdits();
        }
        BankMetaData bmd = (BankMetaData)ac.getItem();
        System.out.println(bmd.getCompanyname());
        System.exit(0);
    }
    
    /**
     * Editor for a bank's key pair, shown inside the edit-keys dialog; the outer panel fills both
     * areas before display and reads them back afterward.
     */
    public static class KeyPanel extends JPanel implements ActionListener {
    	
    	/**
    	 * Keys are held as text in the form produced by KeyUtil's toString methods and consumed by
    	 * its parse methods.
    	 */
    	JTextArea publicKeyArea = ComponentFactory.createTextArea();
    	JTextArea privateKeyArea = ComponentFactory.createTextArea();
    	JButton generateButton = ComponentFactory.createButton("Generate New Keys");
    	JButton testButton = ComponentFactory.createButton("Test Keys");
    	JButton loadButton = ComponentFactory.createButton("Load Keys");
    	JButton saveButton = ComponentFactory.createButton("Save Keys");
    	JButton clearButton = ComponentFactory.createButton("Clear");
    	    	
    	public KeyPanel() {
    		// The public key can only change through Generate, Load or Clear.
    		publicKeyArea.setEditable(false);
    		publicKeyArea.setToolTipText("Keys are uneditable. You can either generate new keys or " +
    				"load previously stored keys from a file.");
    		publicKeyArea.setRows(4);
    		publicKeyArea.setColumns(50);
    		publicKeyArea.setPreferredSize(new Dimension(100, 50));
    		publicKeyArea.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
    		
    		privateKeyArea.setRows(6);
    		privateKeyArea.setColumns(50);
    		privateKeyArea.setPreferredSize(new Dimension(100, 100));
    		publicKeyArea.setEditable(false);
    		privateKeyArea.setToolTipText("Keys are uneditable. You can either generate new keys or " +
				"load previously stored keys from a file.");
    		privateKeyArea.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
    		
    		generateButton.setToolTipText("Generate New Keys");
    		generateButton.addActionListener(this);
    		loadButton.setToolTipText("Load previously saved keys from a file");
    		loadButton.addActionListener(this);
    		saveButton.setToolTipText("Save the keys to a file");
    		saveButton.addActionListener(this);
    		testButton.addActionListener(this);
    		testButton.setToolTipText("Test the keys to see if they are valid");
    		clearButton.addActionListener(this);
    		clearButton.setToolTipText("Clear the keys. This will remove encryption from the bank.");
    		
    		// Grid rows 2 to 6 stack label, public key, label, private key and the button strip;
    		// the two key areas take all extra vertical space.
    		setLayout(new GridBagLayout());
    		
    		GridBagConstraints gbc = new GridBagConstraints();
    		gbc.gridx=0; gbc.gridy=2; gbc.gridwidth=3; gbc.gridheight = 1;
    		gbc.weightx = 0F; gbc.weighty = 0F;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		gbc.anchor = GridBagConstraints.WEST;
    		add(new JLabel("Public (Bank) Key :"), gbc);
    		
    		gbc = new GridBagConstraints();
    		gbc.gridx=0; gbc.gridy=3; gbc.gridwidth = 3; gbc.gridheight = 1;
    		gbc.weightx = 1F; gbc.weighty = 1F;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.BOTH;
    		add(publicKeyArea, gbc);
    		
    		gbc = new GridBagConstraints();
    		gbc.gridx=0; gbc.gridy=4; gbc.gridwidth = 1; gbc.gridheight = 1;
    		gbc.weightx = 0F; gbc.weighty = 0F;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		gbc.anchor = GridBagConstraints.WEST;
    		add(new JLabel("Private (Provider) Key :"), gbc);
    		
    		gbc = new GridBagConstraints();
    		gbc.gridx=0; gbc.gridy=5; gbc.gridwidth = 3; gbc.gridheight = 1;
    		gbc.weightx = 1F; gbc.weighty = 1F;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.BOTH;
    		add(privateKeyArea, gbc);
    		
    		// One row with any number of columns, so the five buttons share the strip's width
    		// equally with a 7 pixel gap.
    		GridLayout gl = new GridLayout(1, 0);
    		gl.setHgap(7);
    		JPanel temp = new JPanel();
    		temp.setLayout(gl);
    		gbc = new GridBagConstraints();
    		gbc.gridx=0; gbc.gridy=6; gbc.gridwidth = 3; gbc.gridheight = 1;
    		gbc.weightx = 1F; gbc.weighty = 0F;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.BOTH;
    		add(temp, gbc);
    		temp.add(generateButton);
    		temp.add(testButton);
    		temp.add(saveButton);
    		temp.add(loadButton);
    		temp.add(clearButton);
    	}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Handles the five key buttons; each works only on the two text areas, and nothing
			// reaches the bank until the outer dialog is accepted.
			Object o = arg0.getSource();
			if (o == generateButton) {
				try {
					Object keySize = JOptionPane.showInputDialog(this, 
							"Please select key size. (Recommended Size 512)", 
							"ETS Alert", JOptionPane.INFORMATION_MESSAGE, 
							null, 
							new String[]{"512", "1024"}, 
							"512");
					// The chosen option is an Object, so it is turned into text before parsing;
					// choosing 512 requests a 512-bit pair, and a cancelled choice fails the parse
					// and is caught below.
					KeyPair keyPair = KeyUtil.generateKeyPair(Integer.parseInt(keySize + ""));
					publicKeyArea.setText(KeyUtil.publicKeyToString(keyPair.getPublic()));
					privateKeyArea.setText(KeyUtil.privateKeyToString(keyPair.getPrivate()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (o == testButton) {
				// Both keys are parsed even when the first fails, so each bad key gets its own
				// message before the final verdict.
				boolean valid = true;
				PublicKey pub = null;
				try {
					pub = KeyUtil.parsePublicKey(publicKeyArea.getText());
				} catch (Exception e1) {
					valid=false;
					JOptionPane.showMessageDialog(this, "Unable to parse Public Key String into a valid Key.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
				}
				PrivateKey priv = null;
				try {
					priv = KeyUtil.parsePrivateKey(privateKeyArea.getText());
				} catch (Exception e1) {
					valid=false;
					JOptionPane.showMessageDialog(this, "Unable to parse Private Key String into a valid Key.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
				}
				if (valid) {
					// Runs only when both parses succeeded, so pub and priv are non-null here.
					boolean val = KeyUtil.keysMatch(pub, priv);
					if (!val) {
						JOptionPane.showMessageDialog(this, "Keys are valid but do not correspond to each other.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, "Keys are valid.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(this, "Keys are invalid.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				}
			} else if (o == clearButton) {
				// Empty areas make the outer dialog clear both bank keys when it is accepted.
				publicKeyArea.setText("");
				privateKeyArea.setText("");
			} else if (o == saveButton) {
				try {
					File f = MainWindow.instance.chooseFile(AppConstants.SECURITYKEY);
					FileOutputStream fos = new FileOutputStream(f);
					DataOutputStream dos = new DataOutputStream(fos);
					// The file holds two writeUTF strings, private key first then public key;
					// loading must read them in this same order, and writeUTF throws for text
					// whose encoded form exceeds 65535 bytes.
					dos.writeUTF(privateKeyArea.getText());
					dos.writeUTF(publicKeyArea.getText());
					dos.close(); fos.close();
					JOptionPane.showMessageDialog(this, "Keys have been saved to : " + f.getCanonicalPath(), "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, "Unable to save Keys to the file : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
				}
			} else if (o == loadButton) {
				try {
					String path = MainWindow.instance.chooseFilePath(AppConstants.SECURITYKEY);
					FileInputStream fis = new FileInputStream(path);
					DataInputStream dis = new DataInputStream(fis);
					// Reads in the order the save action writes: private key, then public key.
					privateKeyArea.setText(dis.readUTF());
					publicKeyArea.setText(dis.readUTF());
					dis.close(); fis.close();
				} catch (Exception e) {
					// Any failure, including a cancelled file choice or a truncated file, leaves
					// whatever text the areas already had or had just received.
					JOptionPane.showMessageDialog(this, "Unable to load Keys from the file.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
    	
    }
}

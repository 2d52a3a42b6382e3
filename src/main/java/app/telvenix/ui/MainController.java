/*
 * Drives the main window of a question-bank editor: menu commands reach actionPerformed, which
 * runs each one on a new background thread and dispatches to creating, opening or closing banks,
 * options, version listing, help and the about box. Creating and opening both build a QuestionBank
 * with a progress listener whose done callback checks security keys (opening only), logs the user
 * in and wraps the bank in a BankFrame added to openBanks and the main window. The openingBank
 * field is shared by the requesting thread and that callback; while it is non-null a load is in
 * flight and further new/open requests are refused. A daemon thread started by the constructor
 * periodically saves every open frame.
 */
package app.telvenix.ui;

import app.util.AppGlobals;
import app.AppConstants;
import app.util.KeyUtil;
import app.model.Author;
import app.model.BankEvent;
import app.model.BankMetaData;
import app.model.ProgressListener;
import app.model.QuestionBank;
import app.ui.Controller;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.SplashHelper;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.event.InternalFrameEvent;

public class MainController extends Controller {

    /**
     * Single chooser, also handed to the main frame in the constructor, so both share its last
     * directory and selection.
     */
    JFileChooser fileChooser;

    /**
     * Options editor registered as an observer of the autosave settings and shown by showOptions.
     */
    OptionsPanel observer = new OptionsPanel();
    AutosaveSettings settings;
    
    /**
     * Bank whose creation or loading has started but whose done callback has not yet finished;
     * null when idle, and set back to null by the callback on every path.
     */
    QuestionBank openingBank = null;
    
    /**
     * Order matters: settings must be assigned before the autosave thread starts because that
     * thread reads settings.getAutosave() at once. notifyObservers is called after the panel is
     * registered so the panel is among the observers it reaches.
     */
    public MainController(MainWindow mf) {
        super(mf);
        this.appConstants = AppSettings.getInstance();
        settings = ((AppSettings)appConstants).getSubSettings();
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setMultiSelectionEnabled(false);
        mainFrame.fileChooser = fileChooser;
        observer = new OptionsPanel();
        settings.addObserver(observer);
        settings.notifyObservers();
        new AutosaveThread().start();
        initialize();
    }

    /**
     * Help comes from a classpath resource; if it cannot be loaded, the exception text is shown in
     * the pane instead of the page.
     */
    public void loadHelpPage() {
        super.loadHelpPage();
    	try{
    		helpPane.setPage(getClass().getResource("/help.html"));
    	}catch(Exception ex){
    		helpPane.setText(ex.toString());
    	}
    }
    
    /**
     * The wait cursor is set on the event thread, and the command then runs on its own thread so
     * long loads and modal dialogs do not block painting. The finally block restores the cursor on
     * every path, including the early return for unknown commands.
     */
    public void actionPerformed(final ActionEvent e) {
    	final String command = e.getActionCommand();
    	mainFrame.setCursor(ComponentFactory.waitCursor);
        Thread runner = new Thread() {
            public void run() {
            	try{
	                if ("New Bank".equalsIgnoreCase(command)) {
	                    newBank();
	                } else if ("Open Bank".equalsIgnoreCase(command)) {
	                    openBank((String)null);
	                } else if (command.startsWith("rf:")){
	                	String path = command.substring(3);
	                	openBank(path);
	                }else if ("Exit".equalsIgnoreCase(command)) {
	                    exit();
	                } else if ("Close Bank".equalsIgnoreCase(command)) {
	                    closeBank();
	                } else if ("Options".equalsIgnoreCase(command)) {
	                    showOptions();
	                } else if ("List QB Versions".equalsIgnoreCase(command)) {
	                	showBankVersions();
	                } else if ("Check For ETS Editor Update".equalsIgnoreCase(command)) {
	                   checkForUpdates();
	                } else if ("About".equalsIgnoreCase(command)) {
	                    int year = Calendar.getInstance().get(Calendar.YEAR);
	                    if (year < 2007) {
	                        year = 2007;
	                    }
	                    JOptionPane.showMessageDialog(MainWindow.instance, "<html><b><center>Quizbench Suite v"+MainWindow.majorVersion+"."+MainWindow.minorVersion+"</center></b><br>"
	                            + "Please visit www.quizbench.example for more information.<br><br>"
	                            + "<center>Copyright Quizbench Corp. 2000 - "+year+"</center></html>", "About ETS", JOptionPane.INFORMATION_MESSAGE);
	                } else if ("Help".equalsIgnoreCase(command)) {
	                    showHelp();
	                } else if ("Proxy Settings".equalsIgnoreCase(command)) {
	                	showProxySettings();
	                }else{
	                    // Unrecognised commands are only logged.
	                    System.out.println("ActionEvent received in Controller : " + e);
	                    return;
	                }
            	}catch(Exception ex){
            		ex.printStackTrace();
            	}finally{
            		mainFrame.setCursor(ComponentFactory.defaultCursor);
            	}
            }
        };
        runner.start();
    }
    
    public void showOptions() {
        // Changes in the panel are committed only when the dialog is confirmed; cancelling leaves
        // the settings untouched.
        if (DialogUtil.showDialog(mainFrame, observer, "Environment Options", null)) {
            observer.commit();
        }
    }

    /**
     * Asks for a target path, handles existing files and directories, then creates the bank
     * asynchronously; the new frame appears only after done() has logged the user in.
     */
    public void newBank() throws Exception {
    	if(openingBank!=null){
    		 JOptionPane.showMessageDialog(mainFrame, "Previous operation is in progress. Please wait...", "Operation In Progress", JOptionPane.ERROR_MESSAGE);
    		 return;
    	}
        // The last used directory is kept in preferences under ETSFILE + ".lastdir"; an empty
        // value means none has been stored yet.
        String s = appConstants.prefs.get(AppConstants.ETSFILE+"."+"lastdir", "");
        if (!s.equals("")) {
            fileChooser.setSelectedFile(new File(s));
        }
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        int r = fileChooser.showOpenDialog(mainFrame);
        if (r == JFileChooser.APPROVE_OPTION) {
            String bankName = "";
            String lastPath = "";
            File newFile = fileChooser.getSelectedFile();
            // Three cases: an existing directory prompts for a file name inside it, an existing
            // file must be confirmed for overwrite and is deleted, and a path that does not exist
            // is used as given.
            if (newFile.exists()) {
                if (newFile.isDirectory()) {
                    lastPath = newFile.getCanonicalPath();
                    String fileName = JOptionPane.showInputDialog(mainFrame, "Please enter the file name. \r\nThis file will be created in the " + lastPath + " directory.", "Create New ETS Question Bank",
                            JOptionPane.WARNING_MESSAGE);
                    // Cancelling the name prompt (null) or entering only blanks aborts without
                    // changing anything.
                    if (fileName == null || fileName.trim().length() == 0) {
                        return;
                    }
                    newFile = new File(lastPath + File.separator + fileName);
                    if (newFile.exists() && !newFile.isDirectory()) {
                        int result = JOptionPane.showConfirmDialog(mainFrame, "This file already exists. Do you want to overwrite?", "Create New ETS Question Bank",
                                JOptionPane.YES_NO_OPTION);
                        if (result != JOptionPane.YES_OPTION) {
                            return;
                        }
                        // The old file is removed before the bank is created at the same path.
                        newFile.delete();
                    }
                } else {
                    int result = JOptionPane.showConfirmDialog(mainFrame, "This file already exists. Do you want to overwrite?", "Create New ETS Question Bank", JOptionPane.YES_NO_OPTION);
                    if (result != JOptionPane.YES_OPTION) {
                        return;
                    }
                    bankName = newFile.getName();
                    lastPath = newFile.getParentFile().getCanonicalPath();
                    newFile.delete();
                }
            } else {
                bankName = newFile.getName();
                lastPath = newFile.getParentFile().getCanonicalPath();
            }
            // The directory is remembered before the parent check, so it is stored even when
            // creation then aborts.
            appConstants.prefs.put(AppConstants.ETSFILE+"."+"lastdir", lastPath);
            // A typed path such as /missing/dir/new.ets whose parent does not exist is rejected
            // here, since the bank cannot be created there.
            if (!newFile.getParentFile().exists()) {
                JOptionPane.showMessageDialog(mainFrame, "Unable to create file because parent directory " + newFile.getParent() + " does not exist.", "New ETS Question Bank", JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                // done() runs on the event thread, possibly before the constructor returns; it
                // waits on this lock until openingBank is set.
                synchronized (this) {
                // The true argument is where this call differs from openBank, which passes false
                // for an existing file.
                openingBank = new QuestionBank(newFile.getCanonicalPath(), true, new ProgressListener(){
                	// The monitor spans 0 to 100; done() sets it to 101, and a ProgressMonitor
                	// closes once progress reaches its maximum.
                	ProgressMonitor monitor = new ProgressMonitor(mainFrame,"Operation in progress...",  "", 0, 100);
                	public void progressed(int progress) {
						monitor.setProgress(progress);
					}
					public void done(BankEvent evt) {
						// Acquiring and releasing the lock also makes the requesting thread's
						// write of openingBank visible to this thread.
						synchronized (MainController.this) {}
						// A failed or cancelled login discards the new bank and clears openingBank
						// so another new/open request is accepted.
						if(!login(openingBank)){
							openingBank=null;
							monitor.setProgress(101);
							return;
						}
						BankFrame bf = new BankFrame(openingBank);
	                    openBanks.add(bf);
	                    bf.addInternalFrameListener(MainController.this);
	                    mainFrame.addFrame(bf);
	                    openingBank=null;
	                    monitor.setProgress(101);
					}
                }, 1, 26);
                }
            } catch (Exception ex) {
                // If the constructor throws, openingBank is never assigned and stays null, so
                // later requests are not blocked.
                JOptionPane.showMessageDialog(mainFrame, "Unable to create file because of unknown file system issue." + ex.getMessage(), "New ETS Question Bank", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reads the version of each bank listed in the semicolon-separated paths, remembered in
     * preferences, and shows one sorted line per bank.
     */
    private void showBankVersions() {
    	String qbvers = appConstants.prefs.get("qbversionlist", "");
    	String s = JOptionPane.showInputDialog(this.mainFrame, "Please enter full paths to question banks...", qbvers);
    	if(s==null||s.trim().length()==0) return;
        appConstants.prefs.put("qbversionlist", s);
    	// Blank entries, e.g. the middle one in "a.ets; ;b.ets", are skipped; banks that fail to
    	// load are left out of the result and only their stack trace is printed.
    	String [] paths = s.split(";");
    	StringBuilder sb = new StringBuilder();
    	ArrayList<String> result = new ArrayList<String>();
    	for(String path: paths){
    		if(path.trim().length()>0){
    			try{
    				QuestionBank qb = new QuestionBank(path.trim(), false, null, 3, 5);
    				BankMetaData bmd = (BankMetaData)qb.getBankMetaData().getItem();
    				// Each line has the form bankid_mostrecent=major,minor; sorting the strings
    				// orders them alphabetically by bank id.
    				result.add(bmd.getBankid()+"_mostrecent="+bmd.getMajorversion()+","+bmd.getMinorversion());
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	}
    	java.util.Collections.sort(result);
    	for(String r: result){
    		sb.append(r+"\r\n");
    	}
    	JTextArea area = new JTextArea(10, 80);
    	area.setText(sb.toString());
    	JDialog dialog = new JDialog(this.mainFrame, "Version Info", true);
    	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	dialog.add(area);
    	dialog.setSize(400, 400);
    	dialog.setVisible(true);
	}

	public void openBank(String path, String skey) throws Exception{
		openBank(path);
	}
	
    /**
     * With a null path the user picks a file and an abandoned choice returns quietly; a given
     * path, as from the recent-file list, must exist or an error is shown.
     */
    public void openBank(String path) throws Exception {
    	if(openingBank!=null){
    		 JOptionPane.showMessageDialog(mainFrame, "Previous operation is in progress. Please wait...", "Operation In Progress", JOptionPane.ERROR_MESSAGE);
    		 return;
    	}
        File newFile = null;
        if (path == null) {
            newFile = AppGlobals.chooseFile(mainFrame, AppConstants.ETSFILE);
            if (newFile == null || !newFile.exists()) {
                return;
            }
        } else {
            newFile = new File(path);
            if (!newFile.exists()) {
                JOptionPane.showMessageDialog(mainFrame, "File " + newFile.getCanonicalPath() + " does not exist.", "Open ETS Question Bank", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        try {
            // As in newBank: done() waits until openingBank is set and the splash is shown.
            synchronized (this) {
               // The false argument opens the existing file; the listener's done() does the key
               // check, login and frame setup once loading finishes.
               openingBank = new QuestionBank(newFile.getCanonicalPath(), false, new ProgressListener(){
               	ProgressMonitor monitor = new ProgressMonitor(mainFrame,"Operation in progress...",  "", 0, 100);
               	public void progressed(int progress) {
						monitor.setProgress(progress);
				}
				public void done(BankEvent evt) {
					synchronized (MainController.this) {}
					// The splash shown by the requesting thread is closed before any key or login
					// dialog appears.
					SplashHelper.close();
					// newBank is null throughout, so every assignment from it below clears
					// openingBank and releases the in-progress guard.
					QuestionBank newBank = null;
					BankMetaData bmd;
					String bankpublickey;
					try{
						bmd = (BankMetaData)openingBank.getBankMetaData().getItem();
						bankpublickey = bmd.getBankpublickey();
					}catch(Exception ex){
							ex.printStackTrace();
							openingBank = newBank;
							return;
					}
					boolean allowopen = true;
					// Keys are checked only when the metadata holds a non-empty public key;
					// otherwise the bank opens after login alone.
					if(bankpublickey!=null&&bankpublickey.length()>0){
						allowopen = checkBankKeys(bankpublickey, bmd);
					}
					// The && short-circuits, so the login dialog is shown only if the key check
					// passed.
					allowopen = allowopen && login(openingBank);
					if(allowopen){
						BankFrame bf = new BankFrame(openingBank);
		                openBanks.add(bf);
		                bf.addInternalFrameListener(MainController.this);
		                mainFrame.addFrame(bf);
		                try{
		                	// A frame that cannot be maximised stays at its normal size; the
		                	// failure is ignored.
		                	bf.setMaximum(true);
		                }catch(Exception ex){
		                }
		                openingBank = newBank;
		                monitor.setProgress(101);
					}else{
						openingBank = newBank;
		                monitor.setProgress(101);
		                return;
					}
				}
            }, 1, 26); 
        	if(openingBank.splashscreenimg!=null){
        		SplashHelper.show(openingBank.splashscreenimg);
        	}
            }
            // The file joins the recent list as soon as loading starts, before keys or login have
            // been checked.
            mainFrame.addRecentFile(newFile.getCanonicalPath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(mainFrame, "Unable to open file because of unknown file system issue : " + ex.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Logs the user into the bank: author (id or name) and password from -Daid and -Dpwd when
     * both are given, else from a dialog. In a bank without authors the user becomes its
     * administrator. False (and a message) when no author matches or the user cancels.
     */
    boolean login(QuestionBank bank) {
    	// The author map's emptiness selects the mode: an empty bank takes a new administrator,
    	// otherwise an existing author must match.
    	HashMap authors = (HashMap) bank.getAuthors().getItem();
    	JTextField name = new JTextField(15);
    	JPasswordField pwd = new JPasswordField(15);
    	JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
    	panel.add(new JLabel(authors.isEmpty() ? "Administrator name:" : "Author (name or id):"));
    	panel.add(name);
    	panel.add(new JLabel("Password:"));
    	panel.add(pwd);
    	// For a bank with no authors the system properties are not consulted; the dialog's name
    	// and password create the first author, who becomes the logged-in user.
    	if (authors.isEmpty()) {
    		if (!DialogUtil.showDialog(mainFrame, panel, "ETS Authentication", "This bank has no authors yet. You become its administrator.", null)) return false;
    		String n = name.getText().trim(), p = new String(pwd.getPassword()).trim();
    		if (n.length() == 0 || p.length() == 0) {
    			JOptionPane.showMessageDialog(mainFrame, "Name and password must not be empty.", "ETS Authentication", JOptionPane.ERROR_MESSAGE);
    			return false;
    		}
    		Author admin = bank.createNewAuthor(n, p);
    		bank.addNewAuthor(admin);
    		bank.loggedinuser = admin;
    		return true;
    	}
    	// The dialog is skipped only when both properties are set; if one is missing, both values
    	// come from the dialog.
    	String aid = System.getProperty("aid"), p = System.getProperty("pwd");
    	if (aid == null || p == null) {
    		if (!DialogUtil.showDialog(mainFrame, panel, "ETS Authentication", null)) return false;
    		aid = name.getText().trim();
    		p = new String(pwd.getPassword()).trim();
    	}
    	// The first author in the map's iteration order whose id, as a string, or whose name
    	// equals the input and whose password checks out is logged in; e.g. input "7" matches the
    	// author with id 7.
    	for (Object o : authors.values()) {
    		Author a = (Author) o;
    		if ((aid.equals("" + a.getId()) || aid.equals(a.getName())) && a.checkPassword(p)) {
    			bank.loggedinuser = a;
    			return true;
    		}
    	}
    	JOptionPane.showMessageDialog(mainFrame, "Wrong author or password.", "ETS Authentication", JOptionPane.ERROR_MESSAGE);
    	return false;
    }

    /**
     * No action is taken for these internal-frame events.
     */
    public void internalFrameDeactivated(InternalFrameEvent e) {

    }

    public void internalFrameDeiconified(InternalFrameEvent e) {

    }

    public void internalFrameIconified(InternalFrameEvent e) {

    }

    public void internalFrameOpened(InternalFrameEvent e) {

    }
    
    /**
     * Daemon thread, so it never keeps the JVM alive after the window exits.
     */
    private class AutosaveThread extends Thread{
    	public volatile boolean running = true;
    	public AutosaveThread(){
    		this.setDaemon(true);
    	}
		public void run() {
			while(running){
				try{
					// The interval is in minutes; zero or negative turns autosave off, and the
					// thread then checks the setting again every minute.
					int cnt = settings.getAutosave();
					if(cnt==0||cnt<1){
						Thread.sleep(1*60*1000);
						continue;
					}
					// E.g. an interval of 5 sleeps 5*60*1000 = 300000 ms before saving.
					Thread.sleep(cnt*60*1000);
					// Saving works on a copy of openBanks, so frames opened or closed meanwhile do
					// not disturb the iteration; frames already closed are skipped.
					ArrayList<BankFrame> frames = (ArrayList<BankFrame>)openBanks.clone();
					Iterator<BankFrame> iter = frames.iterator();
					while(iter.hasNext()){
						// Each frame has its own catch, so one failed save does not stop the
						// others from being saved.
						try{
							BankFrame bankFrame = iter.next();
							if(!bankFrame.isClosed()){
								bankFrame.save();
							}
						}catch(Exception ex){
							System.out.println("Exception in saving bank while autosave. " + ex);
						}
					}
				}catch(Exception e){
					System.out.println("Exception in autosave. " + e);
				}
			}
		}
    }
    
    /**
     * Returns true only after a private key matching the bank's public key has been read from a
     * file and stored in the metadata; false when the user cancels. The key file from the last
     * success is tried first, and only then is the user prompted.
     */
    public static boolean checkBankKeys(String bankpublickey, BankMetaData bmd){
    	boolean won = false;
    	boolean done = false;
    	PublicKey pk = null;
    	try{
    		// An unparsable public key is removed from the metadata, and done is set so the user
    		// is never prompted.
    		pk = KeyUtil.parsePublicKey(bankpublickey);
    	}catch(Exception ex){
    		bmd.setBankpublickey(null);
    		done = true;
    	}
    	//first try using the last opened file.
    	String lastOpenedSK = AppGlobals.settings.prefs.get(AppConstants.SECURITYKEY+"."+"lastdir", "");
    	try{
    		if(lastOpenedSK!=null && !lastOpenedSK.equals("") ){
    			DataInputStream in = new DataInputStream(new FileInputStream(lastOpenedSK));
    			String privatekey;
    			// A key file holds the private key as a single string written in the readUTF
    			// format.
    			try { privatekey = in.readUTF(); } finally { in.close(); }
    			PrivateKey key = KeyUtil.parsePrivateKey(privatekey);
    			if(KeyUtil.keysMatch(pk, key)){
    				JOptionPane.showMessageDialog(MainWindow.instance,"Bank was encrypted. Opened with:\r\n"+lastOpenedSK);
    				bmd.setBankprivatekey(privatekey);
    				won = true; done=true;
    			}else{
    				// A key file that does not match does not end the search, so the loop below
    				// prompts the user.
    				won = false; done=false;
    			}
    		}
    	}catch(Exception ex){
    		won = false;
    	}
    	// Repeats until a matching key is loaded or the user cancels the confirm dialog.
    	while (!done) {
    		try {
    			DataInputStream in = null;
                int result = JOptionPane.showConfirmDialog(MainWindow.instance, "This bank was encrypted using Security Keys, which you must have saved in a file.\nYou must load that file to proceed.", "ETS Alert", JOptionPane.OK_CANCEL_OPTION);
                if (result == JOptionPane.OK_OPTION) {
                    String path = MainWindow.instance.chooseFilePath(AppConstants.SECURITYKEY);
                    // Cancelling the file chooser returns to the confirm dialog rather than ending
                    // the loop.
                    if(path==null) continue;
					in = new DataInputStream(new FileInputStream(path));
					String privatekey;
					try { privatekey = in.readUTF(); } finally { in.close(); }
					PrivateKey key = KeyUtil.parsePrivateKey(privatekey);
					if(KeyUtil.keysMatch(pk, key)){
						bmd.setBankprivatekey(privatekey);
						won = true; done=true;
					}else{
						won = false; done=false;
		    			JOptionPane.showMessageDialog(MainWindow.instance,"The given keys do not correspond to the keys that were used to save the bank. Please try again." , "ETS Alert", JOptionPane.ERROR_MESSAGE);
					}
                }else{
                	won = false; done=true;
                }
            } catch (Exception ex) {
            	// An unreadable file or an unparsable key shows this message and asks again.
            	JOptionPane.showMessageDialog(MainWindow.instance,"This file does not contain any key. Please try again." , "ETS Alert", JOptionPane.ERROR_MESSAGE);
            	won = false; done=false;
            } 
        }
    	return won;
    }

}

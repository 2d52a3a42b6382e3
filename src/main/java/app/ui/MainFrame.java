/*
 * Abstract top-level window that uses a JDesktopPane as its content pane to host internal frames,
 * and publishes itself through the static instance field when built. Construction routes the close
 * button to exit, starts a background thread that checks for updates after one second, and finally
 * calls initialize. An update notice flows from checkForUpdates to showMessage, which builds the
 * message frame, and then to slideInFrame, which animates it in and out while the calling thread
 * sleeps. Window bounds, recent files and last chosen files are kept in settings.prefs, taken from
 * AppGlobals at construction.
 */
package app.ui;

import app.AppConstants;
import app.util.AppGlobals;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Base frame that hosts internal frames on a desktop pane.
 */

public abstract class MainFrame extends JFrame {
	
	public static volatile MainFrame instance;
	protected final JDesktopPane desktop;
	protected volatile BaseMenuBar listener;
	protected volatile Controller controller;
	
	protected volatile AppConstants settings;
	
	public static volatile int majorVersion = 1;
	public static volatile int minorVersion = 0;
	public static String buildDate = "20051107";
	public volatile JFileChooser fileChooser;
	public static String version = "UNKNOWN";
	private volatile boolean exiting = false;
	/**
	 * The support address can be overridden through the supportUrl system property; it is passed
	 * to AppGlobals.checkVersion together with productId and the version numbers.
	 */
	public volatile String supportUrl = System.getProperty("supportUrl", "http://support.example/ETSServer/ETSServlet");
	public volatile String productId = "etsviewer";
	public volatile String downloadUrl = "http://downloads.example/etsviewer/etsviewer.jar";
	public volatile String productName = "ETS Viewer";

	/*
	 * Scaling factor for user interface dimensions, derived from the default label font size.
	 */
	static double unitSize = (new JLabel()).getFont().getSize()/10.00;
    
	public MainFrame() {
		
		super();
	    settings = AppGlobals.settings;
		instance = this;
		
		desktop = new JDesktopPane();
		desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		
		this.setContentPane(desktop);
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		
		ToolTipManager.sharedInstance().setInitialDelay(200);
		
		// The check runs off the event thread after a one-second delay, and any failure, including
		// an interrupted sleep, is dropped silently.
		new Thread(){
			public void run(){
				try {
					Thread.sleep(1000);
					checkForUpdates();
				} catch (Exception e) {
					// ignore
				}
			}
		}.start();

		
		// initialize runs inside this constructor, so a subclass override runs before that
		// subclass's own field initializers and constructor body.
		initialize();

	}

    public void exit() {
    	// The exiting flag makes exit do its work only once; later calls only print a line.
    	if (exiting == false){
    		System.out.println("MF exiting...");
    		exiting = true;
	    	int state = this.getExtendedState();
	    	// window bounds are only saved for a normal (not iconified or maximized) window
	    	if (state != ICONIFIED && state != MAXIMIZED_BOTH && state != MAXIMIZED_HORIZ && state != MAXIMIZED_VERT) {
	    		// A maximized or iconified window keeps the bounds saved from its last normal
	    		// session instead of storing its current size.
	    		try {
					settings.prefs.putInt(settings.WINDOW_WIDTH, this.getSize().width);
					settings.prefs.putInt(settings.WINDOW_HEIGHT, this.getSize().height);
					settings.prefs.putInt(settings.WINDOW_X, this.getLocation().x);
					settings.prefs.putInt(settings.WINDOW_Y, this.getLocation().y);
				} catch (Exception e) {
					//ignore
				}
	    	}
	    	System.out.println("");
	    	controller.shutdown();
    	} else {
    		System.out.println("MF exited...");
    	}
    	
    }
    
	  public void addFrame(ChildFrame frame) {
		    // The menu bar listener receives internal-frame events for each added frame, and
		    // removeFrame detaches it again.
		    frame.addInternalFrameListener(listener);
		    desktop.add(frame);
		    frame.setVisible(true);
		    try {
		    	frame.setSelected(true);
		    } catch (PropertyVetoException pve) {
		    	pve.printStackTrace();
		    }
	  }

	  public void removeFrame(ChildFrame frame) {
		    frame.removeInternalFrameListener(listener);
		    frame.setVisible(false);
		    desktop.remove(frame);
	  }

	  // slides the frame up from the bottom edge, keeps it shown for 7 seconds and slides it back down
	  public void slideInFrame(final JInternalFrame msg){
		  Dimension d = instance.getSize();
		  Dimension md = msg.getSize();
		  // The resting y leaves a fixed 54 pixels below the message: with a 600-pixel-high window
		  // and a 100-pixel message, y = 600 - 100 - 54 = 446.
		  int x=0, y = d.height - md.height - (3 + 16*3 + 3);
		  // The frame is added and moved on the event thread; only the sleeps stay on this one.
		  Controller.runOnEdt(new Runnable() {
			  public void run() {
				  desktop.add(msg, JLayeredPane.DRAG_LAYER);
				  msg.setLocation(x,d.height);
				  msg.setVisible(true);
			  }
		  });
		  
		  // The frame moves in one-pixel steps 20 ms apart, so the example above takes 155 steps
		  // (about 3.1 seconds) each way. With the 7-second pause, this method blocks its caller
		  // for roughly 13 seconds.
		  for(int i=d.height;i>=y;i--){
			  try{
				  place(msg, x, i);
				  Thread.sleep(20);
			  } catch (Exception e){
				  // ignore
			  }
		  }
		  	try{
		  		Thread.sleep(7000);
		  		for(int i=y;i<=d.height;i++){
		  			place(msg, x, i);
		  			Thread.sleep(20);
		  		}
		  		Controller.runOnEdt(new Runnable() {
		  			public void run() {
		  				msg.setVisible(false);
		  			}
		  		});
		  	} catch (Exception e){
		  		//ignore;
		  }
	  }

	  /**
	   * Wraps setLocation in a Runnable for Controller.runOnEdt, so the animation loop never moves
	   * the frame directly from its own thread.
	   */
	  void place(final JInternalFrame msg, final int x, final int y) {
		  Controller.runOnEdt(new Runnable() {
			  public void run() {
				  msg.setLocation(x, y);
			  }
		  });
	  }

    public void addRecentFile(String filePath){
    	String prefentry = settings.prefs.get("recentfiles", "");
    	String[] entries = prefentry.split(";");
    	int index = -1;
    	//look if the entry already exists
    	for(int i=0;i<entries.length;i++){
    		String e = entries[i];
    		if (e.trim().length() > 0 && e.equals(filePath)) {
    			index = i;
    		}
    	}
    	// The menu listener hears only about paths not already stored; a known path is just moved
    	// to the front below.
    	if (index == -1) { //if it doesn't then hand it to the listener
    		listener.addRecentFileItem(filePath, true);
    	}
    	
    	
    	int count = 0;
    	//add the item to top of list in preferences
    	String pref = "";

    	ArrayList list = new ArrayList();
    	list.add(filePath);
    	for(int i=0;i<entries.length;i++){
    		String e = entries[i];
    		if (e.trim().length() > 0 && !e.equals(filePath)) { list.add(e); }
    	}
    	
    	// Example: stored "a;b;" plus path "b" gives "b;a;". Once BaseMenuBar.MAX_RECENT_FILES
    	// entries are written, the rest are dropped, so the oldest fall off the end.
    	for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String e = (String) iterator.next();
			count++;
			pref = pref + e + ";";
			if (count == BaseMenuBar.MAX_RECENT_FILES) break;
		}
    	settings.prefs.put("recentfiles", pref);
    	
    }
    
    public void checkForUpdates(){
    	try {
    		String s = AppGlobals.checkVersion(supportUrl, productId, "" + majorVersion, "" + minorVersion);
    		// The reply is split on ';' and only its first field is compared, case-insensitively,
    		// with "true"; anything else, or any exception, shows nothing.
    		String[] ss = s.split(";");
        	if ("true".equalsIgnoreCase(ss[0])) {
    			String msg = "<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">A new version of " + productName + " is available. Please download the new version from " + 
    					downloadUrl + "<br>" + "<a href='http://downloadnewversion'>Get It Now</a>  <a href='http://no'>Cancel</a></span></html>";
    			showMessage(msg, new HyperlinkListener() {
					public void hyperlinkUpdate(HyperlinkEvent e) {
						// Any activated link hides the message frame, and only the download link
						// opens downloadUrl; the link targets serve as markers compared as
						// strings.
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
							messageFrame.setVisible(false);
							if ("http://downloadnewversion".equals("" + e.getURL())) {
								AppGlobals.openUrl(downloadUrl);
							}
						}
					}
    			});
        	} 
    	} catch (Exception e) { 
    		// ignore
    	}
    	
    }
    
	volatile JInternalFrame messageFrame;

    public void showMessage(final String msg, final HyperlinkListener listener) {
		// messageFrame is built and packed through runOnEdt, then passed to slideInFrame on this
		// thread, which does the sleeping; focus is requested only after slideInFrame returns.
		Controller.runOnEdt(new Runnable() {
			public void run() {
		messageFrame = new JInternalFrame("Important Message", false, true, false, false);
		ImageIcon icon = new ImageIcon(ComponentFactory.getIcon("AboutETS.png", 1).getImage());
	    messageFrame.setFrameIcon(icon);
		JScrollPane msgpan = createMessagePane(listener, msg);
		messageFrame.getContentPane().add(msgpan);
		messageFrame.pack();
			}
		});
		
		slideInFrame(messageFrame);
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				requestFocus();
			}
		});
    }
    
    public JScrollPane createMessagePane(HyperlinkListener custom, String message){
		JEditorPane html = ComponentFactory.createEditorPane();
		html.setBorder(null);
		html.setContentType("text/html");
		html.setEditable(false);
		html.setText(message);
		html.setPreferredSize(new Dimension(298, 67));
		
		// replace the single default hyperlink listener with the custom one
		HyperlinkListener[] hls = html.getHyperlinkListeners();
		// With zero or several listeners present, none is removed and the custom one is added
		// alongside them.
		if (hls != null && hls.length == 1){
			html.removeHyperlinkListener(hls[0]);
		}
		if (custom != null){
			html.addHyperlinkListener(custom);
		}
		
		JScrollPane pane = ComponentFactory.createScrollPane(html);
		pane.setBorder(null);
		return pane;
    }
    
    public String chooseFilePath(String s){
    	String name = "";
	    
    	// The last picked file is remembered per caller key as s + ".lastdir" and preselected;
    	// fileChooser must already be assigned before this is called.
    	String lastdir = settings.prefs.get(s + "." + "lastdir", "");
    	if (!lastdir.equals("")){
    		fileChooser.setSelectedFile(new File(lastdir));
    	}
    	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
    	  File file = fileChooser.getSelectedFile();
    	  // A missing file, a directory, a cancelled dialog or a failure resolving the canonical
    	  // path all return null; only an existing non-directory file yields its canonical path.
    	  if (!file.exists()) {
    		  return null;
    	  }
    	  if(file.isDirectory()){
    	    return null;
    	  } else {
    		try {
    			name = file.getCanonicalPath();
    			settings.prefs.put(s + "." + "lastdir", file.getCanonicalPath());
    			return name;
    		} catch (Exception e) {
    			// ignore
    		}
    	  }
        }
        return null;        
    }

    public File chooseFile(String s){
    	File file = null;
	    
    	String lastdir = settings.prefs.get(s + "." + "lastdir", "");
    	if (!lastdir.equals("")){
    		fileChooser.setSelectedFile(new File(lastdir));
    	}
    	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = fileChooser.showOpenDialog(MainFrame.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
    	  file = fileChooser.getSelectedFile();
    	  // Unlike chooseFilePath, a chosen name for a file that does not exist is returned as is,
    	  // and the remembered directory is not updated.
    	  if (!file.exists()) {
    		  return file;
    	  }
    	  if(file.isDirectory()){
    	    return null;
    	  } else {
    		try {
    			settings.prefs.put(s + "." + "lastdir", file.getCanonicalPath());
    			return file;
    		} catch (Throwable e) {
    			// ignore
    		}
    	  }
        }
        return null;        
    }
    
    public static int scale(int i){
	   // Example: a 12-point default label font gives unitSize 1.2, so scale(100) returns 120; the
	   // product is truncated, so scale(7) gives 8.
	   return (int)(unitSize * i);
    }
    
    public void initialize() {
    	AppGlobals.initGlobals();
    }

    
}

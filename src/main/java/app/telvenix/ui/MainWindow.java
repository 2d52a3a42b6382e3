/*
 * Builds and shows the editor's main window. The static block sets the version fields, and the
 * constructor fills in the product fields, wires the menu bar to a new controller and restores the
 * window size and position from preferences. It then makes sure a stored install id exists and
 * shows the window. Last, it reopens the recent files on a background thread.
 */
package app.telvenix.ui;

import app.AppConstants;
import app.ui.ComponentFactory;
import app.ui.MainFrame;

import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

public class MainWindow extends MainFrame {
		
	static{
		majorVersion = 3;
		minorVersion = 35;
		buildDate = "20130628";
		buildDate = "20170614";
		buildDate = "20190422";
	}
  
	public MainWindow(){
		productId = "etseditor";
		downloadUrl = "http://vendor.example";
		productName = "QAS Editor";
		settings = AppSettings.getInstance();
		instance = this;
	  
  	    listener = new MainMenuBar();                
        controller = new MainController(this);
        listener.setController(controller);
        this.setTitle("Quiz Authoring Suite");        
        this.setJMenuBar(listener);
        this.setIconImage(ComponentFactory.getIcon("AboutETS.png", 1).getImage());
        
        // Falls back to 670 by 550 when no width or height is stored; the stored x and y,
        // defaulting to 5 and 5, are passed through computeLocation before being applied.
        this.setSize(settings.prefs.getInt(AppConstants.WINDOW_WIDTH, 670), settings.prefs.getInt(AppConstants.WINDOW_HEIGHT, 550));
        Point p = ComponentFactory.computeLocation(settings.prefs.getInt(AppConstants.WINDOW_X, 5), settings.prefs.getInt(AppConstants.WINDOW_Y, 5), null);
        this.setLocation(p);
        
        version = settings.prefs.get("ETSEIID", "none");
        // The id is generated only on a launch where the preference is missing, then stored, so
        // later launches read back the same value.
        if("none".equals(version)){
        	// Builds "E", then the current time in yyMMddHHmmssSSS form (15 digits), then one
        	// random digit from 0 to 9.
        	version = "E" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()) + (int)(Math.random()*10);
        	settings.prefs.put("ETSEIID", version);
        }
               
        setVisible(true);  
        
        //Load recent files in a separate thread
        new Thread(){
        	public void run(){
        		Preferences preferences = settings.prefs;
        		// Recent files are kept as one ';'-separated string; an empty preference splits to
        		// a single empty entry, which the trim check below skips.
        		String[] files = preferences.get("recentfiles", "").split(";");
                for(String n : files){
                    if(n.trim().length() > 0) listener.openRecentFile(n, false);
                }
        	}
        }.start();
	}
  
	public static void main(String[] args) throws Exception{
		// The look and feel is set before any component is created, so the whole window picks it
		// up.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		new MainWindow();          
	}

}

package app.ui.viewer;

import app.AppConstants;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * The viewer's settings: its own preference node (window bounds, last folders, font increment)
 * and the folder where it keeps the score history of each bank.
 */
public class ViewerSettings extends AppConstants {

	private static final ViewerSettings instance = new ViewerSettings();

	/** Folder of the score files, one per bank (see ViewerMainWindow). */
	public File dataDir = new File(System.getProperty("user.home"), ".etsviewer");

	private ViewerSettings() {
		try {
			prefs = Preferences.userNodeForPackage(ViewerSettings.class);
		} catch (Exception e) {
			System.out.println("Warning - Exception in storing preferences. Please log in as administrator.");
		}
	}

	public static ViewerSettings getInstance() {
		return instance;
	}
}

/*
 * Holds the preference key names for the main window, bank frame, question table and panels, plus
 * one shared instance whose prefs node is the user preferences node for this package. The static
 * block assigns key names inherited from AppConstants. getSubSettings creates an AutosaveSettings
 * on its first call and returns that same object afterwards.
 */
package app.telvenix.ui;

import app.AppConstants;

import java.util.prefs.Preferences;

public class AppSettings extends AppConstants {
	/**
	 * This instance is built during class initialization, before the static block and the key
	 * fields below are assigned, so the constructor must not read those keys.
	 */
	public static AppSettings instance = new AppSettings();

	static {
		WINDOW_HEIGHT = "mf_h";
		WINDOW_WIDTH = "mf_w";
		WINDOW_X = "mf_x";
		WINDOW_Y = "mf_y";
		bankFrameWidthKey = "bf_w";
		bankFrameHeightKey = "bf_h";
		openFileNamesKey = "open_file_names";
	}

	public static String splitKey = "bf_split";

	public static String tableColumnsKey = "qtable_cn";

	public static String tableColumnWidthsKey = "qtable_cw";

	public static final String AUTO_SAVE = "auto_save";

	public static String panelHeightKey = "qpanel_h";

	public static String panelWidthKey = "qpanel_w";

	public static String panelVerticalSplitKey = "qpanel_vsl";

	public static String panelHorizontalSplitKey = "qpanel_hsl";

	private AppSettings() {
		try {
			// If the node cannot be obtained, only a warning is printed and prefs is left
			// unassigned here.
			prefs = Preferences.userNodeForPackage(AppSettings.class);
		} catch (Exception e) {
			System.out
					.println("Warning - Exception in storing preferences. Please log in as administrator.");
		}
	}

	public static AppSettings getInstance() {
		return instance;
	}
	
	private AutosaveSettings subSettings;

	public AutosaveSettings getSubSettings() {
		if (subSettings == null) {
			subSettings = new AutosaveSettings();
		}
		return subSettings;
	}
}

package app;

import java.util.prefs.Preferences;

/**
 * Settings shared by the editor and the viewer: the preference node and the preference keys.
 * Subclasses (AppSettings, ViewerSettings) assign prefs and may rename the keys.
 */
public class AppConstants {

	/**
	 * Preference node of these settings; assigned by the subclass constructor.
	 */
	public Preferences prefs;

	// Preference keys of the main window bounds.
	public static String WINDOW_WIDTH = "mf_w";
	public static String WINDOW_HEIGHT = "mf_h";
	public static String WINDOW_X = "mf_x";
	public static String WINDOW_Y = "mf_y";

	// Preference keys of the bank windows.
	public static String bankFrameWidthKey = "bf_w";
	public static String bankFrameHeightKey = "bf_h";
	public static String openFileNamesKey = "open_file_names";

	// File kinds given to the file choosers; kind + ".lastdir" is the kind's last-path preference key.
	public static final String ETSFILE = "ETSFILE";
	public static final String RESOURCEFILE = "RESOURCEFILE";
	public static final String TXTDUMP = "TXTDUMP";
	public static final String ANYFORMATLOADERCLASS = "ANYFORMATLOADERCLASS";
	public static final String ANYFORMATQUESTIONS = "ANYFORMATQUESTIONS";
	public static final String SECURITYKEY = "SECURITYKEY";
	public static final String TRIALTMPL = "TRIALTMPL";
	public static final String TEMPFILE = "TEMPFILE";

	// Preference keys of the any-format loader settings.
	public static final String ANYFORMATLOADERCLASSNAME = "ANYFORMATLOADERCLASSNAME";
	public static final String ANYFORMATLOADERCHKB = "ANYFORMATLOADERCHKB";
}

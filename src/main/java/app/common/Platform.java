package app.common;

/**
 * Facts about the platform the program runs on.
 */
public class Platform {

	/**
	 * True on Windows, where the program uses the Windows look-and-feel classes.
	 */
	public static boolean needsWindowsUi() {
		String os = System.getProperty("os.name");
		return os != null && os.toLowerCase().startsWith("windows");
	}
}

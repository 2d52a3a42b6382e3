/*
 * Starts the viewer application after checking the Java runtime it runs on. checkEnvironment
 * prints the JVM, OS and launch properties to the console and to logBuffer. It stops on Java 1.4,
 * 1.5 or an unknown version. On Java 9 or 10 it can relaunch the jar with an --add-exports option,
 * and it warns about JVM vendors other than Sun or Oracle. startApp then picks the look and feel,
 * loads the settings and applies font scaling. It hands osName and the collected log to
 * ViewerMainWindow before building that window, so checkEnvironment has to run first.
 */
package unnamed;

import app.util.AppGlobals;
import app.common.Platform;
import app.ui.FontScaling;
import app.ui.viewer.ViewerMainWindow;
import app.ui.viewer.ViewerSettings;

import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class EtsViewer {

	public static String appVersion = "20190423";
	
	/**
	 * Startup log with one CRLF-terminated line per entry; its text becomes
	 * ViewerMainWindow.startupLog.
	 */
	public static StringBuilder logBuffer = new StringBuilder();
	/**
	 * Set in checkEnvironment, or "" when os.name is missing, and read later by startApp for the
	 * font default and by ViewerMainWindow.
	 */
	public static String osName;
	
	public static void checkEnvironment()
	{
		Properties props = null;
		String jvmVendorName = null;
		String jvmVersion = null;

		props =  System.getProperties();
		jvmVendorName = props.getProperty("java.vm.vendor");
		jvmVersion = props.getProperty("java.version");	
		osName = System.getProperty("os.name", "");
		
		System.out.println("ETSV Version: " + appVersion);
		logBuffer.append("ETSV Version: " + appVersion).append("\r\n");

		
		System.out.println("JVM Vendor : " + props.getProperty("java.vendor"));
		logBuffer.append("JVM Vendor : " + props.getProperty("java.vendor")).append("\r\n");
		System.out.println("JVM VM Vendor : " + props.getProperty("java.vm.vendor"));
		logBuffer.append("JVM VM Vendor : " + props.getProperty("java.vm.vendor")).append("\r\n");
		System.out.println("JVM Version: " + props.getProperty("java.version"));
		logBuffer.append("JVM Version: " + props.getProperty("java.version")).append("\r\n");
		System.out.println("Java User Dir: " + System.getProperty("user.dir", ""));
		logBuffer.append("Java User Dir: " + System.getProperty("user.dir", "")).append("\r\n");
		System.out.println("OS: " + osName);
		logBuffer.append("OS: " + osName).append("\r\n");
		System.out.println("user.name: " + System.getProperty("user.name"));
		logBuffer.append("user.name: " + System.getProperty("user.name")).append("\r\n");
		System.out.println("user.home: " + System.getProperty("user.home"));
		logBuffer.append("user.home: " + System.getProperty("user.home")).append("\r\n");
		System.out.println("-DfontSizeIncrement=" + System.getProperty("fontSizeIncrement"));
		logBuffer.append("-DfontSizeIncrement=" + System.getProperty("fontSizeIncrement")).append("\r\n");
		System.out.println("-DuseAWTFileDialog=" + System.getProperty("useAWTFileDialog"));
		logBuffer.append("-DuseAWTFileDialog=" + System.getProperty("useAWTFileDialog")).append("\r\n");
		System.out.println("-Dswing.defaultlaf=" + System.getProperty("swing.defaultlaf"));
		logBuffer.append("-Dswing.defaultlaf=" + System.getProperty("swing.defaultlaf")).append("\r\n");
		System.out.println("-Dbgcolor=" + System.getProperty("bgcolor"));
		logBuffer.append("-Dbgcolor=" + System.getProperty("bgcolor")).append("\r\n");
		
		
		// A null version also exits here, so the startsWith calls below never see null.
		if (jvmVersion == null || jvmVersion.startsWith("1.5") || jvmVersion.startsWith("1.4") )
		{
			JOptionPane.showMessageDialog(null, 
					"ETS Viewer requires Java 1.6 or higher, while you seem to be using " + jvmVersion, 
					"ETS Error", 
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}	
				
		// On Java 9/10 the Windows L&F classes are only reachable when exported explicitly
		if (Platform.needsWindowsUi() && (jvmVersion.startsWith("9") || jvmVersion.startsWith("1.9") || jvmVersion.startsWith("10"))) {
			try {
				// Touching the Windows tabbed-pane class is the probe: an IllegalAccessError means
				// the package is not exported to this code.
				System.out.println(WindowsTabbedPaneUI.class);
				
			} catch (java.lang.IllegalAccessError t) {
				if (javax.swing.JOptionPane.showConfirmDialog(null, 
					"<html>Due to changes in Java 9, ETS Viewer needs to be launched with --add-exports option like this:"+
					"<br>"+
					"<b>java --add-exports java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED -jar etsviewer.jar</b>"+
					"<br>Click Yes to launch it with the export option. Click No to exit.</html>", "ETS Error",  javax.swing.JOptionPane.ERROR_MESSAGE) 
					== 0) {
					try {
						
						// Path of the running jar, or class directory, which the new process is
						// pointed at.
						File curFile = new File(EtsViewer.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
						String jarPath = curFile.getCanonicalPath();
						String cmd = "java --add-exports java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED -jar \"" + jarPath + "\"";
						
						// Matches "Windows" however it is capitalised, because only "indow" is
						// checked.
						if (osName.toLowerCase().contains("indow"))
						{
							// Written to the current working directory and overwritten each time.
							File f = new File("runInJava9.bat");
							System.out.println("Trying to create file: " + f.getCanonicalPath() + " with command:");
							System.out.println(cmd);
							BufferedWriter bw = new BufferedWriter(new FileWriter(f, false));
							bw.write(cmd);
							bw.flush();
							bw.close();
							System.out.println("runInJava9.bat created. Spawning new process: cmd /c start " + f.getCanonicalPath());
							// The empty quoted argument is the window title for start, so the
							// batch path is not taken as the title; this process exits at once
							// without waiting.
							Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "\"\"", f.getCanonicalPath()});
							System.exit(0);
						} else {
							System.out.println("Trying to spawn another process with command:\r\n" + cmd);
							final Process proc = Runtime.getRuntime().exec(new String[] {"java", "--add-exports", "java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED", "-jar", jarPath});
							// Both output pipes of the child are drained on their own threads, so
							// the child does not stall on a full pipe while waitFor blocks.
							new StreamPrinter(proc.getErrorStream(), "ERR").start();
							new StreamPrinter(proc.getInputStream(), "OUT").start();
							int exitVal = proc.waitFor();
							System.out.println("Exit Value:" + exitVal);
							System.exit(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
						javax.swing.JOptionPane.showMessageDialog(null, "Could not launch it with the export option: " + e, "ETS Error", javax.swing.JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}
				} else {
					System.exit(0);
				}
			} catch (Exception t) {
				t.printStackTrace();
			} catch (java.lang.NoClassDefFoundError n) {
				n.printStackTrace();
			}
		}
		// Warns only when the vendor contains neither "sun" nor "oracle" in any case; a null
		// vendor also warns. The check does not stop startup.
		if ( (jvmVendorName == null || jvmVendorName.toLowerCase().indexOf("sun") == -1) &&
			 (jvmVendorName == null || jvmVendorName.toLowerCase().indexOf("oracle") == -1)
			 )
		{
			javax.swing.JOptionPane.showMessageDialog(null, 
					"You seems to be using a JVM from "+jvmVendorName+". "+
					"\r\nETS Viewer is not tested on this VM and may not work correctly.\r\n"+
					"Please use Sun/Oracle's regular JVM.", "ETS Warning",  javax.swing.JOptionPane.WARNING_MESSAGE);
			
		}			
	}
	
	public static void startApp(String[] args) throws Exception
	{
		EtsViewer.checkEnvironment();
		new EtsViewer();		
		
		// A swing.defaultlaf value is used only if its class loads; otherwise, or when unset, the
		// system look and feel is set. A failure while setting it is printed and ignored.
		String defaultLaf = System.getProperty("swing.defaultlaf");
		
		boolean setSystemLaf = true;
		
		if (defaultLaf != null) {
			try
			{
				Class.forName(defaultLaf); 
					//To check if the LAF class is available.
				setSystemLaf = false;
			} catch (Throwable t) {
				//Class not found
				t.printStackTrace();
			}
		} else 
			setSystemLaf = true;
		
		try {
			if (setSystemLaf)
				 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else 
				 UIManager.setLookAndFeel(defaultLaf);	
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		System.out.println("L&F In Use : " + UIManager.getLookAndFeel());
		
		try
		{
			// Settings are assigned before initGlobals runs.
			AppGlobals.settings = ViewerSettings.getInstance();
			
			AppGlobals.initGlobals();
			
			int fontIncr = AppGlobals.settings.prefs.getInt("FONTSIZEINCR", 0);
			String fontIncrStr = System.getProperty("fontSizeIncrement");
			
			// Outside Linux, when the stored preference is 0 and no -DfontSizeIncrement is given,
			// the increment defaults to 2.
			if (!"linux".equalsIgnoreCase(osName))
			{
				if (fontIncr == 0 && fontIncrStr == null)
					fontIncrStr = "2";
			}
			
			// A given property overrides the stored preference. When it is absent, parseInt(null)
			// throws and the preference stays: on Linux with stored 3 and no property, fontIncr
			// stays 3.
			try {
				fontIncr = Integer.parseInt(fontIncrStr);
			} catch (Exception e) {
			}

			if (fontIncr != 0)
				FontScaling.applyIncrement(fontIncr);
		} catch (Exception t) {
			t.printStackTrace();
		}
		
		// These static fields are assigned before the constructor below runs.
		ViewerMainWindow.osName = osName;
		ViewerMainWindow.startupLog = logBuffer.toString();

		// The first and second arguments, or null when absent, are passed to the window.
		new ViewerMainWindow(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
		
	}
	
	/**
	 * Copies a stream line by line to standard output, prefixing each line with its label and ">",
	 * until end of stream. It reads with the platform default charset.
	 */
	static class StreamPrinter extends Thread
	{
		InputStream stream;
		String label;
		
		StreamPrinter(InputStream aStream, String tag)
		{
			stream = aStream;
			label = tag;
		}

		@Override
		public void run() 
		{
			 try
			 {
	            InputStreamReader insr = new InputStreamReader(stream);
	            BufferedReader br = new BufferedReader(insr);
	            String nextLine = null;

	            while ( (nextLine = br.readLine()) != null)
	                System.out.println(label + ">" + nextLine);
	            
			 } catch (IOException e) {
					e.printStackTrace();
			 }   
		}
	}

	public static void main(String[] args) throws Exception {
		startApp(args);
	}
}

/*
 * Starts the editor window after checks like the viewer's: unsupported Java versions exit and
 * unknown vendors get a warning. It applies the font size increment, records the settings and OS
 * name, builds MainWindow and only then sets the look and feel.
 */
package unnamed;

import app.util.AppGlobals;
import app.ui.FontScaling;
import app.telvenix.ui.AppSettings;
import app.telvenix.ui.MainWindow;
import app.ui.viewer.ViewerMainWindow;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MainW {
	public static void checkEnvironment()
	{
		Properties props = null;
		String jvmVendorName = null;
		String jvmVersion = null;

		props =  System.getProperties();
		jvmVendorName = props.getProperty("java.vm.vendor");
		jvmVersion = props.getProperty("java.version");		
		
		System.out.println("JVM Vendor : " + props.getProperty("java.vendor"));
		System.out.println("JVM VM Vendor : " + props.getProperty("java.vm.vendor"));
		System.out.println("JVM Version: " + props.getProperty("java.version"));
		
		if (jvmVersion == null || jvmVersion.startsWith("1.5") || jvmVersion.startsWith("1.4") )
		{
			JOptionPane.showMessageDialog(null, 
					"ETS Editor requires Java 1.6 or higher, while you seem to be using " + jvmVersion, 
					"ETS Error", 
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}			
		
		if ( (jvmVendorName == null || jvmVendorName.toLowerCase().indexOf("sun") == -1) &&
			 (jvmVendorName == null || jvmVendorName.toLowerCase().indexOf("oracle") == -1)
			 )
		{
			JOptionPane.showMessageDialog(null, 
					"You seems to be using a JVM from "+jvmVendorName+". "+
					"\r\nETS Editor is not tested on this VM and may not work correctly.\r\n"+
					"Please use Sun/Oracle's regular JVM.", "ETS Warning",  JOptionPane.WARNING_MESSAGE);
			
		}
	}
	
	public static void main(String[] args) throws Exception
	{	
		checkEnvironment();
				
		// Defaults to 2 on every OS; no stored preference is consulted here.
		String fontSizeIncrement = System.getProperty("fontSizeIncrement", "2");
		
		// Prints the aid property, but prints only a mask or null in place of the pwd value.
		System.out.println("-Daid and -Dpwd for auto authentication: " + System.getProperty("aid") + " " + (System.getProperty("pwd") != null ? "********" : null));
		
		int fontSizeIncr = 0;
		// A non-numeric value leaves the increment at 0, so no scaling is applied.
		try {
			fontSizeIncr = Integer.parseInt(fontSizeIncrement);
		} catch (Exception ee) {
		}
		
		if (fontSizeIncr != 0)
		{
			FontScaling.applyIncrement(fontSizeIncr);
		}

		AppGlobals.settings = AppSettings.getInstance();
		// System.getProperty without a default, so this is null when os.name is missing.
		ViewerMainWindow.osName = System.getProperty("os.name");
				
		new MainWindow();

	
		// The look and feel is chosen only after MainWindow has been constructed, and it uses the
		// same rule as the viewer: a loadable swing.defaultlaf class, else the system look and
		// feel.
		String defaultLaf = System.getProperty("swing.defaultlaf");
		
		boolean setSystemLaf = true;
		
		if (defaultLaf != null)
		{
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
		
		try
		{
			if (setSystemLaf)
				 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else 
				 UIManager.setLookAndFeel(defaultLaf);	
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

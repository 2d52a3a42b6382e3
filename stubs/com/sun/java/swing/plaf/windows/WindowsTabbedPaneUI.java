/*
 * Stand-in for the JDK's com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI, the tabbed-pane UI
 * of the Windows look and feel, which only Windows JDKs contain. EtsViewer only prints its class
 * literal (to test, on Java 9/10 under Windows, whether the package is exported); on other
 * systems this plain BasicTabbedPaneUI lets that line compile and run.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class WindowsTabbedPaneUI extends BasicTabbedPaneUI {
}

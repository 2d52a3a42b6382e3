/*
 * Opens dialogs at a remembered spot. Showing a dialog computes its location with
 * ComponentFactory.computeLocation from two stored preference coordinates, each defaulting to 10,
 * and from its owner, then packs and displays it. Hiding a dialog stores its current location
 * back. All instances share the static settings and the same two keys, so the dialog hidden last
 * decides where the next one opens.
 */
package app.telvenix.ui;

import app.ui.ComponentFactory;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class PositionedDialog extends JDialog {
    static AppSettings settings = AppSettings.getInstance();

    public PositionedDialog(JDialog parent, String title, boolean modal){
        super(parent, title, modal);
    }

    public PositionedDialog(JFrame parent, String title, boolean modal){
        super(parent, title, modal);
    }

    public void setVisible(boolean state){
        if(state){
            setLocation(ComponentFactory.computeLocation(
                settings.prefs.getInt("inputgetter_x", 10),
                settings.prefs.getInt("inputgetter_y", 10),
                this.getOwner()));
            pack();
            super.setVisible(true);
        }
        else{
            settings.prefs.putInt(
                "inputgetter_x",
                getLocation().x
            );

            settings.prefs.putInt(
                "inputgetter_y",
                getLocation().y
            );
            
            super.setVisible(false);
        }

    }
}

/*
 * Builds a panel that edits the autosave interval of an AutosaveSettings object through a
 * categorized property sheet, with Save and Reset buttons below it. The panel observes the
 * settings: update stores the object and loads the sheet from it. Save closes any open cell
 * editor, writes the sheet back into the object, then notifies the object's observers. Reset
 * reloads the sheet from the object. showDemo registers the panel as an observer, fires a
 * notification to hand it the settings, shows a dialog and writes the values back only when the
 * dialog is accepted.
 */
package app.telvenix.ui;

import app.util.BeanProperty;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.DialogUtil;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;

    /**
     * Edits AutosaveSettings through a property sheet. The model arrives only through update, so Save
     * and Reset need update to have run first.
     */
    public class OptionsPanel extends BasePanel implements ActionListener
    {
        /**
         * Filled by initProperties, which the constructor calls before setProperties so that the
         * sheet starts with the full list.
         */
        Property[] properties;
        
        AutosaveSettings options;
        
        PropertySheetPanel sheet;
        
        JButton saveButton = ComponentFactory.createButton("Save");
        
        JButton resetButton = ComponentFactory.createButton("Reset");
        
        public OptionsPanel()
        {
            initProperties();
            
            sheet = new PropertySheetPanel();
            sheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
            sheet.setProperties(properties);
            sheet.setDescriptionVisible(true);
            sheet.setPreferredSize(new Dimension(300, 300));
            
            PropertyChangeListener pcl = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                }
            };
            
            sheet.addPropertySheetChangeListener(pcl);
            
            saveButton.addActionListener(this);
            
            resetButton.addActionListener(this);
            
            setLayout(new GridBagLayout());
            
            // The sheet spans both columns of row 0 and takes all spare space through its 1.0
            // weights. The buttons sit side by side in row 1 at their own size.
            GridBagConstraints c1 = ComponentFactory.createConstraints(0,0,2,1,1.0,1.0,GridBagConstraints.BOTH);
            
            add(sheet,c1);
            
            GridBagConstraints c2 = ComponentFactory.createConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.NONE);
            
            add(saveButton,c2);
            
            GridBagConstraints c3 = ComponentFactory.createConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.NONE);
            
            add(resetButton,c3);
            
        }
        
        public void initProperties()
        {
            properties = new Property[1];
            
            // Bound by name to the autosave property of AutosaveSettings. A value of 0 turns auto save
            // off.
            properties[0] = new BeanProperty(
                                             AutosaveSettings.class,
                                             "autosave", "Options", "Auto Save Minutes",
                                             "Saves the bank every given number of Minutes. Enter 0 to disable Auto Save.");
            
        }
        
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == saveButton)
            {
                commit();
                
                // java.util.Observable delivers this only if the settings object has been marked
                // changed since its last notification.
                options.notifyObservers();
            }
            else if (e.getSource() == resetButton)
            {
                // Reloads every shown value from the settings object, so edits that were not saved
                // are dropped.
                sheet.readFromObject(options);
            }
            
        }
        
        public void update(Observable o, Object o1)
        {
            // The argument is ignored. o must be the AutosaveSettings being observed, and each
            // call points both Save and Reset at that object.
            options = (AutosaveSettings) o;
            sheet.readFromObject(options);
        }
        
        public void commit()
        {
            // Stops any open cell editor first, so that a value still being typed is stored in its
            // property before writeToObject copies the sheet into the bean.
            sheet.getTable().commitEditing();
            sheet.writeToObject(options);
        }
        
        public static void showDemo(String[] args)throws Exception
        {
            
            JFrame j = new JFrame();
            j.setTitle("asdf");
            j.setSize(400,400);
            OptionsPanel panel = new OptionsPanel();
            AutosaveSettings q = AppSettings.getInstance().getSubSettings();
            q.addObserver(panel);
            // Pushes the settings into the panel through update before the dialog opens. The
            // panel's values are written back only if the dialog returns true.
            q.notifyObservers();
            if (DialogUtil.showDialog(j, panel,"Env Options",null))
            {
                panel.commit();
            }
            
            System.out.println(q.getAutosave());
            
            System.exit(0);
        }
        
    }

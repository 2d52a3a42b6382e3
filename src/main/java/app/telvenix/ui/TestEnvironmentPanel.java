/*
 * Edits nine TestEnvironment properties in a categorized property sheet and keeps it in step with
 * an observed AuthorCollection. update records the collection and its TestEnvironment item, then
 * reloads the sheet on the event thread. Save and Reset rely on those fields, so the panel must
 * have been notified at least once before either button is used. Save commits any open editor,
 * copies the sheet into the environment, flags the bound bank as changed and notifies observers;
 * Reset rereads the environment and drops unsaved edits.
 */
package app.telvenix.ui;

import app.model.QuestionBank;
import app.model.TestEnvironment;
import app.ui.AuthorCollection;
import app.ui.BasePanel;
import app.ui.ComponentFactory;
import app.ui.Controller;
import app.ui.DialogUtil;
import app.ui.NodeType;
import app.util.BeanProperty;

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

public class TestEnvironmentPanel extends BasePanel implements ActionListener{

	/**
	 * Created and filled by buildProperties, which the constructor calls before handing the array
	 * to the sheet.
	 */
	Property[] properties;
	PropertySheetPanel sheet;
	
	/**
	 * Plain fields: update writes them on the notifying thread and the button handlers read them
	 * on the event thread.
	 */
	AuthorCollection model;
	TestEnvironment environment;
	QuestionBank bank;
	JButton saveButton = ComponentFactory.createButton("Save");
	JButton resetButton = ComponentFactory.createButton("Reset");
	public TestEnvironmentPanel(QuestionBank bank, boolean editable){
		
		buildProperties(editable);
		
		sheet = new PropertySheetPanel();
		
		sheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
		sheet.setProperties(properties);
		sheet.setDescriptionVisible(true);
		sheet.setPreferredSize(new Dimension(300,300));

		// Does nothing on change, so edited values reach the environment only through writeEdits.
		PropertyChangeListener listener = new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent e){
			}
		};
		sheet.addPropertySheetChangeListener(listener);
		saveButton.addActionListener(this);
		resetButton.addActionListener(this);
		layoutComponents();
		bindTest(bank);
	}
	
	private void layoutComponents() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = ComponentFactory.createConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.BOTH);
		add(sheet,c);
		c = ComponentFactory.createConstraints(0, 1, 1, 1, 0, 0,GridBagConstraints.NONE);
		add(saveButton,c);
		c = ComponentFactory.createConstraints(1, 1, 1, 1, 0, 0,GridBagConstraints.NONE);
		add(resetButton,c);
	}
	

	
    public void bindTest(QuestionBank bank){
    	this.bank = bank;
    }
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()== saveButton) {
			writeEdits();
			// Observers of the model, this panel included when registered, are told after the
			// write so they reread the saved values.
			model.notifyObservers();
		} else if (e.getSource()== resetButton) {
			sheet.readFromObject(environment);
		}
	}
        
	public void buildProperties(boolean editable){
		
		// A new array on each call, so calling this again after construction does not change what
		// the sheet shows unless setProperties is called with it.
		properties = new Property[9];
		properties[0] = new BeanProperty(TestEnvironment.class, "name",  "Test Environment", "Name", "", editable);
		properties[1] = new BeanProperty(TestEnvironment.class, "description",  "Test Environment", "Description", "Brief description of this test environment. For example, \"This Test Environment mimics the real exam environment\". ", editable);
		properties[2] = new BeanProperty(TestEnvironment.class, "passpercent",  "Test Environment", "Pass %", "Specify the percentage required to pass the test.", editable);
		properties[3] = new BeanProperty(TestEnvironment.class, "secsperq",  "Test Environment", "Seconds Per Question", "Time alloted per question. Time alloted for the test will be seconds per question multiplied by the number of questions in the test.", editable);
		properties[4] = new BeanProperty(TestEnvironment.class, "shownoc",  "Test Environment", "Show number of correct options", "Check this to show the test takers how many number of correct options they need to select for each question.", editable);
		properties[5] = new BeanProperty(TestEnvironment.class, "enforcesecsperq",  "Test Environment", "Enforce Time Limit per Question", "If checked, a user will be able to view the question only for the time alloted per question.", editable);
		properties[6] = new BeanProperty(TestEnvironment.class, "instanteval",  "Test Environment", "Instant Evaluation", "If checked, user's response to a question will be evaluated immediately and will be displayed to the user.", editable);
		properties[7] = new BeanProperty(TestEnvironment.class, "showcurrentscore",  "Test Environment", "Show Current Score", "If checked, user's current score will be displayed continuously throughout the test.", editable);
		properties[8] = new BeanProperty(TestEnvironment.class, "allowuserstocreatetests",  "Test Environment", "Allow users to create tests","If checked, user will be able to create their own test criteria under this Test Environment. Usually, this is checked only for custom test environment.", editable);
	}
	
	@Override
	public void update(Observable observable, Object arg) {
		model = (AuthorCollection) observable;
		environment= (TestEnvironment) model.getItem();
		// The sheet is Swing, so it is refreshed on the event thread whichever thread notified.
		Controller.runOnEdt(new Runnable() {
			public void run() {
				sheet.readFromObject(environment);
			}
		});
	}	
	
	@Override
	public void writeEdits(){
		sheet.getTable().commitEditing(); //commit any cell still being edited before writing
		// The bank's changed flag is set only after the environment has been written.
		sheet.writeToObject(environment);
		bank.setChanged(true);
	}
	
	/**
	 * Harness: after five seconds a background thread changes passpercent to 70.5 and overridetest
	 * and notifies, so update runs off the event thread; a true dialog result writes the edits
	 * before exit.
	 */
	public static void main(String[] args) throws Exception{
		JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400 ,400);
		QuestionBank bank = new QuestionBank("asdf",true, null, 1, 26);
		
		TestEnvironment env = new TestEnvironment();
		final AuthorCollection model = new AuthorCollection();
		model.setItem(env,NodeType.TESTENV);
		
		TestEnvironmentPanel p = new TestEnvironmentPanel(bank, true);
		model.addObserver(p);
		new Thread(){
			//simulate an outside change to the model.
			@Override
			public void run(){
				try{
					Thread.sleep(5000);
					TestEnvironment m = (TestEnvironment)model.getItem();
					m.setOverridetest(true);
					m.setPasspercent(70.5);
					model.notifyObservers();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
		
		if(DialogUtil.showDialog(frame, p, "Test Environment", null)){
			
			p.writeEdits();
			
		}
		System.exit(0);	
	}
}

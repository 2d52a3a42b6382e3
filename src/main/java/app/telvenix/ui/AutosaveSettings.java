/*
 * Holds the autosave setting in memory, reading it from the shared application preferences on
 * construction (10 when unset) and writing it back on each set; notifyObservers marks the object
 * changed first so registered observers are notified.
 */
package app.telvenix.ui;

import java.util.Observable;
import java.util.prefs.Preferences;

public class AutosaveSettings extends Observable{

	private volatile int autosave;
	
	private static AppSettings appPrefs = AppSettings.getInstance();
	
	public AutosaveSettings(){		
		loadAutosave();
	}
	
	public int getAutosave() {
		return autosave;
	}
	public void setAutosave(int autosave) {
		this.autosave = autosave;
		saveOptions();
	}
	
	@Override
	public void notifyObservers(){
		setChanged();
		super.notifyObservers();
	}
	
	private void loadAutosave() {
		Preferences preferences = appPrefs.prefs;
		this.autosave = preferences.getInt (AppSettings.AUTO_SAVE,  10);		
	}	
	
	
	public void saveOptions()  {
		
		Preferences preferences = appPrefs.prefs;
		preferences.putInt (AppSettings.AUTO_SAVE, autosave); 
		
	}

}

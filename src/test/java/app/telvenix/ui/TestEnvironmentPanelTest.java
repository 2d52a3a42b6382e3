/*
 * Checks the test-environment property sheets: values set in properties are dropped by Reset and
 * written into the environment by Save, which also marks the bank changed. update(wrapper, null)
 * loads the environment as an observer notification would.
 */
package app.telvenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.TestEnvironment;
import app.ui.AuthorCollection;

import org.junit.Before;
import org.junit.Test;

public class TestEnvironmentPanelTest extends BankTestBase {

	TestEnvironment env;
	AuthorCollection wrapper;

	@Before
	public void setUp() throws Exception {
		env = bank.createNewTestEnvironment("Practice");
		bank.addNewTestEnvironment(env);
		wrapper = bank.getWrapper(env);
		// Cleared so that isChanged shows only what Save does.
		bank.setChanged(false);
	}

	@Test
	public void resetDiscardsAndSaveWritesTheSheetIntoTheBank() {
		TestEnvironmentPanel p = new TestEnvironmentPanel(bank, true);
		p.update(wrapper, null);

		p.properties[2].setValue(80.0);
		p.properties[6].setValue(Boolean.TRUE);
		p.resetButton.doClick();
		// Reset replaces the unsaved 80.0 with the environment's 0.0.
		assertEquals(0.0, (Double) p.properties[2].getValue(), 0);
		assertFalse(bank.isChanged());

		p.properties[2].setValue(80.0);
		p.properties[3].setValue(90);
		p.properties[6].setValue(Boolean.TRUE);
		p.saveButton.doClick();
		assertEquals(80.0, env.getPasspercent(), 0);
		assertEquals(90, env.getSecsperq());
		assertTrue(env.isInstanteval());
		assertTrue(bank.isChanged());
	}

	@Test
	public void extendedPanelSavesTheDynamicTestProperties() {
		ExtendedTestEnvironmentPanel p = new ExtendedTestEnvironmentPanel(bank, true);
		p.update(wrapper, null);

		// Indexes 9, 10 and 13 carry the online flag, the online parameters and the alternate URL,
		// as the assertions below read them.
		p.properties[9].setValue(Boolean.TRUE);
		p.properties[10].setValue("count|Questions|How many|int|10|true;");
		p.properties[13].setValue("http://127.0.0.1/missed.txt");
		p.saveButton.doClick();
		assertTrue(env.isOnline());
		assertEquals("count|Questions|How many|int|10|true;", env.getOnlineparams());
		assertEquals("http://127.0.0.1/missed.txt", env.getAlternateURL());
		assertTrue(bank.isChanged());
	}
}

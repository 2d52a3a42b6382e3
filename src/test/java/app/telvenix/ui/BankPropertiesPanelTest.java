/*
 * Tests the Bank Info panel on a bank from BankTestBase: the defaults button fills the property
 * sheet from one typed domain, Save stores the notes, and the Edit Keys dialog opens only for an
 * administrator. Each test clicks a button through later so the dialogs it raises can be answered
 * from the test thread. It then checks the bank's metadata, mostly after reopen has written the
 * bank to its file and read it back. The last test runs a standalone KeyPanel through generate,
 * test, save, clear and load. It then checks that MainController.checkBankKeys takes the private
 * key from the file just loaded.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.acceptOffered;
import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.util.concurrent.Future;

import javax.swing.JFileChooser;

import org.junit.Before;
import org.junit.Test;

import app.model.Author;
import app.model.BankMetaData;
import app.ui.MainFrame;
import app.util.KeyUtil;

/** The Bank Info tab: property sheet, notes and security keys. */
public class BankPropertiesPanelTest extends BankTestBase {

	BankPropertiesPanel panel;

	@Before
	public void setUp() throws Exception {
		// A fresh panel is built on each test's new bank, so no test sees field values left by
		// another.
		panel = new BankPropertiesPanel(bank);
	}

	/**
	 * Reads the metadata from the file, not from memory, so only what the save wrote is seen here.
	 */
	BankMetaData reopenedMetaData() throws Exception {
		return (BankMetaData) reopen().getBankMetaData().getItem();
	}

	@Test
	public void defaultsAndNotesSavedThroughTheSheetSurviveSaveAndReopen() throws Exception {
		// The defaults button asks for a domain in an Input dialog; the asserts below show what
		// acme.test becomes: an http company URL, a support@ contact, a downloads URL and the
		// licensed flag.
		Future<?> f = later(() -> panel.defaultsButton.doClick());
		input("Input", "acme.test");
		finish(f);
		// The notes are typed and saved on the event thread, where Swing components are meant to
		// be changed.
		onEdt(() -> {
			panel.notesArea.setText("only for authors");
			panel.saveButton.doClick();
		});
		// Save marks the bank changed; the file itself is written only when reopen saves it.
		assertTrue(bank.isChanged());

		BankMetaData md = reopenedMetaData();
		assertEquals("http://acme.test", md.getCompanyurl());
		assertEquals("support@acme.test", md.getCompanycontact());
		assertEquals("http://acme.test/downloads/bank.ets", md.getUpdateurl());
		assertTrue(md.isLicensed());
		assertEquals("3.11", md.getMinetsviewerversion());
		assertEquals("only for authors", md.getBanknotes());
		assertEquals("bank", md.getBankid());
	}

	@Test
	public void onlyAnAdministratorSetsKeysAndTheyAreSavedWithTheBank() throws Exception {
		// The test expects boss, created and added first, to have administrator rights, and clerk
		// not.
		Author admin = bank.createNewAuthor("boss", "pw");
		bank.addNewAuthor(admin);
		Author clerk = bank.createNewAuthor("clerk", "pw");
		bank.addNewAuthor(clerk);
		BankMetaData md = (BankMetaData) bank.getBankMetaData().getItem();

		// Neither a missing login nor a plain author gets past the refusal alert, and the public
		// key stays unset both times.
		for (Author user : new Author[] { null, clerk }) {
			bank.loggedinuser = user;
			Future<?> f = later(() -> panel.editKeysButton.doClick());
			assertEquals("You do not have rights to edit Security Keys", ok("ETS Authentication"));
			finish(f);
			assertNull(md.getBankpublickey());
		}

		bank.loggedinuser = admin;
		// The key pair is turned into the string form that the key areas take and the metadata
		// stores.
		final KeyPair kp = KeyUtil.generateKeyPair(512);
		final String pub = KeyUtil.publicKeyToString(kp.getPublic());
		final String priv = KeyUtil.privateKeyToString(kp.getPrivate());
		Future<?> f = later(() -> panel.editKeysButton.doClick());
		waitForDialog("ETS Security Keys");
		onEdt(() -> {
			panel.keyPanel.publicKeyArea.setText(pub);
			panel.keyPanel.privateKeyArea.setText(priv);
		});
		// Confirming the keys dialog brings a reminder alert, which must be closed before the
		// click can return.
		ok("ETS Security Keys");
		assertEquals("Please make sure you save the keys to a safe location.", ok("ETS Alert"));
		finish(f);

		// Before any save, the in-memory metadata holds the private key as well.
		assertEquals(priv, md.getBankprivatekey());
		md = reopenedMetaData();
		assertEquals(pub, md.getBankpublickey());
		// the private key is not kept in the bank file: it comes from the key file when opening
		assertNull(md.getBankprivatekey());
	}

	@Test
	public void keyPanelGeneratesTestsSavesAndLoadsKeysInTheFileTheOpenerReads() throws Exception {
		// A MainFrame with an empty checkForUpdates and its own JFileChooser is set up for the key
		// panel's file dialogs; it is disposed in finally.
		MainFrame frame = new MainFrame() {
			public void checkForUpdates() {
			}
		};
		frame.fileChooser = new JFileChooser();
		final BankPropertiesPanel.KeyPanel kp = new BankPropertiesPanel.KeyPanel();
		try {
			Future<?> f = later(() -> kp.generateButton.doClick());
			acceptOffered("ETS Alert"); // key size 512
			finish(f);
			String pub = kp.publicKeyArea.getText();
			String priv = kp.privateKeyArea.getText();
			// The generated keys must form one pair.
			assertTrue(KeyUtil.keysMatch(KeyUtil.parsePublicKey(pub), KeyUtil.parsePrivateKey(priv)));

			f = later(() -> kp.testButton.doClick());
			assertEquals("Keys are valid.", ok("ETS Alert"));
			finish(f);
			// A private key from another pair still parses, so the check reports the keys as valid
			// but not matching.
			final String other = KeyUtil.privateKeyToString(KeyUtil.generateKeyPair(512).getPrivate());
			onEdt(() -> kp.privateKeyArea.setText(other));
			f = later(() -> kp.testButton.doClick());
			assertEquals("Keys are valid but do not correspond to each other.", ok("ETS Alert"));
			finish(f);
			// The matching private key is put back before the keys are saved.
			onEdt(() -> kp.privateKeyArea.setText(priv));

			File keyFile = new File(tmp.getRoot(), "bank.key");
			f = later(() -> kp.saveButton.doClick());
			choose(keyFile);
			assertTrue(ok("ETS Alert").startsWith("Keys have been saved to : "));
			finish(f);

			// Clear empties both areas, so the load below can only get the keys from the file.
			onEdt(() -> kp.clearButton.doClick());
			assertEquals("", kp.publicKeyArea.getText());
			f = later(() -> kp.loadButton.doClick());
			choose(keyFile);
			finish(f);
			assertEquals(pub, kp.publicKeyArea.getText());
			assertEquals(priv, kp.privateKeyArea.getText());

			// Opening an encrypted bank reads the private key back from the file last loaded.
			final BankMetaData md = new BankMetaData();
			// The one-element array lets the lambda hand back the result of checkBankKeys.
			final boolean[] opened = new boolean[1];
			f = later(() -> opened[0] = MainController.checkBankKeys(pub, md));
			// The alert names what opened the bank; once it is closed, the private key must be set
			// in md.
			assertTrue(ok(null).startsWith("Bank was encrypted. Opened with:"));
			finish(f);
			assertTrue(opened[0]);
			assertEquals(priv, md.getBankprivatekey());
		} finally {
			frame.dispose();
		}
	}
}

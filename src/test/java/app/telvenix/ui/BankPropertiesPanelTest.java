package app.telvenix.ui;

import static app.telvenix.ui.TabsDialogs.answer;
import static app.telvenix.ui.TabsDialogs.await;
import static app.telvenix.ui.TabsDialogs.awaitDone;
import static app.telvenix.ui.TabsDialogs.find;
import static app.telvenix.ui.TabsDialogs.onEdt;
import static app.telvenix.ui.TabsDialogs.press;
import static app.telvenix.ui.TabsDialogs.startOnEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.AppConstants;
import app.model.Author;
import app.model.BankMetaData;
import app.model.QuestionBank;
import app.ui.MainFrame;
import app.util.AppGlobals;
import app.util.KeyUtil;

/** The Bank Info tab: property sheet, notes and security keys. */
public class BankPropertiesPanelTest {

	File dir;
	String path;
	QuestionBank bank;
	BankPropertiesPanel panel;

	@Before
	public void setUp() throws Exception {
		AppGlobals.settings = AppSettings.getInstance();
		dir = Files.createTempDirectory("bankinfotab").toFile();
		path = new File(dir, "bank.ets").getPath();
		bank = new QuestionBank(path, true, null, 1, 0);
		panel = new BankPropertiesPanel(bank);
	}

	@After
	public void tearDown() {
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	BankMetaData reopenedMetaData() throws Exception {
		bank.save();
		return (BankMetaData) new QuestionBank(path, false, null, 1, 0).getBankMetaData().getItem();
	}

	@Test
	public void defaultsAndNotesSavedThroughTheSheetSurviveSaveAndReopen() throws Exception {
		boolean[] done = startOnEdt(() -> panel.defaultsButton.doClick());
		final JDialog input = await("Input");
		onEdt(() -> find(input, JTextField.class).setText("acme.test"));
		press(input, "OK");
		awaitDone(done);
		onEdt(() -> {
			panel.notesArea.setText("only for authors");
			panel.saveButton.doClick();
		});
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
		Author admin = bank.createNewAuthor("boss", "pw");
		bank.addNewAuthor(admin);
		Author clerk = bank.createNewAuthor("clerk", "pw");
		bank.addNewAuthor(clerk);
		BankMetaData md = (BankMetaData) bank.getBankMetaData().getItem();

		for (Author user : new Author[] { null, clerk }) {
			bank.loggedinuser = user;
			boolean[] done = startOnEdt(() -> panel.editKeysButton.doClick());
			assertEquals("You do not have rights to edit Security Keys", answer("ETS Authentication", "OK"));
			awaitDone(done);
			assertNull(md.getBankpublickey());
		}

		bank.loggedinuser = admin;
		final KeyPair kp = KeyUtil.generateKeyPair(512);
		final String pub = KeyUtil.publicKeyToString(kp.getPublic());
		final String priv = KeyUtil.privateKeyToString(kp.getPrivate());
		onEdt(() -> panel.editKeysButton.doClick());
		JDialog keys = await("ETS Security Keys");
		onEdt(() -> {
			panel.keyPanel.publicKeyArea.setText(pub);
			panel.keyPanel.privateKeyArea.setText(priv);
		});
		press(keys, "OK");
		assertEquals("Please make sure you save the keys to a safe location.", answer("ETS Alert", "OK"));

		assertEquals(priv, md.getBankprivatekey());
		md = reopenedMetaData();
		assertEquals(pub, md.getBankpublickey());
		// the private key is not kept in the bank file: it comes from the key file when opening
		assertNull(md.getBankprivatekey());
	}

	@Test
	public void keyPanelGeneratesTestsSavesAndLoadsKeysInTheFileTheOpenerReads() throws Exception {
		MainFrame frame = new MainFrame() {
			public void checkForUpdates() {
			}
		};
		frame.fileChooser = new JFileChooser();
		String lastKey = AppConstants.SECURITYKEY + ".lastdir";
		String oldLast = AppGlobals.settings.prefs.get(lastKey, null);
		final BankPropertiesPanel.KeyPanel kp = new BankPropertiesPanel.KeyPanel();
		try {
			boolean[] done = startOnEdt(() -> kp.generateButton.doClick());
			answer("ETS Alert", "OK"); // key size 512
			awaitDone(done);
			String pub = kp.publicKeyArea.getText();
			String priv = kp.privateKeyArea.getText();
			assertTrue(KeyUtil.keysMatch(KeyUtil.parsePublicKey(pub), KeyUtil.parsePrivateKey(priv)));

			done = startOnEdt(() -> kp.testButton.doClick());
			assertEquals("Keys are valid.", answer("ETS Alert", "OK"));
			awaitDone(done);
			final String other = KeyUtil.privateKeyToString(KeyUtil.generateKeyPair(512).getPrivate());
			onEdt(() -> kp.privateKeyArea.setText(other));
			done = startOnEdt(() -> kp.testButton.doClick());
			assertEquals("Keys are valid but do not correspond to each other.", answer("ETS Alert", "OK"));
			awaitDone(done);
			onEdt(() -> kp.privateKeyArea.setText(priv));

			File keyFile = new File(dir, "bank.key");
			done = startOnEdt(() -> kp.saveButton.doClick());
			choose(keyFile);
			assertTrue(answer("ETS Alert", "OK").startsWith("Keys have been saved to : "));
			awaitDone(done);

			onEdt(() -> kp.clearButton.doClick());
			assertEquals("", kp.publicKeyArea.getText());
			done = startOnEdt(() -> kp.loadButton.doClick());
			choose(keyFile);
			awaitDone(done);
			assertEquals(pub, kp.publicKeyArea.getText());
			assertEquals(priv, kp.privateKeyArea.getText());

			// Opening an encrypted bank reads the private key back from the file last loaded.
			final BankMetaData md = new BankMetaData();
			final boolean[] opened = new boolean[1];
			done = startOnEdt(() -> opened[0] = MainController.checkBankKeys(pub, md));
			assertTrue(answer(null, "OK").startsWith("Bank was encrypted. Opened with:"));
			awaitDone(done);
			assertTrue(opened[0]);
			assertEquals(priv, md.getBankprivatekey());
		} finally {
			if (oldLast == null) {
				AppGlobals.settings.prefs.remove(lastKey);
			} else {
				AppGlobals.settings.prefs.put(lastKey, oldLast);
			}
			frame.dispose();
		}
	}

	/** Picks file in the file chooser dialog that is showing. */
	static void choose(final File file) throws Exception {
		final JFileChooser fc = find(await(null), JFileChooser.class);
		onEdt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}
}

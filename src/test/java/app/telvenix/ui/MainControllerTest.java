/*
 * Tests MainController on real MainWindow instances built on the event thread. It covers creating
 * and opening banks with login, the recent-files menu, banks locked by a public key, options,
 * autosave, listing bank versions, proxy settings, update checks and the bank tree. A class-wide
 * support server answers the editor's HTTP calls, and each test has its own temporary folder and
 * preference node. The aid and pwd system properties set before each test log in as admin/pw
 * without a dialog; tests that need the dialog clear them. Helpers open a bank and wait for its
 * frame, find recent-file items by action command, and find the autosave thread by reflection.
 */
package app.telvenix.ui;

import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.controllerOf;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.openFrames;
import static app.ui.EditorGuiDriver.supportUrl;
import static app.ui.EditorGuiDriver.waitFor;
import static app.ui.EditorGuiDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppConstants;
import app.model.BankMetaData;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestEnvironment;
import app.ui.EditorGuiDriver.OldSupportServer;
import app.ui.EditorGuiDriver.PrivatePreferences;
import app.util.AppGlobals;
import app.util.KeyUtil;

import com.l2fprod.common.propertysheet.Property;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import supportserver.SupportServer;

/**
 * MainController's commands on a main window built as MainWindow builds it.
 */
public class MainControllerTest {

	@ClassRule
	public static OldSupportServer support = new OldSupportServer();

	/**
	 * Each window made by newWindow is kept here so cleanUp can dispose it.
	 */
	final List<MainWindow> windows = new ArrayList<MainWindow>();
	MainWindow w;
	/**
	 * The controller of w, read through controllerOf.
	 */
	MainController c;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public PrivatePreferences prefs = new PrivatePreferences(AppSettings.getInstance());

	@Before
	public void window() throws Exception {
		// Banks of these tests have the administrator admin/pw; -Daid/-Dpwd log in without asking.
		System.setProperty("aid", "admin");
		System.setProperty("pwd", "pw");
		w = newWindow();
		c = (MainController) controllerOf(w);
	}

	@After
	public void cleanUp() throws Exception {
		for (final MainWindow mw : windows) {
			// Windows are disposed on the event thread, and since system properties are global to
			// the JVM, aid and pwd are cleared after each test.
			onEdt(() -> mw.dispose());
		}
		System.clearProperty("aid");
		System.clearProperty("pwd");
	}

	/** Fills and confirms the login dialog MainController shows when a bank is opened or created. */
	static void logIn(final String author, final String password) throws Exception {
		// Waits for the dialog, fills its first text field and first password field on the event
		// thread, then presses OK.
		final JDialog d = waitForDialog("ETS Authentication");
		onEdt(() -> {
			find(d.getContentPane(), JTextField.class).setText(author);
			find(d.getContentPane(), JPasswordField.class).setText(password);
		});
		answer("ETS Authentication", JOptionPane.OK_OPTION, null);
	}

	MainWindow newWindow() throws Exception {
		final MainWindow[] mw = new MainWindow[1];
		// The window is built on the event thread, and the array carries it out of the lambda.
		onEdt(() -> mw[0] = new MainWindow());
		windows.add(mw[0]);
		return mw[0];
	}

	String newBankFile(String name) throws Exception {
		// A canonical path is used, because the recent-files list and the frame title are compared
		// with it.
		String path = new File(tmp.getRoot(), name + ".ets").getCanonicalPath();
		// The file is saved with one admin/pw author, the login that the aid and pwd properties
		// give.
		QuestionBank b = new QuestionBank(path, true, null, 1, 26);
		b.addNewAuthor(b.createNewAuthor("admin", "pw"));
		b.save();
		return path;
	}

	BankFrame open(final MainController mc, String path) throws Exception {
		// Counting the frames beforehand makes the new frame the one at index before; openingBank
		// returning to null marks the end of the opening.
		final int before = openFrames(mc).size();
		mc.openBank(path);
		waitFor("bank window", 10000, () -> openFrames(mc).size() == before + 1 && mc.openingBank == null);
		return (BankFrame) openFrames(mc).get(before);
	}

	static JMenu recentMenu(MainWindow mw) {
		// Menu 0 is File; Recent Files is the submenu with that text.
		JMenu file = mw.getJMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++) {
			if (file.getItem(i) instanceof JMenu && "Recent Files".equals(file.getItem(i).getText())) {
				return (JMenu) file.getItem(i);
			}
		}
		// Null is returned while the submenu is not there; callers poll with waitFor.
		return null;
	}

	static JMenuItem recentItem(MainWindow mw, String path) {
		JMenu m = recentMenu(mw);
		for (Component comp : m.getMenuComponents()) {
			// Items are matched by their action command, rf: followed by the path.
			if (comp instanceof JMenuItem && ("rf:" + path).equals(((JMenuItem) comp).getActionCommand())) {
				return (JMenuItem) comp;
			}
		}
		return null;
	}

	@Test
	public void newBankCreatesBankFileAndOpensItsWindow() throws Exception {
		final File chosen = new File(tmp.getRoot(), "fresh");
		// newBank blocks while the chooser is shown, so it runs through async and the chooser is
		// driven on the event thread.
		Future<?> f = async(() -> c.newBank());
		waitFor("file chooser", 10000, () -> c.fileChooser.isShowing());
		onEdt(() -> {
			c.fileChooser.setSelectedFile(chosen);
			c.fileChooser.approveSelection();
		});
		// The login dialog for the new bank is handled after newBank has returned.
		f.get();
		// The bank has no authors yet: its creator becomes its administrator.
		logIn("boss", "secret");
		waitFor("bank window", 10000, () -> openFrames(c).size() == 1 && ((BankFrame) openFrames(c).get(0)).isShowing());
		File created = new File(tmp.getRoot(), "fresh.ets");
		assertTrue(created.isFile());
		BankFrame bf = (BankFrame) openFrames(c).get(0);
		// The frame title is the path of the created file, with .ets added to the chosen name.
		assertEquals(created.getCanonicalPath(), new File(bf.getTitle()).getCanonicalPath());
		assertEquals("boss", bf.bank.loggedinuser.getName());
		assertTrue(bf.bank.loggedinuser.isAdmin());
		// The newly created bank is still marked changed once its window is open.
		assertTrue(bf.bank.isChanged());
	}

	/**
	 * Picks pick in the chooser (for a folder, types name as the file in it) and closes the
	 * "already exists" prompt with its window's close button.
	 */
	static void closeOverwritePrompt(final JFileChooser fc, final File pick, String name) throws Exception {
		waitFor("file chooser", 10000, () -> fc.isShowing());
		onEdt(() -> {
			fc.setSelectedFile(pick);
			fc.approveSelection();
		});
		// Picking a folder brings an input box for the file name before the overwrite prompt.
		if (pick.isDirectory()) input("Create New ETS Question Bank", name);
		final JDialog d = waitForDialog("Create New ETS Question Bank");
		onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
	}

	@Test
	public void closingTheOverwritePromptKeepsTheExistingBank() throws Exception {
		String path = newBankFile("keep");
		// Once with the file itself, once with its folder and the same name typed in.
		for (File pick : new File[] { new File(path), tmp.getRoot() }) {
			Future<?> f = async(() -> c.newBank());
			closeOverwritePrompt(c.fileChooser, pick, "keep.ets");
			f.get();
			// Still exactly one author means the file was not replaced by a new bank.
			assertEquals(1, ((HashMap) new QuestionBank(path, false, null, 1, 26).getAuthors().getItem()).size());
		}
	}

	@Test
	public void openingLogsInOnlyWithRightPassword() throws Exception {
		final String path = newBankFile("login");
		// With aid cleared, the login dialog is shown even though pwd is still set.
		System.clearProperty("aid");
		c.openBank(path);
		logIn("admin", "wrong");
		// A wrong password brings an error in a second ETS Authentication dialog; closing it ends
		// the opening with no window.
		assertEquals("Wrong author or password.", answer("ETS Authentication", JOptionPane.OK_OPTION, null));
		waitFor("opening ends", 10000, () -> c.openingBank == null);
		assertTrue(openFrames(c).isEmpty());

		Future<?> opening = async(() -> open(c, path));
		// Logging in as 1 with pw ends with admin logged in.
		logIn("1", "pw");
		assertEquals("admin", ((BankFrame) opening.get()).bank.loggedinuser.getName());

		// -Daid and -Dpwd log in without the dialog.
		System.setProperty("aid", "admin");
		assertEquals("admin", open(c, path).bank.loggedinuser.getName());
		// A wrong pwd property does not open the bank; closing the authentication dialog ends the
		// opening, and only the two windows opened before remain.
		System.setProperty("pwd", "wrong");
		c.openBank(path);
		answer("ETS Authentication", JOptionPane.OK_OPTION, null);
		waitFor("opening ends", 10000, () -> c.openingBank == null);
		assertEquals(2, openFrames(c).size());
	}

	@Test
	public void openedBankJoinsRecentFilesWhichComeBackAtNextStart() throws Exception {
		final String path = newBankFile("recent");
		open(c, path);
		// The stored list starts with the path followed by its semicolon separator.
		assertTrue(AppSettings.getInstance().prefs.get("recentfiles", "").startsWith(path + ";"));
		waitFor("recent item", 5000, () -> recentItem(w, path) != null);

		// A second window reads the list at start and offers the same path.
		final MainWindow next = newWindow();
		waitFor("recent item at next start", 5000, () -> recentItem(next, path) != null);
		// Clicking the item opens the bank in the new window's own controller.
		onEdt(() -> recentItem(next, path).doClick());
		final MainController nc = (MainController) controllerOf(next);
		waitFor("bank opened from recent files", 10000, () -> openFrames(nc).size() == 1);
	}

	@Test
	public void bankWithPublicKeyOpensOnlyWithMatchingKeyFile() throws Exception {
		// The bank gets the public key of one pair, and the wrong key file holds the other pair.
		KeyPair bankKeys = KeyUtil.generateKeyPair(512);
		KeyPair otherKeys = KeyUtil.generateKeyPair(512);
		String path = new File(tmp.getRoot(), "locked.ets").getPath();
		QuestionBank b = new QuestionBank(path, true, null, 1, 26);
		b.addNewAuthor(b.createNewAuthor("admin", "pw"));
		((BankMetaData) b.getBankMetaData().getItem()).setBankpublickey(KeyUtil.publicKeyToString(bankKeys.getPublic()));
		b.save();
		String wrongKeyFile = keyFile("wrong.key", otherKeys);
		String rightKeyFile = keyFile("right.key", bankKeys);

		// The last key file does not match: the user is asked for one and cancels.
		AppSettings.getInstance().prefs.put(AppConstants.SECURITYKEY + ".lastdir", wrongKeyFile);
		c.openBank(path);
		// Cancelling the alert ends the opening without a window.
		answer("ETS Alert", JOptionPane.CANCEL_OPTION, null);
		waitFor("opening ends", 10000, () -> c.openingBank == null);
		assertTrue(openFrames(c).isEmpty());

		// The stored last key path is the key file that the opener tries.
		AppSettings.getInstance().prefs.put(AppConstants.SECURITYKEY + ".lastdir", rightKeyFile);
		Future<?> opening = async(() -> open(c, path));
		// The message names the key file that opened the bank.
		String msg = answer("Message", JOptionPane.OK_OPTION, null);
		assertTrue(msg, msg.contains("right.key"));
		BankFrame bf = (BankFrame) opening.get();
		// The private key read from the file is set in the metadata of the opened bank.
		assertEquals(KeyUtil.privateKeyToString(bankKeys.getPrivate()), ((BankMetaData) bf.bank.getBankMetaData().getItem()).getBankprivatekey());
	}

	/** A key file as BankPropertiesPanel saves it: private key, then public key, by writeUTF. */
	String keyFile(String name, KeyPair keys) throws Exception {
		File f = new File(tmp.getRoot(), name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeUTF(KeyUtil.privateKeyToString(keys.getPrivate()));
		out.writeUTF(KeyUtil.publicKeyToString(keys.getPublic()));
		out.close();
		// The canonical path is what gets stored in the preferences and shown in the message.
		return f.getCanonicalPath();
	}

	@Test
	public void optionsStoreAutoSaveMinutes() throws Exception {
		// The original minutes are put back in finally.
		int before = c.settings.getAutosave();
		try {
			// Entry 0 of the options observer is the autosave minutes, and it starts at the
			// current setting.
			final Property autosave = c.observer.properties[0];
			assertEquals(before, autosave.getValue());
			Future<?> f = async(() -> c.showOptions());
			waitForDialog("Environment Options");
			// The sheet value is changed on the event thread, and OK then applies it.
			onEdt(() -> autosave.setValue(Integer.valueOf(7)));
			answer("Environment Options", JOptionPane.OK_OPTION, null);
			f.get();
			assertEquals(7, c.settings.getAutosave());
			// OK stores the value both in the settings object and in the auto_save preference.
			assertEquals(7, AppSettings.getInstance().prefs.getInt("auto_save", -1));
		} finally {
			c.settings.setAutosave(before);
		}
	}

	/** The autosave thread that c started. */
	static Thread autosaveThread(MainController c) throws Exception {
		// The thread is found among all live threads by the class name
		// MainController$AutosaveThread; this$0, the inner-class reference to the outer instance,
		// ties it to c, so threads of other controllers are skipped.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().equals(MainController.class.getName() + "$AutosaveThread")) {
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				if (outer.get(t) == c) return t;
			}
		}
		// If no matching thread is found, the test fails.
		throw new AssertionError("no autosave thread");
	}

	/**
	 * The thread sleeps the set minutes as minutes * 60 * 1000 in int arithmetic; this setting
	 * wraps around to 160 ms there, so its passes come without a wait of minutes.
	 */
	static final int MINUTES_WRAPPING_TO_160_MS = 128133191;

	@Test
	public void autosaveSavesEveryOpenBankAtTheSetIntervalAndZeroTurnsItOff() throws Exception {
		// Both banks are opened by c, so one pass of its thread must save each of them.
		final BankFrame one = open(c, newBankFile("one"));
		final BankFrame two = open(c, newBankFile("two"));
		Thread autosave = autosaveThread(c);
		int before = c.settings.getAutosave();
		try {
			// 128133191 * 60000 = 7687991460000 = 1790 * 2^32 + 160, so the int product the thread
			// sleeps is 160 ms.
			c.settings.setAutosave(MINUTES_WRAPPING_TO_160_MS);
			one.bank.setChanged(true);
			two.bank.setChanged(true);
			autosave.interrupt(); // ends the wait of the interval read at start
			// Saving clears the changed flag, so two false flags mean both banks were saved.
			waitFor("both banks autosaved", 10000, () -> !one.bank.isChanged() && !two.bank.isChanged());

			// Zero turns autosave off; the interrupt wakes the thread so it reads the new value.
			c.settings.setAutosave(0);
			autosave.interrupt();
			Thread.sleep(1000); // a pass begun before ends; the thread then reads 0
			one.bank.setChanged(true);
			Thread.sleep(1000);
			assertTrue("saved although autosave is off", one.bank.isChanged());
		} finally {
			c.settings.setAutosave(before);
		}
	}

	@Test
	public void listQbVersionsShowsIdAndVersionOfGivenBanks() throws Exception {
		String a = newBankFile("alpha");
		// beta gets version 2.5 in its metadata, while alpha keeps the 1.0 of a new bank.
		QuestionBank beta = new QuestionBank(new File(tmp.getRoot(), "beta.ets").getPath(), true, null, 1, 26);
		((BankMetaData) beta.getBankMetaData().getItem()).setMajorversion(2);
		((BankMetaData) beta.getBankMetaData().getItem()).setMinorversion(5);
		beta.save();
		// The command is fired as an action event and asks for the bank paths separated by
		// semicolons.
		c.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "List QB Versions"));
		answer("Input", JOptionPane.OK_OPTION, a + ";" + beta.getFullFilePathWithExtension());
		final JDialog info = waitForDialog("Version Info");
		String text = find(info.getContentPane(), JTextArea.class).getText();
		onEdt(() -> info.dispose());
		// Each bank gives one line: its file name, _mostrecent=, then major,minor, ended by CRLF.
		assertEquals("alpha_mostrecent=1,0\r\nbeta_mostrecent=2,5\r\n", text);
	}

	@Test
	public void proxySettingsAreUsedByHttpRequests() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// A local HTTP server on a free port acts as the proxy; it records each request URI and
		// answers via proxy.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		proxy.createContext("/", ex -> {
			// A request sent through a proxy carries the full URL, and that is what gets recorded.
			seen.add(ex.getRequestURI().toString());
			byte[] b = "via proxy".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		proxy.start();
		try {
			Future<?> f = async(() -> c.showProxySettings());
			JDialog d = waitForDialog("Proxy Settings");
			final JTextField host = find(d.getContentPane(), JTextField.class);
			// The port field is child 3 of the host field's parent.
			final JTextField port = (JTextField) host.getParent().getComponent(3);
			onEdt(() -> {
				host.setText("127.0.0.1");
				port.setText("" + proxy.getAddress().getPort());
			});
			answer("Proxy Settings", JOptionPane.OK_OPTION, null);
			f.get();

			// The host is under the reserved .invalid domain, which never resolves, so the answer
			// can only come through the proxy.
			assertEquals("via proxy", AppGlobals.fetch("http://qas-proxy-check.invalid/ETSServer/ETSServlet", "cmd=ping", null));
			// (the window's own update check, one second after its start, may pass the proxy too)
			assertTrue(seen.toString(), seen.contains("http://qas-proxy-check.invalid/ETSServer/ETSServlet"));
		} finally {
			// Clearing the proxy settings in finally sends later requests straight to their
			// server.
			c.saveProxySettings("", 0);
			proxy.stop(0);
		}
		// No proxy stored: the request goes straight to the server (the stopped proxy would fail it).
		assertEquals("false;1.0", AppGlobals.checkVersion(supportUrl(support.server), "etseditor", "3", "35"));
	}

	static JInternalFrame message(MainWindow mw) {
		// The content pane is the desktop pane; the message is a visible internal frame titled
		// Important Message.
		for (JInternalFrame f : ((JDesktopPane) mw.getContentPane()).getAllFrames()) {
			if ("Important Message".equals(f.getTitle()) && f.isVisible()) return f;
		}
		return null;
	}

	@Test
	public void updateCheckShowsSlideInMessageOnlyWhenNewerVersionExists() throws Exception {
		// Against the window's default support URL, no message appears.
		c.checkForUpdates();
		assertNull(message(w));

		// A second server reports version 99.0, newer than the editor.
		HttpServer newer = new SupportServer("99.0").start(0);
		final List<Boolean> addedOnEdt = new ArrayList<Boolean>();
		((JDesktopPane) w.getContentPane()).addContainerListener(new java.awt.event.ContainerAdapter() {
			public void componentAdded(java.awt.event.ContainerEvent e) {
				addedOnEdt.add(javax.swing.SwingUtilities.isEventDispatchThread());
			}
		});
		try {
			// The window's supportUrl points the update command at the newer server.
			w.supportUrl = supportUrl(newer);
			c.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Check For ETS Editor Update"));
			waitFor("slide-in message", 10000, () -> message(w) != null);
			assertEquals("[true]", addedOnEdt.toString());
		} finally {
			newer.stop(0);
		}
	}

	static List<String> labels(DefaultMutableTreeNode node) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			l.add(node.getChildAt(i).toString());
		}
		return l;
	}

	@Test
	public void bankWindowShowsTheBankAsTree() throws Exception {
		String path = new File(tmp.getRoot(), "tree.ets").getPath();
		// The bank holds one item of each kind the tree shows and is opened under admin.
		QuestionBank b = new QuestionBank(path, true, null, 1, 26);
		b.addNewQuestion(b.createNewQuestion());
		b.addNewSection(b.createNewSection("Basics"));
		b.addNewToughnessLevel(b.createNewToughnessLevel("Easy"));
		b.addNewAuthor(b.createNewAuthor("admin", "pw"));
		TestEnvironment env = b.createNewTestEnvironment("Practice");
		b.addNewTestEnvironment(env);
		b.addNewTestCriteria("Practice", "Test 1");
		b.addNewImage(b.createNewImg("logo.png"));
		b.addNewURL(b.createNewURL("Home"));
		b.addNewStudyReference(b.createNewStudyReference("Notes"));
		b.save();

		final BankFrame bf = open(c, path);
		final BankTreePanel tp = bf.treePanel;
		DefaultMutableTreeNode root = tp.root;
		// The top groups come in this fixed order.
		assertEquals("[Questions, Sections, Toughness Levels, Authors, Test Environments, Images, URLs, Study References]", labels(root).toString());
		assertEquals(1, root.getChildAt(0).getChildCount());
		assertEquals("[Basics]", labels((DefaultMutableTreeNode) root.getChildAt(1)).toString());
		assertEquals("[Easy]", labels((DefaultMutableTreeNode) root.getChildAt(2)).toString());
		assertEquals("[admin]", labels((DefaultMutableTreeNode) root.getChildAt(3)).toString());
		final DefaultMutableTreeNode envs = (DefaultMutableTreeNode) root.getChildAt(4);
		assertEquals("[Practice]", labels(envs).toString());
		assertEquals("[Test 1]", labels((DefaultMutableTreeNode) envs.getChildAt(0)).toString());
		assertEquals("[logo.png]", labels((DefaultMutableTreeNode) root.getChildAt(5)).toString());
		assertEquals("[Home]", labels((DefaultMutableTreeNode) root.getChildAt(6)).toString());
		assertEquals("[Notes]", labels((DefaultMutableTreeNode) root.getChildAt(7)).toString());

		// A change the bank announces rebuilds the group.
		bf.bank.addNewTestCriteria("Practice", "Test 2");
		// The tree changes without any call from the test, so the child count is polled.
		waitFor("criteria group rebuilt", 5000, () -> ((DefaultMutableTreeNode) envs.getChildAt(0)).getChildCount() == 2);

		// createNode builds the selected node again from the bank.
		final DefaultMutableTreeNode sections = (DefaultMutableTreeNode) root.getChildAt(1);
		// The Basics node is selected on the event thread, and selectedNode gives back its
		// TreeItem.
		onEdt(() -> tp.tree.setSelectionPath(new javax.swing.tree.TreePath(((DefaultMutableTreeNode) sections.getChildAt(0)).getPath())));
		TreeItem selected = tp.selectedNode();
		assertEquals("Basics", selected.toString());
		((Section) selected.data[0]).setName("Fundamentals");
		onEdt(() -> tp.createNode(tp.selectedNode()));
		assertEquals("Fundamentals", tp.selectedNode().toString());
	}
}

/*
 * Drives the bank window against a real bank from the test thread. Each test selects a tree node
 * or runs a command, most of them held as a Future, then answers by title each modal dialog the
 * command opens, and joins the call with finish before asserting. Answers must come in the same
 * order as the dialogs they close, because each command waits in its modal dialogs. Results are
 * checked on the in-memory bank, on a bank read again from disk, or on files written under the
 * temporary folder.
 */
package app.telvenix.ui;

import static app.ui.EditAction.ActionType.DELETE;
import static app.ui.EditAction.ActionType.EDIT;
import static app.ui.EditAction.ActionType.NEW;
import static app.ui.EditorGuiDriver.acceptOffered;
import static app.ui.EditorGuiDriver.answer;
import static app.ui.EditorGuiDriver.async;
import static app.ui.EditorGuiDriver.button;
import static app.ui.EditorGuiDriver.choose;
import static app.ui.EditorGuiDriver.find;
import static app.ui.EditorGuiDriver.findAll;
import static app.ui.EditorGuiDriver.finish;
import static app.ui.EditorGuiDriver.input;
import static app.ui.EditorGuiDriver.later;
import static app.ui.EditorGuiDriver.ok;
import static app.ui.EditorGuiDriver.onEdt;
import static app.ui.EditorGuiDriver.press;
import static app.ui.EditorGuiDriver.pressLater;
import static app.ui.EditorGuiDriver.showingDialog;
import static app.ui.EditorGuiDriver.waitFor;
import static app.ui.EditorGuiDriver.waitForDialog;
import static app.ui.EditorGuiDriver.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.StudyReference;
import app.model.TestCriteria;
import app.model.TestEnvironment;
import app.ui.NodeType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The bank controller joined to its bank window: the tree's and the tabs' edit actions and the
 * File commands, on a real bank.
 */
public class QuestionBankControllerTest extends QbcTestBase {

	/**
	 * Casts the bank's question map raw. The tests read its size and values, and the reopened bank
	 * below reads an entry by question id.
	 */
	HashMap questions() {
		return (HashMap) bank.getQuestions().getItem();
	}

	/** Waits for the dialog titled title and checks it shows a panel of the type. */
	static JDialog shows(String title, Class<?> panel) throws Exception {
		JDialog d = waitForDialog(title);
		// The message joins the title and the panel's simple name, so a failure tells which dialog
		// lacked which panel.
		assertNotNull(title + " shows " + panel.getSimpleName(), find(d.getContentPane(), (Class) panel));
		return d;
	}

	@Test
	public void treeNewEditAndDeleteOfQuestionsAndTheBankLists() throws Exception {
		bank.loggedinuser = bank.createNewAuthor("author", "pw"); // the editor stamps the logged-in user on save
		// q1 puts one question in the bank before New, so the counts below read 1 after a
		// cancelled New and 2 after an accepted one.
		Question q1 = question("What is A?", basics);

		// New on the questions: the new question is added on OK only.
		select(NodeType.QUESTIONS, null);
		// The first New is cancelled, so the size stays at 1.
		Future<?> f = tree(NEW);
		shows("Question Details", QuestionEditorPanel.class);
		answer("Question Details", JOptionPane.CANCEL_OPTION, null);
		finish(f);
		assertEquals(1, questions().size());
		f = tree(NEW);
		shows("Question Details", QuestionEditorPanel.class);
		onEdt(() -> c.questionPanel.problemPanel.setContent(null, "My own?", false, true));
		// The qid button opens a modal input dialog. It is clicked through later, answered from
		// this thread, and then joined.
		Future<?> qid = later(() -> button(c.questionPanel, c.questionPanel.qidText).doClick());
		input("Override Question ID", "MY.1"); // a new question takes its own id
		finish(qid);
		// The sections are picked in the picker first. Clicking the section button, still labelled
		// NONE, brings up Exam Sections, and its OK applies the pick.
		onEdt(() -> c.questionPanel.sectionPicker.selectSections(new HashSet<Section>(Arrays.asList(basics))));
		qid = later(() -> button(c.questionPanel, "NONE").doClick());
		ok("Exam Sections");
		finish(qid);
		// OK on the editor raises two consistency warnings in turn. Each one is a separate modal
		// and must be answered before f completes.
		ok("Question Details");
		ok("Inconsistent Data"); // the editor warns: an MCQ without options,
		ok("Inconsistent Data"); // and without a correct one
		finish(f);
		assertEquals(2, questions().size());
		// Reading the bank again from disk shows that the question, its chosen id MY.1 and its
		// section were written, not only held in memory.
		QuestionBank back = reopen();
		assertEquals("My own?", ((Question) ((HashMap) back.getQuestions().getItem()).get("MY.1")).getProblemstatement());
		assertEquals(basics.getId(), back.getFirstSectionIdForQuestion("MY.1"));

		// Edit and Delete of a question.
		select(NodeType.QUESTION, q1);
		f = tree(EDIT);
		shows("Question Details", QuestionEditorPanel.class);
		onEdt(() -> c.questionPanel.problemPanel.setContent(null, "What is A, edited?", false, true));
		ok("Question Details");
		finish(f);
		assertEquals("What is A, edited?", q1.getProblemstatement());
		// Delete asks first in an ETS Alert whose text must mention deleting this question. Yes
		// removes q1, checked by its qid.
		f = tree(DELETE);
		assertTrue(yes("ETS Alert").contains("delete this question"));
		finish(f);
		assertFalse(bank.doesQIDExist(q1.getQid()));

		// The lists of the bank open their editors, whichever of New, Edit and Delete is used.
		Object[][] lists = { { NodeType.SECTIONS, NEW, "Sections", SectionEditor.class },
				{ NodeType.SECTION, DELETE, "Sections", SectionEditor.class },
				{ NodeType.TOUGHNESSLEVELS, EDIT, "Toughness Levels", ToughnessLevelEditor.class },
				{ NodeType.AUTHORS, NEW, "Authors", AuthorPanel.class }, { NodeType.IMGS, EDIT, "Images", ImagePanel.class },
				{ NodeType.URLS, DELETE, "URLs", UrlEditorPanel.class },
				{ NodeType.STUDYREFS, EDIT, "Study References", StudyReferencePanel.class } };
		// Each row holds a node type, an action, a dialog title and the expected panel class. The
		// rows mix New, Edit and Delete, and each one must still open that list's editor and close
		// it on OK.
		for (Object[] l : lists) {
			select((NodeType) l[0], null);
			f = tree((app.ui.EditAction.ActionType) l[1]);
			shows((String) l[2], (Class<?>) l[3]);
			ok((String) l[2]);
			finish(f);
		}
	}

	@Test
	public void treeEditsTestEnvironmentsAndCriteria() throws Exception {
		// New environment: its Save button writes the sheet, OK adds it to the bank.
		select(NodeType.TESTENVS, null);
		Future<?> f = tree(NEW);
		// New on the environments first asks for a name in an input dialog, and only then shows
		// the sheet.
		input("New Test Environment", "Practice");
		shows("Test Environment", TestEnvironmentPanel.class);
		// Row 2 of the sheet is the value read back below as a pass percent of 75.0.
		onEdt(() -> { c.testEnvironmentPanel.properties[2].setValue(75.0); c.testEnvironmentPanel.saveButton.doClick(); });
		ok("Test Environment");
		finish(f);
		TestEnvironment env = (TestEnvironment) ((List) bank.getTestEnvironments().getItem()).get(0);
		assertEquals("Practice", env.getName());
		assertEquals(75.0, env.getPasspercent(), 0);

		// Edit: the extended sheet, with the dynamic-test properties.
		waitFor("tree rebuilt", 5000, () -> frame.treePanel.environments.node.getChildCount() == 1);
		select(NodeType.TESTENV, env);
		f = tree(EDIT);
		shows("Test Environment", ExtendedTestEnvironmentPanel.class);
		// Row 9 of the extended sheet is the value read back as isOnline.
		onEdt(() -> { c.extendedTestEnvironmentPanel.properties[9].setValue(Boolean.TRUE); c.extendedTestEnvironmentPanel.saveButton.doClick(); });
		ok("Test Environment");
		finish(f);
		assertTrue(env.isOnline());

		// New on an environment adds a criteria; a taken name is refused.
		f = tree(NEW);
		input("Input", "Test 1");
		finish(f);
		// A second New with the same name is refused by an Invalid Data message that must say the
		// name already exists. The list therefore keeps a single criteria.
		f = tree(NEW);
		input("Input", "Test 1");
		assertTrue(ok("Invalid Data").contains("already exists"));
		finish(f);
		// Criteria are held in a map keyed by environment name, here Practice, and each value is a
		// list.
		List crits = (List) ((HashMap) bank.getTestCriterias().getItem()).get("Practice");
		assertEquals(1, crits.size());
		final TestCriteria crit = (TestCriteria) crits.get(0);

		// select throws until the tree shows the criteria node. The wait retries it and treats any
		// Throwable as not yet ready.
		waitFor("criteria in tree", 5000, () -> {
			try {
				select(NodeType.TESTCRITERIA, crit);
				return true;
			} catch (Throwable t) {
				return false;
			}
		});
		f = tree(EDIT);
		shows("Test Criteria Details", TestCriteriaPanel.class);
		ok("Test Criteria Details");
		finish(f);
		// No dialog is answered for this Delete. It empties the same list object held in crits.
		f = tree(DELETE);
		finish(f);
		assertTrue(crits.isEmpty());

		// Removing the environment needs Yes on Remove Test Environment.
		select(NodeType.TESTENV, env);
		f = tree(DELETE);
		yes("Remove Test Environment");
		finish(f);
		assertTrue(((List) bank.getTestEnvironments().getItem()).isEmpty());
	}

	@Test
	public void treeAddsReplacesAndRemovesStudyReferences() throws Exception {
		File html = tmp.newFile("notes.html");
		Files.write(html.toPath(), "<p>first</p>".getBytes(StandardCharsets.UTF_8));
		select(NodeType.STUDYREFS, null);
		// New on the study references opens a chooser. The reference takes the file's base name,
		// notes, and its extension, html, as its type.
		Future<?> f = tree(NEW);
		choose(html);
		finish(f);
		final StudyReference ref = bank.getStudyReference("notes");
		assertEquals("html", ref.getType());
		assertEquals("<p>first</p>", new String(ref.getData(), StandardCharsets.UTF_8));

		// Edit, Yes: the data is read again from a text file.
		File txt = tmp.newFile("new.txt");
		Files.write(txt.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		// The wait checks that the root's child at index 7 holds the one new reference before
		// selecting it.
		waitFor("reference in tree", 5000, () -> frame.treePanel.root.getChildAt(7).getChildCount() == 1);
		select(NodeType.TELVENIX, ref);
		f = tree(EDIT);
		answer("Edit or Open Study Ref", JOptionPane.YES_OPTION, null);
		// The second chooser supplies the text file whose content replaces the data.
		choose(txt);
		finish(f);
		assertEquals("second", new String(ref.getData(), StandardCharsets.UTF_8));

		// Delete removes the reference without a prompt, so the lookup of notes then gives null.
		f = tree(DELETE);
		finish(f);
		assertNull(bank.getStudyReference("notes"));
	}

	@Test
	public void questionFromSearchResultsIsEditedInTheNavigatedEditor() throws Exception {
		bank.loggedinuser = bank.createNewAuthor("author", "pw"); // the editor stamps the logged-in user on save
		question("What is A?", basics);
		question("What is B?", basics);
		final SearchReplacePanel search = frame.bankEditorPanel.questionSearchTab;
		onEdt(() -> search.findButton.doClick());
		// Results fill the table after Find, so the test waits until both rows are there.
		waitFor("results", 5000, () -> search.questionTableModel.getRowCount() == 2);
		onEdt(() -> search.questionTableModel.setRowSelectionInterval(0, 0));
		// editSelected opens the navigated editor, titled ETS Dialog, on the selected row.
		onEdt(() -> search.questionTableModel.editSelected());
		final JDialog nav = waitForDialog("ETS Dialog");
		final Question first = (Question) c.currentWrapper.getItem();
		// assertSame shows the editor holds the bank's own object, so edits land on it directly.
		assertSame(search.questionTableModel.getSelectedQuestions().get(0), first);

		// OK saves the question and keeps the editor open.
		onEdt(() -> c.questionPanel.problemPanel.setContent(null, "What is A, really?", false, true));
		press(nav, "OK");
		assertEquals("What is A, really?", first.getProblemstatement());
		assertTrue(nav.isShowing());

		// Next moves to the second result. A further Next past the last opens an alert, so that
		// press is started later and the alert is answered before joining.
		press(nav, "Next >>");
		assertNotSame(first, (Question) c.currentWrapper.getItem());
		Future<?> past = pressLater(nav, "Next >>");
		assertEquals("This is the last element.", ok("ETS Alert"));
		finish(past);
		press(nav, "<< Previous");
		assertSame(first, (Question) c.currentWrapper.getItem());

		// Cancel disposes the dialog and clears the navigator reference.
		press(nav, "Cancel");
		assertFalse(nav.isDisplayable());
		assertNull(c.navigator);
	}

	@Test
	public void questionFromTheCriteriaListIsEditedInTheNavigatedEditor() throws Exception {
		bank.loggedinuser = bank.createNewAuthor("author", "pw"); // the editor stamps the logged-in user on save
		Question a = question("What is A?", basics);
		Question b = question("What is B?", basics);
		bank.addNewTestEnvironment(bank.createNewTestEnvironment("Practice"));
		final TestCriteria crit = bank.addNewTestCriteria("Practice", "Test 1");
		// The criteria gets type 2 and the ids of a and b. The list then shows a in row 0, and
		// Next reaches b.
		crit.setType(2);
		crit.setQuestionIds(new String[] { a.getQid(), b.getQid() });
		// Both the environment node and its criteria child must be in the tree before selecting.
		waitFor("criteria in tree", 5000, () -> frame.treePanel.environments.node.getChildCount() == 1
				&& frame.treePanel.environments.node.getChildAt(0).getChildCount() == 1);
		select(NodeType.TESTCRITERIA, crit);
		Future<?> f = tree(EDIT);
		// View Questions opens a nested modal over Test Criteria Details, so that press is also
		// started later.
		Future<?> list = pressLater(waitForDialog("Test Criteria Details"), "View Questions");
		waitForDialog("Questions List");
		final QuestionTable listed = c.testCriteriaPanel.questionsPanel;
		onEdt(() -> listed.setRowSelectionInterval(0, 0));
		onEdt(() -> listed.editSelected());
		final JDialog nav = waitForDialog("ETS Dialog");
		assertSame(a, c.currentWrapper.getItem());

		onEdt(() -> c.questionPanel.problemPanel.setContent(null, "What is A, from the list?", false, true));
		press(nav, "OK");
		assertEquals("What is A, from the list?", a.getProblemstatement());
		press(nav, "Next >>");
		assertSame(b, c.currentWrapper.getItem());
		press(nav, "<< Previous");
		assertSame(a, c.currentWrapper.getItem());
		// Previous from the first row opens an alert saying it is the first element.
		Future<?> past = pressLater(nav, "<< Previous");
		assertEquals("This is the first element.", ok("ETS Alert"));
		finish(past);
		// Closing the navigator leaves the two outer dialogs open. They are closed innermost
		// first, Questions List and then Test Criteria Details, and each is joined after its own
		// OK.
		press(nav, "Cancel");
		assertNull(c.navigator);
		ok("Questions List");
		finish(list);
		ok("Test Criteria Details");
		finish(f);
	}

	@Test
	public void saveWritesTheBankAndClosesItsWaitWindowAlsoWhenItFails() throws Exception {
		Question q = question("What is A?", basics);
		// Adding a question marks the window modified before the save.
		assertTrue(frame.isModified());
		menu(MenuCommands.FILE_SAVE);
		waitFor("saved", 10000, () -> !bank.isChanged());
		// A separate bank read from the saved path must contain the qid, which shows the write
		// reached disk.
		assertTrue(new app.model.QuestionBank(bank.getFullFilePathWithExtension(), false, null, 1, 0).doesQIDExist(q.getQid()));

		// Autosave goes through the same save; a failed save leaves no wait window and throws.
		bank.setChanged(true);
		// Moving the bank's folder away makes the save fail. The finally block renames it back.
		File dir = new File(bank.getFullFilePathWithExtension()).getParentFile();
		File moved = new File(dir.getPath() + "-moved");
		assertTrue(dir.renameTo(moved));
		try {
			// The save runs off the test thread because its failure shows a modal. The
			// AssertionError is not an Exception, so it escapes the catch if save returns
			// normally.
			Future<?> f = async(() -> {
				try {
					frame.save();
					throw new AssertionError("no exception");
				} catch (Exception e) {
					assertEquals("The bank was not saved.", e.getMessage());
				}
			});
			// The error dialog must be answered before f can finish.
			assertTrue(answer("Save ETS Question Bank", JOptionPane.OK_OPTION, null).startsWith("Unable to save"));
			finish(f);
			// No JWindow may still be showing after the failure; this is how the wait window is
			// checked to be gone.
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				assertFalse("wait window still showing", w instanceof javax.swing.JWindow && w.isShowing());
			}
		} finally {
			moved.renameTo(dir);
		}
	}

	@Test
	public void saveAsMovesTheBankAndBackupCopiesIt() throws Exception {
		question("What is A?", basics);
		final File target = new File(tmp.getRoot(), "copy.ets");
		menu(MenuCommands.FILE_SAVE_AS);
		// The menu command shows the chooser, so the test waits for it and then picks the target
		// on the EDT.
		waitFor("chooser", 10000, () -> c.fileChooser.isShowing());
		onEdt(() -> {
			c.fileChooser.setSelectedFile(target);
			c.fileChooser.approveSelection();
		});
		// The title switching to the new path marks the move as done. The bank then reports that
		// path and has no pending changes.
		waitFor("saved as", 10000, () -> target.isFile() && frame.getTitle().equals(bank.getFullFilePathWithExtension()));
		assertEquals(target.getCanonicalPath(), bank.getFullFilePathWithExtension());
		assertFalse(bank.isChanged());

		// Backup (offered by the tree's menu): a stamped copy beside the bank.
		menu(BankFrame.FILE_BACKUP);
		// A backup is named after the bank file, then an underscore and a digit stamp shaped like
		// yyyy-mm-dd-hhmmss. Exactly one such file must appear.
		waitFor("backup", 10000, () -> tmp.getRoot().list((d, n) -> n.matches("copy\\.ets_\\d{4}-\\d\\d-\\d\\d-\\d{6}")).length == 1);
	}

	@Test
	public void closingTheOverwritePromptOfSaveAsKeepsTheFile() throws Exception {
		File other = new File(tmp.getRoot(), "other.ets");
		Files.write(other.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
		// An existing file and a folder are each tried as the pick. Each time the prompt is
		// closed, and the 4-byte file must stay as written.
		for (File pick : new File[] { other, tmp.getRoot() }) {
			Future<?> f = async(() -> c.saveAs());
			MainControllerTest.closeOverwritePrompt(c.fileChooser, pick, "other.ets");
			finish(f);
			assertEquals("file left as it was", 4, other.length());
		}
	}

	@Test
	public void keyedNewAndOpenWorkOnTheTreeSelection() throws Exception {
		bank.loggedinuser = bank.createNewAuthor("author", "pw"); // the editor stamps the logged-in user on save
		// New with nothing selected: a new question.
		menu(MenuCommands.FILE_NEW);
		ok("Question Details");
		ok("Inconsistent Data");
		ok("Inconsistent Data");
		waitFor("question added", 5000, () -> questions().size() == 1);

		// New on the sections, Open on a question.
		select(NodeType.SECTIONS, null);
		menu(MenuCommands.FILE_NEW);
		ok("Sections");
		final Question q = (Question) questions().values().iterator().next();
		// The wait checks the root's first child lists q before it is selected.
		waitFor("question in tree", 5000, () -> frame.treePanel.root.getChildAt(0).getChildCount() == 1);
		select(NodeType.QUESTION, q);
		// FILE_OPEN opens the editor on the selected question. After OK the test waits for that
		// dialog to go away.
		menu(MenuCommands.FILE_OPEN);
		shows("Question Details", QuestionEditorPanel.class);
		ok("Question Details");
		waitFor("editor closed", 5000, () -> showingDialog("Question Details") == null);
	}

	static String read(File f) throws Exception {
		// Reads a whole file as UTF-8, the same charset the tests write with.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void dumpToFileWritesEveryQuestionWithoutItsCodeWhenAsked() throws Exception {
		Question a = question("Run <pre>x++</pre> now", basics);
		a.setExplanation("Because.");
		question("What is B?", advanced);
		File out = new File(tmp.getRoot(), "dump.txt");
		// The dump prompts with a chooser and then a yes/no alert, and they are answered in that
		// order.
		Future<?> f = async(() -> c.dumpQuestionsToText());
		choose(out);
		yes("ETS Alert"); // exclude code
		finish(f);
		String nl = System.lineSeparator();
		String text = read(out);
		// Yes strips the pre block, which leaves two spaces in "Run  now". Numbering follows the
		// order the questions were added, so Q.U.1 comes first and Q.U.2 second.
		assertTrue(text, text.startsWith("1. Q.U.1  " + nl + "Section : Basics         Type: MCQ            Toughness: " + a.getToughness() + nl
				+ "Problem Statement : Run  now" + nl + nl + "A.        true      " + nl));
		assertTrue(text, text.contains("Explanation: : Because." + nl));
		assertTrue(text, text.contains("2. Q.U.2  " + nl + "Section : Advanced"));
	}

	@Test
	public void dumpExplanationsWritesOneHtmlFilePerSection() throws Exception {
		Question a = question("What is A?", basics);
		a.setExplanation("Because A.");
		question("What is B?", basics);
		File dir = tmp.newFolder("explanations");
		// The export asks for a folder and then asks two yes/no questions in turn.
		Future<?> f = async(() -> c.exportExplanations());
		choose(dir);
		yes("ETS Input"); // add qids
		yes("ETS Input"); // wrap in spans
		finish(f);
		String nl = System.lineSeparator();
		// The question with no explanation is left out. A section with no questions still gets a
		// file with an empty html body.
		assertEquals("<html><body><br><b>Q.U.1</b><br><br>" + nl + "<span id=\"Q.U.1\">Because A.</span><span id=\"close_Q.U.1\"/><br>" + nl + nl
				+ "</body></html>", read(new File(dir, "Explanations_Basics.html")));
		assertEquals("<html><body></body></html>", read(new File(dir, "Explanations_Advanced.html")));
	}

	@Test
	public void dumpToKf8AndMoodleXmlWriteTheirFiles() throws Exception {
		question("What is A?", basics);
		bank.addNewTestEnvironment(bank.createNewTestEnvironment("Standard Tests")); // the book's tests
		File dir = tmp.newFolder("kf8");
		// exportReport prompts in this order: a chooser, an alert that the sample test is skipped,
		// two No answers, an Input whose offered authors are accepted, and a final alert once
		// book.html is written.
		Future<?> f = async(() -> c.exportReport());
		choose(dir);
		assertTrue(ok("ETS Alert").endsWith("Sample Test will not be included.")); // no sampleqids.txt
		answer("ETS Alert", JOptionPane.NO_OPTION, null); // no padding
		answer("ETS Alert", JOptionPane.NO_OPTION, null); // no objective-wise sets
		acceptOffered("Input"); // the authors
		assertTrue(ok("ETS Alert").endsWith("book.html generated."));
		finish(f);
		// book.html and thetoc.html must both exist in the chosen folder.
		assertTrue(new File(dir, "book.html").isFile() && new File(dir, "thetoc.html").isFile());

		File xml = new File(tmp.getRoot(), "moodle.xml");
		f = async(() -> c.exportMoodleXml());
		choose(xml);
		// The Moodle export reports the question count in its alert.
		assertTrue(ok("ETS Alert").startsWith("1 question(s) written"));
		finish(f);
		assertTrue(read(xml).contains("What is A?"));
	}

	@Test
	public void exportQuestionsHandsTheQuestionsToTheExporter() throws Exception {
		question("What is A?", basics);
		Future<?> f = async(() -> c.exportQuestions());
		JDialog d = waitForDialog("Question Exporter");
		List<javax.swing.JTextField> fields = findAll(d.getContentPane(), javax.swing.JTextField.class);
		// The dialog's second text field is pre-filled with the exporter class name.
		assertEquals("teltemex.SampleExporter", fields.get(1).getText());
		ok("Question Exporter");
		finish(f);
		// The export lands beside the bank, at its full path plus -export.xml.
		String xml = read(new File(bank.getFullFilePathWithExtension() + "-export.xml"));
		assertTrue(xml, xml.contains("providerQuestionId=\"Q.U.1\"") && xml.contains("What is A?"));
	}

	@Test
	public void loadFromFileReadsTheDataWithALoaderClassFile() throws Exception {
		File data = tmp.newFile("paper.txt");
		// The data file holds one question, and its answer file is named as the data path plus
		// .ans.txt.
		Files.write(data.toPath(), "1. First? (a) w (b) r (c) w2 (d) w3\n".getBytes());
		Files.write(new File(data.getPath() + ".ans.txt").toPath(), "1. (b)\n".getBytes());
		// The class file is found from its class's code-source location plus its package path.
		File classFile = new File(new File(teltemex.LLBImporterUP2012.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"teltemex/LLBImporterUP2012.class");

		Future<?> f = async(() -> c.loadQuestions());
		JDialog d = waitForDialog("Question Loader");
		final List<javax.swing.JTextField> fields = findAll(d.getContentPane(), javax.swing.JTextField.class);
		final javax.swing.JCheckBox inClasspath = find(d.getContentPane(), javax.swing.JCheckBox.class);
		// In order, the text fields take the class file, the class name and the data file. The
		// checkbox is cleared before OK.
		onEdt(() -> {
			fields.get(0).setText(classFile.getPath());
			fields.get(1).setText("teltemex.LLBImporterUP2012");
			fields.get(2).setText(data.getPath());
			inClasspath.setSelected(false);
		});
		ok("Question Loader");
		finish(f);
		// After OK, a Question Loader dialog holding a QuestionLoadPanel shows the results, and
		// the data path is kept as a preference.
		waitFor("loaded questions", 10000, () -> {
			JDialog l = showingDialog("Question Loader");
			return l != null && find(l.getContentPane(), QuestionLoadPanel.class) != null;
		});
		assertEquals(data.getPath(), app.util.AppGlobals.getPreference(app.AppConstants.ANYFORMATQUESTIONS, ""));
	}

	@Test
	public void importBankTrialVersionAndErrorsOpenTheirPanels() throws Exception {
		question("What is A?", basics);
		// A second bank is created in the temporary folder to import from.
		app.model.QuestionBank other = new app.model.QuestionBank(new File(tmp.getRoot(), "other").getPath(), true, null, 1, 0);
		Future<?> f = async(() -> c.importQuestions());
		choose(new File(other.getFullFilePathWithExtension()));
		finish(f);
		waitFor("import panel", 10000, () -> {
			JDialog l = showingDialog("Question Loader");
			return l != null && find(l.getContentPane(), BankImportPanel.class) != null;
		});

		// The summary dialog offers no button the test answers, so it is closed by dispose.
		f = async(() -> c.showSummary());
		final JDialog trial = waitForDialog("Bank Details Template");
		assertTrue(trial instanceof BankTemplateDialog);
		onEdt(() -> trial.dispose());
		finish(f);

		// showErrors lists the bank's errors in a QuestionReviewPanel.
		f = async(() -> c.showErrors());
		shows("Errors in Question Bank", QuestionReviewPanel.class);
		ok("Errors in Question Bank");
		finish(f);
	}
}

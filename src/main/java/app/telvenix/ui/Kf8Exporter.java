/*
 * Exports a question bank as an e-book. The user picks an output directory, and generate() builds
 * every page body into pageContents, keyed by anchor id. It records the reading order and nesting
 * in tocEntries, then writes book.html, thetoc.html, style.css, bookopf.opf and bookncx.ncx there.
 * buildContents() must run before buildToc(), writeOpf() and writeNcx(), because those walk
 * tocEntries and read pageContents. Within buildContents(), addStandardTests() fills excludedQids
 * before addObjectiveWiseSets() filters each section by it. renderQuestion() formats one question
 * and, as a side effect, writes its images into the images directory; appendQuestions() links each
 * unanswered question page to its answered twin through matching anchors.
 */
package app.telvenix.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import app.AppConstants;
import app.util.AppGlobals;
import app.model.Author;
import app.model.AnswerPart;
import app.model.BankMetaData;
import app.model.Image;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;
import app.model.Section;
import app.model.TestCriteria;
import app.model.TestEnvironment;

public class Kf8Exporter {

	TreeSet sortedIds = new TreeSet();
	
	/**
	 * Maps an anchor id to the StringBuilder holding that page's HTML; appendContent() and the toc
	 * writer look pages up here, so each id placed in tocEntries is expected to have an entry
	 * here.
	 */
	HashMap pageContents = new HashMap();
	/**
	 * Top-level reading order: insertion order is the chapter order in book.html, thetoc.html and
	 * the NCX nav map. Values are either an anchor id String (a leaf chapter) or a LinkedHashMap
	 * of the chapter's sub-entries.
	 */
	LinkedHashMap tocEntries = new LinkedHashMap();
	private QuestionBank bank;
	BankMetaData bankMeta;
	HashMap questions;
	/**
	 * Prefix that stripQidPrefix() removes from displayed qids and from anchor ids.
	 */
	String qidPrefix = "";
	String outputDir;
	String imagesDir;
	String bookFileName;
	/**
	 * Built by the constructor from the server URL; stays null when no server URL is set, and
	 * renderQuestion() then prints the qid without a link.
	 */
	String discussUrlPrefix = null;
	String serverUrl = null;
	
	/**
	 * Filled by addStandardTests() with the qids of tests whose name contains "last", then read by
	 * addSection(); the objective-wise sets only skip them because buildContents() calls
	 * addStandardTests() first.
	 */
	private Set excludedQids = new HashSet();
	
	/**
	 * Reserved key inside nested toc maps naming the chapter's own page rather than a sub-entry;
	 * every walker over these maps handles it first and skips it when listing children.
	 */
	private static String dataIdKey = "dataid"; 
	/**
	 * One padding page body; it links back to the sample chapter and on to the standard tests
	 * chapter by their anchor ids, and promptPadding() repeats it to make more pages.
	 */
	String paddingHtml = "<h4>Padding - Please skip to the <a href=\"#" + AnchorId.SAMPLEQUESTIONS + "\">Previous chapter (Sample Questions)</a> or the " +
			"<a href=\"#" + AnchorId.STANDARDTESTS + "\">Next Chapter (Standard Tests)</a></h4><br/>" +
			
			"<div class=\"darkbg\">Due to the way Amazon's sampling works, " +
						"<p>we had to create additional pages at the beginning of the book to prevent the sample from practically giving away half the book. " +
			
			"To skip these padding pages, please go to the next or the previous chapter.<br/><br/>" +
			
			"We sincerely apologise for the inconvenience.</div><p/>" +
			"<p>abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/>" + 
			"abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/>" +
			"abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/>" +
			"abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/>" +
			"abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/>" +
			"abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/>" +
			"abcde abcde abcde abcde abcde abcde abcde abcde abcde<br/></p>";
			
	/**
	 * Count of question pages added so far, raised by appendQuestions() by one per question;
	 * promptPadding() uses it to suggest a padding size.
	 */
	int totalPages = 0;
	AppSettings settings = AppSettings.getInstance();
	/**
	 * Memo for readMetaTag(), keyed by file name plus tag name, so a file's title is read once
	 * even though the toc and the NCX both ask for it.
	 */
	HashMap titleCache = new HashMap();
	/**
	 * Set in generate() from whether frontmatter.html exists in the output directory; when false a
	 * placeholder page is put into book.html instead of referencing the file.
	 */
	boolean hasFrontMatter;
	/**
	 * Set in generate() from whether gettingstarted.html exists; when false buildContents() adds a
	 * placeholder chapter, and the OPF, toc and NCX point into book.html instead.
	 */
	boolean hasGettingStarted;

	/**
	 * Static, so the guard spans all instances: generate() returns early while another export is
	 * running and clears the flag in finally.
	 */
	private static volatile boolean processing = false;
	/**
	 * Group 2 is the inner markup; formatText() tries this body pattern first and falls back to
	 * the html pattern, so a full document keeps only its body content. DOTALL lets the match span
	 * lines.
	 */
	Pattern bodyPattern = Pattern.compile("(<body>)(.*)(</body>)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	Pattern htmlPattern = Pattern.compile("(<html>)(.*)(</html>)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Two-digit question numbers: 7 prints as 07, while 123 stays 123.
	 */
	NumberFormat pageNumberFormat = new DecimalFormat("00");
	
	/**
	 * Reads the bank's metadata, question map and server URL once; the bank's metadata item is
	 * dereferenced here, so it has to be loaded before construction.
	 */
	public Kf8Exporter(QuestionBank b) {
		this.bank = b;
		this.bankMeta = (BankMetaData)this.bank.getBankMetaData().getItem();
		this.qidPrefix = this.bankMeta.getQidPrefix();
		this.questions = (HashMap)this.bank.getQuestions().getItem();
		this.serverUrl = bankMeta.getServerurl();
		String bankid = this.bankMeta.getBankid();
		// The prefix is placed inside href attributes, so its ampersands are already escaped as
		// &amp;. A server URL that already has a query string gets the parameters joined with &
		// instead of ?. A missing bank id becomes "unknown".
		if(serverUrl != null && serverUrl.trim().length() > 0) {
			// For example, a server URL S that already contains "?a=1" and bank id B give
			// S&amp;cmd=discuss&amp;etsbankid=B&amp;qid=, to which renderQuestion() appends the
			// full qid.
			if(serverUrl.indexOf('?') != -1) {
				discussUrlPrefix = serverUrl + 
						"&amp;cmd=discuss&amp;etsbankid=" + 
						(bankid == null || bankid.length() == 0 ? "unknown" : bankid) + 
						"&amp;qid=";
			} else {
				discussUrlPrefix = serverUrl + 
						"?cmd=discuss&amp;etsbankid=" + 
						(bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&amp;qid=";
			}
		}
		
	}	
	
	/**
	 * Drops the prefix plus the '.' separator after it: prefix "ab" turns "ab.12" into "12". Qids
	 * that do not start with the prefix and a '.' are returned unchanged.
	 */
	private String stripQidPrefix(String qid) {
		// With an empty qidPrefix the test becomes startsWith("."), so only a leading '.' is
		// removed.
		if(qid.startsWith(qidPrefix + ".")) {
			return qid.substring(qidPrefix.length()+1);
		} else {
			return qid;
		}
	}//end stripQidPrefix()
	
	/**
	 * Removes a numeric label before the first '-': "3 - Arrays" becomes "Arrays", while
	 * "Java-Basics" is unchanged because "Java" does not parse as an integer and num stays -1.
	 */
	private static String stripSectionNumber(String sname) {
		int p = sname.indexOf('-');
		if(p > -1) {
			String s = sname.substring(0, p);
			int num = -1;
			try {
				num = Integer.parseInt(s.trim());
			}catch(Exception e) {
				//do nothing
			}
			if(num > -1) {
				 sname = sname.substring(p+1).trim();
			}			
		}
		return sname;
	}//end stripSectionNumber()
	
	/**
	 * Adds one section's three pages to the objective-wise chapter: an objectives page keyed under
	 * dataIdKey, an unanswered question list and an answered list. Each page is registered in
	 * pageContents and linked from a nested map, which is stored in sectionWiseQs under the
	 * section name without its number.
	 */
	private void addSection(Section s, LinkedHashMap sectionWiseQs) {
		LinkedHashMap secsqids = new LinkedHashMap();
		StringBuilder osb = new StringBuilder();
		String sname = stripSectionNumber(s.getName());
		osb.append("<h3>");
		osb.append(AppGlobals.escapeHtml(sname));
		osb.append("</h3>");
		osb.append("<br/><p>Exam Objectives - </p><br/><p>");
		osb.append(formatText(s.getExamobjectives(),true));
		osb.append("</p>");
		
		// Anchor ids combine the enum name with the section id, so section 5 gives
		// QUESTIONSINSECTION_5 for the objectives page, with _noans and _wa suffixes for the two
		// lists.
		String sectionObjId = "" + AnchorId.QUESTIONSINSECTION + "_" + s.getId(); 
		pageContents.put(sectionObjId, osb);
		secsqids.put(dataIdKey, sectionObjId);
		
		// The stripped section name doubles as the toc label of the unanswered list; the answered
		// list reuses it with " (Answered)" appended.
		String qListId = sname;
		String qListAnchor = "" + AnchorId.QUESTIONSINSECTION + "_" + s.getId() + "_noans";
		
		StringBuilder sb = new StringBuilder();
		pageContents.put(qListAnchor, sb);
		
		ArrayList l = new ArrayList();
		l.add(s);
		// Questions reserved by last-day tests are dropped before rendering; removal goes through
		// the iterator so the set can be edited while it is walked.
		Set qs = bank.getQuestionsForSections(l);
		for(Iterator i = qs.iterator();i.hasNext();) {
			Question q = (Question)i.next();
			if(excludedQids.contains(q.getQid())) {
				i.remove();
			}			
		}
		
		// Both lists pass questionPage "objwiseqs", testId = section id and testName "noans". A
		// question's two anchors therefore differ only in the trailing withans/noans, e.g.
		// objwiseqs_5_noans_q_12_noans and objwiseqs_5_noans_q_12_withans, which is what the cross
		// links rely on.
		appendQuestions(sb, "objwiseqs", "" + s.getId(), "noans", qs, false, true);
		secsqids.put(qListId, qListAnchor);
		
		sb = new StringBuilder();
		qListId = qListId + " (Answered)";
		qListAnchor = "" + AnchorId.QUESTIONSINSECTION + "_" + s.getId() + "_wa";
		
		sb.append("<h3>");
		sb.append(AppGlobals.escapeHtml(qListId));
		sb.append("</h3>");
		sb.append("<mbp:pagebreak />\r\n");
		pageContents.put(qListAnchor, sb);

		appendQuestions(sb, "objwiseqs", "" + s.getId(), "noans", qs, true, true);
		secsqids.put(qListId, qListAnchor);
		
		sectionWiseQs.put(stripSectionNumber(s.getName()), secsqids);
	}//end addSection()
	
	/**
	 * Builds the objective-wise chapter: a heading page plus one nested map per section. Sections
	 * are sorted by full name as strings, so "10 - x" sorts before "2 - x".
	 */
	private void addObjectiveWiseSets() {
		LinkedHashMap tocEntry = new LinkedHashMap();
		HashMap o = (HashMap)this.bank.getSections().getItem();
		Collection c = o.values();
		ArrayList l = new ArrayList();
		l.addAll(c);
		Collections.sort(l, new Comparator() {
			public int compareSections(Section s1, Section s2) {
				return s1.getName().compareTo(s2.getName());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareSections((Section)o1, (Section)o2);
			}
		});
		StringBuilder htmlBuf = new StringBuilder();
		htmlBuf.append("<h1>").append("Objective wise Questions").append("</h1>");
		// The chapter map's dataIdKey points at this heading page, so appendContent() writes the
		// heading before the section pages.
		pageContents.put(""+AnchorId.OBJECTIVEWISEQUESTIONS, htmlBuf); //lookup with "ID"
		tocEntry.put(dataIdKey, "" + AnchorId.OBJECTIVEWISEQUESTIONS);
		tocEntries.put("Objective-wise Questions", tocEntry);

		// Each section's map is nested inside this chapter map, giving the third toc level for
		// which writeNavMap() reports depth 3.
		for(Iterator i = l.iterator(); i.hasNext();) {
			Section s = (Section)i.next();
			addSection(s, tocEntry);
		}				
	}//end addObjectiveWiseSets()
	
	//we add the sample questions section/questionlists.
	private void addSampleQuestions() {
		ArrayList sqids = new ArrayList();
		// Sample qids come from sampleqids.txt in the output directory. Tokens may be separated by
		// commas, spaces or '|', and empty tokens are ignored, so "a.1, a.2|a.3" yields three ids.
		String fileName = outputDir + File.separatorChar + "sampleqids.txt";
		
		try {
			String line = null;
			BufferedReader bfr = new BufferedReader(new FileReader(fileName));
			while((line = bfr.readLine()) != null) {				
				String[] qids = line.split("[, |]");
				for (String qid : qids) {
					if(qid.trim().length() > 0) {
						sqids.add(qid.trim());
					}					
				}
			}//while loop
			bfr.close();
			System.out.println("Got sample Qids : " + sqids);
		}catch(Exception x) {
			System.out.println("Exception in opening " + fileName + ". Sample Test will not be included.");
			x.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance, 
					"Exception in opening " + fileName +":" + x.getMessage() + 
					". Sample Test will not be included.", 
					"ETS Alert", 
					JOptionPane.ERROR_MESSAGE);
			return;
		}		
		TestCriteria sct = new TestCriteria();
		sct.setType(2);
		sct.setQuestionIds((String[])sqids.toArray(new String[] {}));
		// The criteria carries only the explicit id list; the matching questions come back as an
		// ArrayList.
		ArrayList l1 = (ArrayList)this.bank.getQuestions(sct).getItem();
		
		LinkedHashMap tocEntry = new LinkedHashMap();
		StringBuilder htmlBuf = new StringBuilder();
		htmlBuf.append("<h1>").append("Sample").append("</h1>" + "<p>This section contains only a few questions for sampling the book.</p>");
		pageContents.put(""+AnchorId.SAMPLEQUESTIONS, htmlBuf); //lookup with "ID"
		tocEntry.put(dataIdKey, "" + AnchorId.SAMPLEQUESTIONS);
		tocEntries.put("Sample", tocEntry);
		
		boolean autogenBookmarks = true;
		//create the sample question lists
		String qListId = "" + AnchorId.SAMPLEQUESTIONS + "_" + "noans";
		StringBuilder sb = new StringBuilder();
		pageContents.put(qListId, sb);
		appendQuestions(sb, "", "sample","qs", l1, false, autogenBookmarks);
		
		// The answered list gets its own heading and a page break before its first question, while
		// the unanswered list starts directly.
		htmlBuf =  new StringBuilder();
		String qlistTitle = "Sample Questions";
		tocEntry.put(qlistTitle, qListId);
		
		qListId = "" + AnchorId.SAMPLEQUESTIONS + "_" + "wa";
		htmlBuf.append("<h3>").append(AppGlobals.escapeHtml(qlistTitle + " (Answered)")).append("</h3>");
		htmlBuf.append("<mbp:pagebreak />\r\n");
		pageContents.put(qListId, htmlBuf);
		appendQuestions(htmlBuf, "", "sample", "qs", l1, true, autogenBookmarks);
		tocEntry.put(qlistTitle + " (Answered)", qListId);	
			
	}//end addSampleQuestions()
	
	
	/**
	 * Registers a single padding page as a leaf chapter placed after Sample. promptPadding() later
	 * appends the extra pages to this same buffer, once all question pages have been counted.
	 */
	private void addPaddingSection() {
		StringBuilder qb = new StringBuilder();
		qb.append(paddingHtml);
		pageContents.put(""+AnchorId.PADDING, qb); //lookup with "ID"
		tocEntries.put("PADDING", ""+AnchorId.PADDING);
	}
	
	
	/**
	 * Asks how many padding pages to add, suggesting one per ten question pages plus one: with
	 * totalPages 45 the default is (45+10)/10 = 5.
	 */
	private void promptPadding() {
		StringBuilder qb = (StringBuilder)pageContents.get(""+AnchorId.PADDING);
		int numPages = (totalPages + 10)/10;
		
		int dChoice = JOptionPane.showConfirmDialog(MainWindow.instance, 
				"Do you want to use Sample as padding? (Total Pages are " + totalPages + "):",
				"ETS Alert", 
				JOptionPane.YES_NO_OPTION);
		
		if(JOptionPane.YES_OPTION == dChoice) {
			String instances = JOptionPane.showInputDialog(MainWindow.instance, "Please enter number of time you want to repeat it:", "" + numPages);
			try {
				Integer.parseInt(instances.trim());
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			String sNumPages = JOptionPane.showInputDialog(MainWindow.instance, "Please enter number of padding pages (Total Pages are " + totalPages + "):", "" + numPages);
			try {
				// A cancelled or unparsable entry keeps the suggested count, since the exception
				// is thrown before numPages is reassigned.
				numPages = Integer.parseInt(sNumPages.trim() );
			}catch(Exception e) {
				e.printStackTrace();
			}			
			// Each extra padding page starts with a page break and carries a numbered anchor
			// padding_0, padding_1, and so on.
			for(int p = 0; p < numPages; p++) {
				qb.append("<mbp:pagebreak />");
				qb.append(paddingHtml);
				qb.append("<a name=\"padding_" + p + "\"> PADDING " + p + "</a>");				
			}
			System.out.println("Created buffer of " + numPages + " pages. Total Pages = " + totalPages);
		}
		
	}//end promptPadding()
	
	/**
	 * Finds the test environments whose name contains "standard" in any case, renders every
	 * enabled test of the last such one as an unanswered and an answered page, and adds them as
	 * one chapter labelled with that environment's name. Every matching environment appends its
	 * heading and description to the same chapter page.
	 */
	private void addStandardTests() {
		LinkedHashMap tocEntry = new LinkedHashMap();
		ArrayList tes = (ArrayList)this.bank.getTestEnvironments().getItem();
		StringBuilder htmlBuf = new StringBuilder();
		String altname = null;
		boolean baseQuestions = true;
		for(Iterator i = tes.iterator(); i.hasNext();) {
			TestEnvironment te = (TestEnvironment)i.next();
			if(te.getName().toLowerCase().indexOf("standard") > -1) {
				altname = te.getName();
				htmlBuf.append("<h3>").append(te.getName()).append("</h3>");
				htmlBuf.append("<br/><br/><p>").append(formatText(te.getDescription(),true)).append("</p>");
				pageContents.put(""+AnchorId.STANDARDTESTS, htmlBuf); //lookup with "ID"
				tocEntry.put(dataIdKey, ""+AnchorId.STANDARDTESTS);
			}
		}
		
		if(altname == null) return; //no standard test environment, so no standard tests
		Map testcriteria = (Map)this.bank.getTestCriterias().getItem();
		// Test criteria are grouped by environment name, so the list is looked up with the matched
		// name.
		ArrayList tests = (ArrayList)testcriteria.get(altname);
		for(Iterator i = tests.iterator(); i.hasNext();) {
			TestCriteria t = (TestCriteria)i.next();
			if(t.isDisabled()) {
				continue;
			}
			String testname = t.getName();
			boolean lastDayTest = false;
			// A test whose name contains "last" in any case counts as a last-day test.
			if(testname.toLowerCase().indexOf("last") > -1) {
				lastDayTest = true;
			}
			
			String testTitle = testname;
			// Spaces and parentheses become underscores to form the anchor: test "Test (1)" gives
			// STANDARDTEST_Test__1_.
			String testQuestionsId = (AnchorId.STANDARDTEST + "_" + testname).replace(' ', '_').replace('(', '_').replace(')', '_');
			StringBuilder testQuestionsSb = new StringBuilder();
			testQuestionsSb.append("<h3>").append(testTitle).append("</h3>");
			// Test comments are inserted as they are, so they may carry markup.
			if(t.getComments() != null && t.getComments().trim().length() > 0) {
				testQuestionsSb.append(t.getComments() + "\r\n");
			}
			testQuestionsSb.append("<mbp:pagebreak />\r\n");
			pageContents.put(testQuestionsId, testQuestionsSb);
			ArrayList testQuestions = (ArrayList)this.bank.getQuestions(t).getItem();
			if(lastDayTest) {
				//questions of the last day tests are left out of the objective-wise sets
				for(Iterator q = testQuestions.iterator(); q.hasNext();) {
					Question question = (Question)q.next();
					// This has to happen before addObjectiveWiseSets() reads the set, which
					// buildContents() ensures by calling this method first.
					excludedQids.add(question.getQid());
				}
				System.out.println("Last Day Tests Qids : " + excludedQids.size());
			}
			// Both renderings share testId altname and testName testname, so a question's two
			// anchors differ only in the withans/noans suffix; baseQuestions true makes the option
			// label state how many options to pick.
			appendQuestions(testQuestionsSb, "", altname, testname, testQuestions, false, baseQuestions);
			tocEntry.put(testTitle, testQuestionsId);
			
			StringBuilder testQuestionsAnswersSb = new StringBuilder();
			String answeredTitle = testname + " (Answered)";
			String answeredId = (AnchorId.STANDARDTEST + "_" + testname + "_wa").replace(' ', '_').replace('(', '_').replace(')', '_');
			testQuestionsAnswersSb.append("<h3>").append(answeredTitle).append("</h3>");
			if(t.getComments() != null && t.getComments().trim().length() > 0) {
				testQuestionsAnswersSb.append(t.getComments() + "\r\n");
			}
			testQuestionsAnswersSb.append("<mbp:pagebreak />\r\n");
			pageContents.put(answeredId, testQuestionsAnswersSb);
			appendQuestions(testQuestionsAnswersSb, "", altname, testname, testQuestions, true, baseQuestions);
			tocEntry.put(answeredTitle, answeredId);
		}
		// The chapter is added to tocEntries only after all its tests, and after Sample and
		// Padding in the reading order.
		tocEntries.put(altname, tocEntry);
	}//end addStandardTests()
	
	
	/**
	 * Renders each question in qq into questionSb, numbered from 1, and ends each with a centered
	 * link to the same question in the opposite list plus a page break. questionPage, testId and
	 * testName feed questionAnchor(), so callers must pass the same three values for a list's
	 * unanswered and answered copies for the cross links to resolve.
	 */
	private void appendQuestions(StringBuilder questionSb, String questionPage, String testId, String testName, Collection qq, boolean addAnswers, boolean autogenBookmarks) {
		int qnum = 0;
		for(Iterator i = qq.iterator(); i.hasNext();) {
			Question q = (Question)i.next();
			String qid = q.getQid();
			// The question's own anchor carries this list's answer flag; the link target below
			// flips it to point at the twin.
			String withAnswerBookmarkName = questionAnchor(questionPage, testId, testName, qid, addAnswers);
			StringBuilder qb = renderQuestion(qnum + 1, withAnswerBookmarkName, q, addAnswers, autogenBookmarks);
			String withOrWithoutAnswerBookmarkName = questionAnchor(questionPage, testId, testName, qid, !addAnswers);
			qb.append("<br/><center><a href=\"#" + withOrWithoutAnswerBookmarkName + "\">");
			if(addAnswers) {
				qb.append("Back to Question without Answer</a></center><br/><mbp:pagebreak />\r\n");
			} else {
				qb.append("Check Answer</a></center><br/><mbp:pagebreak />\r\n");
			}
			
			questionSb.append(qb);
			qnum++;
		}
		// Each rendered question counts as one page toward the padding suggestion.
		totalPages += qnum;		
	}//end appendQuestions()
	
	/**
	 * Fills pageContents and tocEntries in reading order: Getting Started placeholder, Sample,
	 * optional Padding, standard tests, optional objective-wise sets. The order matters both for
	 * the book layout and because the standard tests fill excludedQids before the objective-wise
	 * sets use them.
	 */
	private void buildContents() {
		// The placeholder is used only when gettingstarted.html is absent; otherwise that file is
		// referenced separately by the OPF, toc and NCX.
		if(!this.hasGettingStarted) {			
			StringBuilder gsb = gettingStartedContent();
			pageContents.put(""+AnchorId.GETTINGSTARTED, gsb); //lookup with "ID"
			tocEntries.put("Getting Started", ""+AnchorId.GETTINGSTARTED);	
		}

		addSampleQuestions();
		int dChoice = JOptionPane.showConfirmDialog(MainWindow.instance, "Do you want to create padding?\r\n" +
				"(Padding adds empty pages at the beginning to reduce \r\n" +
				"the amount of content given out in the book sample.)", "ETS Alert",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);


		// 0 is the YES option of the confirm dialog; NO or closing the dialog skips padding here
		// and in the later prompt.
		if(0 == dChoice) {
			addPaddingSection();
		}
		addStandardTests();
		

		int objChoice = JOptionPane.showConfirmDialog(MainWindow.instance, "Do you want to create Objective wise sets?", "ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if(0 == objChoice) {
			addObjectiveWiseSets();
		}

		//the padding size is asked for once all question pages are counted
		if(0 == dChoice) {
			promptPadding();
		}		
	}

	/**
	 * Writes an empty rule for each CssClass constant, e.g. ".PS { }", so the class names are
	 * ready for editing. An existing style.css is left alone, which keeps such edits across
	 * exports.
	 */
	private void writeStylesheet(String dir) throws Exception {
		String ssheetName = dir + File.separatorChar+ "style.css";
		if(new File(ssheetName).exists()) {
			return;
		}
		FileWriter ssheetWr = new FileWriter(ssheetName);
		CssClass[] carr = CssClass.values();
		for (CssClass cssClass : carr) {
			ssheetWr.write("." + cssClass + " { \r\n }\r\n\r\n");
		}		
		ssheetWr.flush();
		ssheetWr.close();
	}
	
	/**
	 * Lets the user pick one directory, starting from the last one stored in preferences, and
	 * saves the chosen directory's canonical path back; returns null on cancel.
	 */
	private File chooseFile() throws IOException   {
	 
     Preferences prefs = settings.prefs;
     String startDir = prefs.get(AppConstants.ANYFORMATQUESTIONS + "." + "lastdir", "");
     JFileChooser jfc = new JFileChooser();
     jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
     jfc.setMultiSelectionEnabled(false);
     if(!startDir.equals("")) 
     	jfc.setSelectedFile(new File(startDir));

     jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
     
     
     int rv = jfc.showOpenDialog(MainWindow.instance);
     if(rv == JFileChooser.APPROVE_OPTION) {
      	 File sf = jfc.getSelectedFile();
      	 startDir = sf.getCanonicalPath();
      	 prefs.put(AppConstants.ANYFORMATQUESTIONS + "." + "lastdir", startDir);
      	 return sf;
     } else {
     	return null;
     }	 
  }//end chooseFile()
	
	private File chooseNewBookFile() throws IOException   {
	 
     Preferences prefs = settings.prefs;
     String startDir = prefs.get(AppConstants.ANYFORMATQUESTIONS + "." + "lastdir", "");
     JFileChooser jfc = new JFileChooser();
     jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
     jfc.setMultiSelectionEnabled(false);
     if(!startDir.equals("")) 
     	jfc.setSelectedFile(new File(startDir));

     jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
     
     
     int rv = jfc.showOpenDialog(MainWindow.instance);
     if(rv == JFileChooser.APPROVE_OPTION) {
      	 File sf = jfc.getSelectedFile();
      	 String directory;
      	 if(sf.exists()) {
      	 	if(sf.isDirectory()) {
      	 		directory = sf.getCanonicalPath();
      	 		String fileName = JOptionPane.showInputDialog(MainWindow.instance, 
      	 			"Please enter the file name. \r\n" + 
      	 			"This file will be created in the " + directory + " directory.",
      	 			"Create New KF8 File",
      	 			JOptionPane.WARNING_MESSAGE);      	 		
      	 		
      	 		if(fileName == null || fileName.trim().length() == 0){	//(may be user chose to cancel
      	 			return null;
      	 		}      	 		
      	 		sf = new File(directory + File.separator + fileName);
      	 		if(sf.exists() && !sf.isDirectory()) { 
      	 			int ync = JOptionPane.showConfirmDialog(MainWindow.instance, 
      	 						sf.getCanonicalPath() + " already exists. Do you want to overwrite?",
      	 						"Create New KF8 File",
      	 						JOptionPane.YES_NO_OPTION);
	     	 		if(JOptionPane.NO_OPTION == ync) {
	     	 			return null;
	     	 		} else {
	     	 			sf.delete();
	     	 		}
      	 			
      	 		}
      	 	} else {
      	 		//existing-file 
      	 		int ync = JOptionPane.showConfirmDialog(MainWindow.instance, 
      	 							sf.getCanonicalPath() + " already exists. Do you want to overwrite?",
      	 							"Create New KF8 File",
      	 							JOptionPane.YES_NO_OPTION);
      	 		if(JOptionPane.NO_OPTION == ync) {		//no
      	 			return null;
      	 		} else {	//want to overwrite
							directory = sf.getParentFile().getCanonicalPath(); 
							sf.delete();
      	 		}
      	 	}      	 	
      	} else {
      		//does not exist, so only its parent directory is needed
					directory = sf.getParentFile().getCanonicalPath();
      	}

      	 
      	 prefs.put(AppConstants.ANYFORMATQUESTIONS + "." + "lastdir", directory);
      	 if(!sf.getParentFile().exists()) {
      	 	JOptionPane.showMessageDialog(MainWindow.instance, 
      	 								"Unable to create file because parent directory " + 
      	 								sf.getParent() + " does not exist.", 
      	 								"New ETS Question Bank",
      	 								JOptionPane.ERROR_MESSAGE);
      	 	return null;
      	 } else {
      	 	return sf;
      	 }
     } else {
     	return null;
     }	 
  }//end chooseNewBookFile()
	
	
	/**
	 * Writes the OPF 2.0 package file: metadata from the bank, a manifest of every HTML part found
	 * in the output directory, the spine giving reading order, and guide references. Numbered
	 * beginningN.html and endingN.html files are probed from 0 upward until one is missing, so
	 * beginning0 and beginning2 without beginning1 list only beginning0.
	 */
	private void writeOpf() throws Exception {
		HashMap authors = ((HashMap)this.bank.getAuthors().getItem());
		
		FileWriter opfWriter = new FileWriter(outputDir + File.separatorChar + "bookopf.opf", StandardCharsets.UTF_8);
		
		opfWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		opfWriter.write("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BankId\">\r\n");
		opfWriter.write("    <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\r\n");
		opfWriter.write("        <dc:title>" + this.bankMeta.getBankname() + "</dc:title> \r\n");
		opfWriter.write("        <dc:language>en-us</dc:language>\r\n");
		opfWriter.write("        <dc:identifier id=\"BankId\">" + this.bankMeta.getBankid() + "</dc:identifier>\r\n");
		opfWriter.write("        <meta name=\"cover\" content=\"book_cover\" />\r\n");
		opfWriter.write("        <meta name=\"bankversion\" content=\"" + this.bankMeta.getMajorversion() + "." + this.bankMeta.getMinorversion() + "\" />\r\n");

		StringBuilder ans = new StringBuilder();
		for(Iterator autrs = authors.values().iterator(); autrs.hasNext();) {
			Author author = (Author)autrs.next();
			ans.append(AppGlobals.escapeHtml(author.getName())).append(";");
		}
		// The bank's author names are offered as an editable default joined by ';', and each
		// ';'-separated piece becomes a dc:creator; a trailing ';' adds no empty creator because
		// String.split drops trailing empty strings.
		String authorsSemiSeparated = JOptionPane.showInputDialog(MainWindow.instance, 
							"Please enter Author Names separated by SemicolonL", 
							ans.toString());
		String[] names = authorsSemiSeparated.split(";");
		for(int n = 0; n < names.length; n++) {
			String name = names[n];
			opfWriter.write("        <dc:creator opf:file-as=\"" + AppGlobals.escapeHtml(name) + 
						"\" opf:role=\"aut\">" + AppGlobals.escapeHtml(name) + "</dc:creator> \r\n");
		}

		opfWriter.write("        <dc:publisher>Sample Press</dc:publisher>\r\n");
		opfWriter.write("        <dc:subject>" + this.bankMeta.getBankname() + "</dc:subject>\r\n");		
		// The publication date is the export day in yyyy-MM-dd form.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String sDate = dateFormat.format(new Date());
		opfWriter.write("        <dc:date>" + sDate + "</dc:date> \r\n");
		opfWriter.write("        <dc:description>" + this.bankMeta.getHomepageurl() + "</dc:description>\r\n");

		opfWriter.write("    </metadata>\r\n");
		opfWriter.write("    <manifest>\r\n");
		opfWriter.write("        <item id=\"book_cover\" media-type=\"image/jpeg\" href=\"bookcover.gif\"/>\r\n");
		if(this.fileExists("titlepage.html")) {
			opfWriter.write("        <item id=\"titlepage\" media-type=\"application/xhtml+xml\" href=\"" + "titlepage.html" + "\"></item>\r\n");
		}

		if(this.hasFrontMatter) {
			opfWriter.write("        <item id=\"frontmatter\" media-type=\"application/xhtml+xml\" href=\"" + "frontmatter.html" + "\"></item>\r\n");
		}

		if(this.hasGettingStarted) {
			opfWriter.write("        <item id=\"" + AnchorId.GETTINGSTARTED + "\" media-type=\"application/xhtml+xml\" href=\"" + "gettingstarted.html" + "\"></item>\r\n");
		}

		for(int n = 0; this.fileExists("beginning" + n + ".html"); ++n) {
			opfWriter.write("        <item id=\"beginning" + n + "\" media-type=\"application/xhtml+xml\" href=\"" + "beginning" + n + ".html" + "\"></item>\r\n");
		}

		for(int n = 0; this.fileExists("ending" + n + ".html"); ++n) {
			opfWriter.write("        <item id=\"ending" + n + "\" media-type=\"application/xhtml+xml\" href=\"" + "ending" + n + ".html" + "\"></item>\r\n");
		}

		opfWriter.write("        <item id=\"" + "thebook" + "\" media-type=\"application/xhtml+xml\" href=\"" + bookFileName + "\"></item>\r\n");
		opfWriter.write("        <item id=\"" + "thetoc" + "\" media-type=\"application/xhtml+xml\" href=\"" + "thetoc.html" + "\"></item>\r\n");
		opfWriter.write("        <item id=\"bookncx\" media-type= \"application/x-dtbncx+xml\" href=\"bookncx.ncx\"></item>\r\n");
		opfWriter.write("    </manifest>\r\n");
		// Spine order: title page, front matter, toc, getting started, beginnings, the book
		// itself, then endings.
		opfWriter.write("    <spine toc=\"bookncx\">\r\n");
		if(fileExists("titlepage.html")) {
			opfWriter.write("        <itemref idref=\"titlepage\"/>\r\n");
		}
		if(this.hasFrontMatter) {
			opfWriter.write("        <itemref idref=\"frontmatter\"/>\r\n");
		}

		opfWriter.write("        <itemref idref=\"thetoc\"/>\r\n");
		if(this.hasGettingStarted) {
			opfWriter.write("        <itemref idref=\"" + AnchorId.GETTINGSTARTED + "\"/>\r\n");
		}

		for(int n = 0; this.fileExists("beginning" + n + ".html"); ++n) {
			opfWriter.write("        <itemref idref=\"beginning" + n + "\"/>\r\n");
		}

		opfWriter.write("        <itemref idref=\"" + "thebook" + "\"/>\r\n");

		for(int n = 0; this.fileExists("ending" + n + ".html"); ++n) {
			opfWriter.write("        <itemref idref=\"ending" + n + "\"/>\r\n");
		}

		opfWriter.write("    </spine>\r\n");
		opfWriter.write("    <guide>\r\n");
		opfWriter.write("        <reference type=\"cover\" title=\"Cover\" href=\"bookcover.gif\"></reference>\r\n");
		if(fileExists("titlepage.html")) {
			opfWriter.write("        <reference type=\"title-page\" title=\"Title\" href=\"" + "titlepage.html" + "\"></reference>\r\n");
		}
		// Targets the TOC anchor written by buildToc().
		opfWriter.write("        <reference type=\"toc\" title=\"Table of Contents\" href=\"" +"thetoc.html" + "#" + "TOC" + "\"></reference>\r\n");
		if(this.hasGettingStarted) {
			opfWriter.write("        <reference type=\"text\" title=\"Start\" href=\"" + "gettingstarted.html" + "\"></reference>\r\n");
		} else {
			opfWriter.write("        <reference type=\"text\" title=\"Start\" href=\"" + this.bookFileName + "#" + AnchorId.GETTINGSTARTED + "\"></reference>\r\n");
		}

		opfWriter.write("    </guide>\r\n");
		opfWriter.write("\r\n");
		opfWriter.write("</package>\r\n");
		opfWriter.write("\r\n");
		opfWriter.flush();
		opfWriter.close();
	}
	
	/**
	 * Returns the text between <tag> and </tag> in a file of the output directory, taking the
	 * first match. Results, including the fallback message, are cached by file and tag. Because
	 * the fallback is cached before reading, a failed read keeps returning that message on later
	 * calls without retrying.
	 */
	private String readMetaTag(String filename, String metaTag) {
		FileInputStream is = null;
		String key = filename + "_" + metaTag;
		String val;
		if(this.titleCache.get(key) != null) {
			val = (String)this.titleCache.get(key);
			return val;
		} else {
			val = "Unable to find " + metaTag + " in file " + filename;
			titleCache.put(key, val);

			try {
				is = new FileInputStream(this.outputDir + File.separatorChar + filename);
				// available() serves as the file size, and the bytes are decoded with the platform
				// default charset.
				byte[] data = new byte[is.available()];
				is.read(data);
				String content = new String(data);
				// The pattern has no DOTALL, so the tag's text must lie on a single line to match.
				Pattern p = Pattern.compile("<" + metaTag + ">(.*)</" + metaTag + ">", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher m = p.matcher(content);
				if(m.find()) {
					val = m.group(1);
					this.titleCache.put(key, val);
				}
			} catch (Exception exchap) {
				 exchap.printStackTrace();
			} finally {
				try {
					if(is != null) {
						is.close();
					}
				} catch (Exception exdum) {
					exdum.printStackTrace();
				}
			}
			
			val = (String)this.titleCache.get(key);
			return val;
		}
	}//end readMetaTag()	
	 
	/**
	 * Appends the NCX navPoints for the toc, getting started, beginnings, every tocEntries chapter
	 * and the endings, numbering playOrder consecutively from 1. Returns the deepest nesting seen,
	 * 1 to 3, for the dtb:depth meta.
	 */
	private int writeNavMap(StringBuilder ncxb) {
		int navPointId = 1;
		int maxDepth = 1;

		ncxb.append("<navPoint id=\"toc_ncxid\" playOrder=\"" + navPointId + "\">\r\n");
		ncxb.append("<navLabel><text>");
		ncxb.append("Table of Contents");
		ncxb.append("</text></navLabel>\r\n");
		ncxb.append("<content src=\"" + "thetoc.html" + "#" + "TOC" + "\"");
		ncxb.append("/>\r\n");
		ncxb.append("</navPoint>\r\n\r\n");

		if(hasGettingStarted) {
			++navPointId;
			ncxb.append("<navPoint id=\"gettingstarted.html\" playOrder=\"" + navPointId + "\">\r\n");
			ncxb.append("<navLabel><text>");
			ncxb.append(readMetaTag("gettingstarted.html", "title"));
			ncxb.append("</text></navLabel>\r\n");
			ncxb.append("<content src=\"" + "gettingstarted.html" + "\"");
			ncxb.append("/>\r\n");
			ncxb.append("</navPoint>\r\n\r\n");
		}

		for(int b = 0; fileExists("beginning" + b + ".html"); ++b) {
			++navPointId;
			ncxb.append("<navPoint id=\"beginning" + b + "\" playOrder=\"" + navPointId + "\">\r\n");
			ncxb.append("<navLabel><text>");
			ncxb.append(readMetaTag("beginning" + b + ".html", "title"));
			ncxb.append("</text></navLabel>\r\n");
			ncxb.append("<content src=\"" + "beginning" + b + ".html" + "\"");
			ncxb.append("/>\r\n");
			ncxb.append("</navPoint>\r\n\r\n");
		}

		for(Iterator entries = tocEntries.keySet().iterator(); entries.hasNext();) {
			String label = (String)entries.next();
			// For example, with no getting started or beginnings, the Sample chapter gets
			// playOrder 2, Sample Questions 3 and its answered list 4.
			++navPointId;
			Object theId = tocEntries.get(label);
			// A leaf chapter becomes one navPoint pointing into book.html at its anchor.
			if(theId instanceof String) {
				String file = (String)theId;
				ncxb.append("<navPoint id=\"" + file + "\" playOrder=\"" + navPointId + "\">\r\n");
				ncxb.append("<navLabel><text>");
				ncxb.append(AppGlobals.escapeHtml(label));
				ncxb.append("</text></navLabel>\r\n");
				ncxb.append("<content src=\"" + bookFileName + "#" + file + "\"");
				ncxb.append("/>\r\n");
				ncxb.append("</navPoint>");
				continue;
			}
			if(theId instanceof LinkedHashMap) {
				LinkedHashMap section = (LinkedHashMap)theId;
				String dataId = (String)section.get(dataIdKey);
				// A chapter map without its own page gets an id made from its label with spaces
				// and parentheses turned into '_', and an empty src.
				if(dataId == null) {
					ncxb.append("<navPoint id=\"" + label.replace(' ', '_').replace('(', '_').replace(')', '_') + "\" playOrder=\"" + navPointId + "\">\r\n");
					ncxb.append("<navLabel><text>");
					ncxb.append(AppGlobals.escapeHtml(label));
					ncxb.append("</text></navLabel>\r\n");
					ncxb.append("<content src=\"" + "" + "\"");
				} else {
					ncxb.append("<navPoint id=\"" + dataId + "\" playOrder=\"" + navPointId + "\">\r\n");
					ncxb.append("<navLabel><text>");
					ncxb.append(AppGlobals.escapeHtml(label));
					ncxb.append("</text></navLabel>\r\n");
					ncxb.append("<content src=\"" + this.bookFileName + "#" + dataId + "\"");
					ncxb.append("/>\r\n");
				}

				for(Iterator i = section.keySet().iterator(); i.hasNext();) {
					String qname = (String)i.next();
					// Depth becomes 2 as soon as a chapter map has any key, even only dataIdKey,
					// since this check runs before that key is skipped.
					if(maxDepth < 2) {
						maxDepth = 2;
					}

					if(qname.equals(dataIdKey)) {
						continue;
					}
					Object objId = section.get(qname);
					// playOrder advances only for real children, so the dataIdKey entry takes no
					// number.
					++navPointId;
					if(objId instanceof String) {
						String id = (String)objId;
						ncxb.append("   <navPoint id=\"" + id + "\" playOrder=\"" + navPointId + "\">\r\n");
						ncxb.append("   <navLabel><text>");
						ncxb.append(AppGlobals.escapeHtml(qname));
						ncxb.append("</text></navLabel>\r\n");
						ncxb.append("   <content src=\"" + this.bookFileName + "#" + id + "\"");
						ncxb.append("/>\r\n");
						ncxb.append("    </navPoint>");
						continue;
					}
					// Third level: a section map under the objective-wise chapter, whose children
					// are its unanswered and answered lists.
					if(objId instanceof LinkedHashMap) {
						LinkedHashMap qsection = (LinkedHashMap)objId;
						String id = (String)qsection.get(dataIdKey);
						if(id == null) {
							ncxb.append("      <navPoint id=\"" + qname.replace(' ', '_').replace('(', '_').replace(')', '_') + "\" playOrder=\"" + navPointId + "\">\r\n");
							ncxb.append("      <navLabel><text>");
							ncxb.append(AppGlobals.escapeHtml(qname));
							ncxb.append("</text></navLabel>\r\n");
							ncxb.append("      <content src=\"" + "" + "\"");
						} else {
							ncxb.append("      <navPoint id=\"" + id + "\" playOrder=\"" + navPointId + "\">\r\n");
							ncxb.append("      <navLabel><text>");
							ncxb.append(AppGlobals.escapeHtml(qname));
							ncxb.append("</text></navLabel>\r\n");
							ncxb.append("      <content src=\"" + this.bookFileName + "#" + id + "\"");
							ncxb.append("/>\r\n");
						}

						for(Iterator qi = qsection.keySet().iterator(); qi.hasNext();) {
							String qlabel = (String)qi.next();
							if(maxDepth < 3) {
								maxDepth = 3;
							}

							if(qlabel.equals(dataIdKey)) {
								continue;
							}
							Object theQuestionId = qsection.get(qlabel);
							++navPointId;
							ncxb.append("         <navPoint id=\"" + theQuestionId + "\" playOrder=\"" + navPointId + "\">\r\n");
							ncxb.append("         <navLabel><text>");
							ncxb.append(AppGlobals.escapeHtml(qlabel));
							ncxb.append("</text></navLabel>\r\n");
							ncxb.append("         <content src=\"" + this.bookFileName + "#" + theQuestionId + "\"");
							ncxb.append("/>\r\n");
							ncxb.append("         </navPoint>\r\n");
						}
						ncxb.append("      </navPoint>\r\n");
					}
				}
				ncxb.append("</navPoint>");
			}
		}

		for(int e = 0; this.fileExists("ending" + e + ".html"); ++e) {
			++navPointId;
			ncxb.append("<navPoint id=\"ending" + e + "\" playOrder=\"" + navPointId + "\">\r\n");
			ncxb.append("<navLabel><text>");
			ncxb.append(this.readMetaTag("ending" + e + ".html", "title"));
			ncxb.append("</text></navLabel>\r\n");
			ncxb.append("<content src=\"" + "ending" + e + ".html" + "\"");
			ncxb.append("/>\r\n");
			ncxb.append("</navPoint>\r\n\r\n");
		}

		return maxDepth;
	}//end writeNavMap()
	
	/**
	 * Builds the nav map first so its returned depth can go into the head before the body is
	 * written; page counts are written as 0.
	 */
	private void writeNcx() throws Exception {
		StringBuilder sb = new StringBuilder();
		int maxDepth = this.writeNavMap(sb);
		FileWriter wrNcx = new FileWriter(this.outputDir + File.separatorChar + "bookncx.ncx", StandardCharsets.UTF_8);
		wrNcx.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		wrNcx.write("<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">\r\n");
		wrNcx.write("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\" xml:lang=\"en-US\">\r\n");
		wrNcx.write("<head>\r\n");

		wrNcx.write("<meta name=\"dtb:uid\" content=\"" + this.bankMeta.getBankid() + "\"/>\r\n");
		wrNcx.write("<meta name=\"dtb:depth\" content=\"" + maxDepth + "\"/>\r\n");
		wrNcx.write("<meta name=\"dtb:totalPageCount\" content=\"0\"/>\r\n");
		wrNcx.write("<meta name=\"dtb:maxPageNumber\" content=\"0\"/>\r\n");
		wrNcx.write("</head>\r\n");
		wrNcx.write("<docTitle><text>" + this.bankMeta.getBankname() + "</text></docTitle>\r\n");
		wrNcx.write("<docAuthor><text>Sample Press</text></docAuthor>\r\n");
		wrNcx.write("<navMap>\r\n");
		wrNcx.write("\r\n");
		wrNcx.write(sb.toString());
		wrNcx.write("\r\n");
		wrNcx.write("\r\n");
		wrNcx.write("\r\n");
		wrNcx.write("</navMap>\r\n");
		wrNcx.write("</ncx>\r\n");
		wrNcx.write("\r\n");
		wrNcx.flush();
		wrNcx.close();
	}//end writeNcx
	
	/**
	 * Resolves names against outputDir, so results only hold after generate() has set outputDir.
	 */
	private boolean fileExists(String fname) {
		return (new File(this.outputDir + File.separatorChar + fname)).exists();
	}	
	
	/**
	 * Runs the whole export on the calling thread: choose the directory, check book.html and
	 * images/, build the contents, write book.html and thetoc.html, then the stylesheet, OPF and
	 * NCX. Exceptions are reported in a dialog, and processing is cleared in finally on every
	 * exit, including the early returns.
	 */
	public void generate() {

		if(processing) {
			JOptionPane.showConfirmDialog(MainWindow.instance, 
												"Processing previous request. Please try later.", 
												"ETS Alert", 
												JOptionPane.YES_NO_OPTION);
			return;
		}
		
		processing = true;
		String success = "";
		
		try {			
			//the chosen directory receives book.html and the images directory
			File kdirOrBook = chooseFile();
			if(kdirOrBook == null) {
				return;
			}
			bookFileName = "book.html";
			File bookFile = new File(kdirOrBook, bookFileName);
			// An existing book.html is overwritten only after confirmation; a directory of that
			// name stops the export.
			if(bookFile.exists() && !bookFile.isDirectory()) {
				int ync = JOptionPane.showConfirmDialog(MainWindow.instance, 
							bookFile.getCanonicalPath() + " already exists. Do you want to overwrite?",
							"Create New KF8 File",
							JOptionPane.YES_NO_OPTION);
				if(JOptionPane.NO_OPTION == ync) {		//no
					return;
				}				
			} else if(bookFile.exists() && bookFile.isDirectory()) {
				JOptionPane.showConfirmDialog(MainWindow.instance, 
								"Cannot create output file because " + bookFile.getCanonicalPath() + " already exists and is a directory.",
								"Create New KF8 File",
								JOptionPane.YES_NO_OPTION);
				return;
			}
				
			// outputDir is the chosen directory itself, since book.html is created directly inside
			// it.
			outputDir = bookFile.getParentFile().getCanonicalPath();
			File imgDir = new File(bookFile.getParentFile(), "images");
			// Question images are written into images/, so it has to exist before buildContents()
			// renders questions; a plain file of that name is replaced only on confirmation.
			if(!imgDir.exists())  {
				imgDir.mkdir();
			} else {
				if(!imgDir.isDirectory()) {
					int ync = JOptionPane.showConfirmDialog(MainWindow.instance, 
										imgDir.getCanonicalPath() + " is not a directory. Do you want to delete?",
										"Create New KF8 File",
										JOptionPane.YES_NO_OPTION);
					if(JOptionPane.NO_OPTION == ync) {
						return;
					} else {
						imgDir.delete();
						imgDir.mkdir();
					}
				}
			}
		 	imagesDir = imgDir.getCanonicalPath();
			// Opening this writer creates or truncates book.html before the contents are built;
			// ISO-8859-1 matches the charset declared by headSection().
			FileWriter bookWr = new FileWriter(bookFile, StandardCharsets.ISO_8859_1);
			// Both flags must be set before buildContents(), which reads hasGettingStarted, and
			// before buildToc(), writeOpf() and writeNcx().
			hasFrontMatter = this.fileExists("frontmatter.html");
			hasGettingStarted = this.fileExists("gettingstarted.html");
			
			buildContents();
			
			StringBuilder htmlBuf = new StringBuilder();
			htmlBuf.append(htmlOpenTag()).append("\r\n");
			htmlBuf.append(headSection()).append("\r\n");
			htmlBuf.append("<body>\r\n");					
			// When frontmatter.html is absent, a placeholder page goes at the top of book.html
			// before the chapters.
			if(!hasFrontMatter) {			
				String frontMatterKey = createFrontMatter();
				appendContent(htmlBuf, frontMatterKey);				
			}
			htmlBuf.append("\r\n");			
			// buildToc() walks tocEntries, so it has to follow buildContents(); the returned key
			// fetches the toc page back from pageContents.
			String t = buildToc();
			File tocFile = new File(this.outputDir + File.separatorChar + "thetoc.html");
			FileWriter tocWriter = new FileWriter(tocFile, StandardCharsets.ISO_8859_1);
			tocWriter.write(((StringBuilder)this.pageContents.get(t)).toString());
			tocWriter.flush();
			tocWriter.close();
			
			// tocEntries is passed as one nested map; it has no dataIdKey entry, so
			// appendContent() writes only its chapters, in insertion order.
			appendContent(htmlBuf, tocEntries);
			htmlBuf.append("</body>\r\n</html>");
			bookWr.write(htmlBuf.toString());
			bookWr.flush();
			bookWr.close();
			
			writeStylesheet(bookFile.getParent());
			// writeOpf() and writeNcx() depend on bookFileName and the two flags set above.
			writeOpf();
			writeNcx();	
			success = bookFile.getCanonicalPath();									
				
		}catch(Exception x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance, 
												"Error while generating KF8 data:" + x.getMessage(), 
												"ETS Alert", 
												JOptionPane.ERROR_MESSAGE);			
			// Returning here skips the success dialog; finally still clears processing.
			return;
		}finally {
			processing = false;
		}
		JOptionPane.showMessageDialog(MainWindow.instance, 
										success + " generated.", 
										"ETS Alert", 
										JOptionPane.INFORMATION_MESSAGE);
				
	}//end generate()
	
	//key is either a pageContents id or a nested toc map
	private void appendContent(StringBuilder buf, Object key) {
		if(key instanceof String) {
			// Each page is preceded by a named anchor equal to its key, which is what the toc, NCX
			// and guide links target.
			buf.append("<a name=\"").append((String)key).append("\"></a>");
			buf.append((CharSequence)pageContents.get(key));
			buf.append("<mbp:pagebreak />\r\n");
		} else {
			// A map writes its own page (the dataIdKey entry) first, then each String child as a
			// page and each map child recursively, so a section's objectives page comes before its
			// two question lists.
			LinkedHashMap toc = (LinkedHashMap)key;
			Object secobjkey = toc.get(dataIdKey);
			if(secobjkey != null) {
				buf.append("<a name=\"").append(secobjkey).append("\"></a>");
				buf.append((StringBuilder)pageContents.get(secobjkey));
				buf.append("<mbp:pagebreak />\r\n");
			}
			for(Iterator i = toc.keySet().iterator(); i.hasNext();) {
				String p = (String)i.next();
				if(dataIdKey.equals(p)) {
					continue;
				}
				Object o = toc.get(p);
				if(o instanceof String) {
					buf.append("<a name=\"").append((String)o).append("\"></a>");
					buf.append((CharSequence)pageContents.get(o));
					buf.append("<mbp:pagebreak />\r\n");
				} else {
					appendContent(buf, o);
				}
			}
		}
	}//end appendContent
	
	/**
	 * Adds a placeholder front matter page and returns its key, FRONTMATTER, for appendContent().
	 */
	String createFrontMatter() {
		StringBuilder fmb = new StringBuilder();
		fmb.append("Please create an HTML file frontmatter.html with appropriate conent.");
		pageContents.put(""+AnchorId.FRONTMATTER, fmb);
		return ""+AnchorId.FRONTMATTER;
	}//end createFrontMatter()
	
	/**
	 * Builds thetoc.html as nested ordered lists mirroring tocEntries up to three levels, with
	 * links for getting started, beginnings and endings, and stores it in pageContents under TOC.
	 * Chapter links point into book.html by anchor; separate HTML parts are linked by file name,
	 * with titles read from their title tag.
	 */
	String buildToc() {
		String entryPoint = ""+AnchorId.TOC;
		StringBuilder tocb = new StringBuilder();
		tocb.append(htmlOpenTag());
		tocb.append(tocHeadSection());
		tocb.append("\r\n<body>\r\n");
		// This TOC anchor is the target used by the OPF guide and the first NCX navPoint.
		tocb.append("<a name=\"" + "TOC" + "\"><h3>Table of Contents</h3></a>");
		tocb.append("<p><ol>");
		if(hasGettingStarted) {
			tocb.append("<li><a href=\"" + "gettingstarted.html" + "\">" + readMetaTag("gettingstarted.html", "title") + "</a></li>\r\n");
		}
		for(int i = 0; this.fileExists("beginning" + i + ".html"); ++i) {
			tocb.append("<li><a href=\"" + "beginning" + i + ".html" + "\">" + this.readMetaTag("beginning" + i + ".html", "title") + "</a></li>\r\n");
		}
		for(Iterator i = tocEntries.keySet().iterator(); i.hasNext();) {
			String readingId = (String)i.next();
			Object o = tocEntries.get(readingId);
			if(o instanceof String) {
				tocb.append("<li><a href=\"" + this.bookFileName + "#" + o + "\">" + AppGlobals.escapeHtml(readingId) + "</a></li>\r\n");
			} else if(o instanceof LinkedHashMap) {
				LinkedHashMap toc = (LinkedHashMap)o;
				String objId = (String)toc.get(dataIdKey);
				// A chapter map without its own page is listed as plain text with no link,
				// followed by its children.
				if(objId == null) {
					tocb.append("<li>" + AppGlobals.escapeHtml(readingId) + "</li>\r\n");
				} else {
					tocb.append("<li><a href=\"" + this.bookFileName + "#" + objId + "\">" + AppGlobals.escapeHtml(readingId) + "</a></li>\r\n");
				}
				tocb.append("<ol>\r\n");
				for(Iterator j = toc.keySet().iterator(); j.hasNext();) {
					String p = (String)j.next();
					if(p.equals(dataIdKey)) {
						continue;
					}
					Object o2 = toc.get(p);
					if(o2 instanceof String) {
						tocb.append("<li><a href=\"" + this.bookFileName + "#" + o2 + "\">" + AppGlobals.escapeHtml(p) + "</a></li>\r\n");
					}else if(o2 instanceof LinkedHashMap) {
						LinkedHashMap sqs = (LinkedHashMap)o2;
						objId = (String)sqs.get(dataIdKey);
						if(objId == null) {
							tocb.append("<li>" + AppGlobals.escapeHtml(p) + "</li>\r\n");
						} else {
							tocb.append("<li><a href=\"" + this.bookFileName + "#" + objId + "\">" + AppGlobals.escapeHtml(p) + "</a></li>\r\n");
						}
						tocb.append("<ol>\r\n");
						for(Iterator k = sqs.keySet().iterator(); k.hasNext();) {
							String qlabel = (String)k.next();
							if(qlabel.equals(dataIdKey)) {
								continue;
							}
							Object quesId = sqs.get(qlabel);
							tocb.append("<li><a href=\"" + this.bookFileName + "#" + quesId + "\">" + AppGlobals.escapeHtml(qlabel) + "</a></li>\r\n");							
						}//for k / sqs entries
						tocb.append("</ol>\r\n");
					}//if-else for o2
				}//for j (level 2 entries)
				tocb.append("</ol>\r\n");
			}//if-else for o
		}
		for(int l= 0; this.fileExists("ending" + l + ".html"); ++l) {
			tocb.append("<li><a href=\"" + "ending" + l + ".html" + "\">" + this.readMetaTag("ending" + l + ".html", "title") + "</a></li>\r\n");
		}
		tocb.append("</ol></p>\r\n");
		tocb.append("</body>\r\n");
		pageContents.put(entryPoint, tocb);
		return entryPoint;
	}//end buildToc
	
	/**
	 * Placeholder content used by buildContents() only when gettingstarted.html is missing.
	 */
	StringBuilder gettingStartedContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("<h1>Getting Started</h1><p>This is is how you get started.</p>");
		return sb;
	}//end gettingStartedContent()
	
	/**
	 * Builds a question's anchor from the list context and the qid without its prefix, turning
	 * '.', spaces and parentheses into '_'. Example: ("", "sample", "qs", "ab.1.2", true) with
	 * prefix "ab" gives "_sample_qs_q_1_2_withans".
	 */
	public String questionAnchor(String flagstr,String midstr,String revstr,String qid,boolean showAnswer) {
		String b1 = stripQidPrefix(qid);
		return (flagstr + "_" + midstr + "_" + revstr + "_q_" + b1 + "_" + (showAnswer ? "withans" : "noans")).replace('.', '_').replace(' ', '_').replace('(', '_').replace(')', '_');
	}	
		
	/**
	 * HTML input keeps only its body or html content and goes through the bank's
	 * handleExpansion(); plain text goes through convertForBank() and finishText(). A null input
	 * yields an empty string.
	 */
	public String formatText(String txt, boolean html) {
		if(txt == null) {
			return "";
		}
		txt = txt.trim();
		if(html) {
			String origBody = "";
			Matcher m;
			m = this.bodyPattern.matcher(txt);
			if(m.find()) {
				txt = m.group(2);
			} else {
				m = this.htmlPattern.matcher(txt);
				if(m.find()) {
					txt = m.group(2);
				}
			}			
			String resultHtml = this.bank.handleExpansion(txt);
			return resultHtml;	
			
		}else {	//html is false, i.e. text.			
			// convertForBank returns a flag and a text. TRUE means the text is final and finishText
			// is skipped.
			Object[] ret = AppGlobals.convertForBank(bankMeta.getBankid(), txt);
			if(Boolean.TRUE.equals(ret[0])) {
				return (String)ret[1];
			}			
			txt = (String)ret[1];
			
			txt = AppGlobals.finishText(txt);
			return txt;			
		}
		
	}	
	
	
	/**
	 * Returns one question as HTML: a bold numbered anchor with the qid, then the problem
	 * statement, exhibit, images, and the options or drag-and-drop picture. In the answered form
	 * it adds the section name, option comments and the explanation.
	 */
	StringBuilder renderQuestion(int num, String theAnchor,Question q,boolean showAnswer,boolean autogenerateBookmarks) {
		StringBuilder sb = new StringBuilder();		

		String qid = stripQidPrefix(q.getQid());
		
		sb.append("<b><a name=\"" + theAnchor + "\">");
		sb.append("").append(pageNumberFormat.format(num)).append(".</a>");
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("QID - ");
		if(discussUrlPrefix != null) {
			// The link carries the full qid while the visible text shows it without the prefix.
			String qurl = this.discussUrlPrefix + q.getQid();
			sb.append("<a href=\"" + qurl + "\" target=\"qdiscuss\" title=\"Click to Discuss\">").append(qid).append("</a>");
		} else {
			sb.append(qid);
		}
		if(showAnswer) {
			// Only the first section the question belongs to is shown.
			ArrayList sl = this.bank.getSectionsForQuestion(q);
			if(sl != null && sl.size() > 0) {
				Section s = (Section)sl.get(0);
				sb.append(" : " + AppGlobals.escapeHtml(stripSectionNumber(s.getName())));
			}
		}
		sb.append("</b><br/><br/>\r\n");
				
		
		sb.append("<div class=\"" + CssClass.PS + "\">");
		String ps = formatText(q.getProblemstatement(), q.isHTML());
		sb.append(ps);
		sb.append("</div><br/>\r\n");
		
		String exFile;
		exFile = q.getExhibit();
		// A non-HTML exhibit is escaped and placed in a pre block to keep its layout.
		if(exFile != null && exFile.trim().length() > 0) {
			boolean isHtml = q.isExhibitHTML();
			if(isHtml) {
				sb.append("<div class=\"" + CssClass.EXHIBIT + "\">");
				sb.append(formatText(q.getExhibit(), q.isExhibitHTML()));
				sb.append("</div><br/>\r\n");				
			} else {
				sb.append("<div class=\"" + CssClass.EXHIBIT + "\"><pre>");
				sb.append(AppGlobals.escapeHtml(q.getExhibit()));
				sb.append("</pre></div><br/>\r\n");
			}
		}
			
		int[] imgs = q.getImgs();
		if(imgs != null && imgs.length > 0) {
			// Each image is written as img_<id>.gif into imagesDir each time the question is
			// rendered, so a question in several lists rewrites the same file; a failed write is
			// only printed and the img tag stays.
			for(int i=0; i < imgs.length; ++i) {
				int imgid = imgs[i];
				Image img = this.bank.getImageInfo(imgid);				
				String fileName = "img_" + imgid + "." + imageExtension(img);
				sb.append("<img src=\"images/" + 
					fileName + "\" " +
					"alt=\"" + img.getName().replace('"', '_') + "\" " + 
					"title=\"" + img.getName().replace('"', '_') + "\" " + 
					"style=\"" + CssClass.IMAGEINQUESTION + "\"/><br/><br/>");
				try {
					FileOutputStream fout = new FileOutputStream(imagesDir + File.separatorChar + fileName);
					fout.write(img.getData());
					fout.flush();
					fout.close();
				}catch(Exception xx) {
					xx.printStackTrace();
				}
			}
		}
		
		if(q.getType() == Question.QuestionType.MCQ || q.getType() == Question.QuestionType.SCQ || q.getType() ==  Question.QuestionType.TF)
		{
				AnswerPart ap = (AnswerPart)q.getSpecificPart();
				Option o = null;
				
				int correctCount = 0;
				String validList = "";
				List l = ap.getOptions();
				// Option letters count up from '@', the character before 'A'. If options 1 and 3
				// are correct, correctCount is 2 and validList is "A C ".
				int q_offset = '@';
				for(Iterator it = l.iterator(); it.hasNext();) {
					++q_offset;
					o = (Option)it.next();
					if(o.isCorrect()) {
						++correctCount;
						validList += (char)q_offset + " ";
					}
				}				
				
				String optionsLabel = null;
				// Lists rendered with autogenerateBookmarks tell the reader how many options to
				// pick, e.g. "Select <b>2</b> options"; others ask for all valid options. The
				// answered form names the correct letters in both cases.
				if(autogenerateBookmarks) {
					if(showAnswer) {
						optionsLabel = "<b>Correct Option" +
							(correctCount>1 ? "s are : " : " is : ") + 
							" " + validList + "</b>";
					} else {
						optionsLabel = String.valueOf(new StringBuilder()
								.append("Select <b>").append(correctCount).append("</b>")
								.append(" option").
								append((correctCount>1 ? "s" : "")).
								append(""));
					}
				} else {
					if(showAnswer) {
						optionsLabel = "<b>Correct Option" +
							(correctCount>1 ? "s are : " : " is : ") + 
							" " + validList + "</b>";
					}	else {
						optionsLabel = "Select all valid options";	
					}					
				}				
				
				//create the option_label part
				sb.append("<div class=\"" + CssClass.OPTIONSLABEL + "\"><b>");
				sb.append(optionsLabel);
				sb.append("</b></div>\r\n");
				
				//create each option
				q_offset = 0;
				for (Iterator it = l.iterator(); it.hasNext();) {					
					++q_offset;
					o = (Option)it.next();
					
					StringBuilder opb = new StringBuilder();
					StringBuilder ocb = new StringBuilder();					
					
					String statement = formatText(o.getStatement(),o.isHTML());
					opb.append(statement);
					
					String comment = formatText(o.getShortcomment(), o.isHTML());
					ocb.append(comment);
					
					sb.append("<div class=\"" + (showAnswer && !o.isCorrect() ? CssClass.OS : CssClass.OS) + "\">");
					
					// Same letter scheme as validList, counted again from 1 so the first option is
					// A.
					char sign = (char)('@' + q_offset);	
					// In the answered form, wrong option letters are struck through and styled
					// OSW, correct ones styled OSC.
					if (showAnswer) {
						if(!o.isCorrect()) {
							sb.append("<b class=\"" + CssClass.OSW + "\"><strike>" + sign + ". </strike></b>");
						} else {
							sb.append("<b class=\"" + CssClass.OSC + "\">" + sign + ". " + "</b>");
						}
					} else {
						sb.append("<b>" + sign + ". " + "</b>");
					}
					
					if (showAnswer) {
						if (ocb.length() == 0) {
							//do nothing
						}
						if(!o.isCorrect()) {
							if(opb.indexOf("<pre>") == -1) {
	 							sb.append(opb);	
	 						} else {
	 							sb.append(opb);	
	 						} 
						} else {
							sb.append(opb);
						}
					} else  {
						sb.append(opb + "");
					}
					sb.append("</div>");
					// A spacer follows the option unless the answered form has a comment to show
					// below it.
					if(!showAnswer || ocb.length() == 0)
						sb.append("<div class=\"" + CssClass.SEPARATOR + "\">&nbsp;<br/></div>");
						
					if(showAnswer) {
						boolean showComment = false;
						// The test uses the raw short comment, so a null or whitespace-only
						// comment is hidden even though ocb holds its formatted form.
						if(o.getShortcomment() != null && o.getShortcomment().trim().length() > 0) {
							showComment = true;
						}
						
						if(showComment) {
							sb.append("<blockquote><div class=\"" + CssClass.OC + "\">");
							sb.append(ocb);
							sb.append("</div></blockquote>");
						}
					}
				
					
					sb.append("\r\n");
			}//for each option
		} else if(q.getType() == Question.QuestionType.DND) {
			// Drag-and-drop questions show a picture from images/ named after the stripped qid,
			// with dndv_wa_ for the answered form; this method does not write that file.
			String dndpic = "dndv_na_" + qid + ".gif";
			if(showAnswer) {
				dndpic = "dndv_wa_" + qid + ".gif";
			}			
			
			sb.append("<img src=\"").append("images/" + dndpic).append("\" ").
					append("style=\"").append(CssClass.DNDV).append("\"/><br/>");
			
		} else {
			sb.append("ERROR ERROR ERROR - Unsupported Question Type<br/>");
		}		
		
		// The explanation appears only in the answered form and only when it has non-blank text.
		if(showAnswer) {
			String expl = q.getExplanation();
			if(expl != null && expl.trim().length() > 0) {
				expl = formatText(q.getExplanation(), q.isExplHTML());
				sb.append("<b>Explanation:</b><br/>");
				sb.append("<div class=\"" + CssClass.EXPL + "\">");
				sb.append(expl);				
				sb.append("</div>\r\n");
			}
		}		
						
		return sb;
	}//end renderQuestion
	
	/**
	 * Returns "gif" for every image, so every image file written by renderQuestion() gets that
	 * extension.
	 */
	public String imageExtension(Image x) {
		return "gif";
	}//end imageExtension
	
	public String htmlOpenTag() {			
		return "<html>";			
	}	
	
	/**
	 * Declares ISO-8859-1, matching the writer used for book.html, and links the style.css written
	 * by writeStylesheet().
	 */
	private String headSection() {
		return (new StringBuilder())
						.append("<head>\r\n")
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>\r\n")
				.append("<link rel=\"StyleSheet\" href=\"style.css\" type=\"text/css\"/>\r\n")
				.append("<title>")
				.append(this.bankMeta.getBankname())
				.append("</title>\r\n").append("</head>\r\n").toString();							
	}
	
	private String tocHeadSection() {
		return "<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>\r\n<link rel=\"StyleSheet\" href=\"style.css\" type=\"text/css\"/>\r\n<title>Table of Contents</title>\r\n</head>\r\n";
	}	
	
	private String testId(String flagstr, TestCriteria t) {
		return flagstr + "_test_" + t.getName().replace(' ', '_').replace('(', '_').replace(')', '_');
	}		
	private String sectionObjectivesId(String flagstr, Section s) {
		return flagstr + "_sectionobjectives_" + s.getId();
	}
	
	private String sectionRefresherId(String flagstr, Section s) {
		return flagstr + "_sectionrefresher_" + s.getId();
	}
	
	private String questionId(String flagstr, Question q,boolean showAnswer) {
		String qdId = q.getQid().replace('.', '_');
		String ans = showAnswer ? "withans" : "noans";
		return flagstr + "_" + qdId + "_" + ans;
	}
	private String questionClass(boolean showAnswer) {
		return showAnswer ? "question_withans" : "question_withoutans";
	}
	
	private String optionClass(boolean showAnswer, boolean isCorrect) {
		if(showAnswer) {
			return isCorrect ? "correct_option" : "wrong_option";
		} else {
			return "option";
		}
	}	
	
	/**
	 * Constant names become anchor ids and id prefixes through string concatenation, e.g.
	 * ""+AnchorId.PADDING gives "PADDING", so renaming a constant changes the generated anchors.
	 */
	public static enum AnchorId {
		STANDARDTESTS,
		STANDARDTEST,	
		OBJECTIVEWISEQUESTIONS,	
		QUESTIONSINSECTION,			//we will always make pages/bookmarks for both kinds of sets - without and with answers
		GETTINGSTARTED,
		FRONTMATTER,
		TOC,
		SAMPLEQUESTIONS,
		PADDING;
	}	

	/**
	 * Constant names appear as class or style values in rendered questions and as rules written by
	 * writeStylesheet(), so renaming one changes both.
	 */
	public enum CssClass {
		EXPL,
		EXHIBIT,
		CODE,
		OPTIONSLABEL,
		SEPARATOR,
		DNDV,
		PS,
		SECTIONOBJECTIVES,
		SECTIONREFRESHER,
		IMAGEINQUESTION,
		OPTIONS,
		OP,
		OS,
		OSW,
		OSC,
		OC,
		QMETAINFO;
	}	
	
			
}//Exporter class

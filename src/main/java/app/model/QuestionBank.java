package app.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import app.ui.AuthorCollection;
import app.ui.NodeType;

/**
 * A question bank and its file.
 * <p>
 * File format (".ets"): a GZIP stream holding Java-serialized objects in this order: the
 * String {@value #MAGIC}, the int format version, the writer's major and minor version
 * (ints), the splash image bytes (byte[] or null), then {@value #ITEMS} items: metadata,
 * questions, sections, toughness levels, images, URLs, authors, study references, test
 * environments, test criteria, section membership (qid to list of section ids) and the counters
 * {next id, qid counter}. The metadata's private key is transient and never written.
 * <p>
 * Loading: with a listener the items are read on a background thread and the listener is told
 * {@code progressed} and {@code done} on the event thread after the constructor has returned
 * (on failure {@code done} gets a {@link BankEvent} with the error, and the bank has no
 * metadata); without one the bank is loaded when the constructor returns (errors are thrown).
 */
public class QuestionBank {

	public static final String EXTENSION = ".ets";
	static final String MAGIC = "ETS-QUESTION-BANK";
	static final int FORMAT = 1;
	static final int ITEMS = 12;

	/** The logged-in user; may be null. */
	public Author loggedinuser;
	/** Data of the splash image (BankMetaData.splashimageid) of a loaded bank, or null. */
	public byte[] splashscreenimg;

	private String path;
	private final int majorVersion;
	private final int minorVersion;
	private volatile boolean loaded;
	private volatile boolean changed;

	private BankMetaData metaData;
	private HashMap<String, Question> questions;
	private HashMap<Integer, Section> sections;
	private HashMap<Integer, ToughnessLevel> toughnessLevels;
	private HashMap<Integer, Image> images;
	private HashMap<Integer, Url> urls;
	private HashMap<Integer, Author> authors;
	private HashMap<String, StudyReference> studyrefs;
	private ArrayList<TestEnvironment> testEnvironments;
	private HashMap<String, ArrayList<TestCriteria>> testCriterias;
	private HashMap<String, ArrayList<Integer>> questionSections;
	private int nextId;
	private int qidCounter;

	private volatile HashMap<String, String> testsByQid;
	private final HashMap<String, Integer> infomatrix = new HashMap<String, Integer>();
	private final HashMap<String, String> expansionCache = new HashMap<String, String>();
	private final IdentityHashMap<StudyReference, byte[]> parsedData = new IdentityHashMap<StudyReference, byte[]>();
	private final IdentityHashMap<TestEnvironment, String> envNames = new IdentityHashMap<TestEnvironment, String>();

	private final AuthorCollection metaWrapper = new AuthorCollection();
	private final AuthorCollection questionsWrapper = new AuthorCollection();
	private final AuthorCollection sectionsWrapper = new AuthorCollection();
	private final AuthorCollection toughnessWrapper = new AuthorCollection();
	private final AuthorCollection imagesWrapper = new AuthorCollection();
	private final AuthorCollection urlsWrapper = new AuthorCollection();
	private final AuthorCollection authorsWrapper = new AuthorCollection();
	private final AuthorCollection studyrefsWrapper = new AuthorCollection();
	private final AuthorCollection testEnvsWrapper = new AuthorCollection();
	private final AuthorCollection criteriasWrapper = new AuthorCollection();
	private final AuthorCollection infomatrixWrapper = new AuthorCollection();
	private final LocalImageCache imageCache = new LocalImageCache(this);

	/**
	 * create=true makes a new empty bank and writes it at path (".ets" is added when the name
	 * has no extension); otherwise loads the bank file at path.
	 */
	public QuestionBank(String path, boolean create, final ProgressListener listener, int majorVersion, int minorVersion)
			throws Exception {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.path = path;
		if (create) {
			initEmpty(new File(getFullFilePathWithExtension()).getName());
			write(getFullFilePathWithExtension());
			finishLoad();
			if (listener != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						listener.progressed(100);
						listener.done(new BankEvent(null));
					}
				});
			}
			return;
		}
		File f = new File(path);
		if (!f.exists()) {
			f = new File(getFullFilePathWithExtension());
		}
		this.path = f.getPath();
		final ObjectInputStream in = openForRead(f);
		if (listener == null) {
			try {
				readItems(in, null);
			} finally {
				in.close();
			}
			finishLoad();
			return;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					readItems(in, listener);
					finishLoad();
				} catch (Exception e) {
					e.printStackTrace();
					error = e;
					metaData = null;
					metaWrapper.setItem(null, NodeType.UNKNOWN);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				final BankEvent evt = new BankEvent(error);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						listener.done(evt);
					}
				});
			}
		}, "bank loader");
		t.start();
	}

	// ---------------------------------------------------------------- file

	private void initEmpty(String fileName) {
		metaData = new BankMetaData();
		String base = fileName.endsWith(EXTENSION) ? fileName.substring(0, fileName.length() - EXTENSION.length()) : fileName;
		metaData.setBankid(base);
		metaData.setBankname(base);
		metaData.setQidPrefix("Q");
		metaData.setMajorversion(1);
		metaData.setMinorversion(0);
		questions = new HashMap<String, Question>();
		sections = new HashMap<Integer, Section>();
		toughnessLevels = new HashMap<Integer, ToughnessLevel>();
		images = new HashMap<Integer, Image>();
		urls = new HashMap<Integer, Url>();
		authors = new HashMap<Integer, Author>();
		studyrefs = new HashMap<String, StudyReference>();
		testEnvironments = new ArrayList<TestEnvironment>();
		testCriterias = new HashMap<String, ArrayList<TestCriteria>>();
		questionSections = new HashMap<String, ArrayList<Integer>>();
		nextId = 1;
		qidCounter = 0;
	}

	/** Opens a bank file and reads its header (including the splash image). */
	private ObjectInputStream openForRead(File f) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(f))));
		try {
			if (!MAGIC.equals(in.readObject())) {
				throw new IOException(f + " is not a question bank file");
			}
			int format = in.readInt();
			if (format > FORMAT) {
				throw new IOException(f + " was written in a newer bank format (" + format + ")");
			}
			in.readInt();
			in.readInt();
			splashscreenimg = (byte[]) in.readObject();
			return in;
		} catch (Exception e) {
			in.close();
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private void readItems(ObjectInputStream in, final ProgressListener listener) throws Exception {
		for (int i = 0; i < ITEMS; i++) {
			Object o = in.readObject();
			switch (i) {
			case 0: metaData = (BankMetaData) o; break;
			case 1: questions = (HashMap<String, Question>) o; break;
			case 2: sections = (HashMap<Integer, Section>) o; break;
			case 3: toughnessLevels = (HashMap<Integer, ToughnessLevel>) o; break;
			case 4: images = (HashMap<Integer, Image>) o; break;
			case 5: urls = (HashMap<Integer, Url>) o; break;
			case 6: authors = (HashMap<Integer, Author>) o; break;
			case 7: studyrefs = (HashMap<String, StudyReference>) o; break;
			case 8: testEnvironments = (ArrayList<TestEnvironment>) o; break;
			case 9: testCriterias = (HashMap<String, ArrayList<TestCriteria>>) o; break;
			case 10: questionSections = (HashMap<String, ArrayList<Integer>>) o; break;
			default:
				int[] counters = (int[]) o;
				nextId = counters[0];
				qidCounter = counters[1];
			}
			if (listener != null) {
				final int p = (i + 1) * 100 / ITEMS;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						listener.progressed(p);
					}
				});
			}
		}
	}

	/** Binds the loaded collections to their wrappers and computes the derived maps. */
	private void finishLoad() {
		metaWrapper.setItem(metaData, NodeType.UNKNOWN);
		questionsWrapper.setItem(questions, NodeType.QUESTIONS);
		sectionsWrapper.setItem(sections, NodeType.SECTIONS);
		toughnessWrapper.setItem(toughnessLevels, NodeType.TOUGHNESSLEVELS);
		imagesWrapper.setItem(images, NodeType.IMGS);
		urlsWrapper.setItem(urls, NodeType.URLS);
		authorsWrapper.setItem(authors, NodeType.AUTHORS);
		studyrefsWrapper.setItem(studyrefs, NodeType.STUDYREFS);
		testEnvsWrapper.setItem(testEnvironments, NodeType.TESTENVS);
		criteriasWrapper.setItem(testCriterias, NodeType.UNKNOWN);
		infomatrixWrapper.setItem(infomatrix, NodeType.INFOMATRIX);
		envNames.clear();
		for (TestEnvironment te : testEnvironments) {
			envNames.put(te, te.getName());
		}
		updateInfomatrix();
		rebuildExpansionCache();
		loaded = true;
	}

	private synchronized void write(String file) throws Exception {
		File target = new File(file);
		File tmp = new File(file + ".tmp");
		byte[] splash = null;
		Image si = images.get(metaData.getSplashimageid());
		if (metaData.getSplashimageid() != 0 && si != null) {
			splash = si.getData();
		}
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))));
		try {
			out.writeObject(MAGIC);
			out.writeInt(FORMAT);
			out.writeInt(majorVersion);
			out.writeInt(minorVersion);
			out.writeObject(splash);
			out.writeObject(metaData);
			out.writeObject(questions);
			out.writeObject(sections);
			out.writeObject(toughnessLevels);
			out.writeObject(images);
			out.writeObject(urls);
			out.writeObject(authors);
			out.writeObject(studyrefs);
			out.writeObject(testEnvironments);
			out.writeObject(testCriterias);
			out.writeObject(questionSections);
			out.writeObject(new int[] { nextId, qidCounter });
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Writes the bank to its file. */
	public void save() throws Exception {
		write(getFullFilePathWithExtension());
		changed = false;
	}

	/** Writes the bank at path, where it then lives. */
	public void saveAs(String path) throws Exception {
		String old = this.path;
		this.path = path;
		try {
			save();
		} catch (Exception e) {
			this.path = old;
			throw e;
		}
	}

	/** Writes a copy of the bank at path; the bank stays where it is. */
	public void saveBakup(String path) throws Exception {
		write(path);
	}

	/**
	 * Writes a copy of the bank at path (".ets" added when the name has none, where the copy
	 * saves itself) and returns it, loaded (with this bank's private key).
	 */
	public QuestionBank saveDuplicateAs(String path) throws Exception {
		path = withExtension(path);
		write(path);
		QuestionBank copy = new QuestionBank(path, false, null, majorVersion, minorVersion);
		copy.metaData.setBankprivatekey(metaData.getBankprivatekey());
		copy.loggedinuser = loggedinuser == null ? null : copy.authors.get(loggedinuser.getId());
		return copy;
	}

	/** The bank's file path; ".ets" is added when the file name has no extension. */
	public String getFullFilePathWithExtension() {
		return withExtension(path);
	}

	private static String withExtension(String path) {
		return new File(path).getName().indexOf('.') > 0 ? path : path + EXTENSION;
	}

	/**
	 * Marks the bank changed (or saved). A change also recounts the infomatrix, follows
	 * renamed test environments with their test criteria, re-keys renamed study references and
	 * re-reads the expansion points of study references whose data was replaced.
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
		if (changed && loaded) {
			testsByQid = null;
			followEnvironmentRenames();
			followStudyReferenceRenames();
			updateInfomatrix();
			for (StudyReference r : studyrefs.values()) {
				if (parsedData.get(r) != r.getData()) {
					rebuildExpansionCache();
					break;
				}
			}
		}
	}

	/** True when the bank has changes that are not saved. */
	public boolean isChanged() {
		return changed;
	}

	private void changedAndNotify(AuthorCollection wrapper) {
		setChanged(true);
		wrapper.notifyObservers();
	}

	// ---------------------------------------------------------------- wrappers

	/** A fresh observable wrapper of one Question or TestEnvironment. */
	public AuthorCollection getWrapper(Object item) {
		AuthorCollection ac = new AuthorCollection();
		ac.setItem(item, item instanceof Question ? NodeType.QUESTION : item instanceof TestEnvironment ? NodeType.TESTENV
				: item instanceof TestCriteria ? NodeType.TESTCRITERIA : NodeType.UNKNOWN);
		return ac;
	}

	public AuthorCollection getBankMetaData() {
		return metaWrapper;
	}

	public AuthorCollection getQuestions() {
		return questionsWrapper;
	}

	public AuthorCollection getSections() {
		return sectionsWrapper;
	}

	public AuthorCollection getToughnessLevels() {
		return toughnessWrapper;
	}

	public AuthorCollection getImgs() {
		return imagesWrapper;
	}

	public AuthorCollection getUrls() {
		return urlsWrapper;
	}

	public AuthorCollection getAuthors() {
		return authorsWrapper;
	}

	public AuthorCollection getStudyrefs() {
		return studyrefsWrapper;
	}

	public AuthorCollection getTestEnvironments() {
		return testEnvsWrapper;
	}

	public AuthorCollection getTestCriterias() {
		return criteriasWrapper;
	}

	public AuthorCollection getInfomatrix() {
		return infomatrixWrapper;
	}

	public LocalImageCache getLocalImageCache() {
		return imageCache;
	}

	// ---------------------------------------------------------------- questions

	/** A new question with a fresh qid, created by the logged-in user; not added yet. */
	public Question createNewQuestion() {
		Question q = new Question();
		q.setQid(getNewQuestionId());
		long now = System.currentTimeMillis();
		q.setCreationtimestamp(now);
		q.setLutimestamp(now);
		if (loggedinuser != null) {
			q.setAuthorid(loggedinuser.getId());
			q.setLastupdatedbyid(loggedinuser.getId());
		}
		return q;
	}

	public void addNewQuestion(Question q) {
		synchronized (questions) { // QuestionReviewPanel scans the map under this lock
			questions.put(q.getQid(), q);
		}
		changedAndNotify(questionsWrapper);
		infomatrixWrapper.notifyObservers();
	}

	/** Removes a question and its section membership; notify=false while removing a batch. */
	public void removeQuestion(Question q, boolean notify) {
		synchronized (questions) {
			questions.remove(q.getQid());
		}
		questionSections.remove(q.getQid());
		setChanged(true);
		if (notify) {
			questionsWrapper.notifyObservers();
			infomatrixWrapper.notifyObservers();
		}
	}

	/**
	 * Gives a question a new qid (its sections and the test criteria that name it follow).
	 * False when newQid is blank or taken. An oldQid not in the bank is a new question, which is
	 * added only after its editor's OK. notify=true tells the observers of the questions.
	 */
	public boolean changeQid(String oldQid, String newQid, boolean notify) {
		if (newQid == null || newQid.trim().length() == 0 || questions.containsKey(newQid)) {
			return false;
		}
		synchronized (questions) {
			Question q = questions.remove(oldQid);
			if (q != null) {
				q.setQid(newQid);
				questions.put(newQid, q);
			}
		}
		ArrayList<Integer> secs = questionSections.remove(oldQid);
		if (secs != null) {
			questionSections.put(newQid, secs);
		}
		for (List<TestCriteria> l : testCriterias.values()) {
			for (TestCriteria tc : l) {
				tc.setQuestionIds(replace(tc.getQuestionIds(), oldQid, newQid));
				tc.setExcludeQids(replace(tc.getExcludeQids(), oldQid, newQid));
			}
		}
		setChanged(true);
		if (notify) {
			questionsWrapper.notifyObservers();
		}
		return true;
	}

	private static String[] replace(String[] ids, String from, String to) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (from.equals(ids[i])) {
					ids[i] = to;
				}
			}
		}
		return ids;
	}

	public boolean doesQIDExist(String qid) {
		return questions.containsKey(qid);
	}

	/**
	 * The next free qid: qidPrefix + "." + logged-in user id (or "U") + "." + n, where n counts
	 * up from the qid counter.
	 */
	public synchronized String getNewQuestionId() {
		String prefix = metaData.getQidPrefix() == null ? "" : metaData.getQidPrefix();
		String user = loggedinuser == null ? "U" : "" + loggedinuser.getId();
		String qid;
		do {
			qidCounter++;
			qid = prefix + "." + user + "." + qidCounter;
		} while (questions.containsKey(qid));
		return qid;
	}

	/** The qid counter: the number of the last qid given out. */
	public int getMaxQid() {
		return qidCounter;
	}

	/** Sets the qid counter; the next qid gets the number after it (skipping taken ones). */
	public synchronized void resetQIDCounter(int n) {
		qidCounter = n;
		setChanged(true);
	}

	/** The questions a criteria selects, in test order (type 3 without ids: none). */
	public AuthorCollection getQuestions(TestCriteria tc) {
		ArrayList<Question> l = new ArrayList<Question>();
		for (String qid : selectQids(tc)) {
			l.add(questions.get(qid));
		}
		AuthorCollection ac = new AuthorCollection();
		ac.setItem(l, NodeType.QUESTIONS);
		return ac;
	}

	/** The questions of the given qids that exist, in that order; null qids give none. */
	public AuthorCollection getQuestions(List<String> qids) {
		ArrayList<Question> l = new ArrayList<Question>();
		for (String qid : qids == null ? Collections.<String>emptyList() : qids) {
			Question q = questions.get(qid);
			if (q != null) {
				l.add(q);
			}
		}
		AuthorCollection ac = new AuthorCollection();
		ac.setItem(l, NodeType.QUESTIONS);
		return ac;
	}

	/** The qids a criteria selects, in test order. */
	public List getQuestionsIds(TestCriteria tc) {
		return selectQids(tc);
	}

	private List<String> selectQids(TestCriteria tc) {
		List<String> result = new ArrayList<String>();
		switch (tc.getType()) {
		case 0: {
			List<String> pool = new ArrayList<String>();
			Set<Integer> secs = rangeSections(tc);
			Set<String> exclude = new HashSet<String>();
			if (tc.getExcludeQids() != null) {
				exclude.addAll(Arrays.asList(tc.getExcludeQids()));
			}
			for (Question q : sortedQuestions()) {
				if (hasToughness(tc, q) && !exclude.contains(q.getQid()) && (secs.isEmpty() || inSections(q.getQid(), secs))) {
					pool.add(q.getQid());
				}
			}
			Collections.shuffle(pool);
			result.addAll(pool.subList(0, Math.min(Math.max(tc.getNOQ(), 0), pool.size())));
			break;
		}
		case 1: {
			Set<String> seen = new LinkedHashSet<String>();
			if (tc.getSectionranges() != null) {
				for (int[] r : tc.getSectionranges()) {
					if (r[1] == 0 || r[2] == 0) {
						continue;
					}
					List<String> inSection = sectionPool(tc, r[0]);
					for (int i = r[1]; i <= r[2] && i <= inSection.size(); i++) {
						seen.add(inSection.get(i - 1));
					}
				}
			}
			result.addAll(seen);
			break;
		}
		default:
			if (tc.getQuestionIds() != null) {
				for (String qid : tc.getQuestionIds()) {
					if (qid != null && questions.containsKey(qid.trim())) {
						result.add(qid.trim());
					}
				}
			}
		}
		return result;
	}

	/** The qids of a section (-1 = no section) with a toughness of the criteria, in qid order. */
	private List<String> sectionPool(TestCriteria tc, int sectionId) {
		List<String> l = new ArrayList<String>();
		Set<Integer> one = Collections.singleton(sectionId);
		for (Question q : sortedQuestions()) {
			if (hasToughness(tc, q) && inSections(q.getQid(), one)) {
				l.add(q.getQid());
			}
		}
		return l;
	}

	private Set<Integer> rangeSections(TestCriteria tc) {
		Set<Integer> s = new HashSet<Integer>();
		if (tc.getSectionranges() != null) {
			for (int[] r : tc.getSectionranges()) {
				s.add(r[0]);
			}
		}
		return s;
	}

	private boolean inSections(String qid, Set<Integer> secs) {
		List<Integer> l = questionSections.get(qid);
		if (l == null || l.isEmpty()) {
			return secs.contains(-1);
		}
		for (Integer id : l) {
			if (secs.contains(id)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasToughness(TestCriteria tc, Question q) {
		if (tc.getToughnesslevels() != null) {
			for (int t : tc.getToughnesslevels()) {
				if (t == q.getToughness()) {
					return true;
				}
			}
		}
		return false;
	}

	/** The questions in qid order (numbers inside qids compared as numbers). */
	private List<Question> sortedQuestions() {
		List<Question> l = new ArrayList<Question>(questions.values());
		Collections.sort(l, new Comparator<Question>() {
			public int compare(Question a, Question b) {
				return compareQids(a.getQid(), b.getQid());
			}
		});
		return l;
	}

	static int compareQids(String a, String b) {
		Matcher ma = CHUNK.matcher(a), mb = CHUNK.matcher(b);
		while (ma.find() && mb.find()) {
			String x = ma.group(), y = mb.group();
			int c;
			if (Character.isDigit(x.charAt(0)) && Character.isDigit(y.charAt(0))) {
				c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return a.compareTo(b);
	}

	private static final Pattern CHUNK = Pattern.compile("\\d+|\\D+");

	/**
	 * Problems that make a criteria unusable: null or empty = valid. Dynamic (type 3) criteria
	 * are not checked.
	 */
	public List validate(TestCriteria tc) {
		List<String> msgs = new ArrayList<String>();
		switch (tc.getType()) {
		case 0: {
			if (tc.getToughnesslevels() == null || tc.getToughnesslevels().length == 0) {
				msgs.add("No toughness level is selected.");
			}
			if (tc.getNOQ() <= 0) {
				msgs.add("The number of questions must be greater than 0.");
			}
			if (tc.getExcludeQids() != null) {
				for (String qid : tc.getExcludeQids()) {
					if (qid != null && qid.trim().length() > 0 && !questions.containsKey(qid.trim())) {
						msgs.add("Excluded question " + qid + " does not exist.");
					}
				}
			}
			int available = selectQids(copyWithNoq(tc)).size();
			if (tc.getNOQ() > available) {
				msgs.add("Only " + available + " questions are available for " + tc.getNOQ() + " random questions.");
			}
			break;
		}
		case 1: {
			if (tc.getToughnesslevels() == null || tc.getToughnesslevels().length == 0) {
				msgs.add("No toughness level is selected.");
			}
			if (tc.getSectionranges() == null || tc.getSectionranges().length == 0) {
				msgs.add("No section is selected.");
			} else {
				for (int[] r : tc.getSectionranges()) {
					String name = r[0] == -1 ? "No Section" : sections.containsKey(r[0]) ? sections.get(r[0]).getName() : null;
					if (name == null) {
						msgs.add("Section " + r[0] + " does not exist.");
						continue;
					}
					if (r[1] <= 0 || r[2] <= 0 || r[1] > r[2]) {
						msgs.add("Section " + name + " has an invalid range " + r[1] + " - " + r[2] + ".");
						continue;
					}
					int n = sectionPool(tc, r[0]).size();
					if (r[2] > n) {
						msgs.add("Section " + name + " has only " + n + " questions for the range " + r[1] + " - " + r[2] + ".");
					}
				}
			}
			break;
		}
		case 2: {
			String[] ids = tc.getQuestionIds();
			if (ids == null || ids.length == 0) {
				msgs.add("No question ids are given.");
			} else {
				for (String qid : ids) {
					if (qid == null || !questions.containsKey(qid.trim())) {
						msgs.add("Question " + qid + " does not exist.");
					}
				}
			}
			break;
		}
		default:
			break;
		}
		if (tc.getType() != 3 && msgs.isEmpty() && selectQids(tc).isEmpty()) {
			msgs.add("This test has no questions.");
		}
		return msgs;
	}

	private static TestCriteria copyWithNoq(TestCriteria tc) {
		TestCriteria c = (TestCriteria) tc.clone();
		c.setNOQ(Integer.MAX_VALUE);
		return c;
	}

	// ---------------------------------------------------------------- sections

	/** A fresh list of the bank's Section objects of a question (empty when it has none). */
	public ArrayList getSectionsForQuestion(Question q) {
		ArrayList<Section> l = new ArrayList<Section>();
		List<Integer> ids = q == null ? null : questionSections.get(q.getQid());
		if (ids != null) {
			for (Integer id : ids) {
				Section s = sections.get(id);
				if (s != null) {
					l.add(s);
				}
			}
		}
		return l;
	}

	/** Sets the sections (Section objects) of a question. */
	public void updateSectionsForQuestion(Question q, ArrayList secs) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (secs != null) {
			for (Object o : secs) {
				int id = ((Section) o).getId();
				if (sections.containsKey(id) && !ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		if (ids.isEmpty()) {
			questionSections.remove(q.getQid());
		} else {
			questionSections.put(q.getQid(), ids);
		}
		changedAndNotify(infomatrixWrapper);
	}

	public void removeSectionsForQuestion(String qid) {
		questionSections.remove(qid);
		changedAndNotify(infomatrixWrapper);
	}

	/** The id of the question's first section, or -1. */
	public int getFirstSectionIdForQuestion(String qid) {
		List<Integer> ids = questionSections.get(qid);
		return ids == null || ids.isEmpty() ? -1 : ids.get(0);
	}

	/** The name of the question's first section, or "". */
	public String getFirstSectionNameForQuestion(Question q) {
		Section s = sections.get(getFirstSectionIdForQuestion(q.getQid()));
		return s == null ? "" : s.getName();
	}

	/**
	 * The tests (criteria with fixed questions: range, hard-coded and fetched dynamic ones) that
	 * ask the question, as "env:test, ...". Computed for all questions at once and kept until
	 * the bank changes.
	 */
	public String getTestsForQuestion(Question q) {
		HashMap<String, String> tests = testsByQid;
		if (tests == null) {
			tests = new HashMap<String, String>();
			for (TestEnvironment te : testEnvironments) {
				List<TestCriteria> l = testCriterias.get(te.getName());
				if (l == null) {
					continue;
				}
				for (TestCriteria tc : l) {
					if (tc.getType() == 0) {
						continue;
					}
					for (String qid : selectQids(tc)) {
						String before = tests.get(qid);
						tests.put(qid, (before == null ? "" : before + ", ") + te.getName() + ":" + tc.getName());
					}
				}
			}
			testsByQid = tests;
		}
		String s = tests.get(q.getQid());
		return s == null ? "" : s;
	}

	/** A fresh set of the questions in any of the named sections. */
	public Set<Question> getQuestionsForSections(String[] sectionNames) {
		ArrayList<Section> l = new ArrayList<Section>();
		for (Section s : sections.values()) {
			for (String n : sectionNames) {
				if (n != null && n.equals(s.getName())) {
					l.add(s);
				}
			}
		}
		return getQuestionsForSections(l);
	}

	/** A fresh set of the questions in any of the given sections. */
	public Set<Question> getQuestionsForSections(ArrayList secs) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Object o : secs) {
			ids.add(((Section) o).getId());
		}
		Set<Question> result = new HashSet<Question>();
		for (Map.Entry<String, ArrayList<Integer>> e : questionSections.entrySet()) {
			for (Integer id : e.getValue()) {
				if (ids.contains(id) && questions.containsKey(e.getKey())) {
					result.add(questions.get(e.getKey()));
				}
			}
		}
		return result;
	}

	public Section createNewSection(String name) {
		Section s = new Section(name);
		s.setId(newId());
		return s;
	}

	public void addNewSection(Section s) {
		sections.put(s.getId(), s);
		changedAndNotify(sectionsWrapper);
		infomatrixWrapper.notifyObservers();
	}

	/** Removes a section; questions leave it and criteria lose its ranges. */
	public void removeSection(Section s) {
		sections.remove(s.getId());
		for (Iterator<ArrayList<Integer>> it = questionSections.values().iterator(); it.hasNext();) {
			ArrayList<Integer> l = it.next();
			l.remove(Integer.valueOf(s.getId()));
			if (l.isEmpty()) {
				it.remove();
			}
		}
		for (List<TestCriteria> l : testCriterias.values()) {
			for (TestCriteria tc : l) {
				if (tc.getSectionranges() != null) {
					List<int[]> keep = new ArrayList<int[]>();
					for (int[] r : tc.getSectionranges()) {
						if (r[0] != s.getId()) {
							keep.add(r);
						}
					}
					tc.setSectionranges(keep.toArray(new int[keep.size()][]));
				}
			}
		}
		changedAndNotify(sectionsWrapper);
		infomatrixWrapper.notifyObservers();
	}

	// ---------------------------------------------------------------- toughness

	public ToughnessLevel createNewToughnessLevel(String name) {
		return new ToughnessLevel(newId(), name);
	}

	public void addNewToughnessLevel(ToughnessLevel t) {
		toughnessLevels.put(t.getId(), t);
		changedAndNotify(toughnessWrapper);
		infomatrixWrapper.notifyObservers();
	}

	/**
	 * Removes a level; its questions move to the replacement (or to no level when it is null),
	 * and criteria asking for it ask for the replacement.
	 */
	public void removeToughnessLevel(ToughnessLevel removed, ToughnessLevel replacement) {
		if (removed == null) {
			return;
		}
		int newId = replacement == null || replacement.getId() == removed.getId() ? -1 : replacement.getId();
		toughnessLevels.remove(removed.getId());
		for (Question q : questions.values()) {
			if (q.getToughness() == removed.getId()) {
				q.setToughness(newId);
			}
		}
		for (List<TestCriteria> l : testCriterias.values()) {
			for (TestCriteria tc : l) {
				int[] levels = tc.getToughnesslevels();
				if (levels == null) {
					continue;
				}
				LinkedHashSet<Integer> s = new LinkedHashSet<Integer>();
				for (int t : levels) {
					s.add(t == removed.getId() ? newId : t);
				}
				s.remove(-1);
				int[] a = new int[s.size()];
				int i = 0;
				for (int t : s) {
					a[i++] = t;
				}
				tc.setToughnesslevels(a);
			}
		}
		changedAndNotify(toughnessWrapper);
		infomatrixWrapper.notifyObservers();
	}

	/** Recounts "sectionId_toughnessId" -> questions in place (-1 = no section). */
	private void updateInfomatrix() {
		synchronized (infomatrix) {
			infomatrix.clear();
			for (Question q : questions.values()) {
				List<Integer> secs = questionSections.get(q.getQid());
				if (secs == null || secs.isEmpty()) {
					secs = Collections.singletonList(-1);
				}
				for (Integer s : secs) {
					String key = s + "_" + q.getToughness();
					Integer c = infomatrix.get(key);
					infomatrix.put(key, c == null ? 1 : c + 1);
				}
			}
		}
	}

	// ---------------------------------------------------------------- images, urls

	public Image createNewImg(String name) {
		return new Image(newId(), name);
	}

	public void addNewImage(Image img) {
		images.put(img.getId(), img);
		changedAndNotify(imagesWrapper);
	}

	/** Removes an image; questions no longer show it. */
	public void removeImage(Image img) {
		images.remove(img.getId());
		for (Question q : questions.values()) {
			q.setImgs(without(q.getImgs(), img.getId()));
		}
		changedAndNotify(imagesWrapper);
	}

	public Image getImageInfo(int id) {
		return images.get(id);
	}

	public Url createNewURL(String name) {
		return new Url(newId(), name);
	}

	public void addNewURL(Url url) {
		urls.put(url.getId(), url);
		changedAndNotify(urlsWrapper);
	}

	/** Removes a URL; questions no longer show it. */
	public void removeURL(Url url) {
		urls.remove(url.getId());
		for (Question q : questions.values()) {
			q.setUrls(without(q.getUrls(), url.getId()));
		}
		changedAndNotify(urlsWrapper);
	}

	public Url getURLInfo(int id) {
		return urls.get(id);
	}

	private static int[] without(int[] ids, int id) {
		if (ids == null) {
			return null;
		}
		int[] a = Arrays.stream(ids).filter(x -> x != id).toArray();
		return a.length == 0 ? null : a;
	}

	private synchronized int newId() {
		return nextId++;
	}

	// ---------------------------------------------------------------- study references

	public StudyReference createNewStudyReference(String name) {
		return new StudyReference(newId(), name);
	}

	/** Stores a study reference under its name (again, after its data changed). */
	public void addNewStudyReference(StudyReference ref) {
		for (Iterator<StudyReference> it = studyrefs.values().iterator(); it.hasNext();) {
			if (it.next() == ref) {
				it.remove();
			}
		}
		studyrefs.put(ref.getName(), ref);
		rebuildExpansionCache();
		changedAndNotify(studyrefsWrapper);
	}

	/** Re-keys study references whose name was edited; one renamed to a taken name keeps its key. */
	private void followStudyReferenceRenames() {
		for (Map.Entry<String, StudyReference> e : new ArrayList<Map.Entry<String, StudyReference>>(studyrefs.entrySet())) {
			String name = e.getValue().getName();
			if (name != null && !name.equals(e.getKey()) && !studyrefs.containsKey(name)) {
				studyrefs.remove(e.getKey());
				studyrefs.put(name, e.getValue());
			}
		}
	}

	public void removeStudyReference(StudyReference ref) {
		studyrefs.values().removeIf(r -> r == ref);
		rebuildExpansionCache();
		changedAndNotify(studyrefsWrapper);
	}

	public StudyReference getStudyReference(String name) {
		return studyrefs.get(name);
	}

	private StudyReference studyReferenceById(int id) {
		for (StudyReference r : studyrefs.values()) {
			if (r.getId() == id) {
				return r;
			}
		}
		return null;
	}

	/** All expansion points: "refId_spanId" -> HTML of the element with that id in the reference. */
	public HashMap getExpansionCache() {
		return expansionCache;
	}

	/** The HTML of one expansion point, or null. */
	public String getExpansionCache(int refId, String spanId) {
		return expansionCache.get(refId + "_" + spanId);
	}

	private static final Pattern ID_TAG = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*?\\bid\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>");

	private static boolean isHtml(StudyReference r) {
		return r.getType() != null && (r.getType().equalsIgnoreCase("html") || r.getType().equalsIgnoreCase("htm"))
				&& r.getData() != null;
	}

	/** The expansion points of the HTML study references: every element that has an id. */
	private void rebuildExpansionCache() {
		synchronized (expansionCache) {
			expansionCache.clear();
			parsedData.clear();
			for (StudyReference r : studyrefs.values()) {
				parsedData.put(r, r.getData());
				if (!isHtml(r)) {
					continue;
				}
				String html = new String(r.getData(), StandardCharsets.UTF_8);
				Matcher m = ID_TAG.matcher(html);
				while (m.find()) {
					int end = closeOf(html, m.group(1), m.end());
					expansionCache.put(r.getId() + "_" + m.group(2), html.substring(m.end(), end < 0 ? html.length() : end));
				}
			}
		}
	}

	/** Start of the close tag matching an element opened before from, or -1. */
	private static int closeOf(String html, String tag, int from) {
		Matcher m = Pattern.compile("<(/?)" + Pattern.quote(tag) + "\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
		int depth = 1;
		int pos = from;
		while (m.find(pos)) {
			if (m.group(1).length() > 0) {
				if (--depth == 0) {
					return m.start();
				}
			} else if (!m.group().endsWith("/>")) {
				depth++;
			}
			pos = m.end();
		}
		return -1;
	}

	/**
	 * Adds text to HTML study reference refId as a new expansion point tagName (a span with
	 * that id), placed after the element with id spanId (at the end of the body when there is
	 * none).
	 */
	public void addExpansionPoint(int refId, String spanId, String tagName, String text) throws Exception {
		StudyReference r = studyReferenceById(refId);
		if (r == null) {
			throw new Exception("Study Reference " + refId + " does not exist");
		}
		if (!isHtml(r)) {
			throw new Exception("Study Reference " + r.getName() + " is not an HTML document");
		}
		if (expansionCache.containsKey(refId + "_" + tagName)) {
			throw new Exception("Study Reference " + r.getName() + " already has " + tagName);
		}
		String html = new String(r.getData(), StandardCharsets.UTF_8);
		String span = "<span id=\"" + tagName + "\">" + text + "</span>";
		int at = -1;
		Matcher m = ID_TAG.matcher(html);
		while (m.find()) {
			if (m.group(2).equals(spanId)) {
				int close = closeOf(html, m.group(1), m.end());
				at = close < 0 ? html.length() : html.indexOf('>', close) + 1;
				break;
			}
		}
		if (at < 0) {
			int body = html.toLowerCase().lastIndexOf("</body>");
			at = body < 0 ? html.length() : body;
		}
		r.setData((html.substring(0, at) + span + html.substring(at)).getBytes(StandardCharsets.UTF_8));
		rebuildExpansionCache();
		changedAndNotify(studyrefsWrapper);
	}

	/** Removes the element with id spanId (and its content) from study reference refId. */
	public void removeExpansionPoint(int refId, String spanId) throws Exception {
		StudyReference r = studyReferenceById(refId);
		if (r == null || !isHtml(r)) {
			throw new Exception("Study Reference " + refId + " does not exist");
		}
		String html = new String(r.getData(), StandardCharsets.UTF_8);
		Matcher m = ID_TAG.matcher(html);
		while (m.find()) {
			if (m.group(2).equals(spanId)) {
				int close = closeOf(html, m.group(1), m.end());
				int end = close < 0 ? m.end() : html.indexOf('>', close) + 1;
				r.setData((html.substring(0, m.start()) + html.substring(end)).getBytes(StandardCharsets.UTF_8));
				rebuildExpansionCache();
				changedAndNotify(studyrefsWrapper);
				return;
			}
		}
		throw new Exception("Study Reference " + r.getName() + " has no " + spanId);
	}

	private static final Pattern SREF = Pattern.compile("sref:(\\d+)_([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Turns the study-reference links of an HTML text ({@code <a href="sref:<refId>_<spanId>">})
	 * into the links the editor's viewer opens: {@code local:<refId>:<spanId>}.
	 */
	public String handleExpansion(String html) {
		if (html == null) {
			return null;
		}
		Matcher m = SREF.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("local:" + m.group(1) + ":" + m.group(2)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Null when every sref: link of the (lower-case) text names an expansion point, else the bad ones. */
	public String validateExpansions(String lowerText) {
		if (lowerText == null) {
			return null;
		}
		Set<String> known = new HashSet<String>();
		for (String k : expansionCache.keySet()) {
			known.add(k.toLowerCase());
		}
		StringBuilder bad = new StringBuilder();
		Matcher m = SREF.matcher(lowerText);
		while (m.find()) {
			String key = (m.group(1) + "_" + m.group(2)).toLowerCase();
			if (!known.contains(key)) {
				if (bad.length() > 0) {
					bad.append(", ");
				}
				bad.append(key);
			}
		}
		return bad.length() == 0 ? null : bad.toString();
	}

	// ---------------------------------------------------------------- authors

	/** A new author; the first one of a bank is its administrator. Not added yet. */
	public Author createNewAuthor(String name, String password) {
		return new Author(newId(), name, password, authors.isEmpty());
	}

	/** Adds an author; false when the logged-in user is not an administrator. */
	public boolean addNewAuthor(Author a) {
		if (loggedinuser != null && !loggedinuser.isAdmin()) {
			return false;
		}
		authors.put(a.getId(), a);
		changedAndNotify(authorsWrapper);
		return true;
	}

	/** Removes an author; false (and nothing removed) for an administrator. */
	public boolean removeAuthor(Author a) {
		if (a.isAdmin()) {
			return false;
		}
		authors.remove(a.getId());
		changedAndNotify(authorsWrapper);
		return true;
	}

	public Author getAuthor(Integer id) {
		return id == null ? null : authors.get(id);
	}

	// ---------------------------------------------------------------- tests

	/** A new environment, not added yet; null when the name is taken. */
	public TestEnvironment createNewTestEnvironment(String name) {
		for (TestEnvironment te : testEnvironments) {
			if (te.getName() != null && te.getName().equals(name)) {
				return null;
			}
		}
		TestEnvironment te = new TestEnvironment();
		te.setName(name);
		return te;
	}

	public void addNewTestEnvironment(TestEnvironment te) {
		testEnvironments.add(te);
		envNames.put(te, te.getName());
		if (!testCriterias.containsKey(te.getName())) {
			testCriterias.put(te.getName(), new ArrayList<TestCriteria>());
		}
		changedAndNotify(testEnvsWrapper);
		criteriasWrapper.notifyObservers();
	}

	/** Removes an environment and its criteria. */
	public void removeTestEnvironment(TestEnvironment te) {
		testEnvironments.remove(te);
		envNames.remove(te);
		testCriterias.remove(te.getName());
		changedAndNotify(testEnvsWrapper);
		criteriasWrapper.notifyObservers();
	}

	/** Re-keys the criteria of environments whose name was edited. */
	private void followEnvironmentRenames() {
		for (TestEnvironment te : testEnvironments) {
			String old = envNames.get(te);
			String now = te.getName();
			if (old != null && now != null && !old.equals(now) && !testCriterias.containsKey(now)) {
				ArrayList<TestCriteria> l = testCriterias.remove(old);
				if (l != null) {
					for (TestCriteria tc : l) {
						tc.setEnvname(now);
					}
					testCriterias.put(now, l);
				}
				envNames.put(te, now);
			}
		}
	}

	/** A new range criteria named name at the end of envName's tests; null when the name is taken. */
	public TestCriteria addNewTestCriteria(String envName, String name) {
		ArrayList<TestCriteria> l = testCriterias.get(envName);
		if (l == null) {
			l = new ArrayList<TestCriteria>();
			testCriterias.put(envName, l);
		}
		for (TestCriteria tc : l) {
			if (name.equals(tc.getName())) {
				return null;
			}
		}
		TestCriteria tc = new TestCriteria(envName, name);
		tc.setType(1);
		l.add(tc);
		changedAndNotify(criteriasWrapper);
		return tc;
	}

	public void removeTestCriteria(TestCriteria tc) {
		List<TestCriteria> l = testCriterias.get(tc.getEnvname());
		if (l != null) {
			for (Iterator<TestCriteria> it = l.iterator(); it.hasNext();) {
				if (it.next() == tc) {
					it.remove();
				}
			}
		}
		changedAndNotify(criteriasWrapper);
	}

	/** Moves test name of envName to position newIndex; returns its old position. */
	public int moveTestCriteria(String envName, String name, int newIndex) throws Exception {
		List<TestCriteria> l = testCriterias.get(envName);
		if (l == null) {
			throw new Exception("No test environment " + envName);
		}
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).getName().equals(name)) {
				if (newIndex < 0 || newIndex >= l.size()) {
					throw new Exception("Position " + newIndex + " is outside 0 - " + (l.size() - 1));
				}
				l.add(newIndex, l.remove(i));
				changedAndNotify(criteriasWrapper);
				return i;
			}
		}
		throw new Exception("No test " + name + " in " + envName);
	}
}

package app.model;

/**
 * One test of a test environment: how its questions are chosen.
 * type 0 = NOQ random questions (of the selected toughness levels and, when ranges are given,
 * sections; minus excludeQids), 1 = per section range rows {sectionId, start, end} (1-based,
 * 0 = unset) over the selected toughness levels, 2 = the hard-coded questionIds,
 * 3 = dynamic: the ids given by the server (questionIds once fetched).
 */
public class TestCriteria implements java.io.Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String envname;
	private String comments;
	private int type;
	private boolean disabled;
	private int[][] sectionranges;
	private int[] toughnesslevels;
	private int NOQ;
	private String[] excludeQids;
	private String[] questionIds;
	private String onlineparams;
	private String onlinedesc;
	private boolean useserverurl;
	private String alternateURL;

	public TestCriteria() {
	}

	TestCriteria(String envname, String name) {
		this.envname = envname;
		this.name = name;
	}

	public Object clone() {
		TestCriteria c = new TestCriteria();
		c.copyFrom(this);
		return c;
	}

	/** Deep copy of every field of t (arrays included). */
	public void copyFrom(TestCriteria t) {
		name = t.name;
		envname = t.envname;
		comments = t.comments;
		type = t.type;
		disabled = t.disabled;
		if (t.sectionranges == null) {
			sectionranges = null;
		} else {
			sectionranges = new int[t.sectionranges.length][];
			for (int i = 0; i < sectionranges.length; i++) {
				sectionranges[i] = t.sectionranges[i] == null ? null : t.sectionranges[i].clone();
			}
		}
		toughnesslevels = t.toughnesslevels == null ? null : t.toughnesslevels.clone();
		NOQ = t.NOQ;
		excludeQids = t.excludeQids == null ? null : t.excludeQids.clone();
		questionIds = t.questionIds == null ? null : t.questionIds.clone();
		onlineparams = t.onlineparams;
		onlinedesc = t.onlinedesc;
		useserverurl = t.useserverurl;
		alternateURL = t.alternateURL;
	}

	/**
	 * The number of questions the test asks: NOQ for random, the sum of the set ranges'
	 * sizes for range, the number of ids for hard-coded and dynamic.
	 */
	public int calcNOQ() {
		switch (type) {
		case 0:
			return NOQ;
		case 1:
			int n = 0;
			if (sectionranges != null) {
				for (int[] r : sectionranges) {
					if (r[1] != 0 && r[2] != 0) {
						n += r[2] - r[1] + 1;
					}
				}
			}
			return n;
		default:
			return questionIds == null ? 0 : questionIds.length;
		}
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getEnvname() {
		return envname;
	}

	void setEnvname(String envname) {
		this.envname = envname;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public int[][] getSectionranges() {
		return sectionranges;
	}

	public void setSectionranges(int[][] sectionranges) {
		this.sectionranges = sectionranges;
	}

	public int[] getToughnesslevels() {
		return toughnesslevels;
	}

	public void setToughnesslevels(int[] toughnesslevels) {
		this.toughnesslevels = toughnesslevels;
	}

	public int getNOQ() {
		return NOQ;
	}

	public void setNOQ(int nOQ) {
		NOQ = nOQ;
	}

	public String[] getExcludeQids() {
		return excludeQids;
	}

	public void setExcludeQids(String[] excludeQids) {
		this.excludeQids = excludeQids;
	}

	public String[] getQuestionIds() {
		return questionIds;
	}

	public void setQuestionIds(String[] questionIds) {
		this.questionIds = questionIds;
	}

	public String getOnlineparams() {
		return onlineparams;
	}

	public void setOnlineparams(String onlineparams) {
		this.onlineparams = onlineparams;
	}

	public String getOnlinedesc() {
		return onlinedesc;
	}

	public void setOnlinedesc(String onlinedesc) {
		this.onlinedesc = onlinedesc;
	}

	public boolean isUseserverurl() {
		return useserverurl;
	}

	public void setUseserverurl(boolean useserverurl) {
		this.useserverurl = useserverurl;
	}

	public String getAlternateURL() {
		return alternateURL;
	}

	public void setAlternateURL(String alternateURL) {
		this.alternateURL = alternateURL;
	}

	public String toString() {
		return name;
	}
}

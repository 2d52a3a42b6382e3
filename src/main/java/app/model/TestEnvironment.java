/*
 * Holds a test environment's settings as a serializable JavaBean: its name and description, the
 * pass percentage, the seconds per question, display and scoring flags, and the online options
 * (parameters, description, server URL choice and alternate URL). Every property has a getter and
 * setter pair with no checks, and boolean properties are read through is- methods as bean
 * conventions expect, so tools that introspect properties can edit it. No field depends on another
 * within this class.
 */
package app.model;

/**
 * A test environment (a JavaBean shown in the environment sheets); its tests are the bank's
 * test criteria under its name.
 */
public class TestEnvironment implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	/**
	 * Stored as given, because this class does not check its range.
	 */
	private double passpercent;
	/**
	 * Has no bound, so zero or negative values pass through unchanged.
	 */
	private int secsperq;
	private boolean shownoc;
	private boolean enforcesecsperq;
	private boolean instanteval;
	private boolean showcurrentscore;
	private boolean allowuserstocreatetests;
	private boolean online;
	/**
	 * These four online fields have the same names as those in TestCriteria. Nothing here copies
	 * values between the two classes.
	 */
	private String onlineparams;
	private String onlinedesc;
	private boolean useserverurl;
	private String alternateURL;
	private boolean overridetest;

	/**
	 * Public and taking no arguments, which JavaBean tools need to create an instance. All flags
	 * start false, numbers start at zero and strings start null.
	 */
	public TestEnvironment() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getPasspercent() {
		return passpercent;
	}

	public void setPasspercent(double passpercent) {
		this.passpercent = passpercent;
	}

	public int getSecsperq() {
		return secsperq;
	}

	public void setSecsperq(int secsperq) {
		this.secsperq = secsperq;
	}

	public boolean isShownoc() {
		return shownoc;
	}

	public void setShownoc(boolean shownoc) {
		this.shownoc = shownoc;
	}

	public boolean isEnforcesecsperq() {
		return enforcesecsperq;
	}

	public void setEnforcesecsperq(boolean enforcesecsperq) {
		this.enforcesecsperq = enforcesecsperq;
	}

	public boolean isInstanteval() {
		return instanteval;
	}

	public void setInstanteval(boolean instanteval) {
		this.instanteval = instanteval;
	}

	public boolean isShowcurrentscore() {
		return showcurrentscore;
	}

	public void setShowcurrentscore(boolean showcurrentscore) {
		this.showcurrentscore = showcurrentscore;
	}

	public boolean isAllowuserstocreatetests() {
		return allowuserstocreatetests;
	}

	public void setAllowuserstocreatetests(boolean allowuserstocreatetests) {
		this.allowuserstocreatetests = allowuserstocreatetests;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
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

	public boolean isOverridetest() {
		return overridetest;
	}

	public void setOverridetest(boolean overridetest) {
		this.overridetest = overridetest;
	}

	/**
	 * Returns null for an environment whose name was never set.
	 */
	public String toString() {
		return name;
	}
}

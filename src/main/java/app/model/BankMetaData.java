/*
 * Carries the bank-wide properties as private fields with a plain getter and setter each.
 * QuestionBank writes the whole object as the first item after the file header and reads it back
 * on load. A new bank gets its id and name from the file name, qid prefix "Q" and version 1.0.
 */
package app.model;

/**
 * The bank's properties (a JavaBean shown in the "Bank Info" sheet). The private key is
 * transient: it is known only after the key check and is never written to the bank file.
 */
public class BankMetaData implements java.io.Serializable {
	/**
	 * Kept fixed so bank files stay readable as fields are added. Java serialization fills fields
	 * missing from an older file with their defaults (null, 0, false), while a renamed field loses
	 * its stored value.
	 */
	private static final long serialVersionUID = 1L;

	private String companyname;
	private String companyurl;
	private String companycontact;
	private String bankid;
	private String bankname;
	/**
	 * Set to 1 and 0 for a new bank; separate from the writer's major and minor version that
	 * QuestionBank writes into the file header.
	 */
	private int majorversion;
	private int minorversion;
	private String homepageurl;
	private String serverurl;
	private String updateurl;
	/**
	 * Start of every qid QuestionBank.getNewQuestionId makes, as prefix.user.n; null is taken as
	 * an empty prefix, giving ".U.1" for the first qid with no user logged in.
	 */
	private String qidPrefix;
	private int imageid;
	private int bigimageid;
	/**
	 * Id of the image whose bytes QuestionBank.write puts in the file header; 0, or an id with no
	 * image, writes null there.
	 */
	private int splashimageid;
	private double passpercent;
	private boolean licensed;
	private boolean onlinelicensing;
	private String licenseurl;
	private String licenseurlalt;
	private String licenseparams;
	private String chatserverurl;
	private String toughnesslabel;
	private String sectionlabel;
	private String minetsviewerversion;
	private String banknotes;
	private String bankpublickey;
	/**
	 * Transient, so it is null after every load; QuestionBank.saveDuplicateAs sets it on the
	 * reloaded copy by hand.
	 */
	private transient String bankprivatekey;

	public String getCompanyname() {
		return companyname;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getCompanyurl() {
		return companyurl;
	}

	public void setCompanyurl(String companyurl) {
		this.companyurl = companyurl;
	}

	public String getCompanycontact() {
		return companycontact;
	}

	public void setCompanycontact(String companycontact) {
		this.companycontact = companycontact;
	}

	public String getBankid() {
		return bankid;
	}

	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	public String getBankname() {
		return bankname;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	public int getMajorversion() {
		return majorversion;
	}

	public void setMajorversion(int majorversion) {
		this.majorversion = majorversion;
	}

	public int getMinorversion() {
		return minorversion;
	}

	public void setMinorversion(int minorversion) {
		this.minorversion = minorversion;
	}

	public String getHomepageurl() {
		return homepageurl;
	}

	public void setHomepageurl(String homepageurl) {
		this.homepageurl = homepageurl;
	}

	public String getServerurl() {
		return serverurl;
	}

	public void setServerurl(String serverurl) {
		this.serverurl = serverurl;
	}

	public String getUpdateurl() {
		return updateurl;
	}

	public void setUpdateurl(String updateurl) {
		this.updateurl = updateurl;
	}

	public String getQidPrefix() {
		return qidPrefix;
	}

	public void setQidPrefix(String qidPrefix) {
		this.qidPrefix = qidPrefix;
	}

	public int getImageid() {
		return imageid;
	}

	public void setImageid(int imageid) {
		this.imageid = imageid;
	}

	public int getBigimageid() {
		return bigimageid;
	}

	public void setBigimageid(int bigimageid) {
		this.bigimageid = bigimageid;
	}

	public int getSplashimageid() {
		return splashimageid;
	}

	public void setSplashimageid(int splashimageid) {
		this.splashimageid = splashimageid;
	}

	public double getPasspercent() {
		return passpercent;
	}

	public void setPasspercent(double passpercent) {
		this.passpercent = passpercent;
	}

	public boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public boolean isOnlinelicensing() {
		return onlinelicensing;
	}

	public void setOnlinelicensing(boolean onlinelicensing) {
		this.onlinelicensing = onlinelicensing;
	}

	public String getLicenseurl() {
		return licenseurl;
	}

	public void setLicenseurl(String licenseurl) {
		this.licenseurl = licenseurl;
	}

	public String getLicenseurlalt() {
		return licenseurlalt;
	}

	public void setLicenseurlalt(String licenseurlalt) {
		this.licenseurlalt = licenseurlalt;
	}

	public String getLicenseparams() {
		return licenseparams;
	}

	public void setLicenseparams(String licenseparams) {
		this.licenseparams = licenseparams;
	}

	public String getChatserverurl() {
		return chatserverurl;
	}

	public void setChatserverurl(String chatserverurl) {
		this.chatserverurl = chatserverurl;
	}

	public String getToughnesslabel() {
		return toughnesslabel;
	}

	public void setToughnesslabel(String toughnesslabel) {
		this.toughnesslabel = toughnesslabel;
	}

	public String getSectionlabel() {
		return sectionlabel;
	}

	public void setSectionlabel(String sectionlabel) {
		this.sectionlabel = sectionlabel;
	}

	public String getMinetsviewerversion() {
		return minetsviewerversion;
	}

	public void setMinetsviewerversion(String minetsviewerversion) {
		this.minetsviewerversion = minetsviewerversion;
	}

	public String getBanknotes() {
		return banknotes;
	}

	public void setBanknotes(String banknotes) {
		this.banknotes = banknotes;
	}

	public String getBankpublickey() {
		return bankpublickey;
	}

	public void setBankpublickey(String bankpublickey) {
		this.bankpublickey = bankpublickey;
	}

	public String getBankprivatekey() {
		return bankprivatekey;
	}

	/**
	 * The value stays on this object only; a bank loaded from the written file gets null here
	 * until it is set again.
	 */
	public void setBankprivatekey(String bankprivatekey) {
		this.bankprivatekey = bankprivatekey;
	}
}

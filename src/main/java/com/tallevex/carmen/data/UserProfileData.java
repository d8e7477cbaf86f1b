/*
 * Mutable holder for a user's profile and heart balance. The string getters for contact and
 * account fields return an empty string in place of null, so callers need no null checks. schoolId
 * instead starts as an empty string and returns whatever was last set. The three heart counters
 * are kept apart and combined only in getAvailableHearts.
 */
package com.tallevex.carmen.data;

public class UserProfileData {
	private String phoneNumber;
	private String countryCode;
	private String username;
	private String facebookId;
	private String accountName;
	private String phoneNumberVerification;
	private String screenname;
	/**
	 * Heart counters start at zero; the balance is derived from them, never stored.
	 */
	private long heartsCount = 0l;
	private long heartsSpent = 0l;
	private long heartsBought = 0l;
	private String schoolId = "";
	/**
	 * schoolGrade and schoolLetter default to 0 when never set.
	 */
	private int schoolGrade;
	private int schoolLetter;

	
	public UserProfileData() {
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getPhoneNumber(){
		return phoneNumber != null ? phoneNumber : "";
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}	
	public String getCountryCode(){
		return countryCode != null ? countryCode : "";
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername(){
		return username != null ? username : "";
	}	
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getFacebookId() {
		return facebookId != null ? facebookId : "";
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getAccountName(){
		return accountName != null ? accountName : "";
	}

	public void setPhoneNumberVerification(String phoneNumberVerification) {
		this.phoneNumberVerification = phoneNumberVerification;
	}
	public String getPhoneNumberVerification(){
		return phoneNumberVerification != null ? phoneNumberVerification : "";
	}
	public String getScreenname() {
		return screenname != null ? screenname : "";
	}
	public void setScreenname(String screenname) {
		this.screenname = screenname;
	}

	public long getHeartsCount() {
		return heartsCount;
	}

	public void setHeartsCount(long heartsCount) {
		this.heartsCount = heartsCount;
	}
	public long getHeartsSpent() {
		return heartsSpent;
	}

	public void setHeartsSpent(long heartsSpent) {
		this.heartsSpent = heartsSpent;
	}

	/**
	 * Adds to the running spent total rather than replacing it; for example, spent 3 then
	 * addHeartsSpent(2) gives 5.
	 */
	public void addHeartsSpent(long heartsSpent) {
		this.heartsSpent += heartsSpent;
	}

	/**
	 * Balance is granted plus bought minus spent: count 10, bought 5, spent 3 gives 12. It goes
	 * negative if spending exceeds both.
	 */
	public long getAvailableHearts() {
		return heartsCount + heartsBought - heartsSpent;
	}

	public long getHeartsBought() {
		return heartsBought;
	}

	public void setHeartsBought(long heartsBought) {
		this.heartsBought = heartsBought;
	}

	/**
	 * No null guard here, unlike the string getters above; setSchoolId(null) makes this return
	 * null.
	 */
	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public int getSchoolGrade() {
		return schoolGrade;
	}

	public void setSchoolGrade(int schoolGrade) {
		this.schoolGrade = schoolGrade;
	}

	public int getSchoolLetter() {
		return schoolLetter;
	}

	public void setSchoolLetter(int schoolLetter) {
		this.schoolLetter = schoolLetter;
	}
}

/*
 * A plain holder for the five text fields that a headline's detail view reads: name, description,
 * URL, update date and author. Each field has its own getter and setter, which do no checks and no
 * conversion, so any field stays null until it is set.
 */
package com.velnorel.java.beans;

/**
 * What the detail screen shows of one headline.
 */
public class HeadlineDetailDesInfo {
	private String mHeadlineName;
	private String mHeadlineDescription;
	private String mHeadlineUrl;
	/**
	 * The update date is kept as the string it was given; nothing here parses it or checks its
	 * format.
	 */
	private String mUpDate;
	private String mHeadlineAuthor;

	public String getHeadlineName() {
		return mHeadlineName;
	}

	public void setHeadlineName(String headlineName) {
		mHeadlineName = headlineName;
	}

	public String getHeadlineDescription() {
		return mHeadlineDescription;
	}

	public void setHeadlineDescription(String headlineDescription) {
		mHeadlineDescription = headlineDescription;
	}

	public String getHeadlineUrl() {
		return mHeadlineUrl;
	}

	public void setHeadlineUrl(String headlineUrl) {
		mHeadlineUrl = headlineUrl;
	}

	public String getUpDate() {
		return mUpDate;
	}

	public void setUpDate(String upDate) {
		mUpDate = upDate;
	}

	public String getHeadlineAuthor() {
		return mHeadlineAuthor;
	}

	public void setHeadlineAuthor(String headlineAuthor) {
		mHeadlineAuthor = headlineAuthor;
	}
}

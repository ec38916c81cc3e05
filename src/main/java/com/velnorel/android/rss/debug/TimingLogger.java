/*
 * Collects labelled timestamps and prints, for each split, the time since the one before.
 */
package com.velnorel.android.rss.debug;

import java.util.ArrayList;

/**
 * Records the time between named splits of one piece of work and writes them out through
 * Debugger.
 */
public class TimingLogger {
	private final String mTag;
	private String mTitle = "";
	/**
	 * Construction time is the base both for the first split and for the total.
	 */
	private final long mStart = System.currentTimeMillis();
	private final ArrayList<String> mSplits = new ArrayList<String>();
	private final ArrayList<Long> mTimes = new ArrayList<Long>();

	public TimingLogger(String tag) {
		mTag = tag;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void addSplit(String label) {
		mSplits.add(label);
		mTimes.add(System.currentTimeMillis());
	}

	public void dumpToLog() {
		Debugger.print(mTag, mTitle + ": begin");
		long previous = mStart;
		for (int i = 0; i < mSplits.size(); i++) {
			Debugger.print(mTag, mTitle + ":      " + (mTimes.get(i) - previous) + " ms, " + mSplits.get(i));
			previous = mTimes.get(i);
		}
		// The total runs from construction to the last split, and is 0 with no splits. For
		// example, splits at 100 and 250 ms print 100, then 150, and a total of 250.
		Debugger.print(mTag, mTitle + ": end, " + (previous - mStart) + " ms");
	}
}

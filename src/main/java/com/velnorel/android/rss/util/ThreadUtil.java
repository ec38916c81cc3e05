package com.velnorel.android.rss.util;

public class ThreadUtil {

  /**
   * Thread.sleep(), except that interrupt exceptions are swallowed.
   * 
   * @param interval
   *            the duration in milliseconds to sleep.
   */
  public static void sleepWithOutException(long interval) {
    try {
      Thread.sleep(interval);
    } catch (InterruptedException ie) {
    }
  }
}

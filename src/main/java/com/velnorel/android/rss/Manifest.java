package com.velnorel.android.rss;

/**
 * Permission names are kept as constants so callers share one exact string.
 */
public final class Manifest
{
    public static final class permission
    {
        /** Permission to use the RSS service. */
        public static final String USE_RSS_SERVICE = "com.velnorel.android.USE_RSS_SERVICE";
    }
}

package com.android.util;

/**
 * XPath expressions for reading an RSS 2.0 document with dom4j: the items, then the fields of
 * each item relative to it.
 */
public class ParseConstant {
	public static final String RSS_DOM_CHILRDEN_ROOT = "/rss/channel/item";
	public static final String RSS_DOM_CHILRDEN_ROOT_TITLE = "title";
	public static final String RSS_DOM_CHILRDEN_ROOT_LINK = "link";
	public static final String RSS_DOM_ROOT_DESCRIPTION = "description";
}

package com.velnorel.android.rss.db;

import java.util.Map;

/**
 * Parent of the column classes: each names its table and maps its columns to their SQL type and
 * constraint text, from which the CREATE TABLE statement is built.
 */
public abstract class DatabaseColumns {

	protected abstract Map<String, String> getTableMap();

	public abstract String getTableName();

	public String getTableCreateor() {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + getTableName() + " (");
		String separator = "";
		for (Map.Entry<String, String> column : getTableMap().entrySet()) {
			sql.append(separator).append(column.getKey()).append(' ').append(column.getValue());
			separator = ", ";
		}
		return sql.append(");").toString();
	}

	/**
	 * Every table of the database, in creation order.
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends DatabaseColumns>[] getSubClasses() {
		return new Class[] { CategoryColumns.class, ChannelColumns.class, HeadlineColumns.class,
				TagMapColumns.class, KeywordMapColumns.class, PreinstallColumns.class,
				UpdateErrorChannelsColumns.class };
	}
}

package com.velnorel.android.rss.util;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Reads an HTTP entity as text in the charset its Content-Type names.
 */
public class EntityUtils {

	/**
	 * A page's text and the charset it was decoded with (null when neither the entity nor the
	 * caller named one and the platform default was used).
	 */
	public static class HtmlContent {
		public String data;
		public String charset;
	}

	public static HtmlContent toHtmlContent(HttpEntity entity, String defaultCharset) throws IOException {
		HtmlContent content = new HtmlContent();
		String charset = org.apache.http.util.EntityUtils.getContentCharSet(entity);
		content.charset = charset != null ? charset : defaultCharset;
		byte[] bytes = org.apache.http.util.EntityUtils.toByteArray(entity);
		content.data = content.charset != null ? new String(bytes, content.charset) : new String(bytes);
		return content;
	}
}

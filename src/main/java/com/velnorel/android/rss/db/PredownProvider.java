/*
 * A content provider that serves files for reading only. openFile places the URI path under a
 * fixed directory on external storage and opens the file there read-only. getType marks .html
 * paths as text/html. query, insert, delete and update do nothing and return null or 0.
 */
package com.velnorel.android.rss.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the pages that HtmlDownloader saves under /sdcard/rssreader/predown: the path of
 * content://com.velnorel.provider.AndroidRSSReader.predown/<id>/<id>.html is read from there, and
 * so are the images the page names beside it.
 */
public class PredownProvider extends ContentProvider {
	private static final String PREDOWN_PATH = "/sdcard/rssreader/predown";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI path, e.g. /12/12.html, is appended under PREDOWN_PATH. A missing file or a
		// directory gives FileNotFoundException.
		File file = new File(PREDOWN_PATH, uri.getPath());
		if (!file.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Any other file, such as an image, gets no MIME type.
		return uri.getPath().endsWith(".html") ? "text/html" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

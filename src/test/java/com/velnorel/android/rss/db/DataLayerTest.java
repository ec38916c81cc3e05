/*
 * Tests the category, channel and headline managers against the app's content provider, with
 * HeadlineAdder turning ROME SyndEntry lists into stored headlines. Each test builds its data
 * through the managers, AppFlow.addChannel or the content resolver, and reads it back through the
 * same managers. Together they cover cascading deletes, the skipping of repeated titles, counts,
 * read and lock marks, geo outlines and search text that holds a quote.
 */
package com.velnorel.android.rss.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.service.HeadlineAdder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Context mContext;
	private CategoryManager mCategories;
	private ChannelManager mChannels;
	private HeadlineManager mHeadlines;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mCategories = new CategoryManager(mContext);
		mChannels = new ChannelManager(mContext);
		mHeadlines = new HeadlineManager(mContext);
	}

	private int addChannel(String name, String url, int categoryId) {
		return AppFlow.addChannel(mContext, name, url, categoryId);
	}

	/**
	 * Builds bare entries that carry only a title and a link made from the title's hashCode. Equal
	 * titles therefore get equal links, so a repeat differs in neither.
	 */
	private static List<SyndEntry> entries(String... titles) {
		List<SyndEntry> list = new ArrayList<SyndEntry>();
		for (String title : titles) {
			SyndEntry entry = new SyndEntryImpl();
			entry.setTitle(title);
			entry.setLink("http://127.0.0.1/" + title.hashCode());
			list.add(entry);
		}
		return list;
	}

	@Test
	public void categoryAddRenameDeleteRemovesItsChannelsAndHeadlines() {
		// the database is upgraded from an older version first; a deleted category still takes its channels' headlines
		android.content.ContentProviderClient client = mContext.getContentResolver()
				.acquireContentProviderClient(CategoryColumns.CONTENT_URI);
		// Reads the provider's private mDBHelper field by reflection, so the upgrade from version
		// 6 to 7 runs on the live database before the category checks.
		android.database.sqlite.SQLiteOpenHelper helper = org.robolectric.util.ReflectionHelpers.getField(
				client.getLocalContentProvider(), "mDBHelper");
		// The client is needed only to reach the provider, so it is closed before the helper is
		// used.
		client.close();
		helper.onUpgrade(helper.getWritableDatabase(), 6, 7);
		assertTrue(mCategories.addCategory("News"));
		assertFalse("a second category of the same name is refused", mCategories.addCategory("News"));
		int id = mCategories.getCategoryId("News");
		assertTrue(mCategories.renameCategory(id, "World"));
		assertEquals("World", mCategories.getCategory(id).getCategoryName());

		int channelId = addChannel("Feed", "http://127.0.0.1/feed.xml", id);
		new HeadlineAdder(mHeadlines, channelId).insert(entries("one", "two"));
		assertEquals(2, mHeadlines.listHeadline(channelId).length);

		// The row is inserted through the resolver rather than the manager, to check the Uri the
		// provider returns: CONTENT_URI followed by the new row's id.
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("category_name", "Sport");
		android.net.Uri added = mContext.getContentResolver().insert(CategoryColumns.CONTENT_URI, values);
		assertEquals("an inserted row is addressed in its own table",
				CategoryColumns.CONTENT_URI + "/" + mCategories.getCategoryId("Sport"), added.toString());

		// The category is removed with true as the second argument. After that, its channel and
		// the channel's headlines must be gone as well.
		assertTrue(mCategories.removeCategory(id, true));
		assertFalse(mCategories.isCategoryExist(id));
		assertNull(mChannels.getChannel(channelId));
		assertEquals(0, mHeadlines.listHeadline(channelId).length);
	}

	@Test
	public void headlinesSkipRepeatedTitlesAndKeepTheChannelCounts() {
		mCategories.addCategory("Tech");
		int channelId = addChannel("Feed", "http://127.0.0.1/tech.xml", mCategories.getCategoryId("Tech"));
		HeadlineAdder adder = new HeadlineAdder(mHeadlines, channelId);
		// The second insert, of "a" and "d", adds only "d". The return value therefore counts new
		// rows, and four headlines end up stored.
		assertEquals(3, adder.insert(entries("a", "b", "c")));
		assertEquals(1, adder.insert(entries("a", "d")));
		assertEquals(4, mHeadlines.listHeadline(channelId).length);

		// the refresh controllers store the counts after adding
		assertTrue(mChannels.updateChannelCount(channelId, 4, 4));

		// Both counts read 4, as stored above. The unread count then follows setReadMark: it drops
		// from 4 to 3 when the headline is marked read and returns to 4 when the mark is cleared.
		assertEquals(4, mHeadlines.getTotalHeadlinesCount(channelId));
		assertEquals(4, mHeadlines.getUnReadHeadlinesCount(channelId));

		// Updating a headline with its own stored values must still return true.
		int first = mHeadlines.listHeadlineId(channelId)[0];
		assertTrue("an update of a stored headline reports success",
				mHeadlines.updateHeadline(mHeadlines.getHeadline(first)));
		assertTrue(mHeadlines.setReadMark(first, true));
		assertEquals(3, mHeadlines.getUnReadHeadlinesCount(channelId));
		assertTrue(mHeadlines.setReadMark(first, false));
		assertEquals(4, mHeadlines.getUnReadHeadlinesCount(channelId));

		assertTrue(mHeadlines.setLockMark(first, true));
		assertTrue(mHeadlines.getLockState(first));
		assertTrue(mHeadlines.setLockMark(first, false));
		assertFalse(mHeadlines.getLockState(first));

		// an area keeps each edge of its outline once, the closing edge included
		SyndEntry area = entries("area").get(0);
		com.sun.syndication.feed.module.georss.geometries.PositionList outline =
				new com.sun.syndication.feed.module.georss.geometries.PositionList();
		// Three points are given with no closing point. The stored geo item must still hold 6
		// latitudes, two for each of the edges (1,1)-(1,2), (1,2)-(2,2) and (2,2)-(1,1).
		outline.add(1, 1);
		outline.add(1, 2);
		outline.add(2, 2);
		com.sun.syndication.feed.module.georss.geometries.Polygon polygon =
				new com.sun.syndication.feed.module.georss.geometries.Polygon();
		polygon.setExterior(new com.sun.syndication.feed.module.georss.geometries.LinearRing(outline));
		com.sun.syndication.feed.module.georss.SimpleModuleImpl geo =
				new com.sun.syndication.feed.module.georss.SimpleModuleImpl();
		geo.setGeometry(polygon);
		area.getModules().add(geo);
		assertEquals(1, adder.insert(java.util.Collections.singletonList(area)));
		int points = 0;
		for (com.velnorel.android.rss.db.dao.Headline h : mHeadlines.listHeadline(channelId)) {
			if ("area".equals(h.getTitle())) {
				points = h.getGeoItem().getLatitude().size();
			}
		}
		assertEquals("three edges of two points each", 6, points);

		// a title with a control character is stored cleaned and still found as a repeat
		assertEquals(1, adder.insert(entries("e\u007f")));
		assertEquals(0, adder.insert(entries("e\u007f")));

		// Removing the channel directly, not through its category, also removes its headlines.
		assertTrue(mChannels.removeChannel(channelId));
		assertEquals(0, mHeadlines.listHeadline(channelId).length);
	}

	@Test
	public void searchFindsChannelsAndHeadlinesByAKeywordWithAQuote() {
		mCategories.addCategory("People");
		int categoryId = mCategories.getCategoryId("People");
		// The keyword holds a single quote, which would end a string literal in SQL text. Both the
		// channel search and the headline search must still match exactly one row.
		int channelId = addChannel("O'Neil daily", "http://127.0.0.1/oneil.xml", categoryId);
		addChannel("Other", "http://127.0.0.1/other.xml", categoryId);
		new HeadlineAdder(mHeadlines, channelId).insert(entries("Meet O'Neil", "Weather"));

		android.database.Cursor channels = mChannels.searchChannelsToCursor(categoryId, "O'Neil");
		assertEquals(1, channels.getCount());
		// Each cursor is closed once its rows are counted.
		channels.close();
		android.database.Cursor headlines = mHeadlines.searchHeadline(channelId, "O'Neil");
		assertEquals(1, headlines.getCount());
		headlines.close();
	}
}

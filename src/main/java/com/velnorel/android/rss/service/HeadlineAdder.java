/*
 * Turns a list of feed entries into Headline records for one channel and stores them in one
 * database transaction. insert reads the per-channel limit from Configer. entriesToHeadlines
 * builds at most that many Headline objects through parseHeadline, which also takes the first
 * enclosure, any GeoRSS shape and a timestamp. insertBatch adds each one through HeadlineManager,
 * then removeOverHeadlines trims the channel's stored list back to the limit before the
 * transaction is marked successful. The manager and channel id are fixed in the constructor and
 * used by every step.
 */
package com.velnorel.android.rss.service;

import com.velnorel.android.rss.db.RssDBProvider;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.sun.syndication.feed.module.georss.GeoRSSModule;
import com.sun.syndication.feed.module.georss.GeoRSSUtils;
import com.sun.syndication.feed.module.georss.geometries.AbstractGeometry;
import com.sun.syndication.feed.module.georss.geometries.Envelope;
import com.sun.syndication.feed.module.georss.geometries.LineString;
import com.sun.syndication.feed.module.georss.geometries.LinearRing;
import com.sun.syndication.feed.module.georss.geometries.Point;
import com.sun.syndication.feed.module.georss.geometries.Polygon;
import com.sun.syndication.feed.module.georss.geometries.PositionList;
import com.sun.syndication.feed.synd.SyndEnclosureImpl;
import com.sun.syndication.feed.synd.SyndEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class HeadlineAdder {

    /**
     * insertBatch checks this for null before each add.
     */
    private HeadlineManager mHeadlineManager = null;
    /**
     * Every parsed headline is tagged with this id, and removeOverHeadlines lists and trims the
     * stored headlines of this channel only.
     */
    private int mChannelId = -1;

    /**
     * Use to add Headline by Synds
     * 
     * @param manager HeadlineManager entity of operations of headline
     *            databases.
     * @param channelId int
     * */
    public HeadlineAdder(HeadlineManager manager, int channelId) {
        mHeadlineManager = manager;
        mChannelId = channelId;
    }

    /**
     * exec insert by a List of SyndEntry
     * 
     * @param entries List<SyndEntry>
     * @return int record count which has been inserted
     */
    public int insert(final List<SyndEntry> entries) {
        // A limit of 0 or less means no limit; the same value caps both how many entries are
        // converted and how many rows the channel keeps after trimming.
        int maxHeadline = Configer.getHeadlinePerChannel();
        Headline[] headlines = entriesToHeadlines(entries, maxHeadline);
        return insertBatch(headlines, maxHeadline);
    }

    private Headline[] entriesToHeadlines(final List<SyndEntry> entries,
            int maxHeadline) {
        // Only the first entries in list order are used: with 30 entries and a limit of 20, count
        // becomes 20; with a limit of 0 all 30 are converted.
        int count = entries.size();
        if (maxHeadline > 0 && count >= maxHeadline) {
            count = maxHeadline;
        }
        if (count < 0) {
            count = 0;
        }
        Headline[] headlines = new Headline[count];
        for (int i = 0; i < count; i++) {
            // An entry that fails to parse is skipped silently and leaves a null slot in the
            // array, which then reaches addHeadline inside insertBatch's per-item try.
            try {
                SyndEntry e = entries.get(i);
                headlines[i] = parseHeadline(e, mChannelId);
            } catch (Exception e) {
            }
        }

        return headlines;
    }

    /**
     * All adds and the trimming share one transaction; the result counts only the adds for which
     * addHeadline returned true, so 20 headlines with 3 rejected return 17.
     */
    private int insertBatch(final Headline[] headlines, int maxHeadline) {
        if (headlines == null) {
            return 0;
        }
        //begin a transaction
        RssDBProvider.beginTransaction();
        // setTransactionSuccessful is reached only when the loop and trimming finish with no
        // escaping exception, while the finally block ends the transaction in every case,
        // including after the return below.
        try {
            int count = 0;
            for (Headline h : headlines) {
                // The per-item try lets one failing add leave the rest of the batch running.
                try {
                    if (mHeadlineManager != null) {
                        if (mHeadlineManager.addHeadline(h)) {
                            ++count;
                        }
                    }
                } catch (Exception e) {
                }
            }

            //delete over count items per channel
            removeOverHeadlines(maxHeadline);
            //add a transaction mark
            RssDBProvider.setTransactionSuccessful();
            return count;
        } finally {
            //end a transaction
            RssDBProvider.endTransaction();
        }
    }
    
    /**
     * Removes unlocked headlines from the end of the channel's list until
     * at most maxHeadline remain.
     * @param maxHeadline limit of headlines per channel, no limit when not over 0
     */
    private void removeOverHeadlines(int maxHeadline) {
        // The fixed-size list from Arrays.asList is copied into an ArrayList so that remove(p)
        // below works.
        ArrayList<Headline> headlines = new ArrayList<Headline>(
        		Arrays.asList(mHeadlineManager.listHeadline(mChannelId)));
        // Each pass deletes one headline, the last unlocked one in the order listHeadline returns.
        // Example: limit 3 and list A,B,C,D,E with E locked: pass one removes D, pass two removes
        // C, and with 3 left the loop stops.
        while (maxHeadline > 0 && headlines.size() > maxHeadline) {
            int p = headlines.size();
            // p-- > 0 tests and then decrements, so the body sees p from size - 1 down to 0.
            while (p-- > 0) {
                //delete items which have not been locked from last one.
                if (headlines.get(p).isLocked() == false) {
                    mHeadlineManager.removeHeadline(headlines.get(p).getId());
                    headlines.remove(p);
                    break;
                }
            }
            
            //when all the items been locked,quit.
            if (p <= 0) {
                // When every item is locked the scan ends with p at -1 and the method returns,
                // leaving more than maxHeadline rows.
                return;
            }
        }
    }

    /**
     * A missing description becomes an empty string; title, link and author are copied as they
     * are, null or not.
     */
    private static Headline parseHeadline(SyndEntry entry, int channelId) {
        Headline h = new Headline();
        h.setChannelId(channelId);
        h.setDescription(entry.getDescription() == null ? "" : entry
                .getDescription().getValue());
        h.setTitle(entry.getTitle());
        h.setHeadlineURL(entry.getLink());
        h.setAuthor(entry.getAuthor());

        // Only the first enclosure is kept; any others are ignored.
        List<SyndEnclosureImpl> list = entry.getEnclosures();
        if (list != null && list.size() > 0) {
            if (list.iterator().hasNext()) {
                SyndEnclosureImpl se = list.iterator().next();
                h.setEnclosure_url(se.getUrl());
                h.setEnclosure_length(se.getLength());
                h.setEnclosure_type(se.getType());
            }
        }

        //create GeoRssModule 
        GeoRSSModule geoRSSModule = GeoRSSUtils.getGeoRSS(entry);
        // parseGEOInfo returns null when the entry has no GeoRSS data or an unsupported shape, so
        // the headline may hold no geo item.
        h.setGeoItem(parseGEOInfo(geoRSSModule));
        
        // The updated date wins; the published date is used when the updated date is missing or
        // not after the epoch, and the current time when neither is. Example: updated null and
        // published time 0 give System.currentTimeMillis().
        Date pd = entry.getUpdatedDate();
        if (pd == null || pd.getTime() <= 0) {
            pd = entry.getPublishedDate();
        }

        if (pd != null && pd.getTime() > 0) {
            h.setUpdateTime(pd.getTime());
        } else {
            h.setUpdateTime(System.currentTimeMillis());
        }

        return h;
    }
    
    /**
     * translate a GeoRssModule into a  GeoItem
     * @param geoRSSModule module read from an entry, may be null
     * @return the GeoItem, or null when there is no usable GEO info
     */
    private static Headline.GeoItem parseGEOInfo(GeoRSSModule geoRSSModule) {
    	// Coordinates are stored as ints in millionths of a degree, so latitude 12.345678 becomes
    	// 12345678, with the cast truncating toward zero. The latitude and longitude lists run in
    	// parallel: entry k of each is one point, and line shapes add points in pairs, one pair
    	// per segment.
    	Headline.GeoItem geoItem = null;
    	if (geoRSSModule == null) {
    		return null;
    	}
    	
    	// Position is checked before geometry, so a module holding both yields only a single
    	// point.
    	if (geoRSSModule.getPosition() != null) {
    		//Point
    		geoItem = new Headline.GeoItem();
    		geoItem.setType(Headline.GeoItem.GEO_POINT);
            geoItem.getLatitude().add((int) (geoRSSModule.getPosition()
            		.getLatitude() * 1000000));
            geoItem.getLongitude().add((int) (geoRSSModule.getPosition()
                    .getLongitude() * 1000000));
    	} else if (geoRSSModule.getGeometry() != null) {
    		//Geometry
    		geoItem = new Headline.GeoItem();
    		AbstractGeometry ag = geoRSSModule.getGeometry();
    		if (ag instanceof Point) {
    			//Point
    			geoItem.setType(Headline.GeoItem.GEO_POINT);
    			Point point = (Point) ag;
    			geoItem.getLatitude().add((int) (point.getPosition().getLatitude() * 1000000));
    			geoItem.getLongitude().add((int) (point.getPosition().getLongitude() * 1000000));
    		} else if (ag instanceof LineString) {
    			//line get all lines
    			geoItem.setType(Headline.GeoItem.GEO_LINE);
    			LineString ls = (LineString) ag;
    			PositionList pl = ls.getPositionList();
    			// n positions give n - 1 segments and 2(n - 1) points, and the endpoint with the
    			// smaller longitude goes first. Example: (lat 10, lon 5) then (lat 11, lon 3) are
    			// stored as 11000000/3000000 then 10000000/5000000; equal longitudes keep the
    			// original order.
    			for (int i = 0; i < pl.size() - 1; i++) {
    				//make sure right longitude first. don't test latitude;
            		if (pl.getLongitude(i) > pl.getLongitude(i + 1)) {	            			
            			geoItem.getLatitude().add((int)(pl.getLatitude(i + 1) * 1000000));
            			geoItem.getLongitude().add((int)(pl.getLongitude(i + 1) * 1000000));
            			geoItem.getLatitude().add((int)(pl.getLatitude(i) * 1000000));
            			geoItem.getLongitude().add((int)(pl.getLongitude(i) * 1000000));
            		} else {
            			geoItem.getLatitude().add((int)(pl.getLatitude(i) * 1000000));
            			geoItem.getLongitude().add((int)(pl.getLongitude(i) * 1000000));
            			geoItem.getLatitude().add((int)(pl.getLatitude(i + 1) * 1000000));
            			geoItem.getLongitude().add((int)(pl.getLongitude(i + 1) * 1000000));
            		}
            	}		    			
    		} else if (ag instanceof Polygon) {
    			//polygon get all lines
    			geoItem.setType(Headline.GeoItem.GEO_LINE);    				
    			Polygon pg = (Polygon) ag;
    			// The exterior is cast to LinearRing to read its position list; edges follow the
    			// same smaller-longitude-first rule, with ties keeping point i first.
    			LinearRing ar = (LinearRing) pg.getExterior();
    			PositionList pol = ar.getPositionList();
    			// If the position list repeats the first point at its end, the closing edge added
    			// below has zero length.
    			for (int i = 0; i < pol.size() - 1; i++) {
        			//restrict the most right and most left of edge line.
        			if (pol.getLongitude(i) <= pol.getLongitude(i + 1)) {
            			geoItem.getLatitude().add((int)(pol.getLatitude(i) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(i) * 1000000));
            			geoItem.getLatitude().add((int)(pol.getLatitude(i + 1) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(i + 1) * 1000000));
            		} else {
            			geoItem.getLatitude().add((int)(pol.getLatitude(i + 1) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(i + 1) * 1000000));
            			geoItem.getLatitude().add((int)(pol.getLatitude(i) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(i) * 1000000));
            		}
    			}
    			// The closing edge, from the last point back to the first, is added once.
        			//restrict the most right and most left of edge line.
        			if (pol.getLongitude(0) <= pol.getLongitude(pol.size() - 1)) {
            			geoItem.getLatitude().add((int)(pol.getLatitude(0) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(0) * 1000000));
            			geoItem.getLatitude().add((int)(pol.getLatitude(pol.size() - 1) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(pol.size() - 1) * 1000000));
            		} else {
            			geoItem.getLatitude().add((int)(pol.getLatitude(pol.size() - 1) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(pol.size() - 1) * 1000000));
            			geoItem.getLatitude().add((int)(pol.getLatitude(0) * 1000000));
            			geoItem.getLongitude().add((int)(pol.getLongitude(0) * 1000000));            			
            		}
    		} else if (ag instanceof Envelope) {
    			//range
    			geoItem.setType(Headline.GeoItem.GEO_LINE);
    			Envelope envelope = (Envelope) ag;
    			// The envelope is stored as four edges, eight points: right side, top, left side,
    			// then bottom. Example: latitudes 1 to 2 and longitudes 3 to 4 give (1,4)-(2,4),
    			// (2,3)-(2,4), (2,3)-(1,3), (1,3)-(1,4). The test compares the doubles for exact
    			// equality.
    			if (envelope.getMaxLongitude() == 180.0
    					&& envelope.getMinLongitude() == -180.0) {
    				//if scope of lon is maximal,draw 2 rectangles.					
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
        			
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			// Here -180 is stored as -180000000 + 1 = -179999999, one millionth of a
        			// degree east of -180.
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000 + 1));
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
        			
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000 + 1));
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000 + 1));
        			
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000 + 1));
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
    			} else {
    				//normal 4 sides
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
        			
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000));
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
        			
        			geoItem.getLatitude().add((int)(envelope.getMaxLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000));
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000));
        			
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMinLongitude() * 1000000));
        			geoItem.getLatitude().add((int)(envelope.getMinLatitude() * 1000000));
        			geoItem.getLongitude().add((int)(envelope.getMaxLongitude() * 1000000));
    			}
    		} else {
    			// Any other geometry type yields no geo item.
    			geoItem = null;
    		}
    	} else {
    		//GeoRssModule don't save any GEO info.
    		geoItem = null;
    	}
    	return geoItem;
    }
}

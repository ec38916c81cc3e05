/*
 * Builds, edits, reads and writes OPML subscription lists with the ROME library, all through
 * static methods that share no state. The createOutline overloads make either a feed outline (from
 * a stored channel or from a feed fetched over the network) or a plain folder outline. addOutline
 * and removeOutline edit a folder's children, and the createOpml overloads wrap one or more
 * top-level outlines in an OPML 1.0 document. exportOpml serializes such a document and splices a
 * hand-built head into the text, while importOpml parses a stream back into an Opml object.
 */
package com.velnorel.android.rss.util;

import com.velnorel.android.rss.db.dao.Channel;
import com.sun.syndication.feed.opml.Attribute;
import com.sun.syndication.feed.opml.Opml;
import com.sun.syndication.feed.opml.Outline;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.WireFeedInput;
import com.sun.syndication.io.WireFeedOutput;
import com.sun.syndication.io.XmlReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;

public class OpmlService {

    /**
     * XmlReader works out the character encoding from the stream's BOM and XML prolog.
     * WireFeedInput then picks a parser from the root element, so the cast throws
     * ClassCastException when the stream holds an RSS or Atom feed rather than OPML.
     */
    public static Opml importOpml(InputStream in) throws FileNotFoundException, IllegalArgumentException, IOException,
            FeedException {
        WireFeedInput input = new WireFeedInput();
        XmlReader xmlReader = new XmlReader(in);
        return (Opml) input.build(xmlReader);
    }

    public static void exportOpml(OutputStream out, Opml opml) throws IllegalArgumentException, IOException,
            FeedException {
        WireFeedOutput output = new WireFeedOutput();
        String xml = output.outputString(opml);
        // The head is built as plain text and inserted just before the first "<body" in the
        // serializer's output. If the output had no such tag, idx would be -1 and the substring
        // call would throw StringIndexOutOfBoundsException.
        int idx = xml.indexOf("<body");
        // The pattern gives local wall-clock time to the second, with no time zone in the text.
        String dateCreated = "<dateCreated>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()) + "</dateCreated>";
        String createdBy = "<createdBy>" + "RSS Reader" + "</createdBy>";
        String link = "<link>http://www.vendor.example</link>";
        // the title is user text, so it is escaped before going into the XML head
        String title = "<title> " + String.valueOf(opml.getTitle()).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;") + "</title>";
        String ownerName = "<ownerName>" + opml.getOwnerName() + "</ownerName>";
        String ownerEmail = "<ownerEmail>" + opml.getOwnerEmail() + "</ownerEmail>";

        String head = "<head>" + "\n" + title + "\n" + dateCreated + "\n" + ownerName + "\n" + ownerEmail + "\n"
                + createdBy + "\n" + link + "\n" + "</head>" + "\n";
        // insert the head right before the body element
        xml = xml.substring(0, idx) + head + xml.substring(idx);
        // The text is always written as UTF-8. Closing the writer also closes the caller's stream,
        // so nothing more can be written to it afterwards.
        Writer wr = new OutputStreamWriter(out, "UTF-8");
        wr.write(xml);
        wr.close();
    }

    /**
     * The given outline becomes the single top-level entry, and the document takes its title from
     * that outline.
     */
    public static Opml createOpml(Outline feedOutlines) {
        WireFeedOutput output = new WireFeedOutput();
        Opml opml = new Opml();
        opml.setFeedType("opml_1.0");
        opml.setTitle(feedOutlines.getTitle());
        opml.setOwnerName("RSS Reader");
        opml.setOwnerEmail("owner@opml.example");
        opml.getOutlines().add(feedOutlines);
        return opml;
    }

    /**
     * Outlines are added as top-level entries in array order, and an empty array gives an empty
     * body. Unlike the other overload, this one sets no owner email.
     */
    public static Opml createOpml(String title, Outline[] outlines) {
        WireFeedOutput output = new WireFeedOutput();
        Opml opml = new Opml();
        opml.setFeedType("opml_1.0");
        opml.setTitle(title);
        opml.setOwnerName("RSS Reader");
        for (int i = 0; i < outlines.length; i++) {
            opml.getOutlines().add(outlines[i]);
        }
        return opml;
    }

    /**
     * The channel URL fills both xmlUrl and htmlUrl, and the channel name serves as both title and
     * text.
     */
    public static Outline createOutline(Channel c) {
        Outline feedOutline = new Outline();// create outline
        feedOutline.setType("rss");
        feedOutline.setTitle(c.getChannelName());
        feedOutline.setText(c.getChannelName());
        feedOutline.getAttributes().add(new Attribute("xmlUrl", c.getChannelURL()));
        feedOutline.getAttributes().add(new Attribute("htmlUrl", c.getChannelURL()));
        return feedOutline;
    }

    /**
     * The feed is added only when the target has no xmlUrl, meaning it is a folder rather than a
     * feed; otherwise the call silently does nothing. Duplicates are not checked, so adding the
     * same feed twice lists it twice.
     */
    public static void addOutline(Outline folderOutline, Outline feedOutline) {
        if (folderOutline.getXmlUrl() == null) {
            folderOutline.getChildren().add(feedOutline);// insert feed into folder outline
        }
    }

    /**
     * Sets no type and no URL, so addOutline accepts this outline as a folder.
     */
    public static Outline createOutline(String text) {
        Outline feedOutline = new Outline();// create folder outline
        feedOutline.setTitle(text);
        feedOutline.setText(text);
        return feedOutline;
    }

    // create outline by url--from rss document
    public static Outline createOutline(URL url) throws IllegalArgumentException, FeedException, IOException {
        // Fetches and parses the feed over the network, blocking until it finishes. new URL throws
        // MalformedURLException (an IOException) when the feed's link is missing or malformed. The
        // type is ROME's feed-type string, for example "rss_2.0".
        SyndFeedInput input1 = new SyndFeedInput();
        XmlReader reader = new XmlReader(url);
        SyndFeed syndFeed = input1.build(reader);
        Outline feedOutline = new Outline(syndFeed.getTitle(), url, new URL(syndFeed.getLink()));
        feedOutline.setType(syndFeed.getFeedType());
        return feedOutline;
    }

    /**
     * List.remove matches by equals and removes only the first match; if no child matches, nothing
     * changes.
     */
    public static void removeOutline(Outline folderOutline, Outline feedOutline) {
        folderOutline.getChildren().remove(feedOutline);
    }
}

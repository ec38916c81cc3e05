/*
 * Imports feed subscriptions from an OPML file. onWorking opens mFileName, parses it with
 * OpmlService, flattens the outline tree into channels under the one category id given to the
 * constructor, and adds them through ChannelManager. It reports through notifyResult either an
 * error code or SUCCESS with an "added/total" string. It checks isCanceled after parsing and
 * before each channel.
 */
package com.velnorel.android.rss.service;

import android.content.Context;

import com.htc.HtcDebugger;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.util.OpmlService;
import com.sun.syndication.feed.opml.Opml;
import com.sun.syndication.feed.opml.Outline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImportOPMLController extends BaseController {
    
    public static final String SEPARATOR = "/";
    
    /**
     * Static and public, so each new controller overwrites the value that every other instance
     * reads. It starts at the same -99 as CATEGORYID_ERROR.
     */
    public static int mCategoryID = -99;
    
    private String mFileName = null;
    private Context mContext = null;
    private ChannelManager mChannelManager = null;
    private CategoryManager mCategoryManager = null;
    /**
     * mItemAdded stays -1 when the import fails or is cancelled before channels are added.
     * mItemCount is the number of channels found.
     */
    private int mItemAdded = -1;
    private int mItemCount = -1;
    
    private static final int CATEGORYID_ERROR = -99;

    public ImportOPMLController(Context context, int categoryID, String fileName) {
        mContext = context;
        mCategoryID = categoryID;
        mFileName = fileName;
        mChannelManager = new ChannelManager(context);
        mCategoryManager = new CategoryManager(context);
    }

    @Override
    protected void onWorking() {
        mItemAdded = -1;
        mItemCount = 0;
        int scan_pos = 0;
        
        // A null file name ends without any notifyResult call.
        if (mFileName == null) {
            mItemAdded = -1;
            return;
        }
        
        InputStream input;
        List<Outline> outlines;
        ArrayList<Channel> channels;
        
        try {
            input = new FileInputStream(new File(mFileName));
        } catch (FileNotFoundException e) {
            notifyResult(ResultWrapper.ERROR_FILE_NOT_EXISTED);
            mItemAdded = -1;
            return;
        }
        
        try {
            // Any exception from parsing or adding channels lands in the catch below and reports
            // ERROR_INVALID_OPMLFILE, even if some channels were already added.
            Opml opml = OpmlService.importOpml(input);
            outlines = opml.getOutlines();
            
            if (isCanceled()) {
                mItemAdded = -1;
                return;
            }
            
            channels = parseOutline(outlines, mCategoryID);
            int add = 0;
            int i = 0;
            mItemCount = channels.size();
            // A cancel during the loop breaks out but still reports SUCCESS with partial counts.
            // For example, 4 added out of 10 before the cancel gives "4/10". addChannel returning
            // false lowers only the first number.
            for (; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                if (isCanceled()) {
                    break;
                }
                if (mChannelManager.addChannel(channel)) {
                    add++;
                }
                // scan_pos keeps the last index reached and is used only in the log line below.
                scan_pos = i;
            }
            mItemAdded = add; 
        } catch (Exception e) {
            notifyResult(ResultWrapper.ERROR_INVALID_OPMLFILE);
            mItemAdded = -1;
            return;
        }
        
        HtcDebugger.Say_Eng("import opml : " + mItemAdded + "/" + mItemCount + ", scan_pos = " + scan_pos);
        notifyResult(ResultWrapper.SUCCESS, mItemAdded + "/" + mItemCount);
    }
    
    /**
     * Folder outlines are flattened: their children are collected recursively under the same
     * parentID, and a leaf without an xmlUrl is dropped. For example, a folder holding B (with
     * xmlUrl) and C (without), followed by a top-level D, yields [B, D].
     */
    private ArrayList<Channel> parseOutline(List<Outline> outlines, int parentID) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (int i = 0; i < outlines.size(); i++) {
            Outline outline = (Outline)outlines.get(i);
            List<Outline> children = outline.getChildren();
            if (children != null && children.size() > 0) {
                channels.addAll(parseOutline(children, parentID));
            } else {
                if (outline.getXmlUrl() != null) {
                    Channel ch = new Channel(outline);
                    ch.setParentId(parentID);
                    channels.add(ch);
                }
            }
        }
        
        return channels;
    }
        

    /**
     * Nothing to release here, since onWorking polls isCanceled itself.
     */
    @Override
    protected void onCanceled() {
    }
    
}

package com.velnorel.android.rss.service;

import android.content.Context;

import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.OpmlService;
import com.sun.syndication.feed.opml.Opml;
import com.sun.syndication.feed.opml.Outline;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class ExportOPMLController extends BaseController {
	private String FilePath = null;
	
	private ChannelManager mChannelManager = null;
	private Channel[] mChannels = null;
	
	/**
	 * Export the OPML data to the specific file. 
	 * @param context context under the current activity
	 * @param filePath the full path which you want to write in 
	 * @param channelId list of the Channel which you want to export
	 * */
	public ExportOPMLController(Context context, String filePath, 
			int[] channelId) {
		
		// Channels are looked up once, here. IDs with no matching channel are skipped without
		// notice.
		mChannelManager = new ChannelManager(context);
		FilePath = filePath;
		
		//get all channels which wanted to export.
		ArrayList<Channel> channelList = new ArrayList<Channel>();
		for (int i = 0; i < channelId.length; i++) {
			Channel channel = mChannelManager.getChannel(channelId[i]);
			if (channel != null) {
				channelList.add(channel);
			}
		}
		
		mChannels = channelList.toArray(new Channel[0]);
	}

	@Override
	protected void onCanceled() {
	}

	@Override
	protected void onWorking() {
		// Each early exit reports its own code. 0 is reported only after the file has been
		// written.
		if (mChannelManager == null) {
			notifyResult(ResultWrapper.ERROR_UNKOWN);
			return;
		}		
		
		if (FilePath == null) {
			notifyResult(ResultWrapper.ERROR_FILE_NOT_EXISTED);
			return;
		}
		
		if (mChannels == null || mChannels.length <= 0) {
			notifyResult(ResultWrapper.ERROR_UNKNOWN_CHANNEL);
			Debugger.print("No Channel When Export..");
			return;
		}

		if (FilePath.endsWith(".opml") == false) {
			// The extension is appended here, so the indexOf below always finds a dot.
			FilePath += ".opml";
		}
		
        try {
        	// Cuts at the first dot anywhere in the path: "/sdcard/my.feeds.opml" gives
        	// "/sdcard/my". A dot in a directory name cuts even earlier.
        	String opmlName = FilePath.substring(0, FilePath.indexOf("."));
        	//create Outline from every channel.
        	Outline[] outlineList = new Outline[mChannels.length];
        	for (int i = 0; i < mChannels.length; i++) {
        		outlineList[i] = OpmlService.createOutline(mChannels[i]);
        	}
        	
        	//create OPML entity with Outlines
        	Opml opml = OpmlService.createOpml(opmlName, outlineList);
			//write OPML entity to the file.
			if (this.isCanceled()) {
				return;
        	}	        		
    		// FileOutputStream overwrites any existing file at this path.
    		OpmlService.exportOpml(new FileOutputStream(FilePath), opml);
        } catch (Exception e) {
        	// Any failure, including opening the file, reports 10.
        	notifyResult(ResultWrapper.ERROR_EXPORT);
            Debugger.print(e);
            return;
        }		
		
		notifyResult(ResultWrapper.SUCCESS);
	}
}

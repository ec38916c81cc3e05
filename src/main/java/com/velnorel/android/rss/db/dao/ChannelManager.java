/*
 * Wraps every read and write of channel rows behind one manager: each public method forwards to
 * the private ChannelDAO, which builds selection strings and queries the ContentResolver at
 * ChannelColumns.CONTENT_URI. Reads that return Channel arrays go through encapsulateChannels,
 * which closes the cursor, while listToCursor and the search methods hand an open cursor to the
 * caller. Names written through insert or either update pass through TextUtil.replaceInvalidChars,
 * and the Configer channel limit is checked both in addChannel and again in insert. Removing a
 * channel calls PreinstallManager.updateChannel, deletes its headline, tag map and keyword map
 * rows, starts a thread that deletes headline image files, then deletes the channel row.
 */
package com.velnorel.android.rss.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.util.TextUtil;
import com.htc.HtcDebugger;
import com.velnorel.android.rss.db.ChannelColumns;
import com.velnorel.android.rss.db.HeadlineColumns;
import com.velnorel.android.rss.db.KeywordMapColumns;
import com.velnorel.android.rss.db.TagMapColumns;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.HtmlUtil;

import java.io.File;
import java.util.Calendar;

/**
 * 频道管理类。
 * 不允许直接操作频道数据库操作，需要通过频道管理器操作频道。
 * 频道管理器封装了对应的数据库操作类
 */
public class ChannelManager{
    
    /** 全部频道的ID */
    public static final int CID_ALLCATEGORY = -1;
    
    /**
     * Used only by removeEnhance, which lists a channel's headlines to collect their image paths
     * before the headline rows are deleted.
     */
    private HeadlineManager mHeadlineManager = null;
	private CategoryManager mCategoryManager = null;
    /**
     * Read by ChannelDAO.remove to build a PreinstallManager.
     */
    Context mContext = null;
    
    ChannelDAO mDAO;
	/**
	 * 构造函数，可能需要传入context对象用于数据库的访问，视具体业务逻辑而定
	 * */
	public ChannelManager(Context c){
        mDAO = new ChannelDAO(c);
		mHeadlineManager = new HeadlineManager(c);
		mCategoryManager = new CategoryManager(c);
        mContext = c;
	}
	
	/**
	 * 添加频道。
	 * 频道不能超过最大数目
	 * */
	public boolean addChannel(Channel c){
	    boolean r;
		// Adding is refused once Configer.getMaxChannel() channels exist, the limit that
		// AddChannelByUrlController checks first to report it.
		if(this.getChannelCount() >= Configer.getMaxChannel()){
			// 超过最大频道数目
			r = false;
		} else{
		    // The name is passed through HtmlUtil.removeHtmlStyle here and then through
		    // TextUtil.replaceInvalidChars inside insert, so a stored name gets both.
		    c.setChannelName(HtmlUtil.removeHtmlStyle(c.getChannelName()));
		    r = mDAO.insert(c);
		}
		return r;
	}
	
	/**
	 * 根据ID删除频道
	 * */
	public boolean removeChannel(int channelID){
		return mDAO.remove(channelID);
	}
	
	/**
	 * Only replaceInvalidChars is applied to the new name, through update(Integer, ContentValues);
	 * removeHtmlStyle is not applied on this path.
	 */
	public boolean renameChannel(int channelID, String name){
	    ContentValues v = new ContentValues();
	    v.put("channel_name", name);
	    return mDAO.update(channelID, v);
	}

	/**
	 * Stores the given int as is in the refresh column; isChannelRefreshing reads that same column
	 * back.
	 */
	public boolean setChannelRefreshing(int id, int regreshing) {
	    HtcDebugger.Say_Eng("setChannelRefreshing : id = " + id + ",  " + regreshing);
	    ContentValues values = new ContentValues();  
        values.put("refresh", regreshing);    
        
        return mDAO.update(id, values);
    }
	
	/**
	 * Returns 0 when no row has this id, the same as a stored 0.
	 */
	public int isChannelRefreshing(int id) {
        return mDAO.isChannelRefreshing(id);
    }

	/**
	 * Rewrites name, url, icon, category, preinstall and lastmodify; username and password are
	 * written only when non-empty, so this call cannot clear them, and description is not written
	 * at all.
	 */
	public boolean updateChannel(Channel c){
        return mDAO.update(c);
        
	}
	
    /** 更新频道的未读数和总数
     * 
     * @param channelid 要更新的频道ID
     * @param totalCount 要更新的频道的所有头条数目
     * @param unreadCount 要更新的频道的未读头条数目
     * 
     * @return 更新成功时返回true
     */
    public boolean updateChannelCount(int channelid, int totalCount, int unreadCount){
        // Writes headlines_total and headlines_unread through the same update path as
        // renameChannel.
        return mDAO.updateChannelCount(channelid, totalCount, unreadCount);
    }
	
	/**
	 * A negative cid, such as CID_ALLCATEGORY, counts every channel instead of filtering by
	 * category.
	 */
	public int getChannelCount(int cid){
		return mDAO.getCount(cid);
	}
	
	/**
	 * 获取整个数据库的频道数目
	 * @return 数据库中频道数目
	 * */
	public int getChannelCount(){
	    return mDAO.getCount();
	}
	
	/**
	 * 获取整个数据库的频道ID
	 * @return 数据库中频道ID列表
	 * */
	public int[] listChannelId(){
	    return mDAO.listId();
	}
	
	/**
     * 获取整个数据库的频道ID
     * @param cid 所属类型ID
     * @return 数据库中频道ID列表
     * */
    public int[] listChannelId(int cid){
        return mDAO.listId(cid);
    }
	
	/**
	 * 获取所有的频道，以cursor类型返回
	 * ***/
	public Cursor listAllChannelsToCursor(){
	    // The returned cursor is left open; the caller must close it.
	    return mDAO.listToCursor(CID_ALLCATEGORY);
	}
	
	/**
	 * 获取某个类型下的频道，以cursor类型返回
	 * */
	public Cursor listChannelsToCursor(int cid){
	    return mDAO.listToCursor(cid);
	}
	
    /**
     * 获取搜索关键字查询的频道，以cursor类型返回
     * */
    public Cursor searchChannelsToCursor(String key){
        // Matches channel_name as a substring; single quotes in key are doubled so the key stays
        // inside the LIKE literal.
        return mDAO.searchToCursor(CID_ALLCATEGORY, key);
    }
    
    /**
     * 获取某个类型下搜索关键字查询的频道，以cursor类型返回
     * */
    public Cursor searchChannelsToCursor(int cid, String key){
        return mDAO.searchToCursor(cid, key);
    }
	
	/**
	 * 获取某个类型下的频道
	 * @param cid 类型ID
	 * @return 频道列表
	 */
    public Channel[] listChannels(int cid){
        // cid goes straight into the category_id filter, so CID_ALLCATEGORY (-1) matches only rows
        // whose category_id is -1; listChannels() returns all channels.
        return this.mDAO.list(cid);
    }
    
    /**
     * 获取所有类型的频道
     * @return 频道列表
     */
    public Channel[] listChannels(){
        return this.mDAO.listAll();
    }
		
	/**
	 * Returns null when no row has this id.
	 */
	public Channel getChannel(int channelID){
		return mDAO.get(channelID);
	}

	public Channel getChannel(String url) {
        return mDAO.get(url);
    }
	
	public boolean isChannelExist(int id){
	    return mDAO.isExist(id);
	}
	
	/**
	 * Compares upper-cased names, so "Tech News" matches a stored "TECH NEWS".
	 */
	public boolean isChannelNameExist(String name) {
        return mDAO.isExistName(name);
    }
	
	/**
	 * Holds the ContentResolver and builds all SQL selections; being an inner class, it reaches
	 * mContext and mHeadlineManager of the enclosing manager.
	 */
	private class ChannelDAO extends BaseDAO<Channel, Integer>{
	    ContentResolver mContentResolver;
	    public ChannelDAO(Context c){
	        mContentResolver = c.getContentResolver();
	    }
	    
	    @Override
	    public Channel get(Integer channelID){

	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI, null, "_id=" + channelID ,  null,
	                null );
	        
	    	Channel[] channels = encapsulateChannels(c);
	    	// encapsulateChannels returns an empty array rather than null for no rows, so the
	    	// first element is returned only when a row was found.
	    	return channels != null && channels.length > 0 ? channels[0] : null;
	    }
	    
	    public int isChannelRefreshing(int id) {
	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI, new String[] { 
	                "refresh"}, "_id=" + id,
	                null, null);
	        int refresh = 0;
	        // The cursor is closed on both branches; the method falls back to 0 when the query
	        // yields no cursor or no row.
	        if (c != null && c.getCount() > 0) {
	            c.moveToFirst();
	            refresh = c.getInt(c.getColumnIndex("refresh"));
	            safeCloseCursor(c);
	        } else {
	            HtcDebugger.Say_Eng("isChannelRefresing can not get cursor");
	            safeCloseCursor(c);
	            
	        }
	        return refresh;
	    }

	    public Channel get(String url){
	        // quotes are doubled so the url stays a single SQL string literal
	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI, null, "channel_url" + "=" + "'" + String.valueOf(url).replace("'", "''") + "'",
	                null, null);
	        Channel[] channels = encapsulateChannels(c);
	        return channels != null && channels.length > 0 ? channels[0] : null;
	    }
	    
	    @Override
	    public int getCount(){
	        int count = 0;
	        // Only _id is projected because only the row count is needed.
	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI,  new String[]{"_id"}, null,
	                null, null);
	        count = getCusorCountSafe(c);
	        safeCloseCursor(c);
	        return count;
	    }
	    
	    public int getCount(int cid){
	        int r = 0;
	        // For example, getCount(-1) counts all rows, while getCount(3) counts rows with
	        // category_id=3.
	        if(cid < 0){
	            r = this.getCount();
	        } else{
	            Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI,  new String[]{"_id"}, "category_id" + "=" + cid,
	                    null, null);
	            r = getCusorCountSafe( c );
	            safeCloseCursor(c);
	        }
	        return r;
	    }
	    
	    @Override
	    public boolean insert(Channel channel){
	        boolean r = false;
	        if(channel == null){
	            r = false;
	        }else{
	            // Invalid characters are replaced before any check, so the caller's Channel object
	            // also carries the cleaned name afterwards.
	            channel.setChannelName(TextUtil.replaceInvalidChars(channel.getChannelName()));
	            
	            // The limit is checked here as well as in addChannel, so direct insert calls are
	            // also capped at Configer.getMaxChannel().
	            if(getCount() >= Configer.getMaxChannel()){
	                r = false;
	            } else if(channel.getChannelURL() == null || channel.getChannelURL().trim().length()<=0){
	                r = false;
	            } else{
	                // A channel with no positive modify time is stamped with the current time
	                // before storing, and the caller's object sees the new value.
	                if(channel.getLastModifyTime() <= 0){
	                    channel.setLastModifyTime(System.currentTimeMillis());
	                }
	                ContentValues v = new ContentValues();
	                v.put("preinstall", channel.getPreinstallID());
	                // A channel with an empty or null name is stored with its URL as the name.
	                if(channel.getChannelName() != null && channel.getChannelName().length()>0){
	                    v.put("channel_name", channel.getChannelName());
	                } else{
	                    v.put("channel_name", channel.getChannelURL());
	                }
	                v.put("channel_description", channel.getDescription());
	                v.put("channel_url", channel.getChannelURL());
	                v.put("channel_icon", channel.getIcon());
	                v.put("category_id", channel.getParentId());
	                // Username and password columns are set only when non-empty, so empty
	                // credentials leave those columns unset.
	                if(channel.getUsername() != null && channel.getUsername().length() > 0){
	                    v.put("username", channel.getUsername() );
	                }
	                if(channel.getPassword() != null && channel.getPassword().length() > 0){
	                    v.put("password", channel.getPassword());
	                }
	                v.put("lastmodify", channel.getLastModifyTime());

	                // The Uri returned by insert is not examined; success means only that insert
	                // threw no exception.
	                r = false;
	                try{
	                    mContentResolver.insert(ChannelColumns.CONTENT_URI, v);
	                    r = true;
	                } catch(Exception e){
	                    
	                }
	                
	            }
	            
	        }
	        
	    	return r;

	    }

	    public boolean isExistName(String name) {

	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI, new String[]{"_id"},
	                " UPPER(" + "channel_name" + ")='" + name.toUpperCase().replace("'", "''") + "'" , null, null);
	        int count = getCusorCountSafe(c);
	        safeCloseCursor(c);        
	        return count > 0;
	    
	    }

	    @Override
	    public boolean isExist(Integer id){
	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI, new String[]{"_id"},
	                "_id" + "=" + id, null, null);
	        int count = getCusorCountSafe(c);
	        safeCloseCursor(c);
	        return count > 0;

	    }
	    
	    public int[] listId(){
	        return listId(CID_ALLCATEGORY);
	    }
	    
	    public int[] listId(int cid){
	        int[] ids = null;
	        String where = null;
	        // Only a non-negative cid filters by category; any negative value lists all channels.
	        if(cid >= 0){
	            where = "category_id" + "=" + cid;
	        }
	        // channel_name is projected alongside _id, but getIds reads column 0, which is _id.
	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI,
	                new String[]{"_id", "channel_name"}, where, null,
	                "channel_name" + " ASC");
	        ids = getIds(c);
	        
	        return ids;
	    }
	    
	    public Cursor listToCursor(int cid){
	        String where = null;
	        // Only exactly CID_ALLCATEGORY lists all channels; any other negative value is used as
	        // a category filter.
	        if(cid != CID_ALLCATEGORY){
	            where = "category_id" + "=" + cid;
	        }
	        return mContentResolver.query(ChannelColumns.CONTENT_URI,
	                null, where, null,
	                "channel_name" + " ASC");
	    }
	    
	    public Cursor searchToCursor(int cid, String key){
	        String where = null;
	        // For cid 3 and key "it's" the selection becomes category_id=3 AND (channel_name like
	        // '%it''s%'); the parentheses keep the category filter around the name test.
	        if( CID_ALLCATEGORY != cid){
	            where = "category_id" + "=" + cid + " AND (";
	        } else{
	            where = "(";
	        }
	        
	        where += "channel_name"+" like '%[KEYWORD]%'";
	        where = where.replace("[KEYWORD]", key.replace("'", "''"));
	        where += ")";
	        return mContentResolver.query(ChannelColumns.CONTENT_URI,
	                null, where, null,
	                "channel_name" + " ASC");
	    }
        
	    /**
	     * Returns channels whose name matches, or that own a headline whose name or description
	     * matches, optionally within one category; the open cursor is returned to the caller.
	     */
	    public Cursor searchContentToCursor(int cid, String key){
	        String where = "";
            if( CID_ALLCATEGORY != cid){
                where = "category_id" + "=" + cid + " AND (";
            } else{
                where = "(";
            }
            
            String encodedKey = sqlEncode(key, true);
            String headlineWhere = "headline_name"+" LIKE '%" + encodedKey + "%' OR ";
            headlineWhere += "headline_description" + " LIKE '%" + encodedKey + "%'";

            // find channel ids
            Cursor c = mContentResolver.query(HeadlineColumns.CONTENT_URI, 
                    new String[] { "channel_id" }, headlineWhere, null, null);
            
            // Each matching headline adds an _id clause, so headlines in channels 4 and 7 matching
            // "rss" give (_id=4 OR _id=7 OR channel_name LIKE '%rss%'); a channel with several
            // matching headlines repeats its clause.
            if( getCusorCountSafe(c) > 0){
                c.moveToFirst();
                while(c.isAfterLast() == false){
                    where += "_id" + "=" + c.getInt(c.getColumnIndex("channel_id"))
                            + " OR " ; 
                    c.moveToNext();
                }
            }

            where += "channel_name" + " LIKE '%" + encodedKey + "%'";
            where += ")";

            // Logs the final selection string.
            Debugger.print(where);
            
            // query by channel ids
            c = mContentResolver.query(ChannelColumns.CONTENT_URI,
                    null, where, null,
                    "channel_name" + " ASC");
            
            return c;
            
	    }
	    
	    /**
	     * Reads column 0 of each row, closes the cursor on both branches, and returns an empty
	     * array for a null or empty cursor.
	     */
	    private int[] getIds(Cursor c){
	        int[] ids = null;
	        
	        if(c != null && c.getCount() > 0){
                ids = new int[ c.getCount() ];
                int p = 0;
                c.moveToFirst();
                while(c.isAfterLast() == false){
                    ids[p++] = c.getInt(0);
                    c.moveToNext();
                }
                safeCloseCursor(c);
            } else{
                safeCloseCursor(c);
                ids = new int[0];
            }
	        return ids;
	    }
	    
	    @Override
	    public Channel[] listAll(){
            Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI,
                    null, null, null,
                    "channel_name" + " ASC");
            return encapsulateChannels(c);
	    }
	    
	    public Channel[] list(int cid){
	        Cursor c = mContentResolver.query(ChannelColumns.CONTENT_URI,
                    null, "category_id" + "=" + cid, null,
                    "channel_name" + " ASC");
	        return encapsulateChannels(c);
	    }
	    
	    @Override
	    public boolean remove(Integer id){
	        boolean r = true;
	        Calendar.getInstance().getTimeInMillis();
	        
	        PreinstallManager pm = new PreinstallManager(mContext, ChannelManager.this);
	        Channel c = get(id);
	        // A missing channel only logs; the dependent deletes and the channel delete still run
	        // for that id.
	        if (c == null) {
	            HtcDebugger.Say_Eng("try to delete null channel, id: " + id);
	        } else {
	            pm.updateChannel(c.getPreinstallID(), false);
	        }
	        
	        // Non-short-circuit & is used, so the channel row is deleted even when removeEnhance
	        // fails.
	        r = r & removeEnhance(id);
	        
	        // Relational >= binds tighter than &, so the result is true only when removeEnhance
	        // succeeded and delete returned a non-negative count.
	        return r & mContentResolver.delete(ChannelColumns.CONTENT_URI, "_id" + "=" + id, null) >=0 ? true : false;
        }
	    
        /**
         * Written by removeEnhance and read only in DeleteImgRunner's log line.
         */
        private int tmp_channel_id;
	    private boolean removeEnhance(int channel_id) {
	    	 long tb = Calendar.getInstance().getTimeInMillis();
	    	 boolean r = true;
	    	 tmp_channel_id = channel_id;
	    	 // Headlines are listed before their rows are deleted, so the image thread still has
	    	 // their paths; listing afterwards would find none.
	    	 Headline[] headlines = mHeadlineManager.listHeadline(channel_id);
	    	 Thread t = new Thread(new DeleteImgRunner(headlines));
	    	 // The image thread runs alongside the deletes below, and this method does not wait
	    	 // for it.
	    	 t.start();
             try{
                 int ret ;
                 
                 // delete headlines
                 ret = mContentResolver.delete(
                         HeadlineColumns.CONTENT_URI, 
                         "channel_id" + " = " + channel_id,
                         null);
                 // Headlines, tag map entries and keyword map entries are all deleted by
                 // channel_id; any exception stops the remaining deletes and makes the result
                 // false.
                 HtcDebugger.Say_Eng("delete " + ret + " headlines");   
                 
                 // tag map
                 String where = "channel_id" + " = " + channel_id;
                 ret = mContentResolver.delete( TagMapColumns.CONTENT_URI, where, null);
                 HtcDebugger.Say_Eng("delete " + ret + " entries of tagmap");
                 
                 // keyword map
                 ret = mContentResolver.delete( KeywordMapColumns.CONTENT_URI, where, null);
                 HtcDebugger.Say_Eng("delete " + ret + " entries of keywordmap");
                 
             }catch(Exception e){
                 e.printStackTrace();
                 r = false;
             }
             long te = Calendar.getInstance().getTimeInMillis();
             HtcDebugger.Say_Eng("removeEnhance : [" + ( te - tb) + "]");
             return r;			
		}

        /**
         * Receives the headline array built before the rows were deleted and works only from that
         * snapshot.
         */
        private class DeleteImgRunner implements Runnable {

            Headline[] headlines;
            public DeleteImgRunner(Headline[] headlines_){
                headlines = headlines_;
            }
            
            @Override
            public void run() {
                HtcDebugger.Say_Eng("headlineIds len " + headlines.length + ", channelId = " + tmp_channel_id);
                long tb = Calendar.getInstance().getTimeInMillis();
                // A headline whose image file is absent only logs; the result of File.delete is
                // not checked.
                for (int i = 0; i < headlines.length; i++) {
                    int h_id = headlines[i].getId();
                    HtcDebugger.Say_Eng("id = " + h_id);
                    String imgPath = headlines[i].getImg();
                    File img = new File(imgPath);
                    // delete image
                    if (img.exists()) {
                        img.delete();
                        HtcDebugger.Say_Eng("delete image of headline " + h_id);
                    } 
                    else {
                        HtcDebugger.Say_Eng("cannot delete image of headline " + h_id + " : file not exists");
                    }
                }
                long te = Calendar.getInstance().getTimeInMillis();
                HtcDebugger.Say_Eng("Dle_image thread from ["  + tb + "] to [" + te + "], use[" + (te - tb) + "]");    
                return;
                
            }
        }
        
	    @Override
	    public boolean update(Integer id, ContentValues v){
    	    String channelName = v.getAsString("channel_name");
    	    if(channelName != null){
    	        v.put("channel_name", TextUtil.replaceInvalidChars(channelName));
    	    }
            // Any non-negative row count counts as success, so updating an id with no row still
            // returns true.
            return mContentResolver.update(ChannelColumns.CONTENT_URI, v, "_id" + "=" + id, null) >= 0 ? true : false;
	    }

	    @Override
	    public boolean update(Channel channel){
	        boolean r = false;
	        if(channel == null){
	            r = false;
	        } else{
        	    ContentValues v = new ContentValues();
        	    
        	    // Logs the id and preinstall value being written.
        	    HtcDebugger.Say_Eng("update channel id = " + channel.getChannelId() + ", prinstall = " + channel.getPreinstallID());
        	    v.put("preinstall", channel.getPreinstallID());
                if(channel.getChannelName() != null && channel.getChannelName().length()>0){
                    v.put("channel_name", channel.getChannelName());
                } else{
                    v.put("channel_name", channel.getChannelURL());
                }
                v.put("channel_url", channel.getChannelURL());
                v.put("channel_icon", channel.getIcon());
                v.put("category_id", channel.getParentId());
                if(channel.getUsername() != null && channel.getUsername().length() > 0){
                    v.put("username", channel.getUsername() );
                }
                if(channel.getPassword() != null && channel.getPassword().length() > 0){
                    v.put("password", channel.getPassword());
                }
                v.put("lastmodify", channel.getLastModifyTime());
        	    
	            // Goes through update(Integer, ContentValues), which applies replaceInvalidChars
	            // to the name.
	            r = this.update(channel.getChannelId(), v);
	        }
	        return r;
	    }

        /**
         * search channel by content keyword
         * @param k: keyword to search.
         * @return channels that contain headline match given keyword
         */
	    public Channel[] searchChannelByContent(String k) {
            String where = "";
            String encodedKey = sqlEncode(k, true);
            where += "headline_name" + " LIKE '%" + encodedKey + "%' OR ";
            where += "headline_description" + " LIKE '%" + encodedKey + "%'";

            // find channel ids
            Cursor c = mContentResolver.query(HeadlineColumns.CONTENT_URI, 
                    new String[] { "channel_id" }, where, null, null);
            
            // query by channel ids
            where = "";
            if (getCusorCountSafe(c) > 0) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    where += "_id"
                            + "="
                            + c.getInt(c.getColumnIndex("channel_id"))
                            + " OR ";
                    c.moveToNext();
                }
            } else
                return new Channel[0];

            where += "channel_name" + " LIKE '%" + encodedKey + "%'";

            c = mContentResolver.query(ChannelColumns.CONTENT_URI, null, where, null,
                    "channel_name" + " ASC");
            return encapsulateChannels(c);
        }
	    
	    /**
	     * Always returns a non-null array and always closes the cursor; each column is looked up
	     * by name, so the cursor must come from a query that projects all these columns.
	     */
	    private Channel[] encapsulateChannels(Cursor c){
	        Channel[] channels = null;
	        if(c != null && c.getCount() > 0){
	            channels = new Channel[c.getCount()];
	            Channel channel = null;
	            int p = 0;

	            c.moveToFirst();
	            Configer.getHeadlinePerChannel();
	            while(c.isAfterLast() == false){
	                channel = new Channel();
	                channel.setChannelId( c.getInt(c.getColumnIndex("_id")));
	                channel.setParentId( c.getInt(c.getColumnIndex("category_id")));
	                channel.setLastModifyTime( c.getLong(c.getColumnIndex("lastmodify")));
	                channel.setUsername( c.getString(c.getColumnIndex("username")) );
	                channel.setPassword( c.getString(c.getColumnIndex("password")));
	                channel.setChannelName( c.getString(c.getColumnIndex("channel_name")) );
	                channel.setChannelURL(c.getString(c.getColumnIndex("channel_url")));
	                channel.setIcon(c.getString(c.getColumnIndex("channel_icon")));
	                channel.setChannelRefreshing(c.getInt(c.getColumnIndex("refresh")));
	                channel.setPreinstallID(c.getInt(c.getColumnIndex("preinstall")));
	                channels[p++] = channel;
	                c.moveToNext();
	            }
	            safeCloseCursor(c);
	        } else{
	            safeCloseCursor(c);
	            channels = new Channel[0];
	        }
	        return channels;
	    
	    }
	    
	    /**
	     * Private, yet called by the enclosing ChannelManager through inner-class access; both
	     * counts go through update(Integer, ContentValues).
	     */
	    private boolean updateChannelCount(int channelid, int totalCount, int unreadCount){
	        ContentValues v = new ContentValues();
	        v.put("headlines_unread", unreadCount);
	        v.put("headlines_total", totalCount);
	        return this.update(channelid, v);
	    }
	}

}

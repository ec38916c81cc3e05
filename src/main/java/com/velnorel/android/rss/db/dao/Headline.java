/*
 * Holds one feed item's fields in memory as a serializable value, with setters that turn a null
 * title, description or author into an empty string. Title and description hashes are cached: each
 * setter raises a changed flag, and titleHash or desHash recomputes only while that flag is set,
 * so repeated hashCode calls stay cheap. The nested GeoItem keeps parallel integer latitude and
 * longitude lists and converts them to and from a "lat,lat|lon,lon" string.
 */
package com.velnorel.android.rss.db.dao;

import java.io.Serializable;
import java.util.ArrayList;

public class Headline implements Serializable
{
	private static final long serialVersionUID = 2690415837719441012L;
	// data members
	private int 	mID 				= -1;
	private int 	mChannelID 			= -1;
	private String 	mTitle				= "";
	private String 	mDescription		= "";
	private String	mHeadlineURL		= "";
	private String 	mAuthor				= "";
	private boolean mReadMark			= false;
	private boolean mLocked				= false;
	private boolean mIsPodCast			= false;
	private boolean mIsGEO				= false;
	private String 	mEnclosureURL		= "";
	private long	mEnclosureLength	= 0;
	private String 	mEnclosureType		= "";
	public  GeoItem mGEOItem			= null; 
	private long 	mUpdateTime			= 0;
    /**
     * The mIsDescriptionChanged is used to calculate hash key of Description
     */
    private boolean mIsDescriptionChanged = true;
    /**
     * The mDescriptionHash is hash key of Description, this value will be set
     * after calling desHash function.
     */
    private int mDescriptionHash = 0;
    /**
     * The mIsTitleChanged is used to calculate hash key of title
     */
    private boolean mIsTitleChanged = true;
    /**
     * The mTitleHash is hash key of title, this value will be set
     * after calling titleHash function.
     */
    private int mTitleHash = 0;
    

    private String	mImg			= "";
    private String	mImgURL			= "";
    
    
    private int		mPredownload	= 0;
    
    /**
     * Query item.
     * 
     * @return The ID of headline.
     */
    public int getId()
	{
		return mID;
	}

    /**
     * Set the ID of headline
     * 
     * @param idIn
     */
    public void setId(int idIn)
	{
		mID = idIn;
	}

    public void setImg(String imgIn)
	{
    	mImg = imgIn;
	}

    public String getImg()
	{
		return mImg;
	}
    
    public void setImgURL(String imgURL)
    {
    	mImgURL = imgURL;
    }
    
    public String getImgURL()
    {
    	return mImgURL;
    }
    
    
    public int getChannelId()
	{
		return mChannelID;
	}
    
    public void setChannelId(int channelIdIn)
	{
		mChannelID = channelIdIn;
	}
    
    public String getTitle()
	{
		return mTitle;
	}
    
    public void setTitle(String headlineName)
	{
    	// Turning null into an empty string keeps mTitle non-null, which titleHash relies on when
    	// it calls hashCode on it.
    	if (headlineName == null)
			headlineName = "";
    	// Raising the flag makes the next titleHash call recompute instead of returning the hash
    	// of the previous title.
    	mIsTitleChanged = true;
		mTitle = headlineName;
	}
    
    public String getDescription()
	{
		return mDescription;
	}
    
    public void setDescription(String description)
	{
    	if (description == null)
			description = "";
    	// Same pairing as setTitle: the flag forces desHash to rehash the new text on its next
    	// call.
    	mIsDescriptionChanged = true;
		mDescription = description;
	}
    
    
	public String getHeadlineURL()
	{
		return mHeadlineURL;
	}

	
	public int titleHash()
	{
		// Example: after setTitle("News") the flag is true, so the first call stores
		// "News".hashCode() and clears the flag; later calls return the stored value until
		// setTitle runs again.
		if (mIsTitleChanged)
		{
			mTitleHash = (mTitle).hashCode();
			mIsTitleChanged = false;
		}
		return mTitleHash;
	}

	
	public int desHash()
	{
        if (mIsDescriptionChanged)
        {
            mDescriptionHash = mDescription.hashCode();
            mIsDescriptionChanged = false;
        }
        return mDescriptionHash;
	}

	@Override
    public int hashCode() {
        // Sum of the two cached hashes; int addition wraps on overflow, so the result can be
        // negative.
        return titleHash() + desHash();
    }

    
    
	
	
    public void setHeadlineURL(String headlineURL)
	{
		// A null URL is stored as a single space, not as the empty string the title, description
		// and author setters use.
		if (headlineURL == null)
		{
			headlineURL = " ";
		}
		mHeadlineURL = headlineURL;
	}

	public boolean isReadMark()
	{
		return mReadMark;
	}

	public void setReadMark(boolean readMark)
	{
		mReadMark = readMark;
	}
	
	public int isPredownload()
	{
		return mPredownload;
	}

	public void setPredownload(int pdl)
	{
		mPredownload = pdl;
	}

	public boolean isLocked()
	{
		return mLocked;
	}

	public void setLocked(boolean locked)
	{
		mLocked = locked;
	}

	public long getUpdateTime()
	{
		return mUpdateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		mUpdateTime = updateTime;
	}
	
	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String creator) {
		if (creator == null)
			creator = "";
		this.mAuthor = creator;
	}
	
	
	/**
	 * The enclosure setters store the value as given, null included, with no normalizing.
	 */
	public void setEnclosure_url(String enclosure_url) {
		this.mEnclosureURL = enclosure_url;
	}

	public String getEnclosure_url() {
		return mEnclosureURL;
	}
	
	
	public void setEnclosure_length(long length) {
		this.mEnclosureLength = length;
	}

	public long getEnclosure_length() {
		return mEnclosureLength;
	}

	public void setEnclosure_type(String type) {
		this.mEnclosureType = type;
	}

	public String getEnclosure_type() {
		return mEnclosureType;
	}

	public GeoItem getGeoItem() { return mGEOItem; }
	public void setGeoItem(GeoItem geo_item) { this.mGEOItem = geo_item; }
	
	public void setPodCast(boolean is_podcast) {
		this.mIsPodCast = is_podcast;
	}

	public boolean isPodCast() {
		return mIsPodCast;
	}

	public void setGeo(boolean is_geo) {
		this.mIsGEO = is_geo;
	}

	public boolean isGeo() {
		return mIsGEO;
	}
	
	/**
	 * Pairs integer latitude and longitude lists; the parsing constructor sets type to GEO_POINT
	 * when there is at most one longitude and GEO_LINE otherwise.
	 */
	public static class GeoItem implements Serializable
	{
		private static final long serialVersionUID = 7786265642701384377L;

		public static final int GEO_POINT = 0;
		public static final int GEO_LINE = 1;
		
		private int type = 0;
		private ArrayList<Integer> latitude = new ArrayList<Integer>();
		private ArrayList<Integer> longitude = new ArrayList<Integer>();
		
		/**
		 * Leaves both lists empty and type at GEO_POINT; fill it through the setters.
		 */
		public GeoItem()
		{
		}
		
		/**
		 * Parses "lat1,lat2,...|lon1,lon2,...".
		 */
		public GeoItem(String geoinfo)
		{
			// Null or blank input leaves both lists empty and type at GEO_POINT.
			if (geoinfo != null && geoinfo.trim().length() > 0)
			{
				// Example: "10,20|30,40" splits into "10,20" and "30,40", giving latitudes [10,
				// 20], longitudes [30, 40] and GEO_LINE. Input with no bar, or with more than one,
				// gives a length other than 2 and is ignored.
				String[] tmp = geoinfo.split("\\|");
				if (tmp != null && tmp.length == 2)
				{
					String[] strLatitude = tmp[0].split(",");
					if (strLatitude != null && strLatitude.length > 0)
					{
						String[] strLongitude = tmp[1].split(",");
						if (strLongitude != null && strLongitude.length > 0)
						{
							latitude.clear();
							longitude.clear();
							for (String t:strLatitude)
							{
								// Each part must be a plain integer; a part such as " 5" or "1.5"
								// makes Integer.valueOf throw NumberFormatException out of the
								// constructor.
								latitude.add(Integer.valueOf(t));
							}
							for (String t:strLongitude)
							{
								longitude.add(Integer.valueOf(t));
							}
							// Only the longitude count decides the type: "5|7" gives GEO_POINT.
							if (longitude.size() <=1 )
								type = GEO_POINT;
							else
								type = GEO_LINE;
						}
					}
				}
			}
		}
		
		/**
		 * Writes the constructor's format, so new GeoItem(item.toString()) gives the same lists
		 * when both are non-empty; with both lists empty the result is just "|".
		 */
		public String toString()
		{
			String geoinfo = "";
			for (int i = 0; i < latitude.size(); i++)
			{
				geoinfo += latitude.get(i);
				if (i < latitude.size() - 1)
					geoinfo += ",";
			}
			geoinfo += "|";
			for (int i = 0; i < longitude.size(); i++)
			{
				geoinfo += longitude.get(i);
				if (i < longitude.size() - 1)
					geoinfo += ",";
			}
			return geoinfo;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public ArrayList<Integer> getLatitude() {
			return latitude;
		}

		/**
		 * Keeps the given list itself, not a copy, so later changes made by the caller show up
		 * here.
		 */
		public void setLatitude(ArrayList<Integer> latitude) {
			this.latitude = latitude;
		}

		public ArrayList<Integer> getLongitude() {
			return longitude;
		}

		public void setLongitude(ArrayList<Integer> longitude) {
			this.longitude = longitude;
		}
	}
}

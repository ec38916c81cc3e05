/*
 * Binder implementation of the IROSE interface that forwards every call to one WrapperOnRose built
 * from the Context given to the constructor. Channel and headline queries are the only methods
 * that change results: the arrays returned by the wrapper are converted to Bundle arrays through
 * BundleUtil so they can be sent to the client. Every other method passes its arguments and return
 * value through unchanged, so behaviour, threading and error handling are those of WrapperOnRose.
 */
package com.htc.wrapper;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.wrapper.util.BundleUtil;

public class IROSEImpl extends IROSE.Stub {

    /**
     * Set once in the constructor and dereferenced by every method, so it must stay non-null for
     * the life of this object.
     */
    WrapperOnRose mWOR = null;

    public IROSEImpl(Context context) {
        mWOR = new WrapperOnRose(context);
    }

    /**
     * Operations that take an IROSECallback hand it to the wrapper along with their arguments and
     * return the wrapper's int result unchanged.
     */
    public int AddChannel(IROSECallback call, String channel_url) throws RemoteException {
        return mWOR.AddChannel(call, channel_url);
    }

    public int RefreshChannel(IROSECallback call, int channel_id) throws RemoteException {
        return mWOR.RefreshChannel(call, channel_id);
    }

    public int[] getRefreshChannelIdList() throws RemoteException {
        return mWOR.getRefreshChannelIdList();
    }

    public int getRefreshingChannelId() throws RemoteException {
        return mWOR.getRefreshingChannelId();
    }

    public boolean stopRefreshChannel(int channel_id) throws RemoteException {
        return mWOR.stopRefreshChannel(channel_id);
    }

    public boolean cancelTask(int task_id) throws RemoteException {
        return mWOR.cancelTask(task_id);
    }

    /**
     * count is passed straight to the wrapper; only the returned channels are repacked as Bundles.
     */
    public Bundle[] GetChannels(int count) throws RemoteException {
        return BundleUtil.ChannelToBundle(mWOR.getChannels(count));
    }

    /**
     * Parameter names differ from the wrapper call (counts, filters are passed as count and
     * key-style arguments) but the values go through unchanged.
     */
    public Bundle[] GetHeadlines(int channel_id, int counts, String filters)
            throws RemoteException {
        return BundleUtil.HeadlineToBundle(mWOR.getHeadlines(channel_id, counts, filters));
    }

    /**
     * TYPE, id and name are forwarded as-is; their meaning is decided by the wrapper.
     */
    public int GetInfo(int TYPE, int id, String name) throws RemoteException {
        return mWOR.getInfo(TYPE, id, name);
    }

    public boolean DeleteChannel(int channel_id) throws RemoteException {
        return mWOR.deleteChannel(channel_id);
    }

    public boolean DeleteHeadline(int headline_id) throws RemoteException {
        return mWOR.deleteHeadline(headline_id);
    }

    /**
     * Both intvalue and stringvalue are always forwarded; which one the wrapper uses depends on
     * TYPE.
     */
    public boolean SetInfo(int TYPE, int id, int intvalue, String stringvalue)
            throws RemoteException {
        return mWOR.setInfo(TYPE, id, intvalue, stringvalue);
    }

    public boolean AddTagMap(String tagname, int headline_id) throws RemoteException {
        return mWOR.addTagMap(tagname, headline_id);
    }

    public boolean DeleteTagMap(String tagname, int headline_id) throws RemoteException {
        return mWOR.deleteTagMap(tagname, headline_id);
    }

    public String[] GetTagsOrKeywords(int type, int headline_id) throws RemoteException {
        return mWOR.getTagsOrKeywords(type, headline_id);
    }

    public boolean DeleteKeywordMap(String keyword, int headline_id) throws RemoteException {
        return mWOR.deleteKeywordMap(keyword, headline_id);
    }

    public int startExportOPML(IROSECallback call, String file_path, int[] channelSets)
            throws RemoteException {
        return mWOR.StartExportOPML(call, file_path, channelSets);
    }

    public int startImportOPML(IROSECallback call, String file_path) throws RemoteException {
        return mWOR.StartImportOPML(call, file_path);
    }

    public int searchFeed(IROSECallback call, String keyword, int from) throws RemoteException {
        return mWOR.SearchFeed(call, keyword, from);
    }
    /**
     * Init and Unbind return nothing, so any outcome is visible only through the callback or the
     * wrapper's own state.
     */
    public void Init(IROSECallback c) throws RemoteException {
        mWOR.Init(c);
    }
    
    public void Unbind() throws RemoteException {
        mWOR.Unbind();
    }

    public boolean addPreinstallChannel(int channelid) throws RemoteException {
        return mWOR.addPreinstallChannel(channelid);
    }

    public void preInstall(String filePath) throws RemoteException {
        mWOR.Preinstall(filePath);
    }

    public boolean AddChannelInternal(String title, String url, String description) throws RemoteException {
        return mWOR.addChannelInternal(title, url, description);
    }

    public void insertPreinstallChannel(String title, String url, String category,
            String logo) throws RemoteException {
        mWOR.insertPreinstallChannel(title, url, category, logo);
    }

   

}

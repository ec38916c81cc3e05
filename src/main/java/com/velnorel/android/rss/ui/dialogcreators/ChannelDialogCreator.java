/*
 * Builds the channel dialogs on top of the shared dialog-creator base. It supplies the delete
 * messages and the name-exists check, and adds a dialog for moving a channel to another category.
 * The move dialog fills a spinner with every stored category. It hands the spinner, the category
 * array and the channel to ChannelCategoryChangeListener, which acts when OK is pressed.
 */
package com.velnorel.android.rss.ui.dialogcreators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velnorel.android.listadapters.ChannelListAdapter;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Category;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.ui.AbstractRSSReaderActivity;

/**
 * The channel side of the list dialogs: rename and delete from the base, and moving a channel to
 * another category.
 */
public class ChannelDialogCreator extends AndroidRSSReaderDialogCreator {

    /**
     * Made per creator and used for the channel lookup and the name check.
     */
    ChannelManager mChannelManager = null;

    public ChannelDialogCreator(AbstractRSSReaderActivity context, ChannelListAdapter adapter) {
        super(context, adapter);
        mChannelManager = new ChannelManager(context);
    }

    /**
     * A spinner of every category, the channel's own one selected; OK moves the channel.
     */
    public Dialog createChangeCategoryDialog(int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_changecategory, null);
        Spinner spinner = (Spinner) view.findViewById(R.id.categorylist);
        Category[] categories = new CategoryManager(mContext).listCategories();
        // The row id is used as the channel id. A null channel leaves the first category selected.
        Channel channel = mChannelManager.getChannel((int) mAdapter.getItemId(position));

        // names[i] matches categories[i], so a spinner position indexes the category array. For
        // example, a channel whose parent is the second category gives selection 1, and with no
        // match the first entry stays selected.
        String[] names = new String[categories.length];
        int selection = 0;
        for (int i = 0; i < categories.length; i++) {
            names[i] = categories[i].getCategoryName();
            if (channel != null && categories[i].getCategoryId() == channel.getParentId()) {
                selection = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);

        // OK hands the spinner, the categories and the channel to the listener; Cancel has no
        // listener and just closes the dialog.
        return new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon_normal).
            setTitle(R.string.choose_category).setView(view).
            setPositiveButton(R.string.ok, new ChannelCategoryChangeListener(this, spinner, categories,
                    channel, mContext.getString(R.string.dialog_msg_channel_categorynochange))).
            setNegativeButton(R.string.cancel, null).
            create();
    }

    String getRemoveCheckedAlertMessage() {
        return mContext.getString(R.string.dialog_msg_delete_channels);
    }

    String getRemoveSingleAlertMessage(int position) {
        // The channel's name is placed between the fixed text and a question mark.
        return mContext.getString(R.string.dialog_msg_delete_single_channel) + mAdapter.getItemName(position) + "?";
    }

    boolean onCheckNameExists(String newName) {
        // The name check is answered by ChannelManager.
        return mChannelManager.isChannelNameExist(newName);
    }
}

/*
 * Builds confirmation dialogs for deleting one headline or every checked headline, and runs the
 * confirmed deletion on a worker thread. When removal finishes, the worker posts an adapter
 * refresh to the UI thread, dismisses the progress dialog and sends HIDE_CHECK_BOX to the handler,
 * which hides the check boxes if their view group is visible. The name shown in the single-item
 * prompt sits in a static field shared by all instances.
 */
package com.velnorel.android.rss.ui.dialogcreators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.velnorel.android.listadapters.HeadlineListAdapter;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.ui.AbstractHeadlineAnimationActivity;

public class HeadlineDialogCreator {
	protected final AbstractHeadlineAnimationActivity mContext;
	protected final HeadlineListAdapter mAdapter;

	/**
	 * Static, so every instance shares one name; each constructor call resets it to the default
	 * title string.
	 */
	protected static Spannable mHeadlineName = new SpannableStringBuilder("");
	private Runnable mRefreshAdapterRequest = new Runnable() {
		@Override
		public void run() {
			if (mAdapter != null) {
				mAdapter.refresh();
			}
		}
	};
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs this creator; construct it on the UI thread so hiding the check boxes happens
	 * there.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_CHECK_BOX: {
				if (mContext.isViewGroupVisible()) {
					mContext.hideHeadlineCheckBox();
				}
			}
			}
		}
	};

	public HeadlineDialogCreator(AbstractHeadlineAnimationActivity context,
			HeadlineListAdapter adapter) {
		super();
		mContext = context;
		mAdapter = adapter;
		mHeadlineName = new SpannableStringBuilder(mContext.getResources()
				.getString(R.string.popmenu_default_title));
	}

	public Dialog createRemoveSingleAlert(final int position) {
		final long id = mAdapter.getItemId(position);

		Spannable name = null;
		// The name looked up by the row's id replaces the shared name, so the prompt reads as the
		// delete message, then the headline name, then "?".
		if ((name = mAdapter.getNameById(id)).length() >= 0) {
			mHeadlineName = name;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new ItemRemoveThread(position).start();
			}

		};

		SpannableStringBuilder sb = new SpannableStringBuilder(
				mContext.getString(R.string.dialog_msg_delete_single_headline));
		sb.append(mHeadlineName);
		sb.append("?");

		return new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon_attention)
				.setTitle(R.string.delete)
				.setMessage(sb)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null).create();
	}

	public Dialog createRemoveCheckedAlert() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new ItemRemoveThread().start();
			}

		};

		return new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon_attention)
				.setTitle(R.string.delete)
				.setMessage(
						mContext.getString(R.string.dialog_msg_delete_headlines))
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null).create();
	}

	/**
	 * The no-argument constructor leaves position -1, which run treats as removing all checked
	 * items; 0 or more removes that single row.
	 */
	private class ItemRemoveThread extends Thread {
		private int mPostion = -1;

		public ItemRemoveThread() {
			mPostion = -1;
		}

		public ItemRemoveThread(int position) {
			mPostion = position;
		}

		@Override
		public void run() {
			String loadStr = mContext
					.getString(R.string.dialog_delete_message);
			mContext.showProgressDialog(null, loadStr, false, null);

			// a negative position means all checked items are removed
			if (mPostion >= 0) {
				mAdapter.removeItem(mPostion);
			} else {
				mAdapter.removeCheckedItems();
			}

			// Posted rather than called because the adapter must refresh on the UI thread, after
			// the removal above has finished.
			mContext.runOnUiThread(mRefreshAdapterRequest);
			mContext.removeProgressDialog();

			mHandler.sendMessage(mHandler.obtainMessage(HIDE_CHECK_BOX));
		}
	}

	private static final int HIDE_CHECK_BOX = 1000;

}

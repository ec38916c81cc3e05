/*
 * Turns the directory browser into a save screen: an EditText for the file name sits below the
 * list, and tapping a file copies its name into it. The options menu offers Save and Cancel, and
 * creating it measures the free space on /sdcard. Save passes the current directory joined with
 * the trimmed name to the onDone hook, but only when more than 500 KB is free. The edit box's
 * selection is kept across instance-state saving.
 */
package com.android.app;

import android.os.Bundle;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.util.ViewUtil;

import java.io.File;

/**
 * 
 * 文件保存操作UI框架
 * 
 */
public class FileSaveActivity extends FileBrowserActivity {

	// 500KB
	private static long mLeastSize = 500 * 1024;

	// 文件命名长度
	private static final int KEY_FILENAME_LENGTH = 36;

	// 启动捕获需要保存
	private static final String KEY_SELECTION_START = "selection_start";
	private static final String KEY_SELECTION_END = "selection_end";

	// 过滤符
	private static final String FLITER_CHARS = "\n/\\:*?<>|'";

	// SD卡
	private static final String SD_CARD = "/sdcard";

	private final int OK_ID = Menu.FIRST;

	private final int CANCEL_ID = Menu.FIRST + 1;

	// EDIT
	protected EditText mEdit;

	// SDcard
	private long mFreeSpace = 0;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, OK_ID, 0, "Save").setIcon(R.drawable.save);
		menu.add(Menu.NONE, CANCEL_ID, 0, "Cancel").setIcon(
				R.drawable.cancel_gray);
		// Free space is measured here, so Save compares against the value taken when the menu was
		// created.
		checkSDcard();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Requires strictly more than 512000 free bytes (500 × 1024).
		case OK_ID:
			/*
			 * 当SD卡空间小于该值时系统禁止该操作。
			 */
			if (mFreeSpace > mLeastSize) {
				final String filePath = mEdit.getText().toString().trim();
				// Joins directory, one separator and the trimmed name, e.g. "/sdcard" and "a.txt"
				// give "/sdcard/a.txt".
				onDone(getCurrentPath().getPath() + File.separator + filePath);
				result = true;
				break;
			} else {
				Toast.makeText(this, getString(R.string.sd_toast_message),
						Toast.LENGTH_SHORT).show();
			}
		// With too little space, control falls through from the toast into this branch, so the
		// superclass decides the result.
		default:
			result = super.onOptionsItemSelected(item);
			break;
		case CANCEL_ID:
			finish();
			result = true;
			break;
		}
		return result;

	}

	public void checkSDcard() {
		// 获取SD卡空间剩余空间
		final StatFs data_partition = new StatFs(SD_CARD);
		final long nfreeBytes = data_partition.getAvailableBlocks();
		final long nblockSize = data_partition.getBlockSize();
		// The product is taken in long, e.g. 1000 available blocks of 4096 bytes give 4096000.
		mFreeSpace = nfreeBytes * nblockSize;
	}

	@Override
	protected View getContentView() {
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(android.widget.LinearLayout.VERTICAL);

		// 列表框
		android.widget.LinearLayout.LayoutParams lp = ViewUtil
				.createLinearFillWrap();
		// Weight 1 gives the list all the height the edit box does not use.
		lp.weight = 1f;
		// The superclass call creates mListView, which refresh depends on.
		layout.addView(super.getContentView(), lp);

		// 编辑框
		mEdit = new EditText(this);
		ViewUtil.inputControl(this, mEdit, FLITER_CHARS,
				KEY_FILENAME_LENGTH);
		layout.addView(mEdit, ViewUtil.createLinearFillWrap());
		Constant.setInputLength(KEY_FILENAME_LENGTH, mEdit);
		mEdit.requestFocus();

		return layout;
	}

	@Override
	protected final void onFileChoosen(final File file) {
		mEdit.setText(file.getName());
	}

	@Override
	protected void setFilter(final String[] filter) {
		super.setFilter(filter);

		// mEdit must already exist, so this is called after onCreate; the filter {"txt","log"}
		// gives the hint "( *.txt *.log)".
		if (filter != null) {
			String filter_ = "";
			for (final String suffix : filter) {
				filter_ += " *." + suffix; // format: *.txt *.exe *.docx *.log
			}
			mEdit.setHint("(" + filter_ + ")");
		} else {
			mEdit.setHint("*.*");
		}
	}

	/**
	 * 
	 * @param defaultFileName
	 */
	protected final void setDefaultFileName(final String defaultFileName) {
		if (defaultFileName != null) {
			mEdit.setText(defaultFileName);
			mEdit.setSelection(defaultFileName.length()); // 将光标移至末尾
		}
	}

	/**
	 * 
	 * @param filePath
	 */
	protected void onDone(final String filePath) {
	}

	/**
	 * 持久化
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState
					.putInt(KEY_SELECTION_START, mEdit.getSelectionStart());
			outState.putInt(KEY_SELECTION_END, mEdit.getSelectionEnd());
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null && mEdit != null) {
			mEdit.setSelection(savedInstanceState
					.getInt(KEY_SELECTION_START), savedInstanceState
					.getInt(KEY_SELECTION_END));
		}
	}

}

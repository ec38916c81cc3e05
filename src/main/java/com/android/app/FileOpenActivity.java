/*
 * Lists one directory in a ListView as a file picker. The list holds a ".." row except at the
 * configured root, then subfolders, then files whose suffix is in the filter. onStart makes sure
 * mCurrentPath is a directory, falling back to the file-system root, and calls refresh. refresh
 * replaces the adapter and sets the title to the path. A row click climbs to the parent, enters a
 * folder or passes a regular file to the onFileChoosen hook. Subclasses configure root, start
 * path, filter and suffix icons before onStart.
 */
package com.android.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.FileUtil;
import com.android.util.TextUtil;
import com.android.widget.MixLabel;
import com.velnorel.android.rss.R;

import java.io.File;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * 功能描述：文件浏览基类
 * 
 */
public class FileOpenActivity extends BaseActivity {

	// 根目录
	private String mRootPath;

	// 显示文件的视图
	private ListView mListView;

	// 显示扩展图标的列表
	private HashMap<String, Integer> mIconMap = new HashMap<String, Integer>();

	// 默认目录
	private File mCurrentPath;

	// 显示文件的格式
	private String[] mFilter;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(getContentView());
		setAppIcon(R.drawable.browser);
	}

	public String[] getFilter() {
		return mFilter;
	}

	public File getCurrentPath() {
		return mCurrentPath;
	}

	/**
	 * The suffix must match the key exactly, including case, for the icon to be used in getView.
	 */
	public void setFileIcon(final String suffix, final int resid) {
		mIconMap.put(suffix, resid);
	}

	/**
	 * Requires getContentView to have created mListView and onStart to have set mCurrentPath; row
	 * views cached by the old adapter are discarded with it.
	 */
	public void refresh() {
		// An unreadable directory lists as empty.
		File[] files = mCurrentPath.listFiles();
		mListView.setAdapter(new FileAdapter(this, files != null ? files
				: new File[0], mFilter));
		mListView.invalidate();
		setTitle(mCurrentPath.getPath());
	}

	/**
	 * onStart
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so an unset or vanished start directory becomes the file-system
		// root.
		if (mCurrentPath == null || !mCurrentPath.isDirectory()) {
			mCurrentPath = new File(File.separator);
		}

		refresh();
	}

	/**
	 * Removes one trailing separator and lowercases, so "/mnt/SDCard/" is stored as "/mnt/sdcard".
	 */
	protected void setRoot(String path) {
		// 去掉末尾的路径分隔符
		path = path.endsWith(File.separator) ? path.substring(0, path.length()
				- File.separator.length()) : path;
		mRootPath = path.toLowerCase();
	}

	/**
	 * 视图内容
	 * 
	 * @return
	 */
	protected View getContentView() {
		mListView = new ListView(this);
		mListView.setId(android.R.id.list);
		return mListView;
	}

	protected void setDefaultPath(final String path) {
		mCurrentPath = new File(path);
	}

	protected void setFilter(final String[] filter) {
		mFilter = filter;
	}

	/**
	 * 选中一个文件后执行的动作
	 */
	protected void onFileChoosen(final File file) {
	}

	/**
	 * Whole-string, case-insensitive comparison of the current path with the root; as a side
	 * effect an unset root is fixed to the separator.
	 */
	private boolean isRoot() {
		if (mRootPath == null || mRootPath.trim().length() <= 0) {
			mRootPath = File.separator; // 默认根目录命名
		}
		return mCurrentPath.getPath().toLowerCase().equals(mRootPath);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// The adapter supplies the File shown at that row.
		final File file = (File) l.getItemAtPosition(position);
		// Must precede isDirectory: the ".." entry is a relative File, so its directory test would
		// refer to the working directory, not the parent.
		if (file.getName().equals("..")) {
			mCurrentPath = mCurrentPath.getParentFile();
			refresh();
		} else if (file.isDirectory()) {
			mCurrentPath = file;
			refresh();
		} else if (file.isFile()) {
			onFileChoosen(file);
		}
		// The superclass is called only after the list has been refreshed or the hook has
		// returned.
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Each instance holds one directory's sorted rows and caches one row view per position;
	 * refresh replaces the adapter rather than updating it.
	 */
	private class FileAdapter extends BaseAdapter {

		// 显示辅助图表+TEXT
		private MixLabel[] mViews;

		// 文件数组
		private File[] mFileList;

		// 上下文
		private Context mContext;

		/**
		 * 
		 * @param context
		 * @param files
		 * @param filter
		 *            文件过滤器
		 */
		public FileAdapter(final Context context, final File files[],
				final String[] filter) {
			mContext = context;
			mFileList = sortFileList(files, filter);
			// Sized after sorting, so there is one cache slot per row, including "..".
			mViews = new MixLabel[getCount()];
		}

		// 对文件夹和文件进行排序(集合大小并不确定，所以需要采用链表式集合，也可以采用ArrayList,然后list.contain(file)加以限制)
		private File[] sortFileList(final File files[], final String filter[]) {
			// TreeSet sorts by path and ignores repeats, so a file whose suffix appears twice in
			// the filter is still listed once.
			final TreeSet<File> fileSet = new TreeSet<File>();
			final TreeSet<File> folderSet = new TreeSet<File>();

			// 分别对文件和文件夹进行分类
			for (final File file : files) {
				if (file.isFile()) {
					// A null filter lets every file through, and an empty array lets none through.
					if (filter != null) {
						final String temp = FileUtil.getFileNameSuffix(file);
						for (int i = 0; i < filter.length; i++) {
							if (temp.equalsIgnoreCase((filter[i]))) {
								fileSet.add(file);
							}
						}
					} else {
						fileSet.add(file);
					}
				} else if (file.isDirectory()) {
					folderSet.add(file);
				}
			}

			// 确定集合大小
			final int size = (fileSet.size() + folderSet.size());
			// With 3 folders and 2 matching files the array holds 5 entries at the root and 6
			// elsewhere, the extra one being "..".
			if (isRoot()) {
				mFileList = new File[size];
			} else {
				mFileList = new File[size + 1];
			}

			// 当前文件夹不是根目录，在列表首行显示 ..
			int i = 0;
			if (!isRoot()) {
				mFileList[i] = new File("..");
				i++;
			}

			// 显示文件列表(文件夹在前，文件在后)
			for (final File file : folderSet) {
				mFileList[i] = file;
				i++;
			}
			for (final File file : fileSet) {
				mFileList[i] = file;
				i++;
			}

			return mFileList;
		}

		public int getCount() {
			return mFileList != null ? mFileList.length : 0;
		}

		public Object getItem(final int index) {
			return mFileList[index];
		}

		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			// 顺序(position: 0, 1, ......n)
			if (mViews[position] == null) {
				final File path = (File) mFileList[position];
				final TextView name = new TextView(mContext);
				name.setText(path.getName());
				name.setTextSize(18);

				// 确定扩展图标
				int icon = R.drawable.upon;
				if (path.isDirectory() && !path.getName().equals("..")) {
					icon = R.drawable.folder;
				} else if (path.isFile()) {
					final String temp = FileUtil.getFileNameSuffix(path);
					if (mIconMap.containsKey(temp)) {
						icon = mIconMap.get(temp);
					} else {
						icon = R.drawable.unknown;
					}
				}

				// 文件夹不显示大小信息
				final String ptrsDate = getString(R.string.date_title)
						+ TextUtil.formatDatetime(path.getName().equals("..") ? mCurrentPath
								.lastModified()
								: path.lastModified());
				// The date label comes from a string resource, and the ".." row uses the current
				// folder's time; only regular files get a size, so folders leave this text empty.
				final String ptrsSize = path.isFile() ? FileUtil
						.formatFileLength(path) : null;

				final TextView sub = new TextView(mContext);
				sub.setText(ptrsDate);

				final TextView pointer = new TextView(mContext);
				// Right padding of 8 pixels keeps the size text off the row's edge.
				pointer.setPadding(0, 0, 8, 0);
				pointer.setText(ptrsSize);

				// sub的布局可以用GridView来处理？！！
				mViews[position] = new MixLabel(mContext, icon, name, sub,
						pointer);
			}
			return mViews[position];
		}
	}
}

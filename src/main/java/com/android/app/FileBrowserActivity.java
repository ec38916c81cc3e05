/*
 * Shows the contents of one directory in a ListView: a ".." row unless the current directory is
 * the configured root, then subdirectories, then files whose suffix passes the filter, each group
 * sorted by path. Subclasses set the root, start directory, suffix filter and suffix icons before
 * onStart. onStart falls back to the file-system root when the start path is not a directory and
 * then calls refresh. refresh builds a new FileAdapter for mCurrentPath. Tapping a row moves up,
 * or enters a directory and refreshes again, or hands a regular file to the onFileChoosen hook.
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
 */
public class FileBrowserActivity extends BaseActivity {

	// 根目录
	private String mRootPath = "";

	// 显示文件的视图
	private ListView mListView;

	// 显示扩展图标的列表
	private HashMap<String, Integer> mIconMap = new HashMap<String, Integer>();

	// 默认目录
	private File mCurrentPath;

	// 显示文件的格式
	private String[] mFilter;

	/**
	 * 设置文件类型对应的图标
	 * 
	 * @param suffix
	 *            文件后缀
	 * @param resid
	 *            扩展图标
	 */
	public void setFileIcon(String suffix, int resid) {
		// Keys are matched exactly against the suffix in getView, so icon lookup is case-sensitive
		// while the filter is not.
		mIconMap.put(suffix, resid);
	}

	public File getCurrentPath() {
		return mCurrentPath;
	}

	/**
	 * Needs mListView from getContentView and a non-null mCurrentPath, which onStart ensures; the
	 * fresh adapter also drops the row views cached by the previous one.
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
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(getContentView());
		setAppIcon(R.drawable.browser);
	}

	public String[] getFilter() {
		return mFilter;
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

	/**
	 * onStart
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Checked on every start, so a start path that was never set or no longer exists ends up
		// at the file-system root.
		if (mCurrentPath == null || !mCurrentPath.isDirectory()) {
			mCurrentPath = new File(File.separator);
		}

		refresh();
	}

	/**
	 * Trims one trailing separator and lowercases: "/sdcard/" becomes "/sdcard", and "/" becomes
	 * "", which isRoot then replaces with the separator.
	 */
	protected void setRoot(String path) {
		// 去掉末尾的路径分隔符
		path = path.endsWith(File.separator) ? path.substring(0, path.length()
				- File.separator.length()) : path;
		mRootPath = path.toLowerCase();
	}

	/**
	 * Compares the lowercased current path with the root as whole strings, so "/SDCard" matches a
	 * root of "/sdcard" but "/sdcard/" would not; an unset root means the separator.
	 */
	private boolean isRoot() {
		if (mRootPath == null || mRootPath.trim().length() <= 0) {
			mRootPath = File.separator;
		}
		return mCurrentPath.getPath().toLowerCase().equals(mRootPath);
	}

	protected void setDefaultPath(String path) {
		mCurrentPath = new File(path);
	}

	protected void setFilter(String[] filter) {
		mFilter = filter;
	}

	/**
	 * 选中一个文件后执行的动作
	 */
	protected void onFileChoosen(File file) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		File file = (File) ((FileAdapter) l.getAdapter()).getItem(position);
		// The ".." row is tested first because it is a relative File, so isDirectory would judge
		// it against the working directory instead of meaning the parent.
		if (file.getName().equals("..")) {
			mCurrentPath = mCurrentPath.getParentFile();
			refresh();
		} else if (file.isDirectory()) {
			mCurrentPath = file;
			refresh();
		} else if (file.isFile()) {
			// Only regular files reach the hook; a row that is neither a file nor a directory does
			// nothing.
			onFileChoosen(file);
		}
	}

	private class FileAdapter extends BaseAdapter {
		/**
		 * One row view per position, built on first request and reused afterwards; convertView is
		 * never used.
		 */
		private MixLabel[] views;

		// 文件数组
		private File[] fileList;

		// 上下文
		private Context context;

		/**
		 * 
		 * @param context
		 * @param files
		 * @param filter
		 *            文件过滤器
		 */
		public FileAdapter(Context context, File files[], String filter[]) {
			this.context = context;
			fileList = sortFileList(files, filter);
			views = new MixLabel[getCount()];
		}

		/**
		 * Stores the array in the field and also returns it. With children b.txt, a.log and folder
		 * x, filter {"txt"} and a non-root directory, the result is [.., x, b.txt].
		 */
		private File[] sortFileList(File files[], String filter[]) {
			// 对文件夹和文件进行排序(集合大小并不确定，所以需要采用链表式集合)
			final TreeSet<File> fileSet = new TreeSet<File>();
			final TreeSet<File> folderSet = new TreeSet<File>();

			// 分别对文件和文件夹进行分类
			for (File file : files) {
				if (file.isFile()) {
					// A null filter accepts every file, while an empty array accepts none.
					if (filter != null) {
						String temp = FileUtil.getFileNameSuffix(file);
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
			int size = (fileSet.size() + folderSet.size());
			// This check and the one below must agree, so that the array has exactly one extra
			// slot for the ".." row.
			if (isRoot()) {
				fileList = new File[size];
			} else {
				fileList = new File[size + 1];
			}

			// 当前文件夹不是根目录，在列表首行显示 ..
			int i = 0;
			if (!isRoot()) {
				fileList[i] = new File("..");
				i++;
			}
			// 显示文件列表(文件夹在前，文件在后)
			for (File file : folderSet) {
				fileList[i] = file;
				i++;
			}
			for (File file : fileSet) {
				fileList[i] = file;
				i++;
			}

			return fileList;
		}

		public int getCount() {
			return fileList != null ? fileList.length : 0;
		}

		public Object getItem(int index) {
			return fileList[index];
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// 顺序(position: 0, 1, ......n)
			if (views[position] == null) {
				File path = (File) fileList[position];
				TextView name = new TextView(context);
				name.setText(path.getName());
				name.setTextSize(18);

				// 确定扩展图标
				int icon = R.drawable.upon;
				if (path.isDirectory() && !path.getName().equals("..")) {
					icon = R.drawable.folder;
				} else if (path.isFile()) {
					String temp = FileUtil.getFileNameSuffix(path);
					if (mIconMap.containsKey(temp)) {
						icon = mIconMap.get(temp);
					} else {
						icon = R.drawable.unknown;
					}
				}

				// 文件夹不显示大小信息
				String ptrsDate = "Date:"
						+ TextUtil.formatDatetime(path.getName().equals("..") ? mCurrentPath
								.lastModified()
								: path.lastModified());
				// Only regular files get a size string; directories and the ".." row, whose date
				// comes from the current directory, pass null and leave the third label empty.
				String ptrsSize = path.isFile() ? FileUtil.formatFileLength(path)
						: null;

				TextView sub = new TextView(context);
				sub.setText(ptrsDate);

				TextView pointer = new TextView(context);
				pointer.setText(ptrsSize);

				// sub的布局可以用GridView来处理？！！
				views[position] = new MixLabel(context, icon, name, sub, pointer);
			}
			return views[position];
		}
	}
}

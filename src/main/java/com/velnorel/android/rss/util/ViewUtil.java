/*
 * Provides static Android view helpers: screen size, ready-made layout params, title-bar and
 * full-screen toggling by walking the window's decor view, dialog shortcuts that pass fixed OK and
 * Cancel labels to the activity's own dialog methods, a key listener that strips forbidden
 * characters and warns at the length limit, and a first-run flag kept as a file in private
 * storage. The only mutable state is mAlertCount, which every EditText set up by inputControl
 * shares.
 */
package com.velnorel.android.rss.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.AbstractDialogShowerActivity;
import com.velnorel.android.rss.ui.interfaces.IMessageDialogShower;

import java.io.FileNotFoundException;

public class ViewUtil {

	/**
	 * if there is none existing config file in internal storage, we'll know it's first run
	 */
	private static final String SIGN_RUNNED_FILENAME = "runned";

	/**
	 * Each of these constants is one shared object, so every view given it sees any change made to
	 * its fields.
	 */
	public static final LinearLayout.LayoutParams LINEAR_FILL_FILL = createLinearFillFill();
	public static final LinearLayout.LayoutParams LINEAR_FILL_WRAP = createLinearFillWrap();
	public static final LinearLayout.LayoutParams LINEAR_WRAP_WRAP = createLinearWrapWrap();

	public static final ViewGroup.LayoutParams GROUP_FILL_FILL = createGroupFillFill();
	private static final String OK_BUTTON_STR = "OK";
	private static final String CANCEL_BUTTON_STR = "Cancel";
	/**
	 * Counts key events at the length limit between warnings. Being static, it is shared by every
	 * field using inputControl.
	 */
	private static int mAlertCount = 0;

	public static int getScreenWidth(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
	}

	public static LinearLayout.LayoutParams createLinearFillFill() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	public static LinearLayout.LayoutParams createLinearFillWrap() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams createLinearWrapWrap() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams createLinearWrapFill() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	public static RelativeLayout.LayoutParams createRelativeWrapWrap() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static ViewGroup.LayoutParams createGroupFillFill() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	public static void hideWindowTitle(Activity activity) {
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup container = findWindowTitleContainer(root);
		container.setVisibility(View.GONE);
	}

	public static void showWindowTitle(Activity activity) {
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup container = findWindowTitleContainer(root);
		container.setVisibility(View.VISIBLE);
	}

	/**
	 * Searches depth-first and returns the first group that directly holds a TextView leaf. Leaf
	 * views of other types are skipped. Returns null if no such group exists.
	 */
	private static ViewGroup findWindowTitleContainer(ViewGroup root) {
		int childCount = root.getChildCount();
		ViewGroup ret = null;
		for (int i = 0; i < childCount; i++) {
			View v = root.getChildAt(i);
			if (v instanceof ViewGroup) {
				ret = findWindowTitleContainer((ViewGroup) v);
				if (ret != null) {
					return ret;
				}
			} else if (v instanceof TextView) {
				ret = root;
				return ret;
			}
		}
		return ret;
	}

	public static void toFullScreen(Activity activity, View exculdeView) {
		ViewGroup v = (ViewGroup) activity.getWindow().getDecorView();
		toFullScreen(v, exculdeView, false);
	}

	/**
	 * Hides every leaf view except excludeView and leaves the whole subtree of excludeView
	 * untouched. The first group found with a TextView leaf is hidden as well. hasFound is passed
	 * through the recursion and returned so that only that first group is hidden.
	 */
	private static boolean toFullScreen(ViewGroup root, View excludeView, boolean hasFound) {
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = root.getChildAt(i);
			if (v instanceof ViewGroup) {
				if (v != excludeView) {
					hasFound = toFullScreen((ViewGroup) v, excludeView, hasFound);
				}
			} else if (v != excludeView) {
				v.setVisibility(View.GONE);
				// I assume that title container has only one son
				if (!hasFound) {
					if (v instanceof TextView) {
						root.setVisibility(View.GONE);
						hasFound = true;
					}
				}
			}
		}
		return hasFound;
	}

	public static void toNormalScreen(Activity activity) {
		ViewGroup v = (ViewGroup) activity.getWindow().getDecorView();
		toNormalScreen(v);
		activity.setProgressBarVisibility(false);
	}

	/**
	 * Sets every descendant to VISIBLE, including views that were hidden before toFullScreen ran,
	 * so earlier visibility is not restored.
	 */
	private static void toNormalScreen(ViewGroup root) {
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = root.getChildAt(i);
			v.setVisibility(View.VISIBLE);
			if (v instanceof ViewGroup) {
				toNormalScreen((ViewGroup) v);
			}
		}
	}

	public static void enableProgressBar(Activity activity) {
		// Android requires window features to be requested before the activity's content view is
		// set.
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
	}

	public static void showMessageDialog(IMessageDialogShower activity, int iconID, String title,
			String message) {
		// Passing null for the negative label gives a dialog with only the OK button.
		activity.showMessageDialog(iconID, title, message, OK_BUTTON_STR, null, null, null);
	}

	public static void showMessageDialog(AbstractDialogShowerActivity activity, int iconID,
			String title, String message, OnClickListener positiveListener) {
		activity.showMessageDialog(iconID, title, message, OK_BUTTON_STR, positiveListener, null,
				null);
	}

	public static void showMessageDialogWithCancel(IMessageDialogShower activity, int iconID,
			String title, String message, OnClickListener positiveListener) {
		activity.showMessageDialog(iconID, title, message, OK_BUTTON_STR, positiveListener,
				CANCEL_BUTTON_STR, null);
	}

	public static void showSingleChoiceDialog(AbstractDialogShowerActivity activity, int iconID,
			String title, int itemsID, OnClickListener singleListener,
			OnClickListener positiveListener) {
		activity.showSingleChoiceDialog(iconID, title, itemsID, singleListener, OK_BUTTON_STR,
				positiveListener, CANCEL_BUTTON_STR, null);
	}

	/**
	 * Control the input length and strip the characters listed in strFilter
	 * 
	 * @param activity
	 * @param edit
	 * @param strFilter
	 * @param length
	 */
	public static void inputControl(final AbstractDialogShowerActivity activity, final EditText edit,
			final String strFilter, final int length) {
		// The LengthFilter replaces any filters the field already had.
		InputFilter.LengthFilter inputLength = new InputFilter.LengthFilter(length);
		InputFilter[] arrayFilters = { inputLength };
		edit.setFilters(arrayFilters);
		// onKey runs for each key event that reaches the field. It always returns false, so normal
		// key handling continues after the checks.
		edit.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String filterLabel = "";
				String strFliter = "";
				String message = "";
				// Builds a label with each forbidden character followed by a space; for example,
				// "/:" becomes "/ : ".
				if (strFilter.length() > 0) {
					for (int j = 0; j < strFilter.length(); j++) {
						filterLabel += strFilter.substring(j, j + 1) + " ";
					}
				}
				try {
					String filePath = edit.getText().toString();
					int oldlength = filePath.length();

					int selectionOfEdit = edit.getSelectionStart();
					for (int i = 0; i < strFilter.length(); i++) {
						strFliter = strFilter.substring(i, i + 1);
						message = activity.getString(R.string.characters_limilation);
						// The "[LENGTH]" placeholder in this string is filled with the character
						// label, not a number.
						message = message.replace("[LENGTH]", filterLabel);

						// A dialog and a shake are shown once for each distinct forbidden
						// character found, and every occurrence of that character is removed.
						if (filePath.contains(strFliter)) {
							filePath = filePath.replace(strFliter, "");
							Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
							edit.startAnimation(shake);
							activity.showMessageDialog(
									R.drawable.alert_dialog_icon_attention,
									activity.getString(R.string.alert), message, OK_BUTTON_STR,
									null, null, null);
						}
					}
					// if the length changed
					if (filePath.length() != oldlength) {
						// getSelectionStart can be -1 when there is no cursor, so the cursor is
						// clamped to the new length and only restored when it is not -1.
						if (filePath.length() < selectionOfEdit) {
							selectionOfEdit = filePath.length();
						}
						edit.setText(filePath);
						if (selectionOfEdit != -1) {
							edit.setSelection(selectionOfEdit, selectionOfEdit);
						}
					}
					// The check uses the text after stripping. Delete, navigation, menu and back
					// keys pass through without a warning.
					if (filePath.length() == length) {
						if (keyCode == KeyEvent.KEYCODE_DEL
								|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
								|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
								|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
								|| keyCode == KeyEvent.KEYCODE_DPAD_UP
								|| keyCode == KeyEvent.KEYCODE_MENU
								|| keyCode == KeyEvent.KEYCODE_BACK
								|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
							return false;
						Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
						edit.startAnimation(shake);

						// The counter goes from 0 up to 6 without a dialog, so the dialog appears
						// on every seventh event at the limit (the 7th, 14th, and so on), and the
						// counter then resets to 0.
						if (mAlertCount >= 6) {
							message = activity.getString(R.string.characters_length);
							message = message.replace("[LENGTH]", String.valueOf(length));
							activity.showMessageDialog(R.drawable.alert_dialog_icon_attention,
									activity.getString(R.string.alert), message, OK_BUTTON_STR,
									null, null, null);
							mAlertCount = 0;
						} else {
							mAlertCount++;
						}
					}
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	/**
	 * If the dialog cannot be shown, the Throwable is logged and null is returned, so callers must
	 * handle null.
	 */
	public static ProgressDialog showProgressDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		ProgressDialog ret;
		try {
			ret = ProgressDialog.show(context, title, message, indeterminate, cancelable,
					cancelListener);
		} catch (Throwable e) {
			Debugger.print(e);
			ret = null;
		}
		return ret;
	}

	/**
	 * check whether start app in a first run
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isFirstRun(Context context) {
		try {
			context.openFileInput(SIGN_RUNNED_FILENAME);
			return false;
		} catch (FileNotFoundException e) {
			// to create a none existing config file
			try {
				context.openFileOutput(SIGN_RUNNED_FILENAME, Context.MODE_WORLD_WRITEABLE);
				return true;
			} catch (FileNotFoundException e1) {
			}
		}
		return false;
	}

	public static void cleanFirstRunFlag(Context context) {
		try {
			context.deleteFile(SIGN_RUNNED_FILENAME);
		} catch (Exception e) {
			Debugger.print("failed to clean first run flag");
		}
	}

	/**
	 * Returns true only when the view was detached from a ViewGroup parent. It returns false for a
	 * null view, a view with no parent, or a parent that is not a ViewGroup.
	 */
	public static boolean removeViewParent(View view) {
		boolean ret = true;
		if (view != null && view.getParent() != null) {
			if (view.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

}

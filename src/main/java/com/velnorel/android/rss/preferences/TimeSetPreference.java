/*
 * A dialog preference that lets the user pick a time of day in a 24-hour TimePicker and stores it
 * as "H:M" text, for example "7:5" for 07:05. mCalendar holds the current hour and minute. The
 * picker's listener updates it, and setTime writes it into both the calendar and the picker; when
 * asked, setTime also persists the value, shows it as an HH:mm summary and tells dependents if
 * blocking changed. Stored text is parsed on construction, on the initial value and each time the
 * dialog is prepared, falling back to 22:00 when it is empty or unparsable.
 */
package com.velnorel.android.rss.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import com.android.util.TextUtil;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.WidgetUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TimeSetPreference extends DialogPreference 
							implements TimePicker.OnTimeChangedListener {
	private final static int DEFAULT_HOUR = 22;
	private final static int DEFAULT_MINUTE = 0;
	private final DateFormat mDateFormat = new SimpleDateFormat("HH:mm");
	private final Calendar mCalendar = Calendar.getInstance();
	/**
	 * Field initializers run after super(...), so getContext() is already set here. The view is
	 * inflated once and reused every time the dialog opens.
	 */
	private final View mDialogView = LayoutInflater.from(getContext()).inflate(R.layout.preference_timeset, null);
	private final TimePicker mTimePicker = (TimePicker)(mDialogView.findViewById(R.id.time));
	public TimeSetPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		// Without this listener, edits in the picker would never reach mCalendar, and
		// onDialogClosed would save the old time.
		mTimePicker.setOnTimeChangedListener(this);
		optimizeTimePicker(mTimePicker);
		// Loads any persisted time and sets the summary; an empty string gives 22:00.
		parseTime(getPersistedString(""), true);
	}
	public TimeSetPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mTimePicker.setOnTimeChangedListener(this);
		optimizeTimePicker(mTimePicker);
		parseTime(getPersistedString(""), true);
	}
	/**
	 * The public form always persists the time and updates the summary.
	 */
	public void setTime(int hourOfDay, int minute) {
		setTime(hourOfDay, minute, true);
	}
	private void setTime(int hourOfDay, int minute, boolean summary) {
        // This is read before the change so dependents are notified only when the blocking state
        // actually flips.
        boolean wasBlocking = shouldDisableDependents();
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        // With summary set to false, only mCalendar and the picker change and nothing is stored;
        // restoring state and preparing the dialog use this.
        if (summary) {
            persistString(encode(hourOfDay, minute));
            // For example, 7 and 5 give the summary "07:05", while the stored text is "7:5".
            setSummary(mDateFormat.format(mCalendar.getTime()));
	        boolean isBlocking = shouldDisableDependents();
	        if (isBlocking != wasBlocking) {
	            notifyDependencyChange(isBlocking);
	        }
        }
	}
	public int getHour() {
		return mCalendar.get(Calendar.HOUR_OF_DAY);
	}
	public int getMinute() {
		return mCalendar.get(Calendar.MINUTE);
	}
    @Override
    protected View onCreateDialogView() {
        // The same view is returned on every opening, so it must be detached from the previous
        // dialog first, because a view can have only one parent.
        ViewGroup parent = (ViewGroup) mDialogView.getParent();
        if (parent != null) {
            parent.removeView(mDialogView);
        }
        return mDialogView;
    }
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String t = "";
        // When restoreValue is true the stored text is read; otherwise the XML default is used, or
        // empty text (22:00) when there is none.
        if (restoreValue) {
        	t = getPersistedString(t);
        } else  if (defaultValue != null){
        		t = defaultValue.toString();
        }
        parseTime(t, true);
    }
    @Override
    protected Parcelable onSaveInstanceState() {
        // Clear focus first, to force view commit its change.
        mTimePicker.clearFocus();

        Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        // The unconfirmed picker time is saved so a recreated dialog shows the same time.
        myState.hourOfDay = getHour();
        myState.minute = getMinute();

        return myState;
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class comparison is exact: null or any other state is passed to the superclass
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The value false keeps the restored, unconfirmed time out of storage and the summary.
        setTime(myState.hourOfDay, myState.minute, false);
    }
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as text in the same "H:M" form that parseTime expects.
        return a.getString(index);
    }
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Only the in-memory time follows the picker; storage waits for the dialog's positive
		// button.
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Each opening resets the picker to the stored time, dropping earlier edits that were not
		// saved, and leaves the summary alone.
		parseTime(getPersistedString(""), false);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Clear focus first, to force view commit its change.
		mTimePicker.clearFocus();
		// A cancelled dialog stores nothing.
		if (positiveResult) {
			final int hourOfDay = getHour();
			final int minute = getMinute();
			// The change listener receives the encoded text and can veto the change by returning
			// false.
			if (callChangeListener(encode(hourOfDay, minute))) {
				setTime(hourOfDay, minute, true);
			}
		}
	}
	private String encode(int hourOfDay, int minute) {
		// No zero padding is added: 9:05 is stored as "9:5", which parseTime reads back as 9 and
		// 5.
		return (hourOfDay + ":" + minute);
	}
	private void parseTime(String t, boolean summary) {
		if (TextUtil.isEmpty(t)) {
			setTime(DEFAULT_HOUR, DEFAULT_MINUTE, summary);
		} else {
			String[] items = t.split(":");
			// Text without exactly one colon, such as "9" or "9:5:0", is ignored, and the current
			// time stays.
			if (items.length == 2) {
				int h = 0;
				int m = 0;
				try {
					h = Integer.parseInt(items[0]);
					m = Integer.parseInt(items[1]);
					setTime(h, m, summary);
				} catch (Exception e) {
					Debugger.print(e);
					setTime(DEFAULT_HOUR, DEFAULT_MINUTE, summary);
				}
			}
		}
	}
	/**
	 * Carries the picked hour and minute across state saving, after the superclass state.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int hourOfDay = 0;
		int minute = 0;

		/**
		 * Reads in the order writeToParcel writes: hour, then minute.
		 */
		public SavedState(Parcel source) {
			super(source);
			hourOfDay = source.readInt();
			minute = source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(hourOfDay);
			dest.writeInt(minute);
		}

		/**
		 * Parcelable requires this field so the system can rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	/** Forces the 24-hour view and limits the picker's text fields to two characters. */
	private void optimizeTimePicker(TimePicker view) {
		view.setIs24HourView(true);
		// Collects the picker's EditText children; the instanceof check below still guards the
		// cast.
		ArrayList<View> textArray = WidgetUtil.findViewsInGroup(view, EditText.class);
		InputFilter.LengthFilter lengthfilter = new InputFilter.LengthFilter(2);
		if (textArray != null) {
			int count = textArray.size();
			for (int i=0; i<count; i++) {
				View tmpView = textArray.get(i);
				if ((tmpView != null) && (tmpView instanceof EditText)) {
					EditText text = (EditText)tmpView;
					// Two characters are enough for any 24-hour hour or minute, for example 23 or
					// 59.
					WidgetUtil.addInputFiltersForText(text, new InputFilter[]{lengthfilter});
				}
			}
		}
	}
}

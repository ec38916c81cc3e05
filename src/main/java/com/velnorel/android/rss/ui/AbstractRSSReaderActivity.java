/*
 * Base for list screens with a selection mode. The subclass supplies a StateCursorAdapter, and
 * showCheckBoxes widens and shifts the list, shows check boxes on each item and reveals a bottom
 * button group whose OK, Cancel and toggle buttons call back into the subclass. hideCheckBoxes
 * undoes the layout change and brings back the options menu and context menu. The mode is tracked
 * by the current button group id and window left offset, which are saved and restored with the
 * instance state so it survives recreation. Back while selecting leaves the mode instead of the
 * screen, and the adapter's old cursor is released whenever a new one is managed.
 */
package com.velnorel.android.rss.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.velnorel.android.listadapters.StateCursorAdapter;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.ViewUtil;

public abstract class AbstractRSSReaderActivity extends AbstractDialogShowerActivity {

    /**
     * Bundle keys for the selection-mode state, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String KEY_BUTTON_GROUP_ID = "buttongroup";

    private static final String KEY_WINDOW_LEFT = "windowleft";

    private static final String KEY_SELECTALL_VALUE = "select_all_value";
    
    /**
     * Toggle button labels; the label names what the next press will do.
     */
    private static final String STR_SELECT_ALL = "Select All";
    
    private static final String STR_SELECT_NOTHING = "Deselect All";
    
    /**
     * Static, so one wrapper is shared by every instance of every subclass and returned from
     * onGenerateDialogWrapper.
     */
    protected static DialogWrapper mDialogWrapper = new DialogWrapper();

    
    /**
     * Id of the button group layout used in selection mode; 0 until showCheckBoxes gets a positive
     * id, and hideCheckBoxes does not reset it.
     */
    private int mCurrentButtonGroupId = 0;
    
    /**
     * Pixels the list is pushed left in selection mode; isCheckBoxesShowing needs this and the
     * group id both positive, so 0 means not selecting.
     */
    private int mCurrentWindowLeft = 0;
    
    private StateCursorAdapter mAdapter = null;

    protected boolean mSelectAllValue = true; // true means the "select all" ,false means the "deselect all".
    
    /**
     * Cleared while check boxes show, so onPrepareOptionsMenu suppresses the options menu.
     */
    private boolean mMenuVisible = true;
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter stores its own check state in the same bundle as the fields below.
        if (null != outState) {
            if (null != mAdapter) {
                mAdapter.saveInstanceState(outState);
            }
            outState.putInt(KEY_BUTTON_GROUP_ID, mCurrentButtonGroupId);
            outState.putInt(KEY_WINDOW_LEFT, mCurrentWindowLeft);
            outState.putBoolean(KEY_SELECTALL_VALUE, mSelectAllValue);
        }    
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            if (null != mAdapter) {
                mAdapter.restoreInstanceState(savedInstanceState);
            }
            
            mCurrentButtonGroupId = savedInstanceState.getInt(KEY_BUTTON_GROUP_ID, 0);
            mCurrentWindowLeft = savedInstanceState.getInt(KEY_WINDOW_LEFT, 0);
            // Falls back to false when the key is absent, unlike the field's initial true.
            mSelectAllValue = savedInstanceState.getBoolean(KEY_SELECTALL_VALUE, false);
            // Views are rebuilt on recreation and only the numbers were saved, so the widened
            // layout, listeners and toggle label are applied again.
            if (isCheckBoxesShowing()) {
                showCheckBoxes(mCurrentButtonGroupId, mCurrentWindowLeft);
            }
        }        
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Keeps the adapter's check box visibility in step with the mode flags, which may have
        // been restored since the last resume.
        if (null != mAdapter) {
            if (isCheckBoxesShowing()) {
                mAdapter.setCheckBoxVisibility(View.VISIBLE);
            } else {
                mAdapter.setCheckBoxVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter must exist before super.onCreate. A null one finishes the activity, though
        // the rest of this method still runs.
        mAdapter = onCreateListAdapter();
        if (null == mAdapter) {
            finish();
        } else {
            mAdapter.setCheckBoxVisibility(View.GONE);
            // Calls the superclass directly because this class's own setListAdapter override
            // throws.
            super.setListAdapter(mAdapter);
        }
        
        super.onCreate(savedInstanceState);
        // Registered here and unregistered while selecting, so long-press menus are off in
        // selection mode.
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing while check boxes are visible.
        return mMenuVisible ? super.onPrepareOptionsMenu(menu) : false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean returnValue = false;
        // A Back event while selecting is not passed to super, so it leaves selection mode rather
        // than the activity. After hiding, isCheckBoxesShowing is false and later events go
        // through normally.
        if (null != event && KeyEvent.KEYCODE_BACK == event.getKeyCode()
                && isCheckBoxesShowing()) {
            hideCheckBoxes();
            // The cancel callback gets null as the button because no button was pressed. The
            // toggle is reset so the next selection starts at Select All.
            onCancelButton(mCurrentButtonGroupId, null);
            mSelectAllValue = true;
        } else {
            returnValue = super.dispatchKeyEvent(event);
        }
        return returnValue;
    }
    
    

    @Override
    protected DialogWrapper onGenerateDialogWrapper() {
        return mDialogWrapper;
    }

    /**
     * Subclass hooks called from the button group listeners; onCancelButton also runs on Back with
     * a null button.
     */
    protected abstract void onCancelButton(int buttonGroupId, Button cancelButton);

    protected abstract void onPositiveButton(int buttonGroupId, Button okButton);

    protected abstract void onSelectAllButton(int buttonGroupId, Button selectAllButton);

    /**
     * Called once from onCreate; returning null finishes the activity.
     */
    protected abstract StateCursorAdapter onCreateListAdapter();

    /**
     * show the check boxes that can select some items in the list view
     * 
     * @param buttonGroupId the id of layout which will be shown at the bottom of the screen,this layout controls the check
     *                buttons. The check boxes are only shown if both values are positive
     * @param windowLeft the move for the left margin
     */
    public void showCheckBoxes(int buttonGroupId, int windowLeft) {
        // The menu is hidden even when the arguments are rejected below, because this assignment
        // comes before the check.
        mMenuVisible = false;
        // Both values must be positive; otherwise nothing else changes.
        if (windowLeft > 0 && buttonGroupId > 0) {
            mCurrentButtonGroupId = buttonGroupId;
            mCurrentWindowLeft = windowLeft;

            final StateCursorAdapter adapter = (StateCursorAdapter) getListAdapter();
            final ViewGroup buttonGroup = (ViewGroup) findViewById(buttonGroupId);
            final ViewGroup listViewGroup = (ViewGroup) findViewById(R.id.listview);
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listViewGroup.getLayoutParams();

            adapter.setCheckBoxVisibility(View.VISIBLE);
            // The list becomes wider than the screen and shifts left by the same amount. For
            // example, screen 480 and windowLeft 60 give width 540 and leftMargin -60, so the
            // leftmost 60 px sit off-screen while the right edge still meets the screen edge.
            int wWidth = ViewUtil.getScreenWidth(this);
            lp.width = wWidth + windowLeft;
            lp.leftMargin = 0 - windowLeft;

            // Items slide in from 20% of their own width to the right. With delay 0.6 and 1000 ms,
            // each item starts 600 ms after the previous one.
            listViewGroup.setLayoutAnimation(createListViewAnimation(0.2f, 0.0f, 0.0f, 0.0f, 1000, 0.6f));    //与 hideCheckBoixes() 动画方向反一
            // Without a group, the check boxes and widened list still apply, but no listeners are
            // attached and the context menu stays registered.
            if (buttonGroup == null) {
                Debugger.printError("Button Grounp not found");
            } else {

                final Button buttonOK = (Button) buttonGroup.findViewById(R.id.ok);
                final Button buttonCancel = (Button) buttonGroup.findViewById(R.id.cancel);
                final Button buttonToggler = (Button) buttonGroup.findViewById(R.id.toggle);

                buttonOK.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        onPositiveButton(buttonGroupId, buttonOK);
                    }
                });

                buttonCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        hideCheckBoxes();
                        onCancelButton(buttonGroupId, buttonCancel);
                        mSelectAllValue = true;
                    }
                });

                buttonToggler.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Applies the current value, then flips it. Starting from true, the first
                        // press checks every item and relabels the button Deselect All; the second
                        // press unchecks all and restores Select All.
                        mAdapter.setAllItemsChecked(mSelectAllValue);
                        mSelectAllValue = !mSelectAllValue;
                        if (mSelectAllValue) {
                            buttonToggler.setText(STR_SELECT_ALL);
                        } else {
                            buttonToggler.setText(STR_SELECT_NOTHING);
                        }
                        onSelectAllButton(buttonGroupId, buttonToggler);
                    }
                });

                // The label follows the kept toggle state, for example after a restore in the
                // middle of a selection.
                if (mSelectAllValue) {
                    buttonToggler.setText(STR_SELECT_ALL);
                } else {
                    buttonToggler.setText(STR_SELECT_NOTHING);
                }

                // The button group is revealed only when the list's layout animation ends.
                setListAnimationListener(listViewGroup, buttonGroup);
                unregisterForContextMenu(getListView());
            }
        }
    }

    /**
     * When the list's layout animation finishes, the button group gets a slide-up animation and
     * becomes visible. hideCheckBoxes removes this listener so a later list animation does not
     * bring the group back.
     */
    protected void setListAnimationListener(final ViewGroup listViewGroup, final ViewGroup buttonGroup) {
        listViewGroup.setLayoutAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (null != buttonGroup) {
                    // The third argument is a vertical start offset: the group rises from one of
                    // its own heights below into place over 1000 ms.
                    buttonGroup.setLayoutAnimation(createListViewAnimation(0.0f, 0.0f, 1.0f, 0.0f, 1000, 0.0f));
                    buttonGroup.setVisibility(View.VISIBLE);
                } else {
                    Log.e("tag", "the button is null");
                }
            }
        });
    }
        
    /**
     * hide the check boxes of the items in the list view
     */
    public void hideCheckBoxes() {
        // Only the window offset is cleared, and that alone makes isCheckBoxesShowing false. The
        // group id is kept so the group view can still be found below.
        mMenuVisible = true;
        mCurrentWindowLeft = 0;
        final ViewGroup listViewGroup = (ViewGroup) findViewById(R.id.listview);         
        
        if (null != listViewGroup) {
            listViewGroup.setLayoutAnimationListener(null);
            ViewGroup buttonGroup = (ViewGroup) findViewById(mCurrentButtonGroupId);
            LinearLayout.LayoutParams lpBack = (LinearLayout.LayoutParams) listViewGroup.getLayoutParams();
            if (null != mAdapter) {
                mAdapter.setCheckBoxVisibility(View.GONE);
            }

            int wWidth = ViewUtil.getScreenWidth(this);
            lpBack.width = wWidth;
            lpBack.leftMargin = 0;
            if (null != buttonGroup) {
                buttonGroup.setVisibility(View.GONE);
            }

            // This time items slide in from the left over 2000 ms, each starting 1200 ms after the
            // previous one.
            listViewGroup.setLayoutAnimation(createListViewAnimation(-0.2f, 0.0f, 0.0f, 0.0f, 2000, 0.6f));    //与 showCheckBoixes() 动画方向反一
            registerForContextMenu(getListView());
        }
    }        
    
    protected boolean isCheckBoxesShowing() {
        return (mCurrentButtonGroupId > 0 && mCurrentWindowLeft > 0);
    }
    
    /**
     * Builds a layout animation for each child from one TranslateAnimation whose deltas are
     * fractions of that child's own size. The first pair moves along x and the second along y, and
     * delay is the stagger between children as a fraction of duration.
     */
    public static LayoutAnimationController createListViewAnimation(float fromXLeftMarginType, float toXLeftMarginType,
            float fromXWidthTyple, float toXWidthTyple, long duration, float delay) {
        AnimationSet animationSet = new AnimationSet( true );
 
        Animation animationAlpha = new AlphaAnimation(0.0f, 1.0f);  
        ((AlphaAnimation)animationAlpha).setDuration(duration/2);  

        Animation animation2 = new TranslateAnimation(    //平移动画，   
                Animation.RELATIVE_TO_SELF, fromXLeftMarginType, Animation.RELATIVE_TO_SELF, toXLeftMarginType,   
                Animation.RELATIVE_TO_SELF, fromXWidthTyple, Animation.RELATIVE_TO_SELF, toXWidthTyple);   
             
         animation2.setDuration(duration);  
         animationSet.addAnimation(animation2);
         
         return new LayoutAnimationController(animationSet, delay);    //设置动画延时间的参数
    } 
    
    @Override
    public void startManagingCursor(Cursor c) {
        // A null cursor is ignored. The adapter's current cursor is read before the new one is
        // managed and then released, so the cursor being replaced stops being managed.
        if (null != c) {
            Cursor removedOne = null;
            if (null != mAdapter) {
                removedOne = mAdapter.getCursor();
            }
            super.startManagingCursor(c);
            if (null != removedOne) {
                super.stopManagingCursor(removedOne);
            }
        }        
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // the adapter is created by onCreateListAdapter() and kept as a member
        throw new IllegalArgumentException("This method is forbidden, you can set ListAdapter only when onCreateListAdapter()");
    }

}

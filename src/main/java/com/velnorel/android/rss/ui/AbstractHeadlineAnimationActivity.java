package com.velnorel.android.rss.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ListAdapter;

import com.velnorel.android.listadapters.ChoiceCursorAdapter;
import com.velnorel.android.listadapters.HeadlineListAdapter;
import com.velnorel.android.listadapters.StateCursorAdapter;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;

/**
 * Abstract list activity that shows and hides a button group (OK/Cancel)
 * together with the check boxes of the headline list items, using
 * layout animations. The visibility states are kept across
 * saved and restored instance states.<br>
 */
public abstract class AbstractHeadlineAnimationActivity extends AbstractDialogShowerActivity {
    
    // ////////////////////////////////////////
    // Attributes 
    // ////////////////////////////////////////
    /**
     * Instance of DialogWrapper.
     */
    private static final DialogWrapper mDialogWrapper = new DialogWrapper();
    /**
     * This is the key of viewgroup's current visibility state:<br>
     * return: Visible and GONE state.
     */
    protected final String KEY_VIEWGROUP_VISIBILITY = "viewgroup_visibility";
    /**
     * This is the key of the image's current visibility. 
     */
    protected final String KEY_IMAGE_VISIBILITY = "viewgroup_unvisibility";
    
    /**
     * This is buttons ViewGroup's identity.
     */
    protected static int mViewGroupId = 0;
    /**
     * The current visibility state of ViewGroup.<br>
     * This variable is used to declare View.GONE and View.VISIBLE state.<br>
     * return: VISIBLE, GONE.
     */
    protected int mViewGroupVisibility = View.GONE;
    
    /**
     * The current visibility state of the Image.<br>
     * This variable is used to declare View.GONE and View.VISIBLE state.<br>
     * return: VISIBLE, GONE.
     */
    protected int mImageVisibility = View.GONE;
    
    // ////////////////////////////////////////
    // Methods
    // ////////////////////////////////////////
    /*
     * (non-Javadoc)
     * @see com.velnorel.android.rss.ui.AbstractDialogShowerActivity#onGenerateDialogWrapper()
     */
    @Override
    protected DialogWrapper onGenerateDialogWrapper() {
        // Return the DialogWrapper
        return mDialogWrapper;
    }

    /**
     * Save the current states. 
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Use to check null pointer
        if(outState != null) {
        	// Use to check null pointer
            if(getListAdapter() != null) {
            	// Keep the check state of the list items
            	((ChoiceCursorAdapter) getListAdapter()).saveInstanceState(outState);
            }
            // Keep current the visibility state of the ViewGroup
            outState.putInt(KEY_VIEWGROUP_VISIBILITY, mViewGroupVisibility);
            // Keep current the Image visibility state
            outState.putInt(KEY_IMAGE_VISIBILITY, mImageVisibility);
        }
    }
    
    /**
     * Restore the saved states.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        // Use to check null pointer
        if(state != null) {
        	// Use to check null pointer
            if(getListAdapter() != null) {
            	// Set previous the check state of the list items
            	((ChoiceCursorAdapter) getListAdapter()).restoreInstanceState(state);
            }
            // Set previous state of viewgroup visibility
            mViewGroupVisibility = state.getInt(KEY_VIEWGROUP_VISIBILITY);
            Debugger.print("state" + mViewGroupVisibility);
            // Set previous state of Image visibility
            mImageVisibility = state.getInt(KEY_IMAGE_VISIBILITY);
            // mViewGroupId is static and is non-zero only while the button group is open, so
            // visibility is reapplied only in that case. A missing key reads as 0, which is
            // View.VISIBLE.
            if(mViewGroupId > 0) {
            // Call again setViewGroupVisibility function to restore the previous
            // visibility state of the ViewGroup
            	setViewGroupVisibility(mViewGroupId, mViewGroupVisibility);
            }
        }
    }
    
    /**
     * Creates the list adapter through onCreateListAdapter(), with the
     * check boxes hidden, and sets it to the list.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get the adapter from the subclass
		HeadlineListAdapter la = (HeadlineListAdapter) onCreateListAdapter();
		// Set the visibility of the CheckBox in the listView
		la.setCheckBoxVisibility(View.GONE);
		// Associate a list to display a list of views on the screen
        super.setListAdapter(la);
        // Call onCreate of parent
		super.onCreate(savedInstanceState);
	}

    /**
     * Set the ViewGroup's visibility state and its button listeners.
     * @param buttonGroupId: buttons ViewGroup identity
     * @param visibilityState: The current ViewGroup state (VISIBLE, GONE)
     */
    private void setViewGroupVisibility(int buttonGroupId, int visibilityState){
        // All View visibility constants are zero or positive (VISIBLE 0, INVISIBLE 4, GONE 8), and
        // resource ids are positive.
        if(buttonGroupId > 0 && visibilityState >= 0){
            // Set the listeners of the OK/Cancel buttons
            setDeleteButton(buttonGroupId);
            // buttonGroupId must name a ViewGroup in the current layout.
            ViewGroup layoutViewGroup = (ViewGroup) findViewById(buttonGroupId);
            layoutViewGroup.setVisibility(visibilityState);
		}
	}
	
    // ///////////////////////////////////////////
    // Style displaying of button checked
    // Animation between buttons and CheckBox
    // ///////////////////////////////////////////
	/**
	 * Location of View change animation.<br>
	 * <br>
	 * param float	: positions relative to the view itself<br>
	 * param long	: duration time of animation<br>
	 * param float	: the delay between the animations of the items<br>
	 * return		: LayoutAnimationController<br>
	 */
	public static LayoutAnimationController createListViewAnimation(
			float fromX,float toX, float fromY,float toY, long duration, float percentageDelay)
	{
		// true makes the children share the set's interpolator.
		AnimationSet as = new AnimationSet(true);
		
		// Fade out animation, not added to the set.
		Animation alphaAnimation = new AlphaAnimation(1,0);
		alphaAnimation.setDuration(duration/2);
		
		// Create the animation, translating the item to where we want.
		Animation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		// Offsets are fractions of the view's own size. For example, fromY 1.0 starts one full
		// height lower.
		translateAnimation.setDuration(duration);
		as.addAnimation(translateAnimation);
		
		// Create the animation controller for the layout's children.
		return new LayoutAnimationController(as, percentageDelay);
	}
    
	/**
	 * Forbidden, the adapter is set from onCreateListAdapter().
	 * @param ListAdapter adapter: instance of ListAdapter
	 */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Always throws. onCreate installs the adapter through super.setListAdapter, which
        // bypasses this override.
        throw new IllegalArgumentException(
                "This method is forbidden, you can set ListAdapter only when onCreateListAdapter()");
    }
    
    /**
     * Set up the OK/Cancel button listeners. 
     * @param buttonGroupId: ViewGroup's identity
     */
    public void setDeleteButton(final int buttonGroupId) {
        // Listeners are replaced on each call, so repeated calls do not stack handlers.
        if(buttonGroupId > 0){
            final ViewGroup layoutViewGroup = (ViewGroup) findViewById(buttonGroupId);
            // The group must contain views with ids R.id.ok and R.id.cancel.
            final Button mOKButton = (Button) layoutViewGroup.findViewById(R.id.ok);
            final Button mCancelButton = (Button) layoutViewGroup.findViewById(R.id.cancel);
            
            mOKButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View v){
                    onPositiveButton(buttonGroupId, mOKButton);
                }
            });
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v){
                    onCancelButton(buttonGroupId, mCancelButton);
                }
            });
        }
    }
    
    /**
     * Show headline site UI.
     * @param buttonGroupId ViewGroup's ID
     */
    protected void showHeadlineCheckBox(int buttonGroupId){
		// Ids of 0 or below are ignored.
		if (buttonGroupId > 0) {
			// Remembered so onRestoreInstanceState can reapply the visibility after recreation.
			mViewGroupId = buttonGroupId;
			// Set ViewGroup view
			final ViewGroup layoutViewGroup = (ViewGroup) findViewById(buttonGroupId);
			// Set the button listeners
			setDeleteButton(buttonGroupId);
			if (layoutViewGroup != null) {
				// onCreateListAdapter must return a HeadlineListAdapter, or this cast and the one
				// in onCreate throw.
				HeadlineListAdapter la = (HeadlineListAdapter) getListAdapter();
				ViewGroup vgListView = (ViewGroup) findViewById(R.id.listview);
				// Set all listView's checked items is unchecked
				if (la != null)
					la.setAllItemsChecked(false);
				// Reset animation
				LayoutAnimationController aniAalpha = null;
				// Zero offsets and zero duration, so the list's children do not move.
				aniAalpha = createListViewAnimation(0f,0f,0f,0f, 0, 0f);
				vgListView.setLayoutAnimation(aniAalpha);
				// Animation sliding the buttons up from below
				LayoutAnimationController aniGalpha = null;
				// Y goes from 1.0 to 0.0 of each child's own height over 1500 ms, with no stagger.
				// Each button starts one height below and slides up into place.
				aniGalpha = createListViewAnimation(0.0f, 0.0f, 1.0f, 0.0f, 1500, 0.00f);
				// Set display animation
				layoutViewGroup.setLayoutAnimation(aniGalpha);
				// ViewGroup visibility
				layoutViewGroup.setVisibility(View.VISIBLE);
				// Show the CheckBoxes
				la.setCheckBoxVisibility(View.VISIBLE);
				// This adapter will take care of animating the items.
				la.enableAnimation(true, false);

				// state of the Image
				mImageVisibility = View.GONE;
				// state of the ViewGroup
				mViewGroupVisibility = View.VISIBLE;
			}
		}
    }
    
    public boolean isViewGroupVisible() {
    	// True only for VISIBLE; both INVISIBLE and GONE give false.
    	return mViewGroupVisibility == View.VISIBLE ? true : mViewGroupVisibility == View.GONE ? false : false;
    }
    
    /**
     * Hide headline site UI
     */
    public void hideHeadlineCheckBox() {
    	Debugger.print("hideHeadlineCheckBox ********************* ");
    	// Cleared first, so a later restore does not reopen the group, even when the layout has no
    	// button group.
    	mViewGroupId = 0;
        // Always hides R.id.headline_group_buttons, whichever id was passed to
        // showHeadlineCheckBox.
        final ViewGroup layoutViewGroup = (ViewGroup) findViewById(R.id.headline_group_buttons);
        // Use to check Null Pointer condition
        if(layoutViewGroup != null){
            HeadlineListAdapter la = (HeadlineListAdapter) getListAdapter();
            ViewGroup vgListView = (ViewGroup) findViewById(R.id.listview);
            // Reset animation
            LayoutAnimationController aniAalpha = null;
            aniAalpha = createListViewAnimation(0f, 0f, 0f, 0f, 0, 0f);
            vgListView.setLayoutAnimation(aniAalpha);
            // Hide the button group
            layoutViewGroup.setVisibility(View.GONE);
            // Hide the CheckBoxes of the listView
            la.setCheckBoxVisibility(View.GONE);
            // Set the adapter's animation
            la.enableAnimation(false, true);
            // state the visibility of the layout view group to View.GONE.
            mViewGroupVisibility = View.GONE;
            // state of the Image
            mImageVisibility = View.VISIBLE;
        }
    }
    
    // ///////////////////////////////////////
    // Methods implemented by subclasses
    // ///////////////////////////////////////
    /**
     * Create the list adapter of this activity.
     * @return the list adapter
     */
	protected abstract StateCursorAdapter onCreateListAdapter();
    
    /**
     * Called when the OK button of the button group is pressed.
     * <i>param</i> buttonGroupId: id of the buttons ViewGroup.
     * <i>param</i> buttons: the pressed button.
     * <br>
     */
    protected abstract void onPositiveButton(final int buttonGroupId, final Button buttons);
    
    /**
     * Called when the Cancel button of the button group is pressed.
     * <br>
     */
    protected abstract void onCancelButton(final int buttonGroupId, final Button buttons);
}

package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrero.otc.R;

/**
 * A state image view is an image view that replace the background drawable depending on a combination of its state.
 */
public class MultistateImageView extends ImageView {

    // These are the new state attributes of the view
    private static final int[] stateActive = { android.R.attr.state_active };
    /**
     * state_displayed is an app attribute; state_active comes from android.
     */
    private static final int[] stateDisplayed = { R.attr.state_displayed };
    private boolean active;
    private boolean displayed;

    public MultistateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Two extra slots are reserved, so both states can be set together and a state list can match
     * the combination.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Add two more state to the existing states
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        // Check if the view is active
        if (active) {
            mergeDrawableStates(drawableState, stateActive);
        }
        
        // Check if the view is displayed
        if (displayed) {
            mergeDrawableStates(drawableState, stateDisplayed);
        }

        return drawableState;
    }
	
    public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
	    // Drawable state is refreshed on every call, even when the value is unchanged.
	    this.active = active;

	    refreshDrawableState();
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
	    this.displayed = displayed;

		refreshDrawableState();
	}

}

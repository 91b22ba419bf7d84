/*
 * Image view that exposes a checked flag and an alternate flag as extra drawable states, so a
 * state-list drawable can swap images for them, and that measures itself square. setChecked,
 * toggle and setAlternate store the flag and call refreshDrawableState only when the value
 * changes. That call makes the framework run onCreateDrawableState again, which merges in the
 * matching state sets.
 */
package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.lorrero.otc.R;

public class CheckableImageView extends ImageView implements Checkable {

    // These are the new state attributes of the checker view
    private static final int[] stateChecked = { android.R.attr.state_checked };
    private static final int[] stateAlternate = { R.attr.state_alternate };
    private boolean checked;
    private boolean alternate = false;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks the superclass for two spare slots, one for each state below, because
     * mergeDrawableStates writes into that free space of the array.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Add two more state to the existing states
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        // Check if the view is checked
        if (isChecked()) {
            mergeDrawableStates(drawableState, stateChecked);
        }
        
        // Check if the view is in its alternate state
        if (isAlternate()) {
            mergeDrawableStates(drawableState, stateAlternate);
        }

        return drawableState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the smaller spec size for both sides and keeps each side's own mode, so a 200 by
        // 120 offer becomes 120 by 120.
        int dim = Math.min(width, height);
        int specWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specHeight = MeasureSpec.getMode(heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(dim, specWidth), MeasureSpec.makeMeasureSpec(dim, specHeight));
    }

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		if(this.checked != checked) {
		    this.checked = checked;
		    refreshDrawableState();
		}
	}

	public boolean isAlternate() {
		return alternate;
	}

	public void setAlternate(boolean alternate) {
		if(this.alternate != alternate) {
		    this.alternate = alternate;
		    refreshDrawableState();
		}
	}

}

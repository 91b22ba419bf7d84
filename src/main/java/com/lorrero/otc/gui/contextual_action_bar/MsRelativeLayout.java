package com.lorrero.otc.gui.contextual_action_bar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;

/**
 * Row layout that exposes highlight and multi-selection as custom drawable states, so background
 * selectors can style them.
 */
public class MsRelativeLayout extends RelativeLayout implements IMultiSelectableView {

	private static final int[]	highlightedState	= { R.attr.state_highlighted };
	private static final int[]	multiSelectedState	= { R.attr.state_multiselected };

	private boolean				highlighted			= false;
	private boolean				multiSelected		= false;

	public MsRelativeLayout(Context context) {
		super(context);
	}

	public MsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The extra 2 must match the number of states merged below, or mergeDrawableStates has no room
	 * for them.
	 */
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// add space for two additional states
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		if (highlighted) {
			mergeDrawableStates(drawableState, highlightedState);
		}
		if (multiSelected) {
			mergeDrawableStates(drawableState, multiSelectedState);
		}

		return drawableState;
	}

	/**
	 * @param highlighted
	 *            mark this view's state as {@code highlighted} if true, otherwise false
	 */
	@Override
	public void setHighlighted(boolean highlighted) {
		if (this.highlighted == highlighted) {
			// If the state wasn't changed, no need to redraw
			return;
		}
		this.highlighted = highlighted;
		// Rebuilds the drawable state through onCreateDrawableState so the selector picks up the
		// new flag.
		refreshDrawableState();
	}

	/**
	 * @return true if this view is multi-selected, otherwise false
	 */
	@Override
	public boolean isMultiSelected() {
		return multiSelected;
	}

	@Override
	public void setMultiSelected(boolean multiSelected) {
		if (this.multiSelected == multiSelected) {
			// If the state wasn't changed, no need to redraw
			return;
		}
		this.multiSelected = multiSelected;
		refreshDrawableState();
	}

	@Override
	public boolean isHighlighted() {
		return highlighted;
	}
}

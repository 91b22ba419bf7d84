package com.lorrero.otc.gui.animation;

import android.graphics.drawable.Drawable;

import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

/**
 * Observers registered here must implement DisplayHandlerObserver, because the three-pane handler
 * casts every observer to it when notifying.
 */
public abstract class DisplayHandler extends OtcObservable {
	
	/**
	 * Flag to set layout in no pane shown - just initialized
	 */
	final int UNKNOWN = -1;
	/**
	 * LEFT, CENTER and RIGHT match pane indexes 0, 1, 2 and the left, middle, right argument order
	 * of setVisibility.
	 */
	final int LEFT    =  0;
	final int CENTER  =  1;
	final int RIGHT   =  2;
	
	/**
	 * Method to update pane visibility
	 * @param left
	 * @param middle
	 * @param right
	 */
	public abstract void setVisibility(boolean left, boolean middle, boolean right);
	
	/**
	 * Apply background drawable
	 * @param d
	 */
	public abstract void setBackgroundDrawable(Drawable d);
	/**
	 * Apply background color
	 * @param color 
	 */
	public abstract void setBackgroundColor(int color);
	
	/**
	 * Create layout parameters from current layout
	 */
	public abstract void initialize();
	
	/**
	 * Update the Right Pane widths
	 * @param weight
	 */
	public abstract void setRightPaneWeight(float weight);
	
	/**
	 * Sets the swipe disabled state
	 */
	public abstract void setSwipeDisabled(boolean swipeDisabled);
	
	/**
	 * Skip the next animation
	 */
	public abstract void skipNextAnimation();
	
	/**
	 * Invalidate the instance to prevent any further operation on it.
	 */
	public abstract void invalidate();
	
	/**
	 * Display handler animation observer
	 */
	public interface DisplayHandlerObserver extends OtcObserver {
		/**
		 * onAnimationEnded can arrive without onAnimationStarted; the start is signalled only when
		 * the requested visibility differs from the shown one.
		 */
		void onAnimationStarted();
		void onAnimationEnded();
	}
}

/*
 * Turns edge swipes inside a container whose first child is a ViewFlipper into show or hide
 * requests for side panes. The request depends on which flipper child is displayed. A down event
 * within edgeWidth pixels of either side makes onInterceptTouchEvent claim the gesture, after
 * which onTouchEvent receives the rest of it. There it records the start X and, on a move that is
 * long or late enough, calls the application's on-screen display state context once.
 */
package com.lorrero.otc.gui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

public class ViewFlipperContainerLayout extends RelativeLayout {
	
	private final static String TAG="ViewFlipperContainerLayout";

	final int LEFT=0;
	final int CENTER=1;
	final int RIGHT=2;
	final int BOTTOM=3;
	
	/**
	 * A move arriving more than 750 ms after the down event triggers the decision even if it has
	 * not covered dragThreshold pixels.
	 */
	private final int swipeExpiryMs = 750;
	

	int edgeWidth = 35;
	int dragThreshold = 80;

	boolean dragging = false;

	boolean touchingLeftEdge = false;
	boolean touchingRightEdge = false;

	float mInitialMotionX;
	private int mViewWidth;


	public ViewFlipperContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			/*
			 * Remember whether the down touch is on an edge.
			 */
			mViewWidth = getWidth();
			
			// With the defaults on a 1080 px wide view, a down at x ≤ 35 or x ≥ 1045 starts a
			// drag.
			touchingLeftEdge = (ev.getX() <= edgeWidth );
			touchingRightEdge = (ev.getX() >= (mViewWidth - edgeWidth ));

			if(touchingLeftEdge || touchingRightEdge) {
				// Once this view has taken the edge swipe, ancestors are asked not to intercept
				// the rest of it.
				getParent().requestDisallowInterceptTouchEvent(true);
				dragging = true;
			} else {
				dragging = false;
			}
		}
		}

		// Returning true on the down event sends that same event and the rest of the gesture to
		// onTouchEvent, which is where the start X gets recorded.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (dragging) {
			final int action = ev.getAction();

			// the unmasked action is compared here, so only pointer 0 ends the drag
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_OUTSIDE) {
				touchingLeftEdge = false;
				touchingRightEdge = false;
				dragging  = false;
				return false;
			}

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				/*
				 * Remember location of down touch.
				 */

				mInitialMotionX = ev.getX();
			}
				break;

			case MotionEvent.ACTION_MOVE: {
				if (dragging) {
					final int pointerIndex = ev.findPointerIndex(0);
					if (pointerIndex >= 0) {
						final float x = ev.getX(pointerIndex);

						// Child 0 must be a ViewFlipper; its displayed index is compared with
						// LEFT, CENTER and RIGHT.
						ViewFlipper vf = (ViewFlipper) this.getChildAt(0);
						final int displayedChild = vf.getDisplayedChild();

						final long ageMs = (ev.getEventTime() - ev.getDownTime());
						final boolean expired = ageMs > swipeExpiryMs;

						// For example, a 20 px move made 800 ms after the down passes on age
						// alone. If the direction does not match the touched edge and displayed
						// child, no request is made, but the drag still ends below.
						if (Math.abs(x - mInitialMotionX) > dragThreshold ||  expired) {
							
							OLog.getLogger().verbose(TAG,
									"<a> drag detected: mInitialMotionX="
											+ mInitialMotionX + " moved by "
											+ (x - mInitialMotionX)
											+ " diqplayed pane:" + displayedChild
											+ " expired:" + expired);

							// Swiping right from the left edge steps one pane leftwards: from the
							// right pane back to the centre, or from the centre to the left pane;
							// with the left child displayed nothing is requested.
							if (touchingLeftEdge && x > mInitialMotionX) {
								switch (displayedChild) {
								case RIGHT:
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= HideRightPane");
									OtcApplication.getOnScreenDisplayStateContext()
											.onHideRightPanel();
									break;
								case CENTER:
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= ShowLeftPane");
									OtcApplication.getOnScreenDisplayStateContext()
											.onShowLeftPanel();
								}
							} else if (touchingRightEdge && x < mInitialMotionX) {
								switch (displayedChild) {
								case LEFT:
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= HideLeftPane");
									OtcApplication.getOnScreenDisplayStateContext()
											.onHideLeftPanel();
									break;
								case CENTER:
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= ShowRightPane");
									OtcApplication.getOnScreenDisplayStateContext()
											.onShowRightPanel();
								}
							}
							
							touchingLeftEdge = false;
							touchingRightEdge = false;
							dragging = false;
						}
					}
				}
			}
			}

			// While dragging, every event is consumed, so child views never see the edge gesture.
			return true;
		} else {
			return false;
		}

	}

}

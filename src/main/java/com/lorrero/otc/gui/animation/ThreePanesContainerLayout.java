/*
 * Detects horizontal edge swipes over a three-pane layout and turns them into show or hide
 * requests for the side panes; it never moves a pane itself. On each down event measurePanes reads
 * the current widths of the two side views registered through setLeftPane and setRightPane to find
 * the inner edges of the visible panes. A later move past dragThreshold then calls the
 * application's on-screen display state context and intercepts the gesture. Both pane views must
 * be set before the first touch arrives, and setSwipeDisabled turns interception off entirely.
 */
package com.lorrero.otc.gui.animation;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

/**
 * Always a 3-screen dynamic display layout
 *
 */
public class ThreePanesContainerLayout extends RelativeLayout {
	
	private final String TAG="ThreePanesContainerLayout";
	
	/**
	 * The two 25.4 factors cancel, so edgeTouchWidth ends up equal to the truncated horizontal
	 * dpi, which is one inch of screen: at 254 dpi it is 254 px.
	 */
	private static final double inchesToMmFactor = 25.4;
	private static final double millimetersPerInch = 25.4;
	/**
	 * dragThreshold is two millimetres in pixels: at 254 dpi, 254 * 2.0 / 25.4 = 20 px.
	 */
	private static final double dragThresholdFactor = 2.0;
	
	/**
	 * Pixel defaults, replaced by computeTouchSizes whenever the view is created outside the
	 * layout editor.
	 */
	double edgeTouchWidth = 35.0;
	double dragThreshold = 80.0;
	private boolean swipeDisabled = false;
	private int leftTouchX;
	private int rightTouchX;

	boolean dragging = false;
	boolean touchingLeftEdge = false;
	boolean touchingRightEdge = false;
	private boolean leftPaneVisible;
	private boolean rightPaneVisible;

	float initialMotionX;
	
	private View leftPane;
	private View rightPane;

	
	public ThreePanesContainerLayout(Context context) {
		super(context);
		// The context is cast to Activity to reach the window manager, so outside the editor the
		// view must be inflated with an Activity context.
		if (!isInEditMode()) {
			computeTouchSizes((Activity) context);
		}
	}

	public ThreePanesContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			computeTouchSizes((Activity) context);
		}
	}

	public ThreePanesContainerLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!isInEditMode()) {
			computeTouchSizes((Activity) context);
		}
	}

	private void computeTouchSizes(Activity ctx) {
		DisplayMetrics metrics = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		edgeTouchWidth = (int) metrics.xdpi * inchesToMmFactor / millimetersPerInch;
		dragThreshold =  (int) metrics.xdpi * dragThresholdFactor / millimetersPerInch;

		OLog.getLogger().verbose(TAG,
				"DisplayMetrics: xdpi = " + metrics.xdpi + " ydpi="
						+ metrics.ydpi);
		OLog.getLogger().verbose(TAG,
				"DisplayMetrics: touchWidth = " + edgeTouchWidth + " motionDist="
						+ dragThreshold);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stays false unless a move event actually issues a show or hide request, so ordinary taps
		// and drags still reach the child views.
		Boolean hijack = false;

		if(swipeDisabled)
			return false;

		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			/*
			 * Remember location of down touch.
			 */

			measurePanes();

			// Both tests can be true when the centre is narrower than twice edgeTouchWidth; the
			// move handling then considers only the left edge.
			touchingLeftEdge = (Math.abs(ev.getX() - leftTouchX) <= edgeTouchWidth);
			touchingRightEdge = (Math.abs(ev.getX() - rightTouchX) <= edgeTouchWidth);

			if (touchingLeftEdge || touchingRightEdge) {
				initialMotionX = ev.getX();
				dragging  = true;
			} else {
				dragging  = false;
			}
		}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragging  = false;
			break;

		case MotionEvent.ACTION_MOVE: {
			if (dragging) {
				final int xPointerIndex = ev.findPointerIndex(0);
				if (xPointerIndex >= 0) {
					final float x = ev.getX(xPointerIndex);
					if (Math.abs(x - initialMotionX) > dragThreshold) {

						OLog.getLogger().verbose(
								TAG,
								"<a> drag detected: mInitialMotionX="
										+ initialMotionX
										+ " moved by "
										+ (x - initialMotionX) + " visibility:"
										+ describeVisibility());

						// Moving right from the left edge shows a hidden left pane, and moving
						// left hides a shown one; a drag whose direction matches the pane's
						// current state issues nothing.
						if (touchingLeftEdge) {
							if (x > initialMotionX) {
								if (!leftPaneVisible) {
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= ShowLeftPane");
									OtcApplication.getOnScreenDisplayStateContext().onShowLeftPanel();
									hijack = true;
								}
							} else {
								if (leftPaneVisible) {
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= HideLeftPane");
									OtcApplication.getOnScreenDisplayStateContext().onHideLeftPanel();
									hijack = true;
								}
							}
						} else if (touchingRightEdge) {
							if (x < initialMotionX) {
								if (!rightPaneVisible) {
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= ShowRightPane");
									OtcApplication.getOnScreenDisplayStateContext().onShowRightPanel();
									hijack = true;
								}
							} else {
								if (rightPaneVisible) {
									OLog.getLogger()
											.debug(TAG,
													"<a> drag detected: action= HideRightPane");
									OtcApplication.getOnScreenDisplayStateContext().onHideRightPanel();
									hijack = true;
								}
							}

						}
						// The drag ends once the threshold is crossed, so one gesture issues at
						// most one request even if it keeps moving.
						dragging = false;
					}
				}
			}
		}
		}
		
		return hijack;
	}

	private void measurePanes() {
		
		final int lw = leftPane.getWidth();
		final int rw = rightPane.getWidth();
		final int cw = getWidth();

		// A pane counts as visible only if it is shown on screen and has a non-zero width, so a
		// pane still collapsed to width 0 is treated as hidden.
		leftPaneVisible = leftPane.isShown() && lw > 0;
		rightPaneVisible = rightPane.isShown() && rw > 0;

		// With a 1280 px container and visible side panes of 360 and 315 px, the touch edges are
		// at x = 360 and x = 1280 - 315 = 965; with both panes hidden they are the outer edges, 0
		// and 1280.
		leftTouchX = leftPaneVisible ? lw : 0;
		rightTouchX = cw - (rightPaneVisible ? rw : 0);

		OLog.getLogger()
				.verbose(TAG,
						"<a> visibility:" + describeVisibility()
								+ " measured widths: <container > [ leftW | rightW ] [ leftTouchx | rightTouchX ] < "
								+ cw + "> [ " + lw + " | " + rw + " ] [ "
								+ leftTouchX + " | " + rightTouchX + " ]");
	}

	private String describeVisibility() {
		return new StringBuilder(" ")
			.append(leftPaneVisible ? "T" : "F")
			.append("?")
			.append(rightPaneVisible ? "T" : "F")
			.toString();
	}

	public void setLeftPane(View leftPane) {
		this.leftPane = leftPane;
	}

	public void setRightPane(View rightPane) {
		this.rightPane = rightPane;
	}

	public void setSwipeDisabled(boolean swipeDisabled) {
		this.swipeDisabled = swipeDisabled;
	}
}

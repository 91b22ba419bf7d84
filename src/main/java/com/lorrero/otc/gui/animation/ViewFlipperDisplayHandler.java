/*
 * Switches a ViewFlipper between three panes (0 left, 1 central, 2 right) and slides the old and
 * new panes horizontally when the pane changes. Callers should run initialize() first so the
 * handler learns which child is already on screen. After that, each setVisibility() call picks a
 * target pane, chooses the slide direction by comparing it with the last pane shown, and hands
 * both animations to the flipper before switching child. Every animation it builds reports its
 * start and end to the observers registered on the DisplayHandler base, and invalidate() stops all
 * later pane changes.
 */
package com.lorrero.otc.gui.animation;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

/**
 * {@link DisplayHandler} implementation using {@link ViewFlipper} to manage which pane is displayed.
 */
public class ViewFlipperDisplayHandler extends DisplayHandler {

    private final String TAG = ViewFlipperDisplayHandler.class.getSimpleName();
    private final ViewFlipper viewFlipper;
    private final View container;
    /**
     * Stays -1 until initialize() adopts a start pane or the first setVisibility() runs; while it
     * is -1 the switch is made without animation, because there is no previous pane to compare
     * against.
     */
    private int displayedPane = -1;
    private int targetPane = 0;
    private boolean skipAnimation = false;
    /**
     * Set only by invalidate() and never cleared in this class, so once it is true every later
     * setVisibility() call does nothing.
     */
    private boolean invalidated;

    public ViewFlipperDisplayHandler(ViewFlipper viewFlipper, View container) {
        this.viewFlipper = viewFlipper;
        this.container = container;
    }

    /**
     * Initialize the start pane from the child currently displayed by the flipper.
     */
    @Override
    public void initialize() {
        // Only child indices 0 to 2 are adopted; a larger index leaves displayedPane at -1, so the
        // next pane change is made without animation.
        int startPane = viewFlipper.getDisplayedChild();
        if(startPane <= 2) {
            displayedPane = startPane;
            targetPane = startPane;
        }
    }

    @Override
    public void skipNextAnimation() {
        skipAnimation = true;
    }
    /**
     * Show/hide left, central and right pane.
     */
    @Override
    public void setVisibility(boolean leftVisible, boolean centralVisible, boolean rightVisible) {
        if(!invalidated) {
            OLog.getLogger().debug(TAG, "<a> setVisibility(" + leftVisible + ", " + centralVisible + ", " + rightVisible + ")");
            // The right pane wins over the central one, and the central one over the left: (true,
            // true, false) gives 1, (false, true, true) gives 2, and all false gives 0.
            targetPane = rightVisible ? 2 : (centralVisible ? 1 : 0);

            // Clearing both animations matters here: otherwise the flipper would replay whichever
            // animations an earlier call left on it. This also covers a repeated call for the pane
            // already shown.
            if (skipAnimation || displayedPane == -1 || targetPane == displayedPane) {
                OLog.getLogger().verbose(TAG, "changePane from " + displayedPane + " to " + targetPane + " : no anim");
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
            } else if (targetPane > displayedPane) {
                // from left to right (..., 1) => (..., 2)
                OLog.getLogger().verbose(TAG, "changePane from " + displayedPane + " to " + targetPane + " : right to left anim");
                viewFlipper.setInAnimation(inFromRight());
                viewFlipper.setOutAnimation(outToLeft());
            } else {
                // from right to left (..., 2) => (..., 1)
                OLog.getLogger().verbose(TAG, "changePane from " + displayedPane + " to " + targetPane + " : left to right anim");
                viewFlipper.setInAnimation(inFromLeft());
                viewFlipper.setOutAnimation(outToRight());
            }

            // The skip request is used up by this one change, so the following change animates
            // again unless skipNextAnimation() is called once more.
            skipAnimation = false;
            viewFlipper.setDisplayedChild(targetPane);
            // Recording the pane only after the switch lets the next call compare its target
            // against what is really on screen.
            displayedPane = targetPane;
        }
    }

    protected Animation inFromRight() {
        return createTranslateAnimation(1.0f, 0.0f, 0.0f, 0.0f);
    }

    protected Animation outToLeft() {
        return createTranslateAnimation(0.0f, -1.0f, 0.0f, 0.0f);
    }

    protected Animation inFromLeft() {
        return createTranslateAnimation(-1.0f, 0.0f, 0.0f, 0.0f);
    }

    protected Animation outToRight() {
        return createTranslateAnimation(0.0f, 1.0f, 0.0f, 0.0f);
    }

    protected Animation inFromTop() {
        return createTranslateAnimation(0.0f, 0.0f, -1.0f, 0.0f);
    }

    protected Animation outToBottom() {
        return createTranslateAnimation(0.0f, 0.0f, 0.0f, 1.0f);
    }

    protected Animation inFromBottom() {
        return createTranslateAnimation(0.0f, 0.0f, 1.0f, 0.0f);
    }

    protected Animation outToTop() {
        return createTranslateAnimation(0.0f, 0.0f, 0.0f, -1.0f);
    }

    /**
     * Builds a 350 ms linear slide whose offsets are fractions of the parent size, so 1.0f means
     * one full parent width or height. For example, inFromRight slides from 1.0 to 0.0 while
     * outToLeft slides from 0.0 to -1.0, moving both panes the same distance at the same time.
     */
    private Animation createTranslateAnimation(final float fromX, final float toX, final float fromY, final float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
        animation.setDuration(350);
        animation.setInterpolator(new LinearInterpolator());

        // Every animation carries its own listener, so one animated pane change, which sets both
        // an in and an out animation, sends two start and two end notifications. Each registered
        // observer must be a DisplayHandlerObserver, or the cast throws.
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                for(OtcObserver o : getObservers()){
                    DisplayHandlerObserver observer = (DisplayHandlerObserver) o;
                    observer.onAnimationStarted();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for(OtcObserver o : getObservers()){
                    DisplayHandlerObserver observer = (DisplayHandlerObserver) o;
                    observer.onAnimationEnded();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Nothing to do
            }
        };

        animation.setAnimationListener(animationListener);

        return animation;
    }

    @Override
    public void setBackgroundDrawable(final Drawable drawable) {
        viewFlipper.setBackground(drawable);
    }

    @Override
    public void setBackgroundColor(final int color) {
        // Clears any drawable set through setBackgroundDrawable() before the colour is applied.
        viewFlipper.setBackground(null);
        viewFlipper.setBackgroundColor(color);
    }

    @Override
    public void invalidate() {
        invalidated = true;
    }

    @Override
    public void setSwipeDisabled(boolean swipeDisabled) {
        // Only logs a warning; swiping is not changed.
        OLog.getLogger().warn(TAG, "swipeDisabled() method is not yet implemented in portrait orientation");
    }

    @Override
    public void setRightPaneWeight(float f) {
        /* not implemented */
    }
}

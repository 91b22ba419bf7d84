/*
 * Lays out and animates a left, centre and right view inside a ThreePanesContainerLayout, where
 * each side pane takes a fixed fraction of the container width and the centre gets the rest.
 * setVisibility records the requested set in targetPanes and compares it with shownPanes. Once the
 * container has been measured, it animates the one side pane that changed. When the animation ends
 * or is cancelled, finalizeAnimation2 copies the targets into shownPanes and layoutPanes snaps
 * every view to its final width and X. Observers hear when a change starts and when it is
 * committed, and a preference selects an alternate animation that also resizes the centre pane.
 */
package com.lorrero.otc.gui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

/**
 * Responsible for pane layout and animation
 *
 */
public class ThreePanesDisplayHandler extends DisplayHandler {

	private final String TAG = "ThreePanesDisplayHandler";

	/**
	 * Fractions of the container width; the left, default centre and default right weights add up
	 * to exactly 1.0.
	 */
	public static final float LEFT_PANE_WEIGHT = .281f;
    public static final float CENTER_PANE_DEFAULT_WEIGHT = .473f;
    public static final float RIGHT_PANE_DEFAULT_WEIGHT = .246f;
    public static final float RIGHT_PANE_SETTINGS_WEIGHT = .539f;
    public static final float RIGHT_PANE_IM_WEIGHT = .32f;

	private final int animationDuration = 350;

	private final ThreePanesContainerLayout container;
	
	private int containerHeight;
	private int containerWidth;
	private int leftPaneWidth;
	private int rightPaneWidth;

	/**
	 * shownPanes holds the panes laid out now and targetPanes the last requested set;
	 * finalizeAnimation2 makes them equal again.
	 */
	private final boolean[] shownPanes = new boolean[] { true, true, false };
	private final boolean[] targetPanes = new boolean[] { false, true, false };

	/**
	 * Indexed 0 = left, 1 = centre, 2 = right throughout, matching the two boolean arrays.
	 */
	private final View[] panes = new View[] { null, null, null };
	private float rightPaneWeight = RIGHT_PANE_DEFAULT_WEIGHT;

	private boolean isInitialized = false;

	private AnimatorSet currentAnimator = null;

    private final OnScreenDisplayStateContext stateContext;
	
	private boolean skipNextFlag = false;
	private boolean invalidated;
	private boolean demoMode = false;
	
	/**
	 * The side views are also handed to the container, so its swipe detection measures the same
	 * views this class resizes.
	 */
	public ThreePanesDisplayHandler(ThreePanesContainerLayout container,
									View left,
									View middle,
									View right,
									View extraView,
                                    OnScreenDisplayStateContext stateContext) {
		super();
		this.container = container;

		this.panes[0] = left;
		this.panes[1] = middle;
		this.panes[2] = right;

		container.setLeftPane(this.panes[0]);
		container.setRightPane(this.panes[2]);

        this.stateContext = stateContext;
	}

	@Override
	public void initialize() {
		
		// Uses measured sizes, so this must run after the container has been measured; a zero
		// width leaves isInitialized false, and setVisibility retries on its next call.
		containerHeight = container.getMeasuredHeight();
		containerWidth = container.getMeasuredWidth();
		
		if(containerWidth == 0) {
			OLog.getLogger().verbose(TAG, "<a> initialize() PROBLEM container Width=0 ...  too early?");
		} else {
			// Adding .5 before the cast rounds to the nearest pixel: a 1280 px container gives
			// 1280 * .281 + .5 = 360.18, so 360 px. The default right weight gives 315 px, leaving
			// 605 px for the centre.
			leftPaneWidth = (int) ((float)(containerWidth) * LEFT_PANE_WEIGHT + .5);
			rightPaneWidth = (int) ((float)(containerWidth) * rightPaneWeight + .5);

			OLog.getLogger()
					.verbose(TAG,
							"<a> initialize() landscape "
									+ describePaneVisibility()
									+ " - pane nominal widths: wL:"
									+ leftPaneWidth
									+ " wC:"
									+ (containerWidth - leftPaneWidth)
									+ "|"
									+ (containerWidth - leftPaneWidth - rightPaneWidth)
									+ "|" + (containerWidth - rightPaneWidth)
									+ "  wR:" + rightPaneWidth);
		
		
			layoutPanes();
		
			isInitialized = true;
		}
	}

	@Override
	public void setRightPaneWeight(float weight) {

		// Only a real change re-runs initialize, which recomputes both side widths and re-lays out
		// at once; with RIGHT_PANE_SETTINGS_WEIGHT on a 1280 px container the right pane becomes
		// 690 px.
		if(this.rightPaneWeight != weight) {
			this.rightPaneWeight = weight;
			initialize();
		}
	}

	@Override
	public void setSwipeDisabled(boolean swipeDisabled) {
		container.setSwipeDisabled(swipeDisabled);
	}

	@Override
	public void skipNextAnimation() {
		// Consumed by the next setVisibility call, which then commits the new layout without
		// animating.
		skipNextFlag = true;
	}

	/**
	 * Used as a ValueAnimator's evaluator, so each frame writes the interpolated value into the
	 * view's layout width and actually resizes the pane.
	 */
	private class PaneWidthEvaluator extends IntEvaluator {

		private final View pane;

		public PaneWidthEvaluator(View view) {
			pane = view;
		}

		@Override
		public Integer evaluate(float fraction, Integer startValue,
				Integer endValue) {
			int w = super.evaluate(fraction, startValue, endValue);

			ViewGroup.LayoutParams frame = pane.getLayoutParams();
			frame.width = w;
			pane.setLayoutParams(frame);

			return w;
		}
	}

	/**
	 * animatePane derives the sliding pane's off-screen start and the centre pane's midpoint from
	 * slideOffset, leftPaneEndX and rightPaneStartX.
	 */
	private class PaneBounds {
		int slideOffset;
		int leftPaneEndX;
		int rightPaneStartX;
		int rightPaneHiddenX;
		int rightPaneShownX;
		int containerEndX;
		int leftPaneStartX;
	}

	@Override
	public void setVisibility(boolean left, boolean center, boolean right) {

		// After invalidate every call is dropped here, before targets or observers are touched.
		if(invalidated) {
			OLog.getLogger().debug(TAG, "<a> setVisibility(" + left + ", "
					+ center + ", " + right + ") called after invalidate()");
			return;
		}

		OLog.getLogger().debug(TAG,
				"<a> setVisibility(" + left + ", " + center + ", " + right + ")");

		targetPanes[0] = left;
		targetPanes[1] = center;
		targetPanes[2] = right;

		// Observers hear of a start only when the request differs from the applied layout; each
		// registered observer is cast to DisplayHandlerObserver without a check, so it must
		// implement that interface.
		if (   shownPanes[0] != left
			|| shownPanes[1] != center
			|| shownPanes[2] != right) {
			
			// signal observers of onAnimationStart
			for (OtcObserver obs : this.getObservers()) {
				((DisplayHandlerObserver)obs).onAnimationStarted();
			}

		}
		
		// Copying the targets into shownPanes leaves no pane toggled, so the call falls through to
		// the last branch and the layout is committed at once.
		if (skipNextFlag) {
			shownPanes[0] = left;
			shownPanes[1] = center;
			shownPanes[2] = right;

			skipNextFlag = false;
		}

		if (!isInitialized) {
			initialize();
		}

		// Before the container has a width nothing can be laid out, so the targets are committed
		// and observers told the change ended without moving any view.
		if(!isInitialized) {
			finalizeAnimation2();
		} else {

		
		
		// Only one side is animated per call, and the right pane wins. If both sides changed, the
		// left pane's new state is still committed by finalizeAnimation2 and applied by
		// layoutPanes when the right pane's animation ends.
		if (targetPanes[2] != shownPanes[2]) { // right pane toggled
			// begin onAnimationStart BEFORE changing panes' visibilities!!

			demoMode = PreferenceManager.getDefaultSharedPreferences(
					OtcApplication.getInstance()).getBoolean(
					"pref_demo_mode", false);

			// The demo preference is re-read on every toggle, so changing the setting affects the
			// very next animation.
			if(demoMode) {

				animateRightPaneDemo();

			} else {

				animateRightPane2();
				
			}

		} else if (targetPanes[0] != shownPanes[0]) { // left pane toggled
			// begin onAnimationStart BEFORE changing panes' visibilities!!

			demoMode = PreferenceManager.getDefaultSharedPreferences(
					OtcApplication.getInstance()).getBoolean(
					"pref_demo_mode", false);

			if (demoMode) {
				
				animateLeftPaneDemo();
				
			} else {
				
				animateLeftPane2();
			}
		}

		else {

			// Cancelling a running animation still reaches its onAnimationEnd listener, which
			// commits the targets and re-lays out; with no animation running, the same two steps
			// run directly.
			if (this.currentAnimator != null) {
				this.currentAnimator.cancel();
			} else {
				finalizeAnimation2();
				layoutPanes();
			}
		}
		}
	}

	private void animateRightPaneDemo() {
		
		OLog.getLogger(
				).verbose(
						TAG,
						"<a> animateRightPane() (visibility: " + targetPanes[2]
								+ ") == demo mode ==");

		// ml is the centre width with the right pane hidden and me the width with it shown: with
		// the left pane visible on a 1280 px container, 1280 - 360 = 920 and 920 - 315 = 605.
		final int cw = containerWidth;

		int ml = containerWidth
				- (shownPanes[0] ? leftPaneWidth : 0);
		int me = ml - rightPaneWidth;

		final int startX = cw - rightPaneWidth;
		final int endX = cw;

		boolean targetShown = targetPanes[2];

		// When showing, the pane is first made visible and laid out at its final width, so the
		// animation moves a view that is already drawn.
		if (targetShown) {
			shownPanes[2] = true;
			layoutPanes();
		}

		// perform actual work
		AnimatorSet ranim = new AnimatorSet();
		if (this.currentAnimator != null) {
			this.currentAnimator.cancel();
		}
		if (targetShown) {
			// Showing slides the right pane in from x = containerWidth to containerWidth -
			// rightPaneWidth while the centre shrinks from ml to me; hiding runs both the other
			// way.
			ranim.play(
					ObjectAnimator.ofFloat(this.panes[2], View.X,
							new float[] { endX, startX })).with(
					ValueAnimator.ofObject(new PaneWidthEvaluator(panes[1]), ml,
							me));
		} else {

			ranim.play(
					ObjectAnimator.ofFloat(this.panes[2], View.X, new float[] {
							startX, endX })).with(
					ValueAnimator.ofObject(new PaneWidthEvaluator(panes[1]), me,
							ml));
		}

		startAnimation(ranim);
	}

	private RelativeLayout.LayoutParams createHandleLayoutParams() {
		
		final int w = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 63,
				stateContext.getActivity().getResources()
						.getDisplayMetrics());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, w);

		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		return params;
	}

	private void animateLeftPaneDemo() {
		
		OLog.getLogger(
				).verbose(
						TAG,
						"<a> animateRightPane() (visibility: " + targetPanes[2]
								+ ") == demo mode ==");

		// Mirror of the right-pane demo: with the right pane hidden on 1280 px, the left pane
		// slides in from -360, while the centre moves from x = 0 to 360 and shrinks from 1280 to
		// 920.
		int ml = this.containerWidth
				- (shownPanes[2] ? rightPaneWidth : 0);
		int me = ml - leftPaneWidth;

		int startX = -leftPaneWidth;
		int middleX = leftPaneWidth;
		int endX = 0;

		boolean targetShown = targetPanes[0];

		if (targetShown) {
			shownPanes[0] = true;

			layoutPanes();
		}

		// perform actual work
		AnimatorSet ranim = new AnimatorSet();
		if (this.currentAnimator != null) {
			this.currentAnimator.cancel();
		}
		if (targetShown) {
			ranim.play(ObjectAnimator.ofFloat(this.panes[0], View.X,
					new float[] { startX, endX })).with(
					ObjectAnimator.ofFloat(this.panes[1], View.X, new float[] {
							endX, middleX })).with(
					ValueAnimator.ofObject(new PaneWidthEvaluator(panes[1]), ml,
							me));
		} else {

			ranim.play(ObjectAnimator.ofFloat(this.panes[0], View.X,
					new float[] { endX, startX })).with(
					ObjectAnimator.ofFloat(this.panes[1], View.X, new float[] {
							middleX, endX })).with(
					ValueAnimator.ofObject(new PaneWidthEvaluator(panes[1]), me,
							ml));
		}

		startAnimation(ranim);
	}


	private void animateLeftPane2() {

		if(demoMode) {
			animateLeftPaneDemo();
			return;
		}
		
		OLog.getLogger().verbose(TAG,
				"<a> animateLeftPane() (visibility: " + targetPanes[0] + ")");

		PaneBounds b = new PaneBounds();
		
		b.rightPaneShownX = containerWidth - (shownPanes[2] ? rightPaneWidth : 0);
		b.rightPaneHiddenX = b.rightPaneShownX - leftPaneWidth;

		// On a 1280 px container animatePane turns these into a left-pane start of 0 - 360 = -360
		// and a centre midpoint of 360 - 180 = 180; showing slides the left pane from -360 to 0
		// while the centre moves from 180 to 360.
		b.leftPaneEndX =  leftPaneWidth;
		b.leftPaneStartX =  0;
		b.rightPaneStartX =  0;
		b.containerEndX =  -leftPaneWidth;
		
		b.slideOffset = leftPaneWidth;

		animatePane(0, b);
	}

	private void animateRightPane2() {

		if(demoMode) {
			animateRightPaneDemo();
			return;
		}
		
		OLog.getLogger().verbose(TAG,
				"<a> animateRightPane() (visibility: " + targetPanes[2] + ")");

		PaneBounds b = new PaneBounds();
		
		b.rightPaneShownX = containerWidth - (shownPanes[0] ? leftPaneWidth : 0);
		b.rightPaneHiddenX = b.rightPaneShownX - rightPaneWidth;

		// slideOffset is negative here, so animatePane starts the right pane at containerWidth,
		// just off screen. It places the centre midpoint half a pane width right of its resting X:
		// with the left pane shown on 1280 px, the right pane travels between 1280 and 965 and the
		// centre between 517 and 360.
		b.leftPaneEndX = shownPanes[0] ? leftPaneWidth : 0; 
		b.leftPaneStartX = b.leftPaneEndX;
		b.rightPaneStartX = containerWidth - this.rightPaneWidth;
		b.containerEndX = containerWidth;
		
		b.slideOffset = -rightPaneWidth;

		animatePane(2, b);
	}

	private void animatePane(int theTargetPaneIndex, PaneBounds bounds) {


		// The centre travels only half the side pane's width, so it trails the sliding pane rather
		// than moving with it.
		int middleX = bounds.leftPaneEndX - bounds.slideOffset / 2;
		int startX = bounds.rightPaneStartX - bounds.slideOffset;

		final boolean targetShown = targetPanes[theTargetPaneIndex];

		// A pane being hidden stays laid out at full width until the animation ends and
		// layoutPanes collapses it.
		if (targetShown) {
			shownPanes[theTargetPaneIndex] = true;

			layoutPanes();
		}

		// perform actual work
		final AnimatorSet ranim = new AnimatorSet();
		// Listeners are removed first so the cancel does not run the old onAnimationEnd, which
		// would commit the targets and snap the layout before the new animation starts.
		if (this.currentAnimator != null) {
			this.currentAnimator.removeAllListeners();
			this.currentAnimator.cancel();
		}
		
		if (targetShown) { // showing
			ranim.play(ObjectAnimator.ofFloat(this.panes[theTargetPaneIndex], View.X,
					new float[] { startX, bounds.rightPaneStartX })).with(
					ObjectAnimator.ofFloat(this.panes[1], View.X, new float[] {
							middleX, bounds.leftPaneEndX }));
		} else { // hiding
	
			ranim.play(ObjectAnimator.ofFloat(this.panes[theTargetPaneIndex], View.X,
					new float[] { bounds.rightPaneStartX, startX })).with(
					ObjectAnimator.ofFloat(this.panes[1], View.X, new float[] {
							bounds.leftPaneEndX, middleX }));
		}

		startAnimation(ranim);
	}

	private void startAnimation(AnimatorSet ranim) {
		ranim.setDuration(this.animationDuration);
		ranim.setInterpolator(new DecelerateInterpolator());
		ranim.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				OLog.getLogger().verbose(TAG, "onAnimationEnd()");
				finalizeAnimation2();
				layoutPanes();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				OLog.getLogger().verbose(TAG, "onAnimationStart()");
			}
		});

		ranim.start();
		this.currentAnimator = ranim;
	}

	private void layoutPanes() {

		final int cw = containerWidth;

		// Hidden panes get width 0 as well as GONE, and the centre takes whatever remains: with
		// all three shown on 1280 px the widths are 360, 605 and 315 at x = 0, 360 and 965.
		int lw = shownPanes[0] ? leftPaneWidth : 0;
		int rw = shownPanes[2] ? rightPaneWidth : 0;
		int mw = cw - lw - rw;

		panes[0].setVisibility(shownPanes[0] ? View.VISIBLE : View.GONE);
		panes[1].setVisibility(shownPanes[1] ? View.VISIBLE : View.GONE);
		panes[2].setVisibility(shownPanes[2] ? View.VISIBLE : View.GONE);

		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				lw, RelativeLayout.LayoutParams.MATCH_PARENT);
		panes[0].setLayoutParams(lparams);

		RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(
				mw, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The centre and right panes sit below the view with id titleBar, while the left pane has
		// no such rule and starts at the top.
		mparams.addRule(RelativeLayout.BELOW, R.id.titleBar);
		panes[1].setLayoutParams(mparams);

		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
				rw, RelativeLayout.LayoutParams.MATCH_PARENT);
		rparams.addRule(RelativeLayout.BELOW, R.id.titleBar);
		panes[2].setLayoutParams(rparams);

		panes[0].setX(0);
		panes[1].setX(lw);
		panes[2].setX(lw + mw);

		OLog.getLogger().verbose(TAG,
				"<a> setFrameWidthsAndPositions() Landscape :" + describePaneVisibility()
						+ "  wL=" + lw + " wC=" + mw + " wR=" + rw);
	}

	private String describePaneVisibility() {
		return new StringBuilder(" ")
			.append(shownPanes[0] ? "T" : "F")
			.append(shownPanes[1] ? "T" : "F")
			.append(shownPanes[2] ? "T" : "F")
			.toString();
	}

	private void finalizeAnimation2() {
		// Clearing currentAnimator means the next request with nothing to animate takes the direct
		// commit path instead of cancelling.
		currentAnimator = null;
		shownPanes[0] = targetPanes[0];
		shownPanes[1] = targetPanes[1];
		shownPanes[2] = targetPanes[2];

		OLog.getLogger().verbose(TAG,
				"<a> Landscape visibility after finalizeAnimation():" + describePaneVisibility());

		// signal observers of onAnimationEnd
		for (OtcObserver obs : this.getObservers()) {
			((DisplayHandlerObserver)obs).onAnimationEnded();
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		container.setBackground(d);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Clearing first makes the colour go onto a new plain background instead of recolouring a
		// colour drawable passed earlier to setBackgroundDrawable.
		container.setBackground(null);
		container.setBackgroundColor(color);
	}

	@Override
	public void invalidate() {

		// Only setVisibility checks this flag; the other setters keep working after invalidation.
		invalidated = true;
	}

}

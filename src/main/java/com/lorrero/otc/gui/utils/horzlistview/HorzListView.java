package com.lorrero.otc.gui.utils.horzlistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.lorrero.otc.common.tool.log.OLog;

/**
 * <p>
 * HorzListView is a virtual horizontal list view backed by a ListAdapter.
 * It is similar to ListView, but horizontal.
 * </p>
 */

public class HorzListView extends FriendAdapterView<ListAdapter> implements GestureDetector.OnGestureListener  {
    
    private static final String TAG = "HorzListView";
    private static final boolean       DEBUG = false;

    /**
     * Set to false by every layoutChildren pass. It decides fill direction, detach side and
     * insertion index.
     */
    private boolean           fillFromRight = true;

    /**
     * Vertical gravity of the children.
     */
    private int               gravity;

    /**
     * Set when a fill starts from an empty list; FlingRunnable stops once it sees it.
     */
    private boolean           reachedEdge;

    private int               spacing         = 0;

    private boolean           isFlinging;

    /**
     * Measure specs of the last onMeasure call
     */
    private int lastHeightMeasureSpec;
    /**
     * Kept for setupChild, which measures children outside onMeasure.
     */
    private int lastWidthMeasureSpec;

    private boolean           smoothScrollbarEnabled = true;

    private final FlingRunnable mFlinger = new FlingRunnable();
    protected final Rect mListPadding = new Rect();
    private final GestureDetector mGestureDetector;

    /**
     * Posted 250 ms after the first scroll of a gesture while callbacks are off during flings;
     * onFling cancels it.
     */
    private final Runnable        mFlingEndAction = new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          isFlinging = false;
                                                          onSelectionChanged();
                                                      }
                                                  };

    /**
     * When false, selection changes are held back while the list moves.
     */
    private boolean           callbackDuringFling = true;

    /**
     * User can choose to ignore the selection click event for unselected item
     */
    private boolean           callbackOnUnselectedItemClick = true;

    private boolean           isFirstScroll;

    private final Rect        mTempRect       = new Rect();

    /**
     * Filled by performLongPress and returned by getContextMenuInfo.
     */
    private AdapterView.AdapterContextMenuInfo  contextMenuInfo;

    private Rect              mHitRect;

    /**
     * Set in onDown and used by tap and long-press handling.
     */
    private View              motionView;

    private int               motionPosition;

    private int               maxRight;

    private int               minLeft;

    public HorzListView(Context context) {
        this(context, null);
    }

    public HorzListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public HorzListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mGestureDetector = new GestureDetector(context, this);
        // Needed for onLongPress to be called.
        mGestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Whether or not to callback on any {@link #getOnItemSelectedListener()}
     * while the items are being flinged. If false, only the final selected item
     * will cause the callback. If true, all items between the first and the
     * final will cause callbacks.
     * 
     * @param shouldCallback Whether or not to callback on the listener while the
     *            items are being flinged.
     */
    public void setCallbackDuringFling(boolean shouldCallback) {
        callbackDuringFling = shouldCallback;
    }

    public void setCallbackOnUnselectedItemClick(boolean shouldCallback) {
        callbackOnUnselectedItemClick = shouldCallback;
    }

    /**
     * Defines the spacing between adjacent elements in the listView.
     *
     * @param spacing
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Indicates whether this listView will use a smooth scrollbar or a fast
     * scrollbar.
     * <p>
     * Smooth scrollbar is usually used when the scrolling range is managed by
     * the listView. The thumb length changes and the scrolling happens item by
     * item.
     * </p>
     * <p>
     * Fast scrollbar is usually used when the scrolling range can't be managed
     * by the listView. It does not require to crawl the adapter, thus saving
     * the scrolling performance.
     * </p>
     * 
     * @param enabled Whether or not to enable the smooth scrollbar.
     */
    public void setSmoothScrollbarEnabled(boolean enabled) {
        smoothScrollbarEnabled = enabled;
    }

    /**
     * Returns the current smooth scrollbar setting. To enable/disable smooth
     * scrollbar, see {@link #setSmoothScrollbarEnabled(boolean)}.
     * 
     * @return true if smooth scrollbar is enabled, false otherwise.
     * 
     * @see #setSmoothScrollbarEnabled(boolean)
     */
    @ViewDebug.ExportedProperty
    public boolean isSmoothScrollbarEnabled() {
        return smoothScrollbarEnabled;
    }

    /**
     * Smooth mode counts 100 units per visible child, minus the parts cut off at either edge. For
     * example, 3 children of width 200, the first starting at -50 and the last ending 100 past the
     * right, give 300 - 25 - 50 = 225. Non-smooth mode returns 1, which matches the
     * one-unit-per-item range.
     */
    @Override protected int computeHorizontalScrollExtent() {
        final int count = getChildCount();
        if (count > 0) {
            if (smoothScrollbarEnabled) {
                int extent = count * 100;

                View view = getChildAt(0);
                final int left = view.getLeft();
                int width = view.getWidth();
                if (width > 0) {
                    extent += (left * 100) / width;
                }

                view = getChildAt(count - 1);
                final int right = view.getRight();
                width = view.getWidth();
                if (width > 0) {
                    extent -= ((right - getWidth()) * 100) / width;
                }

                return extent;
            } else {
                return 1;
            }
        }
        return 0;
    }

    @Override protected int computeHorizontalScrollOffset() {
        // Only show the scrollbar if there's items to scroll through
        final int firstPos = mFirstPosition;
        final int count = getChildCount();
        if (firstPos >= 0 && count > 0) {
            if (smoothScrollbarEnabled) {
                final View view = getChildAt(0);
                final int left = view.getLeft();
                final int width = view.getWidth();
                if (width > 0) {
                    // The smooth offset is firstPos * 100 plus the hidden part of the first child,
                    // plus any view scroll scaled to item units, floored at 0. For example, first
                    // position 4 with its child at left -50 and width 200 gives 400 + 25 = 425.
                    return Math.max(firstPos * 100 - (left * 100) / width + (int) ((float) getScrollX() / getWidth() * mItemCount * 100), 0);
                }
            } else {
                int index;
                final int itemCount = mItemCount;
                // The non-smooth offset uses 0 at the start, itemCount at the end, or else the
                // middle visible item. For example, firstPos 10 with 4 children and 100 items
                // gives index 12 and a result of (int)(10 + 4 * 0.12) = 10.
                if (firstPos == 0) {
                    index = 0;
                } else if (firstPos + count == itemCount) {
                    index = itemCount;
                } else {
                    index = firstPos + count / 2;
                }
                return (int) (firstPos + count * (index / (float) itemCount));
            }
        }
        return 0;
    }

    @Override protected int computeHorizontalScrollRange() {
        // Scroll range cannot be managed precisely
        // We will try to return the right values so that maximum, minimum and
        // current position
        // are representative.
        if (smoothScrollbarEnabled) {
            // Uses the same 100 units per item as extent and offset. Any view scroll is added as a
            // magnitude, so the range only grows.
            int result = Math.max(mItemCount * 100, 0);
            if (getScrollX() != 0) {
                // Compensate fling and overscroll
                result += Math.abs((int) ((float) getScrollX() / getWidth() * mItemCount * 100));
            }
            return result;
        } else {
            return mItemCount;
        }
    }

    /**
     * <p>
     * Horizontal Layout parameters associated with views managed by a
     * {@link HorzListView}. If a view is added to an {@link HorzListView} without
     * defining its LayoutParams then default LayoutParams are used.
     * </p>
     * 
     * @see android.view.ViewGroup.LayoutParams
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Utility constructor to pass through LayoutParams from ViewGroup
         * subclasses.
         *
         * @param source
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Creates a new set of layout parameters with the specified width and
         * height.
         * 
         * @param width the desired width for the view.
         * @param height the desired height for the view.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Creates a new set of layout parameters from the specified attribute
         * set.
         *
         * @param c
         * @param attrs
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }

    /**
     * Check for the known layout parameters type.
     *
     * @param p
     */
    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The source params are ignored: any foreign params become MATCH_PARENT width and
        // WRAP_CONTENT height.
        return new HorzListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new HorzListView.LayoutParams(getContext(), attrs);
    }

    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new HorzListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Utility to return the height of the child associated with the view param.
     *
     * @param child
     * @return int
     */
    protected int getChildMeasuredHeight(View child) {
        return child.getMeasuredHeight();
    }

    /**
     * Utility to return the width of the child associated with the view param.
     * Sub-class can overwrite this method for non-measureable child.
     *
     * @param child
     * @return int
     */
    protected int getChildMeasuredWidth(View child) {
        return child.getMeasuredWidth();
    }

    /**
     * Scrolls the children horizontally and refills the list.
     * 
     * @param displacement positive or negative displacement for offsetting the
     *            child views
     */
    protected void scrollListBy(int displacement) {

        if (getChildCount() == 0) return;
        boolean toTheRight = displacement < 0;
        int incrementalDelta = clampScrollDelta(toTheRight, displacement);

        // A clamped delta means an edge was hit, so a running fling or smooth scroll stops and a
        // movement that held back selection callbacks is closed.
        if (incrementalDelta != displacement) {//stop the scroller
            mFlinger.forceFinish();
            finishMovement();
        }

        // Order matters. Children move first, then those past the padding are detached into the
        // recycler, then the opened side is filled, reusing recycled views by position. Whatever
        // is left is dropped before the selection is rechecked.
        offsetChildren(incrementalDelta);
        detachOffscreenChildren(toTheRight);

        if (toTheRight) {
            fillPrependSide();
        } else {
            fillAppendSide();
        }
        
        mRecycler.clear();
        selectCenteredChild();
        updateSelectorState();
        // All-zero arguments, since the children moved and the view's own scroll position did not.
        onScrollChanged(0, 0, 0, 0);
        invalidate();
    }

    /**
     * Clamp scroll delta when we approach the edge. The clamp delta is
     * determined by the child at the appending edge so that it stays within
     * the padding bounds.
     * 
     * @param isNegative flag for negative or positive displacement
     * @param delta displacement
     */
    protected int clampScrollDelta(boolean isNegative, int delta) {

        // Picks the item whose edge comes into view: the last item when content moves left and the
        // first when it moves right while fillFromRight is false (the choice flips when it is
        // true). getChildAt gives null when that item has no child on screen, and the delta then
        // passes unchanged.
        int appendEdgeIndex = fillFromRight != isNegative ? mItemCount - 1 : 0;
        View v = getChildAt(appendEdgeIndex - mFirstPosition);
        
        if (v != null) {
            int overScrollDisplacement = 0;
            
            int availableWidth = getWidth() - mListPadding.right;
            
            /* Clamp the appending edge */
            if (isNegative) {
                // The last item is already fully inside. The result is 0 if the first child also
                // starts at the left padding, otherwise a positive delta that pulls the last
                // item's right edge back onto the right bound.
                if (v.getRight() <= availableWidth) {
                    overScrollDisplacement = (getChildAt(0).getLeft() >= mListPadding.left) ? 0 : availableWidth - v.getRight();
                    return overScrollDisplacement;
                }
            } else {
                // The first item already starts at or right of the left padding, so the
                // non-positive delta that puts it back on the padding is returned.
                if (v.getLeft() >= mListPadding.left) {
                    overScrollDisplacement = mListPadding.left - v.getLeft();
                    return overScrollDisplacement;
                }
            }
            
            int outsideOfTheBounds = getOffsetToBounds(v);
            // Choose all or part
            overScrollDisplacement = isNegative ? Math.max(outsideOfTheBounds, delta) : Math.min(outsideOfTheBounds, delta);
            
            return overScrollDisplacement;
        }
       
        return delta;
    }

    /**
     * Use this to determine how much the view is currently scrolled out of the
     * bounds. Use it to compute the overscroll.
     * 
     * @param child
     * @return the offset to get the child completely inside the screen or 0
     */
    private int getOffsetToBounds(View child) {

        // Positive when the child starts left of the left padding, negative when it ends past the
        // right bound, 0 when inside. A child wider than the span gets the left correction.
        // mTempRect is overwritten on each call.
        child.getDrawingRect(mTempRect);
        offsetDescendantRectToMyCoords(child, mTempRect);
        
        final int boundSpan_X = getRight() - getLeft() - mListPadding.right;

        int offset = 0;
        if (mTempRect.left < mListPadding.left) offset = mListPadding.left - mTempRect.left;
        else if (mTempRect.right > boundSpan_X) offset = -(mTempRect.right - boundSpan_X);

        return offset;

    }

    /**
     * Select given position in the list.
     *
     * @param position
     * @param animate
     */
    public void setSelection(int position, boolean animate) {
        // Animate only if requested position is already on screen somewhere
        boolean shouldAnimate = animate && mFirstPosition <= position && position <= mFirstPosition + getChildCount() - 1;
        setSelectionInt(position, shouldAnimate);
    }

    /**
     * Select given position in the list.
     *
     * @param position
     */
    @Override
    public void setSelection(int position) {
        setNextSelectedPositionInt(position);
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // Null when the selected item has no child on screen, even with a valid selection.
        if (mItemCount > 0 && mSelectedPosition >= 0) return getChildAt(mSelectedPosition - mFirstPosition);
        else return null;
    }

    /**
     * Offsets all children horizontally.
     * 
     * @param delta
     */
    private void offsetChildren(int delta) {

        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.offsetLeftAndRight(delta);
        }
    }

    /**
     * Detaches the children outside of the padding area and puts them in the
     * recycler.
     * 
     * @param fromLeft
     */
    private void detachOffscreenChildren(boolean fromLeft) {
        int numChildren = getChildCount();
        int firstPosition = mFirstPosition;
        int start = 0;
        int count = 0;

        // fromLeft drops children whose right edge passed the left padding; otherwise it drops
        // those whose left edge passed the right padding. The scan runs from the outer edge inward
        // and stops at the first child still visible.
        if (fromLeft) {
            final int paddingLeft = getPaddingLeft();
            for (int i = 0; i < numChildren; i++) {
                // With fillFromRight, child order runs right to left, so the index is mirrored.
                final int n = fillFromRight ? (numChildren - 1 - i) : i;
                final View child = getChildAt(n);
                if (child.getRight() >= paddingLeft) {
                    break;
                } else {
                    count++;
                    // Keyed by adapter position, computed from mFirstPosition before it is
                    // advanced below.
                    mRecycler.put(firstPosition + n, child);
                    start = n;
                }
            }
            // The detached children form one contiguous run, and start is its lowest index.
            start = fillFromRight ? start : 0;
        } else {
            final int paddingRight = getWidth() - getPaddingRight();
            for (int i = numChildren - 1; i >= 0; i--) {
                final int n = fillFromRight ? (numChildren - 1 - i) : i;
                final View child = getChildAt(n);
                if (child.getLeft() <= paddingRight) {
                    break;
                } else {
                    count++;
                    mRecycler.put(firstPosition + n, child);
                    start = n;
                }
            }
            start = (fillFromRight) ? 0 : start;
        }
        detachViewsFromParent(start, count);

        // Only removal at index 0 shifts the first position. For example, dropping 2 front
        // children with mFirstPosition 5 gives 7.
        if (fromLeft != fillFromRight) {
            mFirstPosition += count;
        }
    }

    /**
     * Ends a movement during which selection changes were suppressed.
     *
     */
    private void finishMovement() {
        // Delivers once the selection change held back during the movement. Nothing is reported if
        // no movement was suppressing callbacks.
        if (isFlinging) {
            isFlinging = false;
            OLog.getLogger().verbose(TAG, "onFinishedMovement()");
            super.onSelectionChanged();
        }
        invalidate();
    }

    /**
     * Indicates that the selected position has changed
     *
     */
    @Override
    protected void onSelectionChanged() {
        // Dropped while isFlinging is set; finishMovement or mFlingEndAction reports the final
        // selection instead.
        if (!isFlinging) {
            OLog.getLogger().verbose(TAG, "selectionChanged()");
            super.onSelectionChanged();
        }
    }

    /**
     * Moves the selection only when the selected child no longer overlaps the padded area. It then
     * picks the child containing the old child's center x, or else the child whose nearer edge is
     * closest to it. On equal distances the higher index wins, since the scan runs backward and
     * needs a strictly smaller distance.
     */
    private void selectCenteredChild() {
        if (mSelectedChild == null) return;

        int leftLimit = mListPadding.left;
        int rightLimit = getRight() - mListPadding.right;
        View selectedChild = mSelectedChild;
        int left = selectedChild.getLeft();
        int right = selectedChild.getRight();

        // A partly visible child counts as visible: either edge inside the padded span keeps the
        // selection.
        if ((left >= leftLimit && left < rightLimit) 
                || (right <= rightLimit && right > leftLimit)) {
            return;
        }

        int centerCandidate = left + selectedChild.getWidth() / 2;

        int minDist = Integer.MAX_VALUE;
        int minIndex = 0;

        for (int count = getChildCount() - 1; count >= 0; count--) {
            View child = getChildAt(count);

            left = child.getLeft();
            right = child.getRight();

            if (left <= centerCandidate && right >= centerCandidate) {
                minIndex = count;
                break;
            } else {
                int dist = Math.min(Math.abs(left - centerCandidate), Math.abs(right - centerCandidate));
                if (dist < minDist) {
                    minDist = dist;
                    minIndex = count;
                }
            }
        }

        int newPosition = mFirstPosition + minIndex;

        if (newPosition != mSelectedPosition) {
            setSelectedPositionInt(newPosition);
            setNextSelectedPositionInt(newPosition);
            updateSelectedItemMetadata();
        }
    }

    /**
     * Only the selected item sizes the list: its measured size plus padding. For example, a 100x60
     * item with 8 px padding on every side asks for 116x76 before resolveSize. Without a valid
     * selection, the height is padding only, and the width is padding only under UNSPECIFIED and 0
     * otherwise, before the suggested minimums.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Compute LEFT and RIGHT padding
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Effective padding, per side, is the larger of the view's own and the specified padding.
        mListPadding.left = getPaddingLeft() > mSpecifiedLeftPadding ? getPaddingLeft() : mSpecifiedLeftPadding;
        mListPadding.top = getPaddingTop() > mSpecifiedTopPadding ? getPaddingTop() : mSpecifiedTopPadding;
        mListPadding.right = getPaddingRight() > mSpecifiedRightPadding ? getPaddingRight() : mSpecifiedRightPadding;
        mListPadding.bottom = getPaddingBottom() > mSpecifiedBottomPadding ? getPaddingBottom() : mSpecifiedBottomPadding;

        if (mDataChanged) {
            handleDataChanged();
        }

        int width = 0;
        int height = 0;

        boolean flush = false;
        int myHeight = 0;
        int myWidth = 0;

        int selectedPosition = getSelectedItemPosition();
        if (selectedPosition >= 0 && mAdapter != null && selectedPosition < mAdapter.getCount()) {

            // Try looking in the recycler. (Maybe we were just resized.)
            View view = mRecycler.get(selectedPosition);
            
            if (view == null) {

                // Make a new one
                view = mAdapter.getView(selectedPosition, null, this);
            }

            // Stored under its position so the next layout can place it without asking the adapter
            // again.
            if (view != null) {
                // Put in recycler for re-measuring and/or layout
                mRecycler.put(selectedPosition, view);
            }

            if (view != null) {
                if (view.getLayoutParams() == null) {
                    // Raised only around setLayoutParams, which itself requests a layout.
                    mBlockLayoutRequests = true;
                    view.setLayoutParams(generateDefaultLayoutParams());
                    mBlockLayoutRequests = false;
                }
                measureChild(view, widthMeasureSpec, heightMeasureSpec);

                myHeight = getChildMeasuredHeight(view);
                myWidth = getChildMeasuredWidth(view);

                flush = true;
                height = myHeight + mListPadding.top  + mListPadding.bottom;
                width = myWidth + mListPadding.left + mListPadding.right;
            }
        }

        if (!flush) {
            height = mListPadding.top + mListPadding.bottom;
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                width = mListPadding.left + mListPadding.right;
            }
        }

        height = Math.max(height, getSuggestedMinimumHeight());        
        width = Math.max(width, getSuggestedMinimumWidth());

        int myHeightSize = resolveSize(height, heightMeasureSpec);
        int myWidthSize = resolveSize(width, widthMeasureSpec);

        setMeasuredDimension(myWidthSize, myHeightSize);

        // setupChild builds child specs from these, so children added during layout are measured
        // against the last specs this view received.
        this.lastHeightMeasureSpec = heightMeasureSpec;
        this.lastWidthMeasureSpec = widthMeasureSpec;
    }

    @Override
    protected void layoutChildren(int position, boolean invalidate, boolean forceLayout) {
        // Layout always runs left to right. The selected item is placed first, fillPrependSide
        // adds later positions to its right, and fillAppendSide adds earlier ones to its left.
        fillFromRight = false;
        if (mDataChanged) {
            handleDataChanged();
        }

        if (mItemCount == 0) {
            handleEmpty();
            return;
        }

        // Children start at the left padding unless a sync is pending; then the selected view
        // keeps its current left, so the content does not jump.
        int left = mListPadding.left;
        
        if (mSyncPosition >= 0) {
            // Read before setSelectedPositionInt changes the selected position.
            View selectedView = getSelectedView();
            if (selectedView != null) {
                left = selectedView.getLeft();
            }
            setSelectedPositionInt(mSyncPosition);
        }

        // Reset to the top of the list, set view attributes, and remove views
        resetList();
        detachAllViewsFromParent();
       
        maxRight = 0;
        minLeft = 0;
        
        // The selected view is the only child after the detach, so it is the first position until
        // earlier items are added.
        mFirstPosition = mSelectedPosition;
        makeAndAddView(mSelectedPosition, 0, left, true);
        fillPrependSide();
        fillAppendSide();

        // Views not reused by this pass, including one kept by onMeasure, are dropped here.
        mRecycler.clear();

        invalidate();
        updateSelectedItemMetadata();
        // Cleared only after filling, since makeAndAddView skips the recycler while it is set.
        mDataChanged = false;
        mNeedSync = false;
        setNextSelectedPositionInt(mSelectedPosition);
        checkSelectionChanged();
    }
    
    /**
     * Moves the edge child back inside the padding when the first or the last
     * item is selected.
     */
    private void keepEdgeChildInBounds(View child) {

        int leftBound = mListPadding.left;
        int rightBound = mListPadding.right;

        if (mSelectedPosition == 0) {
            if (child.getLeft() > leftBound) {
                child.offsetLeftAndRight(leftBound - child.getLeft());
            }
        } else if (mSelectedPosition == mItemCount - 1) {       
            if( child.getRight() < rightBound) {
                child.offsetLeftAndRight(rightBound - child.getRight());
            }
        }
    }

    /**
     * Fills the list towards the left with increasing positions.
     */
    private void fillToRight() {

        // fillFromRight mode. Each next position gets its right edge spacing px left of the
        // previous child's left, until the left padding is passed or the adapter ends. With no
        // children, it starts from the last item at the right bound and sets reachedEdge.
        final int nextRight = spacing;
        final int paddingLeft = getPaddingLeft();
        final int end = getChildCount();
        final View nextView = getChildAt(end - 1);
        
        int nextLeft = 0;
        int itemPosition = 0;
        if (nextView != null) {

            itemPosition = mFirstPosition + end;

            nextLeft = nextView.getLeft() - nextRight;
            
        } else {
            
            itemPosition = mItemCount - 1;
            mFirstPosition = itemPosition;

            nextLeft = getRight() - getLeft() - getPaddingRight();

            reachedEdge = true;
        }

        while ( nextLeft > paddingLeft && itemPosition < mItemCount) {

            View child = makeAndAddView(itemPosition, itemPosition - mSelectedPosition, nextLeft, false);
            nextLeft = child.getLeft() - nextRight;

            itemPosition++;               
        }

    }

    /**
     * Fills the appending side of the list.
     */
    private void fillAppendSide() {
        if (fillFromRight) {
            fillToRight();
        } else {
            fillToLeft();
        }

    }

    /**
     * Fills the prepending side of the list.
     */
    private void fillPrependSide() {

        if (fillFromRight) {
            fillLeftEdge();
        } else {
            fillRightEdge();
        }
    }

    /**
     * Fills the list towards the left with decreasing positions.
     */
    private void fillToLeft() {
 
        // Adds earlier positions left of child 0, each right edge spacing px before the previous
        // left, until the left padding is passed or position 0 is placed. With no children,
        // position 0 is right-aligned to the right bound.
        final int nextRight = spacing;
        final int paddingLeft = getPaddingLeft();
        final View nextView = getChildAt(0);
        int nextLeft = 0;
        int itemPosition = 0;
        if (nextView != null) {
            itemPosition = mFirstPosition - 1;
            nextLeft = nextView.getLeft() - nextRight;
        } else {
            nextLeft = getRight() - getLeft() - getPaddingRight();
            reachedEdge = true;
        }

        View child;

        while ( nextLeft > paddingLeft && itemPosition >= 0) {

            // Each new child goes to index 0, so mFirstPosition follows it.
            child = makeAndAddView(itemPosition, itemPosition - mSelectedPosition, nextLeft, false);
            // Remember some states
            mFirstPosition = itemPosition;

            // Set Appropriate next Left
            nextLeft = child.getLeft() - nextRight;

            itemPosition--;                    
        }
    }

    /**
     * fillFromRight mode. Earlier positions continue rightward from child 0, each left edge
     * spacing px after the previous right, until the right bound or position 0.
     */
    private void fillLeftEdge() {

        final int selectedPosition = 0;
        final int nextRight = spacing;
        final int boundSpan_X = getRight() - getLeft() - getPaddingRight();
        final View nextView = getChildAt(0);
        int nextLeft = 0;
        int itemPosition = selectedPosition;
        
        if (nextView != null) {

            itemPosition = mFirstPosition - 1;

            nextLeft = nextView.getRight() + nextRight;
        } else {

            nextLeft = getPaddingLeft();
            reachedEdge = true;
        }

        View child;
        while ( nextLeft < boundSpan_X && itemPosition >= 0) {

            child = makeAndAddView(itemPosition, itemPosition - mSelectedPosition, nextLeft, true);

            // Remember some states
            mFirstPosition = itemPosition;

            // Set Appropriate next Left

            nextLeft = child.getRight() + nextRight;

            itemPosition--;
        }
    }

    /**
     * Adds later positions after the last child, each left edge spacing px after the previous
     * right, until the right bound or the adapter end. With no children, it starts from the last
     * item at the left padding and sets reachedEdge.
     */
    private void fillRightEdge() {

        final int nextRight = spacing;
        final int boundSpan_X = getRight() - getLeft() - getPaddingRight();
        final int count = getChildCount();
        final int end = (mItemCount);
        final View nextView = getChildAt(count - 1);
        int nextLeft = 0;
        int itemPosition = 0;;
        if (nextView != null) {
            itemPosition = mFirstPosition + count;
            nextLeft = nextView.getRight() + nextRight;
        } else {
            itemPosition = mItemCount - 1;
            mFirstPosition = itemPosition;
            nextLeft = getPaddingLeft();
            reachedEdge = true;
        }

        View child;
        while (nextLeft < boundSpan_X && itemPosition < end) {

            child = makeAndAddView(itemPosition, itemPosition - mSelectedPosition, nextLeft, true);

            // Set Appropriate next Left
            nextLeft = child.getRight() + nextRight;
            itemPosition++;
        }
    }

    /**
     * Obtain a view, either by pulling an existing view from the recycler or by
     * getting a new one from the adapter, and add it to the layout.
     * 
     * @param position Position in the list
     * @param offset Offset from the selected position
     * @param leftOrRightEdge horizontal coordinate where the view is placed
     * @param leftEdge true if leftOrRightEdge is the left edge of the view,
     *            false if it is the right edge
     * @return A view displaying the data at the specified position in the
     *         adapter
     */
    private View makeAndAddView(int position, int offset, int leftOrRightEdge, boolean leftEdge) {

        View child;

        // Recycled views are reused only while the data is unchanged; otherwise every view comes
        // from the adapter without a convertView.
        if (!mDataChanged) {
            // Try to use an existing view for this position
            child = mRecycler.get(position);
            if (child != null) {
                // Found it -- we're using an existing child
                // This just needs to be positioned
                int right = child.getLeft();
                maxRight = Math.max(maxRight, child.getMeasuredWidth() + right);
                minLeft = Math.min(minLeft, right);
       
                setupChild(child, offset, leftOrRightEdge, leftEdge);
                
                return child;
            }
        }

            // Nothing found in the recycler -- ask the adapter for a view
            child = mAdapter.getView(position, null, this);
            

            // Position the view
            setupChild(child, offset, leftOrRightEdge, leftEdge);
        
        
        return child;
        
    }

    /**
     * Helper for {@link #makeAndAddView(int, int, int, boolean)} to add the given
     * child view to the layout, measure it and position it.
     * 
     * @param child The view that needs to be added.
     * @param offset
     * @param leftOrRightEdge
     * @param leftEdge true: The child view must stop at his right. False: The
     *            view must stop at his left
     */
    private void setupChild(View child, int offset, int leftOrRightEdge, boolean leftEdge) {

        // Respect layout params that are already in the view. Otherwise make some up...
        HorzListView.LayoutParams p = (HorzListView.LayoutParams) child.getLayoutParams();
        // The cast above requires adapter views to carry HorzListView.LayoutParams or none at all.
        if (p == null) {
            p = (HorzListView.LayoutParams) generateDefaultLayoutParams();
        }
        
        // Index -1 appends and 0 prepends. In left-to-right mode a child placed by its left edge
        // goes after the existing ones and one placed by its right edge goes before; fillFromRight
        // reverses both.
        addViewInLayout(child, leftEdge != fillFromRight ? -1 : 0, p);

        // Offset 0 marks the selected item.
        child.setSelected(offset == 0);

        // Measure the directional size of the child
        int heightMeasureSpec = getChildMeasureSpec(lastHeightMeasureSpec, mListPadding.top + mListPadding.bottom, p.height);
        // Built from the last specs onMeasure received, minus the padding.
        int widthMeasureSpec = getChildMeasureSpec(lastWidthMeasureSpec,  mListPadding.left + mListPadding.right, p.width);
        child.measure(widthMeasureSpec, heightMeasureSpec);

        // Position vertically based on Gravity setting
        int childTop = getChildTopForGravity(child, true);
        int childBottom = childTop + (child.getMeasuredHeight());

        // Position horizontally based on layout setting
        int childRight = child.getMeasuredWidth();
        // leftEdge true spans [edge, edge + width]; false spans [edge - width, edge]. For example,
        // edge 300 and width 80 span 220 to 300.
        int childLeft =  leftEdge ? leftOrRightEdge : (leftOrRightEdge - childRight);
        
        if(leftEdge) {
            childRight = childLeft + childRight;
        }else {
            childRight = leftOrRightEdge;
        }

        child.layout(childLeft, childTop, childRight, childBottom);
        return;
    }

    /**
     * Figure out vertical placement based on gravity
     *
     * @param child Child to place
     * @return Where the top of the child should be
     */
    private int getChildTopForGravity(View child, boolean forceLayout) {

        // gravity must equal TOP, CENTER_VERTICAL or BOTTOM exactly; any other value, including 0
        // or combined flags, keeps top 0 and ignores the top padding. forceLayout uses measured
        // sizes, since the child is not laid out yet. For example, height 200, padding 10 top and
        // bottom, and child 100 give 10 + (200 - 20 - 100) / 2 = 50.
        int childTop = 0;
        int height = forceLayout ? getMeasuredHeight() : getHeight();
        int childHeight = forceLayout ? child.getMeasuredHeight() : child.getHeight();

        switch (gravity) {
            case Gravity.TOP:
                childTop = mListPadding.top;
                break;
            case Gravity.CENTER_VERTICAL:
                childTop = mListPadding.top + ((height - mListPadding.bottom - mListPadding.top - childHeight) / 2);
                break;
            case Gravity.BOTTOM:
                childTop = height - mListPadding.bottom - childHeight;
                break;
        }
        
        return childTop;
    }

    /**
     * The item long-click listener gets the first chance. If it does not consume the press, the
     * context menu opens with contextMenuInfo, which getContextMenuInfo returns. Haptic feedback
     * follows only a handled press.
     */
    private boolean performLongPress(View child, int longPressPosition, long longPressId) {
        boolean handled = false;

        if (getOnItemLongClickListener() != null) {
            handled = getOnItemLongClickListener().onItemLongClick(this, child, longPressPosition, longPressId);
        }

        if (!handled) {
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(child, longPressPosition, longPressId);
            handled = super.showContextMenuForChild(HorzListView.this);
        }
        if (handled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return handled;
    }

    /**
     * Keys go straight to this view's own handlers and are not passed to children.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Route the key to this view's own key handlers
        return event.dispatch(this, null, null);
    }

    /**
     * Left or right at an end of the list returns false, so the key is not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (moveSelectionLeft()) {
                    playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (moveSelectionRight()) {
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event goes through the gesture detector first. Its result is returned, and onDown
        // returning true keeps the rest of the gesture arriving.
        boolean handled = mGestureDetector.onTouchEvent(event);

        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;

            case MotionEvent.ACTION_CANCEL:
                onCancel();
                break;

            default:
                break;
        }

        return handled;
    }

    //GestureDetector.OnGestureListener implementation
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean handled = false;
        int position = motionPosition;
        if (position >= 0) {

            // The tapped item is scrolled into view first. The click follows only if
            // unselected-item clicks are allowed or the tap hit the selected item as it stands
            // after scrollToSelect returns.
            scrollToSelect(position - mFirstPosition);

            if (callbackOnUnselectedItemClick ||  position == mSelectedPosition) {              

                performItemClick(motionView, position, mAdapter.getItemId(position));
            }
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,  float velocityX, float velocityY) {
        // Cancels the end action posted by the first scroll, so it cannot clear isFlinging while
        // the fling runs.
        if (!callbackDuringFling) {
            // We want to suppress selection changes

            // Remove any future code to set isFlinging to false
            removeCallbacks(mFlingEndAction);
            if (!isFlinging) isFlinging = true;
        }

        // Fling the list
        mFlinger.fling((int) -velocityX);

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        /*
         * Now's a good time to tell our parent to stop intercepting our events!
         * The user has moved more than the slop amount, since GestureDetector
         * ensures this before calling this method.
         */
        getParent().requestDisallowInterceptTouchEvent(true);

        // As the user scrolls, we want to callback selection changes so
        // related- info on the screen is up-to-date with the list's
        // selection

        if (!callbackDuringFling) {
            // The first scroll of a gesture may become a fling, so callbacks are held back. If no
            // fling follows within 250 ms, mFlingEndAction clears isFlinging and reports the
            // selection.
            if (isFirstScroll) {
                /*
                 * We're not notifying the client of selection changes during
                 * the fling, and this scroll could possibly be a fling. Don't
                 * do selection changes until we're sure it is not a fling.
                 */
                if (!isFlinging)  isFlinging = true;
                postDelayed(mFlingEndAction, 250);
            }
        } else {
            if (isFlinging) isFlinging = false;

        }

        // Scroll the list
        scrollListBy(-(int) distanceX);

        // Only the first onScroll after onDown starts that timer.
        isFirstScroll = false;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Kill any existing fling/scroll
        mFlinger.stop();

        int startX = (int)e.getX();
        int startY = (int)e.getY();
        // -1 when the touch misses every child; tap and long-press act only on a position of 0 or
        // more.
        motionPosition = pointToPosition(startX, startY);

        if (motionPosition >= 0) {
            // Remember where the motion event started
            motionView = getChildAt(motionPosition - mFirstPosition);
            motionView.setPressed(true);
        }

        // Re-arms the first-scroll check in onScroll for this gesture.
        isFirstScroll = true;
        return true;

    }

    protected void onTouchUp() {
        if (motionView != null) motionView.setPressed(false);
        clearScrollingCache();
    }

    protected void onCancel() {
        onTouchUp();
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int position = motionPosition;
        if (position >= 0) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            long id = getItemIdAtPosition(position);
            // perform long press on specified item
            performLongPress(motionView, position, id);
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Maps a point to a position in the list.
     * 
     * @param x X in local coordinate
     * @param y Y in local coordinate
     * @return The position of the item which contains the specified point, or
     *         -1 if the point does not intersect an item.
     */
    public int pointToPosition(int x, int y) {
        Rect frame = mHitRect;
        if (frame == null) {
            mHitRect = new Rect();
            frame = mHitRect;
        }

        final int count = getChildCount();
        // Children are tested from the last index down, so the higher index wins where they
        // overlap; children that are not VISIBLE are skipped.
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return mFirstPosition + i;
                }
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {

        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {

        final int longPressPosition = getPositionForView(originalView);
        // A view that is not a child of this list yields a negative position and no menu.
        if (longPressPosition < 0) {
            return false;
        }

        final long longPressId = mAdapter.getItemId(longPressPosition);
        return performLongPress(originalView, longPressPosition, longPressId);
    }

    @Override
    public boolean showContextMenu() {

        // Only while the list is pressed and has a selection.
        if (isPressed() && mSelectedPosition >= 0) {

            final View v = getChildAt(mSelectedPosition - mFirstPosition);
            return performLongPress(v, mSelectedPosition, mSelectedRowId);
        }

        return false;
    }

    /**
     * Scans to the previous item, usually used as the result of the user clicking
     * on a "left" button.
     */
    protected boolean moveSelectionLeft() {
        boolean moved = false;

        if ( mItemCount > 0 ) {

            if (mSelectedPosition > 0) {
                // scrollToSelect takes a child index, not an adapter position, hence the
                // subtraction.
                scrollToSelect((mSelectedPosition - mFirstPosition) - 1);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Scans to the next item, usually used as the result of the user clicking
     * on a "right" button.
     */
    protected boolean moveSelectionRight() {
        boolean moved = false;

        if ( mItemCount > 0) {
            if (mSelectedPosition < mItemCount -1) {
                scrollToSelect((mSelectedPosition - mFirstPosition) + 1);
                moved = true;
            }
        }

        return moved;
    }

    /**
     * which is relative to mFirstPosition. A target without a child is selected through
     * setSelectionInt with animation, and a child sticking out of the padded area is
     * smooth-scrolled by just enough to bring it inside. Returns false only when the child is
     * already fully inside. Callers keep the target within 0..mItemCount-1.
     */
    public boolean scrollToSelect(int which) {

        boolean recalculate = true;

        int targetPosition = mFirstPosition + which;

        if (targetPosition < mFirstPosition || targetPosition >= mFirstPosition + getChildCount()) {
            setSelectionInt(targetPosition, true);
        } else {
            // scroll only if the element isn't already visible
            View child = getChildAt(which);

            final int rightBound = getWidth() - mListPadding.right;
            final int leftBound = mListPadding.left;

            if (child.getLeft() < leftBound || child.getRight() > rightBound) {
                mFlinger.smoothScrollBy(getOffsetToBounds(child));
            } else {
                recalculate = false;
            }
        }

       return recalculate;
    }

    public void setGravity(int gravity) {

        // Layout is requested only on an actual change.
        if (this.gravity != gravity) {
            this.gravity = gravity;
            requestLayout();
        }

    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {

        // Draws the selected child last so it sits on top where children overlap. For example, 4
        // children with the selected one at index 1 draw in the order 0, 2, 3, 1.
        int selectedIndex = mSelectedPosition - mFirstPosition;

        // Just to be safe
        if (selectedIndex < 0) return i;

        if (i == childCount - 1) {
            // Draw the selected child last
            return selectedIndex;
        } else if (i >= selectedIndex) {
            // Move the children following the selected child earlier by
            // one
            return i + 1;
        } else {
            // Keep the children before the selected child the same
            return i;
        }
    }

    private class FlingRunnable implements Runnable {
        private final Scroller mScroller;

        private int mLastX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }
        
        private void removeSelfCallbacks() {
            removeCallbacks(this);
        }

        public void fling(int velocityX) {
            if (velocityX != 0) {
                removeSelfCallbacks();

                // A negative velocity makes x decrease, so it starts at Integer.MAX_VALUE to leave
                // room; a positive one starts at 0. The fling then ends through the edge clamp or
                // reachedEdge.
                final int initialX = velocityX < 0 ? Integer.MAX_VALUE : 0;
                mLastX = initialX;
                mScroller.fling(initialX, 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
                post(this);
            }
        }

        public void smoothScrollBy(int dx) {
            if (dx != 0) {
                removeSelfCallbacks();

                mLastX = 0;
                // x runs from 0 to -dx, so the deltas seen in run() add up to dx. For example, dx
                // 40 moves the children 40 px right over mAnimationDuration.
                mScroller.startScroll(0, 0, -dx, 0, mAnimationDuration);
                post(this);
            }
        }

        /**
         * Drops the pending frame as well as finishing the scroller, so a touch stops motion at
         * once.
         */
        public void stop() {
            removeCallbacks(this);
            forceFinish();
        }

        private void forceFinish() {
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {

            // An empty adapter ends the scroller and posts no further frame.
            if (mItemCount == 0) {
                forceFinish();
                return;
            }
            // Cleared before each step. A fill that must rebuild from an empty list sets it, and
            // the animation stops after this step.
            reachedEdge = false;
            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            int delta = mLastX - x;

            // The scroller's x moves opposite to the content, so mLastX - x is this frame's
            // content displacement. Each step is capped at the padded width minus one; for
            // example, width 480 with 10 px padding per side allows at most 459.
            if (delta > 0) {
                motionPosition = fillFromRight ? mFirstPosition + getChildCount() - 1 : mFirstPosition;

                // Don't fling more than 1 screen
                delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1, delta);
            } else {

                final int offsetToLast = getChildCount() - 1;

                motionPosition = fillFromRight ? mFirstPosition : mFirstPosition + getChildCount() - 1;

                // Don't fling more than 1 screen
                delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1), delta);
            }

            scrollListBy(delta);

            // Reposts until the scroller finishes or an edge is reached; mLastX keeps the x
            // already applied.
            if (more && !reachedEdge) {
                mLastX = x;
                post(this);
            } else {
                forceFinish();
                finishMovement();
            }
        }
    }
}

package com.lorrero.otc.gui.utils.horzlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * AdapterView base whose selection, item count and first position are fields its subclasses can
 * reach: android.widget.AdapterView keeps its own copies package-private. The AdapterView methods
 * that read those copies are overridden to read these fields instead.
 *
 * The selection follows the adapter: a data change keeps the selected position inside the new
 * item range and requests a layout, and subclasses place their children in layoutChildren.
 */
public abstract class FriendAdapterView<T extends Adapter> extends AdapterView<T> {

    /** Position of the first child view. */
    int mFirstPosition = 0;

    /** The selected position and its row id. */
    int mSelectedPosition = INVALID_POSITION;
    long mSelectedRowId = INVALID_ROW_ID;

    /** The position to select on the next layout, and its row id. */
    private int mNextSelectedPosition = INVALID_POSITION;
    private long mNextSelectedRowId = INVALID_ROW_ID;

    /** The selection last reported by checkSelectionChanged. */
    private int mOldSelectedPosition = INVALID_POSITION;
    private long mOldSelectedRowId = INVALID_ROW_ID;

    /**
     * The position the next layout selects, keeping the selected child where it is. Every
     * setNextSelectedPositionInt sets it.
     */
    int mSyncPosition = INVALID_POSITION;

    /** Set when the adapter data changed and the selection has to be synced again. */
    boolean mNeedSync = false;

    /** Number of items in the adapter, as of the last data change. */
    int mItemCount;

    /** Set by a data change; cleared by the layout that follows it. */
    boolean mDataChanged;

    /** While set, requestLayout() does nothing. */
    boolean mBlockLayoutRequests = false;

    /** The child showing the selected position, or null. */
    View mSelectedChild;

    /** Minimum paddings; the view's own padding is used where it is larger. */
    int mSpecifiedLeftPadding;
    int mSpecifiedTopPadding;
    int mSpecifiedRightPadding;
    int mSpecifiedBottomPadding;

    /** Duration of a smooth scroll, in milliseconds. */
    int mAnimationDuration = 400;

    T mAdapter;

    /** Views kept by position between a layout and the fill that may reuse them. */
    final RecycleBin mRecycler = new RecycleBin();

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            mNeedSync = true;
            mItemCount = mAdapter.getCount();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            mItemCount = 0;
            requestLayout();
        }
    };

    public FriendAdapterView(Context context) {
        this(context, null);
    }

    public FriendAdapterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FriendAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Subclasses may choose the drawing order of their children (getChildDrawingOrder).
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public T getAdapter() {
        return mAdapter;
    }

    /**
     * Drops the current children and selects the first item, if any.
     */
    @Override
    public void setAdapter(T adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;

        removeAllViewsInLayout();
        mRecycler.clear();
        mFirstPosition = 0;
        mSelectedChild = null;
        mDataChanged = false;
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;

        mItemCount = 0;
        if (adapter != null) {
            mItemCount = adapter.getCount();
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        int position = mItemCount > 0 ? 0 : INVALID_POSITION;
        setSelectedPositionInt(position);
        setNextSelectedPositionInt(position);
        if (mItemCount == 0) {
            checkSelectionChanged();
        }
        requestLayout();
    }

    /**
     * Lays the children out from the selected position.
     */
    protected abstract void layoutChildren(int position, boolean invalidate, boolean forceLayout);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChildren(mSelectedPosition, false, changed);
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return mNextSelectedPosition;
    }

    @Override
    public int getCount() {
        return mItemCount;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    /**
     * The position of the child holding the given view, or INVALID_POSITION when the view is not
     * inside this list.
     */
    @Override
    public int getPositionForView(View view) {
        View child = view;
        while (child != null && child.getParent() != this) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        if (child != null) {
            int index = indexOfChild(child);
            if (index >= 0) {
                return mFirstPosition + index;
            }
        }
        return INVALID_POSITION;
    }

    void setSelectedPositionInt(int position) {
        mSelectedPosition = position;
        mSelectedRowId = getItemIdAtPosition(position);
    }

    void setNextSelectedPositionInt(int position) {
        mNextSelectedPosition = position;
        mNextSelectedRowId = getItemIdAtPosition(position);
        mSyncPosition = position;
    }

    /**
     * Selects the position on the next layout. Moving there is immediate: the animated move
     * belongs to the subclass.
     */
    void setSelectionInt(int position, boolean animate) {
        if (position != mSelectedPosition) {
            setNextSelectedPositionInt(position);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Keeps the selection inside the new item range after a data change.
     */
    void handleDataChanged() {
        int position = INVALID_POSITION;
        if (mItemCount > 0) {
            position = Math.min(Math.max(mNextSelectedPosition, 0), mItemCount - 1);
        }
        setSelectedPositionInt(position);
        setNextSelectedPositionInt(position);
    }

    /**
     * The adapter has no item: no child, no selection.
     */
    void handleEmpty() {
        removeAllViewsInLayout();
        mRecycler.clear();
        mFirstPosition = 0;
        mSelectedChild = null;
        mDataChanged = false;
        setSelectedPositionInt(INVALID_POSITION);
        setNextSelectedPositionInt(INVALID_POSITION);
        checkSelectionChanged();
        invalidate();
    }

    /**
     * Before a new layout pass: the current children go to the recycler under their positions, so
     * the fill can reuse them, and the selected child is forgotten.
     */
    void resetList() {
        for (int i = 0; i < getChildCount(); i++) {
            mRecycler.put(mFirstPosition + i, getChildAt(i));
        }
        mSelectedChild = null;
    }

    /**
     * Records the child showing the selected position and marks it as the selected one.
     */
    void updateSelectedItemMetadata() {
        mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
        updateSelectorState();
    }

    /**
     * Only the selected child shows the selected state.
     */
    void updateSelectorState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(child == mSelectedChild);
        }
    }

    /**
     * Ends the touch: the pressed state given to a child on touch down is cleared.
     */
    void clearScrollingCache() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPressed(false);
        }
    }

    /**
     * Reports the selection when it differs from the one last reported.
     */
    void checkSelectionChanged() {
        if (mSelectedPosition != mOldSelectedPosition || mSelectedRowId != mOldSelectedRowId) {
            onSelectionChanged();
            mOldSelectedPosition = mSelectedPosition;
            mOldSelectedRowId = mSelectedRowId;
        }
    }

    /**
     * Tells the OnItemSelectedListener, if any, about the current selection.
     */
    protected void onSelectionChanged() {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            if (mSelectedPosition >= 0) {
                listener.onItemSelected(this, mSelectedChild, mSelectedPosition, mSelectedRowId);
            } else {
                listener.onNothingSelected(this);
            }
        }
    }

    /**
     * Views by adapter position. A view taken out with get() is no longer held; clear() removes
     * the views nobody took back.
     */
    class RecycleBin {
        private final SparseArray<View> scrapHeap = new SparseArray<View>();

        void put(int position, View v) {
            scrapHeap.put(position, v);
        }

        View get(int position) {
            View result = scrapHeap.get(position);
            if (result != null) {
                scrapHeap.delete(position);
            }
            return result;
        }

        void clear() {
            for (int i = 0; i < scrapHeap.size(); i++) {
                View view = scrapHeap.valueAt(i);
                if (view != null && view.getParent() == null) {
                    removeDetachedView(view, true);
                }
            }
            scrapHeap.clear();
        }
    }
}

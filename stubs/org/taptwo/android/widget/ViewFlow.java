/*
 * Stand-in for android-viewflow's ViewFlow, which no registry serves: a horizontal pager showing
 * one adapter view at a time. A horizontal drag moves to the next or previous view; setSelection
 * jumps. The ViewSwitchListener and the FlowIndicator learn the shown view and its position.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class ViewFlow extends AdapterView<Adapter> {

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter mAdapter;
    private int mCurrent;
    private ViewSwitchListener mListener;
    private FlowIndicator mIndicator;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
            if (mIndicator != null) {
                mIndicator.onSwitched(getSelectedView(), mCurrent);
            }
        }
    };

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        mListener = listener;
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        mIndicator = indicator;
        indicator.setViewFlow(this);
    }

    @Override
    public View getSelectedView() {
        return mCurrent < getChildCount() ? getChildAt(mCurrent) : null;
    }

    @Override
    public int getSelectedItemPosition() {
        return mCurrent;
    }

    /** Shows the view at the position (clamped to the adapter) and reports it. */
    @Override
    public void setSelection(int position) {
        switchTo(position, true);
    }

    private void switchTo(int position, boolean always) {
        int count = getChildCount();
        if (count == 0) {
            mCurrent = 0;
            return;
        }
        position = Math.max(0, Math.min(position, count - 1));
        boolean changed = position != mCurrent;
        mCurrent = position;
        // The view jumps straight to the position with scrollTo. android-viewflow's ViewFlow
        // animates this snap with a Scroller.
        scrollTo(position * getWidth(), 0);
        if (changed || always) {
            if (mListener != null) {
                mListener.onSwitched(getSelectedView(), position);
            }
            if (mIndicator != null) {
                mIndicator.onSwitched(getSelectedView(), position);
            }
        }
    }

    private void populate() {
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // A child view is built for every adapter item at once and kept live. android-viewflow
            // loads only the current view and a side buffer of its neighbours.
            View child = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, -1, params != null ? params
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
        }
        mCurrent = Math.max(0, Math.min(mCurrent, count - 1));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        height = resolveSize(height, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        scrollTo(mCurrent * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev.getX());
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                if (mDragging) {
                    int max = Math.max(0, (getChildCount() - 1) * getWidth());
                    int x = (int) (getScrollX() + mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, max)), 0);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    float moved = ev.getX() - mDownX;
                    int target = mCurrent;
                    // A release switches view only when the drag went past a quarter of the width.
                    // android-viewflow also switches on a fast fling measured with a
                    // VelocityTracker, which this stub does not track.
                    if (moved < -getWidth() / 4f) {
                        target++;
                    } else if (moved > getWidth() / 4f) {
                        target--;
                    }
                    switchTo(target, false);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        getParent().requestDisallowInterceptTouchEvent(true);
    }
}

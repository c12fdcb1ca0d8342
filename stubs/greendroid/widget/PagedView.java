/*
 * Stand-in for GreenDroid's PagedView, which no registry serves: a horizontal pager showing one
 * adapter page at a time. A horizontal drag moves to the next or previous page; scrollToPage jumps.
 * Every change of page is reported to the OnPagedViewChangeListener.
 */
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class PagedView extends ViewGroup {

    public interface OnPagedViewChangeListener {
        void onPageChanged(PagedView pagedView, int previousPage, int newPage);

        void onStartTracking(PagedView pagedView);

        void onStopTracking(PagedView pagedView);
    }

    private PagedAdapter mAdapter;
    private OnPagedViewChangeListener mListener;
    private int mCurrentPage;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagedAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        mListener = listener;
    }


    private void populate() {
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViews();
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View page = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
            if (page == null) {
                page = new View(getContext());
            }
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            addView(page);
        }
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(0, count - 1);
        }
        requestLayout();
    }

    /** Shows the given page, reporting the change if it is another page. */
    public void scrollToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        int previous = mCurrentPage;
        mCurrentPage = page;
        scrollTo(page * getWidth(), 0);
        if (previous != page && mListener != null) {
            mListener.onPageChanged(this, previous, page);
        }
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
        scrollTo(mCurrentPage * width, 0);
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
                    int target = mCurrentPage;
                    if (moved < -getWidth() / 4f) {
                        target++;
                    } else if (moved > getWidth() / 4f) {
                        target--;
                    }
                    if (mListener != null) {
                        mListener.onStopTracking(this);
                    }
                    scrollToPage(target);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mListener != null) {
            mListener.onStartTracking(this);
        }
    }
}

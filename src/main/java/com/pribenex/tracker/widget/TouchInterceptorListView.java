package com.pribenex.tracker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. A drag starts when a row is touched on
 * its grabber, the square at its right end; the row is dimmed while it is dragged, the list scrolls
 * when the finger nears its top or bottom, and on release the DropListener gets the row's old and
 * new positions. With a limit set, a drop that moves a row beyond the limit to another place
 * beyond it is ignored, since only the rows before the limit are in use.
 */
public class TouchInterceptorListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int limit = -1;
	private int dragPosition = INVALID_POSITION;
	private View dragView;

	public TouchInterceptorListView(Context context) {
		super(context);
	}

	public TouchInterceptorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int position = pointToPosition(x, (int) ev.getY());
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (x >= row.getRight() - row.getHeight()) {
					dragPosition = position;
					dragView = row;
					dragView.setAlpha(0.5f);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setAlpha(1f);
			View row = getChildAt(dragPosition - getFirstVisiblePosition());
			if (row != null) {
				dragView = row;
				row.setAlpha(0.5f);
			}
			int edge = getHeight() / 4;
			if (y < edge) {
				smoothScrollBy(-getHeight() / 8, 50);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(getHeight() / 8, 50);
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = dragPosition;
			int to = pointToPosition(getWidth() / 2, y);
			if (to == INVALID_POSITION) {
				to = y < 0 ? getFirstVisiblePosition() : Math.min(getLastVisiblePosition(), getCount() - 1);
			}
			stopDrag();
			if (to != from && to >= 0 && (limit <= 0 || from < limit || to < limit)) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private void stopDrag() {
		dragView.setAlpha(1f);
		dragView = null;
		dragPosition = INVALID_POSITION;
	}
}

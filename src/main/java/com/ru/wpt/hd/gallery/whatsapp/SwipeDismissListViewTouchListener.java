/*
 * Watches each touch gesture on the list: ACTION_DOWN records the start point and the row under
 * it, and ACTION_UP compares the end point with that start to decide on a dismiss. Scrolling sets
 * mPaused only if the listener from makeScrollListener is set on the same list. mDownPosition is
 * the only state shared from one gesture to the next.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Follows horizontal swipes over a ListView's rows. A row swiped sideways across more than half the
 * list's width is dismissed, where DismissCallbacks.canDismiss allows it. Touches are never
 * consumed, so taps and scrolling still reach the list; while it scrolls, swipes are ignored.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	private ListView mListView;
	private DismissCallbacks mCallbacks;
	private boolean mPaused;
	/**
	 * Stays INVALID_POSITION between gestures and after a cancel, so an UP with no DOWN before it
	 * never dismisses a row.
	 */
	private int mDownPosition = ListView.INVALID_POSITION;
	private float mDownX;
	private float mDownY;

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		mListView = listView;
		mCallbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True only while a finger drags the list; a fling or idle state clears it again.
				mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
			break;
		case MotionEvent.ACTION_UP:
			float deltaX = Math.abs(event.getX() - mDownX);
			// For example, on a list 480 wide, down at x=5 and up at x=475 gives deltaX 470, which
			// is more than 240 and more than any small vertical drift, so the row is offered for
			// dismissal.
			if (!mPaused && mDownPosition != ListView.INVALID_POSITION && deltaX > mListView.getWidth() / 2
					&& deltaX > Math.abs(event.getY() - mDownY) && mCallbacks.canDismiss(mDownPosition)) {
				mCallbacks.onDismiss(mListView, new int[] { mDownPosition });
			}
			mDownPosition = ListView.INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownPosition = ListView.INVALID_POSITION;
			break;
		}
		return false;
	}
}

/*
 * A ListView that turns a vertical fling into a smooth scroll of one item past the visible range.
 * Touch events go to the list first and then to a gesture detector.
 */
package com.Melrario.fragment;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.widget.ListView;

class GalleryListView extends ListView {
	
	private SimpleOnGestureListener mGestureListener = new SimpleOnGestureListener() {
		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings shorter than 20 px vertically are not consumed.
			int stepY = 20;
			boolean consumed = false;
			if (e1!=null && e2!=null) {
				int deltaY = (int) (e2.getY()-e1.getY());
				if (Math.abs(deltaY)>=stepY) {
					// A downward drag (deltaY > 0) targets the item before the first visible one,
					// clamped to 0. For example, first visible 3 scrolls to 2. An upward drag
					// targets the item after the last visible one, clamped to getCount() - 1.
					if (deltaY>0) {
						int position = getFirstVisiblePosition()-1;
						if (position>-1) {
							smoothScrollToPosition(position);
						} else {
							smoothScrollToPosition(0);
						}
					} else {
						int position = getLastVisiblePosition()+1;
						if (position<getCount()) {
							smoothScrollToPosition(position);
						} else {
							smoothScrollToPosition(getCount()-1);
						}
					}
					consumed = true;
				}
			}
			return consumed;
		}
	};
	
	private GestureDetector mGestureDetector = new GestureDetector(mGestureListener);
	
    public GalleryListView(Context context) {
		super(context);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean processed = super.dispatchTouchEvent(ev);
		return processed;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		// super runs before the ||, so the list and the detector both always see the event. The
		// result is true if either one consumed it.
		return mGestureDetector.onTouchEvent(ev) || handled;
	}
}

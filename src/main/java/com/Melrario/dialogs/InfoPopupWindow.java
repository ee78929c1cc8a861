/*
 * Wraps a PopupWindow that is shown centred in the anchor view's window and closes on a touch
 * outside it. The content is set through setContentView and the background through
 * setBackgroundDrawable. Both are applied to the window only when showLikeQuickAction runs, and an
 * empty BitmapDrawable is used when no background was given.
 */
package com.Melrario.dialogs;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class InfoPopupWindow {

	private final View mAnchor;
	private final PopupWindow mWindow;
	private View mContentView;
	private Drawable mBackground;
	private boolean mIsVisible;

	public InfoPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setTouchInterceptor(new TouchInterceptor());
		mWindow.setTouchable(true);
		// Outside touches are what let TouchInterceptor receive ACTION_OUTSIDE.
		mWindow.setOutsideTouchable(true);
		mWindow.setFocusable(true);
	}

	public void setBackgroundDrawable(Drawable background) {
		mBackground = background;
	}

	public void setContentView(View root) {
		mContentView = root;
		mWindow.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		setContentView(View.inflate(mAnchor.getContext(), layoutResID, null));
	}

	/**
	 * If you need access to the content view (to get access to the content's widgets or something like that) this is the method for you
	 */
	public View getContentView() {
		return mContentView;
	}

	public View findViewById(int resId) {
		// A content view has to be set first, otherwise mContentView is null and this call throws.
		return mContentView.findViewById(resId);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void showLikeQuickAction() {
		showLikeQuickAction(0, 0);
	}

	public void showLikeQuickAction(int xOffset, int yOffset) {
		mIsVisible = true;
		if (mBackground == null)
			mWindow.setBackgroundDrawable(new BitmapDrawable());
		else
			mWindow.setBackgroundDrawable(mBackground);
		mWindow.setContentView(mContentView);
		mWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mWindow.showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		mIsVisible = false;
		mWindow.dismiss();
	}

	public boolean isVisible() {
		// Both the flag and isShowing must be true. A window closed without going through dismiss
		// keeps mIsVisible true but still reports false here.
		return mIsVisible && mWindow.isShowing();
	}

	private final class TouchInterceptor implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// An outside touch is consumed and closes the popup through dismiss, which also clears
			// mIsVisible. All other events return false so the normal handling goes on.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				dismiss();
				return true;
			}

			return false;
		}
	}
}

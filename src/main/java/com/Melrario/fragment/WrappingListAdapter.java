/*
 * Groups the items of a wrapped adapter into list entries of wrappingCount items each, so the list
 * shows fewer, taller entries. getCount and translatePosition convert between an entry index and
 * the run of real positions it covers. getView builds each entry as a vertical LinearLayout as
 * tall as the display and fills it with views from the wrapped adapter, sharing its height equally
 * among them. Clicking a child passes that child's real item to the registered
 * OnItemClickListener. Changing the wrapped adapter or the count calls notifyDataSetChanged so the
 * list recomputes its entries.
 */
package com.Melrario.fragment;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WrappingListAdapter extends BaseAdapter {
	/**
	 * These paddings are in density-independent pixels; the constructor converts each of them to
	 * pixels once.
	 */
	final public static int HORIZONTAL_PADDING_DIP = 6;
	final public static int OUTER_VERTICAL_PADDING_DIP = 8;
	final public static int VERTICAL_PADDING_DIP = 2;
	
	private BaseAdapter adapterToWrap;
	private Context context;
	/**
	 * Number of wrapped items per entry. It must be positive, because encodePosition divides by
	 * it.
	 */
	private int wrappingCount = 1;
	private int horizontalPadding;
	private int verticalPadding;
	private int outerVerticalPadding;

	public WrappingListAdapter(Context context, BaseAdapter adapterToWrap) {
		setAdapterToWrap(adapterToWrap);
		this.context = context;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts dips to pixels and rounds to the nearest pixel: at density 1.5 the horizontal
		// padding is (int)(6 * 1.5 + 0.5) = (int) 9.5 = 9.
		verticalPadding = (int) (VERTICAL_PADDING_DIP * metrics.density + 0.5f);
		horizontalPadding = (int) (HORIZONTAL_PADDING_DIP * metrics.density + 0.5f);
		outerVerticalPadding = (int) (OUTER_VERTICAL_PADDING_DIP * metrics.density + 0.5f);
		screenHeight = metrics.heightPixels;
	}

	private int encodePosition(int pos) {
		// Rounds up, so a partial last group still gets its own entry: 7 items with wrappingCount
		// 3 give ceil(7 / 3.0) = 3 entries.
		return (int) FloatMath.ceil((float) pos / wrappingCount);
	}

	private int decodePosition(int pos) {
		// Returns the first real position of an entry, e.g. entry 2 with wrappingCount 3 starts at
		// 6.
		return pos * wrappingCount;
	}

	@Override
	public int getCount() {
		return encodePosition(adapterToWrap.getCount());
	}

	/**
	 * @param encPos encoded position in list
	 * @return list of real positions
	 */
	private List<Integer> translatePosition(int encPos) {
		int decPos = decodePosition(encPos);
		int len = decPos + wrappingCount;
		// Caps the range at the wrapped count for the last, partial entry: with 7 items and
		// wrappingCount 3, entry 2 gives 6..9, capped to 6..7, which yields [6].
		if (len > adapterToWrap.getCount()) {
			len = adapterToWrap.getCount();
		}
		List<Integer> result = new ArrayList<Integer>(wrappingCount);
		for (; decPos < len; decPos++) {
			result.add(decPos);
		}
		return result;
	}

	@Override
	public List<Object> getItem(int encPos) {
		List<Object> result = new ArrayList<Object>(wrappingCount);
		for (int pos : translatePosition(encPos)) {
			result.add(adapterToWrap.getItem(pos));
		}
		return result;
	}

	@Override
	public long getItemId(int pos) {
		// The entry index itself serves as the id.
		return pos;
	}
	
	/**
	 * Full display height in pixels, used as the height of every entry.
	 */
	private int screenHeight;

	
	@Override
	public View getView(int pos, View reusableView, ViewGroup arg2) {
		LinearLayout layout = new LinearLayout(getContext());
		
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, screenHeight);
		
		layout.setLayoutParams(p);
		
		// With a weight sum of 1 and each child weighted 1 / wrappingCount, a partial last entry
		// leaves its unused share empty. For example, 2 children at 1/3 each fill about two thirds
		// of the entry.
		layout.setWeightSum(1);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(0, outerVerticalPadding, 0, outerVerticalPadding);
		LinearLayout convertLayout = (LinearLayout) reusableView;
		for (Integer translatedPos: translatePosition(pos)) {
			View viewToReuse = null;
			// Only the first child of the recycled entry is offered for reuse. removeAllViews
			// empties convertLayout, so later children in the loop are created with no view to
			// reuse.
			if (convertLayout != null && convertLayout.getChildCount() > 0) {
				viewToReuse = convertLayout.getChildAt(0);
				convertLayout.removeAllViews();
			}
			View v = adapterToWrap.getView(translatedPos, viewToReuse, arg2);
			float weight = 1.0f / wrappingCount;
			v.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					0, 
					weight
					));
			v.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			
			// The click delivers the single real item from the wrapped adapter, not the list that
			// getItem returns for the whole entry.
			final int translatedPosForListener = translatedPos;  
			v.setOnClickListener(new View.OnClickListener() {	
				
				@Override
				public void onClick(View arg0) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClicked(adapterToWrap.getItem(translatedPosForListener));
					}
				}
			});
			layout.addView(v);
		}
		// The new children are moved into the recycled layout, so the list gets back the view it
		// passed in. That view keeps the layout params and padding it was given when it was first
		// built.
		if (convertLayout != null) {
			while(layout.getChildCount() > 0) {
				View child = layout.getChildAt(0);
				layout.removeViewAt(0);
				convertLayout.addView(child);
			}
			layout = convertLayout;
		}
		return layout;
	}

	public BaseAdapter getAdapterToWrap() {
		return adapterToWrap;
	}

	public void setAdapterToWrap(BaseAdapter adapterToWrap) {
		if (this.adapterToWrap != adapterToWrap) {
			this.adapterToWrap = adapterToWrap;
			// Only a different adapter triggers a refresh, so setting the same instance again does
			// nothing.
			this.notifyDataSetChanged();
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getWrappingCount() {
		return wrappingCount;
	}

	public void setWrappingCount(int count) {
		this.wrappingCount = count;
		// The refresh makes the list call getCount again, which depends on the new count.
		notifyDataSetChanged();
	}
	
	public void setOnItemClickListener(OnItemClickListener listener)  {
		this.mOnItemClickListener = listener;
	}
	
	public OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}
	
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		public void onItemClicked(Object wrappedItem);
	}
}

/*
 * Feeds a ListView with rows for points of interest, each showing an icon read from the point's
 * resource file (or a default), its name and its distance. Rows built from the favorites layout
 * can be removed with their remove button or by a horizontal fling, which plays a slide animation
 * and removes the item when the animation ends. removeAll cuts the list down to the visible rows
 * and reports every item to the remove listener. getView then schedules an emulated remove click
 * on each of those rows at staggered delays, and the end-of-animation listener counts them down,
 * clearing the list once all have finished.
 */
package com.Melrario.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.view.PoiListItemView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlainPoiListAdapter extends BaseAdapter {

	public static interface OnInfoButtonClickListener {
		void onInfoButtonClicked(PointInterest item);
	}

	/**
	 * Turns any fling into a left or right callback by the sign of the horizontal velocity; other
	 * gestures are ignored.
	 */
	private static abstract class FlingListener implements android.view.GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false here lets the row's own click handling receive the press.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

			// A horizontal velocity of exactly zero counts as a right fling.
			if (velocityX < 0) {
				onFlingLeft();
			} else {
				onFlingRight();
			}
			return true;
        }

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public abstract void onFlingLeft();

		public abstract void onFlingRight();

	}

	/**
	 * Constructing one is enough: the constructor installs a touch listener on the view that
	 * forwards each event to this detector, and that listener keeps the detector reachable.
	 */
	private class FlingDetector extends GestureDetector {

		private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}

		};

		public FlingDetector(View view, Context context, FlingListener flingListener) {
			super(context, flingListener);
			view.setOnTouchListener(onTouchListener);
		}

	}

	public static interface OnItemClickListener {
		void onItemClicked(PointInterest item);
	}

	public static interface OnRemoveButtonClickListener {
		void onRemoveButtonClicked(PointInterest item);
	}

	/**
	 * Bound to one item; its start and end callbacks keep animationCounter and the remove-all
	 * countdown up to date.
	 */
	private class FlingEndAnimationListener implements Animation.AnimationListener {

		private PointInterest item;

		public FlingEndAnimationListener(PointInterest item) {
	        this.item = item;
        }

		@Override
		public void onAnimationEnd(Animation animation) {
			animationCounter--;
			// During a remove-all, each finished animation counts down countRemoved, and the list
			// is cleared and the flag reset only when the last row is done; for example, with
			// three visible rows this happens on the third end.
			if (removeAllRequested) {
				countRemoved--;
				if (countRemoved <= 0) {
    				items.clear();
    				notifyDataSetChanged();
    				removeAllRequested = false;
				}
			} else {
    			// Skips removal if the list was already emptied, so the item is not reported
    			// twice.
    			if (!items.isEmpty()) {
    				items.remove(item);
    				notifyDataSetChanged();
    				if (onRemoveButtonClickedListener != null) {
    					onRemoveButtonClickedListener.onRemoveButtonClicked(item);
    				}
    			}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			animationCounter++;

		}

	}

	/**
	 * Milliseconds between the staggered removal starts of newly built rows.
	 */
	private static final int animationDelay = 100;

	private int animationDelayProgress = 0;
	private boolean animationToggle;
	/**
	 * Number of fling animations currently running; removeAll does nothing while it is above zero.
	 */
	private int animationCounter;
	private boolean removeAllRequested;
	private int countRemoved;

	private Context context;
	private int layout;
	private List<PointInterest> items;

	private OnRemoveButtonClickListener onRemoveButtonClickedListener;
	private OnInfoButtonClickListener onInfoButtonClickedListener;
	private OnItemClickListener onItemClickListener;
	private Drawable defaultIcon;

	private Animation getFlingAnimation(PointInterest item, boolean left) {
		Animation animation = AnimationUtils.loadAnimation(context,
		        left ? R.anim.fling_left : R.anim.fling_right);
		// Keeps the row at its slid-out position until the list refreshes; getView clears the
		// animation when a view is reused.
		animation.setFillAfter(true);
		animation.setAnimationListener(new FlingEndAnimationListener(item));
		return animation;
	}

	public PlainPoiListAdapter(Context context, List<PointInterest> items, int layout) {
		super();
		this.context = context;
		this.items = items;
		this.layout = layout;
		defaultIcon = context.getResources().getDrawable(R.drawable.excursion);
		// Only the favorites and excursion row layouts are accepted; any other id throws.
		if (layout != R.layout.favorite_poi_list_item && layout != R.layout.excursion_poi_list_item) {
			throw new RuntimeException("Wrong layout id was given");
		}
	}

	public void removeAll(ListView listView) {
		// Ignored while a remove-all is running, when the list is empty, or while a fling is
		// animating.
		if (removeAllRequested || items.isEmpty() || animationCounter > 0) {
			return;
		}
		int from = listView.getFirstVisiblePosition();
		int count = listView.getLastVisiblePosition();
		// Makes the last visible position an exclusive bound; for example, with rows 2 to 5
		// visible, from is 2 and count is 6, so four items are kept.
		if (count <= listView.getCount()) {
			count++;
		}
		List<PointInterest> itemsToRemove = new ArrayList<PointInterest>(count);
		for (int i = from; i < count; i++) {
			itemsToRemove.add(items.get(i));
		}
		countRemoved = itemsToRemove.size();
		// Every item, not only the visible ones, is reported as removed before the list is cut
		// down to the visible rows that will animate.
		if (onRemoveButtonClickedListener != null) {
			for (PointInterest item : items) {
				onRemoveButtonClickedListener.onRemoveButtonClicked(item);
			}
		}
		items.clear();
		items.addAll(itemsToRemove);
		removeAllRequested = true;
		animationDelayProgress = 0;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PointInterest getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever items are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PointInterest item = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		} else {
			// A reused row may still hold a fill-after fling animation from its previous item.
			convertView.clearAnimation();
		}
		final PoiListItemView view = (PoiListItemView) convertView;

		Drawable icon = null;

		Resource iconResource = item.getIconResource();
		if (iconResource != null) {
			File iconFile = iconResource.getResourceFile();
			if (iconFile != null) {
				try {
					FileInputStream is = new FileInputStream(iconFile);
					// A null result or an IOException leaves icon null, so the default icon is
					// used, as it is when the point has no resource or file.
					icon = Drawable.createFromResourceStream(context.getResources(), new TypedValue(), is, null);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (icon == null) {
			// LOAD DEFAULT ICON
			icon = defaultIcon;
		}

		view.setIcon(icon);
		view.setTitle(item.getName());
		view.setDistance(item.getDistance());
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClicked(item);
				}
			}
		});
		if (layout == R.layout.favorite_poi_list_item) {
			view.setRemoveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the listener first stops a second tap from removing and reporting
					// the same item again.
					view.setRemoveClickListener(null);
					PlainPoiListAdapter.this.items.remove(item);
					notifyDataSetChanged();
					if (onRemoveButtonClickedListener != null) {
						onRemoveButtonClickedListener.onRemoveButtonClicked(item);
					}
				}
			});
			// Fling-to-remove exists only for the favorites layout, and the detector attaches
			// itself to the row.
			new FlingDetector(view, context, new FlingListener() {
				@Override
				public void onFlingRight() {
					view.startAnimation(getFlingAnimation(item, false));
				}
				
				@Override
				public void onFlingLeft() {
				    view.startAnimation(getFlingAnimation(item, true));
				}
			});
		}

    	// The info button gets a listener only if one was set before the row was built.
    	if (onInfoButtonClickedListener != null) {
    		view.setButtonInfoClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (onInfoButtonClickedListener != null) {
    					onInfoButtonClickedListener.onInfoButtonClicked(item);
    				}
    			}
    		});
		}

		if (removeAllRequested) {
			// Views seen before keep their delay, new ones are staggered
			Integer delay = (Integer)view.getTag();
			int delayMillis;
			if (delay != null) {
				delayMillis = delay.intValue();
			} else {
				delayMillis = animationDelayProgress;
			}
			// The emulated click runs on the app's main handler after the chosen delay.
			App.getInstance().getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					view.emulateRemoveClick();
				}
			}, delayMillis);
			view.setTag(Integer.valueOf(animationDelayProgress));
			animationDelayProgress += (delay != null ? 0 : animationDelay);
		}

		return view;
	}

	public void setOnRemoveButtonClickedListener(OnRemoveButtonClickListener onRemoveButtonClickedListener) {
		this.onRemoveButtonClickedListener = onRemoveButtonClickedListener;
	}

	public OnRemoveButtonClickListener getOnRemoveButtonClickedListener() {
		return onRemoveButtonClickedListener;
	}

	public void setOnInfoButtonClickedListener(OnInfoButtonClickListener onInfoButtonClickedListener) {
		this.onInfoButtonClickedListener = onInfoButtonClickedListener;
	}

	public OnInfoButtonClickListener getOnInfoButtonClickedListener() {
		return onInfoButtonClickedListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

}

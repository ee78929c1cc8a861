/*
 * Feeds an ExpandableListView with one group per category and one child row per packet, using
 * parallel lists that share group indexes. Child rows reuse or inflate an ExcursionListItemView
 * and fill it with the packet's author, city, rating image, date, price, title, market query and
 * icon. Group rows cache their title and arrow views in a holder. The arrow's tag carries the
 * group position, which both updateImages and the arrow click listener read to choose the expanded
 * or collapsed look and to toggle the group in the list view passed to the constructor.
 */
package com.Melrario.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.dao.Category;
import com.Melrario.dao.Packet;
import com.Melrario.util.DrawableHelper;
import com.Melrario.view.ExcursionListItemView;

import java.util.List;

public class PacketExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Index i of groups pairs with index i of children. The list at children.get(i) holds the
	 * packets shown under groups.get(i).
	 */
	private List<Category> groups;
	private List<List<Packet>> children;
	private int childLayout;
	/**
	 * Used to query and change the expand state of groups, so it must be the same list view this
	 * adapter is attached to.
	 */
	private ExpandableListView listView;

	public PacketExpandableListAdapter(Context context, ExpandableListView lv,
			List<Category> groups, List<List<Packet>> children, int childLayout) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		this.childLayout = childLayout;
		listView = lv;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public Packet getChild(int groupPosition, int childPosition) {
		return (children.get(groupPosition).get(childPosition));

	}

	/**
	 * Ids are positions inside the group, so children of different groups share ids.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	
	/**
	 * Indexed directly by packet rating, which covers levels 0 to 5.
	 */
	public static final int[] RATING_MAPPINGS = new int[] {
		R.drawable.rating0,
		R.drawable.rating1,
		R.drawable.rating2,
		R.drawable.rating3,
		R.drawable.rating4,
		R.drawable.rating5,
	};
	
	
	/**
	 * Any rating outside 0..5 falls back to the level 0 drawable, negative values included. For
	 * example, rating 7 throws ArrayIndexOutOfBoundsException, which is caught here and replaced
	 * by RATING_MAPPINGS[0].
	 */
	private Drawable getRatingResoruce (Resources res, int ratingLevel) {
		Drawable resource;
		try {
			resource = res.getDrawable(RATING_MAPPINGS[ratingLevel]);
		} catch (IndexOutOfBoundsException e) {
			Log.w("PersonalGuide", "packet rating is wrong " + ratingLevel);
			// take least one
			resource = res.getDrawable(RATING_MAPPINGS[0]); 
					
		}
		return resource;
	}
	

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final Packet item = getChild(groupPosition, childPosition);

		final ExcursionListItemView v = prepareView(convertView);

		v.setAuthor(item.getAuthor());
		v.setCity(item.getCity());
		
		final Drawable image = getRatingResoruce(context.getResources(), item.getRating());
		v.setRatingImage(image);
		v.setDate(item.getCreateDate());
		v.setPrice(item.getCurrencyId(), item.getPrice());
		v.setTitle(item.getTitle());

		// For example, with package name "com.Melrario" and packet package "maps", the query is
		// "com.Melrario.maps".
		final String query = context.getPackageName() + "." + item.getPacketPackage();
		v.setMarketQuery(query);
		
		// requesting url
		Uri url = item.getIconImageUri(context);

		// Packets without their own icon show the shared "excursion" drawable.
		if (url == null) {
			url = DrawableHelper.getUriForDrawable("excursion");
		}

		v.setExcursionImage(url);

		return (v);
	}
	
	/**
	 * A recycled convertView is cast without a check, so the child layout's root must be an
	 * ExcursionListItemView.
	 */
	private ExcursionListItemView prepareView (View convertView) {
		ExcursionListItemView view;
		if (convertView != null) {
			view = (ExcursionListItemView) convertView;
		}
		else {
			view = (ExcursionListItemView) LayoutInflater.from(context).inflate(childLayout, null);
		}
		return view;
	}

	public int getChildrenCount(int groupPosition) {

		// A group without an entry in children reports zero children instead of failing when
		// children is shorter than groups.
		if (children.size() <= groupPosition)
			return 0;
		return (children.get(groupPosition).size());
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = getGroup(groupPosition).toString();
		// The holder and the arrow click listener are attached only when a row is first inflated.
		// Recycled rows keep them.
		if (convertView == null) {
			
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.excursion_list_group, null);
			convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			
			final GroupViewHolder holder = new GroupViewHolder();
			holder.title = (TextView) convertView
					.findViewById(android.R.id.title);
			holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrowImage);
			holder.arrowImage.setOnClickListener(onArrowClickToogleExpandListener);
			convertView.setTag(holder);
			
		}
		
		final GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
		
		holder.title.setText(group);
		// The position must be stored before updateImages, which reads it from this tag. Recycled
		// rows get their current position written here.
		holder.arrowImage.setTag(groupPosition);
		updateImages(convertView);
		
		return convertView;
	}
	
	private void updateImages (View v) {
		final GroupViewHolder holder = (GroupViewHolder) v.getTag();
		
		// The expand state comes from the list view rather than from the isExpanded argument, so
		// the arrow and background follow listView.
		int groupPosition = (Integer) holder.arrowImage.getTag();
		if (listView.isGroupExpanded(groupPosition)) {
			holder.arrowImage.setImageResource(R.drawable.list_elem_arrow_active);
			v.setBackgroundResource(R.drawable.list_element_selector_expanded);
		}
		else {
			holder.arrowImage.setImageResource(R.drawable.list_elem_arrow);
			v.setBackgroundResource(R.drawable.list_element_selector);
		}
	}
	
	/**
	 * One listener is shared by every group arrow. It tells groups apart only by the position
	 * stored in the clicked view's tag.
	 */
	private View.OnClickListener onArrowClickToogleExpandListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int groupPosition = (Integer) v.getTag();
			
			if (listView.isGroupExpanded(groupPosition)) {
				listView.collapseGroup(groupPosition);
			}
			else {
				listView.expandGroup(groupPosition);
			}
			
		}
	};

	/**
	 * Holder to prevent findViewById call in getGroupView() method
	 *
	 */
	private class GroupViewHolder {
		
		/**
		 * Group title view
		 */
		TextView title;
		
		/**
		 * Expand state arrow view
		 */
		ImageView arrowImage;
	}

	public boolean hasStableIds() {
		return true;
	}
	
	
	/**
	 * Listener for the packet clicks
	 */
	public static interface OnPacketClickedListener {
		
		/**
		 * Call back method for implementing the on click listening to packet
		 * item in the packet view list
		 * @param p The clicked packet
		 */
		public void onPacketClicked(Packet p);
		
	}
	
	/**
	 * Listener for the packet clicks
	 */
	
	private OnPacketClickedListener onPacketClickedListener = new OnPacketClickedListener() {
		
		@Override
		public void onPacketClicked(Packet p) {
		}
	};

	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	public void setOnPacketClickedListener (OnPacketClickedListener onPacketClickedListener) {
		this.onPacketClickedListener = onPacketClickedListener;
	}

	public OnPacketClickedListener getOnPacketClickedListener() {
		return onPacketClickedListener;
	}


}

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

import com.Melrario.R;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.Packet;
import com.Melrario.util.DrawableHelper;
import com.Melrario.view.ExcursionListItemView;

import java.util.List;

/**
 * This class is used to hold and update actual data in the list of excursions.
 */
public class ExcursionExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Indexed by rating 0 to 5. Any other rating falls back to index 0 in getRatingResoruce.
     */
    public static final int RATING_MAPPINGS[] = {
            R.drawable.rating0,
            R.drawable.rating1,
            R.drawable.rating2,
            R.drawable.rating3,
            R.drawable.rating4,
            R.drawable.rating5,
    };

    private Context context;
    private List<Packet> groups;
    private List<List<Excursion>> children;
    private ExpandableListView listView;
    private Drawable excursionImage;
    private String excursionLengthText;

    /**
     * This constructor keeps references to the given groups and children lists.
     *
     * @param context  context used for resources and inflating views
     * @param listView the list view this adapter serves
     * @param groups   packets shown as groups
     * @param children excursions of each group
     */
    public ExcursionExpandableListAdapter(Context context,
                                          ExpandableListView listView,
                                          List<Packet> groups,
                                          List<List<Excursion>> children) {
        excursionImage = context.getResources().getDrawable(R.drawable.excursion);
        this.context = context;
        // The lists are kept by reference. The caller must call notifyDataSetChanged after
        // changing them. children.get(i) holds the excursions of groups.get(i).
        this.groups = groups;
        this.children = children;
        this.listView = listView;
        this.excursionLengthText = context.getResources().getString(R.string.excursion_length);
        // Makes sure the text has a %s placeholder for the route length. For example, "Length: "
        // becomes "Length: %s".
        if (excursionLengthText.indexOf("%s") == -1) {
            excursionLengthText = excursionLengthText + "%s";
        }
    }

    /**
     * This method is called to obtain a child's Excursion object.
     *
     * @param groupPosition group's number in the list
     * @param childPosition child's number in the list
     * @return Excursion object obtained from a group
     */
    @Override
    public Excursion getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * This method is called to obtain a child's identifier.
     *
     * @param groupPosition group's number in the list
     * @param childPosition child's number in the list
     * @return child's identifier
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    private Drawable getRatingResoruce(Resources res, int ratingLevel) {
        try {
            // A negative rating or a rating above 5 throws ArrayIndexOutOfBoundsException. That is
            // an IndexOutOfBoundsException, so it is caught here.
            return res.getDrawable(RATING_MAPPINGS[ratingLevel]);
        } catch (IndexOutOfBoundsException e) {
            Log.w("PersonalGuide", "packet rating is wrong " + ratingLevel);
            return res.getDrawable(RATING_MAPPINGS[0]);
        }
    }

    /**
     * This method is invoked to retrieve data from a child's view and return them into a list.
     * Also it makes the child's view focusable for the possibility to manage it.
     *
     * @param groupPosition group's number in the list
     * @param childPosition child's number in the list
     * @param isLastChild   true if the child's view is last in the group
     * @param convertView   a view that will contain the result
     * @param parent        a view that is a parent for the child's view
     * @return a view contains the result
     */
    @Override
    public View getChildView(int groupPosition,
                             int childPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        final Excursion item = getChild(groupPosition, childPosition);
        if (convertView == null) {
            // The root of this layout must be an ExcursionListItemView, because it is cast right
            // after.
            convertView = LayoutInflater.from(context).inflate(R.layout.excursion_list_child, null);
            convertView.setFocusable(true);
            convertView.setFocusableInTouchMode(true);
            // Setting a listener also makes the row clickable. The listener itself does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        ExcursionListItemView view = (ExcursionListItemView) convertView;

        Uri iconUri = item.getIconImageUri(context);
        if (iconUri == null) {
            iconUri = DrawableHelper.getUriForDrawable("excursion");
        }


        view.setTitle(item.getName());
        view.setExcursionImage(iconUri);
        view.setExcursionLength(excursionLengthText, item.getRouteLength());
        // A new listener is set on every bind so that a recycled row reports its current
        // excursion, not the one it showed before.
        view.setInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set or changed after the rows
                // are built.
                if (onInfoClickListener != null) {
                    onInfoClickListener.onInfoButtonClicked(item);
                }
            }
        });

        return view;
    }

    /**
     * Returns a number of items.
     *
     * @param groupPosition group's number in the list
     * @return number of items
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no entry in children counts as having no children instead of throwing, so
        // children may be shorter than groups.
        if (children.size() <= groupPosition) {
            return 0;
        }
        return children.get(groupPosition).size();
    }

    /**
     * Returns a group's object.
     *
     * @param groupPosition group's number in the list
     * @return a group object
     */
    @Override
    public Packet getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Returns a number of groups.
     *
     * @return a number of groups
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * This method is called to obtain a group's identifier.
     *
     * @param groupPosition group's number in the list
     * @return a group identifier
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * This method is invoked to retrieve data from a group's view and return them into a list.
     *
     * @param groupPosition group's number in the list
     * @param isExpanded    true if the group is expanded
     * @param convertView   a view that will contain the result
     * @param parent        a view that is a parent for the child's view
     * @return a view contains the result
     */

    @Override
    public View getGroupView(final int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        final Packet item = getGroup(groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            // The holder is created only for newly inflated rows. Recycled rows bring it back
            // through their tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.excursion_addons_list_group, null);
            holder = new GroupViewHolder();
            holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrowImage);
            // One listener is shared by all rows. It finds its group through the arrow's tag.
            holder.arrowImage.setOnClickListener(onArrowClickToogleExpandListener);
            convertView.setTag(holder);
        }

        ExcursionListItemView view = (ExcursionListItemView) convertView;
        holder = (GroupViewHolder) view.getTag();

        view.setAuthor(item.getAuthor());
        view.setCity(item.getCity());
        Drawable image = getRatingResoruce(context.getResources(), item.getRating());
        view.setRatingImage(image);
        view.setDate(item.getCreateDate());
        view.setPrice(item.getCurrencyId(), item.getPrice());
        view.setTitle(item.getTitle());
        // The query is the app package name plus the packet package. For example, app "a.b" and
        // packet "c" give "a.b.c".
        view.setMarketQuery(context.getPackageName() + "." + item.getPacketPackage());

        Uri imageUri = item.getIconImageUri(context);
        if (imageUri == null) {
            imageUri = DrawableHelper.getUriForDrawable("excursion");
        }
        view.setExcursionImage(imageUri);

        // Must be set before updateImages, which reads this tag to find the group.
        holder.arrowImage.setTag(groupPosition);
        updateImages(view);

        return view;
    }

    private void updateImages(View v) {
        GroupViewHolder holder = (GroupViewHolder) v.getTag();

        int groupPosition = (Integer) holder.arrowImage.getTag();
        // The arrow follows the list view's expansion state, not the isExpanded argument.
        if (listView.isGroupExpanded(groupPosition)) {
            holder.arrowImage.setImageResource(R.drawable.list_elem_arrow_active);
        } else {
            holder.arrowImage.setImageResource(R.drawable.list_elem_arrow);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * This class is used to implement a 'view holder' pattern.
     */
    private class GroupViewHolder {
        ImageView arrowImage;
    }

    private View.OnClickListener onArrowClickToogleExpandListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer group position set in getGroupView.
            int groupPosition = (Integer) v.getTag();
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroup(groupPosition);
            } else {
                listView.expandGroup(groupPosition);
            }
        }
    };

    /**
     * Listener to receive click events from the info button.
     */
    public interface OnInfoClickListener {
        /**
         * This method is called when the info button is clicked.
         *
         * @param excursion chosen excursion
         */
        public void onInfoButtonClicked(Excursion excursion);
    }


    private OnInfoClickListener onInfoClickListener;

    public void setOnInfoClickListener(OnInfoClickListener onInfoClickListener) {
        this.onInfoClickListener = onInfoClickListener;
    }

    public OnInfoClickListener getOnInfoClickListener() {
        return onInfoClickListener;
    }

}

/*
 * Adapts a caller-owned list of MenuGroup objects to an ExpandableListView and installs the list's
 * group and child click handlers, which run an item's QCall only when the item is not disabled.
 * Each group view is inflated from the group's own layout and filled from three maps keyed by view
 * id: icon resources, string resources and literal strings. Child views always come from the
 * main_menu_child layout, with the child's title put into the TextView whose id is the child's
 * titleId. Views are inflated anew on every call, and ids are simply positions.
 */
package com.Melrario.controller;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melrario.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.raldarix.ticker.core.QCall;

public class MenuListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<MenuGroup> groups;

    /**
     * A group row described by data rather than a view: which layout to inflate, what to run on
     * click, and what to put into which view id.
     */
    public static class MenuGroup {
        private ArrayList<MenuChild> children;
        private QCall action;
        private int viewLayout;
        /**
         * Maps a view id in the group layout to a drawable resource; a value of 0 makes that
         * ImageView INVISIBLE instead.
         */
        private Map<Integer, Integer> iconResMappings;
        private Map<Integer, Integer> stringResourceMappings;
        /**
         * Applied after stringResourceMappings in getGroupView, so for the same view id a literal
         * wins; e.g. a title set by resource in the constructor is replaced on screen after
         * setTitle.
         */
        private Map<Integer, String> stringMappings;
        private boolean disabled;

        public MenuGroup(int viewLayout,
                         int titleId,
                         QCall action) {
            super();
            setAction(action);
            setViewLayout(viewLayout);
            children = new ArrayList<>();
            iconResMappings = new HashMap<>();
            stringMappings = new HashMap<>();
            stringResourceMappings = new HashMap<>();

            // A titleId of 0 means no title resource is registered.
            if (titleId != 0) {
                setString(android.R.id.title, titleId);
            }
        }

        public void addIconResource(int id, int resourceId) {
            iconResMappings.put(id, resourceId);
        }

        public void setString(int id, String value) {
            stringMappings.put(id, value);
        }

        public void setString(int id, int resourceId) {
            stringResourceMappings.put(id, resourceId);
        }

        public QCall getAction() {
            return action;
        }

        public void setAction(QCall action) {
            this.action = action;
        }

        public int getViewLayout() {
            return viewLayout;
        }

        public void setViewLayout(int viewLayout) {
            this.viewLayout = viewLayout;
        }

        public void addChild(MenuChild child) {
            children.add(child);
        }

        /**
         * Returns the live list, so adding to it changes what the adapter reports.
         */
        public ArrayList<MenuChild> getChildren() {
            return children;
        }

        public void setTitle(String title) {
            setString(android.R.id.title, title);
        }

        Map<Integer, Integer> getIconResMappings() {
            return iconResMappings;
        }

        Map<Integer, Integer> getStringResources() {
            return stringResourceMappings;
        }

        Map<Integer, String> getStrings() {
            return stringMappings;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }

    public static class MenuChild {
        private QCall action;
        private int layoutId;
        private String title;
        /**
         * A view id inside main_menu_child for the title TextView, not a string resource.
         */
        private int titleId;
        private boolean disabled;


        /**
         * Leaves title null, but equals and hashCode read title, so setTitle must be called before
         * such a child is compared or hashed.
         */
        public MenuChild() {
        }

        /**
         * viewLayout is stored only as layoutId, which getChildView uses as the view tag; the
         * inflated layout is always main_menu_child.
         */
        public MenuChild(int viewLayout,
                         int titleId,
                         String title) {
            setLayoutId(viewLayout);
            setTitleId(titleId);
            setTitle(title);
        }

        /**
         * Equality and hashing use the title alone, so two children with the same title but
         * different actions or layouts are equal.
         */
        @Override
        public int hashCode() {
            return title.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MenuChild)) return false;
            return title.equals(((MenuChild) o).title);
        }


        public QCall getAction() {
            return action;
        }

        public void setAction(QCall action) {
            this.action = action;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public void setLayoutId(int layoutId) {
            this.layoutId = layoutId;
        }

        public int getTitleId() {
            return titleId;
        }

        public void setTitleId(int titleId) {
            this.titleId = titleId;
        }


        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }

    public ArrayList<MenuGroup> getGroups() {
        return groups;
    }

    public MenuListAdapter(Context context, ExpandableListView listView, ArrayList<MenuGroup> groups) {
        this.groups = groups;
        this.context = context;

        // A disabled group returns true, which consumes the click so the group does not expand. An
        // enabled group runs its action and returns false, so the list still toggles expansion.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MenuGroup gr = (MenuGroup) getGroup(groupPosition);

                if (!gr.isDisabled()) {
                    QCall a = gr.getAction();
                    if (a != null) {
                        a.exec();
                    }
                    return false;
                } else {
                    return true;
                }
            }
        });

        // Always returns true, marking the click as handled; a disabled child simply does nothing.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                MenuChild ch = (MenuChild) getChild(groupPosition, childPosition);

                if (!ch.isDisabled()) {
                    QCall a = ch.getAction();
                    if (a != null) {
                        a.exec();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * Child and group ids are their positions, which hasStableIds declares stable.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reports whether a view's Integer tag matches the group's layout id; a null view gives false.
     */
    private boolean validateLayout(MenuGroup group, View v) {
        Integer tag = -1;
        if (v == null) return false;

        if (v != null) tag = (Integer) v.getTag();

        return tag.equals(group.getViewLayout());
    }

    private boolean validateLayout(MenuChild child, View v) {
        Integer tag = -1;
        if (v == null) return false;

        if (v != null) tag = (Integer) v.getTag();

        return tag.equals(child.getLayoutId());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        MenuChild child = ((MenuChild) getChild(groupPosition, childPosition));

        // convertView is ignored, so each call inflates a new row with no parent.
        View view = LayoutInflater.from(context).inflate(
                        R.layout.main_menu_child, null);

        view.setEnabled(!child.isDisabled());
        view.setTag(child.getLayoutId());

        // The title TextView is found by the child's titleId within main_menu_child.
        TextView t = (TextView) view.findViewById(child.getTitleId());
        t.setText(child.getTitle());
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        MenuGroup group = ((MenuGroup) getGroup(groupPosition));

        // The parent supplies layout params, while attachToRoot false leaves adding the view to
        // the list.
        View view = LayoutInflater.from(context).inflate(
                group.getViewLayout(), parent, false);

        view.setEnabled(!group.isDisabled());
        // The tag is the layout id that validateLayout compares against.
        view.setTag(group.getViewLayout());

        Map<Integer, Integer> iconMapping = group.getIconResMappings();

        for (Map.Entry<Integer, Integer> en : iconMapping.entrySet()) {
            ImageView iconView = (ImageView) view.findViewById(en.getKey());

            if (iconView == null) {
                Log.e("PersonalGuide", "main menu list adapter couldn't find icon in group view");
            } else {
                if (en.getValue() == 0) {
                    iconView.setVisibility(View.INVISIBLE);
                } else {
                    iconView.setImageResource(en.getValue());
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        }

        for (Map.Entry<Integer, Integer> en : group.getStringResources().entrySet()) {
            TextView textView = (TextView) view.findViewById(en.getKey());
            textView.setText(en.getValue());
            textView.setVisibility(View.VISIBLE);
        }

        // Runs after the string-resource loop, so a literal string replaces a resource string set
        // on the same view id.
        for (Map.Entry<Integer, String> s : group.getStrings().entrySet()) {
            TextView textView = (TextView) view.findViewById(s.getKey());
            textView.setText(s.getValue());
            textView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, including disabled ones; onChildClick decides whether
        // anything runs.
        return true;
    }
}

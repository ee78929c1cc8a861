/*
 * Shows localities as groups of an expandable menu, each group view listing the locality's
 * packages as bullet lines. Callers replace the whole list through setItems, which writes into the
 * base class's group list and notifies the view. The public getGroups override throws, so outside
 * code cannot read or change the list that way.
 */
package com.Melrario.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.Melrario.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.raldarix.ticker.core.QCall;

public class LocalityListAdapter extends MenuListAdapter {

    public LocalityListAdapter(Context context, ExpandableListView listView) {
        super(context, listView, new ArrayList<MenuListAdapter.MenuGroup>());
    }

    public void setItems(final Collection<LocalityMenuItem> items) {
        ArrayList<MenuGroup> groups = super.getGroups();
        groups.clear();
        groups.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Throws on any call; code in this class uses super.getGroups() instead.
     */
    @Override
    public ArrayList<MenuListAdapter.MenuGroup> getGroups() {
        throw new IllegalAccessError();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);

        // Only layouts that define this view get the package list; others are returned as the base
        // class built them.
        TextView packagesTextView = (TextView) v.findViewById(R.id.packagesTextView);

        if (packagesTextView != null) {
            LocalityMenuItem item = (LocalityMenuItem) getGroup(groupPosition);
            List<String> packages = item.getLocalityPackages();

            int sz = packages.size();
            if (sz > 0) {
                packagesTextView.setVisibility(View.VISIBLE);
                StringBuilder packagesStr = new StringBuilder();

                int counter = 0;
                for (String packageName : packages) {
                    packagesStr.append("\u2022 ").append(packageName);

                    // A newline goes only between entries; e.g. packages a and b give two bullet
                    // lines with no trailing newline.
                    if (++counter != sz)
                        packagesStr.append('\n');

                }

                packagesTextView.setText(packagesStr.toString());

            } else {
                // GONE rather than INVISIBLE, so an empty list takes no space and a recycled view
                // from a group with packages is hidden.
                packagesTextView.setVisibility(View.GONE);
            }
        }
        return v;
    }

    public static class LocalityMenuItem extends MenuGroup {

        private List<String> localityPackages = new ArrayList<String>();

        public LocalityMenuItem(int viewLayout, int titleResId, QCall action) {
            super(viewLayout, titleResId, action);
        }

        public void setPackages(Collection<String> packages) {
            localityPackages.clear();
            localityPackages.addAll(packages);
        }

        public List<String> getLocalityPackages() {
            // Read-only view of the live list, so later setPackages calls show through to anyone
            // holding it.
            return Collections.unmodifiableList(localityPackages);
        }
    }
}

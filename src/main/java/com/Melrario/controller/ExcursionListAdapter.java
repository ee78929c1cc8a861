/*
 * Builds rows for a flat list of excursions, each showing the name, icon and route length, with an
 * info button that opens a feature screen and a row click that marks the row selected. The
 * selection is held as the chosen excursion's hashCode, set either by setChosenExcursion or by a
 * click. getView compares every bound item's hash with it, so recycled rows show the right
 * highlight. A click also reports the hash and item to an optional SelectedItemChanged listener
 * and then asks the list to rebind.
 */
package com.Melrario.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.Melrario.R;
import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.dao.Excursion;
import com.Melrario.model.FeatureInfo;
import com.Melrario.util.DrawableHelper;
import com.Melrario.view.ExcursionListItemView;

import java.util.List;

/**
 * Adapter for a flat list of excursions which keeps track of the selected item.
 */
public class ExcursionListAdapter extends BaseAdapter {

    private Drawable excursionImage;
    private List<Excursion> items;
    private String excursionLengthText;
    private Activity contextActivity;
    private SelectedItemChanged selectedItemChangedListener;
    /**
     * Hash code of the selected excursion; 0 is stored when no excursion is chosen.
     */
    private int selectedItemHashCode;
    /**
     * Last clicked row view, kept so the next click can clear its highlight before highlighting
     * the new one.
     */
    private ExcursionListItemView selectedExcursionView;

    public interface SelectedItemChanged {
        public void onSelectedItemChanged(int itemHashCode, Excursion item);
    }

    public ExcursionListAdapter(Activity context, List<Excursion> items) {
        excursionImage = context.getResources().getDrawable(R.drawable.excursion);
        this.items = items;
        this.contextActivity = context;
        this.excursionLengthText = context.getResources().getString(R.string.excursion_length);
        // The length label needs a %s slot for the route length; when the resource has none, one
        // is appended, so "Length: " becomes "Length: %s".
        if (excursionLengthText.indexOf("%s") == -1) {
            excursionLengthText = excursionLengthText + "%s";
        }
    }

    /**
     * Only records the hash; rows show it the next time getView binds them, since this method does
     * not request a rebind.
     */
    public void setChosenExcursion(Excursion excursion) {
        if (excursion != null) {
            selectedItemHashCode = excursion.hashCode();
        } else {
            selectedItemHashCode = 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Excursion item = getItem(position);
        ExcursionListItemView view = null;

        // A null entry in the list yields no row, and null is returned for that position.
        if (item != null) {
            // Reuses the recycled view when one is given, otherwise inflates a new row without a
            // parent.
            view = (convertView == null)
                    ? (ExcursionListItemView) LayoutInflater.from(contextActivity)
                    .inflate(R.layout.excursion_list_child, null)
                    : (ExcursionListItemView) convertView;

            Uri iconUri = item.getIconImageUri(view.getContext());
            // Items without their own icon fall back to the shared drawable named "excursion".
            if (iconUri == null) {
                iconUri = DrawableHelper.getUriForDrawable("excursion");
            }

            view.setTitle(item.getName());
            view.setExcursionImage(iconUri);
            view.setExcursionLength(excursionLengthText, item.getRouteLength());
            // The listener is replaced on each bind, so a recycled view always opens the item it
            // currently shows.
            view.setInfoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps the excursion in a FeatureInfo model, which is what
                    // FeatureInfoActivity.startActivity takes.
                    FeatureInfo model = new FeatureInfo();
                    model.setFeature(item);

                    FeatureInfoActivity.startActivity(contextActivity, model);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("PersonalGuide", "excursion clicked");
                    // select needed item        
                    if (selectedExcursionView != null) {
                        selectedExcursionView.setSelected(false);
                    }

                    selectedExcursionView = (ExcursionListItemView) v;
                    selectedExcursionView.setSelected(true);
                    selectedItemHashCode = item.hashCode();


                    if (selectedItemChangedListener != null) {
                        selectedItemChangedListener.onSelectedItemChanged(selectedItemHashCode, item);
                    }
                    // Rebinds all rows so each one re-runs the hash comparison below against the
                    // new selection.
                    notifyDataSetChanged();
                }
            });

            // Sets the state both ways, because a recycled view may still carry the highlight of
            // the item it showed before.
            if (item.hashCode() == selectedItemHashCode) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }

        }

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Excursion getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public SelectedItemChanged getSelectedItemChangedListener() {
        return selectedItemChangedListener;
    }

    public void setSelectedItemChangedListener(
            SelectedItemChanged selectedItemChangedListener) {
        this.selectedItemChangedListener = selectedItemChangedListener;
    }
}

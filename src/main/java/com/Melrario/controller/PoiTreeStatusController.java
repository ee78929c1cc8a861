/*
 * Holds per-id flags for a category and poi tree: checked, populated and pois-populated, kept in
 * three sparse boolean maps that default to false. Categories are keyed by id and pois by category
 * id, and both use the same checked map. Only checked flags go through a Parcel. They are written
 * as a count followed by the ids whose value is true, and restored all as true. The populate maps
 * come back empty after restore.
 */
package com.Melrario.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.Melrario.dao.Category;
import com.Melrario.dao.PointInterest;

import java.util.Arrays;

/**
 * This class manages expandable/checked status for Poi categories/pois tree
 */
public class PoiTreeStatusController implements Parcelable {

    //SparseBooleanArray is more memory efficient but little bit slower
    private SparseBooleanArray checkMap = new SparseBooleanArray();

    private SparseBooleanArray populateMap = new SparseBooleanArray();


    private SparseBooleanArray poiPopulateMap = new SparseBooleanArray();

    public PoiTreeStatusController() {

    }

    public void setPopulated(Category category, boolean populated) {
        populateMap.put(category.getId(), populated);
    }

    public boolean isPopulated(Category category) {
        return populateMap.get(category.getId(), false);
    }

    public void setChecked(PointInterest poi, boolean checked) {
        // The key is the poi's category id, in the same map that setChecked(Category) writes by
        // category id.
        checkMap.put(poi.getCategoryId(), checked);
    }

    public boolean isChecked(PointInterest poi) {
        return checkMap.get(poi.getCategoryId(), false);
    }

    public void setChecked(Category category, boolean checked) {
        checkMap.put(category.getId(), checked);
    }

    public boolean isChecked(Category category) {
        return checkMap.get(category.getId(), false);
    }


    public boolean isPoisPopulated(Category category) {
        return poiPopulateMap.get(category.getId(), false);
    }

    public void setPoisPopulated(Category category, boolean populated) {
        poiPopulateMap.put(category.getId(), populated);
    }


    /**
     * Sizes the array for all entries, fills only the true ones, then trims. For example, {3:true,
     * 5:false, 8:true} fills [3, 8, 0] and trims to [3, 8].
     */
    protected int[] getCheckedItemIdentifiers() {
        final int sz = checkMap.size();
        int[] ret = new int[sz];
        int count = 0;
        for (int i = 0; i < sz; i++) {
            if (checkMap.valueAt(i)) {
                ret[count] = checkMap.keyAt(i);
                count++;
            }
        }
        return Arrays.copyOf(ret, count);
    }

    protected void setCheckedItemIdentifiers(int[] checkedItemIdentifiers) {
        // Clearing first makes the restore replace the map rather than merge into it.
        checkMap.clear();
        for (int i = 0; i < checkedItemIdentifiers.length; i++)
            checkMap.put(checkedItemIdentifiers[i], true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int[] checkedItemIdentifiers = getCheckedItemIdentifiers();
        // The count comes first because createFromParcel reads it to size the array given to
        // readIntArray, so the order here must match that reader.
        dest.writeInt(checkedItemIdentifiers.length);
        dest.writeIntArray(checkedItemIdentifiers);
    }

    public static final Parcelable.Creator<PoiTreeStatusController> CREATOR = new Parcelable.Creator<PoiTreeStatusController>() {

        @Override
        public PoiTreeStatusController[] newArray(int size) {
            return new PoiTreeStatusController[size];
        }

        @Override
        public PoiTreeStatusController createFromParcel(Parcel source) {
            PoiTreeStatusController instance = new PoiTreeStatusController();
            int count = source.readInt();
            int[] checkedItemIdentifiers = new int[count];
            // Restores only ids that were true when written, so false entries come back as absent,
            // which reads as false.
            source.readIntArray(checkedItemIdentifiers);
            instance.setCheckedItemIdentifiers(checkedItemIdentifiers);
            return instance;
        }
    };

    public void clearChecked() {
        // Clears only the checked flags. The populate maps are kept.
        checkMap.clear();
    }
}

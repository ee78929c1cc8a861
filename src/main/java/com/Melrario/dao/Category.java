/*
 * Category node: a feature with a sort order and a set of package ids, compared and hashed by id.
 * Its requestResources skips the base class's choice between local and remote. It always asks the
 * binder for locality resources, stores what arrives in its own resource list, then notifies the
 * listener. The copy constructor carries over id, category id, name, description and the
 * local-resources flag, and nothing else.
 */
package com.Melrario.dao;

import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.annotation.Async;

public class Category extends AbstractFeature implements Serializable {

    private static final long serialVersionUID = 3148775416271037877L;

    public static final String SET_SORT_ORDER = "_setSortOrder";
    public static final String SET_PACKAGES_ID = "_setPackagesId";

    /**
     * Matches the -1 default of categoryId and parentId in AbstractFeature.
     */
    public static final int ROOT_CATEGORY_ID = -1;

    /**
     * Transient, so it resets to false after a parcel or serialization round trip.
     */
    private transient boolean isEmpty;

    @Override
    public String generateIconPath() {
        return null;
    }

    private int sortOrder;
    private Set<Integer> packagesId = new HashSet<Integer>();

    public Category() {
    }

    public Category(int id, boolean visibility, String name, String description) {
        super(id, visibility, name, description);
    }

    /**
     * Leaves resources, dates, parent id, sort order and package ids at their defaults in the
     * copy.
     */
    public Category(Category another) {
        setId(another.getId());
        setCategoryId(another.getCategoryId());
        setName(another.getName());
        setDescription(another.getDescription());
        setLocalResourcesPresent(another.isLocalResourcesPresent());
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Category) {
            return ((Category) object).getId() == this.getId();
        } else {
            return super.equals(object);
        }
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Async(alias = SET_SORT_ORDER)
    public boolean setSortOrder(String id) {
        try {
            this.setSortOrder(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Async(alias = SET_PACKAGES_ID)
    public boolean setPackagesId(String packagesIdString) {
        // Splits on single spaces, so "3 7 12" adds 3, 7 and 12. Ids are added to the existing set
        // rather than replacing it. A bad token stops the loop and returns false, keeping the ids
        // added before it; a double space produces an empty token, which fails to parse.
        String[] packagesIdStrings = packagesIdString.split(" ");
        for(String packageId: packagesIdStrings){
            try {
                packagesId.add(Integer.valueOf(packageId));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    public Set<Integer> getPackagesId() {
        return packagesId;
    }

    public void setPackagesId(Set<Integer> packagesId) {
        this.packagesId = packagesId;
    }

    /**
     * Uses the id, matching equals, so categories with the same id land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public void requestResources(DataServiceBinder binder,
                                 final Resource.ResourceType type,
                                 final OnResourcesLoadedListener listener) {

        // Unlike the base method, this does not check isLocalResourcesPresent or service
        // availability before calling the binder.
        binder.requestLocalityResources(this, new BrowserDataService.RequestCallback() {

            @Override
            public void onFeatureResourcesLoaded(AbstractFeature feature, List<Resource> resources) {
                Category.this.addResources(resources);
                listener.onResourcesLoaded(type, resources, true);
            }

        });


    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }
}

/*
 * Shows the points of interest of the current locality, either as a category tree or as one flat
 * list filtered by the search text, and lets the user check them, sort them and open them on the
 * map. onResume calls buildList, which on first use adds a placeholder item and starts
 * PoiListLoader; onLoadFinished stores the returned categories and POIs and fills the tree, and
 * later rebuilds reuse that stored data. The tree state lives in manager and is filled through
 * treeBuilder; whether each POI is checked lives in treeStatusController and is mirrored into
 * poiCache, which onPause saves. Typing a search, toggling the all-POIs button or choosing sort
 * all go through sortData, which rebuilds the list from scratch.
 */
package com.Melrario.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.PoiListAdapter;
import com.Melrario.controller.PoiTreeStatusController;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.ListMappings;
import com.Melrario.dao.Packet;
import com.Melrario.dao.PointInterest;
import com.Melrario.loader.PoiListLoader;
import com.Melrario.model.FeatureInfo;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.service.PoiCache;
import com.Melrario.util.Util;
import com.Melrario.view.MainMenuButton;
import com.Melrario.view.MainMenuButtonPanel;
import com.Melrario.view.treelist.AbstractTreeViewAdapter;
import com.Melrario.view.treelist.InMemoryTreeStateManager;
import com.Melrario.view.treelist.TreeBuilder;
import com.Melrario.view.treelist.TreeNodeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the loader callback, so the POI list built by PoiListLoader is delivered to
 * onLoadFinished.
 */
public class PoiListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<List<PointInterest>> {

    public static final String TAG = PoiListActivity.class.getSimpleName();
    /**
     * LoaderManager.initLoader reuses an existing loader with the same ID instead of starting a
     * new one, so later loadLocalityPois calls reconnect to the same load.
     */
    private static final int POI_LIST_LOADER_ID = 1000;
    /**
     * Delay in milliseconds before onResume builds the bottom menu panel.
     */
    public static final int SHOW_MENU_DELAY = 800;

    /** sort type of grouped by category pois list */
    private SortType categoryListSortType = SortType.BY_NAME;

    /** sort type of plain pois list */
    private SortType plainListSortType = SortType.BY_DISTANCE;


    private DataServiceBinder dataBinder;
    private App app;

    private ListView listView;
    private TextView textViewEmpty;               //empty list text notification
    private MainMenuButtonPanel menuBar;
    private MainMenuButton sortButton;

    private Drawable backgroundActive;
    private Drawable backgroundNormal;

    private PoiCache poiCache;
    /**
     * POIs from the last load, grouped by their parent id; populatePlain reads every group and
     * injectPois reads one category's group.
     */
    private ListMappings<Integer, PointInterest> loadedPois = new ListMappings<>();
    /**
     * doInjectPois treats a key equal to a category's id as meaning that category has child
     * categories, and buildList treats an empty map as "nothing loaded yet".
     */
    private ListMappings<Integer, Category> loadedCategories = new ListMappings<>();

    /**
     * Placeholder loading items now registered. removeLoader looks an entry up through HashSet
     * equality with a newly built item, so removal works only if such items compare equal.
     */
    private Set<PoiListAdapter.IndeterminateChild> indeterminateChildren = new HashSet<>();

    /**
     * Ids of categories the user expanded. They are saved in the instance state and reapplied by
     * expandEssentialCategories after every rebuild.
     */
    private HashSet<Integer> expandedCategories = new HashSet<>();

    private View allPoisButton;
    private EditText searchPois; //poi named search field
    private Button buttonClearSearch; //clear search field button
    private CheckBox checkAll;

    /**
     * Read once in onCreate. It selects fullscreen mode and the menu's entry animation.
     */
    private int orientation;
    /**
     * Flipped by the all-POIs button, set by the search watcher whenever the field is non-empty,
     * and saved across instance state.
     */
    private boolean plainLoaded;               //poi list show state (via categories or all in single list)
    /**
     * Lower-cased search text, matched against lower-cased POI names; null or empty means no
     * filtering.
     */
    private String searchString;

    /**
     * Its id is passed to the loader and to the packet lookup in showMarket.
     */
    private Category locality;

    /**
     * Tree state shared with the adapter. It outlives rebuilds, while treeBuilder is recreated for
     * each one.
     */
    private InMemoryTreeStateManager<AbstractFeature> manager;
    /**
     * Null means the list must be built again; rebuildList sets it to null and buildList creates a
     * new one.
     */
    private TreeBuilder<AbstractFeature> treeBuilder;
    private PoiListAdapter adapter;

    private static final String expandedCatsKey = "expandedCategories";
    private static final String searchTextKey = "searchTextKey";
    private static final String plainLoadedKey = "plainLoadedKey";

    /**
     * True from loadLocalityPois until onLoadFinished. While true, the empty-list text stays
     * hidden and populatePlain shows only a placeholder.
     */
    private boolean loadInProgress;

    private StrollController strollController;

    private PoiTreeStatusController treeStatusController;

    /**
     * Categories already placed in the tree, keyed by id, so that populate can attach a child
     * category under its parent node.
     */
    private Map<Integer, Category> addedCategories = new HashMap<>();
    /**
     * Category lists from the loader, visited in map order by populateCategories and sorted in
     * place there.
     */
    private PoiListLoader.CategoryMap loadedCategoryLevels = new PoiListLoader.CategoryMap();

    /**
     * Stores the current distance on each POI, since the distance comparator reads that stored
     * value rather than computing it.
     */
    private void setDistances(Collection<PointInterest> pois) {
        for (PointInterest poi : pois) {
            poi.setDistance(strollController.getDistanceToPoi(poi));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is set, because the landscape branch changes window features.
        orientation = getResources().getConfiguration().orientation;
        strollController = App.getInstance().getStrollController();

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // requestWindowFeature must come before setContentView, so this switch sits above
                // it.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }

        setContentView(R.layout.poi_list);

        listView = (ListView) findViewById(android.R.id.list);
        textViewEmpty = (TextView) findViewById(android.R.id.empty);

        backgroundActive = getResources().getDrawable(R.drawable.btn_grad_2);
        backgroundNormal = getResources().getDrawable(R.drawable.list_element_bg);

        app = App.getInstance();
        dataBinder = app.getBrowserServiceConnector().getDataBinder();

        // With no data service, the activity opens the locality tabs and finishes without setting
        // up its views. Finishing inside onCreate skips onStart and onResume, so the unset fields
        // are never reached there.
        if (dataBinder.getService() == null) {
            showLocalityTabs();
            finish();
        } else {

            // Holds the POIs the user has checked; reselectItems and onPause read it.
            poiCache = PoiCache.getInstance(this);

            treeStatusController = new PoiTreeStatusController();

            buttonClearSearch = (Button) findViewById(R.id.buttonClearSearch);
            searchPois = (EditText) findViewById(R.id.fieldSearch);
            checkAll = (CheckBox) findViewById(R.id.checkBox);

            allPoisButton = findViewById(R.id.allPois);

            // enables checking all pois
            checkAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter changes every item; its check listeners below then update
                    // poiCache and treeStatusController.
                    adapter.checkAll(checkAll.isChecked());
                }
            });

            // locality is used to load pois by
            locality = dataBinder.getAvailableLocalityById(AppPreferenceActivity
                    .getCurrentLocalityId(this));

            // building trees
            manager = new InMemoryTreeStateManager<>();

            // clears search field text
            buttonClearSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Clearing the text fires searchTextWatcher, which sets plainLoaded to false
                    // and rebuilds the category tree.
                    searchPois.setText("");
                }
            });

            // switches between show and hide all pois
            allPoisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until buildList or onLoadFinished enables it again, so clicks
                    // during a rebuild are ignored.
                    allPoisButton.setEnabled(false);
                    plainLoaded = !plainLoaded;
                    // Rebuilds in the new mode and keeps the current sort type.
                    sortData(false);
                }
            });

            adapter = new PoiListAdapter(this, manager, 1, treeStatusController);
            adapter.setOnItemClickListener(new AbstractTreeViewAdapter.OnTreeItemClickListener<AbstractFeature>() {
                @Override
                public void onClick(AbstractFeature clickedItem, TreeNodeInfo<AbstractFeature> info) {
                    // Compares exact classes, so a subclass of Category or PointInterest would
                    // match no branch.
                    Class<? extends AbstractFeature> cls = clickedItem.getClass();
                    if (cls.equals(Category.class)) { // categories
                        if (info.isExpanded()) { //currently expanded
                            // Recording the expansion lets expandEssentialCategories restore it
                            // after the tree is rebuilt.
                            expandedCategories.remove(clickedItem.getId());
                            manager.collapseChildren(clickedItem, false);
                        } else {
                            manager.expandDirectChildren(clickedItem);
                            expandedCategories.add(clickedItem.getId());
                        }

                    } else if (cls.equals(PointInterest.class)) { // poi
                        PointInterest poi = (PointInterest) clickedItem;

                        // Opening a POI also marks it as kept in the cache and adds it to tracking
                        // before the map is shown.
                        poiCache.add(poi);
                        strollController.addTrackingPoi(poi);

                        Intent showPoiIntent = new Intent(PoiListActivity.this, MapMainActivity.class);
                        showPoiIntent.setAction("com.Melrario.intent.action.SHOW_POI");
                        showPoiIntent.putExtra("no_widget", true);
                        // The POI is identified by getCategoryId here, the same value
                        // removeTrackingPoi receives when a POI is unchecked.
                        showPoiIntent.putExtra("poi_id", clickedItem.getCategoryId());
                        showPoiIntent.putExtra("poi_parcelable", (Parcelable) clickedItem);

                        startActivity(showPoiIntent);
                    } else if (cls.equals(PoiListAdapter.LoadActionChild.class)) {
                        // load action for the corresponding category where LoadActionChild was clicked
                        showMarket((Category) clickedItem.getParent());
                    }
                }
            });
            adapter.setOnCheckAllChangedListener(new PoiListAdapter.OnCheckAllChangedListener() {
                @Override
                public void onCheckAllChanged(boolean isChecked) {
                    // Keeps the header checkbox in step with the adapter's overall checked state.
                    checkAll.setChecked(isChecked);
                }
            });
            adapter.setOnItemsCheckedListener(new PoiListAdapter.OnItemsCheckedListener() {
                @Override
                public void onItemsUnchecked(List<PointInterest> items) {
                    // Tracking changes only for a single-item change. Bulk changes such as
                    // check-all update only the cache and the tree status, and onPause later
                    // passes the whole cache to the stroll controller.
                    if (items.size() == 1) {
                        strollController.removeTrackingPoi(items.get(0).getCategoryId());
                    }
                    for (PointInterest item : items) {
                        poiCache.remove(item);
                        treeStatusController.setChecked(item, false);
                    }
                }

                @Override
                public void onItemsChecked(List<PointInterest> items) {
                    if (items.size() == 1) {
                        strollController.addTrackingPoi(items.get(0));
                    }
                    for (PointInterest item : items) {
                        poiCache.add(item);
                        treeStatusController.setChecked(item, true);
                    }
                }
            });

            adapter.setOnInfoButtonClickedListener(new PoiListAdapter.OnInfoButtonClickedListener() {
                @Override
                public void onInfoButtonClicked(PointInterest item) {
                    Log.i("PersonalGuide", String.format("PoiListActivity: info button clicked for poi " +
                            "\"%s\"", item));

                    FeatureInfo featureInfo = new FeatureInfo();
                    featureInfo.setFeature(item);

                    FeatureInfoActivity.startActivity(PoiListActivity.this, featureInfo);
                }
            });

            // Restores checked marks from the cache before the adapter is attached, so the first
            // draw already shows them.
            reselectItems();

            listView.setAdapter(adapter);

            updateEmptyTextIndicator();
        }
    }

    private void updateEmptyTextIndicator() {
        // The empty text shows only when no load is running and the adapter has no items.
        textViewEmpty.setVisibility(isLoadInProgress() || !adapter.isEmpty()
                ? View.GONE
                : View.VISIBLE);
    }

    /** Inserts all pois sequentially as a single list, filtered by the search string.
     * Sorted by distance or by name according to the plain list sort type. */
    private void populatePlain() {
        // helper list to simplify sorting
        List<PointInterest> plainList;

        // While loading, only a placeholder is added at level 0; the POIs are added once
        // onLoadFinished calls this again.
        if (isLoadInProgress()) {
            // loader action item (temporary child) is yet to be added to the menu
        	PoiListAdapter.IndeterminateChild loader = initLoader(-64001);
            treeBuilder.sequentiallyAddNextNode(loader, 0);
        	
        } else {
            //if loader action item was added, remove it
            PoiListAdapter.IndeterminateChild loader = removeLoader(-64001);
            // removeLoader returns null when no placeholder was registered, so the tree is left
            // alone in that case.
            if (loader != null && manager.isInTree(loader)) {
                    manager.removeNodeRecursively(loader);
            }
            plainList = new ArrayList<>();
            // Clearing the builder drops the earlier content, so the flat list replaces it.
            treeBuilder.clear();

            boolean allChecked = checkAll.isChecked();

            //get all pois ignoring grouping, that is being created in PoiListLoader class
            for (List<PointInterest> poiList : loadedPois.values()) {
                for (PointInterest poi : poiList) {
                    // For example, searchString "caf" matches a POI named "Café Central", because
                    // the name is lower-cased to "café central" before contains.
                    if (TextUtils.isEmpty(searchString)) {
                        plainList.add(poi);
                    } else {
                        // case insensitive name filtering
                        String lowerName = poi.getName().toLowerCase();
                        if (lowerName.contains(searchString)) {
                            plainList.add(poi);
                        }
                    }
                }
            }

            setDistances(plainList);
            // The sort type passed as the argument picks the comparator; the list is sorted in
            // place.
            plainListSortType.sort(plainListSortType, plainList);

            boolean isChecked;

            for (PointInterest poi : plainList) {
                // With check-all on, every listed POI is marked checked; otherwise each keeps its
                // earlier state. Writing the value back stores the check-all result in the
                // controller.
                isChecked = allChecked || treeStatusController.isChecked(poi);
                treeStatusController.setChecked(poi, isChecked);
                treeBuilder.sequentiallyAddNextNode(poi, 0);
            }
        }
    }

    /** Inserts corresponding POI-items as child elements under certain category. Sorts child elements by
     * distance or by name according to the category list sort type. */
    private void injectPois(Category category, boolean showLoader) {
        // ignore if children are already present
        if (!treeStatusController.isPoisPopulated(category)) {
            treeStatusController.setPoisPopulated(category, true);

            // fetching corresponding items and sorting them
            List<PointInterest> pois = loadedPois.getList(category.getId());
            boolean allChecked = checkAll.isChecked();

            setDistances(pois);
            // Sorting happens in place, so the list stored in loadedPois keeps the new order.
            categoryListSortType.sort(categoryListSortType, pois);
            for(PointInterest poi : pois) {
                // Check-all only adds checks here; POIs that are unchecked keep their state when
                // it is off.
                if (allChecked) {
                    // checkAll option set for grouped list
                    treeStatusController.setChecked(poi, true);
                }

                // Children sit one tree level below their category.
                poi.setTreeLevel(category.getTreeLevel()+1);
                treeBuilder.addRelation(category, poi);
            }

            // there were no POIs inserted => add temporary action item
            if (showLoader && pois.isEmpty()) {
                // setting ID of the corresponding category in order to get access later
                PoiListAdapter.LoadActionChild loader = new PoiListAdapter.LoadActionChild(category.getId(), -64001);
                loader.setParent(category);
                loader.setTreeLevel(category.getTreeLevel() + 1);
                treeBuilder.addRelation(category, loader);
            }
        }
    }

    /** Inserts the category's POIs, with a load action item only if the category has no child categories. */
    private void doInjectPois(Category category) {
        // A category with child categories never gets the load action item, even when it has no
        // POIs of its own.
        if (!loadedCategories.containsKey(category.getId())) {
            // category has no child
            injectPois(category, true);
        } else {
            injectPois(category, false);
        }
    }

    /**
     * The first call for a category adds its node; a later call with injectPois set adds its POIs.
     * A category goes under its parent only if the parent was added earlier in this build;
     * otherwise it becomes a sequential node at its own tree level, so parent levels must come
     * first in loadedCategoryLevels.
     */
    private void populate(Category category, boolean injectPois) {
        if (treeStatusController.isPopulated(category)) {
            if (injectPois) {
                doInjectPois(category);
            }
        } else {
            treeStatusController.setPopulated(category, true);
            if (!addedCategories.containsKey(category.getParentId())) {
                treeBuilder.sequentiallyAddNextNode(category, category.getTreeLevel());
            } else {
                treeBuilder.addRelation(addedCategories.get(category.getParentId()), category);
            }
            // Registers the category so that its child categories can attach to it.
            addedCategories.put(category.getId(), category);
        }
    }

    /**
     * Two passes: every category node is placed first, then POIs are added, so POI insertion never
     * comes before a category node that still has to be placed.
     */
    public void populateCategories() {
        Log.i("PersonalGuide", "populating categories...");
        for (List<Category> categories : loadedCategoryLevels.values()) {
        	// The one-argument sort always orders categories by case-insensitive name, whatever
        	// categoryListSortType is set to.
        	categoryListSortType.sort(categories);

            for (Category cat : categories) {
                populate(cat, false);
            }
        }

        for (List<Category> categories : loadedCategoryLevels.values()) {
            for (Category cat : categories) {
                populate(cat, true);
            }
        }
        Log.i("PersonalGuide", "categories populated");
    }

    /**
     * Applies the remembered expansion state to every loaded category; any category not in
     * expandedCategories is collapsed.
     */
    public void expandEssentialCategories() {
        Category category;

        for (List<Category> categories : loadedCategoryLevels.values()) {
            for (Category cat : categories) {
                category = cat;

                if (expandedCategories.contains(category.getId())) {
                    manager.expandDirectChildren(category);
                } else {
                    manager.collapseChildren(category, false);
                }
            }
        }
    }

    private void loadLocalityPois() {
        // The flag is set before initLoader, because a loader that already holds data can deliver
        // it at once, and onLoadFinished then clears the flag.
        setLoadInProgress(true);
        getSupportLoaderManager().initLoader(POI_LIST_LOADER_ID, null, this);
        updateEmptyTextIndicator();
    }

    private void showMarket(Category category) {
        Log.i("PersonalGuide", "Redirect to the google play market");
        // Lists the packets that supply this category's content for the current locality.
        List<Packet> packets = dataBinder.getCategoryPackages(locality.getId(), category);

        // collapsing current category
        manager.collapseChildren(category, false);

        // With no packets the method returns after logging, and the category stays collapsed.
        if (packets.size() < 1) {
            Log.w("PersonalGuide", String.format("Can't redirect user to the google play -" +
                    " no packages for category \"%s\" found", category));
            return;
        }

        // getting the first one of the linked packets and trying to use it package name for loading
        Packet packet = packets.get(0);
        String uri = String.format("market://details?id=%s.%s", getPackageName(), packet.getPacketPackage());
        Log.i("PersonalGuide", String.format("Redirect to the google play market with packet: %s // Uri: %s", packet, uri));
        Intent browse = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        startActivity(browse);
    }

    /** Enables choice of different sort type (by distance or by name) */
    public enum SortType {
        BY_NAME(R.drawable.sort_by_name_asc),
        BY_DISTANCE(R.drawable.sort_by_distance_asc);

        private Comparator<Category> categoryComparator = new Comparator<Category>() {

            @Override
            public int compare(Category lhs, Category rhs) {
                // Lower-casing both names makes the ordering case-insensitive.
                String lname = lhs.getName().toLowerCase();
                String rname = rhs.getName().toLowerCase();

                return lname.compareTo(rname);
            }

        };

        private Comparator<PointInterest> nameComparator = new Comparator<PointInterest>() {

            @Override
            public int compare(PointInterest lhs, PointInterest rhs) {
                String lname = lhs.getName().toLowerCase();
                String rname = rhs.getName().toLowerCase();

                return lname.compareTo(rname);
            }
        };

        private Comparator<PointInterest> distanceComparator = new Comparator<PointInterest>() {

            @Override
            public int compare(PointInterest lhs, PointInterest rhs) {
                // Ascending by stored distance: 120 and 300 give -180, so the POI at 120 comes
                // first.
                return lhs.getDistance() - rhs.getDistance();
            }
        };

        private int iconDrawableId;

        private SortType(int iconDrawableId) {
            this.iconDrawableId = iconDrawableId;
        }

        /**
         * Returns the other constant of the argument: BY_NAME gives BY_DISTANCE and anything else
         * gives BY_NAME.
         */
        public SortType toggle(SortType type) {
            return type.equals(BY_NAME) ? BY_DISTANCE : BY_NAME;
        }

        public int getIconDrawableId() {
            return iconDrawableId;
        }

        public void sort(SortType type, List<PointInterest> pois) {
            Comparator<PointInterest> cmp;

            if (type.equals(BY_NAME)) {
                cmp = nameComparator;
            } else {
                cmp = distanceComparator;
            }

            Collections.sort(pois, cmp);
        }

        public void sort(List<Category> categories) {
            Collections.sort(categories, categoryComparator);
        }
    }
    /**
     * Builds a placeholder at tree level 0 named after the id, so id 5 gives "loader id 5", and
     * registers it in indeterminateChildren so removeLoader can find it later.
     */
    private PoiListAdapter.IndeterminateChild initLoader(int loaderId) {
    	PoiListAdapter.IndeterminateChild loader = new PoiListAdapter.IndeterminateChild(loaderId, -64001);
    	
        loader.setTreeLevel(0);
        loader.setName(String.format("loader id %d", loaderId));
        
        indeterminateChildren.add(loader);
        
        return loader;
    }
    
    private PoiListAdapter.IndeterminateChild removeLoader(int loaderId) {
    	// Rebuilt with the same fields as initLoader uses, so it can match the registered item in
    	// the set and be found by the manager.
    	PoiListAdapter.IndeterminateChild loader = new PoiListAdapter.IndeterminateChild(loaderId, -64001);
    	
    	loader.setTreeLevel(0);
        loader.setName(String.format("loader id %d", loaderId));
        
        // Null tells the caller that no placeholder was registered, so there is nothing to remove
        // from the tree.
        if (!indeterminateChildren.remove(loader)) {
            loader = null;
        }
        
        return loader;
    }
    

    /**
     * Dropping the builder makes buildList take one of its two rebuild branches.
     */
    private void rebuildList() {
        if (treeBuilder != null) {
            treeBuilder.clear();
            treeBuilder = null;
        }

        buildList();
    }

    private void buildList() {
        // First build with nothing loaded: a placeholder is shown and loading starts;
        // onLoadFinished fills the tree later.
        if (treeBuilder == null && loadedCategories.isEmpty()) {
            treeBuilder = new TreeBuilder<>(manager);

            // loader action item is yet to be added to the menu

            PoiListAdapter.IndeterminateChild loader = initLoader(-64001);
            treeBuilder.sequentiallyAddNextNode(loader, 0);

            Log.i(TAG, "begin data loading");
            loadLocalityPois();
        } else if (treeBuilder == null) {
            treeBuilder = new TreeBuilder<>(manager);

            for (List<Category> categories : loadedCategories.values()) {
                for (Category cat : categories) {
                    treeStatusController.setPoisPopulated(cat, false);
                    treeStatusController.setPopulated(cat, false);
                }
            }

            if (plainLoaded) {
                populatePlain();
            } else {
                populateCategories();
                expandEssentialCategories();
            }

            adapter.refreshCheckedState(null);

            // Enables the all-POIs button again after it was disabled in its click handler.
            allPoisButton.setEnabled(true);
        } else {
            // The tree is already built, for example on a plain resume, so only the checked marks
            // are refreshed.
            adapter.refreshCheckedState(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the watcher while paused means text changes made by the system then do not
        // start rebuilds; onResume adds it again.
        searchPois.removeTextChangedListener(searchTextWatcher);

        // Posted to the app's dedicated handler, so saving the cache and updating tracking run
        // after onPause returns.
        App.getInstance().getDedicatedHandler().post(new Runnable() {
            @Override
            public void run() {
                PoiCache.save(App.getInstance(), poiCache);
                App.getInstance().getStrollController().setTrackingPoisWithExcursionAsync(poiCache);
            }
        });

    }

    /**
     * Checked state is rebuilt only from poiCache; any mark not in the cache is dropped.
     */
    private void reselectItems() {
    	treeStatusController.clearChecked();

        for (PointInterest poi : poiCache) {
        	treeStatusController.setChecked(poi, true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The cache may have changed while stopped, so checks are reapplied and the tree redrawn.
        reselectItems();
        manager.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read directly, because the watcher is attached only on the next line and did not see
        // text restored before this point.
        searchString = searchPois.getText().toString().toLowerCase();
        searchPois.addTextChangedListener(searchTextWatcher);
        // Returning true for Enter consumes that key; all other keys are handled as usual.
        searchPois.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //We handle textChangeListener itself, so handle only enter key
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });

        allPoisButton.setBackgroundDrawable(plainLoaded ? backgroundActive
                :backgroundNormal);

        // menuBar is set by setupMenu, so the delayed menu build happens once per activity
        // instance.
        if (menuBar == null) {
            app.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup menuRoot = (ViewGroup) findViewById(R.id.menuFrame);
                    menuRoot.removeAllViews();
                    setupMenu(menuRoot);
                }
            }, SHOW_MENU_DELAY);
        }

        // Starts loading on the first resume and otherwise rebuilds or refreshes the list.
        buildList();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private HashMap<Integer, Boolean> getSelection(AbstractFeature root) {
        HashMap<Integer, Boolean> selectionMap = new HashMap<>();

        if (manager != null) {
            Class<? extends AbstractFeature> cls;
            for (AbstractFeature feature : manager.getChildren(root)) {
                selectionMap.putAll(getSelection(feature));
                cls = feature.getClass();

                if (cls.equals(PointInterest.class)) {
                    selectionMap.put(feature.getCategoryId(), treeStatusController.isChecked((PointInterest) feature));
                } else {
                    selectionMap.put(feature.getId(), treeStatusController.isChecked((Category) feature));
                }
            }

        }

        return selectionMap;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the list mode, expanded categories and search text so they survive recreation.
        outState.putBoolean(plainLoadedKey, plainLoaded);
        outState.putSerializable(PoiListActivity.expandedCatsKey, expandedCategories);
        outState.putString(searchTextKey, searchPois.getText().toString());
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        plainLoaded = state.getBoolean(plainLoadedKey);
        expandedCategories = (HashSet<Integer>) state.getSerializable(expandedCatsKey);
        // This runs before onResume attaches searchTextWatcher, so restoring the text does not
        // trigger a rebuild; onResume then copies it into searchString.
        searchPois.setText(state.getString(searchTextKey));
    }

    /**
     * Optionally switches the sort type of the current mode, shows its icon on the sort button if
     * the menu exists yet, updates the all-POIs background and rebuilds the list.
     */
    private void sortData(boolean toggleSort) {
    	SortType sortType;
    	Drawable icon;
    	
        if (plainLoaded) {
            if (toggleSort) {
                plainListSortType = plainListSortType.toggle(plainListSortType);
            }
            sortType = plainListSortType;

        } else {
            if (toggleSort) {
                // toggle depends only on its argument, so this flips the category sort type even
                // though it is called on plainListSortType.
                categoryListSortType = plainListSortType.toggle(categoryListSortType);
            }
            sortType = categoryListSortType;
        }

        if (sortButton != null) {
        	icon = getResources().getDrawable(sortType.getIconDrawableId());
            sortButton.setIcon(icon);
        }

        allPoisButton.setBackgroundDrawable(plainLoaded ? backgroundActive:backgroundNormal);

        rebuildList();
    }

    private void showExcursionTabs() {
        Intent listIntent = new Intent(getBaseContext(), ExcursionsTabActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the tabs activity forward instead of
        // stacking a new one.
        listIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        listIntent.putExtra("EXCURSION_POI_TAB_KEY", 0);
        listIntent.putExtra("FAVORITES_POI_TAB_KEY", 0);
        startActivity(listIntent);
    }

    private void showLocalityTabs() {
        Intent intent = new Intent(PoiListActivity.this, ExcursionsTabActivity.class);
        intent.putExtra("LOCALITIES_TAB_KEY", 0);
        intent.putExtra("PACKET_ADDONS_TAB_KEY", 0);
        intent.putExtra("currentTabKey", 0);

        startActivity(intent);
    }

    /**
     * Button ids are ActionType ordinals, which mainMenuClickListener maps back to actions. The
     * sort button's first icon comes from categoryListSortType.
     */
    void setupMenu(ViewGroup root) {
        MainMenuButton btnList = new MainMenuButton(this, ActionType.LIST.ordinal(), getResources().getDrawable(R.drawable.list), getResources().getDrawable(R.drawable.btn_grad), getResources().getString(R.string.list_poi));
        MainMenuButton btnMap = new MainMenuButton(this, ActionType.MAP.ordinal(), getResources().getDrawable(R.drawable.shere), getResources().getDrawable(R.drawable.btn_grad), getResources().getString(R.string.map));
        sortButton = new MainMenuButton(this, ActionType.SORT.ordinal(), getResources().getDrawable(categoryListSortType.getIconDrawableId()), getResources().getDrawable(R.drawable.btn_grad), getResources().getString(R.string.sort));

        Drawable backgroundActive = getResources().getDrawable(R.drawable.btn_grad_2);

        btnList.setBackgroundActive(backgroundActive);
        btnMap.setBackgroundActive(backgroundActive);
        sortButton.setBackgroundActive(backgroundActive);

        menuBar = new MainMenuButtonPanel(this, mainMenuClickListener);
        menuBar.addButton(btnList);
        menuBar.addButton(btnMap);
        menuBar.addButton(sortButton);

        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The panel enters from the left in landscape and from the bottom otherwise.
        Animation expand = AnimationUtils.loadAnimation(this, (orientation == Configuration.ORIENTATION_LANDSCAPE ?
                R.anim.grow_from_left : R.anim.grow_from_bottom));

        root.addView(menuBar, panelParams);
        root.startAnimation(expand);
        root.setVisibility(View.VISIBLE);
    }

    /**
     * Ordinals double as menu button ids, so reordering the constants changes which button runs
     * which action.
     */
    private enum ActionType {
        LIST,
        MAP,
        SORT
    }

    /** Performs actions when any of main menu button is clicked. */
	private MainMenuButtonPanel.OnClickListener mainMenuClickListener = new MainMenuButtonPanel.OnClickListener() {

		@Override
		public void onClick(View buttonView, int buttonId) {

            // Turns the button id back into its action through the ordinal set in setupMenu.
            ActionType type = ActionType.values()[buttonId];

            switch (type) {
                case MAP:
                    startActivity(new Intent(getBaseContext(), MapMainActivity.class));
                    break;
                case SORT:
                    sortData(true);
                    break;
                case LIST:
                    showExcursionTabs();
                    break;
                default: break;
            }

		}
		
	};

    /**
     * Every text change rebuilds the list: any non-empty text switches to the filtered flat list
     * and empty text returns to the category tree.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            plainLoaded = text.length() > 0;
            searchString = text.toString().toLowerCase();
            sortData(false);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        @Override
        public void afterTextChanged(Editable arg0) {}
    };

    public boolean isLoadInProgress() {
        return loadInProgress;
    }

    public void setLoadInProgress(boolean loadInProgress) {
        this.loadInProgress = loadInProgress;
    }

    @Override
    public Loader<List<PointInterest>> onCreateLoader(int id, Bundle args) {
        // The loader loads the POIs of the current locality by its id.
        return new PoiListLoader(PoiListActivity.this, locality.getId());
    }

    @Override
    public void onLoadFinished(Loader<List<PointInterest>> loader, List<PointInterest> result) {
        Log.v(TAG, "poi load finished");

        setLoadInProgress(false);

        // If the tree was torn down meanwhile, the result is dropped, though the loading flag is
        // already cleared.
        if (treeBuilder == null || manager == null) {
            // invalidated tree
            return;
        }

        PoiListLoader poiLoader = (PoiListLoader) loader;
        // The loaded maps replace the earlier ones, and POIs are regrouped from scratch below.
        loadedCategories = poiLoader.getLoadedCategories();
        loadedCategoryLevels = poiLoader.getLoadedCategoryLevels();
        loadedPois.clear();

        // Only items that pass the plain-POI filter are kept, grouped by parent id.
        for (PointInterest poi : Util.filter(result, Util.PLAIN_POI_FILTER)) {
            loadedPois.addValue(poi.getParentId(), poi);
        }

        // loadInProgress is already false here, so populatePlain builds the real list instead of a
        // placeholder.
        if (plainLoaded) {
            populatePlain();
        } else {
            populateCategories();
            expandEssentialCategories();
        }

        Log.i("PersonalGuide","PoiListActivity: data loaded");

        // Removes the placeholder that buildList added before loading started.
        PoiListAdapter.IndeterminateChild loaderItem = removeLoader(-64001);
        if (loaderItem != null && manager.isInTree(loaderItem)) {
            manager.removeNodeRecursively(loaderItem);
        }

        adapter.refreshCheckedState(null);

        adapter.notifyDataSetChanged();

        allPoisButton.setEnabled(true);

        // With the load finished, the empty text now depends only on whether the adapter has
        // items.
        updateEmptyTextIndicator();
    }

    @Override
    public void onLoaderReset(Loader<List<PointInterest>> arg0) {}
}

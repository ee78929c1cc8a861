/*
 * Shows the points of interest held in the shared PoiCache as a list that can be searched and
 * sorted, inside an ExcursionsTabActivity parent. The dataFiller runnable does all list
 * rebuilding. It copies the cache into allItemsFiltered through the lowercase search filter, sorts
 * by the current SortType, toggles the empty text, and creates the adapter on its first run.
 * Cache-change and GPS listeners recompute distances and post refreshes through the app's main
 * handler; both are subscribed in onStart and removed in onStop. The bottom menu is built after a
 * delay, and whether the clear dialog was open is saved in onStop so that onStart can reopen it.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.PlainPoiListAdapter;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.PointInterest;
import com.Melrario.dialogs.DialogCreator;
import com.Melrario.dialogs.DialogHolder;
import com.Melrario.model.FeatureInfo;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.service.PoiCache;
import com.Melrario.view.MainMenuButton;
import com.Melrario.view.MainMenuButtonPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.util.Listener;
import org.mapsforge.core.model.GeoPoint;

public class ChosenPoisListActivity extends Activity {

  /**
   * Delay in milliseconds passed to postDelayed in onStart before setupMenu runs.
   */
  public static final int SHOW_MENU_DELAY = 800;
  /**
   * Each menu button's id is one of these ordinals, and the click handler maps it back with
   * values()[buttonId], so this order must match the ids given in setupMenu.
   */
  private static enum ActionType {
    MAP,
    SORT,
    CLEAR
  }
  private MainMenuButtonPanel menuBar;
  private MainMenuButton sortButton;
  private ListView mListView;
  private TextView mTextEmpty;
  private PlainPoiListAdapter adapter;

  /**
   * Filtered and sorted copy of the cache that the adapter shows; it is cleared and refilled in
   * place, so the adapter keeps the same list object.
   */
  private List<PointInterest> allItemsFiltered = new ArrayList<PointInterest>();
  private SortType sortType = SortType.BY_NAME;
  private int orientation;
  private EditText searchField;
  /**
   * Lowercase search text, or null when the parent had none saved; it is matched as a substring of
   * lowercased names.
   */
  private String filter;

  private DataServiceBinder dataBinder;
  private App app;
  private ExcursionsTabActivity parent;
  private StrollController strollController;
  private PoiCache cache;
  /**
   * Preference key recording whether the clear confirmation was open when the activity stopped.
   */
  public static final String PERFORM_CLEAR_DIALOG_SHOWN = "perform_clear_favorites_dialog_shown";

  private DialogHolder performClearDialogHolder;
  /**
   * Empties the on-screen list, then the shared cache, then resets the stroll controller's state.
   */
  private DialogCreator.OnAcceptListener mOnPerformClearAcceptListener = new DialogCreator.OnAcceptListener() {
    @Override
    public void onAccept() {
      adapter.removeAll(mListView);
      cache.clear();
      strollController.resetState(true);
    }
  };
  /**
   * Recomputes distances for every cached item, not just the filtered ones, then posts a full list
   * rebuild through the main handler instead of running it here.
   */
  private Listener poiCacheChangedListener =  new Listener() {
    @Override
    public void onListen() {
      setDistances(cache);
      app.getMainHandler().post(dataFiller);
    }
    // Returns a hash derived from a constant string, so every instance of this listener hashes
    // alike.
    @Override
    public int hashCode() {
      return "poiCacheChangedListener".hashCode();
    }
  };
  private Runnable dataFiller = new Runnable() {
    @Override
    public void run() {
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      // Filtering clears and refills allItemsFiltered, so sorting has to come after it.
      filterItems(filter);
      sortType.sort(sortType, allItemsFiltered);

      if (allItemsFiltered.isEmpty() == false) {
        mTextEmpty.setVisibility(View.GONE);
      } else {
        mTextEmpty.setVisibility(View.VISIBLE);
      }

      // The adapter is created only once and wraps allItemsFiltered itself; later runs just notify
      // it of changes.
      if (adapter == null) {
        adapter = new PlainPoiListAdapter(ChosenPoisListActivity.this, allItemsFiltered, R.layout.favorite_poi_list_item);
        mListView.setAdapter(adapter);
        adapter.setOnRemoveButtonClickedListener(new PlainPoiListAdapter.OnRemoveButtonClickListener() {

          @Override
          public void onRemoveButtonClicked(PointInterest item) {
            // Drops the item from the cache and stops tracking it by category id; the empty text
            // is shown only once the whole cache is empty, not just the filtered view.
            cache.remove(item);
            strollController.removeTrackingPoi(item.getCategoryId());

            if (cache.isEmpty()) {
              mTextEmpty.setVisibility(View.VISIBLE);
            }
          }
        });
        adapter.setOnInfoButtonClickedListener(new PlainPoiListAdapter.OnInfoButtonClickListener() {
          @Override
          public void onInfoButtonClicked(PointInterest item) {
            FeatureInfo model = new FeatureInfo();
            model.setFeature(item);

            FeatureInfoActivity.startActivity(
                ChosenPoisListActivity.this, model);
          }
        });
        adapter.setOnItemClickListener(new PlainPoiListAdapter.OnItemClickListener() {
          @Override
          public void onItemClicked(PointInterest item) {

            // Opens the map with the SHOW_POI action, the item's category id as poi_id and
            // no_widget set to true, then closes this screen.
            Intent showPoiIntent =
                new Intent(ChosenPoisListActivity.this, MapMainActivity.class);
            showPoiIntent.setAction("com.Melrario.intent.action.SHOW_POI");
            showPoiIntent.putExtra("no_widget", true);
            showPoiIntent.putExtra("poi_id",
                item.getCategoryId());
            startActivity(showPoiIntent);
            finish();
          }
        });

      } else {
        adapter.notifyDataSetChanged();
      }
    }
  };


  // Invoked by name through Listener("onLocationChanged")
  private Listener gpsListener = new Listener("onLocationChanged") {
    // The location argument is not read; each displayed item's distance comes from the stroll
    // controller, and only the adapter refresh is posted to the main handler.
    void onLocationChanged(GeoPoint location) {
      int distanceToPoi;
      for (PointInterest poi : allItemsFiltered) {

        distanceToPoi = strollController.getDistanceToPoi(poi);
        poi.setDistance(distanceToPoi);
      }
      app.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    };
  };

  /**
   * On every edit, saves the raw text in the parent, stores its lowercase form as the filter, and
   * rebuilds the list synchronously.
   */
  private TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String text = s.toString();
      parent.saveFilter(text);
      filter = text.toLowerCase();
      dataFiller.run();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    orientation = getResources().getConfiguration().orientation;
    app = App.getInstance();
    dataBinder = app.getBrowserServiceConnector().getDataBinder();
    cache = PoiCache.getInstance(this);
    // The parent must be an ExcursionsTabActivity, or this cast throws ClassCastException.
    parent = (ExcursionsTabActivity) getParent();
    
    strollController = app.getStrollController();
    
    setContentView(R.layout.favorites_poi_list);
    findViewById(R.id.root).requestFocus();
    mListView = (ListView) findViewById(android.R.id.list);
    mTextEmpty = (TextView) findViewById(android.R.id.empty);
    // Stays hidden until dataFiller decides whether anything matches.
    mTextEmpty.setVisibility(View.GONE);
    
    ((TextView) findViewById(android.R.id.empty))
      .setText(R.string.favorite_poi_list_empty);
    
    findViewById(R.id.buttonClearSearch).setOnClickListener(
        new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            if (searchField != null) {
              searchField.setText("");
            }
          }
        });

    // The dialog is created once here and only shown or dismissed later.
    performClearDialogHolder =
        DialogCreator.getPerformClearFavorites(this,
            mOnPerformClearAcceptListener);
  }
  
  @Override
  protected void onStart() {
    super.onStart();

    // Removing before subscribing ensures the cache listener is registered just once if it was
    // still subscribed.
    dataBinder.removePoiCacheListener(poiCacheChangedListener);
    dataBinder.subscribePoiCacheListener(poiCacheChangedListener);

    app.subscribeGpsListener(gpsListener);

    // The search field is bound only once. The saved text is set before the watcher is attached,
    // so restoring it neither saves it again nor rebuilds the list.
    if (searchField == null) {
      filter = parent.getFilter(); 
      searchField = (EditText) findViewById(R.id.fieldSearch);
      searchField.setText(filter == null ? "" : filter);
      // Lowercased to match filterItems; it stays null when nothing was saved.
      filter = filter == null ? null : filter.toLowerCase();
      searchField.addTextChangedListener(searchWatcher);
      searchField.setOnKeyListener(new View.OnKeyListener() {
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Enter is consumed here so it has no further effect in the field.
          if (keyCode == KeyEvent.KEYCODE_ENTER) {

            return true;
          }
          return false;
        }
      });
    }

    // The menu is built once, SHOW_MENU_DELAY milliseconds later; menuBar stays null until that
    // runnable runs.
    if (menuBar == null) {
      app.getMainHandler().postDelayed(new Runnable() {

        @Override
        public void run() {
          setupMenu((ViewGroup) findViewById(R.id.menuFrame));
        }
      }, SHOW_MENU_DELAY);
    }

    dataFiller.run();
    boolean dialogShown =
        app.getDefaultPreferences().getBoolean(PERFORM_CLEAR_DIALOG_SHOWN,
            false);
    // Reopens the clear confirmation if it was open when the activity last stopped.
    if (dialogShown) {
      performClearDialogHolder.show();
    }
  }

  private void setDistances(Collection<PointInterest> pois) {
    for (PointInterest poi : pois) {
      poi.setDistance(strollController.getDistanceToPoi(poi));
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    // Saves the cache on every pause, so removals and clears survive the process.
    PoiCache.save(this, cache);
  }
  
  @Override
  protected void onStop() {
    super.onStop();

    dataBinder.removePoiCacheListener(poiCacheChangedListener);
    app.removeGpsListener(gpsListener);
    
    // The showing state is recorded before the dialog is dismissed; dismissing first would always
    // store false.
    app.getDefaultPreferences().edit()
        .putBoolean(PERFORM_CLEAR_DIALOG_SHOWN,
            performClearDialogHolder.isShowing()).commit();

    if (performClearDialogHolder.isShowing()) {
      performClearDialogHolder.dismiss();
    }
  }


  /**
   * Sort orders for the list, each with the icon the sort button shows while that order is active.
   */
  public enum SortType {

    BY_NAME(R.drawable.sort_by_name_asc),
    BY_DISTANCE(R.drawable.sort_by_distance_asc);
    private Comparator<PointInterest> nameComparator =
        new Comparator<PointInterest>() {

          @Override
          public int compare(PointInterest lhs, PointInterest rhs) {
            return lhs.getName().compareTo(rhs.getName());
          }
        };

    private Comparator<PointInterest> distanceComparator =
        new Comparator<PointInterest>() {

          @Override
          public int compare(PointInterest lhs, PointInterest rhs) {
            // Ascending by distance; for example 120 and 45 give 75, so the item at 45 sorts
            // first.
            return lhs.getDistance() - rhs.getDistance();
          }
        };
    private int iconDrawableId;

    SortType(int iconDrawableId) {
      this.iconDrawableId = iconDrawableId;
    }

    /**
     * Uses the argument rather than this constant: BY_NAME gives BY_DISTANCE, and any other value
     * gives BY_NAME.
     */
    public SortType toggle(SortType type) {
      return type.equals(BY_NAME) ? BY_DISTANCE : BY_NAME;
    }

    public int getIconDrawableId() {
      return iconDrawableId;
    }

    /**
     * The comparator is chosen from the argument, not this constant; the list is sorted in place.
     */
    public void sort(SortType type, List<PointInterest> pois) {
      Comparator<PointInterest> cmp;

      if (type.equals(BY_NAME)) {
        cmp = nameComparator;
      }
      else {
        cmp = distanceComparator;
      }

      Collections.sort(pois, cmp);
    }
  }

  /**
   * Matches are first gathered in a HashSet, which drops items equal under PointInterest's equals
   * and hashCode and loses cache order, so callers sort afterwards. Example: the filter "park"
   * keeps "Central Park" because names are lowercased before the contains check.
   */
  private void filterItems(String filter) {
    allItemsFiltered.clear();
    Set<PointInterest> items = new HashSet<PointInterest>();

    if (filter == null) {
      items.addAll(cache);
    }
    else {
      for (PointInterest poi : cache) {
        if (poi.getName().toLowerCase().contains(filter)) {
          items.add(poi);
        }
      }
    }
    allItemsFiltered.addAll(items);
  }
  private MainMenuButtonPanel.OnClickListener mainMenuClickListener =
      new MainMenuButtonPanel.OnClickListener() {

    @Override
    public void onClick(View buttonView, int buttonId) {

      // Turns the button id back into an ActionType through its ordinal.
      ActionType type = ActionType.values()[buttonId];

      switch (type) {
      case MAP:
        Intent showPoiIntent =
            new Intent(ChosenPoisListActivity.this, MapMainActivity.class);
        startActivity(showPoiIntent);
        finish();
        break;
      case SORT:
        // Switches to the other order, updates the button icon to match it, then rebuilds the
        // list.
        sortType = sortType.toggle(sortType);
        Drawable icon = getResources().getDrawable(sortType.getIconDrawableId());
        sortButton.setIcon(icon);
        dataFiller.run();
        
        break;
      case CLEAR:
        // The confirmation appears only when the adapter has rows to clear.
        if (adapter.getCount() > 0) {
          performClearDialogHolder.show();
        }
      }
    }
  };

  void setupMenu(ViewGroup root) {

    menuBar = new MainMenuButtonPanel(this, mainMenuClickListener);
    Resources res = this.getResources();

    int height =
      ((ExcursionsTabActivity) getParent()).getTabHeight();
    // The panel's height reduction is the parent's tab height plus 2.
    menuBar.setHeightDecreasor(height + 2);
    
    MainMenuButton map =
      new MainMenuButton(this, ActionType.MAP.ordinal(),
          res.getDrawable(R.drawable.shere),
          res.getDrawable(R.drawable.btn_grad),
          getString(R.string.map));
    
    sortButton =
      new MainMenuButton(this, ActionType.SORT.ordinal(),
          res.getDrawable(sortType.getIconDrawableId()),
          res.getDrawable(R.drawable.btn_grad),
          res.getString(R.string.sort));
    
    MainMenuButton clearAll =
      new MainMenuButton(this, ActionType.CLEAR.ordinal(),
          res.getDrawable(R.drawable.icon_remove_all),
          res.getDrawable(R.drawable.btn_grad),
          getString(R.string.clear_all));
    
    Drawable backgroundActive = res.getDrawable(R.drawable.btn_grad_2);
    
    map.setBackgroundActive(backgroundActive);
    sortButton.setBackgroundActive(backgroundActive);
    clearAll.setBackgroundActive(backgroundActive);
    
    menuBar.addButton(map);
    menuBar.addButton(sortButton);
    menuBar.addButton(clearAll);
    
    RelativeLayout.LayoutParams panelParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    
    // Grows from the left in landscape and from the bottom otherwise, using the orientation
    // captured in onCreate.
    Animation expand =
        AnimationUtils.loadAnimation(this,
            orientation == Configuration.ORIENTATION_LANDSCAPE ?
                R.anim.grow_from_left : R.anim.grow_from_bottom);
    
    root.addView(menuBar, panelParams);
    root.startAnimation(expand);
    root.setVisibility(View.VISIBLE);
  }
}

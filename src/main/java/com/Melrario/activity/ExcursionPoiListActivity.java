/*
 * Shows the points of interest of the excursion chosen in the app as a sortable list, with each
 * item's distance from the user. onCreate asks the chosen excursion handler for the excursion,
 * then asks the data binder for that excursion's points in the current locality. The result comes
 * back through poiRequestCallback, which posts a DataFiller to the main handler to refill the
 * shared items list and build the adapter the first time. GPS updates recompute distances in that
 * same list. A bottom menu panel with map and sort buttons is added shortly after the first
 * resume.
 */
package com.Melrario.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.Melrario.R;
import com.Melrario.controller.PlainPoiListAdapter;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.model.FeatureInfo;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.view.MainMenuButton;
import com.Melrario.view.MainMenuButtonPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.raldarix.ticker.util.Listener;
import org.mapsforge.core.model.GeoPoint;

public class ExcursionPoiListActivity extends ListActivity{
		
	private ExcursionHandler excursionHandler;
	private App app;

	/**
	 * Backing list for the adapter; DataFiller, the GPS listener and the sort action all change
	 * this one list in place and then notify the adapter.
	 */
	private List<PointInterest> items = new ArrayList<>();

	private PlainPoiListAdapter adapter;
	private StrollController strollController;
	
	private DataServiceBinder dataBinder;
	
	private int orientation;
	private ChosenPoisListActivity.SortType sortType = ChosenPoisListActivity.SortType.BY_NAME;
	private MainMenuButtonPanel menuBar;
	private MainMenuButton sortButton;

	private	enum ActionType {
		MAP,
		SORT,
		CLEAR
	}
	
	/**
	 * Distances are set on the loaded points before posting, so the list and adapter are only
	 * touched later, inside the DataFiller run by the main handler.
	 */
	private BrowserDataService.RequestCallback poiRequestCallback = new BrowserDataService.RequestCallback() {			
		@Override
		public void onExcursionPoisLoaded(List<PointInterest> pois) {
			Log.i("PersonalGuide", "Excursion pois loaded: " + pois);
			setDistances(pois);
            app.getMainHandler().post(new DataFiller(pois));
    	}
	};
	
	/**
	 * Replaces the list contents with one loaded batch; the adapter and its click listeners are
	 * created on the first run only and reused after that.
	 */
	private class DataFiller implements Runnable {
        	
    	private List<PointInterest> pois;
    	
    	public DataFiller(List<PointInterest> pois) {
			this.pois = pois;
    	}

    	@Override
		public void run() {
				items.clear();
				// The adapter is told about the emptied list before the refill, so it sees the
				// cleared state before the new items are added.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
				items.addAll(pois);
                // New points are sorted with whatever sort type the menu currently has selected,
                // so a reload keeps the user's chosen order.
                sortType.sort(sortType, items);

                if (adapter == null) {
                    adapter = new PlainPoiListAdapter(ExcursionPoiListActivity.this, 
                    		items, R.layout.excursion_poi_list_item);
                    
                    getListView().setAdapter(adapter);
                    adapter.setOnInfoButtonClickedListener(new PlainPoiListAdapter.OnInfoButtonClickListener() {								
						@Override
						public void onInfoButtonClicked(PointInterest item) {
							FeatureInfo model = new FeatureInfo();
							model.setFeature(item);
							FeatureInfoActivity.startActivity(ExcursionPoiListActivity.this, model);
						}
	                });
	                adapter.setOnItemClickListener(new PlainPoiListAdapter.OnItemClickListener() {								
						@Override
						public void onItemClicked(PointInterest item) {
                            // A tapped point opens the map activity with the SHOW_POI action, the
                            // no_widget flag and the point's category id under poi_id; this list
                            // activity is then finished.
                            Intent showPoiDescription = new Intent(ExcursionPoiListActivity.this, MapMainActivity.class);
                            showPoiDescription.setAction("com.Melrario.intent.action.SHOW_POI");
                            showPoiDescription.putExtra("no_widget", true);
                            showPoiDescription.putExtra("poi_id", item.getCategoryId());
                            startActivity(showPoiDescription);
                            finish();
						}
					});
                }
                adapter.notifyDataSetChanged();
		}
    };
    
    /**
     * Stores on each point its distance from the stroll controller's current position, as read at
     * the moment of the call.
     */
    private void setDistances(Collection<PointInterest> pois) {
 	   	for (PointInterest poi : pois) {
			poi.setDistance(strollController.getDistanceToPoi(poi));
		}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The orientation is read once here and used later by setupMenu to choose the panel
		// animation.
		orientation = getResources().getConfiguration().orientation;

		app = App.getInstance();
		dataBinder = app.getBrowserServiceConnector().getDataBinder();
		excursionHandler = app.getChosenExcursion();
		strollController = app.getStrollController();
		
		setContentView(R.layout.excursion_poi_list);
		
		// With no chosen excursion nothing is requested, and the list stays empty.
		if (excursionHandler != null) {
			
			excursionHandler.requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {						
				@Override
				public void onExcursionLoaded(Excursion excursion) {
					if (excursion != null) {
						// The locality id is read from the preferences when the excursion arrives,
						// not when the activity is created.
						int currentLocality = AppPreferenceActivity.getCurrentLocalityId(app);
						dataBinder.requestExcursionPois(currentLocality, excursion, poiRequestCallback, false);
					}
				}
			});
		}
	}
	
	@Override
	protected	void	onResume() {
		super.onResume();
		
		// The GPS listener added here is removed again in onStop.
		app.subscribeGpsListener(gpsListener);
		
		// The panel is built only once, since menuBar is set inside setupMenu. The 800 ms delay
		// lets the parent tab bar finish layout first, because its height is read from a view's
		// bottom edge.
		if (menuBar == null) {
			app.getMainHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ViewGroup menuFrame = (ViewGroup)findViewById(R.id.menuFrame);
					setupMenu(menuFrame);
				}
			}, 800);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		app.removeGpsListener(gpsListener);
	}
	
	/**
	 * Listener is given the method name onLocationChanged, and the method below has that name;
	 * shown code never calls it directly.
	 */
	private Listener gpsListener = new Listener("onLocationChanged") {
		
		@SuppressWarnings("unused")
		void onLocationChanged(GeoPoint location) {
			// Distances are updated on the shared points here, but the adapter refresh is posted
			// to the main handler.
			for (PointInterest poi : items) {
				poi.setDistance(strollController.getDistanceToPoi(poi));
			}
			
			app.getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				}
			});
		}
	};

	private MainMenuButtonPanel.OnClickListener mainMenuClickListener = new MainMenuButtonPanel.OnClickListener() {		
		@Override
		public void onClick(View buttonView, int buttonId) {
			// Button ids are ActionType ordinals (see setupMenu), so values()[buttonId] turns them
			// back into the action, for example id 1 maps to SORT.
			ActionType type = ActionType.values()[buttonId];
			switch (type) {
			case MAP:
				Intent intent = new Intent(ExcursionPoiListActivity.this, 
						MapMainActivity.class);
				startActivity(intent);
				finish();
				break;
			case SORT:
				// The next sort type comes from toggle; the button icon is swapped to match it
				// before the list is re-sorted and redrawn.
				sortType = sortType.toggle(sortType);
				Drawable drawable = getResources()
						.getDrawable(sortType.getIconDrawableId());
				sortButton.setIcon(drawable);
				
				sortType.sort(sortType, items);
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case CLEAR:
				break;
			default:
				break;
			}
		}
	};
	
	void setupMenu(ViewGroup rootLayout) {
		menuBar = new MainMenuButtonPanel(this, mainMenuClickListener);
		
		Resources res = getResources();
		// the panel lives inside a tab, so leave room for the tab bar
		int decreasor = ((ExcursionsTabActivity)getParent()).getTabHeight() + 2;
		// The cast to ExcursionsTabActivity requires this activity to be hosted as a tab of it.
		// The height passed to the panel is the tab bar's bottom edge plus 2 pixels.
		menuBar.setHeightDecreasor(decreasor);
		
		// Each button id is the ordinal of its ActionType, which is the mapping that onClick
		// depends on.
		MainMenuButton mapButton = new MainMenuButton(this, ActionType.MAP.ordinal(), res.getDrawable(R.drawable.shere), 
				res.getDrawable(R.drawable.btn_grad), getString(R.string.map));
		sortButton = new MainMenuButton(this, ActionType.SORT.ordinal(), res.getDrawable(sortType.getIconDrawableId()), 
				res.getDrawable(R.drawable.btn_grad), res.getString(R.string.sort));
		Drawable backgroundActive = res.getDrawable(R.drawable.btn_grad_2);
		
		mapButton.setBackgroundActive(backgroundActive);
		sortButton.setBackgroundActive(backgroundActive);
		
		menuBar.addButton(mapButton);
		menuBar.addButton(sortButton);
		
		RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		int animResId;
		
		// The panel grows from the left in landscape and from the bottom in any other orientation.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {	
			animResId = R.anim.grow_from_left;
		}
		else {
			animResId = R.anim.grow_from_bottom;
		}
		
		Animation menuAnimation = AnimationUtils.loadAnimation(
    			ExcursionPoiListActivity.this, animResId);
		
		rootLayout.addView(menuBar, panelParams);
		rootLayout.startAnimation(menuAnimation);
		
		// The menu frame is only made visible after the panel has been added and its animation
		// started.
		rootLayout.setVisibility(View.VISIBLE);
	}
}

/*
 * Lists the points of interest that the browser data service reports as missed, each with its
 * distance from the stroll controller. The adapter is built once, on the first onResume, from a
 * copy of the missed collection; later resumes only redraw it. While resumed, a GPS listener
 * recomputes each missed POI's distance and posts a redraw to the main handler. Info and remove
 * clicks report the item to the data service as relieved, and a plain item click caches the POI,
 * opens the map on it and closes this list.
 */
package com.Melrario.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.PlainPoiListAdapter;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.PointInterest;
import com.Melrario.model.FeatureInfo;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.PoiCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.raldarix.ticker.util.Listener;
import org.mapsforge.core.model.GeoPoint;

public class PoiMissedListActivity extends ListActivity {

	public static final String ACTION_SHOW_MISSED_POIS = "com.Melrario.intent.action.SHOW_MISSED_POIS";
	
	private StrollController mStrollController;
	private PlainPoiListAdapter mAdapter;
	private App mApp;
	private BrowserDataService mBrowserDataservice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout's android.R.id.empty view is relabelled just below; ListActivity shows it in
		// place of the list when the adapter has no rows.
		setContentView(R.layout.excursion_poi_list);
		
		((TextView) findViewById(android.R.id.empty)).setText(R.string.poi_missed_list_empty);
		
		mApp = App.getInstance();
		mBrowserDataservice = BrowserDataService.getInstance();
		mStrollController = mApp.getStrollController();
	}
	
	// Invoked by name ("onLocationChanged") through the Listener
	private Listener mGpsListener = new Listener("onLocationChanged") {
		
		// Distances are written onto the POI objects themselves. The adapter's list was copied
		// from the same collection, so it shares these objects and a redraw shows the new values.
		// The redraw is posted because adapter notifications belong on the main thread. The null
		// check covers a fix that arrives before onResume has built the adapter.
		void onLocationChanged(GeoPoint location) {
			for (PointInterest poi: mBrowserDataservice.getMissedPois()) {
				poi.setDistance(mStrollController.getDistanceToPoi(poi));
			}
			
			mApp.getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if (PoiMissedListActivity.this.mAdapter != null)
						PoiMissedListActivity.this.mAdapter.notifyDataSetChanged();
				}
			});			
		}
	};	
	
	/**
	 * This is the same update the GPS listener makes. It runs once when the adapter is built, so
	 * the first draw already has distances before any fix arrives.
	 */
	private void setDistances(Collection<PointInterest> pois) {
		for (PointInterest poi: pois) {
			poi.setDistance(mStrollController.getDistanceToPoi(poi));
		}
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removeGpsListener in onPause.
		mApp.subscribeGpsListener(mGpsListener);
		
		// The list is a copy of the missed collection taken at this moment. The else branch only
		// redraws and does not read that collection again.
		if (mAdapter == null) {
			
			List<PointInterest> poiList = new ArrayList<PointInterest>(mBrowserDataservice.getMissedPois());
			mAdapter = new PlainPoiListAdapter(this, poiList, R.layout.favorite_poi_list_item);
			setDistances(mBrowserDataservice.getMissedPois());
			
			mAdapter.setOnInfoButtonClickedListener(new PlainPoiListAdapter.OnInfoButtonClickListener() {
				
				@Override
				public void onInfoButtonClicked(PointInterest item) {
					Log.i("PersonalGuide", "info clicked");
					
					FeatureInfo infoModel = new FeatureInfo();
					
					infoModel.setFeature(item);
					FeatureInfoActivity.startActivity(PoiMissedListActivity.this, infoModel);
					
					// Opening the info screen counts as dealing with the miss, so the item is
					// reported as relieved, just as the remove button does.
					BrowserDataService.getInstance().notifyPoiMissRelieved(item);
				}
			});
			
			mAdapter.setOnRemoveButtonClickedListener(new PlainPoiListAdapter.OnRemoveButtonClickListener() {

				@Override
				public void onRemoveButtonClicked(PointInterest item) {
					BrowserDataService.getInstance().notifyPoiMissRelieved(item);					
				}
			});
			
			mAdapter.setOnItemClickListener(new PlainPoiListAdapter.OnItemClickListener() {
				
				@Override
				public void onItemClicked(PointInterest item) {

					// The POI is cached and also sent whole as a parcelable, with its category id
					// under poi_id. The list then finishes, so back from the map does not return
					// to it.
					PoiCache.getInstance(PoiMissedListActivity.this).add(item);
					
					Intent splashScreenIntent = new Intent(PoiMissedListActivity.this, MapMainActivity.class);
					splashScreenIntent.setAction("com.Melrario.intent.action.SHOW_POI");
					splashScreenIntent.putExtra("no_widget", true);
					splashScreenIntent.putExtra("poi_id", item.getCategoryId());
					splashScreenIntent.putExtra("poi_parcelable", (Parcelable) item);
					PoiMissedListActivity.this.startActivity(splashScreenIntent);
					PoiMissedListActivity.this.finish();
				}
			});
			
			getListView().setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mApp.removeGpsListener(mGpsListener);
	}
	
	
	
}

/*
 * Offers the ways to start the chosen excursion as an expandable menu and hands the picked mode
 * back as the activity result code. onCreate asks the chosen excursion handler for the excursion,
 * then asks the data binder for its points of interest. When they arrive, buildMenuItems builds
 * four groups whose enabled state depends on the excursion's use-order and reversed flags, and the
 * adapter is set. Each enabled item carries a QCall built against the alias that onPicked declares
 * in its @Async annotation, with one ExcursionLogicDispatcher response code as its argument.
 * onPicked sets that code as the result and finishes; an excursion with no points shows a toast
 * and finishes instead.
 */
package com.Melrario.activity;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.controller.MenuListAdapter;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.excursion.ExcursionLogicDispatcher;
import com.Melrario.service.BrowserDataService;
import com.Melrario.util.PoiSet;

import java.util.ArrayList;
import java.util.List;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

public class PickExcursionModeActivity extends ExpandableListActivity {
	
	/**
	 * Request code to check what the child location mode is selected 
	 */
	public static final int REQUEST_CODE_PICK_EXCURSION_MODE = 1010;
	
	/**
	 * Application instance
	 */
	private App app;

	/**
	 * PointInterests list
	 */
	private ArrayList<PointInterest> pois;
	
	/**
	 * List of menu groups 
	 */
	private ArrayList<MenuListAdapter.MenuGroup> groups;
	
	/**
	 * Adapter for ExpandableListView
	 */
	private MenuListAdapter adapter;
	
	private static final String actionAlias = "action";
	
	/**
	 * Excursion to process
	 */
	private Excursion selExcursion;

	/**
	 * Run this runnable if user have selected an excursion without POIs
	 */
	private Runnable NoPoisRunnable = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(PickExcursionModeActivity.this, 
					getString(R.string.excursion_has_no_pois), 
					Toast.LENGTH_SHORT)
					.show();
			
			finish();
		}
	};
	
	/**
	 * This method builds menu groups
	 */
	private void buildMenuItems() {
		// All four groups share this group layout and add the same two icon resources set to 0.
		final int closestGroupViewId = R.layout.excursion_list_group;
		
		// Holds the negation of isUseOrder(), so the closest group gets children only when the
		// excursion does not use order, and is disabled otherwise.
		final boolean useOrder = !selExcursion.isUseOrder();
		
		final String strStart = getString(R.string.move_to_start_poi);
		final String strEnd = getString(R.string.move_to_end_poi);
		
		// onCreate calls this only once pois is non-empty; get(0) and get(size - 1) below would
		// throw if the plain list were empty.
		final List<PointInterest> plainPois = 
				PoiSet.buildPlain(pois); 
		
		// With a single point, first and last are the same point.
		final PointInterest lastPoi = plainPois.get(plainPois.size() - 1); 
		final PointInterest firstPoi = plainPois.get(0);
		
		String moveBackStr = strStart;
		
		// The start string is formatted with the last point's name, and only if it contains a %s
		// placeholder.
		if (moveBackStr.contains("%s")) {
			moveBackStr = String.format(moveBackStr, lastPoi.getName());
		}
		
		String moveToEndStr = strEnd;
		
		if (moveToEndStr.contains("%s")) {
			moveToEndStr = String.format(moveToEndStr, firstPoi.getName());
		}
		
		// This group has no action of its own; choices within it come from its children.
		MenuListAdapter.MenuGroup closestGroup = new MenuListAdapter.MenuGroup(closestGroupViewId, 
				R.string.begin_from_the_starting_point, null);
		
		closestGroup.addIconResource(R.id.divider, 0);
		closestGroup.addIconResource(R.id.arrowImage, 0);

		if (!useOrder) {
			closestGroup.setDisabled(true);
			
		} else {
			MenuListAdapter.MenuChild moveBackChild = new MenuListAdapter.MenuChild(R.layout.main_menu_child, R.id.title, moveBackStr);
			moveBackChild.setAction(Util.QCall(PickExcursionModeActivity.this, actionAlias).args(ExcursionLogicDispatcher.RESPONSE_NEAREST_FORWARD));
			closestGroup.addChild(moveBackChild);
			
			MenuListAdapter.MenuChild moveToEndChild = new MenuListAdapter.MenuChild(R.layout.main_menu_child, R.id.title, moveToEndStr);
			moveToEndChild.setAction(Util.QCall(PickExcursionModeActivity.this, actionAlias).args(ExcursionLogicDispatcher.RESPONSE_NEAREST_BACKWARD));
			closestGroup.addChild(moveToEndChild);

			// The move-to-end child stays in the list but is disabled unless the excursion is
			// reversed.
			if (!selExcursion.isReversed()) {
				moveToEndChild.setDisabled(true);
			}
		}

		groups.add(closestGroup);

		// The standalone group is added on every path, always with an action and never disabled.
		QCall groupAction = Util.QCall(PickExcursionModeActivity.this, actionAlias).args(ExcursionLogicDispatcher.RESPONSE_STANDALONE); 
		MenuListAdapter.MenuGroup standAloneGroup = new MenuListAdapter.MenuGroup(closestGroupViewId, R.string.standalone_playback, groupAction);
		
		standAloneGroup.addIconResource(R.id.divider, 0);
		standAloneGroup.addIconResource(R.id.arrowImage, 0);
		groups.add(standAloneGroup);
		
		// POI pick menu group
		String beginFromStartPoi = getString(R.string.begin_from_start_poi);
		if (beginFromStartPoi.contains("%s")) {
			// Formats with the point object itself, so its toString() fills the placeholder rather
			// than getName().
			beginFromStartPoi = String.format(beginFromStartPoi, firstPoi);
		}
		
		groupAction = Util.QCall(PickExcursionModeActivity.this, actionAlias).args(ExcursionLogicDispatcher.RESPONSE_MOVE_FORWARD);
		
		MenuListAdapter.MenuGroup poiPickMenuGroup = new MenuListAdapter.MenuGroup(closestGroupViewId, 0, groupAction);
		
		poiPickMenuGroup.addIconResource(R.id.divider, 0);
		poiPickMenuGroup.addIconResource(R.id.arrowImage, 0);
		
		poiPickMenuGroup.setTitle(beginFromStartPoi);
		groups.add(poiPickMenuGroup);
		
		String beginFromLastPoi = getString(R.string.begin_from_last_poi);
		if (beginFromLastPoi.contains("%s")) {
			beginFromLastPoi = String.format(beginFromLastPoi, lastPoi);
		}
		
		// Enabled only when the excursion does not use order and is reversed; for example
		// isUseOrder() false and isReversed() true enables it.
		boolean enabled = !selExcursion.isUseOrder() && selExcursion.isReversed();
		
		// A disabled group gets a null action as well as the disabled flag.
		groupAction = null;

		if (enabled) {
			groupAction = Util.QCall(PickExcursionModeActivity.this, actionAlias).args(ExcursionLogicDispatcher.RESPONSE_MOVE_BACKWARD);
		}
		
		poiPickMenuGroup = new MenuListAdapter.MenuGroup(closestGroupViewId, 0, groupAction);
		
		poiPickMenuGroup.addIconResource(R.id.divider, 0);
		poiPickMenuGroup.addIconResource(R.id.arrowImage, 0);
		poiPickMenuGroup.setTitle(beginFromLastPoi);
		
		if (!enabled) {
			poiPickMenuGroup.setDisabled(true);
		}
		
		groups.add(poiPickMenuGroup);
	}

	/**
	 * Called when a menu item is picked; returns
	 * the picked code as the activity result
	 * 
	 * @param action
	 */
	@Async(alias = actionAlias)
	void onPicked(int action) {
		Log.i("PersonalGuide", "Picked: " + action);

		// The dispatcher response code passed in becomes the result code the caller receives.
		setResult(action); 
		finish();
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.menu_layout);
		
		pois = new ArrayList<PointInterest>();
		groups = new ArrayList<MenuListAdapter.MenuGroup>();

		app = App.getInstance();
		
		// With no chosen excursion there is nothing to offer, so the activity finishes at once.
		final ExcursionHandler excursionHandler = app.getChosenExcursion();
		
		if (excursionHandler == null) {
			Log.e("PersonalGuide", "Excursion was not chosen!");
			finish();
			return;
		}
		
		excursionHandler.requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {
			
			@Override
			public void onExcursionLoaded(final Excursion excursion) {
				selExcursion = excursion;
				
				BrowserDataService.RequestCallback reqCallback = new BrowserDataService.RequestCallback() {
					
					@Override
					public void onExcursionPoisLoaded(List<PointInterest> excursionPois) {
						// Points are added before the emptiness check, so an empty result list
						// routes to NoPoisRunnable and no menu is built.
						pois.addAll(excursionPois);
						if (pois.isEmpty()) {
							runOnUiThread(NoPoisRunnable);
							return;
						}
						buildMenuItems();
						adapter = new MenuListAdapter(PickExcursionModeActivity.this, 
								getExpandableListView(), groups);
						setListAdapter(adapter);
					}
				};
				
				// The locality id comes from the app preferences and selects which locality's
				// points are requested.
				int localityId = AppPreferenceActivity.getCurrentLocalityId(app);
				app.getBrowserServiceConnector()
				.getDataBinder()
				.requestExcursionPois(localityId, excursion, reqCallback, true);
			}
		});
	}
}

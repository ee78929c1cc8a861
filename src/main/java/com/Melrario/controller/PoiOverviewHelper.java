package com.Melrario.controller;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;

import java.util.Collection;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.model.GeoPoint;

/**
 * This class contains an iterating calculation helper which tries to fit the
 * all passed POIs into the visible map.
 * 
 * 
 */
public class PoiOverviewHelper {

	/**
	 * The center persists across passes, so the map is centered only on the first pass; later
	 * passes only zoom out.
	 */
	WindowManager windowManager;
	Collection<PointInterest> pois;
	MapView mapView;
	GeoPoint center;
	double minLatitude;
	double minLongitude;
	double maxLatitude;
	double maxLongitude;

	public PoiOverviewHelper(Context ctx, MapView mv,
			Collection<PointInterest> targetPois) {
		this.windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		this.mapView = mv;
		this.pois = targetPois;
	}

	/**
	 * Create a PoiOverviewHelper for the given MapView, fit the view and show
	 * all the POIs on the given excursion
	 * 
	 * @param handler
	 */
	public static void fitViewToExcursion(final MapView mv,
			ExcursionHandler handler) {
		/* Create instance of callback which be called onExcursionPois loaded */
		final BrowserDataService.RequestCallback reqCallback = new BrowserDataService.RequestCallback() {
			@Override
			public void onExcursionPoisLoaded(List<PointInterest> result) {
				// excursion can be unavailable and any other bound failure
				if (mv != null && result != null && !result.isEmpty()) {
					PoiOverviewHelper helper = new PoiOverviewHelper(
							App.getInstance(), mv, result);
					helper.fitView();
				}
			}
		};

		if (handler == null) {
			return;
		}

		// The locality is read when the request is made, not when the excursion arrives.
		final int localityId = AppPreferenceActivity.getCurrentLocalityId(App
				.getInstance());
		handler.requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {
			@Override
			public void onExcursionLoaded(Excursion result) {
				DataServiceBinder dataBinder = App.getInstance()
						.getBrowserServiceConnector().getDataBinder();

				// Without a data binder the POI request is silently dropped.
				if (dataBinder != null) {
					dataBinder.requestExcursionPois(localityId, result, reqCallback,
							false);
				}
			}
		});
	}

	/**
	 * Build internal map view bounds
	 */
	private void calculateBounds() {
		// determine visible map boundaries
		Display defaultDisplay = windowManager.getDefaultDisplay();

		// Bounds come from the full display size, not the map view's. Screen y grows downward, so
		// the bottom-left corner gives the minimum latitude and the top-left corner the maximum.
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		Projection projection = mapView.getProjection();

		minLatitude = projection.fromPixels(0, height).latitude;
		maxLatitude = projection.fromPixels(0, 0).latitude;
		minLongitude = projection.fromPixels(0, 0).longitude;
		maxLongitude = projection.fromPixels(width, 0).longitude;
	}

	/**
	 * Establishes the view on all POIs
	 * 
	 * Centers the map on the POIs and zooms out step by step until all of them
	 * are visible or the minimum zoom level is reached.
	 * 
	 * In comments: phase 1 - algorithm's preparation phase phase 2 -
	 * calculation phase - do iterations to get optimal view settings.
	 */
	// phase 1
	// estimates the area over the map without accounting distribution
	public void fitView() {
		// first, calculating the overall center of gravity point
		if (center == null) {
			center = calculateCenter();
			// With no POIs the map is left untouched.
			if (center == null) {
				return;
			}
			// setting needed center
			mapView.getMapViewPosition().setCenter(center);
		}

		// phase 2
		// iteratively search the approximate size of map exceeds size of
		// window
		if (mapView.getMapZoomControls().getZoomLevelMin() == mapView
				.getMapViewPosition().getZoomLevel()) {
			Log.w("PersonalGuide",
					"AllPoisViewHelper: minimum zoom level has been reached, can't achieve full poi overview");
		} else {
			try {
				if (!checkAllPoisIncludedToView(pois)) {
					Log.i("PersonalGuide",
							String.format("AllPoisViewHelper: Current zoom level doesn't fit poi overview, repeating..."));
					// Zooms out one level and re-runs the check 100 ms later on the main handler,
					// reading fresh bounds each time. The loop ends on a full fit, at minimum zoom
					// or on an IllegalArgumentException.
					mapView.getMapViewPosition().zoomOut();
					App.getInstance().getMainHandler()
							.postDelayed(fitRunnable, 100);
				} else {
					Log.i("PersonalGuide",
							String.format("AllPoisViewHelper: Full poi overview has been reached"));
				}
			} catch (IllegalArgumentException ex) {
				Log.e("PersonalGuide",
						"IllegalArgumentException caught while tried to fit poi overview");
			}
		}
	}

	/**
	 * Runnable posted to the main thread handler to repeat the fitting step
	 */
	private Runnable fitRunnable = new Runnable() {
		@Override
		public void run() {
			fitView();
		}
	};

	/**
	 * Calculate the mean of all POIs coordinates
	 * 
	 * @return GeoPoint of centered POIs or null if no POIs available
	 */
	private GeoPoint calculateCenter() {
		if (pois.size() < 1) {
			return null;
		}

		double lat = 0;
		double lon = 0;
		for (PointInterest i : pois) {
			lat += i.getLatitude();
			lon += i.getLongitude();
		}
		// This is a plain arithmetic mean: POIs at (10, 20) and (12, 24) give (11, 22). Longitudes
		// are not wrapped at ±180.
		return new GeoPoint(lat / pois.size(), lon / pois.size());
	}

	/**
	 * Verify whether all of the given POIs lie within the visible map bounds.
	 * 
	 * @param pois
	 *            Collection of POIs which may be included to the view area.
	 * @return True if all of them included to view.
	 */
	private boolean checkAllPoisIncludedToView(Collection<PointInterest> pois) {
		calculateBounds();
		for (PointInterest i : pois) {
			GeoPoint p = i.getGeoPoint();

			// Compares signed values. A POI counts as visible when lat lies between
			// minLatitude and maxLatitude and lon between minLongitude and maxLongitude;
			// bounds of 50 to 51, for example, accept latitude 50.5.
			if (Double.compare(p.latitude, minLatitude) < 0
					|| Double.compare(maxLatitude,
							p.latitude) < 0
					|| Double.compare(p.longitude,
							minLongitude) < 0
					|| Double.compare(maxLongitude,
							p.longitude) < 0) {
				return false;
			}
		}

		return true;
	}

}

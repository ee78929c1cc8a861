/*
 * Keeps a map view and an enabled flag; requestRedraw returns the flag and logs a debug message
 * when it is false.
 */
package com.Melrario.model;

import android.util.Log;

import org.mapsforge.android.maps.MapView;

public class PoiEffectUpdateListener {
	
	private MapView mapView;
	
	private boolean enabled;
	
	public PoiEffectUpdateListener(MapView mv) {
		mapView = mv;
	}
	
	public void setMapView(MapView mv) {
		mapView = mv;
	}

	public boolean requestRedraw() {
		if (enabled) {
			return true;
		} else {
			Log.d("PersonalGuide", "Effect listener: MapView is not ready yet");
			return false;
		}
	}
	
	public void setEnabled(boolean f) {
		enabled = f;
	}
}

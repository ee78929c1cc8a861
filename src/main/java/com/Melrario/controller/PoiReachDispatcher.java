package com.Melrario.controller;

import android.content.Intent;
import android.media.Ringtone;
import android.os.Vibrator;
import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.dao.PointInterest;

import java.util.HashMap;
import java.util.Map;

/**
 * Fans each reach or leave event out to every named handler. Handlers get the dispatcher back so
 * they can call vibrate, playNotificationRingtone or showPoiPopup.
 */
public class PoiReachDispatcher implements StrollController.OnPoiReachedListener {

	public static final String TAG = PoiReachDispatcher.class.getSimpleName();
	private App app;

	/**
	 * With HashMap storage, the call order among handlers and among listeners is unspecified.
	 */
	private Map<String, OnPoiReachedHandler> handlers;
	private Map<String, OnShowPoiPopupListener> listeners;
	
	public PoiReachDispatcher() {
		app = App.getInstance();
		
		handlers = new HashMap<String, OnPoiReachedHandler>();
		listeners = new HashMap<String, OnShowPoiPopupListener>();
	}

	public void subscribeHandler(OnPoiReachedHandler handler, String name) {
		// A duplicate handler name only warns and replaces the old handler, whereas a duplicate
		// listener name throws.
		if (handlers.containsKey(name)) {
			Log.w(TAG, "PoiReachDispatcher: Such a handler is already registered");
		}
		this.handlers.put(name, handler);
	}

	public boolean removeHandler(String handler) {
		OnPoiReachedHandler h = handlers.remove(handler);
		return (h != null);
	}

	public void removeAllHandlers() {
		handlers.clear();
	}

	/**
	 * Subscribe listener for opening poi popups
	 * 
	 * @param listener
	 * @param name
	 *            Listener name to identify it
	 * @throws IllegalStateException
	 *             If such a listener is already registered
	 */
	public void subscribeListener(
			OnShowPoiPopupListener listener,
			String name) {
		if (listeners.containsKey(name)) {
			throw new IllegalStateException(
					"PoiReachDispatcher: Such a listener is already registered");
		}
		this.listeners.put(name, listener);
	}

	/**
	 * Remove listener by it's name
	 * 
	 * @param listener
	 *            Name of the listener to remove
	 * @return True if such a listener was registered
	 */
	public boolean removeListener(String listener) {
		OnShowPoiPopupListener l = listeners.remove(listener);
		return (l != null);
	}

	/**
	 * Vibrate the device as default handler on POI reaching
	 */
	public void vibrate() {
		Vibrator v = app.getVibrator();
		// The first value is the delay before vibrating, then alternating on and off times in ms:
		// wait 300, on 250, off 220, on 200. A repeat index of -1 plays the pattern once.
		long[] pattern = { 300, 250, 220, 200 };
		v.vibrate(pattern, -1);
	}

	/**
	 * Play default notification ringtone as default handler on POI reaching
	 */
	public void playNotificationRingtone() {
		Ringtone ringtone = app.getRingtone();
		ringtone.play();
	}

	/**
	 * Show POI popup in the 1000 Guides application root. Notifies the popup
	 * listeners and, unless one of them forbids it, launches MapMainActivity
	 * as default handler on POI reaching
	 * 
	 * @param poi
	 *            POI which popup is requested
	 */
	public void showPoiPopup(PointInterest poi) {
		boolean showIntentAllowed = true;
		// Every listener's onShow runs even after one refuses, and a single refusal blocks the
		// intent.
		for (OnShowPoiPopupListener listener : listeners.values()) {
			listener.onShow(poi);
			if (!listener.isShowIntentAllowed()) {
				showIntentAllowed = false;
			}
		}

		if (showIntentAllowed) {
			String packageName = app.getPackageName();
			// The class name is the package name, "activity" and the simple name.
			Intent showPoiIntent = new Intent().setClassName(packageName,
					String.format("%s.activity.%s", packageName,
							MapMainActivity.class.getSimpleName()));
			showPoiIntent.setAction("com.Melrario.intent.action.SHOW_POI");
			showPoiIntent.putExtra("poi_id", poi.getCategoryId());
			// Required because the activity is started from the service's context rather than from
			// an activity.
			showPoiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			app.getBrowserServiceConnector().getDataBinder().getService()
					.startActivity(showPoiIntent);
		}
	}

	@Override
	public void onPoiReached(PointInterest poi, boolean emulated) {
		for (OnPoiReachedHandler handler : handlers.values()) {
			handler.onPoiReached(poi, this, emulated);
		}
	}

	@Override
	public void onPoiLeaving(PointInterest poi) {
		for (OnPoiReachedHandler handler : handlers.values()) {
			handler.onPoiLeaving(poi, this);
		}
	}

	/*
	 * Interfaces and event listeners
	 */
	public interface OnPoiReachedHandler {
		/**
		 * On POI reach event occurred
		 * 
		 * @param poi
		 *            POI which was reached
		 * @param dispatcher
		 *            Event dispatcher
		 * @param emulated
		 *            True if the reach was emulated
		 */
		public void onPoiReached(PointInterest poi,
				PoiReachDispatcher dispatcher, boolean emulated);

		/**
		 * Event of leaving previously reached POI. Called when once the user
		 * leaves POI zone of responsiveness
		 * 
		 * @param poi
		 *            POI which was left
		 * @param dispatcher
		 *            Event dispatcher
		 */
		public void onPoiLeaving(PointInterest poi, PoiReachDispatcher dispatcher);
	}

	public interface OnShowPoiPopupListener {
		/**
		 * Event of showing each POI.
		 * 
		 * @param poi
		 *            POI which description requested.
		 */
		public void onShow(PointInterest poi);

		/**
		 * Tells the 'launcher' will this listener allow intent launching or
		 * not. If at least one listener does not allow it, Intent launching
		 * will be prevented.
		 * 
		 * @return True if Intent launching is allowed.
		 */
		public boolean isShowIntentAllowed();
	}

}

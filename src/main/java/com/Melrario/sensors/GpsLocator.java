/*
 * Tracks the device location from the GPS provider and forwards each fix to a QCall given by the
 * caller, with a watchdog that falls back to stored and network locations when GPS goes quiet.
 * startUpdates creates a GpsStateChecker on the given Ticker and registers this object for GPS
 * fixes; stopUpdates disables the checker and removes the listeners. onLocationChanged stores the
 * fix and its time in lastLocationUpdate, which the checker reads to detect stalls. mState records
 * the active source, so OnProviderChanged hears only about changes between GPS, network and no
 * provider.
 */
package com.Melrario.sensors;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.Melrario.activity.App;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;

public class GpsLocator implements LocationListener, GpsStatus.Listener {
    private LocationManager service;
    private Context context;
    private Location location;
    /**
     * Written in onLocationChanged and read by the checker, possibly from another thread, hence
     * volatile. It starts at 0, so the first check finds it stale unless a fix has already
     * arrived.
     */
    private volatile long lastLocationUpdate;
    private OnProviderChanged onProviderChanged;

    /**
     * Milliseconds GPS may stay silent before the checker treats it as stalled; also the delay
     * before checking starts.
     */
    private int updateInterval = 6000;
    private State mState = State.GPS;
    /**
     * Minimum time in ms between GPS fixes asked of LocationManager; the distance threshold passed
     * with it is 1 metre.
     */
    private long minUpdateInterval = 1000;
    private GpsStateChecker mGpsUpdateListener;
    /**
     * Passed to delay() by the checker after it has handled a stall.
     */
    public static final int UPDATE_FROM_NETWORK_DELAY = 30 * 1000;
    private QCall updateCall;
    private Ticker ticker;

    public static final String TAG = "GpsLocator";


    private enum State {
        NO_PROVIDER, GPS, NETWORK, UNSPECIFIED
    }

    public interface OnProviderChanged {
        void onProviderChanged(String providerName);

        void noAvailableProvider();
    }


    public GpsLocator(Context context, Ticker ticker, QCall updateCall, OnProviderChanged onProviderChanged) {

        this.service = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.ticker = ticker;
        this.context = context;
        this.updateCall = updateCall;
        this.onProviderChanged = onProviderChanged;
    }


    private static final String stopUpdates = "_stopUpdates";

    @Async(alias = stopUpdates)
    public void stopUpdates() {
        Log.d(TAG, "gps locator: stopUpdates");

        if (mGpsUpdateListener != null) {
            mGpsUpdateListener.setDisabled();
        }

        // The checker is disabled before this block, so it stays off even if a removal here throws
        // and is only logged.
        try {
            service.removeUpdates(this);
            service.removeUpdates(networkListener);
            service.removeGpsStatusListener(this);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            Log.e(TAG, "error disabling location updates", e);
        }
    }


    public void startUpdates() {
        Log.d(TAG, "startUpdates");

        // A new checker replaces the field on each call; stopUpdates disables only the one held in
        // the field.
        mGpsUpdateListener = new GpsStateChecker(ticker);
        mGpsUpdateListener.startChecking();

        // Without a GPS provider only the checker runs, so locations come from the stored-fix and
        // network fallback alone.
        if (!HasGpsModule()) {
            Log.w(TAG, "device has no GPS module");
        } else {
            try {
                // Fixes arrive on the looper of the App's dedicated handler, not on the caller's
                // thread.
                service.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateInterval, 1, this, App.getInstance().getDedicatedHandler().getLooper());
                service.addGpsStatusListener(this);
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                Log.w(TAG, "Can't request location updates", e);
            }
        }
    }


    public boolean isUpdatingEnabled() {

        // Needs startUpdates to have run first, since the checker is created there.
        return mGpsUpdateListener.isEnabled();
    }


    public boolean checkGpsEnabled() {

        return HasGpsModule() && service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    public boolean HasGpsModule() {

        return service.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }


    public Location getLocation() {

        // Until a live fix has arrived, returns the freshest stored fix from any provider.
        return (location == null) ? (LastKnownLocation.getLastLocation(context)) : (location);
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, String.format("%s provider changed it's status", provider));

        switch (status) {
            case LocationProvider.AVAILABLE:
                Log.i(TAG, "this provider is become available");

                // Only GPS reports reach this method, because the network listener has its own
                // empty handlers. The callback fires once per change, since mState is set to GPS
                // along with it.
                if (onProviderChanged != null && mState != State.GPS) {
                    onProviderChanged.onProviderChanged(LocationManager.GPS_PROVIDER);
                    mState = State.GPS;
                }
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.w(TAG, "this provider is temporarily unavailable");

                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.w(TAG, "this provider is out of service");

                break;
            default:
                Log.e(TAG, "this provider is in an unknown state");
        }
    }


    @Override
    public void onLocationChanged(Location location) {

        // While mState is NO_PROVIDER every fix is dropped, real GPS ones included, until
        // onStatusChanged reports GPS available or the checker finds the network provider enabled.
        if (mState != State.NO_PROVIDER) {
            Log.i(TAG, String.format("location changed to (%s, %s)", location.getLatitude(), location.getLongitude()));

            lastLocationUpdate = System.currentTimeMillis();
            this.location = location;

            // A null result from args(location) is treated as updateCall not accepting a Location.
            // In that case safe fetching is restored and the location is passed straight to queue;
            // otherwise the bound call is queued as it is.
            updateCall.setSafeFetching(false);

            if (updateCall.args(location) == null) {

                Log.e(TAG, "There is a problem with the given updateCall, which should describe a method like \"methodName(Location loc) {...}\"");
                updateCall.setSafeFetching(true);
                updateCall.queue(location);

            } else {
                updateCall.setSafeFetching(true);
                updateCall.queue();
            }
        }
    }


    @Override
    public void onProviderDisabled(String provider) {
        Log.w(TAG, String.format("%s disabled", provider));

    }


    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, String.format("%s enabled", provider));
    }


    @Override
    public void onGpsStatusChanged(int event) {
    }

    // One-shot network listener: stops itself after the first update
    private LocationListener networkListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onLocationChanged(Location location) {
            // The fix is discarded here. It reaches this class only through LastKnownLocation on a
            // later check.
            service.removeUpdates(this);
        }
    };

    // Periodically checks whether GPS updates stalled and falls back to the network provider
    private class GpsStateChecker extends Listener {

        public GpsStateChecker(Ticker context) {

            this.context(context);
        }


        @Override
        public void onListen() {

            // E.g. with updateInterval 6000, a last fix at t=10000 and now t=17000, the difference
            // 7000 exceeds 6000, so the stall is handled.
            if (System.currentTimeMillis() - lastLocationUpdate > updateInterval) {
                Log.i(TAG, "location is not updating");

                // Goes through the normal path, so it also resets lastLocationUpdate unless the
                // state is NO_PROVIDER. A blank location (zero coordinates) is skipped.
                Location stored = LastKnownLocation.getLastLocation(GpsLocator.this.context);
                if (stored.getLatitude() != 0 || stored.getLongitude() != 0) {
                    onLocationChanged(stored);
                }

                // If network is enabled, the state switches to NETWORK with a single notification,
                // and network updates are requested on each stall. Otherwise the state drops to
                // NO_PROVIDER once. mState changes only when an OnProviderChanged callback was
                // supplied.
                if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (onProviderChanged != null && mState != State.NETWORK) {
                        mState = State.NETWORK;
                        onProviderChanged.onProviderChanged(LocationManager.NETWORK_PROVIDER);
                    }

                    try {
                        service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, networkListener, App.getInstance()

                                .getDedicatedHandler().getLooper());

                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "unable to start location updates from network", e);

                    }

                } else if (onProviderChanged != null && mState != State.NO_PROVIDER) {

                    mState = State.NO_PROVIDER;
                    onProviderChanged.noAvailableProvider();
                }

                delay(UPDATE_FROM_NETWORK_DELAY);
            }
        }


        public void startChecking() {

            // Schedules repeated runs of onListen, the first after updateInterval ms.
            Util.repeated(delay(updateInterval)).queue();
        }
    }

}

/*
 * Application singleton that owns the long-lived services and threads and hands them out through
 * getInstance. onCreate builds the shared pieces in order: the ticker and its thread, the GPS
 * update channel, the controllers, the preferences and style loader, the browser service
 * connection, and the stroll controller, which is wired to the poi reach dispatcher before its
 * updates start. Locations flow from the lazily built GpsLocator through a listener into a channel
 * that subscribers read, unless emulation has switched real fixes off.
 * setApplicationExitRequested(true) tears this down in a fixed order and releases the helper
 * threads. Several members are created on first request and then kept.
 */
package com.Melrario.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.controller.AssetLoader;
import com.Melrario.controller.BrowserServiceConnector;
import com.Melrario.controller.ExcursionControllerCallback;
import com.Melrario.controller.Guides1000ExceptionHandler;
import com.Melrario.controller.PoiReachDispatcher;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.dialogs.EmptyActivity;
import com.Melrario.excursion.ExcursionController;
import com.Melrario.loaders.FileLoader;
import com.Melrario.log.EventListener;
import com.Melrario.log.StatsCollector;
import com.Melrario.model.PoiMarker;
import com.Melrario.model.UserActivityInfo;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.sensors.GpsLocator;
import com.Melrario.service.BrowserDataService;
import com.Melrario.util.Result;
import com.Melrario.view.PoiOverviewWidget;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Channel;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;
import org.mapsforge.core.model.GeoPoint;

public class App extends Application {

    /**
     * A single listener slot, filled by setRedrawMessageListener; notifyRedrawListener does
     * nothing while it is empty.
     */
    public interface RedrawMessageListener {
        void onRedrawRequested();
    }
    /**
     * Called once per subscription when exit is requested; each subscriber is dropped from the set
     * right after its call.
     */
    public interface ApplicationExitListener {
        void onApplicationExitRequested();
    }
    public interface OnExcursionChangedListener {
        void onExcursionChanged();
    }

    // Tag for logging
    public static final String TAG = "PersonalGuide";
    public static final String IS_SERVICE_CONNECTED_KEY = "is_service_connected";
    public static final String PREFS_FILE_NAME = "app_prefs";
    public static final String DEFAULT_MAP = "map.map";
    public static final String MAP_STYLE_FILE = "thememaps.xml";

    private static final String handlerThreadName = "DedicatedHandlerThread";
    private static final String tickerThreadName = "TickerThread";
    /**
     * Name of the file that holds the chosen excursion; clearing the choice deletes it from the
     * app's files directory.
     */
    private static final String excursionHandlerFile = "excursion.dat";

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static App mInstance;

    private Handler mainHandler;
    private Handler dedicatedHandler;
    private HandlerThread dedicatedHandlerThread;
    private BrowserServiceConnector browserServiceConnector;
    private Ticker mTicker;
    private Thread mTickerThread;
    private GpsLocator mGspLocator;
    private Listener mLocationListener;
    private Channel mGpsUpdateChannel;
    private PoiMarker lastReachedPoi;
    private boolean gpsEmulatingModeEnabled;
    /**
     * Set to IN_PROGRESS in onCreate; nothing in this class changes it afterwards.
     */
    private Result xmlLoadResult;
    /**
     * Starts true in onCreate, so the first reader sees the map as changed; callers reset it
     * through setMapFileChanged.
     */
    private boolean mapFileChanged;
    private StrollController strollController;
    /**
     * Limits showGpsDialog to one display per session; the exit sequence sets it back to false.
     */
    private boolean gpsDialogShowed;
    private Set<ApplicationExitListener> appExitListeners;
    private RedrawMessageListener mRedrawMessageListener;
    /**
     * Read by AppTicker, so once it is true no new ticker thread is started.
     */
    private boolean applicationExitRequested;
    private Vibrator vibrator;
    private Ringtone ringtone;
    private boolean versionDumpAcquired;
    private Guides1000ExceptionHandler mainUncaughtExceptionHandler;
    private SharedPreferences defaultPrefs;
    private FileLoader defaultStyleLoader;
    private ExcursionController excursionController;
    private ExcursionControllerCallback excursionControllerCallback;
    private ExcursionHandler excursionHandler;
    private OnExcursionChangedListener onExcursionChangedListener;
    private PoiReachDispatcher poiReachDispatcher;
    private UserActivityInfo userActivityInfo;
    private GuidePlayer player;
    private PoiOverviewWidget widget;

    /**
     * Each provider change is shown as a short toast one second later on the main handler: the GPS
     * provider gets its own message and any other provider gets the network message.
     */
    public GpsLocator.OnProviderChanged onProviderChanged = new GpsLocator.OnProviderChanged() {
        @Override
        public void onProviderChanged(String newProviderName) {
            if(newProviderName.equals(android.location.LocationManager.GPS_PROVIDER)) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"showing gps toast");
                        Toast.makeText(App.this, R.string.get_location_by_gps, Toast.LENGTH_SHORT).show();
                    }
                }, 1000);

            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"showing network toast");
                        Toast.makeText(App.this, R.string.get_location_by_network, Toast.LENGTH_SHORT).show();
                    }
                }, 1000);
            }
        }

        // With no provider left, a different toast is shown after the same one-second delay.
        @Override
        public void noAvailableProvider() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"showing no available provider toast");
                    Toast.makeText(App.this.getApplicationContext(), R.string.no_location, Toast.LENGTH_SHORT).show();
                }
            }, 1000);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes from secondary dex
        // files can be loaded.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // The instance is published before the fields below are built, so getInstance already
        // returns this object while some of them are still null.
        mInstance = this;
        // The AppTicker constructor starts its own thread, so the ticker is running from this line
        // on.
        mTicker = new AppTicker();

        xmlLoadResult = Result.IN_PROGRESS;
        appExitListeners = new HashSet<>();
        mGpsUpdateChannel = Channel.channel("gps_update_channel");
        userActivityInfo = UserActivityInfo.instance();
        excursionController = new ExcursionController();
        poiReachDispatcher = new PoiReachDispatcher();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defaultStyleLoader = new AssetLoader(this, MAP_STYLE_FILE);
        mapFileChanged = true;
        // starting service connector
        browserServiceConnector = BrowserServiceConnector.getInstance();
        browserServiceConnector.connect();
        strollController = StrollController.getInstance();
        // The dispatcher is registered before startUpdates, so it is already in place when the
        // first reach event arrives.
        strollController.addOnPoiReachedListener(poiReachDispatcher);
        strollController.startUpdates();

        mainUncaughtExceptionHandler = new Guides1000ExceptionHandler();
        // Every thread without its own uncaught-exception handler now falls back to this one.
        Thread.setDefaultUncaughtExceptionHandler(mainUncaughtExceptionHandler);

        excursionControllerCallback = new ExcursionControllerCallback();
    }

    public UserActivityInfo getUserActivityInfo() {
        return userActivityInfo;
    }

    public BrowserServiceConnector getBrowserServiceConnector() {
        return browserServiceConnector;
    }

    public ExcursionControllerCallback getExcursionControllerCallback() {
        return excursionControllerCallback;
    }

    public void notifyRedrawListener() {
        if (mRedrawMessageListener != null) mRedrawMessageListener.onRedrawRequested();
    }

    public RedrawMessageListener getRedrawMessageListener() {
        return mRedrawMessageListener;
    }

    public void setRedrawMessageListener(RedrawMessageListener rml) {
        mRedrawMessageListener = rml;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "App: LOW MEMORY!");
    }

    /**
     * Integer.MIN_VALUE from the preferences is treated as no locality and returns null without
     * touching the data binder; any other id is resolved by the binder.
     */
    public Category getCurrentLocality() {
        final int currentLocalityId = AppPreferenceActivity.getCurrentLocalityId(this);
        return currentLocalityId == Integer.MIN_VALUE ? null :
                browserServiceConnector.getDataBinder().getAvailableLocalityById(currentLocalityId);
    }

    /**
     * Builds one player on first call and subscribes a listener that keeps the user-activity
     * tracker in step with playback: on PREPARING it replaces the player's holder with one for the
     * current item, and on STOPPED it removes that holder.
     */
    public GuidePlayer getPlayer() {
        if (player == null) {
            player = new GuidePlayer(this);
            player.setAutoPlay(PoiOverviewWidget.checkIsAutoPlay());
            player.subscribePlaybackListener("1000Guides_application", new GuidePlayer.PlaybackListener() {
                @Override
                public void onStateChanged(GuidePlayer.State state) {
                    if (state == GuidePlayer.State.PREPARING) {
                        synchronized (this) {
                            // A holder left from the previous item is removed before the new one
                            // is registered.
                            if (userActivityInfo.findActivityHolder(player) != null) userActivityInfo.removeActivityHolder(player, false);
                        }
                        final PlaybackItem current = player.getCurrentPlaybackItem();
                        final AbstractFeature contextFeature = current.getContextFeature();
                        if (contextFeature instanceof PointInterest) {
                            // For a point of interest its category id is checked against the
                            // stroll controller, and the result becomes the reset flag for the new
                            // holder.
                            int trackingId = contextFeature.getCategoryId();
                            final boolean activityContextResetRequired = strollController.checkPoiReached(trackingId);
                            userActivityInfo.registerActivityHolder(player, "guide_player", current, activityContextResetRequired);
                        } else {
                            // Other features register without a reset flag.
                            userActivityInfo.registerActivityHolder(player, "guide_player", current);
                        }
                    } else if (state == GuidePlayer.State.STOPPED) {
                        synchronized (this) {
                            if (userActivityInfo.findActivityHolder(player) != null) {
                                userActivityInfo.removeActivityHolder(player, true);
                            }
                        }
                    }
                }
            });
        }
        return player;
    }

    public Result getXmlLoadResult() {
        return xmlLoadResult;
    }

    public ExcursionController getExcursionController() {
        return excursionController;
    }

    public StrollController getStrollController() {
        return strollController;
    }

    /**
     * Adding a listener that is already present leaves the set unchanged.
     */
    public void subscribeApplicationExitListener(ApplicationExitListener listener) {
        if(!appExitListeners.contains(listener)) {
            appExitListeners.add(listener);
        }
    }

    public boolean removeApplicationExitListener(ApplicationExitListener listener) {
        return appExitListeners.remove(listener);
    }

    public boolean isMapFileChanged() {
        return mapFileChanged;
    }

    public void setMapFileChanged(boolean f) {
        mapFileChanged = f;
    }

    public static App getInstance() {
        return mInstance;
    }

    /**
     * Created on first call with the main looper, so anything posted to it runs on the UI thread,
     * whichever thread posts it.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Starts the background HandlerThread on the first call, or on the first call after
     * releaseThreads cleared it. A thread that has died for any other reason is only logged, and
     * its old handler is still returned.
     */
    public Handler getDedicatedHandler() {
        if (dedicatedHandlerThread == null) {
            Log.i(TAG, "starting dedicated handler thread");
            dedicatedHandlerThread = new HandlerThread(handlerThreadName);
            dedicatedHandlerThread.start();
            dedicatedHandler = new Handler(dedicatedHandlerThread.getLooper());
        }
        if(!dedicatedHandlerThread.isAlive()) {
            Log.e(TAG, "calling dead dedicated handler thread performed");
        }
        return dedicatedHandler;
    }

    /**
     * Quits the dedicated looper and clears both fields so that a later getDedicatedHandler starts
     * a fresh thread, then calls interrupt on the ticker.
     */
    public void releaseThreads() {
        if(dedicatedHandlerThread != null) {
            dedicatedHandlerThread.quit();
            dedicatedHandlerThread = null;
            dedicatedHandler = null;
        }
        mTicker.interrupt();
    }

    /**
     * Built once. The listener turns each Location into a GeoPoint and sends it on the GPS
     * channel, but drops real fixes once emulateGpsUpdate has set the emulation flag; nothing in
     * this class clears that flag.
     */
    public GpsLocator getLocator() {
        if (mGspLocator == null) {
            mLocationListener = new Listener() {
                public void onListen(final Location location) {
                    if (!gpsEmulatingModeEnabled) {
                        final GeoPoint newPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                        mGpsUpdateChannel.transmit(newPoint);
                    }
                }
            };
            mGspLocator = new GpsLocator(getApplicationContext(), mTicker, mLocationListener, onProviderChanged);
        }
        return mGspLocator;
    }

    /**
     * Switches off real fixes for the rest of the process and sends the given point to the
     * channel's subscribers.
     */
    public void emulateGpsUpdate(GeoPoint point) {
        this.gpsEmulatingModeEnabled = true;
        mGpsUpdateChannel.transmit(point);
    }

    /**
     * Subscribers get GeoPoint values from both real fixes and emulated points through this one
     * channel.
     */
    public void subscribeGpsListener(QCall l) {
        mGpsUpdateChannel.subscribe(l);
    }

    public void removeGpsListener(QCall l) {
        mGpsUpdateChannel.unsubscribe(l);
    }

    public void requestLocationUpdate() {
        final GpsLocator locator = getLocator();
        // Sends the locator's current location through the same listener, so the emulation flag
        // applies here too. A blank location (zero coordinates, no fix stored) is skipped.
        Location location = locator.getLocation();
        if (location.getLatitude() != 0 || location.getLongitude() != 0) {
            mLocationListener.args(location).exec();
        }
    }

    public PoiMarker getLastReachedPoi() {
        return lastReachedPoi;
    }

    public FileLoader getMapStyleLoader() {
        return defaultStyleLoader;
    }

    public void showGpsDialog(Context context) {
        // The dialog starts only when it has not yet been shown in this session and the offline
        // notification preference is on.
        if (!gpsDialogShowed && AppPreferenceActivity.isGpsOfflineNotificationEnabled(this)) {
            EmptyActivity.startAction(context, 100);
            gpsDialogShowed = true;
        }
    }

    public void setLastReached(PoiMarker nearest) {
        lastReachedPoi = nearest;
    }

    public boolean isApplicationExitRequested() {
        return applicationExitRequested;
    }

    /**
     * With true, the exit runs in this order: the excursion logic is paused, persisted and
     * deinitialised; playback stops; stats are sent; exit listeners run; the service notification
     * is cancelled and the service stopped; the connector disconnects; and the threads are
     * released last. With false, only a new main handler is built.
     */
    public void setApplicationExitRequested(boolean applicationExitRequested) {
        this.applicationExitRequested = applicationExitRequested;
        if (applicationExitRequested) {
            excursionController.pauseLogic();
            excursionController.persistLogic();
            excursionController.deinitLogic();
            if (player != null) {
                player.stop(false);
            }
            StatsCollector.getInstance().sendStats();
            // The loop runs over a copy because each listener is removed from the live set inside
            // it.
            final ArrayList<ApplicationExitListener> listeners = new ArrayList<>(appExitListeners);
            for (ApplicationExitListener listener : listeners) {
                listener.onApplicationExitRequested();
                appExitListeners.remove(listener);
            }
            // Clearing the cached vibrator makes the next getVibrator call fetch the system
            // service again.
            vibrator = null;
            BrowserDataService s = browserServiceConnector.getDataBinder().getService();
            // When the binder has no service, the notification and stopService steps are skipped
            // and only the disconnect runs.
            if(s != null) {
                s.cancelActivityNotification();
                stopService(new Intent(this, BrowserDataService.class));
            }
            browserServiceConnector.disconnect();
            gpsDialogShowed = false;
            EventListener.onApplicationStopped();
            releaseThreads();
        } else {
            // new Handler() binds to the looper of the thread that calls this method.
            mainHandler = new Handler();
        }
    }

    /**
     * Wraps a call so that invoking the returned QCall posts a clone of the original to the main
     * handler instead of running it on the caller's thread. The returned QCall targets the proxy's
     * methods named call: the one-argument form first stores the argument on the clone, and the
     * no-argument form posts it as is. The delay of the original is copied onto the returned call.
     */
    public QCall moveToUi(final QCall wrap) {
        final QCall clone = wrap.clone();
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                clone.exec();
            }
        };
        Object uiCallProxy = new Object() {

            void call(Object arg) {
                clone.args(arg);
                getMainHandler().post(run);
            }

            void call() {
                getMainHandler().post(run);
            }
        };
        return Util.QCall(uiCallProxy, "call").delay(wrap.getDelay());
    }

    /**
     * Reads the current choice first, loading it from the saved file if needed, so the result
     * tells whether an excursion was chosen before it was cleared.
     */
    public boolean clearChosenExcursion() {
        final ExcursionHandler oldHandler = getChosenExcursion();
        setChosenExcursion(null);
        return oldHandler != null;
    }

    /**
     * Null clears the cached handler and deletes the saved file, ignoring whether the delete
     * worked; any other excursion gets a new handler that is saved right away.
     */
    public void setChosenExcursion(Excursion excursion) {
        if (excursion == null) {
            excursionHandler = null;
            //noinspection ResultOfMethodCallIgnored
            new File(String.format("%s/%s", App.this.getFilesDir(), excursionHandlerFile)).delete();
        } else {
            excursionHandler = ExcursionHandler.create(excursion);
            excursionHandler.save(excursionHandlerFile);
        }
    }

    public SharedPreferences getDefaultPreferences() {
        return defaultPrefs;
    }

    /**
     * When nothing is cached it restores from the saved file and caches whatever restore returns,
     * so the file is read again only while that value stays null.
     */
    public ExcursionHandler getChosenExcursion() {
        if (excursionHandler != null) {
            return excursionHandler;
        } else {
            excursionHandler = ExcursionHandler.restore(excursionHandlerFile);
            return excursionHandler;
        }
    }

    public void setOnExcursionChangedListener(OnExcursionChangedListener onExcursionChangedListener) {
        this.onExcursionChangedListener = onExcursionChangedListener;
    }

    public OnExcursionChangedListener getOnExcursionChangedListener() {
        return onExcursionChangedListener;
    }

    public PoiReachDispatcher getPoiReachDispatcher() {
        return poiReachDispatcher;
    }

    public Vibrator getVibrator() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    /**
     * The default notification sound is looked up once and then cached.
     */
    public Ringtone getRingtone() {
        if (ringtone != null) {
            return ringtone;
        }
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(this, notification);
        return ringtone;
    }

    public boolean isVersionDumpAcquired() {
        return versionDumpAcquired;
    }

    public void setVersionDumpAcquired(boolean versionDumpAcquired) {
        this.versionDumpAcquired = versionDumpAcquired;
    }

    /**
     * Ticker that keeps a thread running it. The constructor and each onGettingByDefault call
     * start a new named thread when none exists or the last one has died, but only while exit has
     * not been requested.
     */
    private class AppTicker extends Ticker {
        public AppTicker() {
            super();
            onGettingByDefault();
        }

        @Override
        protected void onGettingByDefault() {
            if (!isApplicationExitRequested()) {
                // The log line records the old thread and whether it was alive before it is
                // replaced.
                if (mTickerThread == null || !mTickerThread.isAlive()) {
                    Log.i(TAG, "starting ticker thread / tickerThread: " + mTickerThread
                            + "; alive: " + (mTickerThread == null ? false : mTickerThread.isAlive()));
                    mTickerThread = new Thread(this, tickerThreadName);
                    mTickerThread.start();
                }
            }
        }
    }

    public void setPoiWidget(PoiOverviewWidget widget) {
        this.widget = widget;
    }

    /**
     * setPoiWidget must have been called first, because the stored widget is used directly.
     */
    public void hidePoiWidget() {
        widget.hide();
    }
}

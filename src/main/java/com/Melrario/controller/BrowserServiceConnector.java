package com.Melrario.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.log.EventListener;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.util.EventListenerLatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Is a singleton class which establishes connection and maintains it with
 * {@link BrowserDataService} between activities/fragments throughout application process.
 * </p>
 * <p>
 * Generally, you need to subscribe to this class if you want to use {@link DataServiceBinder}
 * for interrogating the {@link BrowserDataService}. For that case you have to:
 * <ol>
 * <li>
 * {@link #subscribeListener(String, OnServiceReadyListener)} with a unique tag.
 * <li>
 * {@link #connect()}.
 * <li>
 * {@link OnServiceReadyListener#onServiceConnected(DataServiceBinder)} will be called by
 * {@link BrowserServiceConnector} when the service is ready, or right away on subscribing
 * if the connection is established already.
 * <li>
 * When listener won't need to communicate with {@link BrowserDataService} by
 * {@link DataServiceBinder} for example when an activity is destroyed, you must
 * {@link #removeListener(String)}.
 * <li>
 * {@link #disconnect()} unbinds the service if it is connected.
 * </ol>
 */
public class BrowserServiceConnector extends BrowserDataService.ServiceRequestCallback implements ServiceConnection,
        EventListenerLatch.OnLatchBrokenListener {
    /**
     * This is the only event the latch waits for. The database-loaded receiver queues it.
     */
    private final static String EVENT_DATABASE_LOADED = "database_loaded";

    private static BrowserServiceConnector instance;

    private boolean connected;
    /**
     * Starts as a dummy binder so getDataBinder never returns null before the first bind.
     * onServiceDisconnected puts a dummy back.
     */
    private DataServiceBinder dataBinder = DataServiceBinder.createDummyBinder();
    private App app;
    private Map<String, OnServiceReadyListener> listenerMap;
    private EventListenerLatch serviceReadyLatch;
    private boolean isReceiverRegistered;

    private final IntentFilter databaseLoadActionfilter = new IntentFilter(
            "com.Melrario.intent.action.DATABASE_LOADED");
    private BroadcastReceiver databaseLoadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (databaseLoadActionfilter.getAction(0).equals(intent.getAction())) {
                // The receiver unregisters itself on the first matching broadcast, so each
                // registration feeds the latch at most once.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                isReceiverRegistered = false;
                serviceReadyLatch.queue(new Object[]{EVENT_DATABASE_LOADED});
            }
        }
    };

    private BrowserServiceConnector() {
        this.app = App.getInstance();
        listenerMap = new HashMap<String, OnServiceReadyListener>();
        // The latch breaks once EVENT_DATABASE_LOADED has been queued, and then calls
        // onLatchBroken on this connector.
        serviceReadyLatch = new EventListenerLatch(Arrays.asList(EVENT_DATABASE_LOADED));
        serviceReadyLatch.setOnLatchBrokenListener(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static BrowserServiceConnector getInstance() {
        if (instance == null) {
            instance = new BrowserServiceConnector();
        }
        return instance;
    }

    public boolean isListenerSubscribed(String tag) {
        return listenerMap.containsKey(tag);
    }

    public DataServiceBinder getDataBinder() {
        return this.dataBinder;
    }

    /**
     * Subscribes for {@link BrowserDataService} connection by passing your
     * implementation of {@link OnServiceReadyListener}. The subscribed listener (client) is
     * notified when the service is ready.
     * <p>
     * If {@link BrowserDataService} is already connected (you may check it by
     * {@link #isConnected()}), then
     * {@link OnServiceReadyListener#onServiceConnected(DataServiceBinder)} (which is a callback for clients)
     * will be called immediately during the {@link #subscribeListener(String, OnServiceReadyListener)} by this
     * {@link BrowserServiceConnector} and client can start work with a DataBinder right away.
     * <p>
     * <strong>Note:</strong> If subscribed listener no longer wants to use {@link BrowserDataService} to fetch data use
     * {@link #removeListener(String)}.
     * <p>
     *
     * @param tag                       should be unique and can be used later to {@link #removeListener(String)}.
     * @param onServiceConnectedListener should implement
     *                                  {@link OnServiceReadyListener#onServiceConnected(DataServiceBinder)}
     *                                  which will be called upon service connection and
     *                                  the {@link DataServiceBinder} will be accessible immediately.
     * @throws IllegalArgumentException if listener with a specific tag is already subscribed. Check if
     *                                  it's already subscribed by {@link #isListenerSubscribed(String)}.
     */
    public void subscribeListener(String tag, OnServiceReadyListener onServiceConnectedListener) {
        // A duplicate tag is rejected rather than replacing the earlier listener.
        if (isListenerSubscribed(tag)) {
            throw new IllegalArgumentException(String.format("Listener \"%s\" is already subscribed", tag));
        }
        listenerMap.put(tag, onServiceConnectedListener);
        // When already connected, the new listener is called synchronously on the caller's thread,
        // not posted to the main handler.
        if (isConnected() && serviceReadyLatch.isLatchBroken()) {
            onServiceConnectedListener.onServiceConnected(dataBinder);
        }
    }

    /**
     * Removes listener from the {@link BrowserServiceConnector} preventing it from being bothered by
     * service connection events. Listener won't receive
     * {@link OnServiceReadyListener#onServiceConnected(DataServiceBinder)}
     * callback and thus {@link DataServiceBinder}.
     *
     * @param tag Unique identifier to be identified.
     * @throws IllegalArgumentException if listener with a given tag isn't subscribed. Check it by
     *                                  {@link #isListenerSubscribed(String)}
     */
    public void removeListener(String tag) {
        if (!isListenerSubscribed(tag)) {
            throw new IllegalArgumentException(String.format("No such listener with tag \"%s\" already were subscribed", tag));
        }
        listenerMap.remove(tag);
    }

    /**
     * Unbinds {@link BrowserDataService}
     *
     * @see #connect()
     */
    public void disconnect() {
        // Unbinds only when connected. The latch is reset so a later connect waits for the load
        // event again before notifying listeners.
        if (isConnected()) {
            app.unbindService(this);
            setConnected(false);
            serviceReadyLatch.resetCount();
        }
    }

    /**
     * Binds service with a context of main application and sets up a {@link BroadcastReceiver} to
     * get info about {@link BrowserDataService} is ready. Any subscribed listeners won't be notified
     * until broadcast was received. Does nothing if already connected.
     */
    public synchronized void connect() {
        if (!isConnected()) {
            if (!isReceiverRegistered) {
                LocalBroadcastManager.getInstance(app).registerReceiver(
                        databaseLoadedReceiver, databaseLoadActionfilter);
                isReceiverRegistered = true;
                // Adds an exit hook that drops the receiver when the application exit is
                // requested.
                App.getInstance().subscribeApplicationExitListener(new App.ApplicationExitListener() {

                    @Override
                    public void onApplicationExitRequested() {
                        LocalBroadcastManager.getInstance(app).unregisterReceiver(databaseLoadedReceiver);
                        isReceiverRegistered = false;
                    }
                });
            }

            Intent bind = new Intent(app, BrowserDataService.class);
            // BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later,
            // asynchronously.
            app.bindService(bind, this, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The service's onBind must return a DataServiceBinder, otherwise this cast throws
        // ClassCastException.
        dataBinder = (DataServiceBinder) service;
        dataBinder.getService().setRequestCallback(this);
        dataBinder.setServiceAvailable(true);
        setConnected(true);
        // The bind and the load broadcast can arrive in either order. If the broadcast came first,
        // listeners are notified here; otherwise onLatchBroken notifies them when it arrives.
        if (serviceReadyLatch.isLatchBroken()) {
            onLatchBroken();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        dataBinder.setServiceAvailable(false);
        setConnected(false);
        // Swapped for a dummy so that callers of getDataBinder never keep using the binder of a
        // lost connection.
        dataBinder = DataServiceBinder.createDummyBinder();
    }

    @Override
    public String getStorage() {
        // The service asks the connector for the storage location held in the preferences.
        return AppPreferenceActivity.getStorageLocation(app);
    }

    @Override
    public void onPackageInstalled(String pack) {
        EventListener.onPackageInstalled(pack);
    }

    @Override
    public void onPackageRemoved(String pack) {
        EventListener.onPackageRemoved(pack);
    }

    @Override
    public void onLatchBroken() {
        // The service may already be bound when the database load event arrives
        if (dataBinder.isServiceAvailable()) {
            setConnected(true);
        }
        // Listeners are notified on the main thread through the application's handler.
        Handler handler = app.getMainHandler();

        // A snapshot of the listeners is taken here, so tags added or removed before the post runs
        // do not change who is notified. dataBinder, however, is read when the post runs.
        final List<OnServiceReadyListener> listeners = new ArrayList<OnServiceReadyListener>(listenerMap.values());
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (OnServiceReadyListener listener : listeners) {
                    listener.onServiceConnected(dataBinder);
                }
            }
        };
        handler.post(notify);
    }

    /**
     * Interface definition for a callback to be invoked when {@link BrowserDataService}
     * is ready for communication.
     */
    public interface OnServiceReadyListener {
        /**
         * Called when connection with service occurs or if it's already established. This callback
         * provides the {@link DataServiceBinder} for an established connection. For example during the
         * {@link #subscribeListener(String, OnServiceReadyListener)}.
         *
         * @param dataBinder binder of the connected service
         */
        public void onServiceConnected(DataServiceBinder dataBinder);
    }
}

/*
 * Checks installed packets for updates one at a time, keeping a pending set and a checked set that
 * are guarded by a static MUTEX. refreshQueue moves installed packets that are in neither set into
 * pending, then calls checkUpdates. checkUpdates backs off while any bound packet is loading;
 * otherwise it takes one pending packet and schedules a version-code load whose result reaches
 * onUpdateChecked on the ticker thread. onUpdateChecked marks the packet as checked, binds its
 * service, and then either requests the update or, if the user has not yet been asked, opens the
 * approval activity and waits for the answer through updatesApprovedReceiver. Nearly every branch
 * ends by calling refreshQueue again, so the loop runs until no unchecked installed packet is
 * left.
 */
package com.Melrario.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.Melrario.Manifest;
import com.Melrario.activity.UpdatesAvailableActivity;
import com.Melrario.dao.Packet;
import com.Melrario.dao.R;
import com.Melrario.dao.Version;
import com.Melrario.loaders.OnNetworkConnectionScheduler;
import com.Melrario.loaders.VersionCodeLoaderGenerator;
import com.Melrario.service.exceptions.PackageException;
import com.Melrario.service.exceptions.PackageNotAllowedException;
import com.Melrario.service.exceptions.PackageRemoteException;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Util;

public class UpdatesChecker {
    /**
     * Broadcast action the approval receiver listens for; the answer travels in the boolean extra
     * EXTRA_APPROVED, and a missing extra is read as false, which counts as a refusal.
     */
    public static final String ACTION_APPROVE_UPDATES = "com.Melrario.intent.action.APPROVE_UPDATES";
    public static final String EXTRA_APPROVED = "approved";

    public static final String TAG = UpdatesChecker.class.getSimpleName();
    /**
     * Milliseconds of delay added to the package-list listener and to the retry used while another
     * packet is already loading.
     */
    public static final int CHECK_INTERVAL = 1000 * 5; // 5 sec
    /**
     * Milliseconds before a packet rejected for an inactive license is put back into the queue,
     * used by delayPackageCheck.
     */
    public static final int CHECK_RETRY_INTERVAL = 1000 * 15; // 15 sec

    private static final String refreshQueue = "_updateHash";
    private static final String onUpdateChecked = "_onUpdateChecked";
    /**
     * Static, so every UpdatesChecker instance shares this one lock for the pending and checked
     * sets.
     */
    private static final Object MUTEX = new Object();

    private BrowserDataService service = BrowserDataService.getInstance();
    private Ticker ticker;
    /**
     * Subscribed to installed-package list changes and aimed at refreshQueue; the code schedules
     * clones of it to start another round.
     */
    private QCall updaterListener;
    /**
     * A weak reference, so the checker does not keep the callback alive; onLogEvent and
     * onUpdatesCompleted do nothing once it is cleared.
     */
    private WeakReference<Callback> callback;
    private OnNetworkConnectionScheduler scheduler = service.getScheduler();
    /**
     * A packet is added here only when it is in neither set, and onUpdateChecked moves it from
     * pending to checked.
     */
    private Set<Packet> pendingPackets = new HashSet<>();
    private Set<Packet> checkedPackets = new HashSet<>();
    /**
     * userAsked is set once the user answers; with updatesApproved it selects which branch
     * onUpdateChecked takes.
     */
    private boolean updatesApproved;
    private boolean receiverRegistered;
    private boolean userAsked;

    /**
     * Handles exactly one answer: it unregisters itself and clears receiverRegistered, so a later
     * question registers it again.
     */
    private final BroadcastReceiver updatesApprovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_APPROVE_UPDATES.equals(intent.getAction())) {
                setUpdatesApproved(intent.getBooleanExtra(EXTRA_APPROVED, false));
                setUserAsked(true);
                service.unregisterReceiver(this);
                setReceiverRegistered(false);

                Log.i(TAG, "User has respond to approve updates with status: " +isUpdatesApproved());

                // On approval, restartUpdates empties both sets, so every installed packet is
                // checked again, this time along the direct request path. On refusal,
                // onUpdateChecked skips later packets for as long as userAsked stays true.
                if (isUpdatesApproved()) {
                    restartUpdates();
                }
                else {
                    onUpdatesCompleted();
                }
            }
        }
    };

    private Thread tickerThread;

    /**
     * Starts a new ticker thread when there is none or the previous one is no longer alive, so
     * work queued after a stop still gets a running thread.
     */
    Ticker getTicker() {
        if (tickerThread == null || !tickerThread.isAlive()) {
            tickerThread = new Thread(ticker, "UpdatesCheckerTickerThread");
            tickerThread.start();
            Log.i(TAG, "UpdatesCheckerTickerThread Thread has been started");
        }

        return ticker;
    }

    /**
     * Resets userAsked so the next update that is found asks the user again; updatesApproved is
     * left unchanged.
     */
    void requestStop() {
        ticker.interrupt();
        if (isReceiverRegistered()) {
            service.unregisterReceiver(updatesApprovedReceiver);
            setReceiverRegistered(false);
        }
        setUserAsked(false);
    }

    public interface Callback {
        void onLogEvent(String tag, String message);
        void onUpdatesCompleted();
    }

    /**
     * The ticker must exist before getTicker runs, because getTicker wraps it in a thread. Each
     * change to the installed list then triggers refreshQueue after CHECK_INTERVAL.
     */
    public UpdatesChecker() {
        ticker = new Ticker();

        updaterListener = Util.QCall(getTicker(), this, refreshQueue).delay(CHECK_INTERVAL);
        service.getInstalledPackageListChangeChannel().subscribe(updaterListener);
    }

    public void setCallback(Callback aCallback) {
        this.callback = new WeakReference<>(aCallback);
    }

    /**
     * Both sets are cleared under the lock before refreshQueue re-adds every installed packet as
     * pending.
     */
    public void restartUpdates() {
        Log.i(TAG, "restarting package updates..");
        synchronized (MUTEX) {
            clearCheckedPackets();
            clearPendingPacketsCache();
        }
        refreshQueue();
    }

    /**
     * Taking the packet out of the checked set lets the next refreshQueue put it back into
     * pending.
     */
    void requestPacketCheck(Packet packet) {
        checkedPackets.remove(packet);
        Log.i(TAG, String.format("package \"%s\" removed from checked packets; refreshing queue..", packet));
        refreshQueue();
    }

    void clearCheckedPackets() {
        checkedPackets.clear();
    }

    void clearPendingPacketsCache() {
        pendingPackets.clear();
    }

    /**
     * Example: installed {a,b,c}, checked {a}, pending {b}; c is added, pending becomes {b,c}, and
     * checkUpdates runs. If every installed packet is already checked, pending stays empty and
     * completion is reported instead.
     */
    @Async(alias = refreshQueue)
    public void refreshQueue() {
        synchronized (MUTEX) {
            Collection<Packet> installed = service.getBinder().getInstalledPackages();
            for (Packet packet : installed) {
                boolean isChecked = checkedPackets.contains(packet);
                boolean isPending = pendingPackets.contains(packet);
                if (!isChecked && !isPending) {
                    pendingPackets.add(packet);
                }
            }

            if (!pendingPackets.isEmpty()) {
                checkUpdates();
            } else {
                Log.i(TAG, "No installed packages found to update");
                onUpdatesCompleted();
            }
        }
    }

    private void onLogEvent(String tag, String message) {
        if (callback != null && callback.get() != null) {
            callback.get().onLogEvent(tag, message);
        }
    }

    private void onUpdatesCompleted() {
        if (callback != null && callback.get() !=null) {
            callback.get().onUpdatesCompleted();
        }
    }

    /**
     * Runs under MUTEX and starts at most one version-code load per call.
     */
    void checkUpdates() {
        synchronized (MUTEX) {

            Log.i(TAG, "Begin checking packages updates");

            // A copy of the bound packets ordered by package name, so the in-progress check visits
            // them in a stable order.
            TreeMap<Packet, IPackageDataService> boundPackets = new TreeMap<>(new Comparator<Packet>() {
                @Override
                public int compare(Packet lhs, Packet rhs) {
                    // order packets by package name
                    return lhs.getPacketPackage().compareTo(rhs.getPacketPackage());
                }
            });

            boundPackets.putAll(service.getBoundPackets());
            for (Packet packet : boundPackets.keySet()) {
                IPackageDataService binder = boundPackets.get(packet);
                try {
                    // If any packet is still loading, a delayed clone of the listener is scheduled
                    // and the method returns without starting another load. A RemoteException from
                    // one packet is only logged, and the loop moves on.
                    if (binder.isDataLoadingInProgress()) {
                        scheduler.schedule(updaterListener.clone().delay(CHECK_INTERVAL));
                        Log.i(TAG, String.format("packages update delayed: package \"%s\" update already in progress", packet));
                        return;
                    }
                } catch (RemoteException e) {
                    String msg = String.format("Cant check package \"%s\" updates; %s", packet, e.getMessage());
                    onLogEvent("Cant_check_package_updates", msg);
                    Log.w(TAG, msg);
                    e.printStackTrace();
                }
            }

            // Only the first pending packet, in HashSet iteration order, which is unspecified, is
            // handled here; the rest wait for later rounds.
            Iterator<Packet> iterator = pendingPackets.iterator();
            if (iterator.hasNext()) {
                final Packet packet = iterator.next();

                Log.d(TAG, "Loading version code for package " + packet);

                // The loader reports its result through onUpdateCheckedTask, which goes to
                // onUpdateChecked on the ticker, while the loader itself is posted to the
                // service's main handler.
                QCall onUpdateCheckedTask = Util.QCall(getTicker(), this, onUpdateChecked);
                Runnable loader = VersionCodeLoaderGenerator.getVersionCodeLoader(service, packet, onUpdateCheckedTask);
                QCall loadTaskRunner = Util.QCall(getTicker(), service.getMainHandler(), "post")
                        .args(loader);

                // A true result from schedule is handled as the no-connection case: it is logged
                // and the update-failed notification is shown; a false result is only logged as
                // requested.
                if (scheduler.schedule(loadTaskRunner)) {
                    String log = String.format("Packet \"%s\" version code loading was scheduled until network connection appear", packet);
                    onLogEvent("no_network_connection", log);
                    Log.i(TAG, log);

                    // This local variable hides the field of the same name; the null check guards
                    // the notification only.
                    BrowserDataService service = BrowserDataService.getInstance();
                    if (service != null) {
                        String title = service.getResources()
                                .getString(R.string.notification_update_title_no_connection);
                        String msg = service.getResources()
                                .getString(R.string.notification_update_message_no_connection);
                        service.showUpdateFailedNotification(title, msg);
                    }
                } else {
                    String msg = String.format("Packet \"%s\" version code loading was requested", packet);
                    Log.i(TAG, msg);
                    onLogEvent("version_code_loading", msg);
                }

                // Points the listener back at refreshQueue before a clone is scheduled, so another
                // round follows this load.
                updaterListener.redefine(getTicker(), this, refreshQueue);
                scheduler.schedule(updaterListener.clone());
            } else {
                Log.i(TAG, "All registered packages are up-to-date now");
            }
        }
    }

    /**
     * Queues a task on the ticker that runs requestPacketCheck after CHECK_RETRY_INTERVAL (15000
     * ms), so the packet becomes pending again later.
     */
    private void delayPackageCheck(final Packet packet) {
        Util.QCall(getTicker(), new Runnable() {
                @Override
                public void run() {
                    requestPacketCheck(packet);
                }
            })
                .queue(CHECK_RETRY_INTERVAL);

        Log.i(TAG, String.format("package \"%s\" update check delayed by %s ms", packet, CHECK_RETRY_INTERVAL));
    }

    @Async(alias = onUpdateChecked)
    void onUpdateChecked(final Packet packet, final Version version) {
        Log.d(TAG, String.format("package \"%s\" version checked: \"%s\"", packet, version));

        synchronized (MUTEX) {
            checkedPackets.add(packet);
            pendingPackets.remove(packet);
        }

        // An invalid version reschedules the listener to carry on with the other packets. A
        // refusal from the user stops here, and any other result goes on to bind the package
        // service.
        if (version.isInvalid()) {
            String msg = "UpdatesChecker cant load version code for package " + packet;
            onLogEvent("invalid_version", msg);
            Log.w(TAG, msg);

            // reschedule loading task;
            scheduler.schedule(updaterListener.clone());
        } else if (isUserAsked() && !isUpdatesApproved()) {
            Log.i(TAG, "Package updates are not approved by user");
            // do nothing
        } else {
            PackageServiceBinder.bindPackageService(packet, true, new PackageServiceBinder.OnServiceBoundListener() {
                @Override
                public void onServiceBound(Packet packet, IPackageDataService packageService) {
                    super.onServiceBound(packet, packageService);
                    Log.d(TAG, String.format("package \"%s\" service bound to start packet update", packet));
                    try {
                        // A packet whose license is not checked is dropped for now and retried
                        // after CHECK_RETRY_INTERVAL; the return skips the refreshQueue at the
                        // end.
                        if (!packageService.isLicenseChecked()) {
                            String msg = String.format("package \"%s\" update rejected; package license is not activated", packet);
                            onLogEvent("license_not_activated", msg);
                            Log.d(TAG, msg);
                            // try again later
                            delayPackageCheck(packet);
                            return;
                        }

                        // Reached after the user has answered. Because of the earlier branch,
                        // approval was given when this result arrived, so the update is requested
                        // without asking again.
                        if (isUserAsked()) {
                            Log.d(TAG, String.format("requesting package \"%s\" update..", packet));
                            // simply updates the package
                            boolean updateStarts = packageService.requestUpdate(version.getNative(), service.getStorage());
                            // A started update dismisses the failure notification. If nothing
                            // started but the data is loaded, the packet is registered and another
                            // round is scheduled; otherwise it falls through to refreshQueue
                            // below.
                            if (updateStarts) {
                                BrowserDataService.dismissPackageUpdateFailNotification(BrowserDataService.getInstance());
                                Log.i(TAG, String.format("Package \"%s\" update request started", packet));
                            } else if (packageService.isDataLoaded()) {
                                Log.w(TAG, String.format("Package \"%s\" is already up-to-date", packet));
                                registerPackage(packet);
                                // recheck updates
                                scheduler.schedule(updaterListener.clone());
                            }
                        } else {
                            // Before the user has been asked, an available update opens the
                            // approval activity, and refreshQueue keeps going with the other
                            // packets while the question is open.
                            if (packageService.isUpdateAvailable(version.getNative())) {
                                Log.d(TAG, String.format("package \"%s\" update found; ask user to begin update..", packet));

                                // Registered once while the question is open, so one answer is heard once.
                                if (isReceiverRegistered()) {
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    service.registerReceiver(updatesApprovedReceiver, new IntentFilter(ACTION_APPROVE_UPDATES),
                                            Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    // Below API 33 the receiver is exported: only a sender holding
                                    // the app's signature permission is heard.
                                    service.registerReceiver(updatesApprovedReceiver, new IntentFilter(ACTION_APPROVE_UPDATES),
                                            Manifest.permission.APPROVE_UPDATES, null);
                                }
                                setReceiverRegistered(true);

                                Intent intent = new Intent(service, UpdatesAvailableActivity.class);
                                // NEW_TASK is needed because the activity is started from a
                                // service context rather than from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                                service.startActivity(intent);

                                refreshQueue();
                                return;
                            } else if (packageService.isDataLoaded()) {
                                // package is actual and installed
                                // just register the package in the database
                                if (registerPackage(packet)) {
                                    Log.d(TAG, String.format("package \"%s\" is already up-to-date; package registered", packet));
                                    refreshQueue();
                                    return;
                                }
                            }
                            refreshQueue();
                            return;
                        }
                    } catch (PackageRemoteException e) {
                        // Maps a PackageNotAllowedException to a disallowed-access event; any
                        // other cause, or no cause at all, is logged as a remote exception.
                        PackageException ex = e.getPackageException();
                        if (ex != null) {
                            if ((ex instanceof PackageNotAllowedException)) {
                                String msg = String.format("Package \"%s\" disallowed access", packet);
                                onLogEvent("disallowed_access", msg);
                                Log.e(TAG, msg);
                            } else {
                                String msg = String.format("package exception caught; package: \"%s\"; ex: \"%s\"", packet, ex);
                                onLogEvent("remote_exception", msg);
                                Log.e(TAG, msg);
                            }
                        } else {
                            String msg = String.format("unexpected package remote exception caught; package: \"%s\"; ex: \"%s\"", packet, e);
                            onLogEvent("remote_exception", msg);
                            Log.e(TAG, msg);
                        }
                    } catch (RemoteException e) {
                        String msg = String.format("Unable to request package \"%s\" update; remote exception caught: %s", packet, e);
                        Log.e(TAG, msg);
                        onLogEvent("remote_exception", msg);

                        Throwable cause = e.getCause();
                        String message = e.getMessage();
                        String causeMessage = null;

                        if (cause != null) {
                            causeMessage = cause.getMessage();
                        }

                        Log.e(TAG, String.format("Unable to request package \"%s\" update; cause: %s; exception: %s", packet, cause, message));
                        // && binds tighter than ||, so either text matches. The exception message
                        // is lower-cased first, but the cause message is compared as it is.
                        if (message != null && message.toLowerCase().contains("not allowed") ||
                                causeMessage != null && causeMessage.contains("not allowed")) {
                            msg = String.format("Package \"%s\" disallowed access", packet);
                            Log.e(TAG, msg);
                            onLogEvent("remote_exception", msg);
                        } else {
                            e.printStackTrace();
                            onLogEvent("remote_exception", e.getMessage());
                        }

                    }
                    // Every exception path and every update request ends here, so the queue keeps
                    // moving after a failure.
                    refreshQueue();
                }

                @Override
                public void onBindFailed(Packet packet) {
                    super.onBindFailed(packet);

                    String msg = String.format("Cant check package update; package \"%s\" bind failed", packet);
                    Log.d(TAG, msg);
                    onLogEvent("bind_failed", msg);

                    refreshQueue();
                }
            });
        }
    }

    /**
     * Keyed by package name. The name is added, saved and announced only when it is not already
     * registered, and only then does the method return true.
     */
    private boolean registerPackage(Packet packet) {
        Set<String> registeredPackets = service.getDatabase().getRegisteredPackages();
        if (!registeredPackets.contains(packet.getPacketPackage())) {
            service.getDatabase().addRegisteredPackage(packet.getPacketPackage());
            service.getDatabase().save(Database.Entity.REGISTERED_PACKAGES);

            Log.i(TAG, String.format("package \"%s\" registered", packet));
            service.notifyDataSetChanged();
            return true;
        } else {
            Log.w(TAG, String.format("package \"%s\" is already registered", packet));
        }

        return false;
    }

    public boolean isUpdatesApproved() {
        return updatesApproved;
    }

    public void setUpdatesApproved(boolean updatesApproved) {
        this.updatesApproved = updatesApproved;
    }

    public boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    public void setReceiverRegistered(boolean receiverRegistered) {
        this.receiverRegistered = receiverRegistered;
    }

    public boolean isUserAsked() {
        return userAsked;
    }

    public void setUserAsked(boolean userAsked) {
        this.userAsked = userAsked;
    }

}

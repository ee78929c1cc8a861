package com.Melrario.excursion;

import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.controller.PoiReachDispatcher;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.model.PoiMarker;
import com.Melrario.model.UserActivityInfo;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.LinkedList;
import java.util.List;

/**
 * Connects one excursion logic at a time to POI reach and leave events and to user activity. POIs
 * reached while the user is busy are queued and replayed once the activity finishes.
 */
public class ExcursionController implements PoiReachDispatcher.OnPoiReachedHandler, UserActivityInfo.IUserActivityListener {

    public static final String TAG = ExcursionController.class.getSimpleName();

    public interface ExcursionCallbackInterface {
        void onLogicInitialized(ExcursionController controller);
        void onLogicDeinitialized(ExcursionController controller);
        void onLogicRestored(ExcursionController controller);
        void onLogicInitFailed(ExcursionController controller);
        void onExcursionCompleted(ExcursionController controller);

        void onStartPointReached(ExcursionController controller);

        void showPoiView(PointInterest poiInterest);
    }

    /**
     * The snapshot holds three items in a fixed order: an int dataset version, the logic object,
     * and an ExcursionHandler. persistLogic() and restoreLogic() must keep this order.
     */
    public static final String LOGIC_FILE = "excursion_snapshot.dat";

    private ExcursionCallbackInterface callbacks;

    private Excursion excursion;

    /**
     * Written only after all three snapshot items were written without an IOException. An empty
     * string is returned when it is absent.
     */
    public static final String LAST_EXCURSION_NAME_KEY =  "excursion_controller_last_excursion_name";

    /**
     * The logic of the active excursion
     */
    private AbstractExcursionLogic logic;

    /**
     * Pois in excursion
     */
    private List<PointInterest> pois;

    /**
     * Callback wrapper for the excursion logic
     */
    private AbstractExcursionLogic.LogicCallback logicCallback = new AbstractExcursionLogic.LogicCallback() {

        @Override
        public List<PointInterest> getPois() {
            return ExcursionController.this.getPois();
        }

        @Override
        public void showPoiView(PointInterest poi) {
            ExcursionController.this.callbacks.showPoiView(poi);
        }

        @Override
        public boolean isExcursionOrdered() {
            return excursion.isUseOrder();
        }

        @Override
        public boolean isExcursionReversed() {
            return excursion.isReversed();
        }

        @Override
        public GuidePlayer getPlayer() {
            return app.getPlayer();
        }

        @Override
        public void onStartPointReached() {
            callbacks.onStartPointReached(ExcursionController.this);
        }
    };

    private App app = App.getInstance();


    /**
     * The POIs pending to play
     */
    private LinkedList<PointInterest> pendingPois = new LinkedList<>();

    // user activity info instance
    private UserActivityInfo userActivityInfo;

    /**
     * Registers with the app-wide UserActivityInfo here, so every instance receives activity
     * events from construction onward.
     */
    public ExcursionController() {
        super();

        userActivityInfo = App.getInstance().getUserActivityInfo();
        userActivityInfo.addActivityListener(this);
    }

    /**
     * Passes a marker click to the excursion logic
     * @param poiMarker The Marker object representing the POI
     * @return true if the click is handled by the logic, otherwise - false
     */
    public boolean dispatchPoiClick(PoiMarker poiMarker) {
        if (logic != null) {
            return logic.onPoiClicked(poiMarker.getInternalPoint());
        }
        return false;
    }

    public boolean dispatchPlayClick(PointInterest poiInterest) {
        if (logic != null) {
            return logic.onPlayClicked(poiInterest);
        }
        return false;
    }

    /**
     * Reports if the excursion has been started
     * @return true if the excursion phase is initialized
     */
    public boolean isExcrusionStarted() {
        return logic != null && logic.isStarted();
    }

    /**
     * Reports if the excursion phase is active. It means that excursion logic is attached
     * @return true if the excursion phase is performing now
     */
    public boolean isExcursionActive() {
        return logic != null && logic.isActive();
    }

    public Excursion getExcursion() { return excursion; }

    public ExcursionCallbackInterface getControllerCallback() {return  callbacks;}

    private String getLogicFilePath() {
        // Resolves to the app files directory followed by "/excursion_snapshot.dat".
        return String.format("%s/%s", app.getFilesDir(), LOGIC_FILE);
    }

    /**
     * Completely removes stored excursion logic file
     * @return {@literal true} if persisted excursion file has been removed, {@literal false} if it is not persisted
     */
    public boolean removePersistedLogic() {
        boolean ret;
        File f = new File(getLogicFilePath());
        // File.delete() returns false both when the file is absent and when it cannot be removed.
        // The warning below covers both cases.
        ret = f.delete();
        if (ret) {
            Log.i(TAG, "Persisted excursion has been removed");
        } else {
            Log.w(TAG, "Persisted excursion is already removed");
        }
        return ret;
    }

    /**
     * Check is file exists with excursion snapshot data
     * @return true, if there is prepared excursion data to restore
     */
    public boolean checkStoredExcursionLogicPresent() {
        String filePath = getLogicFilePath();
        File f = new File(filePath);
        return f.exists();
    }

    /**
     *  get name of the excursion stored in LAST_EXCURSION_NAME_KEY preference
     *  @return excursion name
     */
    public String getLastExcursionName() {
        return app.getDefaultPreferences().getString(LAST_EXCURSION_NAME_KEY, "");
    }

    /**
     * Store excursion as a resuming file in the file system
     * @return true, if excursion is successfully stored, otherwise - false
     */
    public boolean persistLogic() {
        // Returns false without touching the file when no logic is attached.
        boolean isSuccessful = true;
        if (logic == null) {
            Log.w("ExcursionLogic", "persistLogic() There is no excursion logic attached to persist it");
            isSuccessful = false;
        } else {
            // Stored so that restoreLogic() can reject a snapshot taken against a different
            // program dataset.
            int datasetVersion = app.getBrowserServiceConnector().getDataBinder().getService().getProgramDatasetVersion();
            ObjectOutputStream out = null;
            try {
                String filePath = getLogicFilePath();
                out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
                // The write order here must match the read order in restoreLogic(): int first,
                // then the logic, then the handler.
                out.writeInt(datasetVersion);
                out.writeObject(logic);
                out.writeObject(ExcursionHandler.create(excursion));
                // commit() writes the preference synchronously. It is reached only when none of
                // the writes above threw.
                app.getDefaultPreferences().edit().putString(LAST_EXCURSION_NAME_KEY, excursion.getName()).commit();
                Log.i("ExcursionLogic", "Excursion logic has been successfully persisted");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isSuccessful = false;
            } catch (IOException e) {
                e.printStackTrace();
                isSuccessful = false;
            } finally {
                if (out != null) {
                    try {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isSuccessful;
    }

    /**
     * A fast forward can finish the excursion, so completion is checked. That check may
     * deinitialize the logic. rewind() performs no such check.
     */
    public void fastForward() {
        if (logic != null) {
            logic.onFastForward(true);
            checkExcursionCompleted();
        }
    }

    public void rewind() {
        if (logic != null) {
            logic.onRewind(true);
        }
    }

    /**
     * Restore persisted excursion as a new logic object
     * @param controllerCallback A callback to notify of the operation state
     * @param targetNearest If true, the nearest poi becomes the target of the restored logic
     */
    public void restoreLogic(ExcursionCallbackInterface controllerCallback, boolean targetNearest) {
        // Callbacks are assigned before the file is opened, so every failure path can report
        // onLogicInitFailed.
        int datasetVersion = app.getBrowserServiceConnector().getDataBinder().getService().getProgramDatasetVersion();
        callbacks = controllerCallback;
        ObjectInputStream in = null;
        try {
            String filePath = getLogicFilePath();
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filePath)));
            int storedDatasetVersion = in.readInt();
            // Both objects are read and cast before the version comparison. A missing class or
            // corrupt stream ends in the catch blocks below.
            AbstractExcursionLogic restoredLogic = (AbstractExcursionLogic)in.readObject();
            ExcursionHandler excursionHandler = (ExcursionHandler)in.readObject();
            if (storedDatasetVersion != datasetVersion) {
                Log.w("ExcursionLogic", "Program dataset was changed since the excursion session is saved, reject to restore it");
                callbacks.onLogicInitFailed(this);
                return;
            }
            logic = restoredLogic;
            // The restored logic reaches POIs, the player and the order/reverse flags through this
            // callback, so it is attached before any further call on the logic.
            logic.setLogicCallback(logicCallback);

            // All reads are finished before this call, so the finally block can close the stream
            // even if the listener runs later.
            excursionHandler.requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {
                @Override
                public void onExcursionLoaded(Excursion excursion) {
                    if (excursion == null) {
                        Log.e("ExcursionLogic", "excursion is null, logic cannot be restored");
                        logic = null;
                        callbacks.onLogicInitFailed(ExcursionController.this);
                    } else {
                        ExcursionController.this.excursion = excursion;
                        BrowserDataService.RequestCallback reqCallback = new BrowserDataService.RequestCallback() {
                            @Override
                            public void onExcursionPoisLoaded(List<PointInterest> pois) {
                                ExcursionController.this.pois = pois;
                            }
                        };
                        int localityId = AppPreferenceActivity.getCurrentLocalityId(app);

                        app.getBrowserServiceConnector()
                                .getDataBinder().requestExcursionPois(localityId, excursion, reqCallback, true);

                        // A restored excursion always resumes unpaused, whatever state was saved.
                        logic.setPaused(false);
                        if (targetNearest) {
                            // findNearestPoi() receives the pois field as it stands at this point.
                            PointInterest nearest = App.getInstance().getStrollController().findNearestPoi(ExcursionController.this.pois);
                            if (nearest != null) {
                                logic.setTargetPoi(nearest);
                                Log.i(TAG, String.format("excursion target poi set to \"%s\"", nearest.getName()));
                            } else {
                                Log.e(TAG, "can't target nearest poi for excursion - no poi found");
                            }
                        }
                        // Both notifications fire on success, onLogicRestored first.
                        callbacks.onLogicRestored(ExcursionController.this);
                        callbacks.onLogicInitialized(ExcursionController.this);
                    }
                }
            });
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            callbacks.onLogicInitFailed(this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callbacks.onLogicInitFailed(this);
        } catch (IOException e) {
            e.printStackTrace();
            callbacks.onLogicInitFailed(this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            callbacks.onLogicInitFailed(this);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Initialize logic object for excursion
     * @param responceCode The response code selecting the excursion logic
     * @param excursion Excursion data in DTO format
     * @param callback The callback to notify of operation state
     */
    public void initLogic(final int responceCode, final Excursion excursion, ExcursionCallbackInterface callback) {
        // Precondition: no logic is attached. Call deinitLogic() first, otherwise
        // IllegalStateException is thrown.
        if (logic != null) {
            throw new IllegalStateException("You should deinitialize previous excursion logic firstly");
        }
        this.excursion = excursion;
        callbacks = callback;
        // An unknown code yields null. The method then returns without invoking any callback, so
        // the caller gets no failure notification.
        logic = ExcursionLogicDispatcher.getLogic(responceCode, logicCallback);

        if (logic == null) {
            return;
        }


        // Runs later on the dedicated handler. The null check inside skips the work if
        // deinitLogic() has cleared the logic in between.
        app.getDedicatedHandler().post(new Runnable() {
            @Override
            public void run() {
                if (logic != null) {
                    BrowserDataService.RequestCallback reqCallback = new BrowserDataService.RequestCallback() {
                        @Override
                        public void onExcursionPoisLoaded(List<PointInterest> pois) {
                            ExcursionController.this.pois = pois;
                        }
                    };
                    int localityId = AppPreferenceActivity.getCurrentLocalityId(app);

                    DataServiceBinder binder = ExcursionController.this.app.getBrowserServiceConnector().getDataBinder();
                    binder.requestExcursionPois(localityId, getExcursion(), reqCallback, true);

                    // Set before notifying, so isExcrusionStarted() already reports true inside
                    // onLogicInitialized.
                    logic.setStarted(true);
                    callbacks.onLogicInitialized(ExcursionController.this);
                }
            }
        });
    }

    /**
     * Updates the excursion state of the attached logic object
     */
    public void updateAppearance() {
        if (logic != null) {
            logic.updateExcursionState();
        }
    }

    /**
     * Release excursion logic object
     */
    public void deinitLogic() {
        // onLogicDeinitialized fires only when a logic was attached. During that callback the
        // logic is still set but no longer started. Excursion and pois are kept.
        if (logic != null) {
            logic.setStarted(false);
            callbacks.onLogicDeinitialized(ExcursionController.this);
        }
        logic = null;
    }

    /**
     * Requests pause for the excursion
     */
    public void pauseLogic() {
        if (logic != null) {
            logic.setPaused(true);
        }
    }

    /**
     * Requests unpause for the excursion
     */
    public void unpauseLogic() {
        if (logic != null) {
            logic.setPaused(false);
        }
    }

    /**
     * Returns the paused state of the excursion logic. See {@link #pauseLogic() pauseLogic} and {@link #unpauseLogic() unpauseLogic}
     * @return true if pause request applied to logic
     */
    public boolean isLogicPaused() {
        return logic == null ? false : logic.isPaused();
    }

    /**
     * Gets Pois List for the excursion
     * @return List with loaded Pois
     */
    public List<PointInterest> getPois() {
        return pois;
    }

    /**
     * If the excursion is traversed, notifies the callback, removes the persisted snapshot and releases the logic
     */
    protected void checkExcursionCompleted() {
        // Order: notify completion, delete the snapshot, then deinitialize. The callback therefore
        // sees onExcursionCompleted before onLogicDeinitialized.
        if (logic != null && logic.isTraversed()) {
            callbacks.onExcursionCompleted(ExcursionController.this);
            removePersistedLogic();
            deinitLogic();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // IUserActivityListener
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onUserActivityFinished(UserActivityInfo.UserActivityHolder userActivityHolder) {

        // The finished activity no longer plays a POI, so the logic's current POI is cleared
        // before the queue is examined.
        if (logic != null) {
            logic.setCurrentPoi(null);
        }
        // dequed next poi (if exists) and run it
        while(!pendingPois.isEmpty()) {


            // if the logic is emulated, do not process the queue
            if(logic != null && logic.isEmulated()) {
                // With emulated logic the queue is left untouched and only the completion check
                // and logic notification run.
                checkExcursionCompleted();
                if (logic != null) {
                    logic.onUserActivityFinished();
                }

                return;
            }

            // The queue is drained front first, in the order POIs were reported while the user was
            // busy.
            PointInterest poi = pendingPois.removeFirst();
            Log.i(TAG, String.format("dequed poi \"%s\"", poi == null ? null : poi.getName()));

            // skip the dequed poi if it is not reached anymore
            StrollController sc = App.getInstance().getStrollController();
            // A queued POI is replayed only if the stroll controller still reports it reached.
            // Otherwise it is dropped and the next one is tried.
            if(!sc.checkPoiReached(poi.getCategoryId(), StrollController.DISTANCE_ASSUMPTION_METERS_DEFAULT)) {
                Log.w(TAG, String.format("dequed poi \"%s\" is not reached", poi.getName()));
                continue;
            }
            Log.i(TAG, String.format("dequed poi \"%s\" is reached", poi.getName()));

            // Replayed silently, so there is no second vibration or ringtone for a POI already
            // announced. It is passed as not emulated.
            boolean isHandled = onPoiReachedImpl(poi, App.getInstance().getPoiReachDispatcher(), true, false);

            // stop once a poi is handled, the rest stays queued
            if(isHandled) {
                // The handled POI starts a new activity; the rest stays queued until that activity
                // finishes, and the completion check below is skipped.
                return;
            }

        }

        if (logic != null) {
            // checkExcursionCompleted() may set logic to null, hence the second check.
            checkExcursionCompleted();
            if (logic != null) {
                logic.onUserActivityFinished();
            }
        }
    }

    @Override
    public void onUserActivityStarted(UserActivityInfo.UserActivityHolder userActivityHolder) {
        // move the excursion forward when its target poi starts playing
        if(logic != null && (userActivityHolder.isStartedInRange() || logic instanceof StandaloneForwardLogic)) {
            // Activities whose context is the excursion itself are ignored. Any other context must
            // be a PointInterest or a PlaybackItem wrapping one.
            if(!(userActivityHolder.contextFeature instanceof Excursion)) {
                PointInterest activityPoi = null;

                if (userActivityHolder.contextFeature instanceof PlaybackItem) {
                    PlaybackItem playbackItem = (PlaybackItem) userActivityHolder.contextFeature;
                    activityPoi = (PointInterest) playbackItem.getContextFeature();
                } else {
                    activityPoi = (PointInterest) userActivityHolder.contextFeature;
                }

                // Advancing happens only when the playing POI is the logic's current target.
                // Unlike fastForward(), no completion check follows.
                if (activityPoi.equals(logic.getTargetPoi())) {
                    logic.setCurrentPoi(activityPoi);
                    logic.onFastForward(false);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // OnPoiReachedHandler
    /////////////////////////////////////////////////////////////////////////////////////

    private boolean onPoiReachedImpl(PointInterest poi, PoiReachDispatcher refDispatcher, boolean silent, boolean emulated) {
        PoiReachDispatcher dispatcher = refDispatcher;

        // Vibration and ringtone happen only for non-silent calls and only when background
        // notifications are enabled in preferences.
        if (!silent && AppPreferenceActivity.isBackgroundNotificationEnabled(App.getInstance())) {

            // vibrate phone when POI is reached
            dispatcher.vibrate();

            // play default notification sound
            dispatcher.playNotificationRingtone();
        }


        boolean isHandled = false;
        // if user is busy, handle POI later
        if(userActivityInfo.IsUserBusy()) {
            // we do not want to have the same POIs in the queue
            if(emulated || pendingPois.contains(poi)) {
                Log.i(TAG, String.format("user is busy, poi \"%s\" is not delayed", poi.getName()));
            }
            else {
                pendingPois.addLast(poi);
                Log.i(TAG, String.format("user is busy, poi \"%s\" playback delayed", poi.getName()));
            }
            Log.i(TAG, "pending pois list: " + pendingPois);
            // we have an ongoing activity to wait to finish
            // so mark POI handled here
            isHandled = true;
        }
        else {
            Log.i(TAG, String.format("user is not busy, proceed with onPoiReached, poi \"%s\"", poi.getName()));

            // if handled by the excursion logic then stop there
            if (logic != null && logic.onPoiReached(poi, dispatcher, emulated)) {
                isHandled = true;
            }
        }
        if(!isHandled) {
            Log.i(TAG, String.format("onPoiReached is not handled poi \"%s\"", poi.getName()));
            // An unhandled reach may still complete the excursion, and that can deinitialize the
            // logic.
            checkExcursionCompleted();
        }
        else {
            Log.i(TAG, String.format("onPoiReached is handled poi \"%s\"", poi.getName()));
        }

        return isHandled;
    }

    @Override
    public void onPoiReached(PointInterest poi, PoiReachDispatcher dispatcher, boolean emulated) {
        // Live reach events are never silent.
        onPoiReachedImpl(poi, dispatcher, false, emulated);
    }

    @Override
    public void onPoiLeaving(PointInterest poi, PoiReachDispatcher dispatcher) {
        if(logic != null) {
            logic.onPoiLeaved(poi, dispatcher);
        }
    }
}

/*
 * Reacts to the user reaching or leaving a point of interest. On arrival it may vibrate and ring,
 * then does one of three things: queues the poi while the user is busy, skips it if already
 * visited, or shows its popup and, with auto play on, replaces current playback with the poi's
 * audio. When a user activity finishes, it marks that activity's poi visited and works through the
 * queue. The pending queue is the state shared by the arrival, leaving and activity callbacks.
 */
package com.Melrario.controller;

import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.model.UserActivityInfo;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.service.BrowserDataService;
import com.Melrario.util.PoiSet;
import com.Melrario.view.PoiOverviewWidget;

import java.util.LinkedList;

/**
 * Class is resposible to process callbacks when user reaches poi
 */
public class PoiReachHandler implements PoiReachDispatcher.OnPoiReachedHandler, UserActivityInfo.IUserActivityListener {

    public final static String TAG = PoiReachHandler.class.getSimpleName();

    //store pois reached but not processed because user is busy
    private LinkedList<PointInterest> pendingPois = new LinkedList<PointInterest>();

    private StrollController strollController = App.getInstance().getStrollController();

    private UserActivityInfo userActivityInfo = App.getInstance().getUserActivityInfo();

    public PoiReachHandler() {
        super();
        // Registering here is what makes onUserActivityFinished drain the pending queue.
        userActivityInfo.addActivityListener(this);
    }

    /**
     *
     * @param poi - point of interest
     * @param dispatcher
     * @param silent - if true - neither vibration nor notification ringtone will be generated
     * @return false when the poi was not handled
     */
    private boolean onPoiReachedImpl(PointInterest poi, PoiReachDispatcher dispatcher, boolean silent) {

        // The result tells the queue drain whether to stop and wait. True means the poi was taken
        // up: it was queued, or auto play was attempted with the player willing. False means it
        // was visited, auto play is off, or the player refused.
        if (!silent && AppPreferenceActivity.isBackgroundNotificationEnabled(App.getInstance())) {
            dispatcher.vibrate();
            dispatcher.playNotificationRingtone();
        }

        // This check comes after the alert, so the user is still alerted for a poi that is only
        // queued.
        if (userActivityInfo.IsUserBusy()) {
            Log.i(TAG, String.format("User is busy, enqueue poi \"%s\"", poi.getName()));
            pendingPois.addLast(poi);
            return true;
        }

        // Visited state is looked up by the poi's category id.
        if (strollController.isPoiVisited(poi.getCategoryId())) {
            Log.i(TAG, String.format("Poi \"%s\" is already visited, no playback required", poi.getName()));
            return false;
        }

        Log.i(TAG, String.format("displaying poi \"%s\" popup", poi.getName()));
        dispatcher.showPoiPopup(poi);

        // With auto play off the popup is already shown, yet false is returned, so a queue drain
        // moves on to the next pending poi.
        if (PoiOverviewWidget.checkIsAutoPlay()) {
            Log.i(TAG, String.format("auto play is enabled, trying to start poi \"%s\" playback", poi.getName()));
            GuidePlayer player = App.getInstance().getPlayer();
            if (player.canStartSoftly()) {
                if (!poi.checkHasAudio(true)) {
                    //fail fast in case if there is no audio - just show popup
                    Log.i(TAG, String.format("poi \"%s\" has no audio to play (skip)", poi.getName()));
                    // Returns true although nothing plays, so a queue drain stops here.
                    return true;
                }
                Log.i(TAG, String.format("poi \"%s\" has audio to play (proceed to playback)", poi.getName()));
                PlaybackItem item = new PlaybackItem();
                item.setContextFeature(poi);
                // A PoiSet has no audio of its own and plays the audio of its context poi.
                Resource audio = poi instanceof PoiSet ?
                        ((PoiSet) poi).getContextPoi().getAudioResource() : poi.getAudioResource();
                // A missing audio resource is only logged, and the method still returns true
                // below.
                if (audio != null) {
                    Log.e(TAG, String.format("Prepare poi \"%s\" playback, starting..", poi.getName()));
                    item.addResources(audio);
                    // Playback is stopped before the push, so the poi's audio takes over from
                    // whatever was playing.
                    player.stop(true);
                    player.push(item);
                } else Log.e(TAG, String.format("Can't fetch poi \"%s\" audio to prepare playback", poi.getName()));
            } else {
                // just fail silently
                Log.e(TAG, String.format("Player has rejected playback for poi \"%s\"", poi.getName()));
                return false;
            }
            return true;
        }  else Log.i(TAG, String.format("auto play is not enabled, skip poi \"%s\"", poi.getName()));
        return false;
    }

    @Override
    public void onPoiReached(PointInterest poi, PoiReachDispatcher dispatcher, boolean emulated) {
        // The emulated flag is ignored, and live arrivals are never silent.
        onPoiReachedImpl(poi, dispatcher, false);
    }

    @Override
    public void onPoiLeaving(PointInterest poi, PoiReachDispatcher dispatcher) {
        //not reached anymore - remove it from pending poi queue as well; left before its turn, it is missed
        if (pendingPois.remove(poi)) {
            // Only a poi still waiting in the queue is reported missed. One already handled is
            // not.
            BrowserDataService.getInstance().notifyPoiMissed(poi);
        }
    }


    @Override
    public void onUserActivityStarted(UserActivityInfo.UserActivityHolder userActivityHolder) {

    }

    @Override
    public void onUserActivityFinished(UserActivityInfo.UserActivityHolder userActivityHolder) {
        // A poi counts as visited only if its activity began while the user was in range.
        if (userActivityHolder.isStartedInRange()) {
            AbstractFeature feature = userActivityHolder.contextFeature;
            if (feature instanceof PointInterest) {
                strollController.setPoiVisited((PointInterest) feature, true);
            }  else if (feature instanceof PlaybackItem) {
                PlaybackItem item = (PlaybackItem)feature;
                // For playback activities the poi is the item's context feature, as set in
                // onPoiReachedImpl.
                PointInterest playbackPoi = (PointInterest) item.getContextFeature();
                strollController.setPoiVisited(playbackPoi, true);
            }
        }
        // The queue is worked in arrival order. For example, with [A, B, C], where A is out of
        // range and B is handled: A is dropped, B is processed, and C stays queued until B's
        // activity finishes.
        while (!pendingPois.isEmpty()) {
            PointInterest poi = pendingPois.removeFirst();
            if (strollController.checkPoiReached(poi.getCategoryId(), StrollController.DISTANCE_ASSUMPTION_METERS_DEFAULT)) {
                // Silent because the alert already played when the poi was first reached.
                boolean isHandled = onPoiReachedImpl(poi, App.getInstance().getPoiReachDispatcher(), true);
                if (isHandled)
                    return; //wait until it finishes to proceed with rest of pois
            } else Log.i(TAG, String.format("Pending poi \"%s\" is not reached", poi.getName()));
        }
        Log.i(TAG, "No more pending pois to revise");
    }
}

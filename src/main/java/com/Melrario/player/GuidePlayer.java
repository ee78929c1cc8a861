package com.Melrario.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.Melrario.dao.R;
import com.Melrario.dao.Resource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

/** GuidePlayer class to manage Guides1000 player.
 *
 */
public class GuidePlayer {


    public static final String TAG = GuidePlayer.class.getSimpleName();



    public enum State
    {
        /** Player is getting ready (e.g. preparing data (loading media resources) */
        PREPARING,
        /** Player is playing. */
        PLAYING,
        /** Player on pause. */
        PAUSED,
        /** Playback stopped/not started. */
        STOPPED,
        /** Transition state, when playback for single item has ended (e.g. current playback item has transitional state between other states) */
        TRANSITION;

    }

    /** Playback listener.
     *
     */
    public static abstract class PlaybackListener {

        /** Current playback progress. Invoked once a second.
         * @param mills Playback position.
         */
        public void onPlaybackProgressUpdate(int mills) {};

        /** Data loading progress. For example when downloading media resources.
         * @param percent Progress.
         */
        public void onLoadProgressUpdate(int percent) {};

        /** Resources/data fully loaded and playback is ready to start.
         * @see #onPlay()
         */
        public void onPrepared() {};

        /** Playback state changed.
         * @param state New playback state.
         */
        public void onStateChanged(State state) {};

        /** Playback started. */
        public void onPlay() {};

        /** Playback stopped or completed. */
        public void onStop () {};
    }

    private Map<String, PlaybackListener> listeners = new HashMap<String, PlaybackListener>();
    private List<Resource> startedResources = new ArrayList<Resource>();

    private State state = State.STOPPED;
    private PlaybackQueue queue = new PlaybackQueue();
    private AudioLoaderTask loaderTask;

    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;

    private boolean autoPlay;

    private boolean onceAutoPlay;

    private float volume = 1;


    private Context context;

    public GuidePlayer(Context context) {
        super();
        this.context = context;
        // A single thread runs the loader starts submitted by play() one at a time and in order.
        mSerialExecutor = Executors.newSingleThreadExecutor();
    }

    /** Mute playback. */
    public void mute() {
        volume = 0;
        if (player != null)
            player.setVolume(volume, volume);
    }

    /** Unmute playback. */
    public void unmute() {
        volume = 1;
        if (player != null)
            player.setVolume(volume, volume);
    }

    /** Check if player is muted.
     * @return True if muted, false otherwise.
     */
    public boolean isMuted() {
        // volume starts at 1 (heard, as the unticked Mute box shows) until mute() is called.
        return volume == 0;
    }

    private void notifyPlaybackProgressUpdate() {
        if (state != State.PLAYING || player == null) return;
        // Listeners are iterated over a copy so they can subscribe or unsubscribe from inside a
        // callback.
        for (PlaybackListener l : new ArrayList<PlaybackListener>(listeners.values())) {
            try {
                l.onPlaybackProgressUpdate(player.getCurrentPosition());
            } catch (IllegalStateException e) {
                // An IllegalStateException ends this round, and the remaining listeners get no
                // update this time.
                Log.e(TAG, "MediaPlayer is in the error state, can't get current position");
                return;
            }
        }
    }

    private void setState(State newState, boolean notify) {
        Log.v(TAG, "Set state: " + newState);
        if (state != newState) {
            this.state = newState;
            if (notify)
                for (PlaybackListener l : new ArrayList<PlaybackListener>(listeners.values())) {
                    l.onStateChanged(state);
            }
            // onStop is sent even when notify is false.
            if (state == State.STOPPED) {
                for (PlaybackListener l : new ArrayList<PlaybackListener>(listeners.values()))
                    l.onStop();
            }
            // Every real state change queues the progress timer again. The timer keeps itself
            // going only while PLAYING.
            updateTimer.queue();
        }
    }

    /** Get current player state.
     * @return Current player's state
     */
    public State getState() {
        return state;
    }

    /** Subscribe playback listener
     * @param tag Subscriber tag. Used to unsubscribe listener.
     * @param listener Listener instance to subscribe.
     */
    public void subscribePlaybackListener(String tag, PlaybackListener listener) {
        listeners.put(tag, listener);
    }

    /** Remove playback listener
     * @param tag Subscriber tag of listener to remove.
     */
    public void removePlaybackListener(String tag) {
        listeners.remove(tag);
    }

    /** Get current video width */
    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    /** Set surface for video output.
     * @param sh SurfaceHolder, may be null.
     */
    public void setSurfaceHolder(SurfaceHolder sh) {
        // With a live player the surface goes straight to it. It is also kept for resuming and
        // for the next prepared player.
        if (player != null)
            player.setDisplay(sh);
        surfaceHolder = sh;
    }

    /** Get video height. */
    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    /** Get duration for current media resource, or 0 if there is no player. */
    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    /** Seek current playback position.
     * @param pos
     */
    public void seekTo(int pos) {
        // Seeking is ignored unless the player is playing or paused.
        if (player != null && (state == State.PLAYING || state == State.PAUSED))
            player.seekTo(pos);
    }

    /** Check if player is in PLAYING state.
     * @return True if state is PLAYING, false otherwise.
     * @see #isPaused()
     * @see #isStopped()
     * @see #isPaused()
     * @see #getState()
     */
    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /** Check if player is in PAUSED state.
     * @return True if state is PAUSED, false otherwise.
     * @see #isPlaying()
     * @see #isStopped()
     * @see #isPreparing()
     * @see #getState()
     */
    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** Check if player data is STOPPED (e.g. not preparing and not playing).
     * @return True if state is STOPPED, false otherwise.
     * @see #isPlaying()
     * @see #isPaused()
     * @see #isPreparing()
     * @see #getState()
     */
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** Check if player is preparing data.
     * @return True if player is in PREPARING state, false otherwise.
     * @see #isStopped()
     * @see #isPaused()
     * @see #isPreparing()
     * @see #getState()
     */
    public boolean isPreparing() {
        return state == State.PREPARING;
    }

    /** Pause current playback and transition to PAUSED state.
     * @see #play()
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // PAUSED is set even when no player is running, for example while preparing. play() then
        // looks at the loader and the player to decide how to continue.
        setState(State.PAUSED, true);
    }

    /** Stop current playback. Transition to STOPPED state (or TRANSITION if argument is true).
     * @param setTransitionState - If true transition to TRANSITION state, otherwise STOPPED.
     */
    public void stop(boolean setTransitionState) {

        // Cancelling and nulling the loader first keeps play() from treating an old load as still
        // running.
        if (loaderTask != null) {
            Log.w(TAG, "GuidePlayer: cancelling loaderTask");
            loaderTask.cancel(true);
            loaderTask = null;
        }

        PlaybackItem currentItem = queue.getCurrentPlaybackItem();
        if (currentItem != null) {
            currentItem.notifyResourceCancelled();
            currentItem.setCancelled(true);
            // The current item is removed from the queue, so a later play() takes the next one.
            queue.deque(currentItem);
        }

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            surfaceHolder = null;
            // Auto play is tried only when a player existed. TRANSITION or STOPPED is set only if
            // no next item could start.
            if (isAutoPlay()) {
                // current playback item has ended, play next one
                setState(State.TRANSITION, false);
                if (!play()) {
                    setState(setTransitionState ? State.TRANSITION : State.STOPPED, true);
                }
                return;
            }
            if (isOnceAutoPlay()) {
                // current playback item has ended, play next one
                setState(State.STOPPED, false);
                setOnceAutoPlay(false);
                if (!play()) {
                    setState(setTransitionState ? State.TRANSITION : State.STOPPED, true);
                }
                return;
            }
        }
        setState(setTransitionState ? State.TRANSITION : State.STOPPED, true);
    }

    private MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(onPreparedListener);
            player.setOnCompletionListener(onCompletionListener);
            // A fresh player takes the current mute setting.
            player.setVolume(volume, volume);
        }
        return player;
    }

    /** Get current playback item.
     * @return Current playback item or null if there's nothing to play now.
     */
    public PlaybackItem getCurrentPlaybackItem() {
        return queue.getCurrentPlaybackItem();
    }


    /** Remove item from playback queue. If given one is a current playback item player will be
     * stopped. Otherwise playback queue will be re-ordered without interruptions in playback.
     * @param item Playback item to remove.
     */
    public void ejectItem(PlaybackItem item) {
        PlaybackItem current = queue.getCurrentPlaybackItem();
        queue.deque(item);
        // The current item is read before it is dequeued. Only removing the playing item stops
        // playback, and items match when their resources match in order.
        if (item.equals(current)) {
            stop(false);
        }
    }

    /** Get number of items in PlaybackQueue.
     * @return Items count.
     */
    public int getQueueSize() {
        return queue.getSize();
    }

    /** Check if current playback can be gracefully released. If return value is true then
     * preferred method to call next is {@link #push(PlaybackItem)}, otherwise {@link #queue(PlaybackItem)}.
     * @return True if current playback can be released, false if current playback cannot be interrupted.
     */
    public boolean canStartSoftly() {
        return queue.canRelease();
    }

    /** Clear the playback queue and queue given item.
     * @param item Playlist item to queue.
     * @see #queue(PlaybackItem)
     */
    public void push(PlaybackItem item) {
        queue.clear();
        // The queue is cleared first, so auto play starts the given item.
        queue(item);
    }

    /** Queue PlaybackItem. If auto play (or once auto play) is set, playback is started.
     * @param item Playlist item to queue.
     */
    public void queue(PlaybackItem item) {
        queue.queue(item);
        if (isAutoPlay()) {
            play();
        } else if (isOnceAutoPlay()) {
            setOnceAutoPlay(false);
            play();
        }
    }

    /** Check if given resource has been played by this player.
     * @param resource Resource to check
     * @return True if resource has been played, false otherwise.
     */
    public boolean isResourcePlayed(Resource resource) {
        return resource == null ? false : startedResources.contains(resource);
    }

    /** Start playback.
     * <ul>
     * <li>If currently player is PLAYING or PREPARING, nothing will happen.</li>
     * <li>If there is no PlaybackItem to play, then nothing will happen (state not transitioned to STOPPED).</li>
     * <li>Otherwise transition state to PREPARING, load all required resources from the PlaybackItem
     * and begin playback. If an internal error occurred preventing playback to start, current item will be ejected from
     * playback queue.</li>
     * </ul>
     * @return True if playback started or playback state transitioned to PREPARING, false if player can't play now and there is nothing to play.
     */
    public boolean play() {

        boolean result = false;

        if (isPlaying()) {
            Log.w(TAG, "GuidePlayer.play(): player is already playing");
            return result;
        }

        if (isPreparing()) {
            Log.w(TAG, "GuidePlayer.play(): player is preparing it's data now, play() request rejected");
            return result;
        }

        // From PAUSED there are three cases. A running loader sends the state back to PREPARING. A
        // live player resumes. With no player the state drops to STOPPED and the next queued item
        // is tried.
        if (isPaused()) {
            if (loaderTask != null) {
                Log.w(TAG, "GuidePlayer.play(): player is already loading resources to start playback");
                setState(State.PREPARING, true);
                return result;
            }
            if (player != null){
                setState(State.PLAYING, true);
                player.setDisplay(surfaceHolder);
                getPlayer().start();
                updateTimer.queue();
                return true;
            } else {
                // player has been released, play next playback item if exists
                Log.w(TAG, "GuidePlayer.play(): can't resume playback - player has been released; trying to play next playback item");
                setState(State.STOPPED, true);
            }
        }

        final PlaybackItem next = queue.deque();

        if (next == null) {          
            // nothing to play, next playback item is not requested yet
            Log.w(TAG, "GuidePlayer.play(): Nothing to play, queue is empty");
            // An empty queue also clears the history used by isResourcePlayed().
            startedResources.clear();
            return result;
        }

        // PREPARING is recorded as the initial state so that onCancelled(result) stops the player
        // only if it is still preparing.
        loaderTask = new AudioLoaderTask(State.PREPARING) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                for (PlaybackListener l : new ArrayList<PlaybackListener>(listeners.values()))
                    l.onLoadProgressUpdate(values[values.length -1]);
            }
            protected void onCancelled(LinkedList<Resource> result) {
                if (getInitialState() == GuidePlayer.this.getState()) {
                    // still in PREPARING state
                    stop(false);
                }
            }
            protected void onPostExecute(LinkedList<Resource> result) {
                // When a cancelled task reaches onPostExecute, the player is stopped and
                // loaderTask is cleared.
                if (isCancelled()) {
                    stop(false);
                    loaderTask = null;
                    return;
                }
                // The state may have left PREPARING during the load, for example through pause().
                // In that case no data source is set and nothing is played.
                if (state == State.PREPARING) {
                    boolean success = setDataSource();
                    if (success) {
                        try {
                            getPlayer().prepareAsync();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "GuidePlayer: prepareAsync exception caught!");
                            e.printStackTrace();
                            success = false;
                        } catch (RuntimeException e) {
                            Log.e(TAG, "runtime exception trying prepareAsync()");
                            e.printStackTrace();
                            success = false;
                        }
                    }
                    if (!success) {
                        // On failure the item is stopped and a short toast is shown before the
                        // state settles in STOPPED.
                        stop(false);
                        Toast.makeText(context, R.string.cant_start_playback, Toast.LENGTH_SHORT).show();
                        setState(State.STOPPED, true);
                    }
                }
                loaderTask = null;
            }
            // Clears loaderTask so that a later play() does not treat the task as still loading.
            protected void onCancelled() {
                loaderTask = null;
            }
        };
        // An item without resources is stopped and never loaded, so play() returns false.
        if (next.getResources().isEmpty()) {
            Log.e(TAG, "PlaybackItem doesn't specify any playable resource");
            stop(false);
        } else {
            setState(State.PREPARING, true);
            // Moves the item from NONE to its first resource before loading, so setDataSource()
            // and onPrepared() read a valid position. Every resource of the item is loaded, but
            // only the one at that position is played.
            next.next();
            result = true;
            Log.v(TAG, "Executing loader task");
            final AudioLoaderTask task = loaderTask;
            mSerialExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    task.execute(next.getResources().toArray(new Resource[0]));
                }
            });
        }

       return result;
    }

    /** Set data source from current playback item.
     * @return True on success, false otherwise.
     */
    private boolean setDataSource() {
        boolean success = false;
        PlaybackItem currentItem = queue.getCurrentPlaybackItem();
        if (currentItem != null) {
            try {
                // Only the resource at the item's current position is played.
                FileDescriptor fd = currentItem.getResource().getFileDescriptor();
                if (fd != null) {
                    getPlayer().setDataSource(fd);
                    success = true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * @see #setAutoPlay(boolean)
     */
    public boolean isAutoPlay() {
        return autoPlay;
    }

    /** Set auto play mode. When set to true whenever current playback item completed,
     * stopped or cancelled the very next one will be automatically initiated.
     * @param autoPlay Auto play mode.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @see #isAutoPlay()
     * @see #setOnceAutoPlay(boolean)
     */
    public boolean isOnceAutoPlay() {
        return onceAutoPlay;
    }

    /** Set once auto play mode. When set to true the next playback is started automatically once,
     * after that the mode is reset.
     * @param setOnceAutoPlay Once auto play mode.
     * @see #getCurrentPlaybackItem()
     */
    public void setOnceAutoPlay(boolean setOnceAutoPlay) {
        this.onceAutoPlay = setOnceAutoPlay;
    }

    /**
     * Reschedules itself only while PLAYING and posts through handler. Listeners therefore get
     * onPlaybackProgressUpdate about once per UPDATE_INTERVAL ms.
     */
    private QCall updateTimer = Util.QCall(new Runnable() {
        public void run() {
            if (isPlaying()) {
                updateTimer.queue();
                handler.post(getPlaybackProgressNotifier());
            }
        }
    }).delay(UPDATE_INTERVAL);

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            for (PlaybackListener l : new ArrayList<PlaybackListener>(listeners.values()))
                l.onPrepared();
            // Listeners hear onPrepared even when preparation is no longer wanted. Playback starts
            // only if the state is still PREPARING.
            if (!isPreparing()) return;
            if (surfaceHolder != null) getPlayer().setDisplay(surfaceHolder);
            PlaybackItem item = queue.getCurrentPlaybackItem();


            // remember the started resource
            startedResources.add(item.getResource());

            getPlayer().start();
            item.notifyResourceStarted();
            for (PlaybackListener l : new ArrayList<PlaybackListener>(listeners.values()))
                l.onPlay();
            setState(State.PLAYING, true);
            updateTimer.queue();
        }
    };

    /** When playback completed play next playlist entry if exists
     *
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.v(TAG, "current playback completed");
            // The finished player is released and nulled before play(), so the next item gets a
            // fresh MediaPlayer from getPlayer().
            player.release();
            surfaceHolder = null;
            player = null;

            PlaybackItem currentItem = queue.getCurrentPlaybackItem();
            if (currentItem != null) {
                currentItem.notifyResourceCompleted();
                // The item counts as completed only after its last resource finishes.
                if (!currentItem.hasNext()) {
                    currentItem.setCompleted(true);
                }
            }

            // TRANSITION is set without notifying so that play() below is not rejected as already
            // playing. Listeners see only the state that follows.
            setState(State.TRANSITION, false);

            if (isAutoPlay()) {
                // current playback item has ended, play next one
                if (!play()) {
                    setState(State.STOPPED, true);
                }
            } else if (isOnceAutoPlay()) {
                // current playback item has ended, play next one
                setOnceAutoPlay(false);
                if (!play()) {
                    setState(State.STOPPED, true);
                }
            } else {
                setState(State.STOPPED, true);
            }


        }
    };

    /**
     * new Handler() binds to the looper of the constructing thread, so progress callbacks run on
     * that thread. GuidePlayer must be created on a thread with a looper.
     */
    private Handler handler = new Handler();

    private ExecutorService mSerialExecutor;

    /** Time quants to update listeners. Value is milliseconds */
    public static final int UPDATE_INTERVAL = 1000;


    private Runnable getPlaybackProgressNotifier() {
        return new Runnable() {
            public void run() {
                notifyPlaybackProgressUpdate();
            }
        };
    }

}

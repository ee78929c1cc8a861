/*
 * Wraps a MediaPlayer so a caller can ask for playback before asynchronous preparation has
 * finished. setSource opens the file, resets the player and starts prepareAsync, and onPrepared
 * records readiness. start schedules a Timer that polls once per PERIOD_TIME and starts playback
 * on the first tick after preparation, then cancels itself. Synchronizing on the instance guards
 * isPrepared and startTimer, which the timer thread shares with callers, and stop, pause, clear
 * and release each cancel a pending start.
 */
package com.Melrario.model;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CustomPlayer implements MediaPlayer.OnPreparedListener {

    private MediaPlayer player;
    private boolean isPrepared;
    private FileInputStream source;
    private Timer startTimer;

    public static final long PERIOD_TIME = 1000;

    public CustomPlayer() {
        player = new MediaPlayer();
    }

    public synchronized void setSource(File in){
        // The stream from the previous source is closed first, so each call leaves at most one
        // open file behind.
        if (source!=null)try {
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Set to false before the new source is prepared, so a pending start() waits for this
            // source's onPrepared.
            isPrepared = false;
            source = new FileInputStream(in);
            player.reset();
            player.setDataSource(source.getFD());
            player.setOnPreparedListener(this);
            player.prepareAsync();


        } catch (Exception e) {
            Log.e("Exception in MediaPlayer", String.valueOf(e.getMessage()));
            if (source!=null)try {
                source.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }



    private TimerTask createStartTimerTask() {
        return new TimerTask() {

            @Override
            public void run() {
                synchronized (CustomPlayer.this) {
                    // The startTimer check skips a tick that was already running when stop, pause
                    // or clear cancelled the timer. Calling cancel from inside the timer's own
                    // task is allowed and makes this run the last one.
                    if(isPrepared && startTimer != null) {
                        player.start();
                        clearStartTimer();
                    }
                }
            }
        };
    }

    public synchronized void start() {
        if(startTimer == null) {
            startTimer = new Timer();
            // The first tick comes after 1 ms and then every 1000 ms until prepared, so playback
            // can begin up to about one second after preparation completes. A second start() while
            // one is pending does nothing.
            startTimer.schedule(createStartTimerTask(), 1l, PERIOD_TIME);
        }
    }

    private void clearStartTimer() {
        if(startTimer != null) {
            startTimer.cancel();
            startTimer.purge();
            startTimer = null;
        }
    }

    public synchronized void stop() {
        player.pause();
        player.seekTo(0);
        clearStartTimer();
    }

    public synchronized void pause(){
        player.pause();
        clearStartTimer();
    }

    public synchronized void clear(){
        player.reset();
        isPrepared=false;
        clearStartTimer();
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void setSound(boolean sound) {
        if(sound)setVolume(1f, 1f);
        else setVolume(0f, 0f);


    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public synchronized boolean isPrepared() {
        return isPrepared;
    }

    public void setAudioStreamType(int streamMusic) {
        player.setAudioStreamType(streamMusic);
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        isPrepared=true;
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public synchronized void release() {
        clearStartTimer();
        player.release();
        if (source!=null)try {
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

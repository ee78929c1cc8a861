/*
 * Wraps a MediaPlayer that plays from a file descriptor and notifies observers once playback is
 * prepared. setDescriptor starts asynchronous preparation, and start may be called before that
 * finishes because it waits on a background thread. The volatile isPrepared flag and prepareLock
 * hand the prepared state from the player's callback to those waiting threads; clear and release
 * reset the flag.
 */
package com.Melrario.model;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.Observable;

public class PlayerModel extends Observable {

    private MediaPlayer player = null;
    private volatile boolean isPrepared;
    private final Object prepareLock = new Object();

    public PlayerModel() {
        player = new MediaPlayer();
    }

    /**
     * A MediaPlayer accepts a data source only in its idle state, so clear must run before a new
     * descriptor is set; otherwise the exception is caught, logged, and isPrepared is set false.
     * When preparation finishes, volume is set to full or mute and then observers are notified.
     */
    public void setDescriptor(FileDescriptor fd, final boolean sound) {
        if (fd != null) {
            try {
                player.setDataSource(fd);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        synchronized (prepareLock) {
                            isPrepared = true;
                            prepareLock.notifyAll();
                        }
                        setSound(sound);
                        setChanged();
                        notifyObservers();
                    }
                });
                player.prepareAsync();
            } catch (Exception e) {
                isPrepared = false;
                Log.d("Exception in MediaPlaer", e.getMessage());
            }
        }
    }

    /**
     * Each call starts a thread that blocks until the player is prepared; if interrupted, it exits
     * without playing.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (prepareLock) {
                    // Waiting in a loop guards against spurious wakeups.
                    while (!isPrepared) {
                        try {
                            prepareLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                player.start();
            }
        }).start();
    }

    public void stop() {
        player.pause();
        player.seekTo(0);
    }

    /**
     * Returns the player to idle so that a new descriptor can be set; start calls made after this
     * wait for the next preparation.
     */
    public void clear() {
        player.reset();
        isPrepared = false;
    }

    /**
     * Frees the player's native resources when the model is discarded; it can't be used after.
     */
    public void release() {
        player.release();
        isPrepared = false;
    }

    public void pause() {
        player.pause();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    public void setSound(boolean isSound) {
        if (isSound) {
            setVolume(1, 1);
        } else {
            setVolume(0, 0);
        }
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }
}

/*
 * Release policy whose canRelease() always returns true.
 */
package com.Melrario.player;

public class PlaybackHolder {

    public boolean canRelease() {
        return true;
    }
}

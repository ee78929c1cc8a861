/*
 * Holds whether playback sound is on; it starts on.
 */
package com.Melrario.model;

public class PlayerState {

    private boolean isSound = true;

    public boolean isSound() {
        return isSound;
    }

    public void setSound(boolean state) {
        this.isSound = state;
    }

}

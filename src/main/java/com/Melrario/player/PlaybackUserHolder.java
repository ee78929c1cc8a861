package com.Melrario.player;

/**
 * PlaybackHolder that is never released.
 */
public class PlaybackUserHolder extends PlaybackHolder {

	@Override
	public boolean canRelease() {

		return false;
	}
}

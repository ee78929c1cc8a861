/*
 * Holds an integer version, -1 until set, and an invalid flag; setInvalid returns the same object
 * so calls can be chained.
 */
package com.Melrario.dao;

import org.raldarix.ticker.annotation.Async;

public class Version {
	
	private int version = -1;
	
	private boolean invalid;

    public static final String SET_VERSION = "_setVersion";
	
	public Version() {
		
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

    /**
     * Keeps the current version and returns false when the text isn't an integer.
     */
    @Async(alias = SET_VERSION)
    public boolean setVersion(String version) {
        boolean result = false;

        try {
            setVersion(Integer.valueOf(version));
            result = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }
	
	public Version(int ver) {
		this.version = ver;
	}
	
	public int getNative() {
		return version;
	}
	
	public Version setInvalid(boolean val) {
		invalid = val;
		
		return this;
	}
	
	public boolean isInvalid() {
		return invalid;
	}
	
	@Override
	public String toString() {
		return String.format("Version: " + getNative());
	}

}

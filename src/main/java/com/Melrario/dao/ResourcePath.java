/*
 * Holds one path string, set through an @Async-aliased setter that always returns true.
 */
package com.Melrario.dao;

import org.raldarix.ticker.annotation.Async;

public class ResourcePath {

    private String path;

    public static final String SET_PATH = "_setPath";

    @Async(alias = SET_PATH)
    public boolean setPath(String path) {
        this.path = path;
        return true;
    }

    public String getPath() {
        return path;
    }

}

/*
 * Builds an android.resource Uri pointing at a drawable in this package by resource name.
 */
package com.Melrario.util;

import android.net.Uri;

public class DrawableHelper {

    private final static String PATH_TO_PACKAGE_DRAWABLE = "android.resource://com.Melrario/drawable/";

    public static Uri getUriForDrawable(String resourceName) {
        return Uri.parse(PATH_TO_PACKAGE_DRAWABLE + resourceName);
    }
}

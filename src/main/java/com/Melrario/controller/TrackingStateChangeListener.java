/*
 * The callback StrollController uses to report a tracking change; What names the kind of change,
 * together with the poi it concerns.
 */
package com.Melrario.controller;

import com.Melrario.dao.PointInterest;

public interface TrackingStateChangeListener {

    enum What {
        TRACKING_POI_SET,
        STATE_VISITED,
        STATE_REACHED,
        NEXT_POI,
        LOCATION_UPDATED
    }


    void onTrackingStateChanged(StrollController sender, What changed, PointInterest poi);
}

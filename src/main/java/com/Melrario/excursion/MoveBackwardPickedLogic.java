/*
 * Picked variant that walks the POIs backwards: it keeps MoveForwardPickedLogic's behaviour but
 * reports isForward as false and supplies the callback's POIs in reversed order.
 */
package com.Melrario.excursion;

import com.Melrario.dao.PointInterest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoveBackwardPickedLogic extends MoveForwardPickedLogic {

    private static final long serialVersionUID = -1553988306509013457L;

    public MoveBackwardPickedLogic(){}

    public MoveBackwardPickedLogic(LogicCallback callback) {
        super(callback);
    }

    @Override
    protected boolean isForward() {
        return false;
    }

    private List<PointInterest> pois;

    @Override
    protected List<PointInterest> getPoiList() {
        // The reversed copy is cached after the first call, so later changes to the callback's
        // list are not seen.
        if(pois == null) {
            pois = new ArrayList<>(callbacks.getPois());
            Collections.reverse(pois);
        }
        return pois;
    }

}

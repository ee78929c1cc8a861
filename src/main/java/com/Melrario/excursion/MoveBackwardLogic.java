/*
 * Runs an excursion in reverse POI order: getPoiList hands the base logic the callback's POIs
 * reversed, and isForward reports false.
 */
package com.Melrario.excursion;

import com.Melrario.dao.PointInterest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoveBackwardLogic extends AbstractExcursionLogic {

    private static final long serialVersionUID = -8552899516876223138L;

    private List<PointInterest> pois;

    public MoveBackwardLogic() {}

    public MoveBackwardLogic(LogicCallback callback) {
        super(callback);
    }

    @Override
    protected List<PointInterest> getPoiList() {
        // Built once, lazily, from a copy, so reversing leaves the controller's list untouched;
        // POIs A, B, C become C, B, A.
        if (pois == null) {
            pois = new ArrayList<>(callbacks.getPois());
            Collections.reverse(pois);
        }
        return pois;
    }

    @Override
    protected boolean isForward() {
        return false;
    }
}

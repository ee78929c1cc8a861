/*
 * Runs an excursion in the callback's POI order, giving the base logic a list copied on first use.
 */
package com.Melrario.excursion;

import com.Melrario.dao.PointInterest;

import java.util.ArrayList;
import java.util.List;

public class MoveForwardLogic extends AbstractExcursionLogic {

    private static final long serialVersionUID = -8833691228067775238L;

    public MoveForwardLogic() {}

    public MoveForwardLogic(LogicCallback callback) {
        super(callback);
    }

    private List<PointInterest> pois;

    @Override
    protected List<PointInterest> getPoiList() {
        // Copying keeps this list apart from the controller's, and the copy is reused on every
        // later call.
        if(pois == null) {
            pois = new ArrayList<>(callbacks.getPois());
        }
        return pois;
    }

}

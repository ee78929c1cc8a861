/*
 * Drives an excursion without real positioning. Clicking a POI, user rewind and fast-forward,
 * resuming from pause, and finishing a user activity all make the stroll controller simulate that
 * POI being reached. The base class's own target-reach check is disabled by an empty override.
 * Reach events that are not made by the user are reported as handled without being passed on.
 */
package com.Melrario.excursion;

import com.Melrario.controller.PoiReachDispatcher;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.PointInterest;

public class StandaloneForwardLogic extends MoveForwardPickedLogic {
	private static final long serialVersionUID = 5793842935196800343L;
	
	public StandaloneForwardLogic(LogicCallback callbacks) {
		super(callbacks);
	}
	
	@Override
	public boolean onPoiClicked(PointInterest clicked) {
		boolean processed = false;
		// Simulates the reach only when the parent accepted the click, for example the first pick
		// of a listed POI.
		if (super.onPoiClicked(clicked)) {
			getStrollController().simulatePoiReached(clicked.getCategoryId());
			processed = true;
		}
		return processed;
	}
	
	@Override
	protected void checkTargetPoiReached() {
	}
	
	@Override
	public boolean onPoiReached(PointInterest poi,
			PoiReachDispatcher dispatcher, boolean byUser) {
		boolean processed = true;
		// Non-user reaches return true so callers treat them as handled, while the base logic
		// never sees them.
		if (byUser) {
			processed = super.onPoiReached(poi, dispatcher, byUser);
		}
		return processed;
	}
	
	/**
	 * Clears the stored reach state for the POI's category id before simulating, so the same id
	 * can be reported again. A null target does nothing.
	 */
	private void simulatePoiReach(PointInterest poi) {
		if (poi!=null) {
			StrollController strollController = getStrollController();
			int poiId = poi.getCategoryId();
			strollController.resetReachState(poiId);
			strollController.simulatePoiReached(poiId);
		}
	}
	
	@Override
	public void onRewind(boolean fromUser) {
		super.onRewind(fromUser);
		if (fromUser) {
			simulatePoiReach(getTargetPoi());
		}
	}
	
	@Override
	public void setPaused(boolean isPaused) {
		boolean restartTask = false;
		// Computed before super changes the state, so it is true only on a change from paused to
		// running.
		if (!isPaused && isPaused() != isPaused) {
			restartTask = true;
		}
		super.setPaused(isPaused);
		if (restartTask) {
			simulatePoiReach(getTargetPoi());
		}
	}
	
	@Override
	public void onFastForward(boolean fromUser) {
		super.onFastForward(fromUser);
		if (fromUser) {
			simulatePoiReach(getTargetPoi());
		}
	}
	
	@Override
	protected void onUserActivityFinished() {
		super.onUserActivityFinished();
		PointInterest finished = getTargetPoi();
		if (finished!=null) {
			getStrollController().simulatePoiReached(finished.getCategoryId());
		}
	}
	
	@Override
	public boolean isEmulated() {
		return true;
	}
	
}

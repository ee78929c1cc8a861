/*
 * Gates an excursion until the user picks a starting POI, unless the excursion is ordered, which
 * counts as already picked. Until then, rewind, fast-forward, resuming and starting only show a
 * toast. Starting is reported as false, and state updates are skipped. The first click on a POI
 * from the list marks the pick and makes that POI the target.
 */
package com.Melrario.excursion;

import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.dao.PointInterest;

import java.util.ArrayList;
import java.util.List;

public class MoveForwardPickedLogic extends AbstractExcursionLogic {
	private static final long serialVersionUID = 5793842935196800343L;

	/**
	 * Copied once from callbacks.getPois() on first access. Later changes to the source list are
	 * not seen here.
	 */
	private List<PointInterest> pois;
	private boolean picked;
	
	public MoveForwardPickedLogic() {}
	
	public MoveForwardPickedLogic(LogicCallback callbacks) {
		super(callbacks);
	}
	
	@Override
	protected List<PointInterest> getPoiList() {
		if (pois==null) {
			pois = new ArrayList<PointInterest>(callbacks.getPois());
		}
		return pois;
	}
	
	@Override
	public void onRewind(boolean fromUser) {
		if (!isPicked()) {
			notifyPickPoi();
		} else {
			super.onRewind(fromUser);
		}
	}
	
	@Override
	public void onFastForward(boolean fromUser) {
		if (!isPicked()) {
			notifyPickPoi();
		} else {
			super.onFastForward(fromUser);
		}
	}
	
	@Override
	public void setPaused(boolean isPaused) {
		// Only resuming needs a pick, but the pause state is passed to super either way.
		if (!isPaused && !isPicked()) {
			notifyPickPoi();
		}
		super.setPaused(isPaused);
	}
	
	@Override
	public boolean onPoiClicked(PointInterest clicked) {
		boolean processed = true;
		// Only the first click of a listed POI counts as the pick. Later clicks, or clicks of
		// unlisted POIs, go to the base class.
		if (!isPicked() && getPoiList().contains(clicked)) {
			setPicked();
			setTargetPoi(clicked);
		} else {
			processed = super.onPoiClicked(clicked);
		}
		return processed;
	}
	
	@Override
	public boolean isStarted() {
		return super.isStarted() && isPicked();
	}
	
	@Override
	public void setStarted(boolean isStarted) {
		// Stopping, or starting once picked, falls through. If the excursion is ordered, the first
		// POI becomes the target and is reported reached before super changes the started state.
		if (isStarted && !isPicked()) {
			notifyPickPoi();
		} else if (callbacks.isExcursionOrdered()) {
			List<PointInterest> poiList = getPoiList();
			if (!poiList.isEmpty()) {
				PointInterest current = poiList.get(0);
				setTargetPoi(current);
				getStrollController().simulatePoiReached(current.getCategoryId());
			}
		}
		super.setStarted(isStarted);
	}
	
	@Override
	public void updateExcursionState() {
		if (isPicked()) {
			super.updateExcursionState();
		}
	}
	
	@Override
	protected boolean isActive() {
		return isPicked() && super.isActive();
	}
	
	private boolean isPicked() {
		// An ordered excursion never needs a manual pick, so this flag is ignored for it.
		return picked || callbacks.isExcursionOrdered();
	}
	
	private void setPicked() {
		picked = true;
	}
	
	protected void notifyPickPoi() {
		String message = App.getInstance().getString(R.string.should_pick_excursion_poi);
		Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
	}
}

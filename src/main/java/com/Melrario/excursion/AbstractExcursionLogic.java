package com.Melrario.excursion;

import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.controller.PoiReachDispatcher;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.util.PoiSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a cursor (position) into getPoiList() plus started and paused flags. Callbacks and the
 * stroll controller are transient, so both must be restored after deserialization.
 */
public abstract class AbstractExcursionLogic implements Serializable {
	private static final long serialVersionUID = 6695260618298124438L;

	public static final String EXCURSION_LOGIC_TAG = "ExcursionLogic";

	static public final String TAG = AbstractExcursionLogic.class.getSimpleName();
	protected transient LogicCallback callbacks;

	public static interface LogicCallback {
		public abstract List<PointInterest> getPois();

		public abstract GuidePlayer getPlayer();

		public abstract boolean isExcursionReversed();

		public abstract boolean isExcursionOrdered();

		public abstract void showPoiView(PointInterest poi);

		public abstract void onStartPointReached();
	}

	/**
	 * Storing data list of POIs each implementation of excursion should
	 * implement own strategy of getting appropriate points of interest
	 *
	 */
	abstract protected List<PointInterest> getPoiList();

	public AbstractExcursionLogic() {
		started = false;
		paused = false;
	}

	public AbstractExcursionLogic(LogicCallback logicCallback) {
		this();
		this.callbacks = logicCallback;
	}

	/**
	 * should set the callback right after deserialization
	 *
	 * @param callbacks
	 */
	public void setLogicCallback(LogicCallback callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Stroll controller is used to update POI state values
	 */
	private transient StrollController strollController;

	protected StrollController getStrollController() {
		if (strollController == null)
			strollController = App.getInstance().getStrollController();
		return strollController;
	}

	/**
	 * these Listener functions do nothing. However, they can be overridden in subclasses to change excursion logic behavior
	 */
	protected void onResourcePlaybackStarted(PlaybackItem playbackItem, Resource resource) {

	}

	protected void onResourcePlaybackCompleted(PlaybackItem playbackItem, Resource resource) {

	}

	protected void onResourcePlaybackCancelled(PlaybackItem playbackItem, Resource resource) {

	}

	protected void onPlaybackCompleted(GuidePlayer player, PlaybackItem playbackItem) {

	}

	protected void onPlaybackCancelled(GuidePlayer player, PlaybackItem playbackItem) {

	}

	protected void onUserActivityFinished() {

	}

	/**
	 * Playback listener for playback events
	 */
	private final PlaybackItem.PlaybackListener playbackListener = new PlaybackItem.PlaybackListener() {
		private static final long serialVersionUID = 8458903369166107204L;

		@Override
		public void onCompleted(PlaybackItem playbackItem) {
			onPlaybackCompleted(callbacks.getPlayer(), playbackItem);
		}

		@Override
		public void onCancelled(PlaybackItem playbackItem) {
			onPlaybackCancelled(callbacks.getPlayer(), playbackItem);
		}

		@Override
		public void onResourceStarted(PlaybackItem playbackItem, Resource resource) {
			onResourcePlaybackStarted(playbackItem, resource);
		}

		@Override
		public void onResourceCompleted(PlaybackItem playbackItem, Resource resource) {
			onResourcePlaybackCompleted(playbackItem, resource);
		}

		@Override
		public void onResourceCancelled(PlaybackItem playbackItem, Resource resource) {
			onResourcePlaybackCancelled(playbackItem, resource);
		}
	};

	/**
	 * Flag that means that logic itself evaluates next POI on POI leave.
	 */
	public boolean isEmulated() {
		return false;
	}

	/**
	 * User has visited all POIs?
	 */
	public boolean isTraversed() {
		List<PointInterest> poiList = getPoiList();
		// A position equal to the list size means every POI is done. setTargetPoi(null) puts the
		// cursor there.
		return position >= poiList.size();
	}

	/*
	 * Support methods
	 */

	/**
	 * Prepares playback item according to current excursion direction
	 * 
	 * @param poi
	 *            current POI
	 * @param addExtra
	 *            should add "Foreword" and "Afterword" elements as well?
	 * @return filled playback item
	 */
	protected PlaybackItem prepareTrack(PointInterest poi, boolean addExtra) {

		List<Resource> trackResources = new ArrayList<>();
		// The target is looked up by category id in callbacks.getPois(), not in getPoiList(). With
		// addExtra true, that id must be present there.
		PointInterest targetPoi = findPoi(poi.getCategoryId());
		if (addExtra)
			trackResources.addAll(targetPoi.getResources(isForward() ? Resource.ResourceType.FwdForeword : Resource.ResourceType.BwdForeword));

        PointInterest contextPoi;
        // A PoiSet with a context POI takes its audio from that POI instead of from the set
        // itself.
        if (poi instanceof PoiSet) {
            PoiSet poiSet = (PoiSet) poi;
            if(poiSet.getContextPoi() != null) {
                contextPoi = poiSet.getContextPoi();
            } else {
                contextPoi = poi;
            }
        }  else {
            contextPoi = poi;
        }
        List<Resource> audioResources = contextPoi.getResources(Resource.ResourceType.Audio);
        Resource audioResource;
        if(audioResources.isEmpty()) {
            audioResource = null;
        } else {
            // Only the first audio resource is played.
            audioResource = audioResources.get(0);
        }
		if (audioResource != null)
			trackResources.add(audioResource);
		if (addExtra)
			trackResources.addAll(targetPoi.getResources(isForward() ? Resource.ResourceType.FwdAfterword : Resource.ResourceType.BwdAfterword));

		PlaybackItem playbackItem = new PlaybackItem();
		// The resulting order is foreword, audio, afterword.
		playbackItem.setContextFeature(poi);
		playbackItem.addResources(trackResources);
		playbackItem.setPlaybackListener(playbackListener);

		return playbackItem;
	}

	/**
	 * By default is just forward (not reverse) excursion
	 */
	protected boolean isForward() {
		return true;
	}

	protected PointInterest getPoi(int position) {
		List<PointInterest> poiList = getPoiList();
		// Positions outside 0..size-1 give null. For example, with 5 POIs, position 5 or -1
		// returns null.
		return (position >= 0 && (position + 1) <= poiList.size()) ? poiList.get(position) : null;
	}

	public PointInterest findPoi(int categoryId) {
		List<PointInterest> poiList = callbacks.getPois();
		for (PointInterest poi : poiList)
			if (poi.getCategoryId() == categoryId)
				return poi;
		return null;
	}

	protected int findPoiPosition(int categoryId) {
		int result = -1;
		// Returns -1 when no POI in getPoiList() has the category id.
		PointInterest[] plist = getPoiList().toArray(new PointInterest[] {});
		if (plist.length != 0) {
			int i = 0;
			for (i = 0; i < plist.length; i++)
				if (plist[i].getCategoryId() == categoryId)
					break;
			if (i < plist.length)
				result = i;
		}
		return result;
	}

	protected void updatePoiReachState(boolean doForAllPost) {
		PointInterest current = getTargetPoi();
		StrollController stroll = getStrollController();
		/* reset poi current state to unreached */
		if (!doForAllPost) {
			if (current != null) {
				stroll.resetReachState(current.getCategoryId());
			}
		} else {
			// Resets the target and every POI after it. For example, with 5 POIs and the target at
			// index 2, indexes 2, 3 and 4 are reset.
			int startPosition = current == null ? 0 : findPoiPosition(current.getCategoryId());
			PointInterest pois[] = getPoiList().toArray(new PointInterest[] {});
			for (int i = startPosition; i < pois.length; i++) {
				stroll.resetReachState(pois[i].getCategoryId());
			}
		}
		stroll.requestUpdate();
	}

	/**
	 * Updates visited state of POIs and the id of the next POI.
	 */
	public void updateExcursionState() {
		StrollController sc = getStrollController();
		/* setup PoiMap state */
		PointInterest[] pois = getPoiList().toArray(new PointInterest[] {});
		PointInterest current = getTargetPoi();
		int i = 0;
		// POIs before the target, or before currentPoi if that comes first, are marked visited.
		// All later ones are marked unvisited. With no target and the list not traversed, every
		// POI is unvisited.
		if (current != null || isTraversed()) {
			for (i = 0; i < pois.length; i++) {
				PointInterest p = pois[i];
				if (p.equals(current))
					break;
				if (p.equals(currentPoi))
					break;
				sc.setPoiVisited(pois[i], true);
			}
		}
		for (; i < pois.length; i++)
			sc.setPoiVisited(pois[i], false);
		
		
		// -1 means there is no next POI. It is also sent whenever the excursion is not active.
		int nextId = (getTargetPoi() == null) ? -1 : getTargetPoi().getCategoryId();
		if (isActive())
			sc.setNextPoiId(nextId);
		else
			sc.setNextPoiId(-1);
	}

	/**
	 * Resets reach state of the target POI and requests an update
	 */
	protected void checkTargetPoiReached() {
		PointInterest targetPoi = getTargetPoi();
		if (targetPoi != null) {
			/* check a possibility that poi already reached */
			strollController.resetReachState(targetPoi.getCategoryId());
			strollController.requestUpdate();
		}
	}

	/*
	 * Excursion operations functions
	 */

	/**
	 * moves the cursor to the given POI; null moves it past the last POI
	 */
	public void setTargetPoi(PointInterest poi) {
		if (poi != null)
			position = findPoiPosition(poi.getCategoryId());
		else
			position = getPoiList().size();
		updatePoiReachState(false);
		updateExcursionState();
	}

	/**
	 * Current POI - next for untraversed excursion.
	 */
	protected PointInterest getTargetPoi() {
		return getPoi(position);
	}

	/**
	 * Current excursion state: <code>started</code> and not <code>paused</code>
	 */
	protected boolean isActive() {
		return isStarted() && !isPaused();
	}

	/**
	 * @return the started
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * @param started
	 *            the started to set
	 */
	public void setStarted(boolean started) {
		// Setting the same value does nothing, so the state updates below run only on a real
		// change.
		if (started == this.started)
			return;
		this.started = started;
		updateExcursionState();
		if (isActive()) {
			// Starting resets the reach state of the target and all POIs after it. Resuming from
			// pause resets only the target.
			updatePoiReachState(true);
			checkTargetPoiReached();
		}
	}

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @param paused
	 *            the paused to set
	 */
	public void setPaused(boolean paused) {
		if (paused == this.paused)
			return;
		this.paused = paused;
		updateExcursionState();
		if (isActive()) {
			updatePoiReachState(false);
			checkTargetPoiReached();
		}
	}

	/**
	 * forward movement of user
	 */
	public void onFastForward(boolean skipUserActivityCallback) {
		if (!isActive())
			return;
		PointInterest current = getTargetPoi();
		if (current != null) {// current is POI
			// This runs only while a target exists, so position stops at the list size, the
			// traversed state, and never goes beyond it.
			position++;
			current = getPoi(position);
			// setTargetPoi recomputes position from the POI, or sets it to the list size for null.
			setTargetPoi(current);
			checkTargetPoiReached();
		}
	}

	/**
	 * backward movement of user
	 */
	public void onRewind(boolean skipUserActivityCallback) {
		if (!isActive())
			return;
		// At the first POI, the cursor stays put and the callback is told the start point was
		// reached.
		if (position > 0) {
			position--;
			PointInterest current = getPoi(position);
			setTargetPoi(current);
			checkTargetPoiReached();
		} else {
			callbacks.onStartPointReached();
		}
	}

	/**
	 * Check can be overriden. By default, no POI is regarded as target.
	 */
	protected boolean checkIsTargetPoi(PointInterest poi) {
		boolean result = false;
		getTargetPoi();
		return result;
	}

	/**
	 * Current POI.
	 */
	private PointInterest currentPoi;

	/**
	 * user has reached a POI default implementation will only consume POI when
	 * it is set as a reach target
	 */
	public boolean onPoiReached(PointInterest poi, PoiReachDispatcher dispathcer, boolean emulated) {
		boolean consumed = true;
		// Only the target POI reached while the excursion is active is consumed. An already
		// visited target is consumed without showing or playing anything.
		if (isActive() && poi.equals(getTargetPoi())) {
			if (getStrollController().isPoiVisited(poi.getCategoryId())) {
				Log.i(TAG, String.format("poi \"%s\" is already visited - will not handle it", poi));
			} else {
				Log.i(TAG, String.format("poi \"%s\" reached: display popup, start playback", poi));
				callbacks.showPoiView(poi);
				GuidePlayer player = callbacks.getPlayer();
				// Playback replaces the current one only when autoplay is on and the track has
				// something to play.
				if (player.isAutoPlay()) {
					PlaybackItem playbackItem = prepareTrack(poi, true);
					if (playbackItem.hasNext()) {
						player.stop(true);
						player.push(playbackItem);
					}
				}
			}
		} else {
			Log.i(TAG, String.format("poi \"%s\" not equals target poi \"%s\"", poi.getName(), getTargetPoi()));
			consumed = false;
		}
		return consumed;
	}

	/**
	 * user has leaved a POI
	 */
	public void onPoiLeaved(PointInterest poi, PoiReachDispatcher dispathcer) {
	}

	public boolean onPlayClicked(PointInterest poi) {
		GuidePlayer player = callbacks.getPlayer();
		// Forewords and afterwords are added only when the clicked POI is the target and has been
		// reached.
		PlaybackItem playbackItem = prepareTrack(poi, poi.equals(getTargetPoi()) && getStrollController().isPoiReached(poi.getCategoryId()));
		if (playbackItem.hasNext()) {
			player.stop(true);
			player.push(playbackItem);
			player.play();
		}
		// Always reports handled, even when the track is empty and nothing plays.
		return true;
	}

	/**
	 * user has pressed a poi
	 */
	public boolean onPoiClicked(PointInterest poi) {
		return false;
	}

	/**
	 * by default, determines if excursion is started or not
	 */
	private boolean started;

	/**
	 * by default, determines if excursion is paused or not
	 */
	private boolean paused;

	/**
	 * Position - not an real ID but number in POIs array.
	 */
	private int position;

	/**
	 * Current playback item.
	 */
	private PlaybackItem playbackItem;

	protected void setPlaybackItem(PlaybackItem playbackItem) {
		this.playbackItem = playbackItem;
	}

	protected PlaybackItem getPlaybackItem() {
		return this.playbackItem;
	}

	/**
	 * Textual representation.
	 */
	@Override
	public String toString() {
		return String.format("[%s]", this.getClass().getSimpleName());
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		// Unlike setTargetPoi, this does not refresh reach or visited state.
		this.position = position;
	}

	public PointInterest getCurrentPoi() {
		return currentPoi;
	}

	public void setCurrentPoi(PointInterest currentPoi) {
		this.currentPoi = currentPoi;
		// currentPoi is one of the stop points in updateExcursionState, so the visited marks are
		// recomputed.
		updateExcursionState();
	}
}

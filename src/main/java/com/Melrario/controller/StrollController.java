/*
 * Tracks a list of points of interest against GPS fixes, deciding when each one is reached or left
 * and telling weakly held listeners on the main handler. Fixes arrive through GpsListener and are
 * handed to the dedicated handler, where onLocationUpdate measures the distance to every tracking
 * poi. It applies the radius bands, or a MultipoiHelper's rules for grouped pois, and announces
 * only the nearest newly reached poi. trackingPois has its own lock, and the visitedPois lock also
 * guards notifiedPois. Visited and notified ids are written to a file, but saving is refused until
 * the first setTrackingPois call has reloaded that file.
 */
package com.Melrario.controller;

import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.log.EventListener;
import com.Melrario.model.PoiMarker;
import com.Melrario.packagebindings.LocalityContentProvider;
import com.Melrario.util.MultipoiHelper;
import com.Melrario.util.PoiSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;
import org.mapsforge.core.model.GeoPoint;

/**
 * One shared instance, created lazily by getInstance; the constructor is private.
 */
public class StrollController {

	public final static String TAG = StrollController.class.getSimpleName();
	
	public final static int DISTANCE_ASSUMPTION_METERS_DEFAULT = 35;
	/**
	 * Added to a poi radius by makeAcquisitonRange to get the leave threshold, e.g. radius 50
	 * gives 80 meters.
	 */
	public final static int ACQUISITON_RANGE_METERS = 30;
	public final static int UNSPECIFIED = -1;
	/**
	 * Returned by calcuateCurrentDistanceTo when there is no fix; since -1 is below any positive
	 * radius, callers must also check hasLocation.
	 */
	public final static int DISTANCE_UNKNOWN = -1;
	
	/**
	 * Layout: count of visited entries, then id/flag pairs, then count of notified ids, then the
	 * ids; reloadStrollState reads in this exact order.
	 */
	private static final String STROLL_STATE_FILE_NAME = "stroll_state.dat";
	private static final String ALIAS_ON_UPDATE = "on_update";

	private GpsListener mGpsListener = new GpsListener();
	
	/**
	 * A null point posts nothing, so the constructor's onUpdate(null) call triggers no location
	 * processing.
	 */
	private class GpsListener extends Listener {

		public GpsListener() {
			super(ALIAS_ON_UPDATE);
			onUpdate(null);
		}
		
		/**
		 * Non-null points are posted to the dedicated handler so onLocationUpdate runs on that
		 * thread rather than the caller's.
		 */
		@Async(alias = ALIAS_ON_UPDATE)
		public void onUpdate(final GeoPoint point) {
			if (point != null) {
				App.getInstance().getDedicatedHandler().post(new Runnable() {
					
					@Override
					public void run() {
						onLocationUpdate(point);
					}
				});
			}
		}
		
	}
	
	/**
	 * Stays UNSPECIFIED until setNextPoiId is called.
	 */
	private int nextPoiId = UNSPECIFIED;
	/*
	 * The whole list of locality pois 
	 * May be used for various tracking operations
	 */
	private List<PointInterest> localityPois = new ArrayList<PointInterest>();
	
	/**
	 * The list of pois which are subject of tracking
	 * These pois may be next, leaving, reached, current, selected, play-related, etc
	 */
	private final List<PointInterest> trackingPois = new ArrayList<PointInterest>();
	
	/**
	 * Poi ids map visited pois
	 * Visited poi is the poi which was visited previously during excursion sessions, etc 
	 */
	private SparseBooleanArray visitedPois = new SparseBooleanArray();
	/**
	 * Ids whose reach has already been announced, so they are not announced again until the poi is
	 * left or reset; guarded by the visitedPois lock and saved with the visited flags.
	 */
	private Set<Integer> notifiedPois = new HashSet<Integer>();
	
	/**
	 * Starts at (0, 0); requestUpdate treats latitude 0 as no location yet, while distance code
	 * relies on hasLocation instead.
	 */
	private GeoPoint lastLocation = new GeoPoint(0, 0);
	private boolean hasLocation;
	/**
	 * Weak references, so registering does not keep a listener alive; cleared entries are skipped
	 * when notifying and pruned by the remove method.
	 */
	private List<WeakReference<OnPoiReachedListener>> reachListeners = new ArrayList<WeakReference<OnPoiReachedListener>>();
	/**
	 * Keyed by multipoint object id; pois with id -1 normally find no helper and fall back to
	 * their own radius.
	 */
	private SparseArray<MultipoiHelper> multipoiMap = new SparseArray<MultipoiHelper>();
	/**
	 * May hold a PoiSet when the reached poi belongs to a multipoi group.
	 */
	private PointInterest lastReachedPoi;
	
	private App app;
	/**
	 * Reached flags live only in memory: set true on reach, false on leave or reset, and never
	 * saved.
	 */
	private SparseBooleanArray reachedPois = new SparseBooleanArray();
	private List<WeakReference<TrackingStateChangeListener>> strollStateListeners = 
			new ArrayList<WeakReference<TrackingStateChangeListener>>();
	
	private static StrollController instance;
	/**
	 * Category ids of the chosen excursion's pois, refilled by each setTrackingPoisWithExcursion
	 * call.
	 */
	private final Set<Integer> excursionPoiIds = new HashSet<Integer>();
	
	/**
	 * Set once by the first setTrackingPois call; until then saveStrollState refuses, so the saved
	 * file is not overwritten before it has been read.
	 */
	private volatile boolean isStrollStateRestored;
	/**
	 * True once updateMultipoiCache has filled localityPois; addTrackingPoi builds helpers only
	 * after that.
	 */
	private volatile boolean isLocalityPoisLoaded;
	
	/**
	 * Both callbacks run on the main handler; simulated is true only for calls from
	 * simulatePoiReached.
	 */
	public interface OnPoiReachedListener {
		void onPoiReached(PointInterest poi, boolean simulated);
		void onPoiLeaving(PointInterest poi);
	}
	
	private StrollController() {
		app = App.getInstance();
	}
	
	/**
	 * Path inside the app's internal files directory.
	 */
	private File getStrollStateFile() {
		String fileName = String.format(App.getInstance().getFilesDir()
				.getAbsolutePath() + "/" + STROLL_STATE_FILE_NAME);
		return new File(fileName);
	}
	
	/**
	 * Clears visited and notified sets, then refills them from the file under the visitedPois
	 * lock. A missing file or read error returns false, and any entries read before the failure
	 * are kept.
	 */
	private boolean reloadStrollState() {
		File stateFile = getStrollStateFile();
		boolean isReloaded;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(stateFile));
			synchronized (visitedPois) {
				visitedPois.clear();
				notifiedPois.clear();
				// The counts and entries must be read in the order saveStrollState writes them.
				int sz = ois.readInt();
				for (int i = 0; i < sz; i++) {
					int poiKey = ois.readInt();
					boolean poiValue = ois.readBoolean();
					visitedPois.put(poiKey, poiValue);
				}
				
				sz = ois.readInt();
				for (int i = 0; i < sz; i++) {
					int poiKey = ois.readInt();
					notifiedPois.add(poiKey);
				}
			}
			isReloaded = true;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			isReloaded = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isReloaded = false;
		} catch (IOException e) {
			e.printStackTrace();
			isReloaded = false;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isReloaded;
	}
	
	/**
	 * Returns false before the state is restored or on an I/O error. The old file is deleted
	 * before writing, so a failed write leaves no saved state.
	 */
	public boolean saveStrollState() {
		boolean isSaved;
		
		if (!isStrollStateRestored) {
			Log.i(TAG, "stroll state will not be saved until it's marked as restored");
			isSaved = false;
		} else {
			File stateFile = getStrollStateFile();
			if (stateFile.exists()) {
				stateFile.delete();
			}
			
			ObjectOutputStream oos = null;
			try {
				synchronized (visitedPois) {
					int sz = visitedPois.size();
					oos = new ObjectOutputStream(new FileOutputStream(stateFile));
					oos.writeInt(sz);
					for (int i = 0; i < sz; i++) {
						int poiKey = visitedPois.keyAt(i);
						boolean poiValue = visitedPois.valueAt(i);
						oos.writeInt(poiKey);
						oos.writeBoolean(poiValue);
					}
					
					sz = notifiedPois.size();
					oos.writeInt(sz);
					
					for (int poiKey : notifiedPois) {
						oos.writeInt(poiKey);
					}
				}
				
				isSaved = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				isSaved = false;
			} catch (IOException e) {
				e.printStackTrace();
				isSaved = false;
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized StrollController getInstance() {
		if (instance == null) {
			instance = new StrollController();
		}
		return instance;
	}
	
	public PointInterest getLastReachedPoi() {
		return lastReachedPoi;
	}
	
	// Resets all stroll state 
	public void resetState() {
		// Locks are taken trackingPois first, then visitedPois. localityPois, excursionPoiIds,
		// nextPoiId and lastReachedPoi are left untouched.
		synchronized (trackingPois) {
			synchronized (visitedPois) {
				visitedPois.clear();
				trackingPois.clear();
				reachedPois.clear();
				multipoiMap.clear();
				notifiedPois.clear();
			}
		}
		
		notifyStrollStateChanged(TrackingStateChangeListener.What.TRACKING_POI_SET, null);
	}
	
	// Resets all stroll state, but keeps selected excursion if specified
	public void resetState(boolean keepExcursion) {
		ExcursionHandler excursionHandler = App.getInstance().getChosenExcursion();
		
		// With an excursion kept, the tracking list is rebuilt asynchronously from the excursion's
		// pois alone; otherwise everything is cleared at once.
		if (keepExcursion == true &&  excursionHandler != null ) {
			setTrackingPoisWithExcursionAsync(Collections.<PointInterest>emptyList());
		} else {
			resetState();
		}
	}
	
	/**
	 * The notified flag is cleared by id even when the poi is not tracking, but reached and
	 * visited flags only for a tracking poi.
	 */
	public void resetReachState(int poiId ) {
		PointInterest poi = findTrackingPoi(poiId);
		if (poi != null) {
			setPoiReached(poi, false);
			setPoiVisited(poi, false);
		}
		
		setPoiNotified(poiId, false);
	}
	
	/**
	 * Resolved through findTrackingPoi(PointInterest), so a multipoi member is stored under the id
	 * of the set built from its group; an untracked poi changes nothing and sends no notification.
	 */
	public void setPoiVisited(PointInterest poi, boolean visited) {
		PointInterest trackingPoi = findTrackingPoi(poi);
		if (trackingPoi != null) {
			int poiId = trackingPoi.getCategoryId();
			synchronized (visitedPois) {
				visitedPois.put(poiId, visited);
			}
		notifyStrollStateChanged(TrackingStateChangeListener.What.STATE_VISITED, trackingPoi);
		}
	}
	
	public boolean isPoiVisited(int poiId) {
		return visitedPois.get(poiId, false);
	}
	
	/**
	 * Only ids flagged true are returned; ids set false by setPoiVisited stay in the map but are
	 * excluded.
	 */
	public List<Integer> getVisitedPois() {
		synchronized (visitedPois) {
			List<Integer> result = new ArrayList<Integer>(visitedPois.size());
			for (int i = 0; i < visitedPois.size(); i++) {
				if (visitedPois.valueAt(i)) {
					result.add(visitedPois.keyAt(i));
				}
			}
			
			return result;
		}
	}
	/**
	 * Replays the last fix through onLocationUpdate, e.g. after the multipoi cache changed;
	 * skipped while latitude is still the initial 0.
	 */
	public void requestUpdate() {
		Util.QCall(new Runnable() {
			
			@Override
			public void run() {
				if (lastLocation != null && lastLocation.latitude != 0) {
					App.getInstance().getDedicatedHandler().post(new Runnable() {
						
						@Override
						public void run() {
							onLocationUpdate(lastLocation);
						}
					});
				}
			}
		}).queue();
	}
	
	/**
	 * Posted to the main handler because a Toast has to be shown from a looper thread.
	 */
	private void ShowMessage(final String message) {
		App.getInstance().getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void stopUpdates() {
		app.removeGpsListener(mGpsListener);
	}
	
	/**
	 * Subscribing alone waits for the next fix; requestLocationUpdate asks for one now.
	 */
	public void startUpdates() {
		app.subscribeGpsListener(mGpsListener);
		app.requestLocationUpdate();
	}
	
	public boolean isPoiReached(int poiId) {
		return reachedPois.get(poiId, false);
	}
	
	/**
	 * Computed live from the last fix, not from the stored reached flag; false when the id is not
	 * tracking or there is no fix.
	 */
	public boolean checkPoiReached( int poiId ) {
		synchronized (trackingPois) {
			for (PointInterest poi : trackingPois) {
				if (poi.getCategoryId() == poiId) {
					return hasLocation && isReachedRange(getDistanceToPoi(poi), poi);
				}
			}
		}
		
		return false;
	}

	/**
	 * Subtracts slack before the range test and clamps at 0, e.g. 60 m with 35 m slack gives 25,
	 * reached for a radius above 25. A multipoi helper ignores the distance.
	 */
	public boolean checkPoiReached( int poiId, int assumptionMeters ) {
		synchronized (trackingPois) {
			for (PointInterest poi : trackingPois) {
				if (poi.getCategoryId() == poiId) {
					int distance = getDistanceToPoi(poi) - assumptionMeters;
					distance = distance < 0 ? 0 : distance;
					return hasLocation && isReachedRange(distance, poi);
				}
			}
		}
		
		return false;
}

	/**
	 * Returns a locked snapshot, so callers can iterate without holding trackingPois while it
	 * changes.
	 */
	public List<PointInterest> getTrackingPois() {
		synchronized (trackingPois) {
			return Collections.unmodifiableList(new ArrayList<PointInterest>(trackingPois));
		}
	}
	
	public void addTrackingPoi(PointInterest poi) { 
		synchronized (trackingPois) {
			// First poi wins, so ignore second
			int poiId = poi.getCategoryId();
			if (findTrackingPoi(poiId) != null) {
				return;
			}
			
			// A non-primary multipoi member makes createHelperForMultipoi throw
			// IllegalArgumentException here.
			int multiId = poi.getMultipointObjectId();
			if (multiId != -1) {
				MultipoiHelper hlp = createHelperForMultipoi(poi);
				
				// Use the helper only once locality pois are loaded, otherwise rebuild the cache
				if (hlp != null && isLocalityPoisLoaded) {
					multipoiMap.put(multiId, hlp);
				} else {
					updateMultipoiCacheAsync();
				}
			}
			
			trackingPois.add(poi);
		} 
		notifyStrollStateChanged(TrackingStateChangeListener.What.TRACKING_POI_SET, poi);
	}
	
	/**
	 * Chosen-excursion pois return early without a notification. Otherwise the reach state is
	 * cleared, the poi and its group members are removed, and a notification is posted even when
	 * the id was not found.
	 */
	public void removeTrackingPoi(int poiId) {
		PointInterest poi = null;
		synchronized (trackingPois) {
			poi = findTrackingPoi(poiId);
			if (poi != null) {
				// Pois of the chosen excursion are not removed
				ExcursionHandler excursion = App.getInstance().getChosenExcursion();
				if (excursion != null && poi.getTourId() == excursion.getId()) {
					return;
				}
				
				resetReachState(poiId);

				removeTrackingPoi(poi);
			}

		}
		notifyStrollStateChanged(TrackingStateChangeListener.What.TRACKING_POI_SET, poi);
	}

	/**
	 * Reach state is reset only for ids not already tracking, so pois that stay keep their flags.
	 * On the first call the saved file is then reloaded and replaces visited and notified flags.
	 * The locality provider is queried on the calling thread.
	 */
	public void setTrackingPois(Collection<PointInterest> pois) {
		synchronized (trackingPois) {
			for (PointInterest poi : pois) {
				int id = poi.getCategoryId();
				if (findTrackingPoi(id) == null) {
					resetReachState(id);
				}
			}
			
			trackingPois.clear();
			trackingPois.addAll(pois);
		}
		
		if (!isStrollStateRestored) {
			isStrollStateRestored = true;
			boolean isReloaded = reloadStrollState();
			if (!isReloaded) {
				Log.w(TAG, "stroll state is not loaded");
			} else {
				Log.i(TAG, "stroll state loaded sucessfully");
			}
		}
		
		updateMultipoiCache();
		notifyStrollStateChanged(TrackingStateChangeListener.What.TRACKING_POI_SET, null);
	}
	
	public boolean isExcursionPoi(int poiCategoryId) {
		return excursionPoiIds.contains(poiCategoryId);
	}
	
	/**
	 * Excursion pois come first; extra pois are appended only when not already present by equals.
	 * This needs the provider to return a mutable list.
	 */
	public void setTrackingPoisWithExcursion(Collection<PointInterest> pois) {
		int localityId = AppPreferenceActivity.getCurrentLocalityId(app);
		LocalityContentProvider provider = new LocalityContentProvider(localityId);
		ExcursionHandler handler = App.getInstance().getChosenExcursion();
		List<PointInterest> resultPois = provider.queryForExcursionPois(handler);
		
		excursionPoiIds.clear();
		for (PointInterest poi : resultPois) {
			excursionPoiIds.add(poi.getCategoryId());
		}
		
		for (PointInterest poi : pois) {
			if (!resultPois.contains(poi)) {
				resultPois.add(poi);
			}
		}

		setTrackingPois(resultPois);
	}
	
	/**
	 * With no dedicated handler the request is dropped with only a warning.
	 */
	public void setTrackingPoisAsync(final Collection<PointInterest> pois) {
		Handler handler = App.getInstance().getDedicatedHandler();
		if (handler == null) {
			Log.w(TAG, "setTrackingPoisAsync aborted due to absent async handler");
		} else {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					setTrackingPois(pois);
				}
			});	
		}
	}
	
	public void setTrackingPoisWithExcursionAsync(final Collection<PointInterest> pois) {
		Handler handler = App.getInstance().getDedicatedHandler();
		if (handler == null) {
			Log.w(TAG, "setTrackingPoisWithExcursionAsync aborted due to absent async handler");
		} else {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					setTrackingPoisWithExcursion(pois);
				}
			});	
		}	
	}
	
	public int getNextPoiId() {
		return nextPoiId;
	}
	
	/**
	 * Listeners receive the matching tracking poi, or null when the id is not tracked.
	 */
	public void setNextPoiId(int nextPoiId) {
		this.nextPoiId = nextPoiId;
		PointInterest poi = findTrackingPoi(nextPoiId);
		notifyStrollStateChanged(TrackingStateChangeListener.What.NEXT_POI, poi);
	}
	
	/**
	 * Linear scan; the first poi with that category id wins.
	 */
	public PointInterest findTrackingPoi( int id ) {
		synchronized (trackingPois) {
			for (PointInterest poi : trackingPois) {
				if (poi.getCategoryId() == id) {
					return poi;
				}
			}	
		}
		return null;
	}
	
	/**
	 * For a multipoi a new PoiSet is built from the group's primary poi on each call, not the list
	 * element; null if no helper is cached.
	 */
	public PointInterest findTrackingPoi(PointInterest poi) {
		int multiId = poi.getMultipointObjectId();
		PointInterest result;
		if (multiId == -1) {
			result = findTrackingPoi(poi.getCategoryId());
		} else {
			MultipoiHelper hlp = multipoiMap.get(multiId);
			result = hlp == null ? null : createPoiSet(hlp.getPrimaryPoi());
		}
		return result;
	}
	
	/**
	 * Meters to the poi, or DISTANCE_UNKNOWN without a fix.
	 */
	public int getDistanceToPoi(PointInterest poi) {
		return calcuateCurrentDistanceTo(poi.getLatitude(), poi.getLongitude());
	}

	public void addOnPoiReachedListener(
			OnPoiReachedListener onPoiReachedListener) {
		reachListeners
				.add(new WeakReference<StrollController.OnPoiReachedListener>(
						onPoiReachedListener));
	}

	/**
	 * Stops at the first match; cleared references passed before it are pruned along the way.
	 */
	public boolean removeOnPoiReachedListener(
			OnPoiReachedListener listener) {

		boolean result = false;
		Iterator<WeakReference<OnPoiReachedListener>> iter = reachListeners.iterator();
		while (iter.hasNext()) {
			OnPoiReachedListener item = iter.next().get();
			if (item == null) {
				iter.remove();
			} else if (item == listener) {
				iter.remove();
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public void addStrollStateListener(TrackingStateChangeListener listener) {
		strollStateListeners.add(new WeakReference<TrackingStateChangeListener>(listener));
	}

	public boolean removeStrollStateListener(TrackingStateChangeListener listener) {

		boolean result = false;
		Iterator<WeakReference<TrackingStateChangeListener>> iter = strollStateListeners.iterator();
		while (iter.hasNext()) {
			TrackingStateChangeListener item = iter.next().get();
			if (item == null) {
				iter.remove();
			} else if (item == listener) {
				iter.remove();
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Marks the poi reached and notifies with simulated true, but does not set its notified flag.
	 */
	public void simulatePoiReached(int poiId) {
		PointInterest requestedPoi = findTrackingPoi(poiId);
		
		if (requestedPoi != null) {
			lastReachedPoi = requestedPoi;
			setPoiReached(requestedPoi, true);
			notifyPoiReached(requestedPoi, true);
		}
	}
	
	/**
	 * Uses a snapshot of tracking pois and the last fix; a multipoi result is replaced by its
	 * PoiSet.
	 */
	public PointInterest findNearestPoi() {
		PointInterest poi = PoiMarker.findNearestPoi(getTrackingPois(), multipoiMap, lastLocation);
		
		if (poi != null && poi.getMultipointObjectId() != -1) {
			poi = createPoiSet(poi);
		}
		
		return poi;
	}
	
	/**
	 * Throws IllegalArgumentException if any given poi is not tracking.
	 */
	public PointInterest findNearestPoi(Collection<PointInterest> pois) {
		List<PointInterest> tracking = new ArrayList<PointInterest>();
			
		for (PointInterest poi : pois) {
			PointInterest trackingPoi = findTrackingPoi(poi);
			if (trackingPoi == null) {
				throw new IllegalArgumentException(String.format(
						"The specified poi %s is not tracking", poi));
			}
			tracking.add(trackingPoi);
		}
		
		PointInterest poi = PoiMarker.findNearestPoi(tracking, multipoiMap, lastLocation);
		
		if (poi != null && poi.getMultipointObjectId() != -1) {
			poi = createPoiSet(poi);
		}
		
		return poi;
	}
	
	/**
	 * With radius 50: reached below 50, left above 80 (radius plus 30); from 50 to 80 the reached
	 * flag holds.
	 */
	public static boolean isLeavingRange( int distance, int radius ){
		return ( distance >= radius );
	}
	public static boolean isReachedRange( int distance, int radius ){
		return ( distance < radius );
	}
	public static boolean isLeavedRange( int distance, int radius ){
		return ( distance > makeAcquisitonRange( radius ) );
	}
	
	/**
	 * Passes the acquisition range as the radius, so with radius 50 leaving starts at 80 meters
	 * and leaved at 81. A group helper decides without the distance.
	 */
	public boolean isLeavingRange( int distance, PointInterest poi ){
		MultipoiHelper helper = multipoiMap.get(poi.getMultipointObjectId());
		return helper == null ? 
				isLeavingRange(distance, makeAcquisitonRange(poi.getRadius())) : helper.isLeavingRange(this);
	}
	
	public boolean isLeavedRange( int distance, PointInterest poi ){
		MultipoiHelper helper = multipoiMap.get(poi.getMultipointObjectId());
		return helper == null ? isLeavedRange(distance, poi.getRadius()) : helper.isLeavedRange(this);
	}
	
	public boolean isReachedRange( int distance, PointInterest poi ){
		MultipoiHelper helper = multipoiMap.get(poi.getMultipointObjectId());
		return helper == null ? isReachedRange(distance, poi.getRadius()) : helper.isReachedRange(this);
	}

	public boolean hasLocationFix() {
		return hasLocation;
	}
	
	/**
	 * Removes by equals, then every member of the poi's group; the caller holds the trackingPois
	 * lock.
	 */
	private void removeTrackingPoi(PointInterest poi) {
		trackingPois.remove(poi);
		int multiId = poi.getMultipointObjectId();

		if (multiId != -1) {
			MultipoiHelper hlp = multipoiMap.get(multiId);
			if (hlp != null) {
				for (PointInterest childPoi : hlp.getMultipois()) {
					trackingPois.remove(childPoi);	
				}
				
			}
		}
	}
	
	/**
	 * Members come from localityPois, so the group is only as complete as the last cache load.
	 */
	private MultipoiHelper createHelperForMultipoi(PointInterest primaryPoi) {
		if (!com.Melrario.util.Util.PRIMARY_POIS_FILTER.apply(primaryPoi)) {
			throw new IllegalArgumentException("specified poi is not primary");
		}
		
		MultipoiHelper hlp;
		synchronized (localityPois) {
			List<PointInterest> children = 
				MultipoiHelper.getNonPrimaryPois(primaryPoi.getMultipointObjectId(), localityPois);
			hlp = MultipoiHelper.createInstance(primaryPoi, children);
		}
		
		return hlp;
	}
	
	/**
	 * For a group, every member and the primary get the same flag, so reaching one member marks
	 * the whole group.
	 */
	private void setPoiReached(PointInterest poi, boolean reached) {
		MultipoiHelper helper = multipoiMap.get(poi.getMultipointObjectId());
		if (helper != null) {
			for (PointInterest multipoi : helper.getMultipois()) {
				reachedPois.put(multipoi.getCategoryId(), reached);
			}
			
			reachedPois.put(helper.getPrimaryPoi().getCategoryId(), reached);
		} else {
			reachedPois.put(poi.getCategoryId(), reached);
		} 
	}
	
	private void updateMultipoiCacheAsync() {
		App.getInstance().getDedicatedHandler().post(new Runnable() {

			@Override
			public void run() {
				updateMultipoiCache();
			}
		});
	}
	
	/**
	 * Skips all work when the locality id is Integer.MIN_VALUE. With no tracking pois the cache is
	 * cleared without querying. The provider is queried outside the lock, then localityPois and a
	 * helper per primary poi of the whole locality are swapped in. Finally the last fix is
	 * replayed.
	 */
	private void updateMultipoiCache() {
		int localityId = AppPreferenceActivity.getCurrentLocalityId(app);
		if (localityId != Integer.MIN_VALUE) {
			synchronized (trackingPois) {
				if (trackingPois.isEmpty()) {
					multipoiMap.clear();
					return;
				}
			}
			
			LocalityContentProvider provider = new LocalityContentProvider(localityId);
			List<PointInterest> result = provider.queryForLocalityPois();

			synchronized (trackingPois) {
				isLocalityPoisLoaded = false;
				
				synchronized (localityPois) {
					localityPois.clear();
					localityPois.addAll(result);
				}
				
				isLocalityPoisLoaded = true;
				
				Collection<PointInterest> primes = com.Melrario.util.Util.filter(result,
						com.Melrario.util.Util.PRIMARY_POIS_FILTER);
				multipoiMap.clear();
				for (PointInterest primaryPoi : primes) {
					int multipointObjectId = primaryPoi.getMultipointObjectId();
					List<PointInterest> children = MultipoiHelper.getNonPrimaryPois(multipointObjectId, result);
					
					// If two primaries share a multipoint id, the later one's helper replaces the
					// earlier.
					multipoiMap.append(primaryPoi.getMultipointObjectId(),
						MultipoiHelper.createInstance(primaryPoi, children));
				}
			}

			requestUpdate();
		}
	}
	
	/**
	 * Distance in meters, truncated to int, e.g. 34.9 becomes 34.
	 */
	private int calcuateCurrentDistanceTo(double latitude, double longitude){
		if (!hasLocation) {
			return DISTANCE_UNKNOWN;
		} else {
			float[] results = new float[1];
			Location.distanceBetween(lastLocation.latitude, lastLocation.longitude, latitude, longitude, results);
			return (int) results[0];
		}
	}
	
	private static int makeAcquisitonRange( int radius ){
		return radius + ACQUISITON_RANGE_METERS;
	}
	
	/**
	 * Runs on the main handler; cleared references are skipped but not pruned here.
	 */
	private void notifyStrollStateChanged(final TrackingStateChangeListener.What what, final PointInterest data) {
		app.getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				Iterator<WeakReference<TrackingStateChangeListener>> iter = strollStateListeners.iterator();
				while (iter.hasNext()) {
					TrackingStateChangeListener item = iter.next().get();
					if (item != null) {
						item.onTrackingStateChanged(StrollController.this, what, data);
					}
				}
			}
		});
	}
	
	/**
	 * The state notification is posted again from inside this runnable, so state listeners hear of
	 * the reach after the reach listeners.
	 */
	private void notifyPoiReached(final PointInterest poi, final boolean simulated) {
		app.getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				notifyStrollStateChanged(TrackingStateChangeListener.What.STATE_REACHED, poi);
				
				Iterator<WeakReference<OnPoiReachedListener>> iter = reachListeners.iterator();
				if (reachListeners.isEmpty()) {
					Log.w(TAG, "No reach listeners to notify");
				}
				while( iter.hasNext() ){
					OnPoiReachedListener item = iter.next().get();
					if( item == null ){
						continue;
					}
					
					item.onPoiReached(poi, simulated);
				}
			}
		});
	}
	
	/**
	 * State listeners get a leave with the same STATE_REACHED kind that a reach uses.
	 */
	private void notifyPoiLeaved(final PointInterest poi) {
		app.getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				notifyStrollStateChanged(TrackingStateChangeListener.What.STATE_REACHED, poi);
				
				Iterator<WeakReference<OnPoiReachedListener>> iter = reachListeners.iterator();
				
				while( iter.hasNext() ){
					OnPoiReachedListener item = iter.next().get();
					if( item == null ){
						continue;
					}
					
					item.onPoiLeaving(poi);
				}
			}
		});
	}
	
	/**
	 * Null when the poi's multipoint id has no cached helper.
	 */
	private PoiSet createPoiSet(PointInterest poi) {
		MultipoiHelper helper = multipoiMap.get(poi.getMultipointObjectId());
		return helper == null ? null : PoiSet.newInstance(
				helper.getPrimaryPoi(), helper.getMultipois());
	}
	
	private void setPoiNotified(int poiId, boolean notified) {
		synchronized (visitedPois) {
			if (notified) {
				notifiedPois.add(poiId);
			} else {
				notifiedPois.remove(poiId);
			}
		}
	}
	
	/**
	 * Synchronized and normally run on the dedicated handler. Each poi is checked for leaving
	 * before reaching. Only the nearest new candidate is announced per fix. The local list shadows
	 * the reachedPois field, which is still used through isPoiReached and setPoiReached.
	 */
	private synchronized void onLocationUpdate(GeoPoint point) {
		lastLocation = point;
		setHasLocationFix(true);
		List<PointInterest> reachedPois =  new ArrayList<PointInterest>(0);
		
		synchronized (trackingPois) {
			for( PointInterest poi : trackingPois ){
				int poiId = poi.getCategoryId();
				int distanceToPoi = getDistanceToPoi(poi);
				
				// Log only; state changes only once the poi is past the leaved threshold.
				if (isPoiReached(poiId) && isLeavingRange(distanceToPoi, poi)) {
					Log.v(TAG, String.format("Poi leaving: %s", poi.getName()));
				}
				
				// Clearing both flags lets the poi be announced again when re-entered.
				if (isPoiReached(poiId) && isLeavedRange(distanceToPoi, poi)) {
					setPoiReached(poi, false);
					setPoiNotified(poiId, false);
					Log.v(TAG, String.format("Poi leaved: %s", poi.getName()));
					notifyPoiLeaved(poi);
					
				} else if( isReachedRange(distanceToPoi, poi) ){
					Log.v(TAG, String.format("Poi range reached: %s", poi.getName()));
					
					if(!isPoiReached(poiId) && !notifiedPois.contains(poiId)) {
						MultipoiHelper helper = multipoiMap.get(poi.getMultipointObjectId());
						if (helper != null) {
							// The helper returns the group members it considers reached.
							reachedPois.addAll(helper.getReachedPois(this));
						} else {
							reachedPois.add(poi);
						}

						Log.v(TAG, String.format("Poi reached: %s", poi.getName()));
					} else {
						Log.v(TAG, String.format("Poi already reached: %s", poi.getName()));
					}
				}
			}
		}
		
		// Filtered again because helper results can include members already announced.
		List<PointInterest> newlyReachedPois = new ArrayList<PointInterest>();
		for (PointInterest poi : reachedPois) {
			if (!notifiedPois.contains(poi.getCategoryId())) {
				newlyReachedPois.add(poi);				
			}
		}
		
		// E.g. three candidates: the nearest is announced and 2 are reported pending. Unflagged
		// ones qualify again on the next fix if still in range.
		if (!newlyReachedPois.isEmpty()) { 
			PointInterest nearest = PoiMarker.findNearestPoi(newlyReachedPois, multipoiMap, point);
			lastReachedPoi = nearest;
			int pendingPoisCount = newlyReachedPois.size() - 1;
			Log.i(TAG, String.format("Poi (nearest, actual) reached: %s; %d pending pois left",
					nearest.getName(), pendingPoisCount));
			
			// A group member is announced as its PoiSet, with the member's id kept as the context
			// id.
			if (nearest.getMultipointObjectId() != -1) {
				PoiSet multipoi = createPoiSet(nearest);
				multipoi.setContextPoiId(nearest.getCategoryId());
				nearest = multipoi;
			}
			
			EventListener.onPoiReached(nearest, StrollController.class);
			setPoiReached(nearest, true);
			setPoiNotified(nearest.getCategoryId(), true);
			notifyPoiReached(nearest, false);
			// Assigned again so lastReachedPoi holds the wrapped set rather than the bare member.
			lastReachedPoi = nearest;
		} 
		
		// Sent on every fix, even when nothing was reached.
		notifyStrollStateChanged(TrackingStateChangeListener.What.LOCATION_UPDATED, null);
	}
	
	private void setHasLocationFix(boolean hasLocation) {
		this.hasLocation = hasLocation;
	}
}

/*
 * Keeps the point-of-interest markers on a map overlay in step with stroll tracking and with guide
 * playback. Tracking events are posted to the app's dedicated handler. There, updateDisplay
 * rebuilds the marker list from the tracked points and reapplies the visited, highlighted, next
 * and playback looks. It then replaces the overlay's items and asks the callbacks for a redraw.
 * Markers are found by category id, and the ids of the highlighted, selected, next and playing
 * points are held in fields, with UNSPECIFIED meaning none. Icons are decoded from each point's
 * resource, scaled by display density and kept in a byte-sized LRU cache, with a default icon as
 * fallback.
 */
package com.Melrario.controller;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.model.PoiMarker;
import com.Melrario.model.PointOverlayList;
import com.Melrario.model.ResourceId;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.util.Util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GuidesDisplayController implements TrackingStateChangeListener {

    public static final String TAG = GuidesDisplayController.class.getSimpleName();
    /**
     * Sentinel id meaning no point; findMarker returns null for it, so an update given this id
     * clears the old marker without setting a new one.
     */
    public static final int UNSPECIFIED = -1;

    private static final String TAG_PLAYBACK_LISTENER = "display_controller";

    /**
     * Cache budget in bytes, 1024 * 1024 * 4 = 4194304, compared against the per-entry sizes
     * returned by sizeOf below.
     */
    private static final int MAX_ICON_CACHE_SIZE = 1024 * 1024 * 4;

    /**
     * Called after a selection change and after each full display rebuild so that the map redraws
     * the overlay.
     */
    public static interface Callbacks {
        void requestRedrawOverlays();
    }

    private int highlightedPoi = UNSPECIFIED;
    private int playbackPoi = UNSPECIFIED;
    private int selectedPoi = UNSPECIFIED;

    /**
     * Category id of the point shown with the NEXT look; updateDisplay reapplies it after the
     * visited pass has reset every marker's look.
     */
    private int nextPoiId = UNSPECIFIED;

    private PointOverlayList mapOverlay;
    private List<PoiMarker> markers;
    /**
     * These ids already have a marker in markers, so updatePoiMarkers adds one marker per tracked
     * point and removeUntrackedMarkers removes from both collections together.
     */
    private Set<Integer> displayedPois; // by poi category id
    private Callbacks callbacks;

    /**
     * Bitmap cache for poi icon pictures.
     */
    private LruCache<ResourceId, BitmapDrawable> markersCache;

    private BitmapDrawable defaultIcon;

    public GuidesDisplayController(PointOverlayList overlays,
                                   Callbacks cb) {
        mapOverlay = overlays;
        callbacks = cb;

        markers = new ArrayList<PoiMarker>();
        displayedPois = new HashSet<Integer>();
        // Entries are sized by bitmap bytes, so the LRU limit is a memory budget rather than an
        // entry count.
        markersCache = new LruCache<ResourceId, BitmapDrawable>(MAX_ICON_CACHE_SIZE) {
            @Override
            @TargetApi(17)
            protected int sizeOf(ResourceId key, BitmapDrawable value) {
                // getByteCount needs API 12, so older devices use row bytes times height, the same
                // figure; e.g. a 48x48 ARGB_8888 bitmap gives 192 * 48 = 9216 bytes.
                if (Build.VERSION.SDK_INT < 12)
                    return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
                else
                    return value.getBitmap().getByteCount();
            }
        };
        // The default icon is scaled like the loaded icons and is used when a point has no icon or
        // its icon fails to decode; it is never put in the cache.
        defaultIcon = getScaledMarkerIcon(BitmapFactory.decodeResource(App.getInstance()
                .getResources(), R.drawable.poi_default));

        // Registered under a fixed tag so that the exit listener can remove exactly this playback
        // listener.
        App.getInstance().getPlayer().subscribePlaybackListener(TAG_PLAYBACK_LISTENER, mPlaybackListener);
        App.getInstance().subscribeApplicationExitListener(mAppExitListener);
    }

    @Override
    public void onTrackingStateChanged(final StrollController sc,
                                       final TrackingStateChangeListener.What what,
                                       final PointInterest data) {
        // All handling is posted to the dedicated handler, so marker changes from tracking run on
        // that handler's thread in arrival order, whatever thread reported the change.
        App.getInstance().getDedicatedHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case TRACKING_POI_SET:
                        GuidesDisplayController.this.updateDisplay();
                        break;
                    case NEXT_POI:
                        // The id comes from the stroll controller, so NEXT_POI events ignore the
                        // passed point.
                        int nextPoiId = sc.getNextPoiId();
                        GuidesDisplayController.this.updateNextPoiMarker(sc, nextPoiId);
                        break;
                    case LOCATION_UPDATED:
                        GuidesDisplayController.this.updateHighlightenPoi(sc);
                        break;
                    case STATE_VISITED:
                        // data must be non-null for this state; its category id picks the marker
                        // to set to visited or normal.
                        GuidesDisplayController.this.updateVisitedPoiMarker(sc, data.getCategoryId());
                        break;

                    case STATE_REACHED:
                        break;

                    default:
                        Log.e(TAG, String.format("Unexpected stroll state change: %s", what));
                }
            }
        });
    }

    /**
     * The previous marker is deselected first, so at most one marker is selected. An id with no
     * marker is still stored, and a redraw is always requested.
     */
    public void setSelectedPoi(int poiId) {
        PoiMarker marker = findMarker(selectedPoi);

        if (marker != null)
            marker.setSelected(false);

        marker = findMarker(poiId);
        if (marker != null)
            marker.setSelected(true);

        selectedPoi = poiId;
        callbacks.requestRedrawOverlays();
    }

    public int getSelectedPoi() {
        return selectedPoi;
    }

    /**
     * Highlights the nearest point only when the controller reports it reached, and otherwise
     * clears the highlight. Markers change only when the resulting id differs from the stored one;
     * e.g. if the nearest point 7 is not reached, the id becomes UNSPECIFIED and the old marker
     * loses its highlight.
     */
    private void updateHighlightenPoi(StrollController sc) {
        PointInterest poi = sc.findNearestPoi();
        int poiId = poi == null ? UNSPECIFIED : poi.getCategoryId();
        // filter not-reached poi's
        if (!sc.checkPoiReached(poiId)) poiId = UNSPECIFIED;
        if (poiId != highlightedPoi) {

            PoiMarker marker = findMarker(highlightedPoi);
            if (marker != null) {
                marker.setHighlighten(false);
                if (marker != null)
                    Log.i(TAG, String.format("unhighlighten: %s", marker.getInternalPoint().getName()));
            }

            marker = findMarker(poiId);
            if (marker != null) {
                marker.setHighlighten(true);
                if (marker != null)
                    Log.i(TAG, String.format("highlighten: %s", marker.getInternalPoint().getName()));
            }

            highlightedPoi = poiId;
        }
    }

    /**
     * The old marker loses the green highlight only when the id changes, while the new marker gets
     * it whenever it exists. This lets updateDisplay call with the stored id to put the highlight
     * on markers again.
     */
    private void updatePlaybackPoiMarker(StrollController sc, int poiId) {
        if (poiId != playbackPoi) {
            PoiMarker marker = findMarker(playbackPoi);
            if (marker != null) {
                marker.setGreenHighlight(false);
            }
        }

        PoiMarker marker = findMarker(poiId);

        if (marker != null)
            marker.setGreenHighlight(true);

        playbackPoi = poiId;
    }

    /**
     * With UNSPECIFIED, the old next marker goes back to normal, then to visited if the controller
     * reports it visited. With a real id, only the new marker is set to NEXT. Nothing happens when
     * the id is unchanged.
     */
    private void updateNextPoiMarker(StrollController sc, int poiId) {
        if (nextPoiId != poiId) {

            if (poiId == UNSPECIFIED) {
                PoiMarker marker = findMarker(nextPoiId);
                if (marker != null) {
                    marker.setAppearance(PoiMarker.Appearance.NORMAL);
                    // Uses the old id, since nextPoiId is only overwritten after this branch.
                    updateVisitedPoiMarker(sc, nextPoiId);
                }
            } else {
                PoiMarker marker = findMarker(poiId);
                if (marker != null) {
                    marker.setAppearance(PoiMarker.Appearance.NEXT);
                }
            }

            nextPoiId = poiId;
        }
    }

    /**
     * Leaves the marker untouched while it is the controller's next point, so its NEXT look is not
     * overwritten.
     */
    private void updateVisitedPoiMarker(StrollController sc, int poiId) {
        PoiMarker marker = findMarker(poiId);
        if (marker != null && sc.getNextPoiId() != poiId) {
            if (poiId == UNSPECIFIED)
                marker.setAppearance(PoiMarker.Appearance.NORMAL);
            else
                marker.setAppearance(sc.isPoiVisited(poiId) ? PoiMarker.Appearance.VISITED
                        : PoiMarker.Appearance.NORMAL);
        }
    }

    /**
     * Resets every marker to VISITED if its category id is in the controller's visited list, or to
     * NORMAL otherwise. The labelled continue skips the NORMAL fallback once a match is found.
     */
    private void updateVisitedPoiMarkers(StrollController sc) {

        markerLoop:
        for (PoiMarker marker : markers) {
            for (int visitedPoi : sc.getVisitedPois()) {
                int markerId = marker.getInternalPoint().getCategoryId();
                if (markerId == visitedPoi) {
                    marker.setAppearance(PoiMarker.Appearance.VISITED);
                    continue markerLoop;
                }
            }
            marker.setAppearance(PoiMarker.Appearance.NORMAL);
        }
    }

    /**
     * Order matters here. Markers must exist before their looks are set, and the visited pass
     * resets every look to VISITED or NORMAL, so NEXT is applied after it. The highlight and
     * playback steps then also reach markers created in this pass.
     */
    private void updateDisplay() {

        StrollController sc = App.getInstance().getStrollController();

        updatePoiMarkers(sc);

        updateVisitedPoiMarkers(sc);

        updateHighlightenPoi(sc);

        PoiMarker nextMarker = findMarker(nextPoiId);
        if (nextMarker != null)
            nextMarker.setAppearance(PoiMarker.Appearance.NEXT);

        updatePlaybackPoiMarker(sc, playbackPoi);

        // The overlay's items are replaced with the whole marker list, so removed markers vanish
        // and the overlay holds the same objects the update methods change.
        mapOverlay.getOverlayItems().clear();

        mapOverlay.getOverlayItems().addAll(markers);

        callbacks.requestRedrawOverlays();
    }

    /**
     * Linear scan returning the first marker with this category id. It returns null for
     * UNSPECIFIED or an id with no marker, which callers treat as nothing to change.
     */
    private PoiMarker findMarker(final int poiId) {

        if (poiId == UNSPECIFIED)
            return null;

        for (PoiMarker marker : markers)
            if (marker.getInternalPoint().getCategoryId() == poiId)
                return marker;

        return null;
    }

    /**
     * Drops markers for points no longer tracked, then adds a marker for each newly tracked point.
     * Its icon comes from the cache, else from decoding and scaling the point's icon resource,
     * else the default icon.
     */
    private void updatePoiMarkers(StrollController sc) {

        List<PointInterest> tracking = sc.getTrackingPois();

        removeUntrackedMarkers(tracking);

        ResourceId resId = null;
        for (PointInterest poi : tracking) {
            if (!displayedPois.contains(poi.getCategoryId())) {

                // One ResourceId is created lazily and refilled as the lookup key for every cache
                // probe in this loop.
                if (resId == null) resId = new ResourceId();

                BitmapDrawable drawable = getMarkerIconFromCache(poi, resId);

                if (drawable == null) {

                    Bitmap bitmap = retrievePoiIcon(poi);
                    drawable = getScaledMarkerIcon(bitmap);

                    if (drawable == null) {
                        drawable = defaultIcon;
                    } else {
                        // Only decoded icons are cached, under a fresh key, since the reused
                        // lookup key is refilled on the next probe.
                        putMarkerIconToCache(drawable, poi);
                    }
                }

                markers.add(new PoiMarker(drawable,
                        PoiMarker.Appearance.NORMAL,
                        poi));

                // Recorded so that later rebuilds skip this point while it stays tracked.
                displayedPois.add(poi.getCategoryId());
            }
        }
    }

    /**
     * Removes each displayed id that is absent from tracking, both from markers and from
     * displayedPois; removal goes through the iterator so the set can change during the walk.
     */
    private void removeUntrackedMarkers(Collection<PointInterest> tracking) {
        Iterator<Integer> iter = displayedPois.iterator();
        consume:
        while (iter.hasNext()) {
            final int poiId = iter.next();

            for (PointInterest poi : tracking)
                if (poi.getCategoryId() == poiId)
                    continue consume;

            // remove poi
            int pos = Util.findFirstPosition(markers, new Util.Predicate<PoiMarker>() {
                @Override
                public boolean apply(PoiMarker item) {
                    return item.getInternalPoint().getCategoryId() == poiId;
                }
            });

            // -1 means no marker matched, and then the id is kept in displayedPois.
            if (pos != -1) {
                markers.remove(pos);
                iter.remove();
            }
        }
    }

    /**
     * Decodes the point's icon resource through its file descriptor. It returns null when there is
     * no resource, no descriptor or nothing decodes. The stream is closed in finally, and a close
     * failure is only printed.
     */
    private Bitmap retrievePoiIcon(PointInterest poi) {

        // try to load resource
        Resource res = poi.getIconResource();
        Bitmap iconBitmap = null;

        if (res != null) {
            InputStream stream = null;
            try {

                ParcelFileDescriptor p_fd;
                p_fd = res.getParcelFileDescriptor();
                if (p_fd != null) {
                    stream = new BufferedInputStream(new FileInputStream(p_fd.getFileDescriptor()));

                    iconBitmap = BitmapFactory.decodeStream(stream);
                } else {
                    Log.w("PersonalGuide", String.format("Can't create icon file stream to create marker for poi \"%s\" // file descriptor is null", poi));
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return iconBitmap;
    }

    /**
     * Scales by display density, truncating to whole pixels; e.g. a 33x33 bitmap at density 1.5
     * gives 49.5, so 49x49. A null bitmap gives null, which callers replace with the default icon.
     */
    private BitmapDrawable getScaledMarkerIcon(Bitmap bitmap) {
        BitmapDrawable drawable;
        if (bitmap == null) {
            drawable = null;
        } else {
            final float scale = App.getInstance().getResources().getDisplayMetrics().density;
            int width = (int) ((float) bitmap.getWidth() * scale);
            int height = (int) ((float) bitmap.getHeight() * scale);
            drawable = new BitmapDrawable(App.getInstance().getResources(),
                    Bitmap.createScaledBitmap(bitmap, width, height, true));
        }
        return drawable;
    }

    /**
     * Fills reuseId with the icon's package and path when one is given, or else creates a key,
     * then probes the cache. Null means no icon resource or a cache miss.
     */
    private BitmapDrawable getMarkerIconFromCache(PointInterest poi, ResourceId reuseId) {
        Resource iconRes = poi.getIconResource();
        BitmapDrawable drawable;
        if (iconRes == null) {
            drawable = null;
        } else {
            // reuse resource id
            if (reuseId == null) {
                reuseId = ResourceId.create(iconRes);
            } else {
                reuseId.setPackageName(iconRes.getParentPacketName());
                reuseId.setResourceName(iconRes.getPlainPath());
            }
            drawable = markersCache.get(reuseId);
        }
        return drawable;
    }

    private void putMarkerIconToCache(BitmapDrawable drawable, PointInterest poi) {
        Resource iconRes = poi.getIconResource();
        if (iconRes != null) markersCache.put(ResourceId.create(iconRes), drawable);
    }

    /**
     * PREPARING gives the green highlight to the point that is the current playback context, and
     * STOPPED clears it; other states change nothing. This runs in the player's callback, not
     * through the dedicated handler.
     */
    private final GuidePlayer.PlaybackListener mPlaybackListener = new GuidePlayer.PlaybackListener() {
        @Override
        public void onStateChanged(GuidePlayer.State state) {

            StrollController sc = App.getInstance().getStrollController();

            switch (state) {
                case PREPARING:

                    PlaybackItem item = App.getInstance().getPlayer().getCurrentPlaybackItem();
                    AbstractFeature af = item.getContextFeature();
                    // Playback of a feature that is not a point of interest leaves the highlight
                    // where it was.
                    if (af instanceof PointInterest) {
                        updatePlaybackPoiMarker(sc, af.getCategoryId());

                    }
                    break;
                case STOPPED:
                    updatePlaybackPoiMarker(sc, UNSPECIFIED);
                    break;

            }
        }
    };

    /**
     * On exit, frees the cached icon bitmaps and removes the playback listener by its tag.
     */
    private final App.ApplicationExitListener mAppExitListener = new App.ApplicationExitListener() {
        @Override
        public void onApplicationExitRequested() {
            markersCache.evictAll();
            App.getInstance().getPlayer().removePlaybackListener(TAG_PLAYBACK_LISTENER);
        }
    };
}

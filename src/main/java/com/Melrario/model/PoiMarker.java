/*
 * Draws a point of interest on the map as a marker whose icon is rebuilt from a stack of bitmap
 * effects. An Appearance supplies at most one state effect, and the highlight and selection flags
 * attach frame effects. Adding a new effect, detaching one, or changing appearance reruns
 * applyEffects. applyEffects feeds the icon bitmap through the strongest effect of each group,
 * installs the result as the drawable and asks the app to redraw. Each effect also gets a redraw
 * callback, built by Util.QCall from this marker and the applyEffects alias. Custom serialization
 * keeps only position, range, texts and appearance. Static helpers pick the nearest point or
 * marker, and checkItemHit tests a screen tap against the drawable bounds.
 */
package com.Melrario.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.Melrario.activity.App;
import com.Melrario.dao.PointInterest;
import com.Melrario.util.MultipoiHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.util.Util;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Marker;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;

public class PoiMarker extends Marker implements Serializable {

    public static final int BOUND_CENTER = 1;
    public static final int BOUND_CENTER_BOTTOM = 2;

    // alias of the @Async applyEffects method, used for the redraw callback
    private static final String applyEffects = "applyEffects";

    private static final long serialVersionUID = 1556423587272527323L;

    private String title;
    private String snippet;
	private int range;
	
	/**
	 * Guarded by this marker's monitor in the synchronized methods; attachEffect keeps it to one
	 * instance per effect class.
	 */
	private List<PoiDrawableEffect> effects = new ArrayList<PoiDrawableEffect>();
	private Appearance appearance;
	/**
	 * Bitmap that applyEffects passes to the first effect; it is replaced whenever setDrawable
	 * runs.
	 */
	private Bitmap iconBitmap;

    /**
     * Identity of the marker for equals and hashCode; stays null for markers built from a bare
     * GeoPoint.
     */
    private PointInterest internalPoint;

    /**
     * Each constant maps to one effect class or to none. setEffectClass changes that mapping for
     * every marker, since enum constants are shared.
     */
    public static enum Appearance {
        VISITED(EffectTranslucent.class), NEXT(EffectBlinking.class),
        NORMAL(null), CURRENT(null);

        private Class<? extends PoiDrawableEffect> effectClass;

        Appearance(Class<? extends PoiDrawableEffect> effectClass) {
            this.setEffectClass(effectClass);
        }

        public Class<? extends PoiDrawableEffect> getEffectClass() {
            return effectClass;
        }

        public void setEffectClass(Class<? extends PoiDrawableEffect> effectClass) {
            this.effectClass = effectClass;
        }
    }

    /**
     * Leaves position, drawable, icon bitmap and appearance unset. writeObject reads the geo point
     * and appearance, so these must be set before the marker is serialized.
     */
    public PoiMarker() {
        super(null, null);
    }


    /**
     * Takes position and radius from the point, uses its name and description as title and
     * snippet, and keeps the point as the marker's identity.
     */
    public PoiMarker(BitmapDrawable drawable, Appearance type, PointInterest poi) {
        super(poi.getGeoPoint(), boundCenter(drawable));
        setRange(poi.getRadius());
        if (poi != null) {
            setTitle(poi.getName());
            setSnippet(poi.getDescription());
            setInternalPoint(poi);
        }
        // Must come before setAppearance, because setAppearance ends in applyEffects, which starts
        // from iconBitmap.
        iconBitmap = drawable.getBitmap();
        setAppearance(type);
    }

	/**
	 * Marker with no internal point, so it equals only itself and hashes by identity.
	 */
	public PoiMarker(GeoPoint geopoint, int range, BitmapDrawable drawable, Appearance type) {
		super(geopoint, boundCenter(drawable));
		setRange(range);
		iconBitmap = drawable.getBitmap();
		setAppearance(type);
	}

    @Override
    public int hashCode() {
        // Matches equals: markers wrapping equal points hash alike, and the rest fall back to
        // identity.
        return this.internalPoint != null ? this.internalPoint.hashCode() : System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PoiMarker))
            return false;
        // A marker without an internal point reaches here false, so only the identity check above
        // can match it.
        return this.internalPoint != null && this.internalPoint.equals(((PoiMarker) obj).internalPoint);
    }

    /**
     * Matches the exact class, not subclasses. A null class yields null, which lets setAppearance
     * pass the effect-less NORMAL and CURRENT safely.
     */
    private synchronized PoiDrawableEffect findEffect(Class<? extends PoiDrawableEffect> effect) {
        if (effect != null) {
            for (PoiDrawableEffect ef : effects) {
                if (effect.equals(ef.getClass()))
                    return ef;
            }
        }
        return null;
    }


    /**
     * A class already present is ignored without a redraw. Otherwise a new instance comes from the
     * no-arg constructor, gets the redraw callback, is added, and the icon is rebuilt.
     * Instantiation failures are printed and the effect is skipped.
     */
    synchronized void attachEffect(Class<? extends PoiDrawableEffect> effect) {
        for (PoiDrawableEffect oldFx : effects) {
            if (oldFx.getClass().equals(effect))
                return;
        }
        PoiDrawableEffect fx;
        try {
            fx = effect.newInstance();
            fx.setRedrawCallback(Util.QCall(this, applyEffects));
            effects.add(fx);
            applyEffects();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every instance of the class and calls reset() on every other effect. It then redraws
     * even when nothing matched.
     */
    synchronized void detachEffect(Class<? extends PoiDrawableEffect> effect) {
        Iterator<PoiDrawableEffect> iter = effects.iterator();

        while (iter.hasNext()) {
            PoiDrawableEffect oldFx = iter.next();
            if (oldFx.getClass().equals(effect))
                iter.remove();
            else
                oldFx.reset();
        }

        applyEffects();
    }

    /**
     * Sets marker's appearance
     */
    public synchronized void setAppearance(Appearance type) {
        this.appearance = type;
        // Strips the effect of every appearance, not only the previous one, so at most one
        // appearance effect remains. Each removed effect is deinitialized.
        for (Appearance ap : Appearance.values()) {
            PoiDrawableEffect fx = findEffect(ap.getEffectClass());
            if (fx != null) {
                effects.remove(fx);
                fx.deinitialize();
            }
        }

        // NORMAL and CURRENT carry no effect, so only a redraw is needed.
        Class<? extends PoiDrawableEffect> effectClass = type.getEffectClass();
        if (effectClass != null)
            attachEffect(effectClass);
        else
            applyEffects();
    }

    /**
     * Attaches new instances of the other marker's effect classes. Reapplying its appearance then
     * strips any appearance effects copied above and attaches the right one.
     */
    public synchronized void copyEffectsFrom(PoiMarker marker) {
        for (PoiDrawableEffect fx : marker.effects)
            attachEffect(fx.getClass());
        if (marker.appearance != null)
            setAppearance(marker.appearance);
    }

    public Appearance getAppearance() {
        return this.appearance;
    }

    /**
     * Replaces the base bitmap as well as the shown drawable.
     */
    public void setDrawable(BitmapDrawable drawable) {
        super.setDrawable(drawable);
        this.iconBitmap = drawable.getBitmap();
    }

    /**
     * Keeps one effect per group: the one with the highest weight. With equal weights the earlier
     * one wins, because the comparison is strict. Groups appear in the order they are first met.
     * Example: [A(g1,w2), B(g2,w1), C(g1,w5)] gives [C, B].
     */
    protected synchronized List<PoiDrawableEffect> filterEffects() {

        if (effects.isEmpty())
            return Collections.<PoiDrawableEffect>emptyList();

        List<PoiDrawableEffect> result = new ArrayList<PoiDrawableEffect>();

        Set<Integer> attachedEffectGroups = new HashSet<Integer>();

        for (PoiDrawableEffect effect : effects) {
            int effectGroupId = effect.getEffectGroup();

            if (attachedEffectGroups.contains(effectGroupId))
                continue;

            PoiDrawableEffect bestEffect = effect;

            for (PoiDrawableEffect sibling : effects) {
                if (sibling.getEffectGroup() != effectGroupId)
                    continue;
                if (sibling.getWeight() > bestEffect.getWeight())
                    bestEffect = sibling;
            }

            result.add(bestEffect);
            attachedEffectGroups.add(effectGroupId);
        }

        return result;
    }

    /**
     * The alias must equal the applyEffects constant that attachEffect hands to Util.QCall.
     */
    @Async(alias = "applyEffects")
    private void applyEffects() {

        Bitmap effectBitmap = iconBitmap;

        // Each effect receives the previous effect's output, so effects compose in the order
        // filterEffects returns.
        for (PoiDrawableEffect fx : filterEffects())
            effectBitmap = fx.apply(effectBitmap);

        // boundCenter centers the new drawable on the geo point, which checkItemHit relies on for
        // its bounds.
        setDrawable(boundCenter(new BitmapDrawable(App.getInstance().getResources(), effectBitmap)));

        App.getInstance().notifyRedrawListener();
    }

    public int getRange() {
        return range;
    }

    @Override
    public String toString() {
        return String.format("%s [%d] %s // applied effects: %s", getGeoPoint(), range, getTitle(), effects);
    }

    public boolean hasGreenHighlight() {
        return findEffect(EffectGreenHighlightFrame.class) != null;
    }

    /**
     * Each setter in these pairs attaches or detaches one frame effect class. Each getter reports
     * whether an instance of exactly that class is attached.
     */
    public void setGreenHighlight(boolean isHighlighten) {
        if (isHighlighten) {
            attachEffect(EffectGreenHighlightFrame.class);
        } else {
            detachEffect(EffectGreenHighlightFrame.class);
        }
    }

    public boolean isHighlighten() {
        return findEffect(EffectHighlightFrame.class) != null;
    }

    public void setHighlighten(boolean isHighlighten) {
        if (isHighlighten) {
            attachEffect(EffectHighlightFrame.class);
        } else {
            detachEffect(EffectHighlightFrame.class);
        }
    }

    public boolean isSelected() {
        return findEffect(EffectSelectedFrame.class) != null;
    }

    public void setSelected(boolean isSelected) {
        if (isSelected) {
            attachEffect(EffectSelectedFrame.class);
        } else {
            detachEffect(EffectSelectedFrame.class);
        }

    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * Fixed field order that readObject must mirror. Null texts are written as empty strings and
     * come back as "". Effects, icon and internal point are not written, so a restored marker
     * equals only itself. appearance must be non-null here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Log.d("PersonalGuide", "writing poi metadata");
        out.writeDouble(getGeoPoint().latitude);
        out.writeDouble(getGeoPoint().longitude);
        out.writeInt(range);
        out.writeUTF(getTitle() != null ? getTitle() : "");
        out.writeUTF(getSnippet() != null ? getSnippet() : "");
        out.writeInt(appearance.ordinal());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Log.d("PersonalGuide", "reading poi metadata");
        // Field initializers do not run for a deserialized Serializable class, so without this
        // assignment effects would be null.
        effects = new ArrayList<PoiDrawableEffect>();
        // Java evaluates arguments left to right, so latitude is read before longitude, matching
        // the write order.
        setGeoPoint(new GeoPoint(in.readDouble(), in.readDouble()));
        setRange(in.readInt());
        setTitle(in.readUTF());
        setSnippet(in.readUTF());
        // The ordinal indexes values(), so reordering the enum constants changes what stored data
        // means.
        setAppearance(Appearance.values()[in.readInt()]);
    }

    /**
     * An empty collection gives null, and a single element is returned without measuring.
     * Otherwise the point with the smallest distanceBetween result in meters wins, and ties keep
     * the first in iteration order.
     */
    public static PointInterest findNearestPoi(Collection<PointInterest> poi, GeoPoint nearest) {
        PointInterest current = null;
        if (poi.size() < 2) {
            current = poi.isEmpty() ? null : poi.iterator().next();

        } else {
            float min_distance = Float.MAX_VALUE;
            float distance[] = new float[]{0, 0, 0};
            for (PointInterest ipoi : poi) {
                Location.distanceBetween(ipoi.getLatitude(), ipoi.getLongitude(), nearest.latitude, nearest.longitude,
                        distance);

                if (distance[0] < min_distance) {
                    min_distance = distance[0];
                    current = ipoi;
                }
            }
        }

        return current;
    }

    public static PointInterest findNearestPoi(Collection<PointInterest> poi, SparseArray<MultipoiHelper> mapSpan, GeoPoint nearest) {
        PointInterest current = null;
        if (poi.size() < 2) {
            current = poi.isEmpty() ? null : poi.iterator().next();

        } else {
            float min_distance = Float.MAX_VALUE;
            float distance[] = new float[]{0, 0, 0};
            for (PointInterest ipoi : poi) {
                // Points belonging to a multipoint object with a helper in mapSpan are measured by
                // that helper instead of from their own coordinates.
                MultipoiHelper span = mapSpan.get(ipoi.getMultipointObjectId());
                if (span != null) {
                    distance[0] = span.calculateDistance(nearest);
                } else
                    Location.distanceBetween(ipoi.getLatitude(), ipoi.getLongitude(), nearest.latitude, nearest.longitude,
                            distance);

                if (distance[0] < min_distance) {
                    min_distance = distance[0];
                    current = ipoi;
                }
            }
        }

        return current;
    }

    /**
     * Same selection rules as findNearestPoi, measured from each marker's geo point.
     */
    public static PoiMarker findNearestMarker(Collection<PoiMarker> poi, GeoPoint nearest) {
        PoiMarker current = null;
        if (poi.size() < 2) {
            current = poi.isEmpty() ? null : poi.iterator().next();

        } else {
            float min_distance = Float.MAX_VALUE;
            float distance[] = new float[]{0, 0, 0};
            for (PoiMarker marker : poi) {
                Location.distanceBetween(marker.getGeoPoint().latitude, marker.getGeoPoint().longitude, nearest.latitude, nearest.longitude,
                        distance);

                if (distance[0] < min_distance) {
                    min_distance = distance[0];
                    current = marker;
                }
            }
        }

        return current;
    }

    /**
     * Inclusive in meters: with range 50, a distance of 50.0 counts as reached and 50.1 does not.
     */
    public boolean hasReachedPoiRange(GeoPoint nearest) {
        float distance[] = new float[]{0};
        Location.distanceBetween(getGeoPoint().latitude, getGeoPoint().longitude, nearest.latitude, nearest.longitude,
                distance);
        return !(distance[0] > getRange());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * Holds the marker's monitor, so drawing waits while any synchronized effect method runs.
     */
    @Override
    public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, org.mapsforge.core.model.Point canvasPosition) {
        return super.draw(boundingBox, zoomLevel, canvas, canvasPosition);
    }

    /**
     * Offsets the drawable bounds, which are relative to the anchor, by the projected pixel
     * position and tests inclusively. Example: a point at (100,200) with bounds (-16,-16,16,16)
     * spans x 84..116 and y 184..216, so a tap at (116,200) hits.
     */
    public boolean checkItemHit(Projection projection, int eventX, int eventY) {
        android.graphics.Point eventPosition = new android.graphics.Point(eventX, eventY);
        android.graphics.Point checkItemPoint = new android.graphics.Point();
        checkItemPoint = projection.toPixels(getGeoPoint(), checkItemPoint);
        Rect checkMarkerBounds = getDrawable().getBounds();
        int checkLeft = checkItemPoint.x + checkMarkerBounds.left;
        int checkRight = checkItemPoint.x + checkMarkerBounds.right;
        int checkTop = checkItemPoint.y + checkMarkerBounds.top;
        int checkBottom = checkItemPoint.y + checkMarkerBounds.bottom;
        return checkRight >= eventPosition.x && checkLeft <= eventPosition.x
                && checkBottom >= eventPosition.y && checkTop <= eventPosition.y;
    }

    public PointInterest getInternalPoint() {
        return internalPoint;
    }

    private void setInternalPoint(PointInterest internalPoint) {
        this.internalPoint = internalPoint;
    }
}

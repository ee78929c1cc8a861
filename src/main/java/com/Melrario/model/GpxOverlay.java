/*
 * Mapsforge polygonal chain overlay over the given list of points, adding no behaviour of its own.
 */
package com.Melrario.model;

import java.util.List;

import org.mapsforge.android.maps.overlay.PolygonalChain;
import org.mapsforge.core.model.GeoPoint;

public class GpxOverlay extends PolygonalChain {

	public GpxOverlay(List<GeoPoint> i_geoPoints) {
		super(i_geoPoints);
	}

}

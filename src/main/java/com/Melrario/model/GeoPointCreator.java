/*
 * A point whose setters build a separate GeoPoint, taking the other coordinate from the last built
 * point or else from this point; getGeoPoint returns null until a setter has run.
 */
package com.Melrario.model;

import org.mapsforge.core.model.GeoPoint;

public class GeoPointCreator extends GeoPoint {

	private static final long serialVersionUID = 5721257282828714805L;
	
	private GeoPoint gp;
	
	public GeoPointCreator(double latitude, double longitude) {
		super(latitude, longitude);
	}
	
	public void setLatitude(double latitude) {
		gp = new GeoPoint(latitude, gp == null ? this.longitude : gp.longitude);
	}
	
	public void setLongitude(double longitude) {
		gp = new GeoPoint(gp == null ? this.latitude : gp.latitude, longitude);
	}
	
	public GeoPoint getGeoPoint() {
		return gp;
	}

}

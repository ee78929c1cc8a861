/*
 * Reads GPX track points into GeoPoints: every trkpt element below the gpx, trk and trkseg
 * containers starts a new point. Its lat and lon attributes are parsed as doubles and written
 * through Property setters. No child tags are mapped, so text inside a trkpt is ignored.
 */
package com.Melrario.xml;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.raldarix.ticker.util.Property;
import org.mapsforge.core.model.GeoPoint;

public class GpxParserHandler extends AbstractHandler<GeoPoint> {

	public static final String TAG = "PersonalGuide";
	private static final String[] rootElements = {"gpx", "trk", "trkseg"};
	private static final String elementName = "trkpt";
	private static Map<String, Property> propertyMappings = new HashMap<String, Property>();
	static {
		propertyMappings.put("lat", Property.property(GeoPoint.class, "latitude"));
		propertyMappings.put("lon", Property.property(GeoPoint.class, "longitude"));
	}
	
	@Override
	protected void handleAttribute(String attr, String value, GeoPoint e) {
		Property prop = propertyMappings.get(attr);
		
		if (prop == null)
			Log.w(TAG, "GPX parser handler: unknown property: " + attr + " with value " + value);
		else
			try {
				// A decimal comma is accepted, so "52,37" becomes "52.37" and then 52.37. Values
				// that still fail to parse are logged, and the coordinate stays 0.0 from
				// createNewElement.
				double val = Double.valueOf(value.replace(',', '.'));
				prop.target(e);
				prop.setter(val).exec();
			} catch (NumberFormatException ex) {
				Log.w(TAG, "GPX parser handler: (NumberFormatException) can't set: " + attr + " to " + value);
			}
	}
	
	@Override
	public List<GeoPoint> getElements() {
		return super.getElements();
	}

	@Override
	protected String[] getRoots() {
		return rootElements;
	}

	@Override
	protected String getElementName() {
		return elementName;
	}

	@Override
	protected GeoPoint createNewElement() {
		return new GeoPoint(0.0, 0.0);
	}

}

/*
 * Picks the newest last-known fix among all providers, but prefers the GPS fix when it is less
 * than MAX_GPS_TIME_SEPARATION older than that newest fix. If no provider has a fix, a new
 * Location with zero coordinates is returned.
 */
package com.Melrario.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LastKnownLocation {
	
	public static final long MAX_GPS_TIME_SEPARATION = 60 * 1000; 
	
	public static Location getLastLocation(Context context) {
		
		LocationManager service = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		long maxTime = 0;
		String chosenProv = null;
		
		for (String prov : service.getAllProviders()) {
			
			Location loc = service.getLastKnownLocation(prov);
			
			if (loc != null) {
				long time = loc.getTime();				
				// Fixes with time 0 are never chosen, because maxTime starts at 0.
				if (time > maxTime) {
					maxTime = time;
					chosenProv = prov;
				}
			}
		}
		
		// prefer a GPS fix that is not much older than the newest one
		if (chosenProv != null && !chosenProv.equals(LocationManager.GPS_PROVIDER)) {
			Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// E.g. a newest network fix at 100000 ms and a GPS fix at 50000 give a gap of 50000 <
			// 60000, so GPS wins; a GPS fix at 30000 gives a gap of 70000, so network stays.
			if (loc != null && maxTime - loc.getTime() < MAX_GPS_TIME_SEPARATION) {
				chosenProv = LocationManager.GPS_PROVIDER;
			}
		}
		
		return (chosenProv == null) ? (new Location("")) : (service.getLastKnownLocation(chosenProv));
	}

}

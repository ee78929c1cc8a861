/*
 * Lists event categories, each carrying the lowercase string written as the first field of a log
 * line.
 */
package com.Melrario.log;

public enum EventClassType {
	PACKAGE_CLASS_EVENT("package_event"),
	CONFIGURATION_EVENT("configuration_event"),
    APPLICATION_EVENT("application_event"),
	EXCURSION_EVENT("excursion_event"),
    POI_EVENT("poi_event"),
    DEBUG_EVENT("debug_event")
	;
	
	private String repr;
	
	private EventClassType(String repr){
		this.repr = repr;
	}
	
	public String getRepr(){
		return repr;
	}
}

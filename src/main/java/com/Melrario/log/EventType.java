/*
 * Lists the individual event kinds, each with the lowercase string written as the second field of
 * a log line. The groups marked by comments are not enforced here; EventListener decides which
 * category goes with each type.
 */
package com.Melrario.log;

public enum EventType {
	//configuration parameters
	PHONE_MODEL_OBTAINED("phone_model_obtained"),
	SCREEN_DIMENSIONS_OBTAINED("screen_dimensions_obtained"),

    //application_started, application_stopped
    APPLICATION_STARTED("application_started"),
    APPLICATION_STOPPED("application_stopped"),

    //user interface indicators
    PLAYER_WIDGET_SHOWED("player_widget_showed"),
    PLAYER_WIDGET_HIDDEN("player_widget_hidden"),

    /**
     * The written string ends in "close_clicked", so searches of dumped logs must use that text
     * rather than the constant name.
     */
    POI_WIDGET_CLOSE_EVENT("poi_widget_close_clicked"),
    POI_WIDGET_SHOWED("poi_widget_showed"),
    POI_WIDGET_HIDDEN("poi_widget_hidden"),

	//battery info
	BATTERY_LEVEL_RECEIVED("battery_level_received"),
	//package management events
	PACKAGE_INSTALLED("package_installed"),
	PACKAGE_REMOVED("package_removed"),
	PACKAGE_VERSION_ACQUIRED("package_version_dump_acquired"),
    PACKAGE_UPDATE_EVENT("package_update_event"),

	//excursions
	EXCURSION_CHOSEN("excursion_chosen"),
	EXCURSION_STARTED("excursion_started"),
	EXCURSION_PAUSED("excursion_paused"),
	EXCURSION_UNPAUSED("excursion_unpaused"),
	EXCURSION_RESTORED("excursion_restored"),
	EXCURSION_RESTORE_REJECTED("excursion_restore_rejected"),
	EXCURSION_STOPPED("excursion_stopped"),
    /**
     * The written form is "excursion_fastforwarded", with no underscore between the two words.
     */
    EXCURSION_FAST_FORWARDED("excursion_fastforwarded"),
    EXCURSION_REWINDED("excursion_rewinded"),
	EXCURSION_PLAYBACK_STARTED("excursion_playback_started"),
	EXCURSION_PLAYBACK_COMPLETED("excursion_playback_completed"),
	EXCURSION_PLAYBACK_CANCELLED("excursion_playback_cancelled"),
	
	//poi
    POI_VIEWED("poi_viewed"),
	POI_REACHED("poi_reached"),
	POI_LEAVED("poi_leaved"),
    POI_TARGETED("poi_targeted"),

    //debug
	DEBUG_INFO("debug_info")
	;

	/**
	 * Set once by the constructor; getRepr supplies exactly what LogEvent puts in the second
	 * field.
	 */
	private String repr;
	private EventType(String repr){
		this.repr = repr;
	}
	
	public String getRepr(){
		return repr;
	}
	
}

/*
 * Static entry points that turn app occurrences into LogEvents and pass them to
 * StatsCollector.getInstance().log. Each method fixes a category and an event type and builds a
 * description string. Most descriptions start with StatsCollector.formatCoordinates(), followed by
 * an excursion name, a POI summary or a caller message. No state is kept here.
 * LogEvent.createEvent stamps the time, and the collected events are later read back and written
 * to disk by DumpTask.
 */
package com.Melrario.log;

import com.Melrario.dao.Excursion;
import com.Melrario.dao.PointInterest;

public class EventListener {


	/**
	 * The value is logged verbatim as the description. Package events carry no coordinates.
	 */
	public static void onPackageInstalled(String value){
		StatsCollector.getInstance().log(
			LogEvent.createEvent(
				EventClassType.PACKAGE_CLASS_EVENT, 
				EventType.PACKAGE_INSTALLED, 
				value
			)
		);
	}
	
	public static void onPackageRemoved(String value){
		StatsCollector.getInstance().log(
			LogEvent.createEvent(
				EventClassType.PACKAGE_CLASS_EVENT, 
				EventType.PACKAGE_REMOVED, 
				value
			)
		);
	}

    /**
     * The description is just the coordinates string.
     */
    public static void onApplicationStarted(){
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.APPLICATION_STARTED,
                StatsCollector.formatCoordinates()
            )
        );
    }

    public static void onApplicationStopped(){
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.APPLICATION_STOPPED,
                StatsCollector.formatCoordinates()
            )
        );
    }

	/**
	 * The float is turned into text with String.valueOf, so 0.75f is logged as "0.75".
	 */
	public static void onBatteryLevelLog(float level){
		StatsCollector.getInstance().log(
			LogEvent.createEvent(
				EventClassType.APPLICATION_EVENT,
				EventType.BATTERY_LEVEL_RECEIVED,
				String.valueOf(level)
			)
		);
	}
	
	
	/**
	 * The message is passed through unchanged under the package-update type.
	 */
	public static void onPackageUpdatesEvent(String msg){
		StatsCollector.getInstance().log(
			LogEvent.createEvent(
				EventClassType.PACKAGE_CLASS_EVENT, 
				EventType.PACKAGE_UPDATE_EVENT, 
				msg
			)
		);
	}
	
	/**
	 * The whole dump string becomes the description, however long it is.
	 */
	public static void onPackageVersionDumpAcquired(String dump){
		StatsCollector.getInstance().log(
			LogEvent.createEvent(
				EventClassType.PACKAGE_CLASS_EVENT, 
				EventType.PACKAGE_VERSION_ACQUIRED, 
				dump
			)
		);
	}

	//excursion utils----------------------------------------------------------
	public static void onExcursionChosen(Excursion e){
		// The description is the coordinates, a space and the excursion name. A null excursion
		// throws NullPointerException at getName.
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT,
						EventType.EXCURSION_CHOSEN,
                        StatsCollector.formatCoordinates() + " " + e.getName()
				)
		);
	}
	
	/**
	 * Same format as the chosen event; only the event type differs.
	 */
	public static void onExcursionStarted(Excursion e){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_STARTED, 
						StatsCollector.formatCoordinates() + " " + e.getName()
				)
		);
	}
	
	
	/**
	 * Same coordinates-plus-name format as the other excursion state events.
	 */
	public static void onExcursionPaused(Excursion e){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_PAUSED, 
						StatsCollector.formatCoordinates() + " " + e.getName()
				)
		);
	}
	
	public static void onExcursionStopped(Excursion e){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_STOPPED, 
						StatsCollector.formatCoordinates() + " " + e.getName()
				)
		);
	}
	
	/**
	 * Pairs with onExcursionPaused and uses the same format, so a pause and its resume can be
	 * matched by name.
	 */
	public static void onExcursionUnpaused(Excursion e){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_UNPAUSED,
						StatsCollector.formatCoordinates() + " " + e.getName()
				)
		);
	}

	/**
	 * A null excursion is written as "[last_excursion] ". Fields here are separated by ", " rather
	 * than a space, for example "coords, Old Town, reason".
	 */
	public static void onExcursionRestored(Excursion e, String description){
		String name = (e == null) ? "[last_excursion] " : e.getName();
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_RESTORED,
						StatsCollector.formatCoordinates() + ", " + name + ", " + description
			    )
		);
	}
	
	/**
	 * No excursion name is available, so only the coordinates and the reason are joined with ", ".
	 */
	public static void onExcursionRestoreRejected(String description){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
                        EventType.EXCURSION_RESTORE_REJECTED,
                        StatsCollector.formatCoordinates() + ", " + description
				)
		);
	}

    /**
     * Takes no excursion, so the description holds the coordinates alone.
     */
    public static void onExcursionFastForwarded(){
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.EXCURSION_EVENT,
                EventType.EXCURSION_FAST_FORWARDED,
                StatsCollector.formatCoordinates()
            )
        );

    }

    /**
     * Like fast-forward, this logs coordinates only, under the EXCURSION_REWINDED type.
     */
    public static void onExcursionRewind(){
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.EXCURSION_EVENT,
                EventType.EXCURSION_REWINDED,
                StatsCollector.formatCoordinates()
            )
        );
    }
	
	
	/**
	 * The string argument is appended after a space, the same way excursion names are in the other
	 * excursion events.
	 */
	public static void onExcursionPlaybackStarted(String e){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_PLAYBACK_STARTED, 
                        StatsCollector.formatCoordinates() + " " + e
				)
		);
	}

	/**
	 * Completion and cancellation carry no track text, only coordinates.
	 */
	public static void onExcursionPlaybackCompleted(){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_PLAYBACK_COMPLETED,
                        StatsCollector.formatCoordinates()
				)
		);
	}	
	
	public static void onExcursionPlaybackCancelled(){
		StatsCollector.getInstance().log(
				LogEvent.createEvent(
						EventClassType.EXCURSION_EVENT, 
						EventType.EXCURSION_PLAYBACK_CANCELLED,
                        StatsCollector.formatCoordinates()
				)
		);
	}

    /**
     * The POI is given by numeric id (%d). The sender is recorded by its unqualified class name,
     * and the free description follows after "; ".
     */
    public static void onPoiViewed(int poi_id, Class <?> sender, String description){
        String message = String.format("user_coords: %s, poi_id: %d, sender_cls: %s; %s",
            StatsCollector.formatCoordinates(),
            poi_id,
            sender.getSimpleName(),
            description
        );


        StatsCollector.getInstance().log(
            LogEvent.createEvent(EventClassType.POI_EVENT, EventType.POI_VIEWED, message)
        );
    }

    /**
     * This overload logs name, location and radius instead of an id. getGeoPoint and getRadius are
     * formatted with %s, so their string forms appear in the line.
     */
    public static void onPoiViewed(PointInterest poi, Class<?> sender, String description){
        String message = String.format(
            "user_coords: %s, poi_name: %s, poi_coords: %s, poi_radius: %s, sender_cls: %s; %s",
            StatsCollector.formatCoordinates(),
            poi.getName(),
            poi.getGeoPoint(),
            poi.getRadius(),
            sender.getSimpleName(),
            description
        );

        StatsCollector.getInstance().log(
            LogEvent.createEvent(EventClassType.POI_EVENT, EventType.POI_VIEWED, message)
        );

    }

    /**
     * Reached, left and targeted events share one format. It labels the caller "reporter_cls"
     * instead of "sender_cls" and has no free-text description.
     */
    public static void onPoiReached(PointInterest poi, Class <?> sender){
        String description = String.format("user_coords: %s, poi_name: %s, poi_coords: %s, poi_radius: %s, reporter_cls: %s",
            StatsCollector.formatCoordinates(),
            poi.getName(),
            poi.getGeoPoint(),
            poi.getRadius(),
            sender.getSimpleName()
        );

        StatsCollector.getInstance().log(
            LogEvent.createEvent(EventClassType.POI_EVENT, EventType.POI_REACHED, description)
        );
    }

    /**
     * Same layout as onPoiReached; only the event type, POI_LEAVED, differs.
     */
    public static void onPoiLeaved(PointInterest poi, Class <?> sender){
        String description = String.format("user_coords: %s, poi_name: %s, poi_coords: %s, poi_radius: %s, reporter_cls: %s",
            StatsCollector.formatCoordinates(),
            poi.getName(),
            poi.getGeoPoint(),
            poi.getRadius(),
            sender.getSimpleName()
        );

        StatsCollector.getInstance().log(
            LogEvent.createEvent(EventClassType.POI_EVENT, EventType.POI_LEAVED, description)
        );
    }

    /**
     * Same layout again, under POI_TARGETED.
     */
    public static void onPoiTargeted(PointInterest poi, Class <?> sender){
        String description = String.format("user_coords: %s, poi_name: %s, poi_coords: %s, poi_radius: %s, reporter_cls: %s",
            StatsCollector.formatCoordinates(),
            poi.getName(),
            poi.getGeoPoint(),
            poi.getRadius(),
            sender.getSimpleName()
        );

        StatsCollector.getInstance().log(
            LogEvent.createEvent(EventClassType.POI_EVENT, EventType.POI_TARGETED, description)
        );
    }

    /**
     * Widget visibility events are filed under the application category, with a "user_coords: "
     * prefix before the coordinates.
     */
    public static void onPlayerWidgetShowed(){
        String description = String.format("user_coords: %s", StatsCollector.formatCoordinates());

        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.PLAYER_WIDGET_SHOWED,
                description
            )
        );
    }

    public static void onPlayerWidgetHidden(){
        String description = String.format("user_coords: %s", StatsCollector.formatCoordinates());
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.PLAYER_WIDGET_HIDDEN,
                description
            )
        );
    }

    public static void onPoiWidgetHidden(){
        String description = String.format("user_coords: %s", StatsCollector.formatCoordinates());
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.POI_WIDGET_HIDDEN,
                description
            )
        );
    }

    /**
     * Shares its format with onPoiWidgetHidden; only the event type differs.
     */
    public static void onPoiWidgetShowed(){
        String description = String.format("user_coords: %s", StatsCollector.formatCoordinates());
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.POI_WIDGET_SHOWED,
                description
            )
        );
    }

    /**
     * POI_WIDGET_CLOSE_EVENT is written out as "poi_widget_close_clicked", not as its constant
     * name.
     */
    public static void onPoiWidgetCloseClicked(){
        String description = String.format("user_coords: %s", StatsCollector.formatCoordinates());
        StatsCollector.getInstance().log(
            LogEvent.createEvent(
                EventClassType.APPLICATION_EVENT,
                EventType.POI_WIDGET_CLOSE_EVENT,
                description
            )
        );

    }

}

/*
 * Holds one statistics event: category, type, description and creation time. It renders the event
 * as a semicolon-separated text line, which DumpTask appends to the log file.
 */
package com.Melrario.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEvent {

    private EventClassType classType;
    private EventType type;
    private String description;
    private long time;

    /**
     * The private constructor forces creation through createEvent, so every event gets a
     * timestamp.
     */
    private LogEvent(){};

    public static LogEvent createEvent(EventClassType eventClassType, EventType eventType, String description){
        LogEvent ev = new LogEvent();
        ev.classType = eventClassType;
        ev.type = eventType;
        ev.description = description;
        // Milliseconds since the Unix epoch, taken when the event is created rather than when it
        // is dumped.
        ev.time = System.currentTimeMillis();

        return ev;
    }

    public EventClassType getEventClassType(){
        return classType;
    }

    public EventType getEventType(){
        return type;
    }

    public String getDescription(){
        return description;
    }

    public long getTiemestamp(){
        return time;
    }

    public String getDateString(){
        Date d = new Date(time);
        // Formats local time with a numeric zone offset such as +0300. A new formatter is created
        // on each call.
        String repr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(d);
        return repr;
    }
    public String getRepr(){

        // Fields are joined by ";" and each line ends with the literal text "endl" followed by
        // CRLF. A ";" inside the description adds extra fields for any reader that splits on it.
        return String.format("%s;%s;%s;%sendl\r\n",
            getEventClassType().getRepr(),
            getEventType().getRepr(),
            getDescription(),
            getDateString()
        );
    }

    @Override
    public String toString() {
        return getRepr();
    }
}

package com.Melrario.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.Melrario.activity.App;

import java.io.File;
import java.util.LinkedList;

/**
 * This class is used to collect some usage statistics and send it to configured server
 */
public class StatsCollector {

    public static final String TAG = StatsCollector.class.getSimpleName();
    public static final String EXTERNAL_LOG_FILENAME = "1000guides_stats_all.dat";
    public static final String LOG_FILENAME = "1000guides_stats.dat";
    public static final String CONFIG_COLLECTED_PREF_KEY = "is_config_collected";

    /**
     * This counts events, not bytes. Since log checks size > 25, the 26th cached event triggers a
     * dump.
     */
    public static final int CACHE_DUMP_THRESHOLD = 25;   // cached size threshold after which events will be dumped into file
    public static final int MAX_FILE_SZ = 1024 * 1024;   // max file size is 1 Mb
    /**
     * 2048 bytes. trySend leaves the file alone until it reaches this size.
     */
    public static final int SEND_THRESHOLD = 2 * 1024;   // threshold after which we should start sending the log file
    public static final String UPLOAD_URL = "/addstat";

    /**
     * At most one dump or send runs at a time. Both tryDump and trySend start work only when both
     * fields are null, so the file is never written and uploaded at once.
     */
    private DumpTask mDumpTask;
    private SendTask mSendTask;
    private volatile boolean mConfigLogged;
    private volatile boolean mConfigInDump;

    private App app = App.getInstance();
    private LinkedList<LogEvent> cache;

    /**
     * Private constructor preventing us initializing instance outside of static holder class
     */
    private StatsCollector() {
        cache = new LinkedList<>();
        // Pending events are dumped on exit, subject to the same one-task-at-a-time rule. If a
        // task is running, nothing is dumped here.
        app.subscribeApplicationExitListener(new App.ApplicationExitListener() {
            @Override
            public void onApplicationExitRequested() {
                Log.i(TAG, "Application is stopping, trying to dump log events");
                tryDump();
            }
        });
    }

    /**
     * Static holder of StatsCollector instance
     */
    private static class StatsCollectorHolder {
        /**
         * The instance is created on the first getInstance call, and class initialization makes
         * that creation thread-safe.
         */
        static final StatsCollector INSTANCE = new StatsCollector();
    }

    /**
     * Returns an instance of StatsCollector
     * @return an instance of StatsCollector
     */
    public static StatsCollector getInstance() {
        return StatsCollectorHolder.INSTANCE;
    }


    /**
     * Sends collected statistics. On call to this method we check whether configuration stats was collected or not.
     * If it's not - we collect it and send; if not - we just check whether to send existing log file or not
     */
    public void sendStats() {
        // The flag is set once a dump started after the config events were cached has completed.
        if (!mConfigLogged && !checkConfigCollected()) {
            // collect device model info
            String description = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
            log(LogEvent.createEvent(EventClassType.CONFIGURATION_EVENT, EventType.PHONE_MODEL_OBTAINED, description));

            // collect screen info
            WindowManager wm = (WindowManager)app.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Example: "1080x1920".
            description = String.format("%dx%d", display.getWidth(), display.getHeight());
            log(LogEvent.createEvent(EventClassType.CONFIGURATION_EVENT, EventType.SCREEN_DIMENSIONS_OBTAINED, description));

            mConfigLogged = true;
        }

        trySend();
    }

    /**
     * Log a particular event
     * @param event Event to log
     */
    public void log(LogEvent event) {
        // The cache lock covers add, the size check and the tryDump call.
        synchronized (cache) {
            cache.add(event);
            if (cache.size() > CACHE_DUMP_THRESHOLD) {
                // try to dump cache
                tryDump();
            }
        }
    }

    /**
     * Returns cached log file size
     * @return Cached log file size
     */
    public int getLogFileSize() {
        File logFile = DumpTask.getLogFile();
        // The cast truncates files over 2 GB; a missing file reads as 0.
        return (int)logFile.length();
    }

    /**
     * Tries to send existing log file if it satisfies some condition
     * @return true if file was specified to sending; false if it did not specified to send
     */
    boolean trySend() {
        if (mDumpTask != null || mSendTask != null) {
            return false;
        }

        File logFile = DumpTask.getLogFile();
        // A missing file has length 0, so it is never sent.
        if ((int)logFile.length() < SEND_THRESHOLD) {
            return false;
        }

        // send
        mSendTask = new SendTask("https://stats.example" + UPLOAD_URL);
        mSendTask.execute(logFile);
        return true;
    }

    /**
     * Tries to dump cached events to log file
     * @return true if file was specified to dumping; false if it did not specified to dump
     */
    boolean tryDump() {
        if (mDumpTask != null || mSendTask != null) {
            return false;
        }

        // perform dump
        mDumpTask = new DumpTask();
        mConfigInDump = mConfigLogged;
        mDumpTask.execute();
        return true;
    }

    /**
     * Tries to read next log event from cache
     * @return The next cached event to dump or null
     */
    LogEvent readNextEvent() {
        LogEvent event = null;
        synchronized (cache) {
            if (!cache.isEmpty()) {
                // Events are taken from the head, so they leave in the order they were logged.
                // Null means the cache is empty.
                event = cache.removeFirst();
            }
        }
        return event;
    }

    /**
     * Called when dumping completed
     */
    void onDumpCompleted() {
        mDumpTask = null;
        if (mConfigInDump && !checkConfigCollected()) {
            setConfigCollected(true);
        }
        mConfigInDump = false;
    }

    /**
     * Called by {@link SendTask#onPostExecute(Boolean)} when sending completed
     * @param successful should be true if the log file was uploaded sucessfully or false otherwise
     */
    void onSendCompleted(boolean successful) {
        // On failure the file is kept, so a later trySend retries it.
        if (successful) {
            File logFile = DumpTask.getLogFile();
            if (logFile.exists()) {
                logFile.delete();
            }
        }
        mSendTask = null;
        // A dump blocked by this send is started here if the cache is still over the threshold.
        if (cache.size() > CACHE_DUMP_THRESHOLD) {
            tryDump();
        }
    }

    /**
     * Checks whether configuration data was collected or not
     * @return true if config data was collected; false otherwise
     */
    public boolean checkConfigCollected() {
        SharedPreferences prefs = app.getDefaultPreferences();
        boolean collected = prefs.getBoolean(CONFIG_COLLECTED_PREF_KEY, false);
        return collected;
    }

    /**
     * Changes configuration collected flag
     * @param flag Flag to set
     */
    public void setConfigCollected(boolean flag) {
        Log.i(TAG, String.format("setConfigCollected(%s)", flag));
        SharedPreferences.Editor e = app.getDefaultPreferences().edit();
        e.putBoolean(CONFIG_COLLECTED_PREF_KEY, flag);
        // commit writes synchronously on the calling thread.
        e.commit();
    }

    /**
     * Returns properly formatted latitude and longitude coordinates
     * @return String with current geo coordinates
     */
    public static String formatCoordinates() {
        Location loc = App.getInstance().getLocator().getLocation();
        // Uses Double.toString, e.g. "55.75, 37.61".
        return String.format("%s, %s", loc.getLatitude(), loc.getLongitude());
    }
}

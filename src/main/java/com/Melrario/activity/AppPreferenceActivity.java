/*
 * Hosts the app's settings screen and serves, through static helpers backed by one cached default
 * SharedPreferences, the stored locality, locality id, storage location and notification flags
 * that the rest of the app reads and writes. onCreate must run before the storage listener fires,
 * since it sets the shared app reference the listener uses. A storage change is confirmed in a
 * dialog and then applied by hand: the old cache is wiped, the new value saved, old packages
 * cleared and the locality reset to its default. The report preference writes this process's
 * logcat lines and package logs to a file and hands it to the mail composer.
 */
package com.Melrario.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.controller.BrowserServiceConnector;
import com.Melrario.dao.Category;
import com.Melrario.model.DeviceModelUtil;
import com.Melrario.model.EMailLetter;
import com.Melrario.model.MailUtils;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppPreferenceActivity extends PreferenceActivity {
    private static final String LOCALITY_KEY =
            "locality";
    private static final String LOCALITY_ID_KEY =
            "localityid";
    private static final String GPS_OFFLINE_NOTIFICATION_KEY =
            "gps_notification";
    private static final String POI_NOTIFICATION_ENABLED_KEY =
            "background_notification";
    private static final String STORAGE_LOCATION_KEY =
            "storage_location";
    public final static boolean GPS_OFFLINE_NOTIFICATION_DEFAULT =
            true;
    public final static boolean POI_NOTIFICATION_ENABLED_DEFAULT =
            true;
    /**
     * A string resource id, not the text itself, so callers resolve it through a Context before
     * storing or comparing it.
     */
    public final static int LOCALITY_DEFAULT =
            R.string.default_locality;
    /**
     * Sentinel id meaning no locality is selected; getCurrentLocalityId skips the presence check
     * for it and checkLocalityIsPresent does not log when it is missing.
     */
    public final static int LOCALITY_ID_DEFAULT =
            Integer.MIN_VALUE;
    public final static String LOCALITY_REQUEST_KEY =
            "request_code_key";
    public final static String STORAGE_LOCATION_DEFAULT =
            "sdcard";

    /**
     * Static so the anonymous listeners can reach it; it is assigned only in onCreate, after the
     * exit check passes.
     */
    private static App app;
    /**
     * Lazily filled by loadPreferences and then shared by every static helper and by
     * getStorageString.
     */
    private static SharedPreferences preferences;

    /**
     * Maps each stored storage value to the string resource shown as the preference summary;
     * onCreate adds the "extsdcard" entry only when secondary storage is available.
     */
    private Map<String, Integer> storageLocationMappings;

    private Preference.OnPreferenceChangeListener storageChangeListener;


    public AppPreferenceActivity() {
        storageLocationMappings = new LinkedHashMap<String, Integer>();
        storageLocationMappings.put("inner", R.string.storage_location_inner);
        storageLocationMappings.put("sdcard", R.string.storage_location_sdcard);

        // Always returns false, so the framework never saves the chosen value itself; the value is
        // saved only inside the dialog's OK handler, and nothing changes if the user cancels.
        storageChangeListener =
                new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(
                    final Preference preference, final Object newValue) {
                final String oldLocation = getStorageLocation(AppPreferenceActivity.this);

                if (oldLocation.equals(newValue)) {
                    Log.i("PersonalGuide", String.format("Storage location wasn't changed: %s",
                            newValue));

                } else {
                    // A null binder skips the whole change, so no dialog appears and the setting
                    // stays as it was.
                    DataServiceBinder binder = app.
                            getBrowserServiceConnector().getDataBinder();

                    if (binder != null) {
                        // Switching storage while data is loading is refused with a toast, because
                        // the OK path deletes the cache and clears packages that the load may
                        // still be using.
                        if (binder.isDataLoadingInProgress()) {
                            Toast.makeText(AppPreferenceActivity.this, R.
                                    string.warning_cant_change_storage_while_load,
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        AlertDialog.Builder builder = new AlertDialog.
                                Builder(AppPreferenceActivity.this);

                        builder.setTitle(R.string.warning);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(R.string.storage_change_text);
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                app.hidePoiWidget();

                                // Only the app's external cache dir is wiped; the new location's
                                // contents are left untouched.
                                File oldDir = app.getExternalCacheDir();

                                if (oldDir != null && oldDir.exists()) {
                                    deleteRecursive(oldDir);
                                }

                                Log.i("PersonalGuide", String.format("Storage location " +
                                        "wasn't changed: %s", newValue));

                                // Sets the summary from the mapping, since returning false stops
                                // the framework from refreshing the summary or value.
                                preference.setSummary(storageLocationMappings.
                                        get(newValue));

                                // Saves the value directly and then mirrors it into the
                                // ListPreference, because the change listener returns false.
                                setStorage(AppPreferenceActivity.this,
                                        (String) newValue);

                                ((ListPreference) preference).setValue(
                                        (String) newValue);

                                // Clears packages under the old location read before the dialog
                                // opened, not the newly saved one.
                                app.getBrowserServiceConnector().getDataBinder().
                                        getService().clearPackages(oldLocation);

                                // The locality is reset to its defaults because any locality
                                // chosen earlier belonged to the old storage's packages.
                                setCurrentLocalityId(AppPreferenceActivity.this,
                                        LOCALITY_ID_DEFAULT);

                                setCurrentLocality(AppPreferenceActivity.this,
                                        getString(LOCALITY_DEFAULT));

                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
                return false;
            }
        };
    }


    /**
     * Resolves the summary text for the stored location. A value with no mapping is rewritten to
     * the default and shown as such: for example, a stored "extsdcard" on a device without
     * secondary storage has no entry, so it becomes "sdcard".
     */
    private String getStorageString() {
        String storageLocation = preferences.getString(STORAGE_LOCATION_KEY,
                STORAGE_LOCATION_DEFAULT);
        Integer stringId = storageLocationMappings.get(storageLocation);
        if (stringId == null) {
            preferences.edit().putString(STORAGE_LOCATION_KEY,
                    STORAGE_LOCATION_DEFAULT).commit();
            stringId = storageLocationMappings.get(STORAGE_LOCATION_DEFAULT);
        }
        return getResources().getString(stringId);
    }


    /**
     * Synchronized so that concurrent first calls create the cache only once; any later Context
     * argument is ignored once the cache is set.
     */
    private static synchronized SharedPreferences loadPreferences(
            final Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }


    /**
     * Writes every logcat line whose pid field is this process id, plus the package logs, to
     * report.txt in the cache dir. It then hands that file to the mail composer. Any failure is
     * only logged.
     */
    void onReport() {
        // Kept as text so it can be compared directly with the split logcat field.
        String pid = Integer.toString(android.os.Process.myPid());
        Process process = null;
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        try {
            // The threadtime format starts each line with date, time, pid and tid, which puts the
            // pid in the third field after splitting on whitespace.
            String command[] = {"logcat", "-d", "-v", "threadtime"};
            process = Runtime.getRuntime().exec(command);
            // Creates the cache dir first, because the FileWriter below fails if the dir does not
            // exist yet.
            getExternalCacheDir().mkdirs();
            List<String> pids = new LinkedList<String>();
            pids.add(pid);
            List<String> packageLogs = app.getBrowserServiceConnector().getDataBinder().
                    getService().getPackageLogs();

            File file = new File(getExternalCacheDir() + "/" + "report.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            String newLine;
            while ((newLine = bufferedReader.readLine()) != null) {
                String[] fields = newLine.trim().split("\\s+");
                // For a line like "01-02 10:11:12.345 1234 1250 I Tag: msg", fields[2] is "1234"
                // and the line is kept only if that equals this process id; shorter lines are
                // skipped.
                if (fields.length > 2 && fields[2].equals(pid)) {
                    bufferedWriter.write(newLine);
                    bufferedWriter.write("\n\n");
                }
            }
            for (String packageLog : packageLogs) {
                bufferedWriter.write(packageLog);
            }
            EMailLetter letter = new EMailLetter();
            letter.setAddress("reports@mail.example");
            letter.setSubject("BugReport");

            // The mail body carries only build and device data; the log content goes in the
            // attached file.
            String body = " Version: 1.0.68 Mobile: " + DeviceModelUtil.getDeviceName()
                    + " OS: " + Build.VERSION.RELEASE + " SDK: " + Build.VERSION.SDK_INT;

            letter.setBody(body);
            letter.setResourcePath(file.getAbsolutePath());

            MailUtils.writeEmail(getApplicationContext(), letter);
        } catch (Exception ex) {
            Log.e("Error code", ex.toString());
        } finally {
            Util.closeQuietly(bufferedReader);
            Util.closeQuietly(bufferedWriter);
            // Destroys the logcat process even when reading fails, so it cannot keep running in
            // the background.
            if (process != null) {
                process.destroy();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exit is checked both before and after the layout and preferences are loaded; either
        // check finishes the activity before the static app reference is set.
        if (App.getInstance().isApplicationExitRequested()) {
            finish();
        } else {
            setContentView(R.layout.preference_layout);

            addPreferencesFromResource(R.xml.preferences);

            Drawable divider = getResources().getDrawable(R.drawable.list_element_divider);
            getListView().setDivider(divider);
            getListView().setHeaderDividersEnabled(true);
            getListView().setFooterDividersEnabled(true);

            loadPreferences(this);

            if (App.getInstance().isApplicationExitRequested()) {
                finish();
            } else {
                app = App.getInstance();

                Preference locality = findPreference(LOCALITY_KEY);
                // Hides the locality entry from the screen while its key stays readable and
                // writable through the static helpers.
                getPreferenceScreen().removePreference(locality);


                Preference reportButton = findPreference("report_item");
                reportButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppPreferenceActivity.this.onReport();
                        return false;
                    }
                });
                ListPreference preference =
                        (ListPreference) findPreference(STORAGE_LOCATION_KEY);

                // With secondary storage, the long arrays offer a third choice, and the mapping
                // gains "extsdcard" before getStorageString runs so that value can resolve to a
                // summary.
                if (Util.checkSecondaryExternalStorageAvailability()) {
                    preference.setEntryValues(R.array.
                            storage_location_array_values_long);
                    preference.setEntries(R.array.storage_location_array_long);
                    storageLocationMappings.put("extsdcard", R.string.
                            storage_location_external_sdcard);

                } else {
                    preference.setEntryValues(R.array.
                            storage_location_array_values_short);
                    preference.setEntries(R.array.storage_location_array_short);
                }
                preference.setSummary(getStorageString());
                preference.setOnPreferenceChangeListener(storageChangeListener);
            }
        }
    }

    public static String getCurrentLocality(final Context context) {
        final String localityDefault = context.getResources().
                getString(LOCALITY_DEFAULT);
        return loadPreferences(context).getString(LOCALITY_KEY, localityDefault);
    }

    /**
     * Returns true only when the id resolves both as installed and as registered, and logs counts
     * of all, registered and installed localities when a non-default id is missing.
     */
    private static boolean checkLocalityIsPresent(Context context, final int localityId) {
        boolean exists = true;
        BrowserServiceConnector serviceConnector = App.getInstance().
                getBrowserServiceConnector();
        DataServiceBinder binder = serviceConnector.getDataBinder();

        Category installedLocality = binder.getInstalledLocalityById(localityId);
        Category registeredLocality = binder.getRegisteredLocalityById(localityId);

        if ((installedLocality == null || registeredLocality == null) && localityId != LOCALITY_ID_DEFAULT) {
            List<Category> all = new ArrayList(binder.getAllLocalities());
            List<Category> registered = new ArrayList(binder.getRegisteredLocalities());
            List<Category> installed = new ArrayList(binder.getInstalledLocalities());
            Log.e("PersonalGuide", String.format("%s: Locality with id %d has been missed! " +
                    "Service connected: %s; All localities: %d; Registered localities: %d; " +
                    "Installed localities: %d",
                    AppPreferenceActivity.class.getSimpleName(), localityId,
                    serviceConnector.isConnected(),
                    all.size(),
                    registered.size(), installed.size()));
        }
        return installedLocality == null || registeredLocality == null ? false : exists;
    }

    /**
     * Returns the stored id if it still resolves, otherwise falls back to the default and writes
     * it back. For example, a stored id 42 that is no longer installed resets both the id and the
     * name to their defaults, and the call returns Integer.MIN_VALUE.
     */
    public static int getCurrentLocalityId(final Context context) {
        final int localityIdDefault = LOCALITY_ID_DEFAULT;
        int localityId = loadPreferences(context).getInt(LOCALITY_ID_KEY,
                localityIdDefault);

        if (localityId != localityIdDefault) {
            boolean exists = checkLocalityIsPresent(context, localityId);
            if (exists) return localityId;

            localityId = localityIdDefault;
            setCurrentLocalityId(context, localityId);
            setCurrentLocality(context, context.getString(LOCALITY_DEFAULT));
        }
        return localityId;
    }

    public static void setCurrentLocalityDefault(final Context context) {
        setCurrentLocalityId(context, LOCALITY_ID_DEFAULT);
        setCurrentLocality(context, context.getString(LOCALITY_DEFAULT));
    }

    public static void setCurrentLocality(
            final Context context, final String locality) {
        loadPreferences(context).edit().putString(LOCALITY_KEY, locality).commit();
    }

    public static void setCurrentLocalityId(final Context context,
            final int localityId) {
        loadPreferences(context).edit().putInt(LOCALITY_ID_KEY, localityId).commit();
    }

    public static boolean isGpsOfflineNotificationEnabled(
            final Context context) {
        return loadPreferences(context).getBoolean(GPS_OFFLINE_NOTIFICATION_KEY,
                GPS_OFFLINE_NOTIFICATION_DEFAULT);
    }

    public static String getStorageLocation(final Context context) {
        return loadPreferences(context).getString(STORAGE_LOCATION_KEY,
                STORAGE_LOCATION_DEFAULT);
    }

    public static void setStorage(final Context context, final String storage) {
        loadPreferences(context).edit().putString(STORAGE_LOCATION_KEY, storage).
                commit();
    }

    public static boolean isBackgroundNotificationEnabled(
            final Context context) {
        return loadPreferences(context).getBoolean(POI_NOTIFICATION_ENABLED_KEY,
                POI_NOTIFICATION_ENABLED_DEFAULT);
    }

    /**
     * Deletes children before their parent, because File.delete cannot remove a directory that
     * still has entries; a null listing is skipped and the delete of the directory is still tried.
     */
    private void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null)
                    for (File child : files)
                        deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }
    }
}

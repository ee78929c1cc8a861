/*
 * Checks a version number published by the server and, when it differs from the one kept in shared
 * preferences, downloads the packages, categories and excursions XML, parses them and saves them
 * into the service database. Control runs from requestXmlDataLoad to
 * VersionDownloadTask.onPostExecute, which parses the version and calls loadXml, then to
 * PackagesInfoLoader, whose completion listener parses the three documents and stores the new
 * version. Each state change is kept in xmlLoadResult and broadcast on one channel to subscribed
 * listeners. The running and versionChecked flags, loadedXmlVersion and xmlLoadResult are shared
 * across these steps, and several steps stop early when BrowserDataService is missing or
 * interrupted.
 */
package com.Melrario.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.Melrario.dao.Category;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.Packet;
import com.Melrario.dao.Version;
import com.Melrario.loaders.BaseHttpDownloadTask;
import com.Melrario.loaders.OnNetworkConnectionScheduler;
import com.Melrario.util.Result;
import com.Melrario.xml.AllToursParserHandler;
import com.Melrario.xml.CategoriesParserHandler;
import com.Melrario.xml.PackagesParserHandler;
import com.Melrario.xml.XmlPacketsParser;
import com.Melrario.xml.XmlVersionParserHandler;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Channel;
import org.raldarix.ticker.util.Util;

public class XmlInfoController {

    private static final String loadXml = "_loadXml";
    private static final String onLoadCompleted = "_onLoadCompleted";
    /**
     * Name of the private preferences file and the int key that hold the last saved data version;
     * the reader and the writer at the end of the class both use them.
     */
    private static final String XML_VERSION_FILE_KEY = "XML_VERSION_FILE_KEY";
    private static final String XML_VERSION_KEY = "XML_VERSION_KEY";
    public static final String requestXmlDataLoad = "_requestXmlDataLoad";

    /**
     * True from the start of a version check until onPostExecute ends it; a second request in that
     * window is dropped.
     */
    private boolean running;
    /**
     * Set only when the server version differs from the stored one, after which every later
     * requestXmlDataLoad returns at once; an up-to-date or failed check leaves it false, so a
     * later request checks again.
     */
    private boolean versionChecked;
    private Channel xmlLoadResultChannel = Channel.channel("xmlLoadResultChannel");
    /**
     * Server version from the latest successful check, -1 until then; the completion listener
     * writes this value to preferences after saving, so it is set before loadXml runs.
     */
    private Version loadedXmlVersion = new Version(-1);
    /**
     * Captured once here; it stays null when the service is absent or interrupted at construction
     * time.
     */
    private OnNetworkConnectionScheduler scheduler;
    /**
     * Progress state sent on xmlLoadResultChannel: IDLE at start, IN_PROGRESS during the data
     * load, then SUCCESSFUL, FAILED or DEFERRED.
     */
    private Result xmlLoadResult = Result.IDLE;

    public XmlInfoController() {
        BrowserDataService instance = BrowserDataService.getInstance();
        if (instance != null && !instance.isInterruptedRequested()) {
            scheduler = instance.getScheduler();
        }
    }

    public Result getXmlLoadResult() {
        return xmlLoadResult;
    }

    /**
     * Re-sends the current state without changing it.
     */
    public void pushXmlLoadResultNotification() {
        xmlLoadResultChannel.transmit(xmlLoadResult);
    }

    public void subscribeListener(QCall listener) {
        xmlLoadResultChannel.subscribe(listener);
    }

    public void removeListener(QCall listener) {
        xmlLoadResultChannel.unsubscribe(listener);
    }

    /**
     * Starts one server version check unless a check is running or a new version was already
     * found; a failed download retries through the scheduler.
     */
    @Async(alias = requestXmlDataLoad)
    public void requestXmlDataLoad() {
        // Nothing in this class resets versionChecked, so after a check that found a new version
        // this controller never checks again.
        if (versionChecked) {
            Log.w(BrowserDataService.TAG,
                    "XML data version already checked");
            return;
        }
        if (running) {
            Log.w(BrowserDataService.TAG,
                    "XML data version already loading");
            return;
        }
        // Set before the service lookup and cleared again on the interrupted exit, so the flag
        // does not stay set when no task is started.
        running = true;
        BrowserDataService instance = BrowserDataService.getInstance();
        if (instance == null || instance.isInterruptedRequested()) {
            running = false;
            return;
        }
        // The download task is built and executed on the service's main handler, not on the
        // caller's thread; running stays true until onPostExecute clears it.
        instance.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                new VersionDownloadTask("http://tours.example/info",
                        new ArrayList<NameValuePair>())
                        .execute();
            }
        });
    }

    /**
     * Downloads the version document and ends in one of three outcomes: a failure, an up-to-date
     * result, or a full data load.
     */
    private class VersionDownloadTask
            extends BaseHttpDownloadTask {

        public VersionDownloadTask(String url, List<NameValuePair> postParams) {
            super(url, postParams);
        }

        @Override
        protected void onPostExecute(Long result) {
            // The download counts as failed when the byte count it reports differs from the stream
            // length.
            if (result != getStreamLength()) {
                Log.w(TAG,
                        "Error while loading XML version data");
                xmlLoadResult = Result.FAILED;
                xmlLoadResultChannel.transmit(xmlLoadResult);
                BrowserDataService instance = BrowserDataService.getInstance();
                if (instance != null && !instance.isInterruptedRequested()) {
                    // Retries the whole version check through the scheduler; running is cleared
                    // below so the retry is not rejected as already loading.
                    QCall q = Util.QCall(instance.getTicker(), new Runnable() {
                        @Override
                        public void run() {
                            requestXmlDataLoad();
                        }
                    });
            /* schedule call */
                    q.args();
                    scheduler.schedule(q);
                }
                running = false;
            } else {
                Log.i(TAG,
                        "XML Version data loaded successfully: " +
                        getLoadedData());
                XmlVersionParserHandler handler =
                        new XmlVersionParserHandler();
                try {
                    XmlPacketsParser
                            .parsePacket(
                                    new ByteArrayInputStream(getLoadedData()),
                                    handler,
                                    true);
                    try {
                        // Only the first parsed Version element is used; an empty list falls into
                        // the catch below.
                        loadedXmlVersion =
                                handler.getElements().get(0);
                    }
                    catch (IndexOutOfBoundsException e) {
                        Log.w(TAG,
                                "Server has respond incorrectly to the XML version request");
                        // An empty response becomes an invalid marker, so it takes the same
                        // failure path as a version that did not parse.
                        loadedXmlVersion = new Version(Integer.MIN_VALUE)
                                .setInvalid(true);
                    }
                    // An invalid version ends as FAILED with no retry scheduled, unlike a failed
                    // download.
                    if (loadedXmlVersion.isInvalid()) {
                        Log.w(TAG,
                                "XML version were not parsed correctly");
                        xmlLoadResult = Result.FAILED;
                        xmlLoadResultChannel.transmit(xmlLoadResult);
                        running = false;
                        return;
                    } else {
                        Log.i(TAG,
                                "XML version was parsed correctly");
                    }
                    // Any difference triggers a reload, newer or older. Example: nothing stored
                    // gives -1, the server reports 7, and 7 != -1 starts the load; stored 7
                    // against server 7 ends as SUCCESSFUL with no download.
                    if (getCurrentXmlVersion() != loadedXmlVersion.getNative()) {
                        versionChecked = true;
                        Log.i(TAG,
                                "XML data needs to be reloaded - starting load process");
                        loadXml();
                    } else {
                        Log.i(TAG,
                                "XML data is up-to-date");
                        xmlLoadResult = Result.SUCCESSFUL;
                        xmlLoadResultChannel.transmit(xmlLoadResult);
                    }
                }
                catch (XmlPacketsParser.ParseException e) {
                    Log.w(TAG,
                            "XML version were not parsed correctly: " +
                            e.getMessage());
                    xmlLoadResult = Result.FAILED;
                    xmlLoadResultChannel.transmit(xmlLoadResult);
                }
                // Reached after both the success path and the parse-exception path; the
                // invalid-version path clears the flag itself before returning.
                running = false;
            }
        }

    }

    /**
     * Also reached again through the scheduler after a deferred load.
     */
    @Async(alias = loadXml)
    protected void loadXml() {
        Log.i(BrowserDataService.TAG,
                "Server XML loading requested");
        // Any state other than IN_PROGRESS, such as FAILED, DEFERRED or SUCCESSFUL, starts a new
        // load; otherwise the request is dropped.
        if (xmlLoadResult != Result.IN_PROGRESS) {
            Log.i(BrowserDataService.TAG,
                    "Server XML loading request satisfied");
            // Set before the loader starts, so a repeated loadXml in the meantime is refused by
            // the check above; listeners hear of it only after loadInfo has been called.
            xmlLoadResult = Result.IN_PROGRESS;
            PackagesInfoLoader.loadInfo(onXmlLoadCompleteListener);
            xmlLoadResultChannel.transmit(xmlLoadResult);
        } else {
            Log.i(BrowserDataService.TAG,
                    "Server XML loading request were not satisfied");
        }
    }

    /**
     * Runs when PackagesInfoLoader finishes; parses all three documents and replaces the stored
     * categories, packages and excursions.
     */
    private PackagesInfoLoader.OnLoadCompleteListener onXmlLoadCompleteListener =
            new PackagesInfoLoader.OnLoadCompleteListener() {

                @Async(alias = onLoadCompleted)
                @Override
                public void onLoadCompleted(PackagesInfoLoader loader) {
                    String packetsXml = loader.getPackages(),
                            categoriesXml = loader.getCategories(),
                            excursionsXml = loader.getExcursions();
                    // A missing document abandons the whole update. DEFERRED, not IN_PROGRESS, is
                    // set so the rescheduled loadXml, queued with a delay of 5000, passes its
                    // guard when it runs.
                    if (packetsXml == null || categoriesXml == null || excursionsXml == null) {
                        Log.w(BrowserDataService.TAG,
                                "Xml load failed, parsing canceled");
                        xmlLoadResult = Result.DEFERRED;
                        Log.i(BrowserDataService.TAG,
                                "Xml loading scheduled until network connection appear");
                        scheduler.schedule(Util.QCall(XmlInfoController.this, loadXml).delay(5000));
                        xmlLoadResultChannel.transmit(xmlLoadResult);
                        return;
                    }
                    Log.i(BrowserDataService.TAG,
                            String.format("Loading completed, start parsing (thread: \"%s\")",
                                    Thread.currentThread().getName()));
                    PackagesParserHandler packsHandler = new PackagesParserHandler();
                    CategoriesParserHandler catsHandler = new CategoriesParserHandler();
                    AllToursParserHandler excHandler = new AllToursParserHandler();
                    try {
                        // Each document is encoded as UTF-8 bytes for the parser; a ParseException
                        // from any of the three parses skips the saving block below.
                        byte[] bytes = excursionsXml.getBytes("UTF-8");
                        try {
                            XmlPacketsParser
                                    .parsePacket(new ByteArrayInputStream(bytes),
                                            excHandler,
                                            true);
                        }
                        catch (NullPointerException e) {
                            // A NullPointerException while parsing excursions is only printed;
                            // packages and categories are still parsed and saved, together with
                            // whatever elements excHandler holds.
                            e.printStackTrace();
                        }
                        bytes = packetsXml.getBytes("UTF-8");
                        XmlPacketsParser
                                .parsePacket(new ByteArrayInputStream(bytes),
                                        packsHandler,
                                        true);
                        bytes = categoriesXml.getBytes("UTF-8");
                        XmlPacketsParser
                                .parsePacket(new ByteArrayInputStream(bytes),
                                        catsHandler,
                                        true);
                        Log.i(BrowserDataService.TAG,
                                String.format("Parsing completed (categories & packages), start saving operation (thread: \"%s\")",
                                        Thread.currentThread().getName()));
                        // Copying into HashSets keeps one of any elements that are equal to each
                        // other, so duplicates in the XML are stored once.
                        Set<Packet> packages =
                                new HashSet<>(packsHandler.getElements());
                        Set<Category> categories =
                                new HashSet<>(catsHandler.getElements());
                        Set<Excursion> allExcursions = new HashSet<>(excHandler.getElements());
                        BrowserDataService instance = BrowserDataService.getInstance();
                        if (instance != null && !instance.isInterruptedRequested()) {
                            // All three collections are replaced before any is saved, and the
                            // version is written only after the three saves, so an update stopped
                            // by an interrupted service leaves the old version stored and the next
                            // check reloads.
                            Database db = instance.getDatabase();
                            db.setAvailableCategories(categories);
                            db.setAvailablePackages(packages);
                            db.setAllExcursions(allExcursions);
                            db.save(Database.Entity.CATEGORIES);
                            db.save(Database.Entity.PACKAGES);
                            db.save(Database.Entity.ALL_EXCURSIONS);
                            // Stores the version found by the preceding check, which later checks
                            // compare against.
                            setCurrentXmlVersion(loadedXmlVersion.getNative());
                            Log.i(BrowserDataService.TAG,
                                    "Current xml version is set to " +
                                    loadedXmlVersion.getNative());
                            xmlLoadResult = Result.SUCCESSFUL;
                            xmlLoadResultChannel.transmit(xmlLoadResult);
                            // Service listeners are notified only after the new data and version
                            // are saved.
                            instance.notifyPackageListChanged();
                            instance.notifyDataSetChanged();
                        } else {
                            Log.w(BrowserDataService.TAG,
                                    "xml load aborted: browser service has been interrupted");
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        xmlLoadResult = Result.FAILED;
                        Log.e(BrowserDataService.TAG,
                                "UnsupportedEncodingException: " +
                                e.getMessage());
                        xmlLoadResultChannel.transmit(xmlLoadResult);
                        e.printStackTrace();
                    }
                    catch (XmlPacketsParser.ParseException e) {
                        // Any parse failure leaves the database and the stored version unchanged.
                        xmlLoadResult = Result.FAILED;
                        xmlLoadResultChannel.transmit(xmlLoadResult);
                        Log.w(BrowserDataService.TAG,
                                "Server respond with unparsable XML data (categories & packages)");
                    }
                }

            };

    /**
     * Returns -1 both when nothing is stored and when the service is absent or interrupted, so
     * either case counts as a mismatch unless the server also reports -1.
     */
    private int getCurrentXmlVersion() {
        BrowserDataService instance = BrowserDataService.getInstance();
        if (instance == null || instance.isInterruptedRequested()) {
            return -1;
        }
        SharedPreferences preferences = instance
                .getSharedPreferences(XML_VERSION_FILE_KEY,
                        Context.MODE_PRIVATE);
        return preferences.getInt(XML_VERSION_KEY, -1);
    }

    /**
     * Writes synchronously through commit(); when the service is absent or interrupted nothing is
     * written and the old version stays.
     */
    private void setCurrentXmlVersion(int ver) {
        BrowserDataService instance = BrowserDataService.getInstance();
        if (instance == null || instance.isInterruptedRequested()) {
            return;
        }
        SharedPreferences preferences = instance
                .getSharedPreferences(XML_VERSION_FILE_KEY,
                        Context.MODE_PRIVATE);
        preferences.edit().putInt(XML_VERSION_KEY, ver).commit();
    }

}

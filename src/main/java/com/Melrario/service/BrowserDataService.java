/*
 * Runs the app's central background hub. It keeps the Database of available and registered
 * packets, tracks which add-on packages sharing this app's package-name prefix are installed, and
 * reaches each packet's IPackageDataService through PackageServiceBinder to fetch map files,
 * resource data, descriptions and decryption keys. onCreate builds the ticker, network scheduler,
 * updates checker, binder and database, and init() is run from both onStartCommand and onBind to
 * fill in whatever is still null and register the package-change receiver; stop() from onDestroy
 * tears that state down again. Package installs, removals and loaded-packet intents update the
 * database and the installed set, fire the Channels and bump a dataset version kept in
 * SharedPreferences. A static instance field lets the static path helpers reach the live service,
 * and the class also owns the update-failed, app-active and missed-POI notifications.
 */
package com.Melrario.service;

import static org.raldarix.ticker.util.Channel.channel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.Packet;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.R;
import com.Melrario.dao.Resource;
import com.Melrario.loaders.FileLoader;
import com.Melrario.loaders.OnNetworkConnectionScheduler;
import com.Melrario.service.Database.Entity;
import com.Melrario.service.PackageServiceBinder.OnServiceBoundListener;
import com.Melrario.service.UpdatesChecker.Callback;
import com.Melrario.util.Operation;
import com.Melrario.util.Operation.OnCloseListener;
import com.Melrario.util.Result;
import com.Melrario.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Channel;
import org.raldarix.ticker.util.Listener;

public class BrowserDataService extends Service {
	
	public static final String BASE_SERVER_ADDRESS =
		"http://guides.example";

	/**
	 * The address constants from here on are path fragments that each begin with a slash.
	 */
	public static final String VERSION_ADDRESS =
		"/info";
	
	public static final String TREE_ADDRESS = 
		"/tree";
	public static final String PACK_ADDRESS = 
		"/pack";

	public static final String CONTENT_ADDRESS =
		"/content";

	public static final String PACK_RESOURCES_ADDRESS =
		"/pack_resources";

	public static final String TOUR_ADDRESS = 
		"/tour";
	
	public static final String TOUR_RESOURCES_ADDRESS =
		"/tour_resources";
	
	/**
	 * Pattern used to read and write the map version in SharedPreferences; Z writes the zone
	 * offset, so Date(0) under a UTC default zone formats as 1970-01-01T00:00:00+0000 and parses
	 * back to the same instant.
	 */
	public static final String BASE_DATE_FORMAT = 
		"yyyy-MM-dd'T'HH:mm:ssZ";
	
	public static final String SHOW_POI_ACTION =
		"com.Melrario.intent.action.SHOW_POI";
	
	public static final String ACTION_SHOW_MISSED_POIS =
		"com.Melrario.intent.action.SHOW_MISSED_POIS";
	
	public static final String ACTION_UPDATE_MAP =
		"com.Melrario.intent.action.UPDATE_MAP";
	
	public static final String ACTION_DATABASE_LOADED =
		"com.Melrario.intent.action.DATABASE_LOADED";
	
	/**
	 * Unlike the other actions this one has no package prefix; onStartCommand matches it with
	 * equals and responds by refreshing the updates queue.
	 */
	public static final String PING_INTENT_ACTION =
		"PING_INTENT_ACTION";
	
	/**
	 * Handled in onStartCommand by restarting updates; it is also the action the update-failed
	 * notification sends back to this service when tapped.
	 */
	public static final String UPDATE_PACKAGES_ACTION =
		"com.Melrario.intent.action.UPDATE_PACKAGES";
	
	/**
	 * Intents with this action must carry PACKAGE_NAME_KEY to be handled;
	 * PACKAGE_LOADED_SUCCESSFUL_KEY defaults to false when absent, and a successful load also
	 * needs a non-empty PACKAGE_KEY.
	 */
	public static final String PACKAGE_LOADED_ACTION =
		"com.Melrario.intent.action.PACKAGE_LOADED";
	
	public static final String PACKAGE_NAME_KEY = 
		"package_name";

	public static final String PACKAGE_KEY = 
		"package_key";

	public static final String PACKAGE_LOADED_SUCCESSFUL_KEY =
		"package_loaded_successful_key";
	
	public static final String PACKAGE_LOADED_UNSUCCESSFUL_KEY =
		"package_loaded_unsuccessful_key";
	
	/**
	 * The three storage location values are the only ones getStoragePath tells apart; any other
	 * string falls through to the internal files directory.
	 */
	public static final String STORAGE_LOCATION_SDCARD =
		"sdcard";
	
	public static final String STORAGE_LOCATION_EXTERNAL_SDCARD =
		"extsdcard";
	
	public static final String STORAGE_LOCATION_INNER =
		"inner";
	
	public static final String POI_ID_KEY = 
		"poi_id";

	public static final String EXTRA_FORCE_HIGHLIGHT =
		"force_highlight";
	
	public static final String EXTRA_NO_WIDGET =
		"no_widget";
	
	public static final String EXTRA_UPDATE_ERROR_MESSAGE = 
		"update_error_message";

	public static final String EXTRA_UPDATE_ERROR_TITLE = 
		"update_error_title";

	public static final String POI_OBJ_KEY = 
		"poi_parcelable";
	
	public static final String PROGRAM_DATASET_VERSION_KEY = 
		"program_dataset_version";
	
	public static final String MAP_FILE_PREFIX =
		"map";
	
	/**
	 * SharedPreferences key for the map path; getMapFile falls back to "." when nothing is stored
	 * under it.
	 */
	public static final String MAP_FILE_PATH =
		"map_file_path";
	
	public static final String TAG = 
			BrowserDataService.class.getSimpleName();

	public static final boolean DEBUG = 
			false;
	
	public static final int AWAIT_TIMEOUT =
			7000;
	
	public static final String PREF_FILE_NAME = 
			"browser_service_prefs.dat";
	
	public static final String MAP_FILE_LOAD_TASK_ID = 
		"mapFileLoadTask";
	
	public static final String MAP_VERSION_KEY = 
			"map_version";
	
	/**
	 * The same fixed id is used to post the update-failed notification and, in
	 * dismissPackageUpdateFailNotification, to cancel it.
	 */
	private final static int UPDATES_AVAILABLE_NOTIFICATION_ID = 3483;
	
	/**
	 * String.hashCode is fully specified by Java, so this id is the same on every run; the notify,
	 * cancel and stop paths for missed POIs all depend on it matching.
	 */
	public static final int POI_MISSED_NOTIFICATION_ID = 
			"poi_missed_notification_id".hashCode();
	
	/**
	 * Used by setActivityNotification to post the ongoing notification and by
	 * cancelActivityNotification (also run in onDestroy) to remove it.
	 */
	public static final int APPLICATION_ACTIVE_NOTIFICATION_ID =
			"1000Guides_active".hashCode();
	
	/**
	 * Created in onCreate before loadDatabase, because the database completion listener reads it;
	 * init only recreates it when it is null.
	 */
	private DataServiceBinder mBinder;
	
	/**
	 * Service is being interrupted by now
	 */
	boolean interrupted;
	
	/**
	 * transmit() wakes the subscribers of a channel; databaseLoadChannel carries db.isEmpty() and
	 * poiCacheChannel carries the PoiCache instance as their payloads.
	 */
	Channel dataSetChangedChannel = 
			channel("dataSetChangedChannel");
	
	Channel installedPackageListChangeChannel = 
			channel("installedPackageListChangeChannel");
	
	Channel databaseLoadChannel = 
			channel("databaseLoadWChannel");
	
	Channel poiCacheChannel = 
			channel("poi_cache_channel");

	Channel packageInstalledChannel =
			channel("package_installed");
	
	/**
	 * Built in onCreate on top of the ticker, initialised there and deinitialised in onDestroy.
	 */
	private OnNetworkConnectionScheduler netScheduler;
	
	/**
	 * Runs delayed calls on its own thread.
	 */
	private Ticker ticker;
	
	/**
	 * Replaced by getTicker whenever it is null or has finished, so the ticker always has a live
	 * thread to run on after that call.
	 */
	private Thread tickerThread;
	
	/**
	 * Pairs registerReceiver in init with unregisterReceiver in stop, so repeated init calls
	 * register once and stop unregisters at most once.
	 */
	private boolean receiverRegistered;
	
	private SharedPreferences sharedPreferences;

	/**
	 * Launches the application activity
	 */
	private Notification mApplicationActiveNotification;
	
	/**
	 * Created lazily by init and set back to null by stop.
	 */
	ServiceInterruptedChecker mInterruptedChecker;
	
	/**
	 * Used for managing all updates operations
	 */
	private UpdatesChecker updatesChecker;
	
	/**
	 * Supplies the storage choice and receives install/remove callbacks; onPackageAdded and
	 * onPackageRemoved call it without a null check, so it must be set before package broadcasts
	 * arrive.
	 */
	private ServiceRequestCallback mRequestCallback;
	
	/**
	 * Waits for completion of xml load operation.
	 */
	XmlInfoController xmlInfoController;
	
	/**
	 * Stores available packets, registered packages and so on.
	 */
	Database db;

	
	/**
	 * Packet package identifiers of installed add-ons; replaced whole by reloadInstalledPackages,
	 * grown by onPackageAdded, shrunk by clearPackageData when forgetInstalled is true and emptied
	 * by stop.
	 */
	Set<String> installedPackages = new HashSet<String>();
	/**
	 * Gates the post-load work in loadDatabase so it runs once per service start;
	 * reloadInstalledPackages sets it and stop clears it.
	 */
	boolean installedPackagesLoaded;
	
	/**
	 * Set in onCreate; getInstance, getInternalStoragePath and getAppCacheDir all go through it.
	 */
	private static BrowserDataService service;
	
	/**
	 * Holds ids of tasks in progress; requestMapFileLoaderAsync uses it to skip a second load for
	 * the same loader.
	 */
	private Set<Object> runningFlags = new HashSet<Object>();
	
	private NotificationManager mNotificationManager;
	
	private Notification mPoiMissedNotification;
	
	/**
	 * Missed POIs in order of report; the notify methods change it inside synchronized blocks on
	 * the list itself.
	 */
	private LinkedList<PointInterest> missedPois = new LinkedList<PointInterest>();
	
	/**
	 * Packet to remote binder, filled by registerBoundPacket; checkPackages, deletePackages and
	 * getPackageLogs iterate it.
	 */
	private Map<Packet, IPackageDataService> boundPackets = new HashMap<Packet, IPackageDataService>();
	
	/**
	 * Created in init, which runs from onStartCommand or onBind on the main thread, so the Handler
	 * is tied to the main Looper.
	 */
	private Handler mainHandler;
	
	/**
	 * Operations started by loadResourceData; each removes itself when closed, and getOperation
	 * searches them by id.
	 */
	private Set<Operation> operations = new HashSet<Operation>();
	
	private static final String onXmlLoadResultChanged = 
			"_onXmlLoadResultChanged";
	
	public interface OnPackageRemovedListener {
		void onPackageRemoved(String packageName);
	}
	
	/**
	 * Host-side hooks: getStorage selects the storage location, and the other two are told the
	 * full package name of add-ons installed or removed.
	 */
	public static abstract class ServiceRequestCallback {
		
		public abstract void onPackageRemoved(String packageName);
		public abstract void onPackageInstalled(String packageName);
		
		public abstract String getStorage();

	}
	
	/**
	 * Every method is a no-op, so subclasses override only the results they ask for;
	 * requestMapFileLoaderAsync reports through onMapLoaded.
	 */
	public static class RequestCallback {
		
		public void onPoisLoaded(Set<PointInterest> pois) {
			/* do nothing - method  should be implemented in successor classes */
		}
		
		public void onResourcesLoaded(List<String> file, boolean fileExists) {
			/* do nothing - method  should be implemented in successor classes */
		}

		public void onExcursionPoisLoaded(List<PointInterest> pois) {
			/* do nothing - method  should be implemented in successor classes */
		}
		
		public void onMapLoaded(File mapFile) {
			/* do nothing - method  should be implemented in successor classes */
		}

		public void onExcursionsLoaded(Set<Excursion> tour) {
			/* do nothing - method  should be implemented in successor classes */
		}
		
		public void onPhraseItemsLoaded(Set<PhraseItem> phraseItems) {
			/* do nothing - method  should be implemented in successor classes */
		}

		public void onFeatureResourcesLoaded(AbstractFeature feature, List<Resource> resources) {
			/* do nothing - method should be implemented in successor classes */
		}
		
		
	}
	
	/**
	 * Keyed by string; notifyPacakgeRemovedListeners copies the values before calling them, so a
	 * listener may add or remove entries during dispatch.
	 */
	Map<String, OnPackageRemovedListener> onPackageRemovedListeners =
			new HashMap<String, OnPackageRemovedListener>();
	
	/**
	 * Receiver is used to process package list changes: 
	 * installing new packages, delete existing and so on.
	 */
	private BroadcastReceiver mPackageListChangedReceiver = 
			new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// The boolean result saying whether the intent concerned an add-on package is ignored
        	// here.
        	handlePackageListChangedIntent(intent);
        }
        
    };
	
    /**
     * Static so any Context can clear the update-failed notification, using the id
     * showUpdateFailedNotification posts with.
     */
    public static void dismissPackageUpdateFailNotification(Context context) {
    	NotificationManager notificationManager = (NotificationManager) 
    			context.getSystemService((Context.NOTIFICATION_SERVICE));
    	notificationManager.cancel(UPDATES_AVAILABLE_NOTIFICATION_ID);
    	
    }
		
	/**
	 * Never returns null: with no stored path the result is File("."), so callers need to check
	 * existence rather than null.
	 */
	public File getMapFile() {
		
		String path = 
				sharedPreferences.getString(MAP_FILE_PATH, ".");
		
		File map = 
				new File(path);

		return map;
	}
	
	public void setMapFilePath(String path) {
		Editor editor = 
				sharedPreferences.edit();
		
		editor.putString(MAP_FILE_PATH, path);
		
		editor.commit();
	}
	
	/**
	 * When nothing is stored the empty default makes parse throw ParseException, so the result
	 * falls back to Date(0); the method never returns null.
	 */
	public Date getMapFileVersion() {
		String date =
			sharedPreferences.getString(MAP_VERSION_KEY, "");

		Date mapFileVersion = 
				null;
		
		try {
			SimpleDateFormat format = 
					new SimpleDateFormat(BrowserDataService.BASE_DATE_FORMAT);
			
			// parse reads only as much of the string as it needs and fails only when the start
			// does not match the pattern.
			mapFileVersion = format.parse(date);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (mapFileVersion == null) {
			mapFileVersion = new Date(0);
		}
		
		return mapFileVersion;
	}
	
	/**
	 * commit writes synchronously, so the new version is on disk before this returns.
	 */
	public void setMapFileVersion(Date date) {
		
		SimpleDateFormat format = 
				new SimpleDateFormat(BrowserDataService.BASE_DATE_FORMAT);
		
		String dateString =
				format.format(date);
		
		sharedPreferences.edit().putString(MAP_VERSION_KEY, dateString).commit();
	}
	
	/**
	 * Stores the epoch, so any real version compares as newer and getMapFileVersion returns
	 * Date(0).
	 */
	public void resetMapFileVersion() {
		Date date = new Date(0);
		
		SimpleDateFormat format = 
				new SimpleDateFormat(BrowserDataService.BASE_DATE_FORMAT);
		
		String dateString =
				format.format(date);
		
		sharedPreferences.edit().putString(MAP_VERSION_KEY, dateString).commit();
	}
	
	/**
	 * Tells all registered channels that set of available packets has changed
	 */
	void notifyDataSetChanged() {
		dataSetChangedChannel.transmit();
	}
	
	/**
	 * Tells all registered channels that the installed packages
	 * list has changed.
	 */
	void notifyPackageListChanged() {
		installedPackageListChangeChannel.transmit();
	}
	
	/**
	 * @return the {@linkplain Channel} that relays
	 * events of installed(removed) packages list change
	 */
	Channel getInstalledPackageListChangeChannel() {
		return installedPackageListChangeChannel;
	}
	
	/**
	 * Removes packet binder from the bound storage.
	 * It means that the packet is not registered any more
	 * @param packet
	 * @return true if the packet has been previously registered
	 */
	boolean removeBoundPacket(Packet packet) {
		// Lookup relies on Packet's equals and hashCode, as in registerBoundPacket.
		return boundPackets.remove(packet) != null;
	}

	/**
	 * Registers packet as bound - records its binder.
	 * @param packet
	 * @param binder that provides access to packet's IPackageDataService
	 */
	void registerBoundPacket(Packet packet, IPackageDataService binder) {
		Log.d(TAG, "Register bound packet");
		boundPackets.put(packet, binder);
	}
	
	/**
	 * @return unmodifiable {@link Map} of all currently bound packets
	 */
	Map<Packet, IPackageDataService> getBoundPackets() {
		// A read-only view backed by the live map, not a copy, so later register and remove calls
		// show through it.
		return Collections.unmodifiableMap(boundPackets);
	}
	
	/**
	 * @return the BrowserService's net scheduler
	 */
	OnNetworkConnectionScheduler getScheduler() {
		return netScheduler;
	}
	
	/**
	 * @return Ticker for delayed calls.
	 */
	public Ticker getTicker() {
		
		// A stopped or never-started thread is replaced, so callers always get a ticker that has a
		// thread running it.
		if (tickerThread == null || !tickerThread.isAlive()) {
			tickerThread = new Thread(ticker, TAG + "_TickerThread");
			tickerThread.start();
			Log.i(TAG, "Ticker Thread has been started");
		}
		
		return ticker;
	}
	
	public Handler getMainHandler() {
		return mainHandler;
	}
	
	/**
	 * @return loaded database
	 */
	Database getDatabase() {
		return db;
	}
	
	public String getStorage() {
		// Falls back to the sdcard location while no request callback has been set.
		return mRequestCallback == null ? 
				STORAGE_LOCATION_SDCARD : mRequestCallback.getStorage();
	}
	
	/**
	 * Resolves store location (one of the applications secondary store locations: 
	 * sd card or inner memory)
	 * @param storage
	 * @return storage location path
	 */
	public static String getStoragePath(Context context, String storage) {
		
		String path = null;
		
		if (STORAGE_LOCATION_SDCARD.equals(storage)) {
			File fpath = context.getExternalCacheDir();
			
			if (fpath == null) {
				fpath = context.getFilesDir();
				path = fpath.getAbsolutePath();
			} else {
				path = fpath.getAbsolutePath();
			}
			
		} else if (STORAGE_LOCATION_EXTERNAL_SDCARD.equals(storage)) {
		    if (!Util.checkSecondaryExternalStorageAvailability()) {
                path = context.getFilesDir().getAbsolutePath();
            } else {
                File primary = context.getExternalCacheDir();
                
                if (Build.VERSION.SDK_INT >= 19) {
                    for (File f : context.getExternalCacheDirs()) {
                        if (f != null) {
                            if ((primary == null || !primary.getAbsolutePath().equals(f.getAbsolutePath()))) {
                                path = f.getAbsolutePath();
                                break;
                            }
                        }
                    }
                }
                
                if (path == null) {
                    if (primary == null) {
                        path = context.getFilesDir().getAbsolutePath();
                    } else {
                        path = primary.getAbsolutePath();
                    }
                }
             }
		} else {
			path = context.getFilesDir().getAbsolutePath();
		}
		
		return path;
	}
	
	/**
	 * Stops BrowserDataService. Intended for infinite operations release.
	 */
	void stop() {
		Log.d(TAG, "BrowserDataService is interrupting now");
		
		// The flag is reset before unregistering, so a second stop call does not unregister again.
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(mPackageListChangedReceiver);
		}
		
		if (ticker != null) {
			ticker.interrupt();
		}
		
		if (mPoiMissedNotification != null) {
			mNotificationManager.cancel(POI_MISSED_NOTIFICATION_ID);
			mPoiMissedNotification = null;
		}
		
		operations.clear();
		missedPois.clear();
		runningFlags.clear();
		
		if (updatesChecker != null) {
			updatesChecker.requestStop();
			updatesChecker.clearCheckedPackets();
			updatesChecker.clearPendingPacketsCache();
		}
		
		PackageServiceBinder.requestStop(this);
		
		updatesChecker = null;
		mInterruptedChecker = null;
		
		xmlInfoController = null;
		
		// Clearing the flag makes the next database load redo the installed-package scan and
		// packet validation.
		installedPackagesLoaded = false;
		installedPackages.clear();
	}
	
	/**
	 * Fulfills transfer of the data from one file to another via file descriptor
	 * of the input file
	 * @param outFile file to be written to
	 * @param fdIn {@link ParcelFileDescriptor} of the stream to read from
	 * @param operation during copying method reports the state of the operation. 
	 * Also the method checks, whether the operation has been cancelled
	 * at every read iteration.
	 * @return true if writing completed successfully, false otherwise
	 */
	public static boolean transferFile(File outFile, ParcelFileDescriptor fdIn, Operation operation) {
		
		FileOutputStream out = null;
		FileInputStream in = null;
		try {
			operation.setResult(Result.IN_PROGRESS);
			out = 
					new FileOutputStream(outFile);
			in = 
					new FileInputStream(fdIn.getFileDescriptor());
			
			byte[] buffer = new byte[8192];
			
			int read;
	        while((read = in.read(buffer)) != -1) {
	        	
	        	if (operation.isCancelled()) {
	        		Log.d(TAG, String.format("Can't copy resource file to \"%s\" - operation has been cancelled", outFile.getAbsolutePath()));
	        		
	        		out.close();
	    			in.close();
	    			
	    			outFile.delete();
	        		
	        		operation.setResult(Result.FAILED);
	        		operation.setCompleted();
	        		return false;
	        	}
	        	
	        	out.write(buffer, 0, read);
	        }
	        
	        out.flush();
	        out.getFD().sync();
			out.close();
			in.close();
			
			operation.setResult(Result.SUCCESSFUL);
			operation.setCompleted();
			return true;
		} catch (FileNotFoundException e) {
			Log.d(TAG, String.format("Can't copy resource file to \"%s\" cause of %s", outFile.getAbsolutePath(), e.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			Util.closeQuietly(out);
			Util.closeQuietly(in);
			Log.d(TAG, String.format("Can't copy resource file to \"%s\" cause of %s", outFile.getAbsolutePath(), e.getMessage()));
			
			e.printStackTrace();
		}
		
		operation.setResult(Result.FAILED);
		operation.setCompleted();
		
		return false;
	}
	
	public DataServiceBinder getBinder() {
		return mBinder;
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static BrowserDataService getInstance() {
		return service;
	}
	
	/**
	 * Defaults to 0 before the first increment.
	 */
	public int getProgramDatasetVersion() {
		int ver = 
				sharedPreferences.getInt(PROGRAM_DATASET_VERSION_KEY, 0);
		Log.i(TAG, "getProgramDatasetVersion() // Version is: " + ver);
		return ver;
	}
	
	/**
	 * Bumped on package install, removal and successful packet load, so readers can detect data
	 * changes by comparing versions.
	 */
	private void incrementDatasetVersion() {
		int ver = getProgramDatasetVersion();
		ver++;
		Log.i(TAG, "incrementDatasetVersion() // New version is: " + ver);
		sharedPreferences.edit().putInt(PROGRAM_DATASET_VERSION_KEY, ver).commit();
	}
	
	public boolean isInterruptedRequested() {
		return interrupted;
	}
	
	protected void reloadInstalledPackages() {
		Log.d(TAG, "Reload installed packages");
		this.installedPackages = loadInstalledPackagesInfo();
		this.installedPackagesLoaded = true;
	}
	
	/**
	 * An empty set triggers a fresh package-manager scan on every call, but unlike
	 * reloadInstalledPackages it does not set installedPackagesLoaded.
	 */
	protected Set<String> getIstalledPackages() {
		if (installedPackages.isEmpty()) {
			this.installedPackages = loadInstalledPackagesInfo();
		}
		
		return this.installedPackages;
	}
	
	final static String requestMapFileAsync = "_requestMapFileAsync";
	@Async(alias = requestMapFileAsync)
	protected void requestMapFileLoaderAsync(Packet packet, FileLoader mapFileLoader, RequestCallback callback) {

		// Including the loader's hashCode lets different loaders run at once while a repeat
		// request for the same loader is skipped; e.g. a loader hashing to 42 gives
		// "mapFileLoadTask42".
		final String taskId = 
				MAP_FILE_LOAD_TASK_ID + mapFileLoader.hashCode();
		
		Log.d(TAG, "Request map file loader");
		
		if (runningFlags.contains(taskId)) {
			Log.i(TAG, "Service is already loading map file");
 		} else {
 			runningFlags.add(taskId);
 			
 			OnServiceBoundListener bindListener = 
 					new OnServiceBoundListener() {
 				
 				@Override
 				public void onServiceBound(Packet packet, IPackageDataService binder) {
 					super.onServiceBound(packet, binder);
 					
 					Log.d(TAG, "package service bound successfully, starting map loading");

 					try {
	 					// The remote service hands back a file descriptor, which is then wrapped
	 					// in a buffered stream for the loader.
	 					ParcelFileDescriptor map = 
	 							binder.getMapFile();
	 					
	 					if (map == null) {
	 						Log.d(TAG, "Package service returned null map file");
	 						callback.onMapLoaded(null);
	 						runningFlags.remove(taskId);
	 						return;
	 					}
	 					
	 					InputStream in =
	 							new BufferedInputStream(
	 									new FileInputStream(map.getFileDescriptor()));
	 					
	 					mapFileLoader.setInputStream(in);
	 					// The loader runs inside the bind callback, so onMapLoaded is reported
	 					// only after the copy has finished.
	 					mapFileLoader.run();
	 					
	 					callback.onMapLoaded(mapFileLoader.getFile());
 					} catch (RemoteException e) {
 						e.printStackTrace();
 						callback.onMapLoaded(null);
 					}
 					
 					// Clears the flag after both success and RemoteException; the null-map branch
 					// clears it itself before returning.
 					runningFlags.remove(taskId);
 				};
 			};
 			
 			PackageServiceBinder.bindPackageService(packet, true, bindListener);
 		}
	}
	
	/**
	 * @param availablePackets
	 * @param categoryId
	 * @return packets with specified parent id
	 */
	static Set<Packet> findPacketsForCategory(Collection<Packet> availablePackets, int categoryId) {
		Set<Packet> packets = new HashSet<Packet>();
		
		for (Packet availablePacket: availablePackets) {
			if (availablePacket.getParentId() == categoryId) {
				packets.add(availablePacket);
			}
		}
		
		return packets;
	}
	
	/**
	 * @param available
	 * @param installed
	 * @return packets from available collection that are installed
	 */
	static List<Packet> getInstalledPackets(List<Packet> available, Set<String> installed) {
		List<Packet> result = new ArrayList<Packet>();
		
		for (Packet availablePacket: available) {
			if (installed.contains(availablePacket.getPacketPackage())) {
				result.add(availablePacket);
			}
		}
		
		return result;
	}
	
	/**
	 * After the database is loaded sends a local broadcast
	 * to inform activities that the data has been loaded
	 * @return Loaded database
	 */
	protected Database loadDatabase() {
		
		if (db == null || !db.isInstantiated()) {
			db = new Database(this);
		}
		
		Log.d(TAG, "Load database");
		
		// The body runs when loading completes. It reads mBinder, which onCreate creates first.
		db.doAfterLoadCompleted(new Listener() {
			
			@Override
			public void onListen() {
				
				if (!installedPackagesLoaded) {
					reloadInstalledPackages();
					
					for(Packet packet: mBinder.getRegisteredPackets()) {
						
						PackageServiceBinder.OnServiceBoundListener bindListener =
								new PackageServiceBinder.OnServiceBoundListener() {
							
							@Override
							public void onServiceBound(Packet packet, IPackageDataService service) {
								try {
									// A packet whose remote service reports no loaded data is
									// dropped from the registered set and that set is saved at
									// once.
									if (!service.isDataLoaded()) {
										Log.d(TAG, "Package " + packet + " service data not loaded, unregister it");
										db.removeRegisteredPackage(packet.getPacketPackage());
										db.save(Entity.REGISTERED_PACKAGES);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onBindFailed(Packet packet) {
								Log.e(TAG, "Package " + packet + " service bind failed, unregister it");
								db.removeRegisteredPackage(packet.getPacketPackage());
								db.save(Entity.REGISTERED_PACKAGES);
							}
							
						};
						
						PackageServiceBinder.bindPackageService(packet, true, bindListener);
					}

					// Subscribers are told in order: installed list, data set, load state with
					// db.isEmpty(), then a local broadcast to activities.
					installedPackageListChangeChannel.transmit();
					dataSetChangedChannel.transmit();
					databaseLoadChannel.transmitDynamic(db.isEmpty());
					
					Intent intent = new Intent(ACTION_DATABASE_LOADED);
					LocalBroadcastManager m =
							LocalBroadcastManager.getInstance(BrowserDataService.this);
					
					m.sendBroadcast(intent);
				}
			}
			
		});
		
		return db;
	}
	
	/**
	 * Each add-on's full package name is this app's package, a dot and the packet package. The
	 * entries are appended with no separator; only the browser error text ends in a newline.
	 */
	public String dumpPacakgeInfo() {
		Collection<Packet> packets = 
				getInstalledPackets(new ArrayList<Packet>(db.getAvailablePackages()), installedPackages);
		
		StringBuilder builder =
				new StringBuilder();
		
		PackageManager pm = getPackageManager();
		
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			builder.append(String.format("BrowserPackage: versionCode: %s, version name: %s",
					info.versionCode, info.versionName));
		} catch (NameNotFoundException e) {
			builder.append("__ERROR: BrowserPackage version could not be resolved\n");
		}
		
		for (Packet packet: packets) {
			try {
				PackageInfo info = pm.getPackageInfo(
						getPackageName() + "." + packet.getPacketPackage(), 0);
				builder.append(String.format("__Package %s: versionCode: %s, version name: %s",
						packet.getSimplePackageName(), info.versionCode, info.versionName));
			} catch (NameNotFoundException e) {
				builder.append(
						String.format("__ERROR: Package %s: package version could not be resolved",
								packet.getSimplePackageName()));
			}
		}
		
		return builder.toString();
	}
	
	protected Set<String> loadInstalledPackagesInfo() {
		
		// The trailing dot limits matches to add-ons under this app's package name and leaves out
		// the app itself.
		final String basePackageName =
				getPackageName() + ".";
		
		Set<String> packets =
				new HashSet<String>();
		
		List<PackageInfo> packages =
				getPackageManager().getInstalledPackages(0);
		
		for (PackageInfo info: packages) {
			if (info.packageName.startsWith(basePackageName)) {
				Packet packet = 
						new Packet();
				packet.setPacketPackage(info.packageName);
				packets.add(packet.getPacketPackage());
				continue;
			}
		}
		
		// Subscribers are told of the change before the caller stores the returned set.
		installedPackageListChangeChannel.transmit();
		
		return packets;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(TAG, "BROWSER SERVICE CREATED");
		
		// Published first so getInstance works for anything started later in this method.
		service = this;
		
		/*
		 * Creates thread that runs msgs in queue
		 */
		ticker = new Ticker();
		
		netScheduler =
				new OnNetworkConnectionScheduler(this, getTicker());
		
		updatesChecker = 
				new UpdatesChecker();
		
		// The load completes on the ticker and reads mBinder, which may happen before onBind's init().
		mBinder = new DataServiceBinder(this);
		db = loadDatabase();
		xmlInfoController = new XmlInfoController();
		
		sharedPreferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		netScheduler.init();
		
		xmlInfoController.subscribeListener(new Listener(onXmlLoadResultChanged) {
			@Async(alias = onXmlLoadResultChanged) void onXmlLoadResultChanged(Result xmlLoadResult) {
				Log.i(TAG, xmlLoadResult.toString());
			};
		});
		
		// The activity is named explicitly, and FLAG_ACTIVITY_NEW_TASK is added because it is
		// launched from outside an activity.
		Intent intent = new Intent().setClassName("com.Melrario", "com.Melrario.activity.MapMainActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
		
		Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.application_active_title));
		builder.setContentText(getString(R.string.application_active_text));
		
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
		builder.setLargeIcon(largeIcon);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setTicker(getString(R.string.application_active_ticker_text));
		// Ongoing, so the user cannot swipe away the app-active notification; only
		// cancelActivityNotification removes it.
		builder.setOngoing(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(pending);
		
		mApplicationActiveNotification = builder.build();

	}

	/**
	 * Safe to call repeatedly: each piece is created only when missing and the receiver is
	 * registered once. It also resets interrupted to false, so loads work again after a stop.
	 */
	public void init() {
		
		Log.d(TAG, "Initialization");
		
		interrupted = false;
		
		if (mBinder == null) {
			mBinder = new DataServiceBinder(this);
		}
		
		if (mInterruptedChecker == null) {
			mInterruptedChecker = new ServiceInterruptedChecker();
		}
		
		if (updatesChecker == null) {
			updatesChecker = new UpdatesChecker();
		}
		
		if (mainHandler == null) {
			mainHandler = new Handler();
		}
		
		if (xmlInfoController == null) {
			xmlInfoController = new XmlInfoController();
		}
		
		if (db == null || !db.isInstantiated()) {
			db = new Database(this);
		}
		
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Package broadcasts carry a package: data URI, so the filter needs this scheme to
			// match them.
			filter.addDataScheme("package");
			
			registerReceiver(mPackageListChangedReceiver, filter);
			
			receiverRegistered = true;
		}
		
		Log.d(TAG, "End of initialization");
	}
	
	/**
	 * Keeps only the part after the last dot, e.g. "a.b.city" becomes "city", and stores that in
	 * the registered and installed sets, while the callback gets the full name.
	 */
	private void onPackageAdded(String packageName) {
		String packName = 
				packageName.substring(packageName.lastIndexOf('.') + 1);
		
		db.removeRegisteredPackage(packName);
		db.save(Entity.REGISTERED_PACKAGES);
		
		mRequestCallback.onPackageInstalled(packageName);
		
		installedPackages.add(packName);
		
		dataSetChangedChannel.transmit();
		installedPackageListChangeChannel.transmit();
		
		// Bumped last, after subscribers have been told of the change.
		incrementDatasetVersion();
		
		Log.d(TAG, String.format("Package \"%s\" was installed", packName));
	}
	
	/**
	 * Uses the same last-dot suffix as onPackageAdded. It drops the packet's data and cached POIs,
	 * tells the callback and the removal listeners, then sends an explicit broadcast so the map
	 * component can refresh.
	 */
	private void onPackageRemoved(String packageName) {
		String packName = 
				packageName.substring(packageName.lastIndexOf('.') + 1);
		
		clearPackageData(packName, true);
		
		mRequestCallback.onPackageRemoved(packageName);

		notifyPacakgeRemovedListeners(packName);
		
		dataSetChangedChannel.transmit();
		installedPackageListChangeChannel.transmit();

		incrementDatasetVersion();
		
		Log.d(TAG, String.format("Package \"%s\" was removed", packName));
		
		Intent intent = new Intent(BrowserDataService.ACTION_UPDATE_MAP);
		intent.setComponent(
				ComponentName.unflattenFromString("com.Melrario/com.Melrario.MapMainActivity"));
		
		sendBroadcast(intent);
	}
	
	/**
	 * For data "package:x.y.city", with x.y being this app's package, the scheme prefix is
	 * stripped to give "x.y.city", which goes to the add or remove handler. It returns true only
	 * when the URI named one of this app's add-ons.
	 */
	private boolean handlePackageListChangedIntent(Intent intent) {

		boolean green = false;
		
		String action = intent.getAction();
		
		boolean packageListChanged = 
				action.equals(Intent.ACTION_PACKAGE_ADDED) || 
						action.equals(Intent.ACTION_PACKAGE_INSTALL) || 
						action.equals(Intent.ACTION_PACKAGE_REMOVED);
		
		
		if (packageListChanged) {
			Uri data = intent.getData();
			String dataString = data.toString();
			
			if (dataString.contains(getPackageName() + ".")) {
				String scheme = data.getScheme();
				scheme += ":";

				dataString = dataString.substring(dataString.indexOf(scheme) + scheme.length());
				
				if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
						action.equals(Intent.ACTION_PACKAGE_INSTALL)) {
					onPackageAdded(dataString);
				} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					onPackageRemoved(dataString);
				}
				
				green = true;
			}
		}
		
		return green;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.i(TAG, "onStart " + startId);
		
		init();
		
		Log.d(TAG, "Starting service");
		
		// The system passes a null intent when it restarts the service, which this command does
		// not ask for.
		if (intent == null) {
			Log.e(TAG, "BrowserDataService: Start command with null intent");
			return START_NOT_STICKY;
		}
		
		String action = intent.getAction();
		
		if (action != null) {
		
			if (action.equals(PING_INTENT_ACTION)) {
				updatesChecker.refreshQueue();
			} else if (PACKAGE_LOADED_ACTION.equals(action)
					&& intent.hasExtra(PACKAGE_NAME_KEY)) {
				
				boolean success = 
						intent.getBooleanExtra(PACKAGE_LOADED_SUCCESSFUL_KEY, false);
				String packageName = 
						intent.getStringExtra(PACKAGE_NAME_KEY);
				String packageKey = 
						intent.getStringExtra(PACKAGE_KEY);
				
				Log.d(TAG, "package loaded notification for package: " + packageName);
				if (packageName == null) {
					Log.e(TAG, "Package name is not specified");
				} else if (!success) {
					Log.d(TAG, String.format("Package \"%s\" has not been properly loaded", packageName));
					
					String title =
							intent.getStringExtra(EXTRA_UPDATE_ERROR_TITLE);
					String message = 
							intent.getStringExtra(EXTRA_UPDATE_ERROR_MESSAGE);
					
					if (title == null) {
						title = getString(R.string.notification_update_title);
						
					}
					
					if (message == null) {
						message = getString(R.string.notification_update_message);
						
					}
					
					showUpdateFailedNotification(title, message);
					
				} else {
					
					// A successful load without a key changes nothing; with a key it bumps the
					// version, stores the key on the available packet, registers the packet and
					// saves both entities.
					if (TextUtils.isEmpty(packageKey)) {
						Log.e(TAG, "package key is not specified");
					} else {

						incrementDatasetVersion();
						
						Packet packet = 
								db.getAvailablePackage(packageName);

						if (packet == null) {
							Log.e(TAG, "Could not define loaded packet");
						} else {
							packet.setKey(packageKey);
						}

						// Registered under Packet(packageName).getPacketPackage, the same form
						// used when the registered set is compared elsewhere.
						db.addRegisteredPackage(new Packet(packageName).getPacketPackage());
						db.save(Entity.REGISTERED_PACKAGES);
						db.save(Entity.PACKAGES);
						dataSetChangedChannel.transmit();
					}
				}
			} else if (UPDATE_PACKAGES_ACTION.equals(action)) {
				updatesChecker.restartUpdates();
			}
		}
		
		return Service.START_NOT_STICKY;
	}
	
	public void setCallback(Callback callback) {
		updatesChecker.setCallback(callback);
	}
	
	/**
	 * Resets the user-asked flag before restarting, so the restart behaves as one the user did not
	 * request.
	 */
	public void refreshUpdates() {
		Log.d(TAG, "Refresh updates");
		updatesChecker.setUserAsked(false);
		updatesChecker.restartUpdates();
	}
	
	public void setUserAsked(boolean answer) {
		updatesChecker.setUserAsked(answer);
	}

	public void setUpdatesStoped(){
		updatesChecker.requestStop();
	}

	/**
	 * Tapping sends UPDATE_PACKAGES_ACTION back to this service, which restarts updates;
	 * auto-cancel removes the notification after the tap.
	 */
	public void showUpdateFailedNotification(String title, String message) {
		
		Intent intent = new Intent(UPDATE_PACKAGES_ACTION);
		intent.setPackage(
				getPackageName());

		PendingIntent pending = 
				PendingIntent.getService(this, 
						0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

		Builder builder = 
				new NotificationCompat.Builder(this);
		
		builder.setContentText(message);
		builder.setContentTitle(title);
		builder.setTicker(getString(R.string.notification_update_ticker));
		builder.setSmallIcon(R.drawable.ic_notification);
		
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
		builder.setLargeIcon(largeIcon);

		builder.setContentIntent(pending);
		builder.setAutoCancel(true);
		
		mNotificationManager.notify(UPDATES_AVAILABLE_NOTIFICATION_ID, builder.build());
	}
	
	public void setActivityNotification() {
		mNotificationManager.notify(APPLICATION_ACTIVE_NOTIFICATION_ID, mApplicationActiveNotification);
	}
	
	public void cancelActivityNotification() {
		mNotificationManager.cancel(APPLICATION_ACTIVE_NOTIFICATION_ID);
	}
	
	public void cancelMissedPoisNotification() {
		mNotificationManager.cancel(POI_MISSED_NOTIFICATION_ID);
	}
	
	/**
	 * Lets all {@linkplain OnPackageRemovedListener}s 
	 * know that the package has been removed
	 * @param packageName
	 */
	void notifyPacakgeRemovedListeners(String packageName) {
		// The copy keeps the loop stable even if a listener changes the map during the callback.
		List<OnPackageRemovedListener> listeners = 
				new ArrayList<OnPackageRemovedListener>(onPackageRemovedListeners.values());
		
		for (OnPackageRemovedListener listener: listeners) {
			listener.onPackageRemoved(packageName);
		}
	}
	
	/**
	 * Returns true as soon as one bound packet reports it is available on the sd card; returns
	 * false when none are bound or every one says no or throws.
	 */
	public boolean checkPackages() {
		Iterator<Map.Entry<Packet, IPackageDataService>> iterator = getBoundPackets().entrySet().iterator();
		boolean green = false;
		
		
		while (iterator.hasNext() && !green) {
			Map.Entry<Packet, IPackageDataService> pair = iterator.next();
			try {
				green = pair.getValue().checkPackageAvaibleOnSdcard();
				if ( ! green ) {
					Log.d(TAG, "Package to check: " + String.valueOf(pair.getValue()));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		

		return green;
	}
	
	/**
	 * Takes the registered packets before deleting, then clears each one in turn and restarts
	 * updates.
	 */
	public void clearPackages(String oldLocation) {
		Collection<Packet> packets = 
				mBinder.getRegisteredPackets();
		
		deletePackages(oldLocation);
		clearPackages(packets);
		updatesChecker.restartUpdates();
	}
	
	private void deletePackages(String oldLocation) {
		// A null location skips deletion, and the clearing still runs.
		if (oldLocation != null) {
			Iterator<Map.Entry<Packet, IPackageDataService>> iterator = getBoundPackets().entrySet().iterator();
			
			while (iterator.hasNext()) {
				Map.Entry<Packet, IPackageDataService> pair = iterator.next();
				try {
					pair.getValue().deletePackages(oldLocation);
					Log.d(TAG, "Object to delete: " + String.valueOf(pair.getValue()));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		}	
	}
	
	/**
	 * One entry per bound packet whose service answers; packets that throw RemoteException are
	 * left out.
	 */
	public List<String> getPackageLogs() {

		Iterator<Map.Entry<Packet, IPackageDataService>> iterator = getBoundPackets().entrySet().iterator();
		List<String> list = new LinkedList<String>();
		
		while (iterator.hasNext()) {
			Map.Entry<Packet, IPackageDataService> pair = iterator.next();
			try {
				list.add(pair.getValue().getPackageLogs());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
				
		}
		
		return list;
	}
	
	/**
	 * Clears one packet per bind callback: the callback removes it from rest, clears its remote
	 * version and local data, then calls this method again until rest is empty, when subscribers
	 * are told. rest must support remove.
	 */
	private void clearPackages(final Collection<Packet> rest) {
		Log.i(TAG, "clear packages invoked");
		if (rest.size() > 0) {
			Packet next = rest.iterator().next();

			Log.i(TAG, String.format("requesting packet clear: \"%s\"", next));
			PackageServiceBinder.bindPackageService(next, true, 
					new PackageServiceBinder.OnServiceBoundListener() {
						@Override
						public void onServiceBound(Packet packet, IPackageDataService service) {
							super.onServiceBound(packet, service);
							
							if (!rest.remove(packet)) {
								Log.e(TAG, String.format("Can't exclude packet \"%s\" from the clearing process", packet));
							}
							
							try {
								service.clearVersion();
								
								Log.i(TAG, String.format("packet clear OK: \"%s\"", rest));
								clearPackageData(packet.getPacketPackage(), false);
								
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							
							/* recursive call */
							clearPackages(rest);
						}
			});
		} else {
			Log.i(TAG, "Packages are clear now");
			dataSetChangedChannel.transmit();
		}
	}
	
	/**
	 * Unregisters the packet, asks the updates checker to recheck it and removes its POIs from the
	 * PoiCache. Cached POIs must have a non-null parent packet name, and the cache channel fires
	 * only if something was removed.
	 */
	private void clearPackageData(String packPackageName, boolean forgetInstalled) {
		
		db.removeRegisteredPackage(packPackageName);
		db.save(Entity.REGISTERED_PACKAGES);
		
		if (forgetInstalled) {
			installedPackages.remove(packPackageName);
		}
		
		updatesChecker.requestPacketCheck(new Packet(packPackageName));
		
		PoiCache cache = 
				PoiCache.getInstance(this);
		
		boolean cacheChanged = false;
		
		Iterator<PointInterest> iter = 
				cache.iterator();
		
		while (iter.hasNext()) {
			PointInterest poi = iter.next();
			
			String parentPacketName = poi.getParentPacketName();
			
			//remove poi belonging to clearing package from the cache
			if (parentPacketName.equals(packPackageName)) {
				iter.remove();
				cacheChanged = true;
			}
		}
		
		if (cacheChanged) {
			poiCacheChannel.transmitDynamic(cache);
		}
	}
	
	public static String getInternalStoragePath() {
		// Needs the live service instance, so it is valid only after onCreate.
		return getInstance().getFilesDir().getAbsolutePath();
	}
	
	public static String getAppCacheDir() {
		BrowserDataService instance =
				getInstance();
		
		File path = new File(getStoragePath(instance, instance.getStorage()));
		
		// A failed mkdirs is only logged, and the path is returned anyway.
		if (!path.exists() && !path.mkdirs()) {
			Log.w(TAG, String.format("Could not create dir: %s", path.getAbsolutePath()));
		}
		
		return path.getAbsolutePath();
	}
	
	/**
	 * Linear search; returns null when no registered operation has the id.
	 */
	public Operation getOperation(int operationId) {
		for (Operation operation: operations) {
			if (operation.getId() == operationId) {
				return operation;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the description only if the bind callback has pushed it by the time
	 * bindPackageService returns; otherwise the stack is empty and the result is "".
	 */
	public String loadDescription(final PointInterest poi) {
		
		final Stack<String> result = new Stack<String>();
		
		Log.d(TAG, "Load description");
		
		OnServiceBoundListener onServiceBoundListener = new OnServiceBoundListener() {
			@Override
			public void onServiceBound(Packet packet, IPackageDataService service) {
				super.onServiceBound(packet, service);
				
				try {
					String descr = 
							service.getPoiDescription(poi.getCategoryId());
					if (descr != null) {
						result.push(descr);
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		
		PackageServiceBinder.bindPackageService(new Packet(poi.getParentPacketName()), true, onServiceBoundListener);

		return result.isEmpty() ? "" : result.pop();
		
	}
	
	/**
	 * Requests the resource data from the package service
	 * @param res
	 * @return the read {@link ParcelFileDescriptor} or null if
	 * the retrieval operation failed
	 */
	public ParcelFileDescriptor getRemoteResource(final Resource res) {
		
		if (isInterruptedRequested()) {
			return null;
		}
		
		String packet = res.getParentPacketName();
		
		if (packet == null) {
			Log.e(TAG, String.format("Resource %s doesn't specify it's parent package name - can't load it's data", res));
			return null;
		}
		
		final CountDownLatch latch = new CountDownLatch(1);
		final Stack<ParcelFileDescriptor> container = new Stack<ParcelFileDescriptor>();
		
		OnServiceBoundListener boundListener = 
				new OnServiceBoundListener() {

			@Override
			public void onServiceBound(Packet packet, IPackageDataService binder) {
				super.onServiceBound(packet, binder);

				try {
					ParcelFileDescriptor pfd = binder.getResourceData(res);
					
					if (pfd != null) {
						container.push(pfd);
					} else {
						Log.w(TAG, String.format("Package %s service has retured null instead of ParcelFileDescriptor for resoruce %s",
								packet.getName(), res));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				latch.countDown();
			}

			@Override
			public void onBindFailed(Packet packet) {
				Log.e(TAG, String.format("Package %s service bind failed, can't get resource \"%s\" file descriptor", packet, res));

				latch.countDown();
			}
			
		};

		PackageServiceBinder.bindPackageService(new Packet(packet), true, boundListener);
		
		try {
			latch.await();
			return container.pop();
		} catch (EmptyStackException e) {
			Log.e(TAG, String.format("Package %s service won't return file descriptor for resource %s // no any resource were loaded", packet, res));
		} catch (InterruptedException e) {
			Log.e(TAG, String.format("InterruptedException // Package %s service won't return file descriptor for resource %s (maybe player has cancelled loading)", packet, res));
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The close listener removes the operation again, so the set holds only open operations.
	 */
	private void registerOperation(Operation operation) {
		operations.add(operation);
		operation.subscribeOnCloseListener(new OnCloseListener() {
			@Override
			public void onOperationClosed(Operation operation) {
				Log.d(TAG, String.format("Operation %s closed", operation));
				operations.remove(operation);
			}
		});
	}
	
	/**
	 * Without an operation, it creates one that closes on completion and registers it. It then
	 * fetches the remote descriptor and either decrypts it to the destination path with the
	 * packet's key, fetching the key from the package service if empty, or copies it there
	 * unchanged.
	 */
	public boolean loadResourceData(Resource res, Operation operation) {
		Log.d(TAG, "Load resource data");
		
		boolean success = 
				false;
		
		if (isInterruptedRequested()) {
			Log.d(TAG, String.format("Service interrupt was requested, resource %s won't be loaded", res));
			return false; 
		}
		
		if (operation == null) {
			operation = new Operation();
			operation.setTag("loadResourceData " + res.getPlainPath());
			operation.setCloseOnComplete(true);
		}
		
		registerOperation(operation);
		
		ParcelFileDescriptor parcelResFd =
				getRemoteResource(res);
		
		if (parcelResFd == null) {
			Log.e(TAG, String.format("Can't retrieve resource data: %s", res));
			return false;
		} else {
			if (res.getResourceType().isEncrypted()) {
				File des =
					new File(res.getDestPath());
					
				Crypto crypto = 
						new Crypto();
				
				Packet packet =
						db.getAvailablePackage(res.getParentPacketName());
				
				if (packet == null) {
					Log.e(TAG, String.format("Could not resolve packet \"%s\" key to decode resource", res.getParentPacketName()));
					try {
						parcelResFd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
				
				String key =
						packet.getKey();
				
				if (TextUtils.isEmpty(key)) {
					
					OnServiceBoundListener boundListener = 
							new OnServiceBoundListener() {
								
								@Override
								public void onServiceBound(Packet packet,
										IPackageDataService service) {
									super.onServiceBound(packet, service);

									try {
										String key = 
												service.getDataKey();
										
										if (TextUtils.isEmpty(key)) {
											Log.e(TAG, 
													String.format(
															"No key specified for package \"%s\". Can't resolve resource \"%s\" data.", 
															packet.getPacketPackage(), res.getPlainPath()));
										}
										
										packet.setKey(key);
										db.save(Database.Entity.PACKAGES);
										
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									
								}
			
							};
							 
					// The key is read back right after the bind call, so it is filled in only if
					// the callback has run by then.
					PackageServiceBinder.bindPackageService(packet, true, boundListener);
					Log.v(TAG, String.format("Packet %s data key restored", packet));
					
					key =
							packet.getKey();
				}
		
				success = crypto.decode(this, key, des, parcelResFd, operation);
				
			} else {
				File src =
					new File(res.getDestPath());
				success = transferFile(src, parcelResFd, operation);
			}
			
			if (!success) {
				Log.d(TAG, "Transferring failed");
			}
		}
		
		return success;
	}

	/**
	 * Returns a copy, so callers cannot change the service's list.
	 */
	public List<PointInterest> getMissedPois() {
		return new ArrayList<PointInterest>(missedPois);
	}
	
	public boolean checkPoiMissed(PointInterest poi) {
		return missedPois.contains(poi);
	}
	
	/**
	 * Ignores a POI already in the list; otherwise it appends it and posts or updates one shared
	 * notification. With several POIs the text gets a count, e.g. " (3)", and opens the list
	 * activity; with one it opens the map on that POI's category id.
	 */
	public void notifyPoiMissed(PointInterest poi) {
		Log.d(TAG, String.format("%s: notifyPoiMissed(%s)", BrowserDataService.class.getSimpleName(), poi.getName()));
		
		if (!missedPois.contains(poi)) {
			synchronized (missedPois) {
				missedPois.add(poi);
				
				if (mPoiMissedNotification == null) {
					String tickerText = String.format(getString(R.string.poi_missed_ticker_text), poi.getName());
					mPoiMissedNotification = new Notification(R.drawable.ic_notification, tickerText, System.currentTimeMillis());
					// FLAG_ONLY_ALERT_ONCE keeps later updates of the same notification from
					// alerting again.
					mPoiMissedNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				}
				
				String text = 
						String.format(getString(R.string.poi_missed_text), poi.getName());
				Intent notificationIntent;
				
				if (missedPois.size() > 1) {
					text += String.format(" (%s)", String.valueOf(missedPois.size()));
					notificationIntent = 
						new Intent().setClassName("com.Melrario", "com.Melrario.activity.PoiMissedListActivity");
					notificationIntent.setAction(ACTION_SHOW_MISSED_POIS);
				} else {
					notificationIntent = 
							new Intent().setClassName("com.Melrario", "com.Melrario.activity.MapMainActivity");
					notificationIntent.setAction(BrowserDataService.SHOW_POI_ACTION);
					notificationIntent.putExtra(BrowserDataService.POI_ID_KEY, poi.getCategoryId());
				}
				
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mPoiMissedNotification.setLatestEventInfo(this, text, "", contentIntent);
				
				mNotificationManager.notify(POI_MISSED_NOTIFICATION_ID, mPoiMissedNotification);
			}
		}
	}
	
	/**
	 * With [A, B, C], relieving B leaves [A, C]; removeLast takes C and notifyPoiMissed adds it
	 * back, so the notification now names C with count 2. The nested synchronized call re-enters
	 * the same monitor, which Java allows.
	 */
	public void notifyPoiMissRelieved(PointInterest poi) {
		synchronized (missedPois) {
			missedPois.remove(poi);
			
			if (missedPois.isEmpty()) {
				mNotificationManager.cancel(POI_MISSED_NOTIFICATION_ID);
				mPoiMissedNotification = null;
			} else {
				notifyPoiMissed(missedPois.removeLast());
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding runs init as well, so a client that only binds still gets the receiver and lazy
		// fields set up.
		init();
		
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		// stop runs first so the receiver and ticker stop before the scheduler is deinitialised
		// and the notifications removed.
		stop();
		netScheduler.deinit();
		dismissPackageUpdateFailNotification(this);
		cancelActivityNotification();
		
		Log.i(TAG, "BROWSER SERVICE DESTROYED");
		
		super.onDestroy();
	}

    public void setRequestCallback(ServiceRequestCallback mRequestCallback) {
        this.mRequestCallback = mRequestCallback;
    }
    
    public ServiceRequestCallback getRequestCallback() {
        return mRequestCallback;
    }

}

/*
 * Runs an Android service that keeps one guide package's data behind a license check and serves
 * that data to other components through an AIDL binder. On creation it registers itself as the
 * static instance, opens its database helpers and starts a license check. The check's result is
 * kept in private SharedPreferences as "checked" and "allowed" flags. The binder's database,
 * map-file and update calls first pass throwIfNotAllowed. Queries read rows through
 * PackageDatabaseHandler, stamp each with the packet name and attach Resource rows. requestUpdate
 * starts a ZipDlTask (up to five attempts), then notifies BrowserDataService by intent and stores
 * the new version code. clientCount and isDataLoadingInProgress are shared between binder threads
 * and task callbacks under the service's monitor.
 */
package com.Melrario.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionPoiHandler;
import com.Melrario.dao.Packet;
import com.Melrario.dao.ParcelableIntegerSet;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.R;
import com.Melrario.dao.Resource;
import com.Melrario.db.AbstractDatabaseHandler.EntityType;
import com.Melrario.db.PackageDatabaseHandler;
import com.Melrario.loaders.BaseHttpDownloadTask;
import com.Melrario.loaders.ZipDlTask;
import com.Melrario.orm.DatabaseHelper;
import com.Melrario.orm.DatabaseHelperFactory;
import com.Melrario.service.exceptions.PackageNotAllowedException;
import com.Melrario.service.exceptions.PackageRemoteException;
import com.Melrario.util.Util;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class PackageDataService extends Service implements LicenseCheckerCallback {

	public static final String TAG = PackageDataService.class.getSimpleName();

	/**
	 * Set to the running service in onCreate; getInstance returns null until some instance has
	 * been created.
	 */
	private static PackageDataService instance;

	/**
	 * Returns the handler assigned in onCreate, so it is null before onCreate runs.
	 */
	public PackageDatabaseHandler getDatabaseHandler() {
		return dbHandler;
	}

	public static PackageDataService getInstance() {
		return instance;
	}

	/**
	 * The factory registers this service as a client and supplies the helper that loadPackageData
	 * hands to each ZipDlTask.
	 */
	private DatabaseHelperFactory databaseHelperFactory;
	private DatabaseHelper databaseHelper;
	public static final String SERVICE_NAME = "com.Melrario.guidespackage.DataService";
	/**
	 * Current download; created on the main handler by loadPackageData and dropped by stop() and
	 * onDestroy.
	 */
	private ZipDlTask zipDlTask;
	/**
	 * Guards requestUpdate against starting a second download; cleared by onComplete, onCancelled,
	 * or when the package is already current. The retry path in onComplete returns before clearing
	 * it, so it stays true across retries.
	 */
	private boolean isDataLoadingInProgress;
	/**
	 * Last segment of the app package name; only the pre-KitKat branch of getPathToExtSdcard uses
	 * it, to build a directory path.
	 */
	private String mPacketName;
	/**
	 * Lazily filled by getPreferences; getDataKey and onComplete read this field directly rather
	 * than through the getter.
	 */
	private SharedPreferences prefs;
	/**
	 * Incremented once per accepted update and decremented when that download completes or is
	 * cancelled; requestStop only stops the service while it is below 1.
	 */
	private int clientCount;

	/**
	 * Keys and file name of the private preferences that persist storage choice, load state, data
	 * key and version across restarts.
	 */
	private static final String storageLocKey = "storage_location_key";

	private static final String dataLoadedKey = "data_loaded";
	private static final String dataKey = "data_key";
	private static final String versionKey = "version";
	private static final String prefsFileName = "preferences.dat";

	/**
	 * Retry policy for downloads: retryCount starts at 0 for each accepted update, and each
	 * attempt adds one, so at most five attempts are made, spaced five seconds apart.
	 */
	private static final int MAX_RETRY_COUNT = 5;
	private static final int RETRY_DURATION_MILLIS = 5 * 1000;
	private int retryCount;

	public static final String QUERY_PACKAGE = "package";
	public static final String QUERY_DEVICE = "device";
	public static final String QUERY_LOGIN = "login";

	// ==================================================================================================
	// ==================================================================================================
	//
	// LICENSE STUFF
	//
	// ==================================================================================================
	// ==================================================================================================

	private LicenseChecker licenseChecker;

	/**
	 * Keeps a second license check from starting while one is pending; every license callback and
	 * the error path reset it.
	 */
	private boolean isLicenseCheckInProgress;
	/**
	 * Created in onCreate, so it posts to the main thread's looper.
	 */
	private Handler mainHandler;

	/**
	 * Salt used, together with package name and device id, to key how the license policy stores
	 * its cached response.
	 */
	private static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4, 5,
			6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	private static final String allowKey = "allowed";
	private static final String checkedKey = "checked";

	// ==================================================================================================
	// ==================================================================================================
	//
	// MISC
	//
	// ==================================================================================================
	// ==================================================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// Published before anything else so getInstance works as soon as the service exists.
		instance = this;

		databaseHelperFactory = new DatabaseHelperFactory();
		databaseHelperFactory.registerClient(this);
		databaseHelper = databaseHelperFactory.getHelper(this, this);

		mPacketName = getPackageName();
		// Keeps only the text after the last dot, e.g. "a.b.city" becomes "city".
		mPacketName = mPacketName.substring(mPacketName.lastIndexOf('.') + 1);

		// Must exist before beginLicenseCheckIfNeeded, because the int overload of
		// show30secondsToast posts to it.
		mainHandler = new Handler();
		dbHandler = PackageDatabaseHandler.getInstance(this);

		Log.d(TAG, "ENABLE_LICENSING:true");

		beginLicenseCheckIfNeeded();
	}

	/**
	 * Starts a check only when no result has been persisted and none is pending. checkAccess
	 * answers asynchronously through allow, dontAllow or applicationError. If setup throws, denial
	 * is persisted as checked, so later calls to throwIfNotAllowed will not retry the check.
	 */
	private void beginLicenseCheckIfNeeded() {
		if (!isChecked() && !isLicenseCheckInProgress) {

			isLicenseCheckInProgress = true;

			show30secondsToast("Checking license");

			try {

				// The ANDROID_ID and package name bind the cached license response to this device
				// and app.
				String deviceId = Settings.Secure.getString(
						getContentResolver(), Settings.Secure.ANDROID_ID);
				String packageName = getPackageName();

				Policy policy = new ServerManagedPolicy(this, new AESObfuscator(
						SALT, packageName, deviceId));
				Log.i(TAG, String.format("Requesting package \"%s\" license check..", packageName));

				licenseChecker = new LicenseChecker(this, policy, getKey());
				licenseChecker.checkAccess(this);

			} catch (Exception e) {
				Log.e(TAG, "license check error: " + e);
				setAllowed(false);
				setChecked(true);
				isLicenseCheckInProgress = false;
			}
		}
	}

	/**
	 * Defaults to false, so a fresh install always starts a license check.
	 */
	private boolean isChecked() {
		return getPreferences().getBoolean(checkedKey, false);
	}

	/**
	 * Caches the SharedPreferences on first use; the String toast here only writes a debug log
	 * line.
	 */
	private SharedPreferences getPreferences() {

		if (prefs != null) {
			return prefs;
		}

		prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);

		show30secondsToast("Getting settings");

		return prefs;
	}

	/**
	 * commit() writes synchronously, so the flag survives even if the process dies right after.
	 */
	private void setChecked(boolean checked) {

		SharedPreferences pref = getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(checkedKey, checked);
		editor.commit();
	}

	private void setAllowed(boolean allowed) {

		SharedPreferences pref = getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(allowKey, allowed);
		editor.commit();
	}

	/**
	 * Defaults to false, so until a check succeeds every guarded binder call throws.
	 */
	private boolean isAllowed() {
		return getPreferences().getBoolean(allowKey, false);
	}

	@Override
	public void allow(int reason) {

		Log.i(TAG, String.format("Packet %s is allowed", getPacketName()));

		setAllowed(true);
		setChecked(true);
		isLicenseCheckInProgress = false;
	}

	/**
	 * A RETRY result leaves the flags untouched: "checked" stays false, and the next guarded call
	 * starts a fresh check. Any other code persists a denial.
	 */
	@Override
	public void dontAllow(int errorCode) {

		int resourseId;

		if (errorCode == Policy.RETRY) {
			Log.w(TAG, String.format("Packet %s license check failed; should retry", getPacketName()));
			resourseId = R.string.package_verification_failed;
		} else {
			Log.w(TAG, String.format("Packet %s is not licensed", getPacketName()));
			// We find that we aren't allowed to the application
			setAllowed(false);
			setChecked(true);

			resourseId = R.string.package_unknown_source;
		}

		show30secondsToast(resourseId);

		isLicenseCheckInProgress = false;
	}

	/**
	 * Posts to the main thread a runnable that creates a main-looper Handler and schedules the
	 * same long toast nine times, at 0 through 8 seconds.
	 */
	private void show30secondsToast(final int msgId) {

		final Runnable toastRunnable = new Runnable() {

			@Override
			public void run() {
				Toast.makeText(PackageDataService.this, getString(msgId),
						Toast.LENGTH_LONG).show();
			}
		};

		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				Handler worker = new Handler();

				for (int i = 0; i < 9; i++) {
					worker.postDelayed(toastRunnable, i * 1000L);
				}
			}
		});
	}

	/**
	 * Whatever the error code, including codes not listed in the switch, the package is persisted
	 * as denied and checked.
	 */
	@Override
	public void applicationError(int errorCode) {
		Log.e(TAG, "Licensing error: " + errorCode);

		switch (errorCode) {
        case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
            Log.e(TAG, "Missing premission");
            break;
		case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
			Log.e(TAG, "Invalid package name");
			break;
		case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
			Log.e(TAG, "Invalid public key");
			break;
		case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
			Log.e(TAG, "Not matching uid");
			break;
		case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
			Log.e(TAG, "Not market managed");
			break;
		}

		setAllowed(false);
		setChecked(true);
		isLicenseCheckInProgress = false;
	}

	// ==================================================================================================
	// ==================================================================================================
	//
	// SERVICE
	//
	// ==================================================================================================
	// ==================================================================================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "OnStart: " + startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Fetches resource rows whose feature-id and tour-id columns match the two values, and tags
	 * each row with the packet name so clients know which package owns the file.
	 */
	private List<Resource> getResourcesByTourPoi(int poiId, int tourId) {

		String[] cols = new String[] {
				Resource.FieldName.FEATURE_ID.getName(),
				Resource.FieldName.TOUR_ID.getName()
		};

		String[] vals = new String[] {
				String.valueOf(poiId),
				String.valueOf(tourId)
		};

		List<Resource> ret = dbHandler.getEntities(EntityType.RESOURCE, cols, vals, null);

		String packetName = getPacketName();

		for (Resource res: ret)
			res.setParentPacketName(packetName);
		return ret;
	}

	/**
	 * Uses the feature's category id as the feature-id key of its resources.
	 */
	private List<Resource> getResources(AbstractFeature feature) {
		return getResources(feature.getCategoryId());
	}

	private List<Resource> getResources(int featureCategoryId) {
		String selection = Resource.FieldName.FEATURE_ID.getName();
		String arg = String.valueOf(featureCategoryId);

		List<Resource> ret = dbHandler.getEntities(EntityType.RESOURCE, selection, arg);

		String packetName = getPacketName();

		for (Resource res: ret)
			res.setParentPacketName(packetName);
		return ret;
	}

	/**
	 * An icon type id of 0 means no icon and yields an immutable empty list. Callers pass this
	 * result to addAll and never modify it.
	 */
	private List<Resource> getPoiIcons(PointInterest poi) {

		List<Resource> ret;

		if (poi.getIconTypeId() == 0) {
			ret = Collections.emptyList();
		} else {
			String[] cols = new String[]{Resource.FieldName.ICON_TYPE_ID.getName()};
			String[] vals = new String[]{String.valueOf(poi.getIconTypeId())};
			ret = dbHandler.getEntities(EntityType.RESOURCE, cols, vals, null);

			String packetName = getPacketName();

			for (Resource res: ret)
				res.setParentPacketName(packetName);
		}

		return ret;
	}

	/**
	 * Column list for every POI query here; its names must match the POI table's columns.
	 */
	private static String getPoiSelectionColumns() {

		return "id, parent_id, entity_id, category_id, type_node, name, poi_id, latitude, longitude, radius, "
				+ "icon_type_id, is_primary, multipoint_object_id, cluster_id";
	}

	/**
	 * The license check it may start answers asynchronously, so this call still sees the old
	 * "allowed" flag and throws until a check succeeds. PackageRemoteException must be a
	 * RemoteException subtype, since binder methods declaring only RemoteException propagate it.
	 */
	private void throwIfNotAllowed() throws PackageRemoteException {

		if (!isChecked()) beginLicenseCheckIfNeeded();

		if (!isAllowed()) throw new PackageRemoteException(new PackageNotAllowedException());
	}

	/**
	 * Returns true and stops the service only when no accepted download is outstanding.
	 */
	public boolean requestStop() {

		show30secondsToast("Requesting stop service");

		boolean ret = clientCount < 1;

		if (ret) {
			Log.i(TAG, "Service stop request satisfied, service is stopping now");
			clientCount = 0;
			stopSelf();
		} else {
			Log.i(TAG, "Service stop request rejected, service is busy");
		}

		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {

		// A new stub is created for each bind; every instance works on the same service state.
		return new IPackageDataService.Stub() {

			@Override
			public boolean deletePackages(String oldLocation) {
				Log.d(TAG, "Last location " + oldLocation);
				Log.d(TAG, "Last directory location" + String.valueOf(getDataDirectory(oldLocation)));

				File oldDirectory = getDataDirectory(oldLocation);

				if (oldDirectory != null && oldDirectory.exists()) {
					Log.d(TAG, "Deleting package files...");
					deleteRecursive(oldDirectory);
					return !oldDirectory.exists();
				} else {
					Log.d(TAG, "Nothing to delete.");
				}

				return false;
			}

			@Override
			public String getPackageLogs() {
				return getLogs();
			}

			@Override
			public boolean checkPackageAvaibleOnSdcard() throws RemoteException {
				boolean result;
				// True only when a secondary external directory exists and holds at least one
				// entry.
				if(getPathToExtSdcard() != null && getPathToExtSdcard().exists() && getPathToExtSdcard().listFiles().length>0) {
					Log.d(TAG, "There is packages on the sd card! "+getPackageName());
					result = true;
				} else {
					result = false;
				}
				return result;
			}

			@Override
			public String getDataKey() {
				// Returns the packet key saved after a successful download, or "" if none has been
				// saved.
				return prefs.getString(dataKey, "");
			}

			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				try {
					// Logs and rethrows, so binder failures show up in this service's log as well
					// as reaching the caller.
					return super.onTransact(code, data, reply, flags);
				} catch (RemoteException e) {
					Log.e(TAG, "PackageService got unexpected remote exception", e);

					throw e;
				}
			}

			@Override
			public boolean isLicenseChecked() throws RemoteException {
				return isChecked();
			}

			@Override
			public boolean requestStop() throws RemoteException {
				return PackageDataService.this.requestStop();
			}

			@Override
			public List<Resource> getResourcesByFeatureId(int featureId) throws RemoteException {

				throwIfNotAllowed();
				return getResources(featureId);

			}

			@Override
			public List<Excursion> getExcursions() throws RemoteException {

				throwIfNotAllowed();

				List<Excursion> result = dbHandler.getEntities(EntityType.EXCURSION);
				String packetName = getPacketName();

				for (Excursion excursion:result) {
					excursion.setParentPacketName(packetName);
					excursion.addResources(getResources(excursion));
				}

				return result;
			}

			@Override
			public List<PhraseItem> getPhraseItems() throws RemoteException {

				throwIfNotAllowed();

				List<PhraseItem> result = dbHandler.getEntities(EntityType.PHRASE);
				String packetName = getPacketName();

				for (PhraseItem excursion:result) {
					excursion.setParentPacketName(packetName);
					excursion.addResources(getResources(excursion));
				}

				return result;
			}

			@Override
			public boolean isUpdateAvailable(int newVersion) {
				// Any difference counts, not just a higher version. Since the stored default is
				// -1, a never-loaded package reports an update for every positive version.
				return getVersionCode() != newVersion;
			}

			@Override
			public boolean requestUpdate(final int newVersion, String storage) throws RemoteException {

				boolean result = false;
				Log.d(TAG, "updates requested for storage: " + storage);
				// Shows the denial toast before throwIfNotAllowed rejects the call.
				if (!isAllowed()) {
					show30secondsToast(R.string.package_unknown_source);
				}

				throwIfNotAllowed();

				// Checking and setting the flag under the service monitor lets only one of several
				// concurrent requests start a download. Example: stored version 3 with newVersion
				// 4 starts a load and returns true; newVersion 3 clears the flag and returns
				// false.
				synchronized (PackageDataService.this) {
				if (isDataLoadingInProgress) {
					Log.d(TAG, String.format("Package update request wasn't satisfied: "
							+ "package is already loading its data"));
				} else {
					isDataLoadingInProgress = true;

					int mVersion = getVersionCode();

					if (mVersion != newVersion) {
						Log.i(TAG, String.format("Package update request satisfied // currentVersion: %d; newVersion: %d; storage: %s",
								mVersion, newVersion, storage));

						result = true;
						clientCount++;

						// Stored before loading, because getStorageDir reads this preference to
						// choose the download directory.
						setStorageLocation(storage);
						retryCount = 0;
						loadPackageData(newVersion);
					} else {
						Log.i(TAG, String.format("Package update request wasn't satisfied: "
								+ "package is up-to-date // currentVersion: %d; newVersion: %d",
								mVersion, newVersion));
						isDataLoadingInProgress = false;
					}
				}
				}

				return result;
			}

			@Override
			public boolean isDataLoadingInProgress() throws RemoteException {
				// Reads the flag without the lock, so it may lag a concurrent update by a moment.
				return PackageDataService.this.isDataLoadingInProgress;
			}

			@Override
			public ParcelFileDescriptor getMapFile() throws RemoteException {

				throwIfNotAllowed();

				// The map is expected as map.map at the root of the current storage directory;
				// null is returned when it is absent.
				String fileName = String.format("%s/%s", getStorageDir().getAbsolutePath(), MAP_FILE_NAME);

				ParcelFileDescriptor pfd = null;

				try {
					pfd = ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
					Log.i(TAG, "Returning map file");
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Map file wasn't found");
				}

				return pfd;
			}

			@Override
			public boolean isDataLoaded() throws RemoteException {
				show30secondsToast("Data is loaded!");
				// True only after a download succeeded and BrowserDataService was started to hear
				// about it.
				return checkIsDataLoaded();
			}

			@Override
			public ParcelFileDescriptor getResourceData(Resource resource) {
				show30secondsToast("ParcelFile start");
				ParcelFileDescriptor fileDescriptor;
				File storageDir = getStorageDir();
				String infile = String.format("%s/%s", storageDir.getAbsolutePath(),
						resource.getPlainPath());
				File file = new File(infile);

				try {
					// Canonical paths resolve ".." and symlinks, so a plain path like "../x" that
					// lands outside storage is treated like a missing file and null is returned.
					if (!isInsideDirectory(storageDir, file)) {
						throw new FileNotFoundException(infile);
					}
					fileDescriptor = ParcelFileDescriptor.open(file,
							ParcelFileDescriptor.MODE_READ_ONLY);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					fileDescriptor = null;
				}
				return fileDescriptor;
			}

			@Override
			public List<PointInterest> getExcursionPois(Excursion excursion,
					int offset) throws RemoteException {

				throwIfNotAllowed();

				String selection = ExcursionPoiHandler.FieldName.TOUR_ID.getName();
				String arg = String.valueOf(excursion.getId());

				String packetName = getPacketName();

				List<PointInterest> result = new ArrayList<PointInterest>();

				ArrayList<ExcursionPoiHandler> tourPoiList = dbHandler.getEntities(EntityType.TOUR_POI_HANDLER, selection,
						arg, getPoiSelectionColumns());

				int size = tourPoiList.size();

				for (int i = offset; i < size; i++) {

					if (i - offset > MAXIMUM_TRANSACTION_LENGTH) {
						Log.i(TAG, "Maximum transaction length exceeds, returning now");
						break;
					}

					ExcursionPoiHandler handler = tourPoiList.get(i);

					selection = AbstractFeature.FieldName.ENTITY_ID.getName();

					arg = String.valueOf(handler.getPoiId());

					List<PointInterest> poiList =
							dbHandler.getEntities(EntityType.PACK_POI, selection, arg,
							getPoiSelectionColumns());

					// With several matches the first is used anyway; with none the handler is
					// skipped.
					if (poiList.size() > 1) {
						Log.e(TAG, String.format("found serveral pois \"%s\" for the single tour_poi \"%s\"", poiList, handler));
						Log.e(TAG, "Single tour_poi (handler) should refer to the single poi");
					} else if (poiList.isEmpty()) {
						Log.e(TAG, String.format("No any appropriate poi has been found for poi_handler \"%s\"", handler));
						continue;
					}

					PointInterest poi = poiList.get(0);
					poi.setParentPacketName(packetName);

					// The POI's own resources (no tour id, -1): its forewords and afterwords carry its id too and come once, below.
					List<Resource> resources = getResourcesByTourPoi(poi.getCategoryId(), -1);
					resources.addAll(getPoiIcons(poi));
					// Tour-specific resources are keyed by the handler's poi id together with its
					// tour id.
					resources.addAll(getResourcesByTourPoi(handler.getPoiId(), handler.getTourId()));

					// Sort order and tour id come from the handler, so the same POI can carry
					// different positions in different tours.
					poi.setIndex(handler.getSortOrder());
					poi.setTourId(handler.getTourId());

					poi.addResources(resources);
					result.add(poi);
				}

				return result;
			}

            @Override
            public String getPoiDescription(int poiId) throws RemoteException {

                throwIfNotAllowed();

                String selection = AbstractFeature.FieldName.CATEGORY_ID.getName();
                String arg = String.valueOf(poiId);

                // Matches by category id and returns the first row's description, or null when no
                // POI matches.
                List<PointInterest> poiList = dbHandler.getEntities(EntityType.PACK_POI, selection, arg);

                if (poiList.isEmpty()) {
                    return null;
                }

                return poiList.get(0).getDescription();
            }

            // Loads every POI, then returns a window of at most 200 starting at offset. For
            // example, offset 400 with 1000 POIs returns indices 400 to 599, and offset 400 with
            // 450 POIs returns 50.
            @Override
			public List<PointInterest> getPacketPois(int offset)
					throws RemoteException {

				throwIfNotAllowed();

				ArrayList<PointInterest> pois = dbHandler.getEntities(EntityType.PACK_POI,
						(String[]) null, null,
						getPoiSelectionColumns());
				List<PointInterest> ret = new ArrayList<PointInterest>(201);
				String packetName = getPacketName();

				int size = pois.size();

				for (int i = offset; i < size; i++) {

					if (i - offset > 199) {
						Log.i(TAG, "Maximum transaction length exceeds, returning now");
						break;
					}

					PointInterest poi = pois.get(i);
					poi.setParentPacketName(packetName);

					List<Resource> resources = getResources(poi);
					resources.addAll(getPoiIcons(poi));

					for (Resource resource : resources) {
						resource.setParentPacketName(getPacketName());
					}

					poi.addResources(resources);
					ret.add(poi);
				}

				return ret;
			}

            @Override
            public List<PointInterest> getPoisByCluster(ParcelableIntegerSet clusterIds) throws RemoteException {
                throwIfNotAllowed();

                String selection = PointInterest.FieldName.CLUSTER_ID.getName();

                List<PointInterest> ret = new ArrayList<PointInterest>();

                for (Integer id : clusterIds) {
                    List<PointInterest> sel = dbHandler.getEntities(EntityType.PACK_POI, selection, String.valueOf(id),
                            getPoiSelectionColumns());
                    ret.addAll(sel);
                }

                String packetName = getPacketName();

                for (PointInterest poi : ret) {
                    poi.setParentPacketName(packetName);

                    List<Resource> resources = getResources(poi);
                    resources.addAll(getPoiIcons(poi));

                    for (Resource resource : resources) {
                        resource.setParentPacketName(getPacketName());
                    }

                    poi.addResources(resources);
                }

                return ret;
            }

            @Override
			public Excursion getExcursionById(int categoryId)
					throws RemoteException {

				throwIfNotAllowed();

				String selection = AbstractFeature.FieldName.CATEGORY_ID.getName();
				String arg = String.valueOf(categoryId);

				List<Excursion> result = dbHandler.getEntities(EntityType.EXCURSION, selection, arg);
				String packetName = getPacketName();

				for (Excursion excursion:result) {
					excursion.setParentPacketName(packetName);
					excursion.addResources(getResources(excursion));
				}

				return result.isEmpty() ? null : result.get(0);
			}

			@Override
			public void clearVersion() throws RemoteException {

				Log.i(TAG, String.format("CLEAR VERSION has been requested to packet %s", getPacketName()));

				setVersionCode(-1);
				dbHandler.dropData();
				stopSelf();
			}

			@Override
			public List<PointInterest> getPoisByParentId(int parentId)
					throws RemoteException {

				throwIfNotAllowed();

				String selection = AbstractFeature.FieldName.PARENT_ID.getName();
				String arg = String.valueOf(parentId);

				List<PointInterest> ret = dbHandler.getEntities(EntityType.PACK_POI, selection,
						arg, getPoiSelectionColumns());
				String packetName = getPacketName();

				for (PointInterest poi : ret) {
					poi.setParentPacketName(packetName);

					List<Resource> resources = getResources(poi);
					resources.addAll(getPoiIcons(poi));

					for (Resource resource : resources) {
						resource.setParentPacketName(getPacketName());
					}

					poi.addResources(resources);
				}

				return ret;
			}

			@Override
			public void stop() {
				Log.i(TAG, "Stop() has been requested");

				try {
					if (zipDlTask != null) {
						zipDlTask.hideNotification();
						zipDlTask.setSoftCancelled();
						zipDlTask.get(); // waits for task complete
						zipDlTask = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				stopSelf();
			}
		};
	}

	@Override
	public void onDestroy() {
		show30secondsToast("onDestroy package service");
		if (zipDlTask != null) {
			zipDlTask.hideNotification();
			zipDlTask.setSoftCancelled();
			zipDlTask = null;

		}
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
			isLicenseCheckInProgress = false;
		}
		super.onDestroy();
		Log.i(TAG, "PACKAGE SERVICE DESTROYED");
	}

	/**
	 * Page bound for getExcursionPois, which stops once i - offset is greater than this value.
	 */
	public static final int MAXIMUM_TRANSACTION_LENGTH = 200;
	public static final String MAP_FILE_NAME = "map.map";

	private PackageDatabaseHandler dbHandler;

	/**
	 * Copies the file at in to out (destination first) in 8 KiB chunks. flush and sync force the
	 * data to disk before true is returned; any failure is logged and yields false.
	 */
	public static boolean transferFile(String out, String in) {

		FileOutputStream outStream = null;
		FileInputStream inStream = null;

		try {
			outStream = new FileOutputStream(out);
			inStream = new FileInputStream(in);

			byte[] buf = new byte[8192];
			int len;

			while ((len = inStream.read(buf)) != -1)
				outStream.write(buf, 0, len);

			outStream.flush();
			outStream.getFD().sync();

			outStream.close();
			inStream.close();

			return true;

		} catch (FileNotFoundException e) {
			Log.w(BrowserDataService.TAG, String.format("Can't copy resource file \"%s\" cause of %s", out, e.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			Log.w(BrowserDataService.TAG, String.format("Can't copy resource file \"%s\" cause of %s", out, e.getMessage()));
			e.printStackTrace();
		} finally {
			Util.closeQuietly(outStream);
			Util.closeQuietly(inStream);
		}

		return false;
	}

	/**
	 * Key passed to LicenseChecker; each concrete package subclass supplies its own.
	 */
	protected abstract String getKey();

	protected abstract String getPackageTitle();

	/**
	 * Each call is one download attempt and adds one to retryCount. The task is created and
	 * executed on the main handler, and its callbacks drive retries, the notice to
	 * BrowserDataService and the persisted state.
	 */
	protected void loadPackageData(final int newVersion) {

		show30secondsToast("Begining load package data");

		final Packet packet = new Packet();
		packet.setPacketPackage(getPackageName());
		packet.setTitle(getPackageTitle());

		retryCount++;

		show30secondsToast("Creating zip download task");

		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				final String downloadPath = getStorageDir().getAbsolutePath();

				zipDlTask = new ZipDlTask(PackageDataService.this, databaseHelper, packet, downloadPath,
						getStorage()) {

					@Override
					protected void onComplete(boolean downloadSucceeded) {

						show30secondsToast("onComplete downloading zip");

						Intent loadedIntent = new Intent("com.Melrario.intent.action.PACKAGE_LOADED");
						ComponentName component = ComponentName.unflattenFromString(
								"com.Melrario/com.Melrario.service.BrowserDataService");
						loadedIntent.setComponent(component);
						loadedIntent.putExtra("package_loaded_successful_key", downloadSucceeded);
						loadedIntent.putExtra("package_name", packet.getPacketPackage());

						if (downloadSucceeded) {
							// The packet key is persisted only on success; the intent still
							// carries the current key either way.
							prefs.edit().putString(dataKey, getPacketKey()).commit();
						}

						loadedIntent.putExtra("package_key", getPacketKey());

						if (!downloadSucceeded) {
							show30secondsToast("Error downloading zip!");
							// Below five attempts, another attempt is scheduled five seconds later
							// and this callback returns early. clientCount and the loading flag
							// stay as they are, so the update remains in progress across attempts.
							if (retryCount < MAX_RETRY_COUNT) {

								mainHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										Log.i(BaseHttpDownloadTask.TAG, "Starting package load retry, retry count: " + (MAX_RETRY_COUNT - retryCount));
										loadPackageData(newVersion);
									}
								}, RETRY_DURATION_MILLIS);

								show30secondsToast("Retrying download " + retryCount);
								return;
							} else {
								String title = null;
								String message = null;
								// After the last attempt fails, only NO_STORAGE and NO_SPACE add
								// an error title and message; other codes send the plain failure
								// intent.
								switch (getDownloadErrorCode()) {
								case NO_STORAGE:
									title = getString(R.string.notification_update_title_no_storage);
									message = getString(R.string.notification_update_message_no_storage);
									break;
								case NO_SPACE:
									title = getString(R.string.notification_update_title_no_space);
									message = getString(R.string.notification_update_message_no_space);
									break;
								default:
									break;
								}
								if (!(title == null || message == null)) {
									loadedIntent.putExtra("update_error_message", message);
									loadedIntent.putExtra("update_error_title", title);
								}
	
							}
						}

						show30secondsToast("Starting browser service");
						// A null result means no such service was found; in that case the new
						// version is not saved even after a successful download, and the next
						// request downloads again.
						ComponentName serviceComponent = startService(loadedIntent);

						if (serviceComponent != null) {
							Log.i(TAG, "Browser service started sucessfully to notify it");
							show30secondsToast("Browser service sucessfully started");
							if (downloadSucceeded) {
								Log.i(TAG, "Saving new version code as: " + newVersion);

								show30secondsToast("Saving new version code");
								setVersionCode(newVersion);
								setDataLoaded(true);
							}
						} else {
							Log.w(TAG, "Can't start browser service - no such service found");
						}

						// Runs on both success and final failure and balances the clientCount
						// increment made in requestUpdate.
						synchronized (PackageDataService.this) {
							clientCount--;
							isDataLoadingInProgress = false;
						}
					}

					@Override
                    protected void onCancelled() {
                        super.onCancelled();

                        show30secondsToast("Downloading canceled!");

                        // A cancelled download releases its client count and the loading flag just
                        // as a completed one does.
                        synchronized (PackageDataService.this) {
                            clientCount--;

                            isDataLoadingInProgress = false;
                        }
                    }
                };

				zipDlTask.execute();
			}
		});

		return;
	}

	private void setDataLoaded(boolean f) {
		show30secondsToast("Seting that data loaded");
		SharedPreferences prefs = getPreferences();
		prefs.edit().putBoolean(dataLoadedKey, f).commit();
	}

	private boolean checkIsDataLoaded() {
		show30secondsToast("Check that data is loaded");
		SharedPreferences prefs = getPreferences();
		return prefs.getBoolean(dataLoadedKey, false);
	}

	/**
	 * "extsdcard" and "sdcard" select external locations in getStorageDir and getDataDirectory;
	 * any other value means internal files storage.
	 */
	private void setStorageLocation(String storageLocation) {
		SharedPreferences prefs = getPreferences();
		prefs.edit().putString(storageLocKey, storageLocation).commit();
	}

	/**
	 * On KitKat and later it returns the first external files directory that differs from the
	 * primary one. Earlier versions read SECONDARY_STORAGE, then EXTERNAL_SDCARD_STORAGE, keep the
	 * part before the first colon (e.g. "/mnt/a:/mnt/b" gives "/mnt/a") and create an app
	 * directory there. Returns null when no secondary storage is found.
	 */
	private File getPathToExtSdcard(){

		File fpath = getExternalFilesDir(null);
		File path = null;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			File[] fs = getExternalFilesDirs(null);
			for(File f : fs) {
				if(f!=null && (fpath==null || !fpath.getAbsolutePath().equals(f.getAbsolutePath()))) {
					path = f;
					return f;
				}
			}
		} else {
			Log.d(TAG, "Android version < 4.4");
			String strSDCardPath = System.getenv("SECONDARY_STORAGE");
			if ((strSDCardPath == null) || (strSDCardPath.length() == 0)) {
				strSDCardPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
			}
			if (strSDCardPath != null) {
				if (strSDCardPath.contains(":")) {
					strSDCardPath = strSDCardPath.substring(0, strSDCardPath.indexOf(":"));
				}
				path = new File(strSDCardPath+"/Android/data/com."+mPacketName+"/");
				path.mkdirs();
				if (path.exists() && path.canWrite()) { }
			} else {
				Log.d(TAG, "There's not any external sd card");
			}
		}
		Log.d(TAG, "External sd card path is "+(path != null ? path.getAbsolutePath() : null));
		return path;
	}


	/**
	 * This overload only writes a debug log line; only the int overload shows toasts.
	 */
	private void show30secondsToast(String string) {
		Log.d(TAG, string);
	}

	/**
	 * Reads the saved storage choice, which defaults to "sdcard"; getExternalFilesDir(null)
	 * returns null when shared storage is unavailable.
	 */
	private File getStorageDir() {
		final File result;
		String place = getStorage();
		Log.d(TAG, "place "+place);
		if ("extsdcard".equals(place)){
			result = getPathToExtSdcard();
		} else if ("sdcard".equals(place)) {
			Log.d(TAG, "Will be installed into sd card " + getExternalFilesDir(null));
			result = getExternalFilesDir(null);
		} else {
			Log.d(TAG, "Internal storage (/storage/data/data) " + getFilesDir());
			result = getFilesDir();
		}

		return result;
	}
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops a sibling such as "/files2/x" from passing as inside
			// "/files".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			// Paths that cannot be resolved count as outside.
			return false;
		}
	}

	/**
	 * Deletes children first, because File.delete cannot remove a directory that is not empty; a
	 * null child listing is simply skipped.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				File[] children = fileOrDirectory.listFiles();
				if (children != null) {
					for (File child : children) {
						deleteRecursive(child);
					}
				}
			}
			fileOrDirectory.delete();
		}
	}
	/**
	 * Same mapping as getStorageDir, but from an explicit storage name, so deletePackages can
	 * reach a location that is no longer saved.
	 */
	private File getDataDirectory(String storage){
		Log.d(TAG, "place "+storage);
		final File result;
		if ("extsdcard".equals(storage)){
			Log.d(TAG, "Deleting from external sd card");
			result = getPathToExtSdcard();
		} else if ("sdcard".equals(storage)) {
			Log.d(TAG, "Deleting from device sd " + getExternalFilesDir(null));
			result = getExternalFilesDir(null);
		} else {
			Log.d(TAG, "Deleting from storage (/storage/data/data) " + getFilesDir());
			result = getFilesDir();
		}

		return result;
	}

	private String getStorage() {
		SharedPreferences prefs = getPreferences();
		return prefs.getString(storageLocKey, "sdcard");
	}

	private void setVersionCode(int verionCode) {
		SharedPreferences prefs = getPreferences();
		prefs.edit().putInt(versionKey, verionCode).commit();
	}

	private int getVersionCode() {
		SharedPreferences prefs = getPreferences();
		// -1 means no data has been loaded, or the version was cleared.
		return prefs.getInt(versionKey, -1);
	}

	/**
	 * Recomputed on every call; gives the same value as mPacketName.
	 */
	public String getPacketName() {

		String packageName = getPackageName();

		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

    /**
     * Dumps logcat in threadtime format, where each line begins with date, time and process id. It
     * keeps only lines whose third field equals this process's id, each followed by a blank line.
     * On error it logs and returns whatever was collected.
     */
    private String getLogs() {

        StringBuilder sb = new StringBuilder();

        String myPid = "" + android.os.Process.myPid();
        String line;

        try {
            String[] lpCommand = { "logcat", "-d", "-v", "threadtime" };
            java.lang.Process process = Runtime.getRuntime().exec(lpCommand);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            while ((line = bufferedReader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && fields[2].equals(myPid)) {
                    sb.append(line + "\n\n");
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            Log.e("Error code", e.toString());
        }

        return sb.toString();
    }
}

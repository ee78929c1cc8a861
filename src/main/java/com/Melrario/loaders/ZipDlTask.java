/*
 * Downloads a content package archive over an HTTP POST, resuming a partial file when possible,
 * then unpacks it and replaces the stored package data with what the archive holds. createRequest
 * decides whether and from where to resume, using a sidecar ".download" info file. handleResponse
 * pulls the package key, Last-Modified value and byte range from the response headers, and
 * loadData writes the body into the archive at the range offset while keeping the info file in
 * step. executeInBackground checks that the archive is complete, unzips it, parses its XML files
 * and rewrites both the database handler tables and the ORM tables, then deletes files left over
 * from the previous install. Progress goes to an ongoing notification built in onPreExecute.
 * Cancellation is a soft flag checked between steps, and subclasses receive the outcome through
 * onComplete.
 */
package com.Melrario.loaders;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionPoiHandler;
import com.Melrario.dao.Packet;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.R;
import com.Melrario.dao.Resource;
import com.Melrario.db.AbstractDatabaseHandler;
import com.Melrario.db.PackageDatabaseHandler;
import com.Melrario.orm.DatabaseHelper;
import com.Melrario.orm.dao.PoiDao;
import com.Melrario.orm.dao.ResourceDao;
import com.Melrario.orm.tables.PoiEntity;
import com.Melrario.orm.tables.ResourceEntity;
import com.Melrario.service.Crypto;
import com.Melrario.service.PackageDataService;
import com.Melrario.util.DownloadInfo;
import com.Melrario.util.StringEntity;
import com.Melrario.util.Util;
import com.Melrario.xml.ExcursionParserHandler;
import com.Melrario.xml.PhraseParserHandler;
import com.Melrario.xml.PoiParserHandler;
import com.Melrario.xml.ResourceParserHandler;
import com.Melrario.xml.TourPoisParserHandler;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subclasses only supply onComplete; the download, unpack and import steps are all driven by the
 * overridden BaseHttpDownloadTask callbacks below.
 */
public abstract class ZipDlTask extends BaseHttpDownloadTask {
    /**
     * Free space must be strictly greater than this multiple of the remaining download size, e.g.
     * 10 MB still to load needs more than 20 MB free.
     */
    private static final int REQUIRED_PACKAGE_SPACE_MODIFIER = 2;
    /**
     * 128 KiB (131072 bytes); unpacked images at or above this entry size are considered for
     * downscaling.
     */
    private static final int IMAGE_SIZE_TO_ADJUST = 128 * 1024;

    /**
     * Compared case-sensitively against the text after the last dot, so "photo.JPG" is not
     * matched.
     */
    private static final List<String> IMAGE_EXTENSIONS = Collections.unmodifiableList(Arrays.asList(new String[] {
            "jpg", "jpeg", "gif", "png", "bmp"
    }));

    /**
     * Appended to the archive path to name its info file, e.g. rootDir/content.zip.download.
     */
    private static final String FILE_DOWNLOAD_INFO_POSTFIX = ".download";
    /**
     * Matches a whole string made only of standard Base64 groups of four characters, with optional
     * "=" or "==" padding at the end.
     */
    private static final Pattern BASE64_KEY_PATTERN = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    private Context context;
    private Packet packet;
    private String rootDir;
    /**
     * Paths of the files unpacked in the current run; clean compares the previous install's list
     * against it, and it is stored as the new list.
     */
    private List<StringEntity> writtenFiles;
    /**
     * Loaded in createRequest or created in handleResponse; holds the expected total size, the
     * package key, the Last-Modified value and the archive length saved as its hash.
     */
    private DownloadInfo downloadInfo;
    /**
     * Start offset from the Content-Range header; stays 0 when the server sends the whole body,
     * and loadData seeks to it before writing.
     */
    private long rangeStart;
    private long rangeEnd;
    private NotificationManager manager;
    private NotificationCompat.Builder notificationBuilder;
    private WindowManager windowManager;
    private File zipFile;
    private List<PointInterest> packPois;
    private List<ExcursionPoiHandler> tourPois;
    private List<Resource> resources;
    private List<Excursion> excursions;
    private List<PhraseItem> phrases;
    /**
     * Key decrypted from the Set-Cookie header; it is copied into downloadInfo, from which
     * packetKey is later set.
     */
    private String packageKey;
    private String onProgressCompleteText;
    /**
     * Starts at -1 so the first progress value, even 0, is shown.
     */
    private int lastProgress = -1;
    private long lastProgressUpdateTime;

    private int notificationId;
    private boolean notificationCancelled;
    /**
     * Soft-cancel flag polled by the download loop, the unzip loop and between import steps.
     */
    private boolean cancelled;
    private String packetKey;
    /**
     * Set by any failing step and by any error code other than NONE; it alone decides the value
     * passed to onComplete.
     */
    private boolean failed;
    private DownloadErrorCode mDownloadErrorCode = DownloadErrorCode.NONE;
    private DatabaseHelper databaseHelper;
    private String storage;

    public ZipDlTask(Context context, DatabaseHelper databaseHelper, Packet packet,
                     String rootDir, String storage) {
        this.context = context;
        this.packet = packet;
        this.rootDir = rootDir;
        this.databaseHelper = databaseHelper;
        this.storage = storage;
        // Same path that unzipContent rebuilds; all download and resume logic works on this one
        // archive file.
        zipFile = new File(String.format("%s/%s", rootDir, "content.zip"));

        writtenFiles = new ArrayList<StringEntity>();
        // The POST body is the device security parameters plus the package name.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(DeviceDataGetter.getSecurityPostParams(context));
        params.add(new BasicNameValuePair("package", packet.getPacketPackage()));

        // Derived from the package name, so tasks for the same package share one notification
        // slot.
        notificationId = packet.getPacketPackage().hashCode();
        setUrl("https://downloads.example/content");
        setParams(params);
    }

    /**
     * Builds the POST and uses the info file to choose between no request, a fresh download and a
     * resumed one. If the archive already has the recorded full size it returns null. Otherwise,
     * if an info file exists, its stored hash (the archive length when last saved) is compared
     * with the current length; a mismatch deletes both files and sends the request without a Range
     * header, while a match asks for bytes from the current length on, e.g. "bytes=524288-" for a
     * 512 KiB partial file.
     */
    @Override
    protected HttpPost createRequest(String url, final List<NameValuePair> params) throws Exception {
        Log.d(TAG, "Creating url-request " + url);
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        File zipDownloadInfoFile = new File(zipFile.getAbsolutePath() + FILE_DOWNLOAD_INFO_POSTFIX);
        downloadInfo = DownloadInfo.load(zipDownloadInfoFile);

        if (zipFile.exists()) {
            long length = zipFile.length();
            // A non-empty archive whose length equals the saved total is complete, so nothing is
            // requested.
            if (length != 0 && length == downloadInfo.getDownloadSize()) {
                request = null;
            } else if (zipDownloadInfoFile.exists()) {
                Log.d(TAG, "Download file exist!");
                // The hash here is the archive length as text, the same value every save call
                // writes.
                final String actualFileHash = String.valueOf(zipFile.length());
                final String onFileHash = downloadInfo.getHash();

                if (!onFileHash.equals(actualFileHash)) {
                    zipDownloadInfoFile.delete();
                    zipFile.delete();

                    Log.w(TAG, String.format("Download info file invalidated: %s; (file_hash: %s; info_hash: %s)",
                            zipDownloadInfoFile.getAbsolutePath(),
                            actualFileHash,
                            onFileHash));
                } else {
                    // Resumes after the last byte on disk and sends the saved Last-Modified value
                    // with it.
                    request.addHeader("Range", "bytes=" + zipFile.length() + "-");
                    request.addHeader("IfRange", downloadInfo.getLastModifiedHeader());
                }
            }
        }

        return request;
    }

    /**
     * Reads the package key, Last-Modified and Content-Range headers from the response. It must
     * run before loadData, which relies on downloadInfo being non-null and on rangeStart and
     * packageKey being set.
     */
    @Override
    protected void handleResponse(HttpResponse response) {
        super.handleResponse(response);

        final String downloadInfoFilePath = zipFile.getAbsolutePath() + FILE_DOWNLOAD_INFO_POSTFIX;
        // No info was loaded, so a fresh one is made for this archive and info path with an empty
        // hash.
        if (downloadInfo == null) {
            downloadInfo = DownloadInfo.create(zipFile.getAbsolutePath(),
                    downloadInfoFilePath,
                    "");
        }

        Log.d(TAG, "Getting all headers");

        for (Header header : response.getAllHeaders()) {
            if (header.getName().equals("Set-Cookie")) {
                String cookie = header.getValue();
                if (!TextUtils.isEmpty(cookie) && BASE64_KEY_PATTERN.matcher(cookie).matches()) {
                    // a Base64 cookie carries the package key, encrypted with the device id
                    try {
                        // Only a Base64 decoding failure is caught here; other exceptions from the
                        // decryption step pass on.
                        byte[] value = Base64.decode(header.getValue());
                        value = Crypto.decode(DeviceDataGetter.getDeviceId(context), value);
                        packageKey = new String(value);
                        // A key already in the info is kept, so a resumed download keeps the key
                        // from its first response.
                        if (!TextUtils.isEmpty(packageKey) && TextUtils.isEmpty(downloadInfo.getKey())) {
                            downloadInfo.setKey(packageKey);
                        }
                    } catch (Base64DecoderException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (header.getName().equals("Last-Modified")) {
                downloadInfo.setLastModifiedHeader(header.getValue());
                try {
                    // Each save records the archive length at that moment as the hash that
                    // createRequest later compares.
                    downloadInfo.save(String.valueOf(zipFile.length()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (header.getName().equals("Content-Range")) {
                try {
                    String range = header.getValue();
                    // For "bytes 100-999/1000" this leaves " 100-999/1000", the split gives "
                    // 100-999" and then " 100" and "999", so rangeStart is 100 and rangeEnd is
                    // 999.
                    range = range.substring("bytes".length());
                    String[] parts = range.split("/");

                    if (parts.length == 2) {
                        parts = parts[0].split("-");

                        if (parts.length == 2) {
                            rangeStart = Long.parseLong(parts[0].trim());
                            rangeEnd = Long.parseLong(parts[1].trim());

                            Log.i(TAG, "Content-Range: " + rangeStart + " - " + rangeEnd);
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Can't parse content-range");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Multiplies available blocks by block size in a long to get free bytes at path, then applies
     * the space modifier to packageSize.
     */
    private boolean checkSpaceAvailability(final String path, final int packageSize) {
        StatFs statFs = new StatFs(path);
        long sz = statFs.getAvailableBlocks();
        sz *= statFs.getBlockSize();

        return sz > packageSize * REQUIRED_PACKAGE_SPACE_MODIFIER;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        initNotification();
    }

    /**
     * Scales a bitmap down to fit the default display while keeping its aspect ratio; a bitmap
     * that already fits is returned unchanged. For a 720x1280 display and a 1440x1280 image the
     * ratios are 0.5 and 1.0, so the smaller 0.5 gives 720x640.
     */
    private Bitmap adjustBitmapSize(Bitmap src) {
        if (windowManager == null) {
            windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        }
        final Display display = windowManager.getDefaultDisplay();
        final float width = display.getWidth();
        final float height = display.getHeight();
        final float bitmapWidth = src.getWidth();
        final float bitmapHeight = src.getHeight();
        float resize;
        Bitmap resized = null;

        if (bitmapWidth > width || bitmapHeight > height) {
            final float xBorderRatio = width / bitmapWidth;
            final float yBorderRatio = height / bitmapHeight;

            if (xBorderRatio < 1 || yBorderRatio < 1) {
                // The smaller ratio makes both sides fit; the larger would leave one side over the
                // display size.
                resize = Math.min(xBorderRatio, yBorderRatio);

                final int resizedWidth = (int)(bitmapWidth * resize);
                final int resizedHeight = (int)(bitmapHeight * resize);

                resized = Bitmap.createScaledBitmap(src, resizedWidth, resizedHeight, false);
                src = resized;
            }
        }

        return src;
    }

    /**
     * Rewrites a large unpacked image in place at display size. It returns true for any file that
     * passes the extension and size test, whether or not it was rewritten. A size of -1, which
     * ZipEntry reports when the size is unknown, fails the test.
     */
    private boolean handleImageUnpack(String file, long sz) {
        final int dotIndex = file.lastIndexOf('.');
        final String extension = file.substring(dotIndex + 1);
        boolean skipEntryRead = false;

        if (IMAGE_EXTENSIONS.contains(extension) && sz >= IMAGE_SIZE_TO_ADJUST) {
            File image = new File(file);
            InputStream is = null;
            OutputStream os = null;
            Bitmap src;
            Bitmap result;

            try {
                is = new BufferedInputStream(new FileInputStream(image));
                src = BitmapFactory.decodeStream(is);
                if (src != null) {
                    result = adjustBitmapSize(src);
                    // The file is only rewritten when a scaled copy was made; adjustBitmapSize
                    // returns the same object when no scaling was needed.
                    if (result != null && result != src) {
                        os = new BufferedOutputStream(new FileOutputStream(image));
                        // The output is always JPEG at quality 60, whatever the original extension
                        // was.
                        result.compress(Bitmap.CompressFormat.JPEG, 60, os);
                        os.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            skipEntryRead = true;
        }

        return skipEntryRead;
    }

    /**
     * Extracts every entry of the archive into rootDir, records each written path in writtenFiles
     * and downscales large images. It returns false on soft cancel, on an archive with no written
     * entries, or on an I/O error; an error message containing ENOSPC also sets the NO_SPACE code,
     * which marks the task failed.
     */
    private boolean unzipContent(final Context context) {
        ZipInputStream zis = null;
        boolean success = true;

        // Cleared first so the list holds only files from this run.
        writtenFiles.clear();

        File zip = new File(String.format("%s/%s", rootDir, "content.zip"));
        Log.d(TAG, "Unzipping into: " + rootDir);

        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip.getAbsolutePath())));

            ZipEntry ze;
            int count;
            int totalNToFiles = 0;
            byte[] buffer = new byte[8192];
            // Canonical form with a trailing separator, so a sibling such as "rootDir2" cannot
            // pass the prefix check below.
            String rootPath = new File(rootDir).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                if (isSoftCancelled()) {
                    zis.close();
                    return false;
                }

                String filename = rootDir + File.separatorChar + ze.getName();

                // entries must not be written outside of the package directory
                if (!new File(filename).getCanonicalPath().startsWith(rootPath)) {
                    // Skipped entries are not counted, so an archive whose entries are all skipped
                    // counts as empty.
                    zis.closeEntry();
                    continue;
                }

                OutputStream os = new BufferedOutputStream(new FileOutputStream(filename));

                try {
                    while ((count = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                } finally {
                    os.close();
                }
                writtenFiles.add(new StringEntity(filename));
                totalNToFiles++;
                zis.closeEntry();
                // Runs after the output stream is closed, so the image is decoded from the
                // complete file.
                handleImageUnpack(filename, ze.getSize());
            }

            if (totalNToFiles < 1) {
                // An empty archive is deleted so the next attempt downloads it again instead of
                // reusing it.
                zip.delete();
                Log.i(PackageDataService.TAG, "zip deleted");
                Log.w(PackageDataService.TAG, "Received ZIP content is empty");
                setFailed(true);
                success = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            Log.e(TAG, e.getClass().getSimpleName());
            Log.e(TAG, e.getMessage());

            if (e.getMessage().contains("ENOSPC")) {
                setDownloadErrorCode(DownloadErrorCode.NO_SPACE);
            }

            e.printStackTrace();
            success = false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Deletes files listed in the previous install that this run did not write again, using
     * contains on writtenFiles to test membership. It needs downloadInfo to be set, because the
     * info file path comes from it.
     */
    private void clean(List<StringEntity> oldFiles) {
        for (StringEntity entity : oldFiles) {
            if (!writtenFiles.contains(entity)) {
                File file = new File(entity.getString());
                file.delete();
            }
        }

        // the unpacked archive is no longer needed, so we delete it
        zipFile.delete();
        Log.d(PackageDataService.TAG, "zip deleted");

        // and remove corresponding zip download info file if any
        File downloadInfoFile = new File(downloadInfo.getInfoFilePath());
        downloadInfoFile.delete();
        Log.d(PackageDataService.TAG, "zip download info deleted");
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * Runs after the download and turns the archive into stored package data. The archive length
     * must equal the saved total size and a key must be present, or the task fails without
     * unzipping. Between steps it returns early on soft cancel, leaving stored data as it was.
     */
    @Override
    protected void executeInBackground(long streamLength) {
        // 100 switches the notification to the install title with an indeterminate bar.
        publishProgress(100);

        if (downloadInfo == null ||
                downloadInfo.getDownloadSize() != zipFile.length() ||
                TextUtils.isEmpty(downloadInfo.getKey())) {

            setFailed(true);
            Log.d(TAG, "ZipDlTask: failed to download package data, zip file: " +
                    zipFile.getAbsolutePath());

            return;
        } else {
            // The key saved in the info file becomes the packet key exposed through getPacketKey.
            setPacketKey(downloadInfo.getKey());
        }

        if (isSoftCancelled()) {
            return;
        }

        if (!unzipContent(context)) {
            Log.e(TAG, "unpack package interrupted or zip content corrupted");
            setFailed(true);
            return;
        }

        if (TextUtils.isEmpty(downloadInfo.getKey())) {
            Log.e(TAG, "key is empty");
            setFailed(true);
            return;
        }

        if (isSoftCancelled()) {
            return;
        }

        Log.d(TAG, "parsing pois..");

        // The XML files are parsed in a fixed order: poi.xml, tour_pois.xml, resource.xml,
        // tours.xml, then phrases.xml.
        packPois = XmlDataParserHelper.retrieveElements(
                PoiParserHandler.class,
                rootDir,
                "poi.xml");

        if (isSoftCancelled()) {
            return;
        }

        Log.d(TAG, "parsing tour pois..");

        tourPois = XmlDataParserHelper.retrieveElements(
                TourPoisParserHandler.class,
                rootDir,
                "tour_pois.xml");

        if (isSoftCancelled()) {
            return;
        }

        Log.d(TAG, "parsing resources..");

        resources = XmlDataParserHelper.retrieveElements(
                ResourceParserHandler.class,
                rootDir,
                "resource.xml");

        if (isSoftCancelled()) {
            return;
        }

        Log.d(TAG, "parsing excursions..");

        excursions = XmlDataParserHelper.retrieveElements(
                ExcursionParserHandler.class,
                rootDir,
                "tours.xml");

        if (isSoftCancelled()) {
            return;
        }

        Log.d(TAG, "parsing phrasebook..");

        phrases = XmlDataParserHelper.retrieveElements(
                PhraseParserHandler.class,
                rootDir,
                "phrases.xml");

        PackageDatabaseHandler databaseHandler =
                PackageDatabaseHandler.getInstance(context);

        Log.d(TAG, "mapping forewords & afterwords..");

        // destructive code - mapping forewords & afterwords to resources
        for (ExcursionPoiHandler handler : tourPois) {
            if (handler.getFwdForeword() != null) {
                resources.add(new Resource(handler.getPoiId(),
                        handler.getTourId(),
                        handler.getFwdForeword(),
                        Resource.ResourceType.FwdForeword
                ));
            }
            if (handler.getFwdAfterword() != null) {
                resources.add(new Resource(handler.getPoiId(),
                        handler.getTourId(),
                        handler.getFwdAfterword(),
                        Resource.ResourceType.FwdAfterword
                ));
            }
            if (handler.getBwdForeword() != null) {
                resources.add(new Resource(handler.getPoiId(),
                        handler.getTourId(),
                        handler.getBwdForeword(),
                        Resource.ResourceType.BwdForeword
                ));
            }
            if (handler.getBwdAfterword() != null) {
                resources.add(new Resource(handler.getPoiId(),
                        handler.getTourId(),
                        handler.getBwdAfterword(),
                        Resource.ResourceType.BwdAfterword
                ));
            }
        }

        Log.d(TAG, "mapping multipoi descriptions..");

        // Runs before the data is written, so children are stored with their primary poi's name
        // and description.
        adjustChildrenMultipoi(packPois);

        // The previous file list is read before dropData runs, so clean can compare it with the
        // files just written.
        final List<StringEntity> oldFiles = databaseHandler.getEntities(
                AbstractDatabaseHandler.EntityType.STRNIG_ENTITY);

        Log.d(TAG, "refresh data..");

        databaseHandler.dropData();
        databaseHandler.addEntities(
                AbstractDatabaseHandler.EntityType.EXCURSION, excursions);
        databaseHandler.addEntities(
                AbstractDatabaseHandler.EntityType.RESOURCE, resources);
        databaseHandler.addEntities(
                AbstractDatabaseHandler.EntityType.PACK_POI, packPois);
        databaseHandler.addEntities(
                AbstractDatabaseHandler.EntityType.TOUR_POI_HANDLER, tourPois);
        databaseHandler.addEntities(
                AbstractDatabaseHandler.EntityType.PHRASE, phrases);
        // The files written by this run are stored as the new list for the next install to compare
        // against.
        databaseHandler.addEntities(
                AbstractDatabaseHandler.EntityType.STRNIG_ENTITY, writtenFiles);

        PoiDao dao = (PoiDao) databaseHelper.getDaoImpl(PoiEntity.class);
        // The ORM poi table is redefined from the same parsed list; a false result fails the task
        // before resources are touched.
        if (!dao.redefineEntities(packPois)) {
            setFailed(true);
            return;
        }

        ResourceDao resourceDao = (ResourceDao) databaseHelper.getDaoImpl(ResourceEntity.class);
        if (!resourceDao.redefineEntities(resources)) {
            setFailed(true);
            return;
        }
        try {
            // Poi icons are adjusted from the poi rows just redefined; an SQLException here is
            // only logged and does not fail the task.
            resourceDao.adjustPoiIcons(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "clean trash..");

        // Cleaning runs last, after every store step succeeded, so old files are only removed once
        // new data is in place.
        clean(oldFiles);
    }

    /**
     * selects only primary pois
     */
    private List<PointInterest> selectPrimaryPois(List<PointInterest> poiPool) {
        // Filtering is done by Util.PRIMARY_POIS_FILTER, so which pois count as primary is decided
        // there.
        return Util.filter(poiPool, Util.PRIMARY_POIS_FILTER);
    }

    /**
     * selects multipoi child pois with corresponding multipoi object id
     */
    private List<PointInterest> selectChildren(PointInterest primaryPoi, List<PointInterest> poiPool) {
        // Throws IllegalArgumentException for a non-primary poi. The result includes the primary
        // poi itself, since it shares its own multipoint object id; for id 7 every poi with id 7
        // is returned.
        if (!Util.PRIMARY_POIS_FILTER.apply(primaryPoi)) {
            throw new IllegalArgumentException("The specified poi is not primary");
        } else {
            final List<PointInterest> multipois = new ArrayList<>();
            final int multipoiObjectId = primaryPoi.getMultipointObjectId();

            for (PointInterest poi : poiPool) {
                if (multipoiObjectId == poi.getMultipointObjectId()) {
                    multipois.add(poi);
                }
            }

            return multipois;
        }
    }

    /**
     * sets descriptions and names of the corresponding to the specified poi
     * children and stores them in the same pool of pois
     *
     * @param poiPool list of loaded pois
     */
    private void adjustChildrenMultipoi(List<PointInterest> poiPool) {
        // Copies each primary poi's name and description onto every poi sharing its multipoint
        // object id, changing the objects in poiPool in place.
        final List<PointInterest> primaryPois = selectPrimaryPois(poiPool);

        for (PointInterest primary : primaryPois) {
            List<PointInterest> children = selectChildren(primary, poiPool);

            for (PointInterest poi : children) {
                poi.setName(primary.getName());
                poi.setDescription(primary.getDescription());
            }
        }
    }

    /**
     * Called from onPostExecute with true exactly when the failed flag is unset.
     */
    protected abstract void onComplete(boolean success);

    /**
     * Logs the outcome, passes the result on, then cancels the progress notification. A soft
     * cancel changes only the log line; the value given to onComplete depends on the failed flag.
     */
    @Override
    protected void onPostExecute(Long result) {
        if (isSoftCancelled() || isFailed()) {
            Log.w(TAG, String.format("Package \"%s\": data was not loaded properly", packet));
        } else {
            Log.i(TAG, String.format("Package \"%s\" successfully loaded", packet));
        }

        onComplete(isFailed() ? false : true);
        hideNotification();
    }

    /**
     * Writes the response body into the archive at rangeStart and returns the number of bytes
     * read. On a fresh download (rangeStart 0) or an unknown total, the stream length becomes the
     * total size and the key is saved first. Missing storage or too little space throw
     * IllegalStateException after setting an error code, as does a soft cancel during the read;
     * the finally block saves the info with the current archive length either way, so a later
     * createRequest can resume from it.
     */
    @Override
    public long loadData(BufferedInputStream is) {
        Log.d(TAG, "Load data from stream");
        RandomAccessFile file = null;
        long readSz = 0;
        long alreadyLoaded = zipFile.length();

        try {
            if (rangeStart == 0 || downloadInfo.getDownloadSize() == 0) {
                long streamLength = getStreamLength();
                downloadInfo.setDownloadSize((int) streamLength);
                downloadInfo.setKey(packageKey);

                downloadInfo.save(String.valueOf(zipFile.length()));
            }

            if (!Util.checkStorageAvailability(storage)) {
                setDownloadErrorCode(DownloadErrorCode.NO_STORAGE);
                throw new IllegalStateException("Storage is not available");
            }

            String spacePath = zipFile.getAbsolutePath();
            spacePath = spacePath.substring(0, spacePath.lastIndexOf(File.separator));
            // Space is checked only for the bytes still missing, i.e. the total size minus what is
            // already on disk.
            if (!checkSpaceAvailability(spacePath, (int) (downloadInfo.getDownloadSize() - zipFile.length()))) {
                setDownloadErrorCode(DownloadErrorCode.NO_SPACE);
                throw new IllegalStateException("No required space available");
            }

            // Without a key nothing is written and 0 is returned; executeInBackground then fails
            // because the key is empty.
            if (TextUtils.isEmpty(downloadInfo.getKey())) {
                Log.e(TAG, "Can't resolve package key");
                return 0;
            }

            file = new RandomAccessFile(zipFile, "rw");
            // For a full body rangeStart is 0, so the archive is overwritten from its start.
            file.seek(rangeStart);

            int count;
            byte[] buffer = new byte[8192];

            while ((count = is.read(buffer)) > 0) {
                file.write(buffer, 0, count);
                readSz += count;

                // Progress counts bytes already on disk: with 400 KB loaded, rangeStart 400 KB and
                // a 600 KB stream, after 300 KB read this is 700/1000, i.e. 70.
                publishProgress((int) (((double) (rangeStart + readSz) /
                        (alreadyLoaded + getStreamLength())) * 100));

                if (isSoftCancelled()) {
                    throw new IllegalStateException("read cancelled");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                downloadInfo.save(String.valueOf(zipFile.length()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return readSz;
    }

    /**
     * Throttles notification updates: a value is shown only if it is higher than the last one and
     * more than a second has passed, while 100 always passes. With 40 shown at 0 s, 45 at 0.5 s is
     * dropped and 47 at 1.2 s is shown.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];

        if (progress > lastProgress || progress == 100) {
            long now = System.currentTimeMillis();
            if (now - lastProgressUpdateTime > 1000 || progress == 100) {
                Log.d(TAG, "Progress: " + progress + ", last progress: " + lastProgress);

                lastProgressUpdateTime = now;
                lastProgress = progress;

                if (progress == 100) {
                    notificationBuilder.setContentTitle(onProgressCompleteText);
                    notificationBuilder.setProgress(0, 0, true);
                } else {
                    notificationBuilder.setProgress(100, progress, false);
                }

                // Once hideNotification has run, later updates are not reposted, so a late
                // progress call cannot bring the notification back.
                if (!notificationCancelled) {
                    manager.notify(notificationId, notificationBuilder.build());
                }
            }
        }
    }

    /**
     * Needs manager, which is only set in initNotification, so it must run after onPreExecute.
     */
    public void hideNotification() {
        notificationCancelled = true;
        manager.cancel(notificationId);
    }

    /**
     * Builds the ongoing progress notification from string resources, putting the packet title
     * into any that contain "%s". Tapping it sends a broadcast with the package download display
     * action. It must run before any progress update, since those use notificationBuilder and
     * manager.
     */
    private void initNotification() {
        String title = context.getResources().getString(R.string.package_load_title);
        String ticker = context.getResources().getString(R.string.package_prepare_load_title);
        // Kept in a field because onProgressUpdate swaps it in as the title once progress reaches
        // 100.
        onProgressCompleteText = context.getResources().getString(R.string.package_install_title);

        if (title.contains("%s")) {
            title = String.format(title, packet.getTitle());
        }
        if (ticker.contains("%s")) {
            ticker = String.format(ticker, packet.getTitle());
        }
        if (onProgressCompleteText.contains("%s")) {
            onProgressCompleteText = String.format(onProgressCompleteText, packet.getTitle());
        }

        Intent downloadInfoIntent = new Intent("com.Melrario.intent.action.DISPLAY_PACKAGE_DOWNLOAD");
        PendingIntent info = PendingIntent.getBroadcast(context, 0,
                downloadInfoIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(info);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setProgress(100, 0, false);

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean isSoftCancelled() {
        return cancelled;
    }

    /**
     * cancel(false) does not interrupt the running work; the download, unzip and import steps stop
     * by polling the cancelled flag.
     */
    public void setSoftCancelled() {
        cancelled = true;
        cancel(false);
    }

    public DownloadErrorCode getDownloadErrorCode() {
        return mDownloadErrorCode;
    }

    /**
     * Any code other than NONE also marks the task failed; setting NONE leaves the failed flag as
     * it is.
     */
    public void setDownloadErrorCode(DownloadErrorCode mDownloadErrorCode) {
        this.mDownloadErrorCode = mDownloadErrorCode;
        if (mDownloadErrorCode != DownloadErrorCode.NONE) {
            setFailed(true);
        }
    }

    public String getPacketKey() {
        return packetKey;
    }

    /**
     * Set from the downloaded info's key once executeInBackground has found the archive complete.
     */
    public void setPacketKey(String packetKey) {
        this.packetKey = packetKey;
    }

    /**
     * NO_SPACE comes from the space check or an ENOSPC unzip error, and NO_STORAGE from the
     * storage availability check in loadData.
     */
    public enum DownloadErrorCode {
        NONE,
        GENERIC,
        NO_SPACE,
        NO_STORAGE
    }
}

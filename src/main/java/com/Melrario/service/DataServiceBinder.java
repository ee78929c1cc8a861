/*
 * Exposes the data service to in-process clients as an Android Binder whose methods read packets,
 * localities, excursions and points of interest from the service's database, and fan requests out
 * to per-packet package services. Many methods first check the held service reference, which is
 * null for a binder from createDummyBinder, and fall back to empty or failing results. The
 * catalogue queries are layered: getAllPackages feeds getInstalledPackages, which feeds the
 * per-locality, registered and not-installed views. Remote requests bind one package service per
 * packet through PackageServiceBinder, gather replies into shared collections, and count finished
 * binds with a latch before handing merged results to a RequestCallback. Where packets overlap,
 * cluster ids and packet priorities pick one item per group.
 */
package com.Melrario.service;

import android.content.Intent;
import android.os.Binder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.ListMappings;
import com.Melrario.dao.Packet;
import com.Melrario.dao.ParcelableIntegerSet;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.loaders.FileLoader;
import com.Melrario.loaders.ResourceListLoader;
import com.Melrario.util.ListenerLatch;
import com.Melrario.util.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

/**
 * Holds no catalogue data of its own; apart from the image loader table and the availability flag,
 * all state is read from the service on each call.
 */
public class DataServiceBinder extends Binder {

    public static final String TAG = DataServiceBinder.class.getSimpleName();

    /**
     * Broadcast when a whole image loader completes; the next action is broadcast after each
     * single image. Both are limited to this app's own package through Intent.setPackage.
     */
    public static final String ACTION_REMOTE_RESOURCES_LOADED =
            "com.Melrario.intent.action.REMOTE_RESOURCES_LOADED";
    public static final String ACTION_REMOTE_RESOURCE_LOADED =
            "com.Melrario.intent.action.REMOTE_RESOURCE_LOADED";

    /**
     * Null for a binder made by createDummyBinder; most public methods guard on it and fall back
     * to empty sets, false or Result.FAILED.
     */
    private BrowserDataService service;
    /**
     * Image loaders keyed by feature category id; an entry is added when a loader starts and
     * removed only in that loader's completion callback, so while it is present a second request
     * for the same feature is refused.
     */
    private SparseArray<ResourceListLoader> runningLoaders = new SparseArray<>();

    private boolean serviceAvailable;

    /**
     * Package-private, so only code in the service package can create a binder tied to a live
     * service.
     */
    DataServiceBinder(BrowserDataService service) {
        this.service = service;
    }

    /**
     * Yields a binder with no service, so callers get empty results rather than having to handle a
     * missing binder.
     */
    public static DataServiceBinder createDummyBinder() {
        return new DataServiceBinder(null);
    }

    // --------- Public service providing methods -----------

    public BrowserDataService getService() {
        return service;
    }

    /**
     * Delegates to the static cache directory of BrowserDataService; map files and remote images
     * are written under it.
     */
    public String getAppCacheDir() {
        return BrowserDataService.getAppCacheDir();
    }

    public void requestStop() {
        Log.i(TAG, "Service has requested to be interrupted");

        // Both the flag and the checker start happen only when a checker exists; with no service
        // or no checker the request is only logged.
        if (service != null && service.mInterruptedChecker != null) {
            service.interrupted = true;
            service.mInterruptedChecker.start();
        }
    }

    public boolean isDataLoadingInProgress() {

        boolean result = false;

        if (service != null) {
            Collection<IPackageDataService> boundPackets =
                    service.getBoundPackets().values();

            // Returns true as soon as any bound package service reports loading; a RemoteException
            // from one service is printed and that service counts as not loading, so result stays
            // false unless another one answers true.
            for (IPackageDataService packageService : boundPackets) {
                try {
                    if (packageService.isDataLoadingInProgress())
                        return true;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public void requestDataLoad() {
        if (service != null) {
            Database db = service.loadDatabase();
            QCall reqXmlLoad = Util.QCall(service.getTicker(), service.xmlInfoController, "_requestXmlDataLoad");
            // The XML load call is not queued directly: it is handed to the database so that it
            // runs only after the database load has completed.
            db.doAfterLoadCompleted(reqXmlLoad);
        }
    }

    /**
     * Falls back to Result.FAILED whenever the service or its XML controller is missing, logging
     * which one was absent.
     */
    public Result getXmlLoadResult() {
        if (service == null) {
            Log.e(TAG, "Can't get proper xmlLoadResult: service is null");
            return Result.FAILED;
        }

        if (service.xmlInfoController == null) {
            Log.e(TAG, "Can't get proper xmlLoadResult: service xmlInfoController is null");
            return Result.FAILED;
        }

        return service.xmlInfoController.getXmlLoadResult();
    }

    /**
     * Subscriptions through the service channels are silently dropped when no service is attached;
     * the matching remove methods do nothing in that case either.
     */
    public void subscribePoiCacheListener(QCall listener) {
        if (service != null)
            service.poiCacheChannel.subscribe(listener);
    }

    public void removePoiCacheListener(QCall listener) {
        if (service != null)
            service.poiCacheChannel.unsubscribe(listener);
    }

    public void subscribeDataSetChangedListener(QCall listener) {
        if (service != null)
            service.dataSetChangedChannel.subscribe(listener);
    }

    public void removeDataSetChangedListener(QCall listener) {
        if (service != null)
            service.dataSetChangedChannel.unsubscribe(listener);
    }

    /**
     * The XML listeners also need the controller; without it subscribe, remove and push do
     * nothing.
     */
    public void subscribeXmlLoadedListener(QCall listener) {
        if (service != null && service.xmlInfoController != null)
            service.xmlInfoController.subscribeListener(listener);
    }

    public void removeXmlLoadedListener(QCall listener) {
        if (service != null && service.xmlInfoController != null)
            service.xmlInfoController.removeListener(listener);
    }

    public void pushXmlLoadedNotification() {
        if (service != null && service.xmlInfoController != null)
            service.xmlInfoController.pushXmlLoadResultNotification();
    }

    public void subscribeDatabaseLoadListener(QCall listener) {
        if (service != null) {
            // An already loaded database queues the listener at once instead of subscribing it, so
            // a late subscriber is not left waiting for a load event that has already gone out.
            if (service.db.isLoaded())
                listener.queue();
            else
                service.databaseLoadChannel.subscribe(listener);
        }
    }

    public void removeDatabaseLoadListener(QCall listener) {
        if (service != null) {
            service.databaseLoadChannel.unsubscribe(listener);
        }
    }

    public void pushDatabaseLoadedNotification() {
        if (service != null && service.databaseLoadChannel != null) {

            // The Boolean handed to transmit is false when db is null and otherwise reflects
            // isInstantiated.
            boolean isLoaded = service.db != null && service.db.isInstantiated();
            service.databaseLoadChannel.transmit(Boolean.valueOf(isLoaded));
        }
    }

    public void subscribePackageInstalledListener(QCall listener) {
        if (service != null)
            service.packageInstalledChannel.subscribe(listener);
    }

    public void removePackageInstalledListener(QCall listener) {
        if (service != null)
            service.packageInstalledChannel.unsubscribe(listener);
    }

    public void subscribeInstalledPackageListChangedListener(QCall listener) {
        if (service != null)
            service.installedPackageListChangeChannel.subscribe(listener);
    }

    public void removeInstalledPackageListChangedListener(QCall listener) {
        if (service != null)
            service.installedPackageListChangeChannel.unsubscribe(listener);
    }

    public void subscribeOnPackageRemovedListener(String tag, BrowserDataService.OnPackageRemovedListener listener) {
        if (service != null) {
            Map<String, BrowserDataService.OnPackageRemovedListener> map =
                    service.onPackageRemovedListeners;

            // A duplicate tag only logs a warning; put then replaces the earlier listener, so one
            // tag maps to at most one listener.
            if (map.containsKey(tag))
                Log.w(TAG, "listener with such a tag is already defined; tag: " + tag);

            map.put(tag, listener);
        }
    }

    public void removeOnPackageRemovedListener(String tag) {
        if (service != null) {
            Map<String, BrowserDataService.OnPackageRemovedListener> map =
                    service.onPackageRemovedListeners;

            // Unlike subscribing, removing an unknown tag throws IllegalArgumentException, so each
            // tag must be removed once and only after it was subscribed.
            if (!map.containsKey(tag))
                throw new IllegalArgumentException("no listener with such a tag has been defined");

            map.remove(tag);
        }
    }

    // --------- Public data provider methods ---------

    public boolean isInstalledPackagesLoaded() {
        return service == null ? false : service.installedPackagesLoaded;
    }

    /**
     * A feature counts as available only when its parent package name equals the package name of
     * some installed packet; a null parent name is logged and yields false.
     */
    public boolean isFeatureAvailable(AbstractFeature feature) {

        boolean available = false;

        String pkg = feature.getParentPacketName();

        if (pkg != null) {
            List<Packet> packets = getInstalledPackages();

            // Linear scan over getInstalledPackages, which is rebuilt from the catalogue on every
            // call.
            for (Packet p : packets) {
                if (p.getPacketPackage().equals(pkg)) {
                    available = true;
                    break;
                }
            }
        } else {
            Log.e(TAG, "DataServiceBinder.isFeatureAvailable(): parent package name was not specified");
        }

        return available;
    }

    /* --- Map requesting --- */
    public void removeMap(int localityId) {
        // Map files are named map plus the locality id directly under the cache directory, e.g.
        // locality 12 gives <cache>/map12; requestMapFile builds the same path. The delete result
        // is ignored, so a missing file is not reported.
        String mapFilePath = String.format("%s/%s%d", getAppCacheDir(), "map", localityId);
        File mapFile = new File(mapFilePath);
        mapFile.delete();
    }

    public void notifyLocalityChanged() {
        if (service == null) {
            Log.e(TAG, "can't notify service that locality has been changed: service is null");
            return;
        }

        // Only resets the service's stored map file version; the next requestMapFile compares
        // packet update dates against whatever getMapFileVersion then returns.
        service.resetMapFileVersion();
    }

    /**
     * Returns false only when there is no service or no installed packet for the locality;
     * otherwise the callback is either invoked at once with an existing file or the load is
     * queued, and true is returned.
     */
    public boolean requestMapFile(int localityId, final BrowserDataService.RequestCallback callback) {
        final boolean requested;
        if (service == null) {
            requested = false;
        } else {
            List<Packet> suitablePackets = new ArrayList<>(getInstalledPackages(localityId));

            if (suitablePackets.isEmpty()) {
                requested = false;
                Log.e(TAG, "No suitable map was found from locality: " + localityId);
            } else {
                sortPackagesByUpdateDate(suitablePackets);

                // After the ascending sort by update date, index 0 is the packet with the earliest
                // update date.
                final Packet mapPacket = suitablePackets.get(0);

                Log.i(TAG, "Suitable packet found to load map: " + mapPacket.getPacketPackage());

                final File mapFile = service.getMapFile();
                final Date upd = mapPacket.getUpdateDate();
                final Date ver = service.getMapFileVersion();

                // Example: a packet update date later than the stored version gives compareTo
                // above 0, so the service's current map file is deleted and the version moves to
                // the packet's date; an equal or older date keeps both the file and the version.
                if (upd.compareTo(ver) > 0) {
                    Log.i(TAG, "need to update map");

                    if (mapFile.isFile() && mapFile.exists())
                        mapFile.delete();

                    service.setMapFileVersion(mapPacket.getUpdateDate());
                }

                final File localityMapFile = new File(String.format("%s/%s%d", getAppCacheDir(), "map", localityId));
                // The path is stored on the service before the existence check, so the service
                // holds this locality's map path whether or not the file is already cached.
                service.setMapFilePath(localityMapFile.getAbsolutePath());

                FileLoader loader = new FileLoader();
                loader.setOutputFileName(localityMapFile.getAbsolutePath());

                // An existing file skips the download, and the callback runs on the caller's
                // thread before this method returns.
                if (loader.searchExistignFile()) {
                    Log.i(TAG, "Map file is already exists, return it");

                    callback.onMapLoaded(loader.getFile());
                    requested = true;

                } else {
                    Log.i(TAG, "Begin map file loading request");

                    // The packet, loader and callback travel as one Object array to the service's
                    // _requestMapFileAsync, queued on the service ticker.
                    Util.QCall(service.getTicker(), service, "_requestMapFileAsync")
                            .queue(new Object[] {mapPacket, loader, callback});
                    requested = true;
                }
            }
        }

        return requested;
    }

    /* --- Other --- */

    public void setServiceAvailable(boolean serviceAvailable) {
        this.serviceAvailable = serviceAvailable;
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    // ------ Category --------------

    public Set<Category> getInstalledLocalities() {

        // Keeps the top-level localities from getAllLocalities that have at least one installed
        // packet according to BrowserDataService.findPacketsForCategory; without a service the set
        // is Collections.emptySet, which rejects additions.
        Set<Category> installedCategories;

        if (service == null) {
            Log.w(TAG, "Service is not connected, can't retrieve actual installed localitites");
            installedCategories = Collections.emptySet();

        } else {
            installedCategories = new HashSet<>();

            List<Packet> installedPackets = getInstalledPackages();

            for (Category category : getAllLocalities()) {
                if (!BrowserDataService.findPacketsForCategory(installedPackets, category.getId())
                        .isEmpty()) {
                    installedCategories.add(category);
                }
            }
        }

        return installedCategories;
    }

    public Category getAvailableLocalityById(int id) {

        if (service == null) {
            return null;
        }

        // Scans every available category, not only top-level ones, and returns the first with a
        // matching id, or null when none matches or no service is attached.
        Collection<Category> availableCategories = service.db.getAvailableCategories();

        Category category;
        for (Iterator<Category> iterator = availableCategories.iterator(); iterator.hasNext();) {
            category = iterator.next();

            if (category.getId() == id)
                return category;
        }

        return null;
    }

    public Set<Category> getAllLocalities() {
        Set<Category> categories;
        if (service == null) {
            categories = Collections.emptySet();
        } else {
            categories = new HashSet<>();

            for (Category category : service.db.getAvailableCategories()) {
                // A parent id of -1 marks a top-level category; only those count as localities.
                if (category.getParentId() == -1)
                    categories.add(category);
            }
        }

        return categories;
    }

    public Set<Category> getSubCategories(Category parent) {

        // Direct children only: categories whose parent id equals the given category's id, so
        // grandchildren are left out. A null parent is logged and yields an empty mutable set.
        Set<Category> categories = new HashSet<>();

        if (service == null) {
            Log.e(TAG, "can't retrieve subcategories: service is null");
            return categories;
        }

        if (parent == null) {
            Log.w(TAG, "can't retrieve subcategories for the null parent category");

        } else {
            for (Category category : service.db.getAvailableCategories()) {
                if (category.getParentId() == parent.getId()) {
                    categories.add(category);
                }
            }
        }

        return categories;
    }

    // ['Packet' related]

    public Set<Packet> getAllPackages() {
        // Unfiltered catalogue of every available packet; the packet views below start from it.
        return service == null ?
                Collections.<Packet>emptySet() : service.db.getAvailablePackages();
    }

    public List<Packet> getCategoryPackages(int localityId, final Category category) {

        // Intersects the category's packet ids with the packets whose parent id is the locality;
        // an empty id set returns an immutable empty list without reading the catalogue. The
        // category must be non-null, since its ids are read first.
        final Set<Integer> categoryPackages = category.getPackagesId();
        List<Packet> packets;

        if (categoryPackages.isEmpty())
            packets = Collections.emptyList();
        else {
            packets = new ArrayList<>();
            for (Packet packet : getAllPackages(localityId)) {
                if (categoryPackages.contains(packet.getId())) {
                    packets.add(packet);
                }
            }
        }

        return packets;
    }

    /**
     * Packets whose parent id equals the given id; for example a packet with parent 7 is returned
     * only for localityId 7.
     */
    public Set<Packet> getAllPackages(int localityId) {
        Set<Packet> packets;

        if (service == null)
            packets = Collections.emptySet();
        else {
            packets = new HashSet<>();
            for (Packet packet : getAllPackages()) {
                if (packet.getParentId() == localityId) {
                    packets.add(packet);
                }
            }
        }

        return packets;
    }

    public Set<Excursion> getAllExcurisons() {
        return service == null ?
                Collections.<Excursion>emptySet() : service.db.getAllExcursions();
    }

    public List<Packet> getInstalledPackages() {

        List<Packet> list;

        if (service == null) {
            Log.d("Test", "service is null!!!");
            list = Collections.emptyList();

        } else {
            List<Packet> allPackages = new ArrayList<>(getAllPackages());
            // BrowserDataService.getInstalledPackets matches the full catalogue against
            // service.installedPackages; the set is first copied into a list because that method
            // takes a List.
            list = BrowserDataService.getInstalledPackets(allPackages, service.installedPackages);
        }

        return list;
    }

    public Set<String> getRegisteredPackageNames() {

        // Package names of the registered packets; repeated names collapse in the set.
        Set<String> result = new HashSet<>();

        for (Packet packet : getRegisteredPackets()) {
            result.add(packet.getPacketPackage());
        }

        return result;
    }

    public Set<Packet> getNotInstalledPackages(int categoryId) {

        Set<Packet> notInstalledPackets;

        if (service == null) {
            notInstalledPackets = Collections.emptySet();
        } else {

            List<Packet> installedPackets = getInstalledPackages(categoryId);
            // Packets of this locality that do not appear in its installed list; membership uses
            // Packet.equals through List.contains.
            Set<Packet> avPackets = getAllPackages(categoryId);

            notInstalledPackets = new HashSet<>();

            for (Packet avPacket : avPackets) {
                if (!installedPackets.contains(avPacket))
                    notInstalledPackets.add(avPacket);
            }
        }

        return notInstalledPackets;
    }

    public List<Packet> getAllNotInstalledPackages() {

        List<Packet> notInstalledPackets;

        if (service == null)
            notInstalledPackets = Collections.emptyList();
        else {
            // Same difference over the whole catalogue; the list follows the catalogue set's
            // iteration order and is not sorted.
            List<Packet> installedPackets = getInstalledPackages();
            Set<Packet> avPackets = getAllPackages();

            notInstalledPackets = new ArrayList<>();

            for (Packet avPacket : avPackets) {
                if (!installedPackets.contains(avPacket))
                    notInstalledPackets.add(avPacket);
            }
        }

        return notInstalledPackets;
    }

    public List<Packet> getInstalledPackages(int categoryId) {

        List<Packet> packets;

        if (service == null)
            packets = Collections.emptyList();
        else {

            packets = new ArrayList<>();

            // Installed packets filtered by parent id, so categoryId here is a locality id, as in
            // getAllPackages(int).
            for (Packet packet : getInstalledPackages()) {

                if (packet.getParentId() == categoryId)
                    packets.add(packet);
            }
        }

        return packets;
    }

    public List<Packet> getRegisteredPackets() {

        List<Packet> registeredPackets;

        if (service == null) {
            registeredPackets = Collections.emptyList();
        } else {
            registeredPackets = new ArrayList<>();

            List<Packet> installedPackets = getInstalledPackages();

            // Registered names from the database are matched against installed packets by package
            // name; a name with no installed packet is dropped and only the first match per name
            // is added, so the list follows the database's order.
            for (String packetPackage : service.db.getRegisteredPackages()) {
                for (Packet installedPacket : installedPackets) {
                    if (installedPacket.getPacketPackage().equals(packetPackage)) {
                        registeredPackets.add(installedPacket);
                        break;
                    }
                }
            }
        }

        return registeredPackets;
    }

    public Category getInstalledLocalityById(int localityId) {

        // Searches getInstalledLocalities, recomputed on every call, and logs a warning with the
        // locality count before returning null on a miss.
        Collection<Category> localities = getInstalledLocalities();
        Category category;

        for (Iterator<Category> iterator = localities.iterator(); iterator.hasNext();) {
            category = iterator.next();
            if (category.getId() == localityId)
                return category;
        }

        Log.w(TAG, String.format(
                "The requested localitfy with id (%d) was not found; localities count: %d",
                localityId, localities.size()));

        return null;
    }

    public Category getRegisteredLocalityById(int localityId) {

        // Same lookup as getInstalledLocalityById, but over getRegisteredLocalities.
        Collection<Category> localities = getRegisteredLocalities();
        Category category;

        for (Iterator<Category> iterator = localities.iterator(); iterator.hasNext();) {
            category = iterator.next();
            if (category.getId() == localityId)
                return category;
        }

        Log.w(TAG, String.format(
                "The requested (registered) localitfy with id (%d) was not found; localities count: %d",
                localityId, localities.size()));

        return null;
    }

    public Set<Category> getRegisteredLocalities() {

        Set<Category> registeredCategories;

        if (service == null)
            registeredCategories = Collections.emptySet();
        else {

            // A locality is registered when it is installed and is the parent of at least one
            // registered packet; the break stops at the first matching category, and the set
            // absorbs repeats from several packets of one locality.
            Set<Category> installedCategories = getInstalledLocalities();
            registeredCategories = new HashSet<>();

            for (Packet packet : getRegisteredPackets()) {
                for (Category category : installedCategories) {
                    if (category.getId() == packet.getParentId()) {
                        registeredCategories.add(category);
                        break;
                    }
                }
            }
        }

        return registeredCategories;
    }

    /*
     * Requests excursions from the package services of the given packets
     */

    private boolean requestExcursions(Collection<Packet> packets,
                                      final BrowserDataService.RequestCallback callback) {

        // Returns true whenever a service exists, even for an empty packet collection; false means
        // no bind was attempted and the callback was not called.
        final boolean started;

        if (service == null) {
            started = false;
        } else {

            // Shared by all bind listeners; every packet's excursions are merged here, and
            // excursions equal under Excursion.equals are kept once.
            final Set<Excursion> loadedExcursions = new HashSet<>();

            // With no packets the callback gets the empty set right away, since no bind will ever
            // report back.
            if (packets.isEmpty()) {
                callback.onExcursionsLoaded(loadedExcursions);
            }

            // Sized to the packet count; each bind outcome below, success or failure, calls exec
            // exactly once, so the calls match the number of binds.
            final ListenerLatch latch = new ListenerLatch(packets.size()) {
                @Override
                public void onLatchBroken() {
                    Log.i(TAG, "Browser Service returns excursions correctly");
                    callback.onExcursionsLoaded(loadedExcursions);
                }
            };

            PackageServiceBinder.OnServiceBoundListener listener;

            for (final Packet packet : packets) {
                listener = new PackageServiceBinder.OnServiceBoundListener() {

                    @Override
                    public void onServiceBound(Packet packet, IPackageDataService binder) {
                        super.onServiceBound(packet, binder);

                        try {
                            // A RemoteException loses only this packet's excursions; exec still
                            // runs after the catch, so the latch is not left one short.
                            final List<Excursion> excursions = binder.getExcursions();
                            loadedExcursions.addAll(excursions);

                            Log.i(TAG, "loaded excursions: " + excursions);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        latch.exec();
                    }

                    @Override
                    public void onBindFailed(Packet packet) {
                        super.onBindFailed(packet);
                        latch.exec();
                    }

                };

                PackageServiceBinder.bindPackageService(packet, false, listener);
            }

            started = true;
        }

        return started;
    }

    /*
     * Collects the excursions none of whose packages is installed
     *
     * No service binding need to be done
     */

    public void requestNotInstalledExcursions(final BrowserDataService.RequestCallback callback) {

        // Without a service the callback is never invoked.
        if (service == null)
            return;

        final Set<Excursion> allExcursions = getAllExcurisons();
        final Set<Excursion> notInstalledExcursions = new HashSet<>();
        final Set<Integer> installedPackageIds = new HashSet<>();

        // The id set is filled from each installed packet's getCategoryId, and each excursion's
        // package ids are looked up in it.
        for (Packet packet : getInstalledPackages())
            installedPackageIds.add(packet.getCategoryId());

        // The label lets the inner loop jump to the next excursion at the first package id found
        // in the set; only excursions with no such id reach the add below, so an excursion with no
        // package ids at all counts as not installed.
        nextExcursion:
        for (Excursion excursion : allExcursions) {

            int packetId;

            for (final Integer integer : excursion.getPackagesId()) {

                packetId = integer;

                if (installedPackageIds.contains(packetId))
                    continue nextExcursion;
            }

            notInstalledExcursions.add(excursion);
        }

        // Runs on the caller's thread; no package service is bound for this request.
        callback.onExcursionsLoaded(notInstalledExcursions);
    }

    public boolean requestExcursions(int localityId, final BrowserDataService.RequestCallback callback) {

        final boolean started;

        if (service == null) {
            started = false;
        } else {
            // Restricts to the locality's installed packets before delegating, so a locality with
            // none still returns true and delivers an empty set.
            final List<Packet> packets = getInstalledPackages(localityId);
            started = requestExcursions(packets, callback);
        }

        return started;
    }

    /**
     * Binds the handler's package service and asks it for the excursion whose id equals the
     * handler's category id.
     */
    public Excursion getExcursionData(final ExcursionHandler handler) {

        final CountDownLatch latch = new CountDownLatch(1);
        // The stack is a holder the anonymous listener can write into; at most one excursion is
        // pushed.
        final Stack<Excursion> result = new Stack<>();

        PackageServiceBinder.OnServiceBoundListener listener =
                new PackageServiceBinder.OnServiceBoundListener() {

                    @Override
                    public void onServiceBound(Packet packet, IPackageDataService binder) {
                        super.onServiceBound(packet, binder);

                        try {
                            final Excursion dest = binder.getExcursionById(handler.getCategoryId());

                            if (dest != null)
                                result.push(dest);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        latch.countDown();
                    }

                    @Override
                    public void onBindFailed(Packet packet) {
                        Log.e(TAG, String.format(
                                "can't get excursion data by handler \"%s\" - bind failed",
                                handler));
                        latch.countDown();
                    }

                };

        // A packet built from the package name alone is enough to bind, and blocking mode is
        // requested.
        PackageServiceBinder.bindPackageService(new Packet(handler.getPackageName()), true, listener);

        Excursion excursion;

        // The holder is read right after bindPackageService returns, so only an excursion pushed
        // by then is returned; otherwise, or when the service answered null, the result is null.
        if (result.isEmpty())
            excursion = null;
        else
            excursion = result.pop();

        Log.i(TAG, String.format("returning excursion by handler \"%s\": %s", handler, excursion));

        return excursion;

    }

    /**
     * Merges other packets' pois into the given collection, keeping one poi per cluster. The given
     * pois are mapped by cluster id, each polled packet's pois for the same clusters join that
     * mapping, and when the latch fires the collection is cleared and refilled by
     * fetchClusteredPois. Returns the latch, or null when there was nothing to poll, in which case
     * the listener has already been called.
     */
    private ListenerLatch overrideClusteredPois(final Collection<Packet> packetsToPoll,
                                                final Collection<PointInterest> pois,
                                                ListenerLatch.OnLatchBrokenListener listener) {

        ListenerLatch callbackLatch;

        // if no packets to retrieve: finish latch immediately
        if (packetsToPoll.isEmpty()) {
            listener.onLatchBroken();
            callbackLatch = null;

        // else iterate through packets and try to override pois clusters with new pois
        } else {

            final ListMappings<Integer, PointInterest> clusterMappings = new ListMappings<>();

            final Set<Integer> clusters = new HashSet<>();

            // first of all, prepare used clusters stack. It will be converted into ParcelableSet
            // to be sent to pois providers over cross-process channel. Then, each poi providers
            // will return poi new pois which clusters had been passed by this stack

            for (final PointInterest poi : pois) {

                // -1 means no cluster: such pois sit in the mapping under key -1 but are not
                // requested from other packets.
                if (poi.getClusterId() != -1)
                    clusters.add(poi.getClusterId());

                // create and populate clusters mappings, where key arised form
                // the cluster id of each enlarged poi and value from the original
                // priorities and pois itself. It is needed to get priority pois
                // from all accessed packages after data retrieve
                clusterMappings.addValue(poi.getClusterId(), poi);
            }

            // The latch is created and sized before any bind starts, since each polled packet
            // below calls exec once.
            callbackLatch = new ListenerLatch(packetsToPoll.size()) {
                @Override
                public void onLatchBroken() {

                    // populate newly created array with the best priority pois
                    pois.clear();
                    // The collection is cleared in place, so the caller's own list holds the
                    // merged pois when the listener runs. Example: a given poi in cluster 4 with
                    // priority 1 and a polled poi in cluster 4 with priority 3 leave only the
                    // priority-3 poi.
                    pois.addAll(fetchClusteredPois(clusterMappings));

                    // Uses the listener stored through setOnLatchBrokenListener below rather than
                    // the method argument.
                    OnLatchBrokenListener listener = getOnLatchBrokenListener();

                    if (listener != null)
                        listener.onLatchBroken();
                }
            };

            // Registered after the latch is created and before any bind, so it is in place by the
            // time the latch fires.
            callbackLatch.setOnLatchBrokenListener(listener);

            PackageServiceBinder.OnServiceBoundListener boundListener;

            for (Packet packet : packetsToPoll) {

                if (!packet.equals(packetsToPoll)) {

                    // create final copy of latch variable to be visible from listener class
                    final ListenerLatch latch = callbackLatch;

                    boundListener = new PackageServiceBinder.OnServiceBoundListener() {
                        @Override
                        public void onServiceBound(Packet packet, IPackageDataService service) {
                            super.onServiceBound(packet, service);

                            try {
                                // All clusters gathered above go out in one request as a
                                // ParcelableIntegerSet; the returned pois join the same
                                // per-cluster lists as the originals.
                                List<PointInterest> ret = service.getPoisByCluster(new ParcelableIntegerSet(clusters));

                                for (final PointInterest poi : ret) {
                                    clusterMappings.addValue(poi.getClusterId(), poi);
                                }

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // exec runs after success and after a RemoteException alike, and
                            // onBindFailed calls it too, keeping one count per packet.
                            latch.exec();
                        }

                        @Override
                        public void onBindFailed(Packet packet) {
                            Log.e(TAG, String.format("Packet \"%s\" bind failed in overrideClusteredPois()", packet));
                            latch.exec();
                        }
                    };

                    PackageServiceBinder.bindPackageService(packet, true, boundListener);
                }
            }
        }

        return callbackLatch;
    }

    /*
        Resolve's given excursion by obtaining points of interest from given
        excursion, taking into account priority packages
    */

    public void requestExcursionPois(final int localityId, final Excursion excursion,
                                     final BrowserDataService.RequestCallback callback,
                                     boolean blocking) {

        // Each early exit still calls the callback with an empty list, so callers get a reply on
        // these paths as well.
        if (excursion == null) {
            Log.w(TAG, "Can't get pois for null excursion");
            callback.onExcursionPoisLoaded(new ArrayList<PointInterest>());
        } else if (excursion.getParentPacketName() == null) {
            Log.e(TAG, "requestExcursionPois() requested excursion does not describe it's parent package");
            callback.onExcursionPoisLoaded(new ArrayList<PointInterest>());
        } else {

            // The blocking flag applies only to this first bind of the excursion's own package;
            // overrideClusteredPois binds the other packets with blocking set to true.
            final Packet excursionPacket = new Packet(excursion.getParentPacketName());
            final CountDownLatch cdLatch = new CountDownLatch(1);

            PackageServiceBinder.OnServiceBoundListener listener =
                    new PackageServiceBinder.OnServiceBoundListener() {
                @Override
                public void onServiceBound(final Packet packet, IPackageDataService service) {
                    super.onServiceBound(packet, service);

                    List<PointInterest> packetPois = new ArrayList<>();

                    try {
                        List<PointInterest> ret;

                        // Paged read: the offset is the count gathered so far, and an empty page
                        // ends the loop. Example: pages of 50, 50 and 0 items are fetched at
                        // offsets 0, 50 and 100, giving 100 pois.
                        do {
                            ret = service.getExcursionPois(excursion, packetPois.size());
                            packetPois.addAll(ret);
                        } while (!ret.isEmpty());

                        Log.i(TAG, "breaking transaction");

                    } catch (RemoteException e) {
                        Log.w(TAG, String.format("Can't get excursion \"%s\" pois from package \"%s\"",
                                excursion, packet.getPacketPackage()));
                        // On a RemoteException the callback gets an empty list and the method
                        // returns here.
                        callback.onExcursionPoisLoaded(new ArrayList<PointInterest>());
                        cdLatch.countDown();
                        return;
                    }

                    // override excursion pois (that may be cluster) from all
                    // packages available in current locality. Local packets
                    // majority is greater

                    List<Packet> localityPackets = getInstalledPackages(localityId);
                    // The excursion's own packet, matched by Packet.equals, is dropped from the
                    // polled set because its pois are already in packetPois.
                    localityPackets.remove(packet);

                    // packetPois is rewritten in place by overrideClusteredPois, then sorted by
                    // PointInterest's natural order before the callback gets it.
                    overrideClusteredPois(localityPackets, packetPois, new ListenerLatch.OnLatchBrokenListener() {
                        @Override
                        public void onLatchBroken() {
                            Collections.sort(packetPois);
                            callback.onExcursionPoisLoaded(packetPois);
                            cdLatch.countDown();
                        }
                    });
                }

                @Override
                public void onBindFailed(Packet packet) {
                    Log.e(TAG, String.format("Can't get excursion \"%s\" pois - packet \"%s\" bind failed", excursion, packet));
                    callback.onExcursionPoisLoaded(new ArrayList<PointInterest>());
                    cdLatch.countDown();
                }
            };

            PackageServiceBinder.bindPackageService(excursionPacket, blocking, listener);
        }
    }

    /**
     * Collapses each cluster list to one poi: the list under key -1 is kept whole, and any other
     * list yields its highest-priority poi. Example: cluster 9 holding priorities 2, 5 and 3
     * yields the priority-5 poi.
     */
    private Set<PointInterest> fetchClusteredPois(final ListMappings<Integer, PointInterest> clusterMappings) {

        Set<PointInterest> result = new HashSet<>();

        for (final List<PointInterest> poiList : clusterMappings.values()) {
            // Lists in this file are filled by addValue keyed on each poi's own cluster id, so the
            // first element's id stands for the whole list.
            if (poiList.get(0).getClusterId() == -1) {
                // if cluster id was not given, just add it to the result poi set
                result.addAll(poiList);
            } else {
                PointInterest priorityPoi = Collections.max(
                        poiList,
                        new Comparator<PointInterest>() {
                            @Override
                            public int compare(PointInterest lhs, PointInterest rhs) {
                                return lhs.getPriority() - rhs.getPriority();
                            }
                        });

                result.add(priorityPoi);
            }

        }

        return result;
    }

    /**
     * Queries every installed packet of the locality for children of the category, stamps each poi
     * with its packet's priority and delivers one poi per cluster through fetchClusteredPois. With
     * blocking set, the caller waits on cdLatch until the callback has run.
     */
    public void requestPoisByCategory(final Category category,
                                      final int localityId,
                                      final BrowserDataService.RequestCallback callback,
                                      boolean blocking) {

        // Start time for the elapsed-milliseconds figure logged when the latch fires.
        final long time = System.currentTimeMillis();

        // mapping cluster -> corresponding pois
        // need for situations where package with a high priority gave us
        // the less significant poi we need to 'enrole' it with pois from
        // other packets with the same cluster with greater priority
        final ListMappings<Integer, PointInterest> clusterMappings = new ListMappings<>();

        final List<Packet> localityPackages = getInstalledPackages(localityId);
        final CountDownLatch cdLatch = new CountDownLatch(1);

        // One exec per locality packet; both bind outcomes below call it.
        final ListenerLatch latch = new ListenerLatch(localityPackages.size()) {
            @Override
            public void onLatchBroken() {

                final Set<PointInterest> pois = fetchClusteredPois(clusterMappings);

                long delta = System.currentTimeMillis() - time;

                Log.i(TAG, String.format(
                        "Poi by category \"%s\" request completed (%d pois loaded), invoke callback after %dms",
                        category, pois.size(), delta));

                callback.onPoisLoaded(pois);

                cdLatch.countDown();
            }
        };

        final PackageServiceBinder.OnServiceBoundListener listener =
                new PackageServiceBinder.OnServiceBoundListener() {

            @Override
            public void onServiceBound(Packet packet, IPackageDataService service) {
                super.onServiceBound(packet, service);

                try {

                    Log.i(TAG, String.format("Requesting pois by category \"%s\" from package \"%s\"", category, packet));

                    Collection<PointInterest> pois = service.getPoisByParentId(category.getId());

                    Log.i(TAG, String.format("Got pois \"%s\" from package \"%s\"", pois, packet));

                    for (PointInterest poi : pois) {
                        // The poi's priority is overwritten with its packet's, so cluster
                        // resolution prefers pois that came from higher-priority packets.
                        poi.setPriority(packet.getPriority());
                        clusterMappings.addValue(poi.getClusterId(), poi);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Reached after success or a RemoteException, so a failed remote call still counts
                // toward the latch.
                latch.exec();
            }

            @Override
            public void onBindFailed(Packet packet) {
                super.onBindFailed(packet);
                Log.w(TAG, String.format("Can't get pois by category \"%s\" from package \"%s\": bind failed", category, packet));
                latch.exec();
            }

        };

        Log.i(TAG, String.format("Begin poi by category \"%s\" request", category));

        // One listener instance serves all binds; its packet argument tells the calls apart.
        for (Packet packet : localityPackages)
            PackageServiceBinder.bindPackageService(packet, false, listener);

        // With no packets no bind happens, so the callback and countdown are done here; without
        // them a blocking caller's await would never return.
        if (localityPackages.isEmpty()) {
            callback.onPoisLoaded(new HashSet<PointInterest>());
            cdLatch.countDown();
        }

        // On interruption the wait ends, the error is logged and the method returns without
        // waiting for the result.
        if (blocking) {
            try {
                Log.i(TAG, String.format("Waiting until \"poi by category\" \"%s\" request completed // Thread: %s", category, Thread.currentThread().getName()));
                cdLatch.await();
                Log.i(TAG, String.format("Await completed for \"poi by category\" \"%s\" request", category));

            } catch (InterruptedException e) {
                Log.e(TAG, String.format("\"poi by category\" \"%s\" request interrutped", category));
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized, so for concurrent callers the running-loader check, the interruption of other
     * loaders and the registration of the new loader happen as one step.
     */
    public synchronized void requestRemoteFeatureImages(AbstractFeature feature,
                                                        final BrowserDataService.RequestCallback callback) {

        // A second request for a feature whose loader is still registered is ignored; the earlier
        // loader keeps delivering to its own callback.
        if (runningLoaders.get(feature.getCategoryId()) != null) {
            Log.w(TAG, String.format("feature %s (id: %d) is already running it's images", feature, feature.getCategoryId()));
            return;
        }

        // Every registered loader is flagged interrupted; entries stay in the table until each
        // loader's own completion callback removes them.
        for (int i = 0; i < runningLoaders.size(); i++) {
            Log.i(TAG, String.format("Cancelling running image loader for feature %s (id: %d)", feature, feature.getCategoryId()));
            ResourceListLoader loader = runningLoaders.valueAt(i);
            if (loader != null)
                loader.setInterrupted(true);
            runningLoaders.get(i);
        }

        final String destPath = getAppCacheDir();
        final ResourceListLoader loader;

        AbstractFeature.ImageRequestHelper helper = feature.getImageRequestHelper();

        // This check comes after the other loaders were flagged, so a feature without a helper
        // still interrupts them before the exception.
        if (helper == null)
            throw new RuntimeException("given feature doesn't specify it's image request helper");

        // The loader writes into the cache directory and reports images to the callback one path
        // at a time.
        loader = new ResourceListLoader(feature.getCategoryId(), helper, destPath,
                new ResourceListLoader.OnResourceLoadedListener() {

                    @Override
                    public void onResourceLoaded(String path) {
                        List<String> resList = new ArrayList<>();
                        resList.add(path);
                        // Each finished image is sent as a one-item list with the finished flag
                        // false.
                        callback.onResourcesLoaded(resList, false);

                        BrowserDataService service = getService();
                        if (service != null) {
                            // setPackage limits the broadcast to receivers in the service's own
                            // package.
                            Intent intent = new Intent(ACTION_REMOTE_RESOURCE_LOADED);
                            intent.setPackage(service.getPackageName());
                            service.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onResourceLoadingCompleted() {

                        Log.i(TAG, "Got remote resource load complete notification");

                        // Removing the entry frees the feature id, so a later request for it is
                        // accepted again.
                        runningLoaders.remove(feature.getCategoryId());
                        // Completion is signalled by an empty list with the flag true.
                        callback.onResourcesLoaded(new ArrayList<String>(0), true);

                        BrowserDataService service = getService();
                        if (service != null) {
                            Intent intent = new Intent(ACTION_REMOTE_RESOURCES_LOADED);
                            intent.setPackage(service.getPackageName());
                            service.sendBroadcast(intent);
                        }
                    }

                });

        // Registered before execute, so a request arriving while this loader runs already sees it.
        runningLoaders.put(feature.getCategoryId(), loader);

        loader.execute();
    }

    /**
     * Asks a single package service for the locality's resources: the installed packet with the
     * earliest update date, index 0 after the ascending sort. Each path calls
     * onFeatureResourcesLoaded, with an empty list when there is no service, no packet, a bind
     * failure or a RemoteException.
     */
    public void requestLocalityResources(final Category locality,
                                         final BrowserDataService.RequestCallback callback) {

        if (service == null) {
            Log.w(TAG, String.format("Can't get locality \"%s\" resoruces: service is null", locality));
            callback.onFeatureResourcesLoaded(locality, new ArrayList<Resource>(0));
        } else {
            List<Packet> packets = new ArrayList<>(getInstalledPackages(locality.getId()));

            if (packets.size() < 1) {
                Log.w(TAG, String.format("Can't get locality \"%s\" resoruces: no locality packets found", locality));
                callback.onFeatureResourcesLoaded(locality, new ArrayList<Resource>(0));
                return;
            }

            sortPackagesByUpdateDate(packets);

            Packet packet = packets.get(0);

            PackageServiceBinder.bindPackageService(packet, false, new PackageServiceBinder.OnServiceBoundListener() {
                @Override
                public void onBindFailed(Packet packet) {
                    super.onBindFailed(packet);
                    callback.onFeatureResourcesLoaded(locality, new ArrayList<Resource>(0));
                }

                @Override
                public void onServiceBound(Packet packet, final IPackageDataService service) {
                    super.onServiceBound(packet, service);

                    // The remote call is posted to the service's main handler, so both the lookup
                    // and the callback run on that handler's thread, not inside the bind callback.
                    BrowserDataService.getInstance().getMainHandler()
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    List<Resource> resources;
                                    try {
                                        resources = service.getResourcesByFeatureId(locality.getId());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        resources = Collections.emptyList();
                                    }

                                    callback.onFeatureResourcesLoaded(locality, resources);
                                }
                            });

                }
            });

        }
    }

    /**
     * Sorts in place, ascending by update date; each packet needs a non-null date for compareTo.
     */
    void sortPackagesByUpdateDate(List<Packet> packets) {
        Collections.sort(packets, new Comparator<Packet>() {
            @Override
            public int compare(Packet lhs, Packet rhs) {
                return lhs.getUpdateDate().compareTo(rhs.getUpdateDate());
            }
        });
    }

    /**
     * Groups phrases by hashCode, so phrases with the same hash code land in one list.
     */
    private ListMappings<Integer, PhraseItem> arrangePhrases(List<PhraseItem> phraseItems) {

        ListMappings<Integer, PhraseItem> result = new ListMappings<>();

        for (PhraseItem phraseItem : phraseItems)
            result.addValue(phraseItem.hashCode(), phraseItem);

        return result;
    }

    /**
     * Keeps one phrase per hash group: the group is sorted by descending priority and its first
     * element kept. Example: a group with priorities 1, 4 and 2 keeps the priority-4 item.
     */
    private Set<PhraseItem> filterPhrases(List<PhraseItem> phraseItems) {

        // Only the first phrase is checked for priority -1, and the outcome is just a logged
        // error; filtering still goes ahead.
        if (!phraseItems.isEmpty() && phraseItems.get(0).getPriority() == -1)
            Log.e(TAG, "DataServiceBinder.filterPhrases(): Phrase item with the negative priority was given (PhraseItems arranging (by it's priority) could lead to incorrect results)");

        Comparator<PhraseItem> priorityComparator = new Comparator<PhraseItem>() {
            @Override
            public int compare(PhraseItem lhs, PhraseItem rhs) {
                return rhs.getPriority() - lhs.getPriority();
            }
        };

        Set<PhraseItem> result = new HashSet<>();

        for (List<PhraseItem> items : arrangePhrases(phraseItems).values()) {
            if (!items.isEmpty()) {
                Collections.sort(items, priorityComparator);
                result.add(items.get(0));
            }
        }

        return result;
    }

    /**
     * Merges phrase items from every installed packet of the locality; each item is stamped with
     * its packet's priority, and once all binds report, filterPhrases keeps the top-priority item
     * per hash group for the callback.
     */
    public void requestLocalityPhrases(final int localityId,
                                       boolean blocking,
                                       final BrowserDataService.RequestCallback callback) {

        List<Packet> packets = getInstalledPackages(localityId);

        // This local hides the serviceAvailable field and reflects only whether a service
        // reference is held.
        boolean serviceAvailable = service != null;

        // No packets or no service both deliver an empty set at once; only the missing service is
        // logged.
        if (packets.isEmpty() || !serviceAvailable) {

            if (!serviceAvailable)
                Log.w(TAG, "Can't load phrase items: service unavailable");

            callback.onPhraseItemsLoaded(new HashSet<PhraseItem>(0));
        } else {

            final List<PhraseItem> phraseItems = new ArrayList<>();

            // One exec per packet; both bind outcomes below call it.
            final ListenerLatch latch = new ListenerLatch(packets.size()) {
                @Override
                public void onLatchBroken() {
                    super.onLatchBroken();

                    Log.i(TAG, String.format("Phrase items loaded for locality id \"%s\" // item count: %d", localityId, phraseItems.size()));
                    Set<PhraseItem> items = filterPhrases(phraseItems);
                    Log.i(TAG, "Phrase items count after filtering: " + items.size());

                    callback.onPhraseItemsLoaded(items);
                }
            };

            PackageServiceBinder.OnServiceBoundListener listener = new PackageServiceBinder.OnServiceBoundListener() {
                @Override
                public void onServiceBound(Packet packet, IPackageDataService service) {
                    super.onServiceBound(packet, service);
                    try {
                        List<PhraseItem> items = service.getPhraseItems();
                        for (PhraseItem item : items) {
                            // Overwrites each item's priority with the packet's, the value
                            // filterPhrases later sorts by.
                            item.setPriority(packet.getPriority());
                        }
                        phraseItems.addAll(items);
                        Log.i(TAG, String.format("Loaded %d phrase items from packet \"%s\"", items.size(), packet));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    latch.exec();
                }

                @Override
                public void onBindFailed(Packet packet) {
                    super.onBindFailed(packet);
                    Log.w(TAG, String.format("Can't load phrase items from packet \"%s (%s)\": packet service unavailable", packet.getPacketPackage(), packet.getName()));
                    latch.exec();
                }
            };

            for (Packet packet : packets) {
                // The caller's blocking flag is passed through to every packet's bind.
                PackageServiceBinder.bindPackageService(packet, blocking, listener);
            }
        }

    }

}

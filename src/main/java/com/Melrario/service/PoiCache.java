/*
 * Keeps one shared set of favourite points of interest, loaded lazily from a private app file and
 * written back by save. On first access, restore deserializes the set and drops every entry whose
 * parent package the binder does not report as registered. Listeners are held through weak
 * references and are only called when notifyListeners is invoked; nothing here calls it on change.
 * resetCache drops the shared set, so the next getInstance re-reads the file.
 */
package com.Melrario.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.Melrario.dao.PointInterest;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Membership follows PointInterest's equals and hashCode, so a duplicate favourite is stored only
 * once.
 */
public class PoiCache extends HashSet<PointInterest> {

    private static PoiCache INSTANCE;
    private static final long serialVersionUID = 8789580765348192506L;
    private static final String FILE_NAME = "favorites_poi_cache.dat";
    /**
     * Transient, so it is not written by save and is null after deserialization; getListeners
     * recreates it on demand.
     */
    private transient List<WeakReference<CacheUpdateListener>> listeners;

    public interface CacheUpdateListener {
        public void onCacheUpdated(PoiCache cache);
    }

    private PoiCache() {
        super();
    }

    private List<WeakReference<CacheUpdateListener>> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<CacheUpdateListener>>();
        }
        return listeners;
    }

    /**
     * Returns null whenever restore does, for example when the service is unavailable; INSTANCE
     * then stays null, so a later call tries the file again.
     */
    public static synchronized PoiCache getInstance(ContextWrapper context) {
        if (INSTANCE == null) {
            INSTANCE = PoiCache.restore(context);
        }
        return INSTANCE;
    }

    public static synchronized void resetCache() {
        INSTANCE = null;
    }

    /**
     * Clears references whose listeners have already been collected before adding the new one.
     * This keeps the list from growing, and the cache never keeps a listener alive.
     */
    public synchronized void addListener(CacheUpdateListener listener) {
        Iterator<WeakReference<CacheUpdateListener>> iter = getListeners().iterator();
        while (iter.hasNext()) {
            WeakReference<CacheUpdateListener> ref = iter.next();
            if (ref.get() == null) {
                iter.remove();
            }
        }
        // The field is non-null here because getListeners above created it if needed.
        listeners.add(new WeakReference<CacheUpdateListener>(listener));
    }

    public synchronized void notifyListeners() {
        // Iterates over a copy, so a callback that calls addListener does not change the list
        // being looped over.
        List<WeakReference<CacheUpdateListener>> list = new ArrayList<WeakReference<CacheUpdateListener>>(getListeners());
        for (WeakReference<CacheUpdateListener> listener : list) {
            CacheUpdateListener callback = listener.get();
            if (callback != null) {
                callback.onCacheUpdated(this);
            }
        }
    }

    /**
     * Locks on the cache's monitor, the same lock addListener and notifyListeners use. Write
     * failures are only logged, so the caller cannot tell whether the file was updated.
     */
    public static void save(ContextWrapper context, PoiCache cache) {
        synchronized (cache) {
            ObjectOutputStream oos = null;
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                if (fos != null) {
                    oos = new ObjectOutputStream(fos);
                    oos.writeObject(cache);
                }

            } catch (FileNotFoundException ioe) {
                Log.e(BrowserDataService.TAG, "FileNotFoundException while trying to save POI cache: " + ioe.getMessage());
            } catch (IOException ioe) {
                Log.e(BrowserDataService.TAG, "I/O error while trying to save POI cache: " + ioe.getMessage());
            } finally {
                // Closing the object stream also closes the file stream beneath it. The file
                // stream is closed on its own only when the object stream was never built.
                if (oos != null) {
                    try {
                        try {
                            oos.flush();
                        } finally {
                            oos.close();
                        }
                    } catch (IOException ioe) {
                        // do nothing
                    }
                } else if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Returns null if the file holds null or the service is unavailable. It returns an empty set
     * if the file is missing or unreadable, and otherwise the filtered set read from the file.
     */
    private static PoiCache restore(ContextWrapper context) {
        PoiCache cache = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            fis = context.openFileInput(FILE_NAME);
            if (fis != null) {
                ois = new ObjectInputStream(fis);
                cache = (PoiCache) ois.readObject();
            }

            if (cache == null) {
                return null;
            }

            BrowserDataService service = BrowserDataService.getInstance();
            DataServiceBinder binder = service.getBinder();
            if (binder != null && binder.isServiceAvailable()) {
                Set<String> packages = binder.getRegisteredPackageNames();

                Iterator<PointInterest> iterator = cache.iterator();
                while (iterator.hasNext()) {
                    PointInterest poi = iterator.next();
                    // An entry whose package is not in the registered set is removed through the
                    // iterator, so only points from available packages survive.
                    if (!packages.contains(poi.getParentPacketName())) {
                        Log.w(
                                BrowserDataService.TAG,
                                String.format("Can't restore favorite poi \"%s\": poi package \"%s\" is not available",
                                        poi.getName(),
                                        poi.getParentPacketName())
                        );
                        iterator.remove();
                    }
                }
            } else {
                Log.w(BrowserDataService.TAG, "cant restore poi cache; service is not available");
                // This return still runs the finally block below, so the streams are closed.
                return null;
            }
        } catch (FileNotFoundException ioe) {
            // Expected when nothing has been saved yet; execution falls through to create an empty
            // cache.
            Log.w(BrowserDataService.TAG, "POI cache file couldn't be found to restore poi cache: " +
                    ioe.getMessage());
        } catch (IOException ioe) {
            Log.e(BrowserDataService.TAG, "POI cache file reading I/O error occured: " +
                    ioe.getMessage());
        } catch (ClassNotFoundException ce) {
            Log.e(BrowserDataService.TAG, "POI cache couldn't be restored cause of ClassNotFoundException: " +
                    ce.getMessage());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ioe) {
                    // do nothing
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    // do nothing
                }
            }
        }

        // Reached after caught exceptions, or after successful filtering, when cache holds the
        // read set.
        return cache == null ? new PoiCache() : cache;
    }
}

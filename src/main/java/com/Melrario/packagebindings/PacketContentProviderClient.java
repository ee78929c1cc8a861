/*
 * Base for clients of the content provider that an installed packet exposes. The authority is
 * built from the application package name, the packet name and the PackageContentProvider class
 * name. The ContentProviderClient is acquired lazily on first use and shared by later calls until
 * relase() frees it. After that, the next request acquires a fresh one.
 */
package com.Melrario.packagebindings;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.orm.PackageContentProvider;

public abstract class PacketContentProviderClient {
    public static final String TAG = PacketContentProviderClient.class.getSimpleName();
    
    private String packetName;
    private String contentProviderAuthority;
    /**
     * Volatile so that the unsynchronised first read in getContentProviderClient sees a fully
     * published reference.
     */
    private volatile ContentProviderClient providerClient;
    
    public PacketContentProviderClient(String packetName) {
        this.packetName = packetName;
    }

    public String getPacketName() {
        return packetName;
    }
    
    /**
     * Synchronised on the same monitor as acquisition, so a release cannot interleave with the
     * locked check-and-acquire. Resetting to null lets a later call acquire again.
     */
    public synchronized void relase() {
        if (providerClient != null) {
            providerClient.release();
            providerClient = null;
        }
    }
    
    /**
     * Built once and cached. For example, a packet named "city" gives "<app
     * package>.city.PackageContentProvider".
     */
    protected String getContentProviderAuthority() {
        if (contentProviderAuthority == null) {
            String mainPackage = App.getInstance().getPackageName();
            String providerName = PackageContentProvider.class.getSimpleName();
            contentProviderAuthority = String.format("%s.%s.%s", mainPackage, packetName, providerName);
        }
        return contentProviderAuthority;
    }
    
    /**
     * Double-checked locking: the fast path skips the lock once a client exists. A null result,
     * whether no provider matched or a SecurityException was caught and logged, is not cached, so
     * the next call tries again.
     */
    protected ContentProviderClient getContentProviderClient() {
        ContentProviderClient client = providerClient;
        try {
            if (client == null) {
                synchronized (this) {
                     client = providerClient;
                     if (client == null) {
                         client = providerClient = acquireClientProviderClient();
                    }
                    if (client == null) {
                         Log.e(TAG, String.format("Can't resolve packet content provider client for packet \"%s\"", getPacketName()));
                     }
                }
            }
        } catch (final SecurityException e) {
            Log.e(TAG, String.format("Security exception caught while trying to acquire content provider from package \"%s\"", packetName));
            e.printStackTrace();
        }
        return client;
    }
   
    private ContentProviderClient acquireClientProviderClient() {
        ContentResolver resolver = App.getInstance().getContentResolver();
        // ContentResolver returns null here when no provider is registered for the authority.
        return resolver.acquireContentProviderClient(getContentProviderAuthority());
    }
}

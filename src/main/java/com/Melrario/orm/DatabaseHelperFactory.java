package com.Melrario.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds one instance of {@link DatabaseHelper}. To init and get an instance
 * of {@link DatabaseHelper} you must register any entity which uses it by
 * calling {@link #registerClient(Object)} before calling
 * {@link #getHelper(Context, Object)} or doing anything with
 * {@link DatabaseHelper} instance.
 * <p>
 * After you finish all work with database, you must unregister any entity with
 * {@link #unregisterClient(Object)} to release {@link DatabaseHelper} instance.
 * Do not forget to call it, otherwise you will have {@link DatabaseHelper}
 * leaks.
 */
public final class DatabaseHelperFactory {
    public static final String TAG = DatabaseHelperFactory.class.getSimpleName();
    private DatabaseHelper databaseHelper;
    private Set<String> clients = new HashSet<String>();

    public DatabaseHelperFactory() {
    }

    public synchronized void registerClient(String client) {
        if (clients.contains(client)) {
            throw new RuntimeException(String.format("Client %s is already registered. Did you"
                    + " forgot to unregister this client before?", client));
        }
        clients.add(client);
    }

    public synchronized void unregisterClient(String client) {
        clients.remove(client);
        if (clients.isEmpty()) {
            release();
        }
    }

    public synchronized boolean isClientRegistered(String client) {
        return clients.contains(client);
    }

    public synchronized boolean isClientRegistered(Object client) {
        return clients.contains(String.valueOf(System.identityHashCode(client)));
    }

    public synchronized void registerClient(Object client) {
        registerClient(String.valueOf(System.identityHashCode(client)));
    }

    public synchronized void unregisterClient(Object client) {
        unregisterClient(String.valueOf(System.identityHashCode(client)));
    }

    public synchronized DatabaseHelper getHelper(Context ctxt, Object client) {
        String clientName = String.valueOf(System.identityHashCode(client));
        return getHelper(ctxt, clientName);
    }

    public synchronized DatabaseHelper getHelper(Context ctxt, String client) {
        if (!clients.contains(client)) {
            throw new RuntimeException(String.format("Client %s is not registered."
                    + " Register it first.", client));
        }

        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(ctxt, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    private synchronized void release() {
        clients.clear();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}

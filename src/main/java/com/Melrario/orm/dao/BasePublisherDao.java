/*
 * Extends ORMLite's base DAO so that each successful create, update or delete (affected row count
 * above zero) is announced to subscribed listeners. Listeners are held by weak references, so
 * subscribing does not keep them alive. Each event is posted to the listener's Handler rather than
 * handled on the writing thread. When the posted task runs, the listener registers with a helper
 * factory, receives the event together with a database helper, then unregisters in a finally
 * block.
 */
package com.Melrario.orm.dao;

import android.content.Context;
import android.os.Handler;

import com.Melrario.orm.DatabaseHelper;
import com.Melrario.orm.DatabaseHelperFactory;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base ormlite dao implementation. Add ability to public entity updates to all
 * subscribers
 */
public abstract class BasePublisherDao<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * Weak references to subscribers, guarded by this DAO's monitor. Cleared entries are skipped
     * by the notify loops and removed only by removeListener.
     */
    private final List<WeakReference<EntityUpdateListener<T>>> mListeners;

    public BasePublisherDao(ConnectionSource connectionSource,
            DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        mListeners = new ArrayList<WeakReference<BasePublisherDao.EntityUpdateListener<T>>>();
    }

    public BasePublisherDao(ConnectionSource connectionSource, Class<T> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
        mListeners = new ArrayList<WeakReference<BasePublisherDao.EntityUpdateListener<T>>>();
    }

    public BasePublisherDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
        mListeners = new ArrayList<WeakReference<BasePublisherDao.EntityUpdateListener<T>>>();
    }

    /**
     * Code that the one-argument update passes to listeners; the two-argument update lets callers
     * supply their own code.
     */
    public static final int UPDATE_GENERIC = 0;

    @Override
    public int update(T entity) throws SQLException {
        // Listeners hear of a change only when the database reports at least one affected row, so
        // updating a row that does not exist notifies nobody.
        int ret = super.update(entity);

        if (ret > 0) {
            notifyUpdate(entity, UPDATE_GENERIC);
        }

        return ret;
    }

    @Override
    public int delete(T entity) throws SQLException {
        int ret = super.delete(entity);

        if (ret > 0) {
            notifyDelete(entity);
        }

        return ret;
    }

    public int update(T entity, int what) throws SQLException {
        int ret = super.update(entity);

        if (ret > 0) {
            notifyUpdate(entity, what);
        }

        return ret;
    }

    @Override
    public int create(T entity) throws SQLException {
        int ret = super.create(entity);

        if (ret > 0) {
            notifyCreate(entity);
        }

        return ret;
    }

    /**
     * Runs on the writing thread and only posts. The callback runs later on the listener's Handler
     * thread and gets the same entity object, so any changes made to it in between are visible
     * there.
     */
    protected synchronized void notifyCreate(T entity) {
        for (WeakReference<EntityUpdateListener<T>> w : mListeners) {
            EntityUpdateListener<T> l = w.get();
            if (l != null) {
                l.postEntityCreated(entity, this);
            }
        }
    }

    protected synchronized void notifyDelete(T entity) {
        for (WeakReference<EntityUpdateListener<T>> w : mListeners) {
            EntityUpdateListener<T> l = w.get();
            if (l != null) {
                l.postEntityDeleted(entity, this);
            }
        }
    }

    protected synchronized void notifyUpdate(T entity, int what) {
        for (WeakReference<EntityUpdateListener<T>> w : mListeners) {
            EntityUpdateListener<T> l = w.get();
            if (l != null) {
                l.postEntityUpdated(entity, what, this);
            }
        }
    }

    public synchronized void subscribeListener(EntityUpdateListener<T> listener) {
        mListeners.add(new WeakReference<EntityUpdateListener<T>>(listener));
    }

    /**
     * Remove appropriate listener and remove all "dead trace" weak
     * references
     */
    public synchronized void removeListener(EntityUpdateListener<T> listener) {
        // Stops at the first listener that is equal, so only dead entries before it are removed. A
        // listener subscribed twice needs two removals.
        Iterator<WeakReference<EntityUpdateListener<T>>> iter = mListeners.iterator();

        while (iter.hasNext()) {
            EntityUpdateListener<T> p = iter.next().get();
            if (p == null) {
                iter.remove();
            } else {
                if (p.equals(listener)) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Listener for entity updates.
     */
    public static abstract class EntityUpdateListener<T> {

        private final Handler handler;
        private final Context context;
        private final DatabaseHelperFactory fact;

        /**
         * new Handler() binds to the calling thread's Looper, so this constructor must run on a
         * thread that has one, and the callbacks then run on that thread.
         */
        public EntityUpdateListener(Context context, DatabaseHelperFactory fact) {
            this(context, fact, new Handler());
        }

        public EntityUpdateListener(Context context, DatabaseHelperFactory fact, Handler handler) {
            this.handler = handler;
            this.context = context;
            this.fact = fact;
        }

        private DatabaseHelper db;

        /**
         * Registers under this listener's identity hash. Registering again before a release
         * throws, so each init must be paired with a release.
         */
        private void initDatabaseHelper() {
            fact.registerClient(this);
            db = fact.getHelper(context, this);
        }

        /**
         * Unregistering the last client makes the factory release the shared helper, so db is
         * cleared and not used after the callback.
         */
        private void releaseDatabaseHelper() {
            fact.unregisterClient(this);
            db = null;
        }

        /**
         * Override points whose defaults do nothing; dbh is only meant to be used during the call.
         */
        public void onEntityCreated(T entity, DatabaseHelper dbh, BasePublisherDao<?, ?> dao) {
        }

        public void onEntityUpdated(T entity, int what, DatabaseHelper dbh,
                BasePublisherDao<?, ?> dao) {
        }

        public void onEntityDeleted(T entity, DatabaseHelper dbh, BasePublisherDao<?, ?> dao) {
        }

        private void postEntityCreated(final T entity, final BasePublisherDao<?, ?> dao) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // init is inside the try, so the release in finally still runs if
                        // registration or getHelper throws.
                        initDatabaseHelper();
                        onEntityCreated(entity, db, dao);
                    } finally {
                        releaseDatabaseHelper();
                    }
                }
            });
        }

        private void postEntityUpdated(final T entity, final int what,
                final BasePublisherDao<?, ?> dao) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        initDatabaseHelper();
                        onEntityUpdated(entity, what, db, dao);
                    } finally {
                        releaseDatabaseHelper();
                    }
                }
            });
        }

        private void postEntityDeleted(final T entity, final BasePublisherDao<?, ?> dao) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        initDatabaseHelper();
                        onEntityDeleted(entity, db, dao);
                    } finally {
                        releaseDatabaseHelper();
                    }
                }
            });
        }
    }
}

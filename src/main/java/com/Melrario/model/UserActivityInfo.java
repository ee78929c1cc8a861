/*
 * Process-wide registry of objects that keep the user busy, each registered with a tag and a
 * feature. Listeners are held by weak reference, so a caller must keep its own strong reference or
 * the listener drops out. Listeners hear "started" only when the four-argument register adds the
 * first holder. They hear "finished" when removing the last holder with notification requested.
 * The holder list and the listener list are each guarded by locking on the list itself.
 */
package com.Melrario.model;

import com.Melrario.dao.AbstractFeature;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserActivityInfo {

    /**
     * Eagerly created single instance returned by instance().
     */
    private static final UserActivityInfo instance = new UserActivityInfo();

    public static UserActivityInfo instance() {
        return instance;
    }

    private UserActivityInfo() {
        holders = new ArrayList<UserActivityHolder>();
        listeners = new ArrayList<WeakReference<IUserActivityListener>>();
    }

    public static class UserActivityHolder {

        /**
         * Private, so only the registry creates holders.
         */
        private UserActivityHolder(Object holder, String tag,
                                   AbstractFeature contextFeature, boolean isStartedInRange) {
            this.holder = holder;
            this.tag = tag;
            this.contextFeature = contextFeature;
            this.isStartedInRange = isStartedInRange;
        }

        public final Object holder;
        public final String tag;
        public final AbstractFeature contextFeature;
        /**
         * Later in-range registrations with the same feature category set this to true on earlier
         * holders.
         */
        private boolean isStartedInRange;

        public boolean isStartedInRange() {
            return isStartedInRange;
        }

    }

    public interface IUserActivityListener {
        public void onUserActivityStarted(UserActivityHolder holder);

        public void onUserActivityFinished(UserActivityHolder holder);
    }

    private List<UserActivityHolder> holders;

    private List<WeakReference<IUserActivityListener>> listeners;

    /**
     * Adding the same listener twice creates two entries, and the listener is then called twice
     * per event.
     */
    public void addActivityListener(IUserActivityListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<IUserActivityListener>(listener));
        }
    }

    /**
     * Removes only the first matching entry, pruning cleared references it passes on the way.
     */
    public void removeActivityListener(IUserActivityListener listener) {
        synchronized (listeners) {
            IUserActivityListener l = null;
            Iterator<WeakReference<IUserActivityListener>> iter = listeners
                    .iterator();

            while (iter.hasNext()) {
                l = iter.next().get();

                if (l == null) {
                    iter.remove();
                    continue;
                }
                if (l == listener) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Compares by reference, not by equals.
     */
    public UserActivityHolder findActivityHolder(Object holder) {
        synchronized (holders) {

            for (UserActivityHolder userActivityHolder : holders) {
                if (userActivityHolder.holder == holder) {
                    return userActivityHolder;
                }
            }

            return null;
        }
    }

    /**
     * Throws if the object is already registered. This overload never notifies listeners, even for
     * the first holder.
     */
    public void registerActivityHolder(Object holder, String tag,
                                       AbstractFeature contextFeature) {

        UserActivityHolder presentHolder = findActivityHolder(holder);

        if (presentHolder != null) {
            throw new IllegalStateException(String.format(
                    "Activiy holder %s was already registered with tag %s",
                    presentHolder.holder, presentHolder.tag));
        }

        synchronized (holders) {
            holders.add(new UserActivityHolder(holder, tag, contextFeature,
                    false));
        }
    }

    public void registerActivityHolder(Object holder, String tag,
                                       AbstractFeature contextFeature, boolean isStartedInRange) {

        UserActivityHolder presentHolder = findActivityHolder(holder);

        if (presentHolder != null) {
            throw new IllegalStateException(String.format(
                    "Activiy holder %s was already registered with tag %s",
                    presentHolder.holder, presentHolder.tag));
        }

        synchronized (holders) {
            holders.add(new UserActivityHolder(holder, tag, contextFeature,
                    isStartedInRange));
            // Marks every holder whose feature shares the new feature's category id, the new
            // holder included. contextFeature must be non-null on this path.
            if (isStartedInRange) {
                for (UserActivityHolder userActivityHolder : holders) {
                    if (userActivityHolder.contextFeature != null && userActivityHolder.contextFeature.getCategoryId() == contextFeature.getCategoryId()) {
                        userActivityHolder.isStartedInRange = isStartedInRange;
                    }
                }
            }
        }

        // Fires only when the list went from empty to one entry. Registering A, then B, notifies
        // once, with A.
        if (holders.size() == 1) {
            notifyUserActivityStarted(holders.get(0));
        }
    }

    /**
     * Throws InvalidParameterException for an unknown object. Passing false removes the holder
     * silently even when it was the last one.
     */
    public void removeActivityHolder(Object holder, boolean notifyListeners) {
        UserActivityHolder presentHolder = findActivityHolder(holder);

        if (presentHolder == null) {
            throw new InvalidParameterException(String.format(
                    "Can't remove user activity holder %s; no such holder found",
                    holder));
        }

        synchronized (holders) {
            holders.remove(presentHolder);
            // Listeners are called while the holder lock is held.
            if (notifyListeners && holders.isEmpty()) {
                notifyUserActivityFinished(presentHolder);
            }
        }
    }

    /**
     * Calls live listeners in registration order while holding the listener lock. A callback that
     * adds or removes listeners would change the list mid-iteration and fail.
     */
    private void notifyUserActivityStarted(UserActivityHolder holder) {
        synchronized (listeners) {
            IUserActivityListener l = null;
            Iterator<WeakReference<IUserActivityListener>> iter = listeners
                    .iterator();

            while (iter.hasNext()) {
                l = iter.next().get();

                if (l == null) {
                    iter.remove();
                    continue;
                }

                l.onUserActivityStarted(holder);
            }
        }
    }

    private void notifyUserActivityFinished(UserActivityHolder holder) {
        synchronized (listeners) {
            IUserActivityListener l = null;
            Iterator<WeakReference<IUserActivityListener>> iter = listeners
                    .iterator();

            while (iter.hasNext()) {
                l = iter.next().get();

                if (l == null) {
                    iter.remove();
                    continue;
                }

                l.onUserActivityFinished(holder);
            }
        }
    }

    /**
     * True while at least one holder is registered, whichever overload registered it.
     */
    public boolean IsUserBusy() {
        synchronized (holders) {
            return !holders.isEmpty();
        }
    }

}

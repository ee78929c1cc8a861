package org.raldarix.ticker.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;

/**
 * Communication channel.<br>
 * Channels are kept in a global registry by key. Calls subscribed to a
 * channel are held by weak references and receive transmitted messages as
 * queued calls.<br>
 * Channel implements {@link Iterable} over its listeners.
 * 
 */
public final class Channel implements Iterable<WeakListener>{
    /**
     * Global registry keyed by channel id. A channel stays here until unsubscribe empties it or
     * unsubscribeAll runs.
     */
    private static Map<Object, Channel> channels =
            new ConcurrentHashMap<Object, Channel>();
    /**
     * Calls are held weakly, so subscribing never keeps a call reachable. Collected entries remain
     * until clearNulls or a transmit removes them.
     */
    private HashSet<WeakListener> listeners = new HashSet<>();
    private Object uid;

    /**
     * Every instance registers itself on creation, so it can be found by its key from then on.
     */
    private Channel(Object channel_id) {
        uid = channel_id;
        channels.put(channel_id, this);
    }
    
    
    
    /**
     * Creates a new channel instance or returns existent instance by key
     * @param channel_id Channel key
     * @return Channel instance with requested name
     */
    public static synchronized Channel channel(Object channel_id) {
        Channel channel;
        // An existing key returns the same instance. A missing key builds and registers a new
        // channel.
        channel = channels.get(channel_id);
        if (channel == null) channel = new Channel(channel_id);
        return channel;
    }
    
    
    
    public static Channel channel(Object channel_id, QCall listener) {
        Channel channel = channel(channel_id);
        channel.subscribe(listener);
        return channel;
    }

    
    /**
     * Adds method call to the channel
     * @param listener Call to add to channel
     * @return Current channel instance (useful for chaining)
     */
    public Channel subscribe(final QCall... listener) {
        // Each call gets its own wrapper. WeakListener keeps the default equals, so the same call
        // subscribed twice is held twice. An empty argument list changes nothing.
        for (QCall qCall : listener) {
            this.listeners.add(new WeakListener(qCall));
        }
        return this;
    }
    
    /**
     * Check whether the passed call is listened by the channel instance
     * @param listener Call to check
     * @return <b>true</b> if listening
     */
    public boolean contains(final QCall listener) {
        // A null listener never matches and yields false. Collected entries compare against null.
        for (WeakListener weakListener : this.listeners)
            if (listener != null && listener.equals(weakListener.get()))
                return true;
        return false;
    }
    
    /**
     * Remove all weakly referenced listeners, pointing to null
     */
    public void clearNulls() {
        // Removing through the iterator keeps the loop valid while the set shrinks.
        Iterator<WeakListener> it = listeners.iterator();
        while (it.hasNext())
            if (it.next().get() == null)
                it.remove();
    }
    
    /**
     * Remove QCall from channel
     * @param listener Call to remove from channel
     * @return <b>true</b> if channel changed
     */
    public boolean unsubscribe(QCall listener) {
        boolean ret = false;
        Iterator<WeakListener> it = this.listeners.iterator();
        // Removes every entry equal to the call, not just the first.
        while (it.hasNext()) {
            QCall value = it.next().get();
            if (listener != null && listener.equals(value)) {
                it.remove();
                ret = true;
            }
        }
        // An empty channel leaves the registry, so a later channel(id) builds a fresh instance.
        // This happens even if nothing was removed.
        if (this.listeners.isEmpty())
            channels.remove(uid);
        return ret;
    }
    
    /**
     * Destroy all channel listeners at once
     */
    public void unsubscribeAll() {
        this.listeners.clear();
        channels.remove(uid);
    }

    @Override
    public Iterator<WeakListener> iterator() {
        // Iterates the live set. Removal through it changes the channel, and get() may return null
        // for collected entries.
        return this.listeners.iterator();
    }
    
    /**
     * Transmit a message into channel by queueing a copy of each listener
     * call with the passed arguments.<br>
     * Iterates over a copy of the listener set, so the channel may change
     * while transmitting.
     * 
     * @param params Method call arguments to handle queue
     */
    public void transmit(Object... params) {
        // Loops over a copy, so subscribing, unsubscribing or clearNulls during the loop cannot
        // break iteration.
        for (WeakListener nextCall : new HashSet<>(listeners)) {
            QCall value = nextCall.get();
            // A clone is queued, so the subscribed call itself stays unqueued and reusable.
            if (value != null)
                value.clone().queue(params);
            else clearNulls();
        }
    }
    
    /**
     * Transmit a message to subscribers
     * @param params Message object
     */
    public void transmit(Object params) {
        // The object is wrapped so that it reaches listeners as their single argument.
        transmit(new Object[]{params});
    }
    
    /**
     * Transmit a message into channel by queueing a copy of each listener
     * call with safe fetching disabled. A listener is queued only if it
     * accepts the passed arguments.<br>
     * Iterates over a copy of the listener set, so the channel may change
     * while transmitting.
     * 
     * @param params Method call arguments to handle queue
     */
    public void transmitDynamic(Object... params) {
        for (WeakListener wListener : new HashSet<>(listeners)) {
            QCall nextCall = wListener.get();
            if (nextCall != null) {
                QCall toCall = nextCall.clone();
                // A null result from args means the call rejects these arguments, and that
                // listener is skipped.
                toCall.setSafeFetching(false);
                if (toCall.args(params) != null) 
                     toCall.queue();
            }
            else clearNulls();
        }
    }
    
    /**
     * Transmit a message to subscribers
     * @param params Message object
     */
    public void transmitDynamic(Object params) {
        transmitDynamic(new Object[]{params});
    }
    
    /**
     * Obtain ticker call with transmit() method<br>
     * 
     * @param context Context for new call
     * @return New ticker call with transmit method
     */
    public QCall getTransmitCaller(Ticker context) {
        return new QCall(context, this, "transmit");
    }
    /**
     * Same as getTransmitCaller, but the queued call runs transmitDynamic.
     */
    public QCall getTransmitDynamicCaller(Ticker context) {
        return new QCall(context, this, "transmitDynamic");
    }

    /**
     * Obtain channel key 
     * @return Channel key
     */
    public Object getID() {
        return this.uid;
    }
}

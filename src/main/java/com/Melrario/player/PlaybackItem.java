package com.Melrario.player;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** PlaybackItem class representing a media resource to play.
 *
 */
public class PlaybackItem extends AbstractFeature implements Serializable {

    private static final long serialVersionUID = 8065137336092904674L;

    public static final int NONE = -1;

    /** All resources added */
    private List<Resource> resources = new ArrayList<Resource>();

    /**
     * Stays NONE until next() moves to the first resource.
     */
    private int pos = -1;
    private boolean completed;
    private boolean cancelled;
    private boolean started;
    private boolean executed;

    private PlaybackHolder holder;
    private PlaybackListener playbackListener;
    private AbstractFeature contextFeature;

    public PlaybackItem() {
        super();
    }
  
    public abstract static class PlaybackListener implements Serializable {

        private static final long serialVersionUID = -4310285971273488690L;
        
        public void onStarted(PlaybackItem item) {};
        public void onCancelled(PlaybackItem item) {};
        public void onCompleted(PlaybackItem item) {};
        
        public void onResourceStarted(PlaybackItem item, Resource resource) {};
        public void onResourceCompleted(PlaybackItem item, Resource resource) {};
        public void onResourceCancelled(PlaybackItem item, Resource resource) {};
    }


    /** Resets playback item progress state (completed, started, cancelled, and position to play).
     */
    public void reset() {
        completed = false;
        cancelled = false;
        started = false;
        pos = NONE;
    }
    
    @Override
    public void addResource(Resource resource) {
        // Single resources are refused. Use addResources() instead.
        throw new IllegalStateException("playback item does not support feature's addResource()");
    }

    /**
     * Specify that Feature has been executed. Resources won't be able be added once executed.
     */
    public void setExecuted() {
        this.executed = true;
    }

    /** Specify if Feature has been executed.
     * @return True if feature has been executed already, false otherwise.
     * @see #setExecuted()
     */
    public boolean isExectued() {
        return executed;
    }

    /** Add resources.
     * @param resources Resources to add to the feature.
     */
    public void addResources(Resource... resources) {
        addResources(Arrays.asList(resources));
    }

    /** Add all given resources. Not allowed once the item has been executed.
     * @param resources Collection of resources to add.
     */
    @Override
    public void addResources(Collection<Resource> resources) {
        // reset() leaves executed set, so a reset item still rejects new resources.
        if (isExectued()) throw new IllegalStateException(String.format("%s is already executed, can't add new resources",
                getClass().getSimpleName()));

        this.resources.addAll(resources);
    }

    public void notifyResourceStarted() {
        if (playbackListener != null) {
            playbackListener.onResourceStarted(this, getResource());
        }
    }

    public void notifyResourceCompleted() {
        if (playbackListener != null) {
            playbackListener.onResourceCompleted(this, getResource());
        }
    }

    public void notifyResourceCancelled() {
        if (playbackListener != null) {
            playbackListener.onResourceCancelled(this, getResource());
        }
    }

    /** Get all resources to play. Returns copy. Resources will be played sequentially.
     * @return List of resources in order of playback.
     */
    public List<Resource> getResources() {
        // Callers get a copy, and changes to it do not affect this item.
        return new ArrayList<Resource>(resources);
    }

    /** Check if playback item has probably it's own forward or backward direction media resources
     * known as foreword or afterword.
     * @param forward - If true check forward resources, or backward resources otherwise.
     * @return True if has resources, false otherwise.
     */
    public boolean hasForeword(final boolean forward) {
        for (Resource r : resources) {
            Resource.ResourceType t = r.getResourceType();
            // forward matches FwdForeword, otherwise BwdForeword is matched.
            if ((forward && t == Resource.ResourceType.FwdForeword) || (!forward && t == Resource.ResourceType.BwdForeword)) {
                return true;
            }
        }
        return false;
    }

    /** Check if playback item has probably it's own forward or backward direction media resources
     * known as foreword or afterword.
     * @param forward - If true check forward resources, or backward resources otherwise.
     * @return True if has resources, false otherwise.
     */
    public boolean hasAfterword(final boolean forward) {
        for (Resource r : resources) {
            Resource.ResourceType t = r.getResourceType();
            // forward matches FwdAfterword, otherwise BwdAfterword is matched.
            if ((forward && t == Resource.ResourceType.FwdAfterword) || (!forward && t == Resource.ResourceType.BwdAfterword)) {
                return true;
            }
        }
        return false;
    }

    /** Get resource by type.
     * @param type Expected resource's type.
     * @return Resource instance if found or null otherwise.
     */
    public Resource getResource(Resource.ResourceType type) {
        // Returns the first resource of the given type.
        for (Resource r : resources)
            if (r.getResourceType() == type) return r;
        return null;
    }

    /** Check if this playback item has resource of given type.
     * @param type Resource type to check.
     * @return True if given resource exists in current playback.
     */
    public boolean hasResource(Resource.ResourceType type) {
        return getResource(type) != null;
    }

    /** Get current playback position.
     * @return Current playback position or NONE.
     */
    public int getPosition() {
        return pos;
    }

    /** Get current resource at playback position.
     * @return Resource at current playback position.
     */
    public Resource getResource() {
        // Throws IndexOutOfBoundsException while pos is NONE, that is, before the first next() or
        // after reset().
        return resources.get(pos);
    }

    /** Shift to next playback resource, e.g. increase current position.
     *
     */
    public void next() {
        pos++;
    }

    public boolean hasNext() {
        // For example, with three resources pos 1 gives true and pos 2 gives false. With no
        // resources the result is always false.
        return pos < (resources.size() - 1);
    }

    /** Check if this playback item can be safely released. If a PlaybackHolder is attached,
     * it decides.
     * @return True if item can be released.
     */
    public boolean canRelease() {
        // With no holder attached, the item can always be released.
        if (holder == null) return true;
        return holder.canRelease();
    }

    /** Get playback holder.
     * @return Playback holder or null.
     */
    public PlaybackHolder getPlaybackHolder() {
        return holder;
    }

    /** Set playback holder deciding whether this item can be released.
     * @param holder - Implementation of PlaybackHolder to use.
     */
    public void setPlaybackHolder(PlaybackHolder holder) {
        this.holder = holder;
    }

    /** Check if playback completed or not.
     * @return True if playback completed, false otherwise.
     */
    public boolean isCompleted() {
        return completed;
    }

    /** Set playback completed state.
     * @param completed
     */
    public void setCompleted(boolean completed) {
        // The listener hears onCompleted only when the flag changes from false to true.
        boolean update = this.completed != completed;
        this.completed = completed;
        if (update) {
            if (playbackListener != null && completed) playbackListener.onCompleted(this);
        }
    }

    /** Check if playback has been interrupted.
     * @return
     */
    public boolean isCancelled() {
        return cancelled;
    }
    
    /** Set playback cancelled state.
     * @param cancelled If playback has been cancelled and some resource has been started.
     */
    public void setCancelled(boolean cancelled) {
        // onCancelled fires only when the flag changes from false to true. Clearing the flag is
        // silent.
        boolean update = this.cancelled != cancelled;
        this.cancelled = cancelled;
        if (update) {
            if (cancelled) {
                if (playbackListener != null) playbackListener.onCancelled(this);
            }
        }
    }
 
    @Override
    public boolean equals(final Object o) {
        if (o == null) return false;
        // resources of playback items are equal if they go in the same order
        PlaybackItem p;
        try {
            p = (PlaybackItem) o;
            // Resources are compared position by position, following this item's list. A
            // non-PlaybackItem or an item with fewer resources gives false.
            if (resources.size() != p.resources.size()) return false;
            for (int i = 0; i < resources.size(); i++) {
                try {
                    if (!resources.get(i).equals(p.resources.get(i))) return false;
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            }
            return true;
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Check if playback has been started yet (e.g. some of its resources).
     * @return True if any of it's resources has been played.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Unlike setCompleted(), onStarted fires on every call with true, even if the item was already
     * started.
     */
    public void setStarted(boolean started) {
        this.started = started;
        if (playbackListener != null && started)
            playbackListener.onStarted(this);
    }

    public PlaybackListener getPlaybackListener() {
        return playbackListener;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public String generateIconPath() {
        return null;
    }

    public int getPlaybackFeatureId() {
        final List<Resource> playbackResources = getResources();
        // Uses the feature id of the last resource, or NONE when there are no resources.
        return playbackResources.isEmpty() ? NONE : playbackResources.get(playbackResources.size() - 1).getFeatureId();
    }

    /** Additional feature to hold as playing context. For example for object item playback type it will be your
     * audio guide representing this object.
     * @return Associated feature.
     */
    public AbstractFeature getContextFeature() {
        return contextFeature;
    }

    /** Additional feature to hold as playing context. For example for object item playback type it will be your
     * audio guide representing this object.
     * @param object Feature instance as context.
     */
    public void setContextFeature(AbstractFeature object) {
        this.contextFeature = object;
    }
   
}

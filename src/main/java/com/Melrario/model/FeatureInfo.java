/*
 * Holds the feature currently shown (a POI, excursion or category) and loads its description,
 * image resources, preview bitmap and audio or video files in the background. Work is posted to
 * the app's dedicated handler, and data-changed notices and cached descriptions go to the main
 * handler. Image batches from requestImages arrive in mOnResourcesLoadedListener, which fills the
 * shared loadedResources set used by the gallery getters and the preview lookup, and retries the
 * preview on each image batch. setFeature must come before requestImages and before most getters,
 * because they dereference the feature. InfoModelListener subscribers hear about widget dismissal
 * and clearing.
 */
package com.Melrario.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.dao.Resource.ResourceType;
import com.Melrario.service.BrowserDataService;
import com.Melrario.util.Operation;
import com.Melrario.util.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeatureInfo implements Parcelable {
    public static final String TAG = FeatureInfo.class.getSimpleName();

    /**
     * Called on the main thread after each resource batch is merged, and when a listener is set
     * while resources are already loaded.
     */
    public interface OnDataLoadedListener {
        void onDataSetChanged();
    }

    /**
     * On a cached description it is called on the main thread; otherwise it is called on the
     * dedicated handler's thread, possibly with null.
     */
    public interface OnDescriptionLoadedListener {
        void onDescriptionLoaded(String desc);
    }

    /**
     * Receives the file resolved for an audio or video resource, or null when the feature has
     * none.
     */
    public interface OnResourceFileLoaded {
        void onResourceFileLoaded(File file);
    }

    /**
     * Called on the dedicated handler's thread with the decoded preview.
     */
    public interface OnPreviewLoadedListener {
        void onPreviewLoaded(Bitmap preview);
    }

    /**
     * Has no-op hooks so that subscribers override only the events they need.
     */
    public static class InfoModelListener {
        public void onPoiDialogDismissed() {
        }

        public void onInfoModelCleared() {
        }
    }

    /**
     * Null before setFeature and after clear.
     */
    private AbstractFeature mFeature;

    /**
     * Synchronized because the resource callback and the dedicated handler fill it while other
     * threads read it; each setFeature empties it.
     */
    private Set<Resource> loadedResources =
            Collections.synchronizedSet(new HashSet<Resource>());

    /**
     * clear iterates a copy, so a listener may unsubscribe inside onInfoModelCleared;
     * onPoiWidgetHidden iterates the list itself.
     */
    private List<InfoModelListener> mListeners = new ArrayList<FeatureInfo.InfoModelListener>();

    private App app;
    private OnDataLoadedListener onDataLoadedListener;
    private boolean imagesLoaded;

    /**
     * The last callback given to requestPreviewBitmap; it is reused when later image batches
     * arrive.
     */
    private OnPreviewLoadedListener onPreviewLoadedListener;
    /**
     * Once true, it blocks further preview loading until the feature changes or clear or
     * resetPreview runs; Category features start with it true.
     */
    private boolean previewLoaded;
    /**
     * The resource callback sets it false when a batch reports that all resources are loaded; the
     * parcel carries it across.
     */
    private boolean loadingInProgress;

    /**
     * A non-empty cached description is delivered on the main thread. Otherwise, for PointInterest
     * features only, it is loaded through BrowserDataService on the dedicated handler, stored on
     * the feature and delivered on that thread. Other feature types with no description get no
     * callback.
     */
    public void requestDescription(final OnDescriptionLoadedListener l) {
        final String desc = getDescription();
        if (!TextUtils.isEmpty(desc)) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    l.onDescriptionLoaded(desc);
                }
            });
            return;
        }

        if (mFeature instanceof PointInterest) {
            final PointInterest poi = (PointInterest) mFeature;
            app.getDedicatedHandler().post(new Runnable() {
                @Override
                public void run() {

                    BrowserDataService dataService = BrowserDataService.getInstance();
                    String descr = null;

                    // The service may not be running; then null is stored as the description and
                    // still passed to the listener.
                    if (dataService != null) {
                        descr = dataService.loadDescription(poi);
                    }

                    poi.setDescription(descr);

                    l.onDescriptionLoaded(descr);
                }
            });
        }
    }

    public void subscribeListener(InfoModelListener l) {
        mListeners.add(l);
    }

    public void removeListener(InfoModelListener l) {
        mListeners.remove(l);
    }

    public void onPoiWidgetHidden() {
        for (InfoModelListener l : mListeners) {
            l.onPoiDialogDismissed();
        }
    }


    public AbstractFeature getFeature() {
        return mFeature;
    }

    /**
     * Results come back, possibly in several batches, through mOnResourcesLoadedListener.
     */
    public void requestImages() {
        if (mFeature == null) {
            throw new IllegalStateException("specify a feature first");
        }

        mFeature.requestResources(app.getBrowserServiceConnector().getDataBinder(),
                Resource.ResourceType.Image, mOnResourcesLoadedListener);
    }

    /**
     * Passing the same feature again keeps previewLoaded, so a delivered preview is not loaded
     * twice; a different feature, or null, resets it. Loaded resources are cleared in either case.
     */
    public void setFeature(AbstractFeature feature) {
        loadedResources.clear();

        if (feature != mFeature) {
            previewLoaded = false;
        }

        mFeature = feature;
    }

    public void setFeature(Excursion feature) {
        loadedResources.clear();

        if (feature != mFeature) {
            previewLoaded = false;
        }

        mFeature = feature;
    }

    public void setFeature(PointInterest feature) {
        loadedResources.clear();

        if (feature != mFeature) {
            previewLoaded = false;
        }

        mFeature = feature;
    }

    /**
     * Marking the preview as loaded makes requestPreviewBitmap return at once for categories.
     */
    public void setFeature(Category feature) {
        loadedResources.clear();
        previewLoaded = true;
        mFeature = feature;
    }

    public boolean isInstalled() {
        return true;
    }

    public boolean bought() {
        return true;
    }

    /**
     * Iterates a snapshot array so that concurrent additions don't disturb the loop; the order
     * follows the hash set, not load order.
     */
    public List<String> getGalleryBitmaps() {
        List<String> galleryBitmaps = new ArrayList<String>();
        for (Resource resource : loadedResources.toArray(new Resource[]{})) {
            if (resource.getResourceType() == Resource.ResourceType.Image) {
                galleryBitmaps.add(resource.getDestPath());
            }
        }

        return galleryBitmaps;
    }

    public List<Resource> getGalleryResources() {
        List<Resource> res = new ArrayList<Resource>();
        for (Resource resource : loadedResources.toArray(new Resource[]{})) {
            if (resource.getResourceType() == Resource.ResourceType.Image) {
                res.add(resource);
            }
        }

        return res;
    }

    public String getAddInfo() {
        return "";
    }

    public String getPrice() {
        return "100 $";
    }

    /**
     * Requires a feature to be set.
     */
    public String getDescription() {
        return mFeature.getDescription();
    }

    /**
     * The feature is dropped before listeners are notified, so getTitle already returns an empty
     * string for them; loadedResources stays until the next setFeature.
     */
    public void clear() {
        mFeature = null;

        for (InfoModelListener l : new ArrayList<>(mListeners)) {
            l.onInfoModelCleared();
        }
        previewLoaded = false;
    }

    public String getTitle() {
        return mFeature == null ? "" : mFeature.getName();
    }


    /**
     * Returns null for non-image resources, for missing files and for files that BitmapFactory
     * can't decode.
     */
    private static Bitmap decodeResourceImage(Resource r) {
        Bitmap result = null;
        if (r.getResourceType() == ResourceType.Image) {
            File file = r.getResourceFile();
            if (file != null && file.exists()) {
                result = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                Log.e(TAG, "image resource could not be found at: " + (file != null ? file.getAbsolutePath() : null));
            }
        }
        return result;
    }

    /**
     * Among images with icon type id 0, and only main ones when expectMain is set, returns the
     * first that decodes in set order, or null.
     */
    private static Bitmap findPreviewImage(Collection<Resource> resources, boolean expectMain) {
        Bitmap result = null;

        if (resources.isEmpty()) {
            Log.w(TAG, "Preview could not be found, no resources provided");
            return result;
        }

        for (Resource r : resources.toArray(new Resource[]{})) {
            if (r.getResourceType().equals(ResourceType.Image)
                    && (!expectMain || r.isMain()) && r.getIconTypeId() == 0) {
                result = decodeResourceImage(r);
                if (result != null) {
                    break;
                } else {
                    Log.e(TAG, "Can't get resource image for resource " + r.getPlainPath());
                }
            }
        }

        return result;
    }

    /**
     * Ignored once a preview has been delivered or when cb is null. The posted task checks
     * previewLoaded again because several requests may be queued. It prefers a main image, then
     * any image, and calls back on the dedicated thread.
     */
    public void requestPreviewBitmap(OnPreviewLoadedListener cb) {
        if (previewLoaded || cb == null) {
            return;
        }
        onPreviewLoadedListener = cb;
        app.getDedicatedHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!previewLoaded) {
                    if (loadedResources.isEmpty()) {
                        // The feature is read once into a local so that a concurrent clear can't
                        // null it between the check and the use.
                        AbstractFeature feature = mFeature;
                        if (feature == null) {
                            return;
                        }
                        // Fills the set straight from the feature when no batch has arrived yet;
                        // the task stops silently if the feature has no images.
                        loadedResources.addAll(feature.getResources(ResourceType.Image));
                        if (loadedResources.isEmpty()) {
                            return;
                        }
                    }
                    Bitmap result = findPreviewImage(loadedResources, true);
                    //fetch first image as preview if no main was found
                    if (result == null) {
                        Log.v(TAG, "Prime preview not found, fetch first image");
                        result = findPreviewImage(loadedResources, false);
                    }
                    if (result != null) {
                        previewLoaded = true;
                        Log.v(TAG, "Preview image sucessfully loaded");
                        // Uses the field rather than cb, so the most recently registered callback
                        // receives the bitmap.
                        onPreviewLoadedListener.onPreviewLoaded(result);
                    } else {
                        Log.e(TAG, "No preview image found");
                    }
                }
            }
        });
    }

    public boolean hasAudio() {
        return mFeature.getAudioResource() != null;
    }

    public boolean hasVideo() {
        return mFeature.getVideoResource() != null;
    }

    /**
     * Counts as loaded only when the audio resource already reports a loaded file.
     */
    public boolean isAudioLoaded() {
        Resource audio = mFeature.getAudioResource();
        return audio != null && audio.getLoadedFile() != null;
    }

    public boolean isVideoLoaded() {
        Resource video = mFeature.getVideoResource();
        return video != null && video.getLoadedFile() != null;
    }

    /**
     * Returns at once with an IN_PROGRESS operation, tagged with the resource path and marked to
     * close on completion. The file is resolved on the dedicated handler with that operation, and
     * the callback runs on that thread.
     */
    public Operation loadAudioFile(final Resource audio, final OnResourceFileLoaded callback) {
        final Operation operation = new Operation();
        operation.setResult(Result.IN_PROGRESS);
        operation.setCloseOnComplete(true);
        operation.setTag("load_audio_" + audio.getPlainPath());

        app.getDedicatedHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResourceFileLoaded(audio.getResourceFile(operation));
            }
        });

        return operation;
    }


    /**
     * With no audio resource, the callback gets null at once on the caller's thread, and the
     * returned operation stays IN_PROGRESS.
     */
    public Operation loadAudioFile(final OnResourceFileLoaded callback) {
        final Resource audio = mFeature.getAudioResource();
        final Operation operation = new Operation();
        operation.setResult(Result.IN_PROGRESS);
        operation.setCloseOnComplete(true);
        operation.setTag("loadAudioFile");

        if (audio != null) {
            app.getDedicatedHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResourceFileLoaded(audio.getResourceFile(operation));
                }
            });
        } else {
            callback.onResourceFileLoaded(null);
        }
        return operation;
    }

    /**
     * Resolves the file on the calling thread, with no Operation.
     */
    public File getAudioFile() {
        final Resource audio = mFeature.getAudioResource();
        if (audio != null) {
            return audio.getResourceFile();
        }
        return null;
    }

    /**
     * Video counterpart of loadAudioFile(callback), with the same null handling and threading.
     */
    public Operation loadVideoFile(final OnResourceFileLoaded callback) {
        final Resource video = mFeature.getVideoResource();
        final Operation operation = new Operation();
        operation.setResult(Result.IN_PROGRESS);
        operation.setCloseOnComplete(true);
        operation.setTag("loadVideoFile");

        if (video != null) {
            app.getDedicatedHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResourceFileLoaded(video.getResourceFile(operation));
                }
            });
        } else {
            callback.onResourceFileLoaded(null);
        }

        return operation;
    }

    public File getVideoFile() {
        final Resource video = mFeature.getVideoResource();
        if (video != null) {
            return video.getResourceFile();
        }
        return null;
    }


    /**
     * Adds the non-icon resources of each batch, clears loadingInProgress on the final batch,
     * notifies the data listener on the main thread, and retries the preview on image batches
     * until one is delivered.
     */
    private AbstractFeature.OnResourcesLoadedListener mOnResourcesLoadedListener = new AbstractFeature.OnResourcesLoadedListener() {
        @Override
        public void onResourcesLoaded(ResourceType type, List<Resource> resources,
                                      boolean allLoaded) {
            // Locking the set itself makes the batch add atomic with respect to the set's own
            // synchronized methods, which use the same monitor.
            synchronized(loadedResources) {
                for (Resource res : resources) {
                    if (!res.isIcon()) {
                        loadedResources.add(res);
                    }
                }
            }

            if (allLoaded) {
                FeatureInfo.this.setLoadingInProgress(false);
            }

            if (onDataLoadedListener != null) {
                App.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the listener may be replaced
                        // with null after the post.
                        if (onDataLoadedListener != null) {
                            onDataLoadedListener.onDataSetChanged();
                        }
                    }
                });
            }

            if (!previewLoaded && type.equals(ResourceType.Image)) {
                // If no preview callback was ever registered, requestPreviewBitmap returns at
                // once.
                requestPreviewBitmap(onPreviewLoadedListener);
            }
        }
    };

    /**
     * Takes the App singleton for its handlers and service connector, so the App must exist before
     * any FeatureInfo is created.
     */
    public FeatureInfo() {
        app = App.getInstance();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the feature and the loading flag are parcelled; resources, listeners and preview
        // state start empty on the other side.
        dest.writeParcelable(mFeature, 0);
        dest.writeByte((byte) (loadingInProgress ? 1 : 0));
    }

    public static final Parcelable.Creator<FeatureInfo> CREATOR = new Parcelable.Creator<FeatureInfo>() {

        @SuppressWarnings("unchecked")
        public FeatureInfo createFromParcel(Parcel in) {
            FeatureInfo featureInfo = new FeatureInfo();
            // The cast selects the AbstractFeature overload at compile time, so a parcelled
            // Category gets previewLoaded false.
            featureInfo.setFeature((AbstractFeature) in.readParcelable(FeatureInfo.class.getClassLoader()));
            featureInfo.setLoadingInProgress(in.readByte() == 1);
            return featureInfo;
        }

        public FeatureInfo[] newArray(int size) {
            return new FeatureInfo[size];
        }
    };

    /**
     * Posts a data-changed notice when resources are already loaded, so a listener that registers
     * late catches up.
     */
    public void setOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener) {
        this.onDataLoadedListener = onDataLoadedListener;
        if (!loadedResources.isEmpty()) {
            App.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (FeatureInfo.this.onDataLoadedListener != null) {
                        FeatureInfo.this.onDataLoadedListener.onDataSetChanged();
                    }
                }
            });
        }
    }

    public OnDataLoadedListener getOnDataLoadedListener() {
        return onDataLoadedListener;
    }

    public void setLoadingInProgress(boolean loadingInProgress) {
        this.loadingInProgress = loadingInProgress;
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    /**
     * Lets the next requestPreviewBitmap call or image batch load the preview again.
     */
    public void resetPreview() {
        previewLoaded = false;
    }

    public boolean isImagesLoaded() {
        return imagesLoaded;
    }

    public void setImagesLoaded(boolean imagesLoaded) {
        this.imagesLoaded = imagesLoaded;
    }
}

/*
 * Loads the media files of a list of audio or video resources on a background thread and returns
 * the resources that loaded, in input order. doInBackground runs one Operation per resource in
 * turn and keeps it in currentOperation, so that interrupt() on another thread can cancel the load
 * in progress. A shared progress listener turns each operation's progress into an overall
 * percentage, using how many resources have already finished. The cancelled flag is checked before
 * and after each operation is set up, so an interrupt stops the loop at the next check.
 */
package com.Melrario.player;

import android.os.AsyncTask;
import android.util.Log;

import com.Melrario.dao.Resource;
import com.Melrario.util.Operation;

import java.io.File;
import java.util.LinkedList;

/** Task to load audio resources in background.
 * @see Resource#getResourceFile(Operation)
 *
 */
public class AudioLoaderTask extends AsyncTask<Resource, Integer, LinkedList<Resource>> {

    public static final String TAG = AudioLoaderTask.class.getSimpleName();


    private LinkedList<Resource> result = new LinkedList<Resource>();
    private volatile Operation currentOperation;
    private int resourceCount;

    private long lastProgressUpdate;
    private static final int progressUpdateInterval = 400;

    private volatile boolean cancelled;

    private GuidePlayer.State initialState;

    public AudioLoaderTask(GuidePlayer.State initialState) {
        super();
        this.initialState = initialState;
    }

    /** Get a GuidePlayer.State in which this AudioLoaderTask was initiated
     * @return GuidePlayer state
     */
    public GuidePlayer.State getInitialState() {
        return initialState;
    }


    private Operation.ProgressListener progressListener = new Operation.ProgressListener() {

        @Override
        public void updateProgress(int progress) {
            long time = System.currentTimeMillis();
            // Throttles publishing to one update per 400 ms; lastProgressUpdate starts at 0, so
            // the first call always publishes.
            if (time - lastProgressUpdate > progressUpdateInterval ) {
                int execProgress = result.size() * 100;
                // For example, with resourceCount 4, one resource already loaded and progress 50,
                // this gives (50 + 100) / 4 = 37; skipped null or non-media entries still count in
                // resourceCount.
                int percentage = (progress + execProgress) / resourceCount;
                lastProgressUpdate = time;
                publishProgress(Integer.valueOf(percentage));
            }
        }
    };


    @Override
    protected LinkedList<Resource> doInBackground(Resource... resources) {
        resourceCount = resources.length;
        for (Resource resource : resources) {

            if (resource == null) {
                Log.e(TAG, "given resource is null");
                continue;
            }

            if (!resource.getResourceType().isAudio() && !resource.getResourceType().equals(Resource.ResourceType.Video)) {
                Log.e(TAG, String.format("AudioLoaderTask: given resource %s is NOT an AUDIO or VIDEO resource", resource));
                continue;
            }

            if (cancelled) {
                // task has been cancelled
                Log.w(TAG, "AudioLoaderTask.doInBackground(): cancelled");
                return result;
            }

            currentOperation = new Operation();
            currentOperation.setCloseOnComplete(true);
            currentOperation.setTag(String.format("[AudioLoaderTask: loading \"%s\"]", resource.getPlainPath()));
            currentOperation.subscribeProgressListener(progressListener);
            // Catches an interrupt() that arrived while the operation was being built, before any
            // loading starts.
            if (cancelled) {
                Log.w(TAG, "AudioLoaderTask.doInBackground(): cancelled");
                return result;
            }
            Log.i(TAG, String.format("AudioLoaderTask: begin loading file %s", resource.getPlainPath()));
            File resourceFile = resource.getResourceFile(currentOperation);
            // A failed load leaves the resource out of result, and the loop moves on to the next
            // one.
            if (resourceFile == null) {
                // resource not loaded
                Log.e(TAG, String.format("can't load audio resource: %s", resource));
            } else {
                Log.i(TAG, String.format("AudioLoaderTask: file %s load operation completed", resource.getPlainPath()));
                result.addLast(resource);
            }
        }
        return result;
    }

    /** Cancel the task together with the currently running load operation.
     */
    public void interrupt() {
        cancel(true);
        cancelled = true;
        Log.w(TAG, String.format("AudioLoaderTask: load operation has been cancelled"));
        // currentOperation stays null until the first resource begins loading.
        if (currentOperation != null) {
            Log.w(TAG, "AudioLoaderTask: Cancelling current operation");
            currentOperation.cancel();
        }
    }



}

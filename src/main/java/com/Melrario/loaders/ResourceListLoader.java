/*
 * Downloads a feature's resource list as XML, then fetches each listed resource into a file named
 * after the feature and the resource index under a destination folder. Paths containing ".gpx" are
 * dropped, files already present and non-empty are reported straight away, and the rest go on a
 * stack. Each download's completion starts the next, so only one resource is in flight at a time.
 * onResourceLoadingCompleted ends every run except one cancelled partway through.
 */
package com.Melrario.loaders;

import android.util.Log;
import android.util.Pair;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.ResourcePath;
import com.Melrario.xml.ResourcePathListHandler;
import com.Melrario.xml.XmlPacketsParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResourceListLoader extends BaseHttpDownloadTask {
    private int featureId;
    /**
     * Pairs of resource index and scheme-less path still to fetch; as a stack, it is drained from
     * the highest index down.
     */
    private Stack<Pair<Integer, String>> pathsToLoad;
    private String dest;
    private OnResourceLoadedListener onResourceLoadedListener;
    private boolean interrupted;

    public ResourceListLoader(int featureId, AbstractFeature.ImageRequestHelper helper, String dest,
                              OnResourceLoadedListener onResourceLoadedListener) {
        setUrl("http://guidebook.example" + helper.getImageRequestPageName());
        this.dest = dest;
        this.featureId = featureId;
        this.pathsToLoad = new Stack<Pair<Integer, String>>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(helper.getImageRequestNameValuePair().first, helper.getImageRequestNameValuePair().second));
        setParams(params);
        this.onResourceLoadedListener = onResourceLoadedListener;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Zero bytes, or a count that differs from the reported stream length, counts as a failed
        // list download; the listener is still told loading completed so the caller is not left
        // waiting.
        if (result == 0 || result != getStreamLength()) {
            Log.w(TAG, String.format("ResourceListLoader: resource list loading failed for feature id \"%d\"", featureId));
            onResourceLoadedListener.onResourceLoadingCompleted();
            return;
        }

        ResourcePathListHandler resourcePathListHandler = new ResourcePathListHandler();
        List<ResourcePath> pathsList = new ArrayList<ResourcePath>();

        try {
            XmlPacketsParser.parsePacket(new ByteArrayInputStream(
                    getLoadedData()), resourcePathListHandler, true);
            for (ResourcePath path : resourcePathListHandler.getElements()) {
                // Paths containing ".gpx" anywhere are skipped and get no index.
                if (path.getPath().indexOf(".gpx") == -1) {
                    pathsList.add(path);
                }
            }
        } catch (XmlPacketsParser.ParseException e) {
            Log.w(TAG, String.format("ResourceListLoader: resource list parsing failed for feature id \"%d\"", featureId));
            e.printStackTrace();
            onResourceLoadedListener.onResourceLoadingCompleted();
            return;
        }

        if (pathsList.isEmpty()) {
            Log.w(TAG, String.format("ResourceListLoader: resource list is empty for feature id \"%d\"", featureId));
            onResourceLoadedListener.onResourceLoadingCompleted();
            return;
        }

        // Indices count from 0 in list order. For example, paths a.jpg, b.gpx and c.jpg for
        // feature 7 map a.jpg to feature7_res0.dat and c.jpg to feature7_res1.dat. An index is
        // used even when its file already exists, so file names stay tied to list position.
        int id = -1;
        File dstFile;
        for (int i = 0, size = pathsList.size(); i < size; i++) {
            id++;
            dstFile = new File(String.format("%s/feature%d_res%d.dat", dest, featureId, id));
            // Continuing the example, if feature7_res0.dat exists with content, it is reported now
            // and only (1, c.jpg) is pushed.
            if (dstFile.exists() && dstFile.length() != 0) {
                Log.i(TAG, String.format("ResourceListLoader: resource id \"%d\" for feature id \"%d\" is already loaded", id, featureId));
                onResourceLoadedListener.onResourceLoaded(dstFile.getAbsolutePath()); //dont remove this!
                continue;
            }
            pathsToLoad.push(Pair.create(id, pathsList.get(i).getPath()));
        }

        startResourceLoading();
    }

    /**
     * Pops one entry and downloads it. The download's callback calls back here whether it
     * succeeded or not, so a failed resource is skipped and the chain goes on until the stack is
     * empty.
     */
    private void startResourceLoading() {
        if (pathsToLoad.isEmpty()) {
            // Loaded all resources for features
            Log.i(TAG, String.format("ResourceListLoader: all resources for feature id \"%d\" is already loaded", featureId));
            onResourceLoadedListener.onResourceLoadingCompleted();
        } else {
            // Checked only between downloads: once cancelled, the remaining entries stay on the
            // stack and onResourceLoadingCompleted is not called.
            if (isCancelled()) {
                Log.w(TAG, String.format("ResourceListLoader: not all of the image resources for feature id \"%d\" was loaded because of dl. task was interrupted", featureId));
                return;
            }

            Pair<Integer, String> elem = pathsToLoad.pop();
            final String url = String.format("http://%s", elem.second);
            final File dstFile = new File(String.format("%s/feature%d_res%d.dat", dest, featureId, elem.first));
            Log.i(TAG, String.format("ResourceListLoader: start loading resource from \"%s\"", url));

            new ResourceLoader(url, dstFile.getAbsolutePath()) {
                @Override
                protected void onPostExecute(Long result) {
                    // Same length rule as the list download; a failed resource is logged and never
                    // passed to onResourceLoaded.
                    if (result == 0 || result != getStreamLength()) {
                        Log.w(TAG, String.format("ResourceListLoader: failed loading resource from \"%s\" and saveing it in \"%s\"",
                                url, dstFile.getAbsolutePath()));
                        startResourceLoading();
                        return;
                    }
                    Log.i(TAG, String.format("ResourceListLoader: resource (id:%d) from \"%s\" was loaded and successfully saved to \"%s\"",
                            featureId, url, dstFile.getAbsolutePath()));
                    onResourceLoadedListener.onResourceLoaded(dstFile.getAbsolutePath()); //dont remove this!
                    startResourceLoading();
                }
            }.execute();
        }
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public interface OnResourceLoadedListener {
        void onResourceLoaded(String path);

        void onResourceLoadingCompleted();
    }
}

/*
 * Shows a gallery for one FeatureInfo that arrives as a parcelable extra and passes it to
 * GalleryFragment through retrieveFeatureInfo. While the activity exists, a broadcast receiver
 * listens for two remote-resource-loaded actions and asks the feature to request its images again.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.Melrario.R;
import com.Melrario.fragment.GalleryFragment;
import com.Melrario.model.FeatureInfo;

public class GalleryActivity extends AbstractUserActivity implements GalleryFragment.GalleryFragmentCallbacks {

    private static final String EXTRA_FEATURE_INFO = "feature_info";

    private FeatureInfo featureInfo;

    /**
     * Stores featureInfo under the key that onCreate requires; starting this activity without that
     * extra makes onCreate throw.
     */
    public static void startActivity(Activity contextActivity, FeatureInfo featureInfo) {
        Intent intent = new Intent(contextActivity, GalleryActivity.class);
        intent.putExtra(EXTRA_FEATURE_INFO, featureInfo);
        contextActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hide title and status bar in landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // requestWindowFeature has to run before any content is set, so this block comes
            // before super.onCreate and setContentView; Android throws if a feature is requested
            // after content exists.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Precondition: a missing intent or extra stops creation with an exception, so featureInfo
        // is set whenever the receiver or the fragment can use it.
        if (intent == null || !intent.hasExtra(EXTRA_FEATURE_INFO)) {
            throw new IllegalArgumentException("extra feature invo should be provided");
        }

        featureInfo = intent.getParcelableExtra(EXTRA_FEATURE_INFO);
        setContentView(R.layout.gallery_layout);

        IntentFilter filter = new IntentFilter("com.Melrario.intent.action.REMOTE_RESOURCES_LOADED");
        filter.addAction("com.Melrario.intent.action.REMOTE_RESOURCE_LOADED");

        // Registered here and unregistered in onDestroy, so each activity instance owns exactly
        // one registration for its whole lifetime.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onGalleryItemClicked(Object item) {
    }

    @Override
    public FeatureInfo retrieveFeatureInfo() {
        // GalleryFragment reads the feature through this callback; it stays null until onCreate
        // has read the extra.
        return featureInfo;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches neither action string, so no
            // request is made.
            String action = intent == null ? null : intent.getAction();
            if (featureInfo.isLoadingInProgress() && ("com.Melrario.intent.action.REMOTE_RESOURCES_LOADED".equals(action) ||
                    "com.Melrario.intent.action.REMOTE_RESOURCE_LOADED".equals(action))) {
                // While its images are still loading, either broadcast makes featureInfo request
                // them again; its own request, once complete, ends the loading (and the loop of
                // requests each broadcast would start).
                featureInfo.requestImages();
            }
        }
    };
}

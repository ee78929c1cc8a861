/*
 * Base for screens that each show one feature. On creation it reads the feature from the launching
 * intent, fails fast if the extra is absent or cannot be read, and registers the screen with the
 * shared user-activity tracker; onDestroy removes it again. For a point of interest it first asks
 * the stroll controller whether the matching tracking point was reached, and passes that answer to
 * the tracker as a reset flag.
 */
package com.Melrario.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.Melrario.controller.StrollController;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.PointInterest;
import com.Melrario.model.FeatureInfo;
import com.Melrario.model.UserActivityInfo;

public abstract class AbstractUserActivity extends FragmentActivity {

    public static final String TAG = AbstractUserActivity.class.getSimpleName();
    public static final String EXTRA_FEATURE_INFO = "feature_info";

    private String userActivityHolderTag;
    private AbstractFeature contextFeature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The identity hash gives each instance its own holder tag, so two open screens for the
        // same feature register as separate holders.
        userActivityHolderTag = String.valueOf(System.identityHashCode(this));
        final Intent intent = getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_FEATURE_INFO))
            throw new IllegalArgumentException("one should provide feature info to the user activity");

        final FeatureInfo featureInfo = intent.getParcelableExtra(EXTRA_FEATURE_INFO);
        // getFeature may return null, which is treated as a failed read of the extra.
        contextFeature = featureInfo.getFeature();

        if (contextFeature == null)
            throw new IllegalArgumentException("can't deserialize passed feature info extra");

        boolean activityContextResetRequired = false;

        // Only points of interest get the reach check; any other feature registers with the flag
        // left false, as does a point whose tracking point cannot be found.
        if (contextFeature instanceof PointInterest) {
            final StrollController sc = App.getInstance().getStrollController();
            final PointInterest trackingPoi = sc.findTrackingPoi((PointInterest) contextFeature);
            if (trackingPoi == null) {
                Log.e(TAG, String.format("could not find primary tracking poi for poi %s", contextFeature));
            } else {
                activityContextResetRequired = sc.checkPoiReached(trackingPoi.getCategoryId());
            }
        }

        final UserActivityInfo userActivityInfo = App.getInstance().getUserActivityInfo();
        userActivityInfo.registerActivityHolder(this, userActivityHolderTag, contextFeature, activityContextResetRequired);
    }

    protected AbstractFeature getContextFeature() {
        return contextFeature;
    }

    @Override
    protected void onDestroy() {
        App.getInstance().getUserActivityInfo().removeActivityHolder(this, true);
        super.onDestroy();
    }

}

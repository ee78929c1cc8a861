// Stand-in for the Google Play licensing library's LicenseChecker: there is no licence server here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Always answers dontAllow(Policy.NOT_LICENSED), on the calling thread.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i(TAG, "no licence server in this build: not licensed");
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}

// Stand-in for the Google Play licensing library's LicenseCheckerCallback (how a licence answer is told), written from the app's callers.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    int ERROR_INVALID_PACKAGE_NAME = 1;
    int ERROR_NON_MATCHING_UID = 2;
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_INVALID_PUBLIC_KEY = 4;
    int ERROR_MISSING_PERMISSION = 5;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}

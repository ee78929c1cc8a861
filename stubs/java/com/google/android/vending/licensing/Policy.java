// Stand-in for the Google Play licensing library's Policy (licence answer codes), written from the app's callers.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;
}

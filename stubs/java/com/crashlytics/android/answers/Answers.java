// Stand-in for Answers (an analytics service): sends nothing, it only logs the events it was given.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "stand-in, not sent: " + event);
    }
}

// Stand-in for Fabric (crash and analytics services): starts nothing and sends nothing, it only logs the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "stand-in: " + kit.getClass().getSimpleName() + " not started, nothing is sent");
        }
    }
}

// Stand-in for mapsforge 0.3's MapActivity (the base activity of screens that hold a MapView), written from the app's callers.
package org.mapsforge.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}

/*
 * Builds its whole screen in code: one horizontally centred text view holding the app name and the
 * build's version name on two lines, with no layout resource.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.Melrario.BuildConfig;
import com.Melrario.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_about);

        // 16 density-independent pixels in pixels, e.g. 32 at density 2.0; the cast drops any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(getString(R.string.app_name) + "\n" + BuildConfig.VERSION_NAME);
        setContentView(text);
    }
}

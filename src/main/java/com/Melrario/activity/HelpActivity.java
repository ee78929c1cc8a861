/*
 * Shows the help string in a padded text view inside a scroll view, so text longer than the screen
 * can be scrolled; the view tree is built in code.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Melrario.R;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_about_help);

        // 16 dp in pixels, e.g. 48 at density 3.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.help_text);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}

/*
 * Displays a feature's HTML description in a WebView that fills the screen. Callers start it
 * through the static helper, which puts the FeatureInfo parcelable under a private extra key.
 * onCreate reads it back and throws IllegalArgumentException if it is missing, before any content
 * view is set.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.Melrario.R;
import com.Melrario.model.FeatureInfo;

public class DescriptionPackageActivity extends AbstractUserActivity {
  private static final String EXTRA_FEATURE_INFO = "feature_info";

  /**
   * The only way to supply the extra this activity requires.
   */
  public static void startActivity(Activity contextActivity,
      FeatureInfo featureInfo) {
    Intent intent =
        new Intent(contextActivity, DescriptionPackageActivity.class);
    intent.putExtra(EXTRA_FEATURE_INFO, featureInfo);

    contextActivity.startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WebView webView = new WebView(this);
    Intent intent = getIntent();
    FeatureInfo model;

    if (intent != null && intent.hasExtra(EXTRA_FEATURE_INFO)) {
      model = (FeatureInfo) intent.getParcelableExtra(EXTRA_FEATURE_INFO);
    }
    else {
      throw new IllegalArgumentException(
          "one should provide an extra feature info model");
    }
    
    setContentView(webView);
    // The description is loaded as an HTML string with no base URL, so relative links inside it
    // have nothing to resolve against.
    webView.loadDataWithBaseURL(null, model.getDescription(), "text/html", "UTF-8", null);
    WebSettings webSettings = webView.getSettings();
    // Text is never drawn below size 18, and the user can zoom.
    webSettings.setMinimumFontSize(18);
    webSettings.setSupportZoom(true);
    webView.setBackgroundColor(getResources().getColor(R.color.dark_blue));
  }
}

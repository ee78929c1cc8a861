/*
 * Shows a license page from the app assets in a WebView and records acceptance in the default
 * shared preferences, which checkLicenseAccepted reads (false until accepted). Accepting opens
 * MapMainActivity; declining and back both flag the app for exit.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.Melrario.R;

public class LicenseActivity extends Activity{

	public static final String LICENCSE_ACCEPTED_KEY = "is_license_accepted";
	public static final String URL_ASSETS_LICENSE = "file:///android_asset/www/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_activity_layout);
		WebView wv = (WebView)findViewById(R.id.webView);
		if(wv != null){
			// The URL is the asset www folder plus the path string resource.
			wv.loadUrl(URL_ASSETS_LICENSE + 
					getString(R.string.license_file_path));
		}
	}

	public void onAcceptLicenseClicked(View view){
		SharedPreferences.Editor editor = App.getInstance().getDefaultPreferences().edit();
		editor.putBoolean(LICENCSE_ACCEPTED_KEY, true);
		// commit writes synchronously, so the flag is stored before the next activity starts.
		editor.commit();

		Intent intent = new Intent(this, MapMainActivity.class);
		// With CLEAR_TOP, an existing MapMainActivity in the task is reused and the activities
		// above it are closed.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void onDeclineLicenseClicked(View view){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		App.getInstance().setApplicationExitRequested(true);
		App.getInstance().releaseThreads();
		finish();
	}
	
	public static final boolean checkLicenseAccepted(){
		return App.getInstance().getDefaultPreferences().getBoolean(LICENCSE_ACCEPTED_KEY, false);
	}

}

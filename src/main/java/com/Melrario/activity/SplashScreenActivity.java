/*
 * Shows a splash image while the browser data service connects, then opens either the license
 * screen or the map. onCreate fixes a stop time. onStart subscribes this activity to the service
 * connector under its class name. onServiceConnected requests a data load and checks external
 * storage. If storage is mounted, launchMap posts the next screen for whatever is left of the
 * delay; if not, a dialog retries the check on OK or requests app exit on cancel. A back press
 * sets a flag that turns the pending launch into an exit request, and onStop unsubscribes and
 * releases the image.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.Melrario.R;
import com.Melrario.controller.BrowserServiceConnector;
import com.Melrario.loaders.FileLoader;
import com.Melrario.log.EventListener;
import com.Melrario.log.StatsCollector;
import com.Melrario.service.DataServiceBinder;

public class SplashScreenActivity extends Activity implements BrowserServiceConnector.OnServiceReadyListener {

	private static final String CURRENT_SPLASH_IMG_KEY = "splash_image";
	/**
	 * These images are cycled across launches. With one entry, the index always wraps back to 0.
	 */
	private static final int[] SPLASHES = {R.drawable.logo_400};
	/**
	 * Minimum time the splash is shown, in milliseconds, counted from onCreate.
	 */
	private static final int SPLASH_SCREEN_DELAY = 2500;
	
	private Dialog insertSdCardDialog;
	private int currentSplashImgId;
	private ImageView mImageView;
	private long stopTime;
	private boolean cancelled;
	private App app;
	
	/**
	 * Launches the map when a file load finishes; launchMap still holds the splash until the stop
	 * time.
	 */
	private FileLoader.OnFinishListener onMapStyleLoadListener = new FileLoader.OnFinishListener() {
		
		@Override
		public void onFinish(FileLoader fileLoader) {
			launchMap();			
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = App.getInstance();
		app.setApplicationExitRequested(false);
		
		setContentView(R.layout.splash_screen);
		
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		// The stored index is shown, and the next one is saved, wrapping to 0 at the end of the
		// array. For example, with three images a stored 2 is shown and 0 is saved, so each launch
		// shows the following image.
		currentSplashImgId = sharedPreferences.getInt(CURRENT_SPLASH_IMG_KEY, 0);

		int newSplashImgIdValue = currentSplashImgId + 1; 
		
		if (newSplashImgIdValue >= SPLASHES.length) {
			newSplashImgIdValue = 0;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(CURRENT_SPLASH_IMG_KEY, newSplashImgIdValue);
		editor.commit();
		
		mImageView = (ImageView) findViewById(R.id.splash_screen_image_view);
		mImageView.setImageResource(SPLASHES[currentSplashImgId]);
		
        currentSplashImgId++;
        if (currentSplashImgId == SPLASHES.length)
            currentSplashImgId = 0;
        
        // launchMap waits until this instant, so the splash stays up for at least
        // SPLASH_SCREEN_DELAY even when the service connects at once.
        stopTime = System.currentTimeMillis() + SPLASH_SCREEN_DELAY;
	}
	
	
	private boolean checkSdCardMounted() {
		String sdCardState = Environment.getExternalStorageState();
		
		boolean sdCardMounted = Environment.MEDIA_MOUNTED.equals(sdCardState);
		
		if (!sdCardMounted) {
			// The dialog is built once and reused on every later failed check.
			if (insertSdCardDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				
				builder.setTitle(R.string.insert_sd_card_title);
				builder.setMessage(R.string.insert_sd_card_message);
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The re-check is posted, so it runs on a later main-thread pass after
						// this click handler returns. If storage is still unmounted, the same
						// dialog is shown again.
						app.getMainHandler().post(new Runnable() {
							
							@Override
							public void run() {
								checkDataAndProceed();
							}
						});
					}
				});
				
				builder.setCancelable(true);
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog, which with outside touches disabled means the
						// back key, is treated as giving up: the app is flagged to exit and the
						// splash closes.
						app.setApplicationExitRequested(true);
						finish();
					}
				});
				
				insertSdCardDialog = builder.create();
				insertSdCardDialog.setCanceledOnTouchOutside(false);
			}
			
			insertSdCardDialog.show();
		}
		
		return sdCardMounted;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		BrowserServiceConnector bsConnector = app.getBrowserServiceConnector();
		
		final String listenerKey = SplashScreenActivity.class.getSimpleName();
		
		bsConnector.connect();
		// An earlier subscription under the same key is removed before subscribing again, so a
		// restart re-registers this activity under that key.
		if (bsConnector.isListenerSubscribed(listenerKey)) {
			bsConnector.removeListener(listenerKey);
		}
		bsConnector.subscribeListener(listenerKey, this);
	}

	@Override
	public void onServiceConnected(DataServiceBinder dataBinder) {		
		// The data load is only requested here; the storage check and the launch do not wait for
		// it to finish.
		dataBinder.requestDataLoad();			
		checkDataAndProceed();
	}
	
	private void checkDataAndProceed(){
		if (checkSdCardMounted()) {												
			launchMap();
		}		
	}
	
	private void launchMap() {
		
		// Remaining splash time, clamped at 0. For example, with the stop time 2500 ms after
		// onCreate, a call at 1800 ms gives 700; a call at 3000 ms gives -500, which is posted as
		// 0.
		long delay = stopTime - System.currentTimeMillis();
		delay = delay >= 0 ? delay: 0;
		
		try {
			app.getMainHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					
					// Back was pressed during the wait, so instead of launching, the app is
					// flagged to exit.
					if (SplashScreenActivity.this.cancelled) {
						Log.w("PersonalGuide", "MapMainActivity start has been cancelled");
						
						app.setApplicationExitRequested(true);
					}
					else {
						EventListener.onApplicationStarted();
						StatsCollector.getInstance().sendStats();
						// Until the license is accepted, the license screen comes first. In both
						// branches the splash finishes, so it does not stay on the back stack.
						if (LicenseActivity.checkLicenseAccepted()) {
							startActivity(new Intent(SplashScreenActivity.this, MapMainActivity.class));
						} else {
							startActivity(new Intent(SplashScreenActivity.this, LicenseActivity.class));
						}
						finish();
					}
				}
			}, delay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onBackPressed() {
		cancelled = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		
		// Unsubscribes so that a service connection after the stop does not reach this activity;
		// onStart subscribes again.
		app.getBrowserServiceConnector().removeListener(SplashScreenActivity.class.getSimpleName());
		
		if (mImageView != null) {
			
			Drawable imageDrawable = mImageView.getDrawable();
			if (imageDrawable != null) {
				// Detaching the drawable callbacks and clearing the image leaves the drawables no
				// longer pointing back at this activity's view.
				imageDrawable.setCallback(null);
			}
			
			Drawable backgroundDrawable = mImageView.getBackground();
			if (backgroundDrawable != null) {
				backgroundDrawable.setCallback(null);
			}
			mImageView.setImageResource(0);
			mImageView.setImageDrawable(null);			
		}
		
		if (insertSdCardDialog != null) {
			// Dismissing keeps the dialog window from outliving the stopped activity; it is shown
			// again on the next failed check.
			insertSdCardDialog.dismiss();
		}
		
		super.onStop();
	}
}

/*
 * Shows one feature: its title, an HTML description in a WebView, and front-menu buttons for video
 * and audio when the feature has them. The FeatureInfo arrives as a parcelable extra that must be
 * present. Description, images and media resources are requested in onCreate, and results arrive
 * through listener callbacks. The description is drawn on the main handler, and decoded media
 * files are collected in loadedFiles so a back key release can delete them. A tap on the
 * description opens the full description, a gallery item opens the gallery, and the menu buttons
 * open the audio or video player.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Resource;
import com.Melrario.fragment.FrontMenuFragment;
import com.Melrario.fragment.GalleryFragment;
import com.Melrario.model.FeatureInfo;
import com.Melrario.view.MainMenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeatureInfoActivity extends AbstractUserActivity implements GalleryFragment.GalleryFragmentCallbacks,
		FrontMenuFragment.FrontMenuCallback, FeatureInfo.OnDescriptionLoadedListener,
		AbstractFeature.OnResourcesLoadedListener, FeatureInfo.OnDataLoadedListener {
	
	private static final	String EXTRA_FEATURE_INFO = "feature_info";
	
	/**
	 * Ids given to the front-menu buttons and matched in onFrontMenuButtonClicked.
	 */
	private static final int videoButtonId = 0;
	private static final int audioButtonId = 1;
	
	private WebView descriptionView;
	private App app = App.getInstance();
	
	/**
	 * Files reported by onResourcesLoaded for audio and video; they are deleted when the back key
	 * is released.
	 */
	private List<File> loadedFiles = new ArrayList<File>();
	
	private FrontMenuFragment frontMenu;
	
	private FeatureInfo featureInfo;
	
	/**
	 * Entry point used by other activities; the FeatureInfo goes in as the extra that onCreate
	 * requires.
	 */
	public static void startActivity(Activity contextActivity, FeatureInfo featureInfo) {
		Intent intent = new Intent(contextActivity, FeatureInfoActivity.class);
		intent.putExtra(EXTRA_FEATURE_INFO, featureInfo);
		
		contextActivity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features are requested before super.onCreate, which comes before any content is
		// set.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Without the extra the activity cannot work, so creation fails with
		// IllegalArgumentException instead of going on without data.
		if (intent == null || !intent.hasExtra(EXTRA_FEATURE_INFO)) {
			String msg = String.format("one should provide an extra feature info model (Activity: \"%s\")",
					getClass().getSimpleName());
			throw new IllegalArgumentException(msg);
		}
		featureInfo = intent.getParcelableExtra(EXTRA_FEATURE_INFO);
		
		setContentView(R.layout.info_layout);
		
		String title = featureInfo.getTitle();
		
		TextView titleTextView = (TextView) findViewById(R.id.contentTitle);
		titleTextView.setText(title);
		
		this.descriptionView = (WebView) findViewById(R.id.descriptionTextView);
		// The description arrives later in onDescriptionLoaded; images are only requested here and
		// this class does not receive them.
		featureInfo.requestDescription(this);
		featureInfo.requestImages();
		// Audio and video are deciphered ahead; the files are deleted on back.
		if (featureInfo.hasAudio()) {
			featureInfo.getFeature().requestResources(app.getBrowserServiceConnector().getDataBinder(),
					Resource.ResourceType.Audio, this);
		}
		if (featureInfo.hasVideo()) {
			featureInfo.getFeature().requestResources(app.getBrowserServiceConnector().getDataBinder(),
					Resource.ResourceType.Video, this);
		}
		
		this.descriptionView.setOnTouchListener(new WebViewTouchUpDetector());

		// Front-menu buttons come from createFrontMenuButtons, which reads featureInfo, so the
		// model is set before this lookup.
		frontMenu = (FrontMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frontMenu);

		featureInfo.setOnDataLoadedListener(this);
	}

	/**
	 * Returns whether text was shown. Null or empty text hides the WebView; otherwise the HTML is
	 * loaded with no base URL, a minimum font size of 18 and a dark blue background.
	 */
	private boolean showDescription(String descr) {
		boolean flag = false;
		
		if (TextUtils.isEmpty(descr)) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.loadDataWithBaseURL(null, descr, "text/html", "UTF-8", null);
			descriptionView.getSettings().setMinimumFontSize(18);
			descriptionView.setBackgroundColor(getResources().getColor(R.color.dark_blue));
			flag = true;
		}	
		
		return flag;
	}
	
	@Override
	public void onDescriptionLoaded(final String descr) {
		// The WebView is updated inside a Runnable posted to the main handler.
		app.getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				showDescription(descr);				
			}
		});
	}

	@Override
	protected	void	onResume() {
		super.onResume();
		frontMenu.show(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch(event.getKeyCode()) {	        	
				case KeyEvent.KEYCODE_BACK: {
					// Every file is deleted on each back release; the list is not cleared
					// afterwards.
					if (!loadedFiles.isEmpty()) {
						for (File file : loadedFiles) {
							Log.i("PersonalGuide", String.format(
									"InfoActivity: (on back) deleting file %s", 
									file.getAbsolutePath()));
							file.delete();
						}
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Passes touches on the description to a GestureDetector and returns whether it used them.
	 */
	private class	WebViewTouchUpDetector implements	View.OnTouchListener {
		
		WebViewTapUpGestureListener	mGestureListener = new WebViewTapUpGestureListener();
		GestureDetector	mGestureDetector = new GestureDetector(FeatureInfoActivity.this, 
													mGestureListener);
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
		}
	};

	
	private	class	WebViewTapUpGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
	    public	boolean onSingleTapUp(MotionEvent aEvent) {
			FeatureInfo model = retrieveFeatureInfo();
			
			if (model != null) {
				DescriptionPackageActivity.startActivity(FeatureInfoActivity.this, model);
			}
			return	true;
	    }
	}

	@Override
	public void onGalleryItemClicked(Object item) {
		FeatureInfo featureInfo = retrieveFeatureInfo();
		
		if (featureInfo != null) {
			GalleryActivity.startActivity(this, featureInfo);
		}	else {
			Log.e(TAG, "can't retrieve feature info");
		}
	}

	@Override
	public List<MainMenuButton> createFrontMenuButtons(Resources res) {
		// Video comes before audio when both are present; a missing model yields an empty
		// immutable list.
		List<MainMenuButton> ret = new ArrayList<MainMenuButton>(2);

		final FeatureInfo model = featureInfo;
		
		if (model == null) {
			Log.e(TAG, "can't construct menu - no feature info defined");
			ret = Collections.emptyList();
		} else {
			if (model.hasVideo()) {
				ret.add(new MainMenuButton(this, videoButtonId, res.getDrawable(R.drawable.vidio),
						res.getDrawable(R.drawable.btn_grad), getString(R.string.video)));
			}

			if (model.hasAudio()) {
				ret.add(new MainMenuButton(this, audioButtonId, res.getDrawable(R.drawable.audio),
						res.getDrawable(R.drawable.btn_grad), getString(R.string.audio)));
			}
		}

		return ret;
	}

	@Override
	public void onFrontMenuButtonClicked(int buttonId) {
		FeatureInfo featureInfo = retrieveFeatureInfo();
		
		if (featureInfo == null) {
			Log.e(TAG, "no feature info defined to view resources");
		} else {
			// Ids other than 0 and 1 do nothing.
			if (buttonId == audioButtonId) {
				AudioPlayerActivity.startActivity(this, featureInfo);
			} else if (buttonId == videoButtonId) {
				VideoPlayerActivity.startActivity(this, featureInfo);
			}
		}			
	}

	@Override
	public void onResourcesLoaded(Resource.ResourceType type, List<Resource> list, boolean shouldNotifyData) {
		// Only resources that have a loaded file are recorded for deletion; the menu is refreshed
		// only when the caller asks for it.
		for (Resource resource : list) {
			if (resource.getLoadedFile() != null) {
				loadedFiles.add(resource.getLoadedFile());
			}
		}
		if (shouldNotifyData) {
			frontMenu.notifyMenuChanged();
		}
	}

	@Override
	public FeatureInfo retrieveFeatureInfo() {
		// Falls back to reading the intent extra again when the field has not been set yet.
		if (featureInfo == null) {
			featureInfo = getIntent().getParcelableExtra(EXTRA_FEATURE_INFO); 
		}
		return featureInfo;
	}

	@Override
	public void onDataSetChanged() {
		// The menu is refreshed only once the front menu fragment has been found.
		if (frontMenu != null) {
			frontMenu.notifyMenuChanged();
		}		
	}	
}

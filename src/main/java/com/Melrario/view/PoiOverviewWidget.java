/*
 * Point-of-interest panel. show fills in the title, reloads the preview, enables the tell button
 * only when the feature has audio, and reveals the panel after a delay posted to the main handler.
 * hide cancels that pending reveal, makes the panel gone and notifies the feature info that was
 * shown. The auto-play checkbox is mirrored into default shared preferences and the player.
 * Children are bound in onFinishInflate, which must run before any other method.
 */
package com.Melrario.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.log.EventListener;
import com.Melrario.model.FeatureInfo;

public class PoiOverviewWidget extends LinearLayout {

	public static final String AUTO_PLAY_PREFERENCE_KEY = "is_auto_play";
	private static final String isHiddenKey = "poi_widget_is_hidden";

	private App app = App.getInstance();
	private SharedPreferences prefs = app.getDefaultPreferences();

	private ImageView imageView;
	private TextView title;
	private CheckBox autoPlayView;
	private Button buttonTell;
	private FeatureInfo featureInfo;
	private Runnable pendingShow;

	public PoiOverviewWidget(Context context) {
		super(context);
	}

	public PoiOverviewWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		imageView = (ImageView) findViewById(R.id.imageView);
		title = (TextView) findViewById(R.id.titleName);
		autoPlayView = (CheckBox) findViewById(R.id.autoPlayCheckBox);
		buttonTell = (Button) findViewById(R.id.tellButton);
		// Each toggle persists the choice and forwards it to the player. setAutoPlay then calls
		// setChecked with the same value, which does not fire this listener again.
		autoPlayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAutoPlay(isChecked);
				app.getPlayer().setAutoPlay(isChecked);
			}
		});
	}

	public void setAutoPlay(boolean value) {
		prefs.edit().putBoolean(AUTO_PLAY_PREFERENCE_KEY, value).commit();
		autoPlayView.setChecked(value);
	}

	public boolean isAutoPlay() {
		return prefs.getBoolean(AUTO_PLAY_PREFERENCE_KEY, false);
	}

	public void show(FeatureInfo featureInfo, int showDelayMillis) {
		// Stored before the null-feature check, so a later hide still notifies this info even when
		// show returned early.
		this.featureInfo = featureInfo;
		AbstractFeature f = featureInfo.getFeature();
		if (f == null) {
			Log.e("PersonalGuide", String.format("%s Can't show poi: it's feature is null", PoiOverviewWidget.class.getSimpleName()));
			return;
		}
		title.setText(featureInfo.getTitle());
		// Both calls drop the previous image so the old preview does not linger while the new one
		// loads.
		imageView.setImageDrawable(null);
		imageView.setImageResource(0);
		featureInfo.resetPreview();
		featureInfo.requestPreviewBitmap(new FeatureInfo.OnPreviewLoadedListener() {
			@Override
			public void onPreviewLoaded(final Bitmap preview) {
				// Posted to the main handler so the ImageView is updated on the main thread,
				// whichever thread delivers the preview.
				app.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(preview);
					}
				});
			}
		});

		if (f.getAudioResource() == null) {
			buttonTell.setEnabled(false);
		} else {
			buttonTell.setEnabled(true);
		}

		// The pending reveal is cancelled by hide() or by a later show().
		if (pendingShow != null) app.getMainHandler().removeCallbacks(pendingShow);
		pendingShow = new Runnable() {
			@Override
			public void run() {
				// Cleared first so a hide() after the reveal has no stale callback to remove. For
				// example, show(info, 100) makes the panel visible about 100 ms later.
				pendingShow = null;
				PoiOverviewWidget.this.setVisibility(VISIBLE);
				EventListener.onPoiWidgetShowed();
			}
		};
		app.getMainHandler().postDelayed(pendingShow, showDelayMillis);
	}

	public void hide() {
		if (pendingShow != null) {
			app.getMainHandler().removeCallbacks(pendingShow);
			pendingShow = null;
		}
		PoiOverviewWidget.this.setVisibility(GONE);
		if (featureInfo != null) {
			featureInfo.onPoiWidgetHidden();
			EventListener.onPoiWidgetHidden();
		}
	}

	/**
	 * Reads the same key as isAutoPlay but defaults to true when nothing is saved, whereas
	 * isAutoPlay and restoreInstanceState default to false.
	 */
	public static boolean checkIsAutoPlay() {
		return App.getInstance().getDefaultPreferences().getBoolean(AUTO_PLAY_PREFERENCE_KEY, true);
	}

	public void saveInstanceState() {
		SharedPreferences.Editor editor = app.getDefaultPreferences().edit();
		editor.putBoolean(AUTO_PLAY_PREFERENCE_KEY, autoPlayView.isChecked());
		// Any visibility other than VISIBLE, including INVISIBLE, is saved as hidden.
		editor.putBoolean(isHiddenKey, getVisibility() != VISIBLE);
		editor.commit();
	}

	public void restoreInstanceState(FeatureInfo featureInfo) {
		SharedPreferences prefs = app.getDefaultPreferences();
		boolean isAutoPlay = prefs.getBoolean(AUTO_PLAY_PREFERENCE_KEY, false);
		autoPlayView.setChecked(isAutoPlay);
		// With no saved flag the panel stays hidden. Otherwise it is shown again after 100 ms,
		// which needs a non-null featureInfo.
		boolean isHide = prefs.getBoolean(isHiddenKey, true);
		if (isHide) {
			hide();
		} else {
			show(featureInfo, 100);
		}
	}
}

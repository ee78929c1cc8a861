/*
 * Plays the video resource of one feature, passed in the launching intent, through the app-wide
 * GuidePlayer onto a SurfaceView. onCreate queues a new playback item and triggers the player
 * widget's play. The surface holder is handed to the player when the surface is created, or on
 * resume if the surface still exists, and is withdrawn on pause. A play press after playback has
 * stopped builds a fresh item. Once the player reports it is prepared, the surface is sized to the
 * video; onStop halts playback and onDestroy drops the listeners.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Melrario.R;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.model.FeatureInfo;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.player.PlaybackUserHolder;
import com.Melrario.view.PlayerView;

public class VideoPlayerActivity extends AbstractUserActivity implements SurfaceHolder.Callback, PlayerView.OnPlayClickListener {

	private static final String PLAYBACK_LISTENER_TAG = "video_playback_listener";
	private static final String EXTRA_FEATURE_INFO = "feature_info";

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private volatile boolean hasActiveHolder;
	private App app;
	private FeatureInfo model;
	private AbstractFeature feature;
	private GuidePlayer player;
	private PlayerView playerWidget;
	private PlaybackItem playbackItem;
	
	/**
	 * Starts the video player for the given feature info
	 * @param source
	 * @param model
	 */
	public static void startActivity(Activity source, FeatureInfo model) {
		// The model travels as a parcelable extra; onCreate throws if it is absent.
		Intent intent = new Intent(source, VideoPlayerActivity.class);
		intent.putExtra(EXTRA_FEATURE_INFO, model);
		source.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.video_player_layout);
				
		this.getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceView = (SurfaceView)findViewById(R.id.videoView);
        surfaceHolder = surfaceView.getHolder();
        // The push-buffers type is what media playback into a SurfaceView needs on older Android;
        // newer versions ignore this call and set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
        // With this callback, surfaceCreated hands the holder to the player as soon as the surface
        // exists.
        surfaceHolder.addCallback(this);
                
        Intent intent = getIntent();
        // Fails fast without the extra, because the feature read from it is required everywhere
        // below.
        if (intent == null || !intent.hasExtra(EXTRA_FEATURE_INFO)) {
        	throw new IllegalArgumentException("extra feature info should be provided");
        }
        
        app = App.getInstance();
        
        model = intent.getParcelableExtra(EXTRA_FEATURE_INFO);
        
        player = app.getPlayer();
        playerWidget = (PlayerView) findViewById(R.id.playerView);
        // Registered under a fixed tag; onDestroy removes it by the same tag.
        player.subscribePlaybackListener(PLAYBACK_LISTENER_TAG, playbackListener);
        
        feature = model.getFeature();

        playbackItem = new PlaybackItem();
        playbackItem.setPlaybackHolder(new PlaybackUserHolder());
        
        playbackItem.addResources(feature.getVideoResource());
        
        // Stops whatever the shared player was playing, then queues this feature's video.
        player.stop(true);
        player.push(playbackItem);
        
        // The click listener is set only after this emulated press, so onPlayClicked is not
        // registered yet and the item queued above is not rebuilt.
        playerWidget.emulatePlayClick();
        playerWidget.setOnPlayClickListener(this);
	}
	
	@Override
	public void onPlayClicked() {
		// Replays only once playback has stopped. A new item with the same video is queued, and
		// the holder is set again in case onPause cleared it.
		if (player.isStopped()) {
			playbackItem = new PlaybackItem();
	        playbackItem.setPlaybackHolder(new PlaybackUserHolder());
	        
	        playbackItem.addResources(feature.getVideoResource());
	        
	        player.setSurfaceHolder(surfaceHolder);
	        
	        player.stop(true);
	        player.push(playbackItem);		
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerWidget.restoreInstanceState();
		playerWidget.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Withdraws the surface while the activity is not in front; onResume or surfaceCreated
		// hands it back.
		player.setSurfaceHolder(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The surface may have survived the pause, in which case surfaceCreated is not called again.
		if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
			player.setSurfaceHolder(surfaceHolder);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Playback stops when the activity leaves the screen, and the widget state is saved so
		// that onStart can restore it.
		player.stop(false);
		playerWidget.saveInstanceState();		
	}
	
	@Override
	protected void onDestroy() {
		playerWidget.onDestroy();
		playerWidget.setOnPlayClickListener(null);		
		player.removePlaybackListener(PLAYBACK_LISTENER_TAG);
		super.onDestroy();
	}	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        player.setSurfaceHolder(surfaceHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	private GuidePlayer.PlaybackListener playbackListener =  new GuidePlayer.PlaybackListener() {
		
		@Override
		public void onPrepared() {
			// Sizes the surface buffer to the video's own dimensions once the player reports the
			// item is prepared.
			surfaceHolder.setFixedSize(player.getVideoWidth(), player.getVideoHeight());
		}
	};
}

/*
 * Plays the audio resource of one feature, passed in through an intent extra by startActivity, on
 * the app's shared GuidePlayer. onCreate stops any current playback, queues a new item for the
 * feature's audio and starts it through the player widget. A later play press queues the same
 * audio again if the player has stopped. onStop halts playback, saves widget state and deletes the
 * file of the resource captured in onCreate.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Melrario.R;
import com.Melrario.dao.Resource;
import com.Melrario.fragment.GalleryFragment;
import com.Melrario.model.FeatureInfo;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.player.PlaybackUserHolder;
import com.Melrario.view.PlayerView;

import java.io.File;

/**
 * Its gallery callback does nothing and it supplies the feature info it was started with.
 */
public class AudioPlayerActivity extends AbstractUserActivity implements
        GalleryFragment.GalleryFragmentCallbacks, PlayerView.OnPlayClickListener {

    private static final String EXTRA_FEATURE_INFO = "feature_info";

    private App app;
    private GuidePlayer player;
    private PlayerView playerWidget;
    private FeatureInfo featureInfo;
    private PlaybackItem playbackItem;
    /**
     * The resource queued in onCreate, whose file onStop deletes on every stop.
     */
    private Resource resourceToRemove;

    public static void startActivity(final Activity contextActivity,
                                     final FeatureInfo featureInfo) {
        Intent intent = new Intent(contextActivity, AudioPlayerActivity.class);
        intent.putExtra(EXTRA_FEATURE_INFO, featureInfo);
        contextActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getInstance();

        player = app.getPlayer();

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra(EXTRA_FEATURE_INFO)) {
            featureInfo = intent.getParcelableExtra(EXTRA_FEATURE_INFO);
        } else {
            // Failing fast here avoids a null feature later, since every play path reads its audio
            // resource.
            throw new IllegalArgumentException("extra feature info should be provided");
        }
        setContentView(R.layout.audio_player_layout);

        playerWidget = (PlayerView) findViewById(R.id.playerView);

        playbackItem = new PlaybackItem();
        playbackItem.setPlaybackHolder(new PlaybackUserHolder());
        resourceToRemove = featureInfo.getFeature().getAudioResource();
        playbackItem.addResources(resourceToRemove);
        // Stops current playback before pushing, so the new item does not queue behind whatever
        // was playing.
        player.stop(true);
        player.push(playbackItem);
        playerWidget.emulatePlayClick();
        playerWidget.setOnPlayClickListener(this);
    }

    @Override
    public void onGalleryItemClicked(Object item) {

    }

    @Override
    public FeatureInfo retrieveFeatureInfo() {
        return featureInfo;
    }

    @Override
    public void onPlayClicked() {
        // Only a stopped player gets a fresh item, so pressing play while audio is active does not
        // queue a duplicate.
        if (player.isStopped()) {
            playbackItem = new PlaybackItem();
            playbackItem.setPlaybackHolder(new PlaybackUserHolder());
            playbackItem.addResources(featureInfo.getFeature().getAudioResource());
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
    protected void onStop() {
        super.onStop();
        // Playback is stopped whenever the activity leaves the screen, before the widget state is
        // saved.
        player.stop(false);
        playerWidget.saveInstanceState();

        if (resourceToRemove != null) {
            File resFile = resourceToRemove.getResourceFile();

            if (resFile != null) {
                resFile.delete();
            }
        }
    }

    @Override
    protected void onDestroy() {
        playerWidget.onDestroy();
        // Clears the listener so the widget no longer calls back into this destroyed activity.
        playerWidget.setOnPlayClickListener(null);
        super.onDestroy();
    }
}

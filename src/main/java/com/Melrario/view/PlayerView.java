/*
 * Player control widget bound to the application's shared GuidePlayer. onFinishInflate looks up
 * the mute box, play toggle, stop button, seek bar and load-progress views by id and wires them to
 * player calls. It also subscribes a playback listener under a tag that onDestroy uses to
 * unsubscribe. Player callbacks drive the widget: state changes are posted to the main handler and
 * update the buttons and progress views, load progress sets a percentage text, and playback
 * progress moves the seek bar. saveInstanceState persists mute and visibility in the default
 * preferences, and restoreInstanceState reads them back.
 */
package com.Melrario.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.log.EventListener;
import com.Melrario.player.GuidePlayer;

public class PlayerView extends LinearLayout {

  private static final String mutedKey = "player_widget_is_muted";
  private static final String showedKey = "player_widget_is_showed";

  private CheckBox muteView;
  private ToggleButton buttonPlay;
  private Button buttonStop;
  private SeekBar seekBar;
  private ProgressBar progressBar;
  private TextView progressText;
  private GuidePlayer player;
  private String tag;


  private GuidePlayer.PlaybackListener playbackListener = new GuidePlayer.PlaybackListener() {
    @Override
    public void onStateChanged(final GuidePlayer.State state) {
      // The runnable reads player.getState() when it runs rather than using the passed state, so
      // the UI reflects the state at that moment.
      App.getInstance().getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          Log.i("PersonalGuide", "PlayerView: state changed: " + player.getState());
          switch (player.getState()) {
            // The stop button stays disabled while preparing and is enabled once playing.
            case PREPARING:
              buttonStop.setEnabled(false);
              progressBar.setVisibility(View.VISIBLE);
              progressText.setVisibility(View.VISIBLE);
              progressText.setText("0%");
              break;

            case PAUSED:
              buttonPlay.setChecked(false);
              break;

            case STOPPED:
              buttonPlay.setChecked(false);
              seekBar.setProgress(0);
              progressBar.setVisibility(View.GONE);
              progressText.setVisibility(View.GONE);
              break;

            case PLAYING:
              buttonStop.setEnabled(true);
              buttonPlay.setChecked(true);
              break;

            default:
              break;
          }
        }
      });
    }

    @Override
    public void onPrepared() {
      progressBar.setVisibility(View.GONE);
      progressText.setVisibility(View.GONE);
    }

    @Override
    public void onLoadProgressUpdate(int progress) {
        progressText.setText(String.valueOf(progress)+"%");
    }

    @Override
    public void onPlaybackProgressUpdate(int pos) {
      // The seek bar runs from 0 to 1000. Example: pos 50000 of a 200000 duration gives 250. A
      // zero duration, before it is known, leaves the bar as it is.
      double duration = player.getDuration();
      if (duration != 0)
        seekBar.setProgress((int) ((double) pos / duration * 1000));
    }
  };

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    player = App.getInstance().getPlayer();
    muteView = (CheckBox) findViewById(R.id.mute);
    buttonPlay = (ToggleButton) findViewById(R.id.button_play);
    buttonStop = (Button) findViewById(R.id.button_stop);
    seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    progressText = (TextView) findViewById(R.id.progressText);
    buttonStop.setEnabled(false);
    seekBar.setMax(1000);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Maps the 0 to 1000 bar back to a player position. Example: 250 on a 200000 duration
          // seeks to 250*200000/1000 = 50000.
          final long duration = player.getDuration();
          final long newPosition = (long) progress * duration / 1000;
          player.seekTo((int) newPosition);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    muteView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
          player.mute();
        else
          player.unmute();
      }
    });
    buttonPlay.setOnClickListener(playClickListener);
    buttonStop.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        player.stop(false);
        if (stopClickListener != null) {
          stopClickListener.onStopClicked();
        }
      }
    });

    // The tag keys this view's subscription so that onDestroy can remove exactly it.
    tag = String.valueOf(super.hashCode()); 
    
    player.subscribePlaybackListener(tag, playbackListener);
  }

  /**
   * Kept as a field so that emulatePlayClick can invoke the same handler as a real tap.
   */
  private OnClickListener playClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // The toggle has already flipped when onClick runs, so checked means the user asked to play.
      // The play listener is told before play starts.
      if (PlayerView.this.buttonPlay.isChecked()) {
        if (PlayerView.this.onPlayClickListener != null) {
          PlayerView.this.onPlayClickListener.onPlayClicked();
        }
        PlayerView.this.player.play();
        PlayerView.this.buttonPlay.setChecked(true);
      } else {
        PlayerView.this.player.pause();
        PlayerView.this.buttonPlay.setChecked(false);
      }
    }
  };

  /**
   * Helper method, for automatic play by pressing on play button
   * (for correct working of buttons)
   */
  public void emulatePlayClick() {
    // Checking first sends the shared listener down the play branch, as a real tap on an unchecked
    // toggle would.
    this.buttonPlay.setChecked(true);
    playClickListener.onClick(buttonPlay);
  }

  public boolean isMuted(){
      return muteView.isChecked();
  }

  public void saveInstanceState() {
    SharedPreferences.Editor editor = App.getInstance().getDefaultPreferences().edit();
    final boolean isMuted = muteView.isChecked();
    editor.putBoolean(mutedKey, isMuted);
    editor.putBoolean(showedKey, getVisibility() == View.VISIBLE);
    // commit writes synchronously, so the values are stored before this method returns.
    editor.commit();
  }

  public void restoreInstanceState() {
    final SharedPreferences preferences = App.getInstance().getDefaultPreferences();
    // The defaults are unmuted and shown. Setting the mute box fires its listener when the state
    // changes, which mutes or unmutes the player. Restoring can only hide the widget, never show
    // it.
    final boolean muted = preferences.getBoolean(mutedKey, false);
    final boolean isHidden = !preferences.getBoolean(showedKey, true);
    muteView.setChecked(muted);
    if(isHidden) hide();
  }

  public void hide() {
    setVisibility(View.GONE);
    EventListener.onPlayerWidgetHidden();
  }

  public void showIfPlayerIsActive() {
    // Only a playing or paused player makes the widget visible, and show is posted to the main
    // handler.
    if (player.getState() == GuidePlayer.State.PLAYING || player.getState() == GuidePlayer.State.PAUSED) {
      App.getInstance().getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          show();
        }
      });
    }
  }

  public void show() {
    setVisibility(View.VISIBLE);
    EventListener.onPlayerWidgetShowed();
  }

  private OnStopClickListener stopClickListener;

  public OnStopClickListener getStopClickListener() {
    return stopClickListener;
  }

  public void setStopClickListener(OnStopClickListener stopClickListener) {
    this.stopClickListener = stopClickListener;
  }

  private OnPlayClickListener onPlayClickListener;

  public OnPlayClickListener getOnPlayClickListener() {
    return onPlayClickListener;
  }

  public void setOnPlayClickListener(OnPlayClickListener onPlayClickListener) {
    this.onPlayClickListener = onPlayClickListener;
  }

  public interface OnStopClickListener {
    void onStopClicked();
  }

  public interface OnPlayClickListener {
    void onPlayClicked();
  }

  /**
   * Removes the subscription made in onFinishInflate under the same tag.
   */
  public void onDestroy() {
    if (player != null && playbackListener != null)
      player.removePlaybackListener(tag);
  }
}

/*
 * Drives the playback control strip: a seek bar and hh:mm:ss label measured in milliseconds, a
 * play/pause toggle and a stop button, all acting on a PhonePlayerService. The parent fragment,
 * taken as a PlaybackListener in onAttach, is handed to the service in attachService; the parent
 * then calls the playback methods here, keeping the buttons and seek bar in step with the player.
 * While the user drags the seek bar, updateProgress stays false so timer ticks do not move the
 * thumb, and releasing it seeks the player and re-enables updates. attachService has to run before
 * setRecording or any button press, since those dereference the service.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.PhonePlayerService;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.listeners.PlaybackListener;
import com.zensatia.dictaphone.util.NameMappedFile;

public class PlayerControlFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, PlaybackListener {
    private View rootView;
    /**
     * UI Related Vars
     */
    protected SeekBar seekBar = null;
    protected TextView timeView = null;
    protected ImageView playButton = null;
    protected ImageView stopButton = null;
    /**
     * App related vars
     */
    private Boolean updateProgress = true;
    /**
     * Last seek bar progress in milliseconds, used as the target when a drag ends or playback
     * starts.
     */
    private int seekPosition = 0;
    private PhonePlayerService playerService;
    private NameMappedFile recording = null;
    private PlaybackListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires being nested in a parent fragment that implements PlaybackListener; otherwise
        // the cast throws ClassCastException.
        this.listener = (PlaybackListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_player_control, container, false);
        playButton = (ImageView) rootView.findViewById(R.id.btn_pause);
        stopButton = (ImageView) rootView.findViewById(R.id.btn_stop);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek);
        timeView = (TextView) rootView.findViewById(R.id.time);
        return rootView;
    }

    /**
     * SeekBar callbacks
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Records every change, including programmatic setProgress calls from onTimeChange, so
        // seekPosition follows the playing position as well as the user's thumb.
        seekPosition = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        updateProgress = false;
        seekPosition = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Moves the player to the dragged position and stops the service timer, then shows the new
        // time at once instead of waiting for a tick.
        playerService.getPlayer().seekTo(seekPosition);
        if (playerService != null) {
            playerService.stopTimer();
        }
        onTimeChange(seekPosition);
        // change media player position
        if (playerService.isPlaying()) {
            if (playerService != null) {
                playerService.seekTo(seekPosition);
            }
        }
        // update if needed
        updateProgress = true;
    }

    public void stopPlayback() {
        playerService.stopPlayer();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        seekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if player stopped start playing saved record
                if (playerService.isStopped()) {
                    playerService.playFile(recording);
                }
                //if player is paused resume it else pause it
                else if (playerService.isPaused()) {
                    playerService.resumePlayer();
                } else {
                    playerService.pausePlayer();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerService.stopPlayer();
            }
        });
    }

    @Override
    public void onTimeChange(long millis) {
        Logger.debug("onTimeChange: " + millis);
        //convert into seconds
        int seconds = (int) (millis / 1000);
        //convert seconds into hh:mm:ss
        int hours = seconds / 3600;
        // For 3723500 ms: 3723 s gives hours 1 with 123 s left, then minutes 2 and seconds 3,
        // shown as 01:02:03.
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        //set time into text view
        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        timeView.setText(text);
        //set progress in seek bar
        if (updateProgress) {
            // The seek bar max is the duration in milliseconds, so millis maps directly onto
            // progress; the int cast limits this to about 24 days.
            int progress = (int) millis;
            // Update progress bar with timer value
            Logger.debug("setProgress: " + progress);
            seekBar.setProgress(progress);
        }
    }

    public void onPrepared(MediaPlayer mp) {
        stopButton.setEnabled(true);
        playButton.setEnabled(true);
        playButton.setImageResource(R.drawable.btn_pause);
        seekBar.setEnabled(true);
        // MediaPlayer reports the duration in milliseconds, the same unit onTimeChange uses for
        // progress.
        seekBar.setMax(mp.getDuration());
        if (playerService != null) {
            // Seeks to whatever progress the seek bar already shows, so a position chosen or
            // restored before preparation is kept.
            playerService.seekTo(seekBar.getProgress());
        }

    }

    @Override
    public void onSeekComplete(long seconds) {

    }

    public void onPlaybackPaused(MediaPlayer mediaPlayer) {
        stopButton.setEnabled(true);
        playButton.setImageResource(R.drawable.btn_play);
        if (playerService != null) {
            playerService.stopTimer();
        }

    }

    public void attachService(PhonePlayerService playerService) {
        this.playerService = playerService;
        // Routes the service's progress callbacks to the parent listener rather than to this
        // fragment; the parent forwards them back here.
        this.playerService.setProgressListener(listener);
    }

    public void setRecording(NameMappedFile file, long duration) {
        recording = file;
        // Skipped before onCreateView has run, although the recording is still stored for the play
        // button.
        if (seekBar != null) {
            // When the service already has a file loaded, the bar is restored from the player's
            // duration and scheduled time; otherwise it starts at zero with the supplied duration.
            if (playerService.getCurrentFile() != null) {
                int seekTime = (int) playerService.getScheduledTime();
                seekBar.setMax(playerService.getPlayer().getDuration());
                seekBar.setProgress(seekTime);
            } else {
                //setup seekEnd
                seekBar.setMax((int) duration);
                seekBar.setProgress(0);
            }
        }
    }

    public void onPlaybackStarted(MediaPlayer mediaPlayer) {
        // A null player together with a known recording leads to preparing the recording by path
        // instead of updating the controls.
        if (mediaPlayer == null && recording != null) {
            playerService.getPlayer().prepare(recording.getAbsolutePath());
        } else {
            stopButton.setEnabled(true);
            playButton.setImageResource(R.drawable.btn_pause);
            seekBar.setEnabled(true);
            seekBar.setMax(mediaPlayer.getDuration());
            // Reuses the drag-end logic to apply seekPosition; that method never reads its SeekBar
            // argument, so null is accepted.
            onStopTrackingTouch(null);
            if (playerService != null) {
                playerService.seekTo(seekPosition);
            }
        }
    }

    public void onPlaybackStopped(MediaPlayer mediaPlayer) {
        stopButton.setEnabled(false);
        // Resets the label to 00:00:00 and, when updates are on, the seek bar to zero.
        onTimeChange(0);
        playButton.setImageResource(R.drawable.btn_play);
        if (playerService != null) {
            playerService.stopTimer();
        }
    }

}

/*
 * Bound service that owns a PlayerEngine and a once-a-second progress timer for clients in the
 * same process, which reach it through LocalBinder. Engine callbacks first update the service's
 * own state code (6 playing, 2 paused, 0 stopped), currentFile and scheduledTime, then go to the
 * listener set with setPlayerListener. That listener must therefore be set before playback starts.
 * seekTo records a start point, and each tick estimates the position from the wall clock and
 * reports it to the progress listener until it passes the track's duration. onDestroy cancels the
 * timer and stops the engine.
 */
package com.zensatia.dictaphone;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.listeners.PlaybackListener;
import com.zensatia.dictaphone.player.PlayerEngine;
import com.zensatia.dictaphone.util.NameMappedFile;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PhonePlayerService extends Service {

    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the looper of the thread that creates the service; ticks are posted through it so
     * listener calls run there rather than on the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * 6 playing, 2 paused, 0 stopped; written by the engine callbacks in getPlayer and by
     * setState.
     */
    protected int state = 0;
    /**
     * Non-null only while progress ticks are scheduled; stopTimer cancels and clears it.
     */
    protected Timer timer = null;
    private PlaybackListener progressListener;
    /**
     * Last estimated position in milliseconds; reset to 0 by stopTimer and by the stopped
     * callback.
     */
    private Long scheduledTime = 0L;
    /**
     * Volatile so the tick, running on the handler's thread, reads the values the latest seekTo
     * wrote.
     */
    private volatile long startTime = 0;
    private volatile long startPosition = 0;
    private NameMappedFile pendingFile = null;
    /**
     * Set only by playFile after getPlayer has run, so while it is non-null the engine exists.
     */
    private NameMappedFile currentFile;
    private PlayerEngine.PlayerListener playerListener;

    public NameMappedFile getCurrentFile() {
        return currentFile;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Starts the once-a-second schedule timer if it is not running and reports the offset in seconds
     *
     * @param position offset in milliseconds
     */
    public void seekTo(final long position) {
        // Every call, also one while the timer runs, sets where the reported time goes on from.
        startPosition = position;
        startTime = System.currentTimeMillis();
        // A running timer is kept, so repeated seeks only move the start point instead of
        // scheduling more tasks.
        if (timer == null) {
            timer = new Timer();
            final long updateDelay = TimeUnit.SECONDS.toMillis(1);
            // The first tick runs at once (delay 0), then once every second.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Read once into a local; with no engine the tick does nothing, but
                            // the timer keeps running.
                            PlayerEngine engine = player;
                            if (engine != null) {
                                // Seek offset plus the time elapsed since the last seek. For
                                // example, position 5000 and 3000 ms after it gives 8000.
                                scheduledTime = System.currentTimeMillis() + startPosition - startTime;
                                Logger.debug("schedule time: " + scheduledTime);
                                // Once the expected time passes the end of the file, ticking stops.
                                // Until then, each tick reports the expected time.
                                if (engine.getDuration() < scheduledTime) {
                                    // For example, with duration 10000 and a seek to 9000, two
                                    // seconds later the estimate is 11000, so the timer stops and
                                    // that value is never reported.
                                    stopTimer();
                                } else {
                                    progressListener.onTimeChange(scheduledTime);
                                }
                            }
                        }
                    });
                }
            }, 0, updateDelay);
        }
        // Reports whole seconds, truncated: 5999 ms gives 5. progressListener is dereferenced here
        // and in each tick, so setProgressListener must be called first.
        progressListener.onSeekComplete(position / 1000);
    }

    public void setPlayerListener(PlayerEngine.PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Sets progress listener
     *
     * @param listener listener
     */
    public void setProgressListener(PlaybackListener listener) {
        progressListener = listener;
    }

    /**
     * Plays currently selected track
     *
     * @param file audio file
     * @return true if succeeded
     */
    public boolean playFile(NameMappedFile file) {
        boolean result;
        if (file == null) {
            return false;
        }

        // The resume branch uses player directly; that holds because currentFile is set only in
        // the else branch, after getPlayer has created the engine.
        if (currentFile != null && currentFile.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            result = player.resume();
        } else {
            getPlayer().stop();
            currentFile = file;
            result = player.play(file.getAbsolutePath());
        }
        return result;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public boolean togglePlay(NameMappedFile file) {
        boolean result;
        // Pauses only when playing and the path matches currentFile; a paused same file resumes
        // through playFile, and any other file replaces the current one.
        if (isPlaying() && currentFile != null && file.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
            pausePlayer();
            result = true;
        } else {
            result = this.playFile(file);
        }
        return result;
    }

    /**
     * Stops timer
     */
    public void stopTimer() {
        if (timer != null) {
            // purge drops the cancelled task. A cancelled Timer cannot schedule again, so the
            // field is cleared and the next seekTo makes a new one.
            timer.cancel();
            timer.purge();
            timer = null;
            scheduledTime = 0L;
        }
    }

    public boolean isPaused() {
        return 2 == state;
    }

    public boolean isStopped() {
        // Any code other than 6 and 2, including the initial 0, counts as stopped.
        return !isPlaying() && !isPaused();
    }

    /**
     * Flag indicates player state
     *
     * @return true if it's playing
     */
    public boolean isPlaying() {
        return 6 == state;
    }

    /**
     * Pauses player process
     */
    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Resumes the player if one exists
     *
     * @return result of the player, false if there is no player
     */
    public boolean resumePlayer() {
        return player != null ? player.resume() : false;
    }

    /**
     * Resets player
     */
    public void stopPlayer() {
        // Stops only an existing engine and never creates one.
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Player
     */
    protected PlayerEngine player = null;

    /**
     * @return player
     */
    public PlayerEngine getPlayer() {
        if (player == null) {
            // Created on first use. Every callback updates the service's own fields before
            // forwarding to playerListener, which must already be set because it is called without
            // a null check.
            player = new PlayerEngine(new PlayerEngine.PlayerListener() {
                @Override
                public void onPlayerPrepared(MediaPlayer player) {
                    playerListener.onPlayerPrepared(player);
                }

                @Override
                public void onPlayerLoaded(MediaPlayer player, String uniqueId, boolean isFirst) {
                    setState(6);
                    playerListener.onPlayerLoaded(player, uniqueId, isFirst);
                }

                @Override
                public void onPlayerStarted(MediaPlayer player, boolean isFirst) {
                    setState(6);
                    playerListener.onPlayerStarted(player, isFirst);
                }

                @Override
                public void onPlayerPaused(MediaPlayer player) {
                    setState(2);
                    playerListener.onPlayerPaused(player);
                }

                @Override
                public void onPlayerStopped(MediaPlayer player) {
                    // Clearing currentFile makes the next playFile of the same file start it again
                    // rather than resume; the progress timer is not stopped here.
                    currentFile = null;
                    setState(0);
                    scheduledTime = 0L;
                    playerListener.onPlayerStopped(player);
                }
            });
        }

        return player;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the progress timer, then stops an existing engine; neither call creates
        // anything.
        stopTimer();
        stopPlayer();
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service instance itself, giving in-process clients direct access to its
         * methods.
         */
        public PhonePlayerService getService() {
            return PhonePlayerService.this;
        }
    }
}

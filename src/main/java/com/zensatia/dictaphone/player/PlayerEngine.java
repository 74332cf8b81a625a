package com.zensatia.dictaphone.player;

import android.media.MediaPlayer;

import com.zensatia.audiorecorder.Logger;

/**
 * Wraps one MediaPlayer for one file at a time and reports its life cycle to a PlayerListener.
 */
public class PlayerEngine implements MediaPlayer.OnCompletionListener {

    /**
     * Life cycle of the wrapped player.
     */
    public interface PlayerListener {
        void onPlayerPrepared(MediaPlayer player);

        void onPlayerLoaded(MediaPlayer player, String uniqueId, boolean isFirst);

        void onPlayerStarted(MediaPlayer player, boolean fromBeginning);

        void onPlayerPaused(MediaPlayer player);

        void onPlayerStopped(MediaPlayer player);
    }

    private final PlayerListener listener;
    private MediaPlayer mediaPlayer;
    private String path;
    private boolean paused;

    public PlayerEngine(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the file and prepares it without starting, so a later resume() starts it.
     */
    public boolean prepare(String path) {
        release();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Logger.error("Can't prepare " + path + ": " + e);
            release();
            return false;
        }
        this.path = path;
        paused = true;
        listener.onPlayerPrepared(mediaPlayer);
        return true;
    }

    /**
     * Plays the file from its beginning.
     */
    public boolean play(String path) {
        if (!prepare(path)) {
            return false;
        }
        mediaPlayer.start();
        paused = false;
        listener.onPlayerLoaded(mediaPlayer, path, true);
        listener.onPlayerStarted(mediaPlayer, true);
        return true;
    }

    /**
     * Starts a paused (or only prepared) player again.
     *
     * @return false when there is nothing to resume
     */
    public boolean resume() {
        if (mediaPlayer == null || !paused) {
            return false;
        }
        boolean fromBeginning = mediaPlayer.getCurrentPosition() == 0;
        mediaPlayer.start();
        paused = false;
        listener.onPlayerStarted(mediaPlayer, fromBeginning);
        return true;
    }

    public void pause() {
        if (mediaPlayer != null && !paused) {
            mediaPlayer.pause();
            paused = true;
            listener.onPlayerPaused(mediaPlayer);
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            MediaPlayer stopped = mediaPlayer;
            if (!paused) {
                stopped.stop();
            }
            listener.onPlayerStopped(stopped);
            release();
        }
    }

    public void seekTo(int millis) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * @return the position in milliseconds, 0 without a player
     */
    public long getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * @return the duration in milliseconds, 0 without a player
     */
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        paused = true;
        stop();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        path = null;
        paused = false;
    }
}

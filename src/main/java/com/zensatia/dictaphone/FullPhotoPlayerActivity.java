/*
 * Full-screen activity that shows a PhotoPlayerFragment for the file passed in its intent and
 * drives that fragment from player callbacks. onCreate creates the fragment before onStart binds
 * PhonePlayerService. So the fragment already exists when the connection registers this activity
 * as the service's player listener and hands the service to the fragment. Each callback records a
 * state code (6 playing, 2 paused, 0 stopped) and passes the MediaPlayer on to the fragment. The
 * activity also keeps its own lazily created PlayerEngine, with itself as listener, for playFile,
 * togglePlay, pausePlayer and stopPlayback.
 */
package com.zensatia.dictaphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.fragments.PhotoPlayerFragment;
import com.zensatia.dictaphone.player.PlayerEngine;
import com.zensatia.dictaphone.util.NameMappedFile;

import java.io.Serializable;

public class FullPhotoPlayerActivity extends BaseActivity implements PlayerEngine.PlayerListener, SelectionListener {

    /**
     * Set when the service connects and cleared when it disconnects; null until the bind
     * completes.
     */
    private PhonePlayerService service;
    /**
     * File last started by playFile, which compares against it to choose resume over restart;
     * onPlayerStopped clears it.
     */
    private NameMappedFile currentFile;
    /**
     * Either restored by tag after recreation or newly created in onCreate; every player callback
     * and the service connection dereference it.
     */
    private PhotoPlayerFragment playerFragment;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerPrepared(MediaPlayer player) {
        // Sets both left and right channels to full volume once the media is prepared.
        player.setVolume(1.0f, 1.0f);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerLoaded(MediaPlayer player, String uniqueId, boolean isFirst) {
        // Loading counts as playing: state 6 makes isPlaying true and lets togglePlay pause this
        // file.
        state = 6;
        playerFragment.setMediaPlayer(player);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerStarted(MediaPlayer player, final boolean fromBeginning) {
        state = 6;
        playerFragment.startPlayer(player);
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

        // The same file as the current one resumes. Any other file stops the engine and becomes
        // current before play is called, so currentFile changes even if play returns false.
        if (currentFile != null && currentFile.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            result = getPlayer().resume();
        } else {
            getPlayer().stop();
            currentFile = file;
            result = getPlayer().play(file.getAbsolutePath());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerPaused(MediaPlayer player) {
        state = 2;
        playerFragment.pausePlayer(player);
    }

    @Override
    public boolean togglePlay(NameMappedFile file) {
        boolean result;
        // Pauses only when playing and the path matches the current file; otherwise playFile
        // decides. For example, paused on A then togglePlay(A) resumes A, while playing A then
        // togglePlay(B) stops A and plays B.
        if (isPlaying() && currentFile != null && file.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
            pausePlayer();
            result = true;
        } else {
            result = this.playFile(file);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerStopped(final MediaPlayer player) {
        state = 0;
        playerFragment.stopPlayer(player);

        // Cleared after the fragment is told, so the next playFile of the same file starts it
        // again instead of resuming.
        currentFile = null;
    }

    /**
     * Player state: 6 playing, 2 paused, 0 stopped
     */
    protected int state = 0;

    public boolean isPlaying() {
        // Only code 6 counts as playing; paused (2) and stopped (0) both give false.
        return 6 == state;
    }

    /**
     * Player
     */
    protected PlayerEngine player = null;

    /**
     * Pauses player process
     */
    public void pausePlayer() {
        // Does nothing when no engine has been created yet; unlike getPlayer it never creates one.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void stopPlayback() {
        // Like pausePlayer, acts only on an engine that already exists.
        if (player != null) {
            player.stop();
        }
    }

    /**
     * @return player
     */
    public PlayerEngine getPlayer() {
        // Created on first use with this activity as its listener, so the engine's callbacks
        // arrive in the onPlayer methods above.
        if (player == null) {
            player = new PlayerEngine(this);
        }

        return player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // XOR flips each flag against the decor view's current visibility. Starting from no flags,
        // this turns on hide-navigation, fullscreen and sticky immersive, each only on API levels
        // that define it.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_full_photo_player);

        Bundle bundle = new Bundle();

        Bundle extras = getIntent().getExtras();
        // The file from the launching intent is copied under the same key into the arguments of a
        // new fragment.
        Serializable file = extras.getSerializable("extra_file");
        bundle.putSerializable("extra_file", file);

        FragmentManager fragmentManager = getFragmentManager();
        // Looking up by tag reuses a fragment the FragmentManager restored after recreation, so a
        // second one is not added on top.
        playerFragment = (PhotoPlayerFragment) fragmentManager.findFragmentByTag("FullPhotoPlayerFragment");
        if (playerFragment == null) {
            playerFragment = (PhotoPlayerFragment) Fragment.instantiate(this, PhotoPlayerFragment.class.getName(), bundle);
            fragmentManager.beginTransaction().replace(R.id.fragment, playerFragment, "FullPhotoPlayerFragment").commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_full_photo_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debug("MainActivity onServiceConnected");
            // The cast holds because PhonePlayerService.onBind returns its LocalBinder and the
            // service runs in this process.
            PhonePlayerService.LocalBinder binder = (PhonePlayerService.LocalBinder) iBinder;
            service = binder.getService();

            // From here on the service forwards its engine's callbacks to this activity.
            service.setPlayerListener(FullPhotoPlayerActivity.this);
            playerFragment.setPlayerService(service);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug("MainActivity onServiceDisconnected");
            // The fragment loses its service reference, but bound stays true so onStop still
            // unbinds.
            playerFragment.setPlayerService(null);
            service = null;
        }
    };

    /**
     * Holds the result of bindService from onStart; onStop uses it to decide whether to unbind.
     */
    boolean bound = false;

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent intent = new Intent(this.getApplicationContext(), PhonePlayerService.class);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // bound is true from a binding that onStart made, connected yet or not, until it is
        // unbound here.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
}

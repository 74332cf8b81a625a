/*
 * Main screen of a voice-recording app: it hosts the recordings list, the recorder panel, the
 * playback container and the tag drawer, and passes events between them. Recorder results arrive
 * through recorderCallback and through local broadcasts handled by RecorderActionReceiver. When a
 * recording stops, its file is registered in Realm with metadata taken from a temporary directory,
 * and every cloud provider is asked to sync. The player and cloud sync services are bound in
 * onStart and unbound in onStop, and each player call is gated by playerBound. Dropbox (cloud
 * index 0) and Google Drive (index 1) logins are kept in AppSettings and restored on every
 * onResume, while in-app billing is queried whenever the options menu is created.
 */
package com.zensatia.dictaphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.AudioFormat;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.PermissionUtils;
import com.zensatia.audiorecorder.WavUtils;
import com.zensatia.dictaphone.adapters.MenuAdapter;
import com.zensatia.dictaphone.cloud.CloudManager;
import com.zensatia.dictaphone.cloud.CloudProvider;
import com.zensatia.dictaphone.cloud.CompletionCallback;
import com.zensatia.dictaphone.cloud.DropboxProvider;
import com.zensatia.dictaphone.cloud.GoogleDriveProvider;
import com.zensatia.dictaphone.cloud.ISyncTypeListener;
import com.zensatia.dictaphone.cloud.SyncCloudService;
import com.zensatia.dictaphone.cloud.login.AccountLoader;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.CloudData;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.DialogUtils;
import com.zensatia.dictaphone.fragments.FastContainerFragment;
import com.zensatia.dictaphone.fragments.EditNameDialogListener;
import com.zensatia.dictaphone.fragments.EditLocationListener;
import com.zensatia.dictaphone.fragments.MenuFragment;
import com.zensatia.dictaphone.fragments.RecorderFragment;
import com.zensatia.dictaphone.fragments.RecordingsFilesFragment;
import com.zensatia.dictaphone.fragments.ResultListener;
import com.zensatia.dictaphone.callbacks.AudioRecorderCallback;
import com.zensatia.dictaphone.util.Base64Utils;
import com.zensatia.dictaphone.util.IabHelper;
import com.zensatia.dictaphone.util.IabResult;
import com.zensatia.dictaphone.util.Inventory;
import com.zensatia.dictaphone.util.NameMappedFile;
import com.zensatia.dictaphone.util.Purchase;
import com.zensatia.dictaphone.util.RecordJson;
import com.zensatia.dictaphone.view.RecordingCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zensatia.dictaphone.player.PlayerEngine;

public class MainActivity extends BaseActivity implements
        PlayerEngine.PlayerListener, MenuAdapter.TagClickListener,
        SelectionListener, ListListener, CloudManager, ISyncTypeListener, RecordsHost,
        ToolbarHost, Tag2, EditNameDialogListener, ResultListener, RecordingCallback,
        SlidingUpPanelLayout.PanelSlideListener, EditLocationListener {

    private MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }
    /**
     * Drawer toggle whose indicator is synced in onPostCreate and which receives configuration
     * changes from onConfigurationChanged.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private MenuFragment menuFragment;
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    private Toolbar selectedToolbar;
    private boolean keepScreenOn;
    private android.transition.Scene rightButtonScene;
    private android.transition.Scene centerButtonScene;
    /**
     * Main-thread handler used for the 250 ms delayed recorder start; onDestroy drops its pending
     * callbacks so that start cannot run after the activity is gone.
     */
    Handler handler = new Handler();
    private SlidingUpPanelLayout slidingLayout;
    /**
     * Tag used to filter the list; null means all records, which updateTitle shows as the
     * all-records title.
     */
    private String currentFolder;
    /**
     * Receives recorder events from RecorderFragment, which gets it in onCreate, and keeps the
     * floating button's icon and placement in step with the recorder state.
     */
    AudioRecorderCallback recorderCallback = new AudioRecorderCallback() {
        @Override
        public void onRecorderRec() {
            showRecordButtonPause();
        }

        @Override
        public void onRecorderStop(String fileName, boolean needSave) {
            // The list is reloaded here and again after the Realm commit below, so the stopped
            // file shows up even when saving is skipped.
            recordingsFragment.reloadRecordings();
            // The recorder slides out first; only when its animation ends is the button moved back
            // to the right-hand scene and rewired to start a new recording.
            hideRecorderWithAnimation(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animateRecorderHide();
                    setupRecordButton();
                }
            });

            // Saving needs both the recorder's request and storage permission. The whole
            // registration runs in one Realm write transaction, which the object creation in
            // importMetadata requires.
            if (needSave && PermissionUtils.hasStoragePermission(MainActivity.this)) {
                Realm realm = DBHelper.getRealm(MainActivity.this);
                realm.beginTransaction();
                File recordingFile = new File(fileName);
                Record record = Record.createRecord(MainActivity.this, realm, recordingFile, settings.isLocationEnabled());
                File recordTempDir = AppConstants.getRecordingsTempDir(MainActivity.this);
                importMetadata(realm, record, recordTempDir);

                // The per-recording directory is the recording path without its extension, e.g.
                // /rec/memo.wav gives /rec/memo. If it already exists, each temp file is moved
                // into it one by one and the emptied temp dir is deleted; otherwise the whole temp
                // dir is renamed into place.
                File dir = new File(recordingFile.getParentFile(), FileUtils.stripExtension(recordingFile.getName()));
                if (dir.exists()) {
                    File[] files = recordTempDir.listFiles();
                    for (File file : files) {
                        file.renameTo(new File(dir, file.getName()));
                    }
                    recordTempDir.delete();
                } else {
                    File newDir = new File(recordingFile.getParentFile(), FileUtils.stripExtension(recordingFile.getName()));
                    recordTempDir.renameTo(newDir);
                }
                // Each registered cloud provider is asked to sync without forced upload so the new
                // recording can be sent to it.
                MyApplication myApplication = getMyApplication();
                for (CloudProvider provider : myApplication
                        .getCloudProviderMap().values()) {
                    provider.startSyncService(false);
                }
                realm.commitTransaction();
                realm.close();
                recordingsFragment.reloadRecordings();

                // The naming preference picks the follow-up: 1 opens the name and tags dialog with
                // false, 2 opens it with true, and any other value opens nothing.
                int howCall = AppSettings.getInstance(MainActivity.this).getHowCallRecord();
                if (howCall == 1) {
                    DialogUtils.createEditNameAndTagsDialog(MainActivity.this, new File(fileName), MainActivity.this, false);
                } else if (howCall == 2) {
                    DialogUtils.createEditNameAndTagsDialog(MainActivity.this, new File(fileName), MainActivity.this, true);
                }
            }
            // Player state is reset to 0 when the service is bound, then syncRecordings reconciles
            // the database with the storage folder.
            if (playerBound) {
                playerService.setState(0);
            }
            syncRecordings();
        }

        @Override
        public void onRecorderPause() {
            showRecordButtonMic();
        }

        @Override
        public void onRecorderResume() {
        }
    };

    /**
     * The button is looked up again because each scene change inflates a fresh button view. A
     * click stops any playback, waits 250 ms, and empties the temp directory so a new recording
     * starts without leftover photos or metadata. It then moves the button to the centre and shows
     * the recorder with the pause icon.
     */
    private void setupRecordButton() {
        recordButton = (FloatingActionButton) findViewById(R.id.btn_record);
        recordButton.setImageResource(R.drawable.fab_mic_white_24dp);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerBound)
                    playerService.stopPlayer();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearTempDir();
                        swapRecordButton(new Runnable() {
                            @Override
                            public void run() {
                                showRecordButtonPause();
                                showRecorder();
                            }
                        });
                    }
                }, 250);
            }
        });
    }

    /**
     * When the temp directory is null, nothing is deleted.
     */
    private void clearTempDir() {
        File recordTempDir = AppConstants.getRecordingsTempDir(this);
        if (recordTempDir != null) {
            FileUtils.deleteRecursively(recordTempDir);
        }
    }

    /**
     * Moves the button back to the right-hand layout with a 250 ms combined bounds and fade
     * transition, then rewires the newly inflated button view.
     */
    private void animateRecorderHide() {
        android.transition.TransitionSet set = new android.transition.TransitionSet();
        set.addTransition(new android.transition.ChangeBounds());
        set.addTransition(new android.transition.Fade());
        set.setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER);
        set.setDuration(250L);
        set.setInterpolator(new AccelerateInterpolator());

        android.transition.TransitionManager.go(rightButtonScene, set);
        setupRecordButton();
    }

    /**
     * True while a Google Play Services resolution or error dialog is pending, so
     * onConnectionFailed does not open another one. It is cleared by the 1002 result and by the
     * error dialog's dismissal.
     */
    private boolean resolvingError = false;
    private IabHelper billingHelper;
    /**
     * Callback from connectDropbox that waits for the OAuth round trip; it runs once when the
     * account loads and is then cleared.
     */
    private CompletionCallback pendingCloudCallback;

    /**
     * The token is read from the dropbox preferences first. If none is stored, it asks the Dropbox
     * Auth helper for a token produced by a finished OAuth flow and stores it. With neither,
     * nothing happens, so calling this on every resume has no effect until a token exists.
     */
    private void syncDropbox() {
        SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                loadDropboxAccount(accessToken);
            }
        } else {
            loadDropboxAccount(accessToken);
        }
    }

    private void refreshDropboxAccount() {
        syncDropbox();
    }

    /**
     * Initialises the shared Dropbox client and loads the account asynchronously. Only a
     * successful load registers the provider under index 0 and sets the login flag. On error the
     * failure is only logged, and any pending callback keeps waiting.
     */
    private void loadDropboxAccount(String accessToken) {
        DropboxProvider.initClient(accessToken);
        AccountLoader accountLoader = new AccountLoader(DropboxProvider.getClient(), new AccountLoader.AccountCallback() {
            @Override
            public void onSuccess(FullAccount result) {
                getMyApplication().addCloud(0, new DropboxProvider(MainActivity.this));
                setCloudLoggedIn(0, true);
                if (pendingCloudCallback != null)
                    pendingCloudCallback.onComplete();
                pendingCloudCallback = null;

            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        });
        accountLoader.execute();
    }

    /**
     * Copied from the auto-start setting in onCreate; when true, the recorder panel is shown
     * straight away.
     */
    private boolean autoStartRecording;

    /**
     * Shows Google Play Services' own error dialog for the code in the dialog_error argument,
     * using request code 1002, which onActivityResult handles.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt("dialog_error");
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), 1002);
        }

        /**
         * Dismissal clears resolvingError so a later connection failure can show a dialog again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MainActivity) getActivity()).resetResolving();
        }
    }

    /**
     * Copies photos, location and description from metadata.json in the given directory onto the
     * record. It must run inside an open Realm write transaction, as both callers ensure. A photo
     * entry that fails to parse is skipped and the remaining ones still import.
     */
    private void importMetadata(Realm realm, Record record, File file) {
        JSONObject metadata = RecordJson.readJson(new File(file, "metadata.json"));
        JSONArray photos = RecordJson.getOrCreatePhotos(metadata);
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo;
            try {
                photo = photos.getJSONObject(i);
                Photo realmPhoto = realm.createObjectFromJson(Photo.class, photo);
                RealmList<Photo> photosList = record.getPhotos();
                photosList.add(realmPhoto);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Missing location fields fall back to an empty name and 0 for latitude and longitude;
        // with no location object, the record's location fields are left untouched.
        JSONObject location = RecordJson.getLocation(metadata);
        if (location != null) {
            record.setLocationName(location.optString("name", ""));
            record.setLatitude(location.optDouble("latitude", 0));
            record.setLongitude(location.optDouble("longitude", 0));
        }
        record.setDescription(RecordJson.getDescription(metadata));
    }

    /**
     * Moves the button to the centre scene with the same 250 ms transition and runs action when
     * the transition ends. Until then, the new centre button already opens the recorder when
     * tapped.
     */
    private void swapRecordButton(final Runnable action) {
        android.transition.TransitionSet set = new android.transition.TransitionSet();
        set.addTransition(new android.transition.ChangeBounds());
        set.addTransition(new android.transition.Fade());
        set.setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER);
        set.setDuration(250L);
        set.setInterpolator(new AccelerateInterpolator());
        set.addListener(new android.transition.TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(android.transition.Transition transition) {
                action.run();
            }
        });
        android.transition.TransitionManager.go(centerButtonScene, set);

        // The scene change replaced the button view, so the field is refreshed before it is wired.
        recordButton = (FloatingActionButton) findViewById(R.id.btn_record);
        recordButton.setImageResource(R.drawable.fab_mic_white_24dp);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecorder();
            }
        });
    }

    /**
     * Applies a state report from the recorder service. State 1 shows the recorder as recording
     * and 2 shows it as paused, both with the reported elapsed time. State 0, the default when the
     * extra is missing, and any other value change nothing.
     */
    private void handleStateIntent(Intent intent) {
        int state = intent.getIntExtra("extra_state", 0);
        long timer = intent.getLongExtra("extra_time", 0);
        if (1 == state) {
            showRecordButtonPause();
            recorderFragment.onRecordingStarted();
            recorderFragment.updateTimer(timer);
            showRecorder();
        } else if (2 == state) {
            showRecordButtonMic();
            recorderFragment.onRecordingPaused();
            recorderFragment.updateTimer(timer);
            showRecorder();
        }
    }

    /**
     * The code is passed through the fragment arguments so the dialog can be rebuilt from them.
     */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(this.getSupportFragmentManager(),
                "errordialog");
    }

    @Override
    public Toolbar getSelectedToolbar() {
        return selectedToolbar;
    }

    @Override
    public void changeSyncType(int cloud, int type) {
        settings.setCloudSyncType(cloud, type);
    }

    /**
     * Index 0 connects Dropbox; every other index is treated as Google Drive.
     */
    @Override
    public void registerCallback(int type, CompletionCallback callback) {
        if (type == 0) {
            connectDropbox(callback);
        } else {
            connectGoogleDrive(callback);
        }

    }

    /**
     * Delegates to the provider registered for type in the application's cloud map.
     */
    @Override
    public void startSync(int type, boolean forceUpload) {
        getCloud(type).startSyncService(forceUpload);
    }

    /**
     * Plays the recorder's exit animation, then calls listener, hides the recorder fragment and
     * brings back the action bar that showRecorder hid.
     */
    public void hideRecorderWithAnimation(final AnimatorListenerAdapter listener) {
        recorderFragment.runTransition(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                listener.onAnimationEnd(animation);
                fragmentManager.beginTransaction().hide(recorderFragment)
                        .commit();
                getSupportActionBar().show();
            }
        });
    }

    /**
     * Playback always starts at full volume on both channels.
     */
    @Override
    public void onPlayerPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setVolume(1f, 1f);
    }

    /**
     * Announces playback locally, hides the settings and shows the loaded file in the player
     * container with the media player attached.
     */
    @Override
    public void onPlayerLoaded(MediaPlayer mediaPlayer, String path, boolean empty) {
        localBroadcastManager.sendBroadcast(new Intent("com.zensatia.dictaphone.ACTION_START_PLAY"));
        containerFragment.setSettingsVisible(false);
        containerFragment.showRecording(new NameMappedFile(path), false);
        containerFragment.attachPlayer(mediaPlayer);
    }

    @Override
    public void onPlayerStarted(MediaPlayer mediaPlayer, boolean wasStopped) {
        localBroadcastManager.sendBroadcast(new Intent("com.zensatia.dictaphone.ACTION_START_PLAY"));
        containerFragment.playerStarted(mediaPlayer);
    }

    /**
     * Fades the record button as the panel rises. With y the gap from the button's bottom to the
     * panel's bottom, alpha is 1 - (height / y) * slideOffset. For example, height 1000 and bottom
     * 800 give y 200, so offset 0.1 gives 0.5 and offset 0.2 gives 0. The button stays unclickable
     * until onPanelCollapsed.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        containerFragment.onPanelSlide(panel, slideOffset);
        float y = panel.getHeight() - recordButton.getBottom();
        recordButton.setAlpha(1 - (1 / (y / panel.getHeight())) * slideOffset);
        recordButton.setClickable(false);
    }

    /**
     * Any drawer item sets its folder as the tag filter, retitles the toolbar and closes the
     * drawer.
     */
    @Override
    public void onItemClick(View v, int position, String folder) {
        switch (v.getId()) {
            default:
                currentFolder = folder;
                updateTitle();
                recordingsFragment.setTagFilter(folder);
                drawerLayout.closeDrawers();
                break;
        }
    }

    /**
     * Handles the billing inventory. Premium comes from the premium SKU, and subscriber from any
     * of three annual subscriptions. Both flags are stored on the application and sent as
     * ACTION_SEND_PURCHASE, which this activity's receiver folds into mPaid.
     */
    IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
        @Override
        public void onInventoryLoaded(IabResult result, Inventory inventory) {
            Logger.debug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                reportBillingError("Failed to query inventory: " + result);
                return;
            }

            Logger.debug("Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("premium");
            boolean paid = (premiumPurchase != null && verifyPurchase(premiumPurchase));
            Logger.debug("User is " + (paid ? "PREMIUM" : "NOT PREMIUM"));
            if (!paid) {
                if (hasGmailAccount()) {
                    paid = true;
                }
            }

            Purchase infiniteGasPurchase = inventory.getPurchase("subscription_annual");
            boolean subscriber = infiniteGasPurchase != null && verifyPurchase(infiniteGasPurchase);
            Logger.debug("User " + (subscriber ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");

            Purchase oneDollarSubscription = inventory.getPurchase("annual_subscription_one_dollar");
            // The non-short-circuit OR evaluates both sides, so each subscription SKU is looked up
            // and logged; subscriber ends true if any one of them verifies.
            subscriber = subscriber | (oneDollarSubscription != null && verifyPurchase(oneDollarSubscription));
            Logger.debug("User " + (subscriber ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");
            Purchase oneHalfDollarSubscription = inventory.getPurchase("annual_subscription_one_and_half_dollar");
            subscriber = subscriber | (oneHalfDollarSubscription != null && verifyPurchase(oneHalfDollarSubscription));
            Logger.debug("User " + (subscriber ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");

            MyApplication application = (MyApplication) getApplicationContext();
            application.setPremium(paid);
            application.setSubscribed(subscriber);

            Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
            intent.putExtra("extra_premium", paid);
            intent.putExtra("extra_subscribed", subscriber);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            Logger.debug("Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Runs each time the options menu is created. It builds a helper with the app's encoded public
     * key, sets it up, and then queries the inventory into listener. A setup failure shows an
     * alert and skips the query.
     */
    public void checkPaid(IabHelper.OnInventoryListener listener) {
        String base64Key = Base64Utils.encode(AppConstants.KEY_STRING.getBytes());

        // Create the helper, passing it our context and the public key to verify signatures with
        Logger.debug("checkPaid Creating IAB helper.");

        billingHelper = new IabHelper(this, base64Key);

        billingHelper.setDebugLogging(false);

        // Start setup; the listener is called once setup completes.
        Logger.debug("checkPaid Starting setup.");
        billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Logger.debug("checkPaid Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    reportBillingError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Logger.debug("checkPaid Setup successful. Querying inventory.");
                billingHelper.queryInventory(listener);
            }
        });
    }

    /**
     * Opening a recording shows it in the player container, hides the settings and expands the
     * panel through stopRecording.
     */
    @Override
    public void setMappedFile(NameMappedFile file) {
        containerFragment.showRecording(file, true);
        containerFragment.setSettingsVisible(false);
        stopRecording();

    }

    /**
     * The database row is removed first and the file second; a file without a matching Record is
     * still deleted. Passing false for reloadList leaves refreshing the list to the caller.
     */
    @Override
    public void deleteRecording(NameMappedFile item, boolean reloadList) {
        Realm realm = DBHelper.getRealm(this);
        realm.beginTransaction();
        Record record = realm.where(Record.class).equalTo("name", item.getName()).findFirst();
        if (record != null) {
            record.removeFromRealm();
        }
        realm.commitTransaction();
        realm.close();
        item.delete();


        if (reloadList) {
            recordingsFragment.reloadRecordings();
        }
    }

    /**
     * Starts the Dropbox OAuth flow only when no token is stored, and keeps callback for
     * loadDropboxAccount. The token is picked up by refreshDropboxAccount when the activity
     * resumes. With a token already stored, nothing is done and callback is not kept.
     */
    public void connectDropbox(CompletionCallback callback) {


        if (!hasDropboxToken()) {
            pendingCloudCallback = callback;
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
        }
    }

    /**
     * A removed tag resets the list to all records, selects the first drawer entry and asks
     * PhoneRecorderService to handle ACTION_SET_WEAR_SETTINGS.
     */
    @Override
    public void onTagRemoved(String tagName) {
        MainActivity.this.currentFolder = null;
        recordingsFragment.setTagFilter(null);
        menuFragment.selectTag(0);
        updateTitle();
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS",
                null, MainActivity.this, PhoneRecorderService.class);

        getApplicationContext().startService(intent);
    }

    /**
     * After an edit, each provider gets a rename event when the name changed. It is synced only if
     * it holds CloudData of its own type matching one of the chosen tags. For tags a and b, the
     * loop builds equalTo(a), or(), equalTo(b): position counts tags, so or() goes between them
     * but not after the last. An empty set leaves only the cloud-type filter; a null set skips
     * providers entirely.
     */
    @Override
    public void onFinishEditDialog(String oldName, String newName, String newPath, HashSet<String> uniqueTags) {
        if (uniqueTags != null) {
            Collection<CloudProvider> providers = getMyApplication().getCloudProviderMap().values();
            for (CloudProvider provider : providers) {

                if (!oldName.equals(newName)) {
                    provider.onEvent(oldName, newName);
                }

                Realm realm = DBHelper.getRealm(MainActivity.this);
                final RealmQuery<CloudData> where = realm.where(CloudData.class).equalTo("name", provider.getCloudType());

                int position = 0;
                RealmQuery<CloudData> query = where;
                for (String uniqueTag : uniqueTags) {
                    query = query.equalTo("tags.name", uniqueTag);
                    ++position;

                    if (position != uniqueTags.size())
                        query = query.or();
                }

                CloudData first = query.findFirst();
                if (first != null)
                    provider.startSyncService(false);

                realm.close();
            }
        }

        recordingsFragment.reloadRecordings();
        // The player container gets the renamed file only when a new name exists and the panel is
        // expanded; otherwise it is given null.
        NameMappedFile mappedFile = null;
        if (newName != null && isRecording())
            mappedFile = new NameMappedFile(newPath, newName);
        containerFragment.showRecording(mappedFile, false);
    }

    @Override
    public void onTagEdited(String newFolder) {
        currentFolder = newFolder;
        recordingsFragment.setTagFilter(currentFolder);
        updateTitle();

        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS",
                null, MainActivity.this, PhoneRecorderService.class);

        getApplicationContext().startService(intent);
    }

    /**
     * All rows and files are removed in one transaction. The selection toolbar is then closed,
     * since the selected items no longer exist.
     */
    @Override
    public void deleteRecordings(List<NameMappedFile> files) {
        Realm realm = DBHelper.getRealm(this);
        realm.beginTransaction();
        for (File file : files) {
            Record record = realm.where(Record.class).equalTo("name", file.getName()).findFirst();
            if (record != null) {
                record.removeFromRealm();
            }

            file.delete();
        }
        realm.commitTransaction();
        realm.close();

        hideSelectedToolbar();

        recordingsFragment.reloadRecordings();
    }

    private boolean mPaid = false;

    // The developer payload is read but not verified; every purchase is accepted.
    boolean verifyPurchase(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    /**
     * The list selection is cleared before the toolbar is hidden so the two stay in step.
     */
    @Override
    public void hideSelectedToolbar() {
        recordingsFragment.clearSelection();
        selectedToolbar.setVisibility(View.GONE);
    }

    public Account[] getAccounts(Context context) {
        int i = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
        if (i != PackageManager.PERMISSION_GRANTED) {
        }
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    /**
     * Logs out of one cloud, dropping the login flag and provider entry first. For Dropbox, the
     * stored token is cleared so the next connect starts OAuth again. For Drive, the default
     * account is cleared and the client disconnected if it is connected. callback runs
     * synchronously in both branches.
     */
    @Override
    public void unregisterCallback(int type, CompletionCallback callback) {
        setCloudLoggedIn(type, false);

        MyApplication myApplication = getMyApplication();
        myApplication.removeCloud(type);

        if (type == 0) {
            SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
            prefs.edit().clear().apply();
            pendingCloudCallback = null;
            setCloudLoggedIn(0, false);
            myApplication.removeCloud(0);
            callback.onComplete();
        } else {
            if (googleApiClient.isConnected()) {
                Plus.AccountApi.clearDefaultAccount(googleApiClient);
                googleApiClient.disconnect();
            }
            callback.onComplete();
        }
    }

    /**
     * Login flags live in AppSettings so onResume can reconnect clouds after a restart.
     */
    public void setCloudLoggedIn(int type, boolean loggedIn) {
        settings.setCloudLogin(type, loggedIn);
    }

    @Override
    public void onPlayerPaused(MediaPlayer mediaPlayer) {
        localBroadcastManager.sendBroadcast(new Intent("com.zensatia.dictaphone.ACTION_PAUSE_PLAY"));
        containerFragment.playerPaused(mediaPlayer);
    }

    /**
     * Stopping playback resets the list's play state and shows the settings again unless the panel
     * is expanded.
     */
    @Override
    public void onPlayerStopped(MediaPlayer mediaPlayer) {
        recordingsFragment.resetPlayback();
        localBroadcastManager.sendBroadcast(new Intent("com.zensatia.dictaphone.ACTION_STOP_PLAY"));
        containerFragment.playerStopped(mediaPlayer);
        if (!isRecording()) {
            containerFragment.setSettingsVisible(true);
        }
    }

    void reportBillingError(String message) {
        Logger.error("**** TrivialDrive Error: " + message);
        showAlert("Error: " + message);
    }

    /**
     * Routes Bluetooth headset audio. It is registered on the application context in onStart and
     * unregistered in onStop.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        private AudioManager audioManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("onReceive - BluetoothBroadcast");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String action = intent.getAction();

            // State 0 turns SCO off and returns to normal mode; any other state turns SCO on. Mode
            // is set to normal before SCO starts and to in-call after it.
            if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
                if (state == 0) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Logger.info("Bluetooth Headset Off " + audioManager.getMode());
                    Logger.info("A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
                } else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    Logger.info("Bluetooth Headset On " + audioManager.getMode());
                    Logger.info("A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Wired headset changes are only logged, with -1 printed for any missing extra.
                Log.d("HeadSetPlugInTest", "state: "
                        + intent.getIntExtra("state", -1));
                Log.d("HeadSetPlugInTest", "microphone: "
                        + intent.getIntExtra("microphone", -1));
            }

            // The force actions are checked with separate ifs after the state handling, and they
            // repeat the same on and off sequences.
            if (action.equals("android.bluetooth.headset.action.FORCE_ON")) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                Logger.info("Bluetooth Headset On " + audioManager.getMode());
                Logger.info("A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
            }
            if (action.equals("android.bluetooth.headset.action.FORCE_OFF")) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Logger.info("Bluetooth Headset Off " + audioManager.getMode());
                Logger.info("A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        // Request 100 with RESULT_OK reloads the list and reapplies the keep-screen-on setting. A
        // restart flag in the result recreates the activity and takes priority over resetting the
        // tags.
        if (requestCode == 100) {
            if (responseCode == RESULT_OK) {
                recordingsFragment.reloadRecordings();
                if (settings.isKeepDisplayOn()) {
                    recordingsFragment.getView().setKeepScreenOn(true);
                } else {
                    recordingsFragment.getView().setKeepScreenOn(false);
                }

                if (intent != null) {
                    boolean needReset = intent.getBooleanExtra("extra_update", false);
                    boolean restartActivity = intent.getBooleanExtra("extra_restart_activity", false);
                    if (restartActivity) {
                        recreate();
                    } else if (needReset)
                        menuFragment.resetTags();
                }

            }
        } else if (requestCode == 1001) {
            int responseCodeGP = intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1002) {

            // Result of the Play Services resolution started with 1002. The pending flag is always
            // cleared, and only a successful resolution retries the connection.
            resolvingError = false;
            if (responseCode == RESULT_OK) {
                // Make sure the app is not already connecting or
                // connected before trying to connect again.
                if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        } else {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }


    /**
     * Builds the Drive client once, with Drive file and app-folder scopes plus the Plus API, then
     * connects unless it is already connected or connecting. The listeners are bound on that first
     * build, so onConnected only ever uses the callback given on the first call.
     */
    public void connectGoogleDrive(final CompletionCallback callback) {

        if (googleApiClient == null) {
            final MyApplication app = getMyApplication();
            googleApiClient = new GoogleApiClient.Builder(MainActivity.this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addApi(Plus.API)
                    .addScope(Drive.SCOPE_APPFOLDER)

                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // On connection, the Drive provider is registered under index 1 and
                            // shares this client.
                            setCloudLoggedIn(1, true);
                            GoogleDriveProvider provider = new GoogleDriveProvider(MainActivity.this, googleApiClient);
                            app.addCloud(1, provider);

                            if (callback != null)
                                callback.onComplete();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            // A failure drops the login flag and provider first, then shows at
                            // most one resolution or error dialog at a time.
                            setCloudLoggedIn(1, false);
                            app.removeCloud(1);

                            if (!resolvingError) {
                                if (result.hasResolution()) {
                                    try {
                                        resolvingError = true;
                                        result.startResolutionForResult(MainActivity.this,
                                                1002);
                                    } catch (IntentSender.SendIntentException e) {
                                        // There was an error with the resolution intent. Try again.
                                        googleApiClient.connect();
                                    }
                                } else {
                                    // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                                    showErrorDialog(result.getErrorCode());
                                    resolvingError = true;
                                }
                            }
                        }

                    })
                    .build();
        }

        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting())
            googleApiClient.connect();
    }

    public boolean hasGmailAccount() {
        boolean exists = false;
        Account[] accounts = getAccounts(this);
        for (Account account : accounts) {
            if (account.name.equals("owner@mail.example")) {
                exists = true;
                break;
            }

        }

        return exists;
    }

    /**
     * Called by ErrorDialogFragment when its dialog is dismissed.
     */
    public void resetResolving() {
        resolvingError = false;
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first matching state. An expanded panel collapses; a visible
        // recorder asks before saving; an open drawer closes its cloud page or itself; a visible
        // selection toolbar hides. Otherwise the default behaviour runs.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {

            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (recorderFragment.isVisible()) {

            AlertDialog.Builder builder = DialogUtils.createAlertDialog(this);
            builder.setTitle(getString(R.string.str_attention));
            builder.setMessage(getString(R.string.str_exit_and_save_question)).setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(getString(R.string.str_save_and_exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Only the positive button stops the recorder; cancel leaves it running.
                    recorderFragment.stopRecording(true);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            if (menuFragment.isCloudShown()) {

                menuFragment.onClose();
            } else {

                drawerLayout.closeDrawers();
            }
        } else if (selectedToolbar.getVisibility() == View.VISIBLE) {

            hideSelectedToolbar();
        } else {

            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Any stored token in the dropbox preferences counts as logged in; whether it is still valid
     * is not checked here.
     */
    protected boolean hasDropboxToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
        String token = prefs.getString("access-token", null);
        return token != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Fragments are looked up before the recorder is hidden and given its
        // callback, settings are loaded before anything reads them, and the button scene is
        // entered before setupRecordButton looks for the button inside it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Request code 1 is answered in onRequestPermissionsResult, which recreates the activity
        // once permission is granted.
        PermissionUtils.requestPermissions(this, 1);

        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        bluetoothReceiver = new BluetoothReceiver();

        fragmentManager = getFragmentManager();
        recordingsFragment = (RecordingsFilesFragment) fragmentManager
                .findFragmentById(R.id.player_fragment);
        recorderFragment = (RecorderFragment) fragmentManager
                .findFragmentById(R.id.recorder_fragment);
        containerFragment = (FastContainerFragment) fragmentManager
                .findFragmentById(R.id.container_fragment);
        menuFragment = (MenuFragment) fragmentManager
                .findFragmentById(R.id.left_drawer);
        // The recorder starts hidden until showRecorder reveals it.
        hideRecorderFragment();


        settings = AppSettings.getInstance(this);
        settings.getStoragePath();
        keepScreenOn = settings.isKeepDisplayOn();

        recorderFragment.setRecordingListener(recorderCallback);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Actions from the recorder, sync and billing code arrive as local broadcasts; the
        // receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        filter.addAction("com.zensatia.dictaphone.ACTION_SYNCING_REC");
        filter.addAction("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
        filter.addAction("com.zensatia.dictaphone.ACTION_UPDATE_TIMER");
        filter.addAction("com.zensatia.dictaphone.ACTION_START_REC");
        filter.addAction("com.zensatia.dictaphone.ACTION_STOP_REC");
        filter.addAction("com.zensatia.dictaphone.ACTION_CANCEL_REC");
        filter.addAction("com.zensatia.dictaphone.ACTION_PAUSE_REC");
        filter.addAction("com.zensatia.dictaphone.ACTION_RESUME_REC");
        filter.addAction("com.zensatia.dictaphone.ACTION_CONNECT");
        filter.addAction("com.zensatia.dictaphone.ACTION_DISCONNECT");
        filter.addAction("com.zensatia.dictaphone.ACTION_RECORDING_PROCESS");
        filter.addAction("com.zensatia.dictaphone.ACTION_GET_STATE");
        filter.addAction("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG");
        actionReceiver = new RecorderActionReceiver();
        localBroadcastManager.registerReceiver(actionReceiver, filter);

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        selectedToolbar = (Toolbar) findViewById(R.id.selected_toolbar);
        setSupportActionBar(toolbar);

        updateTitle();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        int color = getResources().getColor(R.color.light_red_dark);
        drawerLayout.setStatusBarBackgroundColor(color);
        // Opening or closing the drawer rebuilds the options menu; closing it also resets the menu
        // fragment.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                menuFragment.onClose();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        });
        // Tags are reloaded just before the drawer opens so it shows the current set.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    menuFragment.reloadTags();
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(this);
        // Asks the recorder service for the wear configuration; any reply arrives as
        // ACTION_GET_WEAR_CONFIG.
        Intent intent = new Intent(
                "com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG", null,
                this, PhoneRecorderService.class);
        getApplicationContext().startService(intent);

        if (settings.isKeepDisplayOn()) {
            recordingsFragment.getView().setKeepScreenOn(true);
        }

        autoStartRecording = settings.isAutoStartAfterRecord();
        if (autoStartRecording) {
            showRecorder();
        }
        screenTracker.sendScreenView(getClass().getSimpleName());

        // Two layouts for the same root hold the record button either on the right or centred.
        // Entering the right one puts a button in place before setupRecordButton looks it up.
        ViewGroup container = (ViewGroup) findViewById(R.id.scene_root);
        rightButtonScene = android.transition.Scene.getSceneForLayout(container, R.layout.record_btn_right, this);
        centerButtonScene = android.transition.Scene.getSceneForLayout(container, R.layout.record_btn_center, this);
        rightButtonScene.enter();
        setupRecordButton();
        syncRecordings();


        // Increase app launch count
        int formerCount = settings.getAppOpenCount();
        settings.setAppOpenCount(formerCount + 1);
        // The stored version code is updated whenever the installed one differs; a missing package
        // info is only logged.
        try {
            int currentVersion = settings.getCurrentVersion();
            PackageInfo pInfo = null;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (currentVersion != pInfo.versionCode) {
                settings.setCurrentVersion(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general, menu);

        // Creating the menu also starts the billing check, so the check reruns whenever the menu
        // is recreated.
        checkPaid(inventoryListener);
        return true;
    }

    /**
     * Nulling billingHelper after dispose makes pending billing listeners return early. Pending
     * handler posts, including the delayed recorder start, are dropped, and each cloud provider
     * closes its Realm.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(actionReceiver);
        Logger.debug("Destroying helper.");
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }

        for (CloudProvider provider : getMyApplication().getCloudProviderMap().values()) {
            provider.closeRealm();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * The home button behaves like Back, so it follows the order in onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPanelAnchored(View panel) {
        containerFragment.onPanelAnchored(panel);

    }

    /**
     * Collapsing restores the button's full opacity and clickability, and shows the settings only
     * when the player is bound and stopped.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        containerFragment.onPanelCollapsed(panel);
        recordButton.setAlpha(1);
        recordButton.setClickable(true);
        if (playerBound && playerService.isStopped()) {
            containerFragment.setSettingsVisible(true);
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
        containerFragment.onPanelExpanded(panel);
    }

    @Override
    public void onPanelHidden(View panel) {
        containerFragment.onPanelHidden(panel);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the activity's state has been restored.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {


                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming first picks up any token from a finished Dropbox OAuth flow, then reconnects
        // each cloud whose login flag is set. A Dropbox flag without a stored token starts OAuth
        // again through connectDropbox.
        refreshDropboxAccount();
        if (settings != null && settings.isCloudLogin(0)) {
            connectDropbox(null);
        }

        if (settings != null && settings.isCloudLogin(1)) {
            connectGoogleDrive(null);
        }
    }

    /**
     * Bound in onStart. On connect, the activity becomes the player's listener and hands the
     * service to the container; playerBound gates every use of playerService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the player service; keep its instance and listen to it
            Logger.debug("MainActivity onServiceConnected");
            PhonePlayerService.LocalBinder binder = (PhonePlayerService.LocalBinder) service;
            playerService = binder.getService();
            playerService.setPlayerListener(MainActivity.this);
            containerFragment.attachService(playerService);
            playerBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("MainActivity onServiceDisconnected");

            containerFragment.attachService(null);

            playerService = null;
            playerBound = false;
        }
    };

    /**
     * Gives getSyncingCloudIndex access to the sync service while it is bound.
     */
    private ServiceConnection syncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the sync service; keep its instance
            SyncCloudService.LocalBinder binder = (SyncCloudService.LocalBinder) service;
            syncService = binder.getService();
            syncBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            syncService = null;
            syncBound = false;
        }
    };


    // Deliberately saves no instance state.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        // Binds both services, then asks the recorder service for its state. A reply arriving as
        // ACTION_GET_STATE restores the recorder UI through handleStateIntent.
        super.onStart();
        bindServices();

        screenTracker.reportActivityStart(MainActivity.this);

        Intent intent = new Intent(
                "com.zensatia.dictaphone.ACTION_GET_STATE", null,
                this, PhoneRecorderService.class);
        getApplicationContext().startService(intent);


        /** Add Bluetooth and Headphones filters */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.headset.action.FORCE_ON");
        filter.addAction("android.bluetooth.headset.action.FORCE_OFF");


        getApplicationContext().registerReceiver(bluetoothReceiver, filter);

    }

    private BluetoothReceiver bluetoothReceiver;

    /**
     * Both binds use BIND_AUTO_CREATE, so the services are created if they are not already
     * running.
     */
    void bindServices() {


        Intent syncIntent = new Intent(this, SyncCloudService.class);
        bindService(syncIntent, syncConnection, Context.BIND_AUTO_CREATE);

        Intent intent = new Intent(getApplicationContext(), PhonePlayerService.class);
        bindService(intent, playerConnection,
                Context.BIND_AUTO_CREATE

        );
    }

    /**
     * The flags are cleared here because onServiceDisconnected is not called for a normal unbind.
     */
    void unbindServices() {
        if (syncBound) {
            unbindService(syncConnection);
            syncBound = false;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Playback is stopped while the service is still bound, since every later call is gated by
        // playerBound, which unbinding clears.
        if (playerBound) {
            playerService.stopPlayer();
        }

        unbindServices();
        screenTracker.reportActivityStop(MainActivity.this);

        getApplicationContext().unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void stopPlayback() {
        if (playerBound) {
            playerService.stopPlayer();
        }
    }

    /**
     * Alert with a single OK button that only closes it.
     */
    void showAlert(String message) {
        AlertDialog.Builder alert = DialogUtils.createAlertDialog(this);
        alert.setMessage(message);
        alert.setNeutralButton("OK", null);
        Logger.debug("Showing alert dialog: " + message);
        alert.create().show();
    }

    /**
     * Reconciles Realm with the recordings folder in one transaction, and only when storage
     * permission is granted. Each .wav or .m4a file without a row gets one, with metadata from a
     * sibling directory named after it. Rows for files no longer present are removed, and the list
     * is reloaded.
     */
    public void syncRecordings() {
        if (PermissionUtils.hasStoragePermission(this)) {
            String path = AppSettings.getInstance(this).getPlayStorage();
            File recordsDirectory = new File(path);
            if (!recordsDirectory.exists()) {
                recordsDirectory.mkdirs();
            }
            // Only non-directory files with a wav or m4a extension, in any letter case, count as
            // recordings.
            final File[] allRecords = recordsDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String ext = FileUtils.getExtension(file.getName());
                    return !file.isDirectory() &&
                            (ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("m4a"));
                }
            });

            Realm realm = DBHelper.getRealm(this);
            realm.beginTransaction();

            // Rows flagged as deleted first lose their file in the recordings folder, then all of
            // them are removed from the database.
            RealmResults<Record> toDelete = realm.where(Record.class).equalTo("deleted", true).findAll();
            if (toDelete != null) {
                int count = toDelete.size();
                for (int i = 0; i < count; i++) {
                    Record record = toDelete.get(i);
                    NameMappedFile mappedFile = new NameMappedFile(recordsDirectory, record.getName());
                    mappedFile.delete();
                }
                toDelete.clear();
            }

            // Each file name adds a notEqualTo condition, so after the loop the query matches only
            // rows naming no listed file; for example, files a.wav and b.m4a leave every row
            // except those two. With no files, or a null listing, the query has no conditions and
            // every remaining row is cleared.
            RealmQuery<Record> filesQuery = realm.where(Record.class);

            if (allRecords != null) {

                for (File file : allRecords) {
                    String name = file.getName();
                    filesQuery = filesQuery.notEqualTo("name", name);
                    Record record = realm.where(Record.class).equalTo("name", name).findFirst();
                    if (record == null) {
                        // Rows made here get false where onRecorderStop passes the location
                        // setting.
                        record = Record.createRecord(this, realm, file, false);
                        File recordDir = new File(file.getParentFile(), FileUtils.stripExtension(file.getName()));
                        importMetadata(realm, record, recordDir);
                    }
                }
            }

            // Records whose files are gone from the directory are removed
            filesQuery.findAll().clear();


            realm.commitTransaction();
            realm.close();
            recordingsFragment.reloadRecordings();
        }
    }

    @Override
    public int getSyncingCloudIndex() {

        // -1 means the sync service is not bound.
        return syncBound ? syncService.getCurrentCloudIndex() : -1;
    }


    private RecordingsFilesFragment recordingsFragment = null;
    private RecorderFragment recorderFragment = null;

    @Override
    public void startRecording() {
        // Collapses the sliding panel, after which isRecording reports false.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

    }

    @Override
    public void stopRecording() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Reports true exactly while the sliding panel is expanded.
     */
    @Override
    public boolean isRecording() {
        return slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    private void hideRecorderFragment() {
        fragmentManager.beginTransaction().hide(recorderFragment)
                .commit();
    }

    private FastContainerFragment containerFragment = null;

    /**
     * Shows the recorder and hides the action bar; hideRecorderWithAnimation reverses both.
     */
    public void showRecorder() {
        fragmentManager.beginTransaction().show(recorderFragment)
                .commit();
        getSupportActionBar().hide();
    }

    public void updateTitle() {
        if (currentFolder == null) {
            getSupportActionBar().setTitle(R.string.all_records);
        } else {
            getSupportActionBar().setTitle(currentFolder);
        }
    }


    private FloatingActionButton recordButton;

    /**
     * Looks up the button again, since scene changes replace it, and gives it the white tint and
     * black mic icon before handing it to the recorder as its toggle.
     */
    public void showRecordButtonMic() {
        recordButton = (FloatingActionButton) findViewById(R.id.btn_record);
        recordButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        recordButton.setImageResource(R.drawable.fab_mic_black_24dp);
        recorderFragment.bindRecordToggle(recordButton);
    }

    /**
     * Same as showRecordButtonMic, but with the pause icon for an active recording.
     */
    public void showRecordButtonPause() {
        recordButton = (FloatingActionButton) findViewById(R.id.btn_record);
        recordButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        recordButton.setImageResource(R.drawable.fab_pause_black_24dp);
        recorderFragment.bindRecordToggle(recordButton);
    }

    private SyncCloudService syncService;
    private boolean syncBound = false;
    private PhonePlayerService playerService;

    @Override
    public void refreshRecordings() {
        recordingsFragment.reloadRecordings();
    }

    @Override
    public void onLocationChanged() {
        refreshRecordings();
    }

    @Override
    public void showSelectedToolbar() {
        selectedToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public CloudProvider getCloud(int type) {
        return getMyApplication().getCloud(type);
    }


    boolean playerBound = false;

    @Override
    public void finish() {
        // The player is stopped after finishing if it is still bound.
        super.finish();
        if (playerBound) {
            playerService.stopPlayer();
        }
    }

    @Override
    public boolean togglePlay(NameMappedFile mappedFile) {
        // Returns false without a bound player service; otherwise it returns the service's answer.
        return playerBound ? playerService.togglePlay(mappedFile) : false;
    }

    private GoogleApiClient googleApiClient;

    /**
     * Maps local broadcasts from the recorder service and the billing check onto recorder fragment
     * calls; it is registered in onCreate.
     */
    public class RecorderActionReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zensatia.dictaphone.ACTION_UPDATE_TIMER".equals(action)) {
                long timer = intent.getLongExtra("extra_time", 0);
                recorderFragment.updateTimer(timer);
            } else if ("com.zensatia.dictaphone.ACTION_SYNCING_REC".equals(action)) {

            } else if ("com.zensatia.dictaphone.ACTION_SEND_PURCHASE".equals(action)) {
                // mPaid is only ever ORed, so once premium or a subscription is reported, it stays
                // true for this activity.
                mPaid = mPaid | intent.getBooleanExtra(
                        "extra_premium", false);
                mPaid = mPaid | intent.getBooleanExtra(
                        "extra_subscribed", false);
                Logger.debug("checkPaid ACTION_SEND_PURCHASE mPaid: " + mPaid);
            } else if ("com.zensatia.dictaphone.ACTION_SYNC_FAIL".equals(action)) {
                // Sync failure and cancel both report an unsaved recording with no path.
                Logger.debug("ACTION_SYNC_FAIL");
                recorderFragment.onRecordingSaved(null, false);
            } else if ("com.zensatia.dictaphone.ACTION_START_REC".equals(action)) {
                recorderFragment.onRecordingStarted();
            } else if ("com.zensatia.dictaphone.ACTION_STOP_REC".equals(action)) {
                String filePath = intent.getStringExtra("fileName");
                // needSave defaults to true when absent, and an optional reason is shown as a long
                // toast before the result is passed on.
                boolean needSave = intent.getBooleanExtra("extra_need_save", true);
                final String reason = intent.getStringExtra("extra_need_reason");
                if (reason != null)
                    Toast.makeText(MainActivity.this, reason, Toast.LENGTH_LONG).show();
                recorderFragment.onRecordingSaved(filePath, needSave);
            } else if ("com.zensatia.dictaphone.ACTION_CANCEL_REC".equals(action)) {
                recorderFragment.onRecordingSaved(null, false);
            } else if ("com.zensatia.dictaphone.ACTION_PAUSE_REC".equals(action)) {
                recorderFragment.onRecordingPaused();
            } else if ("com.zensatia.dictaphone.ACTION_RESUME_REC".equals(action)) {
                recorderFragment.onRecordingResumed();
            } else if ("com.zensatia.dictaphone.ACTION_RECORDING_PROCESS".equals(action)) {
                int value = intent.getIntExtra("extra_peak_volume", 0);
                recorderFragment.setAmplitude(value);
            } else if ("com.zensatia.dictaphone.ACTION_GET_STATE".equals(action)) {
                handleStateIntent(intent);
            } else if ("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG".equals(action)) {
                // Wear config shows the wear entry, logs each format, and recomputes recording
                // preferences when no wear bitrate is stored.
                menuFragment.setShowWear(true);
                Iterator iterator = AppSettings.getInstance(MainActivity.this).getWearFormats().iterator();
                while (iterator.hasNext()) {
                    Logger.debug("format: " + ((AudioFormat) iterator.next()).toString());
                }
                if (!settings.hasWearBitrate())
                    WavUtils.updateRecordingPreferences(MainActivity.this);

            }
        }
    }

    private RecorderActionReceiver actionReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private AppSettings settings;
    /**
     * Created during field initialisation, with this activity passed in.
     */
    private AnalyticsTracker screenTracker = AnalyticsTracker.getInstance(this);

}

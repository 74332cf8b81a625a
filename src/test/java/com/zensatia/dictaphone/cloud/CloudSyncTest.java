/*
 * Exercises the phone app's cloud header in MainActivity from the user's side. setUp creates one
 * DropboxServer for the whole run and puts three recordings in the recordings folder; start builds
 * MainActivity with the premium flag set or not. Linking goes through the Dropbox auth result or
 * the Drive button. Syncs are service intents the app starts, which nextSyncStart picks from the
 * shadow application and runSync runs, one SyncCloudService each, to completion. Checks read
 * AppSettings, shared preferences, Realm tags and the files that land in the Dropbox store folder
 * or the app's drive folder.
 */
package com.zensatia.dictaphone.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.standin.DropboxServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.MainActivity;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.PurchaseActivity;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.Recordings;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.CloudData;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The drawer's cloud header as users reach it: unpaid it leads to the purchase screen; paid (the
 * test sets MyApplication's premium flag, as the purchase result would) it links Dropbox (the
 * local stand-in server) and Drive (the Play services stand-in's folder) and syncs recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    // One server for the run: DropboxProvider keeps the client it builds first.
    private static DropboxServer dropbox;
    /**
     * The folder the server stores uploads in; setUp empties it, so each test sees only its own
     * uploads.
     */
    private static File dropboxStore;

    private MyApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File recordings;

    @Before
    public void setUp() throws IOException {
        // Only the first test creates the server and sets the dropbox.server property the app uses
        // to reach it; both stay for the run.
        if (dropbox == null) {
            dropboxStore = Files.createTempDirectory("dropbox").toFile();
            dropbox = new DropboxServer(dropboxStore, "Ann Example", "ann@mail.example");
            System.setProperty("dropbox.server", dropbox.url());
        }
        for (File file : dropboxStore.listFiles()) {
            file.delete();
        }
        // linkDropbox sets this static result and then resumes the activity to pick it up, so
        // clearing it keeps an earlier test's sign-in from linking at start.
        AuthActivity.result = null;
        app = (MyApplication) RuntimeEnvironment.getApplication();
        recordings = Recordings.folder();
        // Every test starts with the same three recordings.
        for (String name : new String[]{"work.wav", "home.wav", "plain.wav"}) {
            Recordings.put(recordings, name, System.currentTimeMillis());
        }
    }

    @Test
    public void newUserCloudHeaderLeadsToPurchase() {
        start(false);
        View dropboxIcon = activity.findViewById(R.id.cloud_dropbox);
        // Unpaid, the Dropbox icon is disabled, so only the header itself takes the click.
        assertFalse(dropboxIcon.isEnabled());
        View header = dropboxIcon;
        // Climbs to the header row, the ancestor that is a direct child of the drawer's
        // RecyclerView.
        while (!(header.getParent() instanceof RecyclerView)) {
            header = (View) header.getParent();
        }
        header.performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkDropboxLoadsTheAccount() throws Exception {
        start(true);
        linkDropbox();
        assertTrue(AppSettings.getInstance(app).isCloudLogin(0));
        // The token Dropbox sign-in returned is stored under access-token in the dropbox
        // preferences.
        assertEquals(dropbox.token(), app.getSharedPreferences("dropbox", 0).getString("access-token", null));
        // The cloud menu's toolbar titled Dropbox shows the linked account opened.
        assertEquals("Dropbox", ((Toolbar) activity.findViewById(R.id.cloud_toolbar)).getTitle());
    }

    @Test
    public void linkDriveAddsTheCloud() throws Exception {
        start(true);
        linkDrive();
        // Cloud index 1 is Drive, as index 0 is Dropbox elsewhere in this class.
        assertTrue(app.getCloud(1) instanceof GoogleDriveProvider);
        assertTrue(AppSettings.getInstance(app).isCloudLogin(1));
        assertEquals("Google Drive", ((Toolbar) activity.findViewById(R.id.cloud_toolbar)).getTitle());
    }

    @Test
    public void cloudMenuSetsTagsSyncTypeSyncsAndDisconnects() throws Exception {
        start(true);
        // Tagging before linking means the tags dialog has an existing tag to list.
        tag("work.wav", "work");
        linkDropbox();

        // Tags to sync: the cloud-tag dialog lists the tags; one is checked, one typed in.
        click(R.id.cloud_check_tag_to_sync);
        // Picks the shown dialog that contains the tag list.
        Dialog tagsDialog = shownDialog(Dialog.class, R.id.recycler_view);
        RecyclerView tags = (RecyclerView) tagsDialog.findViewById(R.id.recycler_view);
        assertTrue(tags.getAdapter() instanceof com.zensatia.dictaphone.adapters.CloudTagAdapter);
        findText(tags, "work").performClick();
        EditText newTag = (EditText) tags.findViewById(R.id.btn_add_tag);
        newTag.setText("calls");
        // Another keyboard action (no key event) leaves the typed tag alone.
        newTag.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Done adds the typed tag, so the cloud's tags become work then calls, in that order.
        newTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(((CheckedTextView) findText(tags, "work")).isChecked());
        assertEquals(Arrays.asList("work", "calls"), cloudTags("dropbox"));
        // Closing the dialog starts a sync whose extra_sync_now is false; the default of true
        // makes a missing extra fail.
        tagsDialog.findViewById(R.id.fbtn).performClick();
        assertFalse(nextSyncStart().getBooleanExtra("extra_sync_now", true));

        // Sync type: Wi-Fi.
        click(R.id.cloud_choose_type_sync);
        MaterialDialog types = (MaterialDialog) shownDialog(MaterialDialog.class, 0);
        types.setSelectedIndex(2);
        types.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, AppSettings.getInstance(app).getCloudSyncType(0));
        assertEquals("On Wi-Fi", ((TextView) activity.findViewById(R.id.cloud_type_sync_description)).getText());

        // The spinner follows the sync service's broadcasts.
        View spinner = activity.findViewById(R.id.cloud_progress_sync);
        // Index 0 addresses the Dropbox spinner.
        broadcast("com.zensatia.dictaphone.ACTION_START_CLOUD_SYNC", 0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        broadcast("com.zensatia.dictaphone.ACTION_STOP_CLOUD_SYNC", 0);
        assertEquals(View.GONE, spinner.getVisibility());

        click(R.id.cloud_manual_sync);
        Intent sync = nextSyncStart();
        // The -1 default makes a missing cloud index fail.
        assertEquals(0, sync.getIntExtra("extra_cloud_index", -1));
        assertTrue(sync.getBooleanExtra("extra_sync_now", false));

        // Disconnect clears the cloud object, the login flag and the token, and the header shows
        // the Dropbox icon again.
        click(R.id.cloud_disconnect);
        assertNull(app.getCloud(0));
        assertFalse(AppSettings.getInstance(app).isCloudLogin(0));
        assertNull(app.getSharedPreferences("dropbox", 0).getString("access-token", null));
        assertNotNull(activity.findViewById(R.id.cloud_dropbox));
    }

    @Test
    public void syncUploadsEachCloudsTaggedRecordings() throws Exception {
        start(true);
        tag("work.wav", "work");
        tag("home.wav", "home");
        linkDropbox();
        // Each cloud syncs its own tag: work for Dropbox, home for Drive.
        app.getCloud(0).addTag("work");
        click(R.id.cloud_manual_sync);
        runSync();
        // Back to the header so the Drive icon can be clicked.
        back();
        linkDrive();
        app.getCloud(1).addTag("home");
        click(R.id.cloud_manual_sync);
        runSync();

        // Only the tagged file reached Dropbox, byte for byte the same as the local recording.
        assertArrayEquals(new String[]{"work.wav"}, dropboxStore.list());
        assertArrayEquals(Files.readAllBytes(new File(recordings, "work.wav").toPath()),
                Files.readAllBytes(new File(dropboxStore, "work.wav").toPath()));
        // Drive uploads land under the app's files/drive folder in a Wear Audio Recorder folder.
        File driveFolder = new File(app.getFilesDir(), "drive/Wear Audio Recorder");
        assertArrayEquals(new String[]{"home.wav"}, driveFolder.list());
    }

    @Test
    public void aFailedUploadLeavesTheNextOnesReportedAsUploaded() throws Exception {
        // Records in this order; the first one's file is then deleted behind the app's back.
        Realm realm = DBHelper.getRealm(app);
        // The Records are created in this order, plain before work, before the activity starts.
        realm.beginTransaction();
        Record.createRecord(app, realm, new File(recordings, "plain.wav"), false);
        Record.createRecord(app, realm, new File(recordings, "work.wav"), false);
        realm.commitTransaction();
        realm.close();
        start(true);
        // Deleted after start, so the app still holds a Record for a file that is gone.
        new File(recordings, "plain.wav").delete();
        linkDropbox();
        // Tag-all makes Dropbox sync every recording, not only tagged ones.
        AppSettings.getInstance(app).setCloudTagAll(0, true);
        click(R.id.cloud_manual_sync);
        runSync();
        // Of the three files from setUp, the two that still exist reach the store, and the missing
        // one surfaces as a toast containing " size ".
        assertEquals(2, dropboxStore.list().length);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(" size "));
    }

    @Test
    public void driveUploadGoesOnWhenTheDriveRootCannotBeRead() throws Exception {
        // A regular file cannot hold a directory, so the Drive root set under it cannot be read.
        File notAFolder = File.createTempFile("drive", null);
        System.setProperty("gms.drive.dir", new File(notAFolder, "drive").getPath());
        try {
            GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Drive.API).build();
            client.blockingConnect();
            // uploadAll is called directly and must still report true.
            assertTrue(GoogleDriveProvider.uploadAll(new ArrayList<>(Arrays.asList(new File(recordings, "work.wav"))), client));
        } finally {
            // Cleared in finally so later tests use the default Drive folder.
            System.clearProperty("gms.drive.dir");
            notAFolder.delete();
        }
    }

    @Test
    public void rowSyncUploadsThatRecordingToLinkedClouds() throws Exception {
        start(true);
        linkDropbox();
        back();
        linkDrive();
        // The recording's row is found through its name text in the activity's content.
        View name = findText(activity.findViewById(android.R.id.content), "plain.wav");
        View row = name;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        ((Toolbar) row.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_sync, 0);
        final File uploaded = new File(dropboxStore, "plain.wav");
        final File driveCopy = new File(app.getFilesDir(), "drive/Wear Audio Recorder/plain.wav");
        // Polls until both linked clouds have the file.
        waitFor(() -> uploaded.exists() && driveCopy.exists());
        // Only that recording was uploaded to Dropbox.
        assertEquals(1, dropboxStore.list().length);
    }

    @Test
    public void powerAndNetworkChangesStartSyncAsEachCloudsPolicyAllows() {
        // Logins are set directly, so no cloud is linked through the UI and only the sync policy
        // decides.
        AppSettings settings = AppSettings.getInstance(app);
        settings.setCloudLogin(0, true);
        settings.setCloudLogin(1, true);
        settings.setCloudSyncType(0, 2); // on Wi-Fi
        settings.setCloudSyncType(1, 3); // on Wi-Fi while charging
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Reports a connected Wi-Fi network, so the Wi-Fi condition holds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only Dropbox starts; Drive's policy also needs charging.
        assertEquals(Arrays.asList(0), syncStarts());

        // The sticky battery intent reports AC power to anything reading the current battery
        // state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // syncStarts drained earlier starts, so both clouds started anew after the power event.
        assertEquals(Arrays.asList(0, 1), syncStarts());
    }

    private void start(boolean paid) {
        // The premium flag is set before the activity is built, so the header is created in that
        // state.
        app.setPremium(paid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** The dropbox icon, then Dropbox's sign-in; its result reaches the app as Auth would hand it. */
    private void linkDropbox() throws Exception {
        click(R.id.cloud_dropbox);
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The extras are filled as Auth would hand them back, with the server's token as the
        // secret.
        AuthActivity.result = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, dropbox.token())
                .putExtra(AuthActivity.EXTRA_UID, "1");
        // Pausing and resuming makes the activity read AuthActivity.result as it would on return
        // from sign-in.
        controller.pause().resume();
        // Linking is done once cloud 0 exists and the cloud menu toolbar is shown.
        waitFor(() -> app.getCloud(0) != null && activity.findViewById(R.id.cloud_toolbar) != null);
    }

    private void linkDrive() throws Exception {
        click(R.id.cloud_gdrive);
        waitFor(() -> app.getCloud(1) != null && activity.findViewById(R.id.cloud_toolbar) != null);
    }

    /** The cloud menu's back arrow. */
    private void back() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.cloud_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's ImageButton child is its back arrow.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 polls of 20 ms each, with main-looper idling in between; the final assert
        // re-checks the condition once more.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    private void broadcast(String action, int cloudIndex) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra("extra_cloud_index", cloudIndex));
        idle();
    }

    /** Runs each queued start of the sync service, as the system would, to its end. */
    private void runSync() throws Exception {
        Intent intent;
        while ((intent = nextSyncStart()) != null) {
            final ServiceController<SyncCloudService> service =
                    Robolectric.buildService(SyncCloudService.class, intent).create().startCommand(0, 1);
            // The service stops itself when its sync ends.
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            // A sync runs in the foreground under notification id 3.
            assertEquals(3, shadowOf(service.get()).getLastForegroundNotificationId());
            service.destroy();
            // After destroy, any Drive client the service kept in googleApiClient must be
            // disconnected.
            GoogleApiClient drive = ReflectionHelpers.getField(service.get(), "googleApiClient");
            assertTrue(drive == null || !drive.isConnected());
        }
    }

    private Intent nextSyncStart() {
        Intent intent;
        // Non-matching started services are taken off the queue and dropped as it drains.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binding the service (MainActivity) is listed too, without extras.
            if (intent.getComponent() != null && intent.hasExtra("extra_cloud_index")
                    && SyncCloudService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Drains every queued sync start, in the order they were started.
     */
    private List<Integer> syncStarts() {
        List<Integer> clouds = new ArrayList<>();
        for (Intent intent = nextSyncStart(); intent != null; intent = nextSyncStart()) {
            clouds.add(intent.getIntExtra("extra_cloud_index", -1));
        }
        return clouds;
    }

    private void tag(String recording, String tagName) {
        Realm realm = DBHelper.getRealm(app);
        realm.beginTransaction();
        // createObject makes a new Tag on each call, even for a name already used.
        Tag tag = realm.createObject(Tag.class);
        tag.setName(tagName);
        // The recording must already have a Record, and the tag is added to that Record's tags.
        realm.where(Record.class).equalTo("name", recording).findFirst().getTags().add(tag);
        realm.commitTransaction();
        realm.close();
    }

    private List<String> cloudTags(String cloudType) {
        Realm realm = DBHelper.getRealm(app);
        List<String> names = new ArrayList<>();
        // CloudData is looked up by cloud type name, and its tags are returned in stored order.
        for (Tag tag : realm.where(CloudData.class).equalTo("name", cloudType).findFirst().getTags()) {
            names.add(tag.getName());
        }
        realm.close();
        return names;
    }

    /**
     * When several dialogs match, the last shown one wins; a viewId of 0 matches any dialog of the
     * type.
     */
    private static Dialog shownDialog(Class<? extends Dialog> type, int viewId) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && type.isInstance(dialog)
                    && (viewId == 0 || dialog.findViewById(viewId) != null)) {
                found = dialog;
            }
        }
        return found;
    }

    private static View findText(View view, String text) {
        // contentEquals compares the CharSequence directly; the search is depth-first and returns
        // the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Tests the settings screen as it is reached from the main screen's drawer. @Before starts
 * MainActivity with permissions granted, and each test gets the SettingsActivity intent by tapping
 * the drawer button, then builds that activity from it. Preferences are changed through the list
 * the user sees (click, and choose for list preferences). The results are checked in AppSettings,
 * in the services and activities the app started, and after the AppSettings singleton is dropped
 * to act as a relaunch. wearSettingsPushed drains the started-service queue, so
 * openSettingsFromDrawer calls it first to throw away pushes made before the screen opened.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The settings screen as the user reaches it: drawer "settings" on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Kept for wearSettingsPushed, which reads this application's started-service queue.
     */
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void startMain() {
        // A relaunch starts without the AppSettings of an earlier run.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the startup work MainActivity posted, so its service starts and broadcast receivers
        // are in place before a test looks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenStoresCheckboxesAndListsLocksPaidOptionsAndKeepsThemOverRelaunch() {
        Intent settingsIntent = openSettingsFromDrawer();
        // The default true makes this fail if the extra is missing, not only if it is true.
        assertFalse(settingsIntent.getBooleanExtra("extra_need_show_wear", true));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment screen = screenOf(activity);
        // no watch has reported, so no watch section
        assertNull(screen.findPreference(activity.getString(R.string.prefs_category_wear)));

        // The box starts unchecked; one tap checks it, stores it and pushes the watch settings.
        CheckBoxPreference silent = (CheckBoxPreference) click(screen, R.string.pref_silent_mode_while_record);
        assertTrue(silent.isChecked());
        assertTrue(AppSettings.getInstance(activity).isSilentModeWhileRecord());
        assertTrue(wearSettingsPushed());

        // Entry index 3 is stored as 3 and has the list value "30 minutes", which the relaunch
        // check below reads back.
        choose(screen, R.string.pref_auto_stop_after, 3);
        assertEquals(3, AppSettings.getInstance(activity).getAutoStopAfter());

        // record source is paid: the lock icon shows, the choice opens the purchase screen and
        // nothing is stored
        Preference source = screen.findPreference(activity.getString(R.string.prefs_source_record));
        assertNotNull(source.getIcon());
        choose(screen, R.string.prefs_source_record, 2);
        // The record source stays at its default 0 although entry 2 was picked.
        assertEquals(0, AppSettings.getInstance(activity).getSourceRecord());
        // nextActivity skips any other activities started on the way.
        assertNotNull(Recordings.nextActivity(PurchaseActivity.class));

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The restart flag is false because no language was changed.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("extra_restart_activity", true));

        // relaunch: a new AppSettings reads the file, the recorder service and the screen show it
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        PhoneRecorderService service = Robolectric.buildService(PhoneRecorderService.class).get();
        // The service reads the silent-mode setting through the new AppSettings, which loads it
        // from storage.
        assertTrue(service.isMuteOnStart());
        // The same intent is reused, so the new screen also has no watch section.
        PreferenceFragment again = screenOf(Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get());
        assertTrue(((CheckBoxPreference) again.findPreference(activity.getString(R.string.pref_silent_mode_while_record))).isChecked());
        assertEquals("30 minutes", ((ListPreference) again.findPreference(activity.getString(R.string.pref_auto_stop_after))).getValue());
    }

    @Test
    public void watchSectionShowsOnceTheWatchReportsAndLocksItsPaidOptions() {
        // This broadcast counts as the watch reporting in; after idling, the drawer's intent
        // carries extra_need_show_wear true.
        LocalBroadcastManager.getInstance(main.get()).sendBroadcast(new Intent("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG"));
        ShadowLooper.idleMainLooper();
        Intent settingsIntent = openSettingsFromDrawer();
        assertTrue(settingsIntent.getBooleanExtra("extra_need_show_wear", false));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment screen = screenOf(activity);
        assertNotNull(screen.findPreference(activity.getString(R.string.prefs_category_wear)));

        // sync behaviour is free
        choose(screen, R.string.pref_wear_sync_behavior, 0);
        // Entry index 0 is stored as 0, and the change is pushed to the watch.
        assertEquals(0, AppSettings.getInstance(activity).getWearSyncBehavior());
        assertTrue(wearSettingsPushed());

        // auto start on the watch is paid
        CheckBoxPreference autoStart = (CheckBoxPreference) screen.findPreference(activity.getString(R.string.pref_wear_auto_start_after_record));
        assertNotNull(autoStart.getIcon());
        // Tapping the paid box leaves it unchecked and stored as false, and opens the purchase
        // screen instead.
        click(screen, R.string.pref_wear_auto_start_after_record);
        assertFalse(autoStart.isChecked());
        assertFalse(AppSettings.getInstance(activity).isWearAutoStartAfterRecord());
        assertNotNull(Recordings.nextActivity(PurchaseActivity.class));
    }

    @Test
    @Config(qualifiers = "de")
    public void languageChoiceIsStoredAndTheMainScreenRestartsInIt() {
        MainActivity before = main.get();
        assertEquals("de", before.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Intent settingsIntent = openSettingsFromDrawer();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        // Entry index 0 stores the language "en".
        choose(screenOf(activity), R.string.pref_select_language, 0);
        assertEquals("en", AppSettings.getInstance(activity).getLanguage());
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        // A language change sets the restart flag in the result.
        assertTrue(result.getBooleanExtra("extra_restart_activity", false));

        // Handing the result to the main screen recreates it; main.get() then returns the new
        // instance.
        shadowOf(before).receiveResult(settingsIntent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        MainActivity after = main.get();
        assertNotSame(before, after);
        assertEquals("en", after.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void storageFolderChosenInTheDirectoryChooserTakesNewRecordings() {
        Intent settingsIntent = openSettingsFromDrawer();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment screen = screenOf(activity);
        // The folder is made inside the recordings folder, where the chooser lists it by name.
        File lectures = new File(AppConstants.getRecordingsDirPath(activity), "Lectures");
        assertTrue(lectures.mkdirs());

        click(screen, R.string.pref_storage_key);
        Intent chooserIntent = Recordings.nextActivity(DirectoryChooserActivity.class);
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooserIntent).setup().get();
        ListView dirs = (ListView) chooser.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        assertEquals("Lectures", dirs.getAdapter().getItem(0));
        // Selects Lectures; Confirm then returns its path as the chooser's result.
        dirs.performItemClick(null, 0, 0);
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        // The run does not pass results between activities, so the chooser's code and intent are
        // handed to the settings screen here.
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        String path = lectures.getAbsolutePath();
        assertEquals(path, screen.findPreference(activity.getString(R.string.pref_storage_key)).getSummary());
        // Dropping the singleton makes the next reads come from storage, not from the object in
        // memory.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        assertEquals(path, AppSettings.getInstance(activity).getRecStoragePath());
        assertEquals(path, AppSettings.getInstance(activity).getPlayStorage());
        PhoneRecorderService service = Robolectric.buildService(PhoneRecorderService.class).get();
        // A new recording's file lands in the chosen folder.
        assertEquals(path, new File(service.createRecordingPath("Talk", ".wav")).getParent());
    }

    private Intent openSettingsFromDrawer() {
        // Clears the service pushes made so far, so a later call reports only pushes made after
        // the screen opened.
        wearSettingsPushed();
        main.get().findViewById(R.id.menu_settings).performClick();
        return Recordings.nextActivity(SettingsActivity.class);
    }


    /** Whether the watch settings went to PhoneRecorderService since the last call. */
    private boolean wearSettingsPushed() {
        boolean pushed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // |= keeps the loop going to the end, so the whole queue is emptied even after a
            // match.
            pushed |= "com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS".equals(intent.getAction())
                    && intent.getComponent().getClassName().equals(PhoneRecorderService.class.getName());
        }
        return pushed;
    }

    private static PreferenceFragment screenOf(SettingsActivity activity) {
        // The preference screen is the fragment placed in the activity's content view.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the row of the preference with this key, as the user does. */
    private static Preference click(PreferenceFragment screen, int keyId) {
        Preference preference = screen.findPreference(screen.getString(keyId));
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched by identity: the adapter's items are the Preference objects themselves.
            if (adapter.getItem(i) == preference) {
                // The position serves as both position and id for the click.
                list.performItemClick(null, i, i);
                return preference;
            }
        }
        // A preference that is not in the list, such as one in a hidden section, fails the test.
        throw new AssertionError("not shown: " + preference);
    }

    /** Opens a list preference and picks the entry at index. */
    private static void choose(PreferenceFragment screen, int keyId, int index) {
        click(screen, keyId);
        // The latest dialog is the entry list the click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
        // the list preference posts its dismiss to a window the run does not attach
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }
}

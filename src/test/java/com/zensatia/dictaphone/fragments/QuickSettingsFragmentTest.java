/*
 * Drives the quick settings panel inside a real MainActivity. It checks that clicks on the phone
 * and watch pages are written to AppSettings, that PhoneRecorderService and a relaunched panel
 * read them back, and that locked choices open PurchaseActivity. It also checks the radio button
 * managers directly on plain views. The AppSettings singleton is cleared before each test and
 * again before each simulated relaunch, so later reads cannot come from an earlier object. Each
 * startPanel call builds a fresh activity. The helpers idle the main looper before reading views,
 * so posted work has run first.
 */
package com.zensatia.dictaphone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.media.AudioFormat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.dictaphone.MainActivity;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.PurchaseActivity;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.Recordings;
import com.zensatia.dictaphone.view.GRadioGroup;
import com.zensatia.dictaphone.view.RadioButtonManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The quick settings panel at the bottom of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsFragmentTest {
    private Application app;

    @Before
    public void grant() {
        // A relaunch starts without the AppSettings of an earlier run.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void phonePanelStoresEachSettingTheRecorderUsesItAndARelaunchShowsIt() {
        QuickSettingsFragment panel = startPanel();
        View phone = page(panel, MobileSettingsFragment.class).getView();
        Spinner format = (Spinner) phone.findViewById(R.id.choose_audio_format);
        // The label reads "N MB per minute, M ..."; only the part before the comma is compared,
        // and assertMinutesFree checks the rest.
        assertEquals("0.92 MB per minute", sizeLabel(format).split(",")[0]);
        assertMinutesFree(format, FileUtils.getAvailableSpaceMb());

        phone.findViewById(R.id.fraquency_rate_rb_22050).performClick();
        phone.findViewById(R.id.multiple_rb_3).performClick();
        phone.findViewById(R.id.stereo_checker_preference).performClick();
        phone.findViewById(R.id.noize_suppression).performClick();
        phone.findViewById(R.id.echo_supression).performClick();
        phone.findViewById(R.id.skip_quiet).performClick();
        // 22050 Hz, 16 bit, two channels
        assertEquals("5.05 MB per minute", sizeLabel(format).split(",")[0]);
        assertMinutesFree(format, FileUtils.getAvailableSpaceMb());

        // only WAV (2) is free: another format opens the purchase screen and the panel stays on WAV
        assertEquals(View.VISIBLE, phone.findViewById(R.id.choose_audio_format_paid).getVisibility());
        format.setSelection(0);
        // The selection change is handled through the looper, so idling is needed before the
        // reverted position is visible.
        ShadowLooper.idleMainLooper();
        assertEquals(2, format.getSelectedItemPosition());
        assertNotNull(Recordings.nextActivity(PurchaseActivity.class));

        // relaunch: a new AppSettings; the recorder and the panel read what was chosen
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        PhoneRecorderService recorder = Robolectric.buildService(PhoneRecorderService.class).get();
        com.zensatia.audiorecorder.AudioFormat preset = recorder.getPreset();
        assertEquals(22050, preset.sampleRate);
        assertEquals(AudioFormat.CHANNEL_IN_STEREO, preset.channelConfig);
        assertEquals(2, recorder.getAudioFormatIndex());
        // The multiple_rb_3 choice is read back as a gain of 5.
        assertEquals(5f, recorder.getVolumeGain(), 0f);
        assertTrue(recorder.isNoiseSuppressionEnabled() && recorder.isEchoCancelEnabled() && recorder.isAutoGain());

        // A second activity and panel must show the same six choices checked.
        View again = page(startPanel(), MobileSettingsFragment.class).getView();
        assertTrue(((RadioButton) again.findViewById(R.id.fraquency_rate_rb_22050)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.multiple_rb_3)).isChecked());
        for (int id : new int[]{R.id.stereo_checker_preference, R.id.noize_suppression, R.id.echo_supression, R.id.skip_quiet}) {
            assertTrue(((CheckedTextView) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void watchTabAppearsOnConnectAndWritesTheWatchRecordingSettings() {
        QuickSettingsFragment panel = startPanel();
        // Before any watch connects, the pager holds only the phone page.
        assertEquals(1, panel.pager.getAdapter().getCount());
        // the watch reports its free megabytes with its config
        AppSettings.getInstance(app).setWearFreeSpace(3000L);
        assertNull(page(panel, WearSettingsFragment.class));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("com.zensatia.dictaphone.ACTION_CONNECT"));
        // Local broadcasts are delivered through the main looper, so the new tab appears only
        // after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(2, panel.pager.getAdapter().getCount());
        View watch = page(panel, WearSettingsFragment.class).getView();
        assertMinutesFree((Spinner) watch.findViewById(R.id.choose_audio_format), 3000);

        // unpaid: the watch's rate is locked
        watch.findViewById(R.id.fraquency_rate_rb_8000).performClick();
        // The locked click leaves the stored value at 2 and opens the purchase screen.
        assertEquals(2, AppSettings.getInstance(app).getWearBitrate(2));
        assertNotNull(Recordings.nextActivity(PurchaseActivity.class));

        // after a purchase the watch tab writes and pushes the watch settings
        Intent purchase = new Intent("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        purchase.putExtra("extra_premium", true);
        broadcasts.sendBroadcast(purchase);
        ShadowLooper.idleMainLooper();
        // Empties the queue of service starts caused so far, so the final drainServices reports
        // only starts caused by the clicks below.
        drainServices();
        watch.findViewById(R.id.fraquency_rate_rb_8000).performClick();
        watch.findViewById(R.id.multiple_rb_2).performClick();
        watch.findViewById(R.id.skip_quiet).performClick();
        assertEquals(View.GONE, watch.findViewById(R.id.choose_audio_format_paid).getVisibility());
        AppSettings settings = AppSettings.getInstance(app);
        // With premium, the 8000 Hz button is stored as 0, multiple_rb_2 as a gain of 3, and skip
        // quiet as true.
        assertEquals(0, settings.getWearBitrate(2));
        assertEquals(3f, settings.getWearGain(), 0f);
        assertTrue(settings.isWearSkipQuiet());
        // The last start aimed at PhoneRecorderService must carry the set-wear-settings action,
        // which pushes the new values to the watch.
        assertEquals("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", drainServices());
    }

    @Test
    public void aTappedButtonInAPlainRadioGroupStaysCheckedAndIsReported() {
        LinearLayout root = new LinearLayout(app);
        RadioGroup group = new RadioGroup(app);
        LinearLayout row = new LinearLayout(app);
        RadioButton[] buttons = {new RadioButton(app), new RadioButton(app), new RadioButton(app)};
        // Ids 1 and 2 go into a RadioGroup and id 3 into a separate row, so only the manager links
        // button 3 to the others.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setId(i + 1);
            (i < 2 ? group : row).addView(buttons[i]);
        }
        root.addView(group);
        root.addView(row);
        List<Integer> told = new ArrayList<>();
        RadioButtonManager manager = new RadioButtonManager(root, 1, 2, 3);
        manager.setOnCheckedChangeListener((g, id) -> told.add(id));
        buttons[2].performClick();
        assertEquals(3, manager.getCheckedId());
        buttons[1].performClick();
        assertTrue(buttons[1].isChecked() && !buttons[2].isChecked());
        assertEquals(2, manager.getCheckedId());
        // The listener is told 3 and then 2, once for each click.
        assertEquals(Arrays.asList(3, 2), told);

        // the old screens' twin of the manager
        GRadioGroup old = new GRadioGroup(root, 1, 2, 3);
        old.setOnCheckedChangeListener((g, id) -> told.add(id));
        buttons[2].performClick();
        assertEquals(3, old.getCheckedId());
        buttons[0].performClick();
        assertTrue(buttons[0].isChecked());
        // told is shared with the manager's listener, so the expected list keeps 3 and 2 from
        // above and gains one entry for each click here.
        assertEquals(Arrays.asList(3, 2, 3, 1), told);
    }

    private QuickSettingsFragment startPanel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending fragment transactions and posts, so the container and its child panel exist
        // before they are looked up.
        ShadowLooper.idleMainLooper();
        FastContainerFragment container = (FastContainerFragment) main.getFragmentManager().findFragmentById(R.id.container_fragment);
        return (QuickSettingsFragment) container.getChildFragmentManager().findFragmentByTag("settingsFragment");
    }

    /**
     * Returns the first child fragment of the given class, or null when the pager has not added
     * one; the watch test relies on the null.
     */
    private static <T extends Fragment> T page(QuickSettingsFragment panel, Class<T> type) {
        for (Fragment fragment : panel.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static String sizeLabel(Spinner format) {
        // Idling first lets a pending selection or adapter change reach the selected view before
        // its second text line is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) format.getSelectedView().findViewById(android.R.id.text2)).getText().toString();
    }


    /** The label's free minutes are the free megabytes over its megabytes per minute. */
    private static void assertMinutesFree(Spinner format, float freeMb) {
        String[] label = sizeLabel(format).split(", ");
        float mbPerMinute = Float.parseFloat(label[0].split(" ")[0]);
        float minutes = Float.parseFloat(label[1].split(" ")[0]);
        // The tolerance is 1% of the expected minutes plus one, to absorb label rounding; for
        // example, 3000 MB at 5.05 MB per minute expects about 594 minutes, give or take about
        // 6.9.
        assertEquals(freeMb / mbPerMinute, minutes, freeMb / mbPerMinute * 0.01f + 1);
    }

    /** The action of the last service start to PhoneRecorderService since the last call. */
    private String drainServices() {
        String action = null;
        Intent intent;
        // Consumes every queued service start; only the action of the last one targeting
        // PhoneRecorderService is kept, and null is returned if there was none.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PhoneRecorderService.class.getName())) {
                action = intent.getAction();
            }
        }
        return action;
    }
}

/*
 * Runs the main watch screen, which shows recorder state, elapsed time and sync progress through a
 * TagsAdapter. It also keeps the Realm Record table in step with the audio files in the records
 * directory. onCreate installs the stub's insets and inflation listeners and may auto-start the
 * recorder service. Each resume disables the pager until handleStateIntent receives a state and
 * turns it back on. When storage permission is granted (request 1), or an activity returns OK for
 * request 1001, syncRecordsWithFiles runs before adapter.reload so the list is rebuilt from the
 * updated table.
 */
package com.zensatia.dictaphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;

import com.zensatia.shared.common.utils.Logger;
import com.zensatia.shared.common.utils.Permissions;
import com.zensatia.shared.common.utils.RecorderSettings;
import com.zensatia.shared.common.utils.StorageUtils;
import com.zensatia.dictaphone.adapter.TagsAdapter;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.FragmentViewPager;
import com.zensatia.dictaphone.services.WearRecorderService;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;

public class WearActivity extends BaseActivity {
    private static final String TAG = WearActivity.class.getSimpleName();

    LocalBroadcastManager receiverManager;
    TagsAdapter adapter;
    FragmentViewPager viewPager;
    SyncReceiver receiver;
    private int state = 0;

    /**
     * Re-enables the pager that onResume disabled, then shows the time and the new state. Missing
     * extras default to state 0 and time 0. The receiver calls it with the recorder's state.
     */
    void handleStateIntent(Intent intent) {
        final int state = intent.getIntExtra("extra_state", 0);
        final long time = intent.getLongExtra("extra_time", 0L);
        viewPager.setEnabled(true);
        showTime(time);
        adapter.setStateAnimated(state, true);
    }

    /**
     * Does nothing without storage permission. Otherwise it creates the records directory if it is
     * missing and lists the files RecordFileFilter accepts. In one Realm transaction it adds a
     * Record for each file that has no row of that name and deletes rows whose name matches no
     * listed file. It then commits and closes the Realm.
     */
    public void syncRecordsWithFiles() {
        if (Permissions.hasStoragePermission(this)) {
            final String dirPath = StorageUtils.recordsDir;
            final File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();
            final File[] filesToAdd = dir.listFiles(new RecordFileFilter(this));

            final Realm realm = DBHelper.getRealm(this);
            realm.beginTransaction();
            // Collects the records whose file is no longer on disk; they are deleted below
            RealmQuery<Record> query = realm.where(Record.class);
            // Each file both narrows the delete query with notEqualTo and gets its own lookup by
            // name. Example: with files a and b and rows a and c, a row for b is created, and the
            // query that excludes a and b removes c.
            for (final File file : filesToAdd) {
                final String name = file.getName();
                query = query.notEqualTo("name", name);
                final Record record = realm.where(Record.class).equalTo("name", name).findFirst();
                // Only files without a row are added, so an existing row keeps whatever data it
                // already holds.
                if (record == null) {
                    Record.createRecord(realm, file, 2);
                }
            }
            // With no listed files the query has no conditions, so every Record is deleted.
            // clear() runs inside the open transaction, and the commit below applies it.
            query.findAll().clear();
            realm.commitTransaction();
            realm.close();
        }
    }

    protected void showSyncPercent(final int percent) {
        Logger.log("syncPercentChange: " + percent);
        adapter.setSyncPercent(percent);
    }

    protected void showTime(final long time) {
        Logger.log("onTimeChange: " + time);
        // The cast applies to time before the division, so milliseconds become whole seconds.
        // Example: 3723000 ms gives 3723 s, shown as 01:02:03; hours do not wrap at 24.
        final int seconds = (int) time / 1000;
        final String displayTime = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        adapter.setTime(displayTime);
    }

    public void showRecordingIfAttached() {
        // Unlike showRecording, this tolerates an adapter that has not been attached yet.
        if (adapter != null) adapter.setState(1);
    }

    public void showPaused() {
        // The adapter state codes are 0 for idle, 1 for recording, 2 for paused and 3 for saving,
        // as passed by these show methods.
        adapter.setState(2);
    }

    public void showRecording() {
        adapter.setState(1);
    }

    public void showIdle() {
        adapter.setState(0);
    }

    public void showSaving() {
        adapter.setState(3);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request 1001 triggers a resync and reload only on RESULT_OK and only when the
            // adapter exists; other request codes go to the superclass.
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    if (adapter != null) {
                        syncRecordsWithFiles();
                        adapter.reload();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        final Resources res = getResources();

        stub.setOnApplyWindowInsetsListener(new WearInsetsListener(this, stub));
        stub.setOnLayoutInflatedListener(new WearInflatedListener(this, res));

        if (RecorderSettings.get(this).isAutoStartEnabled()) {
            final Intent serviceIntent = new Intent("com.zensatia.dictaphone.ACTION_START_REC", null, this, WearRecorderService.class);
            getApplicationContext().startService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove receivers
        receiverManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first grant result is checked. An empty result array, as when the
                // request is interrupted, leaves the list untouched.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && adapter != null) {
                    syncRecordsWithFiles();
                    adapter.reload();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // handleStateIntent turns the pager back on when the recorder's next state arrives.
        if (viewPager != null) viewPager.setEnabled(false);
    }
}

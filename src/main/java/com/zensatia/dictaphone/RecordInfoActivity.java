/*
 * Shows the details of a single recording that the launching intent passes in, on a watch layout
 * inflated through a WatchViewStub. onCreate gives the stub an insets listener and an inflation
 * listener. The inflation listener receives the activity, its resources and the file. onCreate may
 * also start the recorder service. Each resume disables the pager, and onDestroy unregisters the
 * broadcast receiver.
 */
package com.zensatia.dictaphone;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;

import com.zensatia.shared.common.utils.RecorderSettings;
import com.zensatia.dictaphone.adapter.FilesAdapter;
import com.zensatia.dictaphone.fragments.FragmentViewPager;
import com.zensatia.dictaphone.services.WearRecorderService;

import java.io.File;

public class RecordInfoActivity extends BaseActivity {
    private static final String TAG = RecordInfoActivity.class.getSimpleName();

    LocalBroadcastManager receiverManager;
    FilesAdapter adapter;
    FragmentViewPager viewPager;
    StateReceiver receiver;
    private int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_info);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        final Resources res = getResources();
        final Bundle extras = getIntent().getExtras();
        // The File comes from the Serializable "extra_file" extra and goes to the inflation
        // listener as it is.
        final File file = (File) extras.getSerializable("extra_file");

        stub.setOnApplyWindowInsetsListener(new RecordInsetsListener(this, stub));
        stub.setOnLayoutInflatedListener(new RecordInflatedListener(this, res, file));

        // When the auto-start setting is on, every creation sends the start action to the recorder
        // service through the application context. This includes a re-creation after a
        // configuration change.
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
    protected void onResume() {
        super.onResume();
        // Nothing in this class assigns viewPager, so it can still be null on resume; when it
        // exists it is disabled.
        if (viewPager != null) viewPager.setEnabled(false);
    }
}

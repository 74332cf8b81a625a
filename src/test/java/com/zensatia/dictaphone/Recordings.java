package com.zensatia.dictaphone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.dictaphone.adapters.RecordListAdapter;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import io.realm.Realm;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test set-up shared by the phone tests: storage allowed, audio files in the recordings folder, and
 * the phone app started on them.
 */
public final class Recordings {
    private Recordings() {
    }

    /**
     * Allows storage as the user would, and returns the recordings folder the app uses, emptied:
     * the folder (with the Realm file in it) outlives a test, and so does the AppSettings singleton,
     * which is dropped so that it reads this test's Application.
     */
    public static File folder() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File dir = new File(AppSettings.getInstance(app).getRecStoragePath());
        FileUtils.deleteRecursively(dir);
        dir.mkdirs();
        return dir;
    }

    /** Writes a file of silence named name, last modified at the given time. */
    public static File put(File dir, String name, long modified) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        file.setLastModified(modified);
        return file;
    }

    /** The names of the recordings the list shows, top down. */
    public static List<String> listed(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listRecords);
        RecordListAdapter adapter = (RecordListAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getRow(i) instanceof RecordListAdapter.RecordRow) {
                names.add(((RecordListAdapter.RecordRow) adapter.getRow(i)).getRecordFile().getName());
            }
        }
        return names;
    }

    /** Writes a mono 8 kHz WAV of the given length; the run's media player and retriever know it. */
    public static File place(String name, int millis) throws Exception {
        // Each test is a new start of the app, as in a new process: no settings object held over
        // from an earlier test of the same run.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        File wav = new File(AppConstants.getRecordingsDirPath(app), name);
        int data = millis * 16;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(b.array());
        }
        DataSource source = DataSource.toDataSource(wav.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
        return wav;
    }

    /** The phone app as a user starts it; it syncs the recordings folder into its Records. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the sliding panel finish moving: it moves as the window is drawn. */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 2; frame++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            root.draw(canvas);
        }
        idle();
    }

    /** The Record of the recording called name, or null. */
    public static Record record(Context context, String name) {
        Realm realm = DBHelper.getRealm(context);
        Record record = realm.where(Record.class).equalTo("name", name).findFirst();
        realm.close();
        return record;
    }

    /** The list row showing the recording called name, or null. */
    public static View row(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.listRecords);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.row_file_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The next activity the app started whose class is type, skipping others; null if none. */
    public static Intent nextActivity(Class<?> type) {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }
}

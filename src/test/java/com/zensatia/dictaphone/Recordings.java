package com.zensatia.dictaphone;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.dictaphone.adapters.RecordListAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test set-up shared by the list tests: storage allowed, and audio files in the recordings folder. */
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
}

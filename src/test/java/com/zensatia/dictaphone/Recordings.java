package com.zensatia.dictaphone;

import android.Manifest;
import android.app.Application;

import com.zensatia.audiorecorder.AppSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test set-up shared by the list tests: storage allowed, and audio files in the recordings folder. */
public final class Recordings {
    private Recordings() {
    }

    /** Allows storage as the user would, and returns the recordings folder the app uses. */
    public static File folder() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File dir = new File(AppSettings.getInstance(app).getRecStoragePath());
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
}

/*
 * Run on its own thread, this resolves the given file name inside the recorder's storage
 * directory. If the file exists, it goes to the service's sync with its absolute path and its name
 * minus the extension; if not, the service is told that name failed.
 */
package com.zensatia.dictaphone.services;

import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.recorder.core.util.StorageUtils;

import java.io.File;

/** Sends one kept recording, named with its extension, to the phone. */
public class SyncByNameTask extends Thread {
    private final WearRecorderService service;
    private final String name;

    public SyncByNameTask(WearRecorderService service, String name) {
        this.service = service;
        this.name = name;
    }

    @Override
    public void run() {
        File file = new File(StorageUtils.storageDir, name);
        if (file.exists()) {
            service.syncRecording(file.getAbsolutePath(), FileUtils.stripExtension(name));
        } else {
            service.reportError(name);
        }
    }
}

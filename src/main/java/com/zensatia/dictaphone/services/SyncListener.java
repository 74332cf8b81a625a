package com.zensatia.dictaphone.services;

import java.io.File;

/** Told when a recording has reached the phone. */
public interface SyncListener {
    void onFileSent(File file, String fileName);
}

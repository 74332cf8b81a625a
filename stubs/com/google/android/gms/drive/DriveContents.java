// Stand-in for com.google.android.gms.drive.DriveContents (Play services Drive Android API): the
// bytes of a file being written, kept in a temporary file until DriveFolder.createFile.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DriveContents {
    final File file;
    private OutputStream outputStream;

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() {
        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return outputStream;
    }

    void closeStream() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
    }
}

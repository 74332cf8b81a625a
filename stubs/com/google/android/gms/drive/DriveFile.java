// Stand-in for com.google.android.gms.drive.DriveFile (Play services Drive Android API): a file
// of the local Drive folder.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveFile extends DriveResource {
    DriveFile(File file) {
        super(file);
    }
}

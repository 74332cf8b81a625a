// Stand-in for com.google.android.gms.drive.Drive (Play services Drive Android API, retired by
// Google): entry point. The stand-in's Drive is a local folder: the Java system property
// "gms.drive.dir", by default <files dir of the client's context>/drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}

/*
 * Gathers the recording files and uploads them in one call to Google Drive through a client
 * connected only for this sync. .wav and .m4a files, matched without regard to case, are taken
 * from the recordings directory. A Drive client with file and app-folder scopes is connected, the
 * list is handed to the provider, and the client is disconnected again. The call blocks while
 * connecting.
 */
package com.zensatia.dictaphone.sync

import android.content.Context
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.drive.Drive
import com.zensatia.dictaphone.cloud.GoogleDriveProvider
import com.zensatia.wear.service.sync.SyncTask
import com.zensatia.wear.service.utils.AppSettings
import java.io.File

/** Uploads the watch's recordings to the Drive account signed in by GoogleLoginActivity. */
class CloudSyncRunner(private val context: Context) : SyncTask {

    override fun sync(): Boolean {
        AppSettings.init(context)
        // listFiles gives null when the path is missing or is not a directory; that counts as
        // nothing to upload and reports success.
        val files = File(AppSettings.recordingsPath()).listFiles { f ->
            f.isFile && (f.name.endsWith(".wav", true) || f.name.endsWith(".m4a", true))
        } ?: return true
        val client = GoogleApiClient.Builder(context)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addScope(Drive.SCOPE_APPFOLDER)
            .build()
        // If the connection fails, nothing is uploaded and sync reports failure.
        if (!client.blockingConnect().isSuccess) return false
        try {
            return GoogleDriveProvider.uploadAll(ArrayList(files.toList()), client)
        } finally {
            // This runs whether the upload returns or throws, so the client never stays connected.
            client.disconnect()
        }
    }
}

/*
 * Google Drive backend built on the blocking GoogleApiClient Drive API. Every request uses
 * await(), so these calls belong off the main thread, where queueUpload runs them. For each file,
 * uploadFile finds or creates a root-level folder titled "Wear Audio Recorder" and skips the file
 * if a non-trashed file with the same title is already inside. Otherwise writeFile requests new
 * contents, and writeContents copies the bytes in and creates the file with audio/wav metadata.
 */
package com.zensatia.dictaphone.cloud;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GoogleDriveProvider extends CloudProvider {

    /**
     * Supplied by the caller; every Drive request made by upload goes through it.
     */
    private GoogleApiClient client;

    public GoogleDriveProvider(Context context, GoogleApiClient client) {
        super(context);
        this.client = client;
    }

    Handler handler = new Handler();

    /**
     * Copies recordFile into driveContents in 8 KB chunks, pausing 10 ms after each chunk, then
     * creates the file in folder under the local name. A 1 MB file takes 128 chunks, so at least
     * 1.28 s is spent sleeping. Read or write errors are printed and do not stop the createFile
     * call.
     */
    public static void writeContents(DriveFolder folder, DriveContents driveContents, File recordFile, GoogleApiClient client) {
        InputStream input = null;
        OutputStream output = driveContents.getOutputStream();
        try {

            byte[] buf = new byte[8192];

            input = new FileInputStream(recordFile);

            int count;
            while ((count = input.read(buf, 0, buf.length)) > 0) {
                // Only count bytes are written, so the final partial chunk is not padded.
                output.write(buf, 0, count);
                Thread.sleep(10);
            }

            output.flush();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed before createFile, whether or not the copy succeeded.
                if (null != input) {
                    input.close();
                }
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The title is the local file name, which is what the duplicate check in uploadFile
        // matches. Every file is labelled audio/wav whatever its real format.
        MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                .setTitle(recordFile.getName())
                .setMimeType("audio/wav")
                .setStarred(false)
                .build();

        PendingResult<DriveFolder.DriveFileResult> pendingResultFile = folder.createFile(client, metadataChangeSet, driveContents);
        // Blocks until Drive reports the file creation.
        DriveFolder.DriveFileResult fileResultFile = pendingResultFile.await();
        if (!fileResultFile.getStatus().isSuccess()) {
        }
    }


    /**
     * Asks Drive for new contents and, only if that succeeds, fills and commits them through
     * writeContents with debug logs before and after. If the request fails, nothing is written or
     * logged.
     */
    public static void writeFile(DriveFolder folder, File file, GoogleApiClient client) {

        DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(client).await();
        if (result.getStatus().isSuccess()) {
            final DriveContents driveContents = result.getDriveContents();

            Logger.debug("gDrive writeFile start: " + file.getName() + " size: " + FileUtils.getSizeMb(file));

            writeContents(folder, driveContents, file, client);
            Logger.debug("gDrive writeFile finish" + file.getName());
        }

    }

    /**
     * Returns false only when the Drive root cannot be read, or the app folder is missing and
     * cannot be created. An existing same-named file, or any write outcome, still yields true.
     */
    private static boolean uploadFile(File file, GoogleApiClient client) {

        // Stays null until the app folder is found or created.
        DriveId folderId = null;
        DriveFolder driveFolder = Drive.DriveApi.getRootFolder(client);

        // The root's metadata supplies the DriveId used as the parent filter in the folder query.
        DriveResource.MetadataResult result = driveFolder.getMetadata(client).await();
        if (!result.getStatus().isSuccess()) {
            return false;
        }
        Metadata metadata = result.getMetadata();
        DriveId parentId = metadata.getDriveId();

        // Look for the app folder in the Drive root
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "Wear Audio Recorder"))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .addFilter(Filters.in(SearchableField.PARENTS, parentId))
                .build();
        DriveApi.MetadataBufferResult queryResult = Drive.DriveApi.query(client, query).await();

        MetadataBuffer buffer = queryResult.getMetadataBuffer();
        Iterator<Metadata> it = buffer.iterator();

        // Only the first match is used; any further folders with the same title are ignored.
        if (it.hasNext()) {

            Metadata aMetadata = it.next();
            if (!aMetadata.isTrashed()) {
                folderId = aMetadata.getDriveId();
            }
        }
        // The buffer is released once folderId has been read; only that id is used afterwards.
        buffer.release();
        buffer.close();

        // If no folder is found, one is created at the root and its id used; a failed creation
        // returns false.
        if (null == folderId) {
            DriveFolder.DriveFolderResult driveFolderResult = driveFolder.createFolder(client,
                    new MetadataChangeSet.Builder()
                            .setTitle("Wear Audio Recorder")
                            .build()).await();
            if (driveFolderResult.getStatus().isSuccess()) {

                folderId = driveFolderResult.getDriveFolder().getDriveId();

            } else {
                return false;
            }
        }

        // Skip the upload if a file with the same name is already in the app folder
        Query fileQuery = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, file.getName()))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .addFilter(Filters.in(SearchableField.PARENTS, folderId))
                .build();

        // Searches only inside the app folder, so a same-named file elsewhere in Drive does not
        // prevent the upload.
        DriveApi.MetadataBufferResult fileQueryResult = Drive.DriveApi.query(client, fileQuery).await();

        MetadataBuffer fileBuffer = fileQueryResult.getMetadataBuffer();
        Iterator<Metadata> fileIterator = fileBuffer.iterator();

        DriveId resultDriveId = null;

        if (fileIterator.hasNext()) {

            Metadata fileMetadata = fileIterator.next();
            if (!fileMetadata.isTrashed()) {
                resultDriveId = fileMetadata.getDriveId();
            }
        }
        fileBuffer.release();
        fileBuffer.close();

        // An existing match skips the write. For example, queuing memo.wav twice uploads it only
        // the first time.
        if (null == resultDriveId) {
            DriveFolder folder = Drive.DriveApi.getFolder(client, folderId);
            writeFile(folder, file, client);
        }

        return true;
    }

    /**
     * Calls uploadFile for each file in list order on the calling thread; the per-file results are
     * not used, and the method always returns true.
     */
    public static boolean uploadAll(final ArrayList<File> fileList, final GoogleApiClient client) {
        for (File file : fileList) {

            uploadFile(file, client);
        }
        return true;
    }

    @Override
    public void upload(ArrayList<File> files) {
        uploadAll(files, client);
    }

    @Override
    public void onEvent(String category, String action) {

    }

    @Override
    public String getCloudType() {
        return "google_drive";
    }

    @Override
    public int getCloudIndex() {
        return 1;
    }
}

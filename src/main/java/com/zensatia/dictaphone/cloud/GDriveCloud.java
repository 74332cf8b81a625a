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
import com.zensatia.wear.service.utils.FileUtils;
import com.zensatia.wear.service.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Google Drive target stored at index 1 under the name "google_drive". Its upload helpers call
 * await(), which blocks the calling thread.
 */
public class GDriveCloud extends AbsCloud {

    private GoogleApiClient mGoogleApiClient;

    Handler handler = new Handler();

    public GDriveCloud(Context context, GoogleApiClient mGoogleApiClient) {
        super(context);
        this.mGoogleApiClient = mGoogleApiClient;
    }

    @Override
    public String myName() {
        return "google_drive";
    }

    @Override
    public int myIndex() {
        return 1;
    }

    /**
     * Uploads into a "Wear Audio Recorder" folder under the Drive root, creating the folder if
     * needed. Returns false only if the root cannot be read or the folder cannot be created.
     * Returns true even when a file with that name already exists and nothing is uploaded.
     */
    public static boolean putFileInner(File mFile, GoogleApiClient mGoogleApiClient) {
        final String folderName = "Wear Audio Recorder"; // folder in drive


        final DriveFolder folder = Drive.DriveApi.getRootFolder(mGoogleApiClient);
        DriveResource.MetadataResult mdRslt = folder.getMetadata(
                mGoogleApiClient).await();
        if (!mdRslt.getStatus().isSuccess()) {
            return false;
        }

        //  check if folder exist
        DriveId wearDriveId = null;
        // The folder must match by title, be untrashed and sit directly under root. Only the first
        // match is used, so duplicate folders are never merged.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, folderName))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .addFilter(Filters.in(SearchableField.PARENTS, mdRslt.getMetadata().getDriveId())).build();
        DriveApi.MetadataBufferResult queryResult = Drive.DriveApi.query(mGoogleApiClient, query).await();
        MetadataBuffer buffer = queryResult.getMetadataBuffer();
        // only the first match is checked
        Iterator<Metadata> iterator = buffer.iterator();
        if (iterator.hasNext()) {
            Metadata md = iterator.next();
            if (!md.isTrashed()) {
                wearDriveId = md.getDriveId();
            }
        }
        // Metadata buffers hold resources and are released before the next query.
        buffer.release();
        buffer.close();
        //  if dosen't exist - create folder
        if (wearDriveId == null) {
            MetadataChangeSet cset = new MetadataChangeSet.Builder()
                    .setTitle(folderName)
                    .build();

            // execute create folder
            PendingResult<DriveFolder.DriveFolderResult> gfolder = folder.createFolder(mGoogleApiClient, cset);
            DriveFolder.DriveFolderResult handle = gfolder.await();

            // Stops here, because without a folder id the file query below has no parent.
            if (!handle.getStatus().isSuccess()) {
                return false;
            }
            wearDriveId = handle.getDriveFolder().getDriveId();
        }

        DriveId filesId = null;
        // Skips the upload when an untrashed file with the same name already exists in the folder.
        query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, mFile.getName()))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .addFilter(Filters.in(SearchableField.PARENTS, wearDriveId)).build();
        queryResult = Drive.DriveApi.query(mGoogleApiClient, query).await();
        buffer = queryResult.getMetadataBuffer();
        iterator = buffer.iterator();
        if (iterator.hasNext()) {
            Metadata md = iterator.next();
            if (!md.isTrashed()) {
                filesId = md.getDriveId();
            }
        }
        buffer.release();
        buffer.close();
        if (filesId == null) {
            // create folder object
            DriveFolder folderToUse = Drive.DriveApi.getFolder(mGoogleApiClient, wearDriveId);
            writeFileOnServer(folderToUse, mFile, mGoogleApiClient);
        }
        return true;
    }


    /**
     * Creates new Drive contents and fills them from the local file. If contents cannot be
     * created, nothing is uploaded and the caller is not told.
     */
    public static void writeFileOnServer(final DriveFolder folderToUse, final File mFile, final GoogleApiClient mGoogleApiClient) {

        // create content on server
        PendingResult<DriveApi.DriveContentsResult> startnew = Drive.DriveApi.newDriveContents(mGoogleApiClient);

        DriveApi.DriveContentsResult result = startnew.await();

        // continue only if new contents were created
        if (result.getStatus().isSuccess()) {
            final DriveContents cont = result.getDriveContents();

                // read the file and write it on server
                    L.d("gDrive writeFile start: " + mFile.getName() + " size: " + FileUtils.getFileSize(mFile));
                    writeFile(folderToUse, cont, mFile, mGoogleApiClient);
                    L.d("gDrive writeFile finish" + mFile.getName());
        }
    }


    /**
     * reads data from a local file and writes it on server
     *
     * @param fChange - folder of drive server to save file
     * @param fContent - content container
     * @param sdOrig  - local file
     */
    public static void writeFile(DriveFolder fChange, DriveContents fContent, File sdOrig, GoogleApiClient mGoogleApiClient) {
        // create streams
        OutputStream oos = fContent.getOutputStream();
        InputStream is = null;

        try {
            is = new FileInputStream(sdOrig);

            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[8192];
            int length;
            // copy the file content in bytes, pausing between chunks
            while ((length = is.read(buffer,0, buffer.length)) > 0) {
                oos.write(buffer, 0, length);
                Thread.sleep(10);
            }
            oos.flush();

        } catch (IOException e1) {
            e1.printStackTrace();
        }  catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Close the streams
            try {
                // Each stream is closed only if it was opened; close errors are printed, not
                // thrown.
                if (is != null) is.close();
                if (oos != null) oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // define meta data and set title of file and MIME-Type
        MetadataChangeSet ch = new MetadataChangeSet.Builder()
                .setTitle(sdOrig.getName())
                .setMimeType("audio/wav")
                .setStarred(false)
                .build();

        // create the file on server and wait for the result
        PendingResult<DriveFolder.DriveFileResult> last = fChange.createFile(mGoogleApiClient, ch, fContent);
        DriveFolder.DriveFileResult fRslt = last.await();
        if (!fRslt.getStatus().isSuccess()) {
        }
    }

    @Override
    public void renameFile(String src, String tmp) {

    }
}

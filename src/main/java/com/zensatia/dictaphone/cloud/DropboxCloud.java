/*
 * Dropbox cloud target with the name "dropbox" and index 0. Its static upload writes a local file
 * to the Dropbox root under the same file name, using the linked account's file system.
 */
package com.zensatia.dictaphone.cloud;

import android.content.Context;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;

public class DropboxCloud extends AbsCloud {

    private final DbxAccountManager dbxAccountManager;

    public DropboxCloud(Context context, DbxAccountManager dbxAccountManager) {
        super(context);
        this.dbxAccountManager = dbxAccountManager;
    }

    @Override
    public String myName() {
        return "dropbox";
    }

    @Override
    public int myIndex() {
        return 0;
    }

    @Override
    public void renameFile(String src, String tmp) {

    }


    /**
     * Returns true only when create and write both finish. Any exception is printed and gives
     * false, including the one thrown when the file system is null. The DbxFile is closed whenever
     * it was opened.
     */
    public static boolean putFileInner(File file, DbxAccountManager dbxAccountManager) {
        DbxFile testFile = null;
        boolean result = false;
        try {
            DbxFileSystem dbxFs = getDbxFileSystem(dbxAccountManager);
            testFile = dbxFs.create(new DbxPath(DbxPath.ROOT, file.getName()));
            testFile.writeFromExistingFile(file, false);
            result = true;

        } catch (Exception e) {
            System.out.println("Something went wrong: " + e);
        } finally {
            if (testFile != null) {
                testFile.close();
            }
        }
        return result;

    }

    /**
     * Gives null when no account is linked or it is unauthorized; putFileInner then fails inside
     * its try.
     */
    private static DbxFileSystem getDbxFileSystem(DbxAccountManager dbxAccountManager) {
        DbxFileSystem dbxFs = null;
        DbxAccount account = dbxAccountManager.getLinkedAccount();
        if (account != null) {
            try {
                dbxFs = DbxFileSystem.forAccount(account);
            } catch (DbxException.Unauthorized unauthorized) {
            }
        }
        return dbxFs;
    }
}

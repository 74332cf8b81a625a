/*
 * Opens the Realm file database.realm in the recording storage folder from the app settings,
 * creating that folder or replacing a plain file at that path with one; callers close the returned
 * Realm.
 */
package com.zensatia.dictaphone.db;

import android.content.Context;
import android.widget.Toast;

import com.zensatia.audiorecorder.AppSettings;

import io.realm.Realm;

import java.io.File;

public class DBHelper {


    public static Realm getRealm(Context context) {
        String path = AppSettings.getInstance(context).getRecStoragePath();
        String name = "database.realm";
        Realm realm = null;
        File folder = new File(path);
        if(!folder.exists()) {
            folder.mkdirs();
        } else
        if(!folder.isDirectory()){
            folder.delete();
            folder.mkdirs();
        }

        if(folder.exists() && folder.isDirectory()) {
            realm = Realm.getInstance(folder, name);
        } else {
            Toast.makeText(context, "Can't open database path: '" + folder + "'", Toast.LENGTH_LONG).show();
            // The folder could not be made, so the database opens by name through the context
            // instead.
            realm = Realm.getInstance(context, name);
        }

        return realm;
    }


}

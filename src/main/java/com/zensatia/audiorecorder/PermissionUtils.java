/*
 * Asks at runtime for whichever of a fixed list of eight permissions are not yet granted, and
 * reports whether both external-storage permissions are held. Both steps apply only from API 23
 * (M) on. On older releases requestPermissions does nothing and hasStoragePermission returns true,
 * because permissions there are granted at install time.
 */
package com.zensatia.audiorecorder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static void requestPermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList();
            addIfNotGranted(activity, "android.permission.RECORD_AUDIO", permissions);
            addIfNotGranted(activity, "android.permission.READ_PHONE_STATE", permissions);
            addIfNotGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE", permissions);
            addIfNotGranted(activity, "android.permission.READ_EXTERNAL_STORAGE", permissions);
            addIfNotGranted(activity, "android.permission.ACCESS_COARSE_LOCATION", permissions);
            addIfNotGranted(activity, "android.permission.ACCESS_FINE_LOCATION", permissions);
            addIfNotGranted(activity, "android.permission.READ_CONTACTS", permissions);
            addIfNotGranted(activity, "android.permission.GET_ACCOUNTS", permissions);
            // Only the permissions found missing are passed. The answer arrives in the activity's
            // onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }

    private static void addIfNotGranted(Activity activity, String permission, List<String> requiredPermissions) {
        // Compares against PERMISSION_GRANTED, so a denied permission and one never asked for are
        // both added.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(permission);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Returns true only when both write and read storage are granted; if either is missing,
        // the result is false.
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}

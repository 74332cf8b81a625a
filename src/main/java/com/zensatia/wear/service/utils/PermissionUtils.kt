/*
 * Checks and requests runtime permissions. PermissionUtils reports whether storage or fine
 * location is held. Its storage request answers through the activity's onRequestPermissionsResult.
 * The top-level requestPermission uses the activity result registry instead and answers through
 * PermissionCallback.
 */
package com.zensatia.wear.service.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zensatia.wear.service.permissions.PermissionCallback

object PermissionUtils {
    private fun has(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasStoragePermission(context: Context): Boolean =
        has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Asks for storage access unless granted; the answer goes to onRequestPermissionsResult. */
    fun requestStoragePermission(context: Context, requestCode: Int) {
        // Does nothing when already granted or when context is not an Activity, since
        // requestPermissions needs one.
        if (!hasStoragePermission(context) && context is Activity) {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                requestCode
            )
        }
    }

    fun hasLocationPermission(context: Context): Boolean =
        has(context, Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Calls permissionCallback.onGranted at once when permission is held, else asks for it and calls
 * back with the answer. A required permission that is refused shows titleRes (why it is needed).
 */
fun requestPermission(
    context: Context,
    required: Boolean,
    permission: String,
    titleRes: Int,
    permissionCallback: PermissionCallback
) {
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
        permissionCallback.onGranted()
        return
    }
    // Without a ComponentActivity there is no result registry, so the caller gets onDenied without
    // any prompt.
    if (context !is ComponentActivity) {
        permissionCallback.onDenied()
        return
    }
    var launcher: ActivityResultLauncher<String>? = null
    // This keyed register call is not tied to a lifecycle, so the callback unregisters the
    // launcher after its one answer; declaring the var first lets the lambda reach it.
    launcher = context.activityResultRegistry.register(
        "permission:$permission", ActivityResultContracts.RequestPermission()
    ) { granted ->
        launcher?.unregister()
        if (granted) {
            permissionCallback.onGranted()
        } else {
            // Only required permissions get the toast with titleRes; a refused optional one just
            // calls onDenied.
            if (required) Toast.makeText(context, titleRes, Toast.LENGTH_LONG).show()
            permissionCallback.onDenied()
        }
    }
    launcher.launch(permission)
}

/*
 * Receives the answer to a permission request: granted or denied.
 */
package com.zensatia.wear.service.permissions

interface PermissionCallback {
    fun onGranted()
    fun onDenied()
}

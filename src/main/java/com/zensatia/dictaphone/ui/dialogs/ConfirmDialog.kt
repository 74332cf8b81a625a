/*
 * Shows a yes/no alert with the watch confirmation text. Only the OK button runs the callback;
 * cancel or dismissing the dialog just closes it.
 */
package com.zensatia.dictaphone.ui.dialogs

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zensatia.dictaphone.R

/** Asks the user to confirm; onConfirm runs on yes. */
object ConfirmDialog {
    fun confirm(activity: FragmentActivity, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.str_watch_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

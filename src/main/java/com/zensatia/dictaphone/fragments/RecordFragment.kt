/*
 * Inflates the watch record button. On each tap it asks for the microphone permission and, only
 * once that is granted, sends a start intent to WearRecorderService as a foreground service.
 */
package com.zensatia.dictaphone.fragments

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.services.WearRecorderService
import com.zensatia.wear.service.permissions.PermissionCallback
import com.zensatia.wear.service.utils.requestPermission

/** The watch's record button: starts the recorder service, once the microphone is allowed. */
class RecordFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_watch_rec_button, container, false)
        view.findViewById<View>(R.id.recButtonStart).setOnClickListener { startRecording() }
        return view
    }

    private fun startRecording() {
        // A tap after the fragment is detached has no activity to ask from, so it does nothing.
        val activity = activity ?: return
        requestPermission(
            context = activity,
            required = true,
            Manifest.permission.RECORD_AUDIO,
            R.string.str_watch_permission_record_title,
            permissionCallback = object : PermissionCallback {
                override fun onGranted() {
                    // Started as a foreground service, which on Android O and later requires the
                    // service to call startForeground soon after. The action string is what the
                    // service receives.
                    ContextCompat.startForegroundService(
                        activity,
                        Intent("com.zensatia.dictaphone.ACTION_START_REC", null, activity, WearRecorderService::class.java)
                    )
                }

                // A refusal does nothing, so the button stays as it was and a later tap goes
                // through the request again.
                override fun onDenied() {
                }
            },
        )
    }
}

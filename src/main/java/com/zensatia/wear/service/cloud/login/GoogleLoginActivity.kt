/*
 * Connects a GoogleApiClient with the Drive file and app-folder scopes and reports the outcome as
 * this activity's result. onResume builds the client once and starts connecting. Success sets
 * RESULT_OK and finishes; a failure either launches the service's resolution flow or shows an
 * error dialog. resolutionInProgress marks that one such recovery was tried, so the next failure
 * finishes instead of retrying.
 */
package com.zensatia.wear.service.cloud.login

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.IntentSender
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.drive.Drive
import com.zensatia.wear.service.utils.AppLogger

class GoogleLoginActivity : FragmentActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private var googleApiClient: GoogleApiClient? = null

    private var resolutionInProgress = false

    companion object {
        private val errorDialogKey = "dialog_error"

        private val resolutionRequestCode = 1001
    }

    class ErrorDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The error code comes from the argument bundle filled by showErrorDialog.
            return GooglePlayServicesUtil.getErrorDialog(requireArguments().getInt(errorDialogKey), requireActivity(), resolutionRequestCode)!!
        }

        override fun onDismiss(dialog: DialogInterface) {
            (activity as GoogleLoginActivity).onErrorDialogDismissed()
        }
    }

    override fun onResume() {
        super.onResume()

        // The result is reset on every resume, so leaving by back or any failure path reports
        // RESULT_CANCELED; only onConnected replaces it.
        setResult(RESULT_CANCELED)

        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()
        }
        // Resume can repeat, for example after the resolution screen returns, so connect runs only
        // when the client is neither connected nor already connecting.
        if (!googleApiClient!!.isConnected) {
            if (!googleApiClient!!.isConnecting) {
                googleApiClient!!.connect()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The client goes with the screen it reports to.
        googleApiClient?.disconnect()
    }

    override fun onConnected(bundle: Bundle?) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onConnectionSuspended(cause: Int) {
        AppLogger.log("onConnectionSuspended")
    }

    override fun onConnectionFailed(result: ConnectionResult) {

        // A second failure after a resolution attempt ends the login.
        if (resolutionInProgress) {
            finish()
            return
        }

        if (result.hasResolution()) {
            try {
                resolutionInProgress = true
                // When the resolution screen closes, onResume runs again and reconnects, which
                // leads to either onConnected or a final failure.
                result.startResolutionForResult(this, resolutionRequestCode)
            } catch (e: IntentSender.SendIntentException) {
                // If the resolution intent cannot be sent, the connection is retried once; the
                // flag stays set, so another failure finishes.
                this.googleApiClient!!.connect()
            }
        } else {
            showErrorDialog(result.errorCode)
            resolutionInProgress = true
        }
    }

    private fun showErrorDialog(errorCode: Int) {
        val dialog = ErrorDialogFragment()
        val args = Bundle()
        args.putInt(errorDialogKey, errorCode)
        dialog.arguments = args
        dialog.show(supportFragmentManager, "errordialog")
    }

    /**
     * Called when the error dialog is dismissed; the activity finishes with the canceled result
     * set in onResume.
     */
    fun onErrorDialogDismissed() {
        resolutionInProgress = false
        finish()
    }
}

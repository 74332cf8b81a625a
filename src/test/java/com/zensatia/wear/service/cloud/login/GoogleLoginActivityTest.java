/*
 * Checks both outcomes of GoogleLoginActivity. A normal setup finishes with RESULT_OK once the
 * main looper has run. A connection failure instead shows a dialog tagged "errordialog", and
 * dismissing that dialog finishes the activity with RESULT_CANCELED.
 */
package com.zensatia.wear.service.cloud.login;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {

    @Test
    public void connectReturnsOkAndFailureShowsErrorDialogThatEndsLogin() {
        GoogleLoginActivity activity = Robolectric.setupActivity(GoogleLoginActivity.class);
        // Pending main-thread work must run before the activity reports finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Built only through create and start, unlike setupActivity above; the failure is then
        // delivered by calling onConnectionFailed directly with SERVICE_MISSING.
        GoogleLoginActivity failing = Robolectric.buildActivity(GoogleLoginActivity.class).create().start().get();
        failing.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) failing.getSupportFragmentManager().findFragmentByTag("errordialog");
        assertTrue(dialog.getDialog().isShowing());
        // While the dialog shows, the activity stays open; finishing waits for the dismissal.
        assertFalse(failing.isFinishing());
        dialog.dismiss();
        // Idling after dismiss lets the dismissal's callbacks run before isFinishing and the
        // result code are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
    }
}

/*
 * Robolectric test of the watch's purchase screen: subscribe starts WearConnectService with
 * OPEN_ON_PHONE and closes the screen, while cancel only closes it.
 */
package com.zensatia.dictaphone.activity;

import android.content.Intent;
import android.widget.Button;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.services.WearConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchPurchaseTest {

    @Test
    public void subscribeAsksThePhoneAndCancelCloses() {
        WearPurchaseActivity activity = Robolectric.setupActivity(WearPurchaseActivity.class);
        Button subscribe = activity.findViewById(R.id.subscription);
        assertEquals("Subscribe for a year (open on the phone)", subscribe.getText().toString());
        subscribe.performClick();
        // The request appears in this activity's started-service queue, and the screen must be
        // finishing right after the click.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(WearConnectService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.zensatia.dictaphone.ACTION_OPEN_ON_PHONE", intent.getAction());
        assertTrue(activity.isFinishing());

        // A fresh screen checks cancel: it must finish with no service start queued.
        WearPurchaseActivity other = Robolectric.setupActivity(WearPurchaseActivity.class);
        other.findViewById(R.id.cancel_button).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedService());
    }
}

/*
 * Drives the info cards of one recording under Robolectric, with the device geocoder replaced so
 * that a position always yields two known address lines. The description is typed into the card's
 * dialog; the location is picked by a long press on the map screen, undone, picked again, and that
 * screen's result is handed back to the main screen. Each value is then read back from the Record,
 * from metadata.json in the folder named after the recording, and from the card title and list
 * row.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.dictaphone.db.realm.Record;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Job 4: the description and location cards save to the Record and metadata.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardEditTest.DeviceGeocoder.class)
public class CardEditTest {

    /** The device's geocoding service: names a place by its position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Replaces the real lookup whatever the max count: a latitude of 12.34 and a longitude of
         * 56.78 give the lines "12.3 N" and "56.8 E".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, String.format(Locale.US, "%.1f N", latitude));
            address.setAddressLine(1, String.format(Locale.US, "%.1f E", longitude));
            return Collections.singletonList(address);
        }
    }

    @Test
    public void descriptionAndPickedLocationAreSaved() throws Exception {
        File wav = Recordings.place("trip.wav", 5000);
        // The side folder is named after the recording without its extension, so trip.wav keeps
        // its metadata under trip/.
        File metadata = new File(wav.getParentFile(), "trip/metadata.json");
        MainActivity activity = Recordings.start();
        Recordings.row(activity, "trip.wav").findViewById(R.id.row_btn_info).performClick();
        Recordings.settle(activity);

        activity.findViewById(R.id.card_description_container).findViewById(R.id.btn).performClick();
        // The card's button is expected to open an input dialog, taken here as the latest dialog
        // shown.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Ferry to the island");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the work posted by saving run before the Record and the file are read back.
        Recordings.idle();
        assertEquals("Ferry to the island", Recordings.record(activity, "trip.wav").getDescription());
        assertEquals("Ferry to the island", json(metadata).getString("description"));

        View locationCard = activity.findViewById(R.id.card_location_container);
        locationCard.findViewById(R.id.btn).performClick();
        // The location card starts the map screen for a result; its intent is reused both to build
        // the map activity and to deliver the result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity map = Robolectric.buildActivity(SetLocationActivity.class, request.intent).setup().get();
        View mapView = map.findViewById(R.id.map);
        longPress(mapView);
        // The first long press alone sets a positive result.
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        View snackbar = map.findViewById(android.support.design.R.id.snackbar_action);
        snackbar.performClick();
        // The snackbar action undoes the pick, so the result must turn to cancelled; the second
        // long press must then set it back, or the record would get no location.
        assertEquals("undo", Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        longPress(mapView);
        map.finish();
        // The map screen's final code and data are delivered to the main screen as its activity
        // result.
        shadowOf(activity).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        Recordings.idle();

        Record record = Recordings.record(activity, "trip.wav");
        assertTrue(record.getLatitude() > 0 && record.getLongitude() > 0);
        // With the geocoder above, the expected name is the two address lines joined by a comma
        // and space, e.g. 12.34 and 56.78 give "12.3 N, 56.8 E".
        String address = String.format(Locale.US, "%.1f N, %.1f E", record.getLatitude(), record.getLongitude());
        assertEquals(address, record.getLocationName());
        JSONObject location = json(metadata).getJSONObject("location");
        assertEquals(address, location.getString("name"));
        // The stored latitude has to match the Record's to within 1e-9.
        assertEquals(record.getLatitude(), location.getDouble("latitude"), 1e-9);
        assertEquals(address, ((TextView) locationCard.findViewById(R.id.title)).getText().toString());
        assertEquals(address, ((TextView) Recordings.row(activity, "trip.wav").findViewById(R.id.row_location)).getText().toString());
    }

    /** A long press up and right of the map's centre. */
    private static void longPress(View view) {
        // Three quarters across and one quarter down puts the touch up and right of the view's
        // centre.
        float x = view.getWidth() * 0.75f;
        float y = view.getHeight() * 0.25f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the main looper's clock on by one second between down and up makes the touch last
        // long enough to count as a long press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Recordings.idle();
    }

    private static JSONObject json(File file) throws Exception {
        // Reads the whole file as UTF-8 and parses it as one JSON object.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}

/*
 * Opens the info panel of one recording that has a metadata file beside it, and checks the cards
 * filled from the recording and from that metadata. It then works the panel's toolbar. The
 * metadata lives in a folder named after the recording without its extension. Deleting from the
 * toolbar removes that folder along with the file, the row, the database record and the open
 * panel.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 2: the info panel of a recording shows its cards; its toolbar opens, shares and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingInfoTest {

    @Test
    public void infoPanelShowsTheCardsAndItsToolbarActs() throws Exception {
        // The 65000 given here shows as Duration: 1:05, that is 65 seconds.
        File wav = Recordings.place("meeting.wav", 65000);
        // The folder takes the recording's name without .wav. Its metadata.json supplies the
        // description and the location name.
        File folder = new File(wav.getParentFile(), "meeting");
        folder.mkdirs();
        Files.write(new File(folder, "metadata.json").toPath(), ("{\"description\":\"Budget review\","
                + "\"location\":{\"name\":\"Town hall\",\"latitude\":50.8,\"longitude\":-1.09}}")
                .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Recordings.start();

        Recordings.row(activity, "meeting.wav").findViewById(R.id.row_btn_info).performClick();
        Recordings.settle(activity);
        assertTrue("the panel opens", activity.isRecording());
        assertEquals("meeting.wav", text(activity, R.id.card_name_container, R.id.text));
        assertEquals("Duration: 1:05", text(activity, R.id.card_name_container, R.id.btn_duration_value));
        assertEquals("Town hall", text(activity, R.id.card_location_container, R.id.title));
        assertEquals("Budget review", text(activity, R.id.card_description_container, R.id.text));
        // Cards without data have no title view, while the add buttons for tags and images stay
        // visible.
        assertNull("no tags card", activity.findViewById(R.id.card_tags_container).findViewById(R.id.title));
        assertNull("no photos card", activity.findViewById(R.id.card_photos_container).findViewById(R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_tag).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_images).getVisibility());

        activity.findViewById(R.id.btn_add_tag).performClick();
        Recordings.idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("EditRecordingNameDialog"));

        // The toolbar belongs to the info fragment's own view, which is reached through the
        // container fragment's child manager. Its actions are fired by id.
        Menu menu = ((Toolbar) activity.getFragmentManager().findFragmentById(R.id.container_fragment)
                .getChildFragmentManager().findFragmentByTag("recordingInfoFragment").getView()
                .findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_external_player, 0);
        // External player: a view intent on the recording's file URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(wav), view.getData());
        menu.performIdentifierAction(R.id.menu_action_share, 0);
        // Share wraps its send intent in the EXTRA_INTENT of another intent, as a chooser does.
        // The stream points at the recording's absolute path.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(wav.getAbsolutePath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        menu.performIdentifierAction(R.id.menu_action_delete, 0);
        Recordings.settle(activity);
        // Deleting removes the file and its metadata folder, the row and the database record, and
        // closes the panel.
        assertFalse(wav.exists());
        assertFalse(folder.exists());
        assertNull(Recordings.row(activity, "meeting.wav"));
        assertFalse("the panel closes", activity.isRecording());
        assertNull(Recordings.record(activity, "meeting.wav"));
    }

    private static String text(MainActivity activity, int card, int id) {
        // Looks up a view inside one card container, since ids such as text and title repeat
        // across cards.
        return ((TextView) activity.findViewById(card).findViewById(id)).getText().toString();
    }
}

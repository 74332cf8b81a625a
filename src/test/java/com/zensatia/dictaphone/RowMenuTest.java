/*
 * Drives one recording through each action of its list row's toolbar menu and checks the effect on
 * the audio file, on the folder of the same base name beside it, on its Realm Record and on the
 * list. The steps run in order on a single activity: rename (first a blank name, then one the disk
 * refuses, then a good one), tag, then share, external player, sync and delete. Each later step
 * finds the row by the name the earlier step gave it. Recordings.idle() after an action lets the
 * work it posted to the main looper finish before the asserts.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 3: a row's menu renames, tags, shares, plays elsewhere, syncs and deletes its recording. */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

    @Test
    public void rowMenuEditsTheRecordingItsFolderAndRecord() throws Exception {
        File wav = Recordings.place("meeting.wav", 5000);
        File dir = wav.getParentFile();
        // The folder "meeting" beside meeting.wav holds an attachment, so the test can check that
        // it follows a rename and goes on delete.
        new File(dir, "meeting").mkdirs();
        new File(dir, "meeting/photo.jpg").createNewFile();
        // Starting the app syncs the folder into Records, so the row and the Record exist from
        // here on.
        MainActivity activity = Recordings.start();

        menu(activity, "meeting.wav").performIdentifierAction(R.id.menu_action_rename, 0);
        Recordings.idle();
        DialogFragment rename = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EditRecordingNameDialog");
        EditText name = rename.getDialog().findViewById(R.id.edittext_editfile);
        // The dialog is prefilled with the base name, without the ".wav" extension.
        assertEquals("meeting", name.getText().toString());
        name.setText("  ");
        rename.getDialog().findViewById(R.id.dialog_edit_file_ok).performClick();
        Recordings.idle();
        assertNotNull("a blank name is refused", name.getError());
        assertTrue(wav.exists());
        // A directory already named taken.wav makes the target exist, so the rename fails on disk;
        // the folder and the old Record must stay as they were.
        new File(dir, "taken.wav").mkdir();
        name.setText("taken");
        rename.getDialog().findViewById(R.id.dialog_edit_file_ok).performClick();
        Recordings.idle();
        assertTrue("a rename the disk refuses keeps the folder", new File(dir, "meeting/photo.jpg").exists());
        assertNotNull(Recordings.record(activity, "meeting.wav"));
        name.setText("board meeting");
        rename.getDialog().findViewById(R.id.dialog_edit_file_ok).performClick();
        Recordings.idle();
        // The extension is added back to the typed name: "board meeting" becomes "board
        // meeting.wav".
        File renamed = new File(dir, "board meeting.wav");
        assertTrue(renamed.exists());
        assertFalse(wav.exists());
        assertTrue("the folder moves along", new File(dir, "board meeting/photo.jpg").exists());
        assertNull(Recordings.row(activity, "meeting.wav"));
        assertNull(Recordings.record(activity, "meeting.wav"));

        menu(activity, "board meeting.wav").performIdentifierAction(R.id.menu_action_edit_tags, 0);
        Recordings.idle();
        DialogFragment tags = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EditTagsDialog");
        EditText tag = tags.getDialog().findViewById(R.id.add_tag);
        tag.setText("work");
        // The Done key adds the typed text as a tag before OK stores the list.
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tags.getDialog().findViewById(R.id.button_ok).performClick();
        Recordings.idle();
        assertEquals("work", Recordings.record(activity, "board meeting.wav").getTags().get(0).getName());

        // One Menu object serves the next four actions, because none before delete removes the
        // row.
        Menu menu = menu(activity, "board meeting.wav");
        menu.performIdentifierAction(R.id.menu_action_share, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        menu.performIdentifierAction(R.id.menu_external_player, 0);
        assertEquals(renamed.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
        // Sync is only run here, not checked; delete must still work after it.
        menu.performIdentifierAction(R.id.menu_action_sync, 0);
        menu.performIdentifierAction(R.id.menu_action_delete, 0);
        Recordings.idle();
        assertFalse(renamed.exists());
        assertFalse(new File(dir, "board meeting").exists());
        assertNull(Recordings.record(activity, "board meeting.wav"));
        assertNull(Recordings.row(activity, "board meeting.wav"));
    }

    private static Menu menu(MainActivity activity, String name) {
        // Throws NullPointerException if the row is not among the list's laid-out children, since
        // Recordings.row then returns null.
        return ((Toolbar) Recordings.row(activity, name).findViewById(R.id.toolbar)).getMenu();
    }
}

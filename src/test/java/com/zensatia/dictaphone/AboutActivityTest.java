/*
 * Builds the about screen under Robolectric, gathers the text of every TextView in its content
 * tree and checks that both the app name and the about text are among them.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutScreenShowsTheAppNameAndWhatItDoes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        collect(about.findViewById(android.R.id.content), texts);
        assertTrue(texts.contains(about.getString(R.string.app_name)));
        assertTrue(texts.contains(about.getString(R.string.about_app)));
    }

    /**
     * Walks the view tree depth-first: a TextView, which includes buttons and edit fields, adds
     * its text, a ViewGroup is searched child by child, and any other view is skipped.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Lets the user pick a tag from a list on the watch and returns the chosen name to the activity
 * that started it. onCreate reads the current tag name from the launching intent and passes it to
 * the service's selectTag, then sets up the list with a TagAdapter. When a tag is chosen,
 * onTagSelected puts it in the result intent and closes the screen.
 */
package com.zensatia.dictaphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.fragments.TagAdapter;
import com.zensatia.wear.service.listeners.TagSelectionListener;

import java.util.HashMap;

public final class SelectTagActivity extends BaseActivity implements TagSelectionListener {

    private TagAdapter adapter;
    private WearableRecyclerView listView;
    private HashMap<Integer, View> viewCache;

    // Looks up a view by id once and keeps it for later calls
    @Override
    public View findCachedView(int id) {
        // The map is created on first use, so lookups made before onCreate still work.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view =
            this.viewCache.get(id);
        // A null from findViewById is also stored, but get returns null for it too, so an id
        // missing from the layout is looked up again on every call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onTagSelected(String tag) {
        Intent intent = new Intent();
        intent.putExtra("extra_tag_name", tag);
        // The result uses the same "extra_tag_name" key that the caller passes in.
        setResult(RESULT_OK, intent);
        // finish hands the RESULT_OK intent back to the caller's result callback.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setupActivity(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_select_tag);
        String tagName = getIntent().getStringExtra("extra_tag_name");
        getService().selectTag(tagName);
        WearableRecyclerView tagList =
            findViewById(R.id.list_tags);
        // Turns off the round-screen gesture, so the list scrolls only in the usual straight way.
        tagList.setCircularScrollingGestureEnabled(false);
        tagList.setLayoutManager(new WearableLinearLayoutManager(this));
        this.adapter = new TagAdapter(this, this);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // item changes need no new layout pass of the list.
        tagList.setHasFixedSize(true);
        tagList.setAdapter(this.adapter);
        this.listView = tagList;
    }
}

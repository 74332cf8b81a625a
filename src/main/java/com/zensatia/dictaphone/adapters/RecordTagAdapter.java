/*
 * Lets the user assign tags to one Record. Row 0 is a field for adding a tag, and each later row
 * is a stored tag, sorted by name, with a check mark. Each click opens a Realm, looks up the tag
 * by name in a transaction, and adds it to or removes it from the record's tag list. The same
 * click updates the recordTags name set shared with the caller and sends an analytics event before
 * committing. On bind, a row is checked when the record's own tag list holds that name.
 */
package com.zensatia.dictaphone.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;

/**
 * Адаптер для присвоения тэгов записи со списком тэгов
 */
public class RecordTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Its tag list is changed in place inside each click's transaction.
     */
    private Record record;
    private View.OnClickListener voiceClickListener;
    private TextView.OnEditorActionListener editorListener;
    private AddTagHolder addTagHolder;
    private RealmResults<Tag> tags;
    private Context context;
    /**
     * The caller's own set, updated alongside the record so the caller sees the current tag names.
     */
    private HashSet<String> recordTags;

    public RecordTagAdapter(Context context, Record record, HashSet<String> recordTags) {
        this.context = context;
        this.record = record;
        this.recordTags = recordTags;
        loadTags();
    }

    @Override
    public int getItemCount() {
        // One fixed row comes first; with 3 tags there are 4 rows, with the tags at positions 1 to
        // 3.
        return tags.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the add-tag row (type 1); any other position is a tag row (type 0).
        switch (position) {
            case 0:
                return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case 1: {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_add_tag, parent, false);
                // Saved so focusAddTag can reach the input; it is null until row 0 has been
                // created.
                addTagHolder = new AddTagHolder(row);
                vh = addTagHolder;
                break;
            }
            default: {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_set_tags, parent, false);
                vh = new TagCheckHolder(row);
                break;
            }
        }

        return vh;
    }

    /**
     * Needs row 0 to exist and text to be non-null. The whole text is selected so typing replaces
     * it, and the keyboard is requested 100 ms later if context is not null.
     */
    public void focusAddTag(final Context context, String text) {
        addTagHolder.tagInput.setText(text);
        addTagHolder.tagInput.requestFocus();
        addTagHolder.tagInput.setSelection(0, text.length());

        addTagHolder.tagInput.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(addTagHolder.tagInput, 0);
                        }
                    }
                }, 100
        );

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        switch (type) {
            case 0: { // real tag names
                final TagCheckHolder h = (TagCheckHolder) holder;

                // Removes the single fixed row from the position: position 1 reads tags index 0.
                final String tagName = tags.get(position - 1).getName();

                h.checkBox.setText(tagName);

                h.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The value read is the state before the click, so true means this click
                        // removes the tag from the record.
                        boolean checked = h.checkBox.isChecked();
                        h.checkBox.setChecked(!checked);

                        // Each click opens its own Realm, looks up the tag by name inside it, and
                        // closes it after the commit.
                        Realm realm = DBHelper.getRealm(context);
                        realm.beginTransaction();

                        Tag tag = realm.where(Tag.class)
                                .equalTo("name", tagName)
                                .findFirst();

                        if (checked) {
                            record.getTags().remove(tag);
                            recordTags.remove(tag.getName());
                        } else {
                            record.getTags().add(tag);
                            recordTags.add(tag.getName());
                        }

                        // The event is sent inside the transaction, before the commit.
                        AnalyticsTracker.getInstance(context).sendEvent("Tags", "action_choose_tag", null);

                        realm.commitTransaction();
                        realm.close();
                    }
                });

                // The check state is taken from the record's tags on every bind, so a recycled row
                // shows this tag's state.
                Tag tag = record.getTags().where().equalTo("name", tagName).findFirst();
                if (tag != null) {
                    h.checkBox.setChecked(true);
                } else {
                    h.checkBox.setChecked(false);
                }

                break;
            }
            case 1: { // add tag view
                AddTagHolder h = (AddTagHolder) holder;

                break;
            }
        }
    }

    public void setVoiceClickListener(View.OnClickListener listener) {
        this.voiceClickListener = listener;
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        this.editorListener = listener;
    }

    public void loadTags() {
        // A Realm is opened for the query and closed right after it.
        Realm realm = DBHelper.getRealm(context);
        tags = realm.where(Tag.class).findAllSorted("name");
        realm.close();
        notifyDataSetChanged();
    }

    /**
     * It is not static because it reads the adapter's listener fields in its constructor, so those
     * must be set before row 0 is created.
     */
    public class AddTagHolder extends RecyclerView.ViewHolder {
        public EditText tagInput;
        public ImageView voiceButton;

        public AddTagHolder(View view) {
            super(view);
            tagInput = (EditText) view.findViewById(R.id.btn_add_tag);
            tagInput.setOnEditorActionListener(editorListener);

            voiceButton = (ImageView) view.findViewById(R.id.btn_add_tag_voice);
            voiceButton.setOnClickListener(voiceClickListener);
        }
    }

    public static class TagCheckHolder extends RecyclerView.ViewHolder {

        public CheckedTextView checkBox;

        public TagCheckHolder(View view) {
            super(view);
            checkBox = (CheckedTextView) view.findViewById(R.id.set_tags_checker);
        }
    }
}

/*
 * Shows a checklist of tags for one cloud provider. Row 0 is a field for adding a tag, row 1 is an
 * "all records" toggle, and each later row is a stored tag, sorted by name and read from Realm.
 * Clicking a tag row flips its check mark and tells the provider to add or remove that tag. The
 * all-records toggle is saved in app settings for the provider's cloud index, disables and
 * recolours every tag row, and is reported to analytics. The Realm opened in the constructor stays
 * open until close(), and focusAddTag works only after row 0's holder has been created.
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
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.cloud.CloudProvider;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Tag;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Адаптер для связи с облачным сервисом
 */
public class CloudTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Opened in the constructor and released only by close(); tags is queried from it, so it must
     * stay open while the list is shown.
     */
    private final Realm realm;
    private final AppSettings settings;
    /**
     * Text colour of tag rows while all records is selected and the rows are disabled.
     */
    private final int darkColor;
    /**
     * Text colour of tag rows while they are enabled.
     */
    private final int lightColor;
    /**
     * Read only when AddTagHolder is constructed, so it must be set before row 0 is created to
     * reach that row.
     */
    private View.OnClickListener voiceClickListener;
    private TextView.OnEditorActionListener editorListener;
    /**
     * Saved when row 0 is created so focusAddTag can reach the input; null until then.
     */
    private AddTagHolder addTagHolder;
    private RealmResults<Tag> tags;
    /**
     * Mirrors the saved per-cloud setting and changes only through a click on the all-records row.
     */
    private boolean allRecordsSelected;
    private String allRecordsLabel;
    private Context context;
    private CloudProvider cloudSource;

    public CloudTagAdapter(Context context, CloudProvider cloud) {
        this.context = context;
        this.cloudSource = cloud;
        allRecordsLabel = this.context.getString(R.string.all_records);
        darkColor = this.context.getResources().getColor(R.color.dark_white);
        lightColor = this.context.getResources().getColor(R.color.light_grey);
        settings = AppSettings.getInstance(context);
        // Read with this provider's cloud index, so each cloud keeps its own all-records state.
        allRecordsSelected = settings.isCloudTagAll(cloudSource.getCloudIndex());
        realm = DBHelper.getRealm(this.context);

        loadTags();
    }

    @Override
    public int getItemCount() {
        // Two fixed rows come before the tags; with 3 tags there are 5 rows and the tags sit at
        // positions 2 to 4.
        return tags.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to type 1 (add tag), position 1 to type 2 (all records), and any other
        // position to type 0 (a tag).
        switch (position) {
            case 0:
                return 1;
            case 1:
                return 2;

        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case 1: {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_add_tag, parent, false);
                addTagHolder = new AddTagHolder(row);
                vh = addTagHolder;
                break;
            }
            // Types 0 and 2 share the check-row layout, which is why both branches in
            // onBindViewHolder cast to TagCheckHolder.
            default: {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_set_tags, parent, false);
                vh = new TagCheckHolder(row);
                break;
            }
        }

        return vh;
    }

    /**
     * Needs row 0 to exist and text to be non-null, because text.length() is used. The whole text
     * is selected so typing replaces it.
     */
    public void focusAddTag(final Context context, String text) {
        addTagHolder.tagInput.setText(text);
        addTagHolder.tagInput.requestFocus();
        addTagHolder.tagInput.setSelection(0, text.length());

        // The keyboard is requested 100 ms later, after the focus request; it is skipped when
        // context is null.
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

                // Removes the two fixed rows from the position: position 2 reads tags index 0.
                final String tagName = tags.get(position - 2).getName();

                h.checkBox.setText(tagName);

                h.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The value read is the state before this click, so true means the click
                        // unchecks the row and the tag is removed from the provider.
                        boolean checked = h.checkBox.isChecked();
                        h.checkBox.setChecked(!checked);

                        if (checked) {
                            cloudSource.removeTag(tagName);
                        } else {
                            cloudSource.addTag(tagName);
                        }
                    }
                });

                // Rebinding after the all-records toggle changes applies this to every tag row,
                // disabling and recolouring them together.
                if (allRecordsSelected) {
                    h.checkBox.setEnabled(false);
                    h.checkBox.setTextColor(darkColor);
                } else {
                    h.checkBox.setEnabled(true);
                    h.checkBox.setTextColor(lightColor);
                }

                // The check state is read from the provider on every bind, so a recycled row shows
                // this tag's state and not the previous tag's.
                if (cloudSource.hasTag(tagName)) {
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
            case 2: { // all records tag
                final TagCheckHolder h = (TagCheckHolder) holder;

                h.checkBox.setText(allRecordsLabel);

                h.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean checked = h.checkBox.isChecked();
                        h.checkBox.setChecked(!checked);
                        // The new state is saved for this cloud before the field changes.
                        settings.setCloudTagAll(cloudSource.getCloudIndex(), !checked);
                        allRecordsSelected = !checked;
                        // Every tag row's enabled state depends on allRecordsSelected, so the
                        // whole list is rebound, not just this row.
                        notifyDataSetChanged();

                        if (allRecordsSelected) {
                            // Turning the toggle on is reported as "add cloud tag" and turning it
                            // off as "remove cloud tag", each with the cloud type and the value 1.
                            AnalyticsTracker.getInstance(context)
                                    .sendEventWithValue("Cloud", "add cloud tag", cloudSource.getCloudType(), 1L);
                        } else {
                            AnalyticsTracker.getInstance(context)
                                    .sendEventWithValue("Cloud", "remove cloud tag", cloudSource.getCloudType(), 1L);
                        }
                    }
                });

                if (allRecordsSelected) {
                    h.checkBox.setChecked(true);
                } else {
                    h.checkBox.setChecked(false);
                }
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

    /**
     * Requeries every tag sorted by name and rebinds the list; it can be called again after a tag
     * is created.
     */
    public void loadTags() {
        tags = realm.where(Tag.class).findAllSorted("name");
        notifyDataSetChanged();
    }

    /**
     * Releases the Realm opened in the constructor; tags must not be read from it afterwards.
     */
    public void close() {
        realm.close();
    }

    /**
     * It is not static because it reads the adapter's two listener fields in its constructor.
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

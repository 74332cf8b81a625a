/*
 * Card that lists a recording's tags as chips in a FlowLayout, with a button that opens the tag
 * editing dialog. setupContent reads the RecordFile from the arguments, finds the Record by file
 * name in Realm, inflates one tag_item view per Tag and closes the Realm. Edits are reported to
 * the host activity, which must implement EditNameDialogListener.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;

import io.realm.Realm;
import io.realm.RealmList;

import org.apmem.tools.layouts.FlowLayout;

public class CardTagsFragment extends CardFragment{
    FlowLayout containerView = null;
    RecordFile file = null;
    EditNameDialogListener editNameListener = null;
    LayoutInflater inflater = null;

    public static CardTagsFragment getInstance(RecordFile file) {
        CardTagsFragment fragment = new CardTagsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_file", file);
        fragment.setArguments(bundle);
        return fragment;
    }

    public CardTagsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // EditNameDialogListener; the listener is handed on to the tags dialog.
        editNameListener = (EditNameDialogListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public int getButtonIcon() {
        return R.drawable.play_list_tag;
    }

    @Override
    public View.OnClickListener getButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action rename", null);
                DialogUtils.createEditTagsDialog(activity, file, editNameListener);
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_set_tags);
    }

    @Override
    public View getContent(LayoutInflater inflater, ViewGroup container) {
        // Kept for setupContent, which needs both it and containerView, so this must run first.
        this.inflater = inflater;
        containerView = (FlowLayout) inflater.inflate(R.layout.tags_card_content, container, false);
        return containerView;
    }

    @Override
    public void setupContent() {
        file = (RecordFile) getArguments().getSerializable("extra_file");
        Realm realm = DBHelper.getRealm(getActivity());
        Record record = realm.where(Record.class).equalTo("name", file.getName()).findFirst();
        if(record!=null) {
            RealmList<Tag> tags = record.getTags();
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                // With attachToRoot false the view gets FlowLayout's layout params and is added
                // explicitly below, once per tag in list order.
                TextView view = (TextView) inflater.inflate(R.layout.tag_item, containerView, false);
                view.setText(tags.get(i).getName());
                containerView.addView(view);
            }
        }
        // The Realm is closed only after every tag name has been copied into a view.
        realm.close();
    }
}

/*
 * Card that shows and edits the description of one recording file. setupContent reads the file
 * from the "extra_file" argument and shows the description of the Record whose name equals the
 * file name. The button opens a text dialog; on confirm the new description goes into that Record
 * inside a Realm transaction and into the recording's metadata.json, so both stores hold the same
 * text.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.JSONUtils;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.FileUtils;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class CardDescriptionFragment extends CardFragment {

    View containerView = null;
    TextView textView = null;
    File file = null;
    /**
     * Host activity cast in onAttach; attaching to an activity that does not implement
     * EditNameDialogListener throws ClassCastException.
     */
    EditNameDialogListener editNameListener = null;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        editNameListener = (EditNameDialogListener) activity;
    }

    @Override
    public int getButtonIcon() {
        return R.drawable.ic_action_rename;
    }

    @Override
    public View.OnClickListener getButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action rename", null);
                // The dialog starts with the description currently shown on the card.
                DialogUtils.createEditDescriptionDialog(activity, String.valueOf(textView.getText()),
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Opens a fresh Realm and looks the record up by file name;
                                // without a match nothing is saved, and the Realm is closed either
                                // way.
                                Realm realm = DBHelper.getRealm(getActivity());
                                Record record = realm.where(Record.class).equalTo("name", file.getName()).findFirst();
                                if(record != null) {
                                    realm.beginTransaction();
                                    String description = String.valueOf(dialog.getInputEditText().getText());
                                    record.setDescription(description);
                                    textView.setText(description);
                                    // The metadata file sits in a sibling folder whose name
                                    // FileUtils.stripExtension derives from the recording's file
                                    // name.
                                    File directory = new File(file.getParentFile(),
                                            FileUtils.stripExtension(file.getName()));
                                    File metaData = new File(directory, "metadata.json");
                                    JSONObject jsonObj = JSONUtils.readMetadataFromFile(metaData);
                                    JSONUtils.setDescription(jsonObj, description);
                                    JSONUtils.writeMetadataToFile(metaData, jsonObj);
                                    // The JSON file is written while the transaction is still
                                    // open, so it is on disk before the Realm change commits.
                                    realm.commitTransaction();
                                }
                                realm.close();
                            }
                        });
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_description_title);
    }

    @Override
    public View getContent(LayoutInflater inflater, ViewGroup container) {
        containerView = inflater.inflate(R.layout.card_description_content, container, false);
        textView = (TextView) containerView.findViewById(R.id.text);
        return containerView;


    }

    @Override
    public void setupContent() {
        // Set by getInstance; setupContent runs from onActivityCreated, after getContent has
        // created textView.
        file = (File) getArguments().getSerializable("extra_file");

        Realm realm = DBHelper.getRealm(getActivity());
        Record record = realm.where(Record.class).equalTo("name", file.getName()).findFirst();
        if(record != null) {
            textView.setText(record.getDescription());
        }
        realm.close();

    }

    /**
     * Stores the file as a Serializable argument, so it is still there when the fragment is
     * re-created.
     */
    public static CardDescriptionFragment getInstance(File file) {
        CardDescriptionFragment fragment = new CardDescriptionFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_file", file);
        fragment.setArguments(arguments);
        return fragment;
    }
}

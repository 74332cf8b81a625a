/*
 * Card showing a recording's file name with its creation time, duration and size, taken from the
 * Record whose name matches the "extra_file" RecordFile. The button opens the rename dialog from
 * DialogUtils and passes the host activity, cast to EditNameDialogListener in onAttach, as its
 * listener.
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
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.TimeFormatter;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;

public class CardNameFragment extends CardFragment {

    View containerView = null;
    TextView textView = null;
    File file = null;
    EditNameDialogListener editNameListener = null;
    TextView btnTime = null;
    TextView btnDuration = null;
    TextView btnSize = null;
    /**
     * Default pattern and locale, so the shown date follows the device's settings.
     */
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
                Activity activity = getActivity();
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action rename", null);
                // The dialog gets the file and reports back to the host activity, not to this
                // card.
                DialogUtils.createEditNameDialog(activity, file, editNameListener);
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_name);
    }

    @Override
    public View getContent(LayoutInflater inflater, ViewGroup container) {
        containerView = inflater.inflate(R.layout.card_name_content, container, false);
        btnTime = (TextView) containerView.findViewById(R.id.btn_create_time);
        btnDuration = (TextView) containerView.findViewById(R.id.btn_duration_value);
        btnSize = (TextView) containerView.findViewById(R.id.btn_size_value);
        textView = (TextView) containerView.findViewById(R.id.text);

        return containerView;


    }

    @Override
    public void setupContent() {
        file = (RecordFile) getArguments().getSerializable("extra_file");
        // The name is shown even without a matching record; only the info lines then stay empty.
        textView.setText(file.getName());

        Realm realm = DBHelper.getRealm(getActivity());
        Record record = realm.where(Record.class).equalTo("name",
                file.getName()).findFirst();

        if(record != null) {
            // The "created" line is filled from the record's modified date; the duration comes
            // from TimeFormatter and the size from the file on disk.
            String time = simpleDateFormat.format(record.getModified());
            String duration = TimeFormatter.formatDuration(record.getDuration());
            // The size text is built in two steps: str_file_size formats the megabytes, and that
            // string is inserted into str_info_size.
            String fileSize = getString(R.string.str_file_size, FileUtils.getSizeMb(file));
            btnTime.setText(getString(R.string.str_info_created, time));
            btnDuration.setText(getString(R.string.str_info_duration, duration));
            btnSize.setText(getString(R.string.str_info_size, fileSize));
        }
        realm.close();

    }

    /**
     * Stores the file as a Serializable argument, so it is still there when the fragment is
     * re-created.
     */
    public static CardNameFragment getInstance(RecordFile file) {
        CardNameFragment fragment = new CardNameFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_file", file);
        fragment.setArguments(arguments);
        return fragment;
    }
}

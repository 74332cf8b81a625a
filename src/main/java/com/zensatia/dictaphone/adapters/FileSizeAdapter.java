/*
 * Shows the audio format names from the audio_encoder_names resource as two-line spinner rows. The
 * row count and each item come from that array, and the position doubles as the id.
 */
package com.zensatia.dictaphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensatia.dictaphone.R;

/**
 * Spinner rows for the audio formats, in format order: the format's name with the text that
 * getItemText gives for it underneath (size per minute and free time).
 */
public class FileSizeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] names;

    public FileSizeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        names = context.getResources().getStringArray(R.array.audio_encoder_names);
    }

    /**
     * Supplies each row's second line; subclasses override it to give text for each format.
     */
    public String getItemText(int position) {
        return "";
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows have both lines rewritten, so no text from an earlier position is left
        // behind.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(names[position]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItemText(position));
        return view;
    }
}

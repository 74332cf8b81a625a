/*
 * Base for the info cards. onCreateView inflates the shared card layout and puts the subclass's
 * getContent view into its container. It fills the title and the action button from getTitle,
 * getButtonIcon and getButtonListener. setupContent is then called from onActivityCreated, so
 * subclasses can fill the views they created in getContent.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatia.wear.service.R;

/**
 * Card with a title, an action button and content supplied by subclasses.
 */
public abstract class CardFragment extends Fragment {

    private TextView textView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.gc_card, container, false);
        final ViewGroup contentContainer = (ViewGroup) mainView.findViewById(R.id.container);
        // getContent runs before the title is set and gets the card's root as parent for layout
        // parameters.
        contentContainer.addView(this.getContent(inflater, mainView));
        textView = (TextView) mainView.findViewById(R.id.title);
        textView.setText(getTitle());

        ImageView imgBtn = (ImageView) mainView.findViewById(R.id.btn);
        int buttonIcon = getButtonIcon();

        imgBtn.setImageResource(buttonIcon);

        View.OnClickListener buttonListener = getButtonListener();
        imgBtn.setOnClickListener(buttonListener);

        return mainView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupContent();
    }

    /**
     * Valid only after onCreateView has set textView; subclasses use it to replace the fixed
     * title, e.g. with an address.
     */
    public void setTitle(String title) {
        textView.setText(title);
    }

    public abstract String getTitle();

    public abstract View getContent(LayoutInflater inflater, ViewGroup container);

    public abstract void setupContent();

    public abstract int getButtonIcon();

    public abstract View.OnClickListener getButtonListener();
}

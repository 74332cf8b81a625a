/*
 * Hosts the quick settings screen: a toolbar whose colors follow updateSpaceHeight, a spacer above
 * it, and a pager of phone and watch settings with matching tabs. onAttach reads the top margin,
 * takes the activity as RecordingCallback and registers a receiver for watch connect, disconnect
 * and config broadcasts. onCreateView binds the views, and onActivityCreated sets up the colors,
 * animators and child fragments before building the tabs. Each watch broadcast updates
 * wearConnected and calls updateTabs, which rebuilds the adapter and tabs with one page, or two
 * while connected.
 */
package com.zensatia.dictaphone.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.view.RecordingCallback;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

/**
 * This fragment is the parent fragment for settings. Child Fragments are: watch settings and phone settings
 */

public class QuickSettingsFragment extends Fragment implements MaterialTabListener {
    protected ImageView arrowUpView = null;
    protected ImageView arrowDownView = null;
    /**
     * Set in onActivityCreated from Color.WHITE and the light_grey and light_red resources; they
     * are the end colors of the two animators.
     */
    int backgroundColor;
    int titleColor;
    int highlightColor;
    private MobileSettingsFragment phoneSettingsFragment = null;
    private WearSettingsFragment watchSettingsFragment = null;
    private LinearLayout spaceView = null;
    private Toolbar toolbar = null;
    MaterialTabHost tabHost = null;
    ViewPager pager = null;
    private boolean wearConnected = false;
    /**
     * Icons by page position: 0 is the phone page and 1 the watch page, matching getItem.
     */
    int[] tabIcons = {R.drawable.ic_phone, R.drawable.ic_watch};
    LocalBroadcastManager localBroadcastManager = null;
    ValueAnimator titleColorAnimator = null;
    ValueAnimator backgroundColorAnimator = null;
    /**
     * Full spacer height in pixels, read in onAttach.
     */
    private float topMargin = 0;
    private RecordingCallback hostListener = null;
    BroadcastReceiver wearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these three actions, and every one of them ends in
            // updateTabs.
            switch (intent.getAction()) {
                case "com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG":
                    setConnected(true);
                    break;
                case "com.zensatia.dictaphone.ACTION_CONNECT":
                    setConnected(true);
                    break;
                case "com.zensatia.dictaphone.ACTION_DISCONNECT":
                    setConnected(false);
                    break;
                default:
                    break;
            }
            updateTabs();
        }
    };

    public void showUpIcon(View iconView) {
        toolbar.setNavigationIcon(R.drawable.btn_ic_up);
    }

    public void updateSpaceHeight(View buttonContainer, float diff) {
        // Example: with topMargin 200 px and diff 0.25, the spacer gets 150 px. The animators'
        // duration is the container height and their play time is height times diff, so with
        // height 400 each is set to 100 of 400, a quarter of the way between its two colors.
        float height = topMargin * (1 - diff);
        // update toolbar colors
        titleColorAnimator.setDuration(buttonContainer.getHeight());
        titleColorAnimator.setCurrentPlayTime((long) (buttonContainer.getHeight() * diff));
        backgroundColorAnimator.setDuration(buttonContainer.getHeight());
        backgroundColorAnimator.setCurrentPlayTime((long) (buttonContainer.getHeight() * diff));
        // update margin top
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spaceView.getLayoutParams();
        // Truncated to whole pixels; requestLayout makes the new height take effect.
        params.height = (int) height;
        spaceView.requestLayout();
    }

    public void showDownIcon(View iconView) {
        toolbar.setNavigationIcon(R.drawable.ic_down);
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // when the tab is clicked the pager swipe content to the tab position
        pager.setCurrentItem(materialTab.getPosition());
    }

    /**
     * Only stores the flag; the pager changes only when updateTabs runs, as the receiver does
     * after each call.
     */
    public void setConnected(boolean connected) {
        wearConnected = connected;
    }

    public boolean isConnected() {
        return wearConnected;
    }

    public void updateTabs() {
        // A new adapter is built on every call, and getCount reads wearConnected each time it is
        // asked.
        android.support.v13.app.FragmentPagerAdapter adapter = new android.support.v13.app.FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment result;
                switch (position) {
                    case 0:
                        result = phoneSettingsFragment;
                        break;
                    case 1:
                    // Any position other than 0 maps to the watch page.
                    default:
                        result = watchSettingsFragment;
                        break;
                }
                return result;
            }

            @Override
            public int getCount() {
                // The watch page exists only while connected.
                return isConnected() ? 2 : 1;
            }
        };
        pager.setAdapter(adapter);
        // when swiping between pages, select the corresponding tab; the listener of an earlier
        // rebuild is dropped first
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });
        tabHost.removeAllViews();
        // insert all tabs from pagerAdapter data
        for (int i = 0; i < adapter.getCount(); i++) {
            // tabIcons has two entries, the most pages getCount can return.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), tabIcons[i]);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            tabHost.addTab(tabHost.newTab().setIcon(drawable).setTabListener(this));
        }
        // With a single page the tab strip is collapsed to height 0 rather than removed.
        if (adapter.getCount() > 1) {
            tabHost.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tabhostHeight);
        } else {
            tabHost.getLayoutParams().height = 0;
        }
        tabHost.notifyDataSetChanged(); // notify adapter changed
    }

    /**
     * Handled the same as onTabSelected(): the pager follows the tab's position.
     */
    @Override
    public void onTabReselected(MaterialTab materialTab) {
        pager.setCurrentItem(materialTab.getPosition());
    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init colors
        backgroundColor = Color.WHITE;
        titleColor = getResources().getColor(R.color.light_grey);
        highlightColor = getResources().getColor(R.color.light_red);
        // init toolbar
        toolbar.setTitle(R.string.str_quick_settings);
        toolbar.setNavigationIcon(R.drawable.btn_ic_up);
        toolbar.setBackgroundColor(backgroundColor);
        toolbar.setTitleTextColor(titleColor);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostListener.isRecording()) {
                    hostListener.startRecording();
                } else {
                    hostListener.stopRecording();
                }
            }
        });
        // init color animators
        titleColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), titleColor, backgroundColor);
        titleColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolbar.setTitleTextColor((Integer) animation.getAnimatedValue());
            }
        });
        backgroundColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), backgroundColor, highlightColor);
        backgroundColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolbar.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        // initialize child fragments and tabs
        watchSettingsFragment = new WearSettingsFragment();
        phoneSettingsFragment = new MobileSettingsFragment();
        // Starts with only the phone page until a connect or config broadcast arrives.
        setConnected(false);
        updateTabs();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // dimension in pixels
        topMargin = activity.getResources().getDimension(R.dimen.fast_settings_top_margin);
        // initialize host callback
        hostListener = (RecordingCallback) activity;
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_CONNECT");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_DISCONNECT");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG");
        localBroadcastManager.registerReceiver(wearReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fast_settings, container, false);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // bind bottom tabs
        spaceView = (LinearLayout) root.findViewById(R.id.space);
        tabHost = (MaterialTabHost) root.findViewById(R.id.materialTabHost);
        pager = (ViewPager) root.findViewById(R.id.pager);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the receiver that onAttach registered.
        localBroadcastManager.unregisterReceiver(wearReceiver);
    }

}

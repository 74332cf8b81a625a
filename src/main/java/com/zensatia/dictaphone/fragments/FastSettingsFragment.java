/*
 * Drives a quick-settings panel whose toolbar follows the slide position of a sliding panel. The
 * host activity exposes that panel through ISlidingControl. A pager shows a phone page and, once a
 * wear device is reported, a wear page. Local broadcasts set mNeedShowWear and rebuild the pager
 * and its icon tabs, and the tabs and pager keep each other's selection in step. The receiver is
 * registered in onAttach and removed in onDetach. Views are found in onCreateView, while the
 * colour animators and both page fragments are created in onActivityCreated. onPanelSlide maps the
 * slide offset onto the toolbar colours and the height of the spacer above it.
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
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensatia.dictaphone.view.ISlidingControl;
import com.zensatia.wear.service.R;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

public class FastSettingsFragment extends Fragment implements MaterialTabListener {
    protected ImageView mSettingsPhoneBtn = null;
    protected ImageView mSettingsWearBtn = null;
    private PhoneFragment mPhoneFragment = null;
    private WearFragment mWearFragment = null;
    private LinearLayout _space = null;
    private Toolbar _toolbar = null;
    MaterialTabHost tabHost = null;
    ViewPager pager = null;
    private boolean mNeedShowWear = false;
    /**
     * One icon per tab index, matching getItem's page order: 0 is the phone page and 1 the wear
     * page.
     */
    int[] iconsList = {R.drawable.ic_phone_in_talk_grey600_24dp, R.drawable.ic_watch_grey600_24dp};
    LocalBroadcastManager mLocalBroadcastManager = null;
    ValueAnimator colorGreyWhiteAnimation = null;
    ValueAnimator colorRedWhiteAnimation = null;
    int colorWhite;
    int colorGrey;
    int colorRed;
    /**
     * Full spacer height in pixels, since getDimension converts to px. onPanelSlide shrinks the
     * spacer from this value to 0 as the panel opens.
     */
    private float toolbarTopMargin = 0;
    private ISlidingControl sliderControl = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        toolbarTopMargin = activity.getResources().getDimension(R.dimen.default_toolbar_size);

        // The host activity must implement ISlidingControl, otherwise this cast throws
        // ClassCastException.
        sliderControl = (ISlidingControl) activity;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zensatia.dictaphone.ACTION_CONNECT");
        filter.addAction("com.zensatia.dictaphone.ACTION_DISCONNECT");
        filter.addAction("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG");
        mLocalBroadcastManager.registerReceiver(reciever, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_settings, container, false);
        _toolbar = (Toolbar)layout.findViewById(R.id.toolbar);

        _space = (LinearLayout)layout.findViewById(R.id.llEmptySpace);
        tabHost = (MaterialTabHost) layout.findViewById(R.id.tabHost);
        pager = (ViewPager) layout.findViewById(R.id.pager);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);


        colorWhite = Color.WHITE;
        colorGrey = getResources().getColor(R.color.colorGray);
        colorRed = getResources().getColor(R.color.colorRed);

        _toolbar.setTitle(R.string.str_quick_settings);
        _toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_grey600_24dp);
        _toolbar.setBackgroundColor(colorWhite);
        _toolbar.setTitleTextColor(colorGrey);

        // Tapping the toolbar toggles the sliding panel open or closed.
        _toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sliderControl.isSliderOpen())
                    sliderControl.close();
                else sliderControl.open();


            }
        });
        // These animators are never started. onPanelSlide sets their play time directly so the
        // colours follow the slide offset: title text fades from grey to white and the background
        // from white to red.
        colorGreyWhiteAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorGrey, colorWhite);
        colorGreyWhiteAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _toolbar.setTitleTextColor((int) animation.getAnimatedValue());
            }
        });
        colorRedWhiteAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorWhite, colorRed);
        colorRedWhiteAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _toolbar.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        mWearFragment = new WearFragment();
        mPhoneFragment = new PhoneFragment();
        // Starts with only the phone page until a broadcast reports a wear device.
        setNeedShowWear(false);
        initPagerWithWear();
    }
    @Override
    public void onTabReselected(MaterialTab tab) {
        pager.setCurrentItem(tab.getPosition());
    }
    @Override
    public void onTabSelected(MaterialTab tab) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(MaterialTab tab) {
    }
    public boolean getNeedShowWear(){
        return mNeedShowWear;
    }
    public void setNeedShowWear(boolean state){
        mNeedShowWear = state;
    }
    public void initPagerWithWear(){

        // A new adapter is built on each call, but getItem reuses the same two page fragments.
        // getCount reads the flag live, returning 2 with wear and 1 without.
        FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int num) {
                SettingsPageFragment fragment = null;
                switch (num){
                    case 0:
                        fragment = mPhoneFragment;
                        break;
                    default: fragment = mWearFragment;
                }
                return fragment;
            }
            @Override
            public int getCount() {
                return ( getNeedShowWear()? 2: 1 );
            }
        };

        pager.setAdapter(mFragmentPagerAdapter);
        // Clearing first stops repeated rebuilds from stacking extra page listeners.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // Tabs are rebuilt from scratch, one per page, so their count always equals the adapter's
        // count.
        tabHost.removeAllViews();
        for (int i = 0; i < mFragmentPagerAdapter.getCount(); i++) {
            Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), iconsList[i]);
            BitmapDrawable bitDraw = new BitmapDrawable(getResources(), myBitmap);
            tabHost.addTab(tabHost.newTab().setIcon(bitDraw).setTabListener(this));
        }

        // Tab bar is only visible when the wear page is shown
        if (mFragmentPagerAdapter.getCount() > 1) {
            tabHost.getLayoutParams().height = (int)getResources().getDimension(R.dimen.tabHostHeight);
        } else {
            tabHost.getLayoutParams().height = 0;
        }
        tabHost.notifyDataSetChanged();
    }

    public void onPanelSlide(View panel, float slideOffset) {

        // For example, a 56 px toolbar at slideOffset 0.25 gives a 42 px spacer, and at offset 1
        // the spacer is 0.
        float newMargin = toolbarTopMargin * (1 - slideOffset);

        // The duration is set to the panel height and the play time to height × offset, so the
        // animated fraction equals slideOffset. For example, height 800 at offset 0.5 gives play
        // time 400 of 800, the midpoint colour.
        colorGreyWhiteAnimation.setDuration(panel.getHeight());
        colorGreyWhiteAnimation.setCurrentPlayTime((long)(panel.getHeight() * slideOffset));

        colorRedWhiteAnimation.setDuration(panel.getHeight());
        colorRedWhiteAnimation.setCurrentPlayTime((long)(panel.getHeight() * slideOffset));

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)_space.getLayoutParams();
        params.height = (int)newMargin;
        _space.requestLayout();
    }
    /**
     * Collapsed panel shows the back-arrow icon; the expanded panel switches to the settings icon.
     */
    public void onPanelCollapsed(View panel){
        _toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_grey600_24dp);
    }

    public void onPanelExpanded(View panel){
        _toolbar.setNavigationIcon(R.drawable.ic_settings_grey600_24dp);
    }

    BroadcastReceiver reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Connect and wear-config both enable the wear page, and disconnect removes it. The
            // pager is rebuilt after every broadcast, even when the flag does not change.
            switch (action){
                case "com.zensatia.dictaphone.ACTION_CONNECT":
                    setNeedShowWear(true);
                    break;
                case "com.zensatia.dictaphone.ACTION_DISCONNECT":
                    setNeedShowWear(false);
                    break;
                case "com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG":
                    setNeedShowWear(true);
                    break;
                default:

            }
            initPagerWithWear();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so the receiver stops updating a detached
        // fragment.
        mLocalBroadcastManager.unregisterReceiver(reciever);
    }
}

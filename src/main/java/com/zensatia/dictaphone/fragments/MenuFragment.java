/*
 * Runs the side menu. A child container shows either the tags menu or a cloud menu, and the
 * fragment also offers actions such as opening settings, purchase, mail, rating and a translation
 * invite. onAttach takes the activity as both tag click listener and CloudManager, reads purchase
 * flags from the application and listens for purchase broadcasts; onDetach removes that listener.
 * onActivityCreated puts a new tags menu in the container, and openCloud and onClose swap between
 * it and a cloud menu.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.PurchaseActivity;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.SettingsActivity;
import com.zensatia.dictaphone.adapters.MenuAdapter;
import com.zensatia.dictaphone.cloud.CloudManager;
import com.zensatia.dictaphone.cloud.CompletionCallback;
import com.zensatia.dictaphone.util.AppUtils;

public class MenuFragment extends Fragment implements OnCloseListener, TagsMenuFragment.TagsMenuListener {

    protected BroadcastReceiver purchaseReceiver;
    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Both flags only ever change from false to true: onAttach and the purchase receiver combine
     * new values with |=, so a later false does not clear them.
     */
    protected boolean premium = false;
    protected boolean subscribed = false;
    private CloudManager cloudCallbacks;
    private TagsMenuFragment tagsFragment;
    private FragmentManager fragmentManager;
    private MenuAdapter.TagClickListener itemListener;
    private boolean showWear;
    private AnalyticsTracker analytics;

    @Override
    public void onClose() {
        // Puts back the tags menu instance created in onActivityCreated rather than building a new
        // one.
        fragmentManager.beginTransaction().replace(R.id.menu_container, tagsFragment, "menuTagsFragment").commit();
    }

    @Override
    public void openCloud(final int cloudId) {
        Activity activity = getActivity();

        // When getCloud returns null for this id, showing the cloud menu waits for the
        // CompletionCallback registered with CloudManager; otherwise the cloud menu opens at once.
        if (cloudCallbacks.getCloud(cloudId) == null) {
            cloudCallbacks.registerCallback(cloudId, new CompletionCallback() {
                @Override
                public void onComplete() {
                    showCloudFragment(cloudId);
                }
            });
        } else {
            showCloudFragment(cloudId);
        }
    }

    @Override
    public void onTagClick(View view, int position, String tag) {
        itemListener.onItemClick(view, position, tag);
    }

    public void setShowWear(boolean showWear) {
        this.showWear = showWear;
    }

    @Override
    public void showBuyDialogIfNeeded() {
        // Opens the purchase screen only when neither the application nor a purchase broadcast has
        // reported premium.
        if (!premium)
            showBuyDialog();
    }

    public void showCloudFragment(int cloudId) {
        // Replacing the container's content removes the tags menu, and isCloudShown finds this
        // fragment by the same tag.
        fragmentManager.beginTransaction().replace(R.id.menu_container, CloudMenuFragment.newInstance(cloudId), "menuCloudFragment").commit();
    }

    @Override
    public void openSettings() {
        Activity activity = getActivity();

        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("extra_need_show_wear", showWear);

        // Started from the activity, so the result with request code 100 goes to the activity's
        // onActivityResult rather than to this fragment's.
        activity.startActivityForResult(intent, 100);
    }

    public void selectTag(int position) {
        // A hidden tags menu is left unchanged here, and reloadTags follows the same rule;
        // resetTags does not check.
        if (!tagsFragment.isHidden()) {
            tagsFragment.selectMenuItem(position);
        }
    }

    @Override
    public void writeToDeveloper() {
        analytics.sendEvent("General", "Write to developer", null);
        AppUtils.goToMail(getActivity());
    }

    @Override
    public void openTranslationInvite() {
        DialogUtils.createImproveTranslationDialog(getActivity(), new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog materialDialog) {
                AppUtils.openUrlInBrowser(getActivity(), "https://crowdin.com/project/wear-audio-recorder/invite?d=YOUR_INVITE_CODE");
            }
        });
    }

    public boolean isCloudShown() {
        return fragmentManager.findFragmentByTag("menuCloudFragment") != null;
    }

    @Override
    public void openRating() {
        AppUtils.rateApp(getActivity());
    }

    public void showBuyDialog() {
        analytics.sendEvent("General", "Show buy dialog", null);
        Logger.debug("checkPaid openPurchaseActivity");
        // Request code 101 goes to the activity's onActivityResult, as with openSettings.
        getActivity().startActivityForResult(new Intent(getActivity(), PurchaseActivity.class), 101);
    }

    public void reloadTags() {
        if (!tagsFragment.isHidden()) {
            tagsFragment.reloadTags();
        }
    }

    public void resetTags() {
        tagsFragment.reset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentManager = getChildFragmentManager();
        tagsFragment = new TagsMenuFragment();
        // Runs on every activity creation, so a restored tags menu under the same tag is replaced
        // by a fresh instance.
        fragmentManager.beginTransaction().replace(R.id.menu_container, tagsFragment, "menuTagsFragment").commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both MenuAdapter.TagClickListener and CloudManager;
        // otherwise these casts throw ClassCastException.
        itemListener = (MenuAdapter.TagClickListener) activity;
        cloudCallbacks = (CloudManager) activity;

        MyApplication application = ((MyApplication) activity.getApplication());
        premium |= application.isPremium();
        subscribed |= application.isSubscribed();

        {
            localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
            purchaseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without one of the extras counts as false for it, which leaves
                    // that flag as it was.
                    premium |= intent.getBooleanExtra("extra_premium", false);
                    subscribed |= intent.getBooleanExtra("extra_subscribed", false);
                }
            };
            localBroadcastManager.registerReceiver(purchaseReceiver, filter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = AnalyticsTracker.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with the registration in onAttach, so the receiver stops updating this fragment
        // once it leaves the activity.
        localBroadcastManager.unregisterReceiver(purchaseReceiver);
    }
}

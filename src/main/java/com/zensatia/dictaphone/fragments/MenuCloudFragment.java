/*
 * Settings screen for one cloud service, picked by the index in extra_cloud_type, with buttons for
 * tag choice, sync type, manual sync and disconnect. onAttach takes its collaborators by casting
 * the activity to CloudHelper and ISyncTypeListener and the parent fragment to ICloseCloud. It
 * also registers a local broadcast receiver, which onDetach unregisters. The receiver and the
 * manual sync button share syncingNow, and while this cloud syncs the sync icon is swapped for the
 * refresh view. Button listeners are set in onActivityCreated, after onCreateView has found the
 * views.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.cloud.CloudHelper;
import com.zensatia.dictaphone.cloud.IOnCloudConnectCallback;
import com.zensatia.dictaphone.cloud.ISyncTypeListener;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.StorageSettings;

import it.neokree.materialtabs.R;

public class MenuCloudFragment extends Fragment {

    /**
     * Premium and subscription flags start false and are only OR-ed with later values, so once
     * true they stay true for this instance.
     */
    protected boolean isPaid = false;
    protected boolean isSubscribed = false;
    private View syncManualSyncRefresh;
    private View syncManualSyncIcon;
    /**
     * This cloud's index into the cloud_type array and the key for its stored settings and sync
     * broadcasts.
     */
    private int cloudType;
    private Toolbar toolbar;
    private View chooseTagsBtn;
    private View syncTypeBtn;
    private ICloseCloud closeCloudCallback;

    private TextView syncTypeDescr;
    private ISyncTypeListener syncTypeListener;
    private CloudHelper cloudHelper;
    private Analitics mAnalitics;
    private String cloudName;
    private View disconnectBtn;
    private View syncManualSyncButton;
    /**
     * True while a sync of this cloud is running, as reported at setup and by the start and stop
     * broadcasts; it blocks a second manual sync.
     */
    private boolean syncingNow;
    protected BroadcastReceiver mReceiver;
    protected LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Stores the cloud index in the arguments, where onActivityCreated reads it.
     */
    public static MenuCloudFragment newInstance(int cloudType) {
        MenuCloudFragment f = new MenuCloudFragment();
        Bundle args = new Bundle();
        args.putInt("extra_cloud_type", cloudType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAnalitics = Analitics.getInstance(activity);
        // These casts throw ClassCastException unless the parent fragment and the activity
        // implement the interfaces, so this fragment must be hosted accordingly.
        closeCloudCallback = (ICloseCloud) getParentFragment();
        cloudHelper = (CloudHelper) activity;
        syncTypeListener = (ISyncTypeListener) activity;
        MyApplication mApplication = ((MyApplication) activity.getApplication());
        isPaid |= mApplication.isPremium();
        isSubscribed |= mApplication.isSubscribed();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        filter.addAction("com.zensatia.dictaphone.ACTION_START_CLOUD_SYNC");
        filter.addAction("com.zensatia.dictaphone.ACTION_STOP_CLOUD_SYNC");
        filter.addAction("com.zensatia.dictaphone.ACTION_PROGRESS_CLOUD_SYNC");

        // Registered in onAttach, before any view exists, so it can fire while the sync views are
        // still null; startSyncProgress and stopSyncProgress check for that.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.zensatia.dictaphone.ACTION_SEND_PURCHASE".equals(action)) {
                    isPaid |= intent.getBooleanExtra("extra_premium", false);
                    isSubscribed |= intent.getBooleanExtra("extra_subscribed", false);
                } else if ("com.zensatia.dictaphone.ACTION_START_CLOUD_SYNC".equals(action)) {
                    float cloudIndex = intent.getIntExtra("extra_cloud_index", 0);
                    // Sync broadcasts for other clouds are ignored; a missing index extra counts
                    // as cloud 0.
                    if (cloudType == cloudIndex) {
                        syncingNow = true;
                        startSyncProgress();
                    }
                } else if ("com.zensatia.dictaphone.ACTION_PROGRESS_CLOUD_SYNC".equals(action)) {
                    float cloudIndex = intent.getIntExtra("extra_cloud_index", 0);
                    if (cloudType == cloudIndex) {
                        intent.getFloatExtra("extra_sync_percent", 0.0f);
                    }
                } else if ("com.zensatia.dictaphone.ACTION_STOP_CLOUD_SYNC".equals(action)) {
                    float cloudIndex = intent.getIntExtra("extra_cloud_index", 0);
                    if (cloudType == cloudIndex) {
                        syncingNow = false;
                        stopSyncProgress();
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so the receiver is dropped when the fragment
        // leaves its activity.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.zensatia.wear.service.R.layout.fragment_menu_cloud, container, false);
        toolbar = (Toolbar) rootView.findViewById(com.zensatia.wear.service.R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(it.neokree.materialtabs.R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // Push the toolbar below the status bar
        toolbar.setY(toolbar.getY() + getStatusBarHeight());

        chooseTagsBtn = rootView.findViewById(com.zensatia.wear.service.R.id.menu_choose_tags_button);

        syncTypeBtn = rootView.findViewById(com.zensatia.wear.service.R.id.menu_sync_type_button);
        syncTypeDescr = (TextView) rootView.findViewById(com.zensatia.wear.service.R.id.menu_sync_type_description);

        syncManualSyncButton = rootView.findViewById(com.zensatia.wear.service.R.id.menu_sync_manual_sync_button);
        syncManualSyncIcon = rootView.findViewById(com.zensatia.wear.service.R.id.menu_sync_manual_sync_icon);
        syncManualSyncRefresh = rootView.findViewById(com.zensatia.wear.service.R.id.menu_sync_manual_sync_refresh);
        disconnectBtn = rootView.findViewById(com.zensatia.wear.service.R.id.menu_disconnect_button);

        return rootView;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cloudType = getArguments().getInt("extra_cloud_type");
        // cloudType must be a valid index into the cloud_type array, or this lookup throws; the
        // name also serves as the analytics label.
        cloudName = getResources().getStringArray(com.zensatia.wear.service.R.array.cloud_type)[cloudType];
        toolbar.setTitle(cloudName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCloudCallback.clouseCloud();
            }
        });

        chooseTagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckTagsDialog();
            }
        });

        syncTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSyncType(cloudType);
            }
        });

        // Starts as syncing only when the helper's value equals this cloudType, so a sync of
        // another cloud leaves the manual button usable.
        syncingNow = (cloudHelper.isSyncingNow() == cloudType);
        if (syncingNow) {
            startSyncProgress();
        }

        syncManualSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while this cloud syncs, until the stop broadcast clears
                // syncingNow.
                if (!syncingNow) {
                    cloudHelper.syncChecked(cloudType, true);
                    // After the sync request, a helper value above -1 shows the notice that
                    // another cloud is being synced.
                    if (cloudHelper.isSyncingNow() > -1)
                        Toast.makeText(getActivity(), com.zensatia.wear.service.R.string.other_cloud_is_synced, Toast.LENGTH_LONG).show();
                    mAnalitics.sendAction("Cloud", "cloud sync manual", cloudName);
                }
            }
        });

        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing and logging happen only in onOk, after the helper reports the
                // disconnect.
                cloudHelper.disconnect(cloudType, new IOnCloudConnectCallback() {
                    @Override
                    public void onOk() {
                        closeCloudCallback.clouseCloud();
                        mAnalitics.sendAction("Cloud", "cloud disconnect", cloudName);
                    }
                });

            }
        });
        setDescriptionSyncType();
    }

    private void stopSyncProgress() {
        // The views are null until onCreateView has run, and the receiver can call this earlier.
        if (syncManualSyncIcon != null) {
            syncManualSyncIcon.setVisibility(View.VISIBLE);
            syncManualSyncRefresh.setVisibility(View.GONE);
        }
    }

    private void startSyncProgress() {
        if (syncManualSyncIcon != null) {
            syncManualSyncIcon.setVisibility(View.GONE);
            syncManualSyncRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog preselects the stored sync type for this cloud and passes the chosen index to the
     * listener. The description is then re-read from StorageSettings, so it shows the new label
     * only if the listener has already stored the choice. Returning true accepts the selection.
     */
    private void chooseSyncType(final int cloudType) {
        final int cloudSyncTypeId = StorageSettings.getInstance(getActivity()).getCloudSyncType(cloudType);
        new MaterialDialog.Builder(getActivity())
                .titleColor(Color.BLACK)
                .title(com.zensatia.wear.service.R.string.cloud_sync_type_title)
                .items(com.zensatia.wear.service.R.array.cloud_sync_type)
                .itemsCallbackSingleChoice(cloudSyncTypeId, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        syncTypeListener.changeSyncType(cloudType, which);
                        setDescriptionSyncType();
                        mAnalitics.sendActionAndValue("Cloud", "choose cloud sync type", cloudName, which);
                        return true;
                    }
                })
                .positiveText(com.zensatia.wear.service.R.string.choose)
                .show();
    }

    public void setDescriptionSyncType() {
        int cloudSyncTypeId = StorageSettings.getInstance(getActivity()).getCloudSyncType(cloudType);
        // The stored id indexes the same cloud_sync_type array that the dialog lists, so the label
        // matches the dialog item.
        String descr = getResources().getStringArray(com.zensatia.wear.service.R.array.cloud_sync_type)[cloudSyncTypeId];
        syncTypeDescr.setText(descr);
    }

    public void showCheckTagsDialog() {
        // The dialog is shown through this fragment's own manager rather than the child manager,
        // with cloudType boxed as the serializable argument.
        FragmentManager fm = getFragmentManager();
        ChooseCloudTagsDialog editRecordDialog = new ChooseCloudTagsDialog();
        Bundle args = new Bundle();
        args.putSerializable("extra_cloud_type", cloudType);
        editRecordDialog.setArguments(args);
        editRecordDialog.show(fm, "EditRecordDialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

/*
 * Shows one cloud's settings screen: a tag-selection dialog, a sync type chooser, a manual sync
 * button with a refresh or progress indicator, and a disconnect action. onAttach takes the parent
 * fragment as close listener and the host activity as CloudManager and ISyncTypeListener, then
 * registers a local broadcast receiver. onCreateView binds the views, and onActivityCreated reads
 * the cloud index from the arguments and attaches the click handlers. The syncing flag starts from
 * CloudManager and then follows start and stop broadcasts that carry this cloud's index, switching
 * between the refresh icon and the progress view. The receiver is unregistered in onDetach.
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
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.cloud.CloudManager;
import com.zensatia.dictaphone.cloud.CompletionCallback;
import com.zensatia.dictaphone.cloud.ISyncTypeListener;

/**
 * Fragment for adjusting settings for this specific cloud.
 */
public class CloudMenuFragment extends Fragment {
    /**
     * Only ever switched on: onAttach and purchase broadcasts OR in the application's and the
     * intent's flags, so a later false never clears them.
     */
    protected boolean premium = false;
    protected boolean subscribed = false;

    /**
     * Registered in onAttach and removed in onDetach; onDetach relies on both fields having been
     * set.
     */
    protected LocalBroadcastManager broadcastManager;
    protected BroadcastReceiver syncReceiver;

    private OnCloseListener listener;
    private Toolbar toolbar;
    private View checkTagToSyncView;
    private View chooseTypeView;
    private TextView syncDescription;
    private View manualSyncView;
    private View refreshIcon;
    private View progressView;
    private View disconnectView;
    /**
     * Read from the extra_cloud_type argument in onActivityCreated. It indexes R.array.cloud_type
     * and is compared with CloudManager's syncing index and the index in each sync broadcast.
     */
    private int cloudType;
    private String cloudName;
    private CloudManager cloudManager;
    private ISyncTypeListener syncTypeListener;
    /**
     * True while this cloud's sync runs; manual sync clicks are ignored while it is set.
     */
    private boolean syncing;

    private AnalyticsTracker analytics;

    /**
     * The index is stored under extra_cloud_type. onActivityCreated reads it back with getInt, and
     * showEditDialog forwards it to ChooseCloudTagsDialog.
     */
    public static CloudMenuFragment newInstance(int cloudIndex) {
        CloudMenuFragment fragment = new CloudMenuFragment();
        Bundle args = new Bundle();
        args.putInt("extra_cloud_type", cloudIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Preselects the stored sync type. The choice goes to the host through syncTypeListener, and
     * updateSyncTypeText rereads AppSettings for the label.
     */
    private void showSyncTypeDialog(final int cloudIndex) {
        AppSettings settings = AppSettings.getInstance(getActivity());
        int defaultType = settings.getCloudSyncType(cloudIndex);
        new MaterialDialog.Builder(getActivity())
                .titleColor(Color.BLACK)
                .title(R.string.cloud_sync_type_title)
                .items(R.array.cloud_sync_type)
                .itemsCallbackSingleChoice(defaultType, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the chosen position in R.array.cloud_sync_type.
                        // updateSyncTypeText then reads AppSettings after the listener returns, so
                        // the label shows the stored value.
                        syncTypeListener.changeSyncType(cloudIndex, which);
                        updateSyncTypeText();
                        analytics.sendEventWithValue("Cloud", "choose cloud sync type", cloudName, which);
                        // Returning true keeps the tapped item as the selection.
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();
    }

    private void showRefreshIcon() {
        // The guard is needed because the receiver is registered in onAttach and can call here
        // before onCreateView binds the views. progressView is bound in the same step as
        // refreshIcon, so it is set whenever refreshIcon is.
        if (refreshIcon != null) {
            refreshIcon.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (refreshIcon != null) {
            refreshIcon.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform dimen by name. getIdentifier returns 0 for an unknown name, so the
        // height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public void updateSyncTypeText() {
        AppSettings settings = AppSettings.getInstance(getActivity());
        int index = settings.getCloudSyncType(cloudType);
        // The stored type is used directly as an array index, so it must lie within
        // R.array.cloud_sync_type. syncDescription must already be bound by onCreateView.
        String text = getResources().getStringArray(R.array.cloud_sync_type)[index];
        syncDescription.setText(text);
    }

    public void showEditDialog() {
        FragmentManager fm = getFragmentManager();
        ChooseCloudTagsDialog dialog = new ChooseCloudTagsDialog();
        Bundle dialogBundle = new Bundle();
        // Passed as a boxed Integer under the same key that newInstance uses.
        dialogBundle.putSerializable("extra_cloud_type", cloudType);
        dialog.setArguments(dialogBundle);
        dialog.show(fm, "ChooseCloudTagsDialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is non-null when the fragment was built through newInstance.
        cloudType = args.getInt("extra_cloud_type");
        // The name is used as the toolbar title and as the label of every analytics event sent
        // from here.
        cloudName = getResources().getStringArray(R.array.cloud_type)[cloudType];
        toolbar.setTitle(cloudName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });
        checkTagToSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create dialog fragment with cloud info
                showEditDialog();
            }
        });
        chooseTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncTypeDialog(cloudType);
            }
        });
        // A sync counts as running for this cloud when the syncing cloud index is its own.
        syncing = cloudManager.getSyncingCloudIndex() == cloudType;
        if (syncing) {
            // When no sync is running for this cloud, the indicator is left as it is.
            showProgress();
        }
        manualSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!syncing) {
                    // syncing is not set here; it becomes true only when the start broadcast for
                    // this index arrives.
                    cloudManager.startSync(cloudType, true);
                    // Any index above -1 after startSync counts as a running sync and shows the
                    // toast.
                    if (cloudManager.getSyncingCloudIndex() > -1) {
                        Toast.makeText(getActivity(), R.string.other_cloud_is_synced, Toast.LENGTH_LONG).show();
                    }
                    analytics.sendEvent("Cloud", "cloud sync manual", cloudName);
                }
            }
        });
        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing and the analytics event wait until CloudManager calls onComplete.
                cloudManager.unregisterCallback(cloudType, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        listener.onClose();
                        analytics.sendEvent("Cloud", "cloud disconnect", cloudName);
                    }
                });
            }
        });
        // First fill of the sync type label from AppSettings.
        updateSyncTypeText();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        analytics = AnalyticsTracker.getInstance(activity);
        // The parent fragment must implement OnCloseListener and the host activity CloudManager
        // and ISyncTypeListener; any failing cast throws ClassCastException.
        listener = (OnCloseListener) getParentFragment();
        cloudManager = (CloudManager) activity;
        syncTypeListener = (ISyncTypeListener) activity;
        MyApplication application = ((MyApplication) activity.getApplication());
        // OR-assigned, so flags already set by an earlier purchase broadcast stay true.
        premium |= application.isPremium();
        subscribed |= application.isSubscribed();
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_START_CLOUD_SYNC");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_STOP_CLOUD_SYNC");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_PROGRESS_CLOUD_SYNC");
        // Sync broadcasts name their cloud in extra_cloud_index, which counts as 0 when absent.
        // Only broadcasts matching cloudType change this fragment's state.
        syncReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.zensatia.dictaphone.ACTION_SEND_PURCHASE".equals(action)) {
                    premium |= intent.getBooleanExtra("extra_premium", false);
                    subscribed |= intent.getBooleanExtra("extra_subscribed", false);
                } else if ("com.zensatia.dictaphone.ACTION_START_CLOUD_SYNC".equals(action)) {
                    int syncingCloudIndex = intent.getIntExtra("extra_cloud_index", 0);
                    if (cloudType == syncingCloudIndex) {
                        syncing = true;
                        showProgress();
                    }
                } else if ("com.zensatia.dictaphone.ACTION_PROGRESS_CLOUD_SYNC".equals(action)) {
                    int syncingCloudIndex = intent.getIntExtra("extra_cloud_index", 0);
                    if (cloudType == syncingCloudIndex) {
                        float percent = intent.getFloatExtra("extra_sync_percent", 0.0F);
                    }
                } else if ("com.zensatia.dictaphone.ACTION_STOP_CLOUD_SYNC".equals(action)) {
                    int syncingCloudIndex = intent.getIntExtra("extra_cloud_index", 0);
                    if (cloudType == syncingCloudIndex) {
                        // Clearing the flag lets the next manual sync click start a sync again.
                        syncing = false;
                        showRefreshIcon();
                    }
                }
            }
        };
        broadcastManager.registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cloud_menu, container, false);
        toolbar = (Toolbar) root.findViewById(R.id.cloud_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Moves the toolbar down by the status bar height in pixels.
        toolbar.setY(toolbar.getY() + getStatusBarHeight());
        checkTagToSyncView = root.findViewById(R.id.cloud_check_tag_to_sync);
        chooseTypeView = root.findViewById(R.id.cloud_choose_type_sync);
        syncDescription = (TextView) root.findViewById(R.id.cloud_type_sync_description);
        manualSyncView = root.findViewById(R.id.cloud_manual_sync);
        refreshIcon = root.findViewById(R.id.cloud_icon_refresh);
        progressView = root.findViewById(R.id.cloud_progress_sync);
        disconnectView = root.findViewById(R.id.cloud_disconnect);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the same receiver object that onAttach registered.
        broadcastManager.unregisterReceiver(syncReceiver);
    }
}

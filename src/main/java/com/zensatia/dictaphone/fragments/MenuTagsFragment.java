/*
 * Builds a side menu with two fixed rows, settings and rate app, plus a RecyclerView of items
 * supplied by MenuAdapter, and forwards every click to the enclosing parent fragment through
 * IOnMenuItemClick. The premium and subscription flags are read from the application on attach and
 * raised again by a local purchase broadcast. updateAccountTexts turns those flags into an account
 * type for the adapter. The lifecycle order matters: onAttach registers the receiver, onCreateView
 * creates the adapter, and onActivityCreated pushes the first account type. onDetach unregisters
 * the receiver and onDestroyView closes the adapter.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.adapters.MenuAdapter;
import com.zensatia.wear.service.R;

public class MenuTagsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private MenuAdapter mAdapter;
    /**
     * Holds the parent fragment, set in onAttach. It is used by every click listener and is also
     * handed to the adapter.
     */
    private IOnMenuItemClick onMenuItemClick;

    /**
     * Both flags are only ever OR-assigned, so once true they stay true for this instance even if
     * a later broadcast carries false.
     */
    protected boolean isPaid=false;
    protected boolean isSubscribed=false;
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected BroadcastReceiver mReceiver;

    public MenuTagsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Precondition: this fragment must be nested in a parent fragment that implements
        // IOnMenuItemClick, or the cast throws ClassCastException.
        onMenuItemClick=(IOnMenuItemClick)getParentFragment();

        MyApplication myApplication=(MyApplication)activity.getApplication();
        isPaid|=myApplication.isPremium();
        isSubscribed|=myApplication.isSubscribed();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);

        IntentFilter intentFilter = new IntentFilter();
        // The receiver listens only for this one action, and because it uses LocalBroadcastManager
        // it only sees broadcasts sent within the app process.
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");

        mReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to false, which leaves the flag unchanged because of
                // the OR.
                isPaid|=intent.getBooleanExtra("extra_premium",false);
                isSubscribed|=intent.getBooleanExtra("extra_subscribed",false);

                // If the view has not been created yet, mAdapter is null and this does nothing;
                // onActivityCreated applies the state later.
                updateAccountTexts();
            }
        };

        // Must stay paired with the unregister call in onDetach.
        mLocalBroadcastManager.registerReceiver(mReceiver,intentFilter);
    }

    /**
     * Paid takes precedence over subscribed, so with both true the type is 1, with only subscribed
     * it is 2, and with neither it is 0.
     */
    public void updateAccountTexts() {
        // mAdapter is null until onCreateView runs, so calls made earlier are ignored.
        if(mAdapter!=null) {
            if (isPaid)
                mAdapter.setAccountType(1,onMenuItemClick);
            else if (isSubscribed)
                mAdapter.setAccountType(2, onMenuItemClick);
            else
                mAdapter.setAccountType(0, onMenuItemClick);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Without this, the receiver would outlive the detach and keep calling updateAccountTexts
        // on a detached fragment.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_tags, container, false);

        View menuSettings=rootView.findViewById(R.id.menuSettings);
        ((ImageView)menuSettings.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_settings);
        ((TextView)menuSettings.findViewById(R.id.text)).setText(R.string.action_settings);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row clicks are not handled here; they are forwarded to the parent callback.
                onMenuItemClick.onSettingsClick();
            }
        });

        View menuRateApp=rootView.findViewById(R.id.menuRateApp);
        ((ImageView)menuRateApp.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_grade_half);
        ((TextView)menuRateApp.findViewById(R.id.text)).setText(R.string.str_rate_app);
        menuRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuItemClick.onRateAppClick();
            }
        });


        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(inflater.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MenuAdapter(getActivity());
        mAdapter.setDatabase();
        mAdapter.setOnClickListener(new MenuAdapter.IOnTagItemClickListener() {
            @Override
            public void onTagChangeClick(View view,int pos, String curTag) {
                // Tag clicks from adapter items are relayed unchanged, with their view, position
                // and tag.
                onMenuItemClick.onTagClick(view,pos,curTag);
            }
        });
        // The adapter receives the same parent callback for its own menu entries, in addition to
        // the one passed via setAccountType.
        mAdapter.setOnMenuItemClickListener(onMenuItemClick);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The adapter is closed together with the view; the next onCreateView builds a new one.
        mAdapter.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the first point where the adapter exists, so the account type is applied here
        // after onCreateView.
        updateAccountTexts();
    }

    public void setChecked(int checkedPos) {
        // Unlike sync, there is no null check here, so call this only once the view has been
        // created.
        mAdapter.setChecked(checkedPos);
    }

    public void sync()
    {
        // Does nothing before the view exists.
        if (mAdapter!=null)
            mAdapter.reinit();
    }

    /**
     * The parent fragment implements this; the menu rows, the adapter's tag items and the
     * adapter's other entries all report through it.
     */
    public interface IOnMenuItemClick
    {
        void onTagClick(View view, int pos, String curTag);

        void onWriteToDevClick();

        void onSettingsClick();

        void onRateAppClick();

        void onImprooveTranslateClick();

        void onUpgradeAppClick();

        void onOpenCloudClick(int pos);
    }

    public void reinit() {
        // Reloads the adapter data, then selects the first position.
        mAdapter.setDatabase();
        setChecked(0);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}

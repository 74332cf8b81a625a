/*
 * Builds the navigation drawer menu: fixed settings and rate-app rows, plus a RecyclerView of tags
 * backed by a MenuAdapter. The premium and subscribed state is read from the application in
 * onAttach and updated by a local purchase broadcast. updateMenu turns that state into the
 * adapter's category, with premium taking precedence over subscribed. Clicks are forwarded to the
 * parent fragment as a TagsMenuListener. The receiver lives from onAttach to onDetach and the
 * adapter from onCreateView to onDestroyView.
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
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.adapters.MenuAdapter;

public class TagsMenuFragment extends Fragment {

    /**
     * Both flags are only ever OR-ed with new values, so once true they stay true for the life of
     * this fragment instance.
     */
    protected boolean premium = false;
    protected boolean subscribed = false;
    private RecyclerView menuView;
    private MenuAdapter menuAdapter;
    private LinearLayoutManager layoutManager;
    protected LocalBroadcastManager localBroadcast;
    private TagsMenuListener listener;
    protected BroadcastReceiver premiumReceiver;

    public TagsMenuFragment() {
        // Required empty public constructor
    }

    public void updateMenu() {
        // A no-op before onCreateView creates the adapter; onActivityCreated calls it afterwards
        // so the first category is applied.
        if (menuAdapter != null) {
            // menu category: 1 - premium, 2 - subscribed, 0 - free
            if (premium) {
                menuAdapter.setCategory(1, listener);
            } else if (subscribed) {
                menuAdapter.setCategory(2, listener);
            } else {
                menuAdapter.setCategory(0, listener);
            }
        }
    }

    public void selectMenuItem(int position) {
        // Dereferences the adapter without a check, so it is only valid between onCreateView and
        // onDestroyView.
        menuAdapter.selectTag(position);
    }

    public void reloadTags() {
        if (menuAdapter != null) {
            menuAdapter.loadTags();
        }
    }

    /**
     * Reloads the tag list first, then selects the entry at position 0; like selectMenuItem, it
     * needs the adapter to exist.
     */
    public void reset() {
        menuAdapter.reloadTags();
        selectMenuItem(0);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement TagsMenuListener, or the cast throws
        // ClassCastException.
        this.listener = (TagsMenuListener) getParentFragment();
        MyApplication application = ((MyApplication)activity.getApplication());
        premium |= application.isPremium();
        subscribed |= application.isSubscribed();
        localBroadcast = LocalBroadcastManager.getInstance(activity);

        IntentFilter premiumFilter = new IntentFilter();
        premiumFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        premiumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to false, which leaves the current flags unchanged.
                premium |= intent.getBooleanExtra("extra_premium", false);
                subscribed |= intent.getBooleanExtra("extra_subscribed", false);
                updateMenu();
            }
        };
        // Registered here and unregistered in onDetach, so purchase broadcasts update the menu for
        // as long as the fragment is attached.
        localBroadcast.registerReceiver(premiumReceiver, premiumFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tags_menu, container, false);
        //settings
        View menuSettings = view.findViewById(R.id.menu_settings);
        ((ImageView) menuSettings.findViewById(R.id.menu_item_icon)).setImageResource(R.drawable.btn_settings);
        ((TextView) menuSettings.findViewById(R.id.menu_item_text)).setText(R.string.action_settings);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openSettings();
            }
        });
        //rate app
        View menuRateApp = view.findViewById(R.id.menu_rate_app);
        ((ImageView) menuRateApp.findViewById(R.id.menu_item_icon)).setImageResource(R.drawable.btn_rate_app);
        ((TextView) menuRateApp.findViewById(R.id.menu_item_text)).setText(R.string.str_rate_app);
        menuRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openRating();
            }
        });

        // use a linear layout manager
        menuView = (RecyclerView) view.findViewById(R.id.drawer_menu_list_source);
        menuView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(inflater.getContext());
        menuView.setLayoutManager(layoutManager);
        menuAdapter = new MenuAdapter(getActivity());
        // Tags are loaded before the adapter is attached to the list.
        menuAdapter.reloadTags();
        menuAdapter.setTagClickListener(new MenuAdapter.TagClickListener() {
            @Override
            public void onItemClick(View v, int position, String name) {
                listener.onTagClick(v, position, name);
            }
        });
        // The same parent listener also receives the adapter's account events and is passed again
        // through setCategory in updateMenu.
        menuAdapter.setAccountListener(listener);
        menuView.setAdapter(menuAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter together with the view that displays it; a new adapter is built on
        // the next onCreateView.
        menuAdapter.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        localBroadcast.unregisterReceiver(premiumReceiver);
    }

    /**
     * Implemented by the parent fragment. Only onTagClick, openSettings and openRating are called
     * directly in this file, and the listener is also handed to the adapter.
     */
    public interface TagsMenuListener {
        void openCloud(int cloudId);
        void onTagClick(View view, int position, String tag);
        void showBuyDialogIfNeeded();
        void openSettings();
        void writeToDeveloper();
        void openTranslationInvite();
        void openRating();
    }
}

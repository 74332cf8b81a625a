/*
 * Shows records in a list backed by RecordAdapter and adds a second toolbar for acting on selected
 * items: its navigation button leaves selection and its delete item removes the selected records.
 * onCreateView looks up the views, onActivityCreated wires the toolbar and the list and opens the
 * Realm, and onDestroy closes that Realm. The adapter receives this fragment, which implements
 * ToolbarHost.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.ToolbarHost;
import com.zensatia.dictaphone.adapters.RecordAdapter;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.view.EmptyRecyclerView;

import io.realm.Realm;

/**
 * Lists records with a separate selection toolbar. getSelectedToolbar hands out selectedToolbar, not the
 * plain toolbar.
 */
public class EditPhotosFragment extends Fragment implements ToolbarHost {

    protected EmptyRecyclerView photoList;
    private ImageView emptyView;
    private Toolbar toolbar;
    private Toolbar selectedToolbar;
    private Realm realm;
    /**
     * Created in onActivityCreated; clearSelection and the delete action both use it, so neither
     * may run before that point.
     */
    private RecordAdapter photoAdapter;

    @Override
    public Toolbar getSelectedToolbar() {
        return selectedToolbar;
    }

    /**
     * Leaves selection mode by clearing the adapter's selection and hiding the selection toolbar.
     * showSelectedToolbar shows that toolbar again.
     */
    @Override
    public void hideSelectedToolbar() {
        clearSelection();
        selectedToolbar.setVisibility(View.GONE);
    }

    @Override
    public void showSelectedToolbar() {
        // Only changes visibility; the menu and listeners were attached once in onActivityCreated.
        selectedToolbar.setVisibility(View.VISIBLE);
    }

    public void clearSelection() {
        photoAdapter.clearSelection();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views used here exist only after onCreateView, which the framework runs before
        // onActivityCreated.
        selectedToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectedToolbar();
            }
        });

        selectedToolbar.inflateMenu(R.menu.menu_selected);
        selectedToolbar.setNavigationIcon(R.drawable.ic_back);

        selectedToolbar
                .setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.menu_action_delete:
                                photoAdapter.deleteSelectedItems();
                                break;

                        }

                        // Returns true for every item, so any menu click counts as handled,
                        // including ids other than delete.
                        return true;
                    }
                });

        photoAdapter = new RecordAdapter(getActivity(), this);
        realm = DBHelper.getRealm(getActivity());

        realm.beginTransaction();

        photoList.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        photoList.setLayoutManager(mLayoutManager);
        photoList.setAdapter(photoAdapter);
        photoList.setEmptyView(emptyView);
        photoList.setLongClickable(false);
        photoList.setClickable(false);

        realm.commitTransaction();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_edit_photos, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        selectedToolbar = (Toolbar) rootView.findViewById(R.id.selected_toolbar);
        photoList = (EmptyRecyclerView) rootView.findViewById(R.id.listPhotos);
        emptyView = (ImageView) rootView.findViewById(android.R.id.empty);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // realm is still null if the fragment is destroyed before onActivityCreated ran, hence the
        // check.
        if (realm != null) {
            realm.close();
        }
    }
}

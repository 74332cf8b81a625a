/*
 * Lists recordings in a RecyclerView with an empty-state image, wiring a RecordListAdapter to the
 * host activity, which must implement every callback interface cast in onAttach. Row actions for
 * playback, file info and delete go to the activity through a SelectionCallback, and a selection
 * toolbar from the host deletes the selected records together. Promotional card rows can be swiped
 * away, which removes them and stores a dismissal flag in AppSettings; record rows cannot be
 * swiped. When a tag filter is set, the options menu can delete that tag from Realm or rename it
 * through AddTagDialog, reporting either change to the host.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.adapters.SelectionCallback;
import com.zensatia.dictaphone.util.NameMappedFile;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.view.EmptyRecyclerView;

import io.realm.Realm;

import java.util.List;

/**
 * Setup depends on order: onAttach fills the callback fields, onCreateView finds the list and
 * empty view, and onActivityCreated builds the adapter that most public methods use.
 */
public class RecordingsFilesFragment extends Fragment {

    private static final String TAG = RecordingsFilesFragment.class.getSimpleName();

    private com.zensatia.dictaphone.Tag2 mainCallback;
    private ResultListener navigationCallback;
    private com.zensatia.dictaphone.RecordsHost actionListener;
    private com.zensatia.dictaphone.view.RecordingCallback detailsPanel;
    private com.zensatia.dictaphone.cloud.CloudManager cloudCallback;
    private com.zensatia.dictaphone.SelectionListener itemController;
    private EditNameDialogListener editDialogListener;
    private com.zensatia.dictaphone.ListListener deleteHandler;
    private com.zensatia.dictaphone.ToolbarHost toolbarHost;
    private NameMappedFile selectedRecord = null;
    protected EmptyRecyclerView recordsList;
    private com.zensatia.dictaphone.adapters.RecordListAdapter recordsAdapter;
    private ImageView emptyView;

    /**
     * Null means no tag filter; onCreateOptionsMenu then hides the tag delete and edit actions.
     */
    private String tagName;
    private Handler handler = new Handler();

    /**
     * This and resetPlayback tolerate a call before onActivityCreated has created the adapter.
     */
    public void reloadRecordings() {
        if (recordsAdapter != null) {
            recordsAdapter.reloadRecords();
        }
    }

    /**
     * tagName drives the visibility of the tag actions in onCreateOptionsMenu. Unlike
     * reloadRecordings and resetPlayback, this needs the adapter to exist already.
     */
    public void setTagFilter(String name) {
        tagName = name;
        ((android.support.v7.app.AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        recordsAdapter.setTagFilter(name);
    }

    public void resetPlayback() {
        if (recordsAdapter != null) {
            recordsAdapter.resetPlayback();
        }
    }

    /**
     * Needs the adapter, so calling it before onActivityCreated throws.
     */
    public void clearSelection() {
        recordsAdapter.clearSelection();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // The host owns this toolbar; the back arrow asks the host to hide it again.
        final Toolbar bar = toolbarHost.getSelectedToolbar();
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarHost.hideSelectedToolbar();
            }
        });
        bar.inflateMenu(R.menu.menu_selected);
        bar.setNavigationIcon(R.drawable.ic_back);
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the delete action is handled, and every click on this toolbar is reported
                // as consumed.
                switch (menuItem.getItemId()) {
                    case R.id.menu_action_delete:
                        AnalyticsTracker.getInstance(activity)
                                .sendEvent("Play", "Menu action delete", null);
                        // The adapter tracks the selection; the whole list goes to the host's
                        // delete handler in one call.
                        List<NameMappedFile> selectedRecords = recordsAdapter.getSelectedRecords();
                        deleteHandler.deleteRecordings(selectedRecords);
                        break;
                }
                return true;
            }
        });
        // The adapter receives the toolbar host so its selection changes can drive the selected
        // toolbar.
        recordsAdapter = new com.zensatia.dictaphone.adapters.RecordListAdapter(activity,
                toolbarHost);
        recordsAdapter.setCloudListener(cloudCallback);
        recordsAdapter.setFragmentHost(editDialogListener);
        // Bridges adapter row actions to the host Activity's controller, details panel and
        // delete handler.
        recordsAdapter.setSelectionListener(new SelectionCallback() {

            @Override
            public void stopPlayback() {
                itemController.stopPlayback();
            }

            @Override
            public boolean togglePlay(NameMappedFile file) {
                return itemController.togglePlay(file);
            }

            @Override
            public void openFileInfo(NameMappedFile file) {
                detailsPanel.setMappedFile(file);
            }

            @Override
            public void delete(NameMappedFile file) {
                // Playback is stopped before the file is handed to the delete handler, so a file
                // is not removed while playing.
                itemController.stopPlayback();
                deleteHandler.deleteRecording(file, true);
            }
        });
        recordsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recordsList.setLayoutManager(layoutManager);
        recordsList.setAdapter(recordsAdapter);
        recordsList.setEmptyView(emptyView);
        // The list itself takes no clicks or long clicks; taps go to the row views.
        recordsList.setLongClickable(false);
        recordsList.setClickable(false);

        // swipe left or right dismisses the promo cards
        ItemTouchHelper.SimpleCallback touchHelper =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    // Returning false means rows are never reordered by dragging.
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder v,
                                                       RecyclerView.ViewHolder v1) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                        // ItemTouchHelper passes the swipe direction, not a position, as the
                        // second argument, so the row index comes from the view holder. Each card
                        // type removes its row, notifies the adapter after removal so its count
                        // matches, and stores its own dismissal code (5, 2, 3 or 4) so it stays
                        // dismissed.
                        int pos = viewHolder.getAdapterPosition();
                        if (viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.ShareViewHolder) {
                            recordsAdapter.removeRow(pos);
                            recordsAdapter.notifyItemRemoved(pos);
                            AppSettings.getInstance(getActivity())
                                    .setSocialLikeDismissed(5, true);
                        }
                        if (viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.GoogleViewHolder) {
                            recordsAdapter.removeRow(pos);
                            recordsAdapter.notifyItemRemoved(pos);
                            AppSettings.getInstance(getActivity())
                                    .setSocialLikeDismissed(2, true);
                        }
                        if (viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.FacebookViewHolder) {
                            recordsAdapter.removeRow(pos);
                            recordsAdapter.notifyItemRemoved(pos);
                            AppSettings.getInstance(getActivity())
                                    .setSocialLikeDismissed(3, true);
                        }
                        if (viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.RateAppViewHolder) {
                            recordsAdapter.removeRow(pos);
                            recordsAdapter.notifyItemRemoved(pos);
                            AppSettings.getInstance(getActivity())
                                    .setSocialLikeDismissed(4, true);
                        } else if (viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.RecordViewHolder) {
                        }
                    }

                    // Card rows get the LEFT and RIGHT directions given to the constructor; any
                    // other row, including recordings, returns 0 and cannot be swiped.
                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        if (viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.ShareViewHolder
                                || viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.GoogleViewHolder
                                || viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.FacebookViewHolder
                                || viewHolder instanceof com.zensatia.dictaphone.adapters.RecordListAdapter.RateAppViewHolder) {
                            return super.getSwipeDirs(recyclerView, viewHolder);
                        } else {
                            return 0;
                        }
                    }
                };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recordsList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Assumes onActivityCreated created the adapter before the view is torn down.
        recordsAdapter.release();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the activity does not implement that interface,
        // so the host must implement all of them.
        mainCallback = (com.zensatia.dictaphone.Tag2) activity;
        navigationCallback = (ResultListener) activity;
        actionListener = (com.zensatia.dictaphone.RecordsHost) activity;
        itemController = (com.zensatia.dictaphone.SelectionListener) activity;
        detailsPanel = (com.zensatia.dictaphone.view.RecordingCallback) activity;
        cloudCallback = (com.zensatia.dictaphone.cloud.CloudManager) activity;
        editDialogListener = (EditNameDialogListener) activity;
        deleteHandler = (com.zensatia.dictaphone.ListListener) activity;
        toolbarHost = (com.zensatia.dictaphone.ToolbarHost) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_player_fragment, menu);
        boolean tagSelected = tagName != null;
        menu.findItem(R.id.action_tag_delete)
                .setVisible(tagSelected);
        menu.findItem(R.id.action_tag_edit)
                .setVisible(tagSelected);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                   Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_player, container, false);
        recordsList = (EmptyRecyclerView) inflate.findViewById(R.id.listRecords);
        emptyView = (ImageView) inflate.findViewById(android.R.id.empty);
        return inflate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.action_tag_delete:
                // The Realm is opened for this one delete, and the tag with the current filter
                // name is removed inside a single transaction before the Realm is closed and the
                // host is told.
                Realm realm = DBHelper.getRealm(activity);
                realm.beginTransaction();
                Tag tag = realm.where(Tag.class)
                                                                       .equalTo("name", tagName)
                                                                       .findFirst();
                tag.removeFromRealm();
                realm.commitTransaction();
                realm.close();
                navigationCallback.onTagRemoved(tagName);
                return true;
            case R.id.action_tag_edit:
                FragmentManager fragmentManager = activity.getFragmentManager();
                AddTagDialog dialog = new AddTagDialog();
                Bundle args = new Bundle();
                // The current tag name goes to the dialog as extra_tag_name, so it opens for that
                // tag.
                if (tagName != null) {
                    args.putString("extra_tag_name", tagName);
                }
                dialog.setArguments(args);
                dialog.setEditTagsDialogListener(new AddTagDialog.SetTagsDialogListener() {
                    @Override
                    public void onFinishSetTagDialog(String name) {
                        // The host receives the name the dialog returns.
                        navigationCallback.onTagEdited(name);
                    }
                });
                dialog.show(fragmentManager, "AddTagDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}

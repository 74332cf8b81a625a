/*
 * Builds and displays a list of stored recordings, grouped under date headers, with at most one
 * promotional row at the top. reloadRecords queries Realm for Record entries not flagged deleted
 * (optionally limited to one tag), newest modified first, and flattens them into rows;
 * onCreateViewHolder and onBindViewHolder turn each row's viewType into a layout and holder.
 * Playback is shown through two shared fields, playState and playingPosition, changed by local
 * broadcasts and by startPlayback; only the row at playingPosition with state 6 shows a pause
 * icon. Record rows are made selectable through SelectionHelper; while selection mode is on,
 * playback stops and per-row buttons are ignored. The receiver registered in the constructor stays
 * registered until release is called.
 */
package com.zensatia.dictaphone.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bejibx.android.recyclerview.selection.HolderClickObserver;
import com.bejibx.android.recyclerview.selection.SelectionHelper;
import com.bejibx.android.recyclerview.selection.SelectionObserver;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;
import com.google.android.gms.plus.PlusOneButton;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.PermissionUtils;
import com.zensatia.audiorecorder.TimeFormatter;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.ToolbarHost;
import com.zensatia.dictaphone.cloud.CloudManager;
import com.zensatia.dictaphone.cloud.CloudProviderMap;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.DialogUtils;
import com.zensatia.dictaphone.fragments.EditNameDialogListener;
import com.zensatia.dictaphone.util.AppUtils;
import com.zensatia.dictaphone.util.NameMappedFile;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as observer of its own SelectionHelper, so selection changes arrive in
 * onSelectableChanged and onSelectedChanged; the holder click callbacks do nothing, and the
 * long-click callback returns false.
 */
public class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HolderClickObserver, SelectionObserver {
    private static final String TAG = RecordListAdapter.class.getName();

    /**
     * Flat list in display order whose index is the adapter position, so playingPosition and the
     * selection helper's positions refer to it; reloadRecords replaces it as a whole.
     */
    private List<ListRow> rows = new ArrayList<>();
    /**
     * Set to 6 on a start broadcast, 0 on stop and 2 on pause; binding tests only for 6, which
     * draws the pause icon on the playing row.
     */
    private int playState;
    /**
     * -1 means no row; getRow returns null for it, and no row can match it when binding.
     */
    private int playingPosition = -1;
    /**
     * Set by reloadRecords from the play storage setting; RecordRow file names are resolved
     * against its current value.
     */
    private File recordsDir;
    /**
     * Null means all non-deleted records are listed; otherwise only records with a tag of this
     * name.
     */
    private String tagFilter;
    /**
     * Only ever OR'ed towards true by purchase broadcasts, so once true it stays true for this
     * adapter.
     */
    private boolean paid;
    /**
     * Optional callback; every use checks it for null and skips the action when it is unset.
     */
    private SelectionCallback selectionListener;
    private CloudManager cloudListener;
    private EditNameDialogListener fragmentHost;

    /**
     * Static, so each new adapter overwrites it; RateAppViewHolder reads it to tint its two
     * buttons.
     */
    private static int accentColor;
    private final LayoutInflater inflater;
    private final SelectionHelper selectionManager;
    private final PurchaseReceiver playbackReceiver;
    private ToolbarHost toolbarHost;
    private Activity activity;
    private final CloudProviderMap cloudProviders;
    /**
     * Read once at construction, so an app installed later is only seen by a new adapter.
     */
    private final boolean showGoogle;
    private final boolean showFacebook;

    public RecordListAdapter(Activity activity, ToolbarHost toolbarHost) {
        this.activity = activity;
        this.toolbarHost = toolbarHost;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        selectionManager = new SelectionHelper();
        // The adapter observes the helper it owns, so selection mode and per-item checks come back
        // into this class.
        selectionManager.registerSelectionObserver(this);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_START_PLAY");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_STOP_PLAY");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_PAUSE_PLAY");
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        playbackReceiver = new PurchaseReceiver();
        // Kept registered until release; until then the adapter and its activity stay reachable
        // from the broadcast manager.
        broadcastManager.registerReceiver(playbackReceiver, intentFilter);

        cloudProviders = ((MyApplication) this.activity.getApplicationContext()).getCloudProviderMap();
        accentColor = this.activity.getResources().getColor(R.color.light_red_accent);

        showGoogle = AppUtils.isGooglePlusInstalled(this.activity);
        showFacebook = AppUtils.isFacebookInstalled(this.activity);

        // Runs last because it reads showGoogle and showFacebook, which must already be set;
        // tagFilter is still null here, so all records load.
        reloadRecords();
    }

    /**
     * Unregisters the receiver the constructor registers; the fragment calls it when its list goes
     * away, so the adapter and its activity are no longer held and sent broadcasts.
     */
    public void release() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(playbackReceiver);
    }

    /**
     * Base row type; each subclass sets viewType in its constructor, and getItemViewType returns
     * it unchanged.
     */
    public class ListRow {
        protected int viewType;
    }

    public class HeaderRow extends ListRow {
        String date = "";

        public HeaderRow() {
            viewType = 0;
        }
    }

    /**
     * One recording; name is the file name inside recordsDir, and an empty location hides the
     * location view.
     */
    public class RecordRow extends ListRow {
        String label = "";
        String name;
        long duration;
        public String location = "";

        public RecordRow() {
            viewType = 1;
        }

        /**
         * Builds a new file object on each call from the adapter's current recordsDir, not the
         * directory in effect when the row was created.
         */
        public NameMappedFile getRecordFile() {
            return new NameMappedFile(recordsDir, name);
        }
    }

    public class GoogleRow extends ListRow {
        public GoogleRow() {
            viewType = 2;
        }
    }

    public class FacebookRow extends ListRow {
        public FacebookRow() {
            viewType = 3;
        }
    }

    public class RateAppRow extends ListRow {
        public RateAppRow() {
            viewType = 4;
        }
    }

    public class ShareRow extends ListRow {
        public ShareRow() {
            viewType = 5;
        }
    }

    /**
     * Leaves rows unchanged; removeRow or a later reloadRecords must update the list, and nothing
     * happens at all without a selection listener.
     */
    private void removeRecord(RecordRow recordRow, int position) {
        NameMappedFile file = recordRow.getRecordFile();
        if (selectionListener != null) {
            // Playback is stopped only when the removed row is the one at playingPosition. The
            // file is always deleted.
            if (playingPosition == position) {
                selectionListener.stopPlayback();
            }
            selectionListener.delete(file);
        }
    }

    /**
     * Formats str_selected with the count, e.g. 3 selected items give the string with 3 filled in.
     */
    private void showSelectedCount(int count) {
        toolbarHost.getSelectedToolbar().setTitle(activity.getString(R.string.str_selected, count));
    }

    /**
     * Returns 0 while rows is null.
     */
    @Override
    public int getItemCount() {
        return (rows != null ? rows.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes whenever rows before it are added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Logger.debug("onBindViewHolder getItemViewType position : " + position);
        return rows.get(position).viewType;
    }

    /**
     * Values outside 0 to 5 return null; only record holders are wrapped by the selection helper,
     * so only record rows can be selected.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder v = null;
        View view1;
        switch (viewType) {
            case 0:
                Logger.debug("onCreateViewHolder HEADER");
                view1 = inflater.inflate(R.layout.row_audio_header, parent, false);
                v = new HeaderViewHolder(view1);
                break;
            case 1:
                Logger.debug("onCreateViewHolder AUDIO");
                view1 = inflater.inflate(R.layout.row_audio_record, parent, false);
                // Wrapping lets SelectionHelper handle clicks on the holder and track its checked
                // state.
                v = selectionManager.wrapSelectable(new RecordViewHolder(view1));
                break;
            case 2:
                Logger.debug("onCreateViewHolder AUDIO");
                view1 = inflater.inflate(R.layout.row_audio_social_google, parent, false);
                v = new GoogleViewHolder(view1);
                break;
            case 3:
                Logger.debug("onCreateViewHolder AUDIO");
                view1 = inflater.inflate(R.layout.row_audio_social_facebook, parent, false);
                v = new FacebookViewHolder(view1);
                break;
            case 4:
                Logger.debug("onCreateViewHolder AUDIO");
                view1 = inflater.inflate(R.layout.row_audio_rate_app, parent, false);
                v = new RateAppViewHolder(view1);
                break;
            case 5:
                Logger.debug("onCreateViewHolder AUDIO");
                view1 = inflater.inflate(R.layout.row_audio_share_voicechanger, parent, false);
                v = new ShareViewHolder(view1);
                break;
        }
        return v;
    }

    @Override
    public void onHolderClick(RecyclerView.ViewHolder holder) {
    }

    /**
     * Click listeners are recreated on each bind and capture row and position from that moment;
     * every method here that changes rows or playback calls notifyDataSetChanged, except
     * removeRow, whose caller must notify.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0:
                Logger.debug("onBindViewHolder HEADER");
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                String date = ((HeaderRow) getRow(position)).date;
                headerViewHolder.titleView.setText(date);
                break;
            case 1:
                Logger.debug("onBindViewHolder AUDIO");
                final RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
                final RecordRow row = (RecordRow) getRow(position);
                String name = row.name;
                recordViewHolder.nameView.setText(name);
                recordViewHolder.durationView.setText(TimeFormatter.formatDuration(row.duration));
                // INVISIBLE rather than GONE keeps the location's space, so rows with and without
                // a location keep the same layout.
                if (TextUtils.isEmpty(row.location)) {
                    recordViewHolder.locationView.setVisibility(TextView.INVISIBLE);
                } else {
                    recordViewHolder.locationView.setVisibility(TextView.VISIBLE);
                }
                recordViewHolder.locationView.setText(row.location);
                recordViewHolder.playImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing while selectionManager.isSelectable() returns true. The info button
                        // and row menu below use the same check.
                        if (!selectionManager.isSelectable()) {
                            startPlayback(row, position, -1);
                        }
                    }
                });

                // For example, after a start broadcast with playingPosition 3, row 3 shows the
                // pause icon and every other record row shows play.
                if (playState == 6 && playingPosition == position) {
                    recordViewHolder.playImage.setImageResource(R.drawable.btn_pause_list);
                } else {
                    recordViewHolder.playImage.setImageResource(R.drawable.btn_play_list);
                }

                recordViewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionListener != null && !selectionManager.isSelectable()) {
                            selectionListener.openFileInfo(row.getRecordFile());
                        }
                    }
                });
                recordViewHolder.menuToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (!selectionManager.isSelectable()) {
                            onMenuItemClicked(item, row, position);
                        }
                        return true;
                    }
                });
                ((Checkable) holder.itemView).setChecked(selectionManager.isItemSelected(position));
                // Ties the wrapped holder to its current position so the helper's click handling
                // and selection use the right index.
                selectionManager.bindHolder(recordViewHolder, position);
                break;
            // Promotional rows carry no per-row data; their holders configure themselves in their
            // constructors. The rate-app row has no case of its own, so it reaches default.
            case 2:
                Logger.debug("onBindViewHolder SOCIAL_GOOGLE");
                final GoogleViewHolder googleViewHolder = (GoogleViewHolder) holder;
                final GoogleRow googleRow = (GoogleRow) getRow(position);
                break;
            case 3:
                Logger.debug("onBindViewHolder SOCIAL_GOOGLE");
                final FacebookViewHolder facebookViewHolder = (FacebookViewHolder) holder;
                final FacebookRow facebookRow = (FacebookRow) getRow(position);
                break;
            case 5:
                Logger.debug("onBindViewHolder SOCIAL_GOOGLE");
                final ShareViewHolder shareViewHolder = (ShareViewHolder) holder;
                final ShareRow shareRow = (ShareRow) getRow(position);
                break;
            default:
                Logger.debug("onBindViewHolder default");
                break;
        }
    }

    @Override
    public boolean onHolderLongClick(RecyclerView.ViewHolder holder) {
        return false;
    }

    /**
     * The view's checked state follows the helper; when the last item is unchecked, clearSelection
     * turns selection mode off. The title is still updated, to 0 in that case.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, boolean checked) {
        ((Checkable) viewHolder.itemView).setChecked(checked);

        int count = getSelectionManager().getSelectedItemsCount();
        if (count == 0) {
            clearSelection();
        }
        showSelectedCount(count);
    }

    /**
     * Maps the three playback actions to play states and records purchase status; each playback
     * action redraws every row through setPlayState.
     */
    public class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zensatia.dictaphone.ACTION_START_PLAY".equals(action)) {
                setPlayState(6);
            } else if ("com.zensatia.dictaphone.ACTION_STOP_PLAY".equals(action)) {
                setPlayState(0);
            } else if ("com.zensatia.dictaphone.ACTION_PAUSE_PLAY".equals(action)) {
                setPlayState(2);
            } else if ("com.zensatia.dictaphone.ACTION_SEND_PURCHASE".equals(action)) {
                // Either extra being true makes paid true; a later broadcast with both false does
                // not reset it.
                paid |= intent.getBooleanExtra("extra_premium", false);
                paid |= intent.getBooleanExtra("extra_subscribed", false);
                Logger.debug("checkPaid ACTION_SEND_PURCHASE mPaid: " + paid);
            }
        }
    }

    /**
     * Playback changes only when there is no selection listener or its togglePlay accepts the
     * file; a refusal leaves both playingPosition and playState unchanged.
     */
    public void startPlayback(RecordRow row, int position, int startPosition) {
        boolean canPlay = true;
        if (selectionListener != null) {
            canPlay = selectionListener.togglePlay(row.getRecordFile());
        }
        if (canPlay) {

            // Example: tapping row 4 while playState is 0 sets playingPosition 4 and state 6;
            // tapping it again sets state 2, and the icon returns to play.
            setPlayingPosition(position);
            // Toggles between 6 and 2 for the chosen row. Playback starts only when no selection
            // listener is set, or when the listener's togglePlay accepts the row's file.
            if (playState == 6) {
                setPlayState(2);
            } else {
                setPlayState(6);
            }
        }
    }

    public void setFragmentHost(EditNameDialogListener fragmentHost) {
        this.fragmentHost = fragmentHost;
    }

    public void setCloudListener(CloudManager cloudListener) {
        this.cloudListener = cloudListener;
    }

    public void setSelectionListener(SelectionCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Reloads right away; passing null returns to the unfiltered list.
     */
    public void setTagFilter(String tag) {
        tagFilter = tag;
        reloadRecords();
    }

    /**
     * Turning selection on shows the selection toolbar, stops playback and sets its title to count
     * 0. The toolbar fades in while sliding down 300 pixels over 200 ms, and each child slides in
     * after a 300 ms delay. Turning selection off only hides the toolbar.
     */
    @Override
    public void onSelectableChanged(boolean enabled) {
        if (enabled) {
            toolbarHost.showSelectedToolbar();
            if (selectionListener != null) {
                selectionListener.stopPlayback();
            }
            Toolbar toolbar = toolbarHost.getSelectedToolbar();
            showSelectedCount(0);
            int toolbarItemCount = toolbar.getChildCount();
            toolbar.setAlpha(0);
            toolbar.setTranslationY(-300);
            toolbar.animate().setDuration(200).translationY(0).alpha(1);
            for (int i = 0; i < toolbarItemCount; i++) {
                View toolbarChild = toolbar.getChildAt(i);
                toolbarChild.setTranslationY(-300);
                toolbarChild.animate().setStartDelay(300).setDuration(200).translationY(0);
            }
        } else {
            toolbarHost.hideSelectedToolbar();
        }
    }

    /**
     * Returns false for every item, handled or not; without an activity nothing runs.
     */
    public boolean onMenuItemClicked(MenuItem item, RecordRow row, int position) {
        if (activity == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.menu_action_share: {
                File file = row.getRecordFile();
                // The share intent carries a file URI built from the absolute path, with a share
                // description text and a chooser title.
                Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT,
                        activity.getString(R.string.share_description));
                activity.startActivity(Intent.createChooser(intent,
                        "Share Audio Record"));
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action share", null);
            }
            break;
            case R.id.menu_external_player: {
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action external player", null);
                File file = row.getRecordFile();
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The external player intent targets the file URI with an audio type so the system
                // can pick a matching app.
                intent.setDataAndType(Uri.fromFile(file), "audio/*");
                activity.startActivity(intent);
            }
            break;
            case R.id.menu_action_delete:
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action delete", null);
                removeRecord(row, position);
                break;
            case R.id.menu_action_sync:
                // The upload runs only after a cloud listener has been set, but it goes through
                // cloudProviders.
                if (cloudListener != null) {
                    File file = row.getRecordFile();
                    // Sends the one file to every provider held in the cloud provider map.
                    cloudProviders.uploadToAll(file);
                }
                break;
            case R.id.menu_action_rename: {
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action rename", null);
                File file = row.getRecordFile();
                // The rename dialog reports back through fragmentHost, which may be null if
                // setFragmentHost was never called.
                DialogUtils.createEditNameDialog(activity, file, fragmentHost);
            }
            break;
            case R.id.menu_action_edit_tags: {
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action rename", null);
                File file = row.getRecordFile();
                DialogUtils.createEditTagsDialog(activity, file, fragmentHost);
            }
            break;
        }

        return false;
    }

    /**
     * With playingPosition -1 no row matches during binding, so every row shows the play icon even
     * though the state is set to 6.
     */
    public void resetPlayback() {
        playState = 6;
        playingPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds rows from the database and re-finds the playing row by name so playback stays
     * marked after records are added or removed.
     */
    public void reloadRecords() {
        // The whole reload runs only when hasStoragePermission returns true. Otherwise rows and
        // recordsDir keep their previous values.
        if (PermissionUtils.hasStoragePermission(activity)) {
            AppSettings appSettings = AppSettings.getInstance(activity);
            String playStorage = appSettings.getPlayStorage();
            recordsDir = new File(playStorage);

            if (!recordsDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                recordsDir.mkdirs();
            }
            // The Realm instance is opened here and closed at the end; results are read only in
            // between.
            Realm realm = DBHelper.getRealm(activity);

            final RealmResults<Record> files;
            if (tagFilter == null) {
                // findAllSorted with false sorts descending, so the most recently modified record
                // comes first.
                files = realm.where(Record.class)
                        .equalTo("deleted", false)
                        .findAllSorted("modified", false);
            } else {
                // Filters through the tags link by tag name, together with the deleted flag.
                files = realm.where(Record.class)
                        .equalTo("tags.name", tagFilter)
                        .equalTo("deleted", false)
                        .findAllSorted("modified", false);
            }
            // The playing row is looked up in the list before it is rebuilt
            ListRow playingRow = getRow(playingPosition);
            // Only a record row has a name that can be matched in the rebuilt list; any other row,
            // or none, gives null.
            RecordRow selectedRow = playingRow instanceof RecordRow ? (RecordRow) playingRow : null;
            rows = new ArrayList<>();
            // Adds at most one promotion: the first candidate not dismissed, in order 5, 4, 3, 2,
            // with rising open-count limits. Example: count 2, promotions 5 and 4 dismissed, and
            // Facebook installed gives a FacebookRow; without Facebook, count 2 fails the Google
            // row's limit of more than 2, so no promotion is added.
            int count = appSettings.getAppOpenCount();
            if (!appSettings.isSocialLikeDismissed(5)) {
                rows.add(new ShareRow());
            } else if (count > 0 && !appSettings.isSocialLikeDismissed(4)) {
                rows.add(new RateAppRow());
            } else if (count > 1 && !appSettings.isSocialLikeDismissed(3) && showFacebook) {
                rows.add(new FacebookRow());
            } else if (count > 2 && !appSettings.isSocialLikeDismissed(2) && showGoogle) {
                rows.add(new GoogleRow());
            }
            int newPlayingPosition = -1;
            if (files != null) {

                int recordCount = files.size();
                // Starts at -1, which no day-of-year equals, so the first record always gets a
                // header; a new header follows whenever the day-of-year changes between
                // consecutive records.
                int day = -1;
                Calendar calendar = Calendar.getInstance();

                for (int i = 0; i < recordCount; i++) {
                    Record record = files.get(i);
                    RecordRow recordRow = new RecordRow();
                    recordRow.name = record.getName();
                    recordRow.duration = record.getDuration();
                    recordRow.location = record.getLocationName();
                    Date modified = record.getModified();
                    calendar.setTime(modified);
                    int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                    if (currentDay != day) {
                        HeaderRow headerRow = new HeaderRow();
                        // Header text uses the default locale's date format.
                        headerRow.date = SimpleDateFormat.getDateInstance().format(modified);
                        rows.add(headerRow);
                        day = currentDay;
                    }
                    rows.add(recordRow);
                    // Matches by name, so the playing row is found at its new index; e.g. a new
                    // record placed above moves it from 3 to 4. With duplicate names the last
                    // match wins.
                    if (selectedRow != null && selectedRow.name != null && selectedRow.name.equals(record.getName())) {
                        newPlayingPosition = rows.size() - 1;
                    }
                }
                // If the playing record is gone, playback is cleared to position -1 and state 0;
                // both only happen when the query returned results.
                if (newPlayingPosition == -1) {
                    setPlayingPosition(-1);
                    setPlayState(0);
                } else {
                    setPlayingPosition(newPlayingPosition);
                }
            }
            // Rows hold copied names, durations and locations, so they stay usable after the Realm
            // is closed.
            realm.close();
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify or adjust playingPosition; the caller must call a notify method so the
     * RecyclerView matches rows.
     */
    public void removeRow(int position) {
        rows.remove(position);
    }

    public SelectionHelper getSelectionManager() {
        return selectionManager;
    }

    /**
     * Returns null for any index outside the list, including -1, which callers such as
     * reloadRecords rely on.
     */
    public ListRow getRow(int position) {
        if (position >= 0 && position < rows.size()) {
            return rows.get(position);
        }
        return null;
    }

    /**
     * Turning selection off happens only if it is on.
     */
    public void clearSelection() {
        if (selectionManager.isSelectable()) {
            selectionManager.setSelectable(false);
        }
    }

    /**
     * Redraws every row, which also applies any playingPosition change made just before.
     */
    public void setPlayState(int playState) {
        this.playState = playState;
        notifyDataSetChanged();
    }

    /**
     * Casts each selected position to RecordRow; this holds because only record holders are made
     * selectable. The list follows the helper's order of selected items.
     */
    public List<NameMappedFile> getSelectedRecords() {
        List<NameMappedFile> result = new ArrayList<>();
        for (Integer position : selectionManager.getSelectedItems()) {
            RecordRow row = (RecordRow) getRow(position);
            result.add(row.getRecordFile());
        }
        return result;
    }

    /**
     * Does not notify; callers follow it with setPlayState or notifyDataSetChanged so the icons
     * update.
     */
    public void setPlayingPosition(int position) {
        this.playingPosition = position;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_header_title);
        }
    }

    /**
     * Holds the record row's views; the row menu is inflated once per holder, not on each bind.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView durationView;
        private final TextView locationView;
        private final LinearLayout containerView;
        private final ImageView playImage;
        private final ImageView infoButton;
        private final Toolbar menuToolbar;

        public RecordViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.row_file_name);
            durationView = (TextView) view.findViewById(R.id.row_duration);
            locationView = (TextView) view.findViewById(R.id.row_location);
            containerView = (LinearLayout) view.findViewById(R.id.row_main_container);
            playImage = (ImageView) view.findViewById(R.id.row_img_play);
            infoButton = (ImageView) view.findViewById(R.id.row_btn_info);
            menuToolbar = (Toolbar) view.findViewById(R.id.toolbar);
            menuToolbar.inflateMenu(R.menu.menu_row_play);
        }
    }

    /**
     * Sets up the +1 button once when the holder is created, with request code 0; binding changes
     * nothing.
     */
    public static class GoogleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public PlusOneButton plusOneButton;

        public GoogleViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_social_title);
            plusOneButton = (PlusOneButton) view.findViewById(R.id.follow_us_button_google);
            // Initialize the PlusOneButton with URL to the page you're flagging
            // with +1.
            String url = "https://plus.example/sample-app-page/posts";
            plusOneButton.initialize(url, 0);
        }

    }

    /**
     * Sets the like target and the share link content once when the holder is created; binding
     * changes nothing.
     */
    public static class FacebookViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public LikeView likeButton;
        public ShareButton shareButton;

        public FacebookViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_social_title);
            likeButton = (LikeView) view.findViewById(R.id.follow_us_button_fb);
            likeButton.setObjectIdAndType("https://www.facebook.example/sample-app-page", LikeView.ObjectType.OPEN_GRAPH);

            String url = "https://www.facebook.example/sample-app-page";
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
            shareButton = (ShareButton) view.findViewById(R.id.fb_share_button);
            shareButton.setShareContent(content);
        }

    }

    /**
     * Non-static because its button listeners use the adapter's activity; it also reads the static
     * accentColor.
     */
    public class RateAppViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public RatingBar ratingBar;
        private final AppCompatButton rateButton;
        private final AppCompatButton writeButton;

        public RateAppViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_social_title);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            rateButton = (AppCompatButton) view.findViewById(R.id.buttonRateMe);
            writeButton = (AppCompatButton) view.findViewById(R.id.buttonWriteToDeveloper);
            // A single state set with no states matches every view state, so the accent tint
            // applies in all states.
            ColorStateList colors = new ColorStateList(new int[][]{new int[0]}, new int[]{accentColor});
            rateButton.setSupportBackgroundTintList(colors);
            writeButton.setSupportBackgroundTintList(colors);
            // Shows one button by rating: 4 or more shows rate, above 0 shows write, and 0 hides
            // both; e.g. 3 stars show only the write button.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {

                    if (rating >= 4.0) {
                        rateButton.setVisibility(View.VISIBLE);
                        writeButton.setVisibility(View.GONE);
                    } else if (rating > 0.0) {
                        writeButton.setVisibility(View.VISIBLE);
                        rateButton.setVisibility(View.GONE);
                    } else {
                        writeButton.setVisibility(View.GONE);
                        rateButton.setVisibility(View.GONE);
                    }
                }
            });
            // The listener is attached before setRating, so when the initial 5 changes the value
            // it goes through the same rule and shows the rate button.
            ratingBar.setStepSize(1);
            ratingBar.setRating(5);

            bindButtons();
        }


        private void bindButtons() {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.rateApp(activity);
                }
            });

            writeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.goToMail(activity);
                }
            });
        }

    }

    /**
     * Tapping the button opens a store link and marks promotion 5 as dismissed, so the next
     * reloadRecords picks the next candidate; the row stays visible until then.
     */
    public class ShareViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public AppCompatButton emailButton;

        public ShareViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_social_title);
            emailButton = (AppCompatButton) view.findViewById(R.id.buttonEmail);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("market://details?id=com.example.voicechanger");
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    AppSettings appSettings = AppSettings.getInstance(activity);
                    appSettings.setSocialLikeDismissed(5, true);
                }
            });
        }

    }
}

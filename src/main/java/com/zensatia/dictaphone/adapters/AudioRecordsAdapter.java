/*
 * Feeds a RecyclerView with the recordings whose deleted flag is false, read from Realm and
 * ordered by modified date, newest first. A date header comes before each run of records from one
 * day, and at most one promotional row (rate, Facebook or Google+) sits above them. reinitData
 * rebuilds the flat mItems list of RowItem subclasses, and each item's type field picks the holder
 * that is created and bound. Play, info, rename, tag and delete actions go out through
 * OnClickRecordingCallback or EditNameDialogListener. mState and mCurrentItemPos are set by play
 * clicks and by local broadcasts, and they decide which row shows the pause icon. SelectionHelper
 * adds a multi-select mode that stops playback and shows a separate toolbar.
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
import com.zensatia.dictaphone.ISelectedToolbar;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.cloud.CloudContainer;
import com.zensatia.dictaphone.cloud.CloudHelper;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.DialogUtils;
import com.zensatia.dictaphone.fragments.EditNameDialogListener;
import com.zensatia.dictaphone.util.AppUtils;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.Permission;
import com.zensatia.wear.service.utils.StorageSettings;
import com.zensatia.wear.service.utils.TimerFormat;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The adapter is also the SelectionHelper's click and selection observer, so the selection mode
 * changes the toolbar and playback from inside this class.
 */
public class AudioRecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements HolderClickObserver, SelectionObserver {

    private static final String TAG = AudioRecordsAdapter.class.getName();
    /**
     * Mixed rows in display order: an optional promotional row first, then header and audio items
     * interleaved. Positions in this list are the adapter positions that mCurrentItemPos and the
     * selection helper use.
     */
    private List<RowItem> mItems = new ArrayList<>();
    private final LayoutInflater mInflater;
    /**
     * Directory that every AudioItem.getFile resolves its name against. It is read at call time,
     * so changing it changes where existing items point.
     */
    private File mCurDir;
    /**
     * Tag filter for reinitData; null means all records.
     */
    private String mCurTag;
    /**
     * Playback state shown by the rows: the start broadcast sets 6, the stop broadcast sets 0 and
     * the pause broadcast sets 2. A row shows the pause icon only while this is 6 and the row's
     * position equals mCurrentItemPos.
     */
    private int mState;
    /**
     * Adapter position of the row being played, or -1 for none; getItem returns null for -1, so
     * lookups stay in range.
     */
    private int mCurrentItemPos = -1;
    private OnClickRecordingCallback clickPlayCallback;
    private EditNameDialogListener onClickEditCalback;
    private final SelectionHelper mSelectionHelper;
    private Activity mActivity;
    private final CloudContainer cloudContainer;
    private CloudHelper cloudHelper;
    /**
     * Registered in the constructor and removed only by release; until then the broadcast manager
     * holds this adapter.
     */
    private final CommandBroadcastReceiver mReceiver;
    /**
     * Static so the static-free RateAppViewHolder tint can read it; each constructor call
     * overwrites it with the accent color.
     */
    private static int colorRed;
    private final boolean googlePlusInstalled;
    private final boolean facebbockInstalled;
    private ISelectedToolbar selectedToolbar;


    /**
     * Builds the selection helper and receiver, looks up the cloud container and installed social
     * apps, then loads the list. reinitData runs last because it reads the install flags set just
     * before it.
     */
    public AudioRecordsAdapter(Activity context, ISelectedToolbar selectedToolbar) {
        super();
        this.mActivity = context;
        this.selectedToolbar = selectedToolbar;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectionHelper = new SelectionHelper();
        // Registering before any holder is wrapped means selection callbacks reach this adapter
        // from the first bind.
        mSelectionHelper.registerSelectionObserver(this);
        // Create filter for the broadcast intent
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The three actions map to the playback states set in CommandBroadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zensatia.dictaphone.ACTION_START_PLAY");
        filter.addAction("com.zensatia.dictaphone.ACTION_STOP_PLAY");
        filter.addAction("com.zensatia.dictaphone.ACTION_PAUSE_PLAY");
        // Instantiates a new CommandBroadcastReceiver
        mReceiver = new CommandBroadcastReceiver();
        // Register the broadcast receiver
        manager.registerReceiver(mReceiver, filter);
        // The cast requires the application object to be MyApplication.
        cloudContainer = ((MyApplication) mActivity.getApplicationContext()).getCloudContainer();
        colorRed = mActivity.getResources().getColor(R.color.colorAccent);
        googlePlusInstalled = AppUtils.isGooglePlusInstalled(mActivity);
        facebbockInstalled = AppUtils.isFacebookInstalled(mActivity);
        reinitData();
    }

    /**
     * Unregisters the receiver the constructor registers; the owner calls it when it discards the
     * adapter, so the adapter and its activity are no longer held and sent broadcasts.
     */
    public void release() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
    }

    public void setOnClickEditCalback(EditNameDialogListener callback) {
        this.onClickEditCalback = callback;
    }

    /**
     * Clears the current row by setting the position to -1. No row matches -1, so after the full
     * refresh every row shows the play icon whatever mState holds.
     */
    public void clearPlayer() {
        mState = 6;
        mCurrentItemPos = -1;
        notifyDataSetChanged();
    }

    /**
     * Removes only from mItems and sends no change notification. Rows after pos shift down by one,
     * so mCurrentItemPos and selected positions past it then point one row later.
     */
    public void deleteItem(int pos) {
        mItems.remove(pos);
    }

    /**
     * Rebuilds mItems from Realm, keeping the played row current by name and sending one full
     * refresh at the end. Without read/write permission it returns at once and leaves the old list
     * and state as they were.
     */
    public void reinitData() {
        if (!Permission.canRWFilePermission(mActivity)) {
            return;
        }
        StorageSettings settings = StorageSettings.getInstance(mActivity);
        String currentPath = settings.getCurrentPlayedPath();
        // The directory comes from the stored current path; mkdirs makes sure the path exists
        // before files are resolved against it.
        mCurDir = new File(currentPath);
        if (!mCurDir.exists()) {
            mCurDir.mkdirs();
        }
        Realm realm = DBHelper.getRealm(mActivity);
        RealmResults<Record> results;
        // Sort on modified with ascending false puts the newest record first. The day-header loop
        // depends on that order so that records from one day sit next to each other.
        if (mCurTag == null) {
            results = realm.where(Record.class).equalTo("deleted", false).findAllSorted("modified", false);
        } else {
            results = realm.where(Record.class)
                    .equalTo("tags.name", mCurTag)
                    .equalTo("deleted", false)
                    .findAllSorted("modified", false);
        }

        // Keep the selected item selected after the list is rebuilt: it is looked up in the old
        // list, before mItems is replaced
        RowItem currentItem = getItem(mCurrentItemPos);
        // Only an audio row carries a file name. When mCurrentItemPos points at a header, a promo
        // row or nothing, no selection is carried over.
        AudioItem selectedItem = currentItem instanceof AudioItem ? (AudioItem) currentItem : null;
        String selectedFileName = null;
        int selectedFilePos = -1;
        if (selectedItem != null && selectedItem.name != null) {
            selectedFileName = selectedItem.name;
        }

        // A new list is assigned rather than cleared, so the old one stays readable until this
        // point.
        mItems = new ArrayList<>();
        int countAppOpened = settings.getCountAppOpened();
        // The checks run in order, so at most one promotional row is added. Example: the app has
        // been opened 2 times, flag 4 is dismissed, flag 3 is not and the Facebook app is
        // installed; the first test fails and the second adds FacebookItem.
        if(countAppOpened > 0 && !settings.getSocialAsDismiss(4)){
            mItems.add(new RateAppItem());
        } else if(countAppOpened > 1 && !settings.getSocialAsDismiss(3) && facebbockInstalled){
            mItems.add(new FacebookItem());
        } else if(countAppOpened > 2 && !settings.getSocialAsDismiss(2) && googlePlusInstalled){
            mItems.add(new GoogleItem());
        }

        // If the query gave null, this block is skipped and the current position and state stay as
        // they were.
        if (results != null) {
            int size = results.size();
            int previousDayOfYear = -1;
            Calendar calendar = Calendar.getInstance();

            for (int i = 0; i < size; i++) {
                Record record = results.get(i);
                AudioItem item = new AudioItem();
                item.name = record.getName();
                item.duration = record.getDuration();
                item.location = record.getLocationName();
                Date curItemDate = record.getModified();

                // A header is added whenever the day of year differs from the previous record's.
                // Example: records from the 5th, the 5th and then the 4th give header, item, item,
                // header, item.
                calendar.setTime(curItemDate);
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                if (dayOfYear != previousDayOfYear) {
                    previousDayOfYear = dayOfYear;
                    HeaderItem headerItem = new HeaderItem();
                    // Formats the date in the default locale's date style.
                    headerItem.title = SimpleDateFormat.getDateInstance().format(curItemDate);
                    mItems.add(headerItem);
                }
                mItems.add(item);
                String curentItemName = item.name;
                if (selectedFileName != null && selectedFileName.equals(curentItemName)) {
                    // This is the index in mItems, headers and promo row included. If two
                    // recordings share the name, the later match wins.
                    selectedFilePos = mItems.size() - 1;
                }
            }

            // Clears the position and sets state 0 when the played name is gone. setState also
            // sends a refresh, before the one at the end of the method.
            if(selectedFilePos == -1){
                // Played file is no longer in the list
                setCurrentItemPos(-1);
                setState(0);
            } else {
                setCurrentItemPos(selectedFilePos);
            }
        }
        // Closing is possible because each AudioItem copied plain values out of its Record and
        // keeps no Realm object.
        realm.close();
        notifyDataSetChanged();
    }

    public void setOnClickPlayCallback(OnClickRecordingCallback callback) {
        this.clickPlayCallback = callback;
    }

    /**
     * Bounds-checked access: any position outside the list, -1 included, gives null instead of
     * throwing.
     */
    public RowItem getItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes whenever rows are inserted or removed above it.
        return position;
    }


    @Override
    public int getItemCount() {
        return (mItems != null) ? mItems.size() : 0;
    }

    /**
     * Audio holders are wrapped by the selection helper so that clicks can toggle selection. Any
     * type not listed leaves viewHolder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case RowItem.TYPE_HEADER:
                L.d("onCreateViewHolder HEADER");
                view = mInflater.inflate(2130968695, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case RowItem.TYPE_AUDIO:
                L.d("onCreateViewHolder AUDIO");
                view = mInflater.inflate(2130968697, parent, false);
                viewHolder = mSelectionHelper.wrapSelectable(new RecordingHolder(view));
                break;
            case RowItem.TYPE_SOCIAL_GOOGLE_PLUS:
                L.d("onCreateViewHolder AUDIO");
                view = mInflater.inflate(2130968699, parent, false);
                viewHolder = new SocialGoogleViewHolder(view);
                break;
            case RowItem.TYPE_SOCIAL_FACEBOOK:
                L.d("onCreateViewHolder AUDIO");
                view = mInflater.inflate(2130968698, parent, false);
                viewHolder = new SocialFacebookViewHolder(view);
                break;
            case RowItem.TYPE_RATE_APP:
                L.d("onCreateViewHolder AUDIO");
                view = mInflater.inflate(2130968696, parent, false);
                viewHolder = new RateAppViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Casts here rely on getItemViewType matching the holder type created for the same position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        switch (type) {
            case RowItem.TYPE_HEADER:
                L.d("onBindViewHolder HEADER");
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                String title = ((HeaderItem) getItem(position)).title;
                headerHolder.mTextView.setText(title);
                break;
            case RowItem.TYPE_AUDIO:
                L.d("onBindViewHolder AUDIO");
                RecordingHolder recordingHolder = (RecordingHolder) holder;
                final AudioItem audioItem = (AudioItem) getItem(position);
                recordingHolder.name.setText(audioItem.name);
                recordingHolder.duration.setText(TimerFormat.getTimeString(audioItem.duration));
                // INVISIBLE instead of GONE keeps the row height the same whether or not a
                // location is shown.
                if (TextUtils.isEmpty(audioItem.location)) {
                    recordingHolder.locationName.setVisibility(View.INVISIBLE);
                } else {
                    recordingHolder.locationName.setVisibility(View.VISIBLE);
                }
                recordingHolder.locationName.setText(audioItem.location);

                // Listeners are replaced on each bind and capture this bind's position and item. A
                // rebind after the list changes refreshes them.
                recordingHolder.playPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In selection mode the play, info and menu actions are ignored, so taps
                        // there only affect selection.
                        if (!mSelectionHelper.isSelectable()) {
                            playFile(audioItem, position, -1);
                        }
                    }
                });
                if (mState == 6 && mCurrentItemPos == position) {
                    recordingHolder.playPause.setImageResource(R.drawable.media_pause);
                } else {
                    recordingHolder.playPause.setImageResource(R.drawable.media_play);
                }
                recordingHolder.btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickPlayCallback != null && !mSelectionHelper.isSelectable()) {
                            clickPlayCallback.openFileInfo(audioItem.getFile());
                        }
                    }
                });
                recordingHolder.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (!mSelectionHelper.isSelectable()) {
                            onRowMenuItemClick(menuItem, audioItem, position);
                        }
                        return true;
                    }
                });

                // The root view of an audio row must implement Checkable; the checked state
                // mirrors the helper's selection for this position.
                Checkable checkable = (Checkable) holder.itemView;
                boolean isItemSelected = mSelectionHelper.isItemSelected(position);
                checkable.setChecked(isItemSelected);

                // Lets the selection helper link this holder to its position for click and
                // long-click handling.
                mSelectionHelper.bindHolder(recordingHolder, position);
                break;
            // Social holders set up their buttons in their constructors, so binding them sets
            // nothing further.
            case RowItem.TYPE_SOCIAL_GOOGLE_PLUS:
                L.d("onBindViewHolder SOCIAL_GOOGLE");
                SocialGoogleViewHolder googleHolder = (SocialGoogleViewHolder) holder;
                GoogleItem googleItem = (GoogleItem) getItem(position);
                break;
            case RowItem.TYPE_SOCIAL_FACEBOOK:
                L.d("onBindViewHolder SOCIAL_GOOGLE");
                SocialFacebookViewHolder facebookHolder = (SocialFacebookViewHolder) holder;
                FacebookItem facebookItem = (FacebookItem) getItem(position);
                break;
            default:
                L.d("onBindViewHolder default");
                break;
        }
    }

    /**
     * Unlike getItem, this indexes mItems directly and throws for positions out of range.
     */
    @Override
    public int getItemViewType(int position) {
        L.d("onBindViewHolder getItemViewType position : " + position);
        return mItems.get(position).type;
    }

    /**
     * The callback decides whether the tap is accepted; without a callback the tap is always
     * accepted. If accepted, the position is set before setState, because setState's refresh must
     * see the new row. The state then toggles: 6 becomes 2, and any other value becomes 6.
     */
    public void playFile(final AudioItem audioItem, int position, int duration) {
        boolean firstStatePlay = true;
        if (clickPlayCallback != null) {
            firstStatePlay = clickPlayCallback.onClickPlayFile(audioItem.getFile());
        }

        if (firstStatePlay) {
            setCurrentItemPos(position);
            if (mState == 6) {
                setState(2);
            } else {
                setState(6);
            }
        }
    }

    /**
     * Handles one row's overflow menu item and returns false on every path. The toolbar listener
     * returns true itself, so this value is not what consumes the click.
     */
    public boolean onRowMenuItemClick(MenuItem item, AudioItem audioItem, int pos) {
        if (mActivity == null) {
            return false;
        }
        int id = item.getItemId();
        File audiofile = audioItem.getFile();
        switch (id) {
            case R.id.open_player:
                Analitics.getInstance(mActivity).sendAction("Play", "Menu action external player", null);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Asks any app that can view audio to open the file through a file Uri.
                intent.setDataAndType(Uri.fromFile(audiofile), "audio/*");
                mActivity.startActivity(intent);
                break;
            case R.id.delete_file:
                Analitics.getInstance(mActivity).sendAction("Play", "Menu action delete", null);
                deleteFile(audioItem, pos);
                break;

            case R.id.edit_name:
                Analitics.getInstance(mActivity).sendAction("Play", "Menu action rename", null);
                DialogUtils.createEditNameDialog(mActivity, audiofile, onClickEditCalback);
                break;

            case R.id.edit_tags:
                Analitics.getInstance(mActivity).sendAction("Play", "Menu action rename", null);
                DialogUtils.createEditTagsDialog(mActivity, audiofile, onClickEditCalback);
                break;
            case R.id.share_audio:
                // The file Uri is built from the absolute path and sent as a stream extra, with a
                // chooser so the user picks the target app.
                Uri uri = Uri.parse("file://" + audiofile.getAbsolutePath());
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.share_description));
                mActivity.startActivity(Intent.createChooser(share, "Share Audio Record"));
                Analitics.getInstance(mActivity).sendAction("Play", "Menu action share", null);
                break;
            // The upload goes through the application's cloud container, but only after
            // setCloudHelper has supplied a helper; otherwise the item does nothing.
            case R.id.sendToCloud:
                if (cloudHelper != null) {
                    cloudContainer.putFile(audiofile);
                }
                break;
        }
        return false;
    }

    /**
     * Stops playback first when the row being deleted is the one playing, then hands the file to
     * the callback. The adapter's list is unchanged until reinitData or deleteItem runs.
     */
    private void deleteFile(AudioItem audioItem, int pos) {
        RecordFile audiofile = audioItem.getFile();
        if (clickPlayCallback != null) {
            if (mCurrentItemPos == pos) {
                clickPlayCallback.onStop();
            }
            clickPlayCallback.onDelete(audiofile);
        }
    }

    /**
     * Inner, not static, so getFile can read the adapter's mCurDir. Holds plain copies of the
     * Record values so the Realm can be closed.
     */
    public class AudioItem extends RowItem {
        String name;
        long duration;
        public String location = "";
        String title = "";


        public AudioItem() {
            this.type = TYPE_AUDIO;
        }

        public RecordFile getFile() {
            return new RecordFile(mCurDir, name);
        }
    }

    /**
     * Date divider row; title holds the formatted day.
     */
    public class HeaderItem extends RowItem {
        String title = "";

        public HeaderItem() {
            this.type = TYPE_HEADER;
        }
    }

    /**
     * Marker rows carry only a type; their holders build all their content.
     */
    public class GoogleItem extends RowItem {
        public GoogleItem() {
            this.type = TYPE_SOCIAL_GOOGLE_PLUS;
        }
    }
    public class FacebookItem extends RowItem {
        public FacebookItem() {
            this.type = TYPE_SOCIAL_FACEBOOK;
        }
    }
    public class RateAppItem extends RowItem {
        public RateAppItem() {
            this.type = TYPE_RATE_APP;
        }
    }


    /**
     * The type value is what getItemViewType returns and what both switch statements dispatch on;
     * each subclass constructor sets it.
     */
    public class RowItem {
        protected int type;

        public final static int TYPE_AUDIO = 1;
        public final static int TYPE_HEADER = 0;
        public final static int TYPE_SOCIAL_GOOGLE_PLUS = 2;
        public final static int TYPE_SOCIAL_FACEBOOK = 3;
        public final static int TYPE_RATE_APP = 4;

    }

    /**
     * Maps the three playback actions to state values. Each setState refreshes the list, so the
     * pause icon follows playback started or stopped elsewhere.
     */
    public class CommandBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zensatia.dictaphone.ACTION_START_PLAY".equals(action)) {
                setState(6);
            } else if ("com.zensatia.dictaphone.ACTION_STOP_PLAY".equals(action)) {
                setState(0);
            } else if ("com.zensatia.dictaphone.ACTION_PAUSE_PLAY".equals(action)) {
                setState(2);
            }
        }

    }

    /**
     * Each call refreshes the whole list, which is what updates the play and pause icons.
     */
    public void setState(int state) {
        this.mState = state;
        notifyDataSetChanged();
    }


    /**
     * Sends no refresh; callers follow it with setState or notifyDataSetChanged so that rows
     * redraw.
     */
    public void setCurrentItemPos(int mCurrentItemPos) {
        this.mCurrentItemPos = mCurrentItemPos;
    }

    /**
     * Changing the filter reloads at once; null shows every record that is not deleted.
     */
    public void setCurTag(String curTag) {
        this.mCurTag = curTag;
        reinitData();
    }

    public void setCloudHelper(CloudHelper cloudHelper) {
        this.cloudHelper = cloudHelper;
    }

    public SelectionHelper getSelectionHelper() {
        return mSelectionHelper;
    }

    @Override
    public void onHolderClick(RecyclerView.ViewHolder holder) {

    }

    @Override
    public boolean onHolderLongClick(RecyclerView.ViewHolder holder) {
        return false;
    }

    /**
     * When the last item is deselected, this leaves selection mode, which hides the toolbar
     * through onSelectableChanged, and then the title is updated with 0.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, boolean selected) {
        ((Checkable) holder.itemView).setChecked(selected);
        int selectedItemsCount = this.getSelectionHelper().getSelectedItemsCount();
        if (selectedItemsCount == 0) {
            clearSelection();
        }
        setTitleSelectedCount(selectedItemsCount);
    }

    /**
     * The guard avoids turning off a mode that is already off.
     */
    public void clearSelection() {
        if (mSelectionHelper.isSelectable()) {
            mSelectionHelper.setSelectable(false);
        }
    }

    /**
     * Entering selection mode shows the toolbar, stops playback and resets the title to zero. The
     * toolbar slides down from 300 pixels above while fading in over 200 ms, and each child view
     * slides in after a 300 ms delay.
     */
    @Override
    public void onSelectableChanged(boolean selectable) {
        if (selectable) {
            selectedToolbar.showSelectedToolbar();
            if (clickPlayCallback != null) {
                clickPlayCallback.onStop();
            }
            Toolbar toolbar = selectedToolbar.getSelectedToolbar();
            setTitleSelectedCount(0);

            // Animation
            int noOfChild = toolbar.getChildCount();

            toolbar.setAlpha(0);
            toolbar.setTranslationY(-300);
            toolbar.animate().setDuration(200).translationY(0).alpha(1);
            for (int i = 0; i < noOfChild; i++) {
                View v = toolbar.getChildAt(i);
                v.setTranslationY(-300);
                v.animate().setStartDelay(300).setDuration(200).translationY(0);
            }
        } else {
            selectedToolbar.hideSelectedToolbar();
        }
    }

    /**
     * Fills the string resource's format argument with count, for example 3 selected rows.
     */
    private void setTitleSelectedCount(int count) {
        selectedToolbar.getSelectedToolbar().setTitle(mActivity.getString(R.string.str_selected, count));
    }

    /**
     * Turns the helper's selected positions into files. Each selected position must still index an
     * AudioItem in the current list; a header or a null there would fail the cast or the call.
     */
    public List<RecordFile> getSelectedItems() {
        List<RecordFile> list = new ArrayList<>();
        HashSet<Integer> selectedItems = mSelectionHelper.getSelectedItems();
        for (Integer id : selectedItems) {
            AudioItem item = (AudioItem) getItem(id);
            list.add(item.getFile());
        }
        return list;
    }

    /**
     * Static because it needs nothing from the adapter. The row menu is inflated once per holder,
     * not once per bind.
     */
    public static class RecordingHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView duration;
        private final TextView locationName;
        private final LinearLayout btnPlay;
        private final ImageView playPause;
        private final ImageView btnInfo;
        private final Toolbar toolbar;

        public RecordingHolder(View row) {
            super(row);
            name = (TextView) row.findViewById(R.id.file_name);
            duration = (TextView) row.findViewById(R.id.duration);
            locationName = (TextView) row.findViewById(R.id.locationName);
            btnPlay = (LinearLayout) row.findViewById(R.id.btn_play);
            playPause = (ImageView) row.findViewById(R.id.image_state);
            btnInfo = (ImageView) row.findViewById(R.id.btn_info);
            toolbar = ((Toolbar) row.findViewById(R.id.toolbar_list));
            toolbar.inflateMenu(R.menu.audio_list_menu);

        }
    }


    /**
     * Not static because its buttons use mActivity; it reads the static colorRed set by the
     * constructor.
     */
    public class RateAppViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public RatingBar ratingBar;
        private final AppCompatButton rateMe;
        private final AppCompatButton writeToDeveloper;

        public RateAppViewHolder(View view){
            super(view);
            mTextView = (TextView) view.findViewById(R.id.header_text);
            ratingBar = (RatingBar) view.findViewById(R.id.rating);
            rateMe =  (AppCompatButton) view.findViewById(R.id.button_rate_me);
            writeToDeveloper =  (AppCompatButton) view.findViewById(R.id.button_write_developer);
            // A single empty state set matches every view state, so both buttons get the accent
            // tint in every state.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{new int[]{}}, // states
                    new int[]{colorRed}); // colors
            rateMe.setSupportBackgroundTintList(colorStateList);
            writeToDeveloper.setSupportBackgroundTintList(colorStateList);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    // Only one action button is visible at a time. A rating of 4 or 5 shows the
                    // rate button, ratings 1 to 3 show the mail button, and 0 hides both.
                    if (rating >= 4) {
                        rateMe.setVisibility(View.VISIBLE);
                        writeToDeveloper.setVisibility(View.GONE);
                    } else if (rating > 0) {
                        writeToDeveloper.setVisibility(View.VISIBLE);
                        rateMe.setVisibility(View.GONE);
                    } else {
                        writeToDeveloper.setVisibility(View.GONE);
                        rateMe.setVisibility(View.GONE);
                    }

                }
            });
            // Whole-star steps and a starting rating of 5, which falls in the range that offers
            // the rate button.
            ratingBar.setStepSize(1.0f);
            ratingBar.setRating(5);
            configureButtons();
        }

        private void configureButtons() {
            rateMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.rateApp(mActivity);
                }
            });
            writeToDeveloper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.goToMail(mActivity);
                }
            });
        }
    }

    public static class SocialFacebookViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public LikeView likeView;
        public ShareButton shareButton;

        /**
         * The like and share targets are fixed here, once per holder, because nothing in them
         * depends on the row.
         */
        public SocialFacebookViewHolder(View view){
            super(view);
            mTextView = (TextView) view.findViewById(R.id.header_text);

            likeView = (LikeView) view.findViewById(R.id.like_view);
            likeView.setObjectIdAndType(
                    "https://social.example/app-page",
                    LikeView.ObjectType.OPEN_GRAPH);

            // Share url
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://social.example/app-page"))
                    .build();
            shareButton  = (ShareButton) view.findViewById(R.id.fb_share_button);
            shareButton.setShareContent(content);
        }
    }

    public static class SocialGoogleViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public PlusOneButton plusButton;

        public SocialGoogleViewHolder(View view){
            super(view);
            mTextView = (TextView) view.findViewById(R.id.header_text);
            plusButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);
            // The request code passed with the link is 0.
            plusButton.initialize("https://plus.example/app-page/posts", 0);
        }
    }
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public HeaderViewHolder(View view){
            super(view);
            // Looks up the header text view by a numeric id rather than a named resource.
            mTextView = (TextView) view.findViewById(2131624271);
        }
    }

}

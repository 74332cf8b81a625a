/*
 * Shows one recording's detail panel: a nested PlayerControlFragment plus card fragments for name,
 * tags, location, description and photos. The cards are chosen from the Record that Realm holds
 * under the file's name. Playback callbacks arriving here are forwarded to the player controls,
 * and time and seek events also drive the photos card while one is shown. The toolbar grows with a
 * sliding panel through onSlide, and its menu opens, deletes or shares the file. onCreateView must
 * run before setPlayerService or showRecording, which use the child controls and buttons it looks
 * up.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.ListListener;
import com.zensatia.dictaphone.PhonePlayerService;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.listeners.PlaybackListener;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.NameMappedFile;
import com.zensatia.dictaphone.view.RecordingCallback;

import io.realm.Realm;

/**
 * Fragment to display playback interface for a recording
 *
 */
public class RecordingInfoFragment extends Fragment implements
        PlaybackListener {

    /**
     * Child control fragment, found by tag or created in onCreateView; every playback callback is
     * relayed to it.
     */
    private PlayerControlFragment playerControls;

    private Toolbar toolbar = null;

    private PhonePlayerService playerService;

    /**
     * Non-null only while a photos card is shown; onTimeChange and onSeekComplete skip photo
     * updates otherwise.
     */
    private CardPhotosFragment photosFragment;

    private volatile long lastPosition = 0;
    /**
     * Toolbar line height and panel top margin in pixels, read in onAttach and used by onSlide.
     */
    private float toolbarHeight = 0;
    private float topMargin = 0;
    private RecordingCallback recordingCallback = null;
    private NameMappedFile recording = null;
    /**
     * Duration read from the Record in showRecording and passed to the controls again when the
     * service is attached.
     */
    private long duration;

    ImageView tagButton = null;

    ImageView locationButton = null;

    ImageView imagesButton = null;

    EditNameDialogListener editNameListener = null;

    ListListener recordingHost = null;

    private void deleteRecording(NameMappedFile recording) {
        // Playback is stopped before the host deletes the file, and afterwards the host is told to
        // start recording.
        playerControls.stopPlayback();
        recordingHost.deleteRecording(recording, true);
        recordingCallback.startRecording();
    }

    @Override
    public void onTimeChange(long millis) {
        if (photosFragment != null) {
            photosFragment.changeTime(millis);
        }
        playerControls.onTimeChange(millis);
    }

    public void onPrepared(MediaPlayer mp) {
        playerControls.onPrepared(mp);
    }

    public void onPanelCollapsed(View panel) {
    }

    /**
     * Keeps the toolbar collapsed until the panel is within one toolbar height of fully open. With
     * a panel height of 1000 and toolbarHeight of 100, the threshold is 0.9. At offset 0.95 the
     * toolbar is 100 - (1000 - 950) = 50 tall, with a bottom margin of -0.95 × topMargin, and it
     * reaches full height at 1.0. Below the threshold, both height and margin are 0.
     */
    public void onSlide(View panel, float slideOffset) {
        Logger.debug("Slider: view.height : " + panel.getHeight() + " toolbar.height : "
                + toolbar.getMeasuredHeight());
        final float absTranslation = topMargin * slideOffset;
        if (slideOffset > 1 - (toolbarHeight) / panel.getHeight()) {
            toolbar.getLayoutParams().height = (int) (toolbarHeight - (panel.getHeight() - panel.getHeight()
                    * slideOffset));
            ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).bottomMargin = (int) -absTranslation;
        } else {
            toolbar.getLayoutParams().height = 0;
            ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).bottomMargin = 0;
        }
        // The layout params were changed in place, so a new layout pass is needed for them to take
        // effect.
        toolbar.requestLayout();
    }

    public void setPlayerService(PhonePlayerService playerService) {
        this.playerService = playerService;
        // Attaches the service to the controls before handing them the recording, because
        // setRecording queries the service.
        playerControls.attachService(this.playerService);
        playerControls.setRecording(recording, duration);
    }

    public void showRecording(NameMappedFile file, boolean interactive) {
        // Null files and the file already shown are ignored, so repeated calls neither rebuild the
        // cards nor stop playback.
        if (file == null) {
            return;
        }
        if (file.equals(recording)) {
            return;
        }
        recording = file;
        // Only interactive switches stop whatever the service is currently playing.
        if (interactive) {
            playerService.stopPlayer();
        }

        Realm realm = DBHelper.getRealm(getActivity());
        // Records are matched by file name, and the first match is used.
        Record record = realm.where(Record.class).equalTo("name", file.getName()).findFirst();
        // Without a matching Record the cards stay as they were; the Realm is closed on this path
        // too.
        if (record == null) {
            realm.close();
            return;
        }
        duration = record.getDuration();
        playerControls.setRecording(file, duration);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childTransaction = childFragmentManager.beginTransaction();

        // replace name
        CardNameFragment nameCard = CardNameFragment.getInstance(recording);
        childTransaction.replace(R.id.card_name_container, nameCard, "cardName");

        // replace tags
        if (record.getTags().size() > 0) {
            CardTagsFragment tags = CardTagsFragment.getInstance(recording);
            childTransaction.replace(R.id.card_tags_container, tags, "cardTags");
            tagButton.setVisibility(View.GONE);
        } else {
            Fragment fragment = childFragmentManager.findFragmentByTag("cardTags");
            if (fragment != null) {
                childTransaction.remove(fragment);
            }
            tagButton.setVisibility(View.VISIBLE);
        }

        //replace location
        CardLocationFragment location = CardLocationFragment.getInstance(recording);
        childTransaction.replace(R.id.card_location_container, location, "cardLocation");
        locationButton.setVisibility(View.GONE);

        //replace description
        CardDescriptionFragment description = CardDescriptionFragment.getInstance(recording);
        childTransaction.replace(R.id.card_description_container, description, "cardLocation");

        //replace photos
        if (record.getPhotos().size() > 0) {
            photosFragment = CardPhotosFragment.getInstance(recording);
            childTransaction.replace(R.id.card_photos_container, photosFragment, "cardPhotos");
            imagesButton.setVisibility(View.GONE);
        } else {
            photosFragment = (CardPhotosFragment) childFragmentManager.findFragmentByTag("cardPhotos");
            if (photosFragment != null) {
                childTransaction.remove(photosFragment);
                photosFragment = null;
            }
            imagesButton.setVisibility(View.VISIBLE);
        }
        // A single commit applies all card changes together, and the Realm is closed only after
        // the Record's lists have been read.
        childTransaction.commit();
        realm.close();
    }

    /**
     * Works on a snapshot of the current recording and returns false for every item, while the
     * toolbar listener reports each click as handled.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        int itemId = item.getItemId();
        final AnalyticsTracker trackerInstance;
        NameMappedFile recording = this.recording;
        switch (itemId) {
            case R.id.menu_external_player:
                trackerInstance = AnalyticsTracker.getInstance(activity);
                trackerInstance.sendEvent("Play", "Menu action external player", null);
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // Asks any app that views audio to open the file through its file Uri.
                intent.setDataAndType(Uri.fromFile(recording), "audio/*");
                activity.startActivity(intent);
                break;
            case R.id.menu_action_delete:
                trackerInstance = AnalyticsTracker.getInstance(activity);
                trackerInstance.sendEvent("Play", "Menu action delete", null);
                deleteRecording(recording);
                break;
            case R.id.menu_action_share:
                // Shares the file through a chooser, with the app's share text attached as extra
                // text.
                Uri uri = Uri.parse("file://" + recording.getAbsolutePath());

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_description));
                activity.startActivity(Intent.createChooser(share, "Share Audio Record"));
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action share", null);
                break;
        }
        return false;
    }

    @Override
    public void onSeekComplete(long millis) {
        if (photosFragment != null) {
            photosFragment.setupNextIndex(millis);
        }
    }

    public void onPlaybackPaused(MediaPlayer mediaPlayer) {
        playerControls.onPlaybackPaused(mediaPlayer);
    }

    public void onPanelExpanded(View panel) {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void onPlaybackStarted(MediaPlayer mediaPlayer) {
        playerControls.onPlaybackStarted(mediaPlayer);
    }

    public void onPlaybackStopped(MediaPlayer mediaPlayer) {
        playerControls.onPlaybackStopped(mediaPlayer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar.setNavigationIcon(R.drawable.ic_down_dark);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getDimension returns pixel values, which onSlide compares with the panel's pixel height.
        toolbarHeight = activity.getResources().getDimension(R.dimen.bottom_bar_line_height);
        topMargin = activity.getResources().getDimension(R.dimen.fast_settings_top_margin);
        // The hosting activity must implement RecordingCallback, EditNameDialogListener and ListListener;
        // each cast throws ClassCastException otherwise.
        recordingCallback = (RecordingCallback) activity;
        editNameListener = (EditNameDialogListener) activity;
        recordingHost = (ListListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recording_info, container, false);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Reuses the controls fragment the child manager kept across recreation; a new one is
        // created and committed only if none exists under that tag.
        playerControls = (PlayerControlFragment) childFragmentManager.findFragmentByTag("PlayerControlFragment");
        if (playerControls == null) {
            playerControls = (PlayerControlFragment) Fragment.instantiate(getActivity(),
                    PlayerControlFragment.class.getName());
            childFragmentManager.beginTransaction()
                    .replace(R.id.player_controls_container, playerControls, "PlayerControlFragment")
                    .commit();
        }
        tagButton = (ImageView) view.findViewById(R.id.btn_add_tag);
        locationButton = (ImageView) view.findViewById(R.id.btn_add_location);
        imagesButton = (ImageView) view.findViewById(R.id.btn_add_images);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_info);
        // Tapping the toolbar hands control back to the host to start recording.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingCallback.startRecording();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onMenuItemSelected(menuItem);
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.menu_recording_info);
        // The tag button's click logs a rename event and opens the edit-name dialog for the
        // current recording, reporting to the host's listener.
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                //rename
                AnalyticsTracker.getInstance(activity).sendEvent("Play", "Menu action rename", null);
                DialogUtils.createEditNameDialog(activity, recording, editNameListener);
            }
        });
        return view;
    }

}

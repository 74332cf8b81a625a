/*
 * Hosts two child fragments in one container, quick settings and recording info, shows one at a
 * time, and forwards sliding-panel and player events to them. onCreateView creates both children
 * on a fresh start, or finds them by tag after the system restores them, so every other method
 * depends on it having run first. settingsVisible records which child is shown. Player events
 * reach the recording info child only while it is the visible one, and setSettingsVisible swaps
 * the two in a single transaction.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensatia.dictaphone.PhonePlayerService;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.util.NameMappedFile;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class FastContainerFragment extends Fragment implements SlidingUpPanelLayout.PanelSlideListener {
    QuickSettingsFragment settingsFragment = null;
    RecordingInfoFragment recordingInfoFragment = null;
    /**
     * Starts true to match onCreateView, which adds the recording info child hidden.
     */
    boolean settingsVisible = true;

    public void attachPlayer(MediaPlayer player) {
        if (!settingsVisible) {
            recordingInfoFragment.onPrepared(player);
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Both children receive every slide step, whichever one is visible, so each can follow the
        // panel's position.
        recordingInfoFragment.onSlide(panel, slideOffset);
        settingsFragment.updateSpaceHeight(panel,
                slideOffset);
    }

    @Override
    public void onPanelCollapsed(View panel) {
        recordingInfoFragment.onPanelCollapsed(panel);
        settingsFragment.showUpIcon(panel);
    }

    @Override
    public void onPanelExpanded(View panel) {
        recordingInfoFragment.onPanelExpanded(panel);
        settingsFragment.showDownIcon(panel);
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    public void attachService(PhonePlayerService service) {
            // Unlike the player callbacks, this method and showRecording reach the recording info
            // child even while it is hidden.
            recordingInfoFragment.setPlayerService(service);
    }

    public void showRecording(NameMappedFile file, boolean isCurrent) {
            recordingInfoFragment.showRecording(file, isCurrent);
    }

    public void setSettingsVisible(boolean visible) {
        // Skipped when the fragment is detached or nothing changes; for example, calling
        // setSettingsVisible(false) twice commits only the first swap.
        if (getActivity() != null && settingsVisible != visible) {
            settingsVisible = visible;

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (visible) {
                ft.show(settingsFragment);
                ft.hide(recordingInfoFragment);
                ft.commit();
            } else {
                ft.hide(settingsFragment);
                ft.show(recordingInfoFragment);
                ft.commit();
            }
        }
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    public void playerStarted(MediaPlayer mp) {
        if (!settingsVisible) {
            recordingInfoFragment.onPlaybackStarted(mp);
        }
    }

    public void playerPaused(MediaPlayer mp) {
        if (!settingsVisible) {
            recordingInfoFragment.onPlaybackPaused(mp);
        }
    }

    public void playerStopped(MediaPlayer mp) {
        if (!settingsVisible) {
            recordingInfoFragment.onPlaybackStopped(mp);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_container, container, false);

    	FragmentManager fm = getChildFragmentManager();

        // The settings tag shows whether the children already exist, so a second pair is not added
        // after the system restores the first one.
        if (fm.findFragmentByTag("settingsFragment") == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            settingsFragment = new QuickSettingsFragment();
            recordingInfoFragment = new RecordingInfoFragment();

            ft.add(R.id.container, settingsFragment, "settingsFragment");
            ft.add(R.id.container, recordingInfoFragment, "recordingInfoFragment");
            // Starts hidden so that the settings child is the one shown, matching the initial
            // settingsVisible.
            ft.hide(recordingInfoFragment);
            ft.commit();
        } else {
            // Child fragments were restored by the system; pick them up again
            settingsFragment = (QuickSettingsFragment) fm.findFragmentByTag("settingsFragment");
            recordingInfoFragment = (RecordingInfoFragment) fm.findFragmentByTag("recordingInfoFragment");
        }

        return v;
    }
}

/*
 * Holds a recorder fragment and a player fragment in one container and shows only one of them at a
 * time. onCreateView adds both the first time, or takes them back from the child fragment manager
 * after the fragment is recreated. setRecordingVisible then swaps which one is visible, and
 * showingRecorder records the visible one so repeated calls with the same value do nothing.
 */
package com.zensatia.dictaphone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zensatia.dictaphone.R;

import java.util.HashMap;

public final class RecPlayerControlFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rec_player_control, container, false);
        // Children are added only if the child manager does not already hold them. Otherwise
        // recFragment and playerFragment are taken from it, and showingRecorder from which is shown.
        if (getChildFragmentManager().findFragmentByTag("recFragment") == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            this.recFragment = new RecordFragment();
            this.playerFragment = new PlayerFragment();
            transaction.add(R.id.container, recFragment, "recFragment");
            // The player's tag "recordingInfoFragment" must match the tag used to look it up when
            // the fragment is recreated.
            FragmentTransaction withPlayer = transaction.add(R.id.container, this.playerFragment, "recordingInfoFragment");
            // The player starts hidden, so the recorder is shown first, matching showingRecorder's
            // default of true.
            withPlayer.hide(this.playerFragment);
            transaction.commit();
        } else {
            this.recFragment = (RecordFragment) getChildFragmentManager().findFragmentByTag("recFragment");
            this.playerFragment = (PlayerFragment) getChildFragmentManager().findFragmentByTag("recordingInfoFragment");
            this.showingRecorder = !recFragment.isHidden();
        }
        return view;
    }


    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Switches between the recorder and the player child fragment
    public final void setRecordingVisible(boolean showRecorder) {


        // Calls made while the fragment is detached, or before onCreateView has set both children,
        // are ignored and leave showingRecorder unchanged.
        if (getActivity() != null) {
            if(recFragment!=null && playerFragment !=null) {
                if (this.showingRecorder != showRecorder) {
                    this.showingRecorder = showRecorder;
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    FragmentTransaction result;
                    if (showRecorder) {
                        result = transaction.show(recFragment);
                        result = result.hide(this.playerFragment);
                    } else {
                        result = transaction.hide(recFragment);
                        result = result.show(this.playerFragment);
                    }
                    // Unlike commit, this does not throw after onSaveInstanceState. If the change
                    // is lost, showingRecorder is taken again from the recorder's hidden state
                    // when the view is recreated.
                    result.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public RecordFragment recFragment;
    public PlayerFragment playerFragment;
    private boolean showingRecorder = true;
    private HashMap viewCache;
}

/*
 * Dialog for managing the tags of one cloud provider, chosen by the int argument
 * "extra_cloud_type" and obtained from the host's CloudManager. CloudTagAdapter shows the tags in
 * a RecyclerView and reports typed entries through an editor action listener and voice requests
 * through a click listener. Typed tags are saved at once through addTag; spoken ones come back
 * through onActivityResult and go to the adapter. Pressing OK starts the provider's sync service
 * and dismisses the dialog.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.adapters.CloudTagAdapter;
import com.zensatia.dictaphone.cloud.CloudManager;
import com.zensatia.dictaphone.cloud.CloudProvider;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class ChooseCloudTagsDialog extends DialogFragment {

    private CloudManager cloudManager;
    //the ButtonFlat element
    private ButtonFlat mOk;

    //the RecyclerView element
    private RecyclerView mRecyclerView;
    private CloudTagAdapter mAdapter;

    //the LayoutManager element
    private LinearLayoutManager mLayoutManager;

    private final int REQ_CODE_SPEECH_INPUT_CHANGE_NAME = 100;
    /**
     * Request code shared by promptSpeechInput and onActivityResult for voice-entered tags.
     */
    private final int REQ_CODE_SPEECH_INPUT_ADD_TAG = 101;
    private HashSet<String> addedTags = new HashSet<String>();
    /**
     * Looked up in onCreateView and used by addTag and the OK button; cleared in onDestroy.
     */
    private CloudProvider mCloud;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CloudManager, or attaching throws ClassCastException.
        cloudManager = (CloudManager) activity;
    }

    public ChooseCloudTagsDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Analytics start and stop are reported in matching onStart and onStop calls.
        super.onStart();
        Activity activity = getActivity();
        AnalyticsTracker.getInstance(activity).reportActivityStart(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        AnalyticsTracker.getInstance(activity).reportActivityStop(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the argument is missing, so a missing argument asks
        // CloudManager for type 0.
        final int cloudType = getArguments().getInt("extra_cloud_type");
        View view = inflater.inflate(R.layout.dialog_choose_cloud_tags, container);
        mOk = (ButtonFlat) view.findViewById(R.id.fbtn);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        //use this setting to improve performance if you know that changes
        //in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        //use a linear layout manager, can use different layout managers
        mLayoutManager = new LinearLayoutManager(inflater.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //specify an adapter
        mCloud = cloudManager.getCloud(cloudType);
        mAdapter = new CloudTagAdapter(getActivity(), mCloud);
        mAdapter.setVoiceClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag voice from record", null);
                promptSpeechInput(REQ_CODE_SPEECH_INPUT_ADD_TAG);
            }
        });

        mAdapter.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Activity activity = getActivity();
                // Once the dialog is detached there is no context for the service call below, so
                // the action is left unhandled.
                if (activity == null) return false;

                // IME actions arrive with a null event, so the Enter-key branch checks for null
                // before reading it; a hardware Enter is taken only on key down, not again on key
                // up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    EditText et = (EditText) v;
                    String tagName = et.getText().toString();
                    // The text goes to addTag as typed, even when empty, and the field is cleared
                    // for the next tag.
                    addTag(tagName);
                    et.setText("");
                    AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag text from record", null);
                    // After each typed tag, PhoneRecorderService is started with this action
                    // through the application context.
                    Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, getActivity(), PhoneRecorderService.class);
                    getActivity().getApplicationContext().startService(intent);
                    return true;
                }
                return false;
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is started before dismiss, while mCloud is still set; onDestroy clears it
                // afterwards.
                mCloud.startSyncService(false);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is created in onCreateView, so it is closed each time the view is torn down.
        mAdapter.close();
    }

    private void promptSpeechInput(int reqCodeSpeechInput) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses the free-form model and the device's default locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, reqCodeSpeechInput);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT_ADD_TAG: {
                // A cancelled recognition or missing data leaves the tags unchanged.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, most likely, recognition result is used; it is handed to the
                    // adapter through focusAddTag instead of being saved through addTag.
                    String spokenTag = result.get(0);
                    mAdapter.focusAddTag(getActivity(), spokenTag);
                }
                break;
            }
        }
    }

    public void addTag(String tagName) {
        // Saves through the provider, then reloads the adapter so the new tag appears in the list.
        mCloud.addTag(tagName);
        mAdapter.loadTags();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog has content, which is why it is applied to the
        // fresh dialog from super.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mCloud!=null) {
            mCloud = null;
        }
    }
}

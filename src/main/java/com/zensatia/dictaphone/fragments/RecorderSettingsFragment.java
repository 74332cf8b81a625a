/*
 * Builds the recording-options screen and keeps each control in step with an abstract settings
 * backend that subclasses supply. The lifecycle runs in a fixed order. onAttach loads settings,
 * reads premium state and registers a purchase receiver. onCreateView inflates the layout, and
 * onActivityCreated then finds the views so that bindControls can seed every control from the
 * getters and install its listeners. Each listener calls the matching setter and changes the
 * control and calls applySettings only when the setter returns true. Frequency buttons are matched
 * to sample rates by position, so the radio ids and each SAMPLE_RATE_TABLE row share one index
 * order.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.AudioFormat;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.PurchaseActivity;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.adapters.FileSizeAdapter;
import com.zensatia.dictaphone.view.RadioButtonManager;

import java.util.ArrayList;
import java.util.List;

public abstract class RecorderSettingsFragment extends Fragment {
    private static final String TAG = RecorderSettingsFragment.class.getSimpleName();

    private ViewGroup rootView;
    private Spinner formatSpinner;
    private int sampleRate;
    private RadioButtonManager frequencyGroup;
    private RadioButtonManager multipleGroup;
    private CheckedTextView stereoCheck;
    private CheckedTextView noiseCheck;
    private CheckedTextView echoCheck;
    private CheckedTextView skipQuietCheck;
    private ImageView paidIcon;
    private FileSizeAdapter sizeAdapter;

    /**
     * Only ever switched on: onAttach and the purchase receiver OR new flags into it, so once true
     * it stays true for this instance.
     */
    protected boolean isPremium = false;

    protected BroadcastReceiver purchaseReceiver;
    protected AppSettings settings;

    protected LocalBroadcastManager broadcastManager;

    /**
     * Index i here must match column i of every SAMPLE_RATE_TABLE row, because getFrequencyId,
     * getFrequencyIndex and updateFrequencyOptions all translate between rates and buttons by that
     * position.
     */
    int[] fraquency_rate_ids = {R.id.fraquency_rate_rb_8000, R.id.fraquency_rate_rb_22050, R.id.fraquency_rate_rb_44100, R.id.fraquency_rate_rb_48000};
    /**
     * multiple_ids and multiple are parallel arrays: the button at index i stands for gain
     * multiple[i], so the second button means gain 3.
     */
    int[] multiple_ids = {R.id.multiple_rb_1, R.id.multiple_rb_2, R.id.multiple_rb_3, R.id.multiple_rb_4};
    float multiple[] = {1, 3, 5, 7};
    boolean enabledFlag = true;


    /**
     * Needs rootView from onCreateView, so it runs from onActivityCreated; bindControls must come
     * last because its seeding and listeners use every field set here.
     */
    private void initViews() {
        formatSpinner = (Spinner) rootView.findViewById(R.id.choose_audio_format);

        frequencyGroup = new RadioButtonManager(rootView, fraquency_rate_ids);

        multipleGroup = new RadioButtonManager(rootView, R.id.multiple_rb_1, R.id.multiple_rb_2, R.id.multiple_rb_3, R.id.multiple_rb_4);

        stereoCheck = (CheckedTextView) rootView.findViewById(R.id.stereo_checker_preference);
        noiseCheck = (CheckedTextView) rootView.findViewById(R.id.noize_suppression);
        echoCheck = (CheckedTextView) rootView.findViewById(R.id.echo_supression);
        skipQuietCheck = (CheckedTextView) rootView.findViewById(R.id.skip_quiet);
        paidIcon = (ImageView) rootView.findViewById(R.id.choose_audio_format_paid);

        bindControls();
    }

    abstract boolean setAudioFormat(int audioFormat);

    abstract int getFrequency();

    abstract boolean setFrequency(int audioFormat, int frequencyIndex);

    abstract int getGain();

    abstract boolean setGain(float gain);

    abstract boolean setStereo(boolean checked);

    abstract boolean setNoiseSuppression(boolean checked);

    abstract boolean setEchoSuppression(boolean checked);

    abstract boolean setSkipQuiet(boolean checked);

    protected abstract boolean supportsFormatSelection();

    abstract boolean isNoiseSuppressed();

    abstract boolean isEchoSuppressed();

    abstract boolean isSkipQuiet();

    abstract float getAvailableMinutes(int audioFormat, int frequencyIndex);

    abstract float getMbPerMinute(int audioFormat, int frequencyIndex);

    abstract int getFormat();

    abstract List<AudioFormat> getSupportedOptions();

    abstract void applySettings();

    abstract boolean isStereoEnabled();

    abstract boolean isStereoSupported();

    /**
     * Linear lookup from a gain button id to its multiple; an id not in multiple_ids gives 0.
     */
    public float toGain(int multipleId) {
        for (int i = 0; i < multiple_ids.length; i++) {
            if (multiple_ids[i] == multipleId) {
                return multiple[i];
            }
        }
        return 0;
    }

    /**
     * Inverse of toGain, comparing the int gain with float entries, so 3 finds the second id; a
     * gain with no entry, such as 2, gives 0, an id outside multiple_ids.
     */
    public int toMultipleId(int gain) {
        for (int i = 0; i < multiple.length; i++) {
            if (multiple[i] == gain) {
                return multiple_ids[i];
            }
        }
        return 0;
    }

    /**
     * Enables the frequency buttons whose rates this format offers. For format 2 the offered rates
     * are the distinct sample rates from getSupportedOptions, so a rate listed by several entries
     * is added once; any other format offers its whole table row.
     */
    public void updateFrequencyOptions(int audioFormat) {
        List<Integer> options = new ArrayList<Integer>();

        if (audioFormat == 2) {
            List<AudioFormat> audioFormats = getSupportedOptions();
            for (AudioFormat supported : audioFormats) {
                if (!options.contains(supported.sampleRate)) {
                    options.add(supported.sampleRate);
                }
            }

        } else {
            for (int rate : AppConstants.SAMPLE_RATE_TABLE[audioFormat]) {
                options.add(rate);
            }
        }

        // Each offered rate is located in the format's table row and the button at that column is
        // enabled; a rate missing from the row enables nothing.
        for (int option : options) {
            for (int i = 0; i < AppConstants.SAMPLE_RATE_TABLE[audioFormat].length; i++) {
                if (option == AppConstants.SAMPLE_RATE_TABLE[audioFormat][i]) {
                    frequencyGroup.setButtonEnabled(i, true);
                }
            }
        }
    }

    /**
     * The column of sampleRate in the format's row picks the button id, e.g. a rate in column 2
     * gives fraquency_rate_ids[2]; an unknown rate gives 0.
     */
    public int getFrequencyId(int audioFormat, int sampleRate) {
        for (int i = 0; i < AppConstants.SAMPLE_RATE_TABLE[audioFormat].length; i++) {
            if (AppConstants.SAMPLE_RATE_TABLE[audioFormat][i] == sampleRate) {
                return fraquency_rate_ids[i];
            }
        }

        return 0;
    }

    /**
     * Position of the checked frequency button, used as the frequencyIndex for size estimates; 0
     * when no listed button is checked, which falls back to the first column.
     */
    public int getFrequencyIndex() {
        int checkedId = frequencyGroup.getCheckedId();
        for (int i = 0; i < fraquency_rate_ids.length; i++) {
            if (fraquency_rate_ids[i] == checkedId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Item texts are built on demand by getItemText, so notifying the adapter recomputes every
     * estimate from the current frequency and stereo state.
     */
    public void refreshSizeLabels() {
        sizeAdapter.notifyDataSetChanged();
    }

    /**
     * Looks only at the button position, so the result is the same for every audioFormat.
     */
    public int indexOfFrequency(int audioFormat, int frequencyId) {
        for (int i = 0; i < fraquency_rate_ids.length; i++) {
            if (fraquency_rate_ids[i] == frequencyId) {
                return i;
            }
        }
        return 0;
    }

    public void bindControls() {
        Activity activity = getActivity();

        // Each spinner position is used directly as a format code, so items must be ordered by
        // format; each item shows MB per minute and minutes left for that format at the currently
        // checked frequency.
        sizeAdapter = new FileSizeAdapter(activity) {
            @Override
            public String getItemText(int position) {
                int format = position;

                int frequencyIndex = getFrequencyIndex();
                float mbPerMinute = getMbPerMinute(format, frequencyIndex);
                float availableMinutes = getAvailableMinutes(format, frequencyIndex);
                return RecorderSettingsFragment.this.getString(R.string.filesize_text, mbPerMinute, availableMinutes);
            }
        };
        final int audioFormat = getFormat();

        if (supportsFormatSelection()) {
            formatSpinner.setAdapter(sizeAdapter);

            // Seeds the stored format before the listener is attached; the false argument turns
            // off the selection animation.
            formatSpinner.setSelection(audioFormat, false);

            formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Logger.debug("checkPaid onItemSelected");
                    // On acceptance the buttons are re-enabled for the new format and the stored
                    // rate is checked again; on refusal, selecting position 2 fires this listener
                    // again with position 2.
                    if (setAudioFormat(position)) {
                        AnalyticsTracker.getInstance(getActivity()).sendEventWithValue("Mobile settings", "Check quality", null, position);
                        updateFrequencyOptions(position);

                        sampleRate = getFrequency();
                        frequencyGroup.check(getFrequencyId(position, sampleRate));

                        applySettings();
                    } else {
                        // fall back to the format that needs no purchase
                        formatSpinner.setSelection(2);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            formatSpinner.setVisibility(View.GONE);
        }

        updateFrequencyOptions(audioFormat);

        // The stored rate is checked before the listener is attached, so seeding does not call
        // setFrequency.
        int frequency = getFrequency();
        frequencyGroup.check(getFrequencyId(audioFormat, frequency));
        frequencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Uses the stored format rather than the spinner and saves the index of the tapped
                // button. Labels refresh either way since estimates follow the checked button; on
                // refusal restoreChecked is called to undo the tap.
                int format = getFormat();

                int frequencyIndex = indexOfFrequency(format, checkedId);
                boolean accepted = setFrequency(format, frequencyIndex);

                refreshSizeLabels();
                if (!accepted) {
                    frequencyGroup.restoreChecked();
                } else {
                    applySettings();
                }
            }
        });

        int gain = getGain();
        // Seeded before the listener is attached, so setGain is not called during setup.
        multipleGroup.check(toMultipleId(gain));
        multipleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (!setGain(toGain(checkedId))) {
                    multipleGroup.restoreChecked();
                } else {
                    applySettings();
                }
            }
        });

        if (isStereoSupported()) {
            stereoCheck.setChecked(isStereoEnabled());
            stereoCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The setter receives the state the box will have after the click; the view
                    // toggles only if the setter accepts, and labels refresh because channel count
                    // changes the size estimate.
                    if (setStereo(!stereoCheck.isChecked())) {
                        stereoCheck.setChecked(!stereoCheck.isChecked());
                        applySettings();

                        refreshSizeLabels();
                    }
                }
            });
        } else {
            stereoCheck.setVisibility(View.GONE);
            rootView.findViewById(R.id.stereoLine).setVisibility(View.GONE);
        }

        // Same accept-then-toggle pattern as stereo; a refused change leaves the box as it was.
        noiseCheck.setChecked(isNoiseSuppressed());
        noiseCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setNoiseSuppression(!noiseCheck.isChecked())) {
                    noiseCheck.setChecked(!noiseCheck.isChecked());
                    applySettings();
                }
            }
        });

        echoCheck.setChecked(isEchoSuppressed());
        echoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setEchoSuppression(!echoCheck.isChecked())) {
                    echoCheck.setChecked(!echoCheck.isChecked());
                    applySettings();
                }
            }
        });

        skipQuietCheck.setChecked(isSkipQuiet());
        skipQuietCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setSkipQuiet(!skipQuietCheck.isChecked())) {
                    skipQuietCheck.setChecked(!skipQuietCheck.isChecked());
                    applySettings();
                }
            }
        });
        // A final refresh and apply after all controls are seeded, so labels and backend reflect
        // the stored state.
        refreshSizeLabels();
        applySettings();
    }

    /**
     * Returns true at once for premium users; otherwise opens the purchase screen when attached
     * and returns false, so the calling setter refuses the change.
     */
    protected boolean checkPaid() {
        if (isPremium) {
            return true;
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                Logger.debug("checkPaid SettFragment validatePaid");
                Intent intent = new Intent(activity, PurchaseActivity.class);
                startActivity(intent);
            }
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so settings and premium state exist by the time bindControls
        // reads them.
        settings = AppSettings.getInstance(activity);
        MyApplication application = (MyApplication) activity.getApplication();
        isPremium |= application.isPremium();
        isPremium |= application.isSubscribed();
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        IntentFilter purchaseFilter = new IntentFilter();
        purchaseFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras can only raise isPremium. If it is still false the paid icon shows and
                // any format other than 2 is switched to 2 through setAudioFormat; paidIcon is
                // null until initViews, so a broadcast before then changes nothing.
                isPremium |= intent.getBooleanExtra("extra_premium", false);
                isPremium |= intent.getBooleanExtra("extra_subscribed", false);
                if (paidIcon != null) {
                    if (!isPremium) {
                        paidIcon.setVisibility(View.VISIBLE);
                        if (getFormat() != 2) {
                            setAudioFormat(2);
                        }
                    } else {
                        paidIcon.setVisibility(View.GONE);
                    }
                }
            }
        };
        broadcastManager.registerReceiver(purchaseReceiver, purchaseFilter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_phone, container, false);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so the receiver stops getting broadcasts after
        // detach.
        broadcastManager.unregisterReceiver(purchaseReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}

/*
 * Base settings screen for recording quality. It inflates one layout and binds a format spinner, a
 * sample-rate button group, a gain button group and four check boxes. Every change goes to
 * abstract getters and setters that a subclass implements. Each setter returns whether the change
 * is accepted: on false the control is put back, and on true validateRecordSettings runs. Paid
 * state comes from the application in onAttach and from a local purchase broadcast, and
 * validatePaid gates changes on it. Order matters: onAttach sets storageSettings and the receiver,
 * onCreateView inflates viewContainer, and only then does onActivityCreated look up and wire the
 * views.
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

import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.PurchaseActivity;
import com.zensatia.dictaphone.adapters.SpinnerZipAdapter;
import com.zensatia.dictaphone.view.GRadioGroup;
import com.zensatia.wear.service.R;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.Constants;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.StorageSettings;
import com.zensatia.wear.service.utils.SupportAudioFormat;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsPageFragment extends Fragment {

    private static final String LOG_TAG = SettingsPageFragment.class.getSimpleName();

    private ViewGroup viewContainer;
    private GRadioGroup freequencyGroup;
    private GRadioGroup gainGroup;
    private CheckedTextView stereoChecker;
    private CheckedTextView noizeSuppression;
    private CheckedTextView echoSupression;
    private CheckedTextView skipQuiet;

    private Spinner mAudioFormat;

    /**
     * Sample-rate positions used here match the columns of Constants.SAMPLERATES, in the order of
     * SAMPLE_RATE_ID.
     */
    private int currentSamplerate;
    private SpinnerZipAdapter spinnerCompressAdapter;

    // In order to use Samplerate Id's in code
    int SAMPLE_RATE_ID[] = {R.id.sample_rate_8000,
            R.id.sample_rate_22050,
            R.id.sample_rate_44100,
            R.id.sample_rate_48000};

    // In order to use Gain Id's in code
    int GAIN_ID[] = {R.id.gain_1,
            R.id.gain_2,
            R.id.gain_3,
            R.id.gain_4};

    /**
     * Parallel to GAIN_ID: button GAIN_ID[i] stands for gain GAIN_VALUES[i], so both arrays must
     * keep the same length and order.
     */
    float[] GAIN_VALUES = new float[]{1, 3, 5, 7};

    boolean first = true;

    private ImageView mChooseAudioFormatPaidImage;

    /**
     * Only ever OR-ed with true sources, in onAttach and in the purchase receiver, so once true it
     * stays true for this instance.
     */
    protected boolean isPaid = false;

    protected StorageSettings storageSettings;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set before any view code runs; the subclass getters and setters read it.
        storageSettings = StorageSettings.getInstance(activity);

        MyApplication application = ((MyApplication) activity.getApplication());

        // Either premium or subscription counts as paid.
        isPaid |= application.isPremium();
        isPaid |= application.isSubscribed();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);

        IntentFilter actionsFilter = new IntentFilter();
        actionsFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");

        // The image is null until initButtons has run, so a broadcast before that only updates
        // isPaid. After that, the lock image is shown or hidden, and an unpaid user is moved back
        // to format 2.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isPaid |= intent.getBooleanExtra("extra_premium", false);
                isPaid |= intent.getBooleanExtra("extra_subscribed", false);

                if(mChooseAudioFormatPaidImage != null) {
                    if (!isPaid) {
                        mChooseAudioFormatPaidImage.setVisibility(View.VISIBLE);

                        // without purchase only format 2 is allowed
                        if (getAudioFormat() != 2) {
                            setAudioFormat(2);
                        }
                    } else {
                        mChooseAudioFormatPaidImage.setVisibility(View.GONE);
                    }
                }
            }
        };

        // Paired with unregisterReceiver in onDetach, so each attach must be matched by a detach.
        mLocalBroadcastManager.registerReceiver(mReceiver, actionsFilter);
    }

    protected LocalBroadcastManager mLocalBroadcastManager;
    protected BroadcastReceiver mReceiver;

    @Override
    public void onDetach() {
        super.onDetach();

        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because initButtons finds every child view through it later; attachToRoot is false
        // because the framework adds the returned view itself.
        viewContainer = (ViewGroup) inflater.inflate(R.layout.ask_settings_dialog, container, false);

        return viewContainer;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views exist only after onCreateView, so the wiring happens here rather than in onAttach.
        initButtons();
    }

    private void initButtons() {
        mAudioFormat = (Spinner) viewContainer.findViewById(R.id.ask_settings_audio_format);

        freequencyGroup = new GRadioGroup(viewContainer, SAMPLE_RATE_ID);
        gainGroup = new GRadioGroup(viewContainer, R.id.gain_1, R.id.gain_2, R.id.gain_3, R.id.gain_4);

        stereoChecker = (CheckedTextView) viewContainer.findViewById(R.id.ask_settings_stereo);
        noizeSuppression = (CheckedTextView) viewContainer.findViewById(R.id.ask_settings_noize);
        echoSupression = (CheckedTextView) viewContainer.findViewById(R.id.ask_settings_echo);
        skipQuiet = (CheckedTextView) viewContainer.findViewById(R.id.ask_settings_quiet);

        mChooseAudioFormatPaidImage = (ImageView)viewContainer.findViewById(R.id.ask_settings_format_paid);

        initButtonsActions();
    }

    public void initButtonsActions() {

        Activity activity = getActivity();

        // Each spinner row is a format index. Its description is recomputed from the sample-rate
        // button checked at that moment, so updateTextSize must follow anything that changes the
        // size or the rate.
        spinnerCompressAdapter = new SpinnerZipAdapter(activity) {
            @Override
            public String getDescriptionForPosition(int position) {
                int samplerateIndex = getSamplerateIndex();

                float filesizeMed = getFileSizeForSec(position, samplerateIndex);
                float freeSpaceMins = getFreeSpaceAvailable(position, samplerateIndex);

                return getString(R.string.filesize_text, filesizeMed, freeSpaceMins);
            }
        };

        int audioFormat = getAudioFormat();

        // When formats are disabled, the spinner gets no adapter or listener and is hidden. The
        // stored format still drives the rate buttons below.
        if(getFormatEnabled()) {
            mAudioFormat.setAdapter(spinnerCompressAdapter);
            // Spinner position equals the audio format number, which also indexes
            // Constants.SAMPLERATES. The selection is set before the listener is attached.
            mAudioFormat.setSelection(audioFormat, false);

            mAudioFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    L.d("checkPaid onItemSelected");

                    // The subclass may refuse the format, for example when it is not paid for.
                    boolean isOk = setAudioFormat(position);

                    if (isOk) {
                        // send analitics information
                        Analitics.getInstance(getActivity()).sendActionAndValue("Mobile settings", "Check quality", null, position);
                        // A new format has its own rate row, so the enabled buttons are refreshed
                        // and the checked button is found again from the rate the subclass now
                        // reports.
                        enableSupportedSamplerate(position);

                        currentSamplerate = getSamplerate();
                        freequencyGroup.check(getIdBySamplerate(position, currentSamplerate));

                        validateRecordSettings();
                    } else {
                        // Falls back to format 2; this selection fires the listener again with
                        // position 2.
                        mAudioFormat.setSelection(2);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        else
        {
            mAudioFormat.setVisibility(View.GONE);
        }

        // Runs whether or not the spinner is shown, using the stored format.
        enableSupportedSamplerate(audioFormat);

        int currentSamplerate = getSamplerate();
        freequencyGroup.check(getIdBySamplerate(audioFormat, currentSamplerate));

        // checkedId becomes its position in SAMPLE_RATE_ID, and setSamplerate receives that
        // position, not a rate in hertz. The size text is refreshed before the result is known. On
        // refusal, checkUndo puts back the earlier button.
        freequencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int audioFormat = getAudioFormat();
                int value = getSampleratePosById(audioFormat, checkedId);

                boolean isOk = setSamplerate(audioFormat, value);
                updateTextSize();
                if (!isOk)
                    freequencyGroup.checkUndo();
                else
                    validateRecordSettings();

            }
        });

        int gainValue = getGain();
        // If the stored gain matches no entry of GAIN_VALUES, id 0 is passed to check.
        gainGroup.check(getIdByGainValue(gainValue));

        gainGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                boolean isOk = setGain(getGainValueById(checkedId));
                if (!isOk)
                    gainGroup.checkUndo();
                else
                    validateRecordSettings();
            }
        });

        // When stereo is disabled, the check box and the view ask_settings_stereo_d are both
        // hidden and no click listener is set.
        if(getStereoEnabled()) {
            stereoChecker.setChecked(getStereo());
            stereoChecker.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Asks for the opposite of the shown state. The box flips only after the
                    // setter accepts, so a refused change leaves it as it was.
                    boolean isOk = setStereo(!stereoChecker.isChecked());

                    if (isOk) {
                        // Unlike the other check boxes, stereo also refreshes the size text.
                        stereoChecker.setChecked(stereoChecker.isChecked() ? false : true);

                        validateRecordSettings();
                        updateTextSize();
                    }
                }

            });
        }
        else
        {
            stereoChecker.setVisibility(View.GONE);
            viewContainer.findViewById(R.id.ask_settings_stereo_d).setVisibility(View.GONE);
        }



        noizeSuppression.setChecked(getNoizeSuppression());
        noizeSuppression.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isOk = setNoizeSuppression(!noizeSuppression.isChecked());

                if (isOk) {
                    noizeSuppression.setChecked(noizeSuppression.isChecked() ? false : true);

                    validateRecordSettings();
                }
            }
        });

        echoSupression.setChecked(getEchoSuppression());
        echoSupression.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isOk = setEchoSuppression(!echoSupression.isChecked());

                if (isOk) {
                    echoSupression.setChecked(echoSupression.isChecked() ? false : true);

                    validateRecordSettings();
                }
            }
        });

        skipQuiet.setChecked(getSkipQuiet());
        skipQuiet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isOk = setSkipQuiet(!skipQuiet.isChecked());

                if (isOk) {
                    skipQuiet.setChecked(skipQuiet.isChecked() ? false : true);

                    validateRecordSettings();
                }
            }
        });


        // Final refresh and validation once every control shows the stored values.
        updateTextSize();

        validateRecordSettings();
    }


    /**
     * Returns the position of the checked button in SAMPLE_RATE_ID, or 0 when nothing checked
     * matches; that position is the column index passed to the size methods.
     */
    public int getSamplerateIndex() {
        int checkedId = freequencyGroup.getCheckedId();
        int index = 0;

        for (int id = 0; id < SAMPLE_RATE_ID.length; id++) {

            if (SAMPLE_RATE_ID[id] == checkedId) {
                index = id;
                break;
            }
        }

        return index;
    }

    /**
     * Same lookup as getSamplerateIndex but for a given id; audioFormat is not read.
     */
    public int getSampleratePosById(int audioFormat, int id) {
        int index = 0;

        for (int i = 0; i < SAMPLE_RATE_ID.length; i++) {
            if (SAMPLE_RATE_ID[i] == id) {
                index = i;
                break;
            }
        }

        return index;
    }

    // Gets id by current samplerate value
    public int getIdBySamplerate(int audioFormat, int currentBitRate) {
        // Scans the format's rate row for the value and returns the button id in that column, or 0
        // if none matches. Example: if the row held {8000, 22050, 44100, 48000} and the rate were
        // 44100, i is 2 and the id is sample_rate_44100.
        int id = 0;

        for (int i = 0; i < Constants.SAMPLERATES[audioFormat].length; i++)
            if (Constants.SAMPLERATES[audioFormat][i] == currentBitRate) {
                id = SAMPLE_RATE_ID[i];
                break;
            }

        return id;
    }

    // Gets id by current gain value
    public int getIdByGainValue(int value) {

        // The int is widened to float for the compare, so 3 matches 3.0f at index 1 and gives
        // gain_2; no match leaves 0.
        int id = 0;

        for (int i = 0; i < GAIN_VALUES.length; i++)
            if (GAIN_VALUES[i] == value) {
                id = GAIN_ID[i];
                break;
            }

        return id;
    }

    // Gets gain value by ID from buttons
    public float getGainValueById(int value) {

        // Returns 0 for an id that is not in GAIN_ID.
        float gain_value = 0;

        for (int i = 0; i < GAIN_ID.length; i++)
            if (GAIN_ID[i] == value) {
                gain_value = GAIN_VALUES[i];
                break;
            }

        return gain_value;
    }

    /**
     * Builds the list of rates the format can use, then enables each button whose column in the
     * format's rate row holds one of them. Buttons are only turned on here, never off.
     */
    public void enableSupportedSamplerate(int audioFormat)    {

        List<Integer> supportBitRates = new ArrayList<Integer>();

        // Format 2 takes distinct rates from the subclass's supported list; entries with rates a,
        // a, b give [a, b]. Other formats accept their whole table row.
        if(audioFormat == 2) {
            List<SupportAudioFormat> supportFormats = getSupportedFormats();

            for (SupportAudioFormat format : supportFormats) {
                if (!supportBitRates.contains(format.rate))
                    supportBitRates.add(format.rate);
            }
        }
        else
        {
            for(int i = 0; i < Constants.SAMPLERATES[audioFormat].length; i++)
                supportBitRates.add(Constants.SAMPLERATES[audioFormat][i]);
        }

        for(int i = 0; i < supportBitRates.size(); i++)
            for(int j = 0; j < Constants.SAMPLERATES[audioFormat].length; j++)
            {
                if(supportBitRates.get(i).equals(Constants.SAMPLERATES[audioFormat][j]))
                    freequencyGroup.setEnable(j, true);
            }
    }

    public void updateTextSize() {
        // Makes the spinner rebuild its rows, which runs getDescriptionForPosition again.
        spinnerCompressAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns true only when isPaid is already set. Otherwise, if still attached, it opens
     * PurchaseActivity and returns false, so the change that called it is refused; a later
     * purchase broadcast sets isPaid for the next try.
     */
    protected boolean validatePaid()
    {
        boolean res = false;
        if(isPaid) {
            res = true;
        }
        else
        {
            Activity activity = getActivity();

            if(activity != null) {
                L.d("checkPaid SettFragment validatePaid");

                Intent intent = new Intent(activity, PurchaseActivity.class);
                startActivity(intent);
            }
        }
        return res;
    }

    /**
     * getSamplerate returns a rate value while setSamplerate takes a column index; each boolean
     * setter returns false to make the screen revert the control.
     */
    abstract int getSamplerate();
    abstract boolean setSamplerate(int audioFormat, int samplerate);

    abstract int getGain();
    abstract boolean setGain(float gain);

    abstract boolean getStereoEnabled();

    abstract boolean getStereo();
    abstract boolean setStereo(boolean stereo);

    abstract boolean getNoizeSuppression();
    abstract boolean setNoizeSuppression(boolean suppression);

    abstract boolean getEchoSuppression();
    abstract boolean setEchoSuppression(boolean suppression);

    abstract boolean getSkipQuiet();
    abstract boolean setSkipQuiet(boolean skip);

    abstract int getAudioFormat();
    abstract boolean setAudioFormat(int audioFormat);

    abstract List<SupportAudioFormat> getSupportedFormats();

    abstract protected boolean getFormatEnabled();

    /**
     * Both take the spinner position and the rate column index, and getDescriptionForPosition
     * shows their results side by side.
     */
    abstract float getFreeSpaceAvailable(int position, int samplerateIndex);
    abstract float getFileSizeForSec(int position, int samplerateIndex);

    /**
     * Called after every accepted change and once at the end of initButtonsActions.
     */
    abstract void validateRecordSettings();
}

/*
 * Connects the shared settings screen to the watch recording settings held in StorageSettings.
 * Each setter calls validatePaid first, except that format 2 is accepted without it; it then
 * stores the value and sends an analytics event. Stereo is reported as disabled, so its controls
 * are hidden. Validation goes through StorageSettings with this fragment as the callback, and on
 * success onValidateOk starts PhoneRecorderService with the settings action and refreshes the size
 * text.
 */
package com.zensatia.dictaphone.fragments;

import android.content.Intent;

import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.wear.service.IValidateSettingsCallback;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.Constants;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.StorageSettings;
import com.zensatia.wear.service.utils.SupportAudioFormat;

import java.util.List;

public class WearFragment extends SettingsPageFragment implements IValidateSettingsCallback
{
    @Override
    float getFreeSpaceAvailable(int position, int samplerateIndex)    {
        float freeSpaceMins;

        // Free space comes from the watch storage figure kept in StorageSettings.
        float freeSpace = StorageSettings.getInstance(getActivity()).getWearFreeSpace();

        float filesizeMed = getFileSizeForSec(position, samplerateIndex);

        // Free megabytes over megabytes per minute. Float division: a zero size gives Infinity, or
        // NaN when free space is also 0, rather than throwing.
        freeSpaceMins = freeSpace / filesizeMed;

        return freeSpaceMins;
    }

    @Override
    float getFileSizeForSec(int position, int samplerateIndex)    {

        float filesize1Sec = 0;

        if(storageSettings == null)
            return filesize1Sec;

        // The spinner position is used as the format row of the table.
        int currentBytesPerSec = Constants.SAMPLERATES[position][samplerateIndex];

        int channels = 1;
        if(storageSettings.getWearStereo())
            channels = 2;

        // Format 2 size is rate × bit depth × channels. Example: 44100 × 16 × 1 / 1048576 / 8 × 60
        // ≈ 5.05 MB per minute.
        if (position == 2) {
            int bitDepth = 8;
            if(storageSettings.getWear16Bit())
                bitDepth = 16;

            // 1024 * 1024 for Mb
            filesize1Sec = (float)currentBytesPerSec * bitDepth * channels * 1/(1024*1024) / 8 * 60 ;
        } else {
            // Other formats use the mono or stereo bitrate table. Example: 128000 / 1000 × 60 / 8
            // / 1024 = 0.9375.
            filesize1Sec = (float)(channels == 1
                    ? Constants.BITRATES[position][samplerateIndex]
                    : Constants.BITRATES_STEREO[position][samplerateIndex]) / 1000 * 60/8/1024;
        }

        return filesize1Sec;
    }

    @Override
    int getSamplerate()    {

        // Reads the stored column index for the stored format and maps it through
        // Constants.SAMPLERATES to the rate value.
        int format = storageSettings.getWearAudioFormat();
        int samplerateIndex = storageSettings.getWearSamplerateIndex(format);
        int result = Constants.SAMPLERATES[format][samplerateIndex];

        return result;
    }

    @Override
    boolean setSamplerate(int audioFormat, int samplerate)    {
        boolean res = validatePaid();
        if(res) {
            // The second argument is a column index from getSampleratePosById, stored for this
            // format.
            storageSettings.setWearSamplerateIndex(audioFormat, samplerate);

            // send analitics information
            Analitics.getInstance(getActivity()).sendAction("Wear settings", "set frequency", "" + samplerate);
        }
        return res;
    }

    @Override
    int getGain(){
        float gain = storageSettings.getWearGain();
        // Truncates toward zero, so 5.0 becomes 5, which matches an entry of GAIN_VALUES.
        return (int)gain;
    }

    @Override
    boolean setGain(float gain)    {
        boolean res = validatePaid();

        if(res) {
            storageSettings.setWearGain(gain);

            // send analitics information
            Analitics.getInstance(getActivity()).sendActionAndValue("Wear settings", "set gain", null, (int) gain);
        }

        return res;
    }

    @Override
    boolean getStereoEnabled() {
        return false;
    }

    @Override
    boolean getStereo(){
        return false;
    }

    @Override
    boolean setStereo(boolean stereo)    {
        return true;
    }

    @Override
    boolean getNoizeSuppression(){
        return storageSettings.getWearNoizeSuppression();
    }

    @Override
    boolean setNoizeSuppression(boolean suppression)    {
        boolean res = validatePaid();
        if(res) {
            storageSettings.setWearNoizeSuppression(suppression);

            // send analitics information
            Analitics.getInstance(getActivity()).sendAction("Wear settings", "noize supression", "" + suppression);
        }
        return res;
    }

    @Override
    boolean getEchoSuppression() {
        return storageSettings.getWearEchoSuppression();
    }

    @Override
    boolean setEchoSuppression(boolean suppression)    {
        boolean res = validatePaid();
        if(res) {
            storageSettings.setWearEchoSuppression(suppression);

            // send analitics information
            Analitics.getInstance(getActivity()).sendAction("Wear settings", "echo supression", "" + suppression);
        }
        return res;
    }

    @Override
    boolean getSkipQuiet() {
        return storageSettings.getWearSkipQuiet();
    }

    @Override
    boolean setSkipQuiet(boolean skip)    {
        boolean res = validatePaid();
        if(res) {
            storageSettings.setWearSkipQuiet(skip);

            // send analitics information
            Analitics.getInstance(getActivity()).sendAction("Wear settings", "skip quiet", "" + skip);
        }
        return res;
    }

    @Override
    int getAudioFormat() {
        return storageSettings.getWearAudioFormat();
    }

    @Override
    boolean setAudioFormat(int audioFormat)    {
        // format 2 is free, the others need a purchase
        boolean res = audioFormat == 2 ? true : validatePaid();

        if(res)
        {
            L.d("checkPaid setAudioFormat");

            storageSettings.setWearAudioFormat(audioFormat);

            // send analitics information
            Analitics.getInstance(getActivity()).sendAction("Wear settings", "set audio format", "" + audioFormat);
        }
        return res;
    }

    @Override
    List<SupportAudioFormat> getSupportedFormats()    {
        return storageSettings.getWearFormats();
    }

    @Override
    protected boolean getFormatEnabled() {
        return true;
    }

    @Override
    void validateRecordSettings()	{

        StorageSettings.validateWearRecordSettings(getActivity(), this);
    }

    @Override
    public void onValidateOk(){
        // Explicit intent that names PhoneRecorderService and carries the settings action; it is
        // started through the application context.
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, getActivity(), PhoneRecorderService.class);
        getActivity().getApplicationContext().startService(intent);

        updateTextSize();
    }
}

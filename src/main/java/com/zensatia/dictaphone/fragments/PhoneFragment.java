/*
 * Implements SettingsPageFragment's recording options for the phone by reading and writing each
 * value through storageSettings, and most setters also report the change to Analitics under
 * "Mobile settings". Format index 2 is handled as PCM: it can be chosen without validatePaid, and
 * its size estimate is computed from sample rate, channels and bit depth. Other formats take their
 * size from the bitrate tables instead. Sizes are estimated per minute of audio, and free space is
 * divided by that figure. validateRecordSettings checks a PCM configuration against the formats
 * AudioUtils reports as supported and then refreshes the size text.
 */
package com.zensatia.dictaphone.fragments;

import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.AudioUtils;
import com.zensatia.wear.service.utils.Constants;
import com.zensatia.wear.service.utils.FileUtils;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.SupportAudioFormat;

import java.util.List;

public class PhoneFragment extends SettingsPageFragment
{
    @Override
    int getSamplerate()
    {
        final int formatPos = getAudioFormat();
        // Sample-rate indices are stored per format, so changing format reads that format's own
        // index into its row of Constants.SAMPLERATES.
        final int samplerateIndex = storageSettings.getSamplerateIndex(formatPos);
        return Constants.SAMPLERATES[formatPos][samplerateIndex];
    }

    @Override
    boolean setSamplerate(int format, int samplerate)
    {
        // The value passed in is stored as the format's sample-rate index, and the same value is
        // sent to analytics.
        storageSettings.setSamplerateIndex(format, samplerate);

        Analitics.getInstance(getActivity()).sendAction("Mobile settings", "set frequency", ""+samplerate);

        return true;
    }

    @Override
    int getGain()
    {
        // The stored float is truncated toward zero, so a gain of 2.7 is returned as 2.
        return (int)storageSettings.getGain();
    }

    @Override
    boolean setGain(float gain)
    {
        storageSettings.setGain(gain);

        Analitics.getInstance(getActivity()).sendActionAndValue("Mobile settings", "set gain", null, (int) gain);

        return true;
    }

    @Override
    boolean getStereoEnabled()
    {
        // On the phone the stereo option is always available.
        return true;
    }

    @Override
    boolean getStereo()
    {
        return storageSettings.getStereo();
    }

    @Override
    boolean setStereo(boolean stereo)
    {
        Analitics.getInstance(getActivity()).sendAction("Mobile settings", "check stereo", stereo+"");

        storageSettings.setStereo(stereo);
        return true;
    }

    @Override
    boolean getNoizeSuppression()
    {
        return storageSettings.getNoizeSuppression();
    }

    @Override
    boolean setNoizeSuppression(boolean checked)
    {
        Analitics.getInstance(getActivity()).sendAction("Mobile settings", "noize supression", checked+"");

        storageSettings.setNoizeSuppression(checked);
        return true;
    }

    @Override
    boolean getEchoSuppression()
    {
        return storageSettings.getEchoSuppression();
    }

    @Override
    boolean setEchoSuppression(boolean checked)
    {
        Analitics.getInstance(getActivity()).sendAction("Mobile settings", "echo supression", checked+"");

        storageSettings.setEchoSuppression(checked);
        return true;
    }

    @Override
    boolean getSkipQuiet()
    {
        return storageSettings.getSkipQuiet();
    }

    @Override
    boolean setSkipQuiet(boolean value)
    {
        Analitics.getInstance(getActivity()).sendAction("Mobile settings", "skip quiet", value+"");

        storageSettings.setSkipQuiet(value);
        return true;
    }

    @Override
    int getAudioFormat()
    {
        return storageSettings.getAudioFormat();
    }

    @Override
    boolean setAudioFormat(int pos)
    {
        // Any format other than 2 requires validatePaid; on failure this returns false before
        // logging or saving, so the stored format is unchanged.
        if(pos!=2 && !validatePaid())
            return false;

        L.d("checkPaid setAudioFormat");

        Analitics.getInstance(getActivity()).sendAction("Mobile settings", "set audio format", ""+pos);

        storageSettings.setAudioFormat(pos);
        return true;
    }

    @Override
    List<SupportAudioFormat> getSupportedFormats()
    {
        return AudioUtils.initSupportedFormats();
    }

    @Override
    protected boolean getFormatEnabled()
    {
        return true;
    }

    @Override
    float getFreeSpaceAvailable(int formatPos, int samplerateIndex)
    {
        // Returns the free-space value divided by the per-minute size from getFileSizeForSec.
        return (float) FileUtils.getFreeSpaceAvailable()/getFileSizeForSec(formatPos, samplerateIndex);
    }

    @Override
    float getFileSizeForSec(int formatPos, int samplerateIndex)
    {
        int frequency=Constants.SAMPLERATES[formatPos][samplerateIndex];
        int channels=storageSettings.getStereo()?2:1;

        // PCM example: 44100 Hz stereo 16-bit gives 44100*2*16 = 1,411,200 bits per second;
        // /1024/1024/8 gives about 0.168 MB, and ×60 gives about 10.1 MB per minute.
        if (formatPos==2)//pcm
        {
            int encoding=storageSettings.get16Bit()?16:8;
            return (float)((frequency*channels*encoding)*1f/1024f/1024f/8f)*60f;
        }
        else
        {
            // For a table bitrate of 128000: /1000 = 128, ×60 = 7680, /8 = 960, /1024 = 0.9375 MB
            // per minute. Mono and stereo use separate tables.
            if (channels==1)
                return (Constants.BITRATES[formatPos][samplerateIndex]/1000f)*60f/8f/1024f;
            else
                return (Constants.BITRATES_STEREO[formatPos][samplerateIndex]/1000f)*60f/8f/1024f;
        }
    }


    @Override
    void validateRecordSettings()
    {
        int format=storageSettings.getAudioFormat();
        if (format==2)//pcm
        {
            List<SupportAudioFormat> supportedFormat=AudioUtils.initSupportedFormats();
            boolean isValid=false;

            int samplerateIndex=storageSettings.getSamplerateIndex(format);
            int samplerate=Constants.SAMPLERATES[format][samplerateIndex];

            // Stereo maps to 12 and mono to 16, while 16-bit maps to 2 and otherwise 3. These
            // values must use the same coding as SupportAudioFormat's ch and enc fields for the
            // comparison to match.
            int channel=storageSettings.getStereo()?12:16;
            int enc=storageSettings.get16Bit()?2:3;

            for (SupportAudioFormat support:supportedFormat)
            {
                // One matching entry is enough to mark the configuration valid; the loop does not
                // stop early.
                if (support.rate==samplerate && support.ch==channel && support.enc==enc)
                    isValid=true;
            }

            if (!isValid)
            {
                // An unsupported combination is only reported to analytics; the stored settings
                // are left as they are.
                Analitics.getInstance(getActivity()).sendAction("Mobile settings", "invalid format", enc+"/"+channel+"/"+samplerate);
            }
        }

        // Runs for every format, not only PCM.
        updateTextSize();
    }
}

package com.zensatia.wear.service.utils;

/**
 * Immutable triple of encoder, channel and rate. The constructor takes them as encoder, channel,
 * rate.
 */
public class SupportAudioFormat {

    public final int rate;
    public final int ch;
    public final int enc;

    /**
     * @param encind //format index
     * @param chan   //channel stereo or mono
     * @param ratc   //samplerate 44100 or 8000
     */
    public SupportAudioFormat(int encind, int chan, int ratc) {
        rate = ratc;
        ch = chan;
        enc = encind;
    }

    @Override
    public String toString() {
        // Prints the fields in encoder/channel/rate order, for example "2/1/44100".
        String format = String.valueOf(enc + "/" + ch + "/" + rate);
        return format;
    }

}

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
     * @param enc  //format index
     * @param ch   //channel stereo or mono
     * @param rate //samplerate 44100 or 8000
     */
    public SupportAudioFormat(int enc, int ch, int rate) {
        this.rate = rate;
        this.ch = ch;
        this.enc = enc;
    }

    @Override
    public String toString() {
        // Prints the fields in encoder/channel/rate order, for example "2/1/44100".
        return enc + "/" + ch + "/" + rate;
    }

}

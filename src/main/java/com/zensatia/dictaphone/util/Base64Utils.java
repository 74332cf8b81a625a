package com.zensatia.dictaphone.util;

import android.util.Base64;

/**
 * Base64 (standard alphabet, padded, no line breaks) for the billing key and purchase signatures.
 */
public class Base64Utils {

    public static String encode(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) {
            throw new Base64DecoderException("null input");
        }
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}

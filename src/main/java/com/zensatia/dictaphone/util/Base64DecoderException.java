/*
 * Checked exception with a no-argument or message constructor.
 */
package com.zensatia.dictaphone.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }
    public Base64DecoderException(String s) {
        super(s);
    }
}

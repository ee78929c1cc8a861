// Stand-in for the Google Play licensing library's Base64DecoderException (bad Base64 input), written from the app's callers.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String message) {
        super(message);
    }
}

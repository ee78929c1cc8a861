// Stand-in for the Google Play licensing library's Base64: hands on to android.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}

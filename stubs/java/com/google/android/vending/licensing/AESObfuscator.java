// Stand-in for the Google Play licensing library's AESObfuscator: a plain holder of its arguments, it obfuscates nothing.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}

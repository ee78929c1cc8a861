// Stand-in for the Google Play licensing library's Obfuscator (what a policy keeps its data with), written from the app's callers.
package com.google.android.vending.licensing;

public interface Obfuscator {
}

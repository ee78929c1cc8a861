// Stand-in for the Google Play licensing library's ServerManagedPolicy: a plain holder of its arguments.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    private final Context context;
    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}

/*
 * Re-checks whether the browser data service still wants to be interrupted and stops it if so. It
 * uses the service ticker's scheduled calls, which stay disabled until start arms them. A check
 * that finds the request withdrawn disables the call, so a later start can arm it again.
 */
package com.Melrario.service;

import android.util.Log;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

public class ServiceInterruptedChecker {

    public static final int CHECK_INTERVAL = 3000;
    private static final String checkInterrupted = "_checkInterrupted";
    private QCall interruptTaskChecker;

    private BrowserDataService service;

    public ServiceInterruptedChecker() {
        service = BrowserDataService.getInstance();
        // The alias string must match the @Async alias on checkInterrupted for the ticker to reach
        // that method.
        this.interruptTaskChecker = Util.QCall(service.getTicker(), this, checkInterrupted);
        this.interruptTaskChecker.delay(CHECK_INTERVAL);
        this.interruptTaskChecker.setDisabled();
    }

    public void start() {
        // Skips arming while already enabled, so repeated start calls queue no extra checks.
        if (!this.interruptTaskChecker.isEnabled()) {
            this.interruptTaskChecker.setEnabled();
            this.interruptTaskChecker.clone().queue(200);
            this.interruptTaskChecker.clone().queue(CHECK_INTERVAL);
        }
    }

    @Async(alias = checkInterrupted)
    void checkInterrupted() {
        if (service != null) {
            if (service.isInterruptedRequested()) {
                Log.i(BrowserDataService.TAG, "InterruptedChecker is requesting service to stop now");
                service.stop();
            } else {
                Log.i(BrowserDataService.TAG, "Service interrupt was cancelled");
                // Disabling lets the next start pass its isEnabled test and queue new checks.
                interruptTaskChecker.setDisabled();
            }
        }
    }
}

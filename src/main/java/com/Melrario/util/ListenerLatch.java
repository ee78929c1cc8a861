/*
 * Counts calls to onListen down from a given start and fires a callback when the count reaches
 * zero. isBroken is exposed under an async alias so getBrokenChecker can wrap it as a QCall on a
 * Ticker.
 */
package com.Melrario.util;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Listener;

public class ListenerLatch extends Listener {

    private static final String isBroken = "_isBroken";
    private int countDown;
    private OnLatchBrokenListener onLatchBrokenListener;

    public ListenerLatch(int countDown){
        this.countDown = countDown;
    }

    public void onLatchBroken(){
        if(onLatchBrokenListener != null)
            onLatchBrokenListener.onLatchBroken();
    }

    @Override
    public void onListen() {
        // Fires only on the call landing exactly on zero: from 2 the second call fires, a third
        // leaves -1 silently, and a start of 0 never fires though isBroken is already true.
        if(--countDown == 0){
            onLatchBroken();
        }
    }

    @Async(alias = isBroken)
    public boolean isBroken(){
        return countDown <= 0;
    }

    public QCall getBrokenChecker(Ticker ticker){
        return org.raldarix.ticker.util.Util.QCall(ticker, this, isBroken);
    }

    public void setOnLatchBrokenListener(
            OnLatchBrokenListener onLatchBrokenListener) {
        this.onLatchBrokenListener = onLatchBrokenListener;
    }
    public OnLatchBrokenListener getOnLatchBrokenListener() {
        return onLatchBrokenListener;
    }

    public interface OnLatchBrokenListener {
        void onLatchBroken();
    }
}

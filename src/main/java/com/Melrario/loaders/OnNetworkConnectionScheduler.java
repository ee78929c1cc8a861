/*
 * Runs Ticker tasks at once when a network is connected and holds them until connectivity returns
 * otherwise. schedule checks the active network, and deferred tasks sit in a list. A connectivity
 * broadcast receiver drains that list onto the ticker and then transmits on a channel so
 * subscribed listeners run too. init must be called for the receiver to hear changes, and deinit
 * unregisters it.
 */
package com.Melrario.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Channel;

public class OnNetworkConnectionScheduler {
    private Context context;
    private ConnectivityManager manager;
    private Ticker ticker;
    private List<QCall> tasks = new ArrayList<QCall>();
    private Channel onConnectedChannel = Channel.channel("onConnectedChannel");


    /**
     * Runs on each connectivity broadcast. When a network is connected, every held task is queued
     * in order, the list is emptied so none runs twice, and the channel fires; a disconnect
     * changes nothing, so tasks stay held.
     */
    private BroadcastReceiver networkConnectionChangeReceiver = new BroadcastReceiver() {
        private ConnectivityManager manager;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(manager == null)
                manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                for(QCall task : tasks) {
                    task.queue(ticker);
                }
                tasks.clear();
                onConnectedChannel.transmit();
            }
        }
    };


    public OnNetworkConnectionScheduler(Context context, Ticker ticker) {
        this.context = context;
        this.ticker = ticker;
    }

    public void subscribeOnConnectedListener(QCall task) {
        onConnectedChannel.subscribe(task);
    }

    public void removeOnConnectedListener(QCall task) {
        onConnectedChannel.unsubscribe(task);
    }

    public void init() {
        IntentFilter connectionChangeIntentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkConnectionChangeReceiver,
                connectionChangeIntentFilter);
    }

    public void deinit() {
        context.unregisterReceiver(networkConnectionChangeReceiver);
    }

    /**
     * Returns true when the task was held for later and false when it was queued on the ticker
     * right away.
     */
    public boolean schedule(QCall task) {
        if(manager == null)
            manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            tasks.add(task);
            return true;
        }
        else {
            task.queue(ticker);
        }
        return false;
    }
}

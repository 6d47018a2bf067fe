/*
 * Wraps a BroadcastReceiver so callers only supply an IOnReceive. The Builder collects actions
 * into one IntentFilter, and build binds that filter to the handler. register and unregister
 * attach the receiver to the app-local LocalBroadcastManager, so only broadcasts sent in this
 * process with a matching action reach the handler.
 */
package com.evdedex.infra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A local broadcast receiver for a set of actions, handing each broadcast to an IOnReceive.
 */
public class LocalBroadcastReceiver {

    public interface IOnReceive {
        void onBroadcastReceived(Context context, Intent intent);
    }

    private final IntentFilter mFilter;
    private final BroadcastReceiver mReceiver;

    private LocalBroadcastReceiver(IntentFilter filter, final IOnReceive onReceive) {
        mFilter = filter;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.onBroadcastReceived(context, intent);
            }
        };
    }

    /**
     * Uses Infra's application context, so Infra.init must have run first.
     */
    public void register() {
        LocalBroadcastManager.getInstance(Infra.instance.getApplicationContext()).registerReceiver(mReceiver, mFilter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(Infra.instance.getApplicationContext()).unregisterReceiver(mReceiver);
    }

    public static class Builder {
        private final IntentFilter mFilter = new IntentFilter();

        public Builder addAction(String action) {
            mFilter.addAction(action);
            return this;
        }

        /**
         * The builder's own filter is passed in, not a copy.
         */
        public LocalBroadcastReceiver build(IOnReceive onReceive) {
            return new LocalBroadcastReceiver(mFilter, onReceive);
        }
    }
}

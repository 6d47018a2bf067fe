/*
 * Reacts only to the audio-becoming-noisy broadcast by calling the subclass's onUnpluggedHeadset;
 * every other action is ignored.
 */
package com.evdedex.infra.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Registered for ACTION_AUDIO_BECOMING_NOISY: the headset was unplugged.
 */
public abstract class DetectHeadsetUnpluggedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            onUnpluggedHeadset();
        }
    }

    /**
     * Called from onReceive, on the thread that delivers the broadcast.
     */
    protected abstract void onUnpluggedHeadset();
}

/*
 * Lets an owner react to ringer mode changes: the owner registers this receiver with the filter
 * from createFilterToRegisterOn, and each matching broadcast calls the listener's updateRingerMode
 * without reading anything from the intent.
 */
package com.belvomex.keyboard.ime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Tells its listener when the ringer mode changes, since key sounds follow it.
 */
public class SoundPreferencesChangedReceiver extends BroadcastReceiver {

    public interface SoundPreferencesChangedListener {
        void updateRingerMode();
    }

    private final SoundPreferencesChangedListener listener;

    public SoundPreferencesChangedReceiver(SoundPreferencesChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a new filter on each call, matching only the ringer mode change action.
     */
    public IntentFilter createFilterToRegisterOn() {
        return new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.updateRingerMode();
    }
}

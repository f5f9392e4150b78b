package com.telnevia.b2s.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Where the app's sound is heard. The mode is an AudioManager mode (0, MODE_NORMAL, for playing
 * back); the sound goes to the loudspeaker unless a wired headset is plugged in. Once registered,
 * plugging or unplugging a headset applies the last mode again.
 */
public class ListenReceiver extends BroadcastReceiver {

    private static ListenReceiver receiver;
    private static int mode;

    /**
     * Applies mode and, the first time, starts following the headset plug (on the application
     * context, so it lasts as long as the app).
     */
    public static void register(Context context, int mode) {
        setMode(context, mode);
        synchronized (ListenReceiver.class) {
            if (receiver != null) {
                return;
            }
            receiver = new ListenReceiver();
        }
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    /**
     * Sets the audio mode and routes the sound: loudspeaker without a wired headset, the headset
     * with one.
     */
    public static void setMode(Context context, int mode) {
        ListenReceiver.mode = mode;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        am.setMode(mode);
        am.setSpeakerphoneOn(!am.isWiredHeadsetOn());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setMode(context, mode);
    }
}

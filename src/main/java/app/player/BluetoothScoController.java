/*
 * Routes audio to a paired Bluetooth headset over SCO through AudioManager. setAudioManager must
 * be called first: it stores the manager and picks a toggle strategy by platform API level, and
 * until then the public instance methods return early or report false. setScoEnabled and isScoOn
 * both depend on checkAvailable, which requires a bonded audio-capable device and off-call SCO
 * support. scoStarted records only whether this controller itself started SCO, and releaseState,
 * release and forceClose use it to stop the link.
 */
package app.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import java.util.Set;

public class BluetoothScoController {
    private boolean scoStarted = false;
    private boolean wantOn = false;
    private AudioManager audioManager = null;
    private ScoToggle toggler = null;

    private void startSco(){
        scoStarted = true;
        audioManager.startBluetoothSco();
    }

    private void stopSco(){
        scoStarted = false;
        audioManager.stopBluetoothSco();
    }

    private void log(String msg) {
        Log.e("BluetoothAudio",msg);
    }

    /**
     * Default strategy: a started link is always stopped first, so enabling while started restarts
     * SCO and disabling stops it.
     */
    private class ScoToggle {
        public void setEnabled(boolean enabled) {
            log("Toggle-enable:" + enabled);
            if (scoStarted) {
                stopSco();
            }
            if (enabled) {
                startSco();
            }
        }
    }

    /**
     * Used on API levels 14 to 17: once started, the link keeps running and only the SCO routing
     * flag is switched. Disabling never calls stopSco, so scoStarted stays true afterwards.
     */
    private class LegacyScoToggle extends ScoToggle {
        private LegacyScoToggle() {
            super();
        }

        @Override
        public void setEnabled(boolean enabled) {
            log("Toggle4-enable:" + enabled);
            if (enabled) {
                if (scoStarted) {
                    audioManager.setBluetoothScoOn(true);
                } else {
                    startSco();
                }
            } else {
                if (scoStarted) {
                    audioManager.setBluetoothScoOn(false);
                }
            }
        }
    }


    /**
     * Returns this for chaining; calling it again replaces both the manager and the toggle
     * strategy.
     */
    public BluetoothScoController setAudioManager(AudioManager audioManager2){
        audioManager = audioManager2;
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 18) {
            toggler = new LegacyScoToggle();
        } else {
            toggler = new ScoToggle();
        }
        return this;
    }

    public static final BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns true on the first bonded device that advertises the audio service bit or whose class
     * is hands-free, car audio or wearable headset. Devices with no class are skipped, and a null
     * or disabled adapter gives false without querying devices.
     */
    static public final boolean hasHeadsetDevice(BluetoothAdapter adapter) {
        if (adapter == null || !adapter.isEnabled()) return false;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();

        for (BluetoothDevice device : devices) {
            BluetoothClass blueClass = device.getBluetoothClass();

            if (blueClass != null) {
                if (blueClass.hasService(BluetoothClass.Service.AUDIO)) {
                    return true;
                }else{
                    switch (blueClass.getDeviceClass()) {
                        case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                        case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                        case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public static final boolean isOffCallAvailable(AudioManager audioManager) {
        return (audioManager.isBluetoothScoAvailableOffCall());
    }

    /**
     * With close true, a failed check also stops any SCO this controller started and clears
     * wantOn, so setScoEnabled tears routing down when the headset disappears. A null manager
     * returns false without releasing anything.
     */
    public boolean checkAvailable(boolean close){
        if(audioManager == null)return false;

        final BluetoothAdapter adapter = getAdapter();
        log("check:now="+audioManager.isBluetoothScoOn()+",ava="+hasHeadsetDevice(adapter)+",supp="+isOffCallAvailable(audioManager)+",a2dp="+audioManager.isBluetoothA2dpOn());
        if(!hasHeadsetDevice(adapter)){
            if(close)releaseState();
            return false;
        }else if(!isOffCallAvailable(audioManager)){
            if(close)releaseState();
            return false;
        }

        return true;
    }

    private void releaseState(){
        if(audioManager == null)return;
        log("releaseState");
        wantOn = false;
        if(scoStarted) {
            stopSco();
        }
    }

    public boolean isScoOn(){
        return checkAvailable(false) && audioManager.isBluetoothScoOn();
    }

    /**
     * Does nothing when the request already matches the system SCO flag; for example, enabling
     * while isBluetoothScoOn is already true never reaches the toggle.
     */
    public void setScoEnabled(boolean enabled){
        if(!checkAvailable(true))return;
        log("enable:start="+scoStarted+",enable="+enabled+",cur="+audioManager.isBluetoothScoOn());
        if(enabled == audioManager.isBluetoothScoOn())return;

        if(toggler != null){
            toggler.setEnabled(enabled);
        }

        wantOn = enabled;
    }

    /**
     * After this, audioManager is null, so the other instance methods return early until
     * setAudioManager is called again.
     */
    public void release(){
        log("release");
        if(audioManager != null) {
            releaseState();
            audioManager = null;
        }
    }

    /**
     * Calls stopBluetoothSco exactly count times: count 3 runs with count at 2, 1 and 0, then
     * stops at -1. Zero or a negative count runs none, but scoStarted is still cleared.
     */
    public void forceClose(int count){
        if(audioManager == null)return;
        log("forceClose:"+count);
        scoStarted = false;
        while(--count > -1){
            audioManager.stopBluetoothSco();
        }
    }

}

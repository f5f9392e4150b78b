/*
 * Stand-in for the media engine's microphone capture class com.gardenor.blitz.webrtc.WebRtcAudioRecord
 * (part of the native blitz library's Java side, which no registry serves). The engine captures
 * the microphone only while its mic is open (OpenMic/StartMic until CloseMic/StopMic, leaving the
 * session or terminating); otherwise capture is paused and the microphone is free for the app's own
 * recorder. A registered RecordCallback hears the current state when it is registered and every
 * change after that: onPause(true) while paused, onPause(false) while capturing.
 */
package com.gardenor.blitz.webrtc;

public class WebRtcAudioRecord {
  public interface RecordCallback {
    void onPause(boolean paused);
  }

  private static RecordCallback callback;
  private static boolean capturing;

  /** null unregisters. */
  public static synchronized void setRecordCallBack(RecordCallback cb) {
    callback = cb;
    if (cb != null) {
      cb.onPause(!capturing);
    }
  }

  /** Called by the engine when its microphone capture starts or stops. */
  public static synchronized void setCapturing(boolean on) {
    if (capturing == on) {
      return;
    }
    capturing = on;
    if (callback != null) {
      callback.onPause(!capturing);
    }
  }
}

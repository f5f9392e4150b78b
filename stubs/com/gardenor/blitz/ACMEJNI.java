/*
 * Stand-in for the media engine's JNI class com.gardenor.blitz.ACMEJNI (the native blitz library,
 * which no registry serves). It is an engine without a network or media: it keeps the state the
 * calls set and answers them as the engine does, and it raises, on the main looper as the engine
 * does from its own thread, the events that follow from those calls:
 * - InitializeSdk: EngineInitializeEvent with code 0;
 * - EnterSession: EngineSessionStateEvent ENTERING, then ENTERED;
 * - ChangeMode to another mode while in the session: CHANGING, then ENTERED again;
 * - LeaveSession (also by TerminateSdk or UnInit): LEAVE.
 * No other user is ever in its sessions, so it raises no publish, audio-level, first/no picture,
 * live url or speed events. Its microphone capture (OpenMic/StartMic to CloseMic/StopMic) is
 * reported through webrtc.WebRtcAudioRecord. The SDK ids it carries built in are 8 and 12, the two
 * the app selects. Calls about a session answer -1 outside one; calls that need the engine answer
 * -1 before InitializeSdk. Native enum values are numbered from 0 in declaration order.
 */
package com.gardenor.blitz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.gardenor.blitz.webrtc.WebRtcAudioRecord;

/**
 * Keeps the engine's state in static fields under the class lock and posts each event to the main
 * looper; a posted event is dropped if another listener has been registered by the time it runs,
 * and a state event stores its state only when it runs, so MediaEngine_GetSessionState keeps
 * answering the old state until then.
 */
public class ACMEJNI {
  public static final boolean CLIB_LOADED = true;

  private static final short[] BUILT_IN_SDKS = {8, 12};
  private static final int OK = 0;
  private static final int FAILED = -1;

  private static EngineEventListener listener;
  private static short currentSdk;
  private static boolean initialized;
  private static boolean inSession;
  private static int identify;
  private static int mode = AVMode.AV_MODE_REALTIME.swigValue();
  private static int sessionState = SessionState.SESSION_STATE_INIT.swigValue();

  /** Hands the event to the listener registered now, if it is still registered then. */
  private static void raise(final EngineEvent event, final SessionState newState) {
    final EngineEventListener target = listener;
    if (target == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        synchronized (ACMEJNI.class) {
          if (listener != target) {
            return;
          }
          if (newState != null) {
            sessionState = newState.swigValue();
          }
        }
        target.onEvent(event);
      }
    });
  }

  private static void raiseState(SessionState state) {
    raise(new EngineSessionStateEvent(state), state);
  }

  private static boolean builtIn(short sdk) {
    for (short s : BUILT_IN_SDKS) {
      if (s == sdk) {
        return true;
      }
    }
    return false;
  }

  private static int inSession() {
    return inSession ? OK : FAILED;
  }

  private static int engineReady() {
    return initialized ? OK : FAILED;
  }

  // ---- engine and SDK selection

  public static synchronized int MediaEngine_Init__SWIG_0(long callbackPtr, EngineEventListener callback) {
    listener = callback;
    return OK;
  }

  public static synchronized void MediaEngine_UnInit() {
    MediaEngine_TerminateSdk();
    listener = null;
    currentSdk = 0;
  }

  public static synchronized void MediaEngine_SupportedSDKs(long arrayPtr, UInt8Array sdks) {
    for (short s : BUILT_IN_SDKS) {
      sdks.add(s);
    }
  }

  public static synchronized int MediaEngine_UseSdk(short sdk) {
    if (!builtIn(sdk)) {
      return FAILED;
    }
    currentSdk = sdk;
    return OK;
  }

  public static synchronized short MediaEngine_CurrentSDK() {
    return currentSdk;
  }

  /** The selected SDK's engine, as a handle; 0 when none is selected. */
  public static synchronized long MediaEngine_SDK() {
    return currentSdk;
  }

  public static String MediaEngine_GetVersion() {
    return "stand-in";
  }

  public static int MediaEngine_Identify() {
    return 1;
  }

  public static synchronized int MediaEngine_InitializeSdk__SWIG_1(long configPtr, EngineConfig config, Context context) {
    if (currentSdk == 0) {
      return FAILED;
    }
    initialized = true;
    raise(new EngineInitializeEvent(0), null);
    return OK;
  }

  public static synchronized void MediaEngine_TerminateSdk() {
    leave();
    initialized = false;
  }

  public static void delete_MediaEngine(long ptr) {
  }

  public static void MediaEngine_DeleteTask(long ptr, EngineTask task) {
  }

  public static void MediaEngine_DeleteEvent(long ptr, EngineEvent event) {
  }

  public static synchronized int MediaEngine_GetIdentify(long ptr, Object self) {
    return identify;
  }

  public static synchronized void MediaEngine_SetIdentify(long ptr, Object self, int uid) {
    identify = uid;
  }

  // ---- session

  public static synchronized int MediaEngine_ChangeMode(long ptr, Object self, int newMode) {
    if (!initialized) {
      return FAILED;
    }
    final boolean changed = newMode != mode;
    mode = newMode;
    if (changed && inSession) {
      raiseState(SessionState.SESSION_STATE_CHANGING);
      raiseState(SessionState.SESSION_STATE_ENTERED);
    }
    return OK;
  }

  public static synchronized int MediaEngine_Mode(long ptr, Object self) {
    return mode;
  }

  public static synchronized int MediaEngine_GetSessionState(long ptr, Object self) {
    return sessionState;
  }

  public static synchronized int MediaEngine_EnterSession(long ptr, Object self, String sid, long settingsPtr, SessionSettingArray settings) {
    if (!initialized || inSession || sid == null || sid.length() == 0) {
      return FAILED;
    }
    inSession = true;
    raiseState(SessionState.SESSION_STATE_ENTERING);
    raiseState(SessionState.SESSION_STATE_ENTERED);
    return OK;
  }

  public static synchronized void MediaEngine_LeaveSession(long ptr, Object self) {
    leave();
  }

  private static void leave() {
    if (inSession) {
      inSession = false;
      WebRtcAudioRecord.setCapturing(false);
      raiseState(SessionState.SESSION_STATE_LEAVE);
    }
  }

  public static synchronized int MediaEngine_SendTextMessage(long ptr, Object self, String message) {
    return inSession();
  }

  public static synchronized int MediaEngine_SendMsg(long ptr, Object self, int msgType, String uid, String message) {
    return inSession();
  }

  public static synchronized int MediaEngine_MuteUser(long ptr, Object self, String uid, boolean mute) {
    return inSession();
  }

  // ---- audio

  public static synchronized int MediaEngine_OpenMic(long ptr, Object self) {
    if (!initialized) {
      return FAILED;
    }
    WebRtcAudioRecord.setCapturing(true);
    return OK;
  }

  public static synchronized int MediaEngine_CloseMic(long ptr, Object self) {
    WebRtcAudioRecord.setCapturing(false);
    return OK;
  }

  public static synchronized int MediaEngine_StartMic(long ptr, Object self) {
    return MediaEngine_OpenMic(ptr, self);
  }

  public static synchronized int MediaEngine_StopMic(long ptr, Object self) {
    return MediaEngine_CloseMic(ptr, self);
  }

  public static void MediaEngine_MuteMic(long ptr, Object self, boolean mute) {
  }

  public static void MediaEngine_MuteSpeaker(long ptr, Object self, boolean mute) {
  }

  public static void MediaEngine_SetLoudSpeakerStatus(long ptr, Object self, boolean enable) {
  }

  public static boolean MediaEngine_GetSelfDenoiseStatus(long ptr, Object self) {
    return false;
  }

  public static synchronized int MediaEngine_SetMicEnhanceLevel(long ptr, Object self, int level) {
    return engineReady();
  }

  public static synchronized int MediaEngine_PublishAudio(long ptr, Object self) {
    return inSession();
  }

  public static synchronized int MediaEngine_UnPublishAudio(long ptr, Object self) {
    return inSession();
  }

  public static void MediaEngine_EnableAudioEvent(long ptr, Object self, boolean enable) {
  }

  public static void MediaEngine_EnableVoiceLevelEvent(long ptr, Object self, boolean enable) {
  }

  public static void MediaEngine_EnableSpeedMonitor(long ptr, Object self, boolean enable) {
  }

  public static void MediaEngine_EnableRenderEvent(long ptr, Object self, boolean enable) {
  }

  public static void MediaEngine_EnableAudioDataCallback(long ptr, Object self, boolean enable, int type, long cbPtr, EngineAudioDataCallback cb) {
  }

  public static synchronized int MediaEngine_StartMicTest(long ptr, Object self) {
    return engineReady();
  }

  public static void MediaEngine_StopMicTest(long ptr, Object self) {
  }

  public static synchronized int MediaEngine_StartPlayoutTest(long ptr, Object self, String file) {
    return engineReady();
  }

  public static void MediaEngine_StopPlayoutTest(long ptr, Object self) {
  }

  public static synchronized int MediaEngine_StartPlayFile(long ptr, Object self, String file, int format, boolean loop, boolean local) {
    return engineReady();
  }

  public static void MediaEngine_StopPlayFile(long ptr, Object self, int format, boolean local) {
  }

  public static synchronized int MediaEngine_StartRecordAudio(long ptr, Object self, String path) {
    return engineReady();
  }

  public static void MediaEngine_StopRecordAudio(long ptr, Object self) {
  }

  public static synchronized int MediaEngine_GetMediaStatistics(long ptr, Object self, long statsPtr, MediaStatistics stats) {
    return engineReady();
  }

  // ---- video

  public static void MediaEngine_GetCameraDevices(long ptr, Object self, long listPtr, DeviceInfoArray list) {
  }

  public static synchronized int MediaEngine_SetCameraDevice(long ptr, Object self, int index) {
    return index >= 0 ? engineReady() : FAILED;
  }

  public static synchronized int MediaEngine_OpenCamera(long ptr, Object self) {
    return engineReady();
  }

  public static int MediaEngine_CloseCamera(long ptr, Object self) {
    return OK;
  }

  public static void MediaEngine_PauseVideo(long ptr, Object self, boolean pause) {
  }

  public static synchronized int MediaEngine_StartPreview(long ptr, Object self, SurfaceView view) {
    return view != null ? engineReady() : FAILED;
  }

  public static int MediaEngine_StopPreview(long ptr, Object self) {
    return OK;
  }

  public static synchronized int MediaEngine_SetVideoRotation(long ptr, Object self, int rotation) {
    return engineReady();
  }

  public static synchronized int MediaEngine_ResetVideoCpuSpeed(long ptr, Object self, int level) {
    return engineReady();
  }

  public static synchronized int MediaEngine_ResetEncodeResolution(long ptr, Object self, int width, int height) {
    return engineReady();
  }

  public static synchronized int MediaEngine_StartRender(long ptr, Object self, String uid, SurfaceView view) {
    return view != null ? inSession() : FAILED;
  }

  public static synchronized int MediaEngine_ChangeRender(long ptr, Object self, String uid, SurfaceView view) {
    return view != null ? inSession() : FAILED;
  }

  public static void MediaEngine_StopRender(long ptr, Object self, String uid) {
  }

  public static synchronized int MediaEngine_StartRenderScreen(long ptr, Object self, String uid, SurfaceView view) {
    return view != null ? inSession() : FAILED;
  }

  public static void MediaEngine_StopRenderScreen(long ptr, Object self, String uid) {
  }

  public static synchronized int MediaEngine_StartLive(long ptr, Object self, String uid, String url) {
    return inSession();
  }

  public static void MediaEngine_StopLive(long ptr, Object self, String uid) {
  }

  public static synchronized int MediaEngine_StartLiveRender(long ptr, Object self, String uid, SurfaceView view) {
    return view != null ? inSession() : FAILED;
  }

  public static void MediaEngine_StopLiveRender(long ptr, Object self, String uid) {
  }

  public static synchronized int MediaEngine_StartLocalVideoExternalRender(long ptr, Object self, int type, long cbPtr, EngineVideoDataCallback cb) {
    return engineReady();
  }

  public static int MediaEngine_StopLocalVideoExternalRender(long ptr, Object self) {
    return OK;
  }

  public static synchronized int MediaEngine_StartRemoteVideoExternalRender(long ptr, Object self, String uid, int type, long cbPtr, EngineVideoDataCallback cb) {
    return inSession();
  }

  public static int MediaEngine_StopRemoteVideoExternalRender(long ptr, Object self, String uid) {
    return OK;
  }

  public static void MediaEngine_EnableVideoProcessCallback(long ptr, Object self, boolean enable, long cbPtr, EngineVideoProcessCallback cb) {
  }

  public static synchronized int MediaEngine_OpenExternalCapture(long ptr, Object self) {
    return engineReady();
  }

  public static int MediaEngine_CloseExternalCapture(long ptr, Object self) {
    return OK;
  }

  public static synchronized int MediaEngine_DeliverExternalFrame(long ptr, Object self, int type, long data, int width, int height, int stride) {
    return engineReady();
  }

  // ---- courseware playback (activities)

  public static synchronized int MediaEngine_ActvResourceList(long ptr, Object self, String json) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvPlay(long ptr, Object self, String json) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvSetPause(long ptr, Object self, String uid, boolean pause) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvStop(long ptr, Object self, String uid) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvAIResourceList(long ptr, Object self, String json) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvAIPlay(long ptr, Object self, String json, int times) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvAISetPause(long ptr, Object self, String uid, boolean pause) {
    return inSession();
  }

  public static synchronized int MediaEngine_ActvAIStop(long ptr, Object self, String uid) {
    return inSession();
  }

  // ---- native enum values

  public static int DEVICE_TYPE_MIC_get() {
    return 0;
  }

  public static int DEVICE_TYPE_CAM_get() {
    return 1;
  }

  public static int DEVICE_TYPE_SPEAKER_get() {
    return 2;
  }

  public static int LIVE_STOP_get() {
    return 0;
  }

  public static int kPlaybackPerChannel_get() {
    return 0;
  }

  public static int kFileFormatWavFile_get() {
    return 0;
  }

  public static int kFileFormatPcm16kHzFile_get() {
    return 1;
  }

  public static int kFileFormatPcm8kHzFile_get() {
    return 2;
  }

  public static int kFileFormatPcm32kHzFile_get() {
    return 3;
  }

  public static int kFileFormatMp3File_get() {
    return 4;
  }

  public static int TYPE_GET_INFO_get() {
    return 0;
  }

  public static int TYPE_RET_INFO_get() {
    return 1;
  }

  public static int TYPE_GET_MEDIA_INFO_get() {
    return 2;
  }

  public static int TYPE_RET_MEDIA_INFO_get() {
    return 3;
  }

  public static int TYPE_CHANGE_MIC_get() {
    return 4;
  }

  public static int TYPE_CHANGE_MIC_RSP_get() {
    return 5;
  }

  public static int TYPE_CHANGE_CAM_get() {
    return 6;
  }

  public static int TYPE_CHANGE_CAM_RSP_get() {
    return 7;
  }

  public static int TYPE_CHANGE_SPEAKER_get() {
    return 8;
  }

  public static int TYPE_CHANGE_SPEAKER_RSP_get() {
    return 9;
  }

  public static int TYPE_SET_SPEAKER_VOLUME_get() {
    return 10;
  }

  public static int TYPE_SET_SYSTEM_SPEAKER_VOLUME_get() {
    return 11;
  }

  public static int TYPE_CLOSE_CAMERA_get() {
    return 12;
  }

  public static int TYPE_OPEN_CAMERA_get() {
    return 13;
  }

  public static int TYPE_VOICE_EVALUATE_get() {
    return 14;
  }

  public static int TYPE_VOICE_EVALUATE_RESULT_get() {
    return 15;
  }
}

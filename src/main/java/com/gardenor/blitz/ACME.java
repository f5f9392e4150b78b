/*
 * Wraps a native engine handle (swigCPtr) and forwards each MediaEngine operation to a static
 * ACMEJNI method, passing the handle, this wrapper and the converted arguments. The static methods
 * (Init, UnInit, SupportedSDKs, UseSdk, CurrentSDK, SDK) need no instance. SDK() is the only way
 * to get an instance, and the wrapper it returns does not own native memory. Initialize and
 * Terminate also bracket the Android audio mode: Initialize saves the current mode once and
 * switches to MODE_IN_COMMUNICATION, and Terminate restores the saved mode. The static Context
 * kept by Initialize is also what SetLoudSpeakerStatus needs, so that method does nothing until
 * Initialize has run.
 */
package com.gardenor.blitz;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

class ACME extends MediaEngine {
  /**
   * Native address of the engine object. Zero means released; delete() sets it to zero.
   */
  private long swigCPtr;

  /**
   * Decides whether delete() frees the native object. Only the private constructor sets it, and
   * SDK() passes false.
   */
  protected boolean swigCMemOwn;

  /**
   * Private, so instances come only from SDK().
   */
  private ACME(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
    swigCMemOwn = cMemoryOwn;
  }

  /**
   * Runs delete() when the wrapper is collected. For a non-owning wrapper from SDK() this only
   * zeroes the pointer and frees nothing.
   */
  @Override
protected void finalize() throws Throwable {
    delete();
  }

/**
 * Synchronized so that finalize and an explicit call cannot both free the object. The ownership
 * flag is cleared before the native delete and the pointer is zeroed afterwards, so any repeated
 * call returns without freeing a second time.
 */
public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACMEJNI.delete_MediaEngine(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Hands ACMEJNI both the callback's native pointer from EngineEventListener.getCPtr and the Java
   * object itself. The int status from native is returned unchanged.
   */
  public static int Init(EngineEventListenerWrapper callback)
  {
    return ACMEJNI.MediaEngine_Init__SWIG_0(EngineEventListener.getCPtr(callback), callback);
  }
  
  public static void UnInit()
  {
    ACMEJNI.MediaEngine_UnInit();
  }
  
  /**
   * Results come back by filling the caller-supplied sdks array, not through a return value.
   */
  public static void SupportedSDKs(UInt8Array sdks)
  {
    ACMEJNI.MediaEngine_SupportedSDKs(UInt8Array.getCPtr(sdks), sdks);
  }
  
  public static int UseSdk(short sdk)
  {
    return ACMEJNI.MediaEngine_UseSdk(sdk);
  }
  
  public static short CurrentSDK()
  {
    return ACMEJNI.MediaEngine_CurrentSDK();
  }
  
  /**
   * Returns null when native reports a zero pointer. Otherwise each call builds a new non-owning
   * wrapper, so delete() on it never frees the engine.
   */
  public static MediaEngine SDK()
  {
    long cPtr = ACMEJNI.MediaEngine_SDK();
    return (cPtr == 0) ? null : new ACME(cPtr, false);
  }

  /**
   * Set by Initialize and cleared by Terminate. Null means Initialize has not run since the last
   * Terminate.
   */
  private static Context mContext;
  /**
   * Static, as mContext is, since every wrapper from SDK() drives the same native engine: Terminate
   * on any instance restores the mode saved by the first Initialize on any instance since the last
   * restore.
   */
  private static int oldMode;
  /**
   * Stops a repeated Initialize from overwriting the saved mode. Example: the mode is NORMAL and
   * Initialize runs twice. The first call saves NORMAL and sets IN_COMMUNICATION, the second skips
   * the save, and Terminate restores NORMAL. Without the flag, the second call would save
   * IN_COMMUNICATION and Terminate would restore that.
   */
  private static boolean oldModeSaved;
  /**
   * The context must be non-null because getSystemService is called on it. The audio mode is
   * switched before the native call and stays switched whatever that call returns, until
   * Terminate.
   */
  @Override
  public int Initialize(EngineConfig config, Context context) {
    mContext = context;
    AudioManager audioManager = ((AudioManager)mContext.getSystemService(android.content.Context.AUDIO_SERVICE));
    if (!oldModeSaved) {
      oldMode = audioManager.getMode();
      oldModeSaved = true;
    }
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    return ACMEJNI.MediaEngine_InitializeSdk__SWIG_1(EngineConfig.getCPtr(config), config, context);
  }

  @Override
  public void Terminate() {
	  // The audio mode is restored only if Initialize ran on some instance since the last restore.
	  // Native termination runs either way.
	  if(mContext != null) {
		  AudioManager audioManager = ((AudioManager)mContext.getSystemService(android.content.Context.AUDIO_SERVICE));
		  audioManager.setMode(oldMode);
		  // Clearing the flag lets the next Initialize save a fresh mode.
		  oldModeSaved = false;
		  // With mContext null, a second Terminate skips the restore, and SetLoudSpeakerStatus
		  // becomes a no-op.
		  mContext = null;
	  }
	  ACMEJNI.MediaEngine_TerminateSdk();
  }
  
  /**
   * From here on, instance methods pass swigCPtr and this to ACMEJNI and return native int results
   * unchanged.
   */
  @Override
  public int GetIdentify() {
    return ACMEJNI.MediaEngine_GetIdentify(swigCPtr, this);
  }

  @Override
  public void SetIdentify(int uid) {
    ACMEJNI.MediaEngine_SetIdentify(swigCPtr, this, uid);
  }

  @Override
  public int SetVideoRotation(VideoRotation rotation) {
    // Enum arguments are passed as their int code through swigValue(). A null rotation throws
    // NullPointerException before the native call.
    return ACMEJNI.MediaEngine_SetVideoRotation(swigCPtr, this, rotation.swigValue());
  }

  @Override
  public void GetCameraDevices(DeviceInfoArray list) {
    // Devices are returned by filling the caller-supplied list.
    ACMEJNI.MediaEngine_GetCameraDevices(swigCPtr, this, DeviceInfoArray.getCPtr(list), list);
  }

  @Override
  public int SetCameraDevice(int i) {
    return ACMEJNI.MediaEngine_SetCameraDevice(swigCPtr, this, i);
  }

  @Override
  public int StartPlayoutTest(String file) {
    return ACMEJNI.MediaEngine_StartPlayoutTest(swigCPtr, this, file);
  }
  @Override
  public void StopPlayoutTest() {
    ACMEJNI.MediaEngine_StopPlayoutTest(swigCPtr, this);
  }
  
  @Override
  public int StartMicTest() {
    return ACMEJNI.MediaEngine_StartMicTest(swigCPtr, this);
  }
  @Override
  public void StopMicTest() {
    ACMEJNI.MediaEngine_StopMicTest(swigCPtr, this);
  }

  @Override
  public int ChangeMode(AVMode mode) {
    return ACMEJNI.MediaEngine_ChangeMode(swigCPtr, this, mode.swigValue());
  }

  @Override
  public int StartLive(String server, String livestreamname) {
    return ACMEJNI.MediaEngine_StartLive(swigCPtr, this, server, livestreamname);
  }

  @Override
  public void StopLive(String livestreamname) {
    ACMEJNI.MediaEngine_StopLive(swigCPtr, this, livestreamname);
  }

  @Override
  public int StartLiveRender(String user_id, SurfaceView view) {
    return ACMEJNI.MediaEngine_StartLiveRender(swigCPtr, this, user_id, view);
  }

  @Override
  public void StopLiveRender(String user_id) {
    ACMEJNI.MediaEngine_StopLiveRender(swigCPtr, this, user_id);
  }

  @Override
  public int OpenMic() {
    return ACMEJNI.MediaEngine_OpenMic(swigCPtr, this);
  }
  @Override
  public int CloseMic() {
    return ACMEJNI.MediaEngine_CloseMic(swigCPtr, this);
  }
  @Override
  public int PublishAudio()
  {
	  return ACMEJNI.MediaEngine_PublishAudio(swigCPtr, this);
  }
  @Override
  public int UnPublishAudio()
  {
	  return ACMEJNI.MediaEngine_UnPublishAudio(swigCPtr, this);
  }
  @Override
  public int StartMic()
  {
	  return ACMEJNI.MediaEngine_StartMic(swigCPtr, this);
  }
  @Override
  public int StopMic()
  {
	  return ACMEJNI.MediaEngine_StopMic(swigCPtr, this);
  }
  
  @Override
  public void MuteSpeaker(boolean mute) {
    ACMEJNI.MediaEngine_MuteSpeaker(swigCPtr, this, mute);
  }
  @Override
  public void MuteMic(boolean mute) {
    ACMEJNI.MediaEngine_MuteMic(swigCPtr, this, mute);
  }

  @Override
  public int MuteUser(String uid, boolean mute) {
    return ACMEJNI.MediaEngine_MuteUser(swigCPtr, this, uid, mute);
  }

  @Override
  public void SetLoudSpeakerStatus(boolean enable) {
	  // Skipped entirely when Initialize has not run since the last Terminate, because mContext is
	  // null then.
	  if(mContext != null)
      {
          AudioManager am = ((AudioManager)mContext.getSystemService(android.content.Context.AUDIO_SERVICE));
          // Also skipped while Bluetooth SCO is on. For example, a call with enable=true during an
          // SCO headset session returns without any native call.
          if(am.isBluetoothScoOn())
              return;
          ACMEJNI.MediaEngine_SetLoudSpeakerStatus(swigCPtr, this, enable);
      }
  }
  @Override
  public int OpenExternalCapture() {
    return ACMEJNI.MediaEngine_OpenExternalCapture(swigCPtr, this);
  }

  @Override
  public int CloseExternalCapture() {
    return ACMEJNI.MediaEngine_CloseExternalCapture(swigCPtr, this);
  }

  @Override
  public int DeliverExternalFrame(VideoType videoType, SWIGTYPE_p_unsigned_char rawData, int width, int height, int strid) {
    // The frame buffer is passed as a raw native pointer through getCPtr. Width, height and strid
    // are forwarded unchanged.
    return ACMEJNI.MediaEngine_DeliverExternalFrame(swigCPtr, this, videoType.swigValue(), SWIGTYPE_p_unsigned_char.getCPtr(rawData), width, height, strid);
  }

  @Override
  public int StartRenderScreen(String uid, SurfaceView view) {
    return ACMEJNI.MediaEngine_StartRenderScreen(swigCPtr, this, uid, view);
  }

  @Override
  public void StopRenderScreen(String uid) {
    ACMEJNI.MediaEngine_StopRenderScreen(swigCPtr, this, uid);
  }

  @Override
  public int OpenCamera() {
    return ACMEJNI.MediaEngine_OpenCamera(swigCPtr, this);
  }

  @Override
  public int CloseCamera() {
    return ACMEJNI.MediaEngine_CloseCamera(swigCPtr, this);
  }
  @Override
  public int StartPreview(SurfaceView view) {
    return ACMEJNI.MediaEngine_StartPreview(swigCPtr, this, view);
  }
  @Override
  public int StopPreview() {
    return ACMEJNI.MediaEngine_StopPreview(swigCPtr, this);
  }
  @Override
  public int StartRender(String uid, SurfaceView view) {
    return ACMEJNI.MediaEngine_StartRender(swigCPtr, this, uid, view);
  }
  @Override
  public void StopRender(String uid) {
    ACMEJNI.MediaEngine_StopRender(swigCPtr, this, uid);
  }
  @Override
  public int ChangeRender(String uid, SurfaceView view) {
      return ACMEJNI.MediaEngine_ChangeRender(swigCPtr, this, uid, view);
  }
  @Override
  public int StartLocalVideoExternalRender(VideoType type, EngineVideoDataCallback callback) {
	  // Native receives both the callback pointer and the Java callback object, as with Init.
	  return ACMEJNI.MediaEngine_StartLocalVideoExternalRender(swigCPtr, this,type.swigValue(),EngineVideoDataCallback.getCPtr(callback),callback);
  }

@Override
public int StopLocalVideoExternalRender() {
	  return ACMEJNI.MediaEngine_StopLocalVideoExternalRender(swigCPtr, this);
}

@Override
public int StartRemoteVideoExternalRender(String uid, VideoType type,	EngineVideoDataCallback callback) {
	return ACMEJNI.MediaEngine_StartRemoteVideoExternalRender(swigCPtr, this, uid,type.swigValue(),EngineVideoDataCallback.getCPtr(callback),callback);
}

@Override
public int StopRemoteVideoExternalRender(String uid) {
	return ACMEJNI.MediaEngine_StopRemoteVideoExternalRender(swigCPtr, this, uid);
}

  @Override
  public void PauseVideo(boolean pause) {
    ACMEJNI.MediaEngine_PauseVideo(swigCPtr, this, pause);
  }

  @Override
  public int ResetVideoCpuSpeed(int cpuSpeed) {
    return ACMEJNI.MediaEngine_ResetVideoCpuSpeed(swigCPtr, this, cpuSpeed);
  }

  @Override
  public int ResetEncodeResolution(int width, int height) {
    return ACMEJNI.MediaEngine_ResetEncodeResolution(swigCPtr, this, width, height);
  }

  @Override
  public AVMode Mode() {
    // The native int is mapped back through AVMode.swigToEnum, which throws
    // IllegalArgumentException for a code that matches no constant. GetSessionState does the same
    // with SessionState.
    return AVMode.swigToEnum(ACMEJNI.MediaEngine_Mode(swigCPtr, this));
  }

  @Override
  public SessionState GetSessionState() {
    return SessionState.swigToEnum(ACMEJNI.MediaEngine_GetSessionState(swigCPtr, this));
  }

  @Override
  public int EnterSession(String sid, SessionSettingArray settings) {
    // Settings go across as the native pointer of the array together with the array object.
    return ACMEJNI.MediaEngine_EnterSession(swigCPtr, this, sid, SessionSettingArray.getCPtr(settings), settings);
  }

  @Override
  public void LeaveSession() {
    ACMEJNI.MediaEngine_LeaveSession(swigCPtr, this);
  }

  @Override
  public int StartRecordAudio(String wavepath) {
    return ACMEJNI.MediaEngine_StartRecordAudio(swigCPtr, this, wavepath);
  }
  @Override
  public void StopRecordAudio() {
    ACMEJNI.MediaEngine_StopRecordAudio(swigCPtr, this);
  }

  @Override
  public boolean GetSelfDenoiseStatus() {
    return ACMEJNI.MediaEngine_GetSelfDenoiseStatus(swigCPtr, this);
  }

  @Override
  public int StartPlayFile(String file, FileFormats fileFormat, boolean loop,
      boolean local) {
    // fileFormat becomes its native code through swigValue(). The loop and local flags are
    // forwarded unchanged, and StopPlayFile takes the same format and local pair.
    return ACMEJNI.MediaEngine_StartPlayFile(swigCPtr, this, file, fileFormat.swigValue(), loop, local);
  }
  @Override
  public void StopPlayFile(FileFormats fileFormat, boolean local) {
    ACMEJNI.MediaEngine_StopPlayFile(swigCPtr, this, fileFormat.swigValue(), local);
  }

  @Override
  public int SetMicEnhanceLevel(int level) {
      return ACMEJNI.MediaEngine_SetMicEnhanceLevel(swigCPtr, this, level);
  }

  @Override
  public int GetMediaStatistics(MediaStatistics stats) {
      // Statistics are returned by filling the caller-supplied stats object. The int result is the
      // native status.
      return ACMEJNI.MediaEngine_GetMediaStatistics(swigCPtr, this, MediaStatistics.getCPtr(stats), stats);
  }

  @Override
  public void EnableSpeedMonitor(boolean enable) {
    ACMEJNI.MediaEngine_EnableSpeedMonitor(swigCPtr, this, enable);
  }

  @Override
  public void EnableRenderEvent(boolean enable) {
    ACMEJNI.MediaEngine_EnableRenderEvent(swigCPtr, this, enable);
  }

  @Override
  public void EnableAudioEvent(boolean enable) {
      ACMEJNI.MediaEngine_EnableAudioEvent(swigCPtr, this, enable);
  }

  @Override
  public void EnableVoiceLevelEvent(boolean enable) {
      ACMEJNI.MediaEngine_EnableVoiceLevelEvent(swigCPtr, this, enable);
  }
  @Override
  public void EnableAudioDataCallback(boolean enable, ProcessingTypes type, EngineAudioDataCallback handler)
  {
	  // The processing type is sent as its int code, and the handler as its pointer plus the
	  // object.
	  ACMEJNI.MediaEngine_EnableAudioDataCallback(swigCPtr, this, enable, type.swigValue(), EngineAudioDataCallback.getCPtr(handler), handler);
  }
  
  @Override
  public void EnableVideoProcessCallback(boolean enable,
		  EngineVideoProcessCallback callback) {
	  ACMEJNI.MediaEngine_EnableVideoProcessCallback(swigCPtr, this, enable, EngineVideoProcessCallback.getCPtr(callback), callback);
  }

  @Override
  public int SendTextMessage(String message) {
      return ACMEJNI.MediaEngine_SendTextMessage(swigCPtr, this, message);
  }
  @Override
  public int SendMsg(int msgType, String uid, String message) {
      return ACMEJNI.MediaEngine_SendMsg(swigCPtr, this, msgType, uid, message);
  }
  
  @Override
  public int ActvResourceList(String params) {
	  // Each Actv method forwards its string or uid arguments unchanged and returns the native
	  // int.
	  return ACMEJNI.MediaEngine_ActvResourceList(swigCPtr, this, params);
  }

  @Override
  public int ActvPlay(String params) {
	  return ACMEJNI.MediaEngine_ActvPlay(swigCPtr, this, params);
  }

  @Override
  public int ActvStop(String params) {
	  return ACMEJNI.MediaEngine_ActvStop(swigCPtr, this, params);
  }

  @Override
  public int ActvSetPause(String params, boolean is_pause) {
	  return ACMEJNI.MediaEngine_ActvSetPause(swigCPtr, this, params, is_pause);
  }

  @Override
  public int ActvAIResourceList(String params) {
	  return ACMEJNI.MediaEngine_ActvAIResourceList(swigCPtr, this, params);
  }

  @Override
  public int ActvAIPlay(String uid, int pos) {
	  return ACMEJNI.MediaEngine_ActvAIPlay(swigCPtr, this, uid, pos);
  }

  @Override
  public int ActvAIStop(String uid) {
	  return ACMEJNI.MediaEngine_ActvAIStop(swigCPtr, this, uid);
  }

  @Override
  public int ActvAISetPause(String uid, boolean is_pause) {
	  return ACMEJNI.MediaEngine_ActvAISetPause(swigCPtr, this, uid, is_pause);
  }
  
}

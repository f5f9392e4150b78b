/*
 * Abstract media engine whose static side keeps one process-wide choice of active engine and whose
 * instance side lists the operations each engine implements. Calls go Init, then UseSdk to pick a
 * built-in engine through ACME or an external one from the map, then InitializeSdk. TerminateSdk
 * and UnInit tear this down. All of these share the static fields below under the class lock, and
 * SDK() hands out the chosen engine or a simulator.
 */
package com.gardenor.blitz;

import android.content.Context;
import android.view.SurfaceView;

import com.gardenor.blitz.util.BlitzLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public abstract class MediaEngine {
  private static final String GLOBAL_TAG = "ACME";

  static final int AGORA_SDK_TYPE = 12;

  /**
   * The currently selected engine and its id; SDK() treats a null engine or an id of 0 as no
   * selection.
   */
  private static MediaEngine nowSdk;
  private static short nowSdkId;
  private static EngineEventListenerWrapper wrapper;
  private static boolean isInited;
  /**
   * True when nowSdk came from externalSdks, so that switching back to a built-in engine knows to
   * terminate it first.
   */
  private static boolean useExternalSdk;

  //用于保存挂接的外部SDK
  private static HashMap<Integer, MediaEngine> externalSdks = new HashMap<>();
  private static SimulatorEngineImpl simuSdk = new SimulatorEngineImpl();

  /**
   * Clears the selection after native initialisation, so a fresh Init starts with no engine chosen
   * and none initialised.
   */
  static private int CreateAllEngine(EngineEventListenerWrapper wrapper) {
    ACME.Init(wrapper);
    nowSdk = null;
    isSdkInited = false;

    return 0;
  }

  /**
   * Drops the external engines before native teardown. nowSdkId is left as it was, so CurrentSDK
   * still reports the last id while SDK() falls back to the simulator.
   */
  static private int DeleteAllEngine() {
    externalSdks.clear();

    ACME.UnInit();
    nowSdk = null;

    return 0;
  }

  public static String GetVersion() {
    return ACMEJNI.MediaEngine_GetVersion();
  }

  /**
   * Returns -1 without touching any state when the native library did not load. Otherwise it wraps
   * the handler, initialises the native side and logging, and returns 0. The wrapper is kept in a
   * static field so it stays reachable.
   */
  public synchronized static int Init(EngineEventHandler handler) {
    if (!ACMEJNI.CLIB_LOADED) {
      return -1;
    }
    wrapper = new EngineEventListenerWrapper(handler);

    CreateAllEngine(wrapper);

    BlitzLogger.init(4, true);

    isInited = true;
    isSdkInited = false;

    return 0;
  }

  public synchronized static void UnInit() {
    if (!isInited) {
      return;
    }

    DeleteAllEngine();

    isInited = false;
    isSdkInited = false;

    BlitzLogger.deInit();
  }

  /**
   * Fills ary with the built-in ids from ACME, then appends each external key narrowed to short to
   * match the ids UseSdk accepts. Before Init it leaves ary untouched.
   */
  public synchronized static void SupportedSDKs(UInt8Array ary) {
    if (!isInited) {
      return;
    }

    ACME.SupportedSDKs(ary);

    Iterator<Integer> sdks = externalSdks.keySet().iterator();
    while (sdks.hasNext()) {
      int s = sdks.next();

      ary.add((short)s);
    }
  }

  public synchronized static int UseSdk(short id) {
    if (!isInited) {
      return -1;
    }

    // A return of 0 from ACME.UseSdk means a built-in id; otherwise the id must be an external
    // key. An unknown id returns -1 before anything is terminated, so the previous engine and
    // nowSdkId stay in place.
    if (ACME.UseSdk(id) == 0) {
      //use inner sdks
      if (useExternalSdk) {
        //before is external sdk
        if (nowSdk != null) {
          // Only an engine that came from the external map is terminated here; a previous built-in
          // engine is simply replaced on the next step.
          nowSdk.Terminate();
          nowSdk = null;
        }
      }

      nowSdk = ACME.SDK();
      useExternalSdk = false;
    } else {
      //use external sdks
      if (!externalSdks.containsKey((int)id)) {
        //don't find this sdk
        return -1;
      }

      //release before sdk instance
      if (nowSdk != null) {
        // This also runs when the same external id is chosen again, in which case the instance
        // just terminated is selected afresh.
        nowSdk.Terminate();
        nowSdk = null;
      }

      nowSdk = externalSdks.get((int)id);
      nowSdk.SetIdentify(ACMEJNI.MediaEngine_Identify());
      useExternalSdk = true;
    }

    nowSdkId = id;

    return 0;
  }

  public synchronized static short CurrentSDK() {
    return nowSdkId;
  }

  /**
   * Requires both a non-null engine and a non-zero id, so id 0 yields the simulator even when
   * nowSdk is set.
   */
  public synchronized static MediaEngine SDK() {
    if ((nowSdk != null) && (nowSdkId != 0)) {
      return nowSdk;
    } else {
      return simuSdk;
    }
  }

  public static boolean isSdkInited = false;

  /*
  * 用于初始化SDK
  */
  public synchronized static int InitializeSdk(EngineConfig cfg, Context context) {
    // Fails with -1 and clears isSdkInited when UseSdk has not selected an engine.
    if ((nowSdkId == 0) || (nowSdk == null)) {
      isSdkInited = false;
      return -1;
    } else {
      if (!cfg.getTrace().isEmpty()) {
        String trac = cfg.getTrace();
        // Keeps only the directory of the configured trace path and replaces the file name. A
        // trace of /sdcard/log/a.txt with SDK 3 writes under /sdcard/log/ as
        // Acme_Java_<yyyyMMddHHmmss>_S3, and a path with no separator gives an empty prefix.
        String prefix = trac.substring(0, trac.lastIndexOf(File.separatorChar) + 1);

        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);
        Date date = new Date();
        trac = "Acme_Java_" + formatter.format(date) + "_S" + nowSdkId;

        BlitzLogger.enableLogWrite(prefix, trac);
      }

      BlitzLogger.i("Version: " + GetVersion());
      BlitzLogger.i("select sdk " + nowSdkId);

      try {
        if (nowSdk.Initialize(cfg, context) != 0) {
          BlitzLogger.e("InitializeSdk sdk initialize failed.");
          isSdkInited = false;
          return -1;
        }
        // The identity is pushed only after a successful Initialize, so a failed start leaves
        // isSdkInited false.
        nowSdk.SetIdentify(ACMEJNI.MediaEngine_Identify());
        isSdkInited = true;
        return 0;
      } catch (NullPointerException e) {
        BlitzLogger.e("InitializeSdk catch null pointer.");
        isSdkInited = false;
        return -1;
      }
    }
  }

  /**
   * Does nothing when no engine is selected. nowSdk stays selected after Terminate, so
   * InitializeSdk can run on it again.
   */
  public synchronized static void TerminateSdk() {
    if ((nowSdkId == 0) || (nowSdk == null)) {
      return;
    } else {
      nowSdk.Terminate();
      isSdkInited = false;
    }
  }

  /*
    identify是通过Native来实现的
  */
  protected synchronized static int Identify() {
    return ACMEJNI.MediaEngine_Identify();
  }

  /**
   * Instance operations each engine implements; callers reach them through SDK(), so before any
   * selection they run on the simulator.
   */
  public abstract void SetIdentify(int identify);

  public abstract int GetIdentify();

  public abstract int Initialize(EngineConfig config, Context hWnd);

  public abstract void Terminate();

  public abstract AVMode Mode();

  public abstract int ChangeMode(AVMode mode);

  public abstract SessionState GetSessionState();

  public abstract void EnableAudioEvent(boolean enable);

  public abstract void EnableVideoProcessCallback(boolean enable, EngineVideoProcessCallback cb);

  public abstract void EnableAudioDataCallback(boolean enable, ProcessingTypes mode, EngineAudioDataCallback cb);

  public abstract int GetMediaStatistics(MediaStatistics statistics);

  public abstract void EnableVoiceLevelEvent(boolean enable);

  public abstract void EnableRenderEvent(boolean enable);

  public abstract void EnableSpeedMonitor(boolean enable);

  public abstract void GetCameraDevices(DeviceInfoArray arrays);

  public abstract int SetCameraDevice(int index);

  public abstract int OpenCamera();

  public abstract int CloseCamera();

  public abstract void PauseVideo(boolean pause);

  public abstract int StartPreview(SurfaceView hWnd);

  public abstract int StopPreview();

  public abstract int SetVideoRotation(VideoRotation rot);

  public abstract void MuteSpeaker(boolean mute);

  public abstract void MuteMic(boolean mute);

  public abstract void SetLoudSpeakerStatus(boolean enable);

  public abstract boolean GetSelfDenoiseStatus();

  public abstract int SetMicEnhanceLevel(int level);

  public abstract int UnPublishAudio();

  public abstract int PublishAudio();

  public abstract int MuteUser(String uid,boolean mute);

  public abstract int EnterSession(String sessionId, SessionSettingArray settings);

  public abstract void LeaveSession();

  public abstract int SendMsg(int msgType, String sendTo, String msg);

  public abstract int SendTextMessage(String msg);

  public abstract int StartRenderScreen(String uid, SurfaceView hWnd);

  public abstract void StopRenderScreen(String uid);

  public abstract int StartRender(String uid, SurfaceView hWnd);

  public abstract int ChangeRender(String uid, SurfaceView hWnd);

  public abstract void StopRender(String uid);

  public abstract int OpenMic();

  public abstract int CloseMic();

  public abstract int StartMicTest();

  public abstract void StopMicTest();

  public abstract int StartPlayoutTest(String file);

  public abstract void StopPlayoutTest();

  public abstract int StartPlayFile(String path, FileFormats fmt, boolean loop, boolean onBackground);

  public abstract void StopPlayFile(FileFormats fmt, boolean onBackground);

  public abstract int StartRecordAudio(String path);

  public abstract void StopRecordAudio();

  public abstract int StartMic();

  public abstract int StopMic();

  public abstract int StartLive(String address, String transcode);

  public abstract void StopLive(String address);

  public abstract int StartLiveRender(String uid, SurfaceView hWnd);

  public abstract void StopLiveRender(String uid);

  public abstract int StartRemoteVideoExternalRender(String uid, VideoType fmt, EngineVideoDataCallback cb);

  public abstract int ResetVideoCpuSpeed(int level);

  public abstract int ResetEncodeResolution(int width, int height);

  public abstract int StopRemoteVideoExternalRender(String uid);

  public abstract int StartLocalVideoExternalRender(VideoType fmt, EngineVideoDataCallback cb);

  public abstract int StopLocalVideoExternalRender();

  public abstract int DeliverExternalFrame(VideoType fmt, SWIGTYPE_p_unsigned_char buffer, int width, int height, int rotation);

  public abstract int OpenExternalCapture();

  public abstract int CloseExternalCapture();

  public abstract int ActvResourceList(String json);

  public abstract int ActvPlay(String json);

  public abstract int ActvSetPause(String uid, boolean pause);

  public abstract int ActvStop(String uid);

  public abstract int ActvAIResourceList(String json);

  public abstract int ActvAIPlay(String json, int times);

  public abstract int ActvAISetPause(String uid, boolean pause);

  public abstract int ActvAIStop(String uid);

  public static void DeleteTask(EngineTask task) {
    ACMEJNI.MediaEngine_DeleteTask(EngineTask.getCPtr(task), task);
  }

  public static void DeleteEvent(EngineEvent event) {
    ACMEJNI.MediaEngine_DeleteEvent(EngineEvent.getCPtr(event), event);
  }
}

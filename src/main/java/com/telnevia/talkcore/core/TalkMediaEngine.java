/*
 * Wraps a native media engine for a classroom audio and video session. The caller attaches the
 * class info and context, then calls initSdk. A successful initialize event calls enterSession,
 * and the entered event opens the mic when needed, notifies the UI and starts local preview. Every
 * engine event arrives through onMediaEngineEvent and is passed on as a Message to
 * classInfo.mCtrl. Two maps are shared: remoteViews holds the view for each remote user, and
 * liveUrls marks users with a published stream; rendering needs both, and the mode field decides
 * whether realtime or live render calls are used.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;

import com.telnevia.talkcore.common.ClassInfo;
import com.gardenor.blitz.AVMode;
import com.gardenor.blitz.DeviceInfoArray;
import com.gardenor.blitz.EngineALREvent;
import com.gardenor.blitz.EngineConfig;
import com.gardenor.blitz.EngineEvent;
import com.gardenor.blitz.EngineEventHandler;
import com.gardenor.blitz.EngineFirstAudioEvent;
import com.gardenor.blitz.EngineFirstPictureEvent;
import com.gardenor.blitz.EngineInitializeEvent;
import com.gardenor.blitz.EngineLiveUrlUpdateEvent;
import com.gardenor.blitz.EngineMediaPublishStatusEvent;
import com.gardenor.blitz.EngineNoAudioEvent;
import com.gardenor.blitz.EngineNoPictureEvent;
import com.gardenor.blitz.EngineSessionStateEvent;
import com.gardenor.blitz.EngineSpeedMonitorEvent;
import com.gardenor.blitz.MediaEngine;
import com.gardenor.blitz.MediaPublishStatus;
import com.gardenor.blitz.MediaType;
import com.gardenor.blitz.SessionSettingArray;
import com.gardenor.blitz.SessionState;
import com.gardenor.blitz.SurfaceViewFactory;
import com.gardenor.blitz.VideoRotation;
import com.gardenor.blitz.webrtc.ViERenderer;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blitz 语音引擎封装
 *
 * 使用方式: 先 attach classInfo 和 context, 再 initSdk, 结束时 release
 */

public  class TalkMediaEngine implements com.telnevia.talkcore.common.TalkConstants, EngineEventHandler {

    static {
        // The shared C++ runtime is loaded before the engine library, as Android requires when one
        // native library links against another.
        System.loadLibrary("c++_shared");
        System.loadLibrary("blitz");
    }

    private  Context context;
    private String userId;      // 登入用户id
    public Logger2 logger =  new Logger2().configure(true, null, "BlitzWrapper");

    private SurfaceView localView;      // 本地视频 view

    /**
     * Non-null only between initSdk and release; most public methods return early while it is
     * null.
     */
    public MediaEngine engine;      // 语音引擎句柄

    /**
     * Stays null until enterSession sets it, so changeMode and the render methods rely on a
     * session having been entered.
     */
    private AVMode mode;        // 当前模式
    public ClassInfo classInfo;

    private boolean cameraEnabled = false;  // 摄像头是否打开

    private boolean started = false;        // 是否开始

    /**
     * Kept across mode changes; stopAllRenders clears liveUrls but not this map, so views can be
     * reused when streams return.
     */
    private HashMap<String, SurfaceView> remoteViews = new HashMap<>();      // 远程老师正常模式的视频
    /**
     * Realtime publish events store an empty string and live events store the stream URL;
     * startRender only checks for a non-null entry, so both count as a stream being present.
     */
    private HashMap<String, String> liveUrls = new HashMap<>();             // 直播url地址
    private boolean liveMode = false;       // 是否开启直播
    public long getUserIdLong() {
        return toLongId(userId);
    }

    /**
     * Any parse failure gives 0: for example "10001" returns 10001, while "abc" or null returns 0.
     */
    public long toLongId(String id) {
        long longId = 0;
        try {
            longId = Long.parseLong(id);
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return longId;
    }
    /**************************************** 核心逻辑 ***********************************************************/

    /**
     * 初始化语音引擎 sdk
     * @param t
     * @param sdkMode
     */
    public void initSdk(boolean t, int sdkMode) {
        // Makes initSdk a one-time call until release sets engine back to null.
        if (engine != null) {
            return;
        }

        // Decides the mode chosen in enterSession, and whether closing the mic switches back to
        // live mode.
        liveMode = t;

        // 初始化 当前user id
        userId = String.valueOf(classInfo.mUserId);

        // 初始化语音引擎句柄
        MediaEngine.Init( this);
        // The int is narrowed to a short, so values outside the short range wrap: 40000 becomes
        // -25536.
        MediaEngine.UseSdk((short)sdkMode);

        // 创建和初始化sdk相关参数
        EngineConfig config = new EngineConfig();
        // The trace name ends in whole seconds; for example, 1234567 ms gives the suffix 1234.
        config.setTrace(classInfo.mYyLogDir + "/bliz" + System.currentTimeMillis()/1000 );
        config.setUserId(userId);

        // 初始化sdk
        logger.log("init sdk begin mUserId=" + userId );
        logger.log("version=" + MediaEngine.GetVersion());
        // A non-zero result is only logged; setup goes on and engine is still assigned below.
        int ret = MediaEngine.InitializeSdk(config, context.getApplicationContext());
        logger.log("init sdk end");
        if (ret != 0) {
            logger.log("init failed");
        }

        // 设置语音播放音量
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division sets the music stream to half of its maximum, rounded down: a maximum
        // of 15 gives 7.
        int currentVolume = maxVolume/2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);

        // engine is assigned last, so any event delivered before this point is dropped by the null
        // guard in onMediaEngineEvent.
        engine = MediaEngine.SDK();

    }


    public void attach(ClassInfo classInfo, Context context) {
        this.classInfo = classInfo;
        this.context = context;
    }

    /**
     * Releases everything in order: camera, renders, maps, session and then the SDK. Each step
     * uses engine, so it only runs while engine is still set.
     */
    public void release() {
        if (engine != null) {
            // 停止摄像头采集
            try {
                // 停止预览
                engine.StopPreview();
                // 关闭摄像头
                engine.CloseCamera();
            }catch (Throwable e) {
                // Camera errors are swallowed so that the rest of the teardown still runs.
                e.printStackTrace();
            }
            cameraEnabled = false;
            // This must run before the maps are cleared, because it walks liveUrls and looks up
            // remoteViews to find what to stop.
            stopAllRenders(mode);
            remoteViews.clear();
            liveUrls.clear();
            engine.LeaveSession();
            logger.log("terminate start");
            engine.TerminateSdk();
            engine.UnInit();
            logger.log("terminate ok");
            // Clearing engine lets initSdk run again and turns the other public methods into
            // no-ops.
            engine = null;
            localView = null;
            ViERenderer.DeleteLocalRenderer();
        }
    }

    /**
     * 语音sdk 所有的事件回调
     * @param ev
     */
    @Override
    public void onMediaEngineEvent(EngineEvent ev) {
        if (engine == null) {
            return;
        }

        // 实时对方 视频 音频 推流事件
        if (ev instanceof EngineMediaPublishStatusEvent) {
            EngineMediaPublishStatusEvent event = (EngineMediaPublishStatusEvent) ev;
            String userId = event.getUserId();
            // The local user's own publish events are ignored; the local variable hides the userId
            // field, so the field is compared through this.
            if (this.userId.equals(userId)) {
                logger.log("receive my publish status");
                return;
            }

            if (event.getType() == MediaType.MediaType_Video) {
                // 视频
                if (event.getAction() == MediaPublishStatus.MediaPublishStatusStart) {
                    //start
                    logger.log("\u5b9e\u65f6\u89c6\u9891\u6d41\u5165  >>>> ");
                    // An empty string records a realtime stream for this user. The call with a
                    // null view then reuses the stored view, if one exists.
                    liveUrls.put(userId, "");
                    if (remoteViews.get(userId)!=null) {
                        startRender(userId, null, 0);
                        // Code 270001 carries the user id, with arg1 set to 1 when the stream
                        // starts and 0 when it stops.
                        postCtrlMessage(270001, userId, 1, 0);
                    }
                } else {
                    logger.log("\u5b9e\u65f6\u89c6\u9891\u6d41\u51fa  >>>> ");
                    liveUrls.remove(userId);
                    if (remoteViews.get(userId)!=null) {
                        engine.StopRender(userId);
                        postCtrlMessage(270001, userId, 0, 0);
                    }
                }

                // Video publish events end here; audio publish events are only logged.
                return;
            } else {
                // 音频
                logger.log(userId + " publish audio");
            }
        }

        // 进入 ，等待进入 等事件
        else if (ev instanceof EngineSessionStateEvent) {
            EngineSessionStateEvent event = (EngineSessionStateEvent) ev;
            SessionState state = event.getNewState();
            if (state == SessionState.SESSION_STATE_ENTERED) {
                String modeDesc = mode == AVMode.AV_MODE_LIVE ? "\u76f4\u64ad\u6a21\u5f0f" : "\u5b9e\u65f6\u6a21\u5f0f";
                logger.log("\u8fdb\u5165\u6559\u5ba4\u6210\u529f >>>>> " + modeDesc);

                logger.log("receive my publish status");
                // If a live-mode session is now in realtime mode, setMicEnabled switched it.
                // changeMode does not open the mic, so it is opened here.
                if (liveMode && mode == AVMode.AV_MODE_REALTIME) {
                    logger.log("\u76f4\u64ad\u6a21\u5f0f\u5f00\u542fMic");
                    engine.OpenMic();
                }

                // 推送消息 通知界面 已完成进入语音引擎教室
                postCtrlMessage(270002, null, 1, 8);

                // 开启摄像头预览
                startLocalPreview();

                engine.EnableAudioEvent(true);

                // 打开音量等级回调
                engine.EnableVoiceLevelEvent(true);

                // 上传下行网络信息
                engine.EnableSpeedMonitor(true);
            } else if (state == SessionState.SESSION_STATE_ENTERING) {
                logger.log("\u767b\u5165\u6559\u5ba4\u4e2d...");

            } else if (state == SessionState.SESSION_STATE_ERROR) {
                logger.log("\u8fdb\u5165\u5931\u8d25");
            } else if (state == SessionState.SESSION_STATE_LEAVE) {
                logger.log("\u5df2\u9000\u51fa\u6559\u5ba4");
            }

            // 初始化 引擎
        } else if (ev instanceof EngineInitializeEvent) {
            // Code 0 makes the session entry start from this event, with the class id as the
            // session name; any other code is only logged.
            int state = ((EngineInitializeEvent)ev).getCode();
            if (0 == state) {
                logger.log("\u8fdb\u5165\u6559\u5ba4id" + classInfo.mAcClassId );
                enterSession(String.valueOf(classInfo.mAcClassId));
            } else {
                logger.log("\u521d\u59cb\u5316\u5f15\u64ce\u5931\u8d25");
            }
        }

        // 麦克风分贝回调
        else if (ev instanceof EngineALREvent) {
            EngineALREvent event = (EngineALREvent) ev;
            String uid = event.getUserId();
            // Voice levels of other users are forwarded with the level in arg1 and the range in
            // arg2.
            if (!uid.equals(classInfo.mUserId))
                postCtrlMessage(270004, uid, event.getLevel(), event.getRange());
        }

        // 首次音频回调 不做处理
        else if (ev instanceof EngineFirstAudioEvent) {
        }

        // 音频回调 丢失
        else if (ev instanceof EngineNoAudioEvent) {
            logger.log("can't receive audio data");
            // The user who stopped sending audio is passed as the message object.
            postCtrlMessage(270006, ((EngineNoAudioEvent)ev).getUserId(), 0, 0);

        }

        // 首帧视频回调
        else if (ev instanceof EngineFirstPictureEvent) {
            logger.log("receive first picture");
            // Unlike the other messages, this one passes the whole event object rather than a user
            // id.
            postCtrlMessage(270007, ev, 0, 0);
        }
        // 回调视频回调数据丢失
        else if (ev instanceof EngineNoPictureEvent) {
            EngineNoPictureEvent event = (EngineNoPictureEvent)ev;
            postCtrlMessage(270008, event.getUserId(), 0, 0);
        }

        // URL回调
        else if (ev instanceof EngineLiveUrlUpdateEvent) {
            logger.log("\u8fdb\u5165\u76f4\u64ad\u56de\u8c03");
            EngineLiveUrlUpdateEvent event = (EngineLiveUrlUpdateEvent)ev;
            handleLiveUrlUpdate(event);
        }

        // 网络信息回调
        else if (ev instanceof EngineSpeedMonitorEvent) {

            EngineSpeedMonitorEvent event = (EngineSpeedMonitorEvent) ev;
            if (event == null) {
                logger.log("\u672c\u5730\u4e0a\u4f20\u89c6\u9891 \u4e22\u5305\u7387 EngineSpeedMonitorEvent = null");
                return;
            }

            int videoLos = event.getVideoUpPlr();
            int videoDownLos = event.getVideoDownPlr();

            // Upload video loss above 10 or equal to -1 is reported in arg1. For example, 11 is
            // posted and 10 is not; download loss is only logged.
            if (videoLos > 10 || videoLos == -1) {
                logger.log("\u672c\u5730\u4e0a\u4f20\u89c6\u9891\u4e22\u5305\u7387=" + videoLos + ", \u4e0b\u8f7d\u89c6\u9891\u4e22\u5305\u7387=" + videoDownLos);
                postCtrlMessage(270009, null, videoLos, 0);
            }
        }

    }


    // 处理直播回调
    /**
     *
     * {\"url\":\"rtmp://live.example/live/stream\",
     *   \"user_id\":\"10001\",
     *   \"action\":\"start\"
     *   }
     *
     * @param event
     */
    private void handleLiveUrlUpdate(EngineLiveUrlUpdateEvent event) {
        // The URL field holds a JSON object like the one in the Javadoc; an empty payload is
        // ignored.
        String info = event.getUrl();
        if (info.isEmpty()) {
            logger.log("\u6ca1\u6709\u76f4\u64ad\u56de\u8c03\u6570\u636e");
            return;
        }
        JSONObject json = null;
        try {
            json = (JSONObject) new JSONTokener(info).nextValue();
            // getString throws JSONException when a key is missing, so the catch below logs the
            // error and drops the whole event.
            String url = json.getString("url");
            String uid = json.getString("user_id");
            String action = json.getString("action");

            // 直播流标识
            String streamKey = url + "::" + uid;
            // Events with an empty url or user_id are ignored before any state changes.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(uid)) {
                logger.log("\u76f4\u64adjson\u89e3\u6790\u7684\u4fe1\u606f\u7f3a\u5c11");
                return;
            }

            // 推流
            if (TextUtils.equals(action, "start")) {
                // Storing the URL lets startRender begin live rendering for views attached later.
                // Rendering starts right away only if a view is already stored.
                liveUrls.put(uid, url);
                engine.StartLive(uid, url);
                logger.log("\u76f4\u64ad\u6a21\u5f0f\u8001\u5e08\u89c6\u9891url" + url);
                SurfaceView sfv = remoteViews.get(uid);
                if (sfv != null) {
                    logger.log("\u76f4\u64ad\u6a21\u5f0f\u5f00\u542f\u8001\u5e08\u89c6\u9891");
                    engine.StartLiveRender(uid, sfv);
                }
            }

            else if (TextUtils.equals(action, "stop")) {
                logger.log("\u76f4\u64ad\u89c6\u9891\u6d41\u51fa" + uid);
                SurfaceView sfv = remoteViews.get(uid);
                // The stream entry is removed and the live stream is stopped even when no view
                // exists. Actions other than start and stop are ignored.
                liveUrls.remove(uid);
                if (sfv != null) {
                    engine.StopLiveRender(uid);
                }

                engine.StopLive(uid);
            }

        } catch (JSONException e) {
            logger.log("\u76f4\u64ad\u56de\u8c03json\u89e3\u6790\u5f02\u5e38");
            return;
        }
    }

    // 统一处理信息到 classInfo.mCtrl
    private void postCtrlMessage(int what, Object sUserId, int arg, int arg2) {
        // Messages are dropped when no handler is set. handleMessage is called directly rather
        // than posted, and the message is recycled right after, so the handler must not keep it.
        if (classInfo.mCtrl != null) {
            android.os.Message message = android.os.Message.obtain();
            message.what = what;
            message.obj = sUserId;
            message.arg1 = arg;
            message.arg2 = arg2;
            classInfo.mCtrl.handleMessage(message);
            message.recycle();
        }
    }

    // 暂停摄像头采集 和恢复摄像头采集
    public void pauseVideo() {
        // cameraEnabled is left unchanged, so resumeVideo knows whether to reopen the camera.
        if (engine != null) {
            if (localView != null)
                engine.StopPreview();
            if (cameraEnabled)
                engine.CloseCamera();
        }
    }

    /**
     * The camera is reopened before the preview is restarted, the reverse of pauseVideo.
     */
    public void resumeVideo() {
        if (engine != null) {
            if (cameraEnabled)
                engine.OpenCamera();
            if (localView != null)
                engine.StartPreview(localView);
        }
    }

    public void setAudioEnabled(boolean enable) {
    }

    /**
     * 设置是否开启 麦克风
     * @param enable
     */
    public void setMicEnabled(boolean enable) {
        if (engine != null) {
            if (enable) {
                // In live mode, enabling the mic switches to realtime mode instead. The mic is
                // then opened by the session-entered handler.
                if (mode == AVMode.AV_MODE_REALTIME) {
                    engine.OpenMic();
                } else {
                    changeMode(AVMode.AV_MODE_REALTIME);
                }
            } else {
                engine.CloseMic();
                // Closing the mic goes back to live mode only for sessions started with liveMode.
                if (liveMode && mode == AVMode.AV_MODE_REALTIME) {
                    changeMode(AVMode.AV_MODE_LIVE);
                }
            }
        }
    }


    /**
     * 屏蔽掉其他用户的 所有音频输出
     * @param sUserId
     * @param flag
     * @return
     */
    public int muteRemoteUser(String sUserId, boolean flag) {
        // Returns -107 while there is no engine; otherwise returns the engine's own result.
        if (engine == null) return -107;
        return engine.MuteUser(sUserId, flag);
    }

    /**
     * 开启本地的预览
     */
    public boolean startLocalPreview() {
        if (localView != null && engine != null) {
            DeviceInfoArray cams = new DeviceInfoArray();
            engine.GetCameraDevices(cams);
            // chooseCameraId returns -1 when the device reports no cameras.
            engine.SetCameraDevice(chooseCameraId());
            if (cameraEnabled) {
                engine.OpenCamera();
            }
            // The preview result goes to the UI in arg1 with code 270003, and true is returned
            // only for 0. Without a view or an engine, nothing happens and true is returned.
            int tag = engine.StartPreview(localView);
            // Preview always starts in landscape-left rotation; setRotation can change it later.
            engine.SetVideoRotation(VideoRotation.VideoRotation_LandscapeLeft);

            postCtrlMessage(270003, null, tag, 8);
            return tag == 0;
        }
        return true;
    }

    /**
     *   选择摄像头: 优先前置摄像头，其次后置摄像头，都没有则用 0
     * @return
     */
    private static int chooseCameraId() {
        // The first front camera wins, then the last back camera found, then 0; no cameras gives
        // -1. For example, [back, front] returns 1, [back] returns 0, and a camera with another
        // facing returns 0.
        int cameraNum = Camera.getNumberOfCameras();
        if (cameraNum == 0) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int backId = -1, frontId = -1;
        for (int i=0; i < cameraNum; ++i) {
            try {
                Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backId = i;
            }
        }

        if (backId == -1) {
            frontId = 0;
        }
        return backId == -1 ? frontId : backId;
    }

    ///////////////////////
    // 根据屏幕方向 设置视频旋转方向
    ///////////////////////////////
    public void setRotation(int rotation) {
        // Each display rotation maps to one engine rotation: 0 to upside-down portrait, 90 to
        // landscape right, 180 to portrait, 270 to landscape left. Any other value leaves the
        // rotation unchanged.
        if (rotation == Surface.ROTATION_0) {
            engine.SetVideoRotation(VideoRotation.VideoRotation_PortraitUpsideDown);
        }
        else if (rotation == Surface.ROTATION_90) {
            engine.SetVideoRotation(VideoRotation.VideoRotation_LandscapeRight);
        }
        else if (rotation == Surface.ROTATION_180) {
            engine.SetVideoRotation(VideoRotation.VideoRotation_Portrait);

        }
        else if (rotation == Surface.ROTATION_270) {
            engine.SetVideoRotation(VideoRotation.VideoRotation_LandscapeLeft);

        }
    }

    /**
     * 变更 模式
     * 先停止当前模式下的所有画面 再停止预览 然后切换模式
     */
    public void changeMode(AVMode avMode) {
        // Renders are stopped under the old mode, which also clears liveUrls. Nothing is restarted
        // here, so startRender finds no stream until new publish or URL events arrive.
        if (mode == avMode) return;
        // 先停止回调
        stopAllRenders(mode);
        mode = avMode;
        engine.StopPreview();
        engine.ChangeMode(avMode);
    }
    /**
     * Live mode stops the live render, where a view exists, and the live stream for each non-empty
     * user id. Realtime mode only stops renders that have a view. remoteViews is kept either way.
     */
    private void stopAllRenders(AVMode mode) {
        Set<String> urls = liveUrls.keySet();

        // 直播模式下 关闭所有直播
        if (mode == AVMode.AV_MODE_LIVE) {
            for (String uid : urls) {
                if (!TextUtils.isEmpty(uid)) {
                    // 关闭直播画面
                    SurfaceView sfv = remoteViews.get(uid);
                    if (sfv != null) {
                        engine.StopLiveRender(uid);
                    }
                    // 关闭直播流
                    engine.StopLive(uid);
                }
            }
        }

        // 实时模式下 关闭实时画面
        else {
            for (String uid : urls) {
                // 关闭实时画面
                SurfaceView sfv = remoteViews.get(uid);
                if (sfv != null) {
                    engine.StopRender(uid);
                }
            }
        }
        liveUrls.clear();
    }


    /**
     * 停止预览
     */
    public void stopPreview() {
        engine.StopPreview();
    }

    /**
     * 进入教室
     * @param timestampStr
     */
    public void enterSession(String timestampStr) {
        if (engine == null) return;

        // The mode is set both in the field and in the engine before entering, so the
        // entered-event handler reads the right mode.
        if (liveMode) {
            mode = AVMode.AV_MODE_LIVE;
            engine.ChangeMode(AVMode.AV_MODE_LIVE);
        } else {
            mode = AVMode.AV_MODE_REALTIME;
            engine.ChangeMode(AVMode.AV_MODE_REALTIME);
        }

        engine.EnterSession(timestampStr, new SessionSettingArray());
    }

    /**
     * 远程画面回调处理
     * @param userId
     * @param sfv
     * @param enterType
     */
    public void startRender(String userId, SurfaceView sfv, int enterType) {
        if (engine == null) {
            return;
        }

        // A new view replaces the stored one, and a null view reuses the stored one. If nothing is
        // stored, the given view is stored even when null: startRender("7", null, 0) stores null
        // for "7" and returns.
        SurfaceView storedView = remoteViews.get(userId);
        if (storedView != null){
            if (sfv != null) {
                // 保存新的 sfv
                remoteViews.remove(userId);
                remoteViews.put(userId, sfv);
            } else {
                sfv = storedView;
            }
        } else {
            remoteViews.put(userId, sfv);
        }

        if (sfv == null) {
            logger.log("startRender  >>>>sfv == null, enterType=" + enterType);
            return;
        }

        // A render starts only when the user has both a view and a stream entry; the mode chooses
        // between realtime and live rendering.
        String sUrl = liveUrls.get(userId);
        if (sUrl != null) {
            // 实时模式
            if (mode == AVMode.AV_MODE_REALTIME) {
                int isStartRender =  engine.StartRender(userId, sfv);
                logger.log("\u5b9e\u65f6\u6a21\u5f0f\u5f00\u542f\u89c6\u9891  >>>> isStartRender=" + isStartRender + ", enterType="+enterType);
            }
            // 直播模式
            else {
                int isStartRender =  engine.StartLiveRender(userId, sfv);
                logger.log("\u76f4\u64ad\u6a21\u5f0f\u5f00\u542f\u89c6\u9891 >>>> isStartLiveRender=" + isStartRender + ", sUrl=" + sUrl);
            }

        } else {
            logger.log("startRender  >>>> sUrl == null, enterType=" + enterType);
        }


    }

    /**
     * 停止远端画面渲染
     * @param userId
     */
    public void stopRender(String userId, boolean removeSfv) {
        if (engine == null) return;

        // When removeSfv is false the view is kept, so a later publish start can render into it
        // again.
        if (removeSfv) {
            remoteViews.remove(userId);
        }

        // 实时模式
        if (mode == AVMode.AV_MODE_REALTIME) {
            engine.StopRender(userId);
        }
        // 直播模式 关闭老师视频画面
        else {
            engine.StopLiveRender(userId);
        }
    }

    /**
     * 开启 或 关闭摄像头
     * @param enable
     */
    public void setCameraEnabled(boolean enable) {
        if (engine == null) {
            return;
        }

        // The flag is stored even if opening fails, so pause, resume and startLocalPreview still
        // follow what the caller asked for.
        cameraEnabled = enable;
        if (cameraEnabled) {
            int ok = engine.OpenCamera();
            logger.log("OpenCamera enableCamera  >>>> tag=" + ok);
        } else  {
            engine.CloseCamera();
            logger.log("CloseCamera enableCamera  >>>>");
        }
    }

    /**
     * 创建 本地画面 view 用于预览
     * @return
     */
    public SurfaceView getLocalView() {
        // Created once and then reused; release clears it so a new one is made next time.
        if (localView == null) {
            localView = SurfaceViewFactory.CreateLocalRenderer(context);
        }
        return localView;
    }


    /**
     * 创建 远端画面 view
     * @return
     */
    public SurfaceView createRemoteView() {
        // Each call creates a new view; the caller hands it to startRender to attach it to a user.
        return SurfaceViewFactory.CreateRemoteRenderer(context, true);
    }


    /**
     * 设置本地预览分辨率
     * @param width
     * @param height
     */
    public void resetEncodeResolution(int width, int height) {
        if (engine == null) return;

        // The engine's result is only logged, not returned.
        int isOk = engine.ResetEncodeResolution(width, height);
        logger.log("resetEncodeResolution  >>>> isOk=" +isOk);
    }

}

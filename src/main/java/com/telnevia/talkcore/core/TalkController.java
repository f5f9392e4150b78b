/*
 * Single coordinator for a class session. It builds and wires the network client, media engine,
 * document pages, H5 page manager and the two bridges that pass messages between the page and the
 * room. Room events reach handleMessage. Some change local state, such as the live mode, mic or
 * member lists, and most go on to the UI handler in classInfo.mUI. Until login succeeds, forwarded
 * messages are copied into a queue, which is then flushed in order. init must be called before any
 * other method, since every component is created there.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkConstants;

import app.frame.ViewHelper;

import java.util.ArrayList;

/**
 * 统一管理音视频，文档 界面
 */
public class TalkController implements Handler.Callback, TalkConstants, ViewHelper {
    public static final int MSG_START_LIVE = 1500;
    public static final int MSG_STOP_LIVE = 1501;
    public static final int MSG_ROOM_ERROR = 1502;
    public static final int MSG_MODE_ERROR = 1503;
    public PdfPageAdapter pageController;
    public ClassroomSignalHandler liveSession;
    public H5AiClassBridge aiClassBridge;
    /**
     * Shared instance. refCount counts getInstance calls, and non-forced exitRoom calls count it
     * down.
     */
    private static TalkController instance;
    public Logger2 logger = new Logger2().configure(false, null, "ClassManager");
    protected TalkMediaEngine videoController;
    private Context appContext;
    private RoomProtocolClient networkController;
    private int refCount = 1;
    /**
     * -1 means no media SDK is active. Otherwise it holds the live type, 8 or 12, that was
     * initialized.
     */
    public int liveMode = -1;
    private boolean inClass = false;
    /**
     * Copies of UI messages held back while inClass is false.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<Message>();
    private H5Manager h5Controller;
    public ClassInfo classInfo = new ClassInfo();

    /**
     * The first call creates the instance with a count of 1. Each later call adds one, so callers
     * must pair it with exitRoom.
     */
    public static TalkController getInstance() {
        if (instance == null) {
            instance = new TalkController();
        } else {
            instance.refCount += 1;
        }
        return instance;
    }

    public void log(String msg) {
        this.logger.log(msg);
    }

    /**
     * File logging is shared by every component: one FileLogger is opened and assigned to each of
     * their log outputs. It needs init to have run, because those components must exist.
     */
    public void beginLog(String logPath, String tag) {
        if (logger.logSink == null) {
            logger.logSink = new FileLogger();
        }
        logger.logSink.open(logPath);
        videoController.logger.logSink = logger.logSink;
        pageController.setLogSink(logger.logSink);
        h5Controller.setLogger(logger.logSink);
        networkController.acLog.logSink = logger.logSink;
        StringBuilder b = new StringBuilder(512);
        b.append("[beginLog]:uid=").append(classInfo.mUserId)
                .append(",user=").append(classInfo.mUserName == null ? "null" : classInfo.mUserName).append(",appver=").append(DensityUtil.versionName)
                .append(",type=").append(classInfo.mType).append(",appoint=").append(classInfo.mAppointId).append(",acid=").append(classInfo.mAcClassId)
                .append(",yyid=").append(classInfo.mYYChlId);
        logger.log(b.toString());
    }

    /**
     * Components are detached before the file closes, so no one writes to a closed logger.
     */
    public void endLog() {
        if (logger.logSink != null) {
            videoController.logger.logSink = null;
            pageController.setLogSink(null);
            h5Controller.setLogger(null);
            networkController.acLog.logSink = null;
            logger.logSink.close();
            logger.logSink = null;
        }
    }

    /**
     * Only the first call builds anything. The wiring below connects the parts both ways. The
     * network client hands document events to liveSession, which sends to the page through
     * h5Controller. Events from the page go back to liveSession as its listener.
     */
    public void init(Context applicationContext) {
        if (appContext == null) {
            appContext = applicationContext.getApplicationContext();

            classInfo.mCtrl = this;
            videoController = new TalkMediaEngine();
            videoController.attach(classInfo, applicationContext);
            networkController = new RoomProtocolClient();
            networkController.acServerInfo = classInfo;
            networkController.init(appContext, null);
            pageController = new PdfPageAdapter();
            pageController.classInfo = classInfo;
            pageController.init(appContext);
            h5Controller = new H5Manager();
            h5Controller.classInfo = classInfo;
            h5Controller.init(appContext);
            liveSession = new ClassroomSignalHandler();
            aiClassBridge = new H5AiClassBridge();
            liveSession.session = networkController;
            h5Controller.listener = liveSession;
            networkController.docController = liveSession;
            liveSession.transport = h5Controller;
            aiClassBridge.h5Sender = h5Controller;
            aiClassBridge.classInfo = classInfo;
        }
    }

    /**
     * A previous callback is released before replacement, and the same object also receives custom
     * data from the network client.
     */
    public void setRoomCallback(EventRecorder rc) {
        if (liveSession.listener != null) {
            liveSession.listener.release();
            liveSession.listener = null;
        }
        liveSession.listener = rc;
        liveSession.session.customDataListener = rc;
    }

    /**
     * These two methods require a callback set by setRoomCallback.
     */
    public void setEventBuffering(boolean enabled) {
        liveSession.listener.buffering = enabled;
    }

    public void flushBufferedEvents() {
        liveSession.listener.flushBuffered();
    }

    /**
     * The page listener is pointed back at liveSession, since startH5Page may have routed it to
     * the AI bridge.
     */
    public void resumeLive() {
        h5Controller.listener = liveSession;
        classInfo.mNeedLogin = true;
        networkController.login();
    }

    public void pauseLive() {
        inClass = false;
        networkController.logout();
        // Loading the blank page leaves pageReady false, and H5Manager skips its ready handling
        // for that URL.
        getH5Controller().loadPage("about:blank");
    }

    public void closeH5() {
        getH5Controller().clearPending();
    }

    public void startClass() {
        classInfo.mNeedLogin = true;
        classInfo.mNeedClass = true;
        networkController.joinClass();
    }

    /**
     * The page listener is switched to the AI bridge, and queued scripts are discarded before the
     * new URL loads.
     */
    public void startH5Page(String h5url) {
        inClass = true;
        aiClassBridge.h5Sender = h5Controller;
        h5Controller.listener = aiClassBridge;
        closeH5();
        getH5Controller().loadPage(h5url);
    }

    public void startAiClass(long classStartTime, long enterClassTime, String fileName, int teamFixDelay) {
        aiClassBridge.startAiClass(classStartTime, enterClassTime, fileName, teamFixDelay);
    }

    public void releaseAi() {
        inClass = false;
        if (h5Controller != null) {
            h5Controller.listener = null;
        }
        if (aiClassBridge != null) {
            aiClassBridge.stopAiClass();
            if (aiClassBridge.h5Sender != null) {
                aiClassBridge.h5Sender = null;
            }
        }
    }

    public void beginAiLog(String logPath) {
        if (logger.logSink == null) {
            logger.logSink = new FileLogger();

        }
        logger.logSink.open(logPath);
        if (aiClassBridge != null) {
            aiClassBridge.setLogSink(logger.logSink);
        }
        if (classInfo != null) {
            StringBuilder b = new StringBuilder(512);
            b.append("[beginAILog]:uid=").append(classInfo.mUserId)
                    .append(",user=").append(classInfo.mUserName == null ? "null" : classInfo.mUserName).append(",appver=").append(DensityUtil.versionName);
            logger.log(b.toString());
        }
    }

    public void endAiLog() {
        if (logger.logSink != null) {
            if (aiClassBridge != null) {
                aiClassBridge.setLogSink(null);
            }
            logger.logSink.close();
            logger.logSink = null;
        }
    }

    public boolean isModeActive() {
        return liveMode != -1;
    }

    /**
     * Returns false only when m equals the current mode. Any active 8 or 12 SDK is released first.
     * Only 8 and 12 initialize a new one, so another value leaves liveMode at -1 while still
     * returning true.
     */
    public boolean switchMode(int m) {
        if (liveMode == m) {
            return false;
        } else {
            if (liveMode != -1) {
                switch (liveMode) {
                    case 8:
                    case 12:
                        videoController.release();
                        break;
                }
                liveMode = -1;
            }
            if (m == 8) {
                liveMode = 8;
                videoController.initSdk(classInfo.mLiveType, m);
            } else if (m == 12) {
                liveMode = 12;
                videoController.initSdk(classInfo.mLiveType, m);
            }
            return true;
        }
    }

    public SurfaceView getLocalSurface() {
        return videoController.getLocalView();
    }

    public SurfaceView getRemoteSurface() {
        return videoController.createRemoteView();
    }

    public void showVideo(boolean show, String uid, SurfaceView v) {
        if (show) {
            videoController.startRender(uid, v, 1);
        } else {
            videoController.stopRender(uid, true);
        }
    }

    public void setCameraEnabled(boolean enabled) {
        videoController.setCameraEnabled(enabled);
    }

    public void refreshVideo() {
        videoController.startLocalPreview();
    }

    public void setVideoSize(int w, int h) {
        videoController.resetEncodeResolution(w, h);
    }

    /**
     * Room state and both logs are cleared on every call. A non-forced call also counts refCount
     * down: from 3 it returns at 2. Once refCount has reached 0, further non-forced calls only
     * clear and end logs again.
     */
    public void exitRoom(boolean force) {
        clearRoomState();
        endLog();
        endAiLog();
        if (!force) {
            if (refCount == 0) {
                return;
            } else {
                refCount -= 1;
                if (refCount != 0) {
                    return;
                }
            }
        }
        TalkController current = instance;
    }

    /**
     * Room resources are torn down only while a class is marked needed. The room callback and the
     * AI session are released in every case.
     */
    public void clearRoomState() {
        if (classInfo.mNeedClass) {
            liveMode = -1;
            inClass = false;
            classInfo.mNeedClass = false;
            classInfo.mMsgs.clear();
            networkController.logout();
            videoController.release();
            pageController.close();
            h5Controller.destroy();
        }
        if (liveSession != null && liveSession.listener != null) {
            liveSession.listener.release();
            liveSession.listener = null;
        }
        releaseAi();
    }

    public void resetMode() {
        if (videoController != null) {
            liveMode = -1;
            videoController.release();
        }
    }

    public void setMicEnabled(boolean enabled) {
        videoController.setMicEnabled(enabled);
    }

    public void toggleMic() {
        networkController.sendJushou(classInfo.mMicState == 0);
        int micState = classInfo.mMicState;
    }

    /**
     * Turns msg into a UI event with code 10003. Bit 8 of arg1 is set when up is false, so up
     * false with arg1 1 gives 257, and up true with 0 gives 0.
     */
    private void sendUiMessage(boolean up, int arg1, Message msg) {
        if (classInfo.mUI == null) {
            return;
        }
        msg.what = 10003;
        msg.arg1 = (up ? 0 : 1 << 8) | arg1;
        dispatchMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The original event is forwarded first, and then the same object is reused as a 10003
            // message. This is safe while queued, because the queue stores a copy.
            case 1001:
                dispatchMessage(msg);
                if (classInfo.mMicState == 2) {
                    setMicEnabled(false);
                }
                sendUiMessage(false, 1, msg);
                break;
            case 1002:
                break;
            // Cursor moves on the current server page, with the two coordinates in arg1 and arg2.
            case 1201:
                pageController.updateCursor(classInfo.mCurrentServerPage, msg.arg1, msg.arg2);
                break;
            case 1202:
                sendUiMessage(true, 0, msg);
                break;
            case 1203:
                sendUiMessage(false, 0, msg);
                break;

            case 1204:
                sendUiMessage(classInfo.mTeacherIn, 1, msg);
                break;
            case 1206:
                pageController.changePage(classInfo.mCurrentServerPage);
                break;
            case 1207:
                msg.what = 10004;
                dispatchMessage(msg);
                break;
            case 1209:
                pageController.refreshPage(msg.arg1);
                break;
            case 1300:
                // Member lists are kept only for book type 1. arg1 0 carries a full list, 1 a
                // member joining and 2 a member leaving. The message reaches the UI in every case.
                if (msg.obj != null && classInfo.mBookType == 1) {
                    if (msg.arg1 == 0) {
                        ArrayList<Room.RoomMember> list = (ArrayList<Room.RoomMember>) msg.obj;
                        // The list is locked while it is sent and walked, so another thread
                        // holding the same lock cannot change it midway.
                        synchronized (list) {
                            liveSession.sendMemberListChange(list, true);
                            // Without a fixed student list, the student set is rebuilt from the
                            // members now present.
                            if (!classInfo.mHasStuList) {
                                classInfo.mStudentsNew.clear();
                            }
                            for (Room.RoomMember rm : list) {
                                classInfo.addNewStu(rm);
                            }
                        }
                    } else if (msg.arg1 == 1) {
                        Room.RoomMember rm = (Room.RoomMember) msg.obj;
                        liveSession.sendMemberChange(rm, true);
                        classInfo.addNewStu(rm);
                    } else if (msg.arg1 == 2) {
                        // A leaving member is detached from its student entry. The entry is
                        // dropped from the list only when the list is not fixed.
                        Room.RoomMember rm = (Room.RoomMember) msg.obj;
                        liveSession.sendMemberChange(rm, false);
                        synchronized (classInfo.mId2StuNew) {
                            Room.RoomStudent s = classInfo.mId2StuNew.get(rm.uid);
                            if (s != null) {
                                s.member = null;
                            }
                            if (!classInfo.mHasStuList) {
                                classInfo.mStudentsNew.remove(s);
                            }
                        }
                    }
                }
                dispatchMessage(msg);
                break;
            // Live type request. A type other than 8 or 12 is reported to the UI at once as
            // MSG_ROOM_ERROR. The same type before login succeeds is handled as a successful
            // 270002. A different type while one is active gives MSG_MODE_ERROR, and otherwise the
            // mode is switched.
            case 1307:
                //检查直播类型
                if (msg.arg1 != 12 && msg.arg1 != 8) {
                    msg.what = MSG_ROOM_ERROR;
                    queueOrDispatch(msg, true);
                    break;
                }
                //检测类型是否一样并且没有加入房间状态
                if (liveMode == msg.arg1 && !inClass) {
                    msg.what = 270002;
                    msg.arg1 = 1;
                    msg.arg2 = liveMode;
                    handleMessage(msg);
                    break;
                }
                //检测当前是否已经有流存在
                if (isModeActive()) {
                    msg.what = MSG_MODE_ERROR;
                    queueOrDispatch(msg, true);
                } else {
                    switchMode(msg.arg1);
                }
                break;
            case 2001:
                dispatchMessage(msg);
                break;
            // Login result. Only success with a UI present forwards it, replays queued messages
            // and marks the class as entered. The order matters, since queueOrDispatch would queue
            // again while inClass is false.
            case 270002:
                log("YY_Blitz_LoginRes  msg.arg1=" + msg.arg1);
                if (msg.arg1 == 1) {
                    if (classInfo.mUI != null) {
                        if (classInfo.mUI != null) {
                            classInfo.mUI.handleMessage(msg);
                        }
                        flushPendingMessages();
                        inClass = true;
                    }
                } else if (msg.arg1 == 0) {
                } else {
                    int restart = msg.arg1;
                }
                break;
            default:
                dispatchMessage(msg);
                break;
        }
        return true;
    }

    public void dispatchMessage(Message msg) {
        queueOrDispatch(msg, false);
    }

    /**
     * With addIfPending false and no class yet, a copy of the message is queued instead of
     * delivered. addIfPending true skips the queue, so errors reach the UI even before login.
     * Nothing is delivered when mUI is null.
     */
    public void queueOrDispatch(Message msg, boolean addIfPending) {
        if (!inClass && !addIfPending) {
            // A copy is stored, so later reuse of msg, as in case 1001, cannot change what is
            // queued.
            Message newMsg = new Message();
            newMsg.what = msg.what;
            newMsg.arg1 = msg.arg1;
            newMsg.arg2 = msg.arg2;
            newMsg.obj = msg.obj;
            pendingMessages.add(newMsg);
            log("mMsgList.size=" + pendingMessages.size());
            return;
        } else if (classInfo.mUI != null) {
            classInfo.mUI.handleMessage(msg);
        }
    }

    /**
     * Queued messages are replayed in arrival order, then the queue is emptied. Without a UI they
     * are dropped.
     */
    public void flushPendingMessages() {
        if (pendingMessages.size() == 0) {
            return;
        }
        for (int i = 0; i < pendingMessages.size(); i++) {
            Message msg = pendingMessages.get(i);
            if (classInfo.mUI != null) {
                log("释放消息=" + i);
                classInfo.mUI.handleMessage(msg);
            }
        }
        pendingMessages.clear();
    }

    public TalkMediaEngine getVideoController() {
        return this.videoController;
    }

    public H5Manager getH5Controller() {
        return this.h5Controller;
    }

    public void sendTextChat(String text, boolean flag) {
        networkController.sendTextChat(text);
    }

    public void sendSubClassChat(String text) {
        networkController.sendSubClassChat(text);
    }

    public void sendSubClassChatWithSubId(String text) {
        networkController.sendSubClassChatWithSubId(text);
    }

    public void sendHandUp(boolean enable) {
        networkController.sendHandUp(enable);
    }

    public void shutdownNetwork() {
        networkController.shutdown();
    }

    public void sendAnswerCard(ClassInfo.ClassSpec classSpec, int... choices) {
        networkController.sendAnswerCard(classSpec, choices);
    }

    public void setBoardColor(int color) {
        if (pageController != null) {
            pageController.setBoardColor(color);
        }
    }

    public int muteRemoteUser(String uid, boolean mute) {
        return videoController.muteRemoteUser(uid, mute);
    }

    /**
     * Each two-bit field of r sets or clears one bit of mMyRight. Value 1 sets the bit, value 2
     * clears it, and 0 or 3 leaves it as it is. The low field maps to bit 1, the field at 4 to bit
     * 2, and the field at 8 to bit 3.
     */
    public void updateRights(int r) {
        int set1 = 0;
        int mask2 = 0;
        // Case 1 falls through into case 2. It only adds the same bit to the mask again, so the
        // result is unchanged.
        switch (r & 3) {
            case 1:
                set1 = 1 << 1;
                mask2 = 1 << 1;
            case 2:
                mask2 |= 1 << 1;
        }
        switch (r & (3 << 4)) {
            case 16:
                set1 |= 1 << 2;
                mask2 |= 1 << 2;
            case 32:
                mask2 |= 1 << 2;
        }
        switch (r & (3 << 8)) {
            case 256:
                set1 |= 1 << 3;
                mask2 |= 1 << 3;
            case 512:
                mask2 |= 1 << 3;
        }
        // Example: mMyRight 0b0110 with r 0x101. Bit 1 is already set, bit 3 is set, and bit 2 is
        // untouched, so the value sent is 0b1110.
        r = (classInfo.mMyRight & ~mask2) | set1;
        networkController.modifyRoomRight(r);
    }
}

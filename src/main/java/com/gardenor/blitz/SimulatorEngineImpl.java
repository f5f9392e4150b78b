/*
 * Implements every MediaEngine operation without touching any media, camera, audio or network
 * resource. Calls that report status return SIMU_FAILED, except GetIdentify, StartPlayFile and
 * StartMicTest, which return SIMU_OK. The two object getters return null and GetSelfDenoiseStatus
 * returns false. No fields hold state between calls, so call order has no effect, and every void
 * method does nothing.
 */
package com.gardenor.blitz;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Package-private, so only classes in com.gardenor.blitz can create it.
 */
class SimulatorEngineImpl extends MediaEngine {
    /**
     * Return codes used by every int-returning override below: -1 signals failure and 0 success.
     */
    static final int SIMU_FAILED = -1;
    static final int SIMU_OK = 0;

    @Override
    public int Initialize(EngineConfig config, Context context) {
        // Initialization always fails here; config and context are ignored.
        return SIMU_FAILED;
    }

    @Override
    public void Terminate() {

    }

    /**
     * The uid is discarded, so GetIdentify below does not reflect it.
     */
    @Override
    public void SetIdentify(int uid) {

    }

    @Override
    public int GetIdentify() {
        // Always 0, whatever was passed to SetIdentify.
        return SIMU_OK;
    }

    @Override
    public int EnterSession(String session, SessionSettingArray settings) {
        return SIMU_FAILED;
    }

    /**
     * No view is attached; StartRender, ChangeRender and StartLiveRender fail the same way.
     */
    @Override
    public int StartRenderScreen(String localuser, SurfaceView view) {
        return SIMU_FAILED;
    }

    @Override
    public void StopRenderScreen(String localuser) {

    }

    @Override
    public void StopRender(String localuser) {

    }

    @Override
    public int StartRender(String remoteUser, SurfaceView view) {
        return SIMU_FAILED;
    }

    @Override
    public void LeaveSession() {

    }

    @Override
    public int SendMsg(int msgID, String msg, String comment) {
        return SIMU_FAILED;
    }

    /**
     * Reports success without opening path, so callers see a file as playing although nothing is
     * heard; StopPlayFile likewise does nothing.
     */
    @Override
    public int StartPlayFile(String path, FileFormats fileFormatType, boolean repeat, boolean mixMic) {
        return SIMU_OK;
    }

    @Override
    public void StopPlayFile(FileFormats fileFormatType, boolean localPlay) {

    }

    /**
     * Fails like UnPublishAudio, StartMic, OpenMic and OpenCamera below, so no audio or camera
     * device is opened here.
     */
    @Override
    public int PublishAudio() {
        return SIMU_FAILED;
    }

    @Override
    public int UnPublishAudio() {
        return SIMU_FAILED;
    }

    @Override
    public int ActvPlay(String url) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvSetPause(String url, boolean pause) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvStop(String url) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvResourceList(String url) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvAIPlay(String url, int idx) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvAIStop(String url) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvAISetPause(String url, boolean pause) {
        return SIMU_FAILED;
    }

    @Override
    public int ActvAIResourceList(String url) {
        return SIMU_FAILED;
    }

    @Override
    public int OpenCamera() {
        return SIMU_FAILED;
    }

    @Override
    public int StartPreview(SurfaceView lview) {
        return SIMU_FAILED;
    }

    @Override
    public int CloseCamera() {
        return SIMU_FAILED;
    }

    @Override
    public int StopPreview() {
        return SIMU_FAILED;
    }

    @Override
    public int ChangeMode(AVMode mode) {
        return SIMU_FAILED;
    }

    @Override
    public void EnableRenderEvent(boolean enable) {

    }

    @Override
    public void EnableAudioEvent(boolean enable) {

    }

    @Override
    public void SetLoudSpeakerStatus(boolean enable) {

    }

    @Override
    public void MuteSpeaker(boolean mute) {

    }

    @Override
    public int ChangeRender(String userid, SurfaceView lview) {
        return SIMU_FAILED;
    }

    @Override
    public int StartMic() {
        return SIMU_FAILED;
    }

    @Override
    public int OpenMic() {
        return SIMU_FAILED;
    }

    @Override
    public int StopMic() {
        return SIMU_FAILED;
    }

    @Override
    public int CloseMic() {
        return SIMU_FAILED;
    }

    @Override
    public void MuteMic(boolean mute) {

    }

    @Override
    public void EnableVoiceLevelEvent(boolean enable) {

    }

    /**
     * result is left unmodified, so it keeps whatever values the caller put in it.
     */
    @Override
    public int GetMediaStatistics(MediaStatistics result) {
        return SIMU_FAILED;
    }

    /**
     * Returns null rather than an AVMode, so callers must null-check before using the mode.
     */
    @Override
    public AVMode Mode() {
        return null;
    }

    @Override
    public int ResetEncodeResolution(int width, int height) {
        return SIMU_FAILED;
    }

    /**
     * Also null instead of a SessionState constant; no state such as SESSION_STATE_INIT is
     * reported.
     */
    @Override
    public SessionState GetSessionState() {
        return null;
    }

    @Override
    public int SetCameraDevice(int deviceIdx) {
        return SIMU_FAILED;
    }

    /**
     * deviceArray is left unfilled, so callers see no cameras added.
     */
    @Override
    public void GetCameraDevices(DeviceInfoArray deviceArray) {

    }

    @Override
    public int ResetVideoCpuSpeed(int cpuSpeed) {
        return SIMU_FAILED;
    }

    /**
     * callback is never registered or invoked, whatever enable and type are.
     */
    @Override
    public void EnableAudioDataCallback(boolean enable, ProcessingTypes type, EngineAudioDataCallback callback) {

    }

    @Override
    public void EnableSpeedMonitor(boolean enable) {

    }

    @Override
    public int StartRecordAudio(String audioFilePath) {
        return SIMU_FAILED;
    }

    @Override
    public void StopRecordAudio() {

    }

    @Override
    public int StartLive(String liveId, String liveName) {
        return SIMU_FAILED;
    }

    @Override
    public void StopLive(String liveId) {

    }

    @Override
    public int StartLiveRender(String liveId, SurfaceView lview) {
        return SIMU_FAILED;
    }

    @Override
    public void StopLiveRender(String liveId) {

    }

    /**
     * Reports the mic test as started although no capture begins; StopMicTest has nothing to undo.
     */
    @Override
    public int StartMicTest() {
        return SIMU_OK;
    }

    @Override
    public void StopMicTest() {

    }

    @Override
    public int StartPlayoutTest(String file) {
        return SIMU_FAILED;
    }

    @Override
    public void StopPlayoutTest() {

    }

    @Override
    public void EnableVideoProcessCallback(boolean enable, EngineVideoProcessCallback callback) {

    }

    @Override
    public int StartRemoteVideoExternalRender(String remoteUser, VideoType videoType, EngineVideoDataCallback videoHandler) {
        return SIMU_FAILED;
    }

    @Override
    public int StopRemoteVideoExternalRender(String remoteUser) {
        return SIMU_FAILED;
    }

    @Override
    public int StartLocalVideoExternalRender(VideoType videoType, EngineVideoDataCallback videoHandler) {
        return SIMU_FAILED;
    }

    @Override
    public int StopLocalVideoExternalRender() {
        return SIMU_FAILED;
    }

    @Override
    public int OpenExternalCapture() {
        return SIMU_FAILED;
    }

    /**
     * The buffer, dimensions and size are not read, so no frame is consumed.
     */
    @Override
    public int DeliverExternalFrame(VideoType videoType, SWIGTYPE_p_unsigned_char buffer, int width, int height, int size) {
        return SIMU_FAILED;
    }

    @Override
    public int CloseExternalCapture() {
        return SIMU_FAILED;
    }

    @Override
    public void PauseVideo(boolean pause) {

    }

    /**
     * No user's audio is muted; the call only reports failure.
     */
    @Override
    public int MuteUser(String user, boolean mute) {
        return SIMU_FAILED;
    }

    @Override
    public int SetMicEnhanceLevel(int level) {
        return SIMU_FAILED;
    }

    @Override
    public int SetVideoRotation(VideoRotation way) {
        return SIMU_FAILED;
    }

    /**
     * Always false, so denoising always appears off.
     */
    @Override
    public boolean GetSelfDenoiseStatus() {
        return false;
    }

    /**
     * Text is never sent; the call fails like SendMsg.
     */
    @Override
    public int SendTextMessage(String message) {
        return SIMU_FAILED;
    }
}

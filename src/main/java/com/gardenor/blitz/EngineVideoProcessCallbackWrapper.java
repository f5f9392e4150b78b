/*
 * Adapts native video processing callbacks to a VideoProcessHandler, passing each frame as a raw
 * pointer from getCPtr along with width, height and strid. With a null handler, every frame is
 * ignored.
 */
package com.gardenor.blitz;

public class EngineVideoProcessCallbackWrapper extends EngineVideoProcessCallback {
// 视频处理回调
    private VideoProcessHandler callbackHandler = null;
    public EngineVideoProcessCallbackWrapper(VideoProcessHandler handler) {
        callbackHandler = handler;
    }
    @Override
    public void Process(SWIGTYPE_p_unsigned_char data, int width, int height,
                        int strid) {
        if(callbackHandler != null)
        {
            callbackHandler.Process(SWIGTYPE_p_unsigned_char.getCPtr(data), width, height, strid);
        }

    }
}

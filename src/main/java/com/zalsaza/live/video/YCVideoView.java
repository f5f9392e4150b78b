/*
 * Renders video through a native engine on a SurfaceView, using a long handle that CreateView
 * returns in init and that every native call receives. The surface callbacks forward the surface,
 * its size and its created or destroyed state to that handle. The link methods attach the engine
 * to a stream identified by two ids and also update the PlayNotify notifier. In a second path,
 * createByteBuffer supplies a direct ByteBuffer; drawCanvas copies it into a Bitmap and draws it
 * on a locked canvas, turning it 90 degrees in auto-orientation mode. release and drawCanvas both
 * synchronize on the instance, and drawCanvas returns early once release has set playNotify to
 * null.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;

public class YCVideoView extends SurfaceView implements SurfaceHolder.Callback, YCSpVideoView {
	/**
	 * Native view handle; 0 means none has been created or it has been released.
	 */
	private long context = 0;
	PlayNotify	playNotify;
	private int bgColor = 0;
	private Bitmap drawBmp = null;
	private ByteBuffer bmpByteBuffer = null;
	private int picWidth = 0;
	private int picHeight = 0;
	/**
	 * Must be set by the caller before getVideoScreenshot can return a bitmap; while either is 0
	 * it returns null.
	 */
	public int screenshotWidth = 0;
	public int screenshotHeight = 0;
	/**
	 * Set by createByteBuffer and read by drawCanvas to decide whether to rotate the bitmap.
	 */
	private boolean landscapeView = false;
	private boolean autoOrientationMode = false;
    private YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;

	static {
		// Loads, once at class initialisation, the native libraries behind the native methods
		// below; if one is missing, class initialisation fails.
		System.loadLibrary("audioengine");
		System.loadLibrary("mediacodec");
		System.loadLibrary("mediatrans");
		System.loadLibrary("ZalsaZaLive");
	}

	/**
	 * Creates a new instance of YVideoView.
	 * 
	 * @param context
	 *            The context.
	 * @param attrs
	 *            The attributes.
	 */
	public YCVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize
		init(true);
	}

	public YCVideoView(Context context) {
		super(context);

		// Initialize
		init(true);
	}
	
	/**
	 * Creates a new instance of YVideoView.
	 * 
	 * @param context
	 *            The context.
	 * @param isVideoViewOnTop
	 *            The flag that indicates if the SurfaceView should be forced
	 *            on-top.
	 */
	public YCVideoView(Context context, boolean isVideoViewOnTop) {
		super(context);

		// Initialize
		init(isVideoViewOnTop);
	}

	@Override
	public void init() {
		init(true);
	}
	/**
	 * Initializes YVideoView.
	 */
	private void init(boolean isVideoViewOnTop) {
        YCLog.info(this, "[call] YVideoView.init");
		// Initialize SurfaceHolder
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		this.setFocusable(true);

		// The view has not been laid out during construction, so getWidth and getHeight are
		// normally 0 here; the real size reaches native code later through surfaceChanged and
		// ChangeFrame.
		context = CreateView(getWidth(), getHeight(), isVideoViewOnTop);
		// A failure is only logged and construction continues; if the PlayNotify constructor
		// threw, playNotify stays null and the methods that use it skip their notifier steps.
		try {
			playNotify = new PlayNotify();
			playNotify.Init();
		} catch (Exception e) {
			YCLog.error(this, "[call] failed to init notifier");
		}
	}

	/**
	 * Releases this instance of YVideoView.
	 */
    @Override
	public void release(){
		YCLog.info(this, this+"[call] YVideoView.release");
        // The playNotify null check makes release run its teardown only once; a second call finds
        // it null and does nothing.
        synchronized (this) {
            if ( playNotify != null) {
                try {
                    playNotify.Release();
                } catch (Exception e) {
                    YCLog.error(this, e);
                }
                playNotify = null;
                // The holder callback is removed before the native view is freed, so surface
                // events no longer reach native code with this handle.
                try {
                    //remove surface view callback
                    getHolder().removeCallback(this);
                } catch (Exception e) {
                    YCLog.error(this, e);
                }
                if (drawBmp != null) {
                    try {
                        drawBmp.recycle();
                    } catch (Exception e) {
                        YCLog.error(this, e);
                    }
                    drawBmp = null;
                    bmpByteBuffer = null;
                }
                // The handle is zeroed after ReleaseView, so any later native call from this
                // object passes 0.
                if (context != 0) {
                    try {
                        ReleaseView(context);
                    } catch (Exception e) {
                        YCLog.error(this, e);
                    }
                    context = 0;
                }

                //if drawBmp still isnt null, destroy it again
                if (drawBmp != null) {
                    try {
                        drawBmp.recycle();
                    } catch (Exception e) {
                        YCLog.error(this, e);
                    }
                    drawBmp = null;
                    bmpByteBuffer = null;
                }

            }
        }
	}
	
	/**
	 * Gets the native view context.
	 * 
	 * @return
	 */
	public long getViewContext(){
		return context;
	}

    public final static int kScaleModeFillParent = 0;//左右毛边
    public final static int kScaleModeAspectFit = 1;//长下黑边
    public final static int kScaleModeClipToBounds = 2;//剪切
	/**
	 * Set Scale or RenderFillModel
	 * 
	 * @param scaleMode	0, kScaleModeFillParent; 1,kScaleModeAspectFit; 2, kScaleModeClipToBounds;
	 * @return
	 */
	public boolean setScaleMode(int scaleMode){
	    // The int is passed to native code unchecked; the kScaleMode constants above are the
	    // values it is documented to take.
	    return SetScaleMode(context, scaleMode);
	}

	public final static int kRotateAngle0 = 0;  // 0度，只旋转纹理
	public final static int kRotateAngle90 = 1; // 90度，只旋转纹理
	public final static int kRotateAngle180 = 2;// 180度，只旋转纹理
	public final static int kRotateAngle270 = 3;// 270度，只旋转纹理
	/**
	 * Set rotate angle
	 * @param rotateAngle,use kRotateAngle0 -kRotateAngle270
	 * @return
	 */
	public boolean setRotateAngle(int rotateAngle){
		// The value is forwarded unchecked; the kRotateAngle constants give the accepted codes 0
		// to 3, not degrees.
		return SetRotageAngle(context, rotateAngle);
	}
	
	/**
	 * Set background clear color
	 * 
	 * @param clearColor	ARGB color
	 * @return
	 */	
	public boolean setClearColor(int clearColor){
		// The full ARGB value is kept for drawCanvas, but only the red, green and blue channels go
		// to native code. Casting each 0–255 channel to byte makes values above 127 negative in
		// Java.
		this.bgColor = clearColor;
		return SetClearColor(context, 
                (byte)Color.red(clearColor), 
                (byte)Color.green(clearColor), 
                (byte)Color.blue(clearColor));
	}
	
	/**
	 * Link to video stream
	 * 
	 * @param peerid
	 *            The peer id(high 32 bits).
	 * @param streamid
	 *            The stream id(low 32 bits).
	 * @return The result.
	 */
	public boolean linkToVideo(long peerid, long streamid){
        // Native code returns 0 on success, and this is turned into true; any other code means
        // failure.
        int ret = LinkToVideoStream(context, peerid, streamid);
        YCLog.info(this, this+"[call] YVideoView linkFromVideo %d %d %d", peerid, streamid>>32, ret);

        return (ret == 0);
	}
	
	/**
	 * Unlink to video stream
	 * 
	 * @param peerid
	 *            The peer id(high 32 bits).
	 * @param streamid
	 *            The stream id(low 32 bits).
	 * @return The result.
	 */
	public boolean unlinkFromVideo(long peerid, long streamid){
		int ret = UnlinkFromVideoStream(context, peerid, streamid);
		YCLog.info(this, this+"[call] YVideoView unlinkFromVideo %d %d %d", peerid, streamid>>32, ret);
		return (ret == 0);
	}
	
	public boolean isLinkToVideo(long peerid, long streamid){
        return IsLinkToVideoStream(context, peerid, streamid);
	}

	/**
	 * Callback invoked when surface is created
	 */
	public void surfaceCreated(SurfaceHolder holder) {
        YCLog.info(this, this+"Surface created, context: %d.", context);
		// The Surface object is handed over before the created state is set.
		ChangeSurface(context, holder.getSurface());
        SetSurfaceState(context, kSurfaceCreated);
	}

	/**
	 * Callback invoked when the Surface has been changed
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        YCLog.info(this, this+"change frame, width: %d, height: %d, context: %d", width, height, context);
        // The whole surface is used as the drawing frame, with its origin at 0,0.
        ChangeFrame(context, 0, 0, width, height);
	}

	/**
	 * Callback invoked when the surface is destroyed
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		YCLog.info(this, this+"Surface destroyed, context: %d.", context);
        // Only the state changes here; the surface last passed to ChangeSurface is not replaced.
        SetSurfaceState(context, kSurfaceDestroyed);
	}


    private final static int kSurfaceCreated    = 0;
    private final static int kSurfaceDestroyed   = 1;

	private native long CreateView(int width, int height, boolean isVideoViewOnTop);
	private native void ReleaseView(long context);
	private native void ChangeSurface(long context, Object surface);
	private native void ChangeFrame(long context, int x, int y, int width, int height);
	private native boolean SetScaleMode(long context, int scaleMode);
	private native boolean SetRotageAngle(long context, int rotateAngle);
	private native boolean SetClearColor(long context, byte red, byte green, byte blue);
	private native int LinkToVideoStream(long context, long peerid, long streamid);
	private native int UnlinkFromVideoStream(long context, long peerid, long streamid);
    private native boolean IsLinkToVideoStream(long context, long peerid, long streamid);
    private native void SetSurfaceState(long context, int state);
	private native byte[] GetCurrentPictureData(long context);

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * The previous bitmap is recycled first, so buffers handed out earlier must no longer be used.
     * Only 32 bpp (ARGB_8888) and 16 bpp (RGB_565) are supported; any other depth returns null
     * with no bitmap. picWidth and picHeight are updated before that check.
     */
    public ByteBuffer createByteBuffer(int width, int height, int bitsPerPixel) {
        ByteBuffer buf = null;
		if( drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			bmpByteBuffer = null;
		}
		
		this.picWidth = width;
		this.picHeight = height;
		if (bitsPerPixel == 32) {
			drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else if ( bitsPerPixel == 16){
			drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}
		else {
			return buf;
		}

		try {
			// The buffer size is bytes per pixel times the pixel count; for example, 640x360 at 32
			// bpp gives 4*640*360 = 921600 bytes. If allocation throws, the error is only logged
			// and drawCanvas later finds the buffer null and refuses to draw.
			bmpByteBuffer = ByteBuffer.allocateDirect(bitsPerPixel / 8 * width * height);
		} catch (Throwable e) {
            YCLog.error(this, e.getMessage());
		}
		
		this.landscapeView = false;

		// Rotation is enabled only in auto-orientation mode and only when the view and the frame
		// disagree on landscape versus portrait; for example, a 1080x1920 view with a 1280x720
		// frame gives (false) != (true). The view size is read only at this call.
		if(((getWidth() > getHeight()) != (width > height)) && autoOrientationMode){
			this.landscapeView = true;
		}
		buf = bmpByteBuffer;
		return  buf;
	}

    @Override
    public ViewType getViewType(){
        return ViewType.SFView;
    }

    public boolean setScaleMode(YCConstant.ScaleMode scaleMode){

        boolean ret = false;
        mScaleMode = scaleMode;
        // An unlisted mode leaves ret false but is still stored in mScaleMode.
        if (scaleMode == YCConstant.ScaleMode.AspectFit) {
            ret = setScaleMode(kScaleModeAspectFit);
        } else if (scaleMode == YCConstant.ScaleMode.ClipToBounds) {
            ret = setScaleMode(kScaleModeClipToBounds);
        } else if (scaleMode == YCConstant.ScaleMode.FillParent) {
            ret = setScaleMode(kScaleModeFillParent);
        }
        return ret;
    }

    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean adjust) {

    }

    public Bitmap getVideoScreenshot() {
        Bitmap srcVideoImg = null;
        // The native bytes are read as ARGB_8888 at screenshotWidth x screenshotHeight;
        // copyPixelsFromBuffer throws if they are fewer than width*height*4.
        byte[] bmpData = GetCurrentPictureData(context);
        if (bmpData != null && screenshotWidth > 0 && screenshotHeight > 0) {
            srcVideoImg = Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888);
            srcVideoImg.copyPixelsFromBuffer(ByteBuffer.wrap(bmpData));
        }
        return srcVideoImg;
    }

    public void setPlayListner(PlayNotify.PlayListner listner) {
        if ( playNotify != null) {
            playNotify.setPlayListner(listner);
        }
    }

    @Override
    public void linkToStream(long hi, long low) {
        // The link result is ignored; the notifier is reset with the new ids whether or not
        // linking succeeded.
        linkToVideo(hi, low);
        if ( playNotify != null) {
            playNotify.setVideoIds(hi, low);
            playNotify.EndPlay(false);
        }
    }

    @Override
    public void unLinkFromStream(long hi, long low) {
        unlinkFromVideo(hi, low);
        if ( playNotify != null) {
            playNotify.EndPlay(true);
        }
    }

	public void enableAutoOrientation(boolean enable){
		// Read only by createByteBuffer, so a change applies from the next buffer allocation.
		this.autoOrientationMode = enable;
	}
	
	// Fits the destination rect into the view as it will appear after a 90 degree rotation.
	private void caculateNewRenderDstRect(RectF dst)
	{
		float dstH = dst.bottom - dst.top;
		float dstW = dst.right - dst.left;
		
		float viewWidth = this.getWidth();
		float viewHeight = this.getHeight();
		float widthFix, heightFix;
		float xPos, yPos;
		
		float hScale = dstH / viewWidth;
		float wScale = dstW / viewHeight;
		
		// Scales the rect so its height matches the view width or its width matches the view
		// height, whichever binds first, then centres it. Example: view 1080x1920 and dst 1600x900
		// give both scales ≈ 0.833, widthFix 1920 and heightFix 1080. The rect becomes -420..1500
		// by 420..1500, which covers the full 1080x1920 view after a 90 degree turn about its
		// centre.
		if(hScale >= wScale){
			widthFix = dstW / hScale;
			heightFix = viewWidth;
		}else{			
			heightFix = dstH / wScale;
			widthFix = viewHeight;
		}
		xPos = (viewWidth - widthFix) / 2;
		yPos = (viewHeight - heightFix) / 2;
		dst.left = xPos;
		dst.right = widthFix + xPos;
		dst.top = yPos;
		dst.bottom = yPos + heightFix;
	}

	public void drawCanvas(int left, int top, int right, int bottom, int srcWidth)
	{
		// Synchronizing with release keeps the bitmap and buffer from being recycled or cleared
		// partway through a draw.
		synchronized(this) {
            if ( playNotify == null) {
                return;
            }
            if (bmpByteBuffer == null){
                YCLog.error(this, this+"Invalid draw canvas request, byte buffer is not found!");
                return;
            }

            if(drawBmp == null || drawBmp.isRecycled()){
                YCLog.error(this, this+"Invalid draw canvas request, draw bitmap is not found!");
                return;
            }

			Canvas canvas = null;
			// Only the first srcWidth columns of the bitmap are drawn, at the full picHeight rows.
			Rect rtSrc = new Rect(0, 0, srcWidth, picHeight);
			RectF rtDst = new RectF(left, top, right, bottom);


			try {
                // copyPixelsFromBuffer reads from the buffer's current position and advances it,
                // so without the rewind a repeated draw would start at the end and fail.
                bmpByteBuffer.rewind();
				drawBmp.copyPixelsFromBuffer(bmpByteBuffer);

                // The notifier is called after the pixels are copied but before the canvas is
                // locked, so it fires even if locking fails.
                playNotify.DrawNotify();

				canvas = getHolder().lockCanvas();
				if ( canvas != null) {
	                //clean canvas.
	                canvas.drawColor(bgColor, PorterDuff.Mode.CLEAR);

					// The bitmap is turned only when it and the canvas disagree on orientation.
					// The destination rect is refitted first, and the rotation is about that
					// rect's centre so the rotated image stays centred.
					if(landscapeView && ((srcWidth < picHeight) != (canvas.getWidth() < canvas.getHeight()))){
						caculateNewRenderDstRect(rtDst);
						canvas.rotate(90.0f, (rtDst.left + rtDst.right) / 2, (rtDst.top + rtDst.bottom) / 2);
					}

	                //绘制位图
					canvas.drawBitmap(drawBmp, rtSrc, rtDst, null);

					unlockCanvas(canvas);
					// Clearing the reference keeps the finally block from unlocking the same
					// canvas a second time.
					canvas = null;
				}
				else {
					YCLog.error(this, this+"Lock canvas failed!");
				}
			} catch (Throwable e) {
				YCLog.error(this, e.getMessage());
			} finally {
				unlockCanvas(canvas);
			}
		}
	}
	
	private void unlockCanvas(Canvas canvas) {
		// A null canvas is ignored; unlock errors are printed and not rethrown, so they cannot
		// escape from drawCanvas's finally block.
		if (canvas != null) {
			try {
				getHolder().unlockCanvasAndPost(canvas);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}

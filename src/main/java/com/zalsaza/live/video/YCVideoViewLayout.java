/*
 * Hosts exactly one video view in a FrameLayout and chooses its type at runtime. Each constructor
 * adds a plain placeholder SurfaceView. clearAndCreateNewView removes every child and adds a fresh
 * view. When hardware H.264 is disabled or HwVideoDecoder is unavailable, that view is a
 * YCGLVideoView if GLES 2.0 is supported, otherwise a YCVideoView. When hardware decoding is
 * usable, it is a YCPlayVideoView2, or a YCGLPlayVideoView when the static 360 flag is set.
 * getExistingView returns the cached view, or finds one among the children.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.zalsaza.live.utils.Hw264Config;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.glutils.tools.GLVersionUtils;
import com.zalsaza.live.video.glvideo.YCGLVideoView;

/**
* YCSpVideoView对应的总布局。
* YCVideoViewLayout采取分时设计，即只存在一个YCSpVideoView，所以如果添加YCVideoViewLayout，
* 则之前保存的YCVideoViewLayout和YCSpVideoView就都失效了。
*/
public class YCVideoViewLayout extends FrameLayout {
	YCSpVideoView mVideoView = null;

    public YCVideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The placeholder is a plain SurfaceView, not a YCSpVideoView, so getExistingView returns
        // null until clearAndCreateNewView has run.
        SurfaceView tempView = new SurfaceView(context);
        addView(tempView);
    }

    public YCVideoViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SurfaceView tempView = new SurfaceView(context);
        addView(tempView);
    }

    public YCVideoViewLayout(Context context) {
        super(context);
        SurfaceView tempView = new SurfaceView(context);
        addView(tempView);
    }
	
    /**
     * Static, so one setting covers every layout; it is read only inside clearAndCreateNewView and
     * must be set before that call.
     */
    private static boolean m360Render = false;
    //设置是否需要360渲染。
    public static void switch360Render(boolean use360Render){
    	m360Render = use360Render;
    }

    //清空布局，并且按照需要的view类型重新创建。
    //然后就可以操作新的 YCSpVideoView了
    public YCSpVideoView clearAndCreateNewView(){
        // Every child, including the placeholder and any earlier video view, is removed, so
        // references callers kept to the old view no longer belong to this layout.
        removeAllViews();        
        Hw264Config.doH264ConfigOnce();
        if ( !(Hw264Config.isHw264Enabled() && HwVideoDecoder.isAvail()) ){
    		if ( GLVersionUtils.isGLES20Supported()){
    			YCGLVideoView view =  new YCGLVideoView(getContext());
    			this.addView(view);
    			view.setKeepScreenOn(true);
    			mVideoView = view;
    			YCLog.info(this, "YCSpVideoView: YCGLVideoView selected");
    		}
    		else{
        		YCVideoView view =  new YCVideoView(getContext());
        		this.addView(view);
        		view.setKeepScreenOn(true);
        		mVideoView = view;
        		YCLog.info(this, "YCSpVideoView: YCVideoView selected");
    		}
        }
        else{
            if (!m360Render) {
            	YCPlayVideoView2 view = new YCPlayVideoView2(getContext());
                this.addView(view);
                mVideoView = view;
                YCLog.info(this, "YCSpVideoView: YTXVideoView selected");
            } else{
            	YCGLPlayVideoView view = new YCGLPlayVideoView(getContext(), m360Render);
                this.addView(view);
                // This view is placed as a media overlay above other surfaces in the window; the
                // other branches leave the z-order unchanged.
                view.setZOrderMediaOverlay(true);
                mVideoView = view;
                YCLog.info(this, "YCGLPlaYCVideoView: YCGLPlaYCVideoView selected");
            }
        }
                
        return mVideoView;
    }
    
    //获得布局中已经存在的YCSpVideoView
    public YCSpVideoView getExistingView(){
    	// The first child that implements YCSpVideoView is cached, so later calls skip the scan.
    	if ( mVideoView == null){
        	int childCount = this.getChildCount();
        	for (int i=0; i<childCount; i++){
        	    View view = getChildAt(i);
        	    if ( view instanceof YCSpVideoView){
                    mVideoView = (YCSpVideoView) getChildAt(i);
                    return mVideoView;                	
        	    }
        	}
        	return null;
    	}
    	else{
    		return mVideoView;
    	}
    }
    
}

/*
 * Start-up screen that shows StartFragment, then moves to HomeAct with "kFID" 1001 and a type
 * value and finishes itself. The move is triggered by message 1001 from a page, by the back key,
 * or by a leftward fling caught by the gesture detector, which dispatchTouchEvent feeds.
 */
package com.telnevia.b2s.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.fragment.StartFragment;

public class SplashActivity extends HomeAct implements GestureDetector.OnGestureListener {

    private GestureDetector mGestureDetector;// 定义手势检测器实例
    private StartFragment   mSplashFrag;

    @Override
    protected void onEnterCreate(Bundle savedInstanceState) {

        mGestureDetector = new GestureDetector(this);

        // 创建禁止媒体库扫描的文件标示
        StoragePaths.createNoMediaMarker();
        
        // On recreation the no-media marker is still created, but no new StartFragment is pushed.
        // mSplashFrag therefore stays null, and gotoNextUI skips closing it.
        if (savedInstanceState != null) {
            return;
        }

        pushFragment(mSplashFrag = new StartFragment(), 0);
    }

    @Override
    public void onBackPressed() {
        gotoNextUI(0);
    }

    private void gotoNextUI(int type) {
        if (mSplashFrag != null) {
            mSplashFrag.close(false);
        }

        // 进入主界面
        Intent intent = new Intent(this, HomeAct.class);
        intent.putExtra("kFID", 1001);
        intent.putExtra("type", type);
        startActivity(intent);

        // 退出开机页
        finish();

        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public int onActMsg(int msg, Object from, int arg0, Object arg1) {
        switch (msg) {
            case 1001:
                gotoNextUI(arg0);
                break;
        }
        // Always returns 1 without calling the base class, so no message reaches the base
        // handling.
        return 1;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        // Needs a leftward drag of more than 100 pixels and a horizontal speed above 600. For
        // example, a drag from 500 to 350 at -800 qualifies, while a rightward drag never does.
        if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 600) {
            gotoNextUI(0);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev); // 让GestureDetector响应触屏事件
        }
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Full-screen host for a picture book reader. The "data" extra is parsed as PicBooksInfo to choose
 * the orientation, then passed with "type" to a PicBookFragment. While the activity lives it
 * observes network changes and cancels that fragment's download when the network drops. It repeats
 * SecondAct's recording check: message 2701 either answers from the cache or runs a
 * RecordCheckTask, the page is answered through notifyRecordResult, and action 1001 may show the
 * failure dialog.
 */
package com.telnevia.b2s.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBooksInfo;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.ListenReceiver;
import com.telnevia.b2s.fragment.RecordPermissionFragment;
import com.telnevia.b2s.picbook.PicBookFragment;
import com.telnevia.b2s.util.ToastUtil;

import java.util.Observable;
import java.util.Observer;

import app.ext.frame.NotifyCenter;
import app.frame.BaseAct;
import app.frame.EventCenter;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;

public class StudyPicBooksAct extends BaseAct implements ListConstants, Observer {
    private static final int FID = 20100;

    /**
     * Shared cached check result; once true, later checks answer without probing.
     */
    public boolean           mRecordOK                   = false;
    
    /**
     * Event id sent through EventCenter along with the permission request code.
     */
    public static final int  AC_REQUEST_PERMISSIONS_RESULT = 20101;

    private static final int ID_RECORD_FAIL              = 1300;

    private PicBookFragment  mPicFrag;

    private String           mBeanJsonStr;

    private PicBooksInfo     mInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_cnt);
        mCntId = R.id.scr_cnt;
        initData();
    }

    /**
     * A missing intent, or a "data" string that does not parse to PicBooksInfo, finishes the
     * activity before any observer, receiver or page is set up.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        mBeanJsonStr = intent.getStringExtra("data");
        mInfo = JsonWrapper.fromJson(mBeanJsonStr, PicBooksInfo.class);
        int type = intent.getIntExtra("type", 0);
        if (mInfo == null) {
            finish();
            return;
        }

        // shape 2 selects landscape; any other value gives portrait.
        if (mInfo.shape == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        NotifyCenter.addObserver("network_changed", this);

        // A SecurityException from registering is printed and ignored, so the book still opens
        // without that receiver.
        try {
            ListenReceiver.register(this, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        mPicFrag = new PicBookFragment();
        Bundle bundle = new Bundle();

        // The page gets the raw JSON rather than the parsed object, plus type, which defaults to
        // 0.
        bundle.putString("data", mBeanJsonStr);
        bundle.putInt("type", type);

        mPicFrag.setArguments(bundle);
        pushFragment(mPicFrag, 0);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null || !(data instanceof int[])) {
            return;
        }
        int[] notice = (int[]) data;
        if (notice.length < 2) {
            return;
        }
        int id = notice[0];
        int value = notice[1];
        switch (value) {
            case 0:
                // 提示网络已断开
                ToastUtil.show("网络断开了，请检查网络");
                if (mPicFrag == null) {
                    return;
                }
                mPicFrag.cancelDownload();
                break;
        }
    }

    @Override
    public int onActMsg(int msg, Object from, int arg0, Object arg1) {
        switch (msg) {
            case 2701:
                if (mRecordOK) {
                    _log("CheckRecord:quick skip");
                    notifyRecordResult(from, arg0, arg1);
                } else {
                    _log("CheckRecord:start checking");
                    SpeechRecorder.runAsync(new RecordCheckTask(from, arg0, arg1));
                }
                break;
            case 2702: {
                _log("ShowRecordFail");
                commitAction(1001, 0, null, 0);
            }
                break;
        }
        return super.onActMsg(msg, from, arg0, arg1);
    }

    /**
     * In requestCode, 0x80000000 adds a second probe and 0x40000000 suppresses the dialog; the low
     * 16 bits are the reply message id.
     */
    private class RecordCheckTask implements Runnable {
        private Object target;
        private int requestCode;
        private Object extra;

        public RecordCheckTask(Object target, int requestCode, Object extra) {
            this.target = target;
            this.requestCode = requestCode;
            this.extra = extra;
        }

        @Override
        public void run() {
            if (target == null) {
                return;
            }

            // 如果已缓存了录音状态
            if (mRecordOK) {
                finishCheck();
                return;
            }

            // 第一次尝试
            mRecordOK = SpeechRecorder.checkRecord();
            if (mRecordOK) {
                finishCheck();
                return;
            }

            // 设置了最高位时再检测一次
            if ((requestCode & (0x80000000)) == (0x80000000)) {
                mRecordOK = SpeechRecorder.checkRecord();
            }

            // 完成检测过程
            finishCheck();

            // 未设置 0x40000000 标志时显示权限提示
            if (!mRecordOK && (requestCode & (0x40000000)) != (0x40000000)) {
                // 显示提示
                commitAction(1001, 0, null, 0);
            }

        }

        private void finishCheck() {
            _log("CheckRecord:check complete");
            notifyRecordResult(target, requestCode, extra);
        }
    }

    /**
     * Replies only to a PageHost target, with message requestCode & 0xffff and 1 or 0 for the
     * recorder state. For example, 0x40000005 with a failed check sends message 5 with 0.
     */
    private void notifyRecordResult(Object target, int requestCode, Object extra) {
        _log("notifyRecordResult:ok=" + mRecordOK + ",id=" + String.format("0x%08x", requestCode) + ",extra=" + extra);
        if (target != null && target instanceof PageHost) {
            ((PageHost) target).sendMessage(requestCode & 0x0000ffff, mRecordOK ? 1 : 0, extra, 0);
        }
    }

    @Override
    public void handleAction(int action, int arg1, Object extra) {
        switch (action) {
            case 1001:
                // 显示录音权限提示对话框
                View view = View.inflate(this, R.layout.dialog_record_permission_hide, null);
                String manufacturer = Build.MANUFACTURER;
                // The cancel row is visible only for one manufacturer name, matched without regard
                // to case; elsewhere it is GONE.
                ViewHelper.ViewUtil.setVisibility(view, R.id.mLlRecCancle, manufacturer != null && "xiaomi".equalsIgnoreCase(manufacturer) ? View.VISIBLE : View.GONE);
                showDlg(ID_RECORD_FAIL, view, false, R.style.NormalDialog);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel hides the dialog; the other button pushes RecordPermissionFragment with mode 2,
        // then hides it.
        switch (v.getId()) {
            case R.id.mBtnRecCancle: {
                hideDlg(ID_RECORD_FAIL);
                break;
            }
            case R.id.mBtnRecHide: {
                RecordPermissionFragment fragment = new RecordPermissionFragment();
                pushFragment(fragment, 2);
                hideDlg(ID_RECORD_FAIL);
                break;
            }
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the network observer added in initData, so update stops reaching a destroyed
        // activity.
        NotifyCenter.removeObserver("network_changed", this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is forwarded; permission names and grant results are not.
        EventCenter.send(AC_REQUEST_PERMISSIONS_RESULT, requestCode, null);
    }

}

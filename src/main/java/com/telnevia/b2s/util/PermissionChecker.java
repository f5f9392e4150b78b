/*
 * Checks the recording permission off the main thread and reports the outcome to a PageHost as a
 * message. checkPermission answers true at once when the static checked flag is set or when the
 * stored permissionVersion equals DensityUtil.versionCode. Otherwise it records host, requestCode
 * and arg and hands itself to SpeechRecorder.runAsync. run calls SpeechRecorder.checkRecord, may
 * ask the host for a dialog with message 101, and reports through notifyResult. Confirming the
 * dialog stores the current versionCode, so later checks skip the test. cancel makes any in-flight
 * run drop its result.
 */
package com.telnevia.b2s.util;

import android.os.Looper;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.pay.WebFragment;

import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.PageHost.IntentBuilder;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;
import z.store.ConfigStore;

public class PermissionChecker implements View.OnClickListener, Runnable, ViewHelper {

  public static final int CODE_BASE = 1000;
  public static final int DIALOG_CODE = 1001;
  public static final int CODE_RETRY = CODE_BASE + 2;
  public static final int CODE_SKIP = CODE_BASE + 3;
  public static final int CODE_DONE = CODE_BASE + 4;

  /**
   * requestCode layout: the low 16 bits are the result code reported back. The top bit asks for a
   * second checkRecord() call. The second bit suppresses the code-101 dialog request.
   */
  public static final int MASK_LOW_16_BITS = 0xFFFF;// 低16位
  /**
   * The flags are tested with (requestCode & FLAG) == FLAG. For example, 0x80000005 asks for a
   * second checkRecord and reports result code 5.
   */
  public static final int FLAG_HIGH_BIT = 0x80000000;//最高位1
  public static final int FLAG_SECOND_BIT = 0x40000000;//次高位1

  public static final String PERMISSION_VERSION_KEY = "permissionVersionCode";

  private boolean cancelled = false;
  private int requestCode;
  private Object callbackArg;
  private PageHost host;

  /**
   * Static, so once a check succeeds, every instance answers true for the rest of the process.
   */
  public static boolean checked;//检查状态,只有授权成功时才会设置为true.

  /**
   * A value of 0 means not yet loaded; the first checkPermission call reads it from preferences.
   */
  public static int permissionVersion;
  public void showPermissionDialog(PageHost page) {
    if (page == null || page.getContext() == null) {
      return;
    }
    View view = View.inflate(page.getContext(), R.layout.dialog_common_two_button, null);
    ViewUtil.setClickListener(view, R.id.btn_commom2_ok, this);
    ViewUtil.setClickListener(view, R.id.btn_commom2_cancel, this);
    page.showDialog(DIALOG_CODE, view, false, R.style.NormalDialog);
  }

  public boolean checkPermission(PageHost host, int requestCode, Object arg) {
    if (checked) {
      return true;
    }
    if (permissionVersion == 0) {
      permissionVersion = ConfigStore.PrefsStore.getInt("checkPermission", PERMISSION_VERSION_KEY);
    }
    if (permissionVersion == DensityUtil.versionCode) {
      return true;
    }
    this.host = host;
    this.requestCode = requestCode;
    this.callbackArg = arg;
    // Clearing cancelled lets an instance that was cancelled earlier be reused.
    this.cancelled = false;
    host.log("CheckRecord:start checking");
    SpeechRecorder.runAsync(this);
    return false;
  }

  @Override
  public void run() {
    if (host == null) {
      return;
    }
    if (cancelled) {
      return;
    }

    // When run executes on the main looper, it only shows the dialog and reports nothing.
    if (Looper.getMainLooper() == Looper.myLooper()) {//是否在主线程中运行
      if (host != null) {
        showPermissionDialog(host);
      }
      return;
    }

    if (checked) {
      notifyResult(true);
      return;
    }
    //checkRecord() 是否已获取授权
    checked = SpeechRecorder.checkRecord();
    // Rechecked after each checkRecord() call, because cancel() may have run meanwhile.
    if (cancelled) {
      return;
    }
    //已授权则直接返回成功.
    if (checked) {
      notifyResult(true);
      return;
    }

    if ((requestCode & FLAG_HIGH_BIT) == FLAG_HIGH_BIT) {
      if (cancelled) {
        return;
      }
      //再次判断是否获取权限
      checked = SpeechRecorder.checkRecord();
    }

    // Setting the second bit skips the dialog request but still reports false.
    if (!checked && (requestCode & FLAG_SECOND_BIT) != FLAG_SECOND_BIT) {
      if (cancelled || host == null) {
        return;
      }
      host.sendMessage(101, 0, this, 0);//未授权时通知显示弹框
    }
    // false leaves host set; only a true argument clears it.
    notifyResult(false);
  }

  public void notifyResult(boolean isMainThread) {
    if (host == null) {
      return;
    }
    //低16位
    int code = requestCode & MASK_LOW_16_BITS;
    int i = 0;
    if (checked) {
      i = 1;
    }

    requestCode = i;
    if (cancelled) {
      return;
    }

    if (host != null) {
      host.sendMessage(code, requestCode, callbackArg, 0);
    }
    if (isMainThread) {
      host = null;
    }
    callbackArg = null;
  }

  public void cancel() {
    // The flag is set before host is cleared so that a background run still inside checkRecord
    // drops its result.
    this.cancelled = true;
    if (host != null) {
      host.dismissDialog(DIALOG_CODE);
    }
    host = null;
    callbackArg = null;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.btn_commom2_ok:
        if (host == null) {
          return;
        }
        // Saving the current versionCode makes later checkPermission calls return true without
        // testing again.
        ConfigStore.PrefsStore.putInt("checkPermission", PERMISSION_VERSION_KEY, DensityUtil.versionCode);
        permissionVersion = DensityUtil.versionCode;
        host.dismissDialog(DIALOG_CODE);
        host = null;
        break;
      case R.id.btn_commom2_cancel:
        if (host == null) {
          return;
        }
        // The cancel button opens a help page in WebFragment and then closes the dialog.
        new IntentBuilder(host, new WebFragment()).put("title", "帮助")
            .put("url", "http://form.mikecrm.com/sbmRZm").put("flags", 1)
            .start();
        host.dismissDialog(DIALOG_CODE);
        host = null;
        break;
      default:
        break;
    }
  }
}

/*
 * Hosts one fragment page chosen by the integer under the "kFID" extra, and also runs the
 * recording check for the pages it hosts. gotoFrag starts this activity with that id and optional
 * extras; onCreate and onNewIntent hand the extras to intoModule, which maps the id to a PageHost,
 * gives it the whole bundle as arguments and pushes it. A page asks for a recording check with
 * message 2701; the answer goes back through notifyRecordResult, and a failed check can raise a
 * dialog through action 1001 and handleAction. Every check in this activity shares the cached
 * mRecordOK flag, and a wake lock is held only between onResume and onPause.
 */
package com.telnevia.b2s.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.AccountFragment;
import com.telnevia.b2s.account.AccountFragment2;
import com.telnevia.b2s.account.AccountFragment3;
import com.telnevia.b2s.account.AccountManagerFragment;
import com.telnevia.b2s.account.AccountPage16300Fragment;
import com.telnevia.b2s.account.OrderDetailFragment;
import com.telnevia.b2s.account.PicBookConstants;
import com.telnevia.b2s.account.PunchClockFragment;
import com.telnevia.b2s.account.RedFlagFragment;
import com.telnevia.b2s.account.UserInfoFragment;
import com.telnevia.b2s.active.ActTaskListFragment;
import com.telnevia.b2s.active.ActiveRecordFragment;
import com.telnevia.b2s.active.ActiveTaskDialog;
import com.telnevia.b2s.active.ClassHomeFragment;
import com.telnevia.b2s.classtask2.ClassTaskFragment;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.course.CourseDetailFragment;
import com.telnevia.b2s.course.CourseEvaluateFragment;
import com.telnevia.b2s.course.CourseInfoFragment;
import com.telnevia.b2s.course.CourseManagerFragment;
import com.telnevia.b2s.course2.BabyShowFragment;
import com.telnevia.b2s.course2.BoutiqueClassFragment;
import com.telnevia.b2s.course2.BoutiqueFragment;
import com.telnevia.b2s.course2.CategoryCourseFragment;
import com.telnevia.b2s.course2.HomeBoutiqueFragment;
import com.telnevia.b2s.course2.LessonHistoryFragment;
import com.telnevia.b2s.course2.OpenClassFragment;
import com.telnevia.b2s.course2.SelectBoutiqueFragment;
import com.telnevia.b2s.dub.DubDetailFragment;
import com.telnevia.b2s.dub.DubListFragment;
import com.telnevia.b2s.dub.DubPracticeFragment;
import com.telnevia.b2s.dub.DubPreviewFragment;
import com.telnevia.b2s.dub.DubVideoFragment;
import com.telnevia.b2s.dub.PersonDubTeaFragment;
import com.telnevia.b2s.fragment.AntAddictionFragment;
import com.telnevia.b2s.fragment.ExerciseBookFragment;
import com.telnevia.b2s.fragment.FindFragment;
import com.telnevia.b2s.fragment.GameListFragment;
import com.telnevia.b2s.fragment.GrowTreeFragment;
import com.telnevia.b2s.fragment.GrowthFragment;
import com.telnevia.b2s.fragment.HappyPracticeFragment;
import com.telnevia.b2s.fragment.LessonFragment;
import com.telnevia.b2s.fragment.MessageListFragment;
import com.telnevia.b2s.fragment.NewLessonFragment;
import com.telnevia.b2s.fragment.NewLessonFragment2;
import com.telnevia.b2s.fragment.FileChooserFragment;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.fragment.RecordPermissionFragment;
import com.telnevia.b2s.fragment.SettingFragment;
import com.telnevia.b2s.fragment.SubscribedFragment;
import com.telnevia.b2s.fragment.TaskFragment;
import com.telnevia.b2s.forum.CommentInfoFragment;
import com.telnevia.b2s.forum.PostDetailFragment;
import com.telnevia.b2s.forum.PostListFragment;
import com.telnevia.b2s.game.GameInfoFragment;
import com.telnevia.b2s.game.HolidayGameFragment;
import com.telnevia.b2s.growth.GrowthDialogFragment;
import com.telnevia.b2s.growth.PKRankFragment;
import com.telnevia.b2s.growth.PKResultFragment;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.picbook.FreePicBookFragment;
import com.telnevia.b2s.picbook.PicBookDetailFragment;
import com.telnevia.b2s.picbook.PicBookFragment;
import com.telnevia.b2s.picbook.PicBookGuideFragment;
import com.telnevia.b2s.picbook.PicBookHistoricalFrag;
import com.telnevia.b2s.picbook.PicBookListFragment;
import com.telnevia.b2s.picbook.PicBookReadSystemFragment;
import com.telnevia.b2s.picbook.PicBookSignFrag;
import com.telnevia.b2s.picbook.PictureBookFragment;
import com.telnevia.b2s.picbook.UserPicBookDetailFragment;
import com.telnevia.b2s.rank.AchieveTreeFragment;
import com.telnevia.b2s.rank.LevelIntroductionFragment;
import com.telnevia.b2s.rank.SilkbagFragment;
import com.telnevia.b2s.register.CheckCodeFragment;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.task.MonthTestListFragment;
import com.telnevia.b2s.task.ReadingFragment;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.task.TaskPage6100Fragment;
import com.telnevia.b2s.task.TaskPage6800Fragment;
import com.telnevia.b2s.task.TestReportFragment;
import com.telnevia.b2s.task.WxTaskFragment;
import com.telnevia.b2s.teacher.MakeTaskFragment;
import com.telnevia.b2s.teacher.MakeTaskListFragment;
import com.telnevia.b2s.teacher.ReportListFragment;
import com.telnevia.b2s.teacher.TeacherAttendFragment;
import com.telnevia.b2s.teacher.TeacherWorkFragment;
import com.telnevia.b2s.teacher.TestContentFragment;
import com.telnevia.b2s.teahomework.HomeworkListInfoFragment;
import com.telnevia.b2s.teahomework.HomeworkPicSelectFragment;
import com.telnevia.b2s.teahomework.ImagePreviewFragment;

import app.frame.BaseAct;
import app.frame.EventCenter;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;

public class SecondAct extends BaseAct {

    private static final int             FID                        = 19000;

    /**
     * Dialog id that handleAction uses to show the record-failure dialog and that both buttons in
     * onClick use to hide it.
     */
    private static final int             ID_RECORD_FAIL             = 1300;

    /**
     * Cached result of the recording check. Once true, later 2701 requests are answered at once
     * without probing the recorder again, and nothing in this class sets it back to false.
     */
    public boolean                       mRecordOK                  = false;

    /**
     * Event id sent through EventCenter from onRequestPermissionsResult, carrying the request code
     * so each listener can pick out its own request.
     */
    public static final int              AC_REQUEST_PERMISSIONS_RESULT = 19001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cnt);
        // The container id is assigned before intoModule runs, since pushing a page happens inside
        // it.
        mCntId = R.id.scr_cnt;
        // A fresh start builds the page from the launching intent with mode 0, so an unknown id
        // finishes the activity. On recreation the fragment manager already brings back the pages,
        // so only the application state is restored here and no second page is pushed.
        if (savedInstanceState == null) {
            intoModule(getIntent().getExtras(), 0);
        } else {
            MainApplication.getInstance().restoreState();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch before its extras are used with
        // mode 2, under which an unknown id leaves the current page in place instead of finishing.
        setIntent(intent);
        intoModule(intent.getExtras(), 2);
    }

    /**
     * Maps the "kFID" id in extra to a new page and pushes it with mode m: 0 from onCreate, 2 from
     * onNewIntent, the same value onClick uses. A null bundle finishes the activity whatever the
     * mode.
     */
    protected void intoModule(Bundle extra, int m) {
        if (extra == null) {
            finish();
            return;
        }
        PageHost fragment = null;
        FragmentManager f = getSupportFragmentManager();

        // A missing "kFID" defaults to 2400, so an intent carrying only other extras opens
        // MessageListFragment. Ids are spaced by 100, but not every step has a page; for example
        // 2500 matches no case and leaves fragment null.
        final int id = extra.getInt("kFID", 2400);
        switch (id) {
            case 1900:
                fragment = new LessonFragment();
                break;
            case 2000:
                fragment = new TaskFragment();
                break;
            case 2100:
                fragment = new GrowTreeFragment();
                break;
            case 2200:
                fragment = new AccountFragment();
                break;
            case 2300:
                fragment = new SettingFragment();
                break;
            case 2400:
                fragment = new MessageListFragment();
                break;
            case 3300:
                fragment = new FileChooserFragment();
                break;
            case 3600:// 课程 ——列表
                fragment = new CourseManagerFragment();
                break;
            case 4300:
                fragment = new TaskInfoFragment();
                break;
            case 5000:
                fragment = new WxTaskFragment();
                break;
            case 5100:
                fragment = new WebFragment();
                break;
            case 5200:
                fragment = new PostDetailFragment();
                break;
            case 5300:
                fragment = new CommentInfoFragment();
                break;
            case 5400:
                fragment = new PostListFragment();
                break;
            case 6000:
                fragment = new CourseEvaluateFragment();
                break;
            case 6100:
                fragment = new TaskPage6100Fragment();
                break;
            case 6300:
                fragment = new TestReportFragment();
                break;
            case 6400:// 打卡
                fragment = new PunchClockFragment();
                break;
            case 6500:// 打卡练习册
                fragment = new ExerciseBookFragment();
                break;
            case 6600:
                fragment = new MonthTestListFragment();
                break;
            case 6700:
                fragment = new ReadingFragment();
                break;
            case 6800:
                fragment = new TaskPage6800Fragment();
                break;
            case 6900:
                fragment = new DubPracticeFragment();
                break;
            case 7000:
                fragment = new DubPreviewFragment();
                break;
            case 7100:
                fragment = new DubListFragment();
                break;
            case 7200:
                fragment = new DubDetailFragment();
                break;
            case 7300:
                fragment = new DubVideoFragment();
                break;
            case 7400:
                fragment = new GameInfoFragment();
                break;
            case 7500:
                fragment = new GameListFragment();
                break;
            case 7800:
                fragment = new MakeTaskListFragment();
                break;
            case 7900:
                fragment = new MakeTaskFragment();
                break;
            case 8200:
                fragment = new ReportListFragment();
                break;
            case 8300:
                fragment = new RedFlagFragment();
                break;
            case 8400:
                fragment = new TeacherWorkFragment();
                break;
            case 8500:
                fragment = new TestContentFragment();
                break;
            case 8600:
                fragment = new TeacherAttendFragment();
                break;
            case 8800:
                fragment = new AchieveTreeFragment();
                break;
            case 9100:// 绘本详情
                fragment = new PicBookDetailFragment();
                break;
            case 9200:// 绘本首页
                fragment = new PicBookFragment();
                break;
            case 9300:// 奖励锦囊
                fragment = new SilkbagFragment();
                break;
            case 9400:// 等级介绍
                fragment = new LevelIntroductionFragment();
                break;
            case 9600:// 假期游戏
                fragment = new HolidayGameFragment();
                break;
            case 10000:
                fragment = new PersonDubTeaFragment();
                break;
            case 10200:
                fragment = new LessonHistoryFragment();//历史信息
                break;
            case 11000:
                fragment = new PicBookSignFrag();
                break;
            case 12000:
                fragment = new UserPicBookDetailFragment();
                break;
            case 12100:
                fragment = new ActTaskListFragment();
                break;
            case 12200:
                fragment = new ActiveTaskDialog();
                break;  
            case 12300:
                fragment = new ClassHomeFragment();
                break;
            case 12400:
                fragment = new ActiveRecordFragment();
                break;
            case 12500:
                fragment = new GrowthFragment();
                break;
            case 12600:
                fragment = new GrowthDialogFragment();
                break;
            case 12700:
                fragment = new PKRankFragment();
                break;
            case 12800:
                fragment = new PKResultFragment();
                break;
            case 12900:
                fragment = new HappyPracticeFragment();
                break;
            case 13000:
                fragment = new CategoryCourseFragment();
                break;
            case 13100:
                fragment = new PictureBookFragment();
                break;
            case 13200:
                fragment = new AccountFragment2();
                break;
            case 13300:
                fragment = new UserInfoFragment();
                break;
            case 13500:
                fragment = new NewLessonFragment();
                break;
            case 13600:
                fragment = new SelectBoutiqueFragment();
                break;
            case 13700:
                fragment = new BoutiqueClassFragment();
                break;
            case 13800:
                fragment = new HomeBoutiqueFragment();
                break;
            case 13900:
                fragment = new PicBookListFragment();
                break;
            case 14000:
                fragment = new PicBookReadSystemFragment();
                break;
            case 14100:
                fragment = new PicBookHistoricalFrag();
                break;
            case 14200:
                fragment = new PicBookGuideFragment();
                break;
            case 14300:
                fragment = new SelectGradeFragment();
                break;
            case 14400:
                fragment = new CheckCodeFragment();
                break;
            case 14500:
                fragment = new OpenClassFragment();
                break;
            case 14600:
                fragment = new NewLessonFragment2();
                break;
            case 14700:
                fragment = new BoutiqueFragment();
                break;
            case 14800:
                fragment = new FindFragment();
                break;
            case 14900:
                fragment = new AccountFragment3();
                break;
            case 15000:
                fragment = new BabyShowFragment();
                break;
            case 15100:
                fragment = new AntAddictionFragment();
                break;
            case 15200:
                fragment = new OrderDetailFragment();
                break;
            case 15600:
                fragment = new ClassTaskFragment();
                break;
            case 15700:
                fragment = new CourseDetailFragment();
                break;
            case 16300:
                fragment = new AccountPage16300Fragment();
                break;
            case 16400:
                fragment = new PicBookConstants();
                break;
            case 16500:        
                fragment = new ParentModeFragment();
                break;
            case 17000:        
                fragment = new AccountManagerFragment();
                break;
            case 17200:
                fragment = new SubscribedFragment();
                break;
            case 17600:        
                fragment = new HomeworkListInfoFragment();
                break;
            case 17900:        
                fragment = new ImagePreviewFragment();
                break;
            case 18000:        
                fragment = new HomeworkPicSelectFragment();
                break;
            case 18500:        
                fragment = new CourseInfoFragment();
                break;
            case 20400:        
                fragment = new FreePicBookFragment();
                break;
        }
        // Unknown id: on first creation (m is 0) the activity has nothing to show and finishes; on
        // a later intent the request is dropped and the current page stays.
        if (fragment == null) {
            if (m == 0) {
                finish();
            }
            return;
        }
        // The whole launch bundle becomes the page's arguments, including "kFID" and every key
        // gotoFrag added, so each page reads its own parameters from it.
        fragment.setArguments(extra);
        pushFragment(fragment, m);
        // Runs the queued transaction right away, so the page is attached before intoModule
        // returns rather than on a later pass of the main loop.
        f.executePendingTransactions();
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
     * Probes the recorder for one request and reports to the page that asked. requestCode holds
     * flags in its top bits and the reply message id in its low 16 bits; for example 0xC0001234
     * asks for a second probe, suppresses the dialog, and is answered with message 0x1234.
     */
    private class RecordCheckTask implements Runnable {
        private Object target;
        private int    requestCode;
        private Object extra;

        public RecordCheckTask(Object target, int requestCode, Object extra) {
            this.target = target;
            this.requestCode = requestCode;
            this.extra = extra;
        }

        @Override
        public void run() {
            // With no target there is nobody to answer, so no probe is made and no dialog is
            // shown.
            if (target == null) {
                return;
            }

            // 如果已缓存了录音状态
            if (mRecordOK) {
                // Another task may have set the shared flag after this one was queued, so the
                // probe is skipped.
                finishCheck();
                return;
            }

            // 第一次尝试
            mRecordOK = SpeechRecorder.checkRecord();
            // First probe; a success is cached in mRecordOK and serves every later request.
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

        /**
         * Logs, then passes this task's target, code and extra to notifyRecordResult, which reads
         * mRecordOK as it stands at that moment.
         */
        private void finishCheck() {
            _log("CheckRecord:check complete");
            notifyRecordResult(target, requestCode, extra);
        }
    }

    /**
     * Replies only when target is a PageHost. The message id is the low 16 bits of requestCode,
     * the argument is 1 when recording works and 0 otherwise, and extra is passed through
     * unchanged. For requestCode 0x80000010 with a working recorder the page receives message 0x10
     * with 1; any other target gets only the log line.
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
                // The cancel row is shown only when the device manufacturer equals one specific
                // name, compared without regard to case. On every other device, and when the
                // manufacturer is null, it is set to GONE and takes no space.
                ViewHelper.ViewUtil.setVisibility(view, R.id.mLlRecCancle, manufacturer != null && "xiaomi".equalsIgnoreCase(manufacturer) ? View.VISIBLE : View.GONE);
                showDlg(ID_RECORD_FAIL, view, false, R.style.NormalDialog);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the two dialog buttons by view id and passes any other click to the base class.
        // Cancel only closes the dialog; the other button pushes RecordPermissionFragment with
        // mode 2 and then closes the dialog.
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
    public void finish() {
        // Every finish, including those from intoModule on a null bundle or unknown id, first
        // calls HomeAct.fixOpen with this activity.
        HomeAct.fixOpen(this);
        super.finish();
    }

    /**
     * Screen wake lock; it is non-null only while the activity is resumed.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected void onResume() {
        super.onResume();
        // onPause drops the reference, so each resume creates and acquires a new lock. The null
        // check stops a second acquire if onResume runs again without an onPause in between.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SentenceAct");
            wakeLock.acquire();// 唤醒
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the lock only if it is still held, then clears the field so the next onResume
        // builds a new one.
        if (null != wakeLock) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Starts this activity on page id with no extra keys. Like the other overloads, it returns
     * false only for a null context. It returns true once startActivity is called, even when id
     * has no matching page and the new activity finishes itself.
     */
    public static boolean gotoFrag(Context app, int id) {
        return gotoFrag(app, id, null, null, null, null);
    }

    /**
     * One string extra; a null k1 is skipped by the six-argument overload.
     */
    public static boolean gotoFrag(Context app, int id, String k1, String v1) {
        return gotoFrag(app, id, k1, v1, null, null);
    }

    /**
     * One int extra, put under k1 as given.
     */
    public static boolean gotoFrag(Context app, int id, String k1, int v1) {
        if (app == null) {
            return false;
        }
        Intent intent = new Intent(app, SecondAct.class);
        intent.putExtra("kFID", id);
        intent.putExtra(k1, v1);
        app.startActivity(intent);
        return true;
    }

    /**
     * Each non-null key is added with its value. A null key drops its pair, while a non-null key
     * with a null value is still put. For example, gotoFrag(ctx, 9100, "id", "42", null, null)
     * opens PicBookDetailFragment with "kFID" 9100 and "id" "42" in its arguments.
     */
    public static boolean gotoFrag(Context app, int id, String k1, String v1, String k2, String v2) {
        if (app == null) {
            return false;
        }
        Intent intent = new Intent(app, SecondAct.class);
        intent.putExtra("kFID", id);
        if (k1 != null) {
            intent.putExtra(k1, v1);
        }
        if (k2 != null) {
            intent.putExtra(k2, v2);
        }
        app.startActivity(intent);
        return true;
    }

    /**
     * Same as the six-argument form plus an optional int extra under k3, skipped when k3 is null.
     */
    public static boolean gotoFrag(Context app, int id, String k1, String v1, String k2, String v2, String k3, int v3) {
        if (app == null) {
            return false;
        }
        Intent intent = new Intent(app, SecondAct.class);
        intent.putExtra("kFID", id);
        if (k1 != null) {
            intent.putExtra(k1, v1);
        }
        if (k2 != null) {
            intent.putExtra(k2, v2);
        }
        if (k3 != null) {
            intent.putExtra(k3, v3);
        }
        app.startActivity(intent);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards only the request code, through EventCenter under AC_REQUEST_PERMISSIONS_RESULT.
        // Permission names and grant results are not passed on, so a listener that needs them has
        // to query the grant state itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        _log("权限 requestCode=" + requestCode);
        EventCenter.send(AC_REQUEST_PERMISSIONS_RESULT, requestCode, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Debug settings screen that loads a persisted "debug" config group into checkboxes and text
 * fields when the view is first built, and on save validates the fields and writes them back under
 * the same keys. Each checkbox turns on one group of stored values. The buttons build a made-up
 * course and launch it, compute a long class ID, start a local service, open a sized web page, or
 * show push details in a dialog. A static helper copies one file to another path.
 */
package com.telnevia.b2s.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.service.LocalService;
import com.telnevia.b2s.util.AiCourseHelper;
import com.telnevia.talkcore.common.ClassInfo;
import com.igexin.sdk.PushManager;
import com.telnevia.b2s.util.ChannelUtil;
import com.gardenor.afast.utils.StringUtil;

import z.store.ConfigStore.ConfigKey;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Click handling is routed through onClick, and any view ID not handled here falls through to the
 * base fragment's handler.
 */
public class DebugFragment extends BaseTitleFragment implements ListConstants {

    /**
     * Replaced with a new instance on every AI button press, so no state carries over between
     * presses.
     */
    private AiCourseHelper aiHelper;

    public static final int REQUEST_CODE = 2800;
    /**
     * Dialog ID passed to showDialog when the push information dialog is opened.
     */
    private static final int DIALOG_DEBUG_ID = 301;

    /**
     * Each checkbox maps to one boolean key in the "debug" config. Saving with it unchecked
     * removes only that flag, and the related numbers stay stored.
     */
    private CheckBox openCheck, showIdCheck,passCheck,classCheck,codeCheck,taskCheck,taskResCheck,linkCheck;
    private EditText courseTypeEdit,roomIdEdit,scoreEdit,classIdEdit,widthEdit,heightEdit,codeEdit,taskStartEdit,taskEndEdit,taskResEdit,courseStyleEdit,aiOffsetEdit;
    private EditText linkEdit;
    private TextView channelText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached, so binding and config loading run only on the first creation. A
        // later call returns the same view with whatever the user last typed, without reloading
        // the config.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_acc_debug, null);
            setTitleText("Debug页面");
            setTitles("", "DeBug模式选项", null);
            // bindViews must run before loadDebugConfig, since loading writes straight into these
            // fields.
            bindViews();
            // 读取缓存
            loadDebugConfig();

        }
        return rootView;
    }

    private void bindViews() {
        openCheck = (CheckBox) findView(R.id.mCbOpen);
        showIdCheck = (CheckBox) findView(R.id.mCbShowId);
        passCheck = (CheckBox) findView(R.id.mCbPass);
        classCheck = (CheckBox) findView(R.id.mCbClass);
        codeCheck = (CheckBox) findView(R.id.mCbCode);
        taskCheck = (CheckBox) findView(R.id.mCbTask);
        taskResCheck = (CheckBox) findView(R.id.mCbTaskRes);
        linkCheck = (CheckBox) findView(R.id.mCbLink);
        courseTypeEdit = (EditText) findView(R.id.mEtCourseType);
        roomIdEdit = (EditText) findView(R.id.mEtRoonID);
        scoreEdit = (EditText) findView(R.id.mEtScore);
        classIdEdit = (EditText) findView(R.id.mEtClass);
        codeEdit = (EditText) findView(R.id.mEtCode);
        taskStartEdit = (EditText) findView(R.id.mEtStar);
        taskEndEdit = (EditText) findView(R.id.mEtEnd);
        taskResEdit = (EditText) findView(R.id.mEtTaskRes);
        channelText = (TextView) findView(R.id.mChannel);
        widthEdit = (EditText) findView(R.id.mEtW);
        heightEdit = (EditText) findView(R.id.mEtH);
        linkEdit = (EditText) findView(R.id.mEtLink);
        courseStyleEdit = (EditText) findView(R.id.mEtCourseStyle);
        aiOffsetEdit = (EditText) findView(R.id.mEtAI);
    }

    /**
     * Fills the widgets from the "debug" config. Course type, room ID, width, height, course style
     * and AI offset are not restored here, so those fields start empty.
     */
    private void loadDebugConfig() {
        // A PAY_TYPE of 0 selects the online payment label, and any other value selects the test
        // label.
        String pay = AppConfig.PAY_TYPE == 0 ? "线上支付环境" : "测试支付环境";
        String uid = PrefKeys.UserSession.getUserId();
        PrefKeys.UserSession.getCurrentUser();
        // The payment label and URL are joined into the format text itself. Only the three %s
        // slots are filled, with channel, user ID and SSO ID in that order.
        channelText.setText(String.format("支付类型 = " + pay + "\n 支付URL = " + AppConfig.PAY_URL + "\n 渠道号: %s \nUID: %s \nSSOID: %s",
                DensityUtil.channel,
                uid,
                UserBean.getId()));
        // These key names must match the ones written in saveDebugConfig, or saved values will not
        // come back.
        ConfigKey configKey = new ConfigKey("debug");
        boolean enable = configKey.getBoolean("enable"),
                isPass = configKey.getBoolean("isPass"),
                isShowId = configKey.getBoolean("isShowId"),
                isOpenClass = configKey.getBoolean("isOpenClass"),
                isOpenCode = configKey.getBoolean("isOpenCode"),
                isOpenTask = configKey.getBoolean("isOpenTask"),
                isTaskRes = configKey.getBoolean("isTaskRes"),
                isLink = configKey.getBoolean("isLink");
        int score = configKey.getInt("score"),
                classID = configKey.getInt("classID"),
                code = configKey.getInt("code"),
                taskStar = configKey.getInt("taskStar"),
                taskEnd = configKey.getInt("taskEnd"),
                taskRes = configKey.getInt("taskRes"),
                linkType = configKey.getInt("linkType");
        openCheck.setChecked(enable);
        passCheck.setChecked(isPass);
        classCheck.setChecked(isOpenClass);
        showIdCheck.setChecked(isShowId);
        codeCheck.setChecked(isOpenCode);
        taskCheck.setChecked(isOpenTask);
        taskResCheck.setChecked(isTaskRes);
        linkCheck.setChecked(isLink);
        // Numbers are shown as text, so a stored score of -1 appears as "-1" in the field.
        scoreEdit.setText(score + "");
        classIdEdit.setText(classID + "");
        codeEdit.setText(code + "");
        taskStartEdit.setText(taskStar + "");
        taskEndEdit.setText(taskEnd + "");
        taskResEdit.setText(taskRes + "");
        linkEdit.setText(linkType + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnAI: {
                // Empty input stops here with a message. Non-numeric input throws inside the try
                // below, is only printed, and processOffset is not called.
                aiHelper = new AiCourseHelper(this);
                String aiStr = aiOffsetEdit.getText().toString().trim();
                if (TextUtils.isEmpty(aiStr)) {
                    showToast("请输入offset时间");
                    return;
                }
                try {
                    int offset = Integer.parseInt(aiStr);
                    log("加工AI课数据 >>> offsetTime=" + offset);
                    aiHelper.processOffset(offset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.mBtnCourseLongID:
                generateLongId();
                break;

            case R.id.mBtnEnter:
                // This requires the class ID field to hold a number. An empty or non-numeric value
                // shows a message here, and no course is built.
                long roomId;
                try {
                    roomId = Long.parseLong(classIdEdit.getText().toString());
                } catch (NumberFormatException e) {
                    showToast("没有填写公开课ID");
                    return;
                }
                // Builds a 30-minute test course with a fixed course ID and chains a second course
                // that starts when it ends. Both use the same room ID.
                CourseBeans.CourseBean temp = new CourseBeans.CourseBean();
                CourseBeans.CourseBean nextCourse = new CourseBeans.CourseBean();
                temp.courseId = "1001";
                String course_type = linkEdit.getText().toString().trim();
                // The course type comes from the field that saveDebugConfig stores as linkType,
                // and defaults to 1 when that field is empty.
                temp.courseType = Integer.parseInt(TextUtils.isEmpty(course_type)?"1":course_type);
                temp.startTime = SyncManager.nowSeconds();
                // Times are in seconds: the first course runs from now to now + 1800, and the next
                // one from now + 1800 to now + 3600.
                temp.endTime = SyncManager.nowSeconds() + 30 * 60;
                temp.roomId = roomId;
                temp.title = "测试课程（Debug模式进入）";
                String style = courseStyleEdit.getText().toString().trim();
                // An empty course style field falls back to 12.
                temp.courseStyle = Integer.parseInt(TextUtils.isEmpty(style)?"12":style);
                nextCourse.courseType = 2;
                nextCourse.startTime = SyncManager.nowSeconds() + 30 * 60;
                nextCourse.endTime = SyncManager.nowSeconds() + 60 * 60;
                nextCourse.roomId = roomId;
                nextCourse.title = "我是家长会（Debug模式进入）";
                nextCourse.courseId = "1001";
                temp.nextCourse = nextCourse;
                temp.isflip = 1;
                temp.h5Source = "http://courseware.example/game/preview/1063601/index.html";
                temp.controller = "https://controller.example/text/ccs/b2s-controller-1v100-mobile-test/h5course.html";

                // The launcher gets the whole chain through temp.nextCourse.
                CourseLauncher.enterCourse(this, temp);
                break;

            case R.id.mBtnSave:
                // Validation may end this call early with a message. In that case the final save
                // is never reached.
                saveDebugConfig();

                break;

            case R.id.mRlDownApk:
                // Starts LocalService with a plain intent that carries no extras.
                Intent it = new Intent(getActivity(), LocalService.class);
                getActivity().startService(it);
                break;

            case R.id.mRlWeb:
                String widthText = widthEdit.getText().toString().trim();
                // An empty width or height becomes 0 and is passed on to WebFragment as "w" or
                // "h".
                int width = TextUtils.isEmpty(widthText)?0:Integer.parseInt(widthText);
                String heightText = heightEdit.getText().toString().trim();
                int height = TextUtils.isEmpty(heightText)?0:Integer.parseInt(heightText);
                new IntentBuilder(this, new WebFragment())
                        .put("title", "测试WebView")
                        .put("url", "http://203.0.113.10:3000/templates/wap/app_dialog/answer-buy.html")
                        .put("flags", 5)
                        .put("w", width)
                        .put("h", height)
                        .start();

                break;
            case R.id.rl_tuisong:


                pushDebugInfo();
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    /**
     * Reads style and room ID, refusing empty text. If parsing fails partway, the values not yet
     * parsed stay 0 and an ID is still built. For example, style "3" with room "y" gives style 3
     * and room 0, while style "x" leaves both at 0.
     */
    private void generateLongId() {
        String styleValue = courseTypeEdit.getText().toString().trim();
        String roomId = roomIdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(styleValue)) {
            showToast("请输入课程 courseStyle");
            return;
        }
        if (TextUtils.isEmpty(roomId)) {
            showToast("请输入课程 roomId");
            return;
        }
        int style = 0;
        long room = 0;
        try {
            style = Integer.parseInt(styleValue);
            room = Long.parseLong(roomId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is shown in mTvCourseLongID and also logged.
        long id = ClassInfo.buildSocketClassId(style, room);
        ViewUtil.setText(rootView, R.id.mTvCourseLongID, "教室生成的长ID:" + id);
        log("教室生成的长ID:" + id);

    }

    /**
     * 显示推送相关的信息
     */
    private void pushDebugInfo() {

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        ApplicationInfo appInfo = null;
        try {
            // Loads the app's own manifest meta-data, which holds the push keys read below.
            appInfo = getActivity().getPackageManager()
                    .getApplicationInfo(getActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appID = appInfo.metaData.getString("PUSH_APPID"),
                appKey = appInfo.metaData.getString("PUSH_APPKEY"),
                secretKey = appInfo.metaData.getString("PUSH_APPSECRET");
        // The client ID is read from the push SDK for this context and logged.
        String cid = PushManager.getInstance().getClientid(getActivity());

        String channel = ChannelUtil.getChannel(getActivity());

        log("cid >>> " + cid);

        PrefKeys.UserSession.getCurrentUser();

        // The normal toast layout is reused as the dialog body. Its content text is made visible
        // and filled with the server URL, push keys, client ID and user ID.
        View view = View.inflate(getActivity(), R.layout.toast_normal, null);
        ViewUtil.setVisibility(view, R.id.mTvContent, View.VISIBLE);
        ViewUtil.setText(view, R.id.mTvContent, "连接环境" + "  : " + ApiUrls.CLIENT_URL + "\n" +
                "push_AppID : " + appID + "\npush_AppKEY : " + appKey + "\n" +
                "push_APPSECRET : " + secretKey + "\n" +
                " 个推CID：\n " + cid + "\n UserID:" +UserBean.getId());
        showDialog(DIALOG_DEBUG_ID, view, true, R.style.NormalDialog);
    }

    /**
     * Goes through the groups in a fixed order: enable, show-ID, pass, score, class, link, code,
     * task result, then task range. The first failing check shows its message and returns, so
     * later groups are not looked at. The message builder collects a short summary of each active
     * setting for the final toast.
     */
    private void saveDebugConfig() {
        StringBuffer message = new StringBuffer();
        ConfigKey configKey = new ConfigKey("debug");
        // Unchecked flags are removed rather than written as false.
        if (openCheck.isChecked()) {
            configKey.putBoolean("enable", true);
            message.append(" 开启DeBug模式\n");
        } else {
            configKey.remove("enable");
            message.append(" 关闭DeBug模式\n");
        }
        if (showIdCheck.isChecked()) {
            configKey.putBoolean("isShowId", true);
            message.append(" 显示ID\n");
        } else
            configKey.remove("isShowId");

        if (passCheck.isChecked()) {
            configKey.putBoolean("isPass", true);
            message.append(" 开启直接闯关\n");
        } else {
            // 关闭闯关模式，需要删除
            configKey.remove("isPass");
        }

        // 分数
        String score = scoreEdit.getText().toString().trim();
        int scoreValue = -1;

        // A score is required only while debug mode is on. With debug mode off, an empty score
        // fails to parse and -1 is written.
        if (openCheck.isChecked()) {
            // 开启DeBug模式时要验证分数
            if (StringUtil.isEmpty(score)) {
                showToast("没有填写闯关的分数");
                return;
            }
        }

        try {

            scoreValue = Integer.parseInt(score);
        } catch (Exception e) {
        }
        // Text that is not a number, or any negative number, leaves scoreValue at -1, and -1 is
        // written. For example "abc" or "-5" both store -1, while "0" stores 0 and is shown in the
        // message.
        if (scoreValue > -1) {
            configKey.putInt("score", scoreValue);
            message.append("通关分数：" + scoreValue + "\n");
        } else {
            // 没有填写分数，清空原数据
            configKey.putInt("score", -1);
        }

        // 公开课ID
        int classId = 0;
        // Unlike the groups below, a class ID that is not a number stops the save with its own
        // message.
        if (classCheck.isChecked()) {
            String cid = classIdEdit.getText().toString().trim();
            if (StringUtil.isEmpty(cid)) {
                showToast("没有填写公开课ID");
                return;
            }
            // If the text is not a number, a message is shown and nothing is saved.
            try {

                classId = Integer.parseInt(cid);
            } catch (Exception e) {
                e.printStackTrace();
                showToast("公开课ID格式错误");
                return;
            }
            configKey.putBoolean("isOpenClass", true);
            configKey.putInt("classID", classId);
            message.append(" 公开课ID： " + classId);

        } else {
            configKey.remove("isOpenClass");
        }

        // 上课类型
        int linkType = 12;
        if (linkCheck.isChecked()) {
            String cid = linkEdit.getText().toString().trim();
            if (StringUtil.isEmpty(cid)) {
                showToast("没有填上课房间ID");
                return;
            }
            try {

                linkType = Integer.parseInt(cid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            configKey.putBoolean("isLink", true);
            configKey.putInt("linkType", linkType);
            message.append(" 上课类型： " + linkType);

        } else {
            configKey.remove("isLink");
        }

        // code
        int code = 0;
        if (codeCheck.isChecked()) {
            String cid = codeEdit.getText().toString().trim();
            if (StringUtil.isEmpty(cid)) {
                showToast("没有填写Code");
                return;
            }
            try {

                code = Integer.parseInt(cid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            configKey.putBoolean("isOpenCode", true);
            configKey.putInt("code", code);
            message.append("code： " + code);

        } else {
            configKey.remove("isOpenCode");
        }
        // 练习结果
        if (taskResCheck.isChecked()) {
            String cid = taskResEdit.getText().toString().trim();
            if (StringUtil.isEmpty(cid)) {
                showToast("没有填写练习结果");
                return;
            }
            // Non-numeric task result text keeps 0. Its summary entry uses the same "code" label
            // as the code group.
            int taskRes = 0;
            try {
                taskRes = Integer.parseInt(cid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            configKey.putBoolean("isTaskRes", true);
            configKey.putInt("taskRes", taskRes);
            message.append("code： " + taskRes);

        } else {
            configKey.remove("isTaskRes");
        }

        // 练习题直接闯关，如果开启，必须填写练习开始闯关的题目ID和结束闯关的题目ID
        if (taskCheck.isChecked()) {
            String strStar = taskStartEdit.getText().toString().trim(), strEnd = taskEndEdit.getText().toString().trim();
            // Both IDs are required. If the start text fails to parse, both stay 0. If only the
            // end fails, for example start "3" and end "x", the end is 0 and the range check below
            // rejects it.
            int start = 0, end = 0;
            if (StringUtil.isEmpty(strStar)) {
                showToast("没有填写练习开始ID");
                return;
            }
            if (StringUtil.isEmpty(strEnd)) {
                showToast("没有填写练习结束ID");
                return;
            }
            try {
                start = Integer.parseInt(strStar);
                end = Integer.parseInt(strEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Equal start and end IDs are accepted, and only a reversed range is refused.
            if (start > end) {
                showToast("练习结束ID应大于开始ID");
                return;
            }
            configKey.putBoolean("isOpenTask", true);
            configKey.putInt("taskStar", start);
            configKey.putInt("taskEnd", end);
            message.append("taskStar=" + start + " taskEnd=" + end);
        } else {
            configKey.remove("isOpenTask");
        }

        // Reached only when every checked group passed validation. The summary is trimmed before
        // it is shown.
        configKey.save(true);
        showToast("设置成功：" + message.toString().trim());
    }

    /**
     * Creates the destination if it is missing, then copies only when the source exists. If the
     * source is absent, the destination is left as it was, or as a new empty file. Any error is
     * printed and not thrown to the caller.
     */
    public static void copyFile(String fromFile, String toFile) {
        try {
            File from = new File(fromFile);
            File to = new File(toFile);
            if (!to.exists())
                to.createNewFile();
            if (from.exists()) {
                InputStream fosfrom = new FileInputStream(fromFile);
                try {
                    FileOutputStream fosto = new FileOutputStream(toFile);
                    try {
                        // Copies in chunks and writes only the c bytes read on each pass, so the
                        // last partial chunk is not padded.
                        byte bt[] = new byte[1444];
                        int c;
                        while ((c = fosfrom.read(bt)) != -1) {
                            fosto.write(bt, 0, c);
                        }
                    } finally {
                        // Streams are closed in finally blocks, output before input, so both close
                        // even when a read or write throws.
                        fosto.close();
                    }
                } finally {
                    fosfrom.close();
                }
            }
        } catch (Exception ex) {
            System.out.println("复制单个文件操作出错");
            ex.printStackTrace();

        }
    }

    @Override
    public void onMessage(int msgType, int param, Object result) {
        // Only hands the message to the base fragment and adds no handling of its own.
        super.onMessage(msgType, param, result);

    }

    @Override
    public void onDestroy() {
        // Only calls the base fragment and adds no cleanup of its own.
        super.onDestroy();
    }

}

/*
 * Shows a dialog that explains why permissions are needed, then asks for them. The arguments hold
 * either a first-notice flag or two JSON lists: "type" carries request codes and "data" carries
 * names. For each code, getPermissionName, getPermissionDescription and getPermissionsForCode give
 * its title word, its reason line and its Android permission array. On confirm, the first-notice
 * case opens the notification settings; otherwise the system permission request or the app's
 * settings page is opened. On cancel, a REQUEST_CODE_CANCEL event is sent. The dialog closes after
 * either button.
 */
package com.telnevia.b2s.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.PermissionUtil;
import com.gardenor.afast.utils.IntentUtils;

import java.util.ArrayList;

import app.frame.BaseAct;
import app.frame.JsonWrapper;
import app.frame.ViewHelper.ViewUtil;

/**
 * <p>权限确认弹窗</p>
 */
public class PermissionDialogFragment extends BaseTitleFragment implements ListConstants {

    /** 教材 */
    public static final int REQUEST_CODE_TEXTBOOK = 18939;
    /** 作业素材 */
    public static final int REQUEST_CODE_HOMEWORK_MATERIAL = 18940;
    /**
     * Grants the same storage permissions as the other download codes, but shows the
     * REASON_TEXTBOOK_ACCESS text.
     */
    public static final int REQUEST_CODE_TEXTBOOK_DOWNLOAD = 18941;
    /** 手机状态 */
    public static final int REQUEST_CODE_PHONE_STATE = 18950;
    /** 通知 */
    public static final int REQUEST_CODE_NOTIFICATION = 18960;
    /** 取消 */
    public static final int REQUEST_CODE_CANCEL = 18990;

    /**
     * Shown as the whole title in first-notice mode, and returned as the name for
     * REQUEST_CODE_NOTIFICATION.
     */
    public static final String NOTIFICATION_PERMISSION_TITLE = "需要访问您的通知权限";
    public static final String PERMISSION_NAME_MIC = "麦克风";
    public static final String PERMISSION_NAME_CAMERA = "相机";
    public static final String PERMISSION_NAME_STORAGE = "储存卡";
    public static final String PERMISSION_NAME_PHONE_STATE = "手机状态";
    /**
     * getPermissionDescription picks one reason line per code, and buildContent joins the lines
     * with ";\n".
     */
    public static final String REASON_LOAD_IMAGES = "为了提高您的用户体验，以及正常加载图片资源";
    public static final String REASON_CLASS_NOTICE = "为了保证您能收到上课消息提醒，以及重要通知";
    public static final String REASON_RECORDING = "为了保证您的录音功能可以正常使用，以及核对您的发音准确度并给出评分";
    public static final String REASON_TEACHER_HEAR = "为了保证老师能够听到您的声音，以及能和老师正常沟通";
    public static final String REASON_TEACHER_SEE = "为了保证老师和其他学员能够看到您";
    public static final String REASON_CAMERA_PHOTO = "为了保证您能够使用相机功能拍照并上传头像";
    public static final String REASON_IMAGE_DISPLAY = "为了提高您的用户体验，以及显示我们为您提供的图片资源";
    public static final String REASON_UPLOAD_PHOTO = "为了保证您能够上传照片";
    public static final String REASON_PICTURE_BOOK_DOWNLOAD = "为了保证绘本能够下载，以及下载后可以正常使用；";
    public static final String REASON_VIDEO_PLAY = "为了保证视频可以播放，以及图片资源正常显示";
    public static final String REASON_VIDEO_BOOK_DOWNLOAD = "为了保证视频绘本能够下载并使用";
    public static final String REASON_RECORD_SCORE = "为了保证录音评分能够正常使用";
    public static final String REASON_APP_INSTALL = "为了保证下载新版本能够正常安装使用";
    public static final String REASON_AUDIO_DOWNLOAD = "为了保证音频能够下载，以及下载后可以正常播放";
    public static final String REASON_TEXTBOOK_USE = "为了保证教材够下载，以及下载后可以使用";
    /**
     * Boolean argument key; when it is true, code parsing is skipped and only the notification
     * title and reason are shown.
     */
    public static final String KEY_FIRST_NOTICE = "key_first_notice";

    /**
     * Reason lines for homework material, textbook access and phone state (feedback); they are
     * used like the reasons above.
     */
    public static final String REASON_HOMEWORK_MATERIAL_DOWNLOAD = "为了保证作业素材能够下载并使用";
    public static final String REASON_TEXTBOOK_ACCESS = "为了保证教材能够下载并使用";
    public static final String REASON_FEEDBACK = "为了提高用户体验以及当您出现问题时，我们能为您快速解决";

    /** 基础起始值 */
    public static final int REQUEST_CODE_BASE = 18900;
    /** 储存权限 */
    public static final int REQUEST_CODE_STORAGE_CARD = 18901;
    /** 麦克风 */
    public static final int REQUEST_CODE_MIC = 18910;
    /** 麦克风（与老师沟通） */
    public static final int REQUEST_CODE_MIC_ALT = 18911;
    /** 相机 */
    public static final int REQUEST_CODE_CAMERA = 18920;
    /** 拍照上传头像 */
    public static final int REQUEST_CODE_CAMERA_ALT = 18921;
    /** 图片 */
    public static final int REQUEST_CODE_IMAGE_RESOURCE = 18930;
    /** 上传照片 */
    public static final int REQUEST_CODE_UPLOAD_PHOTO = 18931;
    /** 绘本下载 */
    public static final int REQUEST_CODE_OFFLINE_DOWNLOAD = 18932;
    /** 视频播放 */
    public static final int REQUEST_CODE_VIDEO_PLAY = 18933;
    /** 视频绘本下载 */
    public static final int REQUEST_CODE_VIDEO_DOWNLOAD = 18934;
    /** 录音评分 */
    public static final int REQUEST_CODE_RECORD_SCORE = 18935;
    /**
     * Maps to storage permissions and the storage name, but it has no case in
     * getPermissionDescription, so its reason segment is empty.
     */
    public static final int REQUEST_CODE_RESERVED = 18936;
    /** APP 更新 */
    public static final int REQUEST_CODE_APP_UPDATE = 18937;
    /** 音频下载 */
    public static final int REQUEST_CODE_AUDIO = 18938;

    /**
     * Its height is forced to 65dp when there are more than two reasons, so long content scrolls.
     */
    private ScrollView scrollView;
    /**
     * Parsed from the "type" argument; it drives the title, the content and the permission array,
     * in list order.
     */
    private ArrayList<Integer> codes = new ArrayList<>();
    /**
     * Parsed from the "data" argument; it is passed only to PermissionUtil.hasPermissions.
     */
    private ArrayList<String> names = new ArrayList<>();
    /**
     * When set, both buttons open the notification settings instead of requesting runtime
     * permissions.
     */
    private boolean firstNotice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused when the view is recreated, so inflation and argument parsing run
        // only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_permission_dlg, null);
            initViews();
            loadArguments();
        }
        return rootView;
    }

    private void initViews() {
        scrollView = (ScrollView) findView(R.id.mSv);
        ViewUtil.setClickListener(rootView, R.id.mBtnPermissionConfirmCancel, this);
        ViewUtil.setClickListener(rootView, R.id.mBtnPermissionConfirmOK, this);
    }

    private void loadArguments() {
        Bundle bundle = getArguments();
        // Without arguments there is nothing to explain, so the dialog closes at once.
        if (bundle == null) {
            close(false);
            return;
        }

        firstNotice = bundle.getBoolean(KEY_FIRST_NOTICE, false);
        if (firstNotice) {
            ViewUtil.setText(rootView, R.id.mTvTitle, NOTIFICATION_PERMISSION_TITLE);
            ViewUtil.setText(rootView, R.id.mTvContent, REASON_CLASS_NOTICE);
            return;
        }

        // Expects a JSON integer list such as "[18910,18920]".
        String dataType = bundle.getString("type");
        codes = JsonWrapper.parseList(dataType, Integer.class);
        if (codes == null || codes.size() == 0) {
            close(false);
            return;
        }

        String data = bundle.getString("data");
        names = JsonWrapper.parseList(data, String.class);
        // Both lists must be non-empty; otherwise the dialog closes before any text is built.
        if (names == null || names.size() == 0) {
            close(false);
            return;
        }

        buildTitle();
        buildContent();
    }

    private void buildTitle() {
        StringBuilder sBuild = new StringBuilder();
        // Example: codes [18910, 18920] give "需要访问您的" + "麦克风" + "、相机" + "权限". An unknown code adds
        // an empty segment between separators.
        final int size = codes == null || codes.size() == 0 ? 0 : codes.size();
        if (size == 0) {
            return;
        }

        String prefix = "需要访问您的";
        sBuild.append(prefix);

        for (int i = 0; i < size; i++) {
            if (i == 0) {
                sBuild.append(getPermissionName(codes.get(i)));
            } else {
                sBuild.append("、").append(getPermissionName(codes.get(i)));
            }
        }

        sBuild.append("权限");
        ViewUtil.setText(rootView, R.id.mTvTitle, sBuild.toString());
    }

    private void buildContent() {
        StringBuilder sBuild = new StringBuilder();
        final int size = codes == null || codes.size() == 0 ? 0 : codes.size();
        if (size == 0) {
            return;
        }

        for (int i = 0; i < size; i++) {
            if (i == 0) {
                sBuild.append(getPermissionDescription(codes.get(i)));
            } else {
                // The separator goes before every entry except the first, so there is no trailing
                // ";\n".
                sBuild.append(";\n").append(getPermissionDescription(codes.get(i)));
            }
        }

        ViewUtil.setText(rootView, R.id.mTvContent, sBuild.toString());
        // With one or two reasons, the scroll view keeps its layout height. From three reasons up,
        // it is fixed at 65dp.
        if (size > 2) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            params.height = DensityUtil.dpToPx(65.0F);
            scrollView.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View view) {
        int index = view.getId();

        switch (index) {
            case R.id.mBtnPermissionConfirmCancel:
                // The cancel event is sent before closing. In first-notice mode, cancel still
                // opens the notification settings.
                sendEvent(REQUEST_CODE_CANCEL, 0, null);
                if (firstNotice) {
                    IntentUtils.openNotificationSetting(getContext());
                }
                close(false);
                break;
            case R.id.mBtnPermissionConfirmOK:
                if (firstNotice) {
                    IntentUtils.openNotificationSetting(getContext());
                } else {
                    requestPermission();
                }
                // The dialog closes right after handing off. The permission result goes to the
                // activity, because the request is made on act.
                close(false);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void requestPermission() {
        BaseAct act = (BaseAct) getActivity();
        if (act == null) {
            return;
        }

        String[] permissions = getPermissionsByCodes(codes);
        // When PermissionUtil reports that this is not the first request and hasPermissions
        // returns true for names, the app settings page is opened instead of the system prompt.
        boolean isFirstRequest = PermissionUtil.isFirstRequest(permissions);
        boolean hasPermissed = PermissionUtil.hasPermissions((BaseAct) getActivity(), names.toArray(new String[names.size()]));
        if (!isFirstRequest && hasPermissed) {
            String msg = "权限检查 有永久被拒绝的权限，直接跳到系统设置页面 >>>";
            setTitleText(msg);
            openAppSettings();
        } else {
            // The request code is PermissionUtil.MAX_REQUEST_COUNT, not one of this class's codes,
            // so the activity's result callback receives that value.
            ActivityCompat.requestPermissions(act, permissions, PermissionUtil.MAX_REQUEST_COUNT);
        }
    }

    /**
     * <p>打开本应用的系统设置页面</p>
     **/
    public void openAppSettings() {
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        // This action string equals Settings.ACTION_APPLICATION_DETAILS_SETTINGS; the "package:"
        // URI selects this app's own page.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.parse("package:" + act.getPackageName());
        intent.setData(uri);
        act.startActivity(intent);
    }

    /**
     * 将操作码列表转换为对应的权限数组
     * @param mCodes 本次请求权限操作码
     */
    @NonNull
    public static String[] getPermissionsByCodes(ArrayList<Integer> mCodes) {
        // Flattens the per-code arrays in order and keeps duplicates. For example, codes [18930,
        // 18933] yield STORAGE_PERMISSIONS twice.
        ArrayList<String> permissions = new ArrayList<>();
        for (int i = 0; i < mCodes.size(); i++) {
            String[] codePer = getPermissionsForCode(mCodes.get(i));
            for (int j = 0; j < codePer.length; j++) {
                permissions.add(codePer[j]);
            }
        }
        // toArray allocates a new array when the flattened list is longer than mCodes.size().
        return permissions.toArray(new String[mCodes.size()]);
    }

    /**
     * 根据操作码获取需要申请的权限
     */
    public static String[] getPermissionsForCode(int code) {
        // Several codes share one permission array. REQUEST_CODE_NOTIFICATION and unknown codes
        // return null.
        switch (code) {
            case REQUEST_CODE_STORAGE_CARD:
                return PermissionUtil.BASIC_PERMISSIONS;
            case REQUEST_CODE_MIC:
            case REQUEST_CODE_MIC_ALT:
                return PermissionUtil.AUDIO_PERMISSIONS;
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_CAMERA_ALT:
                return PermissionUtil.CAMERA_PERMISSIONS;
            case REQUEST_CODE_PHONE_STATE:
                return PermissionUtil.PHONE_PERMISSIONS;
            case REQUEST_CODE_NOTIFICATION:
                return null;

            // All content codes map to STORAGE_PERMISSIONS, which is a separate array from the
            // BASIC_PERMISSIONS used by REQUEST_CODE_STORAGE_CARD.
            case REQUEST_CODE_IMAGE_RESOURCE:
            case REQUEST_CODE_RESERVED:
            case REQUEST_CODE_UPLOAD_PHOTO:
            case REQUEST_CODE_OFFLINE_DOWNLOAD:
            case REQUEST_CODE_VIDEO_PLAY:
            case REQUEST_CODE_VIDEO_DOWNLOAD:
            case REQUEST_CODE_RECORD_SCORE:
            case REQUEST_CODE_APP_UPDATE:
            case REQUEST_CODE_AUDIO:
            case REQUEST_CODE_TEXTBOOK:
            case REQUEST_CODE_HOMEWORK_MATERIAL:
            case REQUEST_CODE_TEXTBOOK_DOWNLOAD:
                return PermissionUtil.STORAGE_PERMISSIONS;
            default:
                return null;
        }
    }

    /**
     * 根据操作码获取权限名
     */
    private String getPermissionName(int reqCode) {
        // Groups codes by the permission word shown in the title, so every storage-backed code
        // shows "储存卡".
        switch (reqCode) {
            case REQUEST_CODE_STORAGE_CARD:
                return PERMISSION_NAME_STORAGE;
            case REQUEST_CODE_MIC:
            case REQUEST_CODE_MIC_ALT:
                return PERMISSION_NAME_MIC;
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_CAMERA_ALT:
                return PERMISSION_NAME_CAMERA;
            case REQUEST_CODE_PHONE_STATE:
                return PERMISSION_NAME_PHONE_STATE;
            case REQUEST_CODE_NOTIFICATION:
                return NOTIFICATION_PERMISSION_TITLE;

            case REQUEST_CODE_IMAGE_RESOURCE:
            case REQUEST_CODE_UPLOAD_PHOTO:
            case REQUEST_CODE_OFFLINE_DOWNLOAD:
            case REQUEST_CODE_VIDEO_PLAY:
            case REQUEST_CODE_VIDEO_DOWNLOAD:
            case REQUEST_CODE_RECORD_SCORE:
            case REQUEST_CODE_RESERVED:
            case REQUEST_CODE_APP_UPDATE:
            case REQUEST_CODE_AUDIO:
            case REQUEST_CODE_TEXTBOOK:
            case REQUEST_CODE_HOMEWORK_MATERIAL:
            case REQUEST_CODE_TEXTBOOK_DOWNLOAD:
                return PERMISSION_NAME_STORAGE;
        }
        // Unknown codes contribute an empty string to the title.
        return "";
    }

    /**
     * Each code has its own reason even when codes share permissions. For example, 18910 and 18911
     * both ask for the microphone but show different reasons.
     */
    private String getPermissionDescription(int reqCode) {
        switch (reqCode) {
            case REQUEST_CODE_STORAGE_CARD:
                return REASON_LOAD_IMAGES;
            case REQUEST_CODE_MIC:
                return REASON_RECORDING;
            case REQUEST_CODE_MIC_ALT:
                return REASON_TEACHER_HEAR;
            case REQUEST_CODE_CAMERA:
                return REASON_TEACHER_SEE;
            case REQUEST_CODE_CAMERA_ALT:
                return REASON_CAMERA_PHOTO;
            case REQUEST_CODE_PHONE_STATE:
                return REASON_FEEDBACK;
            case REQUEST_CODE_IMAGE_RESOURCE:
                return REASON_IMAGE_DISPLAY;
            case REQUEST_CODE_RECORD_SCORE:
                return REASON_RECORD_SCORE;
            case REQUEST_CODE_UPLOAD_PHOTO:
                return REASON_UPLOAD_PHOTO;
            case REQUEST_CODE_OFFLINE_DOWNLOAD:
                return REASON_PICTURE_BOOK_DOWNLOAD;
            case REQUEST_CODE_VIDEO_PLAY:
                return REASON_VIDEO_PLAY;
            case REQUEST_CODE_VIDEO_DOWNLOAD:
                return REASON_VIDEO_BOOK_DOWNLOAD;
            case REQUEST_CODE_APP_UPDATE:
                return REASON_APP_INSTALL;
            case REQUEST_CODE_AUDIO:
                return REASON_AUDIO_DOWNLOAD;
            case REQUEST_CODE_TEXTBOOK:
                return REASON_TEXTBOOK_USE;
            case REQUEST_CODE_HOMEWORK_MATERIAL:
                return REASON_HOMEWORK_MATERIAL_DOWNLOAD;
            case REQUEST_CODE_TEXTBOOK_DOWNLOAD:
                return REASON_TEXTBOOK_ACCESS;
            case REQUEST_CODE_NOTIFICATION:
                return REASON_CLASS_NOTICE;
            default:
                return "";
        }
    }
}

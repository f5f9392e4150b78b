/*
 * Lets the user choose how a parent suffix is attached to their nickname: mom, dad, parent, or the
 * bare nickname. bindViews fills the four option labels from the session user's nickname. Each
 * option click goes through selectSuffix, which restyles the old and new choice and stores the
 * chosen type as a tag on the selected text view. Confirm reads that tag and sends it as the
 * "type" parameter. On success, the returned suffix is written into the user session and the
 * dialog closes.
 */
package com.telnevia.b2s.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * <br>类描述:设置家长后缀
 */
public class ParentSuffixFragment extends PageHost implements View.OnClickListener, HttpRequest.HttpCallback, ApiCodes {
    private String pageTag = "家长昵称弹框";

    /**
     * Passed to setRequestCode on the save request and checked again in both HTTP callbacks.
     */
    private static final int REQUEST_SAVE_NICKNAME = 1;

    /**
     * These values are sent as the "type" parameter. In onClick, tv_0 maps to TYPE_MOM (2) and
     * tv_1 to TYPE_DAD (1), so the view order does not follow the numeric order.
     */
    private static final int TYPE_DAD = 1;
    private static final int TYPE_MOM = 2;
    private static final int TYPE_PARENT = 3;
    private static final int TYPE_NAME_ONLY = 4;

    private String nickName;

    private CustomTextView momText;
    private CustomTextView dadText;
    private CustomTextView parentText;
    private CustomTextView nameText;

    private ImageView momIcon;
    private ImageView dadIcon;
    private ImageView parentIcon;
    private ImageView nameIcon;

    private CustomTextView confirmText;

    /**
     * The current choice. Both fields stay null until the first selection, and confirm refuses to
     * send while selectedText is null.
     */
    private ImageView selectedIcon;
    private CustomTextView selectedText;

    /**
     * A missing suffix bean and a parentType of 0 both count as no suffix set.
     */
    public static boolean hasParentSuffix() {
        UserBean.ParentSuffix parentSuffix = PrefKeys.UserSession.getCurrentUser().parentSuffix;
        return parentSuffix != null && parentSuffix.parentType != 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls, so inflating, the appear event and view
        // binding each happen only once per fragment.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_parent_suffix_setting, container, false);
            setTitle("设置家长昵称");
            Logger2.onEvent(pageTag, "弹框出现");

            // The root gets this listener, and its case in onClick is empty, so taps on the
            // background are swallowed instead of reaching super.onClick.
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_root, this);
            bindViews();
        }
        return rootView;
    }

    private void bindViews() {
        momText = (CustomTextView) findView(R.id.tv_0);
        dadText = (CustomTextView) findView(R.id.tv_1);
        parentText = (CustomTextView) findView(R.id.tv_2);
        nameText = (CustomTextView) findView(R.id.tv_3);

        momIcon = (ImageView) findView(R.id.mIBtn_01);
        dadIcon = (ImageView) findView(R.id.mIBtn_02);
        parentIcon = (ImageView) findView(R.id.mIBtn_03);
        nameIcon = (ImageView) findView(R.id.mIBtn_04);

        confirmText = (CustomTextView) findView(R.id.tv_confirm);

        // The nickname is read once here. The four labels and the event names logged in onClick
        // are all built from it.
        nickName = PrefKeys.UserSession.getCurrentUser().nickName;

        momText.setText(nickName + "妈妈");
        dadText.setText(nickName + "爸爸");
        parentText.setText(nickName + "家长");
        nameText.setText(nickName);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_0:
                selectSuffix(TYPE_MOM, (CustomTextView) v,momIcon);
                Logger2.onEvent(pageTag, nickName + "妈妈");
                break;
            case R.id.tv_1:
                selectSuffix(TYPE_DAD, (CustomTextView) v,dadIcon);
                Logger2.onEvent(pageTag, nickName + "爸爸");
                break;
            case R.id.tv_2:
                selectSuffix(TYPE_PARENT, (CustomTextView) v,parentIcon);
                Logger2.onEvent(pageTag, nickName + "家长");
                break;
            case R.id.tv_3:
                selectSuffix(TYPE_NAME_ONLY, (CustomTextView) v,nameIcon);
                Logger2.onEvent(pageTag, nickName);
                break;
            case R.id.tv_confirm:
                Logger2.onEvent(pageTag, "确定");
                // Confirm has three outcomes: nothing chosen shows a toast and keeps the dialog
                // open; no network shows a toast and closes without saving; otherwise the request
                // is sent.
                if (selectedText == null) {
                    showToast("请先选择昵称");
                } else if (!NetUtil.checkNet(getContext())) {
                    showToast((Integer) R.string.net_connect_exception);
                    close(true);
                } else {
                    // The type comes from the tag set in selectSuffix. If the tag is missing or
                    // not an Integer, nothing is sent and the dialog stays open.
                    Object tag = selectedText.getTag();
                    if (tag != null && tag instanceof Integer) {
                        int type = (int) tag;
                        new HttpRequest()
                                .setRequestCode(REQUEST_SAVE_NICKNAME)
                                .setUrl(ApiUrls.SET_FORUM_NICKNAME_URL)
                                .setCallback(this)
                                .addParam("type", type)
                                .send(this);
                    }
                }
                break;
            case R.id.rl_root:
                break;
            default:
                // Any other view id falls back to the PageHost click handling.
                super.onClick(v);
        }
    }

    @Override
    public boolean isTopLayer() {
        return true;
    }

    /**
     * Only the very first selection switches the confirm button to its active background; later
     * selections reset the previous text to a white background with blue text. Example: tapping
     * tv_2 after tv_0 restores tv_0, deselects momIcon, selects parentIcon and tags tv_2 with 3.
     */
    private void selectSuffix(int type,CustomTextView view,ImageView iconView) {
        if (selectedText != null) {
            selectedText.setBackgroundResource(R.drawable.rectangle_white_radius_20);
            selectedText.setTextColor(0xff21beff);
        } else {
            confirmText.setBackgroundResource(R.drawable.rectangle_parent_suffix_confirm);
        }
        if (selectedIcon != null){
            selectedIcon.setSelected(false);
        }
        selectedIcon = iconView;
        selectedIcon.setSelected(true);

        selectedText = view;
        selectedText.setBackgroundResource(R.drawable.rectangle_forum_suffix_selected);
        selectedText.setTextColor(0xffffffff);
        selectedText.setTag(type);
    }

    @Override
    public boolean onHttpOK(String tag, BaseResponse data) {
        // The suffix bean under "data" is stored in the session, so hasParentSuffix reflects the
        // new choice once the dialog closes.
        if (data.code == REQUEST_SAVE_NICKNAME) {
            showToast("昵称设置成功");
            UserBean.ParentSuffix parentSuffix = data.getBean(UserBean.ParentSuffix.class, "data");
            PrefKeys.UserSession.setParentSuffix(parentSuffix);
            close(true);
        }
        return false;
    }

    @Override
    public void onHttpError(int tag, int code, String msg, Throwable tr) {
        // Any failure of the save request shows a toast and closes the dialog, so the user must
        // reopen it to retry.
        if (tag == REQUEST_SAVE_NICKNAME) {
            showToast("昵称设置失败，请检查网络");
            close(true);
        }
    }

}

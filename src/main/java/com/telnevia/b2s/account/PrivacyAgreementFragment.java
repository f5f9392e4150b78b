/*
 * Shows the privacy agreement setting as an on/off switch, followed by a list of compliance links.
 * initData reads the stored flag from SharedPrefs into agreed, draws the switch, and then builds
 * one clickable row for each compliance entry in the app config. Tapping the switch opens a
 * two-button dialog whose buttons come back through onClick. There agreed is changed and the
 * switch is redrawn; on the disagree button the flag is also saved and an event is sent.
 */
package com.telnevia.b2s.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean.Compliance;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.StatConstants;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.service.CommandConstants;
import com.telnevia.b2s.util.SharedPrefs;

import z.store.ConfigStore;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.List;

/**
 * 文件描述：隐私协议
 */
public class PrivacyAgreementFragment extends BaseTitleFragment implements StatConstants, CommandConstants {

    public final static String statPageName = "privacy_agreement"; // 隐私协议
    public static final int REQUEST_AGREEMENT_ALT = 18800;
    public static final int REQUEST_AGREEMENT = 18801;

    private Context context;
    private LinearLayout settingLayout;
    private RelativeLayout msgCenterLayout;
    private ImageView switchButton;
    private LinearLayout complianceLayout;

    /**
     * Mirrors the switch: true draws it on (blue, knob on the right) and false draws it off (gray,
     * knob on the left).
     */
    private boolean agreed;

    // 开关设置
    private RelativeLayout.LayoutParams leftLayoutParams = null;
    private RelativeLayout.LayoutParams rightLayoutParams = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_privacy_agreement, null);
            setTitles("", "隐私协议", "");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        settingLayout = (LinearLayout) findView(R.id.ll_setting);
        msgCenterLayout = (RelativeLayout) findView(R.id.RlMsgCenter);
        switchButton = (ImageView) msgCenterLayout.findViewById(R.id.IvButton);
        complianceLayout = (LinearLayout) findView(R.id.mLlCompliance);
    }

    private void initData() {
        context = rootView.getContext();
        // The preference file and the key are both "isFirstInstall", and the stored value is used
        // as the agreed state.
        agreed = SharedPrefs.getBoolean("isFirstInstall", "isFirstInstall");
        updateSwitchState();
        loadComplianceItems();
    }

    /**
     * 添加合规内容项事件
     */
    private void loadComplianceItems() {
        // Also guards the later use of rootView's context when creating rows.
        if (rootView == null)
            return;
        try {
            // The compliance entries are a JSON list stored under "compliance" in the "app" config
            // key. An empty string or an empty list adds no rows.
            ConfigStore.ConfigKey key = new ConfigStore.ConfigKey("app");
            key.load();
            String jsonCompliance = key.getString("compliance");
            if (TextUtils.isEmpty(jsonCompliance)) {
                return;
            }
            final List<Compliance> complianceList = JsonWrapper.parseList(jsonCompliance, Compliance.class);
            if (complianceList == null || complianceList.size() == 0) {
                return;
            }
            int len = complianceList.size();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(55));
            for (int i = 0; i < len; i++) {
                final Compliance bean = complianceList.get(i);
                // Null entries and entries with showSettingPage 0 are skipped, so only entries
                // flagged for the settings page get a row.
                if (bean == null || bean.showSettingPage == 0)
                    continue;
                final String title = bean.shortName ;
                // Each row is a full-width, 55dp-high TextView with the short name, 17dp
                // horizontal padding and an arrow drawable on the right. setBounds is needed
                // because setCompoundDrawables uses the drawable's own bounds.
                final TextView tv = new TextView(rootView.getContext());
                tv.setText(title);
                tv.setGravity(Gravity.FILL_VERTICAL);
                tv.setBackgroundResource(R.drawable.selector_select_setting2);
                tv.setTextSize(17);
                Drawable drawable = getResources().getDrawable(R.drawable.icon_enter);
                drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                tv.setCompoundDrawables(null,null,drawable,null);
                int padding = DensityUtil.dpToPx(17);
                tv.setPadding(padding,0,padding,0);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap logs the short name under this page's stat name, then opens
                        // WebFragment with the entry's uri and flags 3.
                        Logger2.onEvent(statPageName, title);
                        new PageHost.IntentBuilder(PrivacyAgreementFragment.this, new WebFragment())
                                .put("url", bean.uri)
                                .put("flags", 3)
                                .start();
                    }
                });
                ViewHelper.ViewUtil.attachView(tv, complianceLayout, params);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateSwitchState() {

        if (agreed) {
            msgCenterLayout.setBackgroundResource(R.drawable.btn_rectangle_blue_notify);

            if (rightLayoutParams == null) {
                // The new params copy only width and height from the knob's current params, then
                // pin the knob to the right edge and center it vertically.
                rightLayoutParams = (RelativeLayout.LayoutParams) switchButton.getLayoutParams();
                rightLayoutParams = new RelativeLayout.LayoutParams(rightLayoutParams.width, rightLayoutParams.height);
                rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            switchButton.setLayoutParams(rightLayoutParams);
            switchButton.requestLayout();
        } else {
            msgCenterLayout.setBackgroundResource(R.drawable.btn_rectangle_gray_notify);

            if (leftLayoutParams == null) {
                leftLayoutParams = (RelativeLayout.LayoutParams) switchButton.getLayoutParams();
                leftLayoutParams = new RelativeLayout.LayoutParams(leftLayoutParams.width, leftLayoutParams.height);
                leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            switchButton.setLayoutParams(leftLayoutParams);

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.RlMsgCenter:
                // The switch does not toggle directly; the change is made from the dialog.
                showAgreementDialog();
                break;
            case R.id.left:
                close(true);
                break;
            case R.id.mBtnCancel:
                // mBtnCancel is the button labeled agree, so this branch sets agreed, redraws the
                // switch and closes the dialog.
                agreed = true;
                updateSwitchState();
                dismissDialog(REQUEST_AGREEMENT);
                break;
            // mBtnOk is labeled disagree. The switch turns off, false is saved under the same key
            // that initData reads, and event 20201 is sent through sendEvent.
            case R.id.mBtnOk:
                dismissDialog(REQUEST_AGREEMENT);
                agreed = false;
                updateSwitchState();
                SharedPrefs.putBoolean("isFirstInstall", "isFirstInstall", agreed);
                sendEvent(20201, 0, null);
                break;

            default:
                break;
        }

    }

    /**
     * 显示是否同意隐私协议
     */
    protected void showAgreementDialog() {
        if (rootView == null)
            return;
        View contentView = View.inflate(rootView.getContext(), R.layout.dialog_common_new_two_button, null);
        ViewHelper.ViewUtil.setText(contentView, R.id.mTvTitle, "隐私协议");
        ViewHelper.ViewUtil.setText(contentView, R.id.mTvDesc, "需要同意协议，才能继续学习哦~");
        ViewHelper.ViewUtil.setText(contentView, R.id.mBtnOk, "不同意");
        ViewHelper.ViewUtil.setText(contentView, R.id.mBtnCancel, "同意");
        ViewHelper.ViewUtil.setClickListener(contentView, R.id.mBtnOk, this);
        ViewHelper.ViewUtil.setClickListener(contentView, R.id.mBtnCancel, this);

        // The dialog is keyed by REQUEST_AGREEMENT, the same code both button branches use to
        // dismiss it.
        showDialog(REQUEST_AGREEMENT, contentView, false, R.style.NormalDialog);
    }


}

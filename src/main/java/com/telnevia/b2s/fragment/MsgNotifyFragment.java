/*
 * Builds a settings page whose three checkboxes mirror the stored message switches and write each
 * change straight back to the store. A row opens the system notification settings, and the state
 * shown for it is refreshed on every resume, so it catches changes made there.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.service.CommandConstants;
import com.telnevia.b2s.service.LocalService;
import com.gardenor.afast.utils.IntentUtils;

import app.frame.Logger2;
import app.frame.ViewHelper;
import z.store.ConfigStore;

/**
 * 消息通知 (from SettingFragment): the system notification state of the app, and the switches of
 * pushed messages that LocalService reads (store "msg_switch": "all", "comment", "reply"; the value
 * TYPE_TWO blocks that kind, TYPE_ONE lets it through).
 */
public class MsgNotifyFragment extends BaseTitleFragment implements CommandConstants {

    public static final String NOTIFY_TITLE = "消息通知";

    private CheckBox allCheck;
    private CheckBox commentCheck;
    private CheckBox replyCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so the listeners and the starting check states are
        // set only on first creation; later calls return the same views without rereading the
        // store.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_msg_notify, null);
            setPageName("消息通知页面");
            setTitleText(NOTIFY_TITLE);
            initTitleBar();
            allCheck = findView(R.id.mCbAll);
            commentCheck = findView(R.id.mCbComment);
            replyCheck = findView(R.id.mCbReply);
            ConfigStore.ConfigKey key = new ConfigStore.ConfigKey(MSG_SWITCH_KEY);
            // Only an explicit TYPE_TWO shows a box unchecked; any other stored value shows it
            // checked.
            allCheck.setChecked(key.getInt(ALL_VALUE) != TYPE_TWO);
            commentCheck.setChecked(key.getInt(COMMENT_TYPE) != TYPE_TWO);
            replyCheck.setChecked(key.getInt(REPLY_TYPE) != TYPE_TWO);
            allCheck.setOnClickListener(this);
            commentCheck.setOnClickListener(this);
            replyCheck.setOnClickListener(this);
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlSystem, this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system state is read again when the user comes back from the system page.
        if (rootView != null) {
            // Reading the state here, not in onCreateView, picks up a change the user made in
            // system settings before returning.
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvSystemState,
                    LocalService.notificationsEnabled() ? "已开启" : "未开启");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRlSystem:
                Logger2.onEvent(NOTIFY_TITLE, "系统通知");
                IntentUtils.openNotificationSetting(v.getContext());
                break;
            case R.id.mCbAll:
                // A CheckBox has already toggled by the time its click listener runs, so
                // isChecked() gives the new state to save.
                saveSwitch(ALL_VALUE, allCheck.isChecked());
                break;
            case R.id.mCbComment:
                saveSwitch(COMMENT_TYPE, commentCheck.isChecked());
                break;
            case R.id.mCbReply:
                saveSwitch(REPLY_TYPE, replyCheck.isChecked());
                break;
            default:
                // Clicks from other views, such as the title bar, go to the base page.
                super.onClick(v);
                break;
        }
    }

    private void saveSwitch(String type, boolean receive) {
        // Switching off the "comment" switch, for example, logs the event "comment off".
        Logger2.onEvent(NOTIFY_TITLE, type + (receive ? " on" : " off"));
        ConfigStore.ConfigKey key = new ConfigStore.ConfigKey(MSG_SWITCH_KEY);
        // A switch turned on stores TYPE_ONE, and one turned off stores TYPE_TWO, the value that
        // blocks that kind of message.
        key.putInt(type, receive ? TYPE_ONE : TYPE_TWO);
        key.save(true);
    }
}

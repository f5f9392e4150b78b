package com.telnevia.b2s.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;

import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;
import z.store.ConfigStore;

/**
 * 护眼模式: the daily time the student may use the app before the anti-addiction page
 * (util/AntiAddictionMonitor) opens. The choice is kept in minutes under "AntAddiction_maxtime"
 * (0: not chosen, the 50-minute default; -1: no limit), which AntiAddictionMonitor reads; event
 * EVENT_TIME_CHANGED tells the "me" page to show the new time.
 */
public class EyeProtectionFragment extends BaseTitleFragment {

    public static final String PAGE_TITLE = "护眼模式";
    public static final String KEY_MAX_TIME = "AntAddiction_maxtime";
    /** AccountFragment3.REQUEST_CODE_ANTI_ADDICTION: the "me" page shows the chosen time. */
    public static final int EVENT_TIME_CHANGED = 14903;

    /** The choices in minutes, in the order of ITEM_IDS. */
    private static final int[] TIMES = {20, 30, 40, 50, 60, -1};
    private static final int[] ITEM_IDS = {R.id.mTvTime20, R.id.mTvTime30, R.id.mTvTime40,
            R.id.mTvTime50, R.id.mTvTime60, R.id.mTvTimeNone};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_eye_protection, null);
            setPageName(PAGE_TITLE);
            setTitleText(PAGE_TITLE);
            resetBackground();
            for (int id : ITEM_IDS) {
                ViewUtil.setClickListener(rootView, id, this);
            }
            showSelected(getMaxTime());
        }
        return rootView;
    }

    /** The chosen limit in minutes; 50 when none was chosen. */
    public static int getMaxTime() {
        int time = ConfigStore.PrefsStore.getInt(KEY_MAX_TIME, KEY_MAX_TIME);
        return time == 0 ? 50 : time;
    }

    private void showSelected(int time) {
        for (int i = 0; i < ITEM_IDS.length; i++) {
            View item = findView(ITEM_IDS[i]);
            if (item != null) {
                item.setSelected(TIMES[i] == time);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (ITEM_IDS[i] == v.getId()) {
                Logger2.onEvent(PAGE_TITLE, String.valueOf(TIMES[i]));
                ConfigStore.PrefsStore.putInt(KEY_MAX_TIME, KEY_MAX_TIME, TIMES[i]);
                showSelected(TIMES[i]);
                sendEvent(EVENT_TIME_CHANGED, TIMES[i], null);
                return;
            }
        }
        super.onClick(v);
    }
}

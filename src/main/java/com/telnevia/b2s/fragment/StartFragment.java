package com.telnevia.b2s.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;

import z.store.ConfigStore;
import app.frame.BaseAct;
import app.frame.PageHost;

/**
 * The start page (SplashActivity, and HomeAct's kFID 1000). It stays STAY_MS, or until "skip" is
 * tapped, then tells the activity message 1001 (onActMsg) with arg0 = type: 1 when an account
 * has logged in on this device before, so that HomeAct opens the login page over the guide when
 * that user is logged out, else 0.
 */
public class StartFragment extends PageHost {

    public static final int MSG_GO_ON = 1001;
    public static final int STAY_MS = 2000;

    private boolean goneOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_start, null);
            setPageName("启动页");
            ViewUtil.setClickListener(rootView, R.id.mTvSkip, this);
            sendMessage(MSG_GO_ON, 0, null, STAY_MS);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mTvSkip) {
            goOn();
        }
    }

    @Override
    public void onMessage(int what, int arg0, Object arg1) {
        if (what == MSG_GO_ON) {
            goOn();
        }
    }

    private void goOn() {
        if (goneOn) {
            return;
        }
        goneOn = true;
        removeMessages(MSG_GO_ON);
        Activity activity = getActivity();
        if (activity instanceof BaseAct) {
            String account = new ConfigStore.ConfigKey("userinfo").getString("account");
            ((BaseAct) activity).onActMsg(MSG_GO_ON, this, TextUtils.isEmpty(account) ? 0 : 1, null);
        }
    }
}

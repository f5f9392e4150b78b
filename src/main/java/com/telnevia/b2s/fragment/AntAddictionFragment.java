package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;

import app.frame.ViewHelper.ViewUtil;

/**
 * 防沉迷: page 15100, shown by AntAddictionAct when AntiAddictionMonitor finds today's time used
 * up. It asks the child to rest; its button closes it (and so the activity).
 */
public class AntAddictionFragment extends BaseTitleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_ant_addiction, null);
            setPageName("防沉迷页面");
            ViewUtil.setClickListener(rootView, R.id.mBtnAntAddictionOk, this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mBtnAntAddictionOk) {
            close(true);
        } else {
            super.onClick(v);
        }
    }
}

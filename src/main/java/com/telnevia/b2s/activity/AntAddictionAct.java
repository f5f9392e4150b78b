/*
 * Hosts the anti-addiction screen by loading the shared container layout and pushing a single
 * AntAddictionFragment into it, or closes itself when there is no launching intent.
 */
package com.telnevia.b2s.activity;

import android.os.Bundle;

import com.telnevia.b2s.R;
import com.telnevia.b2s.fragment.AntAddictionFragment;

import app.frame.BaseAct;

public class AntAddictionAct extends BaseAct{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cnt);
        mCntId = R.id.scr_cnt;
        initData();
    }
    private void initData() {
        if (getIntent() == null) {
            finish();
            return;
        }
        pushFragment(new AntAddictionFragment(), 0);
    }
}

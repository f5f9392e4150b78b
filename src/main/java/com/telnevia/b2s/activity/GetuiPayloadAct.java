/*
 * Short-lived trampoline for push payloads. onCreate parses the JSON string under kPayload and
 * asks LocalService to build a push intent from its integer field t. That intent is tagged with t
 * and cmdid 4, then turned into an activity start through LocalService.createTargetIntent. The
 * activity finishes right after initData, so it never stays on screen, and any parsing failure is
 * printed and ignored.
 */
package com.telnevia.b2s.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.telnevia.b2s.R;
import com.telnevia.b2s.service.CommandConstants;
import com.telnevia.b2s.service.LocalService;
import com.gardenor.afast.log.Logger;

import org.json.JSONObject;

import app.frame.BaseAct;

public class GetuiPayloadAct extends BaseAct implements CommandConstants
{
    public static String kPayload = "kPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cnt);
        mCntId = R.id.scr_cnt;
        initData();
        finish();
    }

    @Override
    public void onDestroy()
    {
        _log("onDestroy");
        super.onDestroy();
    }

    private void initData()
    {
        Intent intent = getIntent();
        // Same as intent == null; without an intent there is no payload to read, so the activity
        // closes.
        if (null != intent == false)
        {
            _log("intent == null)");
            finish();
            return;
        }
        try {
        String data = intent.getStringExtra(kPayload);
		Logger.d("GetuiSdk", "个推消息内容"+"Got Payload:" + data);
        // A missing or non-JSON payload, or one without an integer t, throws here and falls into
        // the catch below, so nothing is started.
        JSONObject param = new JSONObject(data);
        int t = param.getInt("t");
        Intent it = LocalService.createPushIntent(this,t,param,"");
        if (it != null) {
            Resources res = getResources();
            String title = res.getString(R.string.app_name);
            it.putExtra("t",t);
            it.putExtra("cmdid",4);
            // 启动或激活APP
            onClickNotification(it);
        }
        }catch (Exception e) {
			e.printStackTrace();
		}
    }
    private void onClickNotification(Intent it)
    {
        Intent intent = LocalService.createTargetIntent(GetuiPayloadAct.this, it);
        if (null != intent) {
            // 去重
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 启动或激活APP
            startActivity(intent);
        }
    }
}

/*
 * Receives the WeChat callback through the Umeng base activity, logs onStart and onCreate, and
 * closes itself if the base creation throws.
 */
package com.telnevia.b2s.wxapi;

import android.os.Bundle;

import com.gardenor.afast.log.Logger;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    
    @Override
    protected void onStart() {
        Logger.i("微信回调开始  onStart >>> ");
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i("微信回调  onCreate >>> ");
        try {
            super.onCreate(savedInstanceState);
            
        } catch (Exception e) {
            // The exception is swallowed rather than rethrown. The activity is finished instead,
            // unless it is already finishing.
            if (!isFinishing()) {
                finish();
            }
            e.printStackTrace();
        }
    }
}

/*
 * Stand-in for the share and third-party sign-in SDK's WXCallbackActivity
 * (com.umeng.socialize.weixin.view), which no registry serves. The real one takes the answer of
 * the platform's app; with no platform app here it has nothing to take and closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

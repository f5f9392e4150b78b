/*
 * Stand-in for the share and third-party sign-in SDK's WBShareCallBackActivity
 * (com.umeng.socialize.media), which no registry serves. The real one takes the answer of the
 * platform's app; with no platform app here it has nothing to take and closes.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

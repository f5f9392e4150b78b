/*
 * Same page host as SecondAct, but full screen with no title bar, and switched to landscape when
 * it opens in portrait. Page selection and recording checks are inherited unchanged.
 */
package com.telnevia.b2s.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class SecondHorizontalAct extends SecondAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These window settings come before super.onCreate because window features must be
        // requested before setContentView runs there.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        intoModule(intent.getExtras(), 2);
    }
}

/*
 * Callback activity that logs creation, runs the superclass onCreate, and finishes itself rather
 * than crashing if that throws.
 */
package com.telnevia.b2s.activity;

import android.os.Bundle;

import com.gardenor.afast.log.Logger;
import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i("微博回调  onCreate >>> ");
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			if(!isFinishing()) {
				finish();
			}
			e.printStackTrace();
		}
	}
}

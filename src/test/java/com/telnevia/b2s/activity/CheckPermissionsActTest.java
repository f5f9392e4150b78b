package com.telnevia.b2s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device check, as the "me" tab opens it: device, network, camera, microphone, speaker. */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsActTest {

    private ActivityController<CheckPermissionsAct> check;

    /** The student closes the check. */
    @After
    public void tearDown() {
        check.pause().stop().destroy();
    }

    private Activity open() {
        Screen.login(Screen.newUser("13800000001"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPermissionsAct.class);
        check = Robolectric.buildActivity(CheckPermissionsAct.class, intent).setup();
        Activity act = check.get();
        Screen.tap(act, R.id.mBtnStart);
        Screen.idle(1100);
        return act;
    }

    /** With camera and microphone allowed, the student sees himself, hears the sound: all is well. */
    @Test
    public void theDeviceIsReadyForClass() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Activity act = open();
        assertEquals("能看到自己的画面吗？", Screen.text(act, R.id.mTvSubCamera));
        Screen.tap(act, R.id.mBtnCamera);
        assertEquals("请说几句话，看看音量条是否跳动", Screen.text(act, R.id.mTvSubMIC));
        Screen.tap(act, R.id.mBtnMic);
        assertEquals("正在播放声音，能听到吗？", Screen.text(act, R.id.mTvSubSpeaker));
        Screen.tap(act, R.id.mBtnPlay);
        assertTrue(act.findViewById(R.id.ll_complete_desc).isShown());
    }

    /**
     * Camera and microphone refused: the camera step fails with its reason, the check goes on and
     * ends failed; it can be run again.
     */
    @Test
    public void refusedPermissionsFailTheCheck() {
        Activity act = open();
        assertEquals("需要访问您的相机权限", Screen.text(act, R.id.mTvDlgTitle));
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        assertEquals("摄像头不可用", Screen.text(act, R.id.mTvTitle));
        Screen.tap(act, R.id.mBtnNext);
        assertEquals("需要访问您的麦克风权限", Screen.text(act, R.id.mTvDlgTitle));
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        Screen.tap(act, R.id.mBtnPlay);
        assertTrue(act.findViewById(R.id.ll_fail_desc).isShown());
        Screen.tap(act, R.id.mBtnReTry);
        assertFalse(act.findViewById(R.id.ll_fail_desc).isShown());
    }

    /**
     * The camera was refused for good the first time (the system asks no more): when the student
     * runs the check again and confirms, the app's settings page opens to allow it there.
     */
    @Test
    public void aCameraRefusedForGoodIsAllowedInTheSettings() {
        Activity act = open();
        Screen.tap(act, R.id.mBtnPermissionConfirmOK);
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        check.pause().stop().destroy();

        act = open();
        assertEquals("需要访问您的相机权限", Screen.text(act, R.id.mTvDlgTitle));
        Screen.tap(act, R.id.mBtnPermissionConfirmOK);
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}

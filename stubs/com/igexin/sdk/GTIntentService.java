/*
 * Stand-in for the push service SDK's GTIntentService (com.igexin.sdk), which no registry serves.
 * The app extends it (and registers the subclass with PushManager.registerPushIntentService); the
 * stand-in's PushService and PushManager start it with one event per intent, and onStartCommand
 * hands each event to the matching callback on the main thread.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Each start calls at most one callback, picked by the intent's action, then calls stopSelf with
 * its start id, so an unknown or null action only stops. This stub never calls
 * onNotificationMessageArrived or onNotificationMessageClicked, unlike the push SDK, which calls
 * them when a notification message arrives or is clicked.
 */
public abstract class GTIntentService extends Service {

    static final String EVENT_SERVICE_PID = "com.igexin.sdk.event.SERVICE_PID";
    static final String EVENT_CLIENT_ID = "com.igexin.sdk.event.CLIENT_ID";
    static final String EVENT_MESSAGE_DATA = "com.igexin.sdk.event.MESSAGE_DATA";
    static final String EVENT_ONLINE_STATE = "com.igexin.sdk.event.ONLINE_STATE";
    static final String EVENT_COMMAND_RESULT = "com.igexin.sdk.event.COMMAND_RESULT";

    static final String EXTRA_PID = "pid";
    static final String EXTRA_CLIENT_ID = "clientid";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_TASK_ID = "taskid";
    static final String EXTRA_MESSAGE_ID = "messageid";
    static final String EXTRA_ONLINE = "online";
    static final String EXTRA_ACTION = "action";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String event = intent != null ? intent.getAction() : null;
        if (EVENT_SERVICE_PID.equals(event)) {
            onReceiveServicePid(this, intent.getIntExtra(EXTRA_PID, 0));
        } else if (EVENT_CLIENT_ID.equals(event)) {
            onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
        } else if (EVENT_MESSAGE_DATA.equals(event)) {
            onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra(EXTRA_PAYLOAD),
                    intent.getStringExtra(EXTRA_TASK_ID), intent.getStringExtra(EXTRA_MESSAGE_ID)));
        } else if (EVENT_ONLINE_STATE.equals(event)) {
            onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
        } else if (EVENT_COMMAND_RESULT.equals(event)) {
            onReceiveCommandResult(this, new GTCmdMessage(intent.getIntExtra(EXTRA_ACTION, 0)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}

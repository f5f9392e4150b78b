/*
 * Stand-in for the push service SDK's PushService (com.igexin.sdk), which no registry serves.
 * Started by PushManager.initialize: it makes (or reads) the device's client id and hands the
 * service pid, the client id and the online state to the app's registered GTIntentService. A push
 * message reaches the app when this service is started with ACTION_MESSAGE and the extras
 * "payload" (byte[]), "taskid" and "messageid"; it is handed on to the GTIntentService, whose
 * onReceiveMessageData gets it.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

public class PushService extends Service {

    public static final String ACTION_INIT = "com.igexin.sdk.action.INIT";
    public static final String ACTION_MESSAGE = "com.igexin.sdk.action.MESSAGE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_MESSAGE.equals(action)) {
            Intent event = new Intent(GTIntentService.EVENT_MESSAGE_DATA);
            event.putExtra(GTIntentService.EXTRA_PAYLOAD, intent.getByteArrayExtra(GTIntentService.EXTRA_PAYLOAD));
            event.putExtra(GTIntentService.EXTRA_TASK_ID, intent.getStringExtra(GTIntentService.EXTRA_TASK_ID));
            event.putExtra(GTIntentService.EXTRA_MESSAGE_ID, intent.getStringExtra(GTIntentService.EXTRA_MESSAGE_ID));
            PushManager.deliver(this, event);
        } else {
            Intent pid = new Intent(GTIntentService.EVENT_SERVICE_PID);
            pid.putExtra(GTIntentService.EXTRA_PID, Process.myPid());
            if (PushManager.deliver(this, pid)) {
                Intent cid = new Intent(GTIntentService.EVENT_CLIENT_ID);
                cid.putExtra(GTIntentService.EXTRA_CLIENT_ID, PushManager.clientId(this));
                PushManager.deliver(this, cid);
                Intent online = new Intent(GTIntentService.EVENT_ONLINE_STATE);
                online.putExtra(GTIntentService.EXTRA_ONLINE, true);
                PushManager.deliver(this, online);
            }
        }
        return START_NOT_STICKY;
    }
}

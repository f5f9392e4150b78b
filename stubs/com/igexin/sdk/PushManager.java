/*
 * Stand-in for the push service SDK (com.igexin.sdk), which no registry serves. There is no push
 * server here: the client id is made on the device and kept in preferences, tags are kept there
 * too, and messages reach the app only when something starts PushService with a message intent
 * (see PushService). Written from the app's calls.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    static final String PREFS = "igexin_push";
    static final String KEY_CLIENT_ID = "cid";
    static final String KEY_INTENT_SERVICE = "intent_service";
    static final String KEY_TAGS = "tags";
    static final String KEY_TAG_SN = "tag_sn";

    /** Command result action for setTag. */
    static final int ACTION_SET_TAG_RESULT = 10009;
    /** Command result action for sendFeedbackMessage. */
    static final int ACTION_FEEDBACK_RESULT = 10006;

    private static final String TAG = "PushManager";
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Starts the push service, which makes the client id and hands it to the app. */
    public void initialize(Context context, Class<?> serviceClass) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, serviceClass != null ? serviceClass : PushService.class);
        intent.setAction(PushService.ACTION_INIT);
        app.startService(intent);
    }

    /** The app's GTIntentService that receives client id, messages and command results. */
    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        prefs(context).edit().putString(KEY_INTENT_SERVICE, intentServiceClass.getName()).apply();
    }

    /** The client id of this device, made once and kept in preferences. */
    public String getClientid(Context context) {
        return clientId(context);
    }

    /** Keeps the tag names; answers 0 (done) and reports the result to the intent service. */
    public int setTag(Context context, Tag[] tags, String sn) {
        StringBuilder names = new StringBuilder();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag == null || tag.getName() == null) {
                    continue;
                }
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(tag.getName());
            }
        }
        prefs(context).edit().putString(KEY_TAGS, names.toString()).putString(KEY_TAG_SN, sn).apply();
        deliverCommand(context, ACTION_SET_TAG_RESULT);
        return 0;
    }

    /** Reports a message action back; with no server it is logged and answered as sent. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        Log.i(TAG, "feedback task=" + taskId + " message=" + messageId + " action=" + actionId);
        deliverCommand(context, ACTION_FEEDBACK_RESULT);
        return true;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized String clientId(Context context) {
        SharedPreferences prefs = prefs(context);
        String cid = prefs.getString(KEY_CLIENT_ID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, cid).apply();
        }
        return cid;
    }

    /** Starts the registered intent service with the given event, or returns false if none. */
    static boolean deliver(Context context, Intent event) {
        String name = prefs(context).getString(KEY_INTENT_SERVICE, null);
        if (name == null) {
            Log.w(TAG, "no intent service registered, event dropped");
            return false;
        }
        event.setClassName(context.getPackageName(), name);
        context.getApplicationContext().startService(event);
        return true;
    }

    private static void deliverCommand(Context context, int action) {
        Intent event = new Intent(GTIntentService.EVENT_COMMAND_RESULT);
        event.putExtra(GTIntentService.EXTRA_ACTION, action);
        deliver(context, event);
    }
}

/*
 * Receives push SDK callbacks and forwards the two that carry data to LocalService as start
 * intents. A new client id goes under the "cid" extra with CMD_CLIENT_ID. A transmitted message's
 * payload bytes, task id and message id go with CMD_PAYLOAD. The other callbacks only log or do
 * nothing.
 */
package com.telnevia.b2s.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GetuiReceiver extends GTIntentService implements CommandConstants {

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Log.d("GTIntentService", "onReceiveServicePid -> " + pid);
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.d("GTIntentService", "onReceiveClientId -> " + clientid);
		Intent intent = new Intent(context, LocalService.class);
		intent.putExtra("cid", clientid);
		intent.putExtra(EXTRA_CMD_ID, CMD_CLIENT_ID);
		// Any exception from startService is printed and dropped, so the SDK callback returns
		// normally and the id is simply not delivered.
		try {
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		byte[] payload = msg.getPayload();
		String taskid = msg.getTaskId();
		String messageid = msg.getMessageId();
		// A message without payload bytes is ignored, so the task and message ids are forwarded
		// only together with a payload.
		if (payload != null) {
			Intent intent = new Intent(context, LocalService.class);
			intent.putExtra("payload", payload);
			intent.putExtra("taskid", taskid);
			intent.putExtra("messageid", messageid);
			intent.putExtra(EXTRA_CMD_ID, CMD_PAYLOAD);
			try {
				context.startService(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Log.d("GTIntentService", "onReceiveOnlineState -> " + online);
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		Log.d("GTIntentService", "onReceiveCommandResult -> " + cmdMessage.getAction());
	}

	@Override
	public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
	}

	@Override
	public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
	}

}

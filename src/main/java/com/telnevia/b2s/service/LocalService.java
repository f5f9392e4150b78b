/*
 * Background service that turns push SDK commands into notifications and routes notification taps
 * to activities, driven by the integer "cmdid" extra of each start intent. A payload command (3)
 * is parsed in handlePushMessage and mapped by createPushIntent to an intent addressed back to
 * this service. That intent is tagged with "t" and cmdid 4 and posted through showNotification. A
 * tap restarts the service with cmdid 4, and launchPushIntent asks createTargetIntent which
 * activity to open; some payload types instead store a ConfigKey record and send an EventCenter
 * event without any notification. notificationManager and pushManager are set in onCreate and
 * cleared in onDestroy, and pushTask is shared between the cmdid 2 branch and messageHandler.
 */
package com.telnevia.b2s.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.AccountFragment2;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SplashActivity;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.PushTask;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.gardenor.afast.log.Logger;

import org.json.JSONObject;

import ext.cache.CacheManager;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import app.frame.EventCenter;
import app.frame.ViewHelper;
import z.store.ConfigStore.ConfigKey;

public class LocalService extends Service implements CommandConstants {
	
	/**
	 * Passed as the last argument of PushManager.setTag when the client id arrives with cmdid 1.
	 */
	private static String tagName = "GetuiSN";
	/**
	 * Extra key written by createPushIntent and read back by createTargetIntent, used only by
	 * types 27 and 28.
	 */
	private static String taskIdKey = "getui_task_id";
	private PushManager pushManager = null;
	private NotificationManager notificationManager = null;
	
	/**
	 * At most one PushTask is held at a time: it is set by the cmdid 2 branch and cleared when its
	 * start fails or when messageHandler receives what == 2.
	 */
	private PushTask pushTask = null;
	
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// Other message codes are ignored, as is a code 2 that arrives after the task
			// reference was already cleared.
			if (msg.what != 2 || pushTask == null) {
				return;
			}
			
			// Dropping the reference lets the next cmdid 2 command create and start a fresh
			// PushTask.
			pushTask = null;
		}
	};
	
	private void log(String text) {
		Logger.w("LocalService", text);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		log("onCreate");
		
		super.onCreate();
		
		// Both managers are used by later commands; the service lifecycle runs onCreate before any
		// onStartCommand, so they are set by then.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		pushManager = PushManager.getInstance();
		
		// put the service instance to cache manager
		final String key = LocalService.class.getName();
		// Keyed by the fully qualified class name, the same key onDestroy computes.
		CacheManager.put(key, this);
	}

	@Override
	public void onDestroy() {
		log("onDestroy");
		
		final String key = LocalService.class.getName();
		CacheManager.getInstanceValue(key);
		
		// cancel all notifications
		if (notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		
		pushManager = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		log("onLowMemory");
		
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand:" + flags + "," + startId);
		
		// The default result from Service is returned unchanged on every path, including a null
		// intent, which the system can pass when it restarts the service.
		final int ret = super.onStartCommand(intent, flags, startId);
		
		if (intent == null) {
			return ret;
		}
		
		// A missing extra reads as 0 and, like any value outside 1 to 4, passes through the switch
		// with no action.
		int cmdid = intent.getIntExtra("cmdid", 0);
		switch (cmdid) {
			case 1:{
				final String gtcid = intent.getStringExtra("cid");
				log("cid >>> " + gtcid);
				// Stores the client id from the SDK, then tags this installation with the single
				// tag "v1"; pushManager was set in onCreate.
				CommonParams.setGetuiId(gtcid);
				
				// register group
				Tag tag = new Tag();
				tag.setName("v1");
				pushManager.setTag(this, new Tag[]{tag}, tagName);
			}break;
			
			case 2:{
				// A second cmdid 2 while a task is held is ignored; a failed start resets the
				// field so a later command can retry.
				if (pushTask == null) {
					pushTask = new PushTask();
					if (!pushTask.start(this, notificationManager, messageHandler)) {
						pushTask = null;
					}
				}
			}break;
			
			case 3:{
				// Command 3 carries a push payload; command 4 is what showNotification's
				// PendingIntent delivers when the user taps.
				handlePushMessage(intent);
			}break;
			
			case 4:{
				launchPushIntent(intent);
			}break;
		}
		
		return ret;
	}
	
	// true when the msg_switch value of "all" or of msgtype equals 2
	public static boolean isMsgBlocked(String msgtype) {
		// Example: with all = 2 every type is blocked; with all = 0 and reply = 2, "reply" is
		// blocked while "comment" depends only on its own value. A null msgtype checks only the
		// global switch, and any value other than 2 means not blocked.
		ConfigKey msgSwitchKey = new ConfigKey("msg_switch");
		int allSwitch = msgSwitchKey.getInt("all");
		if (allSwitch == 2) {
			return true;
		}
		
		if (msgtype == null) {
			return false;
		}
		
		int msgSwitch = msgSwitchKey.getInt(msgtype);
		return (msgSwitch == 2);
	}
	
	public static boolean notificationsEnabled(){
		try {
			// Uses the static context held by ViewHelper.DensityUtil so it can run from static
			// code; any failure, including a Throwable that is not an Exception, ends in true so a
			// notification is still attempted.
			return NotificationManagerCompat.from(ViewHelper.DensityUtil.context).areNotificationsEnabled();
		}catch (Exception e){
			e.printStackTrace();
			return true;
		}catch (Throwable e){

		}
		return true;
	}
	
	private void handlePushMessage(Intent intent) {
		// Nothing is acknowledged or parsed while notifications for the app are turned off in
		// system settings.
		if(!notificationsEnabled()){
			log("系统消息开关，已经关闭，打开后才能显示");
			return;
		}

		final String taskid = intent.getStringExtra("taskid");
		final String messageid = intent.getStringExtra("messageid");
		
		// Feedback for the task and message ids is sent before the payload is parsed, so it goes
		// out even when parsing later fails.
		pushManager.sendFeedbackMessage(this, taskid, messageid, 90001);
		
		// handle payload message
		try {
			byte[] payLoad = intent.getByteArrayExtra("payload");
			// Bytes are decoded with the platform default charset; a missing payload makes this
			// line throw, and the outer catch swallows it so nothing is shown.
			String payloadData = new String(payLoad);
			Logger.d("GetuiSdk", "个推消息内容Got Payload:" + payloadData);
			
			JSONObject payload = new JSONObject(payloadData);
			// A missing or non-numeric "t" throws and aborts the whole message.
			int type = payload.getInt("t");

			String title = null;
			// A null result means either no notification (a required field is missing or empty) or
			// that the type was handled in-app by storing a ConfigKey entry and sending an
			// EventCenter event.
			Intent notificationIntent = LocalService.createPushIntent(this, type, payload, taskid);
			
			if(notificationIntent != null) {
				try {
					// The title is optional: when it is missing, the notification still posts with
					// a null ticker and body text.
					title = payload.getString("title");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String app = getString(R.string.app_name);
				// "t" lets createTargetIntent choose the screen, and cmdid 4 routes the tap back
				// through onStartCommand into launchPushIntent.
				notificationIntent.putExtra("t", type);
				notificationIntent.putExtra("cmdid", 4);
				// The app name becomes the notification title, and the payload title becomes its
				// ticker and body text.
				showNotification(app, title, notificationIntent);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 *	t: 消息类型
	 *		1: 活动征集
	 *		2: 启动课程
	 *		3: 原题本+录音题本
	 *		5：加群
	 *		8：超级老师点评
	 *		9：购买课程
	 *		10：在线水平测试
	 *		11: 启动作业配音
	 */
	public static Intent createPushIntent(Context context, int type, JSONObject payload, String getuiTaskId) {
		// Each type either returns an intent addressed to this service carrying only the extras
		// createTargetIntent reads for the same type, or returns null. getString throws when a key
		// is absent, and the catch at the end then returns null, so a missing required key acts
		// like an empty one. Types without a case, such as 4, also end at the final null.
		try {
			switch (type) {
				case 1:{
					final String url = payload.getString("url");
					if (TextUtils.isEmpty(url)) {
						return null;
					}
					
					// No activity is named here; targeting this service makes the tap come back
					// through onStartCommand.
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("url", url);
					return intent;
				}
				
				case 2:{
					final String id = payload.getString("courseId");
					if (TextUtils.isEmpty(id)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("courseId", id);
					return intent;
				}
				
				case 3:{
					final String id = payload.getString("homeWorkId");
					if (TextUtils.isEmpty(id)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("id", id);
					return intent;
				}
				
				case 5:{
					final String url = payload.getString("codeUrl");
					if (TextUtils.isEmpty(url)) {
						return null;
					}

					// These three keys are not checked for emptiness, but a missing one throws
					// before anything is stored.
					String title = payload.getString("title");
					final String timestamp = payload.getString("timeStamp");
					final String shareUrl = payload.getString("shareUrl");

					ConfigKey store = new ConfigKey("joinGroup");
					store.putBoolean("needShow", true);
					store.putString("title", title);
					store.putString("shareUrl", shareUrl);
					store.putString("timeStamp", timestamp);
					store.putString("codeUrl", url);
					store.save(true);

					// Starts loading the image with a listener that does nothing, then notifies
					// in-app listeners; this type never posts a notification.
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener());
					EventCenter.send(1804, 0, null);
					return null;
				}
				
				case 6:{
					final String url = payload.getString("url");
					// optInt yields 0 when "noShare" is absent; createTargetIntent adds an extra
					// flag bit for any value other than 1.
					final int nofunc = payload.optInt("noShare");
					if (TextUtils.isEmpty(url)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("url", url);
					intent.putExtra("noShare", nofunc);
					return intent;
				}
				
				case 7:{
					// No notification is built when "reply" messages are blocked.
					if (isMsgBlocked("reply")) {
						return null;
					}

					final String id = payload.getString("commentId");
					final String data = payload.getString("reviewUid");
					if (TextUtils.isEmpty(id) || TextUtils.isEmpty(data)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("commentId", id);
					intent.putExtra("reviewUid", data);
					return intent;
				}
				
				case 8:{
					// No notification is built when "comment" messages are blocked.
					if (isMsgBlocked("comment")) {
						return null;
					}
					final String id = payload.getString("postId");
					if (TextUtils.isEmpty(id)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("postId", id);
					return intent;
				}
				
				case 9:{
					final String url = payload.getString("codeUrl");
					if (TextUtils.isEmpty(url)) {
						return null;
					}
					// Only title, noShare and isLogin are optional, falling back to an empty
					// string, 0 and -1; a missing timeStamp or shareUrl throws, and nothing is
					// stored.
					String title = payload.optString("title");
					final String timestamp = payload.getString("timeStamp");
					final String shareUrl = payload.getString("shareUrl");
					final int noShare = payload.optInt("noShare");
					final int isLogin = payload.optInt("isLogin", -1);
					ConfigKey store = new ConfigKey("showPurchase");
					store.putBoolean("needShow", true);
					store.putString("picUrl", url);
					store.putString("title", title);
					store.putString("shareUrl", shareUrl);
					store.putString("timeStamp", timestamp);
					store.putInt("isLogin", isLogin);
					store.putInt("noShare", noShare);
					store.save(true);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener());
					EventCenter.send(1805, 0, null);
					return null;
				}
				
				case 10:{
					final String id = payload.getString("examId");
					final int category = payload.getInt("category");
					// examId and category are required. An absent or empty codeUrl selects the
					// notification path, while a non-empty one stores the exam for an in-app
					// prompt instead.
					String url = payload.optString("codeUrl", "");
					
					if (TextUtils.isEmpty(url)) {
						final Intent intent = new Intent(context, LocalService.class);
						intent.putExtra("examId", id);
						intent.putExtra("category", category);
						return intent;
					}

					ConfigKey store = new ConfigKey("enterTest");
					store.putBoolean("needShow", true);
					store.putString("examId", id);
					store.putInt("category", category);
					store.putString("picUrl", url);
					store.save(true);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener());
					EventCenter.send(1808, 1809, null);
					return null;
				}
				
				case 11:{
					final String reviewUid = payload.getString("reviewUid");
					final String dubId = payload.getString("dubId");
					final String dubAuthorUid = payload.getString("dubAuthorUid");
					if (TextUtils.isEmpty(reviewUid) || TextUtils.isEmpty(dubId)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("reviewUid", reviewUid);
					intent.putExtra("dubId", dubId);
					intent.putExtra("dubAuthorUid", dubAuthorUid);
					return intent;
				}
				
				case 12:{
					return new Intent(context, LocalService.class);
				}
				
				case 13:{
					// isBomb 0 posts a plain notification with no extras; any other value stores
					// the prompt data and sends an event instead. An absent codeUrl becomes an
					// empty string.
					final int isBomb = payload.getInt("isBomb");
					if(isBomb == 0){
						return new Intent(context, LocalService.class);
					}
					String timestamp = payload.getString("timeStamp");
					String url = payload.optString("codeUrl");
					ConfigKey store = new ConfigKey("enterGame");
					store.putBoolean("needShow", true);
					store.putString("picUrl", url);
					store.putString("timeStamp", timestamp);
					store.save(true);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener());
					EventCenter.send(1808, 1810, null);
					return null;
				}
				
				case 14:
				case 17:{
					// Types 14 and 17 carry the same extra; createTargetIntent tells them apart by
					// the "t" extra added in handlePushMessage.
					final String taskId = payload.getString("taskId");
					if (!TextUtils.isEmpty(taskId)) {
						final Intent intent = new Intent(context, LocalService.class);
						intent.putExtra("taskId", taskId);
						return intent;
					}
					return null;
				}
				
				case 15:{
					final String id = payload.getString("postId");
					String url = payload.optString("codeUrl", "");
					if (TextUtils.isEmpty(id) || TextUtils.isEmpty(url)) {
						return null;
					}

					final String timestamp = payload.getString("timeStamp");

					ConfigKey store = new ConfigKey("postDialog");
					store.putBoolean("needShow", true);
					store.putString("picUrl", url);
					store.putString("postId", id);
					store.putString("timeStamp", timestamp);
					store.save(true);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener());
					EventCenter.send(1808, 1811, null);
					return null;
				}
				
				case 16:{
					final String taskId = payload.getString("taskId");
					final String taskType = payload.getString("taskType");
                    // courseStartTime is required: without it the case throws and returns null
                    // even when both ids are present.
                    final long courseStartTime = payload.getLong("courseStartTime");
					if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(taskType)) {
						return null;
					}
					
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("taskId", taskId);
					intent.putExtra("taskType", taskType);
                    intent.putExtra("courseStartTime", courseStartTime);
					return intent;
				}
				
				case 18:{
					// Only triggers a count refresh in the account code; this type never shows a
					// notification.
					AccountFragment2.fetchRedFlagCount();
					return null;
				}
				
				case 19:{
					return new Intent(context, LocalService.class);
				}
				
				case 20:{
					ConfigKey store = new ConfigKey("askFlag");
					// Unlike types 13 and 21, only the flag and an empty title are stored, and no
					// image is loaded.
					final int isBomb = payload.getInt("isBomb");
					if(isBomb == 0){
						return new Intent(context, LocalService.class);
					}
					
					store.putBoolean("needShow", true);
					store.putString("title", "");
					store.save(true);
					EventCenter.send(1808, 1812, null);
					return null;
				}
				
				case 21:{	// 假期游戏推送
					final int isBomb = payload.getInt("isBomb");
					if(isBomb == 0){
						return new Intent(context, LocalService.class);
					}
					String timestamp = payload.getString("timeStamp");
					String url = payload.optString("codeUrl");
					ConfigKey store = new ConfigKey("holidayGame");
					store.putBoolean("needShow", true);
					store.putString("picUrl", url);
					store.putString("timeStamp", timestamp);
					store.save(true);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener());
					EventCenter.send(1808, 1813, null);
					return null;
				}

				case 22:
					final Intent intent = new Intent(context, LocalService.class);
					intent.putExtra("courseId", payload.getString("courseId"));
					intent.putExtra("courseType", payload.getInt("courseType"));
                    // isPush is optional and becomes 1 when missing or not an int, while courseId
                    // and courseType are required.
                    try{
                        intent.putExtra("isPush", payload.getInt("isPush"));
                    }catch(Exception e){
                        e.printStackTrace();
                        intent.putExtra("isPush", 1);
                    }
					return intent;

				case 23:
					return new Intent(context, LocalService.class);

				case 24:
					// Types 24 and 25 read the same key and differ only in the screen
					// createTargetIntent opens.
					final String bookId = payload.getString("bookId");
					if(TextUtils.isEmpty(bookId)) {
						return null;
					} else {
						final Intent autoSpeechIntent = new Intent(context, LocalService.class);
						autoSpeechIntent.putExtra("bookId", bookId);
						return autoSpeechIntent;
					}

				case 25:
					final String bookIds = payload.getString("bookId");
					if(TextUtils.isEmpty(bookIds)) {
						return null;
					} else {
						final Intent intentRWord = new Intent(context, LocalService.class);
						intentRWord.putExtra("bookId", bookIds);
						return intentRWord;
					}

                case 26:
                    final String recordId = payload.getString("recordId");
                    if(TextUtils.isEmpty(recordId)) {
                        return null;
                    } else {
                        final Intent recordIntent = new Intent(context, LocalService.class);
                        recordIntent.putExtra("recordId", recordId);
                        return recordIntent;
                    }

				case 27:
				case 28:
					// Types 27 and 28 build the same intent and open the same screen.
					final String id = payload.getString("id");
                    if(TextUtils.isEmpty(id)) {
                        return null;
                    } else {
                        final Intent insDubIntent = new Intent(context, LocalService.class);
						insDubIntent.putExtra("id", id);
						// The push task id travels under taskIdKey so createTargetIntent can pass
						// it to SyncManager.reportPushViewed when the notification is tapped.
						insDubIntent.putExtra(taskIdKey, getuiTaskId);
						return insDubIntent;
                    }

				default:
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// launch target activity according to the "t" extra
	private void launchPushIntent(Intent intent) {
		// The incoming intent is the one built by createPushIntent plus "t", so its extras feed
		// createTargetIntent directly.
		Intent target_intent = createTargetIntent(this, intent);
		if (target_intent != null) {
			// NEW_TASK is needed because the activity is started from a service context; CLEAR_TOP
			// removes activities above an existing instance of the target.
			target_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// The activity is started by sending a PendingIntent at once; request code 0 with
			// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, target_intent, PendingIntent.FLAG_CANCEL_CURRENT);
			try {
				pendingIntent.send();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null only when "t" is missing; otherwise it returns a launcher intent. Without an
	 * auto-login session every type goes to SplashActivity. With a session, types 5 and 18, and
	 * any type without a case, leave no component set.
	 */
	public static Intent createTargetIntent(Context context, Intent extras) {
		int type = extras.getIntExtra("t", -1);
		if (type == -1) {
			return null;
		}
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		if(PrefKeys.UserSession.isAutoLogin()) {
			switch (type) {
				case 1:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 5100);
					intent.putExtra("title", "活动");
					intent.putExtra("url", extras.getStringExtra("url"));
					intent.putExtra("flags", 7);
					break;

				case 2:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 3600);
					intent.putExtra("courId", extras.getStringExtra("courseId"));
					break;

				case 3:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 4300);
					intent.putExtra("", extras.getStringExtra("id"));
					break;
					
				case 5:
				case 18:
					break;
					
				case 6:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 5100);
					intent.putExtra("url", extras.getStringExtra("url"));
					// Example: noShare 0, the default from createPushIntent, gives 0x12 | 256 =
					// 0x112, while noShare 1 leaves 0x12. A missing extra reads as 1 here.
					int flags = 0x12;
					flags |= extras.getIntExtra("noShare", 1) != 1 ? 256 : 0;
					intent.putExtra("flags", flags);
					break;
					
				case 7:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 5300);
					intent.putExtra("", extras.getStringExtra("commentId"));
					intent.putExtra("data", extras.getStringExtra("reviewUid"));
					break;
					
				case 8:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 5200);
					intent.putExtra("id", extras.getStringExtra("postId"));
					break;
					
				case 10:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 6700);
					intent.putExtra("id", extras.getStringExtra("examId"));
					intent.putExtra("type", extras.getIntExtra("category", -1));
					break;
					
				case 11:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 7200);
					final String dubId = extras.getStringExtra("dubId");
					final String reviewUid = extras.getStringExtra("reviewUid");
					final String dubAuthorUid = extras.getStringExtra("dubAuthorUid");
					// The three extras are added only when dubId and dubAuthorUid are both
					// non-empty; reviewUid is passed along even if empty.
					if (!TextUtils.isEmpty(dubId) && !TextUtils.isEmpty(dubAuthorUid)) {
						intent.putExtra("id", dubId);
						intent.putExtra("data", reviewUid);
						intent.putExtra("viewUserId", dubAuthorUid);
					}
					break;
					
				case 12:
					intent.setClass(context, HomeAct.class);
					intent.putExtra("kFID", -1800);
					break;
				case 13:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 7500);
					break;
				case 14:{
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 8400);
					final String taskId = extras.getStringExtra("taskId");
					if (!TextUtils.isEmpty(taskId)) {
						intent.putExtra("id", taskId);
					}
					break;
				}
				
				case 16:{
					final String taskId = extras.getStringExtra("taskId");
					final String taskType = extras.getStringExtra("taskType");
                    final long startTime = extras.getLongExtra("courseStartTime", 0);
					// Empty ids leave the intent with no class set, as for the types without a
					// case.
					if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(taskType)) {
						break;
					}
					
					intent.setClass(context, SecondAct.class);
                    // courseStartTime is in seconds and compared in milliseconds: for a start of
                    // 1,000 s, any time after 1,000,000 ms opens the 8400 screen with only the id,
                    // and earlier times open the 7900 screen with the type and start time. A
                    // missing value reads as 0, so the first branch is taken.
                    if(System.currentTimeMillis() > startTime*1000){
                        intent.putExtra("kFID", 8400);
                        intent.putExtra("id", taskId);
                    }else{
                        intent.putExtra("kFID", 7900);
                        intent.putExtra("id", taskId);
                        intent.putExtra("type", taskType);
                        intent.putExtra("data", startTime);
                    }
					break;
				}
				
				case 17:{
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 8600);
					final String taskId = extras.getStringExtra("taskId");
					if (!TextUtils.isEmpty(taskId)) {
						intent.putExtra("id", taskId);
					}
					break;
				}
				
				case 19:
					intent.setClass(context, HomeAct.class);
					intent.putExtra("kFID", 1800);
					intent.putExtra("select_tab", 3);
					break;
					
				case 21:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 9600);
					break;
				
				case 22:
					intent.putExtra("courId", extras.getStringExtra("courseId"));
					// These defaults apply only when the extras are absent; createPushIntent
					// always sets all three for type 22.
					intent.putExtra("courType", extras.getIntExtra("courseType", 1));
					intent.putExtra("isPush", extras.getIntExtra("isPush",0));
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 3600);
					break;

				case 23:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 13900);
					break;
				case 24:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 9100);
					intent.putExtra("id", extras.getStringExtra("bookId"));
					break;

				case 25:
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 13100);
					intent.putExtra("id", extras.getStringExtra("bookId"));
					break;

                case 26:
                    intent.setClass(context, SecondAct.class);
                    intent.putExtra("kFID", 12000);
                    intent.putExtra("id", extras.getStringExtra("recordId"));
                    break;

				case 27:
                case 28:
					final String bookId = extras.getStringExtra("id");
					final String taskId = extras.getStringExtra(taskIdKey);
					intent.setClass(context, SecondAct.class);
					intent.putExtra("kFID", 17600);
					intent.putExtra("id", bookId);
					// The view is reported while the intent is being built, not when the activity
					// opens; the task id is null if the extra was not set.
					SyncManager.reportPushViewed(taskId);
					break;

				default:
					break;
			}
		} else{
			Logger.i("LocalService","未登录打开Splash页面 >>> ");
			// When no one is logged in, all type-specific extras are dropped and the splash screen
			// opens.
			intent.setClass(context, SplashActivity.class);
		}
		return intent;
	}
	
	private void showNotification(String title, String ticker, Intent intent) {
		// The request code is always 0 and FLAG_CANCEL_CURRENT is set, so a new notification
		// cancels the pending intent of the previous one. The fixed notification id below also
		// replaces the previous notification, so only the latest push is shown.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelId = "channel_id";
			String channelName = "channel_name";
			
			// On Android O and later a channel is required; creating it again on each call with
			// the same id does not add a second channel.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			builder = new NotificationCompat.Builder(this, channelId);
		} else {
			builder = new NotificationCompat.Builder(this);
		}

		builder.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(ticker)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setContentIntent(contentIntent)
				.setContentTitle(title)
				.setContentText(ticker)
				.setAutoCancel(true);


		Notification notification = null;
		try {
			notification = builder.build();
			// Any failure while building or posting is caught and only printed.
			notificationManager.notify(R.string.app_name, notification);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the user removes the app's task, the service leaves the foreground and cancels all
		// of the app's notifications.
		stopForeground(true);
		
		if (notificationManager != null) {
			try {
				notificationManager.cancelAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		log("onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		log("onTrimMemory:" + level);
		super.onTrimMemory(level);
	}
}

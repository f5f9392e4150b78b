/*
 * Replays a recorded AI class into an H5 page and answers the page's own messages locally, as if a
 * live class were running. startAiClass loads the recording into a ScriptLoader and starts a
 * main-looper Handler that reads due record chains on a timer. Each record is routed by type and
 * head, either straight to the H5 sender or through handlers that swap recorded user ids for the
 * local one and post UI messages. Replies from the page arrive in onPair, where whiteboard strokes
 * and sync answers on the current page are echoed back with generated svcIDs, and correct answers
 * award stars. Both directions share the current page, the active question, the star count and the
 * recorded and local user ids.
 */
package com.telnevia.talkcore.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.frame.JsonWrapper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkCallbacks;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.payload.IntLongBundle;
import com.telnevia.talkcore.payload.RecordItem;
import com.telnevia.talkcore.payload.StringTriple;

import java.util.ArrayList;

public class H5AiClassBridge implements Handler.Callback, TalkConstants, TalkCallbacks.PairCallback {


	/**
	 * Message codes handled by handleMessage; each UI-facing code is renumbered to a 28000x value
	 * before it is passed on to classInfo.mUI.
	 */
	public static final int MSG_READ_RECORD = 1; // 读取记录常量
	public static final int MSG_STAR = 2; // 获得星星
	public static final int MSG_ENTER_TEA = 3; // 老师进入教室
	public static final int MSG_END_TIME = 4; // 课程结束时间
	public static final int MSG_TYPE_5 = 5;
	public static final int MSG_TOPIC_DATA = 6;//上课做题数据
	public static final int MSG_TEACHER_VIDEO = 7;//老师视频放大或者恢复
	public static final int MSG_VIDEO_UP_DOWN = 8; // 上下墙
	private static final int USER_INFO_SIZE = 2;


	public Logger2 logger = new Logger2().configure(true, null, "AIH5Mgr");
	public ClassInfo classInfo;
	public TalkCallbacks.PairHandler h5Sender;
	/**
	 * Set from the curPage of each pageData record; onPair only answers messages whose page equals
	 * it, and beginQuestion looks up the answer record for it.
	 */
	public String currentPage;
	/** 星星数量 */
	public int starCount;
	/** 星星数据 */
	public JsonWrapper starJson;
	/** 星星通知数据 */
	public JsonWrapper notifyJson;
	/**
	 * Null before startAiClass and after stopAiClass; the read loop and every update method return
	 * early while it is null.
	 */
	private ScriptLoader recordStore;
	/**
	 * Created only when the recording loads, on the main looper, so every message posted through
	 * it reaches mUI on the main thread.
	 */
	private Handler handler = null;
	/**
	 * Recorded stars and drawing strokes whose acTime is earlier than this are not shown in the
	 * UI.
	 */
	private long enterClassTime;

	/**
	 * Overwritten by starAdd from each star notification and used as the number of stars added per
	 * receiver.
	 */
	private int starType = 1;
	/**
	 * Set by the openWbToolAuthority key in gSetData records; while false, wbAddData from the page
	 * gets no reply.
	 */
	private boolean wbToolAuthorityOpen = false;

	public H5AiClassBridge() {
		starJson = new JsonWrapper();
		notifyJson = new JsonWrapper();
	}

	/**
	 * Returns false and leaves the handler null when the file fails to load. classInfo must be set
	 * before this call, or localUserInfo[0] keeps its old value, which may be null.
	 */
	public boolean startAiClass(long classStartTime, long enterClassTime, String fileName, int teamFixDelay) {
		if (this.classInfo != null) {
			localUserInfo[0] = "" + this.classInfo.mUserId;
		}
		// Resetting this lets each new session send the one-time page message (280004) to the UI
		// again.
		pageDataSent = false;
		this.enterClassTime = enterClassTime;
		recordStore = new ScriptLoader(classStartTime);
		if (recordStore.loadFile(fileName, teamFixDelay)) {
			// The handler has to exist before handleEndTime, which posts through it.
			handler = new Handler(Looper.getMainLooper(), this);
			handleEndTime();
			this.noop();
			//读取初始化数据
			loadStarData();
			loadNotifyData();

			// With a delay of 0 the first read is queued and runs on the next main-loop turn,
			// after this method has returned true.
			this.scheduleReadRecord(0);
			return true;
		} else {
			return false;
		}
	}

	/***
	 * 读取星星信息
	 */
	private void loadStarData(){
		// Seeds starJson from the recording's starData record, so later star updates have a list
		// in which to replace the recorded user id.
		RecordItem item =  recordStore.findEvent(1, "starData");
		if(item == null) return;

		starJson.parse(item.jsonStr);
	}
	/**
	 * 读取通知星星数据
	 */
	private void loadNotifyData(){

		RecordItem item =  recordStore.findEvent(1, "notifyData");
		if(item == null) return;
		notifyJson.parse(item.jsonStr);
	}
	/**
	 * Pending messages are removed before the store is cleared, so no queued read can fire
	 * afterward; calling this twice is harmless.
	 */
	public boolean stopAiClass() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (recordStore != null) {
			recordStore.clear();
			recordStore = null;
		}
		return true;
	}

	public void setLogSink(FileLogger l) {
		logger.logSink = l;
	}

	private void scheduleReadRecord(int delayMillis) {
		if (this.handler == null) {
			return;
		}
		// Removing first keeps at most one read pending, so rescheduling replaces the earlier
		// delay instead of adding a second read.
		handler.removeMessages(MSG_READ_RECORD);
		handler.sendEmptyMessageDelayed(MSG_READ_RECORD, delayMillis);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		case MSG_READ_RECORD: {

			logger.log("读取一条Record记录");
			if (recordStore == null) {
				break;
			}

			// pollDue returns a chain linked by next; every item in it is handled in this one
			// tick.
			RecordItem msgItem = recordStore.pollDue();
			RecordItem tempItem = null;
			// The next delay is read before the chain is processed; a value above zero schedules
			// the next read below, otherwise playback stops.
			int nextRead = recordStore.getNextDelay();
			while (msgItem != null) {
				logger.log("handleAction type=" + msgItem.type + " ,head=" + msgItem.head + " ,acTime=" + msgItem.acTime + " ,time=" + nextRead + " ,json="
						+ msgItem.jsonStr);

				// Type 1 records are class data, type 0 are setup, 5 are custom layout, 6 are
				// teacher video, and 3 are dropped.
				if (msgItem.type == 1) {
					// A memberChange record is also forwarded through handleRecordData by the
					// chain below, because its head is neither pageData nor wbData.
					if (msgItem.head.equals("memberChange")) {
						handleMemberChange(msgItem);
					}
					if (msgItem.head.equals("pageData")) {
						// pageData is copied and held back until the whole chain has been handled,
						// so the page switch happens after the other records of the same tick; if
						// several arrive, only the last one is kept.
						tempItem = new RecordItem();
						tempItem.acTime = msgItem.acTime;
						tempItem.type = msgItem.type;
						tempItem.head = msgItem.head;
						tempItem.jsonStr = msgItem.jsonStr;

					} else if (msgItem.head.equals("wbData")) {
						handleWbData(msgItem);
					} else {
						handleRecordData(msgItem.acTime, msgItem.head, msgItem.jsonStr);
					}
				} else if (msgItem.type == 0) {
					if (msgItem.head.equals("init")) {
						handleInit(msgItem);
					} else {
						sendToH5(msgItem.head, msgItem.jsonStr);
					}
				} else if (msgItem.type == 3) {
					// 类型3不处理
				} else if(msgItem.type == 5){
					handleCustomData(msgItem);
				} else if (msgItem.type == 6){
					handleTeacherVideo(msgItem);
				}

				msgItem = msgItem.next;
				// Runs only once the chain is used up and a pageData record was seen in it.
				if (msgItem == null && tempItem != null) {
					// 翻页处理
					handleRecordData(tempItem.acTime, tempItem.head, tempItem.jsonStr);
					logger.log("翻页进教室只做一次 >>>");
					if (!pageDataSent) {
						if (classInfo == null) {
							break;
						}
						if (classInfo.mUI != null) {
							pageDataSent = true;
							// The received Message is reused with a new what; the UI gets it only
							// once per session because of pageDataSent.
							msg.what = 280004;
							classInfo.mUI.handleMessage(msg);
						}
					}
				}
			}

			if (nextRead > 0) {
				scheduleReadRecord(nextRead);
			} else {
				logger.log("已经没有Record记录");
			}

			break;
		}

		case MSG_STAR: {
			logger.log("IA_STAR 获得星星");
			if (classInfo == null || classInfo.mUI == null) {
				break;
			}
			msg.what = 280001;
			classInfo.mUI.handleMessage(msg);
			break;
		}
		case MSG_ENTER_TEA: {
			logger.log("IA_ENTER_TEA 老师进入教室时间");
			msg.what = 280002;
			classInfo.mUI.handleMessage(msg);
			break;
		}
		case MSG_END_TIME: {
			logger.log("IA_END_TIME 课程结束时间");

			msg.what = 280003;
			classInfo.mUI.handleMessage(msg);
			break;
		}

		case MSG_TOPIC_DATA:{
			logger.log("IA_TOPIC_DATA 上课做题数据");
			msg.what = 280005;
			classInfo.mUI.handleMessage(msg);
		}

		break;

		case MSG_TEACHER_VIDEO:{
			logger.log("IA_TEACHER_VIDEO 老师视频放大或者恢复");
			msg.what = 280006;
			classInfo.mUI.handleMessage(msg);
		}
		break;

		case MSG_VIDEO_UP_DOWN:{
			logger.log("IA_VIDEO_UP_OR_DOWN 上下墙");
			msg.what = 280007;
			classInfo.mUI.handleMessage(msg);
		}
		break;
		}
		return false;
	}

	/****
	 * 处理老师视频放大或者恢复
	 * @param msgItem
	 */
	private void handleTeacherVideo(RecordItem msgItem) {
		if(msgItem == null) return;
		// isEnlarge goes out as arg1; a missing value (-1) is dropped.
		if ("TeacherVideo".equals(msgItem.head)){
			JsonWrapper jsonWrapper = new JsonWrapper();
			jsonWrapper.parse(msgItem.jsonStr);

			int isEnlarge = jsonWrapper.getInt(-1,"isEnlarge");
			if(isEnlarge == -1) return;

			handler.obtainMessage(MSG_TEACHER_VIDEO,isEnlarge,0,null).sendToTarget();
		}
	}

	/**
	 *  处理坐标数据
	 */
	private void handleCustomData(RecordItem msgItem){
		// Type 90 and 91 entries each post a long[5] of uid, width, height, x and y; for 91 only
		// the uid is filled and the rest stay 0.
		if(msgItem == null) return;
		if("CustomData".equals(msgItem.head)) {
			JsonWrapper customDataWrapper = new JsonWrapper();
			customDataWrapper.parse(msgItem.jsonStr);
			int svcID = customDataWrapper.getInt(-1,"svcID");
			long fromUID = customDataWrapper.getLong(-1L,"fromUID");
			int type = customDataWrapper.getInt(-1,"type");
			if( svcID == -1 || type== -1 ){
				logger.log("handleS2C >>> error svcID == -1 || type== -1");
				return;
			}

			if(type == 90 || type == 91){
				JSONArray valuesJsonArray = JsonWrapper.parseArray(customDataWrapper.getString("values"));
				if(valuesJsonArray == null || valuesJsonArray.size() == 0){
					logger.log("handleS2C >>> error valuesJsonArray == null || valuesJsonArray.size() == 0");
					return;
				}
				for (int i=0; i<valuesJsonArray.size(); i++) {
					JSONObject obj = valuesJsonArray.getJSONObject(i);
					long[] msgLongArray = new long[5];
					msgLongArray[0] = obj.getLong("uid");
					try {
						// An entry for the recorded user is retargeted to the local id, e.g.
						// recorded "123" with local "456" gives uid 456. If init hasn't been read
						// yet, userInfo[0] is null, the compare throws, the catch absorbs it, and
						// the uid stays as recorded.
						if (userInfo[0].equals(msgLongArray[0]+"")) {
							msgLongArray[0] = Long.parseLong(localUserInfo[0]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (type == 90) {
						msgLongArray[1] = obj.getIntValue("width");
						msgLongArray[2] = obj.getIntValue("height");
						msgLongArray[3] = obj.getIntValue("x");
						msgLongArray[4] = obj.getIntValue("y");
					}
					handler.obtainMessage(MSG_VIDEO_UP_DOWN, type, 0, msgLongArray).sendToTarget();
				}
			}
		}
	}

	/****
	 * 画笔数据
	 * @param msgItem
	 */
	private void handleWbData(RecordItem msgItem) {
		// Drawing operations (operate "1") recorded before the local enter time are dropped; all
		// other board data is forwarded through handleRecordData.
		if (msgItem == null) {
			return;
		}
		JsonWrapper bizWrapper = new JsonWrapper();
		bizWrapper.parse(msgItem.jsonStr);
		String operate = bizWrapper.getString("operate");
		if ("1".equals(operate)) {
			if (msgItem.acTime < enterClassTime) {
				logger.log("makeWbData >>> 时间已经超时，不在进行绘制画笔");
				return;
			}
		}
		handleRecordData(msgItem.acTime, msgItem.head, msgItem.jsonStr);
	}

	/****
	 * 老师进入教室事件
	 * @param msgItem
	 */
	private void handleMemberChange(RecordItem msgItem) {
		// Only a teacher entering posts MSG_ENTER_TEA, with the record's acTime boxed as obj.
		JsonWrapper bizWrapper = new JsonWrapper();
		bizWrapper.parse(msgItem.jsonStr);
		String state = bizWrapper.getString("state");
		String type = bizWrapper.getString("type");
		if (TextUtils.equals("enter", state) && TextUtils.equals("tea", type)) {
			handler.obtainMessage(MSG_ENTER_TEA, 0, 0, msgItem.acTime).sendToTarget();
		}
	}

	/** 课程结束时间 */
	private void handleEndTime() {
		// The acTime of the last record is taken as the class end time and passed as arg2.
		RecordItem tail = recordStore.getTail();
		if (tail == null) {
			logger.log("handleEndTime >>> item = null");
			return;
		}
		handler.obtainMessage(MSG_END_TIME, 0, tail.acTime, null).sendToTarget();
	}

	/**
	 * Stores the recording's original userId and courseId, which the star and layout handlers
	 * later swap for local values.
	 */
	private void handleInit(RecordItem msgItem) {
		JsonWrapper jw = new JsonWrapper().parse(msgItem.jsonStr);
		userInfo[0] = jw.getString(new String[] { "userId" });
		userInfo[1] = jw.getString(new String[] { "courseId" });
		logger.log("录制原用户信息 userId=" + userInfo[0] + ",courseId" + userInfo[1]);
	}

	/** 录制数据中的原用户信息 */
	private String[] userInfo = new String[2];
	private String[] localUserInfo = new String[2];
	/**
	 * Shared by clBackData, wbBackData and question responses, so a correct clAddData uses two
	 * numbers: one for the back data and one for the response.
	 */
	private int svcIdSeq = 0; // 自动生成的SvcID的流水号

	/***
	 * 替换最后星星数据
	 * @param json
	 * @return
	 */
	private boolean replaceUserIdInList(JsonWrapper json) {
		// Replaces only the first entry in value.data whose id equals the recorded user, setting
		// its id to the local id and its count to starCount; returns false when there is no list
		// or no match.
		JSONObject obj = json.getObject("value");
		JsonWrapper jw = new JsonWrapper(obj);
		JSONArray list = jw.getArray("data");

		if ((list == null) || (list.size() == 0)) {
			return false;
		}

		for (int i = 0; i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			if (TextUtils.equals(item.getString("id"), this.userInfo[0])) {
				item.put("id", this.localUserInfo[0]);
				item.put("count", this.starCount);
				json.put("value", jw);
				return true;
			}
		}
		return false;
	}

	private boolean pageDataSent = false;

	/***
	 * 解析数据
	 * @param acTime
	 * @param stype
	 * @param json
	 */
	private void handleRecordData(int acTime, String stype, String json) {
		JsonWrapper msg = new JsonWrapper();
		msg.parse(json);
		if (stype.equals("pageData")) {
			currentPage = msg.getString("curPage");
			// A page change always ends the active question.
			endQuestion();
		} else if (stype.equals("gSetData")) {
			JsonWrapper x = new JsonWrapper();
			JSONArray list = msg.getArray("data");
			// The scan stops at the first classStatus or openWbToolAuthority key, so a second key
			// in the same array is not applied; classStatus "2" starts a question, any other value
			// ends it.
			for (int i = 0; i < list.size(); ++i) {
				JSONObject t = list.getJSONObject(i);
				x.setRoot(t);
				String key = x.getString("key");
				if ("classStatus".equals(key)) {
					String v = x.getString("value");
					if ("2".equals(v)) {
						beginQuestion();
					} else {
						endQuestion();
					}
					break;
				} else if ("openWbToolAuthority".equals(key)) {
					String v = x.getString("value");
					if ("1".equals(v)) {
						wbToolAuthorityOpen = true;
					} else {
						wbToolAuthorityOpen = false;
					}
					break;
				}
			}
		} else if (stype.equals("clData")) {
			if (json.contains("teaShowResult")) {
				return;
			}
		} else if (stype.equals("starData")) {
			starJson.parse(json);
		} else if (stype.equals("notifyData")) {
			JsonWrapper notifyItem = new JsonWrapper();
			JSONObject tmp = msg.getObject("notifyData");
			notifyItem.setRoot(tmp);
			String cmd = notifyItem.getString("cmd");
			if (TextUtils.equals(cmd, "starData")) {
				notifyItem.setRoot(notifyItem.getObject("data", "value"));

				String senderIDStr = notifyItem.getString("senderID");
				// The local starType is the star kind (0, 1 or 2) passed to sendUIStar; the field
				// starType holds starAdd, the per-receiver amount, which defaults to 1.
				int starType = notifyItem.getInt(0, "starType");
				this.starType = notifyItem.getInt(1, "starAdd");
				JSONArray receivers = notifyItem.getArray("receivers");

				int index = -1;
				for (int i = 0; i < receivers.size(); ++i) {
					String str = receivers.getString(i);
					if (TextUtils.equals(str, this.userInfo[0])) {
						index = i;
						break;
					}
				}

				// The recorded user is removed from receivers and counted as a star for the local
				// user, then json is serialized again from msg.
				if (index != -1) {
					++this.starCount;
					receivers.remove(index);
					notifyItem.put("receivers", receivers);
					json = msg.toString();
				}

				// Returns before any UI star or forward when the list is empty, including when the
				// recorded user was the only receiver, even though starCount has already gone up.
				if (receivers.size() == 0) {
					return;
				}

				// The local user's star is sent separately, under the local id.
				if (index != -1) {
					JSONArray list = new JSONArray();
					list.add(this.localUserInfo[0]);
					sendUIStar(list, senderIDStr, starType, this.starType, acTime, 2);
				}
				// Sends the rewritten starJson straight through h5Sender, carrying the new count.
				if (replaceUserIdInList(this.starJson)) {
					this.h5Sender.send(stype, this.starJson.toString());
				}
				sendUIStar(receivers, senderIDStr, starType, this.starType, acTime, 2);
			}
		}
		sendToH5(stype, json);
	}

	/**
	 * 发送星星变化到界面
	 * 
	 * @param receivers
	 *            要变更级别的用户Id列表
	 * @param senderIDStr
	 *            发送者Id
	 * @param starType
	 *            星类型
	 * @param star
	 *            级别的数量
	 * @param acTime
	 *            录制数据中的时间戳，大于0为录制数据，如要求实时生效的数据，输入-1
	 * @param source
	 *            随星星数据一起发给界面的来源标记
	 */
	private void sendUIStar(JSONArray receivers, String senderIDStr, int starType, int star, int acTime, int source) {
		logger.log(" sendUIStar  senderIDStr=" + senderIDStr + ", starType=" + starType + ", star=" + star + ", acTime=" + acTime + ", receivers="
				+ receivers.size());
		if (receivers == null) {
			logger.log("sendUIStar receivers = null ");
			return;
		}
		long senderId = -1L;
		try {
			// A null or empty sender is sent as -1.
			if (!TextUtils.isEmpty(senderIDStr))
				senderId = Long.parseLong(senderIDStr);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		long[] msgLongArray = new long[1 + receivers.size()];
		msgLongArray[0] = senderId;

		String tmpUserID;
		for (int i = 1; i < msgLongArray.length; i++) {
			tmpUserID = (String) receivers.get(i - 1);

			// Kinds 0 and 2 also add star to each known student's level; kind 1 only fills ids,
			// and any other kind leaves the slots 0.
			if ((starType == 0) || (starType == 2)) {
				try {
					msgLongArray[i] = Long.parseLong(tmpUserID);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				try {
					Room.RoomStudent student = classInfo.mId2StuNew.get(msgLongArray[i]);
					if (student != null)
						student.level += star;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (starType == 1) {
				try {
					msgLongArray[i] = Long.parseLong(tmpUserID);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

		/** 要求实时生效的数据 */
		if (acTime != -1) {
			// The time check comes after the level updates, so a recorded star older than the
			// enter time still changes student levels but is not posted to the UI.
			if (acTime < enterClassTime) {
				logger.log("sendUIStar 星星不满足抛到UI层的的条件， acTime=" + acTime + ", mLocalEnterAIClassTime=" + enterClassTime);
				return;
			}
		}
		IntLongBundle l = new IntLongBundle();
		l.first = star;
		l.second = source;
		l.third = acTime;
		l.values = msgLongArray;
		handler.obtainMessage(MSG_STAR, 0, 0, JsonWrapper.toJsonString(l)).sendToTarget();
	}

	/**
	 * Does nothing until h5Sender is set.
	 */
	private void sendToH5(String method, String data) {
		if (h5Sender == null) {
			return;
		}
		h5Sender.send(method, data);
		logger.log("toH5 json=" + data);
	}

	/** clAddData 发送模拟数据拼字 */
	private void makeBackData(JsonWrapper msg) {
		// 发送clBackData数据
		logger.log("makeBackData");

		msg.remove("operate");
		msg.remove("type");
		JSONArray msgArray = msg.getArray("data");
		if (msgArray == null || msgArray.size() == 0) {
			return;
		}

		JSONObject obj = msgArray.getJSONObject(0);
		obj.remove("byteData");
		obj.remove("byteDataLength");

		int svcID = svcIdSeq++;
		obj.put("svcID", svcID);
		// For clBackData, data becomes the single stripped object rather than an array.
		msg.put("data", obj);

		sendToH5("clBackData", msg.toString());

		JsonWrapper item = new JsonWrapper(obj);
		// handleQuestionAnswer points item at the question's response, so the clData sent below
		// carries that response, not the page's answer.
		int rc = handleQuestionAnswer(item);
		if (rc > -1) {
			logger.log("makeBackData flag>-1");

			JSONArray mergeArray = new JSONArray();
			mergeArray.add(item.root);
			msg.put("data", mergeArray);

			// 发送clData数据
			sendToH5("clData", msg.toString());
			logger.log("makeBackData 生成的数据 \"clData\"=" + msg.toString());

			if (rc > 0) {
				logger.log("makeBackData flag>0 找到正确答案，准备发星星");
				++this.starCount;
				makeStarData();
				sendToH5("starData", this.starJson.toString());
				makeStarNotifyData();
				sendToH5("notifyData", notifyJson.toString());

				JSONArray toUseinfo = new JSONArray();
				toUseinfo.add(String.valueOf(classInfo.mUserId));
				sendUIStar(toUseinfo, null, 0, 1, -1, 1);
				// 如果回答正确，发生星星给自己
			}
		}
	}

	/**
	 * 组装星星数据
	 */
	private void makeStarData() {

		// value holds a JSON string, and data is written back as a string as well. Only the first
		// entry for the recorded user gets the local id; its count is not touched here.
		JsonWrapper jw = new JsonWrapper();
		jw.parse(starJson.getString("value"));
		JSONArray list = jw.getArray("data");
		if ((list == null) || (list.size() == 0)) {
			return;
		}
		ArrayList<StringTriple> starDataList = JsonWrapper.parseList(list.toString(), StringTriple.class);
		if ((starDataList == null) || (starDataList.size() == 0)) {
			return;
		}

		for (int i = 0; i < starDataList.size(); ++i) {
			StringTriple star = starDataList.get(i);
			if ((star != null) && (!TextUtils.isEmpty(star.first)) && star.first.equals(this.userInfo[0])) {
				star.first = this.localUserInfo[0];
				break;
			}
		}
		jw.put("data", JsonWrapper.toJsonString(starDataList));

		starJson.put("value", jw.toString());
		logger.log("makeStarData json=" + starJson.toString());
	}

	/** 得到的通知数据， 制作发送给自己 */
	public void makeStarNotifyData() {
		// Rewrites notifyData.data.value so that receivers and witnesses both list only the local
		// id, stored as JSON strings.
		JsonWrapper jw = new JsonWrapper();
		jw.parse(notifyJson.getString("notifyData", "data", "value"));
		String[] localIds = new String[] { localUserInfo[0] };
		jw.put("receivers", JsonWrapper.toJsonString((Object) localIds));
		jw.put("witnesses", JsonWrapper.toJsonString((Object) localIds));
		notifyJson.putPath(jw.toString(), new String[] { "notifyData", "data", "value" });
		logger.log("makeStarNotifyData json=" + notifyJson.toString());
	}

	/** 发送wbBackData数据 发送模拟数据拼字 */
	private void makeWbBackData(JsonWrapper msg) {
		// Unlike makeBackData, only operate is removed and type is kept; no answer check follows.
		logger.log("makeWbBackData 授权给学生画笔后，需要生成的自动回复数据");
		msg.remove("operate");

		JSONArray msgArray = msg.getArray("data");
		if (msgArray == null || msgArray.size() == 0) {
			return;
		}

		JSONObject obj = msgArray.getJSONObject(0);
		obj.remove("byteData");
		obj.remove("byteDataLength");

		int svcID = svcIdSeq++;
		obj.put("svcID", svcID);
		msg.put("data", obj);

		// 发送wbBackData数据
		sendToH5("wbBackData", msg.toString());
		logger.log("makeWbBackData \"wbBackData\"，生成的自动回复数据=" + msg.toString());
	}

	/**
	 * The question for the current page, or null when none is active; created by beginQuestion and
	 * cleared when the page changes or classStatus is not 2.
	 */
	private QuestionParser.Question questionTask;

	/**
	 * Returns -1 when the current page has no answer record; otherwise returns checkAnswer's
	 * result. MSG_TOPIC_DATA is posted for every check, including negative results.
	 */
	public int handleQuestionAnswer(JsonWrapper msg) {
		logger.log("handleQuestionAnswer >>> 222 json=" + msg.toString());

		int svcID;
		if (questionTask == null) {
			// Starts a question lazily, so an answer given before any classStatus record is still
			// checked; this needs a loaded recordStore.
			this.beginQuestion();
			if (questionTask == null) {
				return -1;
			}
		}

		String index = msg.getString("value", "syncAction", "index");
		String name = msg.getString("value", "syncAction", "syncName");
		int rc = questionTask.checkAnswer(index, name);
		this.handler.obtainMessage(MSG_TOPIC_DATA, rc, 0, questionTask.questionId).sendToTarget();
		if (rc < 0) {
			return rc;
		}

		// The question's single response object is reused, so each answer overwrites the svcID,
		// sender and isRight of the one before.
		JsonWrapper resp = questionTask.response;
		svcID = svcIdSeq++;
		resp.put("svcID", svcID);
		resp.putPath(msg.getString("sendUser"), new String[] { "value", "sendUser" });
		resp.putPath(msg.getObject("sendUserInfo"), new String[] { "value", "sendUserInfo" });
		resp.putPath(rc != 0, new String[] { "syncAction", "resultData", "isRight" });
		msg.setRoot(resp.root);

		logger.log("handleQuestionAnswer >>>  3333  json=" + msg.toString());
		return rc;
	}

	/**
	 * 开始处理问题
	 * 
	 * @return 当前页没有答案数据时返回true
	 */
	private boolean beginQuestion() {
		// An existing question is kept; returns true only when the current page has no answer
		// record.
		if (questionTask == null) {
			RecordItem item = recordStore.findAnswer(currentPage);
			if (item == null) {
				return true;
			}
			logger.log("beginQT mCurPage=" + currentPage + " ,item.jsonStr=" + item.jsonStr);
			questionTask = QuestionParser.parse(currentPage, item.jsonStr);
			questionTask.setLogger(logger);
		}
		return false;
	}

	private void endQuestion() {
		logger.log("endQT");
		questionTask = null;
	}

	/**
	 * Rewrites the recorded "course" record for the local course, in the layout the live class
	 * sends it (the course style goes into the top byte of courseId).
	 */
	public void updateCourse(long courseId, int courseRole, int courseStyle, String language, int textBookID) {
		if (recordStore == null) {
			return;
		}

		RecordItem item = recordStore.findEvent(0, "course");
		if (item == null) {
			return;
		}

		JsonWrapper msg = new JsonWrapper();
		msg.parse(item.jsonStr);
		// E.g. courseStyle 3 and courseId 1000 give (3 << 56) | 1000 = 216172782113784808; if
		// courseId uses bits above 55, they merge with the style.
		msg.put("courseId", String.valueOf((long) courseStyle << 56 | courseId));
		msg.put("cid", courseId + "");
		msg.put("courserole", courseRole);
		msg.put("coursestyle", courseStyle);
		msg.put("language", language);
		msg.put("textType", textBookID + "");
		item.jsonStr = msg.toString();
	}

	/**
	 * 修改加载的H5文件中的用户信息
	 * 
	 * @param userId
	 * @param uid
	 * @param userName
	 * @param userSex
	 * @param userrole
	 * @param usertype
	 */
	public void updateUserInfo(long userId, String uid, String userName, String userSex, int userrole, int usertype) {
		// The uid string is written to both the uid and userid keys; the other listed fields
		// replace their values in the existing record.
		JsonWrapper msg;
		JsonWrapper user;

		if (recordStore == null) {
			return;
		}

		RecordItem item = recordStore.findEvent(0, "user");
		if (item == null) {
			return;
		}

		msg = new JsonWrapper();
		msg.parse(item.jsonStr);

		user = msg;
		user.put("uid", uid);
		user.put("userid", uid);
		user.put("userName", userName);
		user.put("userSex", userSex);
		user.put("userrole", userrole);
		user.put("usertype", usertype);

		item.jsonStr = msg.toString();
	}

	/**
	 * 修改加载的H5文件中的课程信息
	 * 
	 * @param countNum
	 * @param headUrl
	 */
	public void updateH5Course(int countNum, String headUrl) {
		if (recordStore == null) {
			return;
		}

		RecordItem item = recordStore.findEvent(0, "url");
		if (item == null) {
			return;
		}

		// Replaces the whole url record with an object that holds only h5Course; any earlier
		// fields in it are dropped.
		JsonWrapper msg = new JsonWrapper();
		JsonWrapper course = new JsonWrapper();
		course.put("countNum", countNum);
		course.put("headUrl", headUrl);

		msg.put("h5Course", course.root);

		item.jsonStr = msg.toString();

	}

	public void updateCourseAll(String appid, String controller, String type, String course) {
		if (recordStore == null) {
			return;
		}

		RecordItem item = recordStore.findEvent(0, "courseAll");
		if (item == null) {
			return;
		}
		JsonWrapper jw = new JsonWrapper();
		jw.parse(item.jsonStr);
		// If type or controller is empty, the record is left unchanged.
		if (TextUtils.isEmpty(type) || TextUtils.isEmpty(controller)) {
			return;
		}
		jw.put("controller", controller);
		jw.put("courseH5Source", type);
		jw.put("course_id", course);
		item.jsonStr = jw.toString();

	}

	/**
	 * 修改加载的H5文件中的用户信息
	 * 
	 * @param uid
	 * @param nickName
	 * @param name
	 * @param userType
	 * @param role
	 * @param autoid
	 */
	public void updateUserAll(String uid, String nickName, String name, String userType, int role, int autoid) {
		// Only nickName, real_name, role and uid are written; all other fields of the record stay
		// as recorded.
		if (recordStore == null) {
			return;
		}

		RecordItem item = recordStore.findEvent(0, "userAll");
		if (item == null) {
			return;
		}
		JsonWrapper jw = new JsonWrapper();
		jw.parse(item.jsonStr);
		jw.put("nickName", nickName);
		jw.put("real_name", name);
		jw.put("role", role);
		jw.put("uid", uid);
		item.jsonStr = jw.toString();

	}

	private void noop() {
	}

	@Override
	public void onPair(String method, String data) {
		JsonWrapper msg = new JsonWrapper().parse(data);
		logger.log("fromH5 >>> type=" + method + ", data=" + msg.toString());
		if (method.equals("notifyData") || method.equals("gSetData") || method.equals("pageData") || method.equals("scrollData")) {
			return;
		} else if (method.equals("wbAddData")) {
			logger.log("fromH5 wbAddData");
			msg = new JsonWrapper();
			msg.parse(data);
			String operate = msg.getString(new String[] { "operate" });
			String page = msg.getString(new String[] { "page" });
			if (wbToolAuthorityOpen && "1".equals(operate) && TextUtils.equals(page, currentPage)) {
				makeWbBackData(msg);
			}
			return;
		} else if (method.equals("wbDelData") || method.equals("wbEditData") || method.equals("wbClearData") || method.equals("wbReqData")) {
			// 这些数据都不用回
			return;
		} else if (method.equals("clAddData")) {
			logger.log("fromH5 clAddData");
			msg = new JsonWrapper();
			msg.parse(data);
			String operate = msg.getString(new String[] { "operate" });
			String type = msg.getString(new String[] { "type" });
			String page = msg.getString(new String[] { "page" });
			if ("1".equals(operate) && "sync".equals(type) && TextUtils.equals(page, currentPage)) {
				makeBackData(msg);
			}
			return;
		} else if (method.equals("clDelData") || method.equals("clEditData") || method.equals("clClearData") || method.equals("clReqData")) {
			return;
		} else if (method.equals("starData")) {
			return;
		} else if (method.equals("showerrorpage")) {
			// 页面加载报错
			return;
		} else if (method.equals("recording")) {
			String test = msg.getString("word");
			int type = msg.getInt(0, "action");
			return;
		} else if (method.equals("transferData")) {
			return;
		} else if (method.equals("memberNum")) {
			return;
		}
	}

	public void onPlaceholder(long uid, int role, int type, String te, int page) {

	}

}

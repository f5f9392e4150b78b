/*
 * Connects a user to a voice and video channel through a signalling protocol manager and a media
 * engine, and relays their events to a controller. init must run first, because it creates
 * protoMgr and media and registers the main-thread handler and yyHandler on them. login sends a
 * protocol login request. A successful result event in MyYYHandler.onEvent stores the uid, the
 * network fields and the channel id, then calls loginMedia. Engine notifications reach
 * handleMessage, which reports volume, link statistics and video state to classInfo.mCtrl. unbind
 * logs out of both layers, and release2 also detaches both handlers.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.TalkComponent;
import com.hjc.SDKParam.SDKParam;
import com.zalsaza.live.MediaInterface;
import com.zalsaza.live.YCMedia;
import com.zalsaza.live.YCMediaRequest;
import com.zalsaza.live.YCMessage;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.YCVideoView;
import com.zalsaza.live.yyproto.ProtoReq;
import com.ycsignal.base.YYHandler;
import com.ycsignal.outlet.IProtoMgr;
import z.frame.JsonHelper;

import java.util.HashMap;
import java.util.Map;

public class YYSdkWrapper implements Handler.Callback ,  TalkComponent
{
	/**
	 * handleMessage calls release() on the YCVideoView carried in obj when it gets this message.
	 */
	public static final int MSG_RELEASE_VIDEO = 18003;
	
	/**
	 * Used only when the login result code is 1100002. login itself posts MSG_RETRY_LOGIN after
	 * 100 ms when it has to rebind.
	 */
	public static final int RETRY_DELAY_MS = 10000;
	public static final int MSG_RETRY_LOGIN = 18000;
	
	public TalkLogger log = new TalkLogger().init(true,null,"YYSdkWrapper"); 
	private IProtoMgr protoMgr;
	private YCMedia media;
 
	public ClassInfo classInfo;
	
	/**
	 * Bound to the main looper with this class as callback, so engine notifications and delayed
	 * retries all run handleMessage on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper() , this);
	private YYHandler  yyHandler  = new MyYYHandler();
	
	/**
	 * Zero means not logged in: a nonzero yyUid marks a protocol login and a nonzero yySid marks a
	 * joined channel. userId starts at -1 so it never matches the first requested user.
	 */
	public int yyUid= 0, yySid = 0;
	public long userId = -1;

	/**
	 * Filled from the login success event and passed unchanged into the media login.
	 */
	private int clientIp = 0;
	private int clientIsp = 0;
	private int clientAreaType = 0;
	
	private static final byte[]  APP_VERSION_BYTES = "1".getBytes();
	private static final int APP_KEY 				= 1818061784;
	private static final int TERMINAL_TYPE		= 131073;	
	private static final int TOKEN_TYPE 		= 1;
	private static final String TOKEN_KEY 	= "YOUR_APP_SECRET";
	private static final int MAX_EXPIRE_SECONDS 	= Integer.MAX_VALUE;
	
	/**
	 * The stream now linked to videoView, or 0 and 0 when none. videoStreamInfo keeps the last
	 * announced stream so that a view added later can subscribe to it.
	 */
	private long videoGroupId , videoStreamId; 
	private YCVideoView videoView = null;
	private YCMessage.VideoStreamInfo videoStreamInfo = null;
	
	/**
	 * Action codes for enableVideo.
	 */
	public static final int ACTION_SUBSCRIBE 		= 1;
	public static final int ACTION_UNSUBSCRIBE 	= 2;
	public static final int ACTION_ADD_VIEW 		= 3;
	public static final int ACTION_REMOVE_VIEW 	= 4;
	
	/**
	 * Always returns true, so every message counts as consumed.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		if( msg != null )
		{
			log.info("handleMessage:" + msg + ",obj=" + (msg.obj != null ? JsonHelper.toJson(msg.obj) : ""));
			switch( msg.what )
			{
			case 202: // audio speaker info
				if( msg.obj != null )
				{
					log.info("onAudioSpeakerInfoNotity:" + msg.obj);
					YCMessage.AudioSpeakerInfo speakerInfo = (YCMessage.AudioSpeakerInfo) msg.obj;
					// When the speaker state is 1, an unmute request is sent again.
					if( speakerInfo != null && speakerInfo.state == 1 )
					{
						media.requestMethod(new YCMediaRequest.YCMuteAudio(false));
					}
				}
				break;
			case 203: // mic state info
				if(msg.obj != null )
				{
					log.info("onMicStateInfoNotify:" + msg.obj);
					YCMessage.MicStateInfo micStateInfo = (YCMessage.MicStateInfo) msg.obj;
				}
				break;
			case 201: // audio link info
				if( msg.obj != null )
				{
					YCMessage.AudioLinkInfo linkInfo = (YCMessage.AudioLinkInfo) msg.obj;
					if( linkInfo.state == 0 )
					{
						log.info("AudioLinkInfo, state: 正在连接");
					}
					else if( linkInfo.state == 1 )
					{
						log.info("AudioLinkInfo, state:  已连接");
					}
					else if( linkInfo.state == 2 )
					{
						log.info("AudioLinkInfo, state:  连接断开");
					}
				}
				break;
			case 101: // video link info
				if( msg.obj != null )
				{
					log.info("onVideoLinkInfoNotity:" + msg.obj);
				}
				break;
			case 204: // audio volume info
			{
				// Reuses the incoming Message: what becomes 18101, arg1 is 1 for another user's
				// volume and 0 for this user's own, and arg2 is the volume. The controller handles
				// it synchronously and must not keep it, because the Looper recycles it after
				// dispatch.
				if( msg.obj != null && classInfo.mCtrl != null )
				{
					YCMessage.AudioVolumeInfo info = (YCMessage.AudioVolumeInfo) msg.obj;
					msg.what = 18101;
					msg.arg1 = info.uid != yyUid ? 1 : 0;
					msg.arg2 = info.volume;
					log.info("onAudioStreamVolume:" + info.uid + "," + info.volume);
					classInfo.mCtrl.handleMessage(msg);
				}
				break;
			}
			case 102: // video stream info
			{
				if( msg.obj != null )
				{
					log.info("onVideoStreamInfoNotify:" + msg.obj);
					onVideoStreamInfo((YCMessage.VideoStreamInfo)msg.obj);
				}
				break;
			}
			case 207: // audio link statistics
			{
				if( msg.obj != null )
				{
					log.info("onAudioLinkStatics:" + msg.obj);
					YCMessage.AudioLinkStatics linkStatics = (YCMessage.AudioLinkStatics) msg.obj;
					classInfo.mRtt = linkStatics.rtt;
					// Delivery percentages are rounded to nearest, for example 197 received of 200
					// sent gives 98.5 + 0.5, which becomes 99. A zero send count skips the update
					// and keeps the previous value.
					if( linkStatics.upSendNum > 0 )
						classInfo.mUpPercent = (int)(linkStatics.upRecvNum * 100.0f / linkStatics.upSendNum + 0.5f);
					if( linkStatics.downSendNum > 0 )
						classInfo.mDownPercent = (int)(linkStatics.downRecvNum * 100.0f / linkStatics.downSendNum + 0.5f);
				}
				break;
			}
			case MSG_RETRY_LOGIN:
				log.info("重试登录请求...");
				// login re-evaluates the state, so after unbind has cleared yyUid this retry sends
				// a fresh login request.
				login();
				break;
			case MSG_RELEASE_VIDEO:
				log.info("MSG_ReleaseYYVideo:" + msg.obj);
				if( msg.obj != null && msg.obj instanceof YCVideoView )
				{
					((YCVideoView) msg.obj).release();
				}
				break;
			default:
				break;
			}
		}
		return true;
	}
	
	public void appendSdkVersion(StringBuilder sb)
	{
		// Produces text such as ",yyVer=70.55.2(engineVersion)", with the engine's runtime version
		// in parentheses.
		sb.append(",yyVer=").append("70.55.2").append('(').append(MediaInterface.getSdkVersion()).append(')');
	}
	
	/**
	 * Runs only after a successful protocol login, because buildToken embeds yyUid and yySid. The
	 * user joins with audio unmuted and the mic closed. A view stored by enableVideo before the
	 * channel was joined is attached here.
	 */
	private void loginMedia()
	{
		byte[] token = buildToken(yyUid, yySid);
		media.requestMethod(new YCMediaRequest.YCLogin(APP_KEY,yySid, yyUid, clientIp, clientIsp, clientAreaType, token));
		
		media.requestMethod(new YCMediaRequest.YCMuteAudio(false));
		media.requestMethod(new YCMediaRequest.YCCloseMic());
		
		if( videoView != null )
		{
			media.requestMethod(new YCMediaRequest.YCAddVideoView(videoView));
			subscribeVideo(videoView, videoStreamInfo);
		}
	}
	
	/**
	 * Does nothing unless a protocol login exists. Engine teardown happens only if a channel was
	 * joined. The protocol logout is always sent, and userId is reset to 0, not -1.
	 */
	public void unbind()
	{
		if( media != null && yyUid != 0 )
		{
			log.info("unbind:" + userId + ",mYYUid=" + yyUid + ",mYYSid=" + yySid);
			if( yySid != 0 )
			{
				media.requestMethod(new YCMediaRequest.YCCloseMic());
				media.requestMethod(new YCMediaRequest.YCMuteAudio(false));
				clearVideoView();
				media.requestMethod(new YCMediaRequest.YCLogout());
				yySid = 0;
			}
			sendRequest(JsonHelper.toJson((Object) JsonHelper.build("reqType", 2, "context", "logout")));
			yyUid = 0;
			userId = 0;
		}
	}
	
	public void release2()
	{
		unbind();
		if( media != null )
		{
			media.removeMsgHandler(handler);
		}
		if( protoMgr != null )
		{
			protoMgr.removeHandlerWatcher(yyHandler);
		}
	}
	
	/**
	 * If the user or channel changed while logged in, it unbinds and retries 100 ms later. For
	 * example, with yySid 5 and a requested channel 7, the retry sees yyUid 0 and sends a new
	 * request. If the user and channel are unchanged and a login exists, it does nothing.
	 */
	public void login()
	{
		log.info("login:" + classInfo.mUserId);
		if( yyUid != 0 && (yySid != classInfo.mYYChlId || userId != classInfo.mUserId) )
		{
			unbind();
			handler.sendEmptyMessageDelayed(MSG_RETRY_LOGIN, 100);
		}
		else if( userId != classInfo.mUserId || yyUid == 0 )
		{
			userId = classInfo.mUserId;
			String sessionId = "S_" + userId;
			ProtoReq.LoginReq loginReq = new ProtoReq.LoginReq(sessionId, "", getLoginToken(false) , 2);
			loginReq.context = "login";
			sendRequest(loginReq.toString());
		}
	}
	
	/**
	 * Must be called before any other method, since most of them dereference protoMgr or media
	 * without a null check. protoMgr is set up first because media.init takes it.
	 */
	public void init(Context context)
	{
		SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
		appInfo.appKey = APP_KEY;
		appInfo.terminalType = TERMINAL_TYPE;
		appInfo.logPath = classInfo.mYyLogDir != null ? classInfo.mYyLogDir.getBytes() : null;
		appInfo.appVer = APP_VERSION_BYTES;
		
		//for log
		YCLog.setDebug(true);
		
		protoMgr = IProtoMgr.instance();
		protoMgr.init(context.getApplicationContext(), appInfo, null);
		protoMgr.addHandlerWatcher(yyHandler);
		
		media = YCMedia.getInstance();
		media.init(context.getApplicationContext(), protoMgr, classInfo.mYyLogDir);
		media.addMsgHandler(handler);
		
		//for log
		YCLog.setFilePath(classInfo.mYyLogDir);
		
		media.requestMethod(new YCMediaRequest.YCSetConfigs(APP_KEY, buildConfigs()));
	
		YCLog.setSaveToFile(true);
	}
	
	private void sendRequest(String context)
	{
		StringBuilder sb = new StringBuilder(64 + context.length());
		// the request body may carry a login token, so only its length is logged
		sb.append("sendRequest:len=").append(context.length());
		log.info(sb.toString());
		// The request is sent as bytes in the platform default charset.
		protoMgr.sendRequest(context.getBytes());
	}	

	public void enableMic(boolean enable)
	{
		log.info("enableMic:" + enable);
		if( media != null )
		{
			media.requestMethod(enable ? new YCMediaRequest.YCOpenMic() : new YCMediaRequest.YCCloseMic());
		}
	}
	
	/**
	 * Runs on the main looper and receives protocol events as JSON text for message id 1.
	 */
	public class MyYYHandler extends YYHandler
	{
		public MyYYHandler()
		{
			super(Looper.getMainLooper());
		}
		
		@MessageHandler(message = 1)
		public void onEvent(byte[] buffer)
		{
			String ctx = new String(buffer);
			JsonHelper in = new JsonHelper(null);
			in.parse(ctx);
			// A missing eventType gives -1, which matches neither case and is ignored.
			int eventType = in.getInt(-1, "eventType");
			log.info("onEvent:" + eventType + ",ctx=" + ctx);
			switch (eventType)
			{			
			case 1:
			{
				boolean ok = false;
				int reqId = in.getInt(-1,"res");
				// The result code under "res" is 200 on success.
				if (reqId == 200)
				{
					ok = true;
					yyUid = (int) in.getLong(0l,"uid");
					clientIp = in.getInt(0,"uClientIp");
					clientIsp = in.getInt(0,"uClientIsp");
					clientAreaType = in.getInt(0,"uClientAreaType");
					// The channel id is copied only now, after success, so that loginMedia builds
					// its token for the requested channel.
					yySid = classInfo.mYYChlId;
					loginMedia();
	
					log.info("yylogin ok:yyuid=" + yyUid + ",chlid=" + yySid + ",ip=" + clientIp + ",isp=" + clientIsp + ",area=" + clientAreaType);
				}
				else
				{
					
					log.info("yylogin fail:why=" + reqId + ",udbRes=" + in.getInt(0, "udbRes") + 
							",udbDes=" + in.getString("udbDescription"));
					
					// login timed out: retry after a delay
					if( reqId == 1100002 )
					{
						log.info("yy登陆超时, 延时后重试");
						handler.sendEmptyMessageDelayed(MSG_RETRY_LOGIN, RETRY_DELAY_MS);
					}
					
					// Cleared on every failure so that the next login() takes the send branch.
					yyUid = 0;
				}
				
				// Reports the result as 18100 with arg1 1 for success or 0 for failure. The
				// message is recycled right after the synchronous call, so the controller must not
				// keep it.
				if( classInfo.mCtrl != null )
				{
					Message  msg = Message.obtain();
					msg.what = 18100;
					msg.arg1 = ok ? 1 : 0;
					classInfo.mCtrl.handleMessage(msg);
					msg.recycle();
				}
				break;
			}
			case 2:
				// Event 2 is reported as 18100 with arg1 2, and only when a login existed.
				if( yyUid != 0 )
				{
					yyUid = 0;
					if( classInfo.mCtrl != null )
					{
						Message  msg = Message.obtain();
						msg.what = 18100;
						msg.arg1 = 2;
						classInfo.mCtrl.handleMessage(msg);
						msg.recycle();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The token request uses the maximum int as its expiry. op adds an OPTYPE property, and login
	 * always passes false.
	 */
	private String getLoginToken(boolean op)
	{
		ProtoReq.YCTokenRequest req = new ProtoReq.YCTokenRequest(APP_KEY,TOKEN_TYPE, MAX_EXPIRE_SECONDS, TOKEN_KEY);
		if( op )
		{
			req.addStr2StrProp(new ProtoReq.Str2StrProp("OPTYPE" , "1"));
		}
		byte[] token = protoMgr.getYCTokenHex(req.getBytes());
		return new String(token);
	}
	
	private byte[] buildToken(int uid, int chlId)
	{
		// The expiry is absolute: now in seconds plus 86400 (60*24*60). For example, 1000000
		// becomes 1086400. The request's own expiry argument is the relative 86400.
		int expire = (int) (System.currentTimeMillis() / 1000) + 60 * 24 * 60;
		ProtoReq.YCTokenRequest req = new ProtoReq.YCTokenRequest(APP_KEY,TOKEN_TYPE, 60 * 24 * 60, TOKEN_KEY);
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("UID" , uid));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("SID" , chlId));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("AUDIO_RECV" , expire));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("AUDIO_SEND" , expire));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("VIDEO_RECV" , expire));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("VIDEO_SEND" , expire));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("TEXT_RECV" , expire));
		req.addStr2U32Prop(new ProtoReq.Str2U32Prop("TEXT_SEND" , expire));

		byte[] token = protoMgr.getYCTokenBin(req.getBytes());
		return token;
	}	
	
	/**
	 * State 1 stores the stream and subscribes the current view, which does nothing while no view
	 * exists but keeps the info. State 2 shows the view. State 3 acts only on the stream that is
	 * currently linked.
	 */
	private void onVideoStreamInfo(YCMessage.VideoStreamInfo info)
	{
		switch( info.state )
		{
		case 1:
			videoStreamInfo = info;
			enableVideo(videoView, ACTION_SUBSCRIBE);
			break;
		case 2:
			if( videoView != null )
			{
				setVideoVisible(true);
			}
			break;
		case 3:
			if( info.streamId == videoStreamId && info.userGroupId == videoGroupId )
			{
				if( videoView != null )
				{
					setVideoVisible(false);
				}
				enableVideo(videoView, ACTION_UNSUBSCRIBE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Needs non-null videoView and classInfo.mCtrl. It tells the controller 18002 with arg1 1 for
	 * shown or 0 for hidden, by a direct call rather than through the queue.
	 */
	private void setVideoVisible(boolean visible)
	{
		videoView.setKeepScreenOn(visible);
		videoView.setVisibility(visible ? View.VISIBLE : View.GONE);
		Message msg = Message.obtain(handler,18002, visible?1:0,0);
		classInfo.mCtrl.handleMessage(msg);
		msg.recycle();
	}
	
	private void clearVideoView()
	{
		// Unsubscribes before removing the view, while the view is still held. REMOVE_VIEW already
		// clears videoView.
		enableVideo(videoView,ACTION_UNSUBSCRIBE);
		enableVideo(videoView,ACTION_REMOVE_VIEW);
		if( videoView != null )
		{
			videoView = null;
		}
	}
	
	private void subscribeVideo(YCVideoView videoView, YCMessage.VideoStreamInfo info)
	{
		if( videoView != null && info != null )
		{
			// Skips the stream that is already linked. When switching, it first unlinks the old
			// stream; for example, moving from group 3 stream 9 to group 3 stream 10 stops 9 and
			// then starts 10.
			if( videoGroupId != info.userGroupId || videoStreamId != info.streamId )
			{
				if( videoGroupId != 0 )
				{
					unsubscribeVideo(videoView);
				}
				videoGroupId = info.userGroupId;
				videoStreamId = info.streamId;
				videoView.linkToVideo(videoGroupId, videoStreamId);
				media.requestMethod(new YCMediaRequest.YCStartSubscribeVideo(videoGroupId, videoStreamId));
			}
		}
	}
	
	private void unsubscribeVideo(YCVideoView videoView)
	{
		if( videoGroupId != 0 && videoStreamId != 0 && videoView != null )
		{
			videoView.unlinkFromVideo(videoGroupId, videoStreamId);
			media.requestMethod(new YCMediaRequest.YCStopSubscribeVideo(videoGroupId, videoStreamId));
			// Resetting to 0 lets a later subscribe to the same stream pass the change check.
			videoGroupId = videoStreamId = 0;
		}
	}	
	
	public void enableVideo(SurfaceView video, int action)
	{
		log.info("enableVideo:" + action);
		
		YCMessage.VideoStreamInfo info = videoStreamInfo;
		
		switch( action )
		{
		case ACTION_ADD_VIEW:
			// A second view is ignored while one is held. Before the channel is joined the view is
			// only stored, and loginMedia attaches it later.
			if( videoView == null )
			{
				videoView = (YCVideoView) video;
				if( yySid != 0 )
				{
					if( info != null )
					{
						setVideoVisible(true);
					}
					media.requestMethod(new YCMediaRequest.YCAddVideoView(videoView));
					subscribeVideo((YCVideoView) video, info);
				}
			}
			break;
		case ACTION_SUBSCRIBE:
			subscribeVideo((YCVideoView) video,info);
			break;
		case ACTION_UNSUBSCRIBE:
			// Forgetting the stream stops a later ADD_VIEW from resubscribing it.
			videoStreamInfo = null;		
			unsubscribeVideo((YCVideoView) video);
			break;
		case ACTION_REMOVE_VIEW:
			if( videoView != null )
			{
				// The view is kept in tmp because the field is cleared before unsubscribing, and
				// unsubscribeVideo needs the view to unlink.
				YCVideoView tmp = videoView;
				media.requestMethod(new YCMediaRequest.YCRemoveVideoView(videoView));
				videoView = null;
				unsubscribeVideo(tmp);
			}
			break;
		}
	}
	
	// media SDK configuration: key -> value
	public static Map<Integer, Integer> buildConfigs()
	{
		// A new map is built on each call; init passes it to the engine with YCSetConfigs.
		Map<Integer, Integer> configs = new HashMap<Integer, Integer>();
		configs.put(0, 1);
		configs.put(11, 350);
		configs.put(12, 800);
		configs.put(14, 700);
		configs.put(13, 1200);
		configs.put(15, 1);
		
		configs.put(101, 1);
		configs.put(106, 100);
		configs.put(201, 2);
		configs.put(202, 200);
		
		return configs;
	}
}

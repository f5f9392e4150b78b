package com.telnevia.b2s.course;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.telnevia.talkcore.core.FileLogger;
import com.telnevia.talkcore.core.Logger2;

import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.frame.PageHost;
import app.player.PlayerConstants;
import com.telnevia.b2s.dub.AsyncMediaPlayer;

import java.io.File;
import java.util.ArrayList;

public class AIPlayerMgr implements DownloadCallbacks,DownloadCallbacks.PostUiCallback,PlayerConstants.PlaybackListener{
	/**
	 * Slots in insertion order; a slot's position in this list equals its index and the middle
	 * token of its download ids, which indexOfItem relies on.
	 */
	private ArrayList<PlaySlot> items=new ArrayList<PlaySlot>(4);
	/**
	 * One cursor is shared by every slot: locate and advance overwrite fileIndex and offsetInFile,
	 * so each slot's values must be used before the next slot is located.
	 */
	private PlayCursor cursor;
	
	/**
	 * Every UI message has what set to MsgUiHandle and carries one of the following codes in arg1.
	 */
	public static final int MsgUiHandle=16200;
	public static final int MsgAllFinish=MsgUiHandle+1;
	public static final int MsgSurfaceShow=MsgUiHandle+2;
	public static final int MsgPlayState=MsgUiHandle+3;
	/**
	 * Values written to PlaySlot.statusText.
	 */
	public static final String 老师还未到="老师还未到";
	public static final String 课程已结束="课程已结束";
	/**
	 * Maps wall-clock time to a file and a millisecond offset inside it.
	 */
	public static class PlayCursor {
		public int fileIndex=-1,offsetInFile=-1;
		private long startTime;
		private int segDurMs=-1,totalMs=-1;// 分段时长，总历时
		public PlayCursor(long futureTime,int segDur){
			startTime=futureTime;
			segDurMs=segDur;
			
		}	
		public void setStartTime(long timestamp){
			startTime=timestamp;
		}
		/**
		 * Samples elapsed time into totalMs. With a fixed segment length it also sets the position
		 * and returns false; for example, segDurMs 10000 with 25000 ms elapsed gives fileIndex 2
		 * and offset 5000. Otherwise it returns true, meaning the caller must locate each slot by
		 * its part durations. Before the start time, Java's truncating division yields fileIndex 0
		 * with a negative offset.
		 */
		public boolean updatePosition(){
			totalMs=elapsedMs();
			if(segDurMs>0){
				fileIndex=totalMs/segDurMs;
				offsetInFile=totalMs-fileIndex*segDurMs;
				return false;
			}else
				return true;
		}
		/**
		 * Uses totalMs from the last updatePosition, so that call must come first. A null partDurs
		 * or a negative offset (time before the start or past the last part) sets fileIndex to -1,
		 * which isFinished reports as done.
		 */
		public boolean locate(PlaySlot slot){
			if(slot.partDurs==null){
				fileIndex=-1;
				offsetInFile=-1;
				return false;
			}
			offsetInFile=slot.calcPartPosition(totalMs);
			if(offsetInFile<0){
				fileIndex=-1;
				return false;
			}
			fileIndex=slot.partCursor;
			return true;
		}
		public boolean isFinished(PlaySlot slot){
			return (fileIndex<0||fileIndex>=slot.paths.size());
		}
		/**
		 * Moves to the following file at offset 0. The slot is read only when there is no fixed
		 * segment length, which lets start pass null in the fixed case; past the slot's last part
		 * both fields become -1.
		 */
		public void advance(PlaySlot slot){
			if(segDurMs>0){
				++fileIndex;
				offsetInFile=0;
			}else {
				if(slot.partCursor+1>=slot.paths.size()){
					offsetInFile=-1;
					fileIndex=-1;
				}else{
					fileIndex=slot.partCursor+1;
					offsetInFile=0;
				}
			}
		}
		/**
		 * Narrowed to int, so the result is negative while the start time lies in the future.
		 */
		public int elapsedMs(){
			return (int)(System.currentTimeMillis()-startTime);
		}
	}
	private Handler.Callback uiCallback;
	private boolean playAllFinished=false;
	/**
	 * Runs the callback synchronously on the calling thread rather than through a Handler queue;
	 * arg2 carries the file index and obj the slot.
	 */
	private void notifyUi(int msgId,int playIndex,PlaySlot slot){
		if(uiCallback!=null){
			log("NotifyUI msg="+msgId+", flag="+playIndex+", playingIndex="+slot.playingIndex+"，"+" downingIndex="+slot.downingIndex);
			Message msg=Message.obtain();
			msg.what=MsgUiHandle;
			msg.arg1=msgId;
			msg.arg2=playIndex;
			msg.obj=slot;
			uiCallback.handleMessage(msg);
		}
	}
	private boolean started=false;
	/**
	 *	播放状态修改 暂停或停止
	 */
	@Override
	public boolean onStateChanged(String tag, int state) {
		// Only states 4 and 8 end the current file; other states are ignored and true is still
		// returned.
		if(state==4||state==8){
			int index=indexOfItem(tag);
			if(index>-1){
				PlaySlot slot=items.get(index);
				int pos=slot.playingIndex;
				notifyUi(MsgPlayState,pos,slot);
				// Cleared before allSlotsIdle runs, so this slot counts as busy only if it is
				// still downloading.
				slot.playingIndex=-1;
				pos++;
				if(pos>=slot.paths.size()){
					log("onPlayStateChange 所有文件已播完");
					slot.statusText=课程已结束;
					if(allSlotsIdle())
						playAllFinished=true;
					notifyUi(MsgAllFinish,0,slot);
				}else if(slot.downingIndex==-1){
					String downId2=slot.fileName(pos);
					File f2=new File(cacheDir,downId2+".mp4");
					// The seek offset comes from the shared cursor, but the file played is pos,
					// the one after the file that just stopped.
					if(cursor.updatePosition())
						cursor.locate(slot);
					log("onPlayStateChange 直接播放 downId="+downId2+", seekMs="+cursor.offsetInFile);
					slot.startPlay(pos,downId2,f2,cursor.offsetInFile);
					pos++;
					downId2=slot.fileName(pos);
					if(downId2!=null){
						log("onPlayStateChange 有后续资源要下载, downId="+downId2);
						f2=new File(cacheDir,downId2+".mp4");
						slot.startDownload(pos, urlBase, downId2, f2,this);
					}else{
						log("onPlayStateChange 所有视频已下完");
					}
				}else{
					log("onPlayStateChange 正在下载 等 这里会卡");
				}
			}
		}
		return true;
	}
	/**
	 * 播放期间进度更新 暂无用
	 */
	@Override
	public boolean onProgressChanged2(String tag, int state, int current,
			int total) {
		return true;
	}
	@Override
	public boolean onPostDownload(DownloadTask task, boolean isSuccess) {
		// The downloaded file is committed only on success, and the return value echoes that
		// result.
		if(isSuccess)
			DownloadCallbacks.CommitFileCallback.commitFile(task);
		return isSuccess;
	}
	@Override
	public boolean onPostUI(DownloadTask task, boolean isSuccess) {
		// tag2 is the download id, such as "ai_1_3", whose middle token selects the slot.
		DownloadManager.cancel(task.tag2);
		String downId=task.tag2;
		if(isSuccess){
			int index=indexOfItem(downId);
			if(index>-1){
				PlaySlot slot=items.get(index);
				// Playback is running, so the finished file waits in the cache until
				// onStateChanged plays it when the current file stops.
				if(slot.playingIndex>-1){
					log("onPostUI 正在播放 不再操作 等 这里说明下载很顺 比播放快多了 downId="+downId);
					slot.downingIndex=-1;
					return isSuccess;
				}else {
					log("onPostUI 立即播放 并下载下一个");
					if(cursor.updatePosition())
						cursor.locate(slot);
					// The finished file is played only if it is still the one the clock asks for;
					// the cursor then advances and the following file is prefetched.
					if(cursor.fileIndex==slot.downingIndex){
						log("onPostUI 当前下载完的正好要播");
						slot.downingIndex=-1;
						notifySurfaceShow(slot);
						slot.startPlay(cursor.fileIndex,downId,task.file2,cursor.offsetInFile);
						cursor.advance(slot);
						String downId2=slot.fileName(cursor.fileIndex);
						if(downId2!=null){
							log("onPostUI 有后续资源要下载, fileIndex="+cursor.fileIndex+", downId="+downId2);
							File f2=new File(cacheDir,downId2+".mp4");
							slot.startDownload(cursor.fileIndex,urlBase, downId2, f2,this);
						}else{
							log("onPostUI 所有视频已下完");
						}
					}else{
						slot.downingIndex=-1;//刚下完 立即尝试继续下载
						downId=slot.fileName(cursor.fileIndex);//换成当前的；下个可能会卡住
						log("onPostUI 什么 这么快过期了 重新下载 这里播放器继续卡住 发个通知吧, downId="+downId);
						if(downId!=null){
							File f2=new File(cacheDir,downId+".mp4");
							slot.startDownload(cursor.fileIndex,urlBase, downId, f2,this);
						}
					}
				}
			}
		}else{
			log("onPostUI 下载失败");
			int index=indexOfItem(downId);
			if(index>-1){
				PlaySlot slot=items.get(index);
				// A failed file is skipped and the file after it is fetched.
				int next=slot.downingIndex+1;
				slot.downingIndex=-1;
				String downId2=slot.fileName(next);
				if(downId2!=null){
					log("onPostUI 下载失败，有后续资源要下载, fileIndex="+next+", downId="+downId2);
					File f2=new File(cacheDir,downId2+".mp4");
					slot.startDownload(next,urlBase, downId2, f2,this);
				}else{
					log("onPostUI 下载失败，所有视频已下完");
				}
			}
		}
		return isSuccess;
	}
	/**
	 * True when no slot is playing or downloading; null slots are skipped.
	 */
	private boolean allSlotsIdle(){
		for(PlaySlot s:items){
			if(s!=null&&(s.playingIndex>-1||s.downingIndex>-1))
				return false;
		}
		return true;
	}
	private int indexOfItem(String downId){
		try {
			String [] arr=downId.split("_");
			if(arr.length!=3)
				return -1;
			int index=Integer.parseInt(arr[1]);
			if(index>=items.size())
				return -1;
			else 
				return index;
		} catch (Exception e) {
		}
		return -1;
	}
	private String urlBase;
	private File cacheDir;
	
	public Logger2 logger=new Logger2().configure(false, null, "AIPlayerMgr");
	private PageHost parentFragment;
	/**
	 * Must run before start: it creates the cursor from the local start time and the segment
	 * length (0 or less selects per-slot part durations), and creates cacheDir if it is missing.
	 */
	public void init(PageHost parentFragment,long startTimeLocal, String basePath,File cacheDir,int singleMs,Handler.Callback cb){
		log("init startTime=+"+(startTimeLocal)+" , urlBase="+basePath+", cache="+cacheDir.getAbsolutePath() +", dur="+singleMs);
		this.parentFragment=parentFragment;
		urlBase=basePath;
		cursor=new PlayCursor(startTimeLocal, singleMs);
		this.cacheDir=cacheDir;
		if(this.cacheDir!=null&&!this.cacheDir.exists())
			this.cacheDir.mkdirs();
		uiCallback=cb;
	}
	/**
	 * 重设开始时间
	 */
	public void resetStartTime(long serverTime){
		if(cursor==null)
			return;
		cursor.setStartTime(serverTime);
	}
	/**
	 * Creates a slot whose player reports back to this manager and returns its index, which
	 * setDisplay and setHolderIndex expect. partLengths are seconds per file.
	 */
	public int addItem(ArrayList<String> filePaths,ArrayList<String> partLengths){
		PlaySlot item=new PlaySlot(parentFragment);
		item.player=new AsyncMediaPlayer();
		item.player.setListener(this);
		item.partDurs=item.parseDurations(partLengths);
		item.paths=filePaths;
		item.index=items.size();
		log("createItem index="+item.index+", paths="+filePaths.size());
		items.add(item);
		return item.index;
	}
	/**
	 * Sets which video holder shows the slot at index.
	 */
	public void setHolderIndex(int index,int holderIndex){
		if(index<items.size()){
			PlaySlot slot=items.get(index);
			if(slot==null)
				return;
			slot.holderIndex=holderIndex;
		}
	}
	/**
	 * Returns the index, or -1 if the index is out of range or the slot's player has been
	 * released.
	 */
	public int setDisplay(int index,SurfaceHolder display){
		if(index<items.size()){
			PlaySlot item=items.get(index);
			if(item.player==null)
				return -1;
			log("setDisplay index="+index);
			item.player.setDisplay(display);
			return index;
		}
		return -1;
	}
	
	public void onResume(){
		log("onResume Home键或重新切回应用内");
		for(PlaySlot item:items){
			if(item==null)
				continue;
			item.resume();
		}
	}
	public void onPause(){
		log("onPause Home键切换到首页或者其他应用");
		for(PlaySlot item:items){
			if(item==null)
				continue;
			item.pause();
		}
	}
	public void setVolume(float v){
		for(PlaySlot item:items){
			if(item==null)
				continue;
			item.setVolume(v);
		}
	}
	/**
	 * Cancels each slot's download and releases its player; after clearing, no download id
	 * resolves to a slot.
	 */
	public void destroy(){
		log("destroy AIPlayerMgr退出");
		for(PlaySlot item:items){
			if(item==null)
				continue;
			item.release();
		}
		items.clear();
	}
	public void start(){
		log("start 方法开始");
		// 未分段时需按每一路的片段时长定位
		boolean perSlot=cursor.updatePosition();
		// Counted so the method can stop early once every slot is done.
		int finishCount=0;
		for(PlaySlot slot:items){
		if(perSlot)cursor.locate(slot);
			if(cursor.isFinished(slot)){
				log("start 这一路都播完了");
				++finishCount;
				continue;
			}
			// The first pass plays or fetches the file for the current moment.
			String downId=slot.fileName(cursor.fileIndex);
			File f=new File(cacheDir,downId+".mp4");
			if(f.exists()){
				log("start 直接播放 downId="+downId);
				notifySurfaceShow(slot);
				slot.startPlay(cursor.fileIndex,downId,f,cursor.offsetInFile);
				
			}else{
				log("start 下载后再播放 downId="+downId);
				slot.startDownload(cursor.fileIndex, urlBase, downId, f,this);
			}
		}
		if(finishCount==items.size()){
			log("start 所有路都播完了");
			return;
		}
		log("start 预备下一个的下载");
		// In fixed-segment mode the shared index advances once for all slots; otherwise each slot
		// advances from its own partCursor below.
		if(!perSlot)
			cursor.advance(null);
		for(PlaySlot slot:items){
			// A slot still downloading its current file gets no prefetch here; onPostUI fetches
			// its next file later.
			if(slot.downloadTask!=null)
				continue;
			if(perSlot)
				cursor.advance(slot);
			if(cursor.isFinished(slot)){
				log("start 这一路都播完了2");
				continue;
			}
			String downId=slot.fileName(cursor.fileIndex);
			File f=new File(cacheDir,downId+".mp4");
			// A cached next file needs nothing now; onStateChanged plays it when the current one
			// stops.
			if(f.exists()){
				log("start 已经存在 可以等一等 downId="+downId);
			}else{
				log("start 下载后再播放, downId="+downId);
				slot.startDownload(cursor.fileIndex,urlBase, downId, f,this);
			}
		}
	}
	/**
	 * One track: its file paths, its player, optional part durations, and the indices being played
	 * and downloaded, where -1 means none.
	 */
	public static class PlaySlot{
		public String statusText;
		public int holderIndex;
		
		public int index;
		public int [] partDurs;//课程的时长
		/**
		 * accumMs is the start time of part partCursor; it is kept between calls so forward
		 * lookups resume where the last one ended.
		 */
		public int accumMs=0,partCursor=0;
		private ArrayList<String> paths;
		private AsyncMediaPlayer player;
		private DownloadTask downloadTask;
		private PageHost parentFragment;
		public PlaySlot(PageHost parentFragment){this.parentFragment=parentFragment;}
		public int playingIndex=-1,downingIndex=-1;
		
		/**
		 * Returns the offset inside the part that contains totalMs and leaves partCursor on that
		 * part. With partDurs {10000, 20000} and totalMs 25000 it skips part 0 and returns 15000
		 * with partCursor 1, while 35000 runs past the end and returns -1. A totalMs earlier than
		 * accumMs restarts from part 0.
		 */
		public int calcPartPosition(int totalMs){
			if(partDurs==null){
				log("calcDur >>> partDurs = null");
				return -1;
			}
			if(accumMs>totalMs){
				accumMs=0;
				partCursor=0;
			}
			int offset=totalMs-accumMs;
			for(;partCursor<partDurs.length;){
				if(offset<partDurs[partCursor])
					return offset;
				accumMs+=partDurs[partCursor];
				offset-=partDurs[partCursor];
				++partCursor;
			}
			return -1;
		}
		public void release(){
			if(downloadTask!=null){
				DownloadManager.cancel(downloadTask.tag2);
				downloadTask=null;
			}
			if(player!=null){
				player.release();
				player=null;
			}
		}
		public void setVolume(float v){
			if(player!=null)
				player.setVolume(v);
		}
		/**
		 * Out-of-range indices are ignored; otherwise downingIndex is set before the download
		 * starts.
		 */
		public void startDownload(int index,String urlBase,String downId,File f,DownloadCallbacks.PostDownloadCallback cb){
			if(index<0||index>=paths.size())
				return;
			downingIndex=index;
			String url=urlBase+paths.get(index);
			downloadTask=DownloadManager.startDownload(downId, url, f, cb);
		}
		/**
		 * Builds the download id that serves as both cache file name and slot key; returns null
		 * past the last file.
		 */
		public String fileName(int fileIndex){
			return (fileIndex<paths.size())?"ai_"+index+"_"+fileIndex:null;
		}
		/**
		 * playingIndex is set before the player opens, and seekMs is the start position.
		 */
		public void startPlay(int fileIndex,String downId,File file,int seekMs){
			playingIndex=fileIndex;
			player.open(file.getAbsolutePath(),downId, 1000000,seekMs);
		}
		
		public void resume(){
			if(player==null)
				return;
			player.resume();
		}
		/**
		 * 在首页或者其他系统应用的时候是要暂停的
		 */
		public void pause(){
			if(player==null)
				return;
			player.pause();
		}
		public void log(String msg){
			if(parentFragment==null)
				return;
			parentFragment.log(msg);
		}
	
	/**
	 * Converts decimal seconds to ms, so "2.5" becomes 2500. An unparsable entry becomes 20000,
	 * and a null or empty list returns null, which makes locate report the slot as finished.
	 */
	public int[] parseDurations(ArrayList<String> durs){
		if(durs==null||durs.size()==0)
			return null;
		int[] durs2=new int[durs.size()];
		for(int i=0;i<durs.size();++i){
			try {
				durs2[i]=(int)(Double.parseDouble(durs.get(i))*1000);
			} catch (Exception e) {
				e.printStackTrace();
				durs2[i]=20000;
			}
		}
		return durs2;
	}
}
	
	/**
	 * Ignored once playAllFinished has been set.
	 */
	public void notifySurfaceShow(PlaySlot pos){
		if(playAllFinished){
			log("notifySurfaceShow 已经播放完成, isPlayAllFinish="+playAllFinished);
			return;
		}
		notifyUi(MsgSurfaceShow,0,pos);
	}
	
	/**
	 * Sends this manager's log lines to the given sink.
	 */
	public void setLogListener(FileLogger listener){
		if(logger==null)
			return;
		logger.logSink=listener;
	}
	public void log(String msg){
		if(logger!=null)
			logger.log(msg);
	}
}

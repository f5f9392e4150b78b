/*
 * Runs a matching exercise in which the user links pictures in a left list to words in a right
 * list, then submits the pairing. loadArguments reads the task from TaskCache, fills both lists in
 * display order and redraws any saved answer. onItemClick sends each tap either to selectSide or
 * to finishLine, and resetSelection then clears the selection and updates the submit button. The
 * submit button sends the pairing over HTTP, and on success the answer is saved to the cache and a
 * result page opens.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.exercisebook.WxPicAdapter;
import com.telnevia.b2s.exercisebook.WxWordAdapter;
import com.telnevia.b2s.bean.task.DrawLineBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.DrawLineView;
import com.telnevia.b2s.view.GifView;
import com.gardenor.afast.utils.DimensionPixelUtil;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import z.store.ConfigStore.ConfigKey;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

/**
 * Taps on both lists arrive at onItemClick, while button and dialog clicks arrive at onClick; the
 * HTTP reply is handled by the two callbacks.
 */
public class WxDrawLineFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,ListConstants,HttpRequest.HttpCallback{
	
	/*
	 * 对话框ID
	 */
	/** 提示对话框 */
	public static final int DIALOG_TIP = 4600;
	/** 引导对话框 */
	public static final int DIALOG_GUIDE = 4601;//引导DialogFragment
	/** 确认离开对话框ID **/
	public static final int DIALOG_EXIT = 4602;	
	/** 微信作业题目 */
	private static final String PAGE_NAME = "微信作业题目";
	/*连线起点所在的一侧*/
	public static final int SIDE_NONE=-1;
	public static final int SIDE_PIC=0;
	public static final int SIDE_WORD=1;
	
	/** 作业ID*/
	private String homeworkId;
	/** 微信内容 */
	private TaskBeans.WXContent wxContent;
	/** 题目ID集合，用来取得题目 */
	private SparseArray<TaskBeans.WXQuestionDetail> questionDetails=new SparseArray<>();
	/** 图片Id */
	private List<Integer> picIds = new ArrayList<Integer>();
	/** 词语Id */
	private List<Integer> wordIds = new ArrayList<Integer>();
	/**答案*/
	private String answer=null;
	/**类型，为1时隐藏提交按钮*/
	private int type=0;
	/*词语ID对应的位置*/
	private SparseArray<Integer> wordPositions = new SparseArray<Integer>();
	/**连线图形View**/
	private DrawLineView lineView;	
	private ListView picList;
	private ListView wordList;
	/**图片题目Adapter**/
	private WxPicAdapter picAdapter=null;
	/**词语题目adapter**/
	private WxWordAdapter wordAdapter=null;
	/**当前起点：1表示words，0表示Pic，-1表示未选择*/
	private int mode=SIDE_NONE;

	/**正在连接的*/
	private DrawLineBean currentLine=null;
	private float startX;
	private float startYPending;
	private float endX;
	private float endYPending;
	/*选择的图片Id*/
	private Integer selectedPic=-1;
	/*选择的词语Id*/
	private Integer selectedWord=-1;
	/**
	 * Maps each picture id to the word id linked to it; its size against picIds decides whether
	 * the exercise counts as complete.
	 */
	private SparseArray<Integer> matched=new SparseArray<Integer>();
	/**
	 * Lines handed to lineView; finishLine removes the conflicting entries before adding a new
	 * one.
	 */
	private List<DrawLineBean> lines=new ArrayList<DrawLineBean>();
	private TextView submitButton;
	private GifView guideGif;
	private View guideView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		// The view is inflated and filled only once, so returning to this fragment reuses the same
		// view and selection state.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frg_task_wx_drawline, null);
			setTitle("连线题型");
			setTitleText("练习");
			initViews();
			loadArguments();
		}
		return rootView;
	}
	

	private void initViews(){
		lineView=(DrawLineView) findView(R.id.line_view);
		picList = (ListView) findView(R.id.lv_pic);
		wordList = (ListView) findView(R.id.lv_word);
		submitButton=(TextView) findView(R.id.btn_submit);
		picList.setOnItemClickListener(this);
		wordList.setOnItemClickListener(this);
	}
	
	
	private void loadArguments(){
		Bundle data=getArguments();
		if(data==null){
			return;
		}
		
		/*取得传值过来的所有数据*/
		homeworkId = data.getString("");
		type=data.getInt("type", 0);
		TaskBeans.TaskBean mTaskBean = TaskCache.getTask(homeworkId);
		if(mTaskBean!=null){
			wxContent = mTaskBean.weixinContent;
		}
		
		/*取得所有WXQuestionDetail题目*/
		if (wxContent != null) {
			ViewUtil.setText(rootView, R.id.tv_drawling_title, wxContent.wordingTitle);
			TaskBeans.Answer ser = wxContent.answer;
			// Falls back to the user answer stored with the task when no answer is already held.
			if (TextUtils.isEmpty(answer) && ser != null) {
				answer = ser.user;
			}
			ArrayList<TaskBeans.WXQuestionDetail> questions = wxContent.questionDetail;
			int size= questions==null?0:questions.size();
			if(size==0){
				return;
			}
			/* 取得所有题目为object */
			for (int i = 0; i < size; i++) {
				TaskBeans.WXQuestionDetail wxQueDetail = questions.get(i);
				if (wxQueDetail == null) {
					continue;
				}
				questionDetails.put(wxQueDetail.id, wxQueDetail);
			}
			
			// 从displaySequence取得图片顺序
			String pics = wxContent.displaySequence.pic;
			if (!TextUtils.isEmpty(pics)) {
				String[] pics2 = pics.split(",");
				for (int j = 0; j < pics2.length; j++) {
					try {
						int id = Integer.parseInt(pics2[j]);
						picIds.add(id);
					} catch (Exception e) {
					}
				}
			}
			
			String words = wxContent.displaySequence.word;
			if (!TextUtils.isEmpty(words)) {
				String[] words2 = words.split(",");
				for (int j = 0; j < words2.length; j++) {
					try {
						int id = Integer.parseInt(words2[j]);
						wordIds.add(id);
						// Stores the word's row in the right list so a word id can be turned into
						// a Y coordinate when saved lines are drawn.
						wordPositions.put(id, j);
					} catch (Exception e) {
					}
				}
			}
		}
		/*初始化适配器*/
		picAdapter=new WxPicAdapter(this, picIds, questionDetails);
		wordAdapter=new WxWordAdapter(this, wordIds, questionDetails);
		// The drawing surface is made as tall as the picture rows at 100dp each, so lines for
		// every row fit; with four pictures that is 400dp.
		lineView.setHeigt((int)(picIds.size()*DimensionPixelUtil.dip2px(getActivity(),100)));
		picList.setAdapter(picAdapter);
		wordList.setAdapter(wordAdapter);
		List<Integer> ansIntegers=new ArrayList<Integer>();
		// The saved answer lists one word id per picture, in picture display order.
		if(!TextUtils.isEmpty(answer)){
			String[] ansString=answer.split(",");
			for(int i=0;i<ansString.length;i++){
				try {
					int id=Integer.parseInt(ansString[i]);
					ansIntegers.add(id);
				} catch (Exception e) {
					
				}
			}
		}
		drawInitialLines(picIds, ansIntegers);
		showGuideIfNeeded();
		// Type 1 hides the submit button.
		if(type==1){
			ViewUtil.setVisibility(rootView, R.id.btn_submit, View.INVISIBLE);
		}
	}
	private void showGuideIfNeeded(){
		if(wxContent==null){
			return ;
		}
		//首次做题，弹出引导gif对话框
		ConfigKey key=new ConfigKey(WxSpacesFragment.GUIDE_PREFS_NAME);
		key.load();
		if(key.getBoolean(WxSpacesFragment.GUIDE_KEY_PREFIX+wxContent.category)){
			return;
		}
		if(guideView==null){
			guideView=View.inflate(rootView.getContext(), R.layout.dialog_task_wx_guide, null);
			ViewUtil.setClickListener(guideView, R.id.mBtnDlg, this);
			guideGif=(GifView) guideView.findViewById(R.id.mGf);
			guideGif.setGifResource(R.drawable.task_gif1);
			guideGif.start();//开始播放GIF
		}
		showDialog(DIALOG_GUIDE, guideView,true,R.style.NormalDialog);
		// The flag is written right after the dialog is shown, so the guide does not return even
		// if it is closed without tapping its button.
		key.putBoolean(WxSpacesFragment.GUIDE_KEY_PREFIX+wxContent.category, true);
		key.save(true);
	}
	
	/**
	 *根据已有答案绘制连线
	 */
	private void drawInitialLines(List<Integer> picList,List<Integer> words){
		// Pairs the i-th picture with the i-th answer word, and draws nothing unless both lists
		// have the same nonzero length.
		int size=picList==null?0:picList.size();
		int ssize=words==null?0:words.size();
		if(ssize==0 || ssize!=size){
			return;
		}
		for(int i=0;i<ssize;i++){
			DrawLineBean lineBean=new DrawLineBean();
			// The picture end sits 20dp left of the centre of the width inside 17dp margins; at
			// 1080px and 3x density that is (1080-102)/2-60 = 429px, and the word end is 549px.
			lineBean.startX=(screen.screenWidth-DimensionPixelUtil.dip2px(getActivity(), 17)*2)/2-DimensionPixelUtil.dip2px(getActivity(), 20);
			lineBean.endX=(screen.screenWidth-DimensionPixelUtil.dip2px(getActivity(), 17)*2)/2+DimensionPixelUtil.dip2px(getActivity(), 20);
			// Y is the centre of row i with 100dp rows; at 3x density, row 2 gives 2*300+150 =
			// 750px.
			lineBean.startY=i*DimensionPixelUtil.dip2px(getActivity(), 100)+DimensionPixelUtil.dip2px(getActivity(), 100)/2;
			int wordId=words.get(i);
			int picId=picList.get(i);
			int index=wordPositions.get(wordId,-1);
			// A word id missing from the display sequence gets neither a line nor a match.
			if(index==-1){
				continue;
			}
			matched.append(picId, wordId);
			lineBean.endY=index*DimensionPixelUtil.dip2px(getActivity(), 100)+DimensionPixelUtil.dip2px(getActivity(), 100)/2;
			lineBean.picId=picId;
			lines.add(lineBean);
		}
		//设置到图形view里面
		lineView.setLines(lines);
	}
	
	
	/**选择start点，包括图片和文字*/
	public void selectSide(int side,int position){
		// Tapping the same side again only moves the start point, and any earlier start
		// coordinates are overwritten.
		mode=side;
		if(side==SIDE_WORD){//右侧词语
			startX=(screen.screenWidth-DimensionPixelUtil.dip2px(getActivity(), 17)*2)/2+DimensionPixelUtil.dip2px(getActivity(), 20);
			startYPending=position*DimensionPixelUtil.dip2px(getActivity(), 100)+DimensionPixelUtil.dip2px(getActivity(), 100)/2;
			wordAdapter.setSelectedPosition(position);
			wordAdapter.notifyDataSetChanged();
		}else{//左侧图片
			startX=(screen.screenWidth-DimensionPixelUtil.dip2px(getActivity(), 17)*2)/2-DimensionPixelUtil.dip2px(getActivity(), 20);
			startYPending=position*DimensionPixelUtil.dip2px(getActivity(), 100)+DimensionPixelUtil.dip2px(getActivity(), 100)/2;
			picAdapter.setSelectedPosition(position);
			picAdapter.notifyDataSetChanged();
		}
		if(currentLine==null){
			currentLine=new DrawLineBean();
		}
		currentLine.startX=startX;
		currentLine.startY=startYPending;
	}
	
	
	/*已有起点时，点击的是终点，需要去除冲突*/
	public void finishLine(int side,int position){
		//终点是文字
		if(side==SIDE_WORD){
			endX=(screen.screenWidth-DimensionPixelUtil.dip2px(getActivity(), 17)*2)/2+DimensionPixelUtil.dip2px(getActivity(), 20);
			endYPending=position*DimensionPixelUtil.dip2px(getActivity(), 100)+DimensionPixelUtil.dip2px(getActivity(), 100)/2;
		}else{//终点是图片
			endX=(screen.screenWidth-DimensionPixelUtil.dip2px(getActivity(), 17)*2)/2-DimensionPixelUtil.dip2px(getActivity(), 20);
			endYPending=position*DimensionPixelUtil.dip2px(getActivity(), 100)+DimensionPixelUtil.dip2px(getActivity(), 100)/2;
		}
		currentLine.endX=endX;
		currentLine.endY=endYPending;
		// Lines are keyed by picture id whichever side the user tapped first, so matched and lines
		// stay in step.
		currentLine.picId=selectedPic;
		//需要去除掉已连过的
		Iterator<DrawLineBean> lineItem=lines.iterator();
		while(lineItem.hasNext()){
			DrawLineBean line=lineItem.next();
			// Each older line that isHasLine reports as clashing with the new one is dropped
			// together with its picture's match, so one picture or word does not keep two links.
			if(currentLine.isHasLine(line)){//与新连线冲突的需要除掉
				matched.remove(line.picId);
				lineItem.remove();
			}
		}
		
		lines.add(currentLine);
		currentLine=null;
		resetSelection();
	}
	
	/**
	 * 重置所有的选择
	 */
	private void resetSelection(){
		lineView.setLines(lines);
		matched.put(selectedPic, selectedWord);
		mode=SIDE_NONE;
		startYPending=-1;
		endYPending=-1;
		selectedWord=-1;
		selectedPic=-1;
		picAdapter.setSelectedPosition(-1);
		picAdapter.notifyDataSetChanged();
		wordAdapter.setSelectedPosition(-1);
		wordAdapter.notifyDataSetChanged();
		int target=picIds==null?0:picIds.size();
		int size=matched==null?0:matched.size();
		// The button turns green only once every picture has a match; the submit handler checks
		// the same count again.
		if(size<target){
			submitButton.setBackgroundResource(R.drawable.selector_gray_btn);
		}else{
			submitButton.setBackgroundResource(R.drawable.selector_green_btn);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.lv_word) {
			// The adapter item is the word id, not the row index; the row index goes on as the
			// position.
			selectedWord=(Integer) parent.getItemAtPosition(position);
			// When the mode is SIDE_PIC, a word tap completes the line started from a picture.
			if(mode==SIDE_NONE || mode==SIDE_WORD){//还没有起点，或者前一个是同样一侧
				selectSide(SIDE_WORD, position);
			}else{//不一样了，把他当成结束
				finishLine(SIDE_WORD, position);
			}
		}
		
		if(parent.getId()==R.id.lv_pic){
			selectedPic=(Integer) parent.getItemAtPosition(position);
			if(mode==SIDE_NONE || mode==SIDE_PIC){//还没有起点，或者前一个是同样一侧
				selectSide(SIDE_PIC, position);
			}else{//不一样了，把他当成结束
				finishLine(SIDE_PIC, position);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.btn_submit:
			if(!NetUtil.checkNet(rootView.getContext())){
				showToast(R.string.net_connect_exception);
				return;
			}
			StringBuilder sBuilder = new StringBuilder();
			int wrods = picIds==null ? 0 : picIds.size();
			int current = matched == null ? 0 : matched.size();
			// Refuses to send until the number of matches reaches the number of pictures.
			if(current<wrods){
				showToast("还有题目没有完成，完成后再提交吧");
				return;
			}
			// Builds the answer in picture display order, as word ids joined by commas with no
			// trailing comma, for example "7,3,5"; a picture with no match would give -1.
			for(int i = 0 ; i < wrods ; i++){
				int picId = picIds.get(i);
				int wordId = matched.get(picId,-1);
				if(i==wrods-1){
					sBuilder.append(wordId);
				}else{
					sBuilder.append(wordId).append(",");
				}
			}
			submitAnswer(sBuilder.toString());
			break;
		case R.id.mBtnDlg:
			dismissDialog(DIALOG_GUIDE);
			// Stops the guide GIF when the dialog is closed and drops the reference, so a later
			// tap on the same button returns early.
			if(guideGif==null){
				return;
			}
			guideGif.stop();
			guideGif=null;
			break;
		case R.id.mBtnCancel:
			Logger2.onEvent("作业_测试没有完成离开", "努力完成");//继续做题
			dismissDialog(DIALOG_EXIT);
			break;
		case R.id.mBtnOk:
			Logger2.onEvent("作业_测试没有完成离开", "确认离开");
			close(true);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	private void saveAnswer() {
		// Writes to the cache only when there is an answer, creating the Answer object when the
		// task has none yet.
		if (!TextUtils.isEmpty(answer) && wxContent != null) {
			TaskBeans.Answer a = wxContent.answer;
			if(a == null){
				a = new TaskBeans.Answer();
				wxContent.answer = a;
			}
			wxContent.answer.user = answer;
			TaskCache.saveContent(homeworkId,wxContent);
		}
	}
	
	
/**
 * 提交答案
 * @param ans 用逗号分隔的答案
 */
	public void submitAnswer(String ans){
		// The answer is stored before the request so that onHttpOK can save the same text to the
		// cache.
		this.answer=ans;
		/**不提交音频，给空值*/
		String audio = "";
		if (wxContent == null) {
			log(" mWXContent == null,无法提交作业");
			return;
		}
		Logger2.onEvent(PAGE_NAME, "提交");
		showLoading(true);
		HttpRequest req = new HttpRequest().setCallback(this);
		req.setUrl(ApiUrls.UPLOAD_WEIXIN_ANSWER_URL).addParam("homeworkId", homeworkId).addParam("category", wxContent.category).addParam("answer", ans).addParam("audio", audio);
		req.send(this);
	}



	@Override
	public void onHttpError(int id, int status, String message, Throwable e) {
		String exceptionMsg = TextUtils.isEmpty(message)?"提交练习失败":message;
		showToast(exceptionMsg);
		hideLoading();
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse data) {
		// The page is closed first, then the answer is cached and the result page is opened with
		// the homework id.
		hideLoading();
		close(true);//关闭当前页面
		if (wxContent==null) {
			return false;
		}
		saveAnswer();
		new IntentBuilder(this, new WxResultFragment()).put("id", homeworkId).start();
		return false;
	}
	
	
	
	@Override
	public boolean onBackPressed() {
		Logger2.onEvent(PAGE_NAME, "返回");
		// An unfinished pairing asks for confirmation through the exit dialog, whose buttons are
		// handled in onClick; otherwise the page closes. The method always returns true.
		int target=picIds==null?0:picIds.size();
		int size=matched==null?0:matched.size();
		if (size<target) {
			showExitDialog(DIALOG_EXIT,R.layout.dialog_double_button);
		}else {
			close(true);
		}
		return true;
	}
	

	/**
	 * 显示一个离开对话框
	 */
	private void showExitDialog(int dialogId,int layoutId) {
		// Does nothing before the view has been created.
		if (null == rootView) {
			return;
		}
		log("显示Dialog >>> " + dialogId);
		View view = View.inflate(rootView.getContext(), layoutId, null);
		ViewUtil.setText(view, R.id.mTvContent,"测试还没有完成哦!\n确定要离开吗？");
		showDialog(dialogId, view,false,R.style.NormalDialog);
	}
}

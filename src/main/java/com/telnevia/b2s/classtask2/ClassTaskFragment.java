/*
 * Shows a course's preview exercises (video, words, sentences, dialogue), lets the user open each
 * one, and tracks which are done. The flow runs onCreateView, then initViews, which reads the
 * course from the "data" argument. initData then loads the cached completion flags and requests
 * the task info, and on success onHttpOK calls showTaskInfo to fill the layout, set the red dots
 * and load the speech dictionary. An EVENT_TASK_REFRESH message with a TYPE_ constant in arg1
 * marks one part complete, re-caches the flags per course and, once all four are set, reports
 * completion to the server. The fields taskBean and taskComplete are shared by all these steps.
 */
package com.telnevia.b2s.classtask2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.classbean.ClassTaskBean;
import com.telnevia.b2s.bean.classbean.ClassTaskComplete;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.gardenor.afast.utils.NetUtil;

import java.io.File;

import z.store.ConfigStore;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.frame.SpeechRecorder;
import app.frame.Logger2;

/**
 * 课程预习练习
 */
public class ClassTaskFragment extends BaseTitleFragment implements ListConstants,HttpRequest.HttpCallback, ApiCodes {

    /**编号基数**/
    public static final int ID_BASE = 15600;
    /**网络：查询预习信息**/
    public static final int REQ_TASK_INFO = 15601;
    /**网络：完成预习**/
    public static final int REQ_TASK_COMPLETE = 15602;
    /**事件：刷新红点**/
    public static final int EVENT_TASK_REFRESH = 15603;
    /**类型：课前视频练习**/
    public static final int TYPE_VIDEO = 1;
    /**类型：单词**/
    public static final int TYPE_WORD = 2;
    /**类型：句子**/
    public static final int TYPE_SENTENCE = 3;
    /**类型：对话**/
    public static final int TYPE_TALK = 4;
    /**缓存：预习完成情况的key**/
    public static final String CACHE_KEY_TASK_COMPLETE = "class_task_complete";
    /**课程课表信息**/
    public CourseBeans.CourseBean courseBean = null;
    /**预习练习数据**/
    private ClassTaskBean taskBean;
    /**预习信息布局**/
    private LinearLayout infoLayout;

    /**预习完成情况**/
    private ClassTaskComplete taskComplete;
    
    /**
     * Builds the view only on the first call and returns the same rootView afterwards, so
     * initViews and initData run once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.frag_classtask_main, null);
            initViews();
            initData();
        }
        return  rootView;
    }

    /**
     * Parses the course from the "data" argument; without it the content is hidden and initData
     * later does nothing.
     */
    private void initViews(){
        Bundle bundle = getArguments();
        if(bundle != null){
            // The argument is a JSON string, turned back into a CourseBean here; absent arguments
            // leave courseBean null.
            courseBean = JsonWrapper.fromJson(bundle.getString("data"),CourseBeans.CourseBean.class);
        }
        infoLayout =  (LinearLayout)findView(R.id.mLlInfo);
        if (courseBean == null){
            setContentVisible(false);
            return;
        }
    }

    /**
     * Registers for message 19001 before anything else, so onMessage can later re-run
     * prepareAudio.
     */
    private void initData(){
        if (courseBean == null) return;
        //初始化音频事件
        registerEvent(19001);
        // Completion flags are cached per course under CACHE_KEY_TASK_COMPLETE plus courseId, e.g.
        // courseId 42 gives the key class_task_complete42; no cache entry leaves taskComplete for
        // showTaskInfo to create.
        taskComplete = JsonWrapper.fromJson(ConfigStore.PrefsStore.getString(CACHE_KEY_TASK_COMPLETE,CACHE_KEY_TASK_COMPLETE+courseBean.courseId), ClassTaskComplete.class);
        //查询预习练习信息
        requestTaskInfo();
    }

    /**
     * Each exercise entry logs an event and then does nothing until taskBean has loaded; the
     * loaded bean is passed on as JSON under "data".
     */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.mLlWord:    //单词
                Logger2.onEvent("预习题","单词");
                // Taps made before the info request succeeds are dropped here.
                if(taskBean ==null) return;
			 new PageHost.IntentBuilder(this, new ClassTaskWordFragment())
			 .put("data", JsonWrapper.toJsonString(taskBean)).start();
			break;
		case R.id.mLlSentence:    //对话(句子)
            Logger2.onEvent("预习题","对话");
            if(taskBean ==null) return;
			new PageHost.IntentBuilder(this, new ClassTaskSentenceFragment())
			 .put("data", JsonWrapper.toJsonString(taskBean)).start();
			break;
		case R.id.mLlTalk:        //语法  
            Logger2.onEvent("预习题","语法");
            if(taskBean ==null) return;
			new PageHost.IntentBuilder(this, new ClassTaskDialog())
			 .put("data", JsonWrapper.toJsonString(taskBean)).start();
			break;

            case R.id.mLlVideo:
                Logger2.onEvent("预习题","课前视频");
                // The video entry also needs a non-empty courseVideo URL; the task's isFinish
                // value is forwarded so the video screen knows the preview state.
                if(taskBean ==null || TextUtils.isEmpty(taskBean.courseVideo)) return;
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("videoUrl", taskBean.courseVideo);
                intent.putExtra("videoTitle", "观看预习视频");
                intent.putExtra("type", 1);
                intent.putExtra("isClassTaskComplete",taskBean.isFinish);
                startActivity(intent);
                break;
		default:
			super.onClick(v);
			break;
		}
    }

    /**
     * EVENT_TASK_REFRESH is only registered in showTaskInfo, after taskComplete has been set, so
     * the flag writes below act on a loaded object.
     */
    @Override
    public void onMessage(int what, int arg1, Object note) {
        switch (what){
            case EVENT_TASK_REFRESH:
                // arg1 picks the part: 1 video, 2 word, 3 sentence, 4 talk; any other value
                // changes no flag but still refreshes dots and re-caches.
                if(arg1 == TYPE_VIDEO) {
                    taskComplete.isVideoComplete = true;
                }else if(arg1 ==TYPE_WORD ){
                    taskComplete.isWordComplete = true;
                }else if(arg1 ==TYPE_SENTENCE){
                    taskComplete.isSentenceComplete = true;
                }else if(arg1 ==TYPE_TALK){
                    taskComplete.isTalkComplete = true;
                }
                // The updated flags are written back to the same per-course cache key read in
                // initData, so progress survives leaving the page.
                refreshRedDots();
                //更新缓存
                ConfigStore.PrefsStore.putString(CACHE_KEY_TASK_COMPLETE, CACHE_KEY_TASK_COMPLETE + courseBean.courseId, JsonWrapper.toJsonString(taskComplete));
                //完成操作
                if (taskComplete.isVideoComplete && taskComplete.isWordComplete && taskComplete.isSentenceComplete && taskComplete.isTalkComplete) {
                    //上报学生预习完成状态
                   submitTaskComplete();

                }
                break;
            // Message 19001 re-runs prepareAudio, rewriting and reloading the dictionary file for
            // the current task.
            case 19001:
                //初始化音频
                prepareAudio();
                break;
            default:
                super.onMessage(what, arg1, note);
                break;
        }

    }

    /**
     * 加载 课堂预习作业
     */
    private void requestTaskInfo(){
        // Without network the error view is shown in place of the info layout and no request is
        // sent.
        if(!NetUtil.checkNet(getActivity())){
            showErrorView(infoLayout,R.drawable.bg_net_error,"网络异常","点击重试",-1);
            return;
        }
        showLoading(true);
        // The task list is queried by appointment and textbook; the reply arrives in onHttpOK or
        // onHttpError under REQ_TASK_INFO.
        new HttpRequest()
                .setCallback(this)
                .setRequestCode(REQ_TASK_INFO)
                .addParam("appointId",courseBean.appointId)
                .addParam("textbookId", courseBean.textbookId)
                .setUrl(ApiUrls.PRE_COURSE_LIST_URL)
                .send(this);
    }


    /**
     * 上报学生预习完成情况
     */
    private void submitTaskComplete(){
        //上报学生预习完成情况
        showLoading(true);
        // Sent when all four completion flags are true; the result is shown only in the title
        // text.
        new  HttpRequest()
                .setCallback(this)
                .setRequestCode(REQ_TASK_COMPLETE)
                .addParam("courseId", courseBean.courseId)
                .addParam("appointId", courseBean.appointId)
                .addParam("textbookId", courseBean.textbookId)
                .setUrl(ApiUrls.ADD_PREVIEW_RECORD_URL)
                .send(this);
    }

    /**
     * A failed info request shows a retry view with the server message, or a default text when the
     * message is empty.
     */
    @Override
    public void onHttpError(int requestCode, int state, String message, Throwable e) {
        switch (requestCode){
            //查询课堂预习信息 失败
            case REQ_TASK_INFO:
                hideLoading();
                showErrorView(infoLayout,R.drawable.bg_net_error,TextUtils.isEmpty(message)?"查询作业信息失败":message,"点击重试",-1);
                break;
            //上报课堂预习 信息失败
            case REQ_TASK_COMPLETE:
                hideLoading();
                // A failed completion report only changes the title and leaves the cached flags as
                // they are.
                setTitleText("添加学员预习完成记录 >>> 失败");
                break;
            default:
                break;
        }
    }

    /**
     * The loading indicator is hidden first for every reply, and the branch is chosen by matching
     * response.code against the request-code constants.
     */
    @Override
    public boolean onHttpOK(String message, BaseResponse response) {
        hideLoading();
        switch (response.code){
            //查询课堂预习信息 成功
            case REQ_TASK_INFO:
                // A null "data" bean is handled like a failed request, showing the same retry
                // view.
                taskBean = response.getBean(ClassTaskBean.class,"data");
                if(taskBean == null){
                    showErrorView(infoLayout,R.drawable.bg_net_error,TextUtils.isEmpty(message)?"查询作业信息失败":message,"点击重试",-1);
                    break;
                }

                //显示作业信息
                showTaskInfo();
                break;
            //上报课堂预习 信息成功
            case REQ_TASK_COMPLETE:
                setTitleText("添加学员预习完成记录 >>> 成功");
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 显示课堂作业信息
     */
    public void showTaskInfo(){
        // Stamps the course id onto the task bean before it is passed as JSON to the exercise
        // pages.
        infoLayout.setVisibility(View.VISIBLE);
        // Registering EVENT_TASK_REFRESH here means completion messages are only handled once task
        // data exists.
        taskBean.classTaskCourseId = courseBean.courseId;
        //判断上课前是否完成了预习

        registerEvent(EVENT_TASK_REFRESH);

        // isFinish 0 means the preview is not yet done, so dots follow the cached flags; any other
        // value hides all four dots.
        if(taskBean.isFinish ==0 ){
            //未完成
            if(taskComplete == null) taskComplete = new ClassTaskComplete();
            //设置红点
            refreshRedDots();
        }else {
            //如果已完成，则隐藏全部 红点
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvVideoRed, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvWordRed, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvSentenceRed, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvTalkRed, View.GONE);
        }
        //设置顶部title
        setTitles(null,taskBean.courseName,null);

        // Ensures taskComplete exists on both branches. A missing video, or an empty word,
        // sentence or dialogue list, marks that part complete and hides its entry. With only words
        // present, for example, a single word completion makes all four flags true and triggers
        // the report.
        if(taskComplete == null) taskComplete = new ClassTaskComplete();
         //判断课前视频是否存在
        if(TextUtils.isEmpty(taskBean.courseVideo)){
            taskComplete.isVideoComplete = true;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlVideo, View.GONE);
        }else{
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlVideo, View.VISIBLE);
        }
        //判断是否有 单词
        if(taskBean.prepWords == null || taskBean.prepWords.size() ==0){
            taskComplete.isWordComplete = true;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlWord, View.GONE);
        }else{
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlWord, View.VISIBLE);
        }
        // 判断是否有 句子
        if(taskBean.preSentences == null || taskBean.preSentences.size() ==0){
            taskComplete.isSentenceComplete = true;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlSentence, View.GONE);
        }else{
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlSentence, View.VISIBLE);
        }
        //判断是否有 对话
        if(taskBean.dialogue == null || taskBean.dialogue.size() ==0){
            taskComplete.isTalkComplete = true;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlTalk, View.GONE);
        }else{
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlTalk, View.VISIBLE);
        }

        //初始化音频
        prepareAudio();
    }

    /**
     * 初始化音频引擎
     */
    private void prepareAudio(){
        // 音频的词典
        File dict = StoragePaths.getClassTaskDicFile(taskBean.courseId);
        // Writes the task's yinJie text to a per-course dictionary file, whose path is then handed
        // to the shared SpeechRecorder instance.
        StoragePaths.writeFile(taskBean.yinJie, dict.getAbsolutePath());
        //准备音频引擎
        SpeechRecorder.getInstance().loadDictionary(dict.getAbsolutePath());
    }

    /**
     * 刷新预习作业红点
     */
    private void refreshRedDots(){
        //  作业是否完成的  红点
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvVideoRed, taskComplete.isVideoComplete? View.GONE : View.VISIBLE);
        // Each dot is visible exactly while its flag is false; the four lines read the same
        // taskComplete, so it must be non-null here.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvWordRed, taskComplete.isWordComplete ? View.GONE : View.VISIBLE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvSentenceRed, taskComplete.isSentenceComplete ? View.GONE : View.VISIBLE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvTalkRed, taskComplete.isTalkComplete ? View.GONE : View.VISIBLE);
    }

    /**
     * Hiding the error view here also sends a new info request, which is how "点击重试" retries.
     */
    @Override
    public void hideErrorView() {
        super.hideErrorView();
        //重试
        requestTaskInfo();
    }
}

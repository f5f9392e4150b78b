/*
 * Shows a teacher's view of one student's dubbing assignment, building on DubDetailFragment with a
 * title, a collapsible introduction, a red-flag award button and a comment list. init wires the
 * header views, updateHeader fills them once dubDetail and teacher are known, and requestComments
 * pages the comment list. Requests go out through HttpRequest with this fragment as callback, so
 * onHttpOK and onHttpError tell replies apart by their codes. The intro's line count is checked
 * later through sendMessage and onMessage, after layout.
 */
package com.telnevia.b2s.dub;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import app.frame.PageHost.IntentBuilder;
import app.frame.Logger2;
import app.frame.ViewHelper;

/**教师查看配音作业页*/
public class PersonDubTeaFragment extends DubDetailFragment {

    /**
     * Local event codes start at this offset so they stay apart from the request codes 7201 and
     * 7202 used below.
     */
    public static final int EVENT_BASE = 10000;
    /** 简介行数检查事件 */
    public static final int EVENT_LINE_COUNT = EVENT_BASE+1;
    /** 发红旗 */
    public static final int EVENT_AWARD_FLAG = EVENT_BASE+2;


    private CustomTextView titleView;
    private CustomTextView introView;
    /** 小红旗 */
    private CustomTextView redFlagView;
    private ImageView toggleView;

    @Override
    protected void init() {
        // Assigned before super.init so the tag is already set when the base initialisation runs;
        // every Logger2.onEvent call here reports under it.
        statTag = "统计_老师配音作业";
        super.init();

        log("PersonDubTeaFrag >>> initView");

        redFlagView = (CustomTextView) findView(R.id.mTvRedFlag);

        // Title, intro and toggle live in the list header, so they are looked up on headerView
        // rather than on the root view.
        titleView = (CustomTextView) headerView.findViewById(R.id.tv_title);
        introView = (CustomTextView) headerView.findViewById(R.id.tv_intro);
        toggleView = (ImageView) headerView.findViewById(R.id.iv_toggle);

        ViewHelper.ViewUtil.setVisibility(headerView, R.id.mRlTitle, View.VISIBLE);

        // INVISIBLE rather than GONE, so the comment entry is hidden but still takes up its layout
        // space.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.fl_comment, View.INVISIBLE);

        redFlagView.setVisibility(View.VISIBLE);

        commentAdapter.setMode(1);
    }

    @Override
    protected void requestComments() {
        if(NetUtil.checkNet(getContext())) {
            // A non-zero lastData means a later page is being fetched, so only those loads are
            // logged as pagination.
            if(lastData != 0) {
                Logger2.onEvent(statTag, "评论列表分页加载");
            }

            if(!isLastPage) {
                HttpRequest request = new HttpRequest();
                request.setUrl(ApiUrls.USER_DUB_INFO_URL)
                        .setRequestCode(7201)
                        .setCallback(this)
                        .addParam("dubId", dubId)
                        .addParam("lastData", lastData)
                        .addParam("taskId", taskId)
                        ;

                // params
                showLoading(comments.size() == 0);
                // The filter and viewer ids are sent only when non-empty; otherwise the server
                // receives no such parameter at all.
                if(!TextUtils.isEmpty(filterUserId)) {
                    request.addParam("filterUserId", filterUserId);
                }
                if(!TextUtils.isEmpty(viewUserId)) {
                    request.addParam("viewUserId", viewUserId);
                }
                request.send(this);
            }
        } else {
            // Offline with no detail loaded, the error page is shown. Once detail exists, only the
            // list's refresh and load-more indicators are stopped.
            if(dubDetail == null) {
                showNetError(true);
            } else {
                listView.stopRefresh(null);
                listView.stopLoadMore();
            }
        }
    }

    /** 给学生奖励小红旗 */
    private void awardRedFlag() {
        if(!NetUtil.checkNet(rootView.getContext())){
            showToast(Integer.valueOf(R.string.net_connect_exception));
        }else{
            // Uses EVENT_AWARD_FLAG as the request code so onHttpError can pick out a failed
            // award. The student is identified by viewUserId.
            HttpRequest request = new HttpRequest().setRequestCode(EVENT_AWARD_FLAG);
            request.setUrl(ApiUrls.REWARD_RED_FLAG_BY_TEACHER_URL)
                    .setCallback(this);

            // 参数
            request.addParam("taskId", taskId).addParam("studentId",viewUserId).send(this);
        }
    }

    @Override
    protected void updateHeader() {
        super.updateHeader();

        if(dubDetail == null) return;

        titleView.setText(dubDetail.title);
        introView.setText(dubDetail.content);

        // Deferred by 100 ms so the intro has been laid out before onMessage reads its line
        // count; an unlaid-out TextView reports 0 lines and the toggle would always be hidden.
        sendMessage(EVENT_LINE_COUNT, 0, null, 100);

        if(teacher == null) return;

        // With a flag already awarded, the click listener is removed so a second award cannot be
        // sent from this button.
        if(teacher.isAwardFlag == 1) {
            redFlagView.setSelected(true);
            redFlagView.setOnClickListener(null);
            redFlagView.setText("已奖励小红旗");
        } else {
            redFlagView.setText("奖励小红旗");
            redFlagView.setSelected(false);
            redFlagView.setOnClickListener(this);
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();

        // Compares the response's own code with EVENT_AWARD_FLAG. On a match the button is marked
        // selected and its listener removed, but the label is left unchanged.
        if (response.code == EVENT_AWARD_FLAG) {
            redFlagView.setSelected(true);
            redFlagView.setOnClickListener(null);
        }

        return super.onHttpOK(url, response);
    }

    @Override
    public void onHttpError(int requestCode, int error, String msg, Throwable e) {
        hideLoading();

        if (requestCode == EVENT_AWARD_FLAG) {
            // Falls back to a fixed failure text when the server gives no message.
            String message = TextUtils.isEmpty(msg)?"赠送小红旗失败":msg;
            showToast(message);
        }

        super.onHttpError(requestCode, error, msg, e);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped before any case runs, including the default that goes to
        // the base class.
        if(clickGuard.isFastClick())  return;

        switch (v.getId()) {
            case R.id.fl_comment:
            case R.id.mRlSofa:
                Logger2.onEvent(statTag, "评论按钮点击");
                log("点击评论按钮");
                break;
            case R.id.ll_like:
                Logger2.onEvent(statTag, "点赞按钮");
                // Toggles the like: a likeStatus of 1 sends -1 to remove it, and any other value
                // sends 1.
                new HttpRequest()
                        .setUrl(ApiUrls.SET_DUB_LIKE_URL)
                        .setRequestCode(7202)
                        .addParam("dubId", dubDetail.commentId)
                        .addParam("like",dubDetail.likeStatus == 1 ? -1: 1)
                        .setCallback(this)
                        .send(this);
                break;
            case R.id.mIvPhoto://头像
                log("点击评论头像");
                break;
            case R.id.rl_comment_root:
                Logger2.onEvent(statTag, "评论item点击");
                log("点击评论 item");
                break;
            case R.id.iv_close:
                Logger2.onEvent(statTag, "返回按钮");
                close(true);
                break;
            case R.id.tv_intro:
            case R.id.iv_toggle:
                Logger2.onEvent(statTag, "简介点击");
                // Selected means expanded. For example, a 6-line intro shows all 6 lines at a
                // limit of 10, and collapses back to 2 on the next click.
                boolean show = !toggleView.isSelected();
                toggleView.setSelected(show);
                if(show) {
                    introView.setMaxLines(10);
                } else {
                    introView.setMaxLines(2);
                }
                break;
            case R.id.mTvRedFlag:
                Logger2.onEvent(statTag, "奖励红旗");
                awardRedFlag();
                break;
            case R.id.tv_go_dub:
                Logger2.onEvent(statTag, "我要配音按钮点击");
                break;
            case R.id.mTvOriginalDub:
                Logger2.onEvent(statTag, "原配音");

                // Opens the video page for the same dubId with type 1.
                new IntentBuilder(this, new DubVideoFragment())
                        .put("id", dubId)
                        .put("type", 1)
                        .start();
                break;
            case R.id.fl_share:
                Logger2.onEvent(statTag, "分享按钮");
                // Sharing needs the loaded detail for its title, cover and link, so it does
                // nothing before the detail arrives.
                if(dubDetail == null)    return;

                Logger2.share(this, 3)
                        .setTitle(dubDetail.nickname + "同学完成的练习很棒，老师给你点个赞！")
                        .setContent(dubDetail.nickname+"的英语配音练习作品")
                        .setImage(dubDetail.videoCover)
                        .setUrl(dubDetail.shareUrl)
                        .setMode(1)
                        .setDialogLayout(R.layout.dialog_share)
                        .show()
                        ;
                break;
            default:
                super.onClick(v);
                break;
        }
    }


    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case EVENT_LINE_COUNT:
                // 简介不超过2行时隐藏展开按钮
                if(introView.getLineCount() <= 2) {
                    toggleView.setVisibility(View.INVISIBLE);
                } else {
                    toggleView.setVisibility(View.VISIBLE);
                    introView.setMaxLines(2);
                    toggleView.setSelected(false);
                }
                break;
            default:
                // Any other message goes to the base class.
                super.onMessage(what, arg1, obj);
                break;
        }
    }

}

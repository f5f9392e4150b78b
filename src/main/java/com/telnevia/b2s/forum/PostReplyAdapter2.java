/*
 * Builds the rows of a forum reply list, each showing one PostReplyBean with avatar, text, voice
 * bar, image, praise count and up to three preview replies. getView inflates or recycles a row and
 * hands it to a ReplyViewHolder, stored as the view's tag, which binds the bean and handles the
 * row's clicks. A praise click changes the bean and the row at once, then sends an HTTP request
 * whose callback either applies the server's count and status or undoes the change. The setters
 * for the log tag, share flag and share link should be called before rows are bound, because
 * bindData and onClick read those fields each time they run.
 */
package com.telnevia.b2s.forum;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import app.adapter.SelectableGroup;
import app.dialog.PromptDialog;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.EventCenter;
import app.frame.ViewHelper.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.MediaViewController;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

/**
 * 评论回复列表适配器
 */
public class PostReplyAdapter2 extends SelectableGroup<PostReplyBean> implements ListConstants {
    /**
     * Host page that starts CommentInfoFragment, shows toasts, supplies the Context for the
     * network check, and also acts as the click listener for each row's comment layout.
     */
    private PageHost frameHost;
    /**
     * Display options built once in the constructor and reused for every row's avatar and picture.
     */
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageOptions;
    private TimeFormatter dateFormatter;
    private int defaultWidth;
    /**
     * Passed to every Logger2.onEvent call; it stays null until setLogTag is called.
     */
    private String logTag;
    /**
     * When true, each row shows its share icon and arrow, and tapping the whole row no longer
     * opens the comment detail page.
     */
    private boolean showShare = false;//是否显示分享按钮
    private ShareLink shareLink;

    public PostReplyAdapter2(PageHost frameHost, MediaViewController exposureTracker) {
        this.frameHost = frameHost;
        // mediaController and items are fields of SelectableGroup; the list starts empty, so
        // getView binds nothing until data is added.
        this.mediaController = exposureTracker;

        items = new ArrayList<>();

        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, DensityUtil.dpToPx(20.0F));
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, 0, 0, 0, 0);
        dateFormatter = new TimeFormatter();

        defaultWidth = DensityUtil.dpToPx(95.0F);
    }

    /**
     * Returns this so it can be chained right after the constructor.
     */
    public PostReplyAdapter2 setLogTag(String logTag) {
        this.logTag = logTag;
        return this;
    }

    public void setShowShare(boolean b) {
        // Only affects rows when they are next bound or clicked; rows already on screen keep their
        // current icon visibility.
        this.showShare = b;
    }

    public void setShareLink(ShareLink shareLink) {
        this.shareLink = shareLink;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReplyViewHolder viewHolder;
        if (view == null) {
            // A new row gets its holder from bindViews, which stores it as the view's tag so that
            // later recycling can get it back through getTag.
            view = View.inflate(parent.getContext(), R.layout.item_forum_reply, null);
            viewHolder = new ReplyViewHolder();
            viewHolder.bindViews(view);
        } else {
            viewHolder = (ReplyViewHolder) view.getTag();
        }

        // The voice animation is hooked up whenever the selected position is bound, for both
        // newly inflated and recycled views.
        if (position == selectedPosition) {
            viewOptions.withViews(
                    (ImageView) view.findViewById(R.id.mIvLoading),
                    (ImageView) view.findViewById(R.id.mIvVoice)
            ).withModes(R.drawable.animation_list_voice, R.drawable.anim_voice03);
        }

        // Positions outside items are skipped, so such a row keeps whatever data it last showed.
        if (position >= 0 && position < items.size())
            viewHolder.bindData(position);

        return view;
    }

    /**
     * One holder per row view, reused as the view is recycled. It keeps the row's current position
     * and bean so that clicks and HTTP callbacks act on the data shown most recently.
     */
    private class ReplyViewHolder
            implements View.OnClickListener, HttpRequest.HttpCallback, ApiCodes {

        //view
        private RelativeLayout rootLayout;
        private View avatarLayout;
        private RecycleImageView avatarImage;
        private ImageView avatarBg;
        private CustomTextView nameText;
        private CustomTextView localText;
        private CustomTextView contentText;
        private LinearLayout praiseLayout;
        private LinearLayout commentLayout;
        private ImageView praiseIcon;
        private ImageView triangleIcon;//分享尖头图标
        private CustomTextView praiseNumText;
        private CustomTextView dateText;
        private CustomTextView floorText;
        /**
         * Always three slots, matching the three preview reply views in the layout; bindData fills
         * them in order and hides the ones it does not use.
         */
        private CustomTextView[] replyTexts;
        private CustomTextView checkAllText;
        private View replyLayout;
        private RecycleImageView picImage;
        private ImageView shareIcon;
        private ImageView extraIcon;
        private View voiceLayout;
        private CustomTextView timesText;
        private ImageView voiceIcon;
        private ImageView loadingIcon;
        private View divider;
        private PromptDialog dialog;
        private View checkAllLayout;
        private ImageView goodTagIcon;//精品标签

        //data
        private int position;
        private PostReplyBean bean;

        private void bindViews(View rootView) {
            rootView.setTag(this);

            rootLayout = (RelativeLayout) rootView.findViewById(R.id.mRlReplyRoot);
            avatarLayout = rootView.findViewById(R.id.mAvatarLayout);
            avatarImage = (RecycleImageView) avatarLayout.findViewById(R.id.mIvPhoto);
            avatarBg = (ImageView) avatarLayout.findViewById(R.id.mIvPhotoBg);
            nameText = (CustomTextView) rootView.findViewById(R.id.mTvName);
            localText = (CustomTextView) rootView.findViewById(R.id.mTvLocal);
            contentText = (CustomTextView) rootView.findViewById(R.id.mTvCom);
            praiseLayout = (LinearLayout) rootView.findViewById(R.id.mLlPraise);
            commentLayout = (LinearLayout) rootView.findViewById(R.id.mLlCom);
            praiseIcon = (ImageView) rootView.findViewById(R.id.mIvPraise);
            triangleIcon = (ImageView) rootView.findViewById(R.id.mIvTriangle);
            praiseNumText = (CustomTextView) rootView.findViewById(R.id.mTvPraiseNum);
            dateText = (CustomTextView) rootView.findViewById(R.id.mTvDate);
            floorText = (CustomTextView) rootView.findViewById(R.id.mTvFloor);

            CustomTextView replyText0 = (CustomTextView) rootView.findViewById(R.id.tv_reply0);
            CustomTextView replyText1 = (CustomTextView) rootView.findViewById(R.id.tv_reply1);
            CustomTextView replyText2 = (CustomTextView) rootView.findViewById(R.id.tv_reply2);
            replyTexts = new CustomTextView[]{replyText0, replyText1, replyText2};
            checkAllText = (CustomTextView) rootView.findViewById(R.id.tv_reply_check_all);
            replyLayout = rootView.findViewById(R.id.ll_reply);

            picImage = (RecycleImageView) rootView.findViewById(R.id.mIvPic);
            shareIcon = (ImageView) rootView.findViewById(R.id.mIvItemshare);
            voiceLayout = rootView.findViewById(R.id.mRlRecord);
            timesText = (CustomTextView) rootView.findViewById(R.id.mTvTimes);
            voiceIcon = (ImageView) rootView.findViewById(R.id.mIvVoice);
            loadingIcon = (ImageView) rootView.findViewById(R.id.mIvLoading);
            divider = rootView.findViewById(R.id.mView);
            checkAllLayout = rootView.findViewById(R.id.fl_check_all);
            goodTagIcon = (ImageView) rootView.findViewById(R.id.mIvGoodTag);

            voiceLayout.setOnClickListener(this);
            checkAllText.setOnClickListener(this);
            praiseLayout.setOnClickListener(this);
            // The comment layout goes to the host's listener, which can read the bean set as its
            // tag in bindData.
            commentLayout.setOnClickListener(frameHost);
            shareIcon.setOnClickListener(this);
            replyText0.setOnClickListener(this);
            replyText1.setOnClickListener(this);
            replyText2.setOnClickListener(this);
            rootView.setOnClickListener(this);
            rootLayout.setOnClickListener(this);
        }

        private void bindData(int position) {
            PostReplyBean bean = items.get(position);
            if (bean == null) return;

            this.position = position;
            this.bean = bean;

            // The badge image is picked from commentId mod 3, e.g. "7" gives 7 % 3 = 1 and
            // icon_post_good2. A non-numeric id is caught and leaves rem at 0, giving
            // icon_post_good1. A negative id gives a negative remainder that matches no case, so
            // the image from the view's previous use stays.
            goodTagIcon.setVisibility(bean.isTop == 1 ? View.VISIBLE : View.GONE);
            if (bean.isTop == 1) {
                int rem = 0;
                try {
                    rem = Integer.valueOf(this.bean.commentId);
                    rem %= 3;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (rem) {
                    case 0:
                        goodTagIcon.setImageResource(R.drawable.icon_post_good1);
                        break;
                    case 1:
                        goodTagIcon.setImageResource(R.drawable.icon_post_good2);
                        break;
                    case 2:
                        goodTagIcon.setImageResource(R.drawable.icon_post_good3);
                        break;
                }
            }
            // Lets frameHost's click listener know which reply was tapped, because it does not get
            // this holder.
            commentLayout.setTag(this.bean);
            UserBean.AvatarBean avatarBean = bean.reviewAvatar;
            //评论头像
            avatarImage.init(avatarBean.path, avatarOptions);
            //头像框
            int state = avatarBean.withFrame == 1 ? View.VISIBLE : View.INVISIBLE;
            avatarBg.setVisibility(state);
            nameText.setText(bean.reviewNick);

            //赞
            updatePraise(bean.likeNum, bean.likeStatus);

            //评论时间
            dateFormatter.setRelativeTimeText(dateText, bean.revTime);

            //楼层
            floorText.setText(bean.floor + "楼");

            //分享
            shareIcon.setVisibility(showShare ? View.VISIBLE : View.GONE);
            triangleIcon.setVisibility(showShare ? View.VISIBLE : View.GONE);

            //评论地点
            if (TextUtils.isEmpty(bean.locationLabel)) {
                // INVISIBLE keeps the line's height, so rows with and without a location line up
                // the same way.
                localText.setVisibility(View.INVISIBLE);
            } else {
                localText.setVisibility(View.VISIBLE);
                localText.setText(bean.locationLabel);
            }

            //评论的文字
            if (TextUtils.isEmpty(bean.revContent)) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
                contentText.setText(bean.revContent);
            }

            //语音条
            if (TextUtils.isEmpty(bean.revVoice)) {
                voiceLayout.setVisibility(View.GONE);
            } else {
                voiceLayout.setVisibility(View.VISIBLE);
                // The divider's left margin grows with the voice length, so longer recordings show
                // a longer bar; see setLeftMargin.
                setLeftMargin(divider, bean.revTimeLength);
                timesText.setText(this.bean.revTimeLength + "'");
            }

            //图片
            if (TextUtils.isEmpty(bean.revImg)) {
                picImage.setVisibility(View.GONE);
            } else {
                picImage.setVisibility(View.VISIBLE);
                picImage.init(bean.revImg, imageOptions);
                picImage.setTag(bean.revImg);
            }

            ArrayList<PostReplyBean.CommentBean> first3Comments = bean.first3Comments;
            // A null or empty preview list hides the whole reply block in the else branch.
            if (first3Comments != null && first3Comments.size() != 0) {
                replyLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < first3Comments.size(); i++) {
                    // return, not break, ends all of bindData, so with more than three previews,
                    // or with a null preview, the hiding loop and the check-all logic below are
                    // skipped for this bind.
                    if (i >= 3) return;
                    replyTexts[i].setVisibility(View.VISIBLE);
                    PostReplyBean.CommentBean commentBean = first3Comments.get(i);

                    if (commentBean == null) return;

                    SpannableStringBuilder builder = new SpannableStringBuilder(commentBean.reviewNick + "：" + commentBean.revContent);
                    ForegroundColorSpan span = new ForegroundColorSpan(0xffb1b1b1);
                    // The span covers the nick plus the full-width colon, so a nick "Amy" colours
                    // characters 0 to 3 and the reply text keeps the default colour.
                    builder.setSpan(span, 0, commentBean.reviewNick.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    replyTexts[i].setText(builder);
                }

                // Hides the unused slots, e.g. with two previews only slot 2 is hidden.
                for (int i = first3Comments.size(); i < 3; i++) {
                    replyTexts[i].setVisibility(View.GONE);
                }

                // Three replies are previewed, so "check all" is shown only when commentsNum is 4
                // or more.
                if (bean.commentsNum < 4) {
                    checkAllLayout.setVisibility(View.GONE);

                } else {

                    checkAllLayout.setVisibility(View.VISIBLE);
                    checkAllText.setText("查看全部" + bean.commentsNum + "条评论");
                }
                if (first3Comments.size() == 0) {
                    replyLayout.setVisibility(View.GONE);
                } else {
                    replyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                replyLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Each case first logs through Logger2 with logTag. The reply slots and "check all"
            // both open the detail page for this bean, not for the tapped preview reply.
            switch (v.getId()) {
            //整条
                case R.id.mRlReplyRoot:

                    Logger2.onEvent(logTag, "评论列表整条");
                    // In share mode the tap is still logged but goes nowhere.
                    if (showShare) return;
                    new PageHost.IntentBuilder(frameHost, new CommentInfoFragment())
                            .put("", bean.commentId)
                            .start();

                    break;

                //音频
                case R.id.mRlRecord: {
                    Logger2.onEvent(logTag, "评论列表中音频");

                    String url = bean.revVoice;
                    // select is inherited from SelectableGroup; it receives the voice URL, this
                    // row's position and the tapped view. The animation hookup in getView depends
                    // on selectedPosition.
                    select(url, position, v);
                    break;
                }

                //查看回复该条评论的列表
                case R.id.tv_reply0:
                case R.id.tv_reply1:
                case R.id.tv_reply2:
                    Logger2.onEvent(logTag, "评论 item 回复别人");
                    openReply(bean);

                    break;
                case R.id.tv_reply_check_all:
                    openReply(bean);
                    break;

                //赞
                case R.id.mLlPraise: {
                    Logger2.onEvent(logTag, "评论列表献花");
                    // Optimistic toggle: a liked bean (likeStatus 1) animates back to normal, gets
                    // step -1 and sends like 0, e.g. likeNum 5 becomes 4. An unliked bean gets +1
                    // and sends like 1. The bean is changed before the request, and sendPraise's
                    // callbacks correct it.
                    int step = 0;
                    if (bean.likeStatus == 1) {
                        AnimUtil.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
                        step = -1;
                    } else {
                        AnimUtil.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
                        step = 1;
                    }

                    bean.likeStatus = bean.likeStatus == 1 ? 0 : 1;
                    bean.likeNum += step;
                    updatePraise(bean.likeNum, bean.likeStatus);
                    sendPraise(step == -1 ? 0 : 1);
                    break;
                }
                case R.id.mIvItemshare: {
                    Logger2.onEvent(logTag, "分享");
                    if (bean == null) {
                        return;
                    }

                    // The title includes the reply author's nick, and the share URL ends with this
                    // comment's id.
                    String title = String.format("%s同学在圈子发布了一个新作品，送朵小花鼓励一下吧", bean.reviewNick);
                    String url = "http://share.example/wapnew/Forum/shareCommentDetail?id=" + bean.commentId;
                    ShareHelper.share(frameHost, shareLink, title, url);
                    break;
                }

            }
        }

        private void openReply(PostReplyBean bean) {
            openReplyAt(bean, 0);
        }

        /**
         * Opens the comment detail page for the reply and also passes an "index" extra; openReply
         * always passes 0.
         */
        private void openReplyAt(PostReplyBean bean, int event) {
            new PageHost.IntentBuilder(frameHost, new CommentInfoFragment())
                    .put("", bean.commentId)
                    .put("index", event)
                    .start();
        }

        //更新赞UI
        private void updatePraise(int likeNum, int likeStatus) {
            // A count of zero or below hides the number and leaves only the icon.
            if (likeNum <= 0) {
                praiseNumText.setVisibility(View.GONE);
            } else {
                praiseNumText.setVisibility(View.VISIBLE);
                praiseNumText.setText(likeNum + "");
            }
            praiseIcon.setImageResource(likeStatus == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
        }


        //赞
        private void sendPraise(int likeStatus) {
            // With no network the request is not sent and a toast is shown.
            final Context context = frameHost.getContext();
            if (!NetUtil.checkNet(context)) {
                frameHost.showToast(Integer.valueOf(R.string.net_connect_exception));
                return;
            }
            //回复ID
            String commentId = bean.commentId;
            // The bean is captured because the holder may be bound to a different row before the
            // response arrives; the callbacks update the captured bean, and the row only when it
            // still shows that bean.
            final PostReplyBean likedBean = bean;
            final int sent = likeStatus;

            //like=1 请求喜欢，like=0 取消喜欢
            new HttpRequest()
                    .setUrl(ApiUrls.SET_COMMENT_LIKE_URL)
                    .setCallback(new HttpRequest.HttpCallback() {
                        @Override
                        public boolean onHttpOK(String dataResult, BaseResponse response) {
                            // The server's values replace the optimistic ones; the getInt calls
                            // use 0 when the data path is missing.
                            likedBean.likeNum = response.getInt(0, new String[]{"data", "likeNumber"});
                            likedBean.likeStatus = response.getInt(0, new String[]{"data", "likeStatus"});
                            if (likedBean == bean) {
                                updatePraise(likedBean.likeNum, likedBean.likeStatus);
                            }
                            EventCenter.send(5207, 0, null);
                            return false;
                        }

                        @Override
                        public void onHttpError(int requestCode, int errorCode, String errorMessage, Throwable cause) {
                            // Undoes the optimistic change: a failed like (sent 1) sets status
                            // back to 0 and the count down by 1, and a failed unlike does the
                            // reverse.
                            likedBean.likeStatus = sent == 1 ? 0 : 1;
                            likedBean.likeNum += sent == 1 ? -1 : 1;
                            if (likedBean == bean) {
                                updatePraise(likedBean.likeNum, likedBean.likeStatus);
                            }
                            frameHost.showToast(Integer.valueOf(R.string.net_connect_exception));
                        }
                    })
                    .setRequestCode(5301)
                    .addParam("commentId", commentId)
                    .addParam("like", likeStatus)
                    .send(null);
        }

        /**
         * The holder's own HttpCallback methods; sendPraise passes a separate anonymous callback
         * to its request, and this error handler does nothing.
         */
        @Override
        public void onHttpError(int requestCode, int errorCode, String errorMessage, Throwable cause) {

        }

        @Override
        public boolean onHttpOK(String dataResult, BaseResponse response) {
            // When response.code is 5301, the praise display is refreshed from the response's data
            // fields, in the same way as sendPraise's callback.
            switch (response.code) {
                case 5301:
                    updatePraise(response.getInt(0, new String[]{"data", "likeNumber"}),
                            response.getInt(0, new String[]{"data", "likeStatus"}));
                    EventCenter.send(5207, 0, null);
                    break;
            }
            return false;
        }

        /**
         * 设置距离左边距离
         *
         * @param view
         * @param time 语音时长
         */
        public void setLeftMargin(View view, int time) {
            int addDp = 0;

            // Under 30 seconds the margin is fixed at 40 dp. At exactly 60 the formula gives
            // 136.9, which becomes 136 dp, and 61 jumps to 137.
            if (time < 30) {
                addDp = 40;

            } else if (time > 60) {
                addDp = 137;

            } else {//30 - 60
                // Between 30 and 60 seconds the divider margin grows linearly from 40 dp, e.g. 45 s
                // gives (45 - 30) * 3.23 + 40 = 88.45, truncated to 88 dp. Over 60 s it is fixed at
                // 137 dp.
                addDp = (int) ((time - 30) * 3.23 + 40);
            }

            // The cast means the view passed in must sit directly in a RelativeLayout; the dp
            // value is converted to pixels before it is set.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = DensityUtil.dpToPx(addDp);
            view.setLayoutParams(params);

        }
    }
}

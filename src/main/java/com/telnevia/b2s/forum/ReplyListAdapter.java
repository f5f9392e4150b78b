/*
 * Renders a list of forum replies. Each row shows the author's avatar, a video cover, the content,
 * location, floor, relative time, a like count and up to three nested comments. getView recycles
 * rows and recovers the holder from the view tag. Each holder keeps the bean it last bound in
 * currentBean, and its click handling acts on that bean: opening the comment detail page
 * (optionally at a nested comment index), sharing, or toggling the like. A like is applied to the
 * bean and views at once, then sent to the server. The server reply overwrites the count and
 * status and an error reverts them, each touching the views only if the holder still shows that
 * bean. readOnly shows the share and triangle icons and stops row taps from opening the detail
 * page.
 */
package com.telnevia.b2s.forum;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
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
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.EventCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class ReplyListAdapter extends AdapterGroup<PostReplyBean> implements ListConstants {
    /**
     * The host page receives cover and comment-count clicks directly. It also starts detail pages,
     * shows toasts and supplies the Context for network checks.
     */
    private PageHost fragment;
    private String pageName;
    private TimeFormatter timeHelper = new TimeFormatter();

    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions coverOptions;

    /**
     * When true, the share and triangle icons are shown and a tap on the row root only logs an
     * event.
     */
    private boolean readOnly = false;

    /**
     * The reply's commentId is appended to this base to form the shared link.
     */
    private String shareUrl = "http://s.forum.example/wapnew/Forum/shareCommentDetail?id=";
    /**
     * Passed unchanged to ShareHelper.share; it stays null unless setShareLink is called.
     */
    private ShareLink shareLink;

    public ReplyListAdapter(PageHost host, String pageName) {
        this.fragment = host;
        this.pageName = pageName;
        // The list is created here so getView can check items.size() before any data has been set.
        items = new ArrayList<>();

        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, DensityUtil.dpToPx(20.0F));
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_black, 0, 0, 0, 0);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReplyViewHolder holder;
        // A new view is inflated and bound to a fresh holder once. A recycled view brings its
        // holder back through the tag set in bindViews.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_forum_reply_video, parent, false);
            holder = new ReplyViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (ReplyViewHolder) convertView.getTag();
        }

        // For a position outside items, the recycled view is returned still showing its previous
        // data.
        if (position >= 0 && position < items.size()) {
            holder.bindData(position);
        }

        return convertView;
    }

    public void setShareLink(ShareLink shareLink) {
        this.shareLink = shareLink;
    }

    /**
     * One holder per row view, rebound for each position shown. Because the row is recycled,
     * clicks always act on whichever bean was bound last.
     */
    private class ReplyViewHolder implements View.OnClickListener, HttpRequest.HttpCallback, ApiCodes {
        private ImageView photoBg;
        private ImageView shareIcon;
        private ImageView triangleIcon;
        private ImageView goodTagIcon;
        private LinearLayout praiseLayout;
        private LinearLayout commentLayout;
        private RecycleImageView photo;
        private RecycleImageView coverImage;
        private RelativeLayout rootLayout;
        private CustomTextView nameText;
        private CustomTextView localText;
        private CustomTextView floorText;
        private CustomTextView praiseNumText;
        private CustomTextView contentText;
        private CustomTextView dateText;

        private ImageView praiseIcon;
        private View replyLayout;
        /**
         * The three slots for the first three nested comments. Slot i matches tv_reply{i} and the
         * index passed to openDetailAt.
         */
        private CustomTextView[] replyTexts;
        private View checkAllLayout;
        private CustomTextView checkAllText;

        /**
         * Set on every successful bindData. The click handlers and the like callbacks compare
         * against and act on it.
         */
        private PostReplyBean currentBean;

        /**
         * Must run once per inflated view. The tag set here is how getView finds the holder
         * again. The cover and comment-count views send their clicks to the host page. Everything
         * else is handled in onClick below.
         */
        private void bindViews(View view) {
            view.setTag(this);

            rootLayout = (RelativeLayout) view.findViewById(R.id.mRlReplyRoot);
            photo = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
            photoBg = (ImageView) view.findViewById(R.id.mIvPhotoBg);
            nameText = (CustomTextView) view.findViewById(R.id.mTvName);
            localText = (CustomTextView) view.findViewById(R.id.mTvLocal);
            contentText = (CustomTextView) view.findViewById(R.id.mTvCom);
            floorText = (CustomTextView) view.findViewById(R.id.mTvFloor);
            dateText = (CustomTextView) view.findViewById(R.id.mTvDate);

            praiseNumText = (CustomTextView) view.findViewById(R.id.mTvPraiseNum);
            praiseLayout = (LinearLayout) view.findViewById(R.id.mLlPraise);
            commentLayout = (LinearLayout) view.findViewById(R.id.mLlCom);
            praiseIcon = (ImageView) view.findViewById(R.id.mIvPraise);
            coverImage = (RecycleImageView) view.findViewById(R.id.riv_cover);
            shareIcon = (ImageView) view.findViewById(R.id.mIvItemshare);
            triangleIcon = (ImageView) view.findViewById(R.id.mIvTriangle);
            goodTagIcon = (ImageView) view.findViewById(R.id.mIvGoodTag);

            //评论
            replyLayout = view.findViewById(R.id.ll_reply);
            CustomTextView replyText0 = (CustomTextView) view.findViewById(R.id.tv_reply0);
            CustomTextView replyText1 = (CustomTextView) view.findViewById(R.id.tv_reply1);
            CustomTextView replyText2 = (CustomTextView) view.findViewById(R.id.tv_reply2);
            replyTexts = new CustomTextView[]{replyText0, replyText1, replyText2};
            checkAllText = (CustomTextView) view.findViewById(R.id.tv_reply_check_all);
            checkAllLayout = view.findViewById(R.id.fl_check_all);
            checkAllLayout.setOnClickListener(this);

            coverImage.setOnClickListener(fragment);
            praiseLayout.setOnClickListener(this);
            commentLayout.setOnClickListener(fragment);

            shareIcon.setOnClickListener(this);
            replyText0.setOnClickListener(this);
            replyText1.setOnClickListener(this);
            replyText2.setOnClickListener(this);
            view.setOnClickListener(this);
            rootLayout.setOnClickListener(this);
        }

        private void bindData(int position) {
            final PostReplyBean bean = items.get(position);
            if (bean == null) {
                return;
            }

            currentBean = bean;
            // A top reply shows a badge whose image is chosen by commentId mod 3. For example, id
            // "14" gives 2, which shows icon_post_good3. A non-numeric id throws, leaving seed at
            // 0, so the first image is used.
            goodTagIcon.setVisibility(bean.isTop == 1 ? View.VISIBLE : View.GONE);
            if (bean.isTop == 1) {
                int seed = 0;
                try {
                    seed = Integer.valueOf(currentBean.commentId);
                    seed %= 3;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (seed) {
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

            // The host's click listeners on commentLayout and coverImage receive the view, and the
            // bound bean travels with it as the tag.
            commentLayout.setTag(currentBean);

            // 头像
            UserBean.updateAvatar(bean.reviewAvatar, photo, photoBg, avatarOptions);
            coverImage.init(bean.videoCover, coverOptions);
            coverImage.setTag(bean);

            // 昵称
            nameText.setText(bean.reviewNick);

            // 评论
            contentText.setText(bean.revContent);

            // 地址与楼层
            if (TextUtils.isEmpty(bean.locationLabel)) {
                // INVISIBLE rather than GONE keeps the location view's space in the layout.
                localText.setVisibility(View.INVISIBLE);
            } else {
                localText.setVisibility(View.VISIBLE);
                localText.setText(bean.locationLabel);
            }
            floorText.setText(bean.floor + "楼");

            // 赞
            updatePraise(bean.likeNum, bean.likeStatus);

            //时间
            timeHelper.setRelativeTimeText(dateText, bean.revTime);

            //回复,分享
            shareIcon.setVisibility(readOnly ? View.VISIBLE : View.GONE);
            triangleIcon.setVisibility(readOnly ? View.VISIBLE : View.GONE);

            // 底部的评论
            final ArrayList<PostReplyBean.CommentBean> list = bean.first3Comments;
            // A null list hides the whole nested-comment block.
            if (list == null) {
                // 无评论
                replyLayout.setVisibility(View.GONE);
            } else {
                replyLayout.setVisibility(View.VISIBLE);

                // Each comment shows and fills one slot. Reaching index 3, or hitting a null
                // comment, returns from bindData at once. In that case the hiding of unused slots,
                // the check-all label and the final visibility step below are skipped for this
                // bind.
                for (int i = 0; i < bean.first3Comments.size(); i++) {
                    if (i >= 3) {
                        return;
                    }

                    replyTexts[i].setVisibility(View.VISIBLE);
                    PostReplyBean.CommentBean comment = list.get(i);
                    if (comment == null) {
                        return;
                    }

                    // Only the nickname and the full-width colon are greyed. For example, nick
                    // "Amy" has length 3, so the span covers 0 to 4, which is "Amy：".
                    SpannableStringBuilder name = new SpannableStringBuilder(
                            comment.reviewNick + "：" + comment.revContent);
                    name.setSpan(new ForegroundColorSpan(0xffb1b1b1), 0,
                            comment.reviewNick.length() + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    replyTexts[i].setText(name);
                }

                // This hides the unused slots. For example, a list of one comment hides slots 1
                // and 2.
                for (int i = list.size(); i < 3; i++) {
                    replyTexts[i].setVisibility(View.GONE);
                }

                // The check-all row appears only when the reply has four or more comments in
                // total, and its label includes that total.
                if (bean.commentsNum < 4) {
                    checkAllLayout.setVisibility(View.GONE);
                } else {
                    checkAllLayout.setVisibility(View.VISIBLE);
                    checkAllText.setText("查看全部" + bean.commentsNum + "条评论");
                }

                // An empty, non-null list still ends with the block hidden.
                if (list.size() == 0) {
                    replyLayout.setVisibility(View.GONE);
                } else {
                    replyLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * A count of zero or less is hidden entirely. The icon shows the pressed state only when
         * likeStatus is 1.
         */
        private void updatePraise(int likeNum, int likeStatus) {
            if (likeNum <= 0) {
                praiseNumText.setVisibility(View.GONE);
            } else {
                praiseNumText.setVisibility(View.VISIBLE);
                praiseNumText.setText(likeNum + "");
            }
            praiseIcon.setImageResource(likeStatus == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                // Check-all opens the detail page at index 0; each nested comment opens it at its
                // own slot index.
                case R.id.fl_check_all:
                    openDetail(currentBean);
                    break;
                case R.id.tv_reply0:
                    openDetailAt(currentBean, 0);
                    break;
                case R.id.tv_reply1:
                    openDetailAt(currentBean, 1);
                    break;
                case R.id.tv_reply2:
                    openDetailAt(currentBean, 2);
                    break;
                case R.id.mIvItemshare:
                    if (currentBean == null) {
                        return;
                    }
                    // The share call receives the host, shareLink, the content text and shareUrl
                    // plus the commentId.
                    String title = String.format("分享%s的作品", currentBean.reviewNick);
                    String content=String.format("%s同学在圈子发布了一个新作品，送朵小花鼓励一下吧",currentBean.reviewNick);
                    String icon = null;
                    if (!TextUtils.isEmpty(currentBean.revImg)) {
                        icon = currentBean.revImg;
                    }
                    if (currentBean.revType == 2) {
                        //分享的是大声说
                        shareUrl = "http://s.forum.example/wapnew/Forum/shareCommentDetail?id=";
                    }
                    ShareHelper.share(fragment,shareLink,content,(shareUrl + currentBean.commentId));
                    break;
                // The row tap is always logged. Outside readOnly it opens CommentInfoFragment with
                // the commentId under an empty key.
                case R.id.mRlReplyRoot:
                    Logger2.onEvent(pageName, "评论列表整条");
                    if (readOnly) {
                        return;
                    }

                    // 点击评论
                    new PageHost.IntentBuilder(fragment, new CommentInfoFragment()).put("", currentBean.commentId).start();
                    break;
                case R.id.mLlPraise:
                    Logger2.onEvent(pageName, "评论列表献花");
                    // like becomes -1 when unliking and +1 when liking. Example: status 1 with
                    // count 5 becomes status 0 with count 4, and the request sends like=0.
                    int like = 0;
                    if (currentBean.likeStatus == 1) {
                        AnimUtil.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
                        like--;
                    } else {
                        AnimUtil.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
                        like++;
                    }
                    currentBean.likeStatus = currentBean.likeStatus == 1 ? 0 : 1;
                    currentBean.likeNum = currentBean.likeNum + like;
                    updatePraise(currentBean.likeNum, currentBean.likeStatus);
                    likeComment(like == -1 ? 0 : 1);

                    break;
            }
        }

        private void openDetail(PostReplyBean bean) {
            openDetailAt(bean, 0);
        }

        private void openDetailAt(PostReplyBean bean, int index) {
            new PageHost.IntentBuilder(fragment, new CommentInfoFragment())
                    .put("", bean.commentId).put("index", index).start();
        }


        /**
         * Without network a toast is shown and nothing is sent. The local toggle already applied
         * in onClick is kept.
         */
        private void likeComment(int like) {
            if (!NetUtil.checkNet(fragment.getContext())) {
                fragment.showToast((Integer) R.string.net_connect_exception);
                return;
            }

            // The bean and the sent value are captured so the callbacks change the bean that was
            // liked, even if this holder is rebound meanwhile. The views are refreshed only when
            // the holder still shows that bean.
            final PostReplyBean bean = currentBean;
            final int sent = like;
            new HttpRequest()
                    .setUrl(ApiUrls.SET_COMMENT_LIKE_URL)
                    .setCallback(new HttpRequest.HttpCallback() {
                        @Override
                        public boolean onHttpOK(String tag, BaseResponse data) {
                            // The server's count and status replace the local ones, then event
                            // 5207 is sent.
                            if (data.code == 5301) {
                                bean.likeNum = data.getInt(0, "data", "likeNumber");
                                bean.likeStatus = data.getInt(0, "data", "likeStatus");
                                if (bean == currentBean) {
                                    updatePraise(bean.likeNum, bean.likeStatus);
                                }
                                EventCenter.send(5207, 0, null);
                            }
                            return false;
                        }

                        @Override
                        public void onHttpError(int tag, int code, String msg, Throwable tr) {
                            // This undoes the local toggle. For example, liking moved count 4 and
                            // status 0 to 5 and 1, and an error brings them back to 4 and 0.
                            bean.likeStatus = sent == 1 ? 0 : 1;
                            bean.likeNum = bean.likeNum + (sent == 1 ? -1 : 1);
                            if (bean == currentBean) {
                                updatePraise(bean.likeNum, bean.likeStatus);
                            }
                            fragment.showToast((Integer) R.string.net_connect_exception);
                        }
                    })
                    .setRequestCode(5301)
                    .addParam("commentId", currentBean.commentId)
                    .addParam("like", like)
                    .send(null);
        }

        /**
         * The holder's own callback updates the views from the response values without touching
         * any bean.
         */
        @Override
        public boolean onHttpOK(String tag, BaseResponse data) {
            if (data.code == 5301) {
                // 赞
                int praise = data.getInt(0, "data", "likeNumber");
                int likeStatus = data.getInt(0, "data", "likeStatus");
                updatePraise(praise, likeStatus);
                EventCenter.send(5207, 0, null);
            }
            return false;
        }

        @Override
        public void onHttpError(int tag, int code, String msg, Throwable tr) {

        }

    }
}

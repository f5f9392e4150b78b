/*
 * Adapts a list of PostReplyBean replies into list rows, each showing the reviewer's nickname, an
 * optional location label, the reply text, an avatar and a relative time. getView inflates
 * item_comment_detail only when no recycled view is passed in. A CommentHolder stored as the
 * view's tag caches the child views, so a reused row only needs bindItem. Each holder reads the
 * adapter's shared items list at the position it last bound, and likeComment uses that same
 * position to pick the comment id it sends. The holder is also the avatar's click listener and the
 * callback for the HTTP request it starts.
 */
package com.telnevia.b2s.forum;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.EllipsizeTextView;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.SelectableGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 评论列表
 */
public class CommentListAdapter extends SelectableGroup<PostReplyBean> implements ListConstants, ApiCodes, ViewHelper {


    /**
     * Shared by all holders; each bindItem call writes one row's relative time through this one
     * formatter.
     */
    private TimeFormatter dateFormatter; //日期格式化
    private PageHost host;

    //默认图
    public DisplayImageOptions placeholderOptions = null;

    /**
     * Starts with an empty item list and builds the avatar placeholder options from
     * bg_nologin_person once, so rows don't each build their own.
     */
    public CommentListAdapter(PageHost host) {
        this.host = host;
        items = new ArrayList<PostReplyBean>();
        placeholderOptions = ImageLoaderUtil.displayOptions(R.drawable.bg_nologin_person, 300);
        dateFormatter = new TimeFormatter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder = null;
        // Recycled views already carry a holder in their tag, set by bindViews, so only brand-new
        // rows inflate the layout and look up child views.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_comment_detail, null);
            holder = new CommentHolder();
            holder.bindViews(convertView);
        } else {
            // The cast relies on every view this adapter returns having been tagged by bindViews.
            holder = (CommentHolder) convertView.getTag();
        }
        holder.bindItem(position);
        return convertView;
    }

    // 评论Holder
    class CommentHolder implements View.OnClickListener, HttpRequest.HttpCallback {
        private View itemView;
        private EllipsizeTextView nameText; //姓名
        private RecycleImageView photo; //头像
        private TextView localText;
        private TextView commentText; //评论
        private TextView dateText; //日期
        private ImageView photoBg;

        /**
         * Index into items of the row last bound; likeComment reads the comment id at this index,
         * so bindItem must run before a like is sent.
         */
        private int position;

        //绑定控件
        public void bindViews(View convertView) {
            itemView = convertView;
            // The tag set here is what getView reads back when the row is recycled.
            convertView.setTag(this);
            photo = (RecycleImageView) convertView.findViewById(R.id.mIvPhoto);
            photo.setOnClickListener(this);
            photoBg = (ImageView) convertView.findViewById(R.id.mIvPhotoBg);
            dateText = (TextView) convertView.findViewById(R.id.mTvDate);
            commentText = (TextView) convertView.findViewById(R.id.mTvCom);
            nameText = (EllipsizeTextView) convertView.findViewById(R.id.mTvName);
            // The field is typed TextView but the child is cast to CustomTextView, so the layout
            // must use that view class for mTvLocal.
            localText = (CustomTextView) convertView.findViewById(R.id.mTvLocal);
        }

        @Override
        public void onClick(View v) {
            // Only the avatar is registered with this listener; a tap logs an analytics event
            // under the post detail page title and opens nothing.
            switch (v.getId()) {
                case R.id.mIvPhoto:
                    Logger2.onEvent(PostDetailFragment.PAGE_TITLE, "回复头像");
                    break;
            }
        }

        // 点赞
        private void likeComment(int likeFlag) {
            // Sends the commentId of the currently bound row together with the like flag; the
            // response comes back to this holder through onHttpOK or onHttpError.
            HttpRequest req = new HttpRequest();
            req.setUrl(ApiUrls.SET_COMMENT_LIKE_URL).setCallback(this).addParam("commentId", items.get(position).commentId)
                    .addParam("like", likeFlag).send((Object) null);
        }

        /**
         * 绑定Item
         */
        public void bindItem(int position) {
            // Logs the item count and requested position to the host before binding, to trace row
            // updates.
            host.log(items.size() + "update<<<<<" + position);
            // The position is stored even when it is out of range, so a later like would use it as
            // it is.
            this.position = position;
            // A position past the end of the list leaves the row's previous content on screen
            // instead of throwing.
            if (position >= items.size()) return;
            PostReplyBean item = items.get(position);

            nameText.setText(item.reviewNick);
            // A null or empty location hides the label with INVISIBLE rather than GONE, which
            // keeps its space so the row layout does not shift.
            if (TextUtils.isEmpty(item.locationLabel)) {
                localText.setVisibility(View.INVISIBLE);
            } else {
                localText.setVisibility(View.VISIBLE);
                localText.setText(item.locationLabel);
            }
            commentText.setVisibility(View.VISIBLE);
            commentText.setText(item.revContent);
            // The same avatar view is passed as both view arguments of UserBean.updateAvatar.
            UserBean.updateAvatar(item.reviewAvatar, photo, photo);
            dateFormatter.setRelativeTimeText(dateText, item.revTime);
        }

        // 设置左边缩进
        public void setIndent(View itemView, int depth) {
            // 按层级计算左边距(dp)
            int indent;
            // Depth below 30 gives a fixed 40dp margin and depth above 60 a fixed 137dp; in
            // between the margin follows a linear ramp, e.g. depth 40 gives (int)(4.23*10+10) =
            // 52dp, depth 30 gives 10dp and depth 60 gives 136dp.
            if (depth < 30) {
                indent = 40;
            } else if (depth > 60) {
                indent = 137;
            } else {
                indent = (int) (4.23 * (depth - 30) + 10);
            }
            // The cast requires itemView to sit in a RelativeLayout; the dp value is converted to
            // pixels before being set as the left margin.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
            lp.leftMargin = DensityUtil.dpToPx(indent);
            itemView.setLayoutParams(lp);
        }

        @Override
        public void onHttpError(int type, int what, String url, Throwable tr) {

        }

        @Override
        public boolean onHttpOK(String url, BaseResponse response) {
            // Returns true for every response without reading it.
            return true;
        }


    }
}

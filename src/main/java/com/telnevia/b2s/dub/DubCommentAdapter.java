/*
 * Shows each dub comment as a list row with the author's avatar, nickname, text and a month-day
 * hour:minute time, and opens a comment menu on long press. getView inflates the row layout once
 * and keeps a CommentHolder in the row's tag, so recycled rows only rebind their data. Taps on the
 * avatar and on the row go to the shared PageHost, while the holder handles long presses itself.
 * setDubDetail must be called before any long press, because the menu compares the dub's owner
 * with the logged-in user. One Calendar passed in by the caller is reused for every time it
 * formats.
 */
package com.telnevia.b2s.dub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.dub.DubCommentBean;
import com.telnevia.b2s.bean.dub.UserDubDetail;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.AdapterGroup;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 配音评论适配器
 */
public class DubCommentAdapter extends AdapterGroup<DubCommentBean> implements ListConstants {

    /**
     * Built once in the constructor with the logged-out placeholder image and a 20 dp size, then
     * shared by every row.
     */
    private DisplayImageOptions avatarOptions;
    private PageHost clickListener;
    /** 当前详情对象数据 */
    private UserDubDetail userDetail;
    /**
     * Shared by all rows: each bindData overwrites its time before formatting, so it only ever
     * holds the last bound comment's time.
     */
    private Calendar calendar;
    private String dubId;
    /** 适配器模式类型，为1时不响应长按 */
    private int mode = 0;

    /**
     * 主构造函数
     *
     * @param lis     点击事件监听
     * @param id      配音课程ID
     */
    public DubCommentAdapter(PageHost lis, Calendar cal, String id) {
        this.clickListener = lis;
        this.calendar = cal;
        this.dubId = id;
        // The list starts empty, and rows appear only once the group's items are filled.
        items = new ArrayList<DubCommentBean>();

        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.bg_nologin_person, DensityUtil.dpToPx(20.0f));
    }

    /** 设置当前模编辑模式，用户操作模式和用户观看学习状态区分。 **/
    public void setMode(int data) {
        // Any value other than 1 leaves long press active.
        mode = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_deb_detail_comment, parent, false);
            holder = new CommentHolder();
            holder.bindViews(convertView);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

        // A position outside the list leaves a recycled row showing the data of whatever comment
        // it held before.
        if (position >= 0 && position < items.size()) {
            holder.bindData(items.get(position));
        }
        return convertView;
    }

    public void setDubDetail(UserDubDetail data) {
        userDetail = data;
    }

    /** 评论视图单元格 */
    private class CommentHolder implements View.OnLongClickListener {
        private RecycleImageView avatarView;
        private ImageView avatarBgView;
        private CustomTextView nicknameView, contentView, timeView;
        private View rootView;
        private DubCommentBean comment;

        private void bindViews(View view) {
            // Storing the holder in the row's tag is what lets getView find it again when the row
            // is recycled.
            view.setTag(this);

            rootView = view.findViewById(R.id.rl_comment_root);
            avatarView = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
            avatarBgView = (ImageView) view.findViewById(R.id.mIvPhotoBg);
            nicknameView = (CustomTextView) view.findViewById(R.id.tv_nickname);
            contentView = (CustomTextView) view.findViewById(R.id.tv_content);
            timeView = (CustomTextView) view.findViewById(R.id.tv_time);

            // The avatar carries the comment bean as its plain tag and the row carries it under
            // R.id.tag_string, so the shared listener can tell which comment was tapped from
            // either view.
            avatarView.setOnClickListener(clickListener);
            rootView.setOnClickListener(clickListener);
            rootView.setOnLongClickListener(this);
        }

        private void bindData(DubCommentBean data) {
            if (data == null) {
                return;
            }
            comment = data;
            rootView.setTag(R.id.tag_string, data);
            UserBean.AvatarBean avatar = data.reviewAvatar;
            avatarView.init(avatar.path, avatarOptions);
            UserBean.updateAvatarBg(avatar, avatarBgView);
            avatarView.setTag(data);
            nicknameView.setText(data.reviewNick);
            contentView.setText(data.revContent);

            calendar.setTimeInMillis(data.reviewTime);
            // Calendar.MONTH counts from 0, so a month index of 2 plus 1 prints as 03. The string
            // has no year, and it uses the default locale and the calendar's own time zone.
            String text = String.format(Locale.getDefault(), "%02d-%02d %02d:%02d",
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            timeView.setText(text);
        }

        @Override
        public boolean onLongClick(View v) {
            // Mode 1 consumes the long press without opening the menu; returning true keeps a
            // click from following.
            if (mode == 1) {
                return true;
            } else if (v == rootView) {
                UserBean author = PrefKeys.UserSession.getCurrentUser();
                // isAuthor is true when the logged-in user owns the dub and is sent under "type".
                // isOther is true when the logged-in user wrote this comment and is sent under
                // "data".
                boolean isAuthor = userDetail.userId.equals(author.uid);
                boolean isOther = comment.reviewUid.equals(author.uid);
                new PageHost.IntentBuilder(clickListener, new CommentMenuFragment())
                        .put("id", comment.commentId)
                        .put("data", isOther).put("type", isAuthor)
                        .start();
            }
            return true;
        }
    }
}

/*
 * Shows a list of posts, one per row, each with a cover image, title and view count. getView
 * inflates a row layout once and keeps an AudioRoomViewHolder in the view's tag, so recycled rows
 * skip the view lookups and only rebind. setPosts swaps the list and triggers a redraw. The host
 * page listens for clicks on every cover and can read the post's video from that cover's tag.
 */
package com.telnevia.b2s.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 视听室列表适配器
 */
public class AudioRoomAdapter extends BaseAdapter implements TalkConstants {
    /**
     * Replaced by reference in setPosts and may become null; getCount treats null as an empty
     * list.
     */
    public List<PostBean> posts = new ArrayList<PostBean>();
    private PageHost host;
    private DisplayImageOptions imageOptions;

    public AudioRoomAdapter(PageHost host) {
        this.host = host;

        // Built once here and shared by every row's cover image.
        int pad = DensityUtil.dpToPx(12.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default,
                pad, pad, 0, 0);
    }
    public void setPosts(List<PostBean> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return posts == null ? 0 : posts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AudioRoomViewHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated with a new
        // holder; otherwise the holder saved by bindViews is read back.
        if (convertView == null) {
            holder = new AudioRoomViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_audiovisualroom, null);
            holder.bindViews(convertView);
        } else {
            holder = (AudioRoomViewHolder) convertView.getTag();
        }

        holder.bind(position);

        return convertView;
    }

    public class AudioRoomViewHolder {
        private RelativeLayout itemLayout;
        private RecycleImageView coverView;
        private TextView viewCountView;
        private TextView titleView;
        private TextView extraView;

        public void bindViews(View root) {
            // Stored first so getView can recover this holder when the row view is recycled.
            root.setTag(this);
            itemLayout = (RelativeLayout) root.findViewById(R.id.mRlAudioItem);
            coverView = (RecycleImageView) root.findViewById(R.id.mIvPic);
            viewCountView = (TextView) root.findViewById(R.id.mTvNum);
            titleView = (TextView) root.findViewById(R.id.mTvName);
            coverView.setOnClickListener(host);
        }

        public void bind(int position) {
            // A position past the current list leaves the row showing whatever it held before.
            if (position >= posts.size()) {
                return;
            }
            PostBean video = posts.get(position);
            if (video == null) {
                return;
            }

            String imgUrl = ImageLoaderUtil.buildResizedUrl(video.cover, -1, 180);
            coverView.init(imgUrl, imageOptions);
            // The host, as click listener, receives this view and can read the post's video from
            // its tag.
            coverView.setTag(video.video);
            titleView.setText(video.title);
            viewCountView.setText(formatCount(video.views));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(video.addTime * 1000L);
        }

        private String formatCount(int count) {
            // Counts under 10000 show as they are; larger ones are divided by 10000 and shown with
            // one decimal and the 万 suffix, so 12345 shows as 1.2万.
            if (count < 10000) {
                return String.valueOf(count);
            } else {
                return String.format(Locale.getDefault(), "%.1f万", count / 10000f);
            }
        }
    }
}

/*
 * Supplies the course rows of the featured-course list: each row shows a resized cover and the
 * course title, and tapping a row opens a video player for that course. getView reuses rows
 * through a ViewHolder kept as the view's tag. bind stores the bean on the row's root view, and
 * the holder's click handler reads it back to track the type and start the video page through the
 * host.
 */
package com.telnevia.b2s.course2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.frame.Logger2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class LearnCourseAdapter extends AdapterGroup<LearnHomeList.LearnHomeBean> implements ListConstants, ViewHelper {

    /**
     * Built once in the constructor and shared by every row's cover image.
     */
    public DisplayImageOptions imageOptions = null;
    private PageHost host;

    public LearnCourseAdapter(PageHost host) {
        this.host = host;

        // 图片加载配置
        imageOptions = ImageLoaderUtil.buildCustomOptions(R.drawable.cour_bg_def, R.drawable.icon_bear_photo, R.drawable.cour_bg_def, 10, 10, 0, 0);

        // Starts empty; the owning page fills it through addItem.
        items = new ArrayList<LearnHomeList.LearnHomeBean>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when none is being reused; otherwise the holder saved in its
        // tag is rebound.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_learn_normal, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bind(position);

        return convertView;
    }

    private class ViewHolder implements View.OnClickListener {

        public RecycleImageView cover;
        public TextView tagView;

        public View rootView;

        public ViewHolder(View view) {
            cover = (RecycleImageView) view.findViewById(R.id.mIvCourBg);
            tagView = (TextView) view.findViewById(R.id.mTvCourTag);

            rootView = view.findViewById(R.id.root);
            // Clicks on the root go to this holder, and bind stores the bean in the root's tag for
            // the click handler to read.
            rootView.setOnClickListener(this);
        }

        /**
         * A null entry returns before anything is set, so the row keeps whatever it showed before.
         */
        public void bind(int postion) {
            LearnHomeList.LearnHomeBean bean = items.get(postion);
            if (bean == null) {
                return;
            }

            // The cover is requested at 90 by 90 through buildResizedUrl and shown with the shared
            // options.
            String picUrl = ImageLoaderUtil.buildResizedUrl(bean.cover, 90, 90);
            cover.init(picUrl, imageOptions);

            //数据
            rootView.setTag(bean);
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(bean.title);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.root: {
                    Object o = v.getTag();
                    // The instanceof check also rejects a null tag, so a row that was never bound
                    // does nothing.
                    if (!(o instanceof LearnHomeList.LearnHomeBean)) {
                        return;
                    }

                    LearnHomeList.LearnHomeBean data = (LearnHomeList.LearnHomeBean) o;
                    if (data == null) {
                        return;
                    }

                    host.trackEvent("type=" + data.type);

                    // Uses endTitle, not title, both as the video title and for the event logged
                    // in openVideo.
                    openVideo(data.endTitle, data.video);
                }
                break;
            }
        }

        private void openVideo(String title, String url) {
            Logger2.onEvent("首页", title);
            // The player receives the URL and title as the videoUrl and videoTitle extras and is
            // started through the host.
            Intent intent = new Intent(host.getContext(), VideoActivity.class);
            intent.putExtra("videoUrl", url);
            intent.putExtra("videoTitle", title);
            host.startActivity(intent);
        }

    }


}

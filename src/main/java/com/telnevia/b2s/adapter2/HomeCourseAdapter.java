/*
 * Feeds a RecyclerView of home-page course banners, each a picture and a title that opens a page
 * or a video when tapped. setItems copies the given items into the adapter's own list, writing the
 * whole list twice when it holds two or more items, and bind shows a divider only at even
 * positions. Holders come from createHolder, keep the item they last showed, and on a tap report a
 * click with the flags from setUserFlags before choosing the screen by jumpType.
 */
package com.telnevia.b2s.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.home.HomeListBean;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class HomeCourseAdapter extends RecyclerView.Adapter implements ListConstants, ApiCodes {
    public PageHost host;
    public DisplayImageOptions imageOptions = null;
    /**
     * Owned by the adapter and filled only by setItems, so it may hold each item twice.
     */
    private List<HomeListBean.ActiveCourseInfo> items = new ArrayList<HomeListBean.ActiveCourseInfo>();
    private boolean b2sUserOnly, purchased;//回传使用字段

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CourseInfoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HomeCourseAdapter(PageHost h) {
        host = h;
        int pad = DensityUtil.dpToPx(10.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, pad, pad, pad, pad);
    }

    public void setItems(List<HomeListBean.ActiveCourseInfo> items) {
        // A null list is ignored and the current items stay on screen.
        if (items == null) {
            return;
        }
        if (this.items.size() > 0) {
            this.items.clear();
        }
        // Lists of two or more are written twice in a row: [a, b, c] becomes [a, b, c, a, b, c],
        // six entries. A single item stays one entry, and an empty list leaves the adapter empty,
        // since tempSize is 1 and nothing is added.
        int tempSize = items.size() < 2 ? 1 : 2;
        //如果返回数据不少于2个,按照2*N进行添加
        for (int i = 0; i < tempSize; i++) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setUserFlags(boolean b2sUserOnly, boolean isBuy) {
        // Only stored here; trackClick reads them when a click is reported.
        this.b2sUserOnly = b2sUserOnly;
        this.purchased = isBuy;
    }

    public CourseInfoViewHolder createHolder(ViewGroup parent, int type) {
        // Inflated against the parent for its layout params but not attached, as RecyclerView
        // attaches item views itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_course_info_item, parent, false);
        return new CourseInfoViewHolder(convertView);
    }

    public void bindHolder(CourseInfoViewHolder holder, int position) {
        if (holder != null) {
            holder.bind(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class CourseInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout rootLayout;
        private RecycleImageView picView;
        private CustomTextView titleView;
        private View lineView;
        /**
         * The item from the latest bind; onClick acts on it.
         */
        private HomeListBean.ActiveCourseInfo item;

        public CourseInfoViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.mRlRoot);
            picView = (RecycleImageView) itemView.findViewById(R.id.mIvPic);
            titleView = (CustomTextView) itemView.findViewById(R.id.mTvTitle);
            lineView = itemView.findViewById(R.id.mVLine);
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // Stored before the null check, so a null entry clears it and its clicks are ignored.
            item = items.get(position);
            if (item == null) {
                return;
            }
            final String imgUrl = ImageLoaderUtil.buildResizedUrl(item.bannerImg, -1, 108);
            picView.init(imgUrl, imageOptions);
            titleView.setText(item.title);
            // Positions 0, 2, 4 show the line and 1, 3, 5 hide it with GONE; when an odd-sized
            // list is doubled, the same item lands on both kinds, as a does at 0 and 3 for [a, b,
            // c].
            lineView.setVisibility(position % 2 == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.mRlRoot) {
                if(item == null || rootLayout == null){
                    return;
                }
                // Reported before navigation and for every jumpType, including values that open
                // nothing.
                trackClick(item);
                // 1: 网页页面; 7: 视频播放
                if (item.jumpType == 1) {
                    new PageHost.IntentBuilder(rootLayout.getContext(), SecondAct.class, 5100)
                            .put("url", item.shareUrl)
                            .put("title", item.title)
                            .put("shareContent", item.shareText)
                            .put("bannerImg", item.shareImg)
                            .put("flags", 272)
                            .start();
                } else if (item.jumpType == 7) {
                    // For a video, shareUrl is passed as the video address and the title as the
                    // video title.
                    Intent intent = new Intent(HomeCourseAdapter.this.host.getContext(), VideoActivity.class);
                    intent.putExtra("videoUrl", item.shareUrl);
                    intent.putExtra("videoTitle", item.title);
                    if (HomeCourseAdapter.this.host != null) {
                        HomeCourseAdapter.this.host.startActivity(intent);
                    }
                }
            }
        }

        public void trackClick(AdBean adBean) {
            if(adBean == null){
                return;
            }
            JsonWrapper json = new JsonWrapper();
            // The block value courseDesc tells these clicks apart from other lists that send the
            // same CK_INDEX_ACTIVITY event.
            json.put("isB2sUserOnly", b2sUserOnly).put("isBuy", purchased).put("block", (Object) "courseDesc").put("activityId", (Object) adBean.id);
            SyncManager.reportEvent("CK_INDEX_ACTIVITY", json.toString());
        }
    }
}

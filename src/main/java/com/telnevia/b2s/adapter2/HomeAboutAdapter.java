/*
 * Feeds a RecyclerView of home-page activity banners, each a picture and a title that opens a page
 * or a video when tapped. setItems copies the given items into the adapter's own list;
 * onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder, and each
 * AboutViewHolder remembers the item it last showed. A tap first reports a click event carrying
 * the flags from setUserFlags, then picks the screen to open from the item's jumpType.
 */
package com.telnevia.b2s.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

public class HomeAboutAdapter extends RecyclerView.Adapter implements ListConstants, ApiCodes {
    public PageHost host;
    /**
     * Built once in the constructor and shared by every banner picture.
     */
    public DisplayImageOptions imageOptions = null;

    /**
     * Owned by the adapter: setItems copies into it, so later changes to the caller's list are not
     * seen until setItems runs again.
     */
    private List<HomeListBean.ActiveAbout> items = new ArrayList<HomeListBean.ActiveAbout>();
    private boolean b2sUserOnly, purchased;//回传使用字段

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter makes comes from createHolder.
        bindHolder((AboutViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HomeAboutAdapter(PageHost h) {
        host = h;
        int pad = DensityUtil.dpToPx(10.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, pad, pad, pad, pad);
    }

    public void setItems(List<HomeListBean.ActiveAbout> items) {
        // A null list is ignored and the current items stay on screen; an empty list clears them.
        if (items == null) {
            return;
        }
        if (this.items.size() > 0) {
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Only stored here; trackClick reads them when a click is reported.
     */
    public void setUserFlags(boolean b2sUserOnly, boolean isBuy) {
        this.b2sUserOnly = b2sUserOnly;
        this.purchased = isBuy;
    }

    public AboutViewHolder createHolder(ViewGroup parent, int type) {
        // Inflated against the parent for its layout params but not attached, as RecyclerView
        // attaches item views itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_about_item, parent, false);
        return new AboutViewHolder(convertView);
    }

    public void bindHolder(AboutViewHolder holder, int position) {
        if (holder != null) {
            holder.bind(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class AboutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout rootLayout;
        private RecycleImageView picView;
        private CustomTextView nameView;
        /**
         * The item from the latest bind, so a recycled holder's clicks act on what it currently
         * shows.
         */
        private HomeListBean.ActiveAbout item;

        public AboutViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.mLlRoot);
            picView = (RecycleImageView) itemView.findViewById(R.id.mIvPic);
            nameView = (CustomTextView) itemView.findViewById(R.id.mTvName);
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // Stored before the null check, so a null entry also clears the item and onClick then
            // does nothing.
            item = items.get(position);
            if (item == null) {
                return;
            }
            final String imgUrl = ImageLoaderUtil.buildResizedUrl(item.bannerImg, -1, 99);
            picView.init(imgUrl, imageOptions);
            nameView.setText(item.title);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.mLlRoot) {
                if(item == null || rootLayout == null){
                    return;
                }
                // The click is reported before navigation and for any jumpType, including values
                // that open nothing.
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
                    // For a video, shareUrl is passed as the video address.
                    Intent intent = new Intent(HomeAboutAdapter.this.host.getContext(), VideoActivity.class);
                    intent.putExtra("videoUrl", item.shareUrl);
                    intent.putExtra("videoTitle", item.title);
                    if (HomeAboutAdapter.this.host != null) {
                        HomeAboutAdapter.this.host.startActivity(intent);
                    }
                }
            }
        }

        /**
         * Receives the ActiveAbout item typed as AdBean, which compiles only because ActiveAbout
         * is an AdBean.
         */
        public void trackClick(AdBean adBean) {
            if(adBean == null){
                return;
            }
            JsonWrapper json = new JsonWrapper();
            // The block value activeAbout tells these clicks apart from other lists that send the
            // same CK_INDEX_ACTIVITY event.
            json.put("isB2sUserOnly", b2sUserOnly).put("isBuy", purchased).put("block", (Object) "activeAbout").put("activityId", (Object) adBean.id);
            SyncManager.reportEvent("CK_INDEX_ACTIVITY", json.toString());
        }
    }
}

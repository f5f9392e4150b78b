/*
 * Shows a pager of focus images in a list row, handing paging, looping and dots to a BannerAdapter
 * and supplying the page views and image binding through its callbacks. bindFocuses registers the
 * row's item id and starts the adapter with the image count. release stops the adapter and drops
 * it, after which delayed messages and later binds no longer reach it. A tap on any page reads the
 * adapter's current real position and, depending on the bean's jumpType, opens an H5 page, a post
 * or another screen, then logs the event.
 */
package com.telnevia.b2s.forum;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.forum.ForumFocusBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.view.BannerAdapter;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.SingleViewGroup;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 有焦点图的View
 */
public class ForumFocusView implements View.OnClickListener, ListConstants, BannerAdapter.BannerItemCallbacks {

    private PageHost host;
    private View root;
    private BannerAdapter bannerAdapter; //焦点图工具类
    private ArrayList<ForumFocusBean> focuses;
    /**
     * Passed to bannerAdapter.start together with the image count.
     */
    private boolean looping;

    private String eventKey;

    public SingleViewGroup holder;

    public ForumFocusView(PageHost host, String eventKey) {
        this.eventKey = eventKey;
        this.host = host;
        root = View.inflate(this.host.getContext(), R.layout.common_viewpager_facy, null);
        ViewPager pager = (ViewPager) root.findViewById(R.id.mVp);
        bannerAdapter = new BannerAdapter(this.host, pager, this);
        pager.setAdapter(bannerAdapter);

        holder = new SingleViewGroup(root);
    }

    //绑定焦点图
    public void bindFocuses(ArrayList<Long> itemIds, ArrayList<ForumFocusBean> items, boolean looping) {
        // Adds the row's item id before binding; items must be non-null because its size is read
        // below.
        itemIds.add(holder.getItemId(0));
        this.focuses = items;
        this.looping = looping;

        // The dot container is looked up inside the inflated layout on each bind.
        if (bannerAdapter != null) bannerAdapter.start(focuses.size(), this.looping, (LinearLayout) root.findViewById(R.id.mLlDots));
    }

    //释放焦点图(主要是把它销毁)
    public void release(){
        if (bannerAdapter!=null){
            // Setting the field to null turns later onDelayedMessage and bindFocuses calls into
            // no-ops for the adapter.
            bannerAdapter.stop();
            bannerAdapter=null;
        }
    }

    public void onDelayedMessage(int what, int arg1, Object obj) {
        // Forwards host-delayed messages so the adapter can run its own timing.
        if (bannerAdapter != null) bannerAdapter.onDelayedMessage(what, arg1, obj);
    }

    @Override
    public View createItemView() {
        View item = View.inflate(host.getContext(), R.layout.item_listen_viewpager, null);
        // Every page view shares this click handler; the tapped image is read from the adapter,
        // not from the view.
        item.setOnClickListener(this);
        return item;
    }

    @Override
    public void onItemBound(View item, int actualPosition, DisplayImageOptions options) {
        RecycleImageView bg = (RecycleImageView) item.findViewById(R.id.mIvBg);
        // actualPosition is used directly as a zero-based index into focuses.
        bg.init(focuses.get(actualPosition).imageUrl, options);
    }

    @Override
    public void onItemDestroyed(int actualPosition, View item) {
    }

    @Override
    public void onClick(View v) {
        // The real position is treated as 1-based: position 1 maps to focuses[0], and the same
        // number appears in the logged label.
        int realPosition = bannerAdapter.getRealPosition();
        if (focuses == null) return;
        ForumFocusBean bean = focuses.get(realPosition - 1);
        if (bean == null) {
            return;
        }
        // jumpType 1 opens the ext URL with code 5100, 2 the ext post id with 5200, and 3 opens
        // code 7500 with no extras; other values open nothing but are still logged.
        if (bean.jumpType == 1) {
            // 1为h5页面
            new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 5100).put("url", JsonWrapper.extractString(bean.ext, "url")).start();
        } else if (bean.jumpType == 2) {
            // 2为帖子
            new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 5200).put("id",
                    JsonWrapper.extractString(bean.ext, "postId")).start();
        }else if (bean.jumpType==3){
            new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 7500).start();
        }
        Logger2.onEvent(this.eventKey, "第" + realPosition + "张广告图");
    }
}

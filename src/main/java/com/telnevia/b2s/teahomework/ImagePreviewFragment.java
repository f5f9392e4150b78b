/*
 * Shows a swipeable full-screen preview of homework images, with a current/total counter. initData
 * parses the image list from the "data" JSON argument and builds one ImagePageHolder per image,
 * each with its own inflated page. It then installs pagerAdapter and jumps to the index given by
 * "id". pagerAdapter hands out those prebuilt holders' views by position. Tapping an image or its
 * close button sends REQUEST_CLOSE, and onMessage turns that code, or 18401, into hiding the
 * content.
 */
package com.telnevia.b2s.teahomework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;

import java.util.ArrayList;
import java.util.List;

import app.frame.JsonWrapper;
import app.frame.ViewHelper.ViewUtil;

/**
 * 图片预览页
 */
public class ImagePreviewFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener,ListConstants {

    public static final int REQUEST_OPEN = 17900;
    public static final int REQUEST_CLOSE = 17901;


    private ViewPager viewPager;
    private List<HomeworkImageBean> images;
    private TextView countText;
    /**
     * Holds one holder per image at the matching index. It is filled once in initData and reused
     * each time the pager instantiates a page.
     */
    private ArrayList<ImagePageHolder> holders = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_preview_image, null);
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        viewPager = (ViewPager) findView(R.id.viewPager);
        countText = (TextView) findView(R.id.tv_count);
    }

    private void initData() {
        Bundle bundle = getArguments();
        // A missing bundle or empty "data" hides the content and leaves the pager without an
        // adapter.
        if (bundle == null) {
            setContentVisible(false);
            return;
        }
        String data = bundle.getString("data");
        int id = bundle.getInt("id", 0);
        if (TextUtils.isEmpty(data)) {
            setContentVisible(false);
            return;
        }
        this.images = JsonWrapper.parseList(data, HomeworkImageBean.class);
        // A null parse result counts as size 0, which means no holders, no pages and a counter
        // reading "1/0".
        int size = images == null ? 0 : images.size();
        for (int i = 0; i < size; i++) {
            ImagePageHolder holder = new ImagePageHolder();
            holders.add(holder);
        }
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.addOnPageChangeListener(this);
        // The counter starts at "1/size". The page listener is added before setCurrentItem, so a
        // non-zero id fires onPageSelected and corrects the counter; for example, id 2 with 5
        // images shows "3/5".
        countText.setText(String.format("%s/%s", 1, size));

        viewPager.setCurrentItem(id);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // arg0 is zero-based, so index 0 of 4 images reads "1/4".
        countText.setText(String.format("%s/%s", arg0 + 1, images.size()));
    }

    @Override
    public void onMessage(int curPage, int operate, Object obj) {
        // Every message, including the closing ones, is still passed on to super.
        if (curPage == REQUEST_CLOSE || curPage == 18401) {
            setContentVisible(false);
        }
        super.onMessage(curPage, operate, obj);
    }

    /**
     * This field is initialised when the fragment is constructed, before initData runs. getCount
     * reads images each time it is called, so it reports 0 until the list is parsed.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page is identified by the view that instantiateItem returned for it.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached. Its holder stays in holders, so the same view is re-added
            // and rebound, which reloads the image, when the page comes back.
            container.removeView((View) object);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // This relies on holders having one entry for every image, as built in initData.
            ImagePageHolder holder = holders.get(position);
            holder.bind(position);
            container.addView(holder.itemView);
            return holder.itemView;
        }
    };


    public class ImagePageHolder implements View.OnClickListener {

        private View itemView;
        private ImageView imageView;

        public ImagePageHolder() {
            // The page view is inflated with the fragment's context. Holders are created in
            // initData, after the fragment has a view.
            itemView = View.inflate(getContext(), R.layout.item_homework_preview_image, null);

            imageView = (ImageView) itemView.findViewById(R.id.mIvImage);
            imageView.setOnClickListener(this);
            ViewUtil.setClickListener(itemView, R.id.mIvClose, this);
        }

        public void bind(int position) {
            HomeworkImageBean bean = images.get(position);
            // A null image entry leaves the page's image view empty.
            if (bean == null || itemView == null) {
                return;
            }
            // An image of type 2 loads from picUrl, and any other type loads from path.
            if (bean.type == 2) {
                Glide.with(itemView.getContext()).load(bean.picUrl).into(imageView);
            } else {
                Glide.with(itemView.getContext()).load(bean.path).into(imageView);
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.mIvClose || id == R.id.mIvImage) {
                // Both the image and the close button send REQUEST_CLOSE through the fragment's
                // sendMessage, and onMessage above hides the content when that code arrives.
                sendMessage(REQUEST_CLOSE, 0, Integer.valueOf(0), 0);
            }
        }
    }


}

/*
 * Lists learning-home entries as item_pic_book_list rows and sends a tap on a row to a destination
 * chosen by the entry's type. getView inflates a row once, stores a LearnHomeHolder in the view's
 * tag and rebinds that holder when the row is reused. bind writes the entry into the row's views
 * and stores the entry as the tag of the clickable root child. onClick reads that tag back, so a
 * tap acts on the entry most recently bound to that row. Image options are built once in the
 * constructor and shared by all rows.
 */
package com.telnevia.b2s.picbook;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.NewLessonFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LearnHomeAdapter extends AdapterGroup<LearnHomeList.LearnHomeBean>
        implements ListConstants, ViewHelper {
    private PageHost host;
    private Context context;
    private ImageLoader imageLoader;
    public DisplayImageOptions bgOptions = null;
    public DisplayImageOptions coverOptions = null;

    public LearnHomeAdapter(PageHost host) {
        this.host = host;
        context = host.getActivity();
        imageLoader = ImageLoader.getInstance();
        // The options are created here rather than in bind, so every row reuses the same objects.
        bgOptions = ImageLoaderUtil.buildCustomOptions(R.drawable.cour_bg_def, R.drawable.icon_bear_photo, R.drawable.cour_bg_def, 10, 10, 0, 0);
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));

        // items starts as an empty list; rows appear only after entries are added to it.
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LearnHomeHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and gets a new
        // holder in its tag. Otherwise the tag already holds the holder built for that view.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_pic_book_list, null);
            holder = new LearnHomeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LearnHomeHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    private class LearnHomeHolder implements View.OnClickListener {
        public CustomTextView tagView, titleView, timeView;//标签  标题  时间
        public RecycleImageView courseBgView, picBookView;//背景图  绘本展示图
        public View rootView;
        public ImageView picBookBgView;

        /**
         * rootView here is the child with id root, not the inflated row. Only that child gets this
         * holder as its click listener.
         */
        public LearnHomeHolder(View rootView) {
            courseBgView = (RecycleImageView) rootView.findViewById(R.id.mIvCourBg);
            picBookView = (RecycleImageView) rootView.findViewById(R.id.mIvPicBook);
            picBookBgView = (ImageView) rootView.findViewById(R.id.mIvPicBookBg);
            tagView = (CustomTextView) rootView.findViewById(R.id.mTvCourTag);
            titleView = (CustomTextView) rootView.findViewById(R.id.mTvCourTitle);
            timeView = (CustomTextView) rootView.findViewById(R.id.mTvCourTime);
            this.rootView = rootView.findViewById(R.id.root);
            this.rootView.setOnClickListener(this);
        }

        public void bind(int position) {
            LearnHomeList.LearnHomeBean homeBean = items.get(position);
            // A null entry returns before any view is touched, so a recycled row keeps whatever
            // the previous entry showed.
            if (homeBean == null) return;
            //背景图地址，宽度 -1，高度 217
            String picUrl = ImageLoaderUtil.buildResizedUrl(homeBean.background, -1, 217);
            //设置背景图
            courseBgView.init(picUrl, bgOptions);
            if (homeBean.type == 2) {//绘本空间
                //设置绘本展示图
                imageLoader.displayImage(homeBean.cover, picBookView, coverOptions);
                picBookView.setVisibility(View.VISIBLE);
                picBookBgView.setVisibility(View.VISIBLE);
            } else {//其他类型
                // INVISIBLE rather than GONE keeps the cover area's space, so rows of every type
                // keep the same layout.
                picBookView.setVisibility(View.INVISIBLE);
                picBookBgView.setVisibility(View.INVISIBLE);
            }
            // The entry is kept on the clickable view so that onClick can recover it without a
            // position.
            rootView.setTag(homeBean);
            tagView.setText(homeBean.title);
            // An empty course title or time hides its view with GONE. A non-empty one must set
            // VISIBLE again, because a recycled row may have hidden it.
            if (TextUtils.isEmpty(homeBean.courseTitle)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(homeBean.courseTitle);
            }
            if (TextUtils.isEmpty(homeBean.courseTime)) {
                timeView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(homeBean.courseTime);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.root) {
                Object obj = v.getTag();
                // instanceof rejects both a missing tag and a tag of another type, so in those
                // cases onClick ends here without logging or navigating.
                if (!(obj instanceof LearnHomeList.LearnHomeBean)) {
                    return;
                }
                LearnHomeList.LearnHomeBean homeBean = (LearnHomeList.LearnHomeBean) obj;
                if (homeBean == null) return;
                //  课程类型：1：同步知识点，2：绘本空间，3:精品小班课,4:我的精品班
                if (homeBean.type == 1) {//同步知识点
                    Logger2.onEvent(NewLessonFragment.learnBtnEvent, "同步知识点btn");
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 1900).start();
                } else if (homeBean.type == 2) {//绘本空间
                    Logger2.onEvent(NewLessonFragment.learnBtnEvent, "绘本馆btn");
                    SecondAct.gotoFrag(rootView.getContext(), 13900);
                } else if (homeBean.type == 3) {//精品小班课
                    Logger2.onEvent(NewLessonFragment.learnBtnEvent, "精品小班课btn");
                    SecondAct.gotoFrag(rootView.getContext(), 13800);
                } else if (homeBean.type == 4) {//我的精品班
                    Logger2.onEvent(NewLessonFragment.learnBtnEvent, "我的精品班");
                    SecondAct.gotoFrag(rootView.getContext(), 13700);
                }
            }
        }
    }
}

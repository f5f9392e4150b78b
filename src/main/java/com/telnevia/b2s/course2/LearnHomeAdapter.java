/*
 * Fills the learning home list. Each row shows a background image, an extra cover for entries of
 * type 2, and title and time lines that hide when their text is empty. getView reuses a
 * LearnHomeHolder kept in the recycled row's tag, and bind stores the bound entry as the root
 * view's tag. onClick reads that tag back, logs an analytics event named for the entry, and opens
 * the page that matches the entry's type.
 */
package com.telnevia.b2s.course2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.NewLessonFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

public class LearnHomeAdapter extends AdapterGroup<LearnHomeList.LearnHomeBean> implements ListConstants, ViewHelper {
    private Context context;
    private PageHost host;

    /**
     * Both option sets are built once. Backgrounds use the default course background for every
     * image state with 10dp on each side; picture book covers use their own default with 5dp.
     */
    public DisplayImageOptions backgroundOptions = null;
    public DisplayImageOptions picBookOptions = null;

    /**
     * The shared ImageLoader instance loads only the picture book cover; the background goes
     * through RecycleImageView.init instead.
     */
    private ImageLoader imageLoader;

    public LearnHomeAdapter(PageHost host) {
        this.host = host;
        this.context = host.getActivity();
        imageLoader = ImageLoader.getInstance();

        int size = DensityUtil.dpToPx(10);
        backgroundOptions = ImageLoaderUtil.buildCustomOptions(R.drawable.cour_bg_def, R.drawable.cour_bg_def,
                                                               R.drawable.cour_bg_def, size, size, size, size);
        size = DensityUtil.dpToPx(5);
        picBookOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, size, size, size, size);

        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LearnHomeHolder holder;
        // A row is inflated only when none can be recycled, and its holder is kept in the tag;
        // bind runs on every call so a reused row shows the current position.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_learn_normal_outside, null);
            holder = new LearnHomeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LearnHomeHolder) convertView.getTag();
        }
        holder.bind(position);

        return convertView;
    }

    private class LearnHomeHolder implements View.OnClickListener {
        public RecycleImageView background;
        public RecycleImageView picBook;
        public ImageView picBookBg;
        public CustomTextView tagText;
        public CustomTextView titleText;
        public CustomTextView timeText;
        public View rootView, divider;

        public LearnHomeHolder(View view) {
            background = (RecycleImageView) view.findViewById(R.id.mIvCourBg);
            picBook = (RecycleImageView) view.findViewById(R.id.mIvPicBook);
            picBookBg = (ImageView) view.findViewById(R.id.mIvPicBookBg);
            tagText = (CustomTextView) view.findViewById(R.id.mTvCourTag);
            titleText = (CustomTextView) view.findViewById(R.id.mTvCourTitle);
            timeText = (CustomTextView) view.findViewById(R.id.mTvCourTime);
            rootView = view.findViewById(R.id.root);
            divider = view.findViewById(R.id.mLearnLine);

            rootView.setOnClickListener(this);
        }

        public void bind(int position) {
            LearnHomeList.LearnHomeBean item = items.get(position);
            // A null entry returns early, leaving every view and the root view's tag as the
            // previous binding set them.
            if (item == null) {
                return;
            }

            String newUrl = ImageLoaderUtil.buildResizedUrl(item.background, -1, 217);
            background.init(newUrl, backgroundOptions);

            // 绘本类型额外显示封面
            if (item.type == 2) {
                imageLoader.displayImage(item.cover, picBook, picBookOptions);
                picBook.setVisibility(View.VISIBLE);
                picBookBg.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the cover's space reserved in the layout, rather than collapsing
                // it as GONE would.
                picBook.setVisibility(View.INVISIBLE);
                picBookBg.setVisibility(View.INVISIBLE);
            }
            // The entry is stored on the clicked view itself, so onClick reads the bean from the
            // view and not from a holder field.
            rootView.setTag(item);

            tagText.setText(item.title);
            // The divider is shown or hidden together with the course title. It is null-checked
            // because findViewById returns null when the layout has no view with that id.
            if (TextUtils.isEmpty(item.courseTitle)) {
                titleText.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(item.courseTitle);
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            if (TextUtils.isEmpty(item.courseTime)) {
                timeText.setVisibility(View.GONE);
            } else {
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(item.courseTime);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.root:
                    Object obj = view.getTag();
                    // instanceof is also false for a null tag, so a row that was never bound does
                    // nothing when tapped.
                    if (!(obj instanceof LearnHomeList.LearnHomeBean)) {
                        return;
                    }
                    LearnHomeList.LearnHomeBean bean = (LearnHomeList.LearnHomeBean) obj;
                    if (bean == null) {
                        return;
                    }
                    host.log("type=" + bean.type);

                    // Type 1 builds an intent for page 1900, and types 2, 3, 4 and 6 use
                    // SecondAct.gotoFrag. Any other type, such as 5, only produces the log line
                    // above.
                    if (bean.type == 1) {
                        Logger2.onEvent(NewLessonFragment.learnBtnEvent, "同步知识点btn");
                        new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class,
                                1900)
                                .start();
                    } else if (bean.type == 2) {
                        Logger2.onEvent(NewLessonFragment.learnBtnEvent, "绘本馆btn");
                        SecondAct.gotoFrag(rootView.getContext(), 13900);
                    } else if (bean.type == 3) {
                        Logger2.onEvent(NewLessonFragment.learnBtnEvent, "精品小班课btn");
                        SecondAct.gotoFrag(rootView.getContext(), 13800);
                    } else if (bean.type == 4) {
                        Logger2.onEvent(NewLessonFragment.learnBtnEvent, "我的精品班");
                        SecondAct.gotoFrag(rootView.getContext(), 13700);
                    } else if (bean.type == 6) {
                        Logger2.onEvent(NewLessonFragment.learnBtnEvent, "体系外公开课");
                        SecondAct.gotoFrag(rootView.getContext(), 14500);
                    }
                    break;
            }
        }
    }

}

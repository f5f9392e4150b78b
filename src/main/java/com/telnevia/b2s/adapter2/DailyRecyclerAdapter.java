/*
 * Feeds a RecyclerView of daily entries, each a cover image and a title, and sends a tap to a page
 * chosen by the entry's type. setDailyList copies the given items into the adapter's own list.
 * onCreateViewHolder and onBindViewHolder hand off to createItemHolder and bindItemHolder, and
 * each holder keeps the entry it last bound for its click handler.
 */
package com.telnevia.b2s.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.NewLessonFragment2;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.List;

import app.frame.Logger2;
import app.frame.PageHost;

public class DailyRecyclerAdapter extends RecyclerView.Adapter implements ListConstants, ApiCodes {
    private List<LearnHomeList.DailyInfo> dailyList = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createItemHolder is the only source of holders for this adapter,
        // and it makes only DailyViewHolder.
        bindItemHolder((DailyViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public DailyRecyclerAdapter() {
        // The display options use a 10dp value on all four sides, with the course placeholder
        // drawable.
        int corner = DensityUtil.dpToPx(10f);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, corner, corner, corner, corner);
    }

    /**
     * Null is ignored. Otherwise the current items are replaced by a copy of the new ones, so
     * later changes to the caller's list do not reach the adapter, and an empty list clears all
     * rows.
     */
    public void setDailyList(List<LearnHomeList.DailyInfo> dailyList) {
        if (dailyList == null) {
            return;
        }
        if (this.dailyList.size() > 0) {
            this.dailyList.clear();
        }
        this.dailyList.addAll(dailyList);
        notifyDataSetChanged();
    }

    /**
     * Public and assigned in the constructor; every holder passes it to its image view when
     * binding.
     */
    public com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;

    public DailyViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_recycler, parent, false);
        return new DailyViewHolder(itemView);
    }


    public void bindItemHolder(DailyViewHolder holder, int position) {
        if (holder != null){
            holder.bind(position);
        }
    }

    @Override
    public int getItemCount() {
        return dailyList.size();
    }


    class DailyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LearnHomeList.DailyInfo daily;
        private RelativeLayout rootLayout;
        private RecycleImageView picView;
        private CustomTextView nameView;

        public DailyViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.mRlRoot);
            picView = (RecycleImageView) itemView.findViewById(R.id.mIvPic);
            nameView = (CustomTextView) itemView.findViewById(R.id.mTvName);
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // The entry is assigned before the null check, so a null entry leaves daily null and a
            // tap on that row is ignored.
            daily = dailyList.get(position);
            if (daily == null) {
                return;
            }

            // The background URL is resized with 109 and 120 and handed to the image view together
            // with the shared options.
            String logoUrl = ImageLoaderUtil.buildResizedUrl(daily.background, 109, 120);
            picView.init(logoUrl, imageOptions);

            nameView.setText(daily.title);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRlRoot:
                    if (daily == null) {break;}
                    // Types 9 and 10 log an event whose name depends on UserBean.isOutSideSystem
                    // and open SecondAct with type 2 and the entry's extendId. Types 11, 12 and 13
                    // log under NewLessonFragment2.logTag and go to a fixed fragment through
                    // SecondAct.gotoFrag. Any other type does nothing.
                    if (daily.type == 9) {
                        Logger2.onEvent(UserBean.isOutSideSystem() ? "One_sentence_a_day_O" : "One_sentence_a_day", "每日一句_体系外");
                        new PageHost.IntentBuilder(v.getContext(), SecondAct.class, 5400).put("type",2).put("id",daily.extendId).start();
                    } else if (daily.type == 10) {
                        Logger2.onEvent(UserBean.isOutSideSystem() ? "Englis_audiovisual_Hall_O" : "Englis_audiovisual_Hall", "英文视听馆_体系外");
                        new PageHost.IntentBuilder(v.getContext(), SecondAct.class, 14700).put("type",2).put("id", daily.extendId).start();
                    } else if (daily.type == 11) {
                        Logger2.onEvent(NewLessonFragment2.logTag, "星星成长树");
                        SecondAct.gotoFrag(v.getContext(), 2100);
                    } else if (daily.type == 12) {
                        Logger2.onEvent(NewLessonFragment2.logTag, "成长战斗");
                        SecondAct.gotoFrag(v.getContext(), 12500);
                    } else if (daily.type == 13) {
                        Logger2.onEvent(NewLessonFragment2.logTag, "用户共享绘本");
                        SecondAct.gotoFrag(v.getContext(), 20400);
                    }
                    break;
            }
        }
    }
}

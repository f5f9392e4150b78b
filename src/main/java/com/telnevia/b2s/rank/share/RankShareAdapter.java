/*
 * Fills a fixed four-row list of growth stats for sharing. Each row shows a title and icon taken
 * by position from two parallel arrays, and a count from the ShareData set through setShareData.
 * Until data is set, rows show only title and icon.
 */
package com.telnevia.b2s.rank.share;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.rank.MyTreeBean;
import com.telnevia.b2s.view.CustomTextView;

public class RankShareAdapter extends BaseAdapter {
    /**
     * titles and icons are matched by index and getCount uses titles.length, so both arrays must
     * keep the same length and order.
     */
    public String[] titles = {"完成外教课", "完成练习", "完成月考测评", "阅读绘本"};
    public int[] icons = {R.drawable.ic_rank_grow_teacher, R.drawable.ic_rank_grow_task
            , R.drawable.ic_rank_grow_test, R.drawable.ic_rank_grow_book};

    public MyTreeBean.ShareData shareData;

    public void setShareData(MyTreeBean.ShareData shareData) {
        // Replacing the data redraws all rows with the new counts; null leaves the count texts as
        // they were.
        this.shareData = shareData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count is fixed by the titles array, not by the data.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankShareViewHolder holder;
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_rank_data_share, null);
            holder = new RankShareViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (RankShareViewHolder) convertView.getTag();
        }
        holder.bindItem(position);
        return convertView;
    }

    class RankShareViewHolder {

        private ImageView ivIcon;
        private CustomTextView tvTitle;
        private CustomTextView tvContent;

        public void bindViews(View parentView) {
            parentView.setTag(this);

            ivIcon = (ImageView) parentView.findViewById(R.id.mIvIcon);
            tvTitle = (CustomTextView) parentView.findViewById(R.id.mTvTitle);
            tvContent = (CustomTextView) parentView.findViewById(R.id.mTvContent);
        }

        public void bindItem(int position) {

            tvTitle.setText(titles[position]);
            ivIcon.setImageResource(icons[position]);

            // Title and icon are bound first, so they show even when no data has been set.
            if (shareData == null) {
                return;
            }

            // Each position maps to one ShareData field plus a unit suffix, e.g. course 12 at row
            // 0 gives 12节 and picture 5 at row 3 gives 5篇.
            String content = null;
            if (position == 0) {// 外教课
                content = shareData.course + "节";
            } else if (position == 1) {// 练习
                content = shareData.homework + "次";
            } else if (position == 2) {// 月考测评
                content = shareData.exam + "次";
            } else if (position == 3) {// 阅读绘本
                content = shareData.picture + "篇";
            }
            tvContent.setText(content);
        }
    }
}

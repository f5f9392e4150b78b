/*
 * Shows videos two to a list row: each list item is an array of up to two videos, drawn into the
 * two fixed slots of one row layout. getView reuses row views through a BabyShowViewHolder kept in
 * the view's tag, then bindRow fills each slot or hides it. Clicks on either cover go to the host,
 * which can read the video object from the cover's tag.
 */
package com.telnevia.b2s.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.learn.BabyShowBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Locale;

public class BabyShowAdapter extends BaseAdapter implements TalkConstants {

    private PageHost host;
    private DisplayImageOptions imageOptions;

    /**
     * One entry per list row; array index 0 fills the first slot and index 1 the second. Null
     * means there are no rows.
     */
    private ArrayList<BabyShowBean.VideoList[]> rows;

    public BabyShowAdapter(PageHost host) {
        this.host = host;

        // Built once and shared by the covers in every slot.
        int pad = DensityUtil.dpToPx(5.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default,
                pad, pad, 0, 0);
    }

    public void setRows(ArrayList<BabyShowBean.VideoList[]> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows == null ? 0 : rows.size();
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

        BabyShowViewHolder holder;
        if (convertView == null) {
            holder = new BabyShowViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_babyshow, null);
            holder.bindViews(convertView);
        } else {
            holder = (BabyShowViewHolder) convertView.getTag();
        }

        // getCount is 0 while rows is null, so rows.get is reached only once a list has been set.
        holder.bindRow(rows.get(position));

        return convertView;
    }

    public class BabyShowViewHolder {
        private View[] itemViews = null;
        private RecycleImageView[] coverViews;
        private TextView[] spareViews;
        private TextView[] viewCountViews;
        private TextView[] titleViews;

        public void bindViews(View root) {
            root.setTag(this);

            // Every array has two entries, one per slot, so index i names the same slot in each of
            // them.
            itemViews = new View[2];
            coverViews = new RecycleImageView[2];
            spareViews = new TextView[2];
            viewCountViews = new TextView[2];
            titleViews = new TextView[2];

            itemViews[0] = root.findViewById(R.id.mRlBaby1);
            itemViews[1] = root.findViewById(R.id.mRlBaby2);
            // Cover, count and title are looked up inside each slot's own layout, because both
            // slots use the same child ids.
            for (int i = 0; i < itemViews.length; i++) {
                coverViews[i] = (RecycleImageView) itemViews[i].findViewById(R.id.mIvPic);

                viewCountViews[i] = (TextView) itemViews[i].findViewById(R.id.mTvNum);
                titleViews[i] = (TextView) itemViews[i].findViewById(R.id.mTvName);

                coverViews[i].setOnClickListener(host);
            }
        }

        public void bindRow(BabyShowBean.VideoList[] row) {
            // A null row leaves all views as they were, showing whatever the recycled view last
            // held.
            if (row == null) {
                return;
            }
            for (int i = 0; i < row.length; i++) {
                BabyShowBean.VideoList video = row[i];
                // An empty slot is set INVISIBLE rather than GONE so it keeps its space and the
                // other slot stays in place; for a row [a, null] only the first slot shows. A
                // filled slot is set VISIBLE again because a recycled view may carry an earlier
                // hidden state.
                if (video == null || video.video == null) {
                    itemViews[i].setVisibility(View.INVISIBLE);
                    continue;
                } else {
                    itemViews[i].setVisibility(View.VISIBLE);
                }

                String imgUrl = ImageLoaderUtil.buildResizedUrl(video.video.cover, 173, 120);
                coverViews[i].init(imgUrl, imageOptions);
                coverViews[i].setTag(video.video);

                titleViews[i].setText(video.title);
                // Same rule as formatCount below: 25000 plays show as 2.5万.
                viewCountViews[i].setText(formatCount(video.playNum));
            }
        }

        private String formatCount(int count) {
            if (count < 10000) {
                return String.valueOf(count);
            } else {
                return String.format(Locale.getDefault(), "%.1f万", count / 10000f);
            }
        }
    }
}

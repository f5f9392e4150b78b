/*
 * List group that renders dub entries and opens a DubVideoFragment with the item id when a row is
 * clicked. Each row shows a cover, title, a rate line and a score chosen by doneStatus. Rows added
 * as the last of their week are recorded by index and get a bottom background, no divider and a
 * bottom margin, so clearLastItems has to go with any clearing of items to keep those indices
 * aligned.
 */
package com.telnevia.b2s.dub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.dub.DubListItem;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashSet;

public class DubListAdapter extends AdapterGroup<DubListItem> implements View.OnClickListener, ListConstants {
    private PageHost host;
    private DisplayImageOptions displayOptions;
    /**
     * Indices are positions inside this adapter's own items list.
     */
    private HashSet<Integer> lastItemPositions;// 记录每周配音信息的最后一条配音记录的位置

    public DubListAdapter(PageHost host) {
        this.host = host;
        items = new ArrayList<DubListItem>();
        // 5 dp converted to pixels for the cover image padding.
        int padding = DensityUtil.dpToPx(5.0F);
        displayOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, padding, padding, 0, 0);
        lastItemPositions = new HashSet<Integer>();
    }

    public void clearLastItems() {
        lastItemPositions.clear();
    }

    public long addItem(DubListItem item, boolean isLast) {
        if (isLast) {
            // items.size() before the add is the index the new item will occupy.
            lastItemPositions.add(items.size());
        }
        return super.addItem(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DubItemViewHolder holder;
        // New rows are inflated and store their holder as the view tag; recycled rows get the
        // holder back from that tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dub_list, parent, false);
            holder = new DubItemViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (DubItemViewHolder) convertView.getTag();
        }
        // For an out-of-range position the recycled row keeps showing its previous data.
        if (position >= 0 && position < items.size()) {
            holder.bindData(position);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.rl_root:
            // The tag holds the DubListItem that bindData set on this row.
            DubListItem item = (DubListItem) v.getTag();
            DubVideoFragment fragment = new DubVideoFragment();
            new PageHost.IntentBuilder(host, fragment).put("id", item.id).start();
            break;

        default:
            break;
        }
    }

    private class DubItemViewHolder {
        private View rootView;
        private View dividerView;
        private RecycleImageView coverView;
        private CustomTextView titleView;
        private CustomTextView rateView;
        private CustomTextView scoreView;
        private CustomTextView startView;
        private ImageView doneIcon;

        private void bindViews(View convertView) {
            convertView.setTag(this);
            titleView = (CustomTextView) convertView.findViewById(R.id.tv_title);
            rateView = (CustomTextView) convertView.findViewById(R.id.tv_rate);
            scoreView = (CustomTextView) convertView.findViewById(R.id.tv_score);
            startView = (CustomTextView) convertView.findViewById(R.id.tv_start);
            doneIcon = (ImageView) convertView.findViewById(R.id.iv_done);
            coverView = (RecycleImageView) convertView.findViewById(R.id.riv_cover);
            rootView = convertView.findViewById(R.id.rl_root);
            dividerView = convertView.findViewById(R.id.v_divider);

            rootView.setOnClickListener(DubListAdapter.this);
        }

        private void bindData(int position) {
            DubListItem dubItem = items.get(position);
            if (dubItem == null) {
                return;
            }
            // Tagged so onClick can find the item behind the row.
            rootView.setTag(dubItem);

            coverView.init(dubItem.cover, displayOptions);
            titleView.setText(dubItem.cnName);

            // doneStatus 0 shows the completion rate and any other value the beat rate; only 1
            // shows the done icon and the score.
            if (dubItem.doneStatus == 0) {
                rateView.setText(dubItem.completeRate + "%的同学已完成");
            } else {
                rateView.setText("击败了" + dubItem.beatRate + "%的同学");
            }

            if (dubItem.doneStatus == 1) {
                // 已完成
                doneIcon.setVisibility(View.VISIBLE);
                startView.setVisibility(View.INVISIBLE);
                scoreView.setText("得分：" + dubItem.myScore + "分");
            } else {
                // 未完成
                startView.setVisibility(View.VISIBLE);
                doneIcon.setVisibility(View.INVISIBLE);
                scoreView.setText("得分：--");
            }

            // Both branches set the divider, background and margin because a recycled row may
            // still carry the other style; bottomMargin 20 is in pixels.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
            if (lastItemPositions.contains(position)) {
                // 周最后一条信息
                dividerView.setVisibility(View.GONE);
                rootView.setBackgroundResource(R.drawable.bg_rectangle_bottom);
                params.bottomMargin = 20;
            } else {
                dividerView.setVisibility(View.VISIBLE);
                rootView.setBackgroundColor(0xffffffff);
                params.bottomMargin = 0;
            }
            rootView.setLayoutParams(params);

        }
    }

}

/*
 * Adapts a list of activity ranking entries into recycled list rows. getView inflates a row only
 * once, caches its child views in a RankItemHolder stored as the view's tag, and then binds the
 * entry at the requested position. The list mode set from outside decides for each row whether the
 * avatar and user name are shown, or the class and school names instead.
 */
package com.telnevia.b2s.active;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.activetask.ActRankListBean;
import com.telnevia.b2s.util.ImageLoaderUtil;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.frame.PageHost;

public class ActiveRankAdapter extends AdapterGroup<ActRankListBean.ActiveRankBean> {

    /**
     * 列表模式, 1 时显示头像和用户名
     */
    private int listMode;

    private PageHost parentFragment;

    public DisplayImageOptions photoOptions = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public ActiveRankAdapter(PageHost parent) {
        this.parentFragment = parent;
        this.photoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);
        // Items start as an empty list rather than null.
        this.items = new ArrayList<ActRankListBean.ActiveRankBean>();
    }

    /**
     * 设置列表状态标识
     */
    public void setListMode(int mode) {
        this.listMode = mode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RankItemHolder holder = null;
        // Only a fresh row is inflated and given a holder. A recycled row reuses the holder kept
        // in its tag, so the findViewById lookups run once per row view.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_active_rank, null);
            holder = new RankItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RankItemHolder) convertView.getTag();
        }
        holder.bindItem(position);

        return convertView;
    }


    public class RankItemHolder {
        public ImageView rankPhoto;
        public ImageView frameView;
        public TextView rankNumView;
        public TextView nameView;
        public TextView schoolView;
        public TextView activeNumView;
        public View rootView;

        public RankItemHolder() {
        }

        public RankItemHolder(View view) {
            rankPhoto = (ImageView) view.findViewById(R.id.iv_rank_photo);
            frameView = (ImageView) view.findViewById(R.id.iv_photo_frame);
            rankNumView = (TextView) view.findViewById(R.id.tv_rank_num);
            nameView = (TextView) view.findViewById(R.id.tv_rank_name);
            schoolView = (TextView) view.findViewById(R.id.tv_rank_school);
            activeNumView = (TextView) view.findViewById(R.id.tv_active_num);
            rootView = view.findViewById(R.id.root_rank_item);
        }

        private void bindItem(int position) {
            // Reads from the outer adapter's items. A null entry returns early and leaves the
            // row's views as they were.
            ActRankListBean.ActiveRankBean bean = items.get(position);
            if (bean == null)
                return;

            int iconId = 0;
            // rankType picks the arrow beside the award count. 0 passes resource 0, which removes
            // any drawable left by a recycled row. 1 gives the up arrow, and any other value gives
            // the down arrow.
            if (bean.rankType == 0) {
                // 0 - 中立不变化, 1 - 上升， 其他 - 下降
                iconId = 0;
            } else if (bean.rankType == 1) {
                iconId = R.drawable.icon_ranking_up;
            } else {
                iconId = R.drawable.icon_ranking_down;
            }
            activeNumView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            activeNumView.setText(bean.awardNum);
            rankNumView.setText(bean.rank + "");

            // Stripes rows by position. Even positions such as 0 and 2 get the light blue
            // 0xFFEAF9FF, and odd ones get white.
            int color = position % 2 == 0 ? 0xFFEAF9FF : 0xffffffff;
            rootView.setBackgroundColor(color);

            // Both branches set the visibility of every view they toggle, because a recycled row
            // may come from a row bound in the other mode.
            if(listMode == 1) {
                // 班级排名的字段和样式
                nameView.setText(bean.userName);
                rankPhoto.setVisibility(View.VISIBLE);
                frameView.setVisibility(View.VISIBLE);
                // A missing avatar falls back to an empty URL instead of dereferencing null.
                String url = bean.avatar==null ? "" : bean.avatar.path;
                imageLoader.displayImage(url, rankPhoto, photoOptions);
                UserBean.updateAvatarBg(bean.avatar, frameView);
                schoolView.setVisibility(View.GONE);
            } else {
                // 学校排名的字段和样式
                nameView.setText(bean.className);
                rankPhoto.setVisibility(View.GONE);
                frameView.setVisibility(View.GONE);
                schoolView.setVisibility(View.VISIBLE);
                schoolView.setText(bean.schoolName);
            }
        }
    }
}

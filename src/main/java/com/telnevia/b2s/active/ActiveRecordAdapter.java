/*
 * Adapter group that renders activity detail rows, each with an avatar, an avatar frame, a name,
 * the finish time plus description, and an award count. getView reuses convertView through a
 * ViewHolder stored in its tag. bind reads the item at the given position from the inherited items
 * list, which the constructor starts empty.
 */
package com.telnevia.b2s.active;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.activetask.ActiveRecordListBean;
import com.telnevia.b2s.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.Date;

import app.adapter.AdapterGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.frame.PageHost;

public class ActiveRecordAdapter extends AdapterGroup<ActiveRecordListBean.ActiveBean> {
    private int columnCount;

    private PageHost host;
    /**
     * Display options shared by every row's avatar, with the bear photo as placeholder.
     */
    public DisplayImageOptions imageOptions = null;//显示图片的设置
    private ImageLoader iloader = ImageLoader.getInstance();

    public ActiveRecordAdapter(PageHost host) {
        this.host = host;

        imageOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);
        this.items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflates a row and attaches a holder only for new rows; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_active_record, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    public class ViewHolder {
        public ImageView avatarView;
        public ImageView frameView;
        public TextView nameView;
        public TextView descView;
        public TextView activeNumView;

        public ViewHolder(View convertView) {
            avatarView = (ImageView) convertView.findViewById(R.id.iv_photo);
            frameView = (ImageView) convertView.findViewById(R.id.iv_frame);
            nameView = (TextView) convertView.findViewById(R.id.tv_name);
            activeNumView = (TextView) convertView.findViewById(R.id.tv_active_num);
            descView = (TextView) convertView.findViewById(R.id.tv_des);
        }

        private void bind(int position) {
            ActiveRecordListBean.ActiveBean bean = items.get(position);
            if (bean == null) {
                return;
            }

            nameView.setText(bean.realName);

            // finishTime is in seconds; multiplying by 1000L converts it to milliseconds in long
            // arithmetic. Hours and minutes come out in the device's local time zone, e.g. 9:05
            // gives "09:05".
            Date activeTime = new Date(bean.finishTime * 1000L);
            String timeString = String.format("%02d:%02d", activeTime.getHours(), activeTime.getMinutes());

            descView.setText(timeString + " " + bean.desc);
            // The award count is prefixed with x, e.g. 3 becomes "x3".
            String s = "x" + bean.awardNum;
            activeNumView.setText(s);

            // Without an avatar the loader gets an empty path and the frame is hidden. Otherwise
            // the avatar path is loaded, and the frame is shown and updated from the same avatar.
            String avatar = bean.avatar == null ? "" : bean.avatar.path;
            iloader.displayImage(avatar, avatarView, imageOptions);
            frameView.setVisibility((bean.avatar == null) ? View.GONE : View.VISIBLE);
            UserBean.updateAvatarBg(bean.avatar, frameView);
        }
    }
}

/*
 * Shows class messages as list rows, reading each message from the inherited items list by
 * position. getView inflates a row once and stores a ClassMsgViewHolder as the view's tag, so a
 * recycled view reuses it and its view lookups. Binding picks an entry label from the message type
 * and adds a trailing icon to the title when msgStatus is not 1. It formats the creation time
 * relative to now through one shared TimeFormatter and shows the category as the tag.
 */
package com.telnevia.b2s.teacher;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacher.TeaMsgBean;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CenteredImageSpan;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class ClassMsgAdapter extends AdapterGroup<TeaMsgBean.ClassMsgBean> implements ViewHelper {

    private final TimeFormatter timeFormatter;
    private PageHost host;

    /**
     * items is created here, so bindData never reads a null list even before any messages are
     * added.
     */
    public ClassMsgAdapter(PageHost host) {
        this.host = host;
        this.items = new ArrayList<>();
        this.timeFormatter = new TimeFormatter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ClassMsgViewHolder vh;
        // Only a fresh row pays for inflation and findViewById; a recycled row gets its holder
        // back from the tag set below.
        if (convertView == null) {
            v = View.inflate(parent.getContext(), R.layout.item_class_msg, null);
            vh = new ClassMsgViewHolder(v);
            v.setTag(vh);
        } else {
            v = convertView;
            vh = (ClassMsgViewHolder) v.getTag();
        }
        vh.bindData(position);
        return v;
    }

    /**
     * Holds one row's views, looked up once per inflated row, and fills them from items for
     * whichever position the row shows now.
     */
    public class ClassMsgViewHolder {

        public View divider;
        public TextView titleView;
        public TextView statusView;
        public TextView timeView;
        public TextView tagView;
        public TextView enterTypeView;

        ClassMsgViewHolder(View rootView) {
            divider = rootView.findViewById(R.id.view_divider);
            titleView = (TextView) rootView.findViewById(R.id.tv_msg_title);
            statusView = (TextView) rootView.findViewById(R.id.tv_msg_status);
            timeView = (TextView) rootView.findViewById(R.id.tv_msg_time);
            tagView = (TextView) rootView.findViewById(R.id.tv_msg_tag);
            enterTypeView = (TextView) rootView.findViewById(R.id.tv_enter_type);
        }

        public void bindData(int position) {
            // The divider is set before the null check, so the first row never shows a divider
            // above it, even when its bean is null.
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            TeaMsgBean.ClassMsgBean bean = items.get(position);
            if (bean == null) {
                return;
            }
            // Only types 2 and 4 get their own labels; every other value, unknown ones included,
            // falls back to the view label.
            if (bean.type == 2) {// 检查练习
                enterTypeView.setText("检查练习");
            } else if (bean.type == 4) {// 布置练习
                enterTypeView.setText("布置练习");
            } else {
                enterTypeView.setText("查看");
            }
            if (bean.msgStatus == 1) {
                titleView.setText(bean.title);
            } else {// 标题后加新消息图标
                SpannableStringBuilder span = new SpannableStringBuilder(bean.title);
                // Four spaces are appended and the image span covers the last three. For a
                // five-character title the text grows to length 9 and the span covers indices 6 to
                // 9. One space is left between the title and the icon.
                span.append("    ");// 占图片所占的位置
                span.setSpan(
                        new CenteredImageSpan(DensityUtil.context, R.drawable.icon_msg_new),
                        span.length() - 3,
                        span.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Either branch sets the title text, so a recycled row never keeps the previous
                // item's icon.
                titleView.setText(span);
            }
            //消息的发送时间
            timeFormatter.setRelativeTimeText(timeView, bean.createTime);
            tagView.setText(bean.category);
        }
    }

}

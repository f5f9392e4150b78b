/*
 * Shows a list of course reports, one row per ReportBean in the list passed to the constructor.
 * The list is held by reference, so changes made to it appear once the adapter is notified.
 * getView reuses rows through a ReportViewHolder kept in the view tag, then fills the title, a
 * start-to-end time range, a line view hidden on the first row, and an unread marker.
 */
package com.telnevia.b2s.exercisebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.CourReportBeans;
import com.telnevia.b2s.util.TimeFormatter;

import java.util.List;

import app.frame.ClickThrottle;
import app.frame.PageHost;

/**
 * 课程报告Adapter
 */
public class ReportAdapter extends BaseAdapter {

    private TimeFormatter dateFormatter;
    private PageHost host;
    private Context context;
    private List<CourReportBeans.ReportBean> reports = null;
    private static ClickThrottle helper = new ClickThrottle();

    public ReportAdapter(PageHost host, List<CourReportBeans.ReportBean> reports) {
        this.host = host;
        // The host's activity is the context used to inflate every row.
        this.context = this.host.getActivity();
        this.reports = reports;

        dateFormatter = new TimeFormatter();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return reports == null ? 0 : reports.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or for a position at or past the end.
        return reports != null && position < reports.size() ? reports.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportViewHolder holder;

        CourReportBeans.ReportBean bean = reports.get(position);

        if (null != convertView) {
            holder = (ReportViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
            holder = new ReportViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.tvContent.setText(bean.title);
        // One formatter instance serves all rows and turns the start and end times into a single
        // range string.
        String time = dateFormatter.formatRange(bean.startTime, bean.endTime);
        holder.tvTime.setText(time);
        // The line view is hidden on row 0 only; INVISIBLE rather than GONE keeps its space, so
        // row heights stay equal.
        int visibility = position == 0 ? View.INVISIBLE : View.VISIBLE;
        holder.viewLine.setVisibility(visibility);

        // isRead equal to 0 shows the status icon; any other value hides it, again keeping its
        // space.
        holder.ivStatus.setVisibility(bean.isRead == 0 ? View.VISIBLE : View.INVISIBLE);

        return convertView;

    }

    /**
     * Caches the four child views of one row, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ReportViewHolder {

        TextView tvContent;

        TextView tvTime;

        ImageView ivStatus;

        View viewLine;

        public ReportViewHolder() {

        }

        public ReportViewHolder(View parentView) {
            tvContent = (TextView) parentView.findViewById(R.id.tv_report_cont);
            tvTime = (TextView) parentView.findViewById(R.id.tv_report_time);
            viewLine = parentView.findViewById(R.id.view_line);
            ivStatus = (ImageView) parentView.findViewById(R.id.iv_msg_status);
        }
    }
}

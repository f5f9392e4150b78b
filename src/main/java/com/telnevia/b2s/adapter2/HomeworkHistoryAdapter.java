/*
 * Lists homework entries with a cover, title, date, status badge and unread marker, and shows the
 * date only where a new run of equal dates begins. setHomeworks stores the caller's list, and
 * getView reuses a holder kept in the view tag. Each holder keeps the homework it last bound, so a
 * tap opens that entry's page by id.
 */
package com.telnevia.b2s.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.teacherhomework.HomeworkBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.List;

import app.frame.Logger2;
import app.frame.PageHost;

public class HomeworkHistoryAdapter extends BaseAdapter implements ListConstants {
    private List<HomeworkBean> homeworks;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private PageHost host;
    /**
     * Shared by all holders. bind recomputes it from the row above before using it, so a row's
     * header does not depend on which row was bound before it.
     */
    private String lastDate;

    public HomeworkHistoryAdapter(PageHost host) {
        this.host = host;
        int corner = DensityUtil.dpToPx(5f);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, corner, corner, corner, corner);
    }

    /**
     * A null list is ignored; otherwise the list object itself is kept, not a copy.
     */
    public void setHomeworks(List<HomeworkBean> homeworks) {
        if (homeworks == null) {
            return;
        }
        this.homeworks = homeworks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return homeworks == null ? 0 : homeworks.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = null;
        HomeworkHistoryViewHolder holder = null;
        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_homework_history, parent, false);
            holder = new HomeworkHistoryViewHolder(itemView);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (HomeworkHistoryViewHolder) itemView.getTag();
        }
        holder.bind(position);

        return itemView;
    }

    private class HomeworkHistoryViewHolder implements View.OnClickListener {
        private RelativeLayout rootLayout;
        private RecycleImageView bgView;
        private CustomTextView titleView;
        private CustomTextView dateView;
        private CustomTextView statusView;
        private View msgNumView;
        private HomeworkBean homework;

        public HomeworkHistoryViewHolder(View itemView) {
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.mRoot);
            bgView = (RecycleImageView) itemView.findViewById(R.id.mIvBg);
            titleView = (CustomTextView) itemView.findViewById(R.id.mTvTitle);
            dateView = (CustomTextView) itemView.findViewById(R.id.mTvDate);
            statusView = (CustomTextView) itemView.findViewById(R.id.mTvState);
            msgNumView = itemView.findViewById(R.id.mTvMsgNum);
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            // The homework is stored before the null check, so a null entry leaves homework null
            // and a tap on that row does nothing.
            homework = homeworks.get(position);
            if (homework == null) {
                return;
            }
            // lastDate holds the date of the row at the previous position. The date header therefore
            // shows on the first row and wherever the date differs from that row.
            HomeworkBean previous = position > 0 ? homeworks.get(position - 1) : null;
            lastDate = previous == null ? null : previous.date;
            // For example, dates A, A, B show the header on rows 0 and 2 and hide it on row 1.
            // homework.date must be non-null whenever the row above has a date, because equals is
            // called on it.
            if (position == 0 || lastDate == null || (!homework.date.equals(lastDate))) {
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
            // Records the date of the row bound last.
            lastDate = homework.date;
            String bgUrl = ImageLoaderUtil.buildResizedUrl(homework.pic, 92, 108);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(bgUrl, bgView, imageOptions);

            dateView.setText(homework.date);
            titleView.setText(homework.title);
            // INVISIBLE keeps the marker's space in the layout when hasMsg is not 1.
            msgNumView.setVisibility(homework.hasMsg == 1 ? View.VISIBLE : View.INVISIBLE);

            // Statuses 1 and 2 share the red background with different text colours, and 3 and 4
            // use the blue style. Any other status keeps whatever style the recycled view already
            // had, though its text is still set.
            if (homework.status == 1) {
                statusView.setBackgroundResource(R.drawable.bg_rectangle_red_ffede7);
                statusView.setTextColor(0xFFFA581E);
            } else if (homework.status == 2) {
                statusView.setBackgroundResource(R.drawable.bg_rectangle_red_ffede7);
                statusView.setTextColor(0xFFFB861E);
            } else if (homework.status == 3 || homework.status == 4) {
                statusView.setBackgroundResource(R.drawable.bg_rectangle_blue_e8f6fd);
                statusView.setTextColor(0xFF07A2EE);
            }

            statusView.setText(homework.statusTxt);
            statusView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRoot:
                    Logger2.onEvent("直播课历史", "作业历史Item点击");

                    if (homework == null) {break;}
                    // Opens SecondAct with code 17600 and the homework id. The event above is
                    // logged even when homework is null.
                    new PageHost.IntentBuilder(rootLayout.getContext(), SecondAct.class, 17600)
                            .put("id",homework.id).start();
                    break;

                default:
                    break;
            }
        }
    }
}

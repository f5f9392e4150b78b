/*
 * Backs a list of exercise-book date rows, each showing the week text of one InfoBean from the
 * inherited items list. getView inflates a row only when no recycled view is passed in, keeps its
 * BookDateViewHolder in the view tag, and on every call rebinds the text through bindItem.
 */
package com.telnevia.b2s.exercisebook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.ExerciseBookBean;
import com.telnevia.b2s.util.ImageLoaderUtil;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class BookDateAdapter extends AdapterGroup<ExerciseBookBean.InfoBean> implements ViewHelper {

    private PageHost host;

    public DisplayImageOptions imageOptions = null;

    public BookDateAdapter(PageHost host) {
        this.host = host;

        // Display options use a default transparent placeholder and a 5 dp value converted to
        // pixels for the current screen density.
        imageOptions = ImageLoaderUtil.displayOptions(R.drawable.bg_default_transparent, DensityUtil.dpToPx(5f));
        // Starts with an empty list rather than null, so the items list exists from construction
        // on.
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookDateViewHolder holder;
        if (null == convertView) {
            // Inflating with the parent but attachToRoot false lets the row take layout params
            // from the list without attaching it here; the list attaches the returned view itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exercise_book_date, parent, false);
            holder = new BookDateViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BookDateViewHolder) convertView.getTag();
        }
        holder.bindItem(position);
        return convertView;
    }

    public class BookDateViewHolder {
        public TextView tvWeek;

        BookDateViewHolder(View convertView) {
            tvWeek = (TextView) convertView.findViewById(R.id.tv_weekinfo);
        }

        public void bindItem(int position) {
            // Reads the outer adapter's items, so the position must be inside the current list
            // size.
            final ExerciseBookBean.InfoBean bean = items.get(position);

            tvWeek.setText(bean.weekInfo);
        }
    }
}

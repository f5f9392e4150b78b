/*
 * Shows holiday notice images, each sized to the screen width minus 20dp with a height that
 * follows the image's aspect ratio, and opens the image's link page when tapped. The holder keeps
 * the bound item, so onClick uses the entry last bound to that row.
 */
package com.telnevia.b2s.course2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

/**
 * 假期公告
 */
public class VacationAdapter extends AdapterGroup<CourseBeans.VocationNoteImageBean> implements ViewHelper {

    public DisplayImageOptions cover = null;

    public VacationAdapter() {
        cover = ImageLoaderUtil.displayOptions(0, DensityUtil.dpToPx(4));
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VacationHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_cour_vacation, null);
            holder = new VacationHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VacationHolder) convertView.getTag();
        }
        holder.bind(position);

        return convertView;
    }

    private class VacationHolder implements View.OnClickListener {
        RecycleImageView imageView;
        CourseBeans.VocationNoteImageBean item;

        public VacationHolder(View view) {
            imageView = (RecycleImageView) view.findViewById(R.id.iv_vacation);
            imageView.setOnClickListener(this);
        }

        private void bind(int position) {
            item = items.get(position);
            if (item == null) {
                return;
            }

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // The height keeps the image's ratio using integer division: a width of 1020 and an
            // image of 750 by 375 give 1020 * 375 / 750 = 510. An item width of 0 leaves the
            // height at 0.
            int width = DensityUtil.screenWidth - DensityUtil.dpToPx(20);
            int height = 0;
            if (item.width != 0) {
                height = width * item.height / item.width;
            }

            // Layout params are reassigned only when the computed height differs from the current
            // one, so a recycled row of the same height skips a layout update.
            if (height != params.height) {
                params.width = width;
                params.height = height;
                imageView.setLayoutParams(params);
            }

            imageView.init(item.url, cover);
        }

        @Override
        public void onClick(View v) {

            // A tap on an entry with no link does nothing; otherwise page 5100 opens with flags 18
            // and the link passed as url.
            if (item == null|| TextUtils.isEmpty(item.href)) {
                return;
            }
            new PageHost.IntentBuilder(v.getContext(), SecondAct.class, 5100)
                    .put("flags", 18)
                    .put("url", item.href)
                    .start();
        }
    }

}

/*
 * Shows the already selected homework images through SimpleRecyclerAdapter, using the layout id
 * given to the constructor. convert loads each bean's path with Glide into the item's
 * iv_selected_image view, using the context passed to the constructor.
 */
package com.telnevia.b2s.homework;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.teahomework.widget.adapter.ItemViewHolder;
import com.telnevia.b2s.teahomework.widget.adapter.SimpleRecyclerAdapter;

import java.util.ArrayList;

public class SelectedImageAdapter extends SimpleRecyclerAdapter<HomeworkImageBean> {
    private Context context;

    public SelectedImageAdapter(Context context, ArrayList<HomeworkImageBean> data, int layoutId) {
        super(context, data, layoutId);
        this.context = context;
    }

    @Override
    protected void convert(ItemViewHolder holder, HomeworkImageBean bean, int position) {
        ImageView imageView = (ImageView) holder.findView(R.id.iv_selected_image);
        Glide.with(context).load(bean.getPath()).into(imageView);
    }
}

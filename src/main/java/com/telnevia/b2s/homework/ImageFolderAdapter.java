/*
 * Fills image-folder rows of a SimpleRecyclerAdapter, using the layout id given to the
 * constructor. For each ImageFolderBean, convert shows the folder name and the number of images in
 * the folder followed by 张, then loads the album path into the cover view with Glide.
 */
package com.telnevia.b2s.homework;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.ImageFolderBean;
import com.telnevia.b2s.teahomework.widget.adapter.ItemViewHolder;
import com.telnevia.b2s.teahomework.widget.adapter.SimpleRecyclerAdapter;

import java.util.List;

public class ImageFolderAdapter extends SimpleRecyclerAdapter<ImageFolderBean> {
    private Context context;

    public ImageFolderAdapter(Context context, List<ImageFolderBean> list, int layoutId) {
        super(context, list, layoutId);
        this.context = context;
    }

    @Override
    protected void convert(ItemViewHolder holder, ImageFolderBean bean, int position) {
        holder.setText(R.id.tv_folder_name, bean.getName())
                .setText(R.id.tv_size, ""+bean.getImages().size()+"张");

        ImageView folderImageView = (ImageView) holder.findView(R.id.iv_folder);

        Glide.with(context).load(bean.getAlbumPath()).into(folderImageView);
    }
}

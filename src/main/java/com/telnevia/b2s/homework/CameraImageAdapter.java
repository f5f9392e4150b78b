/*
 * Shows homework images and a camera entry in a RecyclerView and lets the user select at most nine
 * images. getItemViewType picks a layout for each item, onCreateViewHolder inflates that layout
 * into an ImageItemHolder, and onBindViewHolder fills the holder from the shared images list.
 * Selection state is kept in two places: on each HomeworkImageBean (isSelect and index) and in the
 * caller's selected list, which the holders add to and remove from directly. Listeners set through
 * the setters hear about camera taps and about new selections.
 */
package com.telnevia.b2s.homework;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;

import java.util.List;

import app.frame.BaseAct;

public class CameraImageAdapter extends RecyclerView.Adapter {

    private Context context;
    private BaseAct activity;
    /**
     * Backing data for the grid; an item whose path is empty stands for the camera entry rather
     * than a picture.
     */
    private List<HomeworkImageBean> images;
    /**
     * Caller-owned list that toggleSelection edits in place, so the changes are visible through
     * the caller's own reference.
     */
    private List<HomeworkImageBean> selected;

    private SelectionCountListener selectionListener;
    private CameraItemListener cameraListener;

    public CameraImageAdapter(BaseAct activity, List<HomeworkImageBean> images, List<HomeworkImageBean> selected) {
        this.context = activity.getBaseContext();
        this.activity = activity;
        this.selected = selected;
        this.images = images;
    }

    public void setSelectionListener(SelectionCountListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ImageItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return null == images ? 0 : images.size();
    }

    /**
     * The returned value is a layout resource id, and createItemHolder inflates it directly. A
     * bean with an empty or null path gets the camera layout; any other bean, including a null
     * one, gets the image layout.
     */
    @Override
    public int getItemViewType(int position) {
        activity._log("getItemViewType >>> position="+position);
        HomeworkImageBean bean = images.get(position);
        if (bean != null && TextUtils.isEmpty(bean.getPath())) {
            return R.layout.item_list_camera;
        }
        return R.layout.item_list_image;
    }

    public ImageItemHolder createItemHolder(ViewGroup parent, int viewType) {
        // viewType already holds the layout id from getItemViewType, so no mapping from view type
        // to layout is needed.
        int id = viewType;
        View view = LayoutInflater.from(context).inflate(id, parent, false);
        ImageItemHolder holder = new ImageItemHolder(view);
        holder.bindViews(view);
        // Binding happens in bindViewHolder, once the position is known.
        return holder;
    }

    public void bindViewHolder(ImageItemHolder holder, int position) {
        holder.bind(position);
    }

    public class ImageItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView selectedText;
        private ImageView image;
        private ImageView cameraView;
        private HomeworkImageBean bean;
        private View mask;

        public ImageItemHolder(View itemView) {
            super(itemView);
        }

        public void bindViews(View view) {
            selectedText = (TextView) view.findViewById(R.id.mTvSelected);
            mask = view.findViewById(R.id.mask);
            image = (ImageView) view.findViewById(R.id.iv_image);
            cameraView = (ImageView) view.findViewById(R.id.iv_camera);
            // The two layouts need not contain both views; findViewById returns null for a view
            // that is absent, so only the views that exist get this holder as their click
            // listener.
            if( image != null) image.setOnClickListener(this);
            if( cameraView != null) cameraView.setOnClickListener(this);
        }

        /**
         * Camera items (empty path) are left as inflated. For image items, the badge shows index
         * when it is above zero and is blank otherwise, and the mask is visible only on selected
         * beans.
         */
        public void bind(int position) {
            bean = images.get(position);
            if (!TextUtils.isEmpty(bean.getPath())) {
                Glide.with(context).load(bean.getPath()).into(image);
                selectedText.setOnClickListener(this);
                selectedText.setText(bean.index > 0 ? (bean.index + "") : (""));
                selectedText.setSelected(bean.isSelect());
                mask.setVisibility(bean.isSelect() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_camera:
                    if( null != cameraListener){
                        cameraListener.onCameraItemClick();
                    }
                    break;
                case R.id.mTvSelected:
                    toggleSelection();
                    break;
            }
        }

        /**
         * Deselecting clears the flag, sets index to -1, removes the bean from the shared list,
         * and resets the badge and mask. A new selection is made only while fewer than nine beans
         * are selected; otherwise the tap does nothing. The new bean's index is the list size
         * before it is added: with two already selected, it gets index 2 and shows "2".
         */
        public void toggleSelection() {
            if (bean.isSelect()) {
                bean.isSelect = false;
                bean.index = -1;
                selected.remove(bean);
                selectedText.setSelected(false);
                selectedText.setText("");
                mask.setVisibility(View.GONE);
            } else {
                if( selected.size() < 9){
                    bean.isSelect = true;
                    selectedText.setSelected(true);
                    mask.setVisibility(bean.isSelect() ? View.VISIBLE : View.GONE);
                    if (null != selectionListener) {
                        selectionListener.onCountChanged(selected.size());
                        selectionListener.onSelectionChanged(selected);
                    }
                    int size = selected.size();
                    bean.index = size;
                    selected.add(bean);
                    selectedText.setText(bean.index > 0 ? size + "" : "");
                }
            }
        }
    }

    public interface SelectionCountListener {
        void onCountChanged(int count);
        void onSelectionChanged(List<HomeworkImageBean> selectedImages);
    }

    public interface CameraItemListener{
        void onCameraItemClick();
    }

    public void setCameraListener(CameraItemListener cameraListener) {
        this.cameraListener = cameraListener;
    }
}

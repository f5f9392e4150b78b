/*
 * Shows homework images and a camera entry in a RecyclerView with one item layout, and lets the
 * user select up to nine images, counting those chosen elsewhere. Each ImageViewHolder looks up
 * its views once when it is created. bind then shows either a picture with a numbered badge or the
 * camera icon, depending on whether the bean has a path. Selection state lives on each
 * HomeworkImageBean (isSelect and a 1-based index) and in the caller's selectedImages list;
 * toggleSelection edits that list in place and then notifies the SelectionListener, while camera
 * taps go to the CameraClickListener.
 */
package com.telnevia.b2s.homework;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.teahomework.widget.SquareFrameLayout;

import java.util.List;

import app.frame.PageHost;

public class ImagePickerAdapter extends RecyclerView.Adapter {

    private Context context;
    private PageHost host;
    private List<HomeworkImageBean> images;
    private List<HomeworkImageBean> selectedImages;

    // images chosen elsewhere that count against the limit of 9
    private int existingCount;

    private SelectionListener selectionListener;
    private CameraClickListener cameraClickListener;

    /**
     * host may be null. In that case context stays null, bind falls back to the image view's own
     * context for Glide, and the limit toast is skipped.
     */
    public ImagePickerAdapter(PageHost host, List<HomeworkImageBean> images, List<HomeworkImageBean> selectedImages) {
        this.host = host;
        if (null != host) {
            this.context = host.getContext();
        }
        this.selectedImages = selectedImages;
        this.images = images;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Read on every selection attempt and added to selectedImages.size() for the nine-image check,
     * so a new value takes effect on the next tap.
     */
    public void setExistingCount(int existingCount) {
        this.existingCount = existingCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        // Every item, the camera entry included, uses item_list_image, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_image, parent, false);
        ImageViewHolder holder = new ImageViewHolder(view);
        holder.bindViews();
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ImageViewHolder) holder, position);
    }

    public void bindViewHolder(ImageViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return null == images ? 0 : images.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private SquareFrameLayout itemRoot;
        private TextView selectedText;
        private ImageView image;
        private HomeworkImageBean bean;
        private View mask;
        private View itemView;
        private RelativeLayout selectedLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        /**
         * Listeners on the root and the badge area are attached once here; bind adds listeners on
         * the badge text and the picture for items that have a path.
         */
        public void bindViews() {
            itemRoot = (SquareFrameLayout) itemView.findViewById(R.id.mItemRoot);
            selectedText = (TextView) itemView.findViewById(R.id.mTvSelected);
            mask = itemView.findViewById(R.id.mask);
            image = (ImageView) itemView.findViewById(R.id.iv_image);
            selectedLayout = (RelativeLayout) itemView.findViewById(R.id.mRlSelected);
            selectedLayout.setOnClickListener(this);
            itemRoot.setOnClickListener(this);
        }

        /**
         * A null bean returns before any view is touched. For a picture, the badge shows index
         * when it is above zero and the mask covers selected items. For the camera entry, the
         * badge keeps its space but is hidden (INVISIBLE), the mask is hidden and the camera
         * drawable replaces the picture.
         */
        public void bind(int position) {
            bean = images.get(position);
            if( bean == null){
                return ;
            }
            if (!TextUtils.isEmpty(bean.getPath())) {
                Glide.with(null != context ? context : image.getContext()).load(bean.getPath()).into(image);
                selectedText.setVisibility(View.VISIBLE);
                selectedText.setOnClickListener(this);
                selectedText.setText(bean.index > 0 ? (bean.index + "") : (""));
                selectedText.setSelected(bean.isSelect());
                mask.setVisibility(bean.isSelect() ? View.VISIBLE : View.GONE);
                image.setOnClickListener(this);
            } else {
                // an item without a path is the camera entry
                selectedText.setVisibility(View.INVISIBLE);
                selectedText.setText("");
                mask.setVisibility(View.GONE);
                image.setImageResource(R.drawable.ic_camera);
                itemRoot.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // bean is null before the first bind or after a null item is bound, and clicks are
            // ignored in both cases.
            if (null == bean) {
                return;
            }
            switch (v.getId()) {

                // Every item's root has this listener, so root taps on pictures are filtered out
                // here and only the camera entry reaches cameraClickListener.
                case R.id.mItemRoot:
                    if (!TextUtils.isEmpty(bean.getPath())) {
                        return;
                    }
                    if (null != cameraClickListener) {
                        cameraClickListener.onCameraClick();
                    }
                    break;

                // Taps on the picture or on the badge toggle selection, but only for items that
                // have a path.
                case R.id.iv_image:
                case R.id.mTvSelected:
                    if (!TextUtils.isEmpty(bean.getPath())) {
                        toggleSelection();
                    }
                    break;
            }
        }

        /**
         * Deselecting removes the bean and renumbers the remaining ones from 1 in list order:
         * removing B from [A=1, B=2, C=3] leaves [A=1, C=2]. notifyDataSetChanged then redraws
         * every row, because badges on other rows may have changed.
         */
        public void toggleSelection() {
            if (bean.isSelect()) {
                bean.isSelect = false;
                bean.index = -1;
                selectedImages.remove(bean);
                selectedText.setSelected(false);
                selectedText.setText("");
                for (int i = 0, size = (null == selectedImages ? 0 : selectedImages.size()); i < size; i++) {
                    HomeworkImageBean bean = selectedImages.get(i);
                    if (bean != null) {
                        bean.index = i + 1;
                    }
                }
                if (null != selectionListener) {
                    selectionListener.onCountChanged(selectedImages.size());
                    selectionListener.onSelectionChanged(selectedImages);
                }
                notifyDataSetChanged();
            } else {
                // existingCount counts toward the limit. With 3 existing and 5 selected, 8 < 9
                // allows a sixth pick; with 6 selected the sum is 9, which is not below 9, so the
                // toast is shown instead.
                if( selectedImages.size() + existingCount < 9){
                    bean.isSelect = true;
                    selectedText.setSelected(true);
                    mask.setVisibility(bean.isSelect() ? View.VISIBLE : View.GONE);
                    selectedImages.add(bean);
                    int size = selectedImages.size();
                    // index is the list size after the add, so picks are numbered from 1, matching
                    // the renumbering done on deselect.
                    bean.index = size;
                    selectedText.setText(size > 0 ? size + "" : "");
                    // The listener receives the same list object the adapter keeps editing, not a
                    // snapshot of it.
                    if (null != selectionListener) {
                        selectionListener.onCountChanged(selectedImages.size());
                        selectionListener.onSelectionChanged(selectedImages);
                    }
                } else {
                    if( host != null){
                        host.showToast("最多选择9张图片");
                    }
                }
            }
        }

    }

    public void setCameraClickListener(CameraClickListener cameraClickListener) {
        this.cameraClickListener = cameraClickListener;
    }

    public interface CameraClickListener {
        void onCameraClick();
    }

    public interface SelectionListener {
        void onCountChanged(int count);
        void onSelectionChanged(List<HomeworkImageBean> selectedImages);
    }
}

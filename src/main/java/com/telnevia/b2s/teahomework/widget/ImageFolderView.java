/*
 * A folder chooser that sits hidden over the screen until show() is called, with a white list
 * anchored at the bottom above a dimmed backdrop. Callers supply the folders and an adapter whose
 * rows follow the same order. A row click hides the view and then reports the folder at that row,
 * while a click on the view itself only hides it. Both show and hide notify the listener.
 */
package com.telnevia.b2s.teahomework.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telnevia.b2s.bean.teacherhomework.ImageFolderBean;
import com.telnevia.b2s.teahomework.widget.adapter.OnItemClickListener;
import com.telnevia.b2s.teahomework.widget.adapter.SimpleRecyclerAdapter;

import java.util.List;

/**
 * The album folder chooser: a folder list at the bottom over a dimmed screen. Choosing a folder
 * hides it and reports the folder; a tap on the dimmed part only hides it.
 */
public class ImageFolderView extends FrameLayout implements OnItemClickListener, View.OnClickListener {

    public interface FolderSelectListener {
        void onSelectFolder(ImageFolderView view, ImageFolderBean bean);

        void onShow();

        void onDismiss();
    }

    private RecyclerView folderList;
    private List<ImageFolderBean> folders;
    private FolderSelectListener listener;

    public ImageFolderView(Context context) {
        super(context);
        init(context);
    }

    public ImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // This colour is black with alpha 0x99, about 60% opaque, and it dims whatever lies behind
        // the chooser.
        setBackgroundColor(0x99000000);
        setOnClickListener(this);
        // The view starts hidden, and isShowing reads this visibility.
        setVisibility(View.GONE);
        folderList = new RecyclerView(context);
        folderList.setBackgroundColor(0xFFFFFFFF);
        folderList.setLayoutManager(new LinearLayoutManager(context));
        // WRAP_CONTENT with Gravity.BOTTOM keeps the list only as tall as its rows, so the
        // backdrop above it stays visible.
        addView(folderList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    /** The folders the list rows stand for, in row order. */
    public void setImageFolders(List<ImageFolderBean> folders) {
        // The list is held as given, and onItemClick indexes it by adapter position.
        this.folders = folders;
    }

    public void setAdapter(SimpleRecyclerAdapter adapter) {
        adapter.setOnItemClickListener(this);
        folderList.setAdapter(adapter);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onShow();
        }
    }

    public void hide() {
        setVisibility(View.GONE);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        hide();
    }

    @Override
    public void onItemClick(int position) {
        // Hiding comes first, so the listener gets onDismiss before onSelectFolder.
        hide();
        // If folders was never set, or has fewer entries than the row's position, the view only
        // hides.
        if (listener != null && folders != null && position < folders.size()) {
            listener.onSelectFolder(this, folders.get(position));
        }
    }
}

/*
 * Holds two section titles for a post's comment list, hot and new, each a copy of the same layout
 * wrapped in a SingleViewGroup for a CompositeAdapter. addTitle appends the chosen title's row id
 * to the caller's id list and sets that title's text and icon.
 */
package com.telnevia.b2s.forum;

import android.view.LayoutInflater;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 类描述: 帖子评论标题
 */

public class PostCommentTitleHolder implements ViewHelper{

    /**
     * Type codes for addTitle. TYPE_HOT picks the hot title, and any other value picks the new
     * one.
     */
    public static  final int TYPE_HOT = 1; //最热评论
    public static  final int TYPE_NEW = 2; //最新评论

    private CustomTextView hotTitle;//热门标题
    public SingleViewGroup hotHolder;
    private CustomTextView newTitle;//最新标题
    public SingleViewGroup newHolder;
    public PostCommentTitleHolder(PageHost host){
        View hotView = LayoutInflater.from(host.getContext()).inflate(R.layout.layout_post_comment_title, null);
        hotTitle = hotView.findViewById(R.id.tv_title);
        hotHolder = new SingleViewGroup(hotView);

        View newView = LayoutInflater.from(host.getContext()).inflate(R.layout.layout_post_comment_title, null);
        newTitle = newView.findViewById(R.id.tv_title);
        newHolder = new SingleViewGroup(newView);
    }
    public void addTitle(ArrayList<Long> lists, int type) {
        // The id is built from the holder's groupIndex and row 0, since each holder has a single
        // row. A type such as 3 still adds the new title's id, but bindTitle leaves its text
        // unchanged.
        lists.add(CompositeAdapter.makeItemId((type == TYPE_HOT?hotHolder:newHolder).groupIndex, 0));
        bindTitle(type);
    }

    private void bindTitle(int type) {
        switch (type) {
            case TYPE_HOT:
                hotTitle.setText("热门分享");
                hotTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_post_hot_reply,0,0,0);
                hotTitle.setCompoundDrawablePadding(DensityUtil.dpToPx(5.0F));
                break;
            case TYPE_NEW:
                newTitle.setText("最新分享");
                newTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_post_new_reply,0,0,0);
                newTitle.setCompoundDrawablePadding(DensityUtil.dpToPx(5.0F));
                break;
            default:
                break;
        }
    }

}

/*
 * Shows a list of announcement messages, each with its send time, a teacher mark and either plain
 * text or a mix of text and pictures. setMessages copies the messages into the adapter's list;
 * getView reuses row views through a holder kept in the view tag and calls bind, which formats the
 * time with one shared Date and formatter. When a message's text holds picture markers,
 * parseImages splits it once into text and picture segments cached on the message's children, and
 * bind builds one TextView or RecycleImageView per segment.
 */
package com.telnevia.b2s.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.EllipsizeTextView;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 公告消息
 */
public class PublicMsgAdapter extends BaseAdapter implements TalkConstants {

    /**
     * Holds its own copy of the references given to setMessages, so changes to the caller's list
     * are not seen until the next setMessages.
     */
    public List<NodeInfo> messages = new ArrayList<NodeInfo>();

    /**
     * The formatter and the Date below are reused by every bind instead of being allocated per
     * row; getView runs on the UI thread, so binds never overlap.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private final Date date = new Date(0);

    private DisplayImageOptions imageOptions;

    /**
     * Top margin given to each segment after the first; nothing here changes it from 0.
     */
    private int topMargin = 0;

    public PublicMsgAdapter() {
        imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.ic_launcher);
    }

    public void setMessages(LinkedList<NodeInfo> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public NodeInfo getLastMessage() {
        // Returns null for an empty list, otherwise the message at the highest index.
        if (getCount() == 0) {
            return null;
        }
        return messages.get(getCount() - 1);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PublicMsgViewHolder holder;
        if (convertView == null) {
            holder = new PublicMsgViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_public_msg, null);
            holder.bindViews(convertView);
        } else {
            holder = (PublicMsgViewHolder) convertView.getTag();
        }

        holder.bind(position);

        return convertView;
    }

    public class PublicMsgViewHolder {
        private RecycleImageView avatarView;
        private TextView dateView;
        private TextView commentView;
        private TextView teacherMarkView;
        private EllipsizeTextView contentView;
        public LinearLayout imageContainer;

        public void bindViews(View root) {
            root.setTag(this);

            avatarView = (RecycleImageView) root.findViewById(R.id.mIvPic);
            dateView = (TextView) root.findViewById(R.id.mTvDate);
            commentView = (TextView) root.findViewById(R.id.mTvCom);
            contentView = (EllipsizeTextView) root.findViewById(R.id.mTvName);
            teacherMarkView = (TextView) root.findViewById(R.id.mTvTeaMark);
            imageContainer = (LinearLayout) root.findViewById(R.id.mLlImgLst);
        }

        public void bind(int position) {
            if (position >= messages.size()) {
                return;
            }

            NodeInfo node = messages.get(position);
            if (node == null) {
                return;
            }

            contentView.setText(node.title);
            teacherMarkView.setVisibility(node.selected ? View.VISIBLE : View.GONE);
            commentView.setText(node.iconPath);
            // parentId, the time the line was sent, is in seconds. The value -1 means no time, and
            // then the current time is shown.
            if (node.parentId != -1) {
                date.setTime(node.parentId * 1000L);
            } else {
                date.setTime(System.currentTimeMillis());
            }
            // Formats in the device's time zone as hours, minutes and seconds on a 24-hour clock,
            // such as 14:05:09.
            String timeString = timeFormat.format(date);
            dateView.setText(timeString);

            // Cleared on every bind because a recycled row may still hold the segments of another
            // message.
            imageContainer.removeAllViews();
            // A message takes the segment path if it was parsed before, leaving children set, or
            // if its text holds a picture marker; otherwise its text goes to commentView and the
            // container is hidden.
            if (node.children != null || node.iconPath.contains("[Image:")) {
                commentView.setVisibility(View.GONE);
                imageContainer.setVisibility(View.VISIBLE);
                // Parsing happens once per message: the result is cached on the message itself,
                // and later binds of it take the children directly.
                if (node.children == null) {
                    node.children = new ArrayList<NodeInfo>();
                    parseImages(node.children, node.iconPath);
                }
                boolean bFirst = true;
                for (NodeInfo nodeInfo : node.children) {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (!bFirst) {
                        param.topMargin = topMargin;
                    }
                    // 0: 文本; 1: 图片
                    if (nodeInfo.type == 0) {
                        TextView textView = new TextView(dateView.getContext());
                        textView.setTextSize(18);
                        textView.setLayoutParams(param);
                        textView.setText(nodeInfo.name);
                        imageContainer.addView(textView);
                    } else if (nodeInfo.type == 1) {
                        RecycleImageView imageView = new RecycleImageView(dateView.getContext());
                        imageView.setLayoutParams(param);
                        imageContainer.addView(imageView);
                        imageView.init(nodeInfo.name, imageOptions);
                    }
                    bFirst = false;
                }
            } else {
                commentView.setVisibility(View.VISIBLE);
                commentView.setText(node.iconPath);
                imageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks content left to right, adding the text between markers as type 0 segments and each
     * marker's file name, turned into a full picture address, as a type 1 segment. For
     * "hi[Image:{x12.jpg}]ok" it yields text "hi", the picture for x12.jpg, then text "ok".
     */
    private void parseImages(List<NodeInfo> nodes, String content) {
        String image_start = "[Image:{";
        int length_image_start = image_start.length();
        int index = 0;
        int i;
        while ((i = content.indexOf(image_start, index)) != -1) {
            // Text right before a marker is added only if it is not empty, so back-to-back markers
            // add no empty segments.
            if (index != i) {
                nodes.add(new NodeInfo(content.substring(index, i), 0));
            }
            index = i += length_image_start;
            i = content.indexOf('}', index);
            if (i == -1) {
                // 图片标记未闭合时不再添加后续内容
                return;
            }
            String name = content.substring(index, i);
            // Names under three characters are dropped, since buildImageUrl needs at least three.
            if (name.length() >= 3) {
                nodes.add(new NodeInfo(buildImageUrl(name), 1));
            }
            // Skips the closing brace and the one character after it; in "hi[Image:{x12.jpg}]ok"
            // the brace is at 17, so reading resumes at 19 with "ok".
            index = i + 2;
        }
        // Adds any text after the last marker; nothing is added when the content ends right after
        // a marker.
        if (index <= content.length() - 1) {
            nodes.add(new NodeInfo(content.substring(index), 0));
        }
    }

    /**
     * The path uses the name's first character, then its next two characters, so "x12.jpg" ends in
     * "/x/12/x12.jpg". The name must have at least three characters; parseImages skips shorter ones.
     */
    private String buildImageUrl(String name) {

        return "http://www.school.example/upload/pic/" + name.substring(0, 1) + "/" + name.substring(1, 3) + "/" + name;
    }
}

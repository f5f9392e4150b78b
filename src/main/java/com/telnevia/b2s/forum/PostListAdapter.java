/*
 * Renders rows for a post list: a title with an optional pinned label, view and reply counts, the
 * first tag, and a cover with a media-type icon. Views are inflated once per row and held in a
 * PostItemHolder stored as the row's tag. bindData puts the PostBean on the row container under
 * tag_string and the first tag on the tag view. The adapter is the click listener on both views
 * and reads those tags back in onClick, opening a tag list or the post detail through SecondAct.
 * Tag clicks do nothing unless tagClickable was passed as true.
 */
package com.telnevia.b2s.forum;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.forum.PostBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.gardenor.afast.view.RoundBackgroundSpan;

import java.util.ArrayList;
import java.util.Locale;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * @des 帖子列表适配器
 */
public class PostListAdapter extends AdapterGroup<PostBean>
        implements View.OnClickListener, ListConstants, ApiCodes {

    private static final int TYPE_FIRST = 1;
    private static final int TYPE_SECOND = 2;
    private static final int TYPE_THIRD = 3;

    private PageHost host;
    private DisplayImageOptions coverOptions;
    private PostBean currentPost;
    /**
     * Decides whether tag taps open a tag list; PostListFragment passes false only for its tag
     * list.
     */
    private boolean tagClickable;
    /**
     * Event name under which clicks are logged.
     */
    private String pageTag;

    public PostListAdapter(PageHost host, String pageTag, boolean tagClickable) {
        this.host = host;
        this.pageTag = pageTag;
        this.tagClickable = tagClickable;
        items = new ArrayList<>();
        int padding4 = DensityUtil.dpToPx(4);
        // Cover images get 4dp padding on each side.
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, padding4, padding4, padding4, padding4);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_post_forum_home, parent, false);
            holder = new PostItemHolder();
            holder.bindViews(convertView);
        } else {
            holder = (PostItemHolder) convertView.getTag();
        }
        if (position >= 0 && position < items.size()) {
            holder.bindData(items.get(position));
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tag:
                // 开启标签页
                if (tagClickable) {
                    // Logged only when tag clicks are enabled.
                    Logger2.onEvent(pageTag, "标签点击");
                    PostBean.Tag tag = (PostBean.Tag) v.getTag();
                    // The tag view's tag is null when the post had no usable tag, so tapping an
                    // empty tag view opens nothing.
                    if (tag != null) {
                        new PageHost.IntentBuilder(host.getContext(), SecondAct.class, PostListFragment.REQUEST_CODE)
                                .put("type", PostListFragment.TYPE_TAG) // 标签列表
                                .put("id", tag.id)
                                .start();
                    }
                }
                break;
            case R.id.rl_container:
                // 开启帖子详情页
                currentPost = (PostBean) v.getTag(R.id.tag_string);
                Logger2.onEvent(pageTag, "Item 点击");
                if (currentPost != null) {
                    // The detail page opens with request code 5200 and receives only the post id.
                    new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 5200)
                            .put("id", currentPost.id)
                            .start();
                }
                break;
        }
    }

    private class PostItemHolder {

        private View containerView;
        private CustomTextView titleView, viewCountView, replyCountView, tagView;
        private RecycleImageView coverView;
        private ImageView typeIconView;

        private void bindViews(View view) {
            view.setTag(this);
            titleView = (CustomTextView) view.findViewById(R.id.tv_title);
            viewCountView = (CustomTextView) view.findViewById(R.id.tv_view_num);
            replyCountView = (CustomTextView) view.findViewById(R.id.tv_reply_num);
            tagView = (CustomTextView) view.findViewById(R.id.tv_tag);
            coverView = (RecycleImageView) view.findViewById(R.id.riv_cover);
            typeIconView = (ImageView) view.findViewById(R.id.iv_type);

            containerView = view.findViewById(R.id.rl_container);
            containerView.setOnClickListener(PostListAdapter.this);
            tagView.setOnClickListener(PostListAdapter.this);
        }

        private void bindData(PostBean postBean) {
            if (postBean == null) {
                return;
            }

            // onClick reads the post back from this tag.
            containerView.setTag(R.id.tag_string, postBean);

            // Pinned posts, where isTop is "1", get a rounded red 置顶 label before the title.
            if ("1".equals(postBean.isTop)) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("置顶");
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the label span from growing over the title
                // appended next.
                sb.setSpan(
                        new RoundBackgroundSpan(titleView).setRadius(3).setTextColor(Color.WHITE)
                                .setBgColor(0xFFFF656C).setTextSize(10).setMargin(0, 3).setBgSize(27, 15),
                        0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                sb.append(postBean.title);
                titleView.setText(sb);
            } else {
                titleView.setText(postBean.title);
            }
            viewCountView.setText(formatCount(postBean.views));
            replyCountView.setText(String.valueOf(postBean.replyNum));

            // The tag text and tag are cleared first. A reused row then shows no tag from its
            // previous post when this post has no tags or a nameless first tag.
            tagView.setText("");
            tagView.setTag(null);
            // Only the first tag is shown, wrapped in # marks, as in "#name#".
            if (postBean.tags != null && postBean.tags.size() != 0) {
                PostBean.Tag tag = postBean.tags.get(0);
                if (tag != null && !TextUtils.isEmpty(tag.name)) {
                    tagView.setText("#" + tag.name + "#");
                    tagView.setTag(tag);
                }
            }

            // Without a cover, both the cover and the type icon are hidden. With one, both show
            // and the icon is chosen by typeFlag below.
            if (TextUtils.isEmpty(postBean.cover)) {
                coverView.setVisibility(View.GONE);
                typeIconView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);
                typeIconView.setVisibility(View.VISIBLE);
                // Requests a 90 by 90 version of the cover.
                String url = ImageLoaderUtil.buildResizedUrl(postBean.cover, 90, 90);
                coverView.init(url, coverOptions);
            }

            // typeFlag 2 shows the audio icon and 3 the video icon; any other value clears the
            // icon.
            if (postBean.typeFlag == 2) {
                typeIconView.setImageResource(R.drawable.icon_post_type_audio);
            } else if (postBean.typeFlag == 3) {
                typeIconView.setImageResource(R.drawable.icon_post_type_video);
            } else {
                typeIconView.setImageResource(0);
            }
        }

        /**
         * Counts below 10000 are shown as they are; larger ones are shown in units of 万 (ten
         * thousand) with one decimal in the default locale. So 9999 gives "9999" and 12345 gives
         * "1.2万".
         */
        private String formatCount(int count) {
            if (count < 10000) {
                return String.valueOf(count);
            } else {
                return String.format(Locale.getDefault(), "%.1f万", (float) count / (float) 10000);
            }
        }
    }
}

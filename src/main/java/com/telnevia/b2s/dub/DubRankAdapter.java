/*
 * Backs a ranking list of RankBean rows. getView inflates each row once, stores a RankViewHolder
 * in its tag and rebinds that holder for each position. The holder draws medal icons for the first
 * three positions, numbers for the rest, and alternating row colors. Tapping the like area sends a
 * like or unlike request with the adapter as callback and remembers the holder in selectedHolder,
 * so that onHttpOK can write the new status and count into that holder's bean and views. Tapping a
 * row opens DubDetailFragment unless mode is 1, and a ClickThrottle filters fast taps.
 */
package com.telnevia.b2s.dub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.dub.RankBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 排行榜适配器.
 */

public class DubRankAdapter extends AdapterGroup<RankBean> implements ListConstants,
        HttpRequest.HttpCallback, ApiCodes {
    private static final int REQUEST_LIKE = 101;

    /**
     * Host used to open detail pages, log and show toasts.
     */
    private PageHost host;
    private String pageName; // stat id
    /**
     * Set through setMode; when it is 1, row taps only log instead of opening the detail page.
     */
    private int mode = 0;
    /**
     * Holder whose like area was tapped last; onHttpOK updates only this holder, so a newer tap
     * replaces the target of any reply still pending.
     */
    private RankViewHolder selectedHolder;
    private DisplayImageOptions imageOptions;
    private TimeFormatter timeFormatter;
    private ClickThrottle clickGuard;

    public DubRankAdapter(PageHost host, String pageName) {
        this.host = host;
        this.pageName = pageName;
        // Image options are built from a drawable and a 20 dp size converted to pixels, and items
        // starts empty.
        imageOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, DensityUtil.dpToPx(20.0F));
        items = new ArrayList<>();
        timeFormatter = new TimeFormatter();
        // One ClickThrottle is shared by every holder the adapter creates.
        clickGuard = new ClickThrottle();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankViewHolder holder;
        if (convertView == null) {
            // New rows are inflated without a parent; bindViews tags the view with its holder so
            // that recycled views reuse it.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dub_detail_rank, null);
            holder = new RankViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (RankViewHolder) convertView.getTag();
        }
        // A position outside the item list leaves a recycled row showing its previous content.
        if (position >= 0 && position < items.size()) {
            holder.bindItem(position);
        }
        return convertView;
    }

    private class RankViewHolder implements View.OnClickListener {

        private View itemView;
        private View rootLayout;
        private View likeLayout;
        private ImageView rankIcon;
        private ImageView likeIcon;
        private RecycleImageView photo;
        private ImageView photoBg;
        private CustomTextView nameText;
        private CustomTextView rankText;
        private CustomTextView timeText;
        private CustomTextView scoreText;
        private CustomTextView likeCountText;

        private RankBean bean;

        private void bindViews(View view) {
            // The tag is how getView recovers this holder when the view is recycled.
            view.setTag(this);
            itemView = view;
            rootLayout = itemView.findViewById(R.id.rl_root);
            likeLayout = view.findViewById(R.id.fl_like);
            rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
            likeIcon = (ImageView) view.findViewById(R.id.iv_like);
            photo = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
            photoBg = (ImageView) view.findViewById(R.id.mIvPhotoBg);
            nameText = (CustomTextView) view.findViewById(R.id.tv_name);
            rankText = (CustomTextView) view.findViewById(R.id.tv_rank);
            timeText = (CustomTextView) view.findViewById(R.id.tv_time);
            scoreText = (CustomTextView) view.findViewById(R.id.tv_score);
            likeCountText = (CustomTextView) view.findViewById(R.id.tv_like);

            likeLayout.setOnClickListener(this);
            rootLayout.setOnClickListener(this);
        }

        private void bindItem(int position) {
            RankBean item = items.get(position);
            // A null item keeps the holder's previous bean and views.
            if (item == null) {
                return;
            }
            bean = item;
            // Even positions get one color and odd positions another, so rows alternate.
            itemView.setBackgroundColor(position % 2 == 0 ? 0xfff0faff : 0xffffffff);

            // The first three positions show a medal drawable in place of the number. From the
            // fourth on, the number is position + 1, e.g. position 3 shows 4.
            if (position == 0) {
                setRankIcon(true, R.drawable.icon_rank_first);
            } else if (position == 1) {
                setRankIcon(true, R.drawable.icon_rank_second);
            } else if (position == 2) {
                setRankIcon(true, R.drawable.icon_rank_third);
            } else {
                setRankIcon(false, 0);
                rankText.setText(String.valueOf(position + 1));
            }

            nameText.setText(bean.nickname);
            UserBean.updateAvatar(bean.avatar, photo, photoBg, imageOptions);
            scoreText.setText(String.valueOf(bean.score));
            // 点赞数为零时隐藏
            if (bean.likeNumber == 0) {
                likeCountText.setVisibility(View.GONE);
            } else {
                likeCountText.setVisibility(View.VISIBLE);
                likeCountText.setText(String.valueOf(bean.likeNumber));
                // Liked rows use one count color and the others a second; onHttpOK reapplies the
                // same pair.
                likeCountText.setTextColor(bean.likeStatus == 1 ? 0xff94dbff : 0xffc9c9c9);
            }
            timeFormatter.setRelativeTimeText(timeText, bean.publishTime);
            likeIcon.setImageResource(bean.likeStatus == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
        }

        private void setRankIcon(boolean visible, int resId) {
            // Exactly one of the number and the icon is visible, and the icon's image is changed
            // only when it is shown.
            rankText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            rankIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (visible) {
                rankIcon.setImageResource(resId);
            }
        }

        @Override
        public void onClick(View v) {
            // Taps the throttle flags as too fast are dropped before any logging or request.
            if (clickGuard.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.fl_like: {
                    Logger2.onEvent(pageName, "item上点赞按钮");
                    // A liked item sends -1 and any other status sends 1, keyed by the bean's
                    // commentId; the holder is then remembered for onHttpOK.
                    new HttpRequest().setRequestCode(REQUEST_LIKE).setCallback(DubRankAdapter.this)
                            .setUrl(ApiUrls.SET_DUB_LIKE_URL).addParam("dubId", bean.commentId)
                            .addParam("like", bean.likeStatus == 1 ? -1 : 1).send(this);
                    selectedHolder = this;
                    break;
                }
                case R.id.rl_root: {
                    Logger2.onEvent(pageName, "排行榜item点击");
                    // In mode 1 the tap is only logged, through the host when there is one, and no
                    // page opens.
                    if (mode == 1) {
                        if (host != null) {
                            host.log("老师端 排行榜item点击 >>");
                        }
                        return;
                    }
                    // The detail page receives the dub id, the user id and the nickname, with null
                    // as the last argument.
                    DubDetailFragment.launch(host, bean.dubId, bean.userId, bean.nickname, null);
                    break;
                }
            }
        }
    }

    @Override
    public void onHttpError(int requestId, int code, String desc, Throwable error) {
        switch (requestId) {
            case REQUEST_LIKE: {
                // A failed like request only shows a toast; the bean and the icon stay as they
                // were.
                host.showToast("网络错误，请稍候重试");
                break;
            }
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        switch (response.code) {
            case REQUEST_LIKE: {
                // Without a remembered holder the reply is ignored.
                if (selectedHolder == null) {
                    break;
                }
                RankBean bean = selectedHolder.bean;
                // The toggled status (0 when it was 1, otherwise 1) and the current count are each
                // passed to getInt along with the data path to read the new status and count.
                int newStatus = response.getInt(bean.likeStatus == 1 ? 0 : 1, "data", "likeStatus");
                int newCount = response.getInt(bean.likeNumber, "data", "likeNumber");

                // The bean is updated as well as the views, so a later rebind of this row shows
                // the same state.
                bean.likeStatus = newStatus;
                bean.likeNumber = newCount;

                selectedHolder.likeIcon.setImageResource(newStatus == 1 ? R.drawable.icon_praise_press
                        : R.drawable.icon_praise_normal);

                // Same rule as bindItem: a zero count hides the text; otherwise the text shows the
                // number in the color for the new status.
                if (newCount == 0) {
                    selectedHolder.likeCountText.setVisibility(View.GONE);
                } else {
                    selectedHolder.likeCountText.setVisibility(View.VISIBLE);
                    selectedHolder.likeCountText.setText(String.valueOf(newCount));
                    selectedHolder.likeCountText.setTextColor(newStatus == 1 ? 0xff94dbff : 0xffc9c9c9);
                }
                break;
            }
        }
        return false;
    }
}

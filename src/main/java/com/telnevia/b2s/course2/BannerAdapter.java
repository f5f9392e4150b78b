/*
 * Shows a list of banner ads, each as a cover image with an optional title, and turns a tap on a
 * banner into navigation chosen by the ad's jumpType. getView inflates or reuses a row and binds
 * it through a BannerHolder. The holder stores the bound AdBean as the tag of the clickable root
 * view, and onClick reads that tag back to pick the target page. The host page passed to the
 * constructor serves both as the navigation parent and as the source of a Context. channelType
 * only changes which page tag is logged for course-product clicks.
 */
package com.telnevia.b2s.course2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.account.OrderListFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.FindFragment;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.util.ArrayList;

public class BannerAdapter extends AdapterGroup<AdBean> implements ListConstants, ViewHelper
{

    /**
     * Built once in the constructor and shared by every row's cover image.
     */
    public DisplayImageOptions imageOptions = null;
    private UserBean user;
    private PageHost fragment;
    /**
     * Defaults to 0, which logs course clicks under the order-list page tag; any other value logs
     * them under the find page tag.
     */
    private int channelType;

    public BannerAdapter(PageHost originFragment) {
        this.fragment = originFragment;
        // 10dp converted to pixels is passed for the first two corner arguments and 0 for the last
        // two, unlike the dubbing list, which passes it for all four.
        final int round = DensityUtil.dpToPx(10.0F);
        user = PrefKeys.UserSession.getCurrentUser();
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, round,
                round, 0, 0);
        // The list is created empty here and then filled by the AdapterGroup side; getView indexes
        // into it directly.
        items = new ArrayList<AdBean>();
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        BannerHolder holder;
        // Standard row recycling: a new row gets a holder stored as its tag, and a recycled row
        // gets its existing holder back, so findViewById runs only once per row.
        if (null == convertView) {
            convertView = View.inflate(viewGroup.getContext(), R.layout.item_learn_flowme, null);
            holder = new BannerHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BannerHolder) convertView.getTag();
        }
        holder.bindItem(i);
        return convertView;
    }

    /**
     * Each holder owns one row's views and is also that row's click listener, so one instance
     * serves both binding and clicks.
     */
    private class BannerHolder implements View.OnClickListener {
        public RecycleImageView coverImage;
        public CustomTextView titleText;
        public View rootView;

        public BannerHolder(View convertView) {
            coverImage = (RecycleImageView) convertView.findViewById(R.id.mIvCourBg);
            titleText = (CustomTextView) convertView.findViewById(R.id.mTvCourTitle);
            rootView = convertView.findViewById(R.id.mRlRoot);
            // Only the root view is clickable; the listener then finds the ad through the view's
            // tag rather than through a position.
            rootView.setOnClickListener(this);
        }

        public void bindItem(int position) {
            final AdBean adBean = items.get(position);
            // A null slot in the list leaves the recycled row showing whatever it held before.
            if (null == adBean) {
                return;
            }

            // The banner URL is passed with -1 and 120 to the resize helper before loading.
            final String corCoverUrl = ImageLoaderUtil.buildResizedUrl(adBean.bannerImg, -1, 120);
            coverImage.init(corCoverUrl, imageOptions);

            // The tag is rewritten on every bind, so a recycled row always opens the ad it
            // currently shows.
            rootView.setTag(adBean);
            if (TextUtils.isEmpty(adBean.title)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setText(adBean.title);
                // Ads with jumpType 5 never show a title even when one is set; an empty title
                // hides the text for all types.
                titleText.setVisibility(adBean.jumpType != 5 ? View.VISIBLE : View.GONE);
            }

        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRlRoot:
                    Object tag = v.getTag();
                    // The instanceof test also rejects a null tag, and a missing host page makes
                    // the click do nothing.
                    if (!(tag instanceof AdBean) || null == fragment)
                        return;
                    AdBean adBean = (AdBean) tag;
                    if (null == adBean)
                        return;


                    // Dispatch on jumpType: 6 opens the parent-mode page with an order id, 5
                    // passes the video type, 4 and 3 open SecondAct pages with no extras, 2 passes
                    // a post id, and 1 is the course-product flow. Any other value falls through
                    // and the click does nothing.
                    if (adBean.jumpType == 6) {
                        Logger2.onEvent(OrderListFragment.statPage, "VIP商品点击");
                        new PageHost.IntentBuilder(fragment, new ParentModeFragment())
                                .put("type", 2).put("id", adBean.jumpExtra == null ? "" : adBean.jumpExtra.orderId)
                                .start();
                    } else if (adBean.jumpType == 5) {
                        // When jumpExtra is null, an empty string is sent under "data" instead of
                        // a video type.
                        new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class, 15000).put("data", adBean.jumpExtra == null ? "" : (Serializable)adBean.jumpExtra.videoType)
                                .start();
                    } else if (adBean.jumpType == 4) {
                        new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class, 13900)
                                .start();
                    } else if (adBean.jumpType == 3) {
                        new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class, 7500)
                                .start();
                    } else if (adBean.jumpType == 2) {
                        new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class, 5200)
                                .put("id", adBean.jumpExtra != null ? adBean.jumpExtra.postId : "")
                                .start();
                    } else if (adBean.jumpType == 1) {
                        // Course clicks are logged before any navigation, under a page tag chosen
                        // by channelType.
                        Logger2.onEvent(channelType == 0? OrderListFragment.statPage: FindFragment.PAGE_TAG, "课程商品点击");
                        // Users outside the system must pick a grade first; only after that do
                        // they follow the same saleType rules as other users.
                        if (UserBean.isOutSideSystem()) {
                            if (UserBean.isSelectGrade()) {
                                // A nonzero saleType sends the whole ad, serialized to JSON, to
                                // the parent-mode page as type 4.
                                if (adBean.saleType != 0) {
                                    new PageHost.IntentBuilder(fragment, new ParentModeFragment()).put("type", 4)
                                            .put("data", JsonWrapper.toJsonString(adBean)).start();
                                } else {
                                    // The flags are built by OR-ing bits: needLogin 1 gives 16,
                                    // isShare 1 adds 256, and 4 is always added at the put. For
                                    // example, needLogin 1 and isShare 0 gives 16 | 4 = 20, and
                                    // both set give 276.
                                    int flag = adBean.needLogin == 1 ? 16
                                            : 0;
                                    flag |= (adBean.isShare == 1 ? 256 : 0);
                                    new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class,
                                            5100).put("url", adBean.shareUrl)
                                            .put("title", adBean.title).put("shareContent", adBean.shareText).put("bannerImg", adBean.shareImg)
                                            .put("flags", (flag | 4))
                                            .put("type", 2).start();
                                }
                            } else {
                                new PageHost.IntentBuilder(fragment, new SelectGradeFragment()).start();
                            }

                        } else {
                            if (adBean.saleType != 0) {
                                new PageHost.IntentBuilder(fragment, new ParentModeFragment()).put("type", 4)
                                        .put("data", JsonWrapper.toJsonString(adBean)).start();
                            } else {
                                int flag = adBean.needLogin == 1 ? 16 : 0;
                                flag |= (adBean.isShare == 1 ? 256 : 0);
                                new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class,
                                        5100).put("url", adBean.shareUrl)
                                        .put("title", adBean.title).put("shareContent", adBean.shareText).put("bannerImg", adBean.shareImg)
                                        .put("flags", (flag | 4))
                                        .put("type", 2).start();

                            }
                        }
                    }

                    break;

            }
        }
    }
}

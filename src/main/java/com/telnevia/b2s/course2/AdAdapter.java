/*
 * Shows a list of ad banners and opens a different screen when a row is tapped. Each row has a
 * resized image, a title and, for one ad type, a label on the first row. getView inflates or
 * reuses a row and its AdHolder. bind then copies the item at that position into the row's views
 * and remembers it, so the click handler reads the same ad the row displays. The ad type given to
 * the constructor stays fixed for the adapter's life and only decides the first-row label.
 */
package com.telnevia.b2s.course2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.teacher.AdBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class AdAdapter extends AdapterGroup<AdBean> implements ListConstants, ViewHelper {
    private PageHost host;
    /**
     * Placeholder options for every banner image, built once in the constructor with 5 dp of
     * padding on all four sides and shared by all rows.
     */
    private DisplayImageOptions photoOptions = null;
    private int adType;
    private String source;

    public AdAdapter(PageHost host, int adType) {
        this.host = host;
        this.adType = adType;

        int padding = DensityUtil.dpToPx(5.0F);
        photoOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, padding, padding, padding, padding);

        // Starts empty so getView and bind can index the list before any data arrives.
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdHolder mHolder;
        // A new row stores its holder as the view tag and a recycled row gets that same holder
        // back, so the findViewById lookups run once per inflated row.
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_timetable_ad, null);
            mHolder = new AdHolder(convertView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (AdHolder) convertView.getTag();
        }
        mHolder.bind(position);
        return convertView;
    }

    public void setSource(String source) {
        this.source = source;
    }

    private class AdHolder implements View.OnClickListener {
        public CustomTextView tagView;
        public RecycleImageView bgImage;
        public TextView contentText;
        public CustomTextView timeText;
        public View rootView;

        private AdBean ad;

        public AdHolder(View rootView) {
            tagView = (CustomTextView) rootView.findViewById(R.id.mTvCourseTag);
            bgImage = (RecycleImageView) rootView.findViewById(R.id.mIvCourseBg);
            contentText = (TextView) rootView.findViewById(R.id.mTvCourseContent);
            timeText = (CustomTextView) rootView.findViewById(R.id.mTvTime);
            this.rootView = rootView.findViewById(R.id.root);

            this.rootView.setOnClickListener(this);
        }

        public void bind(int position) {
            // The item is stored before the null check, so a null entry also clears the previous
            // ad and makes onClick ignore the row, while the recycled image and title keep their
            // old content.
            ad = items.get(position);
            if (ad == null) {
                return;
            }
            String url = ImageLoaderUtil.buildResizedUrl(ad.bannerImg, 90, 90);
            bgImage.init(url, photoOptions);

            // For any adType other than 7 the label's visibility is left as the layout or an
            // earlier bind set it.
            if (adType == 7) {
                if (position == 0) {
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setText("活动");
                } else {
                    tagView.setVisibility(View.GONE);
                }
            }

            contentText.setText(ad.title);
        }

        @Override
        public void onClick(View v) {
            int vId = v.getId();

            if (vId == R.id.root) {
                if (ad == null) {
                    return;
                }

                // A jumpType outside 1 to 4 matches no branch, so the tap does nothing.
                if (ad.jumpType == 4) {
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 13900).start();
                } else if (ad.jumpType == 3) {
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 7500).start();
                } else if (ad.jumpType == 2) {
                    // Without jumpExtra the id is still sent, as an empty string.
                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5200)
                            .put("id", ad.jumpExtra != null ? ad.jumpExtra.postId : "").start();
                } else if (ad.jumpType == 1) {
                    //跳转到H5页面
                    int loginFlag = ad.needLogin == 1 ? 16 : 0;
                    // The two flags are OR'd into one value: an ad that needs login and can be
                    // shared sends 16 | 256 = 272, and one with neither sends 0.
                    int shareFlag = ad.isShare == 1 ? 256 : 0;

                    new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100)
                            .put("url", ad.shareUrl)
                            .put("title", ad.title)
                            .put("shareContent", ad.shareText)
                            .put("bannerImg", ad.shareImg)
                            .put("flags", loginFlag | shareFlag)
                            .put("type", 2)
                            .start();
                }
            }
        }
    }
}

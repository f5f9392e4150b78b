/*
 * Shows the entry images for the featured-course section. Each row only loads a background image.
 * Tapping one logs an event and opens the second screen with the SelectBoutiqueFragment request
 * code. Rows are recycled through a holder kept in the view tag, and the holder reads the
 * adapter's shared items and imageOptions.
 */
package com.telnevia.b2s.course2;

import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.NewLessonFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

/**
 * 精品课入口图片列表
 */
public class BoutiqueAdapter extends AdapterGroup<LearnHomeList.LearnHomeBean> implements ListConstants, ViewHelper {
	/**
	 * Built once with 5 dp, converted to pixels, in all four padding arguments and a default
	 * course background as the placeholder.
	 */
	public com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;
	private PageHost parent;

	public BoutiqueAdapter(PageHost parent) {
		this.parent = parent;
		int padding = DensityUtil.dpToPx(5.0F);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, padding, padding, padding, padding);
		items = new ArrayList<LearnHomeList.LearnHomeBean>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BoutiqueHolder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_select_boutique, null);
			holder = new BoutiqueHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (BoutiqueHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}

    private class BoutiqueHolder implements View.OnClickListener {

        public View rootView;
        public RecycleImageView cover;
        public BoutiqueHolder(View rootView) {
            cover = (RecycleImageView) rootView.findViewById(R.id.mIvBoutique);
            // Only the image listens for clicks, and the click does not depend on the bound item,
            // so every row opens the same screen.
            cover.setOnClickListener(this);
        }

        public void bind(int position) {
            // An empty list or a null item returns early, which leaves a recycled row's previous
            // image showing.
            if (items == null || items.size() == 0)
                return;
            LearnHomeList.LearnHomeBean sellInfo = items.get(position);

            if (sellInfo == null)
                return;
            String url = ImageLoaderUtil.buildResizedUrl(sellInfo.background, -1, 104);
            cover.init(url, imageOptions);
        }


        @Override
        public void onClick(View v) {
            int viewID = v.getId();
            if (viewID == R.id.mIvBoutique) {
                Logger2.onEvent(NewLessonFragment.LOG_TAG, "");
                // Uses SelectBoutiqueFragment.REQUEST_BOUTIQUE (13600) as the request code and
                // passes no item data along.
                new PageHost.IntentBuilder(v.getContext(), SecondAct.class, SelectBoutiqueFragment.REQUEST_BOUTIQUE).start();

            }
        }
    }

}

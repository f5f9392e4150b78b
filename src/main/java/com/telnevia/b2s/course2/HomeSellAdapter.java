/*
 * Shows sellable courses on the home list with a cover, title, price and a struck-through original
 * price. A tap either sends the user to grade selection, notifies the host about a bought item,
 * shows a toast, or opens the parent-mode page with the item as JSON. getView recycles rows
 * through a holder in the view tag. bind remembers the item, so onClick acts on the item last
 * bound to that row. Only the first row shows the section heading.
 */
package com.telnevia.b2s.course2;

import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.home.HomeListBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.AdapterGroup;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

public class HomeSellAdapter extends AdapterGroup<HomeListBean.SellInfo> implements ListConstants, ViewHelper {

    public com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;
    private PageHost parent;

    public HomeSellAdapter(PageHost parent) {
        this.parent = parent;
        // 8 dp converted to pixels goes into the first two padding arguments and zero into the
        // others, with a picture-book placeholder.
        int padding = DensityUtil.dpToPx(8.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, padding, padding, 0, 0);
        items = new ArrayList<HomeListBean.SellInfo>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SellHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_home_sell, null);
            holder = new SellHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SellHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

	private class SellHolder implements View.OnClickListener {
		private RecycleImageView cover;
		private CustomTextView titleView;
		private CustomTextView priceView;
		private CustomTextView originalPriceView;
		private CustomTextView headView; // 头部标题

		private View rootView;
		/**
		 * Item last bound to this row; onClick reads it, so it follows the row as it is recycled.
		 */
		private HomeListBean.SellInfo sellInfo;

		public SellHolder(View view) {
			cover = (RecycleImageView) view.findViewById(R.id.mIvCourBg);
			headView = (CustomTextView) view.findViewById(R.id.mTvTitle);
			titleView = (CustomTextView) view.findViewById(R.id.mTvCourseTitle);
			priceView = (CustomTextView) view.findViewById(R.id.mTvCourseRealPrice);
			originalPriceView = (CustomTextView) view.findViewById(R.id.mTvCourseOriginalPrice);
			rootView = view.findViewById(R.id.mRlRoot);
			rootView.setOnClickListener(this);
		}

		public void bind(int position) {
			sellInfo = items.get(position);

			// Set before the null check so that recycled rows always get the right heading
			// visibility.
			headView.setVisibility(position == 0 ? View.VISIBLE:View.GONE);
			if (sellInfo == null)
				return;

			headView.setText(sellInfo.headTitle);
			String url = ImageLoaderUtil.buildResizedUrl(sellInfo.image, -1, 120);
            cover.init(url, HomeSellAdapter.this.imageOptions);
			rootView.setTag(sellInfo);
			titleView.setText(sellInfo.title);

			priceView.setText(sellInfo.price);
			// Bought items hide the original-price symbol with INVISIBLE, which keeps its space,
			// and blank the original price; unbought items show both.
			if (sellInfo.isBuy) {
				originalPriceView.setText("");
				ViewUtil.setVisibility(rootView, R.id.tv_symbol_original, View.INVISIBLE);
			} else {
				ViewUtil.setVisibility(rootView, R.id.tv_symbol_original, View.VISIBLE);
				originalPriceView.setText(sellInfo.originPrice);
				// The strike-through stays on the paint when the row is recycled; bought rows
				// blank the text instead of clearing the flag.
				originalPriceView.getPaint().setFlags(TextPaint.STRIKE_THRU_TEXT_FLAG); // 添加删除线
			}
		}

		@Override
		public void onClick(View v) {
            int id = v.getId();
			if (id != R.id.mRlRoot) {
				return;
			}

			if (sellInfo == null || parent == null) {
				return;
			}


			// A user with no grade chosen is sent to grade selection first and no event is
			// reported; only after that does a click log CK_INDEX_SELL with the bought flag.
			if (!UserBean.isSelectGrade()) {
				PageHost.IntentBuilder builder = new PageHost.IntentBuilder(parent, new SelectGradeFragment());
				builder.start();
			} else {
				JsonWrapper json = new JsonWrapper();
				json.put("isBuy", sellInfo.isBuy);
				SyncManager.reportEvent("CK_INDEX_SELL", json.toString());
				// Bought sends event 1803 with arguments 1 and 0 to the host. Unbought with no
				// link shows the item's toast text. Otherwise message 14608 goes to the host
				// before the parent-mode page opens.
				if (sellInfo.isBuy) {
					if (parent != null) {
						parent.sendEvent(1803, 1, 0);
					}
				} else if (TextUtils.isEmpty(sellInfo.link)) {
					if (parent != null)
						parent.showToast(sellInfo.toast);
				} else {
					if (parent != null) {
						parent.sendMessage(14608, 0, 0, 0);
					}
					PageHost.IntentBuilder builder = new PageHost.IntentBuilder(parent, new ParentModeFragment());
					// The whole item goes as a JSON string under the data key, together with type
					// 5.
					builder.put("type", 5).put("data", JsonWrapper.toJsonString(sellInfo)).start();
				}
			}
		}
	}

}

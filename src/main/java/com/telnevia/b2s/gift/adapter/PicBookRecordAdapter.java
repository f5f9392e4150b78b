/*
 * Shows the user's recording works as rows with a cover, title, date, upvote count and review
 * count, and opens a detail page for the tapped record. setRecords swaps the whole list and
 * redraws; getView recycles rows through a holder kept in each row's tag, and bind copies one
 * record's fields into the row's views.
 */
package com.telnevia.b2s.gift.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.account.MyPicBookRecordBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.picbook.UserPicBookDetailFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/** 
 * 录音作品列表适配器
 */
public class PicBookRecordAdapter extends BaseAdapter implements ListConstants {
	/** 宿主 */
	private PageHost host;

	/** 列表数据项 */
	private ArrayList<MyPicBookRecordBean.UserRecord> records = new ArrayList<MyPicBookRecordBean.UserRecord>();
	/** 图片加载参数 */
	private DisplayImageOptions imageOptions;

	public PicBookRecordAdapter(PageHost host) {
		this.host = host;

		// Shared display options use bg_picbook_default as the default drawable and the 5dp value,
		// in pixels, for all four corner or padding parameters.
		int radius = DensityUtil.dpToPx(5.0F);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, radius, radius, radius, radius);
	}

	public void setRecords(ArrayList<MyPicBookRecordBean.UserRecord> records) {
		this.records = records;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so setRecords(null) shows no rows.
		return records == null ? 0 : records.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		RecordViewHolder viewHolder = null;
		// A row is inflated only when none is passed in for recycling; bindViews puts the holder
		// in the row's tag, which the else branch reads back for reused rows.
		if (view == null) {
			view = View.inflate(parent.getContext(), R.layout.item_my_picbook_record, null);
			viewHolder = new RecordViewHolder();
			viewHolder.bindViews(view);
		} else {
			viewHolder = (RecordViewHolder) view.getTag();
		}
		viewHolder.bind(i);
		return view;
	}

	class RecordViewHolder implements View.OnClickListener {
		/** 绘本视频封面 */
		private RecycleImageView coverView;
		/** 标题 */
		private CustomTextView titleView;
		/** 日期 */
		private CustomTextView dateView;
		/** 显示评论数 */
		private CustomTextView flowerView;
		/** 显示点赞数 */
		private CustomTextView playView;

		/** 当前绘本实体 */
		private MyPicBookRecordBean.UserRecord record;

		public void bindViews(View convertView) {
			convertView.setTag(this);

			coverView = (RecycleImageView) convertView.findViewById(R.id.mIvPic);

			titleView = (CustomTextView) convertView.findViewById(R.id.mTvTitle);

			dateView = (CustomTextView) convertView.findViewById(R.id.mTvDate);

			playView = (CustomTextView) convertView.findViewById(R.id.mTvPlay);

			flowerView = (CustomTextView) convertView.findViewById(R.id.mTvFlower);

			ViewHelper.ViewUtil.setClickListener(convertView, R.id.ll_root, this);
		}

		public void bind(int i) {
			this.record = records.get(i);
			// A null record returns before any view is set, so a recycled row keeps the previous
			// record's content, and a tap on it sees the now null field and does nothing.
			if (record == null) {
				return;
			}
			titleView.setText(record.title);

			dateView.setText(record.addDate);

			playView.setText(record.upvoteNum);

			flowerView.setText(record.reviewNum);

			// The cover URL is resized to 60 by 67 before loading.
			String url = ImageLoaderUtil.buildResizedUrl(record.cover, 60, 67);
			coverView.init(url, imageOptions);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_root:
				Logger2.onEvent("个人中心", "录音作品页作品点击");
				if (record == null) {
					return;
				}
				// The detail page receives only the record id under "id"; the click event is
				// logged even when no record is bound.
				new PageHost.IntentBuilder(host, new UserPicBookDetailFragment()).put("id", record.recordId).start();
				break;
			 default:
				 break;
			}
		}
	}

}

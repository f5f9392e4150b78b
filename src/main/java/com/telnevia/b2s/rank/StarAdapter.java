/*
 * Lists star records as one group of a composite list, in one of two modes fixed at construction.
 * getView inflates or reuses a row whose StarHolder sits in the view's tag, and bind fills it from
 * a record. The holder's click handler opens the tapped person's growth tree through the host.
 * Mode 0 shows the time and a name-prefixed description; mode 1 shows the name, a time-prefixed
 * description and a give-back button.
 */
package com.telnevia.b2s.rank;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.rank.AchieveStarBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AppUtils;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Date;

import app.adapter.AdapterGroup;
import app.adapter.CompositeAdapter;
import app.frame.PageHost;
import app.frame.PageHost.IntentBuilder;

/**
 * 成就星级列表
 * 
 */
public class StarAdapter extends AdapterGroup<AchieveStarBean.StarDesc> implements ListConstants {

	private PageHost host;
	private int mode; /* 列表模式 */

	public StarAdapter(PageHost host, int mode) {
		this.host = host;
		this.mode = mode;
		items = new ArrayList<AchieveStarBean.StarDesc>();
	}

	/**
	 * A null list is ignored; ids for the new range start at the current size and are appended
	 * before the items, so id k matches item k.
	 */
	public void addStars(ArrayList<AchieveStarBean.StarDesc> items, ArrayList<Long> itemIds) {
		if (items == null)
			return;
		CompositeAdapter.appendItemIds(itemIds, groupIndex, this.items.size(), items.size());
		this.items.addAll(items);
	}

	@Override
	public View getView(int groupPosition, View convertView, ViewGroup parent) {
		StarHolder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_achieve_desc, null);
			holder = new StarHolder();
			// initView stores the holder in the row's tag, which the else branch reads back for
			// recycled rows.
			holder.initView(convertView);

		} else
			holder = (StarHolder) convertView.getTag();

		holder.bind(items.get(groupPosition));
		return convertView;
	}

	public class StarHolder implements View.OnClickListener {
		private RecycleImageView photo;// 小朋友头像
		private ImageView photoBg;// 头像底图
		private TextView descText;// 获得星星描述
		private TextView timeText;// 时间
		private TextView nameText;// 姓名
		private TextView countText;// 星星数量
		private TextView sentText;// 送星星
		private AchieveStarBean.StarDesc star;
		private RelativeLayout itemLayout; // 每条item

		public void initView(View gridView) {
			gridView.setTag(this);

			photo = (RecycleImageView) gridView.findViewById(R.id.mIvPhoto);
			photoBg = (ImageView) gridView.findViewById(R.id.mIvPhotoBg);
			descText = (TextView) gridView.findViewById(R.id.tv_get_star_desc);
			countText = (TextView) gridView.findViewById(R.id.tv_star_count);
			sentText = (TextView) gridView.findViewById(R.id.mTvSent);
			nameText = (TextView) gridView.findViewById(R.id.tv_name);
			timeText = (TextView) gridView.findViewById(R.id.tv_get_time);

			// Per-mode visibility is set once here because mode is assigned only in the
			// constructor.
			itemLayout = (RelativeLayout) gridView.findViewById(R.id.mRlItem);
			// 模式0不显示名字
			nameText.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
			// 模式1不显示时间
			timeText.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
			itemLayout.setOnClickListener(this);
		}

		public void bind(AchieveStarBean.StarDesc star) {
			this.star = star;
			// The record is re-tagged on every bind, so a tap on a recycled row reads the record
			// it now shows.
			itemLayout.setTag(star);
			// 头像
			UserBean.updateAvatar(this.star.avatar, photo, photoBg);

			photoBg.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(star.starNum))
				countText.setText("x" + star.starNum);
			else
				countText.setText("");

			// The give button appears only in mode 1 and only for records with category 1.
			sentText.setVisibility(mode == 1 && star.category == 1 ? View.VISIBLE : View.GONE);
			//时间
			Date d = new Date(star.giveStarTime * 1000L);
			String time = String.format("%02d:%02d", d.getHours(),d.getMinutes());

			if (mode == 0) {
				timeText.setText(time);
				SpannableStringBuilder sb = new SpannableStringBuilder();
				// Name first, at 1.1 times size in dark grey, then a space and the copy text when
				// present.
				AppUtils.appendRelativeSizeColor(sb, this.star.realName, 1.1f, 0xff333333);
				sb.append(" ");
				if(star.copy!=null)
					sb.append(star.copy);

				descText.setText(sb);
			} else if (mode == 1) {
				nameText.setText(this.star.realName);

				descText.setText(time + " " + (star.copy != null ? star.copy : ""));

				// giveBtn 1 enables the button and labels it 回赠; 2 marks it selected; any other
				// value disables it and shows 已赠送.
				sentText.setEnabled(this.star.giveBtn == 1);
				sentText.setSelected(this.star.giveBtn == 2);
				sentText.setText(this.star.giveBtn == 1 ? "回赠" : "已赠送");
			}
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mRlItem:
                Object obj = v.getTag();
                if(!(obj instanceof AchieveStarBean.StarDesc))
                    return;

				AchieveStarBean.StarDesc star = (AchieveStarBean.StarDesc)obj;
				// Tapping one's own record does nothing, and without a host there is nothing to
				// open the page from.
				if(TextUtils.equals(star.uid,PrefKeys.UserSession.getUserId()))
					//已经是自己不需要跳转
					return;
				if(host == null)
					return;
				// 打开该生的成长树
				IntentBuilder ib = new IntentBuilder(host, new AchieveTreeFragment());
				ib.put("id", star.uid);
				ib.put("data", 0);
				ib.start();
				break;
			}
		}
	}
}

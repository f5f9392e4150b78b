/*
 * Lists account messages, one item_msg row each, showing the title, a relative time rendered by a
 * TimeFormatter owned by this adapter, and an icon loaded through the shared image loader. Rows
 * are recycled through a MsgViewHolder kept as the row's tag. On the first row the divider is made
 * invisible rather than removed, so its space stays. The status icon shows only for messages whose
 * msgStatus is 0.
 */
package com.telnevia.b2s.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AccountMsgBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import app.frame.ClickThrottle;
import app.frame.PageHost;

public class MsgAdapter extends BaseAdapter {

	private static ClickThrottle sHelper = new ClickThrottle();

	private Context context;
	private List<AccountMsgBean> messages = null;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions imageOptions = null;
	private PageHost fragment;
	private TimeFormatter timeFormatter;

	public MsgAdapter(PageHost fragment, List<AccountMsgBean> cons) {
		this.fragment = fragment;
		// The context comes from the host's activity and is used only to inflate rows; the
		// caller's list is kept as given.
		this.context = this.fragment.getActivity();
		this.imageLoader = ImageLoader.getInstance();
		this.messages = cons;
		imageOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);
		timeFormatter = new TimeFormatter();
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}


	@Override
	public Object getItem(int position) {
		// Positions past the end give null rather than throwing.
		return messages == null || position >= messages.size() ? null : messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountMsgBean msgBean = messages.get(position);
		MsgViewHolder msgViewHolder;

		// A reused row already holds its MsgViewHolder; a new row is inflated with attachToRoot
		// false and tagged with a fresh holder.
		if (convertView != null) {
			msgViewHolder = (MsgViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_msg, parent, false);
			msgViewHolder = new MsgViewHolder(convertView);
			convertView.setTag(msgViewHolder);
		}

		// 填充数据
		msgViewHolder.content.setText(msgBean.title);
		timeFormatter.setRelativeTimeText(msgViewHolder.time, msgBean.createTime);
		imageLoader.displayImage(msgBean.iconUrl, msgViewHolder.typeIcon, imageOptions);

		if(position == 0)
			msgViewHolder.divider.setVisibility(View.INVISIBLE);
		else
			msgViewHolder.divider.setVisibility(View.VISIBLE);

		// Example: msgStatus 0 shows the icon, while 1 or any other non-zero value hides it and
		// keeps its space.
		msgViewHolder.statusIcon.setVisibility(msgBean.msgStatus != 0 ? View.INVISIBLE : View.VISIBLE);

		return convertView;
	}

	/** 消息item 的view */
	private static class MsgViewHolder {
		ImageView typeIcon;
		TextView content;
		TextView time;
		View divider;
		ImageView statusIcon;

		public MsgViewHolder() {
		}
		public MsgViewHolder(View view) {
			typeIcon = (ImageView) view.findViewById(R.id.iv_msg_type);
			content = (TextView) view.findViewById(R.id.tv_msg_cont);
			time = (TextView) view.findViewById(R.id.tv_msg_time);
			divider = view.findViewById(R.id.view_line);
			statusIcon = (ImageView) view.findViewById(R.id.iv_msg_status);
		}
	}

}

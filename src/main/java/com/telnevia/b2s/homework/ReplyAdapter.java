/*
 * Lists the replies of one homework item: word and sentence entries with a recorded voice reply,
 * and teacher rating texts, each with one teacher's avatar. setReply replaces the rows from a
 * ReplyBean, and ReplyViewHolder binds each row by category and handles taps on the recording
 * area. A tap plays the reply's audio through the shared MediaViewController, marks an unread
 * reply read locally and sends message 15502 with the item id to the host. playingPosition is
 * shared by all holders, and a change to it triggers a full rebind before playback starts.
 */
package com.telnevia.b2s.homework;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkTeacherBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkWordListBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkWordListBean.ReplyItemBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.PageHost;
import app.frame.ViewHelper;
import app.player.MediaViewController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ReplyAdapter extends BaseAdapter implements ViewHelper {
	
	/**
	 * May be null; onClick checks it before sending the read message.
	 */
	private PageHost callback;

	private ArrayList<HomeworkWordListBean.ReplyItemBean> items = new ArrayList<HomeworkWordListBean.ReplyItemBean>();

	/**
	 * One teacher for every row; bind reads it for the avatar and name.
	 */
	private HomeworkTeacherBean teacher;

	private HomeworkWordListBean.ReplyBean reply;
	private DisplayImageOptions imageOptions = null;
	// 播放音频 标签
	private int playingPosition = -1; // 播放 位置
	protected MediaViewController voicePlayer;
	protected MediaViewController.ViewOptions animationConfig = new MediaViewController.ViewOptions();

	// 维护 callback 与 adapter
	public ReplyAdapter(PageHost callback, MediaViewController voicePlayer) {

		this.callback = callback;
		this.voicePlayer = voicePlayer;

		int radius = DensityUtil.dpToPx(200);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo,radius, radius, radius, radius);
	}

	// 更新数据
	public void setReply(HomeworkWordListBean.ReplyBean d) {
		// Null data, a null list or an empty list keeps the current rows, teacher and reply.
		if (d == null || d.list == null || d.list.size() == 0) {
			return;
		}
		this.reply = d;
		
		// 老师数据
		teacher = d.teacher;
		
		// Cleared and refilled in place, so the adapter keeps its own list object.
		items.clear();
		
		items.addAll(d.list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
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
		ReplyViewHolder holder = null;
		if (convertView == null) {
			holder = new ReplyViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.item_homework_word_reply, null);
			holder.bindViews(convertView);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}

	public class ReplyViewHolder implements  View.OnClickListener {

		// 布局控件
		private LinearLayout wordLayout;
		private RelativeLayout sentenceLayout;
		private RelativeLayout recordLayout;
		
		private CustomTextView wordCn;
		private CustomTextView wordEn;
		private CustomTextView sentenceCn;
		private CustomTextView sentenceEn;
		private CustomTextView contentText;
		private CustomTextView teacherName;
		private CustomTextView times;
		
		private RecycleImageView teacherPhoto;
		
		private ImageView voiceIcon;
		private ImageView loadingIcon;
		
		private View readState;

		// 数据源
		private int position;
		/**
		 * Both are refreshed on each bind so a click on a recycled view acts on the row it now
		 * shows.
		 */
		private ReplyItemBean item;

		// 执行绑定
		public void bindViews(View view) {

			view.setTag(ReplyViewHolder.this);

			wordLayout = (LinearLayout) view.findViewById(R.id.mLlWord);
			sentenceLayout = (RelativeLayout) view.findViewById(R.id.mRlSentence);
			recordLayout = (RelativeLayout) view.findViewById(R.id.mRlRecord);

			wordCn = (CustomTextView) view.findViewById(R.id.mTvWordCn);
			wordEn = (CustomTextView) view.findViewById(R.id.mTvWordEn);
			sentenceCn = (CustomTextView) view.findViewById(R.id.mTvSentenceCn);
			sentenceEn = (CustomTextView) view.findViewById(R.id.mTvSentenceEn);

			contentText = (CustomTextView) view.findViewById(R.id.mTvContent);

			teacherName = (CustomTextView) view.findViewById(R.id.mTvTeacherName);
			times = (CustomTextView) view.findViewById(R.id.mTvTimes);

			teacherPhoto = (RecycleImageView) view.findViewById(R.id.mIvTeacherPhoto);

			voiceIcon = (ImageView) view.findViewById(R.id.mIvVoice);
			loadingIcon = (ImageView) view.findViewById(R.id.mIvLoading);
			readState = view.findViewById(R.id.mIvReadState);

			recordLayout.setOnClickListener(ReplyViewHolder.this);
		}

		public void bind(int p) {
			ReplyItemBean d = items.get(p);
			this.item = d;
			this.position = p;

			// A null entry returns before any view is set, so the row keeps its previous content.
			if (d == null) {
				return;
			}

			// With no teacher, the avatar and name views keep whatever they showed before.
			if (teacher != null) {
				String avatarUrl = ImageLoaderUtil.buildResizedUrl(teacher.avatar, 100, 100);
				teacherPhoto.init(avatarUrl, imageOptions);
				teacherName.setText(teacher.name);
			}

			// Each of the three category branches sets all six visibilities, so a recycled row
			// does not keep another category's layout.
			if (d.category == 1) {
				wordLayout.setVisibility(View.VISIBLE);
				sentenceLayout.setVisibility(View.GONE);
				recordLayout.setVisibility(View.VISIBLE);
				teacherName.setVisibility(View.GONE);
				contentText.setVisibility(View.GONE);
				// Unread replies (isView 0) show the read-state marker; otherwise it is INVISIBLE
				// and keeps its space.
				readState.setVisibility(d.isView == 0 ? View.VISIBLE : View.INVISIBLE);

				wordEn.setText(d.en);
				wordCn.setText(d.translation);

			} else if (d.category == 2) {
				wordLayout.setVisibility(View.GONE);
				sentenceLayout.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				teacherName.setVisibility(View.GONE);
				readState.setVisibility(d.isView == 0 ? View.VISIBLE : View.INVISIBLE);
				contentText.setVisibility(View.GONE);

				sentenceEn.setText(d.en);
				sentenceCn.setText(d.translation);

			} else if (d.category == 3) { // 老师评级

				wordLayout.setVisibility(View.GONE);
				sentenceLayout.setVisibility(View.GONE);
				recordLayout.setVisibility(View.GONE);
				teacherName.setVisibility(View.VISIBLE);
				contentText.setVisibility(View.VISIBLE);
				readState.setVisibility(View.INVISIBLE);
				contentText.setText(d.txt);
				// Only the last row in the list is coloured yellow; e.g. with 5 items, position 4
				// gets yellow_ff9c29 and the others black_333333.
				int color = contentText.getResources().getColor(p == items.size() - 1 ? R.color.yellow_ff9c29 : R.color.black_333333);
				contentText.setTextColor(color);

			}

			// 录音时长
			times.setText(d.replyRecordLength + "''");
		}

		// 点击事件
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if (id == R.id.mRlRecord) {
				if (item == null){
					return;
				}
				playVoice(item.replyRecord, position);
				// The flag is flipped on the shared bean before messaging, so a later rebind keeps
				// the marker hidden and repeated taps send 15502 once per item.
				if (item.isView == 0) { // 未读教师反馈状态
					item.isView = 1; // 更新状态
					readState.setVisibility(View.INVISIBLE);
					if (callback != null){
						callback.sendMessage(15502, 0, item.id, 0);
					}
				}
			}
		}

		
		/**************************************************
		 * 全局 adapter 播放语音专用方法
		 * 
		 **********************************************************************/
		
		
		// 控制语音播放
		public void playVoice(String url, int position) {
			// An empty URL returns before touching playingPosition or the player.
			if (TextUtils.isEmpty(url)) {
				return;
			}
			
			// Rebinding every row only when the position changes avoids a refresh on repeated taps
			// of the same reply.
			if (playingPosition != position) {
				playingPosition = position;
				notifyDataSetChanged();
			}
			
			// Set up again on each call because animationConfig is one object shared by every
			// holder and would otherwise still point at another row's icons.
			animationConfig.withViews(loadingIcon, voiceIcon).withModes(R.drawable.animation_list_voice, R.drawable.anim_voice03);
			voicePlayer.play(url, position, animationConfig);
		}
	}

}

/*
 * Lists the audio parts of a post, one row each, showing the clip length and playing it through
 * the shared media controller. Tapping a row's play area first checks a permission, then selects
 * that clip by its value. The selected row's loading icon, play icon and seek bar are bound to the
 * controller's viewOptions. Dragging the seek bar seeks the player, and the duration text counts
 * down the time left.
 */
package com.telnevia.b2s.forum;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.TimeFormatter;

import java.util.ArrayList;

import app.adapter.SelectableGroup;
import app.frame.PageHost;
import app.player.PlayerManager;
import app.player.MediaViewController;

/**
 * 类描述: 帖子音频适配器
 */
public class PostAudioAdapter extends SelectableGroup<PostDetailBean.Content> {
	private PageHost host;

	public PostAudioAdapter(MediaViewController tracker, PageHost host) {
		this.host = host;
		mediaController = tracker;
		// items starts empty and is filled by callers; the tracker is kept in the inherited
		// mediaController.
		items = new ArrayList<>();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		AudioViewHolder holder = null;
		if (v == null) {
			v = View.inflate(parent.getContext(), R.layout.layout_post_detail_audio, null);
			holder = new AudioViewHolder();
			holder.bindViews(v);
			// The controller's views are bound only when a new row is inflated at the selected
			// position. Recycled rows reuse the holder stored as the view's tag.
			if (position == selectedPosition) {
				SeekBar sBar = v.findViewById(R.id.mSbar);
				sBar.setOnSeekBarChangeListener(holder);
				viewOptions.withViewsAndBar((ImageView) v.findViewById(R.id.mIvULoading), (ImageView) v.findViewById(R.id.mIvPlay), sBar)
						.withModes(R.drawable.icon_audio_pause, R.drawable.icon_audio_play).withMode(1);
			}
		} else {
			holder = (AudioViewHolder) v.getTag();
		}
		holder.bindData(position);
		return v;
	}

	class AudioViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
		private int position;
		private TextView durationText;
		private RelativeLayout playLayout;

		public void bindViews(View v) {
			durationText = v.findViewById(R.id.mTvUTime);
			playLayout = v.findViewById(R.id.mRlplay);
			playLayout.setOnClickListener(this);
			v.setTag(this);
		}

		public void bindData(int i) {
			position = i;
			TimeFormatter.setDurationText(durationText, items.get(i).time);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.mRlplay: {
					// When checkFragmentPermissions returns true the tap is dropped. A row whose
					// content is null or whose value is empty is not selected.
					if (PermissionUtil.checkFragmentPermissions(host, new int[]{18938})) {
						return;
					}
					PostDetailBean.Content content = items.get(position);
					if (content != null && !TextUtils.isEmpty(content.value)) {
						select(content.value, position, v);
					}
				}
				break;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// A duration of -1 means no length is known yet, so progress is ignored. Otherwise the
			// text shows time left: a duration of 90000 and a progress of 30000 give (90000 -
			// 30000) / 1000 = 60.
			if (mediaController.duration == -1) {
				return;
			}
			PostDetailBean.Content content = items.get(selectedPosition);

			if (content == null)
				return;

			if (fromUser)
				PlayerManager.getRegistry().seekTo(progress);

			TimeFormatter.setDurationText(durationText, (mediaController.duration - progress) / 1000);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}

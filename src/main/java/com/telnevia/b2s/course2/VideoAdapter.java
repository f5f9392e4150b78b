/*
 * Shows up to two video covers for each course row, taken from the course's video list, and plays
 * the tapped one in VideoActivity. bind stores the list in the holder, and onClick picks entry 0
 * or 1 from it by which slot was tapped, so a click uses the list from the row's last binding.
 */
package com.telnevia.b2s.course2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends AdapterGroup<CourseBeans.CourseBean> implements ViewHelper {
	public DisplayImageOptions imageOptions = null;

	public VideoAdapter() {
		imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.cour_bg_def);
		items = new ArrayList<CourseBeans.CourseBean>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoHolder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_course_video, null);
			holder = new VideoHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (VideoHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}

	private class VideoHolder implements View.OnClickListener{
		View rootLayout;

		View video1Layout;
		RecycleImageView cover1;
		ImageView play1;

		View video2Layout;
		RecycleImageView cover2;
		ImageView play2;
		List<CourseBeans.VideoBean> videos = null;

		public VideoHolder(View view) {
			rootLayout = view.findViewById(R.id.ll_video_root);
			video1Layout = view.findViewById(R.id.rl_video1);
			video2Layout = view.findViewById(R.id.rl_video2);
			cover1 = (RecycleImageView) view.findViewById(R.id.iv_video_cour_img1);
			cover2 = (RecycleImageView) view.findViewById(R.id.iv_video_cour_img2);
			play1 = (ImageView) view.findViewById(R.id.tv_play1);
			play2 = (ImageView) view.findViewById(R.id.tv_play2);
			video1Layout.setOnClickListener(this);
			video2Layout.setOnClickListener(this);
		}

		public void bind(int position) {
			// A null course, or a null or empty video list, hides the whole row; the row becomes
			// visible again only when a later binding finds videos.
			CourseBeans.CourseBean courseBean = items.get(position);
			if (courseBean == null) {
				rootLayout.setVisibility(View.GONE);
				return ;
			}

			videos = courseBean.list;
			int total = videos == null ? 0 : videos.size();
			if (total == 0) {
				rootLayout.setVisibility(View.GONE);
				return ;
			}else {
				rootLayout.setVisibility(View.VISIBLE);
			}

			CourseBeans.VideoBean video = videos.get(0);
			if (video != null) {
				cover1.init(video.img, imageOptions);
			}

			// Entries past the second are never shown. With only one video the second slot is
			// hidden, so only the first slot can be tapped.
			if (total < 2)	{
				video2Layout.setVisibility(View.GONE);
				return ;
			}

			// A null second entry hides its slot, and playVideo also returns on a null entry, so a
			// null video never starts playback.
			video = videos.get(1);
			if (video != null) {
				video2Layout.setVisibility(View.VISIBLE);
				cover2.init(video.img, imageOptions);
			} else {
				video2Layout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			// The second slot is visible only when the list had at least two entries at bind time,
			// so index 1 was in range when the slot was shown.
			switch (view.getId()) {
			case R.id.rl_video1:
				playVideo(videos.get(0), view);
				break;
			case R.id.rl_video2:
				playVideo(videos.get(1), view);
				break;
			}
		}

		private void playVideo(CourseBeans.VideoBean videoBean, View view) {
			if (videoBean == null) {
				return ;
			}
			// An analytics event is logged under a fixed category with the video's name, and then
			// the activity starts with the video URL and name as extras.
			Logger2.onEvent("首页", videoBean.name);
            Intent intent = new Intent(view.getContext(), VideoActivity.class);
            intent.putExtra("videoUrl", videoBean.video);
            intent.putExtra("videoTitle", videoBean.name);
            view.getContext().startActivity(intent);
		}
	}
}

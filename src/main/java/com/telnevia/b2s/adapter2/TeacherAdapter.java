/*
 * Shows teachers in a RecyclerView with a photo, nickname and name, and opens a teacher's
 * qualification page in a WebFragment when the row is tapped. setTeachers keeps the given list by
 * reference and redraws, and a null list counts as empty. Each view holder remembers the teacher
 * it last bound, and its onClick reads that teacher to build the page intent.
 */
package com.telnevia.b2s.adapter2;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans.TeacherInfo;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.List;

import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 授课老师列表
 */
public class TeacherAdapter extends RecyclerView.Adapter<TeacherAdapter.TeacherViewHolder> implements ListConstants, ApiCodes {

	/**
	 * Held by reference, not copied; null until setTeachers is called.
	 */
	private List<TeacherInfo> teachers;

	public DisplayImageOptions imageOptions = null;
	private PageHost host;

	public TeacherAdapter(PageHost host) {
		super();
		// 200dp in pixels, passed as all four size arguments to buildPaddedOptions.
		int profile = ViewHelper.DensityUtil.dpToPx(200.0F);
		this.host = host;
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo, profile, profile, profile, profile);
	}

	public void setTeachers(ArrayList<TeacherInfo> teachers) {
		this.teachers = teachers;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return teachers == null ? 0 : teachers.size();
	}

	@Override
	public void onBindViewHolder(TeacherViewHolder holder, int position) {
		bindHolder(holder, position);
	}

	public void bindHolder(TeacherViewHolder vh, int position) {
		if (vh != null) {
			vh.bind(position);
		}
	}

	@Override
	public TeacherViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		return createHolder(viewGroup, position);
	}

	public TeacherViewHolder createHolder(ViewGroup parent, int position) {
		// Inflated against the parent for layout params but not attached, because RecyclerView
		// attaches it itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multiinfo_recycler, parent, false);
		return new TeacherViewHolder(view);
	}

	class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private CustomTextView descView;
		private CustomTextView nameView;
		private RecycleImageView photoView;
		private RelativeLayout rootLayout;
		private TeacherInfo teacher;

		public TeacherViewHolder(View view) {
			super(view);
			rootLayout = (RelativeLayout) view.findViewById(R.id.mRlRoot);
			photoView = (RecycleImageView) view.findViewById(R.id.mIvPic);
			nameView = (CustomTextView) view.findViewById(R.id.mTvTeaName);
			descView = (CustomTextView) view.findViewById(R.id.mTvTeaDesc);
		}

		public void bind(int position) {
			teacher = teachers.get(position);
			if (teacher == null) {
				return;
			}

			String picUrl = ImageLoaderUtil.buildResizedUrl(teacher.teaPic, -1, 48);
			photoView.init(picUrl, imageOptions);
			// An empty field hides its view, so a teacher with no nickname shows only the name
			// line.
			nameView.setVisibility(TextUtils.isEmpty(teacher.nickName)?View.GONE:View.VISIBLE);
			descView.setVisibility(TextUtils.isEmpty(teacher.name)?View.GONE:View.VISIBLE);
			nameView.setText(teacher.nickName);
			descView.setText(teacher.name);

			// 跳转到H5详情
			if (!TextUtils.isEmpty(teacher.qualificationH5)) {
				// Only teachers with a page URL get the click listener. Otherwise the listener is
				// removed and clicks are turned off, because a recycled holder may still carry the
				// listener from an earlier teacher.
				rootLayout.setOnClickListener(this);
			} else {
				rootLayout.setOnClickListener(null);
				rootLayout.setClickable(false);
			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.mRlRoot:
				// 老师详情页面,H5
				if (teacher == null || host == null) {
					return;
				}
				// The WebFragment is started with flags 22 and the teacher's page URL as extras.
				PageHost.IntentBuilder intent = new PageHost.IntentBuilder(host, new WebFragment());
				intent.put("flags", 22) //
						.put("url", teacher.qualificationH5).start();
				break;
			}
		}

	}

}

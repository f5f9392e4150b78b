/*
 * Feeds a list of open courses into list rows, each filled by a private view holder that the
 * adapter keeps in the row view's tag and reuses. setCourses swaps in the list and redraws, after
 * which getView calls the holder's bind. bind loads the cover image and shows up to three tags. It
 * then chooses between an enter button and a grey or blue description line, based on the course's
 * type, entry flag and status. Tapping a row opens a page chosen by course type. Tapping the enter
 * button checks the entry rules and the network, then hands the course as JSON to the host as
 * message 14805.
 */
package com.telnevia.b2s.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.TagTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.PageHost.IntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 开放课程模块列表数据适配器类
 */
public class OpenClassAdapter extends BaseAdapter implements ListConstants {
	private PageHost host;
	private List<CourseBeans.CourseBean> courses;
	private DisplayImageOptions imageOptions;

	public OpenClassAdapter(PageHost host) {
		this.host = host;

		// The same 5dp value, converted to pixels, is used for all four padding sizes of the image
		// options, which are built once here and shared by every row.
		int r = DensityUtil.dpToPx(5f);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, r, r, r, r);
	}

	/**
	 * 设置直播课程，并刷新列表显示
	 */
	public void setCourses(List<CourseBeans.CourseBean> courses) {
		if (courses == null) {
			return;
		}

		// The caller's list object itself is kept, not a copy; a null argument leaves the current
		// list and the display untouched.
		this.courses = courses;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return courses == null ? 0 : courses.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OpenClassViewHolder holder = null;

		// Only a freshly inflated row gets a new holder, stored in its tag; recycled rows reuse
		// theirs, so bind has to reset every view it may have changed for an earlier course.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_open_class, parent, false);
			holder = new OpenClassViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (OpenClassViewHolder) convertView.getTag();
		}

		holder.bind(position);

		return convertView;
	}

	/**
	 * 开放课列表适配器 - ViewHolder
	 */
	private class OpenClassViewHolder implements View.OnClickListener {
		// Views
		private RelativeLayout rootView;
		private RecycleImageView bgImage;
		private TagTextView tagView;
		private CustomTextView titleView;
		private CustomTextView enterButton;
		private CustomTextView dateView;
		private CustomTextView enterDescView;
		// 当前课程
		private CourseBeans.CourseBean course;

		public OpenClassViewHolder(View view) {
			rootView = (RelativeLayout) view.findViewById(R.id.mRoot);
			bgImage = (RecycleImageView) view.findViewById(R.id.mIvBg);
			tagView = (TagTextView) view.findViewById(R.id.mTvTag);
			titleView = (CustomTextView) view.findViewById(R.id.mTvTitle);
			enterButton = (CustomTextView) view.findViewById(R.id.mTvEnter);

			dateView = (CustomTextView) view.findViewById(R.id.mTvDate);

			enterDescView = (CustomTextView) view.findViewById(R.id.mTvEnterDesc);
			rootView.setOnClickListener(this);
		}

		/**
		 * 绑定数据
		 */
		public void bind(int position) {
			// The holder remembers its course so that both click handlers act on the item this row
			// currently shows.
			course = courses.get(position);
			if (course == null) {
				return;
			}

			String _url = ImageLoaderUtil.buildResizedUrl(course.picUrl, -1, 95);
			ImageLoader.getInstance().displayImage(_url, bgImage, imageOptions);

			dateView.setText(course.courseTime);
			List<String> lists = new ArrayList<String>();
			// With more than three tags only the first three are copied and shown, e.g. five tags
			// give tags 0, 1 and 2; one to three tags are passed as they are.
			if (course.tags != null && course.tags.size() > 0) {
				tagView.setMaxTagLen(15);
				int tagsize = course.tags.size();
				if (tagsize > 3) {
					for (int i = 0; i < 3; i++) {
						lists.add(course.tags.get(i));
					}
				}
				tagView.setVisibility(View.VISIBLE);
				tagView.setTagsText("", tagsize > 3 ? lists : course.tags);
			} else {
				tagView.setVisibility(View.GONE);
			}

			titleView.setText(course.title);
			// The button is reset to visible and the description to hidden before branching, since
			// a recycled row may still carry the opposite state.
			enterButton.setVisibility(View.VISIBLE);
			enterDescView.setVisibility(View.INVISIBLE);
			// Type 20 follows the normal status rules only when noEntry is 1; for any other
			// noEntry value the button is hidden and a blue detail line shows instead.
			if (course.courseType == 20) {
				if (course.noEntry == 1) {
					updateStatus();
				} else {
					enterButton.setVisibility(View.GONE);
					enterDescView.setVisibility(View.VISIBLE);
					enterDescView.setText("查看详情");
					enterDescView.setTextColor(0xff07a2ee);// 07a2ee
				}
			} else {
				updateStatus();
			}
		}

		private void updateStatus() {
			// Statuses 5 and 1 replace the button with grey description text and drop its
			// listener. Statuses 3 and 2 keep the button, label it from course.button when present
			// or a default text otherwise, and attach this holder as its listener.
			if (course.courseStatus == 5) {
				// 课程结束
				enterButton.setVisibility(View.GONE);
				enterDescView.setVisibility(View.VISIBLE);
				enterDescView.setText("课程已结束");
				enterDescView.setTextColor(0xff999999);// 999999
				enterButton.setOnClickListener(null);
			} else if (course.courseStatus == 3) {
				// The entry event is logged only for users for whom isOutSideSystem returns true.
				if(UserBean.isOutSideSystem()){
					Logger2.onEvent("ente_classroom_O", "正在上课");
				}
				enterButton.setText(course.button == null ? "正在上课" : course.button.buttonName);
				enterButton.setOnClickListener(this);
			} else if (course.courseStatus == 2) {
				if(UserBean.isOutSideSystem()){
					Logger2.onEvent("ente_classroom_O", "进入教室");
				}
				enterButton.setText(course.button == null ? "进入教室" : course.button.buttonName);
				enterButton.setOnClickListener(this);
			} else if (course.courseStatus == 1) {
				enterButton.setVisibility(View.GONE);
				enterDescView.setVisibility(View.VISIBLE);
				enterDescView.setText("");
				enterDescView.setTextColor(0xff999999);// 999999
				enterButton.setOnClickListener(null);
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mRoot:
				if (null == course || null == host) {
					return;
				}
				host.registerEvent(14804);
				int type = course.courseType;
				// Among live-style types, 20, 23 and 26 open the horizontal page and the rest open
				// the regular one, both carrying the whole course as JSON. Any other type passes
				// only its id, type, textbook id and start time, the last turned into a string.
				if (CourseLauncher.isLiveClassStyle(type)) {
					if (type == 20 || type == 23 || type == 26) {
						new IntentBuilder(host.getContext(), SecondHorizontalAct.class, 18500).put("data", JsonWrapper.toJsonString(course)).start();
					} else {
						new IntentBuilder(host.getContext(), SecondAct.class, 15700).put("data", JsonWrapper.toJsonString(course)).start();
					}
				} else {
					new IntentBuilder(host.getContext(), SecondAct.class, 3600).put("courId", course.courseId).put("courType", course.courseType).put("textBookId", course.textbookId).put("startTime", "" + course.startTime).start();
				}
				break;

			case R.id.mTvEnter:
				onEnterClick();
				break;
			}
		}

		public void onEnterClick() {
			Logger2.onEvent(UserBean.isOutSideSystem()?"Live_lessons_O":"Live_lessons", "直播课点击");
			// Type 20 with noEntry 0 is refused with a toast before any network check or message
			// is sent.
			if (course.courseType == 20 && course.noEntry == 0) {
				if (host != null) {
					host.showToast("请用电脑登录AC或iPad下载示例应用上课");
				}
				return;
			}
			// 检查网络
			if (!NetUtil.checkNet(rootView.getContext())) {
				host.showToast(R.string.net_exception);
				return;
			}
			host.sendMessage(14805, 0, JsonWrapper.toJsonString(course), 0);
		}
	}

}

/*
 * Builds the ordered student list for a class from ClassInfo and binds each student to a row with
 * a name, one of ten stock icons and a speaking or hand-raised indicator. refresh fills the list
 * in three passes: members named in mSays in that order, then the current user if not yet added
 * and their state has bit 0x4, then every other visible member with that bit who is not in mSays.
 * Along the way it counts how many leading entries are speaking and how many came from mSays.
 * bindData compares each row position with those two counts to choose the indicator.
 */
package com.telnevia.b2s.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 课堂学生列表
 */
public class ClassMemberAdapter extends BaseAdapter implements TalkConstants {

	/**
	 * Display order built by refresh. Positions in it decide both the indicator and the row stripe
	 * colour.
	 */
	private ArrayList<Room.RoomMember> students = new ArrayList<Room.RoomMember>();

	private PageHost pageHost;
	private ClassInfo classInfo;

	// 标记谁正在说话，说话的数量，举手的数量
	private int sayCount = 0;
	/**
	 * Positions below sayCount show as speaking, positions from sayCount up to speakerCount show
	 * the hand, and the rest show neither.
	 */
	private int speakerCount = 0;

	/**
	 * Ten icons, picked in bindData by the last decimal digit of the member's uid.
	 */
	private int[] iconIds = {
			R.drawable.ic_class_icon0,
			R.drawable.ic_class_icon1,
			R.drawable.ic_class_icon2,
			R.drawable.ic_class_icon3,
			R.drawable.ic_class_icon4,
			R.drawable.ic_class_icon5,
			R.drawable.ic_class_icon6,
			R.drawable.ic_class_icon7,
			R.drawable.ic_class_icon8,
			R.drawable.ic_class_icon9,
	};

	private DisplayImageOptions imageOptions;

	public ClassMemberAdapter(PageHost pageHost) {
		super();
		this.pageHost = pageHost;
		imageOptions = ImageLoaderUtil.displayOptions(R.drawable.ic_class_icon_def, 200);
	}

	public void refresh(ClassInfo classInfo) {
		students.clear();
		this.classInfo = classInfo;
		ArrayList<Room.RoomMember> mStudents = classInfo.mStudents;
		HashMap<Long, Room.RoomMember> mId2Stu = classInfo.mId2Stu;
		// All three passes run while holding the lock on mStudents, the list the third pass
		// iterates.
		synchronized (mStudents) {
			boolean found = false;
			// 首先填充说话的数据
			sayCount = 0;
			speakerCount = 0;
			int sayIndex = 0;
			Room.RoomMember elem = null;
			for (Long id : classInfo.mSays) {
				elem = mId2Stu.get(id);
				if (elem != null) {
					students.add(elem);
					// Only the first mSayCnt ids in mSays count as speaking. sayIndex advances
					// even for unknown ids. For example, with mSays [7, 9, 4], mSayCnt 2 and 9
					// unknown, only 7 speaks: sayCount is 1 and speakerCount is 2.
					if (sayIndex < classInfo.mSayCnt) {
						sayCount++;
					}
					speakerCount++;

					// Records that the current user is already listed, so the next step does not
					// add them twice.
					if (classInfo.mUserId == elem.uid) {
						found = true;
					}
				}
				sayIndex++;
			}

			/*
			 * 自己不在说话列表中时，单独加入列表
			 */
			if (!found) {
				elem = mId2Stu.get(classInfo.mUserId);
				if (elem != null) {
					if ((elem.state & 0x4) != 0) {
						students.add(elem);
					}
				}
			}

			// 把没说话的添加进去
			for (Room.RoomMember mem : mStudents) {
				// Skips hidden members and those without bit 0x4. The current user was handled
				// above, and anyone in mSays was added in the first pass.
				if (mem.isHidden || (mem.state & 0x4) == 0) {
					continue;
				}

				if (mem.uid == classInfo.mUserId) {
					continue;
				}

				if (classInfo.mSays.indexOf(mem.uid) == -1) {
					students.add(mem);
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return students.size();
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
		MemberViewHolder vh = null;
		if (convertView == null) {
			vh = new MemberViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.item_member, null);
			vh.bindViews(convertView);
		} else {
			vh = (MemberViewHolder) convertView.getTag();
		}

		vh.bindData(position);
		return convertView;
	}

	class MemberViewHolder {
		RelativeLayout rootLayout;
		TextView nameView;
		TextView cnView;
		RecycleImageView photoView;
		ImageView handView;
		RelativeLayout vipLayout;
		View circle1;
		View circle2;

		public void bindViews(View convertView) {
			// 设置一个标签
			convertView.setTag(this);

			rootLayout = (RelativeLayout) convertView.findViewById(R.id.mRlBk);
			vipLayout = (RelativeLayout) convertView.findViewById(R.id.mRlVIP);
			nameView = (TextView) convertView.findViewById(R.id.mTvName);
			cnView = (TextView) convertView.findViewById(R.id.mTvCn);
			photoView = (RecycleImageView) convertView.findViewById(R.id.mIvPhoto);
			handView = (ImageView) convertView.findViewById(R.id.mHand);
			circle1 = convertView.findViewById(R.id.mVCircle1);
			circle2 = convertView.findViewById(R.id.mVCircle2);
		}

		public void bindData(int position) {
			Room.RoomMember member = students.get(position);
			if (member == null) {
				return;
			}
			nameView.setText(member.nick);
			// 是否是VIP
			if ((member.state & 0x4) != 0) {
				vipLayout.setVisibility(View.VISIBLE);
			} else {
				vipLayout.setVisibility(View.GONE);
			}
			// 设置发言的动画状态
			if (position < sayCount) {
				// 正在发言
				circle1.setBackgroundResource(R.drawable.bg_circle_greed);
				// Because rows are recycled, the other two branches clear any animation a previous
				// speaking binding started on these circles.
				circle2.setVisibility(View.VISIBLE);

				handView.setVisibility(View.GONE);
				// Starts a fresh pair of endless fades on every bind of a speaking row.
				animateCircles();
			} else if (position < speakerCount) {
				// 马上发言的人
				circle1.clearAnimation();
				circle2.clearAnimation();
				circle1.setBackgroundResource(R.drawable.bg_circle_blue);
				circle2.setVisibility(View.GONE);

				handView.setVisibility(View.VISIBLE);
			} else {
				circle1.clearAnimation();
				circle2.clearAnimation();
				circle1.setBackgroundResource(R.drawable.bg_circle_blue);
				circle2.setVisibility(View.GONE);

				handView.setVisibility(View.GONE);
			}

			try {
				// The remainder is taken on the long uid before the cast, so the last digit picks one
				// of the ten icons; for example, uid 1234 uses iconIds[4]. Any exception here is
				// printed, and the photo is left as it was.
				int index = (int) (member.uid % 10);
				photoView.init(iconIds[index], imageOptions);
				pageHost.log("member.name=" + member.nick + ",member.id=" + member.uid + ",index=" + index);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Even positions are transparent and odd positions light blue, giving stripes; the
			// current user's row overrides this below.
			if (position % 2 == 0) {
				rootLayout.setBackgroundColor(rootLayout.getResources().getColor(android.R.color.transparent));
			} else {
				rootLayout.setBackgroundColor(rootLayout.getResources().getColor(R.color.blue_effdff));
			}

			// 本人时显示中文名
			if (classInfo.mUserId == member.uid) {
				rootLayout.setBackgroundColor(rootLayout.getResources().getColor(R.color.red_fff5d5));
				cnView.setVisibility(View.VISIBLE);
				// The current user's real name comes from the stored session; other rows hide
				// cnView.
				cnView.setText(PrefKeys.UserSession.getCurrentUser().realName);
			} else {
				// TODO:其它学生的中文呢
				cnView.setVisibility(View.GONE);
			}
		}

		/** 实现闪烁效果 */
		private void animateCircles() {
			// The circles fade in opposite phase. circle1 goes from opaque to clear while circle2
			// goes from clear to opaque, each over 400 ms, reversing forever, so one brightens as
			// the other fades.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(400);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			alphaAnimation.setRepeatMode(Animation.REVERSE);

			AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation2.setDuration(400);
			alphaAnimation2.setRepeatCount(Animation.INFINITE);
			alphaAnimation2.setRepeatMode(Animation.REVERSE);

			circle1.startAnimation(alphaAnimation);
			circle2.startAnimation(alphaAnimation2);
		}
	}

}

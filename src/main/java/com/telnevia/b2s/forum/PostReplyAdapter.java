/*
 * Lists the replies under a post, one row per reply, showing author, text, an optional image, an
 * optional voice clip and likes. Tapping the like area flips the like state on the bean and the
 * row at once, then sends the change and overwrites the bean with the server's count and state.
 * The reply button forwards the bean to the host as a message. The voice row selects the clip
 * through the inherited selection and media controller.
 */
package com.telnevia.b2s.forum;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.EllipsizeTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.SelectableGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.MediaViewController;

/**
 类描述: 回复帖子适配器
 */
public class PostReplyAdapter extends SelectableGroup<PostReplyBean> implements ListConstants, ApiCodes, ViewHelper {
	public DisplayImageOptions imageOptions = null;

	private PageHost host;
	private TimeFormatter timeFormatter;

	/**
	 * The controller is kept in the inherited mediaController field.
	 */
	public PostReplyAdapter(PageHost host, MediaViewController viewController) {
		mediaController = viewController;
		this.host = host;
		items = new ArrayList<PostReplyBean>();
		imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_default);
		timeFormatter = new TimeFormatter();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ReplyViewHolder holder;
		if (v == null) {
			v = View.inflate(parent.getContext(), R.layout.item_post_answerinfo, null);
			holder = new ReplyViewHolder();
			holder.bindViews(v);
			// Voice icons are bound to the controller only for a freshly inflated row at the
			// selected position. A recycled row gets its holder back from the view's tag.
			if (position == selectedPosition) {
				viewOptions.withViews((ImageView) v.findViewById(R.id.mIvLoading), (ImageView) v.findViewById(R.id.mIvVoice))
						.withModes(R.drawable.animation_list_voice, R.drawable.anim_voice03);
			}
		} else {
			holder = (ReplyViewHolder) v.getTag();
		}
		holder.bindData(position);
		return v;
	}

	class ReplyViewHolder implements View.OnClickListener, HttpRequest.HttpCallback {
		private View itemView;
		private RecycleImageView avatarView, picView;
		private ImageView avatarBg, praiseIcon,commentIcon, voiceIcon;
		private TextView dateText, timesText, commentText, praiseNumText;
		private EllipsizeTextView nameText;
		private RelativeLayout recordLayout;
		private LinearLayout praiseLayout, commentLayout;
		private View dividerView;

		/**
		 * The index this row currently shows. Clicks and the like reply read items at this index,
		 * and it changes whenever the row is reused.
		 */
		private int position;
		
		public void bindViews(View view) {
			itemView = view;
			itemView.setTag(this);
			avatarView = view.findViewById(R.id.mIvPhoto);
			avatarBg = view.findViewById(R.id.mIvPhotoBg);
			praiseIcon = view.findViewById(R.id.mIvPraise);
			commentIcon = view.findViewById(R.id.mIvCom);
			picView = view.findViewById(R.id.mIvPic);
			dateText = view.findViewById(R.id.mTvDate);
			timesText = view.findViewById(R.id.mTvTimes);
			commentText = view.findViewById(R.id.mTvCom);
			praiseNumText = view.findViewById(R.id.mTvPraiseNum);
			nameText = view.findViewById(R.id.mTvName);
			recordLayout = view.findViewById(R.id.mRlRecord);
			praiseLayout = view.findViewById(R.id.mLlPraise);
			commentLayout = view.findViewById(R.id.mRlCom);
			dividerView = view.findViewById(R.id.mView);
			commentLayout.setOnClickListener(this);
			praiseLayout.setOnClickListener(this);
			recordLayout.setOnClickListener(this);
			avatarView.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.mIvPhoto:
					Logger2.onEvent(PostDetailFragment.PAGE_TITLE, "回复头像");
					break;
				case R.id.mLlPraise://回复赞
				{
					Logger2.onEvent(PostDetailFragment.PAGE_TITLE, "回复赞");
					PostReplyBean replyBean = items.get(position);
					int inc;
					// A liked reply (status 1) loses one like and becomes 0; otherwise it gains
					// one and becomes 1. For example, likeNum 5 with status 0 shows 6 and sends
					// like=1. The reply then corrects the bean, and onHttpError leaves the toggled
					// values in place.
					if (replyBean.likeStatus == 1) {
						AnimUtil.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
						inc = -1;
					} else {
						AnimUtil.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
						inc = 1;
					}
					replyBean.likeStatus = replyBean.likeStatus == 1 ? 0 : 1;
					replyBean.likeNum = replyBean.likeNum + inc;
					updatePraise(replyBean.likeNum, replyBean.likeStatus);
					sendLike(inc == -1 ? 0 : 1);
				}
				break;
				case R.id.mRlCom://回复评论按钮
					Logger2.onEvent(PostDetailFragment.PAGE_TITLE, "回复评论按钮");
					host.sendMessage(5301, 0, items.get(position), 0);
					break;
				case R.id.mRlRecord:
					Logger2.onEvent(PostDetailFragment.PAGE_TITLE, "回复音频");
					select(items.get(position).revVoice, position, v);
					break;
				default:
					break;
			}
		}

		private void sendLike(int action) {
			// The bean is captured now because position changes if the row is reused before the
			// reply arrives. Missing keys read as 0. The bean is always updated, but the row is
			// redrawn only if it still shows that same bean.
			final PostReplyBean likedBean = items.get(position);
			new HttpRequest()
					.setUrl(ApiUrls.SET_COMMENT_LIKE_URL)
					.setCallback(new HttpRequest.HttpCallback() {
						@Override
						public boolean onHttpOK(String json, BaseResponse res) {
							likedBean.likeNum = res.getInt(0, "data", "likeNumber");
							likedBean.likeStatus = res.getInt(0, "data", "likeStatus");
							if (position < items.size() && items.get(position) == likedBean) {
								updatePraise(likedBean.likeNum, likedBean.likeStatus);
							}
							return true;
						}

						@Override
						public void onHttpError(int reqCode, int errCode, String errMsg, Throwable e) {

						}
					})
					.addParam("commentId", likedBean.commentId)
					.addParam("like", action)
					.send((Object) null);
		}

		public void bindData(int position) {
			host.log(items.size() + "update<<<<<" + position);
			this.position = position;
			final PostReplyBean replyBean = items.get(position);
			nameText.setText(replyBean.reviewNick);
			updatePraise(replyBean.likeNum, replyBean.likeStatus);

			// The reply button is hidden on the current user's own replies.
			if (replyBean.reviewUid.equals(UserSession.getUserId())) {
				commentLayout.setVisibility(View.GONE);
			} else {
				commentLayout.setVisibility(View.VISIBLE);
			}

			if (replyBean.revTimeLength > 0) {
				recordLayout.setVisibility(View.VISIBLE);
				// Lengths of two or more digits show as 12''. One-digit lengths get two trailing
				// spaces, as in 5''  .
				timesText.setText(replyBean.revTimeLength > 9 ? replyBean.revTimeLength + "''" : replyBean.revTimeLength + "''  ");
			}else {
				recordLayout.setVisibility(View.GONE);
			}

			// Made visible first because a reused row may have hidden it. With revType 2 the
			// addressee is prefixed as ＠nick：text, or shows as ＠nick alone when there is no text.
			// Any other type with no text hides the line.
			commentText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(replyBean.revContent)) {
				if (replyBean.revType == 2) {
					commentText.setText("＠" +replyBean.reviewedNick+"："+ replyBean.revContent);
				}else {
					commentText.setText(replyBean.revContent);
				}
			}else {
				if (replyBean.revType == 2) {
					commentText.setText("＠" +replyBean.reviewedNick);
				}else {
					commentText.setVisibility(View.GONE);
				}
			}

			if (!TextUtils.isEmpty(replyBean.revImg)) {
				picView.setVisibility(View.VISIBLE);
				picView.init(replyBean.revImg, imageOptions);
				picView.setTag(replyBean.revImg);
			}else {
				picView.setVisibility(View.GONE);
			}

			UserBean.updateAvatar(replyBean.reviewAvatar, avatarView, avatarBg);
			// 更新时间
			timeFormatter.setRelativeTimeText(dateText, replyBean.revTime);
			// 设置缩进
			setIndent(dividerView, replyBean.revTimeLength);
		}

		private void updatePraise(int praiseNum, int praiseStatus) {
			// A count of 0 or less hides the number. The icon follows the status, where 1 shows
			// the pressed praise icon.
			if (praiseNum <= 0) {
				praiseNumText.setVisibility(View.GONE);
			} else {
				praiseNumText.setVisibility(View.VISIBLE);
				praiseNumText.setText(praiseNum + "");
			}
			praiseIcon.setImageResource(praiseStatus == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
		}
		/**
		 * The divider's left margin, in dp, follows the voice length: under 30 gives 40, over 60
		 * gives 137, and 30 to 60 runs from 10 up to 136. For example, 45 gives (45 - 30) * 4.23 +
		 * 10 = 73.45, cut to 73. A reply without voice has length 0 and gets 40.
		 */
		public void setIndent(View view, int timeLength) {
			int indent = 10;
			if (timeLength < 30) {
				indent = 40;
			} else if (timeLength > 60) {
				indent = 137;
			} else {
				indent = (int) ((timeLength - 30) * 4.23 + 10);
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.leftMargin = DensityUtil.dpToPx(indent);
			view.setLayoutParams(params);
		}

		@Override
		public boolean onHttpOK(String json, BaseResponse res) {
			// Shows the server's like count and state on this row, reading 0 for any missing key.
			updatePraise(res.getInt(0, "data", "likeNumber"), res.getInt(0, "data", "likeStatus"));
			return true;
		}

		@Override
		public void onHttpError(int reqCode, int errCode, String errMsg, Throwable e) {

		}
	}
}

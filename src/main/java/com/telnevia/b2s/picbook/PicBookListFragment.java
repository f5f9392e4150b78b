/*
 * Shows a list of picture books grouped by age band, loaded by one HTTP request into a
 * RecyclerView whose scrolling also moves three backdrop ScrollViews at fractional speeds. Book
 * taps arrive through onMessage as REQ_OPEN_RELATION and are routed by lock and VIP state to a
 * second screen, a VIP dialog or a share-to-unlock dialog. A successful share message then sends a
 * claim request, and on success the book is marked unlocked in the adapter. An age popup, built
 * from the bands found on the first load, swaps the adapter's list. The share, unlock and VIP
 * dialogs all use the REQ_DIALOG slot and reuse inflated views, while selectedRelation is set on a
 * tap and read later by sharing and claiming, so a tap must come before them.
 */
package com.telnevia.b2s.picbook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBookListBean;
import com.telnevia.b2s.bean.picbooks.PicBookListBean.AgeList;
import com.telnevia.b2s.bean.picbooks.PicBookListBean.ForAge;
import com.telnevia.b2s.bean.picbooks.PicBookListBean.ForAgeRelation;
import com.telnevia.b2s.bean.picbooks.ShareCopy;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.picbook.adapter.PicBookListAdapter;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import z.store.ConfigStore.PrefsStore;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;

/**
 * @name 绘本列表
 */
public class PicBookListFragment extends BaseTitleFragment implements View.OnClickListener, View.OnTouchListener,
		PopupWindow.OnDismissListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {

	/**
	 * Analytics tag passed as the first argument of most Logger2.onEvent calls; it is static, so
	 * it is shared by every instance, and initData overwrites it before the first event is logged.
	 */
	public static String statTag = "picture_book_library_3.1";
	/**
	 * Base for the request and message codes below: each adds 1 to 6 to it, so the codes stay
	 * distinct whether they are used as HTTP request codes or as message ids.
	 */
	public static final int REQ_CODE_BASE = 13900;
	/** 绘本列表 */
	private static final int REQ_LIST = REQ_CODE_BASE + 1;
	/** 点击绘本 */
	public static final int REQ_OPEN_RELATION = REQ_CODE_BASE + 2;
	/**
	 * 弹窗
	 */
	public static final int REQ_DIALOG = REQ_CODE_BASE + 3;
	/**
	 * Registered in initData; receiving this message reloads the whole list.
	 */
	public static final int REQ_REFRESH = REQ_CODE_BASE + 4;
	/**
	 * Request code of the claim call; onHttpOK and onHttpError both branch on it.
	 */
	public static final int REQ_CLAIM = REQ_CODE_BASE + 5;
	/**
	 * 显示VIP开通弹窗
	 */
	public static final int REQ_SHOW_VIP = REQ_CODE_BASE + 6;
	/**
	 * Used as both the store name and the key in PrefsStore, so the guide screen is shown only
	 * until this flag has been written once.
	 */
	public static final String GUIDE_KEY = "picbook_guide";

	/**
	 * Rotated from 0 to 180 degrees when the age popup opens and from 180 to 360 when it closes.
	 */
	private View arrowView;
	private TextView unlockTipText;
	private TextView shareTipText;
	/**
	 * VIP动作标语
	 */
	private TextView vipActionText, vipDescText;
	private RecycleImageView shareCover;
	private RecycleImageView unlockCover;

	/**
	 * Non-null only while unlockDialogView holds the dialog_picbook_unlock layout;
	 * showShareUnlockDialog nulls it when it inflates its own layout, so its null-ness tells which
	 * layout must be reinflated.
	 */
	private Button lockButton;
	/**
	 * Holds either the share layout or the VIP layout; vipActionText being non-null marks the VIP
	 * layout.
	 */
	private View shareDialogView;

	private View unlockDialogView;

	private CustomTextView shareSubTitle;
	private CustomTextView unlockSubTitle;

	/**
	 * 分享渠道：0默认，1微信，2朋友圈，3QQ
	 */
	private int shareChannel = 0;
	/**
	 * Built in initData with 5dp on all four sides and used for every cover image in the dialogs.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	private RecyclerView recyclerView;
	private PicBookListAdapter adapter;
	private ScrollView preScroll;
	private ScrollView middleScroll;
	private ScrollView bottomScroll;
	/**
	 * Running sum of all dy values since creation; only onScrolled changes it, so swapping age
	 * bands does not reset it.
	 */
	private int scrollOffset;// 滚动距离
	/**
	 * Null until the first successful REQ_LIST response; each reload replaces it.
	 */
	private PicBookListBean picBookData;

	private View ageLayout;
	private CustomTextView ageText;
	private PopupWindow agePopup;
	/**
	 * Filled only during the first successful load, while selectedAgeIndex is -1, so later reloads
	 * do not rebuild the popup items.
	 */
	private ArrayList<PicBookListBean.ForAge> ageList = new ArrayList<>();
	private String selectedAgeId;
	/**
	 * -1 means the first-load setup in showPicBookList has not yet run; after it runs, the index
	 * also keeps the chosen band across reloads.
	 */
	private int selectedAgeIndex = -1;
	private AgeList currentAge;
	/**
	 * Book last tapped in the list; the share, claim and share-result code all read it.
	 */
	private ForAgeRelation selectedRelation;
	/**
	 * Book picked on first load as the current read; its id is handed to the reading-system page.
	 */
	private ForAgeRelation readRelation;
	private ForAgeRelation vipRelation;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Once rootView exists the cached tree is returned as is, so bindViews and initData, and
		// with them the list request, run only on the first call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_pic_book_list, null);
			bindViews();
			initData();
		}
		return rootView;
	}

	private void bindViews() {
		// Must run before initData, which uses recyclerView and the three scroll views found here.
		recyclerView = (RecyclerView) findView(R.id.mRecyclerViewFirst);
		// 多重滚动视图
		preScroll = (ScrollView) findView(R.id.mScrollViewPre);
		middleScroll = (ScrollView) findView(R.id.mScrollViewMiddle);
		bottomScroll = (ScrollView) findView(R.id.mScrollViewBottom);

		ageLayout = findView(R.id.ll_age);
		arrowView = findView(R.id.iv_arrow);
		ageText = (CustomTextView) findView(R.id.mTvAge);

		// 显示VIP入口
		ViewUtil.setVisibility(rootView, R.id.mRlVip, UserSession.isShowPay2() ? View.VISIBLE : View.GONE);
	}

	private void initData() {
		// Each registered code is delivered to onMessage, which handles these and falls back to
		// the base class for the rest.
		registerEvent(REQ_SHOW_VIP);
		statTag = UserBean.isOutSideSystem() ? "picture_book_library_O" : "picture_book_library_3.1";
		Logger2.onEvent(statTag, "进入");

		registerEvent(REQ_REFRESH);// 刷新
		// Handled in onMessage exactly like REQ_REFRESH.
		registerEvent(5107);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default,
				DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F),
				DensityUtil.dpToPx(5.0F));
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		adapter = new PicBookListAdapter(this);
		recyclerView.setAdapter(adapter);
		// 三个滚动视图的滚动速度比例是2、4、6
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Example: with dy 3 twice, preScroll moves 3/2 - 0/2 = 1 and then 6/2 - 3/2 = 2,
				// so after 6px of list scroll it has moved exactly 3.
				scrollOffset += dy;
				// Each backdrop moves by the change in a fraction of the total offset, so
				// remainders carry over to later steps instead of being lost.
				preScroll.smoothScrollBy(0, scrollOffset / 2 - (scrollOffset - dy) / 2);
				middleScroll.smoothScrollBy(0, scrollOffset / 4 - (scrollOffset - dy) / 4);
				bottomScroll.smoothScrollBy(0, scrollOffset / 6 - (scrollOffset - dy) / 6);
			}
		});
		// The result arrives asynchronously in onHttpOK or onHttpError, both of which hide the
		// loading indicator shown by this call.
		loadPicBookList();

		// The flag is written right after the guide starts, so later creations of this fragment
		// skip it.
		if (!PrefsStore.contains(GUIDE_KEY, GUIDE_KEY)) {
			new IntentBuilder(this, new PicBookGuideFragment()).start();
			PrefsStore.putBoolean(GUIDE_KEY, GUIDE_KEY, true);
		}
	}

	private void loadPicBookList() {
		showLoading(true);
		new HttpRequest().setCallback(this).setRequestCode(REQ_LIST).setUrl(ApiUrls.PICTURE_BOOK_INDEX_SECOND_URL).send(this);
	}

	/**
	 * 绘本领取
	 */
	private void claimPicBook() {
		// Requires selectedRelation to be set; shareChannel is 0 unless a share button set it to
		// 1, 2 or 3 first.
		new HttpRequest().setRequestCode(REQ_CLAIM).setUrl(ApiUrls.PICTURE_BOOK_SHARE_URL)
				.addParam("category", selectedRelation.id).addParam("shareFrom", shareChannel).setCallback(this).send(this);
	}

	@Override
	public void hideErrorView() {
		// Leaving the error view always retries the list request.
		super.hideErrorView();
		loadPicBookList();
	}

	@Override
	public void onMessage(int what, int arg1, Object data) {
		switch (what) {
			case 5107:
			case REQ_REFRESH:
				loadPicBookList();
				break;
			case REQ_OPEN_RELATION:// 交互：点击第几个绘本
				if (picBookData == null) {
					break;
				}
				selectedRelation = (ForAgeRelation) data;
				// A lockStatus of -100 only shows a toast and returns before any routing.
				if (selectedRelation.lockStatus == -100) {
					// 未开发的系列
					Logger2.onEvent(statTag, "未开发系列绘本封面点击");
					showToast("更多绘本正在研发中哦~");
					return;
				}
				// Routing order: with the pay UI hidden, or lockStatus 1 or 2, the book opens
				// directly; otherwise a VIP book with lockStatus 0 shows the VIP dialog unless
				// vipStatus is 1, and a non-VIP book with lockStatus 0 shows the share-unlock
				// dialog. Example: isVip 1, lockStatus 0, vipStatus 1 matches no branch, so
				// nothing happens.
				if (!UserSession.isShowPay2() || selectedRelation.lockStatus == 2 || selectedRelation.lockStatus == 1) {
					new IntentBuilder(rootView.getContext(), SecondAct.class, 13100)
							.put("id", selectedRelation.id).start();
				} else if (selectedRelation.isVip == 1 && selectedRelation.lockStatus == 0 && picBookData.vipStatus != 1) {
					showVipDialog();
				} else if (selectedRelation.isVip == 0 && selectedRelation.lockStatus == 0) {
					showShareUnlockDialog(selectedRelation);
				}
				break;
			case REQ_SHOW_VIP://VIP弹窗
				showVipDialog();
				break;
			case 103:// 分享结果
				// arg1 0 means cancelled, -1 failed, anything else succeeded; only on success is
				// the dialog closed and, for a locked non-VIP book, the claim request sent.
				if (arg1 == 0) {
					showToast("取消分享");
				} else if (arg1 == -1) {
					showToast("分享失败");
				} else {
					dismissDialog(REQ_DIALOG);// 关闭
					if (selectedRelation.lockStatus == 0 && selectedRelation.isVip == 0) {
						claimPicBook();
					} else {
						showToast("绘本分享成功");
					}
				}
				break;
			default:
				super.onMessage(what, arg1, data);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share_close_iv:// 关闭弹窗
				dismissDialog(REQ_DIALOG);
				break;
			case R.id.mBtnLock:// 分享解锁
				Logger2.onEvent(statTag, "立即解锁按钮点击");
				// The tag is set by showUnlockDialog to the book the dialog was opened for.
				ForAgeRelation forAgeRelation = (ForAgeRelation) v.getTag();
				if (forAgeRelation == null) {
					break;
				}
				//0滑动到该篇，1跳转二级页
				if (forAgeRelation.jumpType == 0) {
					// index is used directly as the adapter position to scroll to.
					recyclerView.smoothScrollToPosition(forAgeRelation.index);
				} else {
					new IntentBuilder(rootView.getContext(), SecondAct.class, 13100)
							.put("id", forAgeRelation.id).start();
				}
				dismissDialog(REQ_DIALOG);
				break;
			case R.id.ll_age:
				showAgePopup();
				break;
			case R.id.tv_item:
				Logger2.onEvent(statTag, "年龄切换");

				// 弹窗选择
				selectAge((ForAge) v.getTag());
				break;
			case R.id.rl_read:// 阅读体系说明
				Logger2.onEvent(statTag, "阅读体系说明点击");

				// The book id is added only when first-load setup found a current read.
				IntentBuilder intent = new IntentBuilder(rootView.getContext(), SecondAct.class, 14000);
				if (readRelation != null) {
					intent.put("data", readRelation.id);
				}
				intent.start();
				break;
			case R.id.mTvDlgVIP:
				// VIP提示弹窗（确认 立即VIP）
				if (picBookData.vipStatus == 0) {
					Logger2.onEvent(statTag, "立即升级VIP按钮");
				} else {
					Logger2.onEvent(statTag, "立即续VIP按钮");
				}
				dismissDialog(REQ_DIALOG);
				openVipPage();
				break;
			case R.id.mRlVip:// VIP入口
			case R.id.mTvVipBtn:// VIP入口
				Logger2.onEvent(statTag, "升级VIPbanner点击");
				openVipPage();
				break;
			case R.id.wx_ll:// 微信
				// The channel is stored before sharing so that a claim sent after a successful
				// share reports it.
				shareChannel = 1;
				shareToPlatform(SHARE_MEDIA.WEIXIN);
				break;
			case R.id.wx_moment_ll:// 微信朋友圈
				shareChannel = 2;
				shareToPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			case R.id.qq_ll:
				shareChannel = 3;
				shareToPlatform(SHARE_MEDIA.QQ);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * 跳转VIP页
	 */
	private void openVipPage() {
		// Nothing opens without a vipFooter, since its jumpUrl is the page passed to
		// ParentModeFragment with type 0.
		if (picBookData == null || picBookData.vipFooter == null) {
			return;
		}
		if (picBookData != null && picBookData.vipFooter != null) {
			new IntentBuilder(this, new ParentModeFragment()).put("type", 0)
					.put("data", picBookData.vipFooter.jumpUrl).start();
		}
	}

	@Override
	public boolean onHttpOK(String oriCode, BaseResponse response) {
		hideLoading();
		// response.code carries the request code set on the HttpRequest, which picks the branch;
		// false is returned in every case.
		switch (response.code) {
			case REQ_LIST:
				// The bean is parsed from the "data" field of the response.
				picBookData = response.getBean(PicBookListBean.class, new String[]{"data"});
				showPicBookList();
				break;
			case REQ_CLAIM:// 绘本领取
				AppUtils.showToast("绘本领取成功");
				// Only non-VIP books are updated locally: lockStatus 1 makes a later tap open the
				// book directly in onMessage.
				if (selectedRelation.isVip == 0) {
					selectedRelation.lockStatus = 1;
					adapter.setCurrentRelation(selectedRelation);
				}
				break;
		}
		return false;
	}

	@Override
	public void onHttpError(int code, int errId, String errMsg, Throwable error) {
		hideLoading();
		switch (code) {
			case REQ_LIST:
				showToast(TextUtils.isEmpty(errMsg) ? "获取绘本数据失败" : errMsg);
				// The error view's retry goes through hideErrorView, which reloads the list.
				showErrorView(recyclerView, R.drawable.icon_empty, "绘本信息为空");
				break;
			case REQ_CLAIM:
				showToast(TextUtils.isEmpty(errMsg) ? "绘本解锁失败，重新分享试试~" : errMsg);
				break;
		}
	}

	/**
	 * 显示绘本列表
	 */
	private void showPicBookList() {
		// A missing or empty age list shows the empty view and leaves the adapter unchanged.
		if (picBookData == null || picBookData.ageList == null || picBookData.ageList.size() == 0) {
			showErrorView(recyclerView, R.drawable.icon_empty, "绘本数据为空");
			return;
		}
		// VIP入口文案
		if (picBookData.vipFooter != null) {
			// 设置文案
			ViewUtil.setText(rootView, R.id.mTvVipDesc, picBookData.vipFooter.title);
			ViewUtil.setText(rootView, R.id.mTvVipBtn, picBookData.vipFooter.button);
		}

		//初始化
		if (selectedAgeIndex == -1) {
			for (int i = 0; i < picBookData.ageList.size(); i++) {
				AgeList list = picBookData.ageList.get(i);
				if (list == null) {
					continue;
				}
				ForAge age = new ForAge();
				age.id = list.id;
				age.ageName = list.ageName;
				// If several entries have isSelect 1, the last one wins; if none does, the first
				// non-null entry is used.
				if (list.isSelect == 1 || selectedAgeIndex == -1) {
					selectedAgeIndex = i;
				}
				ageList.add(age);
			}

			// Still -1 only when every entry was null, and then index 0 is used.
			if (selectedAgeIndex == -1) {
				selectedAgeIndex = 0;
			}
			// This local shadows the ageList field, which holds the popup items.
			AgeList ageList = picBookData.ageList.get(selectedAgeIndex);
			//首次进入定位当前阅读绘本：找第一个已开通且未点读完的绘本，没有则在首篇已点读完时取首篇
			if (ageList.list != null) {
				// Picks the first book with lockStatus 1 and isFinish 0; failing that, the first
				// book only if it is finished.
				for (int i = 0; i < ageList.list.size(); i++) {
					ForAgeRelation relation = ageList.list.get(i);
					if (relation.isFinish == 0 && relation.lockStatus == 1) {
						// 开通过的未点读完的绘本
						readRelation = relation;
						break;
					}
				}
			}
			if (readRelation == null && ageList.list != null && ageList.list.size() > 0) {
				ForAgeRelation relation = ageList.list.get(0);
				if (relation.isFinish == 1) {
					readRelation = relation;
				}
			}

			if (ageList != null) {
				ageText.setText(ageList.ageName);
			}
		}
		recyclerView.setVisibility(View.VISIBLE);
		// Read again on every load, so a reload keeps the user's band by its position.
		currentAge = picBookData.ageList.get(selectedAgeIndex);
		if (currentAge.list == null || currentAge.list.size() == 0) {
			showErrorView(recyclerView, R.drawable.icon_empty, "年龄段对应的绘本数据为空");
			return;
		}
		adapter.setRelations(currentAge.list);
	}

	/**
	 * 选择年龄段
	 */
	private void selectAge(ForAge ageBean) {
		// Choosing the band already selected only closes the popup.
		if (selectedAgeId == ageBean.id) {
			// 同个年龄段
			if (agePopup != null) {
				agePopup.dismiss();
			}
			return;
		}
		selectedAgeId = ageBean.id;
		ageText.setText(ageBean.ageName);
		if (agePopup != null) {
			agePopup.dismiss();
		}

		// If no entry matches, selectedAgeIndex keeps its previous value; the last match wins.
		for (int i = 0; i < picBookData.ageList.size(); i++) {
			AgeList age = picBookData.ageList.get(i);
			if (age != null && selectedAgeId == age.id) {
				selectedAgeIndex = i;
			}
		}
		currentAge = picBookData.ageList.get(selectedAgeIndex);
		// An empty band leaves the adapter showing the previous band's books.
		if (currentAge.list != null && currentAge.list.size() != 0) {
			adapter.setRelations(currentAge.list);
		}
		trackEvent("请求 ageBean.id=" + ageBean.id + ", ageBean.age=" + ageBean.ageName + "年龄段");
	}

	private void showAgePopup() {
		int size = ageList == null ? 0 : ageList.size();
		if (size == 0) {
			return;
		}
		// Built once on first open; later calls only show it again, so its items stay those of the
		// first load.
		if (agePopup == null) {
			View popupView = View.inflate(getContext(), R.layout.pop_picbook_type, null);
			LinearLayout ll_pop_menu = (LinearLayout) popupView.findViewById(R.id.ll_pop_menu);
			popupView.setOnTouchListener(this);
			// 初始化pop
			int width = DensityUtil.dpToPx(90.0F);
			// 40dp per band plus 10dp; for 3 bands that is 130dp.
			int height = DensityUtil.dpToPx(size * 40 + 10);
			agePopup = new PopupWindow(popupView, width, height);
			// 清空避免复用View
			ll_pop_menu.removeAllViews();
			for (int i = 0; i < size; i++) {
				ForAge ageBean = ageList.get(i);
				View itemLayout = View.inflate(getContext(), R.layout.item_popmenu_age, null);
				TextView tv_item = (TextView) itemLayout.findViewById(R.id.tv_item);
				// The divider is hidden for the first item only.
				itemLayout.findViewById(R.id.view_line).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
				// Each item carries its ForAge as tag, so onClick's tv_item case passes it to
				// selectAge.
				tv_item.setOnClickListener(this);
				tv_item.setTag(ageBean);
				tv_item.setText(ageBean.ageName);
				ll_pop_menu.addView(itemLayout);
			}

			// With outside touches and focus enabled, tapping elsewhere dismisses the popup, which
			// calls onDismiss to restore the arrow and the window alpha.
			agePopup.setOutsideTouchable(true);
			agePopup.setOnDismissListener(this);
			agePopup.setFocusable(true);
		}

		final int[] location = new int[2];
		ageLayout.getLocationOnScreen(location);

		// Dims the window to half; onDismiss restores it to 1.
		setWindowAlpha(0.5F);
		agePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Opens below ageLayout, shifted 20dp left and 2dp down.
		agePopup.showAsDropDown(ageLayout, -DensityUtil.dpToPx(20.0F), DensityUtil.dpToPx(2.0F));
		rotateArrow(0, 180);
	}

	public void setWindowAlpha(float alpha) {
		// Any exception, for example from getActivity returning null while detached, is printed
		// and the alpha is left unchanged.
		try {
			WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
			layoutParams.alpha = alpha;
			getActivity().getWindow().setAttributes(layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void rotateArrow(float from, float to) {
		if (arrowView == null) {
			return;
		}
		// Pivot at the view's centre; setFillAfter keeps the final angle, so the arrow stays
		// flipped until the dismiss animation runs.
		RotateAnimation ra = new RotateAnimation(from, to,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setFillAfter(true);
		ra.setDuration(200);
		arrowView.startAnimation(ra);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the popup view close it; returning false lets the touch continue to its
		// children.
		if (agePopup != null && agePopup.isShowing()) {
			agePopup.dismiss();
		}
		return false;
	}

	@Override
	public void onDismiss() {
		rotateArrow(180, 360);
		setWindowAlpha(1.0F);
	}

	/**
	 * 显示解锁弹窗
	 */
	public void showUnlockDialog(ForAgeRelation data) {
		Logger2.onEvent(statTag, "无法解锁提示弹窗");
		if (rootView == null || data == null) {
			return;
		}
		// Reinflates after showShareUnlockDialog has nulled lockButton, because the shared view
		// then holds the other layout.
		if (unlockDialogView == null || lockButton == null) {
			unlockDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_unlock, null);
			unlockTipText = (CustomTextView) unlockDialogView.findViewById(R.id.share_tip_tv);
			unlockSubTitle = (CustomTextView) unlockDialogView.findViewById(R.id.tv_sub_title);
			unlockCover = (RecycleImageView) unlockDialogView.findViewById(R.id.riv_pb_cover);
			lockButton = (Button) unlockDialogView.findViewById(R.id.mBtnLock);
		}

		// The mBtnLock handler in onClick reads this tag to decide between scrolling and opening
		// the book.
		lockButton.setTag(data);
		unlockTipText.setText("解锁完[" + data.name + "]");

		ImageLoaderUtil.loader.displayImage(data.imageCover, unlockCover, imageOptions);
		showDialog(REQ_DIALOG, unlockDialogView, true, R.style.NormalDialog);
	}

	/**
	 * 显示分享弹窗
	 */
	public void showShareDialog(ForAgeRelation data) {
		Logger2.onEvent("picture_book_main_share_popup_window", "分享弹窗");

		if (rootView == null) {
			return;
		}
		// Reinflates when the VIP layout is present; nulling vipActionText marks the view as
		// holding the share layout.
		if (shareDialogView == null || vipActionText != null) {
			shareDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share, null);
			vipActionText = null;
			shareTipText = (CustomTextView) shareDialogView.findViewById(R.id.share_tip_tv);
			shareSubTitle = (CustomTextView) shareDialogView.findViewById(R.id.tv_sub_title);
			shareCover = (RecycleImageView) shareDialogView.findViewById(R.id.riv_pb_cover);
		}
		shareSubTitle.setVisibility(data.lockStatus == 0 ? View.VISIBLE : View.INVISIBLE);
		String shareCopy = getShareCopy(data.lockStatus);
		// 文案中的"##"位置插入价格
		String[] splitArr = shareCopy.split("##");
		if (splitArr.length > 1) {
			SpannableStringBuilder sb = new SpannableStringBuilder(splitArr[0]);
			AppUtils.appendColor(sb, data.price + "元", 0xFFFF7187);
			sb.append(splitArr[1]);
			shareTipText.setText(sb);
		} else {
			shareTipText.setText(shareCopy);
		}
		ImageLoaderUtil.loader.displayImage(data.imageCover, shareCover, imageOptions);
		showDialog(REQ_DIALOG, shareDialogView, true, R.style.NormalDialog);
	}

	/**
	 * 分享文案
	 */
	private String getShareCopy(int lockStatus) {
		String copy = "分享绘本给朋友";
		// Falls back to the default text with no copies; when several entries match lockStatus,
		// the last one wins.
		int size = picBookData.shareCopy == null ? 0 : picBookData.shareCopy.size();
		if (size == 0) {
			return copy;
		}
		for (int i = 0; i < size; i++) {
			ShareCopy shareCopy = picBookData.shareCopy.get(i);
			if (shareCopy.lockStatus == lockStatus) {
				copy = shareCopy.copy;
			}
		}
		return copy;
	}

	/**
	 * 分享
	 */
	private void shareToPlatform(SHARE_MEDIA mediaType) {
		if (mediaType == SHARE_MEDIA.WEIXIN) {// 微信
			Logger2.onEvent("picture_book_main_wechat_share", "微信分享");// 微信好友分享
			Logger2.onEvent(statTag, "微信分享");
		} else if (mediaType == SHARE_MEDIA.WEIXIN_CIRCLE) {// 微信朋友圈
			Logger2.onEvent("picture_book_main_wechat_circle_share", "微信分享");// 微信朋友圈分享
			Logger2.onEvent(statTag, "朋友圈分享");
		} else {
			Logger2.onEvent("picture_book_main_qq_share", "QQ分享");
			Logger2.onEvent(statTag, "QQ分享");
		}

		// Both placeholders take the selected book's values; picBookData.shareAfterCopy and
		// selectedRelation must both be set.
		String title = picBookData.shareAfterCopy.title.replace("##PRICE##", selectedRelation.price).replace("##PIC_BOOK_SERIES_NAME##", selectedRelation.name);

		Logger2.share(this, 3).setImage(selectedRelation.imageCover)
				.setUrl(selectedRelation.shareUrl)
				.setExtras(null, null, null)
				.setTitle(title)
				.setContent(picBookData.shareAfterCopy.subTitle)
				.shareTo(mediaType);
	}

	public void showVipDialog() {
		Logger2.onEvent("picture_book_main_share_popup_window", "分享VIP弹窗");
		if (rootView == null) {
			return;
		}
		// Reinflates unless the VIP layout is already present, which vipActionText being non-null
		// shows.
		if (shareDialogView == null || vipActionText == null) {
			shareDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_vip, null);
			shareTipText = (CustomTextView) shareDialogView.findViewById(R.id.share_tip_tv);
			vipActionText = (CustomTextView) shareDialogView.findViewById(R.id.mTvDlgVIP);
			vipDescText = (CustomTextView) shareDialogView.findViewById(R.id.mTvShareDesc);
			shareCover = (RecycleImageView) shareDialogView.findViewById(R.id.riv_pb_cover);
		}
		// Returns without showing the dialog when there is no vipFooter, though the views may
		// already have been reinflated.
		if (picBookData == null || picBookData.vipFooter == null) {
			return;
		}
		String copy, action, desc;
		if (picBookData.vipStatus == 0) {
			Logger2.onEvent(statTag, "升级VIP弹窗");
			copy = "升级VIP会员，全场绘本免费读";
			action = "立即升级VIP";
			desc = "分享给好友，好友领取后，两人也可免费升级VIP哦";
		} else {
			Logger2.onEvent(statTag, "续期VIP弹窗");
			copy = "续期VIP会员，全场绘本免费读";
			action = "立即续VIP";
			desc = "分享给好友，好友领取后，两人都可免费续期VIP哦";
		}
		shareTipText.setText(copy);
		vipActionText.setText(action);
		vipDescText.setText(desc);
		showDialog(REQ_DIALOG, shareDialogView, true, R.style.NormalDialog);
	}

	/**
	 * 解锁弹窗，带分享
	 */
	public void showShareUnlockDialog(ForAgeRelation data) {
		Logger2.onEvent(statTag, "分享立即得绘本");
		if (rootView == null || data == null) {
			return;
		}
		// Reinflates unless the share-unlock layout is already present, which a null lockButton
		// shows.
		if (unlockDialogView == null || lockButton != null) {
			unlockDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share_unlock, null);
			lockButton = null;
			unlockTipText = (CustomTextView) unlockDialogView.findViewById(R.id.share_tip_tv);
			unlockSubTitle = (CustomTextView) unlockDialogView.findViewById(R.id.tv_sub_title);
			unlockCover = (RecycleImageView) unlockDialogView.findViewById(R.id.riv_pb_cover);
		}

		ImageLoaderUtil.loader.displayImage(data.imageCover, unlockCover, imageOptions);
		showDialog(REQ_DIALOG, unlockDialogView, true, R.style.NormalDialog);
	}

}

/*
 * Shows a user's growth-tree level: a list header with avatar, name, beat percentage, level and
 * star progress, and below it a list of levels drawn by LevelAdapter. On the first onCreateView
 * the header is built, then initData loads any LevelInfo cached for the uid, shows it at once and
 * always asks the server for a fresh copy. A successful response is cached under the same key and
 * redrawn through showLevelInfo. Failures bring up a network error layer only when nothing has
 * been shown yet. A question dialog displays detailTitle and detailInfo from the latest LevelInfo.
 */
package com.telnevia.b2s.rank;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.rank.GrowTree;
import com.telnevia.b2s.bean.rank.LevelInfo;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.JsonWrapper;
import app.frame.ViewHelper;

import java.util.ArrayList;

public class LevelIntroductionFragment extends BaseTitleFragment implements ListConstants, ApiCodes, HttpRequest.HttpCallback {

	public static final int REQUEST_DEFAULT = 9400;
	public static final int REQUEST_QUESTION_DIALOG = 9401;
	public static final int REQUEST_LEVEL_INFO = 9402;

	public static final String LEVEL_INFO_CACHE_KEY = "levelInfo";

	private DisplayImageOptions avatarOptions;

	private PullRefreshListView listView;
	private LevelAdapter adapter;

	/**
	 * Latest data from cache or server; whether it is null decides if the loading and error views
	 * appear.
	 */
	private LevelInfo levelInfo;
	private String detailTitle;
	  private String detailInfo;
	/**
	 * Shared with LevelAdapter, which reads it directly for its count and rows.
	 */
	private ArrayList<LevelInfo.Level> levels;
	private String uid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views and data are set up only once; later calls return the same rootView without
		// reloading.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_rank_levelintroduction, null);
			setPageName("成长树等级介绍");
			setTitleText((Object) "成长树等级成就");
			// initHeader must run first, because initData attaches the adapter to listView and may
			// fill the header views at once.
			initHeader();
			initData();
		}
		return rootView;
	}

	private void initHeader() {
		listView = (PullRefreshListView) findView(R.id.mLv);
		// 初始化列表头
		View head = View.inflate(rootView.getContext(), R.layout.item_rank_level_head, null);
		avatarView = (RecycleImageView) head.findViewById(R.id.mIvPhoto);
		avatarBgView = (ImageView) head.findViewById(R.id.mIvPhotoBg);
		nameView = (CustomTextView) head.findViewById(R.id.mTvName);
		subTitleView = (CustomTextView) head.findViewById(R.id.mTvSubTitle);
		progressView = (CustomTextView) head.findViewById(R.id.mTvProgress);
		progressBar = (ProgressBar) head.findViewById(R.id.mPb);
		levelView = (CustomTextView) head.findViewById(R.id.mTvLevel);
		listView.addHeaderView(head);
	}

	private void initData() {
		// 获取入参数据
		Bundle bundle = getArguments();
		// Without arguments nothing else happens: no adapter, no cached data and no request.
		if (bundle == null) {
			return;
		}
		uid = bundle.getString("");

		// 头像图片的显示配置
		avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);

		adapter = new LevelAdapter();
		listView.setAdapter(adapter);

		// 读取缓存中的等级信息，如果有则显示，无则显示动画后请求
		ConfigStore.ConfigKey key = new ConfigStore.ConfigKey(LEVEL_INFO_CACHE_KEY);
		key.load();
		// The entry name joins uid and the cache key, so uid "42" is stored under "42levelInfo"
		// and each user keeps a separate cache.
		levelInfo = JsonWrapper.fromJson(key.getString(uid + LEVEL_INFO_CACHE_KEY), LevelInfo.class);

		if (levelInfo != null) {
			showLevelInfo();
		}

		// Sent even after cached data was shown, so the screen is refreshed from the server.
		requestLevelInfo();
	}

	private void showLevelInfo() {

		// Texts and the level list are copied before the null check, so the dialog and the adapter
		// have them even when userInfo is missing.
		detailTitle = levelInfo.detailTitle;
		detailInfo   =levelInfo.detailInfo;
		levels = levelInfo.empiricList;

		GrowTree userInfo = levelInfo.userInfo;
		if (userInfo == null || levels == null) {
			return;
		}
		UserBean.AvatarBean avatar = userInfo.avatar;
		avatarView.init(avatar.path, avatarOptions);
		UserBean.updateAvatarBg(avatar, avatarBgView);
		nameView.setText(userInfo.realName);
		subTitleView.setText(userInfo.beatPercent + "");
		// The bar runs from 0 to nextEmpiricValue with starNum filled; with 30 stars and 100
		// needed the label reads "30/100".
		progressBar.setMax(userInfo.nextEmpiricValue);
		progressBar.setProgress(userInfo.starNum);
		levelView.setText(userInfo.level + "");
		progressView.setText(userInfo.starNum + "/" + userInfo.nextEmpiricValue);

		// LevelAdapter rereads levels on notify, so this redraws the list with the new data.
		adapter.notifyDataSetChanged();

		if (errorLayer != null) {
			errorLayer.setVisibility(View.INVISIBLE);
		}
		listView.setVisibility(View.VISIBLE);

	}

	private void requestLevelInfo() {
		// Offline with cached data only a toast appears and the cached screen stays; offline with
		// nothing cached shows the error layer.
		if (!NetUtil.checkNet(rootView.getContext())) {
			if (levelInfo != null) { // 本地有
				showToast(Integer.valueOf(R.string.net_connect_exception));
			} else {
				showNetError(0);
			}
			return;
		}

		// The loading indicator appears only when nothing is on screen yet, so a refresh over
		// cached data stays silent.
		if (levelInfo == null) {
			showLoading(true);
		}
		HttpRequest request = new HttpRequest();
		request.setCallback(this).setUrl(ApiUrls.GROW_TREE_MY_EMPIRIC_LIST_URL).addParam("uid", uid).setRequestCode(REQUEST_LEVEL_INFO).send(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mRlNetError:
				// Retry removes the error layer first; showNetError builds a new one if the
				// request fails again.
				hideError();
				requestLevelInfo();
				break;
			case R.id.mTvName:
			case R.id.mTvInfo:
				showQuestionDialog();
				break;
			case R.id.btn_question_ok:
				dismissDialog(REQUEST_QUESTION_DIALOG);
				break;
			default:
				super.onClick(v);
		}
	}

	/**
	 * 提示框
	 */
	private View questionDialogView;
	private CustomTextView questionTitleView;
	private CustomTextView questionTextView;

	private void showQuestionDialog() {
		if (rootView == null) {
			return;
		}
		// The dialog view is inflated once and reused; only its texts are refreshed on each show.
		if (questionDialogView == null) {
			questionDialogView = View.inflate(rootView.getContext(), R.layout.dialog_rank_question, null);
			questionTitleView = (CustomTextView) questionDialogView.findViewById(R.id.tv_rank_title);
			questionTextView = (CustomTextView) questionDialogView.findViewById(R.id.tv_rank_question);
			questionTextView.setTextSize(17);
			CustomButton btn = (CustomButton) questionDialogView.findViewById(R.id.btn_question_ok);
			btn.setOnClickListener(this);
		}
		questionTitleView.setText(detailTitle);
		questionTextView.setText(detailInfo);
		showDialog(REQUEST_QUESTION_DIALOG, questionDialogView, true, R.style.NormalDialog);
	}

  /**
     * 错误视图
     */
    private RelativeLayout errorLayer;
    private CustomTextView levelView;
    private ProgressBar progressBar;
    private CustomTextView progressView;
    private CustomTextView subTitleView;
    private CustomTextView nameView;
    private ImageView avatarBgView;
    private RecycleImageView avatarView;

    private void showNetError(int type) {
        if (rootView == null) {
            return;
        }
        // The layer is created lazily and added over the whole root view, which must be a
        // RelativeLayout for the cast to succeed.
        if (errorLayer == null) {
            errorLayer = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(errorLayer, params);
        }
        if (type == 0) {
            ViewHelper.ViewUtil.setText(errorLayer, R.id.mTvNetError, "");
            ViewHelper.ViewUtil.setText(errorLayer, R.id.mTvNetError2, "");
        } else if (type == 1) {
            ViewHelper.ViewUtil.setText(errorLayer, R.id.mTvNetError, "");
            ViewHelper.ViewUtil.setText(errorLayer, R.id.mTvNetError2, "");
        }
        errorLayer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
    }

    private void hideError() {
        if (errorLayer == null) {
            return;
        }
        // The layer is detached and the field cleared, so the next error inflates a fresh layer.
        ViewHelper.ViewUtil.attachView(errorLayer, null, null);
        errorLayer = null;
    }

	@Override
	public void onHttpError(int reqType, int reqCode, String err, Throwable ext) {
		hideLoading();
		// When data is already on screen the error is ignored and the cached content stays
		// visible.
		if (reqType == REQUEST_LEVEL_INFO && levelInfo == null) {
			showNetError(1);
		}
	}

	@Override
	public boolean onHttpOK(String result, BaseResponse res) {
		hideLoading();
		if (res.code == REQUEST_LEVEL_INFO) { // 请求等级信息
			// Reads the "data" field of the response as LevelInfo; a null result falls through to
			// the error layer.
			levelInfo = res.getBean(LevelInfo.class, new String[]{"data"});
			if (levelInfo != null) {
				// Cached before display so the next visit can show it at once, even offline.
				ConfigStore.ConfigKey key = new ConfigStore.ConfigKey(LEVEL_INFO_CACHE_KEY);
				key.putString(uid + LEVEL_INFO_CACHE_KEY, JsonWrapper.toJsonString(levelInfo));
				key.save(true);
				showLevelInfo();
			} else {
				showNetError(1);
			}
		}
		return false;
	}

	public class LevelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return levels == null ? 0 : levels.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			LevelHolder holder = null;
			if (view == null) {
				view = View.inflate(viewGroup.getContext(), R.layout.item_rank_level, null);
				holder = new LevelHolder();
				holder.bindViews(view);
			} else {
				holder = (LevelHolder) view.getTag();
			}
			holder.bindData(position);
			return view;
		}

		public class LevelHolder {
			private CustomTextView levelView, expView;
			private RelativeLayout rowLayout;

			public void bindViews(View view) {
				view.setTag(this);
				levelView = (CustomTextView) view.findViewById(R.id.mTvLevel);
				expView = (CustomTextView) view.findViewById(R.id.mTvExp);
				rowLayout = (RelativeLayout) view.findViewById(R.id.mRlItem);
			}

			public void bindData(int position) {
				// The stripe is chosen before the null check: even positions get light blue and
				// odd ones white, so positions 0, 1, 2 read blue, white, blue.
				rowLayout.setBackgroundResource(position % 2 == 0 ? R.color.blue_eaf9ff : R.color.white);
				LevelInfo.Level level = levels.get(position);
				if (level == null) {
					return;
				}
				levelView.setText(level.level);
				expView.setText(level.exp);
			}
		}
	}

}

/*
 * Shows a growth tree page in one of two modes chosen by the "data" argument: mode 0 renders
 * another user's tree (level, experience bar, fruits, a watering button) above a dated list of
 * star records, and mode 1 renders only the current user's full record list. Pages come from
 * HttpRequest callbacks into onHttpOK, which stores or merges them into the shared data bean.
 * buildList then rebuilds the CompositeAdapter's ordered item ids from that bean. Watering and
 * fruit picking update data locally and call addGiveRecord, which rebuilds the list. Watering also
 * runs a chain of view animations that resetWaterAnimation tears down.
 */
package com.telnevia.b2s.rank;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.rank.AchieveStarBean;
import com.telnevia.b2s.bean.rank.FruitBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StatConstants;
import com.telnevia.b2s.fragment.GrowTreeFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FruitView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.view.RecycleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.droidsonroids.gif.GifDrawable;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.PageHost;
import app.frame.ViewHelper;
import z.store.ConfigStore;

/**
 *成长树
 */
public class AchieveTreeFragment extends BaseTitleFragment implements Animation.AnimationListener,
		AdapterView.OnItemClickListener, ListConstants, StatConstants, HttpRequest.HttpCallback,
		ApiCodes, PullRefreshListView.PullRefreshListener, ViewHelper {

	/**
	 * Page name passed to Logger2 events; mode 1 logs under a different page name instead.
	 */
	public static final String  TITLE = "TA的成长树页";
	/**进入的数据类型 0:他人详情 1：自己全部动态页*/
	public static final int MODE_ALL_DYNAMICS = 1;
	/**表示用户之间给星*/
	public static final int WATER_CATEGORY = 2;
	/**
	 * Message ids for onMessage are offset from this base. EVENT_REFRESH is registered only in
	 * mode 1. EVENT_WATER_DONE carries a "fruitId-star" string.
	 */
	public static final int EVENT_BASE = 8800;
	public static final int EVENT_REFRESH	  = EVENT_BASE + 1;
	public static final int EVENT_WATER_DONE = 	EVENT_BASE + 2;
	
	/**进入的类型*/
	private int type = 0;
	
	/**
	 * Holds every section. Header, empty hints, date rows and star rows all share one adapter
	 * rather than using list header views.
	 */
	private PullRefreshListView listView;

	/**网络异常提示*/
	private View netErrorView;

	/**成长树头*/
	private View headerView;
	/**无给星记录时显示*/
	private View nullView;
	/**今天没有记录时显示*/
	private View totalNullView;
	/**浇水加星提示*/
	private View waterStarView;
	/**水滴图标*/
	private View waterIconView;

	/**
	 * Parent for the FruitView items that bindData creates. It exists only in mode 0, and it is
	 * emptied before each rebind.
	 */
	private RelativeLayout fruitLayout;
	private ProgressBar progressBar;
	private RecycleImageView photoView;
	private RecycleImageView wateringView;
	private RecycleImageView treeView;
	/**姓名*/
	private CustomTextView nameView;
	/**等级*/
	private CustomTextView levelView;
	/**经验值*/
	private CustomTextView expView;
	/**果实数量*/
	private CustomTextView fruitCountView;
	/**
	 * Full-screen watering guide overlay. It is inflated on first use and reused for both guide
	 * images.
	 */
	private View guideView;
	private ImageView guideImageView;
	/**
	 * Displays only the item ids that buildList or onHttpOK add to getItemIds(). The groups
	 * registered in setupList supply the views for those ids.
	 */
	private CompositeAdapter adapter;
	private SingleViewGroup headerSection;
	/**空数据页*/
	private SingleViewGroup nullSection;
	/**今天没有记录时显示*/
	private SingleViewGroup totalNullSection;
	/**
	 * Adds a date header row; called before starSection adds that day's records so each day is
	 * labelled.
	 */
	private DateAdapter dateSection;
	private StarAdapter starSection;
	/**
	 * Accumulated server state. It is null until the first page arrives. While null, refresh and
	 * load-more are ignored and network errors show the full error view instead of a toast.
	 */
	private AchieveStarBean data;
	/**
	 * Uid of the user whose tree is shown. It is sent as visitUid, as the giveto target when
	 * watering, and to each FruitView.
	 */
	private String targetId;
	/**
	 * Created lazily when watering starts and recycled by resetWaterAnimation and onDestroy, so it
	 * is null whenever no watering animation is playing.
	 */
	private GifDrawable waterGif;
	
	private ImageView photoBgView;

	/**x轴偏移量*/
	private float	offsetX = -1;
	/**y轴偏移量*/
	private float	offsetY	= -1;
	/**该树是否有果实*/
	private boolean	hasFruits	= false;
	
	/**
	 * FruitViews currently bound into fruitLayout. The list is kept so their animations can be
	 * stopped, resumed and released with the fragment lifecycle.
	 */
	private ArrayList<FruitView> fruitItems = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is cached, so a second onCreateView call returns the same view without
		// re-reading arguments or reloading data.
		if (rootView == null) {
			Logger2.onEvent(TITLE, "进入");
			Bundle args = getArguments();
			if (args != null) {
				// A missing "data" argument leaves type at 0, which means the other-user tree
				// mode.
				type = args.getInt("data");
				targetId = args.getString("id");
			}
			setPageName(type == 0 ? "表示别人的成长树" : "自己更多动态");
			rootView = inflater.inflate(R.layout.frag_achieve_star, null);
			initViews();
			setupList();
		}
		return rootView;
	}

	/**
	 * Only mode 0 inflates the tree header; in mode 1 all header view fields stay null.
	 */
	private void initViews() {
		// 树页
		listView = (PullRefreshListView) findView(R.id.mLvStar);
		netErrorView = findView(R.id.mRlNetError);
		
		nullView = View.inflate(rootView.getContext(), R.layout.achieve_null, null);
		totalNullView = View.inflate(rootView.getContext(), R.layout.achieve_total_null, null);
		
		// Header views are looked up on headerView, not rootView, because the header is shown as
		// an adapter row.
		if (type == 0) {
			headerView = View.inflate(rootView.getContext(), R.layout.header_achieve, null);
			fruitLayout = (RelativeLayout) headerView.findViewById(R.id.mRlFruit);
			progressBar = (ProgressBar) headerView.findViewById(R.id.mPb);
			expView = (CustomTextView) headerView.findViewById(R.id.mTvExp);
			levelView = (CustomTextView) headerView.findViewById(R.id.mTvLevel);
			nameView = (CustomTextView) headerView.findViewById(R.id.mTvName);
			photoView = (RecycleImageView) headerView.findViewById(R.id.mIvPhoto);
			photoBgView = (ImageView) headerView.findViewById(R.id.mIvPhotoBg);
			wateringView = (RecycleImageView) headerView.findViewById(R.id.mIvWatering);
			treeView = (RecycleImageView) headerView.findViewById(R.id.mIvTree);
			fruitCountView = (CustomTextView) headerView.findViewById(R.id.mTvFruit);
			waterStarView = headerView.findViewById(R.id.mLlAddStar);
			waterIconView = headerView.findViewById(R.id.mIvWater);
			ViewUtil.setClickListener(headerView, R.id.mRlPerson, this);
		}
	}

	/**
	 * The section order here (header, empty, today-empty, dates, stars) only registers the groups;
	 * the visible order comes from the item ids buildList appends.
	 */
	private void setupList() {
		Logger2.onEvent(type == 0? TITLE : "成长树_全部动态页", "页面进入");
		ViewUtil.setVisibility(rootView, R.id.mTvTitle, type == 0 ? View.GONE : View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		// Mode 1 shows the list as a 10dp-inset white card with a title; mode 0 fills the page
		// edge to edge under the tree header.
		params.topMargin = type == 0 ? 0 : DensityUtil.dpToPx(10.0F);
		params.leftMargin = type == 0 ? 0 : DensityUtil.dpToPx(10.0F);
		params.rightMargin = type == 0 ? 0 : DensityUtil.dpToPx(10.0F);
		params.bottomMargin = type == 0 ? 0 : DensityUtil.dpToPx(10.0F);
		if (type == 1) {
			listView.setBackgroundResource(R.drawable.btn_rectangle_white2);
			listView.setOnItemClickListener(this);
			// Only mode 1 listens for EVENT_REFRESH, so a watering success elsewhere makes the
			// full activity list reload from page 1.
			registerEvent(EVENT_REFRESH);
		}
		listView.setPullRefreshListener(this);

		// Load-more stays off until onHttpOK compares currentPageNum with totalPageNum.
		listView.setCanLoadMore(false);
		adapter = new CompositeAdapter();
		nullSection = new SingleViewGroup(nullView);
		totalNullSection = new SingleViewGroup(totalNullView);
		dateSection = new DateAdapter();
		starSection = new StarAdapter(this, type);
		if (type == 0) {
			headerSection = new SingleViewGroup(headerView);
			adapter.addGroup(headerSection);
		}
		adapter.addGroup(nullSection);
		adapter.addGroup(totalNullSection);
		adapter.addGroup(dateSection);
		adapter.addGroup(starSection);
		listView.setAdapter(adapter);
		loadPage(1);
	}
	
	/**
	 * The type parameter shadows the field: 0 picks the watering guide image, and any other value
	 * picks the picking guide image.
	 */
	private void showWaterGuide(int type) {
		if (rootView == null)
			return;
		if (guideView == null) {
			// The guide is inflated and faded in only once; its clicks go to onClick, where the
			// rl_guide_rank case passes a null parent to ViewUtil.attachView.
			guideView = View.inflate(rootView.getContext(), R.layout.guide_water, null);
			guideView.setOnClickListener(this);
			Animation anim = AnimationUtils.loadAnimation(DensityUtil.context, R.anim.fade_in);
			guideView.startAnimation(anim);
			guideImageView = (ImageView) guideView.findViewById(R.id.mIvGuide);
		}
		guideImageView.setImageResource(type == 0? R.drawable.icon_guide_water : R.drawable.icon_guide_water2);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		ViewUtil.attachView(guideView, (ViewGroup) rootView, params);
	}

	/**
	 * Both request kinds use request code 1, so onHttpError treats list failures in both modes the
	 * same way.
	 */
	private void loadPage(int page) {
		if (rootView == null)
			return;
		int network = NetLis.getNetType(rootView.getContext());
		// A network type of 0 is handled as offline. With no data yet the error view is shown;
		// otherwise a toast is shown and any pull or load-more spinner is stopped.
		if (network == 0) {
			if (data == null) {
				netErrorView.setVisibility(View.VISIBLE);
			} else {
				showToast("网络连接失败，请检查您的网络");
				listView.stopRefresh(null);
				listView.stopLoadMore();
			}
			return;
		}
		// Only first-page loads show the blocking loading indicator; later pages rely on the
		// list's load-more footer.
		if(page == 1){
			 showLoading(true);
		}
		if (type == MODE_ALL_DYNAMICS) {
			new HttpRequest().setCallback(this).setRequestCode(1)
				.setUrl(ApiUrls.MY_STAR_LISTS_URL)
				.addParam("page", page)
				.addParam("type", 2)
				.send(this);
		} else {
			new HttpRequest().setCallback(this).setRequestCode(1)
				.setUrl(ApiUrls.GROW_TREE_THEIR_URL)
				.addParam("page", page)
				.addParam("visitUid", targetId)
				.send(this);
		}
	}
	
	/**
	 * Returns true only when the newest day group (index 0) is dated today. It assumes giveList is
	 * non-null and sorted newest first.
	 */
	private boolean isGivenToday() {
		return (data.giveList.size() > 0 && getDayOffset(data.giveList.get(0).date) == 1);
	}

	/**
	 * Rebuilds every row from data: the header first in mode 0, then either the empty hint or the
	 * dated groups.
	 */
	private void buildList(boolean refreshTree) {
		adapter.clearItems();
		if (type == 0) {
			adapter.getItemIds().add(headerSection.getItemId(0));
		}
		// An empty or null giveList shows only the empty-data row; on tablets its text gets a 15dp
		// top margin.
		if (data.giveList == null || data.giveList.size() == 0) {
			// 空数据提示的顶部间距
			if (DensityUtil.isTablet()) {
				View tv = nullView.findViewById(R.id.mTvNull);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
				lp.topMargin = DensityUtil.dpToPx(15.0F);
			}
			adapter.getItemIds().add(nullSection.getItemId(0));
		} else if (data.giveList.size() > 0) {
			int index = 0;
			// With nothing given today, mode 0 still shows a "today" header followed by the
			// today-empty row, and the loop starts at group 0. Mode 1 skips both rows.
			if (!isGivenToday()) {
				if (type == 0) {
					dateSection.addDate(adapter.getItemIds(), "今天");
					adapter.getItemIds().add(totalNullSection.getItemId(0));
				}
				index = 0;
			} else {
				// 如果今天有给星记录
				dateSection.addDate(adapter.getItemIds(), "今天");
				starSection.addStars(data.giveList.get(0).list, adapter.getItemIds());
				index = 1;
			}
			// c starts at 0 on both paths and is set to 1 after the first loop pass, so only the
			// first group the loop renders can get the "yesterday" label.
			int c = index == 0 ? index : 0;// 只有第一个日期可能显示为"昨天"
			for (int i = index; i < data.giveList.size(); i++) {
				// Other dates are cut with substring(5), which turns a "yyyy-MM-dd" string into
				// "MM-dd".
				dateSection.addDate(adapter.getItemIds(), c == 0 &&
						getDayOffset(data.giveList.get(i).date) == 2?
							"昨天" : data.giveList.get(i).date.substring(5));
				starSection.addStars(data.giveList.get(i).list, adapter.getItemIds());
				if (c == 0) {
					c = 1;
				}
			}
		}
		// The tree header is rebound only when asked. Fruit picking passes false so the fruits and
		// header are not rebuilt while the "+star" label floats.
		if (type == 0 && refreshTree) {
			bindData();
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取距离当前时间偏移的天数
	 * @return 0:表示之前的时间，1：表示今天,2表示昨天
	 */
	private int getDayOffset(String str) {
		// Returns 1 for a date on or after today, 2 for yesterday, and 0 for anything older. For
		// example, a record dated yesterday becomes yesterday at 01:00, which is before today's
		// midnight and after yesterday's midnight, so the result is 2.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		Calendar todayStart = Calendar.getInstance();
		todayStart.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		todayStart.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		todayStart.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		// The milliseconds are not cleared, so each boundary sits a few milliseconds after
		// midnight.
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		todayStart.set(Calendar.MINUTE, 0);
		todayStart.set(Calendar.SECOND, 0);
		
		Calendar yesterdayStart = Calendar.getInstance();
		yesterdayStart.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		yesterdayStart.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		// Calendar is lenient by default, so day 0 rolls back to the last day of the previous
		// month. This keeps "yesterday" correct on the 1st.
		yesterdayStart.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1);
		yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
		yesterdayStart.set(Calendar.MINUTE, 0);
		yesterdayStart.set(Calendar.SECOND, 0);
		
		cal.setTime(date);
		// Moving the parsed date to 01:00 puts it strictly after its own day's boundary. This
		// matters because after() is strict and the parsed time would otherwise be exactly
		// midnight.
		cal.set(Calendar.HOUR_OF_DAY, 1);
		if (cal.after(todayStart)) {
			return 1;
		}else if(cal.before(todayStart)&&cal.after(yesterdayStart)){
			return 2;
		}else {
			return 0;
		}
	}

	private void startWaterIconAnimation() {
		// Swings the water icon between -20 and +20 degrees around its centre, reversing every
		// 800ms, until clearAnimation is called.
		RotateAnimation animation = new RotateAnimation(-20, 20,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// 设置重复次数
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setDuration(800);
		waterIconView.startAnimation(animation);
	}

	/**
	 * Fills the mode-0 header from data.userTree and recreates the fruit views. It is called from
	 * buildList(true) after each first page and after a successful watering.
	 */
	private void bindData() {
		if (data == null) {
			return;
		}
		// 成长树主体信息绑定
		if (data.userTree != null) {
			// The bar runs from 0 to nextEmpiricValue. For example, 40 stars of 100 shows the bar
			// at 40% and the text "40/100".
			progressBar.setMax(data.userTree.nextEmpiricValue);
			progressBar.setProgress(data.userTree.starNum);
			
			levelView.setText(data.userTree.level + "级");
			nameView.setText(data.userTree.realName);
			expView.setText(data.userTree.starNum
					+ "/" + data.userTree.nextEmpiricValue);
			UserBean.updateAvatar(data.userTree.avatar, photoView, photoBgView);
			treeView.init(GrowTreeFragment.getTreeIcon(data.userTree.level));

			// The icon swings only while the user has not yet watered this tree today (isWatering
			// 0).
			if (data.isWatering == 0 && Build.VERSION.SDK_INT > 11) {
				startWaterIconAnimation();
			}
		}
		
		// 如果已有果实,先移除
		if (fruitLayout != null && fruitLayout.getChildCount() > 0) {
			log("mRlHead.getChildCount() = " + fruitLayout.getChildCount());
			for (int i = 0; i < fruitItems.size(); i++) {
				FruitView fruit = fruitItems.get(i);
				if (fruit != null) {
					fruit.stopAnimations();
					fruit.release();
					log("mRlHead.getChildCount() del = " + i);
				}
			}
			fruitLayout.removeAllViews();
		}

		// 防止数据重复
		if (fruitItems != null && fruitItems.size() > 0) {
			fruitItems.clear();
		}
		
		// 果实信息渲染
		ArrayList<FruitBean> fruits = data.fruits;
		if (fruits != null) {
			for (int i = 0; i < fruits.size(); i++) {
				FruitView fruit = new FruitView(this, targetId);
				fruitItems.add(fruit);
				fruit.bind(fruits.get(i), fruitLayout);
				log("leftStar = " + fruits.get(i).leftStar);
			}
			// With no fruits, the watering guide is shown once per install: the "waterGuide"
			// preference flag is set before the guide appears.
			if (fruits.size() == 0) {
				String key = "isShow";
				boolean isShow = ConfigStore.PrefsStore.getBoolean("waterGuide", key);
				if (!isShow) {
					ConfigStore.PrefsStore.putBoolean("waterGuide", key, true);
					showWaterGuide(0);
				}
			} else {
				hasFruits = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mIvBack:// "TA的成长树页"页返回
			Logger2.onEvent(type == 0? TITLE : "成长树_全部动态页", "返回");
			close(true);
			break;
		case R.id.mIvWater://浇水
			Logger2.onEvent(TITLE, "浇水");
			// Watering is allowed once: after a successful watering, onHttpOK sets isWatering to
			// 1, and further taps only show a toast.
			if (data.isWatering == 0) {
				int network = NetLis.getNetType(rootView.getContext());
				if (network == 0) {
					showToast("网络连接失败，请检查您的网络");
					return;
				}
				// The swing is stopped before the request starts so the fade-in GIF plays over a
				// still icon.
				waterIconView.clearAnimation();
				giveWater(targetId);
				playWaterAnimation(true);
			} else {
				showToast("今天已经给TA浇过水了，去帮帮别人吧");
			}
			break;
		case R.id.mRlNetError://网络出错
			netErrorView.setVisibility(View.GONE);
			loadPage(1);
			break;
		// Fruit taps arrive here through the tag that links the tapped view to its FruitView.
		case R.id.mLlRoot://果实采摘
			Object obj = v.getTag();
			if (obj instanceof FruitView) {
				(FruitView.class.cast(obj)).onClick();
				log("v.getX()="+ v.getX()+"v.getY()="+ v.getY());
				// Centres the count label over the fruit and places it a third of the way down.
				// For example, a fruit 120 wide and 90 high with a 40-wide label gives offsetX 40
				// and offsetY 30, using integer division.
				offsetX = v.getMeasuredWidth() / 2 - fruitCountView.getMeasuredWidth() / 2;
				offsetY = v.getMeasuredHeight() / 3;
				if (fruitCountView == null)
					return;
				fruitCountView.setX(v.getX() + offsetX);
				fruitCountView.setY(v.getY() + offsetY);
			}
			break;
		case R.id.mRlPerson:// 点击头像显示等级成就页
			Logger2.onEvent(TITLE, "等级成就入口");
			PageHost.IntentBuilder it = new PageHost.IntentBuilder(this,
					new LevelIntroductionFragment());
			// The target uid is passed under an empty key.
			it.put("", targetId);
			it.start();
			break;
		case R.id.rl_guide_rank:
			ViewUtil.attachView(guideView, null, null);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	/**
	 * 给星
	 * @param starId //获得加星的用户id
	 */
	private void giveWater(String starId) {
		HttpRequest request = new HttpRequest().setRequestCode(2);
		request.setUrl(ApiUrls.GIVE_STAR_ALT_URL).setCallback(this);
		request.addParam("giveto", starId).addParam("type", WATER_CATEGORY).send(this);
	}
	
	@Override
	public void onMessage(int what, int arg1, Object obj) {
		switch (what) {
		case EVENT_REFRESH:
			if (type == MODE_ALL_DYNAMICS) {
				// Clearing data makes the next page-1 response replace everything rather than
				// merge.
				data = null;
				loadPage(1);
			}
			break;
		//水滴摘取
		case EVENT_WATER_DONE:
			// obj must be a "fruitId-star" string. Given "12-3", star is "3" and the label shows
			// "+3".
			String[] datas = String.class.cast(obj).split("-");
			String fruitId = datas[0];
			String star = datas[1];
			// An empty star count returns before super.onMessage, so nothing further happens for
			// that message.
			if (TextUtils.isEmpty(star))
				return;

			if (fruitCountView != null) {
				fruitCountView.setText("+" + star);
			}

			// 加载最新一页
			loadPage(1);

			AnimUtil.floatUp(fruitCountView);

			// 刷新列表
			addGiveRecord(2, star, false);

			// The picking guide is shown once, tracked by its own "waterGuide2" flag.
			String key = "isShow";
			boolean isShow = ConfigStore.PrefsStore.getBoolean("waterGuide2", key);
			if (!isShow) {
				ConfigStore.PrefsStore.putBoolean("waterGuide2", key, true);
				showWaterGuide(1);
			}
			break;
		}
		super.onMessage(what, arg1, obj);
	}

	/**
	 * 给星添加记录
	 * @param category 浇水为1，摘取为2
	 * @param count 星数量
	 * @param isRefresh 判断是否需要刷新树
	 */
	private void addGiveRecord(int category, String count, boolean isRefresh) {
		if (data == null) {
			return;
		}
		if (data.giveList == null) {
			data.giveList = new ArrayList<>();
		}
		AchieveStarBean.StarDesc desc = new AchieveStarBean.StarDesc();
		UserBean bean = PrefKeys.UserSession.getCurrentUser();
		desc.uid = bean.uid;
		desc.realName = bean.realName;
		// Stored in seconds, not milliseconds.
		desc.giveStarTime = System.currentTimeMillis() / 1000;
		desc.avatar = bean.avatar == null ? new UserBean.AvatarBean() : bean.avatar;
		desc.category = category;
		desc.starNum = count;
		// Category WATER_CATEGORY (2) is labelled as picking, and any other value as watering.
		desc.copy = category == WATER_CATEGORY ? "摘取" : "来浇过水";
		if (isGivenToday()) {
			data.giveList.get(0).list.add(0, desc);
		} else {
			AchieveStarBean.AchieveStarDesc ds = new AchieveStarBean.AchieveStarDesc();
			ds.list = new ArrayList<>();
			ds.list.add(desc);

			Date date = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				ds.date = simpleDateFormat.format(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
			data.giveList.add(0, ds);
		}
		buildList(isRefresh);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onHttpError(int action, int errCode, String msg, Throwable e) {
		hideLoading();
		switch (action) {
		case 1:
			listView.stopRefresh(null);
			listView.stopLoadMore();
			if (data == null) {
				netErrorView.setVisibility(View.VISIBLE);
			}
			break;
		case WATER_CATEGORY:// 给星
			playWaterAnimation(false);
			// This replaces the listener that playWaterAnimation(false) set on the fade-out. On
			// failure, the "+star" float in onAnimationEnd is skipped and only resetWaterAnimation
			// runs.
			wateringView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					resetWaterAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			showToast(TextUtils.isEmpty(msg) ? "浇水失败" :msg);
			break;
		default:
			break;
		}
	}

	/**
	 * true reopens the watering GIF and fades it in over 800ms. false fades it out over 1000ms,
	 * and onAnimationEnd then starts the "+star" float.
	 */
	private void playWaterAnimation(boolean isWatering) {
		if (isWatering) {
			if (waterGif == null) {
				waterGif = new GifDrawable();
			}
			waterGif.openGif(wateringView.getResources(), R.drawable.gif_water);
			wateringView.setImageDrawable(waterGif);
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(800);
			wateringView.startAnimation(anim);
		} else {
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(1000);
			anim.setAnimationListener(this);
			wateringView.startAnimation(anim);
		}
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse data) {
		hideLoading();
		switch (data.code) {
		case 1:
			listView.stopRefresh(null);
			listView.stopLoadMore();
			AchieveStarBean bean = data.getBean(AchieveStarBean.class, "data");
			int merged;
			// A first load or any page-1 response replaces data. A null bean then shows the error
			// view only in that case; on later pages it is ignored.
			if (this.data == null || (bean != null && bean.currentPageNum == 1)) {
				if (bean == null) {
					netErrorView.setVisibility(View.VISIBLE);
					break;
				}
				this.data = bean;
				merged = 0;
			} else {
				if (bean == null) {
					break;
				}
				this.data.currentPageNum = bean.currentPageNum;
				this.data.pageSize = bean.pageSize;
				this.data.fruits = bean.fruits;
				// If the last loaded day has the same date as the new page's first day, that day's
				// records are appended to it (merged = 1) and the day is not added twice.
				AchieveStarBean.AchieveStarDesc lastd = this.data.giveList.get(this.data.giveList.size() - 1);
				if (lastd.date.equals(bean.giveList.get(0).date)) {
					merged = 1;
					lastd.list.addAll(bean.giveList.get(0).list);
				} else {
					merged = 0;
				}
				this.data.giveList.addAll(bean.giveList.subList(merged, bean.giveList.size()));
			}
			// Page 1 rebuilds the whole list and header. Later pages only append rows for the new
			// days, with no date header for a merged first day.
			if (this.data.currentPageNum == 1) {
				buildList(true);
			} else if (this.data.currentPageNum > 1) {
				for (int i = 0; i < bean.giveList.size(); i++) {
					// 与上一页最后一天相同时不再添加日期
					if (i != 0 || merged == 0) {
						dateSection.addDate(adapter.getItemIds(),	bean.giveList.get(i).date);
					}
					starSection.addStars(bean.giveList.get(i).list,	adapter.getItemIds());
				}
				adapter.notifyDataSetChanged();
			}
			// More pages load only while currentPageNum < totalPageNum. For example, page 2 of 3
			// keeps load-more on, and page 3 of 3 turns it off.
			listView.setCanLoadMore(this.data.currentPageNum >= this.data.totalPageNum ? false
							: true);
			break;
		case WATER_CATEGORY:// 给星
			// Notifies mode-1 lists to reload; this instance is mode 0 here because only the
			// header has a water icon.
			sendEvent(EVENT_REFRESH, 0, null);
			playWaterAnimation(false);
			this.data.isWatering = 1;
			// A watering is counted locally as 5 stars. For example, 97 of 100 becomes 102, which
			// reaches the threshold, so the level and tree icon go up one.
			this.data.userTree.starNum += 5;
			if (this.data.userTree.starNum >= this.data.userTree.nextEmpiricValue) {
				this.data.userTree.level += 1;
				treeView.init(GrowTreeFragment.getTreeIcon(this.data.userTree.level));
			}
			// Adds the local watering record and rebuilds with refreshTree true, so bindData
			// redraws the bar and text from the updated userTree.
			addGiveRecord(1, "5", true);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (waterGif != null) {
			waterGif.recycle();
			waterGif = null;
		}
		releaseFruits();
	}

	/**
	 * Only releases the fruits; the list itself is not cleared.
	 */
	private void releaseFruits() {
		if (fruitItems != null) {
			for (int i = 0; i < fruitItems.size(); i++) {
				FruitView fruit = fruitItems.get(i);
				if (fruit != null) {
					fruit.release();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		if (data == null){
			return;
		}
		log("onRefresh>>" + data.currentPageNum);
		loadPage(1);
	}

	@Override
	public void onLoadMore() {
		// With no data, there is no page number to continue from, so the request is skipped.
		if (data == null){
			return;
		}
		log("onLoadMore>>" + data.currentPageNum);
		// Requests the next page; onRefresh reloads page 1.
		loadPage(data.currentPageNum + 1);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation instanceof AlphaAnimation) {
			waterStarView.setVisibility(View.VISIBLE);
			AnimationSet set = new AnimationSet(true);
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -3);
			anim.setDuration(1200);
			anim.setFillAfter(true);
			set.addAnimation(anim);
			AlphaAnimation anim2 = new AlphaAnimation(1, 0);
			anim2.setDuration(800);
			set.addAnimation(anim2);
			set.setAnimationListener(this);
			waterStarView.startAnimation(set);
		} else {
			resetWaterAnimation();
		}
	}

	/**
	 * 重置浇水动画
	 */
	private void resetWaterAnimation() {
		if (waterGif != null) {
			waterGif.recycle();
			waterGif = null;
		}
		if (waterStarView != null) {
			waterStarView.clearAnimation();
			waterStarView.setVisibility(View.GONE);
		}
		if (waterIconView != null) {
			waterIconView.clearAnimation();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof AchieveStarBean.StarDesc) {
			AchieveStarBean.StarDesc data = AchieveStarBean.StarDesc.class.cast(obj);
			Logger2.onEvent(type == 1 ? "成长树_全部动态页" : TITLE,"动态item点击");
			PageHost.IntentBuilder i = new PageHost.IntentBuilder(this,
					new AchieveTreeFragment());
			i.put("id", data.uid);
			i.put("data", 0);
			i.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		log("rankFrag onResume>>>");
		// Restarts fruit animations that may have been halted while the page was hidden.
		for (int i = 0; i < fruitItems.size(); i++) {
			FruitView fruit = fruitItems.get(i);
			if (fruit != null) {
				fruit.resumeAnimations();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops any watering animation and frees the GIF when the page leaves the foreground.
		resetWaterAnimation();
	}
}

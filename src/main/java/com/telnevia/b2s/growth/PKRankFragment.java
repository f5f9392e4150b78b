/*
 * Shows a battle leaderboard. onCreateView inflates the layout once, caches it in rootView, builds
 * a header row for the user's own rank, attaches RankAdapter and sends the first request.
 * requestRank either shows the error panel when there is no network or sends an HTTP request whose
 * result comes back to onHttpOK or onHttpError on this fragment. A parsed PKRankBean makes the
 * list visible and fills both the adapter's rankList and the header. The error panel and the list
 * are shown one at a time, and clicks on the error views send the request again.
 */
package com.telnevia.b2s.growth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.growth.PKRankBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ViewHelper.ViewUtil;

/**
 * 战斗榜
 */
public class PKRankFragment extends BaseTitleFragment implements HttpRequest.HttpCallback, ApiCodes {

  /* 成长标题 */
  public static final String GROWTH_TITLE = "成长";

  public static final int REQUEST_OTHER = 12700;
  /**
   * Tags the leaderboard request so the callbacks can tell its results apart from other requests.
   */
  public static final int REQUEST_RANK = 12701;

  private ListView listView;
  private CustomTextView rankText;
  private CustomTextView nameText;
  private CustomTextView medalText;
  private CustomTextView stageText;
  private TextView smallStageText;
  private RecycleImageView photoView;

  /**
   * Holds the last parsed response; it stays null until a successful parse, and the header is
   * filled from it.
   */
  private PKRankBean rankBean;
  /**
   * Shared with RankAdapter. While it is null, getCount returns 0, so the list shows only the
   * header.
   */
  private ArrayList<PKRankBean.RankInfo> rankList;

  private DisplayImageOptions photoOptions;
  private RankAdapter adapter;


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // rootView is reused when the fragment's view is created again, so views, adapter and the
    // first request are set up only once per cached root.
    if (null == rootView) {
      rootView = inflater.inflate(R.layout.frag_grow_pkrank, null);
      setPageName("战斗榜");
      setTitleText((Object) "战斗榜");

      initViews();
      initAdapter();
    }
    return rootView;
  }

  /**
   * 初始化View
   */
  private void initViews() {
    listView = findView(R.id.mLvRank);
    errorView = findView(R.id.view_error);

    // The header layout reuses the same view ids as a list row, but it holds the user's own rank;
    // it is a separate view, not part of RankAdapter's rows.
    View view = View.inflate(rootView.getContext(), R.layout.item_grow_pkrank_head, null);
    rankText = view.findViewById(R.id.mTvNum);
    nameText = view.findViewById(R.id.mTvName);
    medalText = view.findViewById(R.id.mTvMedalCount);
    smallStageText = view.findViewById(R.id.mTvSmallStage);
    stageText = view.findViewById(R.id.mTvStage);
    photoView = view.findViewById(R.id.mIvPhoto);

    // The header is added before setAdapter is called in initAdapter, which older ListView
    // versions require.
    listView.addHeaderView(view);
  }

  /**
   * 初始化排行榜Adapter
   */
  private void initAdapter() {
    // Default avatar and size options shared by the header and every row when avatars are loaded.
    photoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(300f));

    adapter = new RankAdapter();
    listView.setAdapter(adapter);

    // The request is sent only after the adapter exists, because a successful response calls
    // notifyDataSetChanged on it.
    requestRank();
  }

  /**
   * 显示我的排名
   */
  private void showMyRank() {
    // Replaces the adapter's data as a whole, then asks the list to rebind its rows.
    rankList = rankBean.list;
    adapter.notifyDataSetChanged();

    PKRankBean.RankInfo info = rankBean.myInfo;
    //显示名次
    rankText.setText("第" + info.rank + "名");
    //显示名字
    nameText.setText(info.realName);
    //显示勋章
    medalText.setText("x" + info.honorNum);
    //显示阶段
    stageText.setText(info.levelName);
    //显示头像
    photoView.init(info.avatar.path, photoOptions);
  }

  /**
   * 请求排行榜数据
   */
  private void requestRank() {
    // With no network the request is never sent; the loading indicator is cleared and the error
    // panel is shown in its place.
    if (!NetUtil.checkNet(rootView.getContext())) {
      showToast(R.string.net_connect_exception);
      hideLoading();
      showError("网络连接失败","请检查您的网络");
      return;
    }
    HttpRequest request = new HttpRequest().setCallback(this);
    request.setRequestCode(REQUEST_RANK);
    request.setUrl(ApiUrls.FIGHTER_BILLBOARD_URL).send((Object) this);
  }

  @Override
  public void onHttpError(int requestCode, int errCode, String msg, Throwable throwable) {
    hideLoading();
    // Only REQUEST_RANK failures switch to the error panel with a retry hint; other request codes
    // only hide loading.
    switch (requestCode) {
      case REQUEST_RANK:
        showError("数据加载失败","点击重试");
        break;
    }
  }

  @Override
  public boolean onHttpOK(String msg, BaseResponse resp) {
    hideLoading();
    // The branch is chosen by resp.code; the bean is parsed only when it equals REQUEST_RANK.
    switch (resp.code) {
      case REQUEST_RANK:
        // Reads the bean from the response's "data" field. A null result leaves the current screen
        // as it is.
        rankBean = resp.getBean(PKRankBean.class, new String[]{"data"});
        if (rankBean != null) {
          showList();
          showMyRank();
        }
        break;
    }
    return false;
  }


  /**
   * Hides the list (header included) and writes the two given lines into the error panel.
   */
  private void showError(String content1, String content2) {
    listView.setVisibility(View.GONE);
    errorView.setVisibility(View.VISIBLE);
    ViewUtil.setText(errorView, R.id.tv_error_content1, content1);
    ViewUtil.setText(errorView, R.id.tv_error_content2, content2);
  }

  private void showList() {
    listView.setVisibility(View.VISIBLE);
    errorView.setVisibility(View.GONE);
  }

  /**
   * 排行榜Adapter
   */
  private class RankAdapter extends BaseAdapter {

    /**
     * Row view holder; it is stored as the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class RankItemHolder {

      private RelativeLayout itemLayout;

      private ImageView rankIcon;
      private CustomTextView rankText;
      private CustomTextView nameText;
      private CustomTextView medalText;
      private CustomTextView stageText;
      private TextView smallStageText;
      private RecycleImageView photoView;


      public void bindViews(View convertView) {
        convertView.setTag(this);
        itemLayout = convertView.findViewById(R.id.mRlItem);
        rankText = convertView.findViewById(R.id.mTvNum);
        nameText = convertView.findViewById(R.id.mTvName);
        medalText = convertView.findViewById(R.id.mTvMedalCount);
        smallStageText = convertView.findViewById(R.id.mTvSmallStage);
        stageText = convertView.findViewById(R.id.mTvStage);
        photoView = convertView.findViewById(R.id.mIvPhoto);
        rankIcon = convertView.findViewById(R.id.mIvIcon);
      }

      public void bindData(int position) {
        PKRankBean.RankInfo info = rankList.get(position);
        if (null == info) {
          return;
        }
        // Rows alternate colours by position: even positions are white and odd ones light blue, so
        // position 3 is blue.
        itemLayout.setBackgroundColor(itemLayout.getResources().getColor(position % 2 == 0 ? R.color.white : R.color.blue_f0faff));
        // The first three positions show a medal icon instead of a number. INVISIBLE keeps the
        // number's space so that row layouts line up.
        if (position < 3) {
          //前三名显示图标
          rankIcon.setVisibility(View.VISIBLE);
          rankText.setVisibility(View.INVISIBLE);
          int iconResId = -1;
          if (position == 0) {
            iconResId = R.drawable.ic_grow_pkrank_01;
          } else if (position == 1) {
            iconResId = R.drawable.ic_grow_pkrank_02;
          } else if (position == 2) {
            iconResId = R.drawable.ic_grow_pkrank_03;
          }
          rankIcon.setImageResource(iconResId);
        } else {//显示数字
          rankText.setVisibility(View.VISIBLE);
          rankIcon.setVisibility(View.INVISIBLE);
          // From the fourth row on, the number comes from info.rank, not from the list position.
          rankText.setText(info.rank);
        }
        //显示名字
        nameText.setText(info.realName);
        //显示勋章
        medalText.setText("x" + info.honorNum);
        //显示阶段
        stageText.setText(info.levelName);
        //显示头像
        photoView.init(info.avatar.path, photoOptions);
      }
    }

    @Override
    public int getCount() {
      // The header is not counted here; ListView adds it on its own.
      return null == rankList ? 0 : rankList.size();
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
      // A new row is inflated and bound only when no recycled view is passed in; otherwise its
      // holder comes back from the tag set in bindViews.
      RankItemHolder holder = null;
      if (null == convertView) {
        convertView = View.inflate(parent.getContext(), R.layout.item_grow_pkrank, null);
        holder = new RankItemHolder();
        holder.bindViews(convertView);
      } else {
        holder = (RankItemHolder) convertView.getTag();
      }
      holder.bindData(position);
      return convertView;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      // Any of the three error views shows loading and repeats the request; all other clicks go on
      // to the base class.
      case R.id.iv_error_bg:
      case R.id.tv_error_content1:
      case R.id.tv_error_content2:
        showLoading(true);
        requestRank();
        return;
    }
    super.onClick(v);
  }
}

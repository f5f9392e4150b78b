/*
 * Shows a two-tab screen: a row of tab headers above a pager that holds the class-history list on
 * tab 0 and the review list on tab 1. onCreateView builds everything once, in a fixed order:
 * initViews finds the pager and tab row, initPager creates the adapter, and initTabs builds the
 * headers and hands the page list to that adapter. Tapping a header moves the pager. The pager's
 * page-selected callback then recolours the headers through selectTab, so header state follows
 * both taps and swipes. Event 15503 sets the count badge on the second tab.
 */
package com.telnevia.b2s.livehistory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.frame.PageHost;
import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.teahomework.LiveCourseHistoryFragment;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播课历史
 */
public class LiveHistoryFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener,ListConstants {

    public static final int PAGE_ID = 0x3c28;
    private ViewPagerEx viewPager;
    private LinearLayout tabContainer;
    private CustomTextView[] tabNameViews = null;
    private View[] tabLineViews = null;
    /**
     * Indexed by tab position, so the order must match the pages built in initTabs: 0 is
     * LiveHistoryPageFragment, 1 is LiveCourseHistoryFragment.
     */
    private String[] tabTitles = {"上课历史", "温故知新"};
    /**
     * One badge per tab, but only index 1 is ever updated, in onMessage.
     */
    private CustomTextView[] msgNumViews;// 消息角标

    private TabAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so the views and pager are built only the first time and
        // later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_home_livehistory, null);
            setTitleText("直播课历史");
            initViews();
            initPager();
        }
        return rootView;
    }


    private void initViews() {
        viewPager = (ViewPagerEx) findView(R.id.mVp);
        tabContainer = (LinearLayout) findView(R.id.mLlTab);
    }

    /**
     * 初始化ViewPager和里面的数据
     */
    private void initPager() {
        // Event 15503 is registered before the tabs exist; if it arrives before msgNumViews is
        // built, onMessage returns without changing anything.
        registerEvent(15503);// 温故知新的消息数
        // A child fragment manager is used because the pages are nested inside this fragment.
        adapter = new TabAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Must run after the adapter is assigned, because initTabs ends by calling
        // adapter.setFragments.
        initTabs();
    }

    /**
     * 初始化Tab
     */
    private void initTabs() {
        List<PageHost> fragments = new ArrayList<PageHost>();
        // The arrays are sized 2 to match the loop count and the two entries of tabTitles.
        tabNameViews = new CustomTextView[2];
        tabLineViews = new View[2];
        msgNumViews = new CustomTextView[2];
        for (int i = 0; i < 2; i++) {
            // Each page gets a "type" argument holding its index as text, "0" or "1".
            if (i == 0) {
                LiveHistoryPageFragment fragment = new LiveHistoryPageFragment();
                Bundle b = new Bundle();
                b.putString("type", "" + i);
                fragment.setArguments(b);
                fragments.add(fragment);
            } else {
                LiveCourseHistoryFragment fragment = new LiveCourseHistoryFragment();
                Bundle b = new Bundle();
                b.putString("type", "" + i);
                fragment.setArguments(b);
                fragments.add(fragment);
            }
            View view = View.inflate(getContext(), R.layout.item_livehistory_tab, null);
            RelativeLayout itemView = (RelativeLayout) view.findViewById(R.id.mRlItem);
            tabNameViews[i] = (CustomTextView) view.findViewById(R.id.mTabName);
            tabLineViews[i] = view.findViewById(R.id.mVLine);
            msgNumViews[i] = (CustomTextView) view.findViewById(R.id.mTvMsgNum);
            // Width 0 with weight 1 makes both headers share the row width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            tabNameViews[i].setText(tabTitles[i]);
            // Every header shares this fragment as its click listener; the Integer tag set on the
            // next line is how onClick tells which header was tapped.
            itemView.setOnClickListener(this);
            itemView.setTag(i);
            tabContainer.addView(view, layoutParams);
        }
        // Highlights the first header before the pages are attached, matching the pager's starting
        // item 0.
        selectTab(0);

        // 更新页面
        adapter.setFragments(fragments);

    }

    /**
     * 选择对应的Tab
     *
     * @param pos 对应Tab的下标
     */
    public void selectTab(int pos) {
        if (rootView == null && tabNameViews == null) {
            return;
        }
        // Resets every header to grey 0xff666666 with a hidden underline, then highlights only
        // pos; pos must be 0 or 1 or the array access throws.
        for (int i = 0; i < tabNameViews.length; i++) {
            tabNameViews[i].setTextColor(0xff666666);
            tabLineViews[i].setVisibility(View.INVISIBLE);
        }
        tabNameViews[pos].setTextColor(getResources().getColor(R.color.black_333333));
        tabLineViews[pos].setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Keeps the header highlight in sync when the user swipes rather than taps.
        selectTab(pos);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mRlItem) {
            // The tag is the Integer index set in initTabs, unboxed to the page index.
            int pos = (int) v.getTag();
            log("index=" + pos);
            // The header highlight is not changed here; the page change fires onPageSelected,
            // which calls selectTab.
            viewPager.setCurrentItem(pos, true);
        } else {
            super.onClick(v);
        }
    }

    /**
     * A state pager adapter over the list passed to setFragments; each PageHost is cast to
     * Fragment in getItem.
     */
    private class TabAdapter extends FragmentStatePagerAdapter {
        private List<PageHost> fragments;

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(List<PageHost> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

    }
    @Override
    public void onMessage(int what, int arg1, Object obj) {
        // arg1 carries the count: for example, 3 shows the badge with "3", and 0 hides it while
        // still setting its text to "0".
        switch (what) {
            case 15503://温故知新的count
                CustomTextView msgNum = null;
                // If msgNumViews is not yet built, the exception is caught, msgNum stays null and
                // the method returns.
                try {
                    msgNum = msgNumViews[1];
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(msgNum==null)
                    return;
                msgNum.setVisibility(arg1 > 0 ? View.VISIBLE : View.INVISIBLE);
                msgNum.setText(arg1 + "");
                break;
            default:
                super.onMessage(what, arg1, obj);
                break;
        }
    }
}

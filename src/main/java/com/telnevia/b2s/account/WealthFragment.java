/*
 * Wealth screen that fills its rows from the session user and sends each row tap to another page.
 * The VIP text, the purchase-related rows, the gift row, the pay banner and up to two course-count
 * strings all come from fields of the session user read once in initData. Taps go to the order
 * list, a web page for the VIP sale URL, the package purchase page, or the gift page. Every tap
 * passes the click throttle first. onMessage only passes messages on to the base class.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.MessageCallback;
import com.telnevia.b2s.http.HttpOwner;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.pay.WebFragment;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

/**
 * 我的财富页面
 *
 */
public class WealthFragment extends BaseTitleFragment implements MessageCallback, HttpOwner{

    public static final String WEALTH_FRAG_EVENT = "wealth_frag";
    public static final int REQUEST_WEALTH_PAGE = 20300;
    private TextView tvClassicNum, tvOne2OneNum;
    private ClickThrottle clickFilter = new ClickThrottle();
    private UserBean user;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, so the user fields are read only on the first call for this
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_acc_wealth, null);
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        tvClassicNum = (TextView) findView(R.id.tv_surplus_classic_num);
        tvOne2OneNum = (TextView) findView(R.id.tv_surplus_one2one_num);
    }

    private void initData() {
        setTitle("我的财富");

        user = UserSession.getCurrentUser();
        // With no session user the page closes before any row is filled.
        if (user == null) {
            close(false);
            return;
        }

        ViewUtil.setText(rootView, R.id.tv_vip_desc, user.vipLeftDay);
        // One flag controls both the purchased-goods row and the VIP row, so they are always shown
        // or hidden together.
        int payVisibility = user.isShowPay() ? View.VISIBLE : View.GONE;
        ViewUtil.setVisibility(rootView, R.id.rl_already_bought, payVisibility);
        ViewUtil.setVisibility(rootView, R.id.rl_vip_desc, payVisibility);
        // The gift row appears only when pictureBookGiftEntrance is exactly 1.
        ViewUtil.setVisibility(rootView, R.id.rl_my_gift, user.pictureBookGiftEntrance == 1 ? View.VISIBLE : View.GONE);

        // The pay banner needs a payTag with a non-empty title. The tag text itself may be empty.
        if (user.payTag != null && !TextUtils.isEmpty(user.payTag.title)) {
            ViewUtil.setVisibility(rootView, R.id.rl_pay, View.VISIBLE);
            ViewUtil.setText(rootView, R.id.tv_pay_title, user.payTag.title);
            ViewUtil.setText(rootView, R.id.tv_pay_tag, user.payTag.tag);
        } else {
            ViewUtil.setVisibility(rootView, R.id.rl_pay, View.GONE);
        }

        // A null course list counts as zero and hides the whole course block. Entry 0 fills the
        // classic count, and entry 1 fills the one-to-one count and shows the divider. For example
        // ["3", "5"] shows both, ["3"] shows only the classic count, and entries past index 1 are
        // ignored.
        int count = user.courseNums == null ? 0 : user.courseNums.size();
        ViewUtil.setVisibility(rootView, R.id.ll_classic_course, count == 0 ? View.GONE : View.VISIBLE);
        for (int i = 0; i < count; i++) {
            String text = user.courseNums.get(i);
            if (i == 0) {
                ViewUtil.setVisibility(rootView, R.id.tv_surplus_classic_num, View.VISIBLE);
                tvClassicNum.setText(text);
            } else if (i == 1) {
                ViewUtil.setVisibility(rootView, R.id.view_line, View.VISIBLE);
                ViewUtil.setVisibility(rootView, R.id.tv_surplus_one2one_num, View.VISIBLE);
                tvOne2OneNum.setText(text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeat taps are dropped before any branch runs, including back.
        if (clickFilter.isFastClick())
            return;
        switch (v.getId()) {
            case R.id.left:
                Logger2.onEvent(WEALTH_FRAG_EVENT, "返回");
                close(true);
                break;
            case R.id.rl_already_bought:
                Logger2.onEvent(WEALTH_FRAG_EVENT, "已购商品");
                new IntentBuilder(this, new OrderListFragment()).start();
                return; // 直接跳转页面
            case R.id.rl_vip_desc:
                Logger2.onEvent(WEALTH_FRAG_EVENT, "绘本VIP会员");
                // The web page gets flags 18 and the user's VIP sale URL read when the tap
                // happens.
                new IntentBuilder(this, new WebFragment())
                        .put("flags", 18)
                        .put("url", user.vipSaleUrl).start();
                return; // 直接跳转页面
            case R.id.rl_pay:
                Logger2.onEvent(WEALTH_FRAG_EVENT, "购买");
                // The purchase page gets type 0, the payment packages URL and a from value of 10.
                new IntentBuilder(this, new ParentModeFragment())
                        .put("type", 0).put("data", ApiUrls.PAYMENT_PACKAGES_URL)
                        .put("from", 10).start();
                return;
            case R.id.rl_my_gift:
                // The gift page opens through SecondAct by page id 16300, and unlike the other
                // rows this one logs no Logger2 event.
                SecondAct.gotoFrag(rootView.getContext(), 16300);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int requestId, int state, Object obj) {
        super.onMessage(requestId, state, obj);
    }
}

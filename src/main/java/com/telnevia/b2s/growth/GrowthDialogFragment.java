/*
 * Shows one of several growth popups as a page. newInstance stores a type code and a data string
 * in the arguments, and onCreateView dispatches on the type to a builder. Each builder inflates
 * its own layout into rootView, parses the data (JSON for most types, plain text for errors),
 * fills the views and plays a pop-in animation, and it closes the page when parsing fails. Event
 * 12504 is sent with 1 when the view is built and with 0 on destroy. Opening the daily box
 * requests the award and, on success, replaces this dialog with the reward dialog.
 */
package com.telnevia.b2s.growth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.growth.GrowBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.active.ActTaskListFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * 成长弹框
 */
public class GrowthDialogFragment extends PageHost implements ListConstants, HttpCallback {

    /**
     * Fallback text for the error dialog and the HTTP error toast when no message is given.
     */
    public static final String EMPTY_TEXT = "";

    // ------ 对话框类型
    public static final int TYPE_DEFAULT = 12600;
    /**
     * One numeric range holds all these codes. TYPE_ values come from the "type" argument and pick
     * a builder, ACTION_EXIT and ACTION_RETRY are sent by the exit and retry buttons, REQUEST_OPEN
     * is the daily box request code, and ACTION_CLOSE_ERROR is the event the error dialog listens
     * for.
     */
    public static final int TYPE_SHIELD_DESC = 12601;
    public static final int TYPE_POWER_DESC = 12602;
    public static final int TYPE_UPGRADE_DESC = 12603;
    public static final int TYPE_UPGRADE_DLG = 12604;
    public static final int TYPE_EVERYDAY_BOX = 12605;
    public static final int TYPE_EVERYDAY_REWARD = 12606;
    public static final int TYPE_ERROR = 12607;
    public static final int ACTION_EXIT = 12608;
    public static final int ACTION_RETRY = 12609;
    public static final int REQUEST_OPEN = 12610;
    public static final int ACTION_CLOSE_ERROR = 12611;
    public static final int TYPE_LEVEL_DESC = 12612;

    /**
     * Raw data argument, overwritten by whichever builder runs.
     */
    private String dataJson;
    private Bundle args;

    /**
     * Kept after buildEveryday so onHttpOK can pass it on to the reward dialog.
     */
    private GrowBean.DailyGrowthBox dailyBox;
    /**
     * Kept so the mBtnUpgrade click can check isReceivedStar and forward the award.
     */
    private GrowBean.PromoteAward promoteAward;
    private GrowBean growBean;


    /**
     * Stays 0 when there are no arguments; 0 matches no type, so no builder runs and back presses
     * take the default path.
     */
    private int dialogType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once. With no arguments or an unknown type, rootView stays null
        // and is returned as null.
        if (rootView == null) {
            // 解析数据集
            args = getArguments();
            if (args == null) {
                return rootView;
            }
            dialogType = args.getInt("type");

            if (dialogType == TYPE_EVERYDAY_BOX) {
                buildEveryday(inflater);
            } else if (dialogType == TYPE_EVERYDAY_REWARD) {
                buildEverydayReward(inflater);
            } else if (dialogType == TYPE_SHIELD_DESC || dialogType == TYPE_POWER_DESC) {
                buildDesc(inflater);
            } else if (dialogType == TYPE_UPGRADE_DESC) {
                buildUpgradeDesc(inflater);
            } else if (dialogType == TYPE_UPGRADE_DLG) {
                buildUpgrade(inflater);
            } else if (dialogType == TYPE_ERROR) {
                buildError(inflater);
            } else if (dialogType == TYPE_LEVEL_DESC) {
                buildLevelDesc(inflater);
            }


            // Pairs with the 0 sent in onDestroy, and it is sent even when a builder has just
            // closed the page on bad data.
            sendEvent(12504, 1, null);

        }
        return rootView;
    }

    /**
     * Lists the sub-grades of the current big level with their reached state. It needs
     * growBean.list, popBox and popBox.allSubDanGrading; a curIndex outside the list is caught and
     * treated as missing, and any of these gaps closes the page.
     */
    private void buildLevelDesc(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_grow_level_desc_dlg, null);
        LinearLayout mLlSmallLevels = (LinearLayout) rootView.findViewById(R.id.mLlSmallLevels);
        CustomTextView mTvTitle = (CustomTextView) rootView.findViewById(R.id.mTvTitle);
        CustomTextView mTvSubDesc = (CustomTextView) rootView.findViewById(R.id.mTvSubDesc);
        CustomTextView mTvStarSum = (CustomTextView) rootView.findViewById(R.id.mTvStarSum);

        dataJson = args.getString("data");
        growBean = JsonWrapper.fromJson(dataJson, GrowBean.class);
        if (growBean == null || growBean.list == null || growBean.popBox == null || growBean.popBox.allSubDanGrading == null) {
            close(true);
            return;
        }

        // 数据
        GrowBean.BigLevelBean bigLevelBean;
        try {
            bigLevelBean = growBean.list.get(growBean.curIndex);
        } catch (Exception e) {
            e.printStackTrace();
            bigLevelBean = null;
        }
        if (bigLevelBean == null) {
            close(true);
            return;
        }
        GrowBean.PopBox popBox = growBean.popBox; // 弹窗数据

        mTvTitle.setText(bigLevelBean.mainDanGrading);

        int size = 0;
        if (popBox.allSubDanGrading != null && popBox.allSubDanGrading.size() != 0) {
            size = popBox.allSubDanGrading.size();
        }
        // This is -1 when the current sub-grade is not in the list, and then every item below is
        // disabled.
        int currentIndex = popBox.allSubDanGrading.indexOf(bigLevelBean.curDanGrading);
        mTvStarSum.setText("+" + bigLevelBean.award);
        mTvSubDesc.setText(popBox.copy);
        // 展示子等级
        ArrayList<String> DanGradings = popBox.allSubDanGrading;
        String str;
        for (int i = 0; i < size; i++) {
            str = DanGradings.get(i);

            // 添加列表项
            View itemSmallLevle = getActivity().getLayoutInflater().inflate(R.layout.item_growth_small_level, null);
            TextView tvSmallLevle = (TextView) itemSmallLevle.findViewById(R.id.tv_small_level);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.leftMargin = DensityUtil.dpToPx(8);
            tvSmallLevle.setText(str);

            // 设置状态
            if (currentIndex == -1) { // 没有grade
                tvSmallLevle.setEnabled(false);
            } else if (i >= currentIndex) { // currentIndex及之后
                if (growBean.category > bigLevelBean.category) {
                    tvSmallLevle.setEnabled(true);
                    tvSmallLevle.setSelected(true);
                } else {
                    if (i > currentIndex) { // currentIndex之后，不可用
                        tvSmallLevle.setEnabled(false);
                    } else {
                        tvSmallLevle.setEnabled(true);
                        tvSmallLevle.setSelected(false);
                    }
                }
            } else {
                tvSmallLevle.setEnabled(true);
                tvSmallLevle.setSelected(true);
            }


            itemSmallLevle.setLayoutParams(mlp);
            mLlSmallLevels.addView(itemSmallLevle);
        }

    }


    /**
     * Daily box dialog filled from a DailyGrowthBox, which stays in dailyBox for the open request.
     */
    private void buildEveryday(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_grow_everyday_dlg, null);
        LinearLayout mLlRoot = (LinearLayout) findView(R.id.mLlRoot);
        CustomTextView mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
        CustomTextView mTvDesc = (CustomTextView) findView(R.id.mTvDesc);

        // 设置数据
        dataJson = args.getString("data");
        dailyBox = JsonWrapper.fromJson(dataJson, GrowBean.DailyGrowthBox.class);

        if (dailyBox == null) {
            close(true);
            return;
        }

        mTvTitle.setText(dailyBox.title);
        mTvDesc.setText(dailyBox.copy);

        playEnterAnimation(mLlRoot);
    }

    /**
     * Reward dialog for an opened daily box. Type 1 shows the power icon and any other type the
     * shield icon, and the description is a type-dependent label followed by the award.
     */
    private void buildEverydayReward(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_grow_everyday_reward_dlg, null);
        LinearLayout mLlRoot = (LinearLayout) findView(R.id.mLlRoot);

        ImageView iv = (ImageView) rootView.findViewById(R.id.mIvIcon);
        CustomTextView mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
        CustomTextView mTvDesc = (CustomTextView) findView(R.id.mTvDesc);

        // 设置数据
        dataJson = args.getString("data");
        dailyBox = JsonWrapper.fromJson(dataJson, GrowBean.DailyGrowthBox.class);

        if (dailyBox == null) {
            close(true);
            return;
        }
        mTvTitle.setText(dailyBox.openedTitle);
        mTvDesc.setText((dailyBox.type == 1 ? "" : "") + dailyBox.award);
        iv.setImageResource(dailyBox.type == 1 ? R.drawable.ic_grow_power_dlg : R.drawable.ic_grow_shield_dlg);

        playEnterAnimation(mLlRoot);
    }

    /**
     * Shield or power description built from a DlgDesc; only the shield case also relabels
     * mBtnGet.
     */
    private void buildDesc(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_grow_desc_dlg, null);
        LinearLayout mLlRoot = (LinearLayout) findView(R.id.mLlRoot);
        ImageView iv = (ImageView) rootView.findViewById(R.id.mIvIcon);
        CustomTextView mTvCount = (CustomTextView) findView(R.id.mTvCount);
        CustomTextView mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
        CustomTextView mTvDesc = (CustomTextView) findView(R.id.mTvDesc);

        // 设置数据
        dataJson = args.getString("data");
        GrowBean.DlgDesc desc = JsonWrapper.fromJson(dataJson, GrowBean.DlgDesc.class);

        if (desc == null) {
            close(true);
            return;
        }
        if (dialogType == TYPE_SHIELD_DESC) {
            iv.setImageResource(R.drawable.ic_grow_shield_dlg);
            mTvCount.setText("" + desc.num);
            ViewHelper.ViewUtil.setText(rootView, R.id.mBtnGet, "");
        } else if (dialogType == TYPE_POWER_DESC) {
            iv.setImageResource(R.drawable.ic_grow_power_dlg);
            mTvCount.setText("" + desc.num);
        }
        mTvTitle.setText(desc.title);
        mTvDesc.setText(desc.copy);

        playEnterAnimation(mLlRoot);
    }

    /**
     * Shows the current user's name and the PromoteAward title.
     */
    private void buildUpgradeDesc(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_grow_upgrade_desc_dlg, null);
        LinearLayout mLlRoot = (LinearLayout) findView(R.id.mLlRoot);
        CustomTextView mTvName = (CustomTextView) findView(R.id.mTvName);
        CustomTextView mTvDesc = (CustomTextView) findView(R.id.mTvDesc);
        CustomButton mBtnUpgrade = (CustomButton) findView(R.id.mBtnUpgrade);

        // 设置数据
        dataJson = args.getString("data");
        promoteAward = JsonWrapper.fromJson(dataJson, GrowBean.PromoteAward.class);

        if (promoteAward == null) {
            close(true);
            return;
        }
        String userName = PrefKeys.UserSession.getCurrentUser().realName;// 获取用户姓名
        // Names longer than 3 characters get size 19 - (length - 2) / 2 with integer division, so
        // 4 characters give 18, 6 give 17 and 8 give 16. Shorter names keep the layout size.
        if (userName.length() > 3) {
            mTvName.setTextSize(19 - (userName.length() - 2) / 2);
        }
        mTvName.setText("" + userName + "!");
        mTvDesc.setText(promoteAward.title);
        if (promoteAward.isReceivedStar == 1) {
            mBtnUpgrade.setText(promoteAward.isReceivedStar == 1 ? "" : "");
        }

        playEnterAnimation(mLlRoot);
    }


    /**
     * Shows the promotion subtitle and award from the PromoteAward passed in, for example by the
     * mBtnUpgrade click.
     */
    private void buildUpgrade(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_grow_upgrade_dlg, null);
        LinearLayout mLlRoot = (LinearLayout) findView(R.id.mLlRoot);
        CustomTextView mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
        CustomTextView mTvDesc = (CustomTextView) findView(R.id.mTvDesc);

        // 设置数据
        dataJson = args.getString("data");
        promoteAward = JsonWrapper.fromJson(dataJson, GrowBean.PromoteAward.class);

        if (promoteAward == null) {
            close(true);
            return;
        }
        mTvTitle.setText(promoteAward.subtitle);
        mTvDesc.setText("" + promoteAward.award);

        playEnterAnimation(mLlRoot);
    }

    /**
     * The data argument here is plain message text, not JSON.
     */
    private void buildError(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.dialog_grow_error, null);
        RelativeLayout mRlRoot = (RelativeLayout) findView(R.id.mRlRoot);
        CustomTextView mTvTitle = (CustomTextView) findView(R.id.mTvTitle);

        String error = args.getString("data");
        mTvTitle.setText(TextUtils.isEmpty(error) ? EMPTY_TEXT : error);

        playEnterAnimation(mRlRoot);

        // onMessage handles ACTION_CLOSE_ERROR by closing the dialog when that event arrives.
        registerEvent(ACTION_CLOSE_ERROR); // 自动关闭弹框
    }

    /**
     * When offline only a toast is shown. Otherwise a loading indicator appears, which both HTTP
     * callbacks hide, and the award request goes out with category 1 under REQUEST_OPEN while the
     * dialog stays open.
     */
    public void requestOpen() {
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }
        showLoading(true);
        new HttpRequest().setCallback(this)
                .setUrl(ApiUrls.FIGHTER_RECEIVE_AWARD_URL)
                .setRequestCode(REQUEST_OPEN)
                .addParam("category", "1")
                .send(this);
    }

    /**
     * Fades and scales the view in from 0 to full size over 500 ms. The set shares its
     * OvershootInterpolator with both children, so the scale briefly passes full size before it
     * settles.
     */
    public void playEnterAnimation(View v) {
        //缩放透明渐变动画，时长500ms
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alpha = AnimUtil.alpha(null, 0.0F, 1.0F);
        ScaleAnimation sAnim = AnimUtil.scale(null, 0.0F, 1.0F);
        set.addAnimation(alpha);
        set.addAnimation(sAnim);
        set.setRepeatMode(0);
        set.setDuration(500);
        set.setInterpolator(new OvershootInterpolator());
        v.startAnimation(set);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mBtnLevelPop:
                close(true);
                break;
            case R.id.mIvBg: // 背景点击事件
                close(true);
                break;
            case R.id.btn_exit: // 退出
                sendEvent(ACTION_EXIT, 0, null);
                close(true);
                break;
            case R.id.btn_retry: // 重试
                sendEvent(ACTION_RETRY, 0, null);
                close(true);
                break;
            case R.id.mBtnEveryDayDetermine: // 每日宝箱领取
                Logger2.onEvent("", "\u6bcf\u65e5\u6210\u957f\u5b9d\u7bb1\u6253\u5f00\u9886\u53d6\u6309\u94ae");
                sendEvent(12505, 0, null);
                close(true);// 关闭对话框
                break;
            case R.id.mBtnDetermine:
                Logger2.onEvent("", "");
                close(true);
                break;
            case R.id.mBtnGet: // 去获得按钮
                close(true);
                // Only the power case opens the task list, with kEntryFrag set to grow_pk; the
                // shield case only logs.
                if (dialogType == TYPE_SHIELD_DESC) {
                    Logger2.onEvent("", "\u62a4\u76fe\u5f39\u6846\u53bb\u83b7\u5f97\u6309\u94ae");
                } else if (dialogType == TYPE_POWER_DESC) {
                    Logger2.onEvent("", "\u4f53\u529b\u5f39\u6846\u53bb\u83b7\u5f97\u6309\u94ae");
                    new IntentBuilder(this, new ActTaskListFragment())
                            .put("kEntryFrag", "grow_pk")
                            .start();

                }
                break;
            case R.id.mBtnUpgrade: // 升级弹窗点击事件
                close(true);
                // When the star is not yet received (0), the upgrade dialog opens with the same
                // award serialized back to JSON.
                if (promoteAward.isReceivedStar == 0) {
                    show(TYPE_UPGRADE_DLG, this, JsonWrapper.toJsonString(promoteAward));
                }
                break;
            case R.id.mBtnOpen: // 打开宝箱
                requestOpen();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Builds the dialog through newInstance and starts it from the host page f.
     */
    public static void show(int type, PageHost f, String data) {
        f.startFragment(newInstance(type, f, data), 3);
    }

    /**
     * Stores the type under "type" and the data under "data", the keys that onCreateView and the
     * builders read.
     */
    public static GrowthDialogFragment newInstance(int type, PageHost f, String data) {
        GrowthDialogFragment d = new GrowthDialogFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putString("data", data);
        d.setArguments(b);
        return d;
    }

    /**
     * Sends event 12504 with 0, closing the pair opened in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sendEvent(12504, 0, null);// 隐藏
    }


    /**
     * Returning true consumes the back key, so the upgrade, upgrade description, daily box, reward
     * and error dialogs ignore it; other types use the base handling.
     */
    @Override
    public boolean onBackPressed() {
        // 这些弹框不允许返回关闭
        switch (dialogType) {
            case TYPE_DEFAULT:
                break;
            case TYPE_SHIELD_DESC:
                break;
            case TYPE_POWER_DESC:
                break;
            case TYPE_UPGRADE_DESC:
                return true;
            case TYPE_UPGRADE_DLG:
                return true;
            case TYPE_EVERYDAY_BOX:
                return true;
            case TYPE_EVERYDAY_REWARD:
                return true;
            case TYPE_ERROR:
                return true;
            case ACTION_EXIT:
                break;
            case ACTION_RETRY:
                break;
            case REQUEST_OPEN:
                break;
            default:
                break;
        }
        return super.onBackPressed();
    }

    /**
     * Loading is hidden on every failure. Only the open request shows the server message, or
     * EMPTY_TEXT when it is empty, and the dialog stays open.
     */
    @Override
    public void onHttpError(int type, int code, String msg, Throwable error) {
        hideLoading();// 取消显示加载中
        switch (type) {
            case REQUEST_OPEN:
                showToast(TextUtils.isEmpty(msg) ? EMPTY_TEXT : msg);
                break;
            default:
                break;
        }

    }

    /**
     * Switches on the response code: when it equals REQUEST_OPEN, this dialog closes and the
     * reward dialog opens with dailyBox serialized back to JSON.
     */
    @Override
    public boolean onHttpOK(String url, BaseResponse re) {
        hideLoading();// 取消显示加载中
        switch (re.code) {
            case REQUEST_OPEN:
                close(true);// 关闭对话框
                show(TYPE_EVERYDAY_REWARD, this, JsonWrapper.toJsonString(dailyBox));
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Closes on ACTION_CLOSE_ERROR, which buildError registers; other messages go to the base
     * class.
     */
    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case ACTION_CLOSE_ERROR:
                close(true);
                break;
            default:
                super.onMessage(what, arg1, obj);
                break;
        }
    }


}

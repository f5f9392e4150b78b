/*
 * Shows one of several activity-task popups, chosen by the integer type in its arguments and
 * filled from a JSON string stored under "data". onCreateView builds the view once and dispatches
 * on the type to an init method, which inflates a layout and parses the JSON into the matching
 * bean. onClick then closes the popup, opens a follow-up popup of another type, or sends one of
 * two HTTP requests. Results come back through onHttpOK and onHttpError keyed by request code, and
 * a successful reward claim reopens the dialog as TYPE_RANK_AWARD. The nickname grid's adapter
 * writes the chosen nickname into this dialog's fields, and submitNickName sends it from there.
 */
package com.telnevia.b2s.active;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.activetask.ActDlgBean;
import com.telnevia.b2s.bean.activetask.ActRankHeadBean;
import com.telnevia.b2s.bean.activetask.ActRankListBean;
import com.telnevia.b2s.bean.activetask.ActiveHomeBean;
import com.telnevia.b2s.bean.activetask.ActiveRankAwardBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.HomePopupFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class ActiveTaskDialog extends PageHost implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

    /**
     * These are the type codes that newInstance writes under "type". onCreateView builds a layout
     * only for the types it tests: TYPE_RESERVED_A and TYPE_RESERVED_E build none.
     * TYPE_RECEIVE_REQUEST and TYPE_NICKNAME_SUBMIT serve as HTTP request codes, and
     * TYPE_RANK_AWARD_STATE serves as an event code.
     */
    public static final int TYPE_RESERVED_A = 12200;

    /**
     * 体力值
     */
    public static final int TYPE_VITALITY = 12201;
    public static final int TYPE_SCHOOL_AWARD = 12202;
    public static final int TYPE_WEEK_AWARD = 12203;
    public static final int TYPE_RESERVED_E = 12204;
    public static final int TYPE_STAR = 12206;

    /**
     * 活动任务规则
     */
    public static final int TYPE_RULE = 12207;

    /**
     * 班级周排名
     */
    public static final int TYPE_CLASS_RANK = 12208;

    public static final int TYPE_RANK_AWARD = 12209;

    /**
     * 活动排名奖励, 领取请求
     */
    public static final int TYPE_RECEIVE_REQUEST = 12210;

    /**
     * 活动排名奖励, 提交昵称
     */
    public static final int TYPE_NICKNAME_SUBMIT = 12211;

    public static final int TYPE_RANK_AWARD_STATE = 12212;

    public static final int TYPE_DESC = 12213;

    /**
     * 体力值,血条盾,双图
     */
    public static final int TYPE_TWO_PIC = 12214;

    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;
    public static int MODE_THIRD = 3;

    /**
     * Static, so the value is shared by every instance of this class. onCreateView sets it, and
     * the init methods and onClick read it.
     */
    private static int currentType;
    private Bundle args;

    private String dataJson;
    /**
     * 班级(学校)排名奖励弹出对话框
     */
    private ActiveHomeBean.WeekActivitysAward weekAward;
    private CustomButton receiveButton;
    /**
     * Parsed only for TYPE_VITALITY. onClick checks it for a rank rise after confirmation.
     */
    private ActDlgBean actDlgBean;
    /**
     * Set only by the TYPE_RANK_AWARD branch of initMainDialog. onClick uses its isChange flag to
     * choose between submitting a nickname and closing.
     */
    private ActiveRankAwardBean rankAward;

    private ClickThrottle clickGuard = new ClickThrottle();

    private CustomTextView titleView;
    private CustomTextView descView;
    private CustomTextView classNameView;
    private RecycleImageView photoView;
    private ImageView photoBg;

    private LinearLayout dlgLayout;
    private ImageView activeIcon;

    private CustomTextView subTitleView;
    private LinearLayout ruleLayout;
    private CustomTextView ruleTitleView;

    /**
     * 班级昵称选择列表
     */
    private View nameListLayout;
    private GridView nameGrid;

    /**
     * Filled by ChangeNameAdapter when a grid name is tapped. An empty position means nothing is
     * chosen, and submitNickName then stops.
     */
    private String selectedNickPos = "";
    private String selectedNickName = "";
    private DisplayImageOptions displayOptions;
    /**
     * Indexed directly by a class ranking of 1 to 3: 1 is gold, 2 is silver and 3 is copper. Index
     * 0 repeats gold, so no offset is needed.
     */
    public static final int[] rankIcons = {R.drawable.icon_classranking_big_gold, R.drawable.icon_classranking_big_gold,
            R.drawable.icon_classranking_silver, R.drawable.icon_classranking_copper};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and kept in rootView, and later calls reuse it. With no
        // arguments, rootView is returned still null.
        if (rootView == null) {
            args = getArguments();
            if (args == null)
                return rootView;
            currentType = args.getInt("type");
            // TYPE_RANK_AWARD also goes to initMainDialog, which branches on currentType again to
            // fill the shared layout differently.
            if (currentType == TYPE_VITALITY || currentType == TYPE_WEEK_AWARD || currentType == TYPE_STAR) {
                initMainDialog(inflater);
            } else if(currentType == TYPE_TWO_PIC) {
                init2PicDialog(inflater);
            }else if (currentType == TYPE_SCHOOL_AWARD) {
                initSchoolAwardDialog(inflater);
            } else if (currentType == TYPE_RESERVED_E) {
                // 此类型不创建布局
            } else if (currentType == TYPE_RULE) {
                initRuleDialog(inflater);
            } else if (currentType == TYPE_CLASS_RANK) {
                initClassRankDialog(inflater);
            } else if(currentType == TYPE_RANK_AWARD) {
                initMainDialog(inflater);
            } else if(currentType == TYPE_DESC) {
                initDescDialog(inflater);
            }
        }
        return rootView;
    }

    private void initClassRankDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_acttask_list_class_dlg, null);
        titleView = (CustomTextView) findView(R.id.mTvTitle);
        descView = (CustomTextView) findView(R.id.mTvDesc);
        RecycleImageView classPhoto = (RecycleImageView) findView(R.id.riv_class_Photo);
        ImageView classFrame = (ImageView) findView(R.id.iv_class_frame);
        receiveButton = (CustomButton) findView(R.id.mBtnReceive);

        // This layout is shared with the school award dialog. Each init method shows its own photo
        // block and hides the other one.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_school_photo, View.GONE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_class_photo, View.VISIBLE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvClassName, View.GONE);

        dataJson = args.getString("data");
        ActRankHeadBean.AwardDialog awardDialog = JsonWrapper.fromJson(dataJson, ActRankHeadBean.AwardDialog.class);
        // The parsed bean is stored on the button. onClick checks the tag's type, and this bean
        // routes a tap to requestReceive.
        receiveButton.setTag(awardDialog);
        if (awardDialog != null) {
            titleView.setText("");
            String desc = String.format(getString(R.string.class_active_up), "" + awardDialog.ranking);
            descView.setText(desc);
            String url = awardDialog.avatar == null ? "" : awardDialog.avatar.path;
            classPhoto.init(url, displayOptions);
            // Rankings above 3 get no medal frame. For example, ranking 2 shows rankIcons[2], the
            // silver frame.
            if (awardDialog.ranking > 3) {
                classFrame.setVisibility(View.GONE);
            } else {
                classFrame.setVisibility(View.VISIBLE);
                classFrame.setImageResource(rankIcons[awardDialog.ranking]);
            }
        }
    }

    private void initRuleDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_active_rule_dlg, null);
        ruleLayout = (LinearLayout) findView(R.id.ll_rule_cont);
        ruleTitleView = (CustomTextView) findView(R.id.mTvTitle);

        dataJson = args.getString("data");
        ActRankListBean rankListBean = JsonWrapper.fromJson(dataJson, ActRankListBean.class);
        if (rankListBean == null)
            return;
        // Chooses the title by whether the list carries myInfo: present gives the class board
        // title, absent gives the school board title.
        String title = rankListBean.myInfo == null ? "学校榜规则说明" : "班级榜规则说明";
        ruleTitleView.setText(title);

        ArrayList<ActRankListBean.RuleBean> rules = rankListBean.regular;
        int ruleSize = rules == null ? 0 : rules.size();
        if (ruleSize == 0)
            return;
        // Existing children are removed only when there are rules to replace them. With no rules,
        // the layout is left as inflated.
        ruleLayout.removeAllViews();

        for (int i = 0; i < ruleSize; ++i) {
            ActRankListBean.RuleBean rule = rules.get(i);
            // Null rules are skipped. The numbers shown come from each rule's section field, not
            // its index.
            if (rule == null)
                continue;
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_active_rank_rule, null);
            TextView numView = (TextView) view.findViewById(R.id.tv_rule_num);
            TextView contView = (TextView) view.findViewById(R.id.tv_rule_cont);
            numView.setText(rule.section + "");
            setRuleText(rule.content, contView);

            ruleLayout.addView(view);
        }
    }

    /**
     * Colours the bracketed parts of a rule in 0xFFF4E023 and drops the brackets. For "Earn [5]
     * stars", the split on "]" gives "Earn [5" and " stars". The first piece splits on "[" into
     * plain "Earn " and coloured "5", and the second is appended plain. Text without "]" is
     * appended unchanged. Any exception during splitting appends the raw text to the builder.
     */
    private void setRuleText(String cont, TextView textView) {
        if (TextUtils.isEmpty(cont) || textView == null)
            return;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (cont.contains("]")) {
            try {
                String[] strs = cont.split("\\]");
                for (int i = 0; i < strs.length; i++) {
                    String str = strs[i];
                    if (str.contains("[")) {
                        String[] ss = str.split("\\[");
                        ssb.append(ss[0]);
                        AppUtils.appendColor(ssb, ss[1], 0xFFF4E023);
                    } else {
                        ssb.append(strs[i]);
                    }
                }
            } catch (Exception e) {
                ssb.append(cont);
            }

        } else {
            ssb.append(cont);
        }
        textView.setText(ssb);
    }

    private void initMainDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_acttask_list_dlg, null);
        dlgLayout = (LinearLayout) findView(R.id.mLlDlg);
        activeIcon = (ImageView) findView(R.id.mIvActive);
        descView = (CustomTextView) findView(R.id.mTvDesc);
        photoView = (RecycleImageView) findView(R.id.mIvPhoto);
        photoBg = (ImageView) findView(R.id.mIvPhotoBg);
        nameListLayout = findView(R.id.rl_name_list);
        nameGrid = (GridView) findView(R.id.gv_name_list);

        dataJson = args.getString("data");
        // Each type reads data differently. TYPE_STAR shows the raw string as the description,
        // while the others parse it into their bean type.
        if (currentType == TYPE_STAR) {
            activeIcon.setImageResource(R.drawable.ic_activetask_star);
            descView.setText(dataJson + "");
        } else if (currentType == TYPE_VITALITY) {
            actDlgBean = JsonWrapper.fromJson(dataJson, ActDlgBean.class);
            activeIcon.setImageResource(R.drawable.ic_alert_vitality);
            if(actDlgBean != null){
                descView.setText( ""+actDlgBean.activitys);
            }
        } else if (currentType == TYPE_WEEK_AWARD) {
            ActiveHomeBean.WeekActivitysAward award = JsonWrapper.fromJson(dataJson, ActiveHomeBean.WeekActivitysAward.class);
            // The week award replaces the activity icon with the avatar block. It keeps the
            // success row invisible, so the row still takes up its space.
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvActive, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_photo, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlGetSuccess, View.INVISIBLE);
            if (award != null) {
                descView.setText(award.copy);
                UserBean.updateAvatar(award.avatar, photoView, photoBg);
            }
        } else if(currentType == TYPE_RANK_AWARD) {
            rankAward = JsonWrapper.fromJson(dataJson, ActiveRankAwardBean.class);
            nameListLayout.setVisibility(View.GONE);
            // The state event is sent before the null check, so it goes out even when the data
            // fails to parse.
            sendEvent(TYPE_RANK_AWARD_STATE, 0, null);
            if(rankAward == null)
                return;
            descView.setText(rankAward.starNum + "");

            displayOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(200.0F));
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_photo, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvActive, View.VISIBLE);
            activeIcon.setImageResource(R.drawable.ic_activetask_star);

            int size = rankAward.classNickNames == null ? 0 : rankAward.classNickNames.size();
            // The nickname grid is shown only when renaming is allowed (isChange 1) and at least
            // one nickname exists. The previous choice is cleared first, so an old selection
            // cannot be submitted.
            if(rankAward.isChange == 1 && size > 0) {
                selectedNickPos = "";
                selectedNickName = "";
                nameListLayout.setVisibility(View.VISIBLE);
                ChangeNameAdapter adapter = new ChangeNameAdapter(rankAward.classNickNames);
                nameGrid.setAdapter(adapter);
            }
        }

        // Only the star and vitality dialogs animate in here. The week and rank award dialogs
        // appear without the animation.
        if(currentType == TYPE_STAR || currentType == TYPE_VITALITY){
            playEnterAnimation(dlgLayout);
        }
    }

    /**
     * 播放进入的缩放和透明动画
     */
    private void playEnterAnimation(View view) {
        // Passing true makes both animations share the set's interpolator. Alpha and scale both
        // run from 0 to 1 together over 500 ms, and the overshoot interpolator makes the view grow
        // past full size before settling.
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alphaAnim = AnimUtil.alpha(null, 0f, 1f);
        ScaleAnimation scaleAnim = AnimUtil.scale(null, 0f, 1f);
        set.addAnimation(alphaAnim);
        set.addAnimation(scaleAnim);
        set.setRepeatMode(0);
        set.setDuration(500);
        set.setInterpolator(new OvershootInterpolator());
        view.startAnimation(set);
    }

    private void initDescDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_acttask_list_desc, null);
    }

    private void init2PicDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.dlg_active_award_2pic, null);
        View powerLayout = rootView.findViewById(R.id.rl_power);
        LinearLayout dlgLayout = (LinearLayout) findView(R.id.mLlDlg);
        ImageView powerIcon = (ImageView) rootView.findViewById(R.id.iv_power);
        TextView powerView = (TextView) rootView.findViewById(R.id.tv_power_count);
        TextView activeView = (TextView) rootView.findViewById(R.id.tv_active_count);

        // The power row starts hidden and appears only when shield or strength is positive. Shield
        // wins when both are positive: shield 2 with strength 5 shows 2 and the shield icon.
        powerLayout.setVisibility(View.GONE);
        ActDlgBean bean = JsonWrapper.fromJson(args.getString("data"), ActDlgBean.class);
        if(bean != null) {
            activeView.setText("" + bean.activitys);
            if(bean.shield > 0){
                powerLayout.setVisibility(View.VISIBLE);
                powerView.setText(""+bean.shield);
                powerIcon.setImageResource(R.drawable.ic_alert_shield);
            }else if(bean.strength > 0){
                powerLayout.setVisibility(View.VISIBLE);
                powerView.setText(""+bean.strength);
                powerIcon.setImageResource(R.drawable.ic_alert_power);
            }
            // The entrance animation runs only when the data parsed.
            playEnterAnimation(dlgLayout);
        }
    }

    /**
     * 学校排名奖励弹出框
     */
    private void initSchoolAwardDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_acttask_list_class_dlg, null);
        titleView = (CustomTextView) findView(R.id.mTvTitle);
        descView = (CustomTextView) findView(R.id.mTvDesc);
        photoView = (RecycleImageView) findView(R.id.mIvPhoto);
        photoBg = (ImageView) findView(R.id.mIvPhotoBg);
        receiveButton = (CustomButton) findView(R.id.mBtnReceive);
        classNameView = (CustomTextView) findView(R.id.mTvClassName);

        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_school_photo, View.VISIBLE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_class_photo, View.GONE);

        dataJson = args.getString("data");
        weekAward = JsonWrapper.fromJson(dataJson, ActiveHomeBean.WeekActivitysAward.class);
        // Tagging the button with the award lets onClick reopen the data as a TYPE_WEEK_AWARD
        // dialog.
        receiveButton.setTag(weekAward);
        if (weekAward != null) {
            displayOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(200.0F));
            titleView.setText(weekAward.subTitle);
            descView.setText(weekAward.title);
            classNameView.setText(weekAward.className);

            int iconId = 0;
            // Categories 2, 3 and 4 map to the gold, silver and copper photos. Any other category
            // leaves iconId at 0.
            if (weekAward.category == 2) {
                iconId = R.drawable.ic_photo_gold;
            } else if (weekAward.category == 3) {
                iconId = R.drawable.ic_photo_silver;
            } else if (weekAward.category == 4) {
                iconId = R.drawable.ic_photo_copper;
            }
            photoView.init(iconId, displayOptions);
            UserBean.updateAvatarBg(weekAward.category, photoBg);
        }
    }

    private void initListDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.frag_acttask_list_dlg, null);
    }

    /**
     * 班级排名奖励领取请求
     */
    private void requestReceive() {
        // Checks connectivity before showing the loading state. onHttpOK or onHttpError hides it
        // again.
        if (!NetUtil.checkNet(getContext())) {
            showToast((Integer) R.string.net_connect_exception);
            return;
        }
        showLoading(true);
        new HttpRequest()
                .setRequestCode(TYPE_RECEIVE_REQUEST)
                .setUrl(ApiUrls.STUDENT_TASK_CLASS_WINNER_URL)
                .setCallback(this)
                .send(this);
    }

    /**
     * 提交选择的班级昵称
     */
    private void submitNickName() {
        // A nickname must have been tapped in the grid first, since the request sends only its
        // position.
        if(TextUtils.isEmpty(selectedNickPos)) {
            showToast("");
            return;
        }
        if (!NetUtil.checkNet(getContext())) {
            showToast((Integer) R.string.net_connect_exception);
            return;
        }
        showLoading(true);
        new HttpRequest()
                .setRequestCode(TYPE_NICKNAME_SUBMIT)
                .setUrl(ApiUrls.STUDENT_TASK_CHANGE_CLASS_NICK_NAME_URL)
                .addParam("nickNamePos", selectedNickPos)
                .setCallback(this)
                .send(this);
    }

    /*******************
     * 事件
     ********************/
    @Override
    public void onClick(View v) {
        // Taps that arrive too soon after the previous one are ignored, so one press cannot send a
        // request or open a dialog twice.
        if (clickGuard.isFastClick())
            return;

        int id = v.getId();
        // btn_ok and mBtnOk only close the dialog.
        if (id == R.id.btn_ok || id == R.id.mBtnOk) {
            close(true);
        }else if(id == R.id.mBtnConfirm) {
            if(currentType == TYPE_RANK_AWARD) {
                // 排名奖励对话框
                if(rankAward != null && rankAward.isChange==1) {
                    // 昵称修改
                    submitNickName();
                } else {
                    // 退出
                    close(true);
                }
            } else {
                close(true);
                // The popup closes first. A week award then also sends event 12104, and a vitality
                // dialog whose data reports a rank rise opens ActiveRankFragment with that data
                // serialised back to JSON.
                if(currentType==TYPE_WEEK_AWARD){
                    sendEvent(12104, 0, null);
                }
                if(actDlgBean != null && actDlgBean.isUpRankNum==1){
                    log("名次上升，显示动画页面 >>> ");
                    new PageHost.IntentBuilder(this, new ActiveRankFragment())
                            .put("data",  JsonWrapper.toJsonString(actDlgBean))
                            .start();
                }
            }
        } else if (id == R.id.mBtnReceive) {
            // 执行领取奖励的请求
            Object obj = v.getTag();
            // The button's tag, set by whichever init method built the view, decides the action. A
            // week award closes this popup and reopens it as TYPE_WEEK_AWARD with the same data,
            // while a class award dialog starts the claim request.
            if (obj instanceof ActiveHomeBean.WeekActivitysAward) {
                Logger2.onEvent("","");
                ActiveHomeBean.WeekActivitysAward award = (ActiveHomeBean.WeekActivitysAward) obj;
                close(true);
                showDialog(ActiveTaskDialog.TYPE_WEEK_AWARD, this, JsonWrapper.toJsonString(award));
            } else if (obj instanceof ActRankHeadBean.AwardDialog) {
                ActRankHeadBean.AwardDialog dialog = (ActRankHeadBean.AwardDialog) obj;
                requestReceive();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onHttpError(int requestId, int statusCode, String respString, Throwable e) {
        // The loading state started by either request is hidden whatever the outcome.
        hideLoading();
        // A failed claim shows the response text and closes the dialog. A failed nickname submit
        // leaves it open, so another name can be picked and sent.
        if (requestId == TYPE_RECEIVE_REQUEST) {
            // 请求领取排名奖励
            String msg = TextUtils.isEmpty(respString) ? "" : respString;
            showToast(msg);
            close(true);
        } else if(requestId == TYPE_NICKNAME_SUBMIT) {
            // 修改昵称
            String msg = TextUtils.isEmpty(respString) ? "" : respString;
            showToast(msg);
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        // Branches on response.code, matched against the two request codes used when sending.
        switch (response.code) {
            case TYPE_RECEIVE_REQUEST:
                // 请求领取排名奖励
                ActiveRankAwardBean dialog = response.getBean(ActiveRankAwardBean.class, "data");
                if(dialog != null) {
                    // A successful claim closes this dialog, clears the nickname choice, and opens
                    // a TYPE_RANK_AWARD dialog with the returned bean.
                    close(true);
                    selectedNickPos = "";
                    selectedNickName = "";
                    showDialog(TYPE_RANK_AWARD, this, JsonWrapper.toJsonString(dialog));
                } else {
                    showToast("");
                }
                break;
            case TYPE_NICKNAME_SUBMIT:
                // 提交昵称
                showToast("");
                // The chosen name is sent with event 12312 before the dialog closes.
                sendEvent(12312, 0, selectedNickName);
                close(true);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    public static void showDialog(int type, PageHost host, String dataJson) {
        host.startFragment(ActiveTaskDialog.newInstance(type, host, dataJson), 3);
    }

    public static ActiveTaskDialog newInstance(int type, PageHost host, String dataJson) {
        ActiveTaskDialog frag = new ActiveTaskDialog();
        Bundle args = null;
        // Under a HomePopupFragment host, the host's own argument Bundle is reused, so type and
        // data are also written into that bundle. Other hosts get a fresh Bundle.
        if (host instanceof HomePopupFragment) {
            args = host.getArguments();
        } else {
            args = new Bundle();
        }
        args.putInt("type", type);
        args.putString("data", dataJson);
        frag.setArguments(args);
        return frag;
    }

    public class ChangeNameAdapter extends BaseAdapter {
        private ArrayList<ActiveRankAwardBean.ClassNickBean> nickNames = null;
        /**
         * -1 means no name is selected. bindData marks a row selected only when its position
         * equals this value.
         */
        private int selectedIndex = -1;

        public ChangeNameAdapter(ArrayList<ActiveRankAwardBean.ClassNickBean> nickNames) {
            this.nickNames = nickNames;
        }

        @Override
        public int getCount() {
            return nickNames == null ? 0 : nickNames.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            NameItemHolder holder = null;
            if(convertView == null) {
                convertView = View.inflate(rootView.getContext(), R.layout.item_active_change_name, null);
                holder = new NameItemHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NameItemHolder) convertView.getTag();
            }
            holder.bindData(position);
            return convertView;
        }

        class NameItemHolder implements View.OnClickListener {
            private CustomTextView nameView;

            public void bindViews(View convertView) {
                nameView = (CustomTextView) convertView.findViewById(R.id.tv_name);
                nameView.setOnClickListener(this);
            }

            public void bindData(int position) {
                ActiveRankAwardBean.ClassNickBean bean = nickNames.get(position);
                // The position and bean are kept as tags on the name view, so the click handler,
                // which receives only the view, can read them back.
                nameView.setTag(R.id.tag_first, position);
                nameView.setTag(R.id.tag_second, bean);
                nameView.setText(bean.name);
                nameView.setSelected(selectedIndex == position);
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();
                if(id == R.id.tv_name) {
                    // 名字点击
                    Object obj = view.getTag(R.id.tag_first);
                    Object bean = view.getTag(R.id.tag_second);
                    if(obj instanceof Integer
                            && bean instanceof ActiveRankAwardBean.ClassNickBean) {
                        // Records the selection and redraws the grid so that only the tapped name
                        // appears selected. Its pos and name go into the outer dialog fields,
                        // which submitNickName and the success event read.
                        selectedIndex = (Integer) obj;
                        notifyDataSetChanged();
                        ActiveRankAwardBean.ClassNickBean tmp = (ActiveRankAwardBean.ClassNickBean) bean;
                        selectedNickPos = tmp.pos;
                        selectedNickName = tmp.name;
                    }
                }
            }
        }
    }
}

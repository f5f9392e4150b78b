/*
 * Shows a teacher one homework or test task. loadTaskInfo fetches the task named by the "id"
 * argument, and onHttpOK fills in the totals, a class list and the student list of the selected
 * class. All four request kinds report back through this fragment's onHttpOK and onHttpError and
 * are told apart by the REQ_ codes; award requests also carry a row key. taskType picks the
 * attendance/practice layout (1, 2) or the test/score layout (3, 4) for the headers and every row;
 * it comes first from the "type" argument and is then replaced by the server's value. From the
 * screen a teacher can give flags before the server confirms them, send reminders, and mark the
 * task checked.
 */
package com.telnevia.b2s.teacher;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TestWorkBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StatConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.PageHost;
import app.frame.ViewHelper;
import z.store.ConfigStore;

public class TeacherWorkFragment extends BaseTitleFragment implements View.OnTouchListener, PopupWindow.OnDismissListener,
        ListConstants, StatConstants, HttpRequest.HttpCallback, ApiCodes {

    private TextView mTvTotalPerson;
    private TextView mTvTotalPrecent;
    private TextView mTvCheck;
    private TextView mTvNotify;
    private ListView mLvClass;
    private ListView mLvDesc;

    private CompositeAdapter mClassAdapter;
    private ClassListAdapter mClassListener;
    private PopupWindow mAttendPop;
    private DescAdapter mDescAdapter;

    /**
     * Students of the class at mClassIndex; the row adapter reads this field directly. It stays
     * null until the task info arrives, so no rows exist before then.
     */
    private ArrayList<TestWorkBean.HomeWorkDesc> mStuList;
    /**
     * Every row an award was sent for, kept in send order and never removed, so a row's index can
     * travel inside the award request id and be found again on failure.
     */
    private ArrayList<TestWorkBean.HomeWorkDesc> mAwardDescs = new ArrayList<>();
    private String mTaskId;
    private PopupWindow popGuide;

    private TestWorkBean mTestWorkBean;
    /**
     * Selected class position. It is not reset when the task info is loaded again, so a reload
     * keeps showing the same class.
     */
    private int mClassIndex = 0;
    private View mAwardDialogView;
    private View mEmptyView;
    private View mNetErrorView;
    /**
     * Becomes true once any flag area is tapped in this session. After that, the check button
     * confirms at once instead of first showing the award prompt.
     */
    private boolean hasMold = false;
    /**
     * Mirrors the "isShow" value under the "gift" config key, so that value is written at most
     * once per instance.
     */
    private boolean hasOpen = false;
    private View attendPop;
    /**
     * 1 or 2 means attendance and practice; 3 or 4 means test and score. Any other value leaves
     * the layouts as inflated.
     */
    private int taskType = 0;
    /**
     * Request ids share one callback. The award id keeps its id in the low 16 bits and the row
     * key above them, so every id here must stay below 65536 to be recovered with & 0xffff.
     */
    public static final int REQ_SUBMIT_BASE = 8400;
    public static final int REQ_TASK_INFO = REQ_SUBMIT_BASE + 1;
    public static final int REQ_AWARD_FLAG = REQ_SUBMIT_BASE + 2;
    public static final int REQ_REMIND = REQ_SUBMIT_BASE + 3;
    public static final int REQ_CHECK = REQ_SUBMIT_BASE + 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept by the fragment, so inflating, reading arguments and the first load
        // happen only once per instance; later calls return the same view without reloading.
        if (rootView == null) {
            Logger2.onEvent("老师检查作业", "进入");
            rootView = inflater.inflate(R.layout.frag_test_work, null);
            setPageName("检查作业界面");
            initViews();
            initData();
        }

        return rootView;
    }

    private void initViews() {
        mTvTotalPerson = (TextView) findView(R.id.mTvTotalPerson);
        mTvTotalPrecent = (TextView) findView(R.id.mTvTotalPrecent);
        mLvClass = (ListView) findView(R.id.mLvClass);
        mLvDesc = (ListView) findView(R.id.mLvDesc);
        mTvCheck = (TextView) findView(R.id.mTvCheck);
        mTvNotify = (TextView) findView(R.id.mTvNotify);
        mNetErrorView = findView(R.id.mRlNetError);
        mEmptyView = findView(R.id.mLlNull);
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTaskId = bundle.getString("id");
            taskType = bundle.getInt("type");
        }
        // The composite adapter holds one group, the class list. Class taps come back through
        // onMessage.
        mClassAdapter = new CompositeAdapter();
        mClassListener = new ClassListAdapter(this, 0);
        mClassAdapter.addGroup(mClassListener);
        mDescAdapter = new DescAdapter();

        mLvClass.setAdapter(mClassAdapter);
        mLvDesc.setAdapter(mDescAdapter);
        // While mStuList is null or empty, the list shows the empty view in its place.
        mLvDesc.setEmptyView(mEmptyView);

        // The content and the bottom bar stay hidden until onHttpOK has filled them with task
        // data.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlContainer, View.GONE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlBottom, View.GONE);

        ConfigStore.ConfigKey store = new ConfigStore.ConfigKey("gift");
        hasOpen = store.getBoolean("isShow");

        loadTaskInfo();
    }

    private void loadTaskInfo() {
        // The loading indicator is cleared by hideLoading at the start of both callbacks, whatever
        // the outcome.
        showLoading(true);
        HttpRequest request = new HttpRequest().setRequestCode(REQ_TASK_INFO);
        request.setCallback(this).setUrl(ApiUrls.TEACHER_CHECK_HOMEWORK_URL);
        request.addParam("taskId", mTaskId).send(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:// 返回键
                Logger2.onEvent("老师检查作业", "返回");
                close(true);
                break;
            case R.id.mTvCheck:// 检查作业
                Logger2.onEvent("老师检查作业", "检查作业");
                // A checked task only gets a toast. Otherwise, if no flag has been tapped yet, the
                // prompt asking about awards comes first and the check is sent from its "done"
                // button.
                if (mTestWorkBean != null && mTestWorkBean.isCheck == 1) {
                    showToast("已完成练习检查");
                } else {
                    if (hasMold) {
                        confirmCheck();
                    } else {
                        showAwardDialog(true);
                    }
                }

                break;
            case R.id.mTvNotify:// 提醒做作业
                // The toast is shown before the request is sent and whatever the result; only
                // success also disables the button through notifyState.
                showToast("已给未完成练习的学生发送提醒");
                Logger2.onEvent("老师检查作业", "提醒做作业");
                remindStudents();
                break;
            case R.id.mBtnOk:// 去奖励
                // Only closes the prompt, leaving the teacher on the list to hand out flags; no
                // check request is sent.
                showAwardDialog(false);
                break;
            case R.id.mBtnCancel:// 已完成
                // The check request goes out and the prompt is closed at the same time; the result
                // arrives later in onHttpOK or onHttpError.
                confirmCheck();
                showAwardDialog(false);
                break;
            case R.id.right:// 练习内容
                new PageHost.IntentBuilder(this, new TestContentFragment()).put("id", mTaskId).put("data", taskType).start();
                break;
            case R.id.mRlNetError:
                // Tapping the error view retries the load and hides the view; onHttpError shows it
                // again if this attempt also fails.
                loadTaskInfo();
                mNetErrorView.setVisibility(View.GONE);
                break;
            case R.id.rl_guide_root:
                // The guide is dropped after dismissal, so a later showTeacherGuide would build a
                // new one.
                if (null != popGuide && popGuide.isShowing()) {
                    popGuide.dismiss();
                    popGuide = null;
                }
                break;
        }
    }

    @Override
    public void onMessage(int pId, int position, Object o) {
        switch (pId) {
            case 7821:
                // For message 7821, position is used as the class index. The class list is redrawn
                // with the new selection, and the student list is switched to that class's
                // students.
                mClassIndex = position;
                mClassAdapter.notifyDataSetChanged();
                mStuList = mTestWorkBean.list.get(mClassIndex).stuList;
                mDescAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void showAwardDialog(boolean isShow) {
        // The prompt view is inflated once and reused. It is attached over the root for showing
        // and detached for hiding, and onBackPressed uses its parent to tell whether it is
        // showing.
        if (mAwardDialogView == null) {
            mAwardDialogView = View.inflate(rootView.getContext(), R.layout.frag_new_version, null);
        }

        if (!isShow) {
            // Hiding passes a null parent and null layout params to attachView.
            ViewHelper.ViewUtil.attachView(mAwardDialogView, null, null);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewHelper.ViewUtil.setText(mAwardDialogView, R.id.mTvContent, "您还没有给表现优秀的学生奖励过小红旗");
            ViewHelper.ViewUtil.setText(mAwardDialogView, R.id.mBtnCancel, "已完成");
            ViewHelper.ViewUtil.setText(mAwardDialogView, R.id.mBtnOk, "去奖励");
            ViewHelper.ViewUtil.setText(mAwardDialogView, R.id.mTvTitle, "提示");
            ViewHelper.ViewUtil.attachView(mAwardDialogView, (ViewGroup) rootView, lp);
        }
    }

    private void showCheckState() {
        mTvCheck.setSelected(true);
        mTvCheck.setText("已检查");
    }

    private void notifyState() {
        mTvNotify.setSelected(true);
        mTvNotify.setText("已提醒");
        mTvNotify.setEnabled(false);
    }

    private void showAttendPop(View anchor) {
        // The popup is built once and reused for every student name. Its content's touch listener
        // is onTouch, which dismisses it on any touch.
        if (null == mAttendPop) {
            attendPop = View.inflate(getActivity(), R.layout.item_popwin_test_work, null);
            TextView textView = (TextView) attendPop.findViewById(R.id.tv_paly_hide);
            textView.setText("该学生在求奖励");
            mAttendPop = new PopupWindow(attendPop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mAttendPop.setOutsideTouchable(true);
            attendPop.setOnTouchListener(this);
        }
        // The x offset is half the anchor width minus dpToPx(100) / 2, plus dpToPx(8). For
        // example, with a 300-pixel anchor, dpToPx(100) = 300 and dpToPx(8) = 24, the offset is
        // 150 - 150 + 24 = 24.
        mAttendPop.showAsDropDown(anchor, anchor.getWidth() / 2 - screen.dpToPx(100.0F) / 2 + screen.dpToPx(8.0F), 0);
    }

    private void showTeacherGuide() {
        if (rootView == null) {
            return;
        }
        // A focusable, full-screen popup that is placed at the top-left of mLvDesc's window. It
        // closes only through the rl_guide_root click in onClick.
        if (null == popGuide) {
            View view = View.inflate(getContext(), R.layout.guide_testwork, null);
            view.findViewById(R.id.rl_guide_root).setOnClickListener(this);
            popGuide = new PopupWindow(view);
            popGuide.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popGuide.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popGuide.setFocusable(true);
        }
        popGuide.showAtLocation(mLvDesc, Gravity.NO_GRAVITY, 0, 0);
        popGuide.update();
    }

    public class DescAdapter extends BaseAdapter {

        /**
         * The passed list is ignored: rows always come from mStuList, so this only asks the list
         * to redraw.
         */
        public void setData(ArrayList<TestWorkBean.HomeWorkDesc> datas) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which lets the empty view show before the first
            // load.
            return mStuList == null ? 0 : mStuList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            DescViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_test_work_desc, null);
                holder = new DescViewHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DescViewHolder) convertView.getTag();
            }
            // Recycled rows keep the column layout chosen in bindViews and only get their data
            // rebound here.
            holder.bind(position, mStuList.get(position));
            return convertView;
        }
    }

    /**
     * Holds one row's views along with the student and position it was last bound to, so the click
     * handler acts on the row as currently shown.
     */
    public class DescViewHolder implements View.OnClickListener {
        public View view_line;
        private TextView mTvStuName, mTvType3, mTvFlag, mTvAttendStatus;
        private View mIvType2, rl_type2, mIvFlag, iv_excellent_tag;
        private View mLlFlag;
        private TestWorkBean.HomeWorkDesc desc;
        private int position;

        public void bindViews(View itemView) {
            mIvType2 = itemView.findViewById(R.id.mIvType2);
            rl_type2 = itemView.findViewById(R.id.rl_type2);
            mIvFlag = itemView.findViewById(R.id.mIvFlag);
            mTvAttendStatus = (TextView) itemView.findViewById(R.id.tv_attend_status);
            mTvStuName = (TextView) itemView.findViewById(R.id.mTvStuName);
            mTvType3 = (TextView) itemView.findViewById(R.id.mTvType3);
            mTvFlag = (TextView) itemView.findViewById(R.id.mTvFlag);
            iv_excellent_tag = itemView.findViewById(R.id.iv_excellent_tag);
            view_line = itemView.findViewById(R.id.view_line);
            mLlFlag = itemView.findViewById(R.id.mLlFlag);
            mLlFlag.setOnClickListener(this);
            mTvStuName.setOnClickListener(this);
            mTvType3.setOnClickListener(this);

            // The column layout is fixed when a row is first inflated. Rows exist only after
            // onHttpOK has set taskType and mStuList, so the server's type is the one used here.
            if (taskType == 1 || taskType == 2) {
                //出席和练习
                mTvType3.setVisibility(TextView.VISIBLE);
                mTvAttendStatus.setVisibility(View.VISIBLE);
                view_line.setVisibility(View.VISIBLE);
                rl_type2.setVisibility(View.GONE);
            } else if (taskType == 3 || taskType == 4) {
                //测评和得分
                mTvType3.setVisibility(TextView.VISIBLE);
                mTvAttendStatus.setVisibility(View.GONE);
                rl_type2.setVisibility(View.VISIBLE);
                iv_excellent_tag.setVisibility(View.GONE);
                view_line.setVisibility(View.GONE);
            }
        }

        public void bind(int position, TestWorkBean.HomeWorkDesc desc) {
            this.desc = desc;
            this.position = position;
            mTvStuName.setText(desc.name);
            // The flag icon, count and tap area all show the selected state when the student has
            // already been awarded.
            mIvFlag.setSelected(desc.isAward == 1);
            mTvFlag.setSelected(desc.isAward == 1);
            mLlFlag.setSelected(desc.isAward == 1);
            mTvFlag.setText(desc.flag + "");
            boolean isSelected = false;
            if (taskType == 1 || taskType == 2) {
                // The gift icon after the name marks a student asking for a flag; tapping the name
                // then opens the popup.
                int resId = desc.isAskFlag == 1 ? R.drawable.icon_gift : 0;
                mTvStuName.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                isSelected = desc.isAttend == 1;
                mIvType2.setSelected(isSelected);
                mTvAttendStatus.setText(isSelected ? "已出席" : "未出席");

                isSelected = desc.isDoHomework == 1;
                // Selected state and grey text mark an unfinished exercise. Finished ones get dark
                // text and an arrow, because only those open the detail page when tapped.
                mTvType3.setSelected(desc.isDoHomework == 0);
                mTvType3.setText(isSelected ? "已完成" : "未完成");
                mTvType3.setTextColor(desc.isDoHomework == 0 ? 0xFF999999 : 0xFF333333);
                int arrowRes = desc.isDoHomework == 0 ? 0 : R.drawable.ic_arrow;
                mTvType3.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowRes, 0);

                // The flag area is shown when the student attended or did the homework, and hidden
                // only when both values are zero.
                boolean isShow = desc.isAttend != 0 || desc.isDoHomework != 0;
                mLlFlag.setVisibility(isShow ? View.VISIBLE : View.GONE);
                // The first time any row of an asking student is bound, "isShow" is saved as true
                // under "gift". hasOpen then stops further writes.
                if (!hasOpen && desc.isAskFlag == 1) {
                    ConfigStore.ConfigKey store = new ConfigStore.ConfigKey("gift");
                    store.putBoolean("isShow", true);
                    store.save(true);
                    hasOpen = true;
                }

                iv_excellent_tag.setVisibility(desc.fineTag == 1 ? View.VISIBLE : View.GONE);
            } else if (taskType == 3 || taskType == 4) {
                mTvStuName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // For tests, a score appears only when the exam was taken; otherwise the row shows
                // "--" and no flag area.
                isSelected = desc.isDoExam == 1;

                mIvType2.setSelected(isSelected);
                mTvType3.setSelected(true);
                mTvType3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mTvType3.setText(isSelected ? desc.score + "" : "--");
                mLlFlag.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mLlFlag:
                    Logger2.onEvent("老师检查作业", "送小红旗");
                    if (!hasMold) {
                        hasMold = true;
                    }
                    // An awarded row only gets a toast, so one row never gets a second award
                    // request.
                    if (desc.isAward == 1) {
                        showToast("您已奖励过小红旗");
                    } else {
                        // The row is updated before the server replies. If the request fails,
                        // onHttpError uses the row key packed in the request id to undo isAward
                        // and flag. sendAward returns false only when offline, and then nothing
                        // changes.
                        if (sendAward(desc.uid, position)) {
                            desc.isAward = 1;
                            desc.flag++;
                            mDescAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case R.id.mTvStuName:
                    // The popup opens only for students flagged as asking for an award.
                    if (desc.isAskFlag == 1) {
                        showAttendPop(v);
                    }
                    break;
                case R.id.mTvType3:
                    // The detail page gets the student's uid as "id", the task id as "data", and
                    // the name.
                    if (desc.isDoHomework == 1) {
                        Logger2.onEvent("老师检查作业", "查看练习");
                        new PageHost.IntentBuilder(TeacherWorkFragment.this, new TeacherHomeworkFragment())
                                .put("id", desc.uid)
                                .put("data", mTaskId)
                                .put("name", desc.name)
                                .start();
                    }
                    break;
            }
        }
    }

    private boolean sendAward(String uid, int pos) {
        // A network type of 0 is treated as offline. The row stays untouched and no key is used
        // up.
        if (NetLis.getNetType(rootView.getContext()) == 0) {
            showToast("网络连接失败,请检查您的网络");
            return false;
        }
        // the key of the remembered row is carried in the upper 16 bits of the request id
        int key = mAwardDescs.size();
        // The row object itself is stored, so a later rollback changes the right student even
        // after the teacher has switched classes.
        mAwardDescs.add(mStuList.get(pos));
        HttpRequest request = new HttpRequest().setRequestCode((key << 16) | REQ_AWARD_FLAG);
        // For example, key 3 gives id (3 << 16) | 8402 = 205010. 205010 & 0xffff = 8402 and 205010
        // >> 16 = 3. Keys must stay below 32768 or the id turns negative.
        request.setUrl(ApiUrls.REWARD_RED_FLAG_BY_TEACHER_URL).setCallback(this);
        request.addParam("taskId", mTaskId).addParam("studentId", uid).send(this);

        return true;
    }

    @Override
    public void onHttpError(int requestId, int errorType, String message, Throwable e) {
        // Loading is hidden first for every failure, including award failures, which never showed
        // it.
        hideLoading();
        switch (requestId) {
            case REQ_TASK_INFO:
                // The error view covers the page until it is tapped, which reloads.
                mNetErrorView.setVisibility(View.VISIBLE);
                break;
            case REQ_REMIND:
                showToast("提醒做练习失败,请检查您的网络");
                break;
            case REQ_CHECK:
                showToast("检查练习失败,请检查您的网络");
                break;
            default:
                if ((requestId & 0xffff) == REQ_AWARD_FLAG) {
                    // The shift recovers the row key and gives back the object stored by
                    // sendAward. The award and the count it added in onClick are then reverted.
                    TestWorkBean.HomeWorkDesc awardDesc = mAwardDescs.get(requestId >> 16);
                    showToast("奖励小红旗失败,请检查您的网络");
                    awardDesc.isAward = 0;
                    awardDesc.flag--;
                    mDescAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse obj) {
        hideLoading();
        // Replies are dispatched on obj.code, compared with the same REQ_ constants. Award replies
        // match no case here, so the row changed in onClick is simply kept.
        switch (obj.code) {
            case REQ_TASK_INFO:
                mTestWorkBean = obj.getBean(TestWorkBean.class, new String[]{"data"});
                // The server's type replaces the one from the arguments and drives the headers,
                // the title, the rows and the guide.
                taskType = mTestWorkBean.taskType;
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlContainer, View.VISIBLE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlBottom, View.VISIBLE);
                if (taskType == 1 || taskType == 2) {//出席和练习
                    ViewHelper.ViewUtil.setText(rootView, R.id.mTvType2, "出席");
                    ViewHelper.ViewUtil.setText(rootView, R.id.mTvType3, "练习");
                    // Only the test layout shows the second column header; the practice layout
                    // hides it.
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvType2, View.GONE);
                } else if (taskType == 3 || taskType == 4) {//测评和得分
                    ViewHelper.ViewUtil.setText(rootView, R.id.mTvType2, "测评");
                    ViewHelper.ViewUtil.setText(rootView, R.id.mTvType3, "得分");
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvType2, View.VISIBLE);
                }

                setTitles("", (taskType == 1 || taskType == 2) ? "检查练习" : "检查测评", "练习内容");

                // These flags turn the buttons into their done state right after loading, so an
                // earlier check or reminder is visible.
                if (mTestWorkBean.isCheck == 1) {
                    showCheckState();
                }
                if (mTestWorkBean.isRemind == 1) {
                    notifyState();
                }

                // For example, finishNum 12 and totalNum 30 show "12/30", and finishRate 40 shows
                // "40%".
                mTvTotalPerson.setText(mTestWorkBean.finishNum + "/" + mTestWorkBean.totalNum);
                mTvTotalPrecent.setText(mTestWorkBean.finishRate + "%");

                ArrayList<Long> groupIds = mClassAdapter.getItemIds();
                // The class items are handed to the group together with the ids the composite
                // adapter currently reports.
                mClassListener.addItems(groupIds, mTestWorkBean.list, null);

                mClassAdapter.notifyDataSetChanged();

                // With no classes, mStuList keeps its previous value and the student list is not
                // refreshed.
                if (null != mTestWorkBean.list && mTestWorkBean.list.size() > 0) {
                    mStuList = mTestWorkBean.list.get(mClassIndex).stuList;

                    mDescAdapter.notifyDataSetChanged();
                }

                // The guide is shown for practice tasks only, once per stored "showTeaGuide" flag;
                // the flag is saved before the guide is shown.
                if (!ConfigStore.PrefsStore.getBoolean("showTeaGuide", "isShow") && (taskType == 1 || taskType == 2)) {
                    ConfigStore.PrefsStore.putBoolean("showTeaGuide", "isShow", true);
                    showTeacherGuide();
                }

                break;
            case REQ_REMIND:
                notifyState();
                break;
            case REQ_CHECK:
                showCheckState();
                showToast("已完成练习检查");
                // Marking the bean as checked makes later taps on the check button toast instead
                // of sending another request.
                mTestWorkBean.isCheck = 1;
                break;
        }

        return false;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the popup content closes it. Returning false leaves the event to other
        // handlers.
        if (mAttendPop != null && mAttendPop.isShowing()) {
            mAttendPop.dismiss();
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the name popup, then the award prompt. Only when neither is showing
        // does it fall through to default handling by returning false.
        if (mAttendPop != null && mAttendPop.isShowing()) {
            mAttendPop.dismiss();
            return true;
        }
        if (mAwardDialogView != null && mAwardDialogView.getParent() != null) {
            showAwardDialog(false);
            return true;
        }

        return false;
    }

    private void remindStudents() {
        showLoading(true);
        HttpRequest request = new HttpRequest().setRequestCode(REQ_REMIND);
        request.setUrl(ApiUrls.TEACHER_REMIND_HOMEWORK_URL).setCallback(this);
        request.addParam("taskId", mTaskId).send(this);
    }

    private void confirmCheck() {
        showLoading(true);
        HttpRequest request = new HttpRequest().setRequestCode(REQ_CHECK);
        request.setUrl(ApiUrls.TEACHER_DO_CHECK_HOMEWORK_URL).setCallback(this);
        request.addParam("taskId", mTaskId).send(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the base teardown, event 7801 is posted through sendEvent with no payload.
        sendEvent(7801, 0, null);
    }
}

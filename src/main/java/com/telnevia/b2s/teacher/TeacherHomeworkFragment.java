/*
 * Shows a teacher one student's practice items for a task. Arguments supply the task and student
 * ids. A network check then either shows the error panel or posts a request, and the HTTP
 * callbacks fill the shared homeworkList that the inner adapter reads. Each row is drawn by a view
 * holder that picks labels, scores and badges by category, done status and grade. Tapping a
 * finished row opens a page chosen by its category, and tapping either error text repeats the
 * request.
 */
package com.telnevia.b2s.teacher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.teacher.StuHomeWorkBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.dub.PersonDubTeaFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.List;

import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class TeacherHomeworkFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants,
        HttpRequest.HttpCallback, ApiCodes {
    private ListView listView;
    private HomeworkAdapter adapter;
    private TextView titleView, backView;
    private View errorLayout;
    private TextView errorTitle;
    private TextView errorHint;
    private String homeworkId;
    private String taskId;
    private String studentName;
    /**
     * Set only by onHttpOK and null until the first successful reply, which the adapter treats as
     * an empty list.
     */
    private List<StuHomeWorkBean> homeworkList;
    private TextView dateText;

    /**
     * Built once in initViews and shared by every row's cover image.
     */
    public DisplayImageOptions imageOptions = null;
    private static final String statPageName = "老师作业列表";
    /**
     * Indexed by fineType 1 to 3, the only values bind displays; fineType 2, for example, shows 良好
     * (good).
     */
    public static final String[] statusLabels = {"", "优秀", "良好", "待提高"};
    /**
     * Indexed by category 1 to 4 together with typeBackgrounds, so both arrays must keep the same
     * order.
     */
    public static final String[] typeLabels = {"练习", "随堂练习", "提升练习", "微信练习", "配音练习"};
    public static final int[] typeBackgrounds = {R.drawable.bg_rectangle_blue, R.drawable.bg_rectangle_blue,
            R.drawable.bg_rectangle_yellow3, R.drawable.bg_rectangle_greed2, R.drawable.bg_rectangle_blue_54dac9};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and loaded only once; later calls return the cached view without
        // re-reading arguments or requesting again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_homework_list, null);
            setPageName("老师查看作业列表");
            initViews();
            loadArguments();
        }
        return rootView;
    }

    private void initViews() {
        Logger2.onEvent(statPageName, "进入");
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default_transparent, DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), 0, 0);
        titleView = (TextView) findView(R.id.tv_title);
        backView = (TextView) findView(R.id.tv_left);

        errorLayout = findView(R.id.layout_error);
        errorTitle = (TextView) errorLayout.findViewById(R.id.tv_error_content1);
        errorHint = (TextView) errorLayout.findViewById(R.id.tv_error_content2);
        errorTitle.setTextColor(0xff333333);
        errorHint.setTextColor(0xff333333);

        listView = (ListView) findView(R.id.lv_homework);
        adapter = new HomeworkAdapter();
        dateText = (TextView) findView(R.id.tv_date);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // The id argument is the student's id: it is sent as stuId and forwarded as studentId
            // or viewUserId when a row is opened.
            homeworkId = args.getString("id");
            // taskId
            taskId = args.getString("data");
            studentName = args.getString("name");
        }
        titleView.setText(TextUtils.isEmpty(studentName) ? "练习列表" : studentName + "的练习");
        // Without a connection no request is made and error type 0 (network) is shown, from which
        // the user can retry.
        if (!NetUtil.checkNet(getContext())) {
            showError(0);
            return;
        }
        requestHomework();
    }

    private void requestHomework() {
        // Each call, retries included, builds a fresh request from the current ids; the reply
        // arrives in onHttpOK or onHttpError on this fragment.
        showLoading(true);
        HttpRequest request = new HttpRequest().setCallback(this);
        request.addParam("taskId", taskId);
        request.addParam("stuId", homeworkId);
        request.setUrl(ApiUrls.TEACHER_STU_HOMEWORK_LIST_URL);
        request.send((Object) this);
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String reasonPhrase, Throwable exception) {
        hideLoading();
        showError(1);
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        // Restores the list in case an earlier failure left the error panel showing.
        errorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        String dateTitle = response.getString("data", "weekInfo");
        // Replaces the whole list; the adapter reads this field directly, so notifying it redraws
        // every row.
        homeworkList = response.getList(StuHomeWorkBean.class, "data", "homeworkList");
        dateText.setText(dateTitle);
        adapter.notifyDataSetChanged();
        return false;
    }

    private void showError(int type) {
        listView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // Type 0 means no connection; any other value means the load failed.
        errorTitle.setText(type == 0 ? "网络连接异常" : "数据加载失败");
        errorHint.setText("点击重试");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_left:
                Logger2.onEvent(statPageName, "返回");
                close(true);
                break;

            // Either error text acts as a retry button and repeats the same request.
            case R.id.tv_error_content1:
            case R.id.tv_error_content2:
                showLoading(true);
                requestHomework();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object instanceof StuHomeWorkBean) {
            StuHomeWorkBean b = (StuHomeWorkBean) object;
            // 作业未完成，不能查看
            if (b.doneStatus == 0) {
                return;
            }
            Logger2.onEvent(statPageName, "查看");
            // Categories 1 and 2 open the same SecondAct page, 3 opens the row's web link, 4 opens
            // the dubbing view, and other categories do nothing.
            if (b.category == 1) {
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 4300)
                        .put("studentId", homeworkId)
                        .put("id", b.id)
                        .put("enterType", 1)
                        .put("type", 4303).start();
            } else if (b.category == 2) {
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 4300)
                        .put("studentId", homeworkId)
                        .put("id", b.id)
                        .put("enterType", 1)
                        .put("type", 4303).start();
            } else if (b.category == 3) {
                StuHomeWorkBean.CustomBean cb = b.customData;
                if (cb != null) {
                    // The session token is appended with '&', so wxUrl must already carry a query
                    // string; a null customData makes the tap do nothing.
                    String url = cb.wxUrl + "&token=" + PrefKeys.UserSession.getToken();
                    new PageHost.IntentBuilder(this, new WebFragment()).put("title", "微信练习").put("url", url).put("flags", 3).start();
                }
            } else if (b.category == 4) {
                new PageHost.IntentBuilder(this, new PersonDubTeaFragment()).put("id", b.id).put("viewUserId", homeworkId).put("viewUserName", studentName).put("taskId", taskId).start();
            }
        }
    }

    public class HomeworkViewHolder {
        public RecycleImageView coverImage;
        public TextView titleText;
        public TextView contentText;
        public TextView typeText;
        public TextView scoreText;
        public TextView reportText;
        public TextView excellentText;
        public TextView lookText;

        HomeworkViewHolder(View v) {
            coverImage = (RecycleImageView) v.findViewById(R.id.iv_cour_thumbnail);
            titleText = (TextView) v.findViewById(R.id.tv_title);
            contentText = (TextView) v.findViewById(R.id.tv_content);
            typeText = (TextView) v.findViewById(R.id.tv_type);
            scoreText = (TextView) v.findViewById(R.id.tv_score);
            reportText = (TextView) v.findViewById(R.id.tv_look_report);
            excellentText = (TextView) v.findViewById(R.id.tv_excellent);
            lookText = (TextView) v.findViewById(R.id.tv_look);
        }

        /**
         * Visibility, score drawable and look-text style are set on every path because ListView
         * hands back rows that still show the previous item's values.
         */
        public void bind(StuHomeWorkBean data) {
            if (data == null) {
                return;
            }
            coverImage.init(data.cover, imageOptions);
            contentText.setText(data.enName);
            StuHomeWorkBean.CustomBean customData = data.customData;
            String titleStr = data.cnName;
            int category = data.category;
            // Category 3, for example, shows typeLabels[3] on typeBackgrounds[3]; values outside 1
            // to 4 leave the label as it was.
            if (category > 0 && category < 5) {
                typeText.setText(typeLabels[category]);
                typeText.setBackgroundResource(typeBackgrounds[category]);
            }
            if (data.category == 3) {
                scoreText.setText(customData.isRight == 1 ? "答对" : "答错");
                scoreText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (data.category == 4) {
                // 配音得分+击败同学
                titleStr = "击败了" + customData.beatRate + "%的同学";
                // An unfinished dubbing shows how many classmates finished instead, e.g.
                // completeRate 40 gives 40%的同学已完成.
                if (data.doneStatus == 0) {
                    titleStr = customData.completeRate + "%的同学已完成";
                }
                // The Chinese name moves to the content line because the title line now holds the
                // rate.
                contentText.setText(data.cnName);
                scoreText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                String scoreStr = data.doneStatus == 0 ? "得分: --" : "得分: " + customData.myScore + "分";
                scoreText.setText(scoreStr);
            } else {
                // Other categories show stars earned out of the total, e.g. myStar 2 and totalStar
                // 3 give 2/3 beside the star icon.
                scoreText.setText(customData.myStar + "/" + data.totalStar);
                scoreText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star, 0, 0, 0);
            }
            titleText.setText(titleStr);
            // fineType 1 to 3 shows a grade badge; 3 (待提高) is drawn gray, 1 and 2 red.
            int fineType = customData.fineType;
            if (fineType > 0 && fineType < 4) {
                excellentText.setVisibility(View.VISIBLE);
                excellentText.setText(statusLabels[fineType]);
            } else {
                excellentText.setVisibility(View.GONE);
            }
            excellentText.setBackgroundResource(fineType == 3 ? R.drawable.bg_rectangle_gray_b7b7b7_5dp : R.drawable.bg_rectangle_red_5dp);
            // An unfinished row hides the badge whatever its grade, and category 3 also hides its
            // right/wrong text.
            if (data.doneStatus == 0) {
                // 未完成不显示
                excellentText.setVisibility(View.GONE);
                lookText.setText("暂未完成");
                scoreText.setVisibility(data.category == 3 ? View.GONE : View.VISIBLE);
            } else {
                // 已完成
                excellentText.setVisibility(fineType > 0 && fineType < 4 ? View.VISIBLE : View.GONE);
                scoreText.setVisibility(View.VISIBLE);
                if (data.category == 4) {
                    lookText.setText("配音作品");
                } else {
                    lookText.setText("查看");
                }
            }
            // Only doneStatus 1 gets the red arrow and pink text; 0 and any other value get the
            // gray style.
            int res = data.doneStatus == 1 ? R.drawable.icon_red_arrow : R.drawable.ic_arrow;
            lookText.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
            lookText.setTextColor(data.doneStatus == 1 ? 0xffFF7895 : 0xff999999);
        }
    }

    public class HomeworkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list counts as empty, so getItem and getView are not reached before the first
            // reply.
            return homeworkList == null ? 0 : homeworkList.size();
        }

        @Override
        public Object getItem(int position) {
            return homeworkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HomeworkViewHolder h;
            View v;
            // A recycled row already carries its holder in the tag, so findViewById runs only for
            // freshly inflated rows.
            if (convertView != null) {
                v = convertView;
                h = (HomeworkViewHolder) convertView.getTag();
            } else {
                v = View.inflate(parent.getContext(), R.layout.item_homework_tea, null);
                h = new HomeworkViewHolder(v);
                v.setTag(h);
            }
            StuHomeWorkBean data = homeworkList.get(position);
            h.bind(data);
            return v;
        }
    }
}

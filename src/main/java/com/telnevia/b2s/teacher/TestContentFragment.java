/*
 * Shows what a homework or test task contains, as a list built from a TestContentBean. The "id"
 * and "data" arguments set the task id and contentType, and loadContent asks the server for the
 * task info. onHttpOK stores the bean and its homeworkInfo array and redraws the list.
 * ContentAdapter lays the list out as a header row, a hidden second row, and then one row per
 * TestType. Item ids are position + 1000, so onItemClick recovers the row from the id. It then
 * opens a page chosen by contentType for the header, or by infoType for the other rows.
 */
package com.telnevia.b2s.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.frame.PageHost;
import app.frame.ViewHelper;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TestContentBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseManagerFragment;
import com.telnevia.b2s.dub.DubPracticeFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.task.ReadingFragment;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.task.WxTaskFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.view.CustomTextView;

public class TestContentFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
    
    /**
     * REQUEST_CONTENT_LIST tags the homework-info request sent by loadContent.
     */
    public static final int REQUEST_CONTENT_INFO = 8500,
            REQUEST_CONTENT_LIST = 8501;
    
    private int contentType;    //1：月考测评，0：常规练习
    private String taskId;
    private ListView listView;
    private TestContentBean contentBean;
    /**
     * Set from contentBean.homeworkInfo; list row n shows testTypes[n - 2].
     */
    private com.telnevia.b2s.bean.task.TestContentBean.TestType[] testTypes;
    private View errorView24;
    private ContentAdapter contentAdapter = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept, so the setup and the first request run only once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_test_content, null);
            setPageName("作业内容页");
            findViews();
            setupContent();
        }
        return rootView;
    }
    
    private void findViews() {
        listView = (ListView) findView(R.id.mLv);
        errorView24 = findView(R.id.mRlNetError);
    }
    
    private void setupContent() {
        Bundle bundle = getArguments();
        taskId = bundle.getString("id");
        int getData = bundle.getInt("data");
        // Example: data 2 gives contentType 0, so the title reads "练习内容"; data 3 gives 1 and the
        // title "测评内容".
        contentType = (getData == 1 || getData == 2) ? 0 : 1;  //data为1或2时为常规练习，其余为月考测评
        loadContent();
        setTitles("", contentType == 1 ? "测评内容" : "练习内容", "");
        contentAdapter = new ContentAdapter();
        listView.setAdapter(contentAdapter);
        // Item clicks are routed to onItemClick, which reads the row from the id rather than the
        // position.
        listView.setOnItemClickListener(this);
    }
    
    private void loadContent() {
        showLoading(true);
        HttpRequest request = new HttpRequest().setRequestCode(REQUEST_CONTENT_LIST);
        request.setUrl(ApiUrls.TEACHER_HOMEWORK_INFO_URL).setCallback(this);
        request.addParam("taskId", taskId).send((Object) this);
    }
    
    @Override
    public void onHttpError(int id, int state, String desc, Throwable e) {
        hideLoading();
        errorView24.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        contentBean = response.getBean(TestContentBean.class, new String[]{"data"});
        // A null bean leaves the list empty, because getCount returns 0, and mLlUp stays hidden.
        if (contentBean == null) return false;
        testTypes = contentBean.homeworkInfo;
        // The value 0 is View.VISIBLE, so the upper part is shown once data has arrived.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mLlUp, 0);
        // The adapter reads contentBean and testTypes directly, so a redraw is enough to show the
        // new data.
        contentAdapter.notifyDataSetChanged();
        return false;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRlNetError:
                errorView24.setVisibility(View.GONE);
                loadContent();
                break;
            case R.id.left:
                close(true);
                break;
        }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ContentAdapter ids start at 1000; smaller ids are ignored, and the row is id - 1000.
        // Example: id 1003 gives row 3, which is testTypes[1].
        if (id < 1000) return;
        String studentId = PrefKeys.UserSession.getUserId();
        position = (int) (id - 1000);
        // Header row: practice (contentType 0) opens CourseManagerFragment with the course fields,
        // and a test (1) opens ReadingFragment with the bean's id and category.
        if (position == 0) {
            if (contentType == 0) {
                PageHost.IntentBuilder builder = new PageHost.IntentBuilder(this, new CourseManagerFragment()).put("courId", contentBean.courseId).put("courType", contentBean.courseType).put("studentId", studentId).put("textBookId", contentBean.textbookId).put("startTime", contentBean.startTime + "");
                builder.start();
            } else if (contentType == 1)
            {
                PageHost.IntentBuilder builder = new PageHost.IntentBuilder(this, new ReadingFragment()).put("id", contentBean.id).put("type", contentBean.category);
                builder.start();
            }
            return;
        } else if (position == 1) {
            return;
        }
        
        TestContentBean.TestType testType = testTypes[position - 2];
        // A null array slot opens nothing, just as bindData leaves its row unfilled.
        if (testType == null) return;
        // infoType chooses the page: 2 and 5 both open TaskInfoFragment with category 1 or 2, 3
        // opens DubPracticeFragment by dubId, 4 opens ReadingFragment, and 6 opens WxTaskFragment;
        // 1 and any other value do nothing.
        switch (testType.infoType) {
            case 1:
                break;
            case 2:
                PageHost.IntentBuilder builder = new PageHost.IntentBuilder(this, new TaskInfoFragment()).put("", testType.id).put("studentId", studentId).put("category", 1);
                builder.start();
                break;
            case 3:
                builder = new PageHost.IntentBuilder(this, new DubPracticeFragment()).put("id", testType.dubId);
                builder.start();
                break;
            case 4:
                if (contentBean == null) return;
                builder = new PageHost.IntentBuilder(this, new ReadingFragment()).put("id", testType.id).put("type", contentBean.category);
                builder.start();
                break;
            case 5:
                builder = new PageHost.IntentBuilder(this, new TaskInfoFragment()).put("", testType.id).put("studentId", studentId).put("category", 2);
                builder.start();
                break;
            case 6:
                builder = new PageHost.IntentBuilder(this, new WxTaskFragment()).put("id", testType.id).put("studentId", studentId).put("type", 1);
                builder.start();
                break;
        }
    }
    
    private class ContentAdapter extends BaseAdapter {
        
        /**
         * There are two row layouts, a normal one and the hidden one used only for row 1, so
         * recycled rows never mix layouts.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
        
        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 1:
                    return 1;
                default:
                    return 0;
            }
        }
        
        @Override
        public int getCount() {
            // Example: with no bean the list has 0 rows; with an empty or null array it has 1 (the
            // header); with 3 types it has 5, meaning the header, the hidden row and 3 type rows.
            return contentBean == null ? 0 : testTypes == null || testTypes.length == 0 ?
                    1/*占位*/ : testTypes.length + 2;   //另加首项与隐藏的第二项，共2项
        }
        
        public com.telnevia.b2s.bean.task.TestContentBean.TestType getItemAt(int position) {
            // The header and the hidden row have no TestType, so both return null.
            return contentBean == null ? null :
                    testTypes == null || testTypes.length == 0 || position < 2 ? null : testTypes[position - 2];
        }
        
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The 1000 offset is undone in onItemClick.
            return position + 1000;
        }
        
        @Override
        public View getView(int position, View v, ViewGroup g) {
            ContentItemHolder holer;
            if (v == null) {
                // getItemViewType gives 1 only for position 1, so only that row gets the hidden
                // layout.
                if (getItemViewType(position) == 0) {
                    v = View.inflate(rootView.getContext(), R.layout.item_content_type, null);
                } else {
                    v = View.inflate(rootView.getContext(), R.layout.item_content_hide_type, null); //第2项，隐藏的item
                }
                holer = new ContentItemHolder();
                // The holder is stored before its views are looked up; the order does not matter,
                // since both finish before bindData.
                v.setTag(holer);
                holer.bindViews(v);
            } else {
                holer = (ContentItemHolder) v.getTag();
            }
            holer.bindData(position);
            return v;
        }
        
        class ContentItemHolder {
            
            private CustomTextView titleView, subTitleView;
            private View itemView, dividerView;
            
            private void bindViews(View v) {
                titleView = (CustomTextView) v.findViewById(R.id.mTvTitle);
                subTitleView = (CustomTextView) v.findViewById(R.id.mTvSubTitle);
                itemView = v.findViewById(R.id.mView);
                dividerView = v.findViewById(R.id.mLine);
            }
            
            private void bindData(int position) {
                ViewGroup.LayoutParams params = null;
                // Layout params are read only when the layout has mView; they are used only for
                // the type rows, from position 2 on.
                if (itemView != null) params = itemView.getLayoutParams();
                // The header shows the exam time for a test, or the task title and its day and
                // time range for practice. The header's divider is always hidden.
                if (position == 0) {
                    if (contentBean == null) return;
                    if (contentType == 1) {
                        titleView.setText("完成月考测评");
                        subTitleView.setText("测评时间 " + AppUtils.formatRelativeDate(contentBean.examTime));
                    } else {
                        // The bean's times are multiplied by 1000 before formatting. Example: 1500
                        // becomes 1,500,000 ms.
                        long startTime = contentBean.startTime * 1000L,
                                endTime = contentBean.endTime * 1000L /*单位：毫秒*/;
                        String day = AppUtils.formatRelativeDate(startTime),
                                start = AppUtils.formatTime(startTime),
                                end = AppUtils.formatTime(endTime);
                        
                        titleView.setText(contentBean.title);
                        subTitleView.setText(day + " " + start + " - " +
                                end);
                    }
                    
                    dividerView.setVisibility(View.INVISIBLE);
                } else if (position == 1) { //第二项为隐藏项，不做处理
                
                } else {
                    TestContentBean.TestType item = testTypes[position - 2];
                    
                    if (item == null) return;
                    log("item.title = " + item.title);
                    titleView.setText(item.title);
                    // Type 1 rows repeat the task-wide time range and are 65dp tall. Type 4 rows
                    // are also 65dp but leave the subtitle's visibility as it was. All other types
                    // are 50dp with the subtitle hidden.
                    if (item.infoType == 1)
                    {
                        long startTime = contentBean.startTime * 1000L,
                                endTime = contentBean.endTime * 1000L /*单位：毫秒*/;
                        String day = AppUtils.formatRelativeDate(startTime),
                                start = AppUtils.formatTime(startTime),
                                end = AppUtils.formatTime(endTime);
                        subTitleView.setText(day + " " + start + " - " +
                                end);
                        subTitleView.setVisibility(View.VISIBLE);
                        params.height = ViewHelper.DensityUtil.dpToPx(65.0F);
                    } else if (item.infoType == 4) {
                        params.height = ViewHelper.DensityUtil.dpToPx(65.0F);
                    } else {
                        params.height = ViewHelper.DensityUtil.dpToPx(50.0F);
                        subTitleView.setVisibility(View.GONE);
                    }
                    itemView.setLayoutParams(params);
                    // The last row is at testTypes.length + 1; with 3 types that is position 4,
                    // and its divider is hidden.
                    if (position == testTypes.length + 1) {
                        dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}

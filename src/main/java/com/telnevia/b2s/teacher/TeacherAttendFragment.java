/*
 * Shows which students attended a task, class by class, with one tab for absent students and one
 * for present ones. The task id from the arguments is sent in a request; onHttpOK stores the
 * response in attendData and fills both lists. attendedSelected chooses between unAttendList and
 * attendList. selectedClassIndex chooses the class inside that list. Tab taps arrive through
 * onClick and change the flag. Class taps come back from ClassListAdapter through onMessage. A
 * failed request shows the error view, and tapping it sends the request again.
 */
package com.telnevia.b2s.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CompositeAdapter;
import app.frame.Logger2;
import app.frame.ViewHelper;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.AttendClassBean;
import com.telnevia.b2s.bean.task.TestWorkBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StatConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;

import java.util.ArrayList;

public class TeacherAttendFragment extends BaseTitleFragment implements ListConstants, StatConstants, HttpRequest.HttpCallback, ApiCodes {
    
    public String taskId;
    
    private TextView nullTextView;
    private View nullView, attendedTab, netErrorView, nonAttendTab;
    
    /**
     * This flag also decides the empty-list text and the selected state of every attendance icon
     * in the student rows.
     */
    private boolean attendedSelected = false;
    //    区别当前显示的数据为已出勤还是未出勤，默认未出勤
    
    private int selectedClassIndex;
    /**
     * Set only in onHttpOK; holds both the attended and the non-attended class lists.
     */
    private AttendClassBean attendData;
    
    private ListView classListView, studentListView;
    private ClassListAdapter classListDelegate;
    private CompositeAdapter classListAdapter;
    private StudentAdapter studentAdapter;
    
    /**
     * REQUEST_ATTEND_LIST tags the detail request sent by loadAttendData.
     */
    public static final int REQUEST_ATTEND_PAGE = 8600,
            REQUEST_ATTEND_LIST = 8601;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept, so the views, the adapters and the first request are set up only once
        // per fragment instance.
        if (rootView == null) {
            Logger2.onEvent("老师看课程出席", "进入");
            rootView = inflater.inflate(R.layout.frag_test_attend, null);
            setPageName("检查出席状况");
            findViews();
            initAdapters();
        }
        return rootView;
    }
    
    private void initAdapters() {
        Bundle bundle = getArguments();
        // The arguments must carry the task id under "id"; it is sent as the taskId parameter.
        taskId = bundle.getString("id");
        
        classListAdapter = new CompositeAdapter();
        // The 1 hides the finish-rate text, because ClassListAdapter shows it only for 0.
        classListDelegate = new ClassListAdapter(this, 1);
        classListAdapter.addGroup(classListDelegate);
        classListView.setAdapter(classListAdapter);
        
        studentAdapter = new StudentAdapter();
        studentListView.setAdapter(studentAdapter);
        
        nonAttendTab.setSelected(!attendedSelected);
        attendedTab.setSelected(attendedSelected);
        nullTextView.setText(attendedSelected ? "全部学生都缺席了课程，下次及时督促学生们出席吧！" : "全部学生都出席了课程");
        
        // When the student adapter reports 0 rows, the list shows nullView with the tab-specific
        // text instead.
        studentListView.setEmptyView(nullView);
        
        // Runs last, after both adapters are attached, so the response has somewhere to go.
        loadAttendData();
    }
    
    private void loadAttendData() {
        showLoading(true);
        HttpRequest r = new HttpRequest().setRequestCode(REQUEST_ATTEND_LIST);
        r.setCallback(this).setUrl(ApiUrls.TEACHER_ATTEND_TASK_DETAIL_URL);
        r.addParam("taskId", taskId).send((Object) this);
    }
    
    private void refreshStudents() {
        // The composite adapter's id list is emptied before the class group is refilled, so the
        // ids passed to addItems start empty.
        ArrayList<Long> ids = classListAdapter.getItemIds();
        ids.clear();
        classListDelegate.clearItems(true);
        classListDelegate.addItems(ids, attendedSelected ? attendData.attendList : attendData.unAttendList, null);
        classListAdapter.notifyDataSetChanged();    //更新选中框框
        
        // The same selectedClassIndex picks the class from whichever list the current tab shows.
        // Switching tabs keeps it unless it lies past the end of the shown list.
        int size = attendedSelected ? attendData.attendList.size() : attendData.unAttendList.size();
        // Example: class 2 is selected and the new tab lists 2 classes, so the index falls back to
        // 0.
        if (selectedClassIndex >= size) {
            selectedClassIndex = 0;
        }
        // A tab with no classes gives null, so getCount returns 0 and the empty view appears.
        ArrayList<TestWorkBean.HomeWorkDesc> students = size == 0 ? null : attendedSelected ?
                attendData.attendList.get(selectedClassIndex).stuList
                : attendData.unAttendList.get(selectedClassIndex).stuList;
        studentAdapter.setStudents(students);
    }
    
    /**
     * Updates the tab highlight and the empty text before rebuilding both lists, so they all match
     * the new flag.
     */
    private void refreshTabs() {
        nonAttendTab.setSelected(!attendedSelected);
        attendedTab.setSelected(attendedSelected);
        nullTextView.setText(attendedSelected ? "全部学生都缺席了课程，下次及时督促学生们出席吧！" : "全部学生都出席了课程");
        refreshStudents();
    }
    
    private void findViews() {
        nonAttendTab = findView(R.id.mTvNonAttend);
        attendedTab = findView(R.id.mTvAttended);
        classListView = (ListView) findView(R.id.mLvClass);
        studentListView = (ListView) findView(R.id.mLvDesc);
        netErrorView = findView(R.id.mRlNetError);
        nullView = findView(R.id.mLlNull);
        nullTextView = (TextView) nullView.findViewById(R.id.mTvNull);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvNonAttend:
                attendedSelected = false;
                refreshTabs();
                break;
            case R.id.mTvAttended:
                attendedSelected = true;
                refreshTabs();
                break;
            case R.id.mRlNetError:  //重试点击
                // The error view is hidden before the retry, and the loading state is shown again.
                netErrorView.setVisibility(View.GONE);
                loadAttendData();
                break;
            case R.id.mIvBack:  //返回点击
                close(true);    //使用返回退出
                Logger2.onEvent("老师看课程出席", "返回");
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onMessage(int id, int pos, Object data) {
        if (id == ClassListAdapter.REQUEST_CLASS_SELECT) {
            // pos is the row index that ClassListAdapter sent, and it indexes the list of the
            // current tab.
            selectedClassIndex = pos;
            // Redraws the class list so the mark moves to the row just tapped.
            classListAdapter.notifyDataSetChanged();    //更新选中框
            ArrayList<TestWorkBean.HomeWorkDesc> students = attendedSelected ?
                    attendData.attendList.get(selectedClassIndex).stuList
                    : attendData.unAttendList.get(selectedClassIndex).stuList;
            studentAdapter.setStudents(students);
        }
    }
    
    @Override
    public void onHttpError(int id, int state, String desc, Throwable e) {
        hideLoading();
        // Leaves the old data in place and shows the error view; tapping it retries through
        // onClick.
        netErrorView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        // The AttendClassBean is read from the "data" field of the response.
        attendData = response.getBean(AttendClassBean.class, new String[]{"data"});
        // The value 0 is View.VISIBLE, so the container appears only after the first successful
        // response.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlContainer, 0);
        refreshStudents();
        return false;
    }
    
    //一个item的viewholder
    public class AttendItemHolder {
        
        private TextView nameView;
        private View attendIcon;
        
        public void bindViews(View convertView) {
            attendIcon = convertView.findViewById(R.id.mIvAttend);
            nameView = (TextView) convertView.findViewById(R.id.mTvStuName);
        }
        
        public void bindData(int position, TestWorkBean.HomeWorkDesc student) {
            // The icon state follows the current tab for every row; it does not come from the
            // student's own data.
            attendIcon.setSelected(attendedSelected);
            nameView.setText(student.name);
        }
    }
    
    public class StudentAdapter extends BaseAdapter {
        
        private ArrayList<TestWorkBean.HomeWorkDesc> students;
        
        public void setStudents(ArrayList<TestWorkBean.HomeWorkDesc> students) {
            this.students = students;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The null set by refreshStudents for an empty tab counts as 0 rows.
            return students == null ? 0 : students.size();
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
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_test_attend, null);
                AttendItemHolder holder = new AttendItemHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            }
            AttendItemHolder holder = (AttendItemHolder) convertView.getTag();
            holder.bindData(position, students.get(position));
            return convertView;
        }
    }
}

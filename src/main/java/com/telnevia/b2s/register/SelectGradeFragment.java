/*
 * Grade-selection screen that copies the current user's hawoGradeSetting into primaryGrades, plus
 * a filtered copy without "start_en_grade" entries, and shows one of these lists in a
 * GradeAdapter. The REQUEST_PICK_GRADE and REQUEST_PICK_CLASS messages switch the displayed list,
 * with selectedTab tracking which one is shown, and they turn submit off until
 * REQUEST_ENABLE_SUBMIT arrives. Submitting sends one parameter per grade entry, built from the
 * adapter's selections. On success it stores a grade flag of 1 and closes the screen.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.GradeAdapter;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.frame.Logger2;

public class SelectGradeFragment extends BaseTitleFragment implements HttpRequest.HttpCallback
{
    private static final String PAGE_NAME = "grade_setting_O";

    // 请求码
    public static final int REQUEST_GRADE_START = 14300;
    /**
     * Codes are offsets from 14300: submit request, enable-submit message, and the two list-switch
     * messages.
     */
    public static final int REQUEST_GRADE_SUBMIT = REQUEST_GRADE_START + 1;
    public static final int REQUEST_ENABLE_SUBMIT = REQUEST_GRADE_START + 2;
    public static final int REQUEST_PICK_GRADE = REQUEST_GRADE_START + 3;
    public static final int REQUEST_PICK_CLASS = REQUEST_GRADE_START + 4;

    private ListView gradeListView;
    private GradeAdapter gradeAdapter;
    private CustomButton submitButton;
    private UserBean userBean;
    /**
     * primaryGrades holds every entry; filteredGrades leaves out null entries and those of type
     * "start_en_grade".
     */
    public ArrayList<UserBean.GradesInfo> primaryGrades = new ArrayList<UserBean.GradesInfo>();
    public ArrayList<UserBean.GradesInfo> filteredGrades = new ArrayList<UserBean.GradesInfo>();
    /**
     * 0 means the adapter shows primaryGrades and 1 means filteredGrades; it starts at 0 to match
     * initData.
     */
    private int selectedTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frg_open_select_grade, null);
            Logger2.onEvent(PAGE_NAME, "进入");
            setTitle((Object) "选择你的年级");
            setPageName("选择你的年级");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews()
    {
        gradeListView = (ListView) findView(R.id.mLv);
        // 提交按钮
        submitButton = (CustomButton) findView(R.id.mBtnOk);
    }

    private void initData()
    {
        userBean = PrefKeys.UserSession.getCurrentUser();
        gradeAdapter = new GradeAdapter(this);
        gradeListView.setAdapter(gradeAdapter);

        // With no user or no setting, both lists stay empty and the adapter is never given grades.
        if (userBean != null && userBean.hawoGradeSetting != null)
        {
            primaryGrades.addAll(userBean.hawoGradeSetting);
            for (int i = 0; i < primaryGrades.size(); i++)
            {
                UserBean.GradesInfo info = primaryGrades.get(i);
                // Null entries are kept in primaryGrades but skipped here.
                if (info != null && !"start_en_grade".equals(info.type))
                {
                    filteredGrades.add(info);
                }
            }
            gradeAdapter.setGrades(primaryGrades);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.mBtnOk:
                Logger2.onEvent(PAGE_NAME, "选择班级完成");
                submitGrades();
                break;

            case R.id.mTvNext:
                close(false);
                break;

            default:
                super.onClick(v);
                break;
        }
    }


    /**
     * 提交所选年级.
     */
    private void submitGrades()
    {
        // Without a current user, the tap does nothing.
        if (rootView == null || userBean == null)
            return;
        if (!NetUtil.checkNet(rootView.getContext()))
        {
            showToast(Integer.valueOf(R.string.net_exception));
            return;
        }
        showLoading(true);
        HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQUEST_GRADE_SUBMIT);
        // The loop stops at the shorter of the selection array and the grade list; with 3
        // selections and 2 grades, only 2 parameters are sent.
        int gradeCounts = (gradeAdapter != null && gradeAdapter.selectedCounts != null) ? gradeAdapter.selectedCounts.length : 0;
        for (int i = 0; i < gradeCounts && i < gradeAdapter.grades.size(); i++)
        {
            UserBean.GradesInfo info = gradeAdapter.grades.get(i);
            if (info == null)
                continue;
            // The parameter name is the entry's type, and the value is the first item of the row
            // picked by the selection; for example, selectedCounts[1] = 2 sends
            // grades.get(1).list.get(2).get(0).
            request.addParam(info.type, info.list.get(gradeAdapter.selectedCounts[i]).get(0));
        }
        request.setUrl(ApiUrls.SET_HAWO_GRADE_URL).send((Object) this);
    }

    @Override
    public boolean onHttpOK(String jsonResult, BaseResponse response)
    {
        hideLoading();
        switch (response.code)
        {
            case REQUEST_GRADE_SUBMIT:
                // The grade flag is stored before closing, so it is already set when the screen
                // goes away.
                PrefKeys.UserSession.setGrade(1);
                close(false);
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String errAlert, Throwable errJson)
    {
        hideLoading();
        switch (requestCode)
        {
            case REQUEST_GRADE_SUBMIT:
                showToast(TextUtils.isEmpty(errAlert) ? "提交年级失败" : errAlert);
                break;
        }
    }
    @Override
    public void onMessage(int requestCode, int resultCode, Object data)
    {
        switch (requestCode)
        {
            case REQUEST_ENABLE_SUBMIT:
                setSubmitEnabled(true);
                break;
            case REQUEST_PICK_GRADE:
                // If the primary list is already shown, the message is ignored entirely: no
                // select, no super call.
                if (this.selectedTab == 0)
                {
                    return;
                }
                // 已经选择过了，则直接不操作
                setSubmitEnabled(false);
                this.selectedTab = 0;
                // data must be an Integer index, because it is cast and unboxed; resultCode is
                // passed as the type index.
                int index = (Integer) data;
                showToast("typeIndex=" + resultCode + ",index=" + index);
                gradeAdapter.select(resultCode, index);
                // The selection is applied before the list is swapped, so the adapter refreshes
                // with primaryGrades.
                gradeAdapter.setGrades(primaryGrades);
                break;
            case REQUEST_PICK_CLASS:
                if (this.selectedTab == 1)
                {
                    return;
                }
                setSubmitEnabled(false);
                this.selectedTab = 1;
                int i = (Integer) data;
                showToast("typeIndex=" + resultCode + ",index=" + i);
                gradeAdapter.select(resultCode, i);
                // The same steps as the grade case, but the adapter is switched to filteredGrades
                // and selectedTab becomes 1.
                gradeAdapter.setGrades(filteredGrades);
                break;
            default:
                // Only unhandled codes reach super; the three cases above do not call it.
                super.onMessage(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 设置提交按钮样式
     */
    private void setSubmitEnabled(boolean enable)
    {
        // Enabling attaches this fragment as listener; disabling removes it, so onClick never sees
        // mBtnOk while disabled.
        if (enable)
        {
            submitButton.setOnClickListener(this);
            submitButton.setBackgroundResource(R.drawable.btn_rectangle_blue_down2);
            submitButton.setTextColor(rootView.getResources().getColor(R.color.selector_greenbtn_white));
        }
        else
        {
            submitButton.setOnClickListener(null);
            submitButton.setBackgroundResource(R.drawable.btn_rectangle_blue2);
            submitButton.setTextColor(rootView.getResources().getColor(R.color.white));
        }
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean isTopLayer() {
        return true;
    }
}

/*
 * Bottom menu for one comment offering delete, report and cancel, set up from the arguments "id",
 * "type" and "data". Delete posts the comment id; report first swaps the initial menu for the
 * reason menu, then posts the comment id with a reason from 1 to 5. Results come back through the
 * HttpCallback methods, which show a toast and close the menu, and a successful delete also sends
 * event 7211.
 */
package com.telnevia.b2s.dub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.gardenor.afast.utils.NetUtil;

import app.frame.PageHost;
import app.frame.ViewHelper;

public class CommentMenuFragment extends PageHost implements ListConstants, HttpRequest.HttpCallback {
    /**
     * Request codes for the two calls, matched again against resp.code and requestId in the
     * callbacks.
     */
    private static final int ACTION_DELETE = 4;
    private static final int ACTION_REPORT = 5;

    private String commentId;
    private View initMenuView, reportMenuView; // 初始menu和举报menu

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached, so the arguments are read only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_bottom_menu, container, false);
            Bundle args = getArguments();
            if (args != null) {
                commentId = args.getString("id");
                boolean isSelf = args.getBoolean("type");
                boolean isTeacher = args.getBoolean("data");
                initMenuView = rootView.findViewById(R.id.rl_init_menu);
                reportMenuView = rootView.findViewById(R.id.rl_report_menu);
                reportMenuView.setVisibility(View.INVISIBLE);
                // Report is hidden whenever isTeacher is true; delete is hidden only when both
                // flags are false, so isSelf alone shows both entries and neither flag shows only
                // report.
                if (isSelf) {
                    if (isTeacher) {
                        ViewHelper.ViewUtil.setVisibility(initMenuView, R.id.mTvReport, View.GONE);
                    }
                } else {
                    if (isTeacher) {
                        ViewHelper.ViewUtil.setVisibility(initMenuView, R.id.mTvReport, View.GONE);
                    } else {
                        ViewHelper.ViewUtil.setVisibility(initMenuView, R.id.mTvdelete, View.GONE);
                    }
                }

            }
        }
        return rootView;
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse resp) {
        switch (resp.code) {
        case ACTION_DELETE:
            showToast("评论删除成功");
            sendEvent(7211, 0, null);
            close(true);
            break;

        case ACTION_REPORT:
            showToast("评论举报成功");
            close(true);
            break;
        }

        return false;
    }

    @Override
    public void onHttpError(int requestId, int state, String response, Throwable e) {
        // The menu closes on any failure; the toast appears only for the two request codes.
        close(true);
        switch (requestId) {
        case ACTION_DELETE:
        case ACTION_REPORT:
            showToast("网络错误，请稍候重试");
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.mTvdelete:// 删除
            // Unlike reporting, delete sends without checking connectivity first.
            new HttpRequest().setRequestCode(ACTION_DELETE).setUrl(ApiUrls.DUB_DELETE_COMMENT_URL)
                    .addParam("commentId", commentId).setCallback(this).send(this);
            break;
        case R.id.mBtnCancel:// 取消
            close(true);
            break;
        case R.id.mTvReport1:// 举报1
            reportComment(1);
            break;
        case R.id.mTvReport2:// 举报2
            reportComment(2);
            break;
        case R.id.mTvReport3:// 举报3
            reportComment(3);
            break;
        case R.id.mTvReport4:
            reportComment(4);
            break;
        case R.id.mTvReport5:
            reportComment(5);
            break;
        case R.id.mTvReport:// 举报
            // Switches to the reason menu, which has been invisible since creation.
            initMenuView.setVisibility(View.INVISIBLE);
            reportMenuView.setVisibility(View.VISIBLE);
            break;
        default:
            super.onClick(v);
            break;
        }

    }

    private void reportComment(int res) {
        // Without a network the menu closes and shows a toast instead of sending the report.
        if (!NetUtil.checkNet(rootView.getContext())) {
            close(true);
            showToast(Integer.valueOf(R.string.net_connect_exception));
            return;
        }
        int reason = res;
        new HttpRequest().setRequestCode(ACTION_REPORT).setUrl(ApiUrls.DUB_REPORT_COMMENT_URL)
                .addParam("commentId", commentId).addParam("reason", reason).setCallback(this).send(this);
    }
}

package com.telnevia.b2s.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.util.PermissionUtil;

import app.frame.Logger2;
import app.frame.ViewHelper;

/**
 * 辅助功能 (from SettingFragment): what the app's permissions are used for, which of them are
 * still denied, and a way to the system page where they are granted.
 */
public class AuxiliaryFragment extends BaseTitleFragment {

    public static final String AUXILIARY_TITLE = "辅助功能";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_auxiliary, null);
            setPageName("辅助功能页面");
            setTitleText(AUXILIARY_TITLE);
            initTitleBar();
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvPermissions,
                    PermissionUtil.buildPermissionMessage(PermissionUtil.ALL_PERMISSIONS));
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlPermission, this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is read again when the user comes back from the system page.
        if (rootView != null) {
            String[] denied = PermissionUtil.getDeniedPermissions(rootView.getContext(), PermissionUtil.ALL_PERMISSIONS);
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvPermissionState,
                    denied == null || denied.length == 0 ? "已全部开启" : "未开启" + denied.length + "项");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mRlPermission) {
            Logger2.onEvent(AUXILIARY_TITLE, "系统权限设置");
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", v.getContext().getPackageName(), null));
            startIntent(intent);
        } else {
            super.onClick(v);
        }
    }
}

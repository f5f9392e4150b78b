/*
 * Shows the about page, built once because onCreateView inflates only while rootView is null. The
 * version line is the app name followed by " V" and the version name. The agreement rows come from
 * the JSON list stored in the "app" config under AppVersionBean.KEY_COMPLIANCE. Each entry whose
 * showAboutPage is not 0 gets a row, and tapping it logs an event and opens a WebFragment with the
 * entry's name, uri and flags 3.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.pay.WebFragment;

import java.util.List;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import z.store.ConfigStore;

/**
 * 关于我们 (from SettingFragment): the app's name and version, and the agreements the version
 * answer marks for this page (compliance entries with showAboutPage set), each opening its page.
 */
public class AboutFragment extends BaseTitleFragment {

    public static final String ABOUT_TITLE = "关于我们";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the view is kept, returning to the page does not add the agreement rows a second
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_about, null);
            setPageName("关于我们页面");
            setTitleText(ABOUT_TITLE);
            initTitleBar();
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvVersion,
                    getString(R.string.app_name) + " V" + ViewHelper.DensityUtil.versionName);
            loadComplianceItems();
        }
        return rootView;
    }

    private void loadComplianceItems() {
        ConfigStore.ConfigKey key = new ConfigStore.ConfigKey("app");
        String json = key.getString(AppVersionBean.KEY_COMPLIANCE);
        // With nothing stored, the compliance layout stays empty.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        List<AppVersionBean.Compliance> list = JsonWrapper.parseList(json, AppVersionBean.Compliance.class);
        // If parsing yields no list, no rows are added.
        if (list == null) {
            return;
        }
        LinearLayout layout = findView(R.id.mLlCompliance);
        for (final AppVersionBean.Compliance bean : list) {
            // Null entries and those with showAboutPage 0 are skipped, and any other value shows
            // the row.
            if (bean == null || bean.showAboutPage == 0) {
                continue;
            }
            View row = View.inflate(rootView.getContext(), R.layout.item_setting_row, null);
            ((TextView) row.findViewById(R.id.mTvName)).setText(bean.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged under the page title with the agreement's name, for
                    // example ABOUT_TITLE with the name of a privacy entry.
                    Logger2.onEvent(ABOUT_TITLE, bean.name);
                    new PageHost.IntentBuilder(AboutFragment.this, new WebFragment())
                            .put("title", bean.name)
                            .put("url", bean.uri)
                            .put("flags", 3)
                            .start();
                }
            });
            // Rows are added in the stored list's order.
            layout.addView(row);
        }
    }
}

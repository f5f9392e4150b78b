/*
 * Shows a popup with the stars earned after class. On its first view creation it inflates the
 * layout, looks up the text and glow views, and starts rotating the glow image. It then parses the
 * JSON string under the "data" argument into a star bean and writes the star count and
 * description. Missing arguments or a null parse result close the popup at once. The confirm
 * button closes it, and other clicks go to the base class.
 */
package com.telnevia.b2s.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.course.AfterClassStarBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.view.CustomTextView;

import app.frame.JsonWrapper;
import app.frame.PageHost;

/**
 * Desc：课后打星弹窗
 */
public class AfterClassStarFragment extends PageHost implements ListConstants {

    public static final int STAR_DIALOG_CODE = 17500;

    private CustomTextView starSumText;
    private ImageView lightView;
    private CustomTextView descText;

    private AfterClassStarBean starBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives repeated calls, so inflation and argument parsing happen only on the
        // first creation; later calls return the same view.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_learning_details_star, null);
            initViews();
            loadArguments();
        }
        return rootView;
    }

    private void initViews() {
        starSumText = (CustomTextView) findView(R.id.mTvStarSum);
        lightView = (ImageView) findView(R.id.mIvLight);
        descText = (CustomTextView) findView(R.id.mTvDesc);
    }

    private void loadArguments() {
        // The rotation starts before the argument checks, so it is already running when a bad
        // argument closes the popup.
        AnimUtil.rotate((View) lightView, 10000);

        Bundle args = getArguments();
        if (args == null) {
            close(false);
            return;
        }
        String data = args.getString("data");
        starBean = JsonWrapper.fromJson(data, AfterClassStarBean.class);
        // A null bean closes the popup before binding, so bindStarData never runs without a bean.
        if (starBean == null) {
            close(false);
            return;
        }

        bindStarData();
    }

    private void bindStarData() {
        // The star count gets a plus sign and a suffix, e.g. getStar 3 shows "+3星星".
        starSumText.setText("+" + starBean.getStar + "星星");
        descText.setText(starBean.text);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mBtnConfirm:
                close(false);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int arg, int stat, Object extra) {

    }

}

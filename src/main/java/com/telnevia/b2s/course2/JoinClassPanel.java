/*
 * Builds one view showing how to attend a class: a numbered list of tips, a QR code with its title
 * and caption, and two links. The constructor inflates the layout, finds its views and wraps the
 * view in a SingleViewGroup for the caller. bindChoice fills the view from a ChoseBean and keeps
 * it for the click handler. The two links open a SecondAct web page with a URL from the stored
 * choice.
 */
package com.telnevia.b2s.course2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.SingleViewGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.lesson.Lesson1v4Bean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class JoinClassPanel implements View.OnClickListener, ListConstants
{
    /**
     * Wraps the inflated view so a list can host it; bindChoice reports its item id 0 to the
     * caller.
     */
    public SingleViewGroup impressionTracker;
    private final DisplayImageOptions imageOptions;
    private final TextView tipText;
    private final TextView codeTitleText;
    private final View moreTipsView;
    private final View joinGroupView;
    private final RecycleImageView qrCodeImage;
    private final LinearLayout tipsContainer;
    private PageHost fragment;

    private View contentView;

    private Lesson1v4Bean.ChoseBean choice;

    public JoinClassPanel(final PageHost fragment) {
        this.fragment = fragment;
        imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_picbook_default);

        contentView = View.inflate(fragment.getContext(), R.layout.item_1v4_how_have_class, null);
        tipsContainer = (LinearLayout) contentView.findViewById(R.id.ll_tips);
        tipText = (TextView) contentView.findViewById(R.id.tv_tip);
        codeTitleText = (TextView) contentView.findViewById(R.id.tv_code_title);
        moreTipsView = contentView.findViewById(R.id.rl_more_tips);
        qrCodeImage = (RecycleImageView) contentView.findViewById(R.id.riv_qr_code);
        joinGroupView = contentView.findViewById(R.id.tv_join_group);
        joinGroupView.setOnClickListener(this);
        moreTipsView.setOnClickListener(this);
        // The view is created once here, and later binds only update its contents.
        impressionTracker = new SingleViewGroup(contentView);
    }

    public void bindChoice(ArrayList<Long> usefulItems, Lesson1v4Bean.ChoseBean choice)
    {
        // A null choice leaves both the view and the caller's list unchanged.
        if (choice == null)
            return;
        // The id is added on every successful bind, so binding twice adds it twice.
        usefulItems.add(impressionTracker.getItemId(0));
        this.choice = choice;
        final ArrayList<String> tips = choice.howAttendClass;
        int size = tips.size();
        // Clearing the old rows first keeps a rebind from stacking tips; howAttendClass must not
        // be null, because size() is called on it directly.
        tipsContainer.removeAllViews();
        for (int i = 0; i < size; i++) {
            View pv = View.inflate(fragment.getContext(), R.layout.item_tv_tips, null);
            TextView indexText = (TextView) pv.findViewById(R.id.tv_index);
            // This local shadows the tipText field; inside the loop it is the row's text, while
            // the field is set after the loop.
            TextView tipText = (TextView) pv.findViewById(R.id.tv_tip_con);
            indexText.setText(""+(i+1) + ".");
            // Numbers such as "1." and "2." show only when there are two or more tips; a single
            // tip appears without a number.
            indexText.setVisibility(size == 1 ? View.GONE : View.VISIBLE);
            tipText.setText(tips.get(i));
            tipsContainer.addView(pv);
        }

        qrCodeImage.init(choice.codePic, imageOptions);
        tipText.setText(choice.codeInfo);
        codeTitleText.setText(choice.codeTitle);
    }

    /**
     * Both links read the stored choice, so bindChoice must have been called with a non-null
     * choice before a click.
     */
    @Override public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.rl_more_tips:
                Logger2.onEvent("1对4精品班", "更多课程辅导");
                Logger2.onEvent("更多课程辅导", "进入");
                openWebPage(choice.moreCourseInfo, 5);
                break;
            case R.id.tv_join_group:
                Logger2.onEvent("1对4精品班", "加入中教微信群");
                Logger2.onEvent("加入中教微信群", "进入");
                openWebPage(choice.joinWeChatGroup, 6);
                break;
            default:
        }
    }

    /**
     * Both links open the same SecondAct page with flags 18; only the type (5 for more tips, 6 for
     * the group) and the URL differ.
     */
    private void openWebPage(String shareUrl, int type)
    {
        new PageHost.IntentBuilder(fragment.getContext(), SecondAct.class, 5100)
                .put("flags", 18)
                .put("type", type)
                .put("url", shareUrl)
                .start();
    }
}

/*
 * Shows exercise-book tasks, one TaskBean per row, drawn from the inherited items list.
 * TestViewHolder.bindItem picks the label, background, title and score layout from the bean's type
 * (1 or 2) and category, and switches the done and not-done indicators on doneStatus. Rows are
 * reused through the holder kept in the view tag, and each thumbnail is loaded with the padded
 * display options built in the constructor.
 */
package com.telnevia.b2s.exercisebook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.ExerciseBookBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.AdapterGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class TestAdapter extends AdapterGroup<ExerciseBookBean.TaskBean> implements ViewHelper {

    private PageHost host;
    public DisplayImageOptions imageOptions = null;
    private HashMap<String, Object> extras;

    public TestAdapter(PageHost host) {
        this.host = host;

        // Options use a default transparent placeholder, two 5 dp values converted to pixels and
        // two zeros; bindItem passes them to every thumbnail load.
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default_transparent, DensityUtil.dpToPx(5f), DensityUtil.dpToPx(5f), 0, 0);
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TestViewHolder holder;
        if (null != convertView) {
            holder = (TestViewHolder) convertView.getTag();
        } else {
            // Inflated without a parent, so the root's XML layout params are not applied and the
            // list supplies its own when it attaches the row.
            convertView = View.inflate(parent.getContext(), R.layout.item_exercisebook_test, null);
            holder = new TestViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.bindItem(position);
        return convertView;
    }

    public class TestViewHolder {

        public RecycleImageView ivThumbnail;
        public TextView tvTitle;
        public TextView tvContent;
        public TextView tvType;
        public TextView tvScore;
        public TextView tvLookReport;
        public TextView tvDoHomework;
        public ImageView ivFinishHomework;
        public View viewDivider;

        TestViewHolder(View convertView) {
            ivThumbnail = (RecycleImageView) convertView.findViewById(R.id.iv_cour_thumbnail);
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            tvType = (TextView) convertView.findViewById(R.id.tv_type);
            tvScore = (TextView) convertView.findViewById(R.id.tv_score);
            tvLookReport = (TextView) convertView.findViewById(R.id.tv_look_report);
            tvDoHomework = (TextView) convertView.findViewById(R.id.tv_do_homework);
            ivFinishHomework = (ImageView) convertView.findViewById(R.id.iv_finish_homework);
            viewDivider = convertView.findViewById(R.id.view_divider);
        }

        public void bindItem(int position) {

            // A null entry returns early and leaves the row's views as they were last bound.
            final ExerciseBookBean.TaskBean bean = items.get(position);
            if(bean == null){
                return ;
            }

            ivThumbnail.init(bean.cover, imageOptions);
            // The English name is the default content; type 1 rows and category-4 practice rows
            // overwrite it with the Chinese name below.
            tvContent.setText(bean.enName);


            // Not done (doneStatus 0) gives the share of classmates who finished, e.g.
            // completeRate 40 gives "40%的同学已完成"; otherwise the share beaten, e.g. beatRate 75
            // gives "击败了75%的同学". Only type 1 and category-4 rows use it as the title.
            String totalNum = bean.doneStatus == 0 ? bean.completeRate + "%的同学已完成" : "击败了" + bean.beatRate + "%的同学";

            // The last row hides its divider and every other row shows it, so a recycled last row
            // regains its divider when it is reused higher up.
            if (position == items.size() - 1) {
                viewDivider.setVisibility(View.INVISIBLE);
            } else {
                viewDivider.setVisibility(View.VISIBLE);
            }

            // The two indicators are opposites: doneStatus 0 shows the do-homework text and hides
            // the finished icon, any other value does the reverse. The report link is hidden on
            // every row.
            int visibility = bean.doneStatus == 0 ? View.INVISIBLE : View.VISIBLE;
            int visibility2 = bean.doneStatus == 0 ? View.VISIBLE : View.INVISIBLE;
            ivFinishHomework.setVisibility(visibility);
            tvDoHomework.setVisibility(visibility2);
            tvLookReport.setVisibility(View.INVISIBLE);


            // type 1 测评 2 练习
            if (bean.type == 1) {
                // Assessments show the classmate rate as title and the Chinese name as content;
                // categories 1 to 3 each pick a label and background, and any other category
                // leaves the label as it was.
                tvTitle.setText(totalNum);
                if (bean.category == 1) {
                    tvType.setText("月考测评");
                    tvType.setBackgroundResource(R.drawable.bg_rectangle_yellow_ff9c29_blr);
                } else if (bean.category == 2) {
                    tvType.setText("新生测评");
                    tvType.setBackgroundResource(R.drawable.bg_rectangle_red_f77470_blr);
                } else if (bean.category == 3) {
                    tvType.setText("测评");
                    tvType.setBackgroundResource(R.drawable.bg_rectangle_b37fe8_blr);
                }

                tvContent.setText(bean.cnName);

                tvScore.setVisibility(View.VISIBLE);
                // Clears any star icon that a recycled practice row left on the score text.
                tvScore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Before completion the score reads as dashes; after it, e.g. myScore 88 gives
                // "得分: 88分".
                String info1 = bean.doneStatus == 0 ? "得分: --" : "得分: " + bean.myScore + "分";
                tvScore.setText(info1);
            } else if (bean.type == 2) {


                if (bean.category == 4) {// 配音练习
                    // Dubbing practice is laid out like an assessment: plain score text, the rate
                    // as title, the Chinese name as content.
                    tvScore.setVisibility(View.VISIBLE);
                    tvScore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    String info1 = bean.doneStatus == 0 ? "得分: --" : "得分: " + bean.myScore + "分";
                    tvScore.setText(info1);

                    tvType.setText("配音练习");
                    tvType.setBackgroundResource(R.drawable.bg_rectangle_blue_54dac9);
                    tvTitle.setText(totalNum);
                    tvContent.setText(bean.cnName);
                } else {

                    // Other practice rows show the Chinese name as title and a star count such as
                    // 3/5 built from myStar and totalStar, with a star icon at the left of the
                    // text.
                    tvScore.setVisibility(View.VISIBLE);
                    tvTitle.setText(bean.cnName);
                    tvScore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star, 0, 0, 0);
                    tvScore.setText(bean.myStar + "/" + bean.totalStar);

                    if (bean.category == 1) {
                        tvType.setText("随堂练习");
                        tvType.setBackgroundResource(R.drawable.bg_rectangle_blue);
                    } else if (bean.category == 2) {
                        tvType.setText("提升练习");
                        tvType.setBackgroundResource(R.drawable.bg_rectangle_yellow3);
                    } else if (bean.category == 3) {
                        tvType.setText("微信练习");
                        tvType.setBackgroundResource(R.drawable.bg_rectangle_greed2);

                        // Category 3 hides the score, so its star count is not shown; categories 1
                        // and 2 keep it visible.
                        tvScore.setVisibility(View.INVISIBLE);
                    }


                }
            }

        }

    }
}

/*
 * Renders leaderboard rows as one group of a composite list. getView inflates or reuses a row and
 * keeps a RankItemHolder in the view's tag. The holder's bindData reads the bean at the same
 * position from the adapter's items. setRankType should be called before rows are bound, since it
 * decides whether the count shows as a number followed by 次 or by a star image.
 */
package com.telnevia.b2s.rank;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.RankListBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.view.CenteredImageSpan;
import com.telnevia.b2s.view.NumberAnimView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 排行榜列表
 */
public class RankListAdapter extends AdapterGroup<RankListBean.RankBean> implements View.OnClickListener, ViewHelper {

    /**
     * Indexed by rank minus one, so only ranks 1 to 3 may read it.
     */
    static final public int[] RANK_ICONS = {R.drawable.icon_rank_first, R.drawable.icon_rank_second,
            R.drawable.icon_rank_third};

    private static final String statPageKey = "统计_奇幻大冒险首页";

    public DisplayImageOptions displayOptions = null;

    private int rankType;// 获取星级类型

    private View.OnClickListener itemClickListener;

    private PageHost host;

    public RankListAdapter(PageHost host) {
        this.host = host;
        displayOptions = ImageLoaderUtil.simpleOptions(R.drawable.cour_bg_def);
        items = new ArrayList<RankListBean.RankBean>();
    }

    public void setRankType(int rankType) {
        this.rankType = rankType;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(int groupPosition, View convertView, ViewGroup parent) {
        // Reused rows carry their holder in the tag, so the view lookups run only once per
        // inflated row.
        RankItemHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_rank_list, null);
            holder = new RankItemHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (RankItemHolder) convertView.getTag();

        holder.bindData(groupPosition);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            }
    }

    /**
     * Caches the views of one row; the no-argument constructor leaves every field null, so only
     * the View constructor yields a holder that bindData can use.
     */
    public class RankItemHolder {
        public RecycleImageView photo; // 小朋友头像
        public View handIcon; // 挑选按钮
        public ImageView myPhotoBg;
        public TextView invitationText; // 邀请挑选
        public TextView rankNum; // 排名数字
        public ImageView top123Icon;
        public TextView nameText; // 名字
        public NumberAnimView starNum; // 星星个数
        public View itemRoot; // item根布局
        public View clickArea; // 点击区域

        public RankItemHolder() {}

        public RankItemHolder(View view) {
            photo = (RecycleImageView) view.findViewById(R.id.iv_rank_photo);
            handIcon = view.findViewById(R.id.iv_hand);
            myPhotoBg = (ImageView) view.findViewById(R.id.iv_rank_myPhoto_bg);
            invitationText = (TextView) view.findViewById(R.id.tv_rank_invitation);
            rankNum = (TextView) view.findViewById(R.id.tv_rank_num);
            top123Icon = (ImageView) view.findViewById(R.id.iv_rank_top123);
            nameText = (TextView) view.findViewById(R.id.tv_rank_name);
            starNum = (NumberAnimView) view.findViewById(R.id.tv_rank_starNum);
            itemRoot = view.findViewById(R.id.root_rank_item);
            clickArea = view.findViewById(R.id.view_click);
        }

        /**
         * A null bean returns early and leaves the recycled row showing whatever the previous bind
         * set.
         */
        private void bindData(int pos) {
            RankListBean.RankBean bean = items.get(pos);
            if (bean == null)
                return;

            // 排名图标
            if (bean.rank == 1 || bean.rank == 2 || bean.rank == 3) {
                rankNum.setVisibility(View.INVISIBLE);
                top123Icon.setVisibility(View.VISIBLE);

                // Rank 2 picks RANK_ICONS[1]; the three equality checks above keep the index
                // inside the three-entry array.
                top123Icon.setImageResource(RANK_ICONS[bean.rank - 1]);
            } else {
                rankNum.setVisibility(View.VISIBLE);
                top123Icon.setVisibility(View.INVISIBLE);

                rankNum.setText(bean.rank + "");
            }
            // 背景颜色
            int backColor = pos % 2 == 0 ? 0xffffffff : 0xffeaf9ff;
            // Even positions are white and odd ones light blue, so the stripes follow list
            // position, not rank.
            itemRoot.setBackgroundColor(backColor);
            // 姓名
            nameText.setText(bean.realName);
            //排名
            rankNum.setText(bean.rank+"");

            // 头像
            UserBean.updateAvatar(bean.avatar, photo, myPhotoBg);

            // This runs after the rank visibility was set, so for invitation rows it overrides it:
            // rank number, top-three icon and count are hidden and only the 邀请 label and click
            // area show.
            if (bean.invitation == 1) {
                clickArea.setVisibility(View.VISIBLE);
                // 邀请
                rankNum.setVisibility(View.INVISIBLE);
                top123Icon.setVisibility(View.INVISIBLE);
                starNum.setVisibility(View.INVISIBLE);

                invitationText.setVisibility(View.VISIBLE);
                handIcon.setVisibility(View.GONE);

                invitationText.setSelected(false);
                invitationText.setText("邀请");
            } else {
                // Non-invitation rows hide the click area and invitation label; the hand icon
                // shows only when pickBtn is 1.
                clickArea.setVisibility(View.GONE);
                //当是被邀请显示"邀请"，其他显示星星
                invitationText.setVisibility(View.GONE);
                //挑选按钮
                handIcon.setVisibility(bean.pickBtn==1?View.VISIBLE:View.GONE);
                SpannableStringBuilder numSB = new SpannableStringBuilder();

                starNum.setVisibility(View.VISIBLE);
                // Type 2 shows the count followed by 次 at 0.6 of the text size; any other type
                // shows a star image instead.
                if(rankType==2){
                    invitationText.setVisibility(View.GONE);
                    numSB.append(""+bean.star);
                    AppUtils.appendRelativeSize(numSB, " 次", 0.6f);
                    starNum.setText(numSB);
                }else{
                    // Three spaces are appended so the last one can be covered by the star image:
                    // a count of 15 gives "15   ", length 5, and the span covers index 4 to 5.
                    numSB.append(bean.star +"   ");
                    numSB.setSpan(new CenteredImageSpan(ViewHelper.DensityUtil.context, R.drawable.ic_rank_item_star),
                            numSB.length()-1, numSB.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    starNum.setText(numSB);
                }
            }
        }

    }

}

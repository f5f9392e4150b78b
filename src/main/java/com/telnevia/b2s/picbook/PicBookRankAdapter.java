/*
 * Lists users' picture-book reading records as ranked rows and lets the viewer toggle a like,
 * shown as a flower, on a row. getView recycles rows through a RecordHolder kept in the view's
 * tag. bind copies one RecordUserBean into the row and keeps it in recordMine, and onClick changes
 * that bean and sends the new like state to SET_LIKE_PICTURE_URL. setInfo stores the sort type
 * that decides whether top ranks get medal icons. It also stores the PicBooksInfo passed on when a
 * row opens UserPicBookDetailFragment, and bind reads whatever setInfo last stored.
 */
package com.telnevia.b2s.picbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.AdapterGroup;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBooksInfo;
import com.telnevia.b2s.bean.picbooks.RecordUserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PicBookRankAdapter extends AdapterGroup<RecordUserBean> implements ListConstants, ViewHelper {
    private static final String statName = "统计_奇幻大冒险首页";
    /**
     * The array is indexed directly by rank, so ranks 1, 2 and 3 pick entries 1 to 3. Entry 0 is
     * reached only by a rank of 0.
     */
    public static final int[] rankIcons = new int[]{
            R.drawable.icon_rank_first,
            R.drawable.icon_rank_first,
            R.drawable.icon_rank_second,
            R.drawable.icon_rank_third,
    };
    public DisplayImageOptions avatarOptions = null;
    public DisplayImageOptions bgOptions = null;

    private PageHost host;
    private ImageLoader imageLoader;
    private PicBooksInfo picBooksInfo;
    private String sortType;

    public PicBookRankAdapter(PageHost host) {
        this.host = host;
        imageLoader = ImageLoader.getInstance();
        bgOptions = ImageLoaderUtil.simpleOptions(R.drawable.cour_bg_def);
        // Both option sets are built once and shared by every row, not rebuilt per bind.
        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, 300);

        items = new ArrayList<RecordUserBean>();
    }

    /**
     * setInfo only stores the values. Rows pick them up the next time getView binds them.
     */
    public void setInfo(PicBooksInfo picBooksInfo, String sortType) {
        this.picBooksInfo = picBooksInfo;
        this.sortType = sortType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_picbook_detail, null);
            holder = new RecordHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    /**
     * Each holder belongs to one recycled row view. It acts as the click listener for that row and
     * as the HTTP callback for the like requests the row sends.
     */
    public class RecordHolder implements View.OnClickListener, HttpRequest.HttpCallback {
        public View rootView, flowerLayout;
        public ImageView photoView, flowerIcon, vipIcon, photoBgView;
        public TextView nameView, dateView, playNumView, rankNumView, flowerNumView;
        public ImageView rankTopIcon;
        private RecordUserBean recordMine;

        public RecordHolder(View view) {
            rootView = view.findViewById(R.id.rl_root);

            flowerLayout = view.findViewById(R.id.ll_flower);
            // Only flowerLayout is registered for clicks in this constructor.
            flowerLayout.setOnClickListener(this);

            nameView = (TextView) view.findViewById(R.id.tv_name);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            photoView = (ImageView) view.findViewById(R.id.iv_photo);
            photoBgView = (ImageView) view.findViewById(R.id.iv_myPhoto_bg);
            playNumView = (TextView) view.findViewById(R.id.tv_play_num);
            flowerIcon = (ImageView) view.findViewById(R.id.iv_flower);
            flowerNumView = (TextView) view.findViewById(R.id.tv_flower_num);
            rankNumView = (TextView) view.findViewById(R.id.tv_rank_num);
            rankTopIcon = (ImageView) view.findViewById(R.id.iv_rank_top123);
            vipIcon = (ImageView) view.findViewById(R.id.mIvVip);
        }

        private void bind(int position) {
            // recordMine points at the entry bound last, so a tap acts on what the row currently
            // shows. A null entry returns early and leaves the views as they were.
            recordMine = items.get(position);
            if (recordMine == null) {
                return;
            }

            UserBean.AvatarBean avatar = recordMine.avatar;
            imageLoader.displayImage(avatar != null ? avatar.path : null, photoView, avatarOptions);
            UserBean.updateAvatarBg(avatar, photoBgView);
            // vipIcon is updated only when there is an avatar; withFrame 5 shows it and any other
            // value hides it.
            if (avatar != null) {
                vipIcon.setVisibility(avatar.withFrame == 5 ? View.VISIBLE : View.INVISIBLE);
            }
            nameView.setText(recordMine.realName);
            TimeFormatter.setDurationText(dateView, (int) (recordMine.addTime / 1000));


            // Under the hot sort, ranks below 4 show a medal image instead of the number. Any
            // other sort or rank shows the number as text.
            if ("hot".equals(sortType) && recordMine.rank < 4) {
                rankTopIcon.setVisibility(View.VISIBLE);
                rankNumView.setVisibility(View.INVISIBLE);
                rankTopIcon.setImageResource(rankIcons[recordMine.rank]);
            } else {
                rankTopIcon.setVisibility(View.INVISIBLE);
                rankNumView.setVisibility(View.VISIBLE);
                rankNumView.setText("" + recordMine.rank);
            }
            // addTime is multiplied by 1000 to build the Date in milliseconds. This formatted text
            // is what dateView holds when bind ends.
            Date d = new Date(recordMine.addTime * 1000L);
            SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            dateView.setText(df.format(d));
            // The like count is hidden when nobody has liked the record.
            flowerNumView.setVisibility((recordMine.upvoteNum == 0) ? View.GONE : View.VISIBLE);
            playNumView.setText("" + recordMine.reviewNum);
            // Rows alternate colours: even positions get the light tint and odd positions white.
            rootView.setBackgroundColor(position % 2 == 0 ? 0xffeaf9ff : 0xffffffff);
            flowerIcon.setImageResource(recordMine.isUpvote == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
            flowerNumView.setText("" + recordMine.upvoteNum);
            flowerNumView.setTextColor(recordMine.isUpvote == 1 ? 0xff94dcff : 0xffd8d8d8);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_flower://送花
                    Logger2.onEvent(statName, "送花按钮");
                    int upNum = 0;
                    // The new count comes from the state before the tap: a liked record loses one
                    // and an unliked one gains one, so 3 likes not yet liked becomes 4. The icon
                    // and colour are also chosen from the old flag, so they show the new state
                    // before the flag flips.
                    if (recordMine.isUpvote == 1) {
                        upNum = recordMine.upvoteNum - 1;//之前已经点过了 要取消
                    } else {
                        upNum = recordMine.upvoteNum + 1;//之前没有点 要添加
                    }
                    flowerNumView.setVisibility(upNum > 0 ? View.VISIBLE : View.GONE);
                    flowerIcon.setImageResource(recordMine.isUpvote == 1 ? R.drawable.icon_praise_normal : R.drawable.icon_praise_press);
                    flowerNumView.setTextColor(recordMine.isUpvote == 1 ? 0xffd8d8d8 : 0xff94dcff);
                    flowerNumView.setText("" + upNum);

                    // The bean is updated in place so that a later bind of this position shows the
                    // toggled state. likeStatus sends the flipped flag.
                    recordMine.upvoteNum = upNum;
                    recordMine.isUpvote = recordMine.isUpvote == 0 ? 1 : 0;
                    HttpRequest req = new HttpRequest();
                    req.setCallback(this);
                    req.addParam("recordId", recordMine.recordId);
                    req.addParam("likeStatus", recordMine.isUpvote);
                    req.setUrl(ApiUrls.SET_LIKE_PICTURE_URL);
                    req.send(this);

                    break;
                case R.id.rl_root://跳转
                    new PageHost.IntentBuilder(host, new UserPicBookDetailFragment())
                            .put("id", recordMine.recordId)
                            .put("data", JsonWrapper.toJsonString(picBooksInfo))
                            .start();
                    break;
            }
        }

        /**
         * Both callbacks ignore the reply, so the counts set on the tap stay as they are whatever
         * the server returns.
         */
        @Override
        public void onHttpError(int requestCode, int statusCode, String errMsg, Throwable error) {
        }

        @Override
        public boolean onHttpOK(String json, BaseResponse rsp) {
            return false;
        }
    }
}

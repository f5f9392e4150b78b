/*
 * Shows a fixed tips page as a six-column grid of thirteen cells and turns taps on its eight task
 * cards into analytics events and page navigation. The inner adapter places the head at 0, task
 * cards at 1 to 8, a separator at 9 and banners at 10 to 12, taking texts and images from parallel
 * arrays. Each cell's view stores its adapter position in its tag, and the adapter's click handler
 * passes that position to the fragment's onItemClick, which switches on it. The span lookup asks
 * the adapter for view types, so task cards sit two per row and other cells fill a row.
 */
package com.telnevia.b2s.rank;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.view.CustomTextView;

import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper;

/**
 * 锦囊页
 */
public class SilkbagFragment extends BaseTitleFragment implements ItemClickListener {

    public static final int SILK_BAG_PAGE_ID = 9300;
    public static final String PAGE_NAME = "锦囊页";

    /**
     * Distinct view-type codes returned by getItemViewType and matched both by onCreateViewHolder
     * and by the span lookup.
     */
    public static final int VIEW_TYPE_HEAD = 0xff01;
    public static final int VIEW_TYPE_ITEM = 0xff02;
    public static final int VIEW_TYPE_SEPARATOR = 0xff03;
    public static final int VIEW_TYPE_BANNER = 0xff04;

    private RecyclerView recyclerView;
    private SilkbagAdapter adapter;
    private GridLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so views and the recycler are built only the first time
        // and later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_rank_silkbag, null);
            setTitle("成长树锦囊");
            initViews();
            initRecycler();
        }
        return rootView;
    }

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.mRv);
    }

    private void initRecycler() {
        // Six spans let a task card take three, half a row, while full-width cells take all six.
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 6, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter from the RecyclerView on each call, so it relies on the
                // setAdapter call made later in this method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                switch (adapter.getItemViewType(position)) {
                    case VIEW_TYPE_HEAD:
                    case VIEW_TYPE_BANNER:
                    case VIEW_TYPE_SEPARATOR:
                    	//图片
                        return layoutManager.getSpanCount();
                    // Three of six spans: positions 1 and 2 share a row, 3 and 4 the next, so the
                    // eight cards fill four rows.
                    case VIEW_TYPE_ITEM:
                    	//item
                        return 3;
                }
                // Any other type falls back to a full row.
                return layoutManager.getSpanCount();
            }
        });
        adapter = new SilkbagAdapter();
        recyclerView.setAdapter(adapter);
        // The fragment itself receives card taps through onItemClick.
        adapter.setItemClickListener(this);
    }

    @Override
	public void onClick(View v) {
        switch (v.getId()){
            // The left title button closes this page; other ids go to the base class.
            case R.id.left:
                close(true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        log("onItemClick >>>" + position);
        // Position is the adapter position from the tag, so cases 1 to 8 are the task cards in
        // array order; taps on the head, separator or banners (0 and 9 to 12) match no case and
        // only log.
        switch (position) {
            case 1://完成必修课
                Logger2.onEvent(PAGE_NAME, "精品课");
                openCourseType(0);
                break;
            case 2://完成选修课
                Logger2.onEvent(PAGE_NAME, "公开课");
                openCourseType(1);
                break;
            case 3: //完成随堂练习
                Logger2.onEvent(PAGE_NAME, "随堂作业");
                // Cases 3 to 5 log different event names but open SecondAct with the same number,
                // 2000.
                new IntentBuilder(rootView.getContext(), SecondAct.class, 2000).start();
                break;
            case 4://完成提升练习
                Logger2.onEvent(PAGE_NAME, "提升作业");
                new IntentBuilder(rootView.getContext(), SecondAct.class, 2000).start();
                break;
            case 5://完成配音练习
                Logger2.onEvent(PAGE_NAME, "配音作业");
                new IntentBuilder(rootView.getContext(), SecondAct.class, 2000).start();
                break;
            case 6: //奇幻大冒险
                Logger2.onEvent(PAGE_NAME, "奇幻大冒险");
                new IntentBuilder(rootView.getContext(), SecondAct.class, 7500).start();
                break;
            case 7://完成月考测评
                Logger2.onEvent(PAGE_NAME, "月考测评");
                new IntentBuilder(rootView.getContext(), SecondAct.class, 6600).start();
                break;
            case 8://绘本图书馆
                Logger2.onEvent(PAGE_NAME, "绘本图书馆");
                new IntentBuilder(rootView.getContext(), SecondAct.class, 13900).start();
                break;
        }
    }
/**
 * @param type 0 : 精品课； 1：公开课
 */
	private void openCourseType(int type) {
		// Closes this page first, then sends two events; the course type 0 or 1 goes as the second
		// argument of the second event.
		close(true);
		sendEvent(1803, 0, null);
		sendEvent(1914, type, null);
	}

    public class SilkbagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        /**
         * Pixel width of 10 dp, set in the constructor and used as a task card's outer margin.
         */
        public int padding = 0;
        /**
         * The four task arrays are parallel, indexed 0 to 7 by adapter position minus one, so each
         * needs eight entries to match getItemViewType.
         */
        public String[] itemTitles = {"完成必修课", "完成选修课", "完成随堂练习", "完成提升练习", "完成配音练习", "奇幻大冒险",
                "完成月考测评", "绘本图书馆"};
        public String[] itemSubtitles = {"将获得", "将获得", "答对1题", "答对1题", "将获得", "获得碎片",
                "将获得", "录绘本"};
        public String[] itemStars = {"+100", "+100", "+3", "+3", "+30", "+30", "+100", "+30"};
        public int[] itemIcons = {R.drawable.ic_rank_silkbag_ic1, R.drawable.ic_rank_silkbag_ic2,
                R.drawable.ic_rank_silkbag_ic3, R.drawable.ic_rank_silkbag_ic4, R.drawable.ic_rank_silkbag_ic5,
                R.drawable.ic_rank_silkbag_ic6, R.drawable.ic_rank_silkbag_ic7, R.drawable.ic_rank_silkbag_ic8};
        /**
         * The banner arrays are parallel too, indexed 0 to 2 by adapter position minus ten.
         */
        public int[] bannerImages = {R.drawable.ic_silkbag_img1, R.drawable.ic_silkbag_img2,
                R.drawable.ic_silkbag_img3};
        public int[] bannerTitles = {R.string.rank_silkbag_img_title1, R.string.rank_silkbag_img_title2,
                R.string.rank_silkbag_img_title3};
        public int[] bannerDescs = {R.string.rank_silkbag_img_desc1, R.string.rank_silkbag_img_desc2,
                R.string.rank_silkbag_img_desc3};

        private ItemClickListener clickListener = null;

        public SilkbagAdapter() {
            padding = ViewHelper.DensityUtil.dpToPx(10.0F);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown type would only log and return null; getItemViewType returns only the
            // four handled codes, so the default branch is not taken here.
            RecyclerView.ViewHolder viewholder = null;
            switch (viewType) {
                case VIEW_TYPE_HEAD: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_rank_silkbag_head, parent, false);
                    // Every cell, including head, separator and banners, gets this adapter as its
                    // click listener.
                    view.setOnClickListener(this);
                    viewholder = new HeadHolder(view);
                    break;
                }
                case VIEW_TYPE_ITEM: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_rank_silkbag_type2, parent, false);
                    view.setOnClickListener(this);
                    viewholder = new ItemHolder(view);
                    break;
                }
                case VIEW_TYPE_SEPARATOR: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_rank_silkbag_type3, parent, false);
                    view.setOnClickListener(this);
                    viewholder = new SeparatorHolder(view);
                    break;
                }
                case VIEW_TYPE_BANNER: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_rank_silkbag_type4, parent, false);
                    view.setOnClickListener(this);
                    viewholder = new BannerHolder(view);
                    break;
                }
                default:
                    log("viewholder is null");
                    break;
            }
            return viewholder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position /*显示的item位置*/) {
            // Tagging on each bind keeps the tag correct when a holder is reused at a new
            // position; onClick reads it back.
            holder.itemView.setTag(position);
            if (holder instanceof HeadHolder) {
                // 数据
                bindHead((HeadHolder) holder, position);
            } else if (holder instanceof ItemHolder) {
                // 数据
                bindItem((ItemHolder) holder, position);
            } else if (holder instanceof SeparatorHolder) {
                // 数据
                bindSeparator((SeparatorHolder) holder, position);
            } else if (holder instanceof BannerHolder) {
                // 数据
                bindBanner((BannerHolder) holder, position);
            }
        }

        private void bindItem(ItemHolder holder, int position) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.itemLayout.getLayoutParams();
            // Odd positions sit in the left column and get left padding, even ones in the right
            // column get right padding: position 1 gets a 10 dp left margin, position 2 a right
            // one.
            if (position % 2 == 0) {
                lp.setMargins(0, 0, padding, 0);
            } else {
                lp.setMargins(padding, 0, 0, 0);
            }

            // Shifts from adapter position to array index, so position 3 reads index 2.
            position -= 1;
            // A null entry would hide the star text; every itemStars entry is non-null, so all
            // eight cards show it.
            if (itemStars[position] == null) {
                holder.starText.setVisibility(View.GONE);
            } else {
                holder.starText.setVisibility(View.VISIBLE);
                holder.starText.setText(itemStars[position]);
            }
            holder.titleText.setText(itemTitles[position]);
            holder.subtitleText.setText(itemSubtitles[position]);
            holder.iconView.setImageResource(itemIcons[position]);

        }

        private void bindBanner(BannerHolder holder, int position) {
            // Banner positions 10 to 12 map to indexes 0 to 2.
            position -= 10;
            holder.titleText.setText(bannerTitles[position]);
            holder.descText.setText(bannerDescs[position]);
            holder.image.setImageResource(bannerImages[position]);
        }

        private void bindSeparator(SeparatorHolder holder, int position) {

        }

        private void bindHead(HeadHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // Fixed count: one head, eight task cards, one separator and three banners.
            return 13;
        }

        @Override
        public int getItemViewType(int position) {
            // These position ranges must agree with the offsets in bindItem and bindBanner and
            // with the cases in onItemClick.
            if (position == 0) {
                return VIEW_TYPE_HEAD;
            } else if (1 <= position && position <= 8) {
                return VIEW_TYPE_ITEM;
            } else if (position == 9) {
                return VIEW_TYPE_SEPARATOR;
            } else {
                return VIEW_TYPE_BANNER;
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored; the Integer cast relies on onBindViewHolder
            // having tagged the view with its position.
            if (clickListener != null) {
                clickListener.onItemClick(v, (Integer) v.getTag());
            }
        }

        public void setItemClickListener(ItemClickListener listener) {
            clickListener = listener;
        }

        public class HeadHolder extends RecyclerView.ViewHolder {

            public HeadHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * bindItem casts itemLayout's layout params to LinearLayout.LayoutParams, so in the card
         * layout its parent has to be a LinearLayout.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {

            public LinearLayout itemLayout;
            public ImageView iconView;
            public CustomTextView titleText;
            public CustomTextView subtitleText;
            public CustomTextView starText;

            public ItemHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.mLlType);
                iconView = (ImageView) itemView.findViewById(R.id.mIvIcon);
                titleText = (CustomTextView) itemView.findViewById(R.id.mTvTitle);
                subtitleText = (CustomTextView) itemView.findViewById(R.id.mTvSubTitle);
                starText = (CustomTextView) itemView.findViewById(R.id.mTvStar);
            }

        }

        public class SeparatorHolder extends RecyclerView.ViewHolder {
            public SeparatorHolder(View itemView) {
                super(itemView);
            }
        }

        public class BannerHolder extends RecyclerView.ViewHolder {

            public ImageView image;
            public CustomTextView titleText;
            public CustomTextView descText;

            public BannerHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.mIvBg);
                titleText = (CustomTextView) itemView.findViewById(R.id.mTvTitle);
                descText = (CustomTextView) itemView.findViewById(R.id.mTvDesc);
            }

        }

    }

}

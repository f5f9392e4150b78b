/*
 * Drives a RecyclerView that lays out reading series as a winding road of cover cards.
 * setRelations copies the given relations, marks the first unfinished one to be drawn large and
 * appends a placeholder card at the end. Position 0 uses the head layout, and after it odd and
 * even positions alternate between the right and left layouts. Each holder's bind picks the road
 * segment, sizes the card, and fills in the cover, name and progress. It also applies the lock
 * state from the relation passed to setCurrentRelation. Tapping a card messages the PageHost;
 * tapping the progress text shows a toast.
 */
package com.telnevia.b2s.picbook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookListBean;
import com.telnevia.b2s.bean.picbooks.PicBookListBean.ForAgeRelation;
import com.telnevia.b2s.picbook.PicBookListFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class PicBookListAdapter extends RecyclerView.Adapter<PicBookListAdapter.PicBookListViewHolder>
{
	
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_LEFT = 1;
	private static final int TYPE_RIGHT = 2;
	/**
	 * Cycled by position modulo 7, so position 9 gets the third background.
	 */
	private int[] coverBackgrounds = {
		R.drawable.bg_picbook1,
		R.drawable.bg_picbook2,
		R.drawable.bg_picbook3,
		R.drawable.bg_picbook4,
		R.drawable.bg_picbook5,
		R.drawable.bg_picbook6,
		R.drawable.bg_picbook7
	};
	private PageHost eventListener;
	public com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader = null;
	private ArrayList<ForAgeRelation> relations = new ArrayList<>();
	/**
	 * When set, its lockStatus is copied during bind onto the list entry with the same id.
	 */
	private ForAgeRelation currentRelation;
	
	public PicBookListAdapter(PageHost eventListener){
		this.eventListener = eventListener;
		// Stores the shared ImageLoader instance in a static field, so every reader of
		// ImageLoaderUtil.loader sees this assignment.
		ImageLoaderUtil.loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// A 5 dp radius, converted to pixels, is passed for all four corners, and the same default
		// drawable is given three times.
		int radius = ViewHelper.DensityUtil.dpToPx(5.0F);
		imageLoader = ImageLoaderUtil.buildCustomOptions(R.drawable.bg_picbook_default, R.drawable.bg_picbook_default, R.drawable.bg_picbook_default, radius, radius, radius, radius);
	}
	
	public void setRelations(ArrayList<PicBookListBean.ForAgeRelation> relations){
		// The adapter keeps its own list and only clears and refills it; the argument must not be
		// null, since addAll would throw.
		if(this.relations != null){
			this.relations.clear();
		}
		this.relations.addAll(relations);
		
		// Only the first entry with isFinish 0 is enlarged; for isFinish values 1, 1, 0, 0 the
		// loop marks index 2 and stops.
		for(int i=0;i<this.relations.size();i++){
			ForAgeRelation relation = this.relations.get(i);
			if(relation.isFinish == 0){
				relation.isEnlarge = true;
				break;
			}
		}
		
		// Added after the loop, so the loop never marks the placeholder; it ends up last, the slot
		// bind treats as the placeholder.
		ForAgeRelation relation = new ForAgeRelation();
		relation.name = "敬请期待";
		this.relations.add(relation);
		
		
		notifyDataSetChanged();
	}
	
	/**
	 * Redraws every row so the entry with the matching id picks up the new lock status.
	 */
	public void setCurrentRelation(ForAgeRelation relation){
		this.currentRelation = relation;
		notifyDataSetChanged();
	}

	@Override
	public PicBookListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(PicBookListViewHolder holder, int position) {
		bindHolder(holder, position);
	}

	/**
	 * For the non-negative positions RecyclerView passes, getItemViewType returns only these three
	 * types, so mView is always set.
	 */
	public PicBookListViewHolder createHolder(ViewGroup parent,int viewType){
		View mView = null;
		if(viewType == TYPE_HEAD){
			mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pic_book_list_head, parent, false);
		}else if(viewType == TYPE_LEFT){
			mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pic_book_list_left, parent, false);
		}else if(viewType == TYPE_RIGHT){
			mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pic_book_list_right, parent, false);
		}
		return new PicBookListViewHolder(mView, viewType);
	}

	public void bindHolder(PicBookListViewHolder holder,int position){
		holder.bind(position);
	}

	/**
	 * Calls the superclass hook directly; onViewRecycled is overridden to come here, so calling it
	 * instead would recurse.
	 */
	public void releaseViewHolder(PicBookListViewHolder holder){
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		return relations == null ? 0 : relations.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Position 0 is the head; after it, positions 1, 3 and 5 use the right layout and 2, 4 and
		// 6 the left, so the cards zigzag.
		if(position == 0){
			return TYPE_HEAD;
		}
		int flag = position % 2;
		if(flag == 1){
			return TYPE_RIGHT;
		}else if(flag == 0){
			return TYPE_LEFT;
		}
		return super.getItemViewType(position);
	}

	@Override
	public void onViewRecycled(PicBookListViewHolder holder) {
		releaseViewHolder(holder);
	}
	
	class PicBookListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		
		public int viewType;
		public ImageView picBookBg;
		public ImageView lockIcon;
		public RecycleImageView picBook;
		public CustomTextView courseName;
		public CustomTextView courseHide;
		public RecycleImageView courseBg;
		public RelativeLayout lockLayout;
		public RelativeLayout courseBgLayout;
		public CustomTextView finishNum;
		public ImageView roadIcon;
		public ImageView tagIcon;
		public View rootView;
		
		/**
		 * Looks up every child once. bind null-checks courseHide, so a layout may lack it. Only
		 * the cover area and the progress text listen for taps.
		 */
		public PicBookListViewHolder(View itemView,int viewType) {
			super(itemView);
			this.viewType = viewType;
			lockLayout = (RelativeLayout) itemView.findViewById(R.id.mRlLock);
			courseBg = (RecycleImageView) itemView.findViewById(R.id.mIvCourBg);
			picBook = (RecycleImageView) itemView.findViewById(R.id.mIvPicBook);
			picBookBg = (ImageView) itemView.findViewById(R.id.mIvPicBookBg);
			roadIcon = (ImageView) itemView.findViewById(R.id.mIvRoad);
			courseName = (CustomTextView) itemView.findViewById(R.id.mTvCourseName);
			finishNum = (CustomTextView) itemView.findViewById(R.id.mTvFinishNum);
			courseHide = (CustomTextView) itemView.findViewById(R.id.mTvCourseHide);
			courseBgLayout = (RelativeLayout) itemView.findViewById(R.id.mRlCourseBg);
			lockIcon = (ImageView) itemView.findViewById(R.id.mIvLock);
			tagIcon = (ImageView) itemView.findViewById(R.id.mIvTag);
			rootView = itemView.findViewById(R.id.root);
			
			courseBgLayout.setOnClickListener(this);
			finishNum.setOnClickListener(this);
		}

		public void bind(int position){
			ForAgeRelation relation = relations.get(position);
			if(relation == null){
				return;
			}
			relation.index = position;
			// The entry itself is the tag, and onClick reads it back from there; the line above
			// also writes the position into that shared entry.
			courseBgLayout.setTag(relation);
			tagIcon.setImageResource(relation.isVip == 0 ? R.drawable.ic_pic_limited : R.drawable.ic_pic_vip);
			
			int resourceId = 0;
			// The head drawable goes at 0 and a second head at 1; the last position gets an end
			// piece on its side. With three series plus the placeholder, position 3 is odd and
			// last, so it gets the right end piece.
			if(viewType == TYPE_HEAD){
				resourceId = R.drawable.bg_picbook_road_head;
			}else if(viewType == TYPE_LEFT){
				if(position == relations.size() - 1){
					resourceId = R.drawable.bg_picbook_road_end_left;
				}else{
					resourceId = R.drawable.bg_picbook_road_left;
				}
			}else if(viewType == TYPE_RIGHT){
				if(position == 1){
					resourceId = R.drawable.bg_picbook_road_head2;
				}else{
					if(position == relations.size() - 1){
						resourceId = R.drawable.bg_picbook_road_end_right;
					}else{
						resourceId = R.drawable.bg_picbook_road_right;
					}
				}
			}
			roadIcon.setBackgroundResource(resourceId);

			//重设大小
			resizeByState(relation);
			
			finishNum.setTag(relation);
			tagIcon.setVisibility(View.VISIBLE);
			// The last position holds the placeholder added by setRelations. It shows no tag
			// badge, progress or cover, and its name goes into courseHide instead of courseName.
			if(position == relations.size() - 1){
				tagIcon.setVisibility(View.INVISIBLE);
				picBookBg.setBackgroundResource(R.drawable.bg_picbook9);
				if(courseHide != null){
					courseHide.setVisibility(View.VISIBLE);
					courseHide.setText(relation.name);
				}
				courseName.setText("");
				finishNum.setVisibility(View.INVISIBLE);
				picBook.setVisibility(View.INVISIBLE);
			}else{
				// The cover URL is rebuilt through ImageLoaderUtil with the arguments -1 and 95
				// before loading.
				String selectedUrl = ImageLoaderUtil.buildResizedUrl(relation.imageCover, -1, 95);
				picBook.init(selectedUrl, imageLoader);
				picBookBg.setBackgroundResource(coverBackgrounds[position % 7]);
				courseName.setText(relation.name);
				// Shows records against total, so recordNum 3 and picNum 10 give "3/10".
				finishNum.setText(relation.recordNum + "/" + relation.picNum);
				finishNum.setVisibility(View.VISIBLE);
				picBook.setVisibility(View.VISIBLE);
				
				// Because the status is copied into the list entry, it stays on later rebinds even
				// after the current relation changes.
				if(currentRelation != null && currentRelation.id == relation.id){
					relation.lockStatus = currentRelation.lockStatus;
				}
				rootView.setTag(relation);
				if(courseHide != null){
					courseHide.setVisibility(View.INVISIBLE);
				}
			}
			// The lock layout is hidden on every bind, whatever the lock status.
			lockLayout.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Called on every bind, because a recycled holder keeps the sizes of the card it last
		 * showed. Both branches set the same properties, so no size carries over from the other
		 * state. Large: 156 x 200 dp card, 152 x 200 dp background, 120 dp cover and lock with a
		 * 12 dp top margin, title size 16, 45 x 33 dp tag. Small: 118 x 150 dp card, 114 x 150 dp
		 * background, 95 dp cover and lock with a 7 dp margin, title size 12, 30 x 21 dp tag.
		 */
		private void resizeByState(ForAgeRelation relation){
			if(relation.isEnlarge){
				int margin = ViewHelper.DensityUtil.dpToPx(12.0F);
				int pxWidth = ViewHelper.DensityUtil.dpToPx(152.0F);
				int pxHeight = ViewHelper.DensityUtil.dpToPx(200.0F);
				int pxPicSize = ViewHelper.DensityUtil.dpToPx(120.0F);
				
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) courseBgLayout.getLayoutParams();
				layoutParams.width = ViewHelper.DensityUtil.dpToPx(156.0F);
				layoutParams.height = pxHeight;
				courseBgLayout.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) picBookBg.getLayoutParams();
				layoutParams.width = pxWidth;
				layoutParams.height = pxHeight;
				picBookBg.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) picBook.getLayoutParams();
				layoutParams.width = pxPicSize;
				layoutParams.height = pxPicSize;
				layoutParams.topMargin = margin;
				picBook.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) lockIcon.getLayoutParams();
				layoutParams.width = pxPicSize;
				layoutParams.height = pxPicSize;
				layoutParams.topMargin = margin;
				lockIcon.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) courseName.getLayoutParams();
				layoutParams.topMargin = ViewHelper.DensityUtil.dpToPx(5.0F);
				courseName.setLayoutParams(layoutParams);
				courseName.setTextSize(16);
				
				layoutParams = (RelativeLayout.LayoutParams) tagIcon.getLayoutParams();
				layoutParams.width = ViewHelper.DensityUtil.dpToPx(45.0F);
				layoutParams.height = ViewHelper.DensityUtil.dpToPx(33.0F);
				layoutParams.rightMargin = ViewHelper.DensityUtil.dpToPx(10.0F);
				tagIcon.setLayoutParams(layoutParams);
				
			}else{
				// The value named margin is used below as the background's width, not as a margin.
				int margin = ViewHelper.DensityUtil.dpToPx(114.0F);
				int pxWidth = ViewHelper.DensityUtil.dpToPx(150.0F);
				int pxPicSize = ViewHelper.DensityUtil.dpToPx(95.0F);
				
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) courseBgLayout.getLayoutParams();
				layoutParams.width = ViewHelper.DensityUtil.dpToPx(118.0F);
				layoutParams.height = pxWidth;
				courseBgLayout.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) picBookBg.getLayoutParams();
				layoutParams.width = margin;
				layoutParams.height = pxWidth;
				picBookBg.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) picBook.getLayoutParams();
				layoutParams.width = pxPicSize;
				layoutParams.height = pxPicSize;
				layoutParams.topMargin = ViewHelper.DensityUtil.dpToPx(7.0F);
				picBook.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) lockIcon.getLayoutParams();
				layoutParams.width = pxPicSize;
				layoutParams.height = pxPicSize;
				layoutParams.topMargin = ViewHelper.DensityUtil.dpToPx(7.0F);
				lockIcon.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) courseName.getLayoutParams();
				layoutParams.topMargin = 0;
				courseName.setLayoutParams(layoutParams);
				courseName.setTextSize(12);
				
				layoutParams = (RelativeLayout.LayoutParams) tagIcon.getLayoutParams();
				layoutParams.width = ViewHelper.DensityUtil.dpToPx(30.0F);
				layoutParams.height = ViewHelper.DensityUtil.dpToPx(21.0F);
				layoutParams.rightMargin = ViewHelper.DensityUtil.dpToPx(5.0F);
				tagIcon.setLayoutParams(layoutParams);
			}
		}

		@Override
		public void onClick(View v) {
			// Dispatches on the id of the tapped view; the holder's constructor registers it for
			// the two views checked here.
			int id = v.getId();
			if(id == R.id.mRlCourseBg){
				Object object = v.getTag();
				if (!(object instanceof ForAgeRelation)) {
					return;
				}
				ForAgeRelation relation = (ForAgeRelation) object;
				if (relation == null) {
					return;
				}
				
				// 统计
				Logger2.onEvent(PicBookListFragment.statTag,"系列绘本封面总点击");
				// After the total-click event, logs a per-series event, reports type=<id> to the
				// host, and then hands the entry to the host with message code 13902.
				Logger2.onEvent(PicBookListFragment.statTag,"系列"+relation.id+"点击");
				eventListener.trackEvent("type="+relation.id);
				
				eventListener.sendMessage(13902, 0, relation, 0);
				
			}else if(id == R.id.mTvFinishNum){
				Object object = v.getTag();
				if(!(object instanceof ForAgeRelation)){
					return;
				}
				ForAgeRelation relation = (ForAgeRelation) object;
				if(relation == null){
					return;
				}
				// The toast text combines the series name, its total picNum and the recordNum
				// already recorded; the 12 is passed through to ToastUtil.
				ToastUtil.show("["+relation.name+"]系列共" + relation.picNum + "本绘本，你已经录了" + relation.recordNum + "本", 12);
			}
		}
	}
}

/*
 * Lists picture books for recording two to a row, where each row is a PictureBookBean array and
 * each cell shows a cover, a title, a finished-recording icon and, when locked, a lock tag over a
 * gray mask. The owner sets bookMode and courseState through setState or setMode before the list
 * is drawn. bindData turns bookMode into a lock state for each cell, stored as that cell view's
 * tag, and onClick reads the tag back to either open the book detail or handle the locked case.
 */
package com.telnevia.b2s.picbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PictureBookBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;

import java.util.ArrayList;

public class PictureBookRecordAdapter extends AdapterGroup<PictureBookBean[]> implements ListConstants
{
	public static final int MODE_LOCKED = 1;
	public static final int MODE_OPEN = 2;
	public int bookMode;
	public int courseState;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private PageHost navigator;
	private int progress;

	public PictureBookRecordAdapter(PageHost navigator)
	{
		this.navigator = navigator;
		this.items = new ArrayList();
		this.imageLoader = ImageLoader.getInstance();
		this.imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, DensityUtil.dpToPx(5.0F),
				DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));
	}

	/**
	 * setState replaces all three values, while setMode leaves courseState untouched, so a locked
	 * click still uses the course state set last.
	 */
	public void setState(int courseState, int progress, int bookMode)
	{
		this.courseState = courseState;
		this.bookMode = bookMode;
		this.progress = progress;
	}
	
	public void setMode(int progress, int bookMode)
	{
		this.progress = progress;
		this.bookMode = bookMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PictureBookHolder holder;
		if (convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.item_pic_book_record, null);
			holder = new PictureBookHolder();
			holder.initViews(convertView);
		}
		else
		{
			holder = (PictureBookHolder) convertView.getTag();
		}
		// Rows are passed straight in, so each row array must be non-null and hold at most two
		// books.
		holder.bindData(this.items.get(position), position);
		return convertView;
	}

	public class PictureBookHolder implements View.OnClickListener
	{
		private TextView[] titles;
		private ImageView[] recordFinishIcons;
		private ImageView[] covers;
		private View[] itemViews;
		private PictureBookBean[] books;
		private View[] lockTags;
		private ImageView[] grayMasks;

		public void initViews(View view)
		{
			view.setTag(this);
			this.itemViews = new View[2];
			this.covers = new ImageView[2];
			this.recordFinishIcons=new ImageView[2];
			this.titles = new TextView[2];
			this.lockTags=new View[2];
			this.grayMasks=new ImageView[2];
			this.itemViews[0] = view.findViewById(R.id.mRlBook1);
			this.itemViews[1] = view.findViewById(R.id.mRlBook2);
			for (int i = itemViews.length, j = 0; j < i; j++)
			{
				
				this.titles[j] = ((TextView) this.itemViews[j].findViewById(R.id.tv_picbook_name));
				this.covers[j] = ((ImageView) itemViews[j].findViewById(R.id.iv_cover));
				this.recordFinishIcons[j]=(ImageView) itemViews[j].findViewById(R.id.mIvRecordFinish);
				this.lockTags[j]=itemViews[j].findViewById(R.id.iv_lock_tag);
				this.grayMasks[j]=(ImageView) itemViews[j].findViewById(R.id.iv_gray);
				this.itemViews[j].setOnClickListener(this);
			}
		}

		public void bindData(PictureBookBean[] items, int pos)
		{
			this.books = items;
			for (int i = 0; i < this.books.length; i++)
			{
				PictureBookBean book = this.books[i];
				if (book == null)
				{
					this.itemViews[i].setVisibility(View.INVISIBLE);
					this.itemViews[i].setOnClickListener(null);
				}
				else
				{
					this.titles[i].setText(book.title);
					String coverUrl = ImageLoaderUtil.buildResizedUrl(book.cover, -1, 155);
					imageLoader.displayImage(coverUrl, this.covers[i], imageOptions);
					this.itemViews[i].setVisibility(View.VISIBLE);
					this.itemViews[i].setOnClickListener(this);
					// An isRecord of 0 hides the finished icon but keeps its space; any other
					// value shows it.
					this.recordFinishIcons[i].setVisibility(book.isRecord==0?View.INVISIBLE:View.VISIBLE);
					// Worked case for MODE_LOCKED: row 0 opens its first cell and locks its
					// second, and every later row locks both cells. MODE_OPEN unlocks every cell,
					// and any other bookMode locks all of them.
					if(MODE_OPEN==bookMode){
						lockTags[i].setVisibility(View.GONE);
						grayMasks[i].setVisibility(View.GONE);
						// onClick unboxes this Integer tag, so every bound non-null cell must get
						// one here.
						itemViews[i].setTag(MODE_OPEN);
					}else if(MODE_LOCKED==bookMode){
						if(pos==0&&0==i){
							//第一本绘本特殊处理
							lockTags[i].setVisibility(View.GONE);
							grayMasks[i].setVisibility(View.GONE);
							itemViews[i].setTag(MODE_OPEN);
						}else{
							//普通的绘本处理
							itemViews[i].setTag(MODE_LOCKED);
							lockTags[i].setVisibility(View.VISIBLE);
							grayMasks[i].setVisibility(View.VISIBLE);
						}
					}else{
						itemViews[i].setTag(MODE_LOCKED);
						lockTags[i].setVisibility(View.VISIBLE);
						grayMasks[i].setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.mRlBook1:{
				// The cast unboxes the tag set in bindData; cells for null books lose their
				// listener, so only tagged cells reach this point.
				int type=(int)view.getTag();//2解锁 1锁
				openBook(books[0].id, type);
				break;
			}
			case R.id.mRlBook2:
				int type=(int)view.getTag();
				openBook(books[1].id, type);
				break;
			}
		}

		private void openBook(String id, int lockTag)
		{
			if(lockTag==MODE_OPEN){
				Logger2.onEvent(PictureBookFragment.pageName, "进绘本详情页");
				new PageHost.IntentBuilder(navigator, new PicBookDetailFragment()).put("id", id).start();
			}else{
				// A courseState of 2 only shows a toast; any other state casts navigator to
				// PictureBookFragment, so a locked click needs the adapter to have been built with
				// that fragment.
				if(courseState==2){
					navigator.showToast("上完入门课才可阅读绘本哦~");
				}else{
					((PictureBookFragment) navigator).showShareDialog();
				}
			}
		}
	}
}

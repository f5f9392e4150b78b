/*
 * Shows free picture books two to a list row, where each row item is a PicBookFreeBean array whose
 * slots fill the row's two book cells. getView inflates a row once and keeps a PicBookFreeHolder
 * in its tag, so a recycled row only runs bindData again. A click on a cell reads the book id from
 * the array bound last and opens PicBookDetailFragment through the PageHost given to the
 * constructor.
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
import com.telnevia.b2s.bean.picbooks.PicBookFreeBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;

import java.util.ArrayList;

public class PicBookFreeAdapter extends AdapterGroup<PicBookFreeBean[]> implements ListConstants
{
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private PageHost navigator;

	public PicBookFreeAdapter(PageHost navigator)
	{
		this.navigator = navigator;
		this.items = new ArrayList();
		this.imageLoader = ImageLoader.getInstance();
		// The placeholder and display options are built once and shared by every row; the same 5dp
		// value goes to all four padding arguments.
		this.imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, DensityUtil.dpToPx(5.0F),
				DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PicBookFreeHolder holder;
		if (convertView == null)
		{
			// A new row gets a holder that caches its cell views and sets itself as the tag; a
			// recycled row reads that tag back.
			convertView = View.inflate(parent.getContext(), R.layout.item_pic_book_free, null);
			holder = new PicBookFreeHolder();
			holder.initViews(convertView);
		}
		else
		{
			holder = (PicBookFreeHolder) convertView.getTag();
		}
		holder.bindData(position);
		return convertView;
	}

	public class PicBookFreeHolder implements View.OnClickListener
	{
		private TextView[] titles;
		private TextView[] newTags;
		private ImageView[] covers;
		private View[] itemViews;
		private PicBookFreeBean[] books;
		//锁定标识相关容器
		private View[] lockTags;
		private ImageView[] grayMasks;

		/**
		 * Index 0 of each parallel array is mRlBook1 and index 1 is mRlBook2, which bindData and
		 * onClick both rely on.
		 */
		public void initViews(View view)
		{
			view.setTag(this);
			this.itemViews = new View[2];
			this.covers = new ImageView[2];
			this.titles = new TextView[2];
			this.newTags = new TextView[2];
			//锁定标识相关容器
			this.lockTags=new View[2];
			this.grayMasks=new ImageView[2];
			this.itemViews[0] = view.findViewById(R.id.mRlBook1);
			this.itemViews[1] = view.findViewById(R.id.mRlBook2);
			for (int i = itemViews.length, j = 0; j < i; j++)
			{
				this.titles[j] = ((TextView) this.itemViews[j].findViewById(R.id.tv_picbook_name));
				this.newTags[j] = ((TextView) this.itemViews[j].findViewById(R.id.mTvNew));
				this.covers[j] = ((ImageView) itemViews[j].findViewById(R.id.iv_cover));
				this.lockTags[j]=itemViews[j].findViewById(R.id.iv_lock_tag);
				this.grayMasks[j]=(ImageView) itemViews[j].findViewById(R.id.iv_gray);
				this.itemViews[j].setOnClickListener(this);
			}
		}

		public void bindData(int position)
		{
			PicBookFreeBean[] items = PicBookFreeAdapter.this.items.get(position);
			// A null row returns before anything is touched, so the cells and books keep what was
			// bound last.
			if(items==null){
				return;
			}
			this.books = items;
			// The loop runs over the row array, not the two cells, so an array must hold at most
			// two entries; a one-entry array leaves the second cell as it was.
			for (int i = 0; i < this.books.length; i++)
			{
				PicBookFreeBean book = this.books[i];
				if (book == null)
				{
					// INVISIBLE keeps the empty slot's space, and dropping the listener means
					// onClick never reads a null book.
					this.itemViews[i].setVisibility(View.INVISIBLE);
					this.itemViews[i].setOnClickListener(null);
				}
				else
				{
					this.titles[i].setText(book.title);
					String coverUrl = ImageLoaderUtil.buildResizedUrl(book.cover, -1, 155);
					imageLoader.displayImage(coverUrl, this.covers[i], imageOptions);
					this.itemViews[i].setVisibility(View.VISIBLE);
					// The listener is set again because a recycled cell may have lost it for an
					// empty slot.
					this.itemViews[i].setOnClickListener(this);
					// Only isNew equal to 1 shows the badge.
					this.newTags[i].setVisibility((book.isNew == 1) ? View.VISIBLE : View.GONE);
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.mRlBook1:
				openBook(books[0].id);
				break;
			case R.id.mRlBook2:
				openBook(books[1].id);
				break;
			}
		}

		private void openBook(String id)
		{
			Logger2.onEvent("free_pic_book", "绘本封面点击");
			new PageHost.IntentBuilder(PicBookFreeAdapter.this.navigator, new PicBookDetailFragment()).put("id", id).start();
		}
	}
}

/*
 * Feeds a ListView in which each row shows up to two picture books side by side, built from one
 * PictureBookBean array per row. getView inflates or recycles a row, and the BookRowHolder kept as
 * the row's tag binds both slots: title, cover, a record-done icon and a lock tag. Clicks on a
 * slot, its play button or its record button all go back to the holder. The holder reads the book
 * from the clicked view's tag. An unlocked book opens study or detail; a locked one shows a toast
 * in guide mode and otherwise calls the hosting PictureBookFragment's unlock-share dialog.
 */
package com.telnevia.b2s.picbook.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.StudyPicBooksAct;
import com.telnevia.b2s.bean.picbooks.PictureBookBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.picbook.PicBookDetailFragment;
import com.telnevia.b2s.picbook.PictureBookFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;

import java.util.ArrayList;

public class PictureBookAdapter extends BaseAdapter implements ListConstants {
    /**
     * Host used to launch screens and show toasts; on locked-book clicks outside guide mode it is
     * cast to PictureBookFragment, so the adapter must be built with that fragment as host for
     * those paths.
     */
    private PageHost activity;
    private ImageLoader imageLoader;

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_GUIDE = 2;

    /**
     * Compared only against TYPE_GUIDE, which turns a locked-book click into a toast instead of
     * the unlock-share dialog.
     */
    public int mode;
    public int grade;
    private DisplayImageOptions imageOptions;

    /**
     * One entry per list row; a null entry in a row array hides that slot.
     */
    public ArrayList<PictureBookBean[]> rows = new ArrayList<PictureBookBean[]>();

    public PictureBookAdapter(PageHost activity) {
        this.activity = activity;
        imageLoader = ImageLoader.getInstance();
        // Cover images use the default picbook drawable as placeholder, with four equal 5 dp
        // paddings converted to pixels.
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));
    }

    public void setModeAndGrade(int mode, int type, int grade) {
        this.mode = mode;
        this.grade = grade;
    }

    /**
     * Replaces the list instead of appending: old rows are cleared and result is copied in, so
     * result must not be null.
     */
    public void setRows(ArrayList<PictureBookBean[]> result) {
        if (rows != null && rows.size() > 0) {
            rows.clear();
        }
        rows.addAll(result);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts rows, not books: three rows can show up to six books.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BookRowHolder holder = null;
        //计算当前行 该显示什么
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.item_pic_book_record, null);
            holder = new BookRowHolder();
            holder.bindViews(view);
        } else {
            // The holder was stored as this view's tag in bindViews, which is how a recycled row
            // finds it again.
            holder = (BookRowHolder) view.getTag();
        }
        // Rebinding on every call is needed because a recycled view still shows the books of the
        // row it last displayed.
        holder.bindBooks(rows.get(position), position);
        return view;
    }

    /**
     * Holds the views of one row and handles every click inside it; books always points at the row
     * most recently bound, so clicks stay correct after recycling.
     */
    public class BookRowHolder implements View.OnClickListener {
        private View[] bookViews;
        private PictureBookBean[] books;
        private ImageView[] coverViews;
        private ImageView[] recordDoneIcons;
        private ImageView[] playButtons;
        private ImageView[] recordButtons;
        private View[] lockViews;
        private ImageView[] grayMasks;
        private TextView[] titleViews;
        private ImageView[] tagIcons;

        public void bindViews(View rootView) {
            rootView.setTag(this);
            bookViews = new View[2];
            coverViews = new ImageView[bookViews.length];
            recordDoneIcons = new ImageView[bookViews.length];
            titleViews = new TextView[bookViews.length];
            lockViews = new View[bookViews.length];
            grayMasks = new ImageView[bookViews.length];
            playButtons = new ImageView[bookViews.length];
            recordButtons = new ImageView[bookViews.length];
            tagIcons = new ImageView[bookViews.length];

            // 分别初始化两个item
            bookViews[0] = rootView.findViewById(R.id.mRlBook1);
            bookViews[1] = rootView.findViewById(R.id.mRlBook2);
            View book = null;
            // Each child is looked up inside its own slot, so both slots can share the same child
            // ids; index 0 is mRlBook1 and index 1 is mRlBook2, matching books[0] and books[1] in
            // onClick.
            for (int i = 0, len = bookViews.length; i < len; i++) {
                book = bookViews[i];
                titleViews[i] = (TextView) book.findViewById(R.id.tv_picbook_name);
                coverViews[i] = (ImageView) book.findViewById(R.id.iv_cover);
                playButtons[i] = (ImageView) book.findViewById(R.id.mIvPlay);
                recordButtons[i] = (ImageView) book.findViewById(R.id.mIvRecord);
                recordDoneIcons[i] = (ImageView) book.findViewById(R.id.mIvRecordFinish);
                tagIcons[i] = (ImageView) book.findViewById(R.id.mIvTag);
                lockViews[i] = book.findViewById(R.id.iv_lock_tag);
                grayMasks[i] = (ImageView) book.findViewById(R.id.iv_gray);

                // The slot, its play button and its record button all report to onClick, which
                // tells them apart by view id.
                bookViews[i].setOnClickListener(this);

                playButtons[i].setOnClickListener(this);
                recordButtons[i].setOnClickListener(this);
            }
        }

        /**
         * The row array must hold at most two entries, because the view arrays are sized for two
         * slots.
         */
        public void bindBooks(PictureBookBean[] books, int position) {
            this.books = books;
            PictureBookBean book = null;
            for (int i = 0; i < books.length; i++) { // 分别处理当前一行中的两册绘本信息
                book = books[i];
                if (book == null) {
                    bookViews[i].setVisibility(View.INVISIBLE);
                    // Removing the listener keeps an empty slot from reaching onClick, where
                    // books[i].id would fail on null.
                    bookViews[i].setOnClickListener(null);
                } else {
                    titleViews[i].setText(book.title);
                    String cover = ImageLoaderUtil.buildResizedUrl(book.cover, -1, 155);
                    imageLoader.displayImage(cover, coverViews[i], imageOptions);
                    bookViews[i].setVisibility(View.VISIBLE);
                    bookViews[i].setOnClickListener(this);


                    // The record-done icon shows whenever isRecord is nonzero; the lock tag shows
                    // for any unLock value other than 1.
                    recordDoneIcons[i].setVisibility(book.isRecord == 0 ? View.INVISIBLE : View.VISIBLE);
                    if (book.unLock == 1) { // 已解锁
                        tagIcons[i].setVisibility(View.GONE);
                    } else { // 未解锁
                        tagIcons[i].setVisibility(View.VISIBLE);
                    }
                }
                // Tags are set even when book is null, so openStudy and openDetail read a null tag
                // and return without acting.
                bookViews[i].setTag(book);
                playButtons[i].setTag(book);
                recordButtons[i].setTag(book);
            }

        }

        @Override
        public void onClick(View v) {
            // Play opens study with type 0 and record with type 1; a slot click opens the detail
            // page for that slot's book.
            switch (v.getId()) {
                case R.id.mIvPlay:
                    Logger2.onEvent("picture_book_album_listen_pic_book", "听绘本按钮点击");
                    openStudy(v, 0x00);
                    break;
                case R.id.mIvRecord:
                    Logger2.onEvent("picture_book_album_record_pic_book", "录绘本按钮点击");
                    openStudy(v, 1);
                    break;
                case R.id.mRlBook1:
                    openDetail(v, books[0].id);
                    break;
                case R.id.mRlBook2:
                    openDetail(v, books[1].id);
                    break;
            }
        }

        /**
         * An unlocked book (unLock == 1) opens StudyPicBooksAct with the book as JSON under "data"
         * and studyType under "type"; a locked one ends in the guide toast or the host fragment's
         * share dialog.
         */
        public void openStudy(View v, int studyType) {
            if (activity == null) {
                return;
            }
            PictureBookBean book = (PictureBookBean) v.getTag();
            if (book == null) {
                return;
            }

            // 1已解锁
            if (book.unLock == 1) {
                Intent it = new Intent(activity.getContext(), StudyPicBooksAct.class);
                it.putExtra("data", JsonWrapper.toJsonString(book));
                it.putExtra("type", studyType);
                activity.startActivity(it);
            } else {  // 未解锁
                if (mode == TYPE_GUIDE) { // 入门课绘本
                    activity.showToast("上完入门课才可阅读绘本哦~");
                    return;
                }
                ((PictureBookFragment) activity).showUnlockShareDialog(book);
            }
        }

        /**
         * Same lock rules as openStudy, but an unlocked book opens PicBookDetailFragment with
         * bookId; the tagged book decides the lock state while bookId comes from the row array.
         */
        private void openDetail(View v, String bookId) {
            if (activity == null) {
                return;
            }
            PictureBookBean book = (PictureBookBean) v.getTag();
            if (book == null) {
                return;
            }
            if (book.unLock == 1) {
                Logger2.onEvent(PictureBookFragment.pageName, "进绘本详情页");
                new PageHost.IntentBuilder(activity, new PicBookDetailFragment()).put("", bookId).start();
                return;
            }
            if (mode == TYPE_GUIDE) { // 入门课绘本
                activity.showToast("上完入门课才可阅读绘本哦~");
                return;
            }
            ((PictureBookFragment) activity).showUnlockShareDialog(book);
        }
    }
}

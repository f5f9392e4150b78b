/*
 * Shows a PDF document in a ViewPager with one image view per page. init builds the pager once,
 * makes this adapter the document's callback and uses this object as the image displayer, wrapping
 * each loaded bitmap in a PageDrawable so board drawings paint over it. Document results arrive
 * through handleMessage: code 11 sets the adapter once the document is open and the pager has a
 * parent, and code 12 loads a page image that became ready. Pager page changes go to
 * classInfo.mCtrl as MSG_PAGE_SELECTED, while changePage and updateCursor apply remote page and
 * pointer updates. classInfo must be set before init, and init must come before open and attachTo.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.afast.view.RecycleImageView;
import app.frame.ViewHelper;

import java.util.ArrayList;

/**
 * pdf适配器
 */
public class PdfPageAdapter extends PagerAdapter implements Handler.Callback, ViewPager.OnPageChangeListener,
        View.OnClickListener, TalkConstants, com.nostra13.universalimageloader.core.display.BitmapDisplayer,
        ViewHelper {

    public static final int MSG_PAGE_SELECTED = 2001; // 页面滑动

    /**
     * Static, so the mode passed to ViewUtil.applyMode is shared by every adapter instance.
     */
    public static int displayMode;

    /**
     * Negative, so they cannot collide with a real page index passed to changePage.
     */
    public static final int PAGE_PREV = -2; // 上一页
    public static final int PAGE_NEXT = -3; // 下一页

    public static final int PAGER_VIEW_ID = 8000;
    public static final int ITEM_VIEW_ID = 8001;

    public ViewPager viewPager;
    // 教室数据、配置数据
    public ClassInfo classInfo;
    // pdf控制逻辑
    public PdfDocument document = new PdfDocument();
    // 手绘数据
    private BoardRenderer renderer = new BoardRenderer();
    // 日志接口
    public Logger2 logger = new Logger2().configure(true, null, "PDFManager");
    private View.OnClickListener clickListener;

    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private Context context;
    private TextView pageLabel;
    private boolean opened = false;
    /**
     * Page views handed back by destroyItem; instantiateItem reuses them before creating new ones.
     */
    private ArrayList<RecycleImageView> recycledViews = new ArrayList<RecycleImageView>(4);
    /**
     * Maps each page index to the view the pager currently holds for it, so code 12, changePage
     * and refreshPage can reach that page's view.
     */
    private SparseArray<RecycleImageView> viewsByPage = new SparseArray<RecycleImageView>();

    public void setLogSink(FileLogger logSink) {
        logger.logSink = logSink;
        document.log.logSink = logSink;
    }

    public void init(Context context) {
        // Runs once, since a second call finds context already set. It reads classInfo, which must
        // be assigned first.
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        this.document.callback = this;
        this.renderer.init(classInfo);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.viewPager = new ViewPager(this.context);
        this.viewPager.setLayoutParams(params);
        this.viewPager.setId(PAGER_VIEW_ID);
        this.viewPager.setOnPageChangeListener(this);
        // Images are cached in memory only, and display() below performs the final step of every
        // load.
        this.displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(0).showImageOnFail(0).showImageForEmptyUri(0).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(this).build();
    }

    @Override
    public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware holder, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
        // The tag is the page index set in instantiateItem, and it picks which page's drawings the
        // PageDrawable overlays. Loaded pages switch from CENTER to FIT_CENTER.
        ImageView iv = (ImageView) holder.getWrappedView();
        int position = (Integer) iv.getTag();
        logger.log("display:idx=" + position);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.setImageDrawable(new PageDrawable(bitmap, position, renderer));
    }

    public void setBoardColor(int color) {
        this.renderer.setColor(color);
    }

    public void setPageLabel(TextView label) {
        this.pageLabel = label;
    }

    public void setClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    public int getCurrentPage() {
        // Returns 0 while no document is open, whatever the pager shows.
        if (this.document.isOpened()) {
            return this.viewPager.getCurrentItem();
        }
        return 0;
    }

    public void attachTo(ViewGroup parent) {
        logger.log("setParent:" + parent);
        ViewUtil.attachView(this.viewPager, parent, null, 0);
        // When the pager is attached after the document is already open, code 11 is posted 40 ms
        // later on the document's handler; handleMessage uses that same code to set the adapter.
        if ((parent != null) && (this.document.isOpened()) && (this.viewPager.getAdapter() == null)) {
            this.document.handler.sendEmptyMessageDelayed(11, 40L);
        }
    }

    @Override
    public void onClick(View view) {
        logger.log("onClick:" + view);
        if (this.clickListener != null) {
            this.clickListener.onClick(view);
        }
    }

    public void close() {
        if (!opened) {
            return;
        }
        opened = false;
        clickListener = null;
        document.close();
        // Setting -1 makes the next changePage see a difference from any server page of 0 or
        // above, so it invalidates that page's view.
        renderer.currentPage = -1;
        logger.log("close:" + this.document.requestId);
        // Detaches the pager and removes the adapter, then forgets all page views, since the pager
        // no longer holds them.
        attachTo(null);
        this.viewPager.setAdapter(null);
        this.pageLabel = null;
        viewsByPage.clear();
        recycledViews.clear();
    }

    public void release() {
        close();
        document.release();
    }

    public void open(String filePath) {
        opened = true;
        // Dropping the adapter before opening lets code 11 set it again for the new document.
        viewPager.setAdapter(null);
        document.open(filePath);
        logger.log("open:" + document.requestId + ",path=" + filePath);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        switch (msg.what) {
            case 11: // 讲义已加载完毕
                logger.log(document.loadedId + ":PdfDoc.MSG_Opened;req=" + document.requestId + ",parent="
                        + viewPager.getParent() + "," + "adapter=" + viewPager.getAdapter());
                // Acts only while the document is open, the pager is attached and no adapter is
                // set yet, so repeated code 11 messages do nothing.
                if ((document.isOpened()) && (viewPager.getParent() != null) && (viewPager.getAdapter() == null)) {
                    logger.log(document.loadedId + ":setAdapter");
                    viewPager.setAdapter(this);
                    int page = 0;
                    // Starts from the server's page when it is known (above -1). Example: server
                    // page 2 of 10 moves the pager to item 2, and the label reads "3 / 10".
                    if (classInfo.mCurrentServerPage > -1) {
                        page = classInfo.mCurrentServerPage;
                    }
                    if (page > 0) {
                        this.viewPager.setCurrentItem(page);
                    } else {
                        // Page 0 is reported here directly because the pager already sits at item
                        // 0; the incoming message is reused, with arg1 as the page and arg2 as the
                        // page count.
                        msg.what = MSG_PAGE_SELECTED;
                        msg.arg1 = 0;
                        msg.arg2 = document.pageCount;
                        this.classInfo.mCtrl.handleMessage(msg);
                    }
                    if (pageLabel != null) {
                        pageLabel.setText((page + 1) + " / " + document.pageCount);
                    }
                }
                break;
            case 12:
                logger.log(msg.arg1 + ":PdfDoc.MSG_PageFin:idx=" + msg.arg2 + "," + (msg.arg1 == document.requestId));
                // arg1 is the request id of the document that rendered the page, arg2 the page
                // index and obj the image path; results for another document, or for a page with
                // no live view, are ignored.
                if (msg.arg1 == document.loadedId && document.isOpened()) {
                    RecycleImageView iv = viewsByPage.get(msg.arg2);
                    if (iv != null) {
                        logger.log(msg.arg1 + ":update:idx=" + msg.arg2);
                        iv.init(String.valueOf(msg.obj), displayOptions);
                    }
                }
                break;
            case 3:
                // 更新当前播放页，播放位置
                this.document.serverPage = classInfo.mCurrentServerPage;
                this.document.currentItem = this.viewPager.getCurrentItem();
                break;
            case 13:
                logger.log("PdfDoc.MSG_TOAST");
                Toast.makeText(this.context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;

        }
        return true;
    }

    @Override
    public int getCount() {
        return document.pageCount >= 0 ? document.pageCount : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecycleImageView iv;
        // Reuses a pooled view first. Only new views get the black background, the id and this
        // adapter as click listener, which forwards clicks to clickListener.
        if (recycledViews.size() > 0) {
            iv = recycledViews.remove(0);
        } else {
            iv = new RecycleImageView(container.getContext());
            iv.setBackgroundColor(0xff000000);
            iv.setId(PAGER_VIEW_ID);
            iv.setOnClickListener(this);
        }
        // SparseArray.append replaces any existing mapping for the same page.
        viewsByPage.append(position, iv);
        // The tag carries the page index to display() once the image loads.
        iv.setTag(position);
        String picPath = null;
        // Pages beyond the paths known so far show an empty view; code 12 later loads their image
        // through viewsByPage.
        if (position > -1 && position < document.pagePaths.size()) {
            picPath = document.pagePaths.get(position);
        }
        logger.log("instantiateItem:" + position + "," + picPath);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        if (picPath != null) {
            ViewUtil.applyMode(iv, displayMode);
            iv.init(picPath, displayOptions);
        } else {
            iv.init(null, null);
            ViewUtil.applyMode(iv, displayMode);
        }
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        RecycleImageView view = (RecycleImageView) obj;
        // The view returns to the pool and its page mapping is dropped, so a later code 12 for
        // that page finds no view.
        recycledViews.add(view);
        viewsByPage.remove(position);
        logger.log("destroyItem:" + position + "");
        container.removeView(view);
    }

    public void changePage(int page) {
        logger.log("changePage:" + page);
        // Moves the board overlay: when the server page changed, both the old and the new page
        // views are invalidated so their PageDrawables redraw for the new renderer.currentPage.
        if (classInfo.mCurrentServerPage != renderer.currentPage) {
            RecycleImageView iv = viewsByPage.get(renderer.currentPage);
            if (iv != null) {
                iv.invalidate();
            }
            renderer.currentPage = classInfo.mCurrentServerPage;
            iv = viewsByPage.get(classInfo.mCurrentServerPage);
            if (iv != null) {
                iv.invalidate();
            }
        }
        if (this.viewPager.getAdapter() == null) {
            return;
        }
        int index = this.viewPager.getCurrentItem();
        // Steps by one when page is a neighbour of the current item or a PAGE_PREV or PAGE_NEXT
        // command, and otherwise jumps. Example: at item 5, page 4 or PAGE_PREV goes to 4, page 6
        // or PAGE_NEXT to 6, page 9 jumps to 9, and page 5 does nothing.
        if ((index == page + 1) || (page == PAGE_PREV)) {
            this.viewPager.setCurrentItem(index - 1);
        } else if ((index == page - 1) || (page == PAGE_NEXT)) {
            this.viewPager.setCurrentItem(index + 1);
        } else if (index != page) {
            this.viewPager.setCurrentItem(page);
        }
    }

    public void updateCursor(int page, int relX, int relY) {
        // Each argument packs the range in its high 16 bits and the position in its low 16, both
        // read as signed shorts. Example: relX 0x01F40064 gives maxX 500 and x 100, so
        // renderer.relX is 0.2. A zero max gives an infinite or NaN ratio, since float division
        // does not throw.
        short maxX = (short) ((relX >> 16) & 0xffff);
        short maxY = (short) ((relY >> 16) & 0xffff);
        short x = (short) (relX & 0xffff);
        short y = (short) (relY & 0xffff);
        logger.log("updateCursorPos:" + page + ",(" + x + "," + y + ")"
                + "/(" + maxX + "," + maxY + ")");
        renderer.relX = x * 1.0f / maxX;
        renderer.relY = y * 1.0f / maxY;
        logger.log("DocUILayer:" + renderer.relX + "," + renderer.relY);
        refreshPage(page);
    }

    public void refreshPage(int page) {
        logger.log("updatePage:" + page);
        // Skipped when no document is open or the pager holds no page views yet; otherwise only
        // the given page's view redraws, if the pager holds one.
        if (!document.isOpened() || viewPager.getChildCount() == 0) {
            return;
        }
        RecycleImageView iv = viewsByPage.get(page);
        if (iv != null) {
            iv.invalidate();
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The object returned by instantiateItem is the view itself.
        return arg0 == arg1;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        logger.log("onPageSelected:" + arg0);
        // The message goes to mCtrl synchronously and is recycled right after, so mCtrl must not
        // keep it; the label shows the one-based page over the page count.
        Message m = Message.obtain();
        m.what = MSG_PAGE_SELECTED;
        m.arg1 = arg0;
        m.arg2 = document.pageCount;
        this.classInfo.mCtrl.handleMessage(m);
        m.recycle();
        if (pageLabel != null) {
            pageLabel.setText((arg0 + 1) + " / " + document.pageCount);
        }
    }
}

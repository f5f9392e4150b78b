/*
 * Loads the list of free picture books once and shows them two to a row, with a coloured bar as
 * the last row. onCreateView builds the views and starts the request, and the HTTP callbacks send
 * the result to showBooks or showError. A CompositeAdapter joins the book group and the footer
 * group, so rows are rebuilt by clearing it, adding item ids in order and then notifying it. A
 * failed request leaves a tappable error view that sends the same request again through onClick.
 */
package com.telnevia.b2s.picbook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookFreeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;

import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.drawable.ColorBarDrawable;
import app.frame.Logger2;

import java.util.ArrayList;

/**
 * 绘本阅读
 */
public class FreePicBookFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

    public static final int REQ_FREE_BOOKS_A = 20400;
    public static final int REQ_FREE_BOOKS = 20401;
    /**
     * Event name passed to Logger2.onEvent each time the views are set up.
     */
    public static final String FREE_PIC_BOOK_TAG = "free_pic_book";
    private ListView bookListView;
    private PicBookFreeAdapter freeAdapter;
    /**
     * Both error fields are found by R.id.rl_error, so they point to the same view: one has its
     * visibility switched and the other holds the retry click listener.
     */
    private View errorView15, errorLayout;
    private TextView errorText;
    /**
     * Group order matters: book rows are added first and the footer group second, so the bar is
     * drawn after the books.
     */
    private CompositeAdapter listAdapter;
    private DrawableGroup footerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept after the first call, so inflation, view setup and the first request
        // happen only once per fragment instance, and later calls return the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_picture_book_free, null);
            setTitle("绘本图书馆首页");
            initViews();
            loadData();
        }
        return rootView;

    }

    private void initViews() {
        Logger2.onEvent(FREE_PIC_BOOK_TAG, "");
        bookListView = (ListView) findView(R.id.rlv_pic_book);
        errorView15 = findView(R.id.rl_error);
        errorLayout = findView(R.id.rl_error);
        errorText = (TextView) findView(R.id.tv_error_content);
        footerAdapter = new DrawableGroup();
        // The footer group holds a single drawable, an opaque ARGB colour bar whose height is 3dp
        // converted to pixels.
        footerAdapter.addDrawable(new ColorBarDrawable().setColorAndHeight(0xff25b7ff, DensityUtil.dpToPx(3.0F)));
        listAdapter = new CompositeAdapter();
        freeAdapter = new PicBookFreeAdapter(this);
        listAdapter.addGroup(freeAdapter);
        listAdapter.addGroup(footerAdapter);
        bookListView.setAdapter(listAdapter);
    }

    private void loadData() {
        requestFreeBooks();
    }

    private void requestFreeBooks() {
        showPageLoading(true);
        // The fragment is both the callback and the request owner, so the reply comes back to
        // onHttpOK or onHttpError below.
        new HttpRequest().setRequestCode(REQ_FREE_BOOKS).setUrl(ApiUrls.PICTURE_BOOK_FREE_LIST_URL).setCallback(this).send(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_error:// 点击页面重试
                requestFreeBooks();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * An empty result shows a fallback message and removes the click listener, so it cannot be
     * retried. An error shows the server text, or nothing if there is none, and makes the view
     * retry on tap.
     */
    private void showError(String errorStr, boolean isEmpty) {
        errorLayout.setVisibility(View.VISIBLE);
        bookListView.setVisibility(View.GONE);
        if (isEmpty) {
            errorText.setText(TextUtils.isEmpty(errorStr) ? "暂无对应的绘本内容" : errorStr);
            errorView15.setOnClickListener(null);
        } else {
            errorView15.setOnClickListener(this);
            errorStr = TextUtils.isEmpty(errorStr) ? "" : errorStr;
            errorText.setText(errorStr + "");
        }
    }

    private void showBooks(ArrayList<PicBookFreeBean> mBooks) {
        // Null or empty data goes straight to the non-retryable empty state, and the list is
        // hidden.
        if (mBooks == null || mBooks.size() == 0) {
            showError("暂无对应的绘本内容", true);
            return;
        }
        errorLayout.setVisibility(View.GONE);
        bookListView.setVisibility(View.VISIBLE);
        ArrayList<Long> ids = listAdapter.getItemIds();
        listAdapter.clearItems();
        int size = mBooks == null ? 0 : mBooks.size();
        if (size == 0) {
            showError("暂无对应的绘本内容", true);
        } else {
            // Books are grouped into two-slot arrays, one array per row. For example, 5 books give
            // [0,1], [2,3], [4,null].
            ArrayList<PicBookFreeBean[]> t = new ArrayList<PicBookFreeBean[]>();
            PicBookFreeBean[] temp = null;
            for (int i = 0; i < size; i++) {
                PicBookFreeBean bean = mBooks.get(i);
                int a = i % 2;
                if (a == 0) {
                    temp = new PicBookFreeBean[2];
                }
                temp[a] = bean;
                if (a == 1) {
                    t.add(temp);
                }
            }
            // With an odd count the last array is half filled and has not been added by the loop,
            // so it is added here with its second slot still null.
            if (size % 2 != 0) {
                t.add(temp);
            }
            freeAdapter.addItems(ids, t, null);
        }
        // The footer id is added after the book ids, so the bar is the last row.
        ids.add(footerAdapter.getItemId(0));
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String errStr, Throwable network) {
        hideLoading();
        switch (requestCode) {
            // Only the free-books request is handled. Its error shows the retryable error view.
            case REQ_FREE_BOOKS:
                showError(errStr, false);
                break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse result) {
        hideLoading();
        // The books are read from the "data" array only when the response code equals
        // REQ_FREE_BOOKS. Returning false leaves further handling to the request code.
        if (result.code == REQ_FREE_BOOKS) {
            hideLoading();
            ArrayList<PicBookFreeBean> mBooks = result.getList(PicBookFreeBean.class, "data");
            showBooks(mBooks);
        }
        return false;
    }

}

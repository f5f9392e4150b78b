/*
 * Shows a paged history of picture-book records grouped into weeks, loading each page from
 * PICTURE_BOOK_LEARN_DETAIL_URL. onCreateView builds the views once. setupAdapters joins a week
 * header adapter and a record adapter into one CompositeAdapter and requests the first page; later
 * pages come from onLoadMore or onRetry. onHttpOK hands the parsed page to showData, which merges
 * it into both adapters and stores it in lastData. The lastId of lastData goes with the next
 * request. checkHasMore switches load-more off once a page comes back short.
 */
package com.telnevia.b2s.picbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.CompositeAdapter;
import app.frame.Logger2;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.picbooks.PicBookHistoricalBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.picbook.adapter.PicBookHistoricalAdapter;
import com.telnevia.b2s.picbook.adapter.PicBookHistoricalItemAdapter;
import com.telnevia.b2s.picbook.adapter.PicBookHistoricalWeekAdapter;
import com.telnevia.b2s.view.PullRefreshListView;

import java.util.ArrayList;

public class PicBookHistoricalFrag extends BaseTitleFragment implements
        HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
    public final static int REQ_HISTORY_FIRST = 14100;
    public final static int REQ_HISTORY_PAGE = 14101;

    public static final String PAGE_NAME = "pic_book_historical";

    private PullRefreshListView listView;
    private PicBookHistoricalAdapter adapter;

    private ArrayList<PicBookHistoricalBean.PicBookWeek> weeks = new ArrayList<PicBookHistoricalBean.PicBookWeek>();

    private PicBookHistoricalBean lastData; // 上一个历史数据
    private PicBookHistoricalBean newData;

    private CompositeAdapter concatAdapter;
    private PicBookHistoricalWeekAdapter headerAdapter;
    private PicBookHistoricalItemAdapter contentAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is kept while the fragment instance lives, so views and adapters are set up
        // only on the first call.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.frag_pic_book_historical, null);
            setTitle("绘本图书馆首页");

            initViews();
            setupAdapters();
        }

        return rootView;
    }

    private void initViews() {
        Logger2.onEvent(PAGE_NAME, "页面进入");

        listView = (PullRefreshListView) findView(R.id.mLv);
        listView.setPullRefreshListener(this);
        listView.setCanLoadMore(true);
        // Only load-more is enabled. Pull-to-refresh is off, although onRefresh would also request
        // the page after lastData.
        listView.setCanRefresh(false);
    }

    private void setupAdapters() {
        Bundle b = getArguments();
        // Without arguments nothing is set up or requested, and the list gets no adapter.
        if (b == null) {
            return;
        }
        concatAdapter = new CompositeAdapter();
        headerAdapter = new PicBookHistoricalWeekAdapter();
        contentAdapter = new PicBookHistoricalItemAdapter();
        concatAdapter.addGroup(headerAdapter);
        concatAdapter.addGroup(contentAdapter);
        listView.setAdapter(concatAdapter);

        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        HttpRequest req = new HttpRequest();
        req.setRequestCode(REQ_HISTORY_PAGE).setUrl(ApiUrls.PICTURE_BOOK_LEARN_DETAIL_URL);

        // 标识分页
        if (lastData != null) {
            req.addParam("lastId", lastData.lastId);
        }
        showLoading(true);
        req.setCallback(this).send(this);
    }

    @Override
    public void onRetry() {
        super.onRetry();
        // 重试重新加载数据
        loadData();
    }

    @Override
    public void onHttpError(int requestCode, int statusCode, String errMsg,
                            Throwable error) {
        hideLoading();
        if (requestCode == REQ_HISTORY_PAGE) {
            showErrorView(listView, R.drawable.icon_empty, "数据加载失败");
        }
    }

    @Override
    public boolean onHttpOK(String json, BaseResponse rsp) {
        hideLoading();
        // Only a response whose code equals REQ_HISTORY_PAGE stops load-more and has its data
        // field parsed and shown.
        if (rsp.code == REQ_HISTORY_PAGE) {
            listView.stopLoadMore();
            showData(rsp.getBean(PicBookHistoricalBean.class, new String[]{"data"}));
        }
        return false;
    }

    /**
     * 显示刷新数据
     */
    private void showData(PicBookHistoricalBean data) {
        // itemIds is read before any early return so that its size can tell a first empty page,
        // which shows the empty view, from a later one, which only stops load-more.
        ArrayList<Long> itemIds = concatAdapter.getItemIds();
        if (data == null) {
            if (itemIds.size() == 0) {
                showErrorView(listView, R.drawable.icon_empty, "数据加载失败");
            } else {
                listView.setCanLoadMore(false);
                listView.stopLoadMore();
            }
            return;
        }
        if (data.list == null || data.list.size() == 0) {
            if (itemIds.size() == 0) {
                showErrorView(listView, R.drawable.icon_empty,
                        "暂无学习记录");
            } else {
                checkHasMore(data);
            }
            return;
        }

        listView.setVisibility(View.VISIBLE);
        // 开始处理数据
        for (int i = 0; i < data.list.size(); i++) {
            PicBookHistoricalBean.PicBookWeek item = data.list.get(i);
            if (item == null) {
                continue;
            }
            // 获取header的最后记录
            PicBookHistoricalBean.PicBookWeek pomHeader = headerAdapter.items
                    .size() == 0 ? null : headerAdapter.items.get(headerAdapter.items.size() - 1);
            // 是否需要新创建header，以及新header下末项是否标记
            boolean isNewHeader;
            // A new header is added when no earlier week has records or when the key differs. A
            // week whose key matches the last header continues under that header, so a week split
            // across two pages shows a single header.
            if (pomHeader == null || pomHeader.list == null || pomHeader.list.size() == 0
                    || !pomHeader.key.equals(item.key)) {
                itemIds.add(headerAdapter.addItem(item));
                isNewHeader = true;
                // On the first page, a single week that fills the whole page may continue on the
                // next page, so its last record is not marked. For example, pageSize 10, dataNum
                // 10 and a week of 10 records give isNewHeader false.
                if (lastData == null && data.dataNum == data.pageSize && item.list != null && item.list.size() == data.pageSize) {
                    isNewHeader = false;
                }
            } else {
                isNewHeader = false;
            }

            // 处理ItemAdapter
            int itemCount = item.list == null ? 0 : item.list.size();
            int itemIndex = contentAdapter.items.size();
            for (int j = 0; j < itemCount; j++) {
                // 新header下的最后一项带标记
                boolean isMore = (isNewHeader && j == itemCount - 1);
                // The value passed to getItemId packs the record's index in the content adapter
                // above two flag bits. Bit 1 is set for odd positions inside the week and bit 0
                // for the marked last record. Index 3, j 1, marked gives 12 + 2 + 1 = 15.
                long itemId = contentAdapter.getItemId((itemIndex << 2) + ((j % 2) << 1) + (isMore ? 1 : 0));
                itemIndex++;
                contentAdapter.addItem(item.list.get(j));
                itemIds.add(itemId);
            }
        }
        // lastData changes only after a page that has records, so an empty or null page leaves the
        // paging cursor where it was.
        lastData = data;
        concatAdapter.notifyDataSetChanged();
        checkHasMore(data);
    }

    private void checkHasMore(PicBookHistoricalBean data) {
        //数据少于一页，不显示加载更多
        if (data.dataNum < data.pageSize) {
            listView.setCanLoadMore(false);
            listView.stopLoadMore();
        }
    }


    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onLoadMore() {
        loadData();
    }
}

/*
 * Shows one picture book's details in a header, with a paged list of user recordings below it that
 * can be switched between hot and new tabs. loadBookInfo reads the book id from the arguments and
 * requests the detail. On success, bindBookInfo fills the header and requestPage(FIRST_PAGE)
 * fetches the records. Record pages are added to userRecords, and refreshList then rebuilds the
 * whole list from it. The page field records which page the latest request asked for, so the
 * callbacks know whether to replace the records, append to them, or step back after a failed
 * load-more. Registered events re-request the detail, reload the first page or show the done
 * icons.
 */
package com.telnevia.b2s.picbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.StudyPicBooksAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBooksInfo;
import com.telnevia.b2s.bean.picbooks.RecordUserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class PicBookDetailFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants,
        HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {

    public static final int REQ_BOOK_INFO_A = 9100;
    public static final int REQ_BOOK_INFO = 9101;
    /**
     * Has the same value as REQ_BOOK_INFO, so callbacks cannot tell the two apart.
     */
    public static final int REQ_BOOK_INFO_ALT = 9101;
    public static final int REQ_PAGE_LIST = 9102;
    public static final int FIRST_PAGE = 1;
    public static final String TAB_HOT = "hot";
    public static final String TAB_NEW = "new";
    /**
     * Static, so a value set by one instance stays for later instances. It changes only when the
     * user is outside the system, and nothing in this class resets it.
     */
    public static String logTag = "";
    /**
     * Page number of the most recent record request, not the last successful one.
     */
    private int page = FIRST_PAGE;
    private PicBooksInfo bookInfo;
    private View headLayout;
    private PullRefreshListView listView;
    private com.nostra13.universalimageloader.core.DisplayImageOptions coverDrawable;
    private SingleViewGroup footerHolder, emptyHolder;
    private CompositeAdapter listAdapter;
    private View footView, emptyView, doneIcon, listenDoneIcon;
    private RecycleImageView coverImage, emptyImage;
    private TextView newTab, hotTab, timeText, wordNumText, difficultyText, suggestText, emptyText;
    /**
     * Set from each record response. It decides whether load-more stays enabled and whether the
     * end footer appears.
     */
    private int totalPage;
    private View listenLayout, recordLayout;
    private String bookId, category = TAB_HOT;
    private RelativeLayout netErrorLayout;
    private PicBookRankAdapter detailAdapter;
    /**
     * Collects records from every page loaded so far. It is cleared only when a first-page
     * response arrives.
     */
    private List<RecordUserBean> userRecords = new ArrayList<RecordUserBean>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_picbook_detail, null);
            setTitle("");
            initViews();
            loadBookInfo();
        }
        return rootView;
    }

    private void initViews() {
        if (UserBean.isOutSideSystem()) {
            logTag = "pic_detail_O";
        }
        Logger2.onEvent(logTag, "");
        // These codes arrive in onMessage, where they re-request data or show the done icons.
        registerEvent(9207);
        registerEvent(9213);
        registerEvent(REQ_BOOK_INFO);
        registerEvent(5105);
        registerEvent(12007);
        int picPadding = DensityUtil.dpToPx(5.0F);
        coverDrawable = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, picPadding, picPadding, picPadding, picPadding);
        listView = (PullRefreshListView) findView(R.id.lv_picbook_detail);
        headLayout = findView(R.id.layout_picbook_detail_head);
        coverImage = (RecycleImageView) findView(R.id.riv_picture_book);
        timeText = (TextView) findView(R.id.tv_picbook_time);
        wordNumText = (TextView) findView(R.id.tv_word_num);
        difficultyText = (TextView) findView(R.id.tv_picbook_difficulty);
        newTab = (TextView) findView(R.id.tv_new);
        hotTab = (TextView) findView(R.id.tv_hot);
        // The hot tab is selected at the start to match category's starting value, TAB_HOT.
        hotTab.setSelected(true);
        suggestText = (TextView) findView(R.id.tv_picbook_suggest);
        listenLayout = findView(R.id.rl_listen);
        doneIcon = findView(R.id.iv_picbook_done);
        listenDoneIcon = findView(R.id.mIvListenDone);
        recordLayout = findView(R.id.rl_record);

        listView.setCanLoadMore(true);
        listView.setPullRefreshListener(this);
        // Only load-more is enabled, so onRefresh stays unused.
        listView.setCanRefresh(false);
        listView.setOnItemClickListener(this);

        emptyView = View.inflate(rootView.getContext(), R.layout.achieve_null, null);
        emptyImage = (RecycleImageView) emptyView.findViewById(R.id.riv_error_pic);
        emptyText = (TextView) emptyView.findViewById(R.id.mTvNull);

        footView = View.inflate(rootView.getContext(), R.layout.item_exercise_book_foot, null);
        footerHolder = new SingleViewGroup(footView);
        listAdapter = new CompositeAdapter();
        emptyHolder = new SingleViewGroup(emptyView);
        detailAdapter = new PicBookRankAdapter(this);
        // Group order gives the list layout: empty placeholder, then records, then the end footer.
        listAdapter.addGroup(emptyHolder);
        listAdapter.addGroup(detailAdapter);
        listAdapter.addGroup(footerHolder);
        listView.setAdapter(listAdapter);
    }

    private void loadBookInfo() {
        Bundle bd = getArguments();
        if (bd != null) {
            // Reads the argument stored under the empty-string key, and uses the "id" argument
            // when that key has no value.
            bookId = bd.getString("", bd.getString("id"));
        }
        // With no network, no request is sent and no loading indicator is shown. Only the error
        // layout appears.
        if (!NetUtil.checkNet(getContext())) {
            showNetError("");
            return;
        }
        showPageLoading(true);
        new HttpRequest().setCallback(this).addParam("bookId", bookId).setUrl(ApiUrls.PICTURE_BOOK_DETAIL_URL).setRequestCode(REQ_BOOK_INFO).send(this);
    }

    /**
     * The error layout is inflated once and added over the root, which must be a RelativeLayout
     * for the cast. Its text is set only on that first inflation, so later calls with a different
     * msg do not change it.
     */
    private void showNetError(String msg) {
        if (rootView == null) {
            return;
        }
        if (netErrorLayout == null) {
            netErrorLayout = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(netErrorLayout, params);
            netErrorLayout.findViewById(R.id.mRlNetError).setOnClickListener(this);
            ViewHelper.ViewUtil.setText(netErrorLayout, R.id.mTvNetError, msg);
            ViewHelper.ViewUtil.setText(netErrorLayout, R.id.mTvNetError2, "");
        }
        // Hides the content and shows the error layout. Tapping the error layout reaches onClick
        // and retries the detail request.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);
        headLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        netErrorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRlNetError: // 点击页面重试
                showPageLoading(true);
                new HttpRequest().setCallback(this).addParam("bookId", bookId).setUrl(ApiUrls.PICTURE_BOOK_DETAIL_URL).setRequestCode(REQ_BOOK_INFO).send(this);
                break;
            case R.id.rl_hot:
                selectCategory(TAB_HOT);
                break;
            case R.id.rl_new:
                selectCategory(TAB_NEW);
                break;
            case R.id.rl_listen:
                Logger2.onEvent(logTag, "");
                Intent intent = new Intent(getContext(), StudyPicBooksAct.class);
                intent.putExtra("data", JsonWrapper.toJsonString(bookInfo));
                // The extra type selects the mode of StudyPicBooksAct: 0 for the listen entry and
                // 1 for the record entry. Both pass the book as JSON.
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.rl_record:
                Logger2.onEvent(logTag, "");
                Intent intent1 = new Intent(getContext(), StudyPicBooksAct.class);
                intent1.putExtra("data", JsonWrapper.toJsonString(bookInfo));
                intent1.putExtra("type", 1);
                startActivity(intent1);
                break;
            // Sharing reads fields of bookInfo, so it needs the detail to have loaded.
            case R.id.right:
                Logger2.onEvent(logTag, "");
                String conent = "" + bookInfo.title + "》，一起来读读看~";
                String url = bookInfo.shareUrl;
                ShareHelper.share(this, bookInfo.shareLink, conent, url);
                break;
            default:
                Logger2.onEvent(logTag, "");
                super.onClick(v);
                break;
        }
    }

    /**
     * Both tabs are cleared and then one is selected. Any type other than TAB_HOT is treated as
     * the new tab.
     */
    private void selectCategory(String type) {
        category = type;
        hotTab.setSelected(false);
        newTab.setSelected(false);
        switch (type) {
            case TAB_HOT:
                hotTab.setSelected(true);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.view_line_hot, View.VISIBLE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.view_line_new, View.INVISIBLE);
                break;
            default:
                newTab.setSelected(true);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.view_line_hot, View.INVISIBLE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.view_line_new, View.VISIBLE);
                break;
        }
        showPageLoading(true);
        // Scrolls back to the top and reloads page 1. The old records are replaced only when that
        // response arrives.
        listView.setSelection(0);
        requestPage(FIRST_PAGE);
    }

    @Override
    public void onMessage(int eventCode, int error, Object data) {
        switch (eventCode) {
            case 103:
                registerEvent(299);
                break;
            // Both codes send the detail request again. Its success then reloads records from page
            // 1.
            case 5105:
            case REQ_BOOK_INFO:
                new HttpRequest().setCallback(this).addParam("bookId", bookId).setUrl(ApiUrls.PICTURE_BOOK_DETAIL_URL).setRequestCode(REQ_BOOK_INFO)
                        .send(this);
                break;
            case 9207:
                doneIcon.setVisibility(View.VISIBLE);
                break;
            case 9213:
                listenDoneIcon.setVisibility(View.VISIBLE);
                break;
            // Reloads the first page of records for the current category.
            case 12007:
                requestPage(FIRST_PAGE);
                break;
        }
    }

    /**
     * Used when the first page fails. Load-more is turned off and the list holds only the
     * placeholder row, with its text left empty.
     */
    private void showEmptyList() {
        listView.setVisibility(View.VISIBLE);
        listView.setCanLoadMore(false);
        listAdapter.clearItems();
        List<Long> ids = listAdapter.getItemIds();
        emptyImage.setImageResource(R.drawable.icon_empty);
        emptyText.setText("");
        ids.add(CompositeAdapter.makeItemId(emptyHolder.groupIndex, 0));
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        requestPage(page + 1);
    }

    /**
     * Stores the page before sending, so the reply handlers compare against this value. A second
     * request sent before the first returns overwrites it.
     */
    private void requestPage(int page) {
        this.page = page;

        new HttpRequest().setCallback(this).addParam("bookId", bookId).addParam("category", category).addParam("page", page).setRequestCode(REQ_PAGE_LIST)
                .setUrl(ApiUrls.PICTURE_BOOK_USER_RECORDS_URL).send(this);
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String errStr, Throwable network) {
        hideLoading();
        switch (requestCode) {
            case REQ_BOOK_INFO:
                listView.setVisibility(View.GONE);
                headLayout.setVisibility(View.GONE);
                showNetError("");
                break;
            case REQ_PAGE_LIST:
                if (page > FIRST_PAGE) { // 加载更多失败,保留已加载的记录,下次加载更多时再请求这一页
                    // For example, if page 3 fails, page goes back to 2, and the next onLoadMore
                    // asks for 2 + 1 = 3 again.
                    page--;
                    listView.stopLoadMore();
                    break;
                }
                // A failed first page replaces the list with the empty placeholder.
                showEmptyList();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds every row from userRecords, which holds all pages loaded so far, rather than adding
     * only the new page.
     */
    private void refreshList() {
        headLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        listAdapter.clearItems();
        List<Long> ids = listAdapter.getItemIds();

        // With no records the placeholder row is shown with its message. The footer check below
        // still runs.
        int size = userRecords == null ? 0 : userRecords.size();
        if (size == 0) {
            emptyImage.setImageResource(R.drawable.icon_empty);
            emptyText.setText("暂时没有数据");
            ids.add(CompositeAdapter.makeItemId(emptyHolder.groupIndex, 0));
        }
        detailAdapter.setInfo(bookInfo, category);
        // Null entries are skipped. addItem returns the composite id that keeps each record in
        // adapter order.
        for (int i = 0; i < size; i++) {
            RecordUserBean bean = userRecords.get(i);
            if (bean == null)
                continue;
            ids.add(detailAdapter.addItem(bean));
        }

        // The end footer appears only once the last page has loaded. For example, with totalPage 3
        // it is added after page 3 arrives.
        if (page == totalPage) {
            ids.add(CompositeAdapter.makeItemId(footerHolder.groupIndex, 0));
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse result) {
        // After a successful detail response the loading indicator stays visible. It is hidden
        // only when the record page below responds.
        if (result.code == REQ_BOOK_INFO) {
            bookInfo = result.getBean(PicBooksInfo.class, "data");
            bindBookInfo();
            requestPage(FIRST_PAGE);
        } else if (result.code == REQ_PAGE_LIST) {
            hideLoading();
            listView.stopRefresh(null);
            listView.stopLoadMore();
            // totalPage is 1 when the response does not contain it.
            totalPage = result.getInt(1, "data", "totalPage");
            ArrayList<RecordUserBean> temp = result.getList(RecordUserBean.class, "data", "userRecords");
            // A first-page response replaces the old records, and any later page is appended to
            // them.
            if (page == FIRST_PAGE) {
                userRecords.clear();
            }
            int size = temp == null ? 0 : temp.size();
            if (size > 0) {
                userRecords.addAll(temp);
            }
            // Example: page 2 of 3 keeps load-more on, and page 3 of 3 turns it off.
            listView.setCanLoadMore(page < totalPage);
            refreshList();
        }
        return false;
    }

    private void bindBookInfo() {
        // A detail response without data is shown as the network error.
        if (bookInfo == null) {
            setTitles(null, "", null);
            showNetError("");
            return;
        }
        // Hides the error layout left by an earlier failure, for example after a successful retry.
        if (netErrorLayout != null) {
            netErrorLayout.setVisibility(View.GONE);
        }
        detailAdapter.setInfo(bookInfo, category);
        listAdapter.clearItems();
        listAdapter.getItemIds();
        listAdapter.notifyDataSetChanged();
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.VISIBLE);
        setTitleText(TextUtils.isEmpty(bookInfo.title) ? "" : bookInfo.title);
        setRightIcon(R.drawable.icon_share_white);
        // complexity is split on spaces. "A B" puts "A" into the difficulty format and "B" into
        // the suggestion. A single word leaves the suggestion empty.
        if (!TextUtils.isEmpty(bookInfo.complexity)) {
            String[] compStr = bookInfo.complexity.split(" ");
            int len = compStr.length;
            String level1 = len > 0 ? compStr[0] : "";
            String level2 = len > 1 ? compStr[1] : "";
            difficultyText.setText(String.format(getString(R.string.picture_book_difficulty), level1));
            suggestText.setText(level2);
        }
        String imageUrl = ImageLoaderUtil.buildResizedUrl(bookInfo.cover, -1, 193);
        coverImage.init(imageUrl, coverDrawable);
        timeText.setText(String.format(getString(R.string.picture_book_time), bookInfo.learnTime + ""));
        wordNumText.setText(String.format(getString(R.string.picture_book_word_num), bookInfo.wordNum));
        // A value of exactly 1 shows the done icon. INVISIBLE keeps the icon's space in the
        // layout.
        doneIcon.setVisibility(bookInfo.isRecording == 1 ? View.VISIBLE : View.INVISIBLE);
        listenDoneIcon.setVisibility(bookInfo.isListen == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only record rows react. The play count is raised locally and written to the row's holder
     * before the record page opens, so the count changes without reloading. The row's tag must be
     * a RecordHolder.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger2.onEvent(logTag, "");
        Object m = parent.getItemAtPosition(position);
        if (m instanceof RecordUserBean) {
            RecordUserBean info = (RecordUserBean) m;
            info.reviewNum++;
            PicBookRankAdapter.RecordHolder holder = (PicBookRankAdapter.RecordHolder) view.getTag();
            holder.playNumView.setText(info.reviewNum + "");
            new PageHost.IntentBuilder(this, new UserPicBookDetailFragment()).put("", info.recordId).put("data", JsonWrapper.toJsonString(bookInfo)).start();
        }
    }

    private void ignoreEvent(String event, String message) {
    }

    /**
     * Left empty because pull-to-refresh is turned off in initViews.
     */
    @Override
    public void onRefresh() {

    }

}

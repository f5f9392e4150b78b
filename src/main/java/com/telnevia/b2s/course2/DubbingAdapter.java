/*
 * Shows dubbing games as list cards and, on a tap, makes sure the game's files are downloaded and
 * current before opening the game's page. bindItem uses isGameReady and the stored update time to
 * decide whether to show a card's progress bar. It also stores the card's percent text and game on
 * the root view's tags. A tap copies that card's progress bar into the adapter and stores the game
 * and percent text in adapter fields. refreshDownloadState then either starts a download watched
 * by GameDownloadCallback or opens the page. currentGameId is shared with the callbacks, so a
 * finished download opens its page only if it was the most recent one started.
 */
package com.telnevia.b2s.course2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.fragment.NewLessonFragment2;
import com.telnevia.b2s.game.GameGuideFragment;
import com.telnevia.b2s.game.GameInfoFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PollingProgressTask;
import com.gardenor.afast.log.Logger;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;

public class DubbingAdapter extends AdapterGroup<LearnHomeList.LearnHomeBean> implements ListConstants, ViewHelper
{
    /**
     * These base names are combined with the jpg and png suffixes when isGameReady checks for the
     * background and fragment images in a game folder.
     */
    public final static String BG_FILE_NAME = "background";
    public final static String FRAGMENT_FILE_NAME = "suipian";
    public static final String JPG_SUFFIX = ".jpg";
    public static final String PNG_SUFFIX = ".png";
    public static final String EMPTY_TEXT = "";

    public DisplayImageOptions imageOptions = null;
    private PageHost fragment;
    /**
     * Points to the progress bar of the card most recently tapped; startDownload hands it to the
     * callback and returns early while it is null.
     */
    public ProgressBar progressBar;
    private CustomTextView progressText;
    /**
     * The game and percent text from the last tap are kept here so refreshDownloadState can run
     * again later without a view.
     */
    private GameItemBean game;

    /**
     * Holds the id of the download most recently started, and openGamePage clears it to empty;
     * callbacks compare against it before opening a page.
     */
    private String currentGameId = "";
    /**
     * Static, so it is shared by every adapter instance; a finished download opens its page only
     * while it is 0.
     */
    public static int clickGuard = 0;

    public DubbingAdapter(PageHost originFragment) {
        this.fragment = originFragment;
        final int round = DensityUtil.dpToPx(10.0F);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, round, round, round, round);
        items = new ArrayList<LearnHomeList.LearnHomeBean>();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        DubbingHolder holder;
        if (null == convertView) {
            convertView = View.inflate(viewGroup.getContext(), R.layout.item_dubbing, null);
            holder = new DubbingHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DubbingHolder) convertView.getTag();
        }
        holder.bindItem(i);
        return convertView;
    }

    private class DubbingHolder implements View.OnClickListener {
        public RecycleImageView coverImage;
        public CustomTextView typeText;
        public CustomTextView titleText;
        public CustomTextView percentText;
        public CustomTextView moreText;
        public View rootView;
        public ProgressBar progressBar;
        public int index = 0;

        public DubbingHolder(View convertView) {
            coverImage = (RecycleImageView) convertView.findViewById(R.id.mIvCourBg);
            typeText = (CustomTextView) convertView.findViewById(R.id.mTvCourseType);
            titleText = (CustomTextView) convertView.findViewById(R.id.mTvCourTitle);
            percentText = (CustomTextView) convertView.findViewById(R.id.mTvPercentage);
            moreText = (CustomTextView) convertView.findViewById(R.id.mTvMore);
            progressBar = (ProgressBar) convertView.findViewById(R.id.mPbGame);
            rootView = convertView.findViewById(R.id.root);
            rootView.setOnClickListener(this);
            moreText.setOnClickListener(this);
            // The percent text goes on tag_first once per row, and bindItem puts the game on
            // tag_second, so handleItemClick can read both from the tapped view.
            rootView.setTag(R.id.tag_first, percentText);
        }

        public void bindItem(int position) {
            final LearnHomeList.LearnHomeBean learnHomeBean = items.get(position);
            if (null == learnHomeBean) {
                return;
            }

            // Set even when game is null, so handleItemClick stops on a card with no game.
            rootView.setTag(R.id.tag_second, learnHomeBean.game);
            final String corCoverUrl = ImageLoaderUtil.buildResizedUrl(learnHomeBean.background, -1, 142);
            coverImage.init(corCoverUrl, imageOptions);
            typeText.setText(learnHomeBean.title);
            moreText.setVisibility(learnHomeBean.moreEnter == 1 ? View.VISIBLE : View.INVISIBLE);
            if (TextUtils.isEmpty(learnHomeBean.courseTitle)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(learnHomeBean.courseTitle);
            }

            if (learnHomeBean.game != null) {
                // The stored time is read under the key gameId followed by "gameUpdateTime"; for
                // game id 42 that is "42gameUpdateTime", the same key onComplete writes.
                String gameUpdateTime = ConfigStore.PrefsStore.getString("gameUpdateTime", learnHomeBean.game.gameId
                        + "gameUpdateTime");
                // The bar is hidden only when the files are complete and the stored time equals
                // the server's packageUpdateTime; a missing file or any mismatch shows it.
                if (isGameReady(learnHomeBean.game)
                        && TextUtils.equals(gameUpdateTime, learnHomeBean.game.packageUpdateTime))
                {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }

        }


        @Override
        public void onClick(View v){
            switch(v.getId()){
                case R.id.mTvMore :
                    Logger2.onEvent(UserBean.isOutSideSystem() ? "See_more_O" : "See_more", "配音查看更多_体系外");
                    // The more link always opens the same SecondAct page, no matter which card it
                    // sits on.
                    SecondAct.gotoFrag(rootView.getContext(), 7500, "data", "趣味配音");
                    break;

                case R.id.root :
                    Logger2.onEvent(UserBean.isOutSideSystem() ? "Interest_dubbin_O" : "Interest_dubbin", "趣味配音开始");
                    // The adapter field must be set before handleItemClick, because startDownload
                    // reads the adapter's progressBar, not the holder's.
                    DubbingAdapter.this.progressBar = progressBar;
                    handleItemClick(v);
                    break;
            }
        }
    }

    private void handleItemClick(View v) {
        if (null == fragment) {
            return;
        }

        Logger2.onEvent(NewLessonFragment2.logTag, "tem点击");

        // Without a network the toast is shown, but the method goes on; a game already on disk can
        // still open.
        if (!NetUtil.checkNet(fragment.getContext())) {
            fragment.showToast("网络连接失败");
        }

        // A percent text that is not a CustomTextView leaves the previous progressText in place.
        Object tag = v.getTag(R.id.tag_first);
        if (tag instanceof CustomTextView) {
            progressText = (CustomTextView) tag;
        }

        tag = v.getTag(R.id.tag_second);
        if (!(tag instanceof GameItemBean)) {
            return;
        }
        game = (GameItemBean) tag;
        refreshDownloadState();
    }

    /**
     * Public, so callers can re-run the check for the last tapped game; it needs both the game and
     * the percent text from an earlier tap.
     */
    public void refreshDownloadState() {
        if (game == null || progressText == null) {
            return;
        }
        String gameUpdateTime = ConfigStore.PrefsStore.getString("gameUpdateTime",  game.gameId + "gameUpdateTime");
        // A download is started either when files are missing or when the stored update time
        // differs from the server's; only a complete and current folder opens the page right away.
        if (!isGameReady(game)) { // 如果未下载或者目录异常
            startDownload(progressText, game);
        } else if (!TextUtils.equals(gameUpdateTime, game.packageUpdateTime))  {// 如果该游戏已下载，但更新时间和服务器不一致，重新下载
            startDownload(progressText, game);
        }else {
            openGamePage(game);
        }
    }

    private void startDownload(TextView percentageText, GameItemBean game) {
        // Returns silently when no card's progress bar has been captured yet.
        if(game==null||progressBar ==null){
            return;
        }
        // Recorded before the download starts, so the callback for this game can later match it.
        currentGameId = game.gameId;
        // The helper is given the id, URL and update time and returns the package path that the
        // polling task then watches.
        String packageFilePath = DicFileHelper.downloadGamePackage(game.gameId, game.packageUrl, game.packageUpdateTime);
        final PollingProgressTask.ProgressBarTask task = new GameDownloadCallback(percentageText, progressBar,game);
        task.start(packageFilePath);
        // The polling task starts at the returned path and its first check is scheduled with delay
        // 0.
        task.scheduleCheck(0);
    }

    /**
     * Clearing the id here means a download still running for another game will not open a second
     * page when it ends.
     */
    private void openGamePage(GameItemBean game) {
        currentGameId = EMPTY_TEXT;
        // A completion rate of exactly 0 shows the guide page with the story fields, using empty
        // strings when phoneStory is null; 100 and every other rate open the info page.
        if (game.completedRate == 100) {
            new PageHost.IntentBuilder(fragment, new GameInfoFragment()).put("id", game.gameId).start();
        }else if(game.completedRate == 0){
            new PageHost.IntentBuilder(fragment, new GameGuideFragment())
                    .put("id", game.gameId)
                    .put("bgStore", game.backgroundStory)
                    .put("title", game.phoneStory == null ? EMPTY_TEXT : game.phoneStory.title)
                    .put("content", game.phoneStory == null ? EMPTY_TEXT : game.phoneStory.content)
                    .start();
        }else {
            new PageHost.IntentBuilder(fragment, new GameInfoFragment())
                    .put("id", game.gameId)
                    .start();
        }
    }

    /**
     * Each download gets its own callback, which holds the text, bar and game it was started with,
     * so later taps do not change what it updates.
     */
    private class GameDownloadCallback extends PollingProgressTask.ProgressBarTask {
        TextView percentText;
        GameItemBean game;
        public ProgressBar progressBar;

        public GameDownloadCallback(TextView percentText, ProgressBar bar,GameItemBean gameItem) {
            this.percentText = percentText;
            this.progressBar = bar;
            this.game = gameItem;
            percentText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected boolean updateProgress(int progress) {
            percentText.setText(progress + "%");
            // The bar is set to 100 minus the percentage, so at 30% the text reads "30%" and the
            // bar is set to 70.
            progressBar.setProgress(100-progress);
            // Returns false after every update.
            return false;
        }

        @Override
        protected void onFailed() {
            DubbingAdapter.this.fragment.showToast(R.string.download_net_err_permission);
            percentText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (currentGameId.equals(this.game.gameId) && clickGuard == 0) {
                openGamePage(game);
            }
        }

        @Override
        protected void onComplete() {
            // Writing the server's update time under the game's key makes later binds and taps
            // treat this game as current.
            ConfigStore.PrefsStore.putString("gameUpdateTime", game.gameId + "gameUpdateTime", game.packageUpdateTime);
            percentText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            if (currentGameId.equals(this.game.gameId) && clickGuard == 0) {
                openGamePage(game);
            }
        }
    }

    // 游戏目录需包含 1~12 号图片、背景图和碎片图（jpg 或 png）
    private boolean isGameReady(GameItemBean game) {
        if (game != null && !TextUtils.isEmpty(game.gameId)) {
            File gameDir = StoragePaths.getGameFile(game.gameId);
            if (!gameDir.exists()) {
                final String tag = "gameDir 不存在";
                Logger.e(tag);
                return false;
            }
            // i runs from 0 to 11, checking names "1" to "12"; each needs a jpg or a png, and the
            // first one missing returns false.
            for (int i = 0; i < 12; i++) {
                String index = "" + (i + 1);
                File jpg = new File(gameDir, index + JPG_SUFFIX);
                File png = new File(gameDir, index + PNG_SUFFIX);
                if (!jpg.exists() && !png.exists()) {
                    Logger.e(index + "不存在");
                    return false;
                }
            }


            // The background check is the only one here that returns false without logging.
            File bgJpg = new File(gameDir, BG_FILE_NAME + JPG_SUFFIX);
            File bgPng = new File(gameDir, BG_FILE_NAME + PNG_SUFFIX);
            if (!bgJpg.exists() && !bgPng.exists()) {
                return false;
            }

            File fragJpg = new File(gameDir, FRAGMENT_FILE_NAME + JPG_SUFFIX);
            File fragPng = new File(gameDir, FRAGMENT_FILE_NAME + PNG_SUFFIX);
            // The fragment image is the last requirement, so its presence alone decides the result
            // once all the other files are found.
            return fragJpg.exists() || fragPng.exists();
        }

        return false;
    }

}

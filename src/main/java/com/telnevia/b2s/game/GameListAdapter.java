/*
 * Fills a list of game rows, each with a title, completion rate, progress bar, background image,
 * recent player avatars and a start or view button. A tap on a row or its button stores the row's
 * item and button in selectedGame and pendingButton, and openOrDownloadGame then acts on them. A
 * game opens at once only when its files are on disk and the stored package update time matches
 * the item's; otherwise DownloadCallback downloads it and shows progress on the button.
 * currentGameId records the latest download, so only that game opens a page when its download
 * ends. The page opened depends on the completion rate: 100 and partial rates go to
 * GameInfoFragment, and 0 goes to GameGuideFragment with the story texts.
 */
package com.telnevia.b2s.game;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomProgressBar;
import com.telnevia.b2s.view.PollingProgressTask;
import com.gardenor.afast.log.Logger;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore;

/**
 * 游戏列表
 */
@SuppressWarnings("deprecation")
public class GameListAdapter extends AdapterGroup<GameItemBean> implements View.OnClickListener, ListConstants, ViewHelper {
    /**
     * Display options that use the default course background drawable for row backgrounds.
     */
    public DisplayImageOptions bgLoader = null;
    private PageHost host;
    private GameItemBean selectedGame;
    private Button pendingButton;
    /**
     * Id of the game whose download started last; it is cleared when any game opens, and the
     * callbacks compare against it so that a finishing download opens a page only if it is still
     * the latest.
     */
    private String currentGameId = "";
    public static final String EMPTY = "";
    public static final String PNG_EXT = ".png";
    /**
     * Passed as the first argument to the prefs store and also as the suffix of each per-game key,
     * for example "g7gameUpdateTime" for game "g7".
     */
    public static final String KEY_UPDATE_TIME = "gameUpdateTime";
    public static final String KEY_BACKGROUND = "background";
    public static final String JPG_EXT = ".jpg";
    /**
     * Static, so the constructor's replacement for users outside the system applies to every
     * instance afterward.
     */
    private static String statTag = "统计_奇幻大冒险首页";
    public static final String FRAGMENT_NAME = "suipian";

    public GameListAdapter(PageHost host) {
        super();
        this.host = host;
        bgLoader = ImageLoaderUtil.simpleOptions(R.drawable.cour_bg_def);
        items = new ArrayList<>();
        if (UserBean.isOutSideSystem()) {
            statTag = "Interest_dubbin_O";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: the holder is created once per inflated view and kept in its tag.
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_game_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindView(position);
        return convertView;
    }

    public class ViewHolder {
        public RecycleImageView bgView;// 背景图
        public View rootView;
        public TextView tipView;// 游戏解读
        public TextView rateView;
        public TextView titleView;
        public CustomProgressBar progressBar;
        public TextView playNumView;
        public Button startButton;// 开始按钮
        public LinearLayout photosLayout;

        ViewHolder(View v) {
            bgView = (RecycleImageView) v.findViewById(R.id.riv_game_bg);
            rootView = v.findViewById(R.id.rl_item_root);
            tipView = (TextView) v.findViewById(R.id.tv_game_tip);
            rateView = (TextView) v.findViewById(R.id.tv_pb_rate);
            titleView = (TextView) v.findViewById(R.id.tv_game_title);
            progressBar = (CustomProgressBar) v.findViewById(R.id.pb_game);
            photosLayout = (LinearLayout) v.findViewById(R.id.ll_photos);
            playNumView = (TextView) v.findViewById(R.id.tv_play_num);
            startButton = (Button) v.findViewById(R.id.btn_start);
            startButton.setOnClickListener(GameListAdapter.this);
            rootView.setOnClickListener(GameListAdapter.this);
            // The root keeps its row's button under tag_first, so a tap on the row is handled like
            // a tap on the button.
            rootView.setTag(R.id.tag_first, startButton);
        }

        public void bindView(int position) {
            GameItemBean bean = items.get(position);// model

            tipView.setText(bean.taskLabel);
            titleView.setText(bean.name);
            playNumView.setText(bean.playerNum + "人在玩");
            rateView.setText(bean.completedRate + "%");

            int rateColor = 0;
            // A rate of 60 draws white text and a rate of 53 draws gray, since only values above
            // 53 turn white.
            if (bean.completedRate > 53) {
                rateColor = 0xffffffff;
            } else {
                rateColor = 0xff999999;
            }
            rateView.setTextColor(rateColor);

            progressBar.setProgressbarValue(bean.completedRate);
            tipView.setText(bean.taskLabel);
            // Both click targets carry the row's item under tag_second, which onClick reads back.
            startButton.setTag(R.id.tag_second, bean);
            rootView.setTag(R.id.tag_second, bean);

            // A game at 100 percent uses the green button labelled "查看" and the completed
            // background; every other rate uses the yellow "开始" button and the uncompleted
            // background.
            int bgRes = bean.completedRate == 100 ? R.drawable.selector_green_btn : R.drawable.selector_yellow_btn;
            String bgName = bean.completedRate == 100 ? bean.backgroundCompleted : bean.backgroundUnCompleted;
            bgName = ImageLoaderUtil.buildResizedUrl(bgName, -1, 170);
            bgView.init(bgName, bgLoader);

            startButton.setText(bean.completedRate == 100 ? "查看" : "开始");
            startButton.setBackgroundResource(bgRes);
            ArrayList<UserBean.AvatarBean> avatars = bean.latestPlayers;
            // Old avatars are removed first, because a recycled row may still hold the previous
            // item's players.
            photosLayout.removeAllViews();

            int amount = avatars == null ? 0 : avatars.size();
            for (int i = 0; i < amount; i++) {
                UserBean.AvatarBean bean_1 = avatars.get(i);

                View view = host.getActivity().getLayoutInflater().inflate(R.layout.avatar_layout_common, null);
                RecycleImageView photo = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
                ImageView photoBg = (ImageView) view.findViewById(R.id.mIvPhotoBg);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each avatar is a 35 dp square with an 8 dp gap on its right.
                params.width = ViewHelper.DensityUtil.dpToPx(35.0F);
                params.height = ViewHelper.DensityUtil.dpToPx(35.0F);
                params.rightMargin = ViewHelper.DensityUtil.dpToPx(8.0F);
                UserBean.updateAvatar(bean_1, photo, photoBg);
                // When withFrame is 0, the frame image is replaced by a plain circle background.
                if (bean_1.withFrame == 0) {
                    photoBg.setImageResource(R.drawable.bg_circle_f2f2f2);
                }
                view.setLayoutParams(params);
                photosLayout.addView(view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger2.onEvent(statTag, "tem点击");
        // With no network only a toast is shown, and handling continues.
        if (!NetUtil.checkNet(host.getContext())) {
            host.showToast("网络连接失败");
        }

        int id = v.getId();
        Button startButton = null;
        // Views with any other id leave startButton null and the click is dropped.
        switch (id) {
            case R.id.btn_start:
                startButton = (Button) v;
                break;
            case R.id.rl_item_root:
                Object obj = v.getTag(R.id.tag_first);
                if (obj instanceof Button) {
                    startButton = (Button) obj;
                }
                break;
        }
        if (startButton == null)
            return;
        // The button has no tag_first set here, so for a button tap startButton stays the clicked
        // view; for a row tap this gives the same button as above.
        Object obj = v.getTag(R.id.tag_first);
        if (obj instanceof Button) {
            startButton = (Button) obj;
        }
        obj = v.getTag(R.id.tag_second);
        if (!(obj instanceof GameItemBean)) {
            return;
        }
        // Kept in fields so that openOrDownloadGame needs no arguments.
        selectedGame = (GameItemBean) obj;

        pendingButton = startButton;
        openOrDownloadGame();
    }

    public void openOrDownloadGame() {
        if (pendingButton == null || selectedGame == null) {
            return;
        }
        // A game never downloaded has no stored time, so it differs from the item's time and a
        // download starts.
        String packTime = ConfigStore.PrefsStore.getString(KEY_UPDATE_TIME, selectedGame.gameId + KEY_UPDATE_TIME);

        if (!isGameCached(selectedGame)) {// 缓存中没有
            startDownload(pendingButton, selectedGame);
            return;
        } else if (!TextUtils.equals(packTime, selectedGame.packageUpdateTime)) { // 缓存有，更新时间不同
            startDownload(pendingButton, selectedGame);
            return;
        }

        openGame(selectedGame);
    }

    private void startDownload(Button button, GameItemBean bean) {
        if (bean == null)
            return;
        currentGameId = bean.gameId;
        // The URL returned by the helper is handed to the callback, which reports progress on the
        // tapped button.
        String url = DicFileHelper.downloadGamePackage(bean.gameId, bean.packageUrl, bean.packageUpdateTime);

        PollingProgressTask.ProgressBarTask callback = new DownloadCallback(button, bean);
        callback.start(url);
        callback.scheduleCheck(0);
    }

    private void openGame(GameItemBean bean) {
        // Clearing this means a download that finishes later for any game will not open a second
        // page.
        currentGameId = EMPTY;
        // Routing: 100 opens the info page; 0 opens the guide with the story, and with empty title
        // and content when phoneStory is null; any other rate opens the info page.
        if (bean.completedRate == 100) {
            // 可直接查看
            new PageHost.IntentBuilder(host, new GameInfoFragment()).put("id", bean.gameId).start();
        } else if (bean.completedRate == 0) {
            // 介绍页面
            new PageHost.IntentBuilder(host, new GameGuideFragment()).put("id", bean.gameId)
                    .put(GameGuideFragment.KEY_BG_STORY, bean.backgroundStory)
                    .put(GameGuideFragment.KEY_TITLE, bean.phoneStory == null ? EMPTY : bean.phoneStory.title)
                    .put(GameGuideFragment.KEY_CONTENT, bean.phoneStory == null ? EMPTY : bean.phoneStory.content).start();
        } else {
            // 背景详情页面
            new PageHost.IntentBuilder(host, new GameInfoFragment()).put("id", bean.gameId).start();
        }
    }

    private class DownloadCallback extends PollingProgressTask.ProgressBarTask {
        Button button;
        GameItemBean bean;

        public DownloadCallback(Button button, GameItemBean bean) {
            this.button = button;
            this.bean = bean;
        }

        @Override
        protected boolean updateProgress(int progress) {
            // Shows the percentage as the button label, for example "45%".
            button.setText(progress + "%");
            return false;
        }

        @Override
        protected void onFailed() {
            // On failure the label is reset, and if this is still the latest download the game
            // opens anyway with whatever files are present.
            host.showToast(R.string.download_net_err_permission);
            button.setText("开始");
            if (currentGameId.equals(bean.gameId)) {
                openGame(bean);
            }
        }

        @Override
        protected void onComplete() {
            if (bean == null)
                return;
            // Saving the package time makes the next tap find the cache fresh and open the game
            // without downloading.
            ConfigStore.PrefsStore.putString(KEY_UPDATE_TIME, bean.gameId + KEY_UPDATE_TIME, bean.packageUpdateTime);

            button.setText(bean.completedRate == 100 ? "查看" : "开始");

            if (currentGameId.equals(bean.gameId)) {
                openGame(bean);
            }
        }
    }

    /**
     * True only when the directory exists and holds each of 1 to 12, background and suipian, every
     * one as .jpg or .png; for example, 1.jpg to 11.jpg plus 12.png, background.png and
     * suipian.jpg passes, and a missing 7 returns false.
     */
    private boolean isGameCached(GameItemBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.gameId))
            return false;
        File gameDir = StoragePaths.getGameFile(bean.gameId);

        if (!gameDir.exists()) {
            Logger.e("gameDir 不存在");
            return false;
        }

        // 检测编号 1~12 的图片文件
        for (int i = 0; i < 12; i++) {
            // Evaluated left to right as integer addition and then string concatenation, so i = 0
            // gives "1" and i = 11 gives "12".
            String curr = i + 1 + EMPTY;
            File bg = new File(gameDir, curr + JPG_EXT);
            File bgPng = new File(gameDir, curr + PNG_EXT);
            if (!bg.exists() && !bgPng.exists()) {
                Logger.e(curr + "不存在");
                return false;
            }
        }
        // background
        File bg = new File(gameDir, KEY_BACKGROUND + JPG_EXT);
        File bgPng = new File(gameDir, KEY_BACKGROUND + PNG_EXT);
        if (!bg.exists() && !bgPng.exists()) {
            return false;
        }

        // fragment_name
        File fragmentJpg = new File(gameDir, FRAGMENT_NAME + JPG_EXT);
        // The fragment image is checked last and under the fixed name "suipian", in either
        // extension.
        File fragmentPng = new File(gameDir, FRAGMENT_NAME + PNG_EXT);
        if (!fragmentJpg.exists() && !fragmentPng.exists()) {
            return false;
        }
        return true;
    }
}

/*
 * Shows a game's background story, then an animated phone chat, then an OK button that opens the
 * game info page. Texts, the game id and the hintFirst flag come from the arguments bundle, and
 * the background image comes from the game's local directory. Each step starts the next: after a 2
 * s delay the next arrow appears, a tap plays introAnim, its end switches to the chat view, the
 * phone slides in and rotates, and chat bubbles are added one at a time until all four lines have
 * shown and the OK button scales in. chatIndex is shared by onMessage, addChatBubble and
 * onAnimationEnd to track progress. Background music runs only between onResume and onPause, and
 * the sound pool is released in onDestroy.
 */
package com.telnevia.b2s.game;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;

import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 游戏提示
 */
public class GameGuideFragment extends BaseTitleFragment implements Animation.AnimationListener, ListConstants {

    /**
     * Message codes for onMessage: MSG_SHOW_NEXT reveals the next arrow, MSG_NEXT_CHAT adds the
     * next chat bubble, and MSG_NONE is ignored.
     */
    public static final int MSG_BASE = 7600;
    public static final int MSG_NONE = 7601;
    public static final int MSG_NEXT_CHAT = 7602;
    public static final int MSG_SHOW_NEXT = 7603;
    /**
     * Bundle keys read by initData; the game id is read under the literal key "id" instead.
     */
    public static final String KEY_BG_STORY = "bgStore";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_HINT_FIRST = "hintFirst";
    private LinearLayout chatContainer;
    private ImageView phoneView;
    private TextView titleView;
    private View chatLayout;
    private ImageView loadingView;
    private Animation extraAnim;
    private Animation phoneTransAnim;
    private Animation phoneRotateAnim;
    private Animation chatTransAnim;
    private Button okButton;
    private Animation okScaleAnim;
    private ImageView nextArrow;
    private RecycleImageView bgImage;
    private TextView introText;
    private Animation nextTransAnim;
    private Animation introAnim;
    private View introLayout;
    private Animation nextAlphaAnim;
    /**
     * The four chat lines, shown in order by addChatBubble; index 2 is the game-specific content
     * passed in the arguments.
     */
    public String[] chatLines = new String[4];

    /**
     * 是否提示介绍
     */
    private boolean hintFirst = false;
    private String bgStory;
    private String gameTitle;
    private String chatContent = "";
    private String gameId;
    private String gameDirUrl;
    private String[] fileNames;
    private DisplayImageOptions bgOptions;
    private View nextLayout;
    private BgmPlayer bgmPlayer;
    private SoundPool soundPool;
    private int soundId;
    /**
     * Index of the next chat line to show; addChatBubble increments it, and once it passes 3 no
     * more bubbles are added and the OK button appears.
     */
    private int chatIndex = 0;
    /**
     * Set only when MSG_SHOW_NEXT fires; until then, taps on the intro layout are ignored.
     */
    private boolean introShown = false;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between view recreations, so inflating, view lookup and data setup run
        // once per fragment instance.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_game_guide, null);
            setPageName("关卡详情页面");
            setTitleText((Object) "收集碎片");
            initViews();
            resetBackground();
            initData();
        }
        return rootView;
    }

    /**
     * 加载游戏音效
     */
    private void initViews() {
        // The pool has a single stream, so a new message sound replaces one still playing; loading
        // is asynchronous, and playing before the load finishes gives no sound.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(getContext().getApplicationContext(), R.raw.bg_msg, 1);

        bgOptions = ImageLoaderUtil.simpleOptions(R.drawable.cour_bg_def);
        nextLayout = findView(R.id.rl_next);
        nextArrow = (ImageView) findView(R.id.iv_next);
        bgImage = (RecycleImageView) findView(R.id.riv_game_bg);
        introText = (TextView) findView(R.id.tv_game_intro);

        introLayout = findView(R.id.rl_game_introduce);

        chatLayout = findView(R.id.ll_game_guide_chat);
        phoneView = (ImageView) findView(R.id.iv_phone);
        titleView = (TextView) findView(R.id.tv_game_title);
        chatContainer = (LinearLayout) findView(R.id.ll_chat_cont);

        loadingView = (ImageView) findView(R.id.iv_loading);
        okButton = (Button) findView(R.id.btn_ok);
        // 事件绑定
        nextLayout.setOnClickListener(this);

        // 默认显示游戏背景故事
        introLayout.setVisibility(View.VISIBLE);
        // 隐藏引导页面
        chatLayout.setVisibility(View.GONE);
    }

    private void playSound() {
        soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * 游戏数据初始化
     */
    private void initData() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing bundle leaves hintFirst false and chatContent empty, and no game directory
            // is looked up.
            hintFirst = args.getBoolean(KEY_HINT_FIRST, false);
            bgStory = args.getString(KEY_BG_STORY);
            gameTitle = args.getString(KEY_TITLE);
            chatContent = args.getString(KEY_CONTENT);
            gameId = args.getString("id");
        }

        bgmPlayer = BgmPlayer.getInstance();

        // gameDirUrl ends in a slash so that a bare file name from fileNames can be appended
        // directly.
        if (!TextUtils.isEmpty(gameId)) {
            File gameDir = StoragePaths.getGameFile(gameId);
            if (gameDir != null) {
                if (gameDir.isDirectory()) {
                    gameDirUrl = "file://" + gameDir.getAbsolutePath() + "/";
                    fileNames = gameDir.list();
                }
            }
        }

        // realName is read without a null check, so a current user must exist by the time this
        // runs.
        UserBean user = UserSession.getCurrentUser();

        titleView.setText(gameTitle);
        introText.setText(bgStory);
        // Uses the first file whose name contains "background", for example "background.jpg".
        bgImage.init(gameDirUrl + findFile("background"), bgOptions);

        chatLines[0] = user.realName + "同学！在吗？";
        chatLines[1] = "找我有什么事吗？";
        chatLines[2] = chatContent;
        chatLines[3] = "时间紧迫，快去行动吧!";

        nextTransAnim = AnimationUtils.loadAnimation(getContext(), R.anim.translate_game_next);
        nextAlphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_game_next);
        introAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_game_intro);

        phoneTransAnim = AnimationUtils.loadAnimation(getContext(), R.anim.game_guide_phone_trans);
        phoneTransAnim.setAnimationListener(this);
        phoneRotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.game_guide_phone_rotate);
        phoneRotateAnim.setAnimationListener(this);
        chatTransAnim = AnimationUtils.loadAnimation(getContext(), R.anim.game_guide_chat_trans);
        chatTransAnim.setAnimationListener(this);
        okScaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.game_guide_btn_scale);

        // With hintFirst the story is skipped and the chat starts at once; otherwise the arrow
        // appears after 2000 ms and the story stays up until it is tapped.
        if (hintFirst) {
            showGuideView();
        } else {
            sendMessage(MSG_SHOW_NEXT, 0, null, 2 * 1000);
        }
    }

    /**
     * Returns the first name containing key as a substring, scanning in the order File.list gave;
     * null when there is no listing or no match, so "background" would also match
     * "old_background.png".
     */
    public String findFile(String key) {
        if (null == fileNames || fileNames.length == 0) {
            return null;
        }
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i].contains(key)) {
                return fileNames[i];
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Once introShown is true this case falls through into rl_next, so a tap on the story
            // area acts like the next button.
            case R.id.rl_game_introduce:
                // 介绍动画结束前不响应
                if (!introShown) {
                    return;
                }
            case R.id.rl_next:
                Logger2.onEvent("统计_冒险接受任务页", "立即行动按钮");
                // 显示引导页面
                bgImage.startAnimation(introAnim);
                // The same introAnim object runs on both the background and the story text.
                introText.startAnimation(introAnim);
                nextArrow.startAnimation(nextAlphaAnim);

                // The listener is attached on each tap; when introAnim ends, onAnimationEnd calls
                // showGuideView.
                introAnim.setAnimationListener(this);
                break;
            case R.id.btn_ok:
                Logger2.onEvent("统计_冒险背景介绍页", "下滑按钮");
                // This page closes before GameInfoFragment opens, with type 1 when the chat was
                // shown first and 0 otherwise.
                close(false);
                new PageHost.IntentBuilder(this, new GameInfoFragment()).put("id", gameId)
                        .put("type", hintFirst ? 1 : 0).start();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case MSG_SHOW_NEXT:
                nextArrow.setVisibility(View.VISIBLE);
                // Opens the gate checked in onClick for taps on the intro layout.
                introShown = true;// 游戏介绍页显示完毕
                nextArrow.startAnimation(nextTransAnim);
                break;
            case MSG_NONE:
                break;
            case MSG_NEXT_CHAT:
                // Hides the loading frames shown during the wait before each bubble.
                loadingView.setVisibility(View.GONE);
                addChatBubble(chatIndex);
                break;
            default:
                super.onMessage(what, arg1, obj);
                break;
        }
    }

    private void addChatBubble(int index) {
        // The guard checks the chatIndex field, not the index parameter; the only caller passes
        // chatIndex, so both agree.
        if (chatIndex > 3) {
            return;
        }

        // Index 1, the user's reply, uses the right-hand bubble with no sound; every other index
        // uses the left bubble and plays the message sound.
        View view = null;
        TextView textView = null;
        /**
         * 对话
         */
        if (index == 1) {
            view = getActivity().getLayoutInflater().inflate(R.layout.game_chat_right, null);
            textView = (TextView) view.findViewById(R.id.tv_game_chat_right);
        } else {

            // 播放音效
            playSound();

            view = getActivity().getLayoutInflater().inflate(R.layout.game_chat_left, null);
            textView = (TextView) view.findViewById(R.id.tv_game_chat_left);
        }

        String tmp = chatLines[index];
        // Text between a pair of "###" markers turns red: "去找###钥匙###吧" splits into "去找", "钥匙" and
        // "吧", so start is 2 and len is 2; with the markers removed, "去找钥匙吧" has characters 2 to 4
        // in red. Only the first marked span is coloured.
        if (tmp.contains("###")) {
            String[] tmp_1 = tmp.split("###");
            int start = tmp_1[0].length();
            int len = tmp_1[1].length();
            tmp = tmp.replace("###", "");
            textView.setText(AppUtils.setForegroundColor(tmp, start, start + len, Color.RED));
        } else {

            textView.setText(tmp);
        }

        // The shared chatTransAnim drives the sequence: its end either queues the next bubble or
        // shows the OK button.
        view.startAnimation(chatTransAnim);
        chatContainer.addView(view);
        chatIndex++;
    }

    private void showGuideView() {
        introLayout.setVisibility((View.GONE));
        chatLayout.setVisibility((View.VISIBLE));
        // The title and the phone slide in together; the end of phoneTransAnim starts the
        // rotation.
        titleView.startAnimation(phoneTransAnim);
        phoneView.startAnimation(phoneTransAnim);
    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // 显示引导页面
        if (introAnim != null && introAnim.hashCode() == arg0.hashCode()) {
            showGuideView();
        } else if (phoneTransAnim != null && phoneTransAnim.hashCode() == arg0.hashCode()) {
            phoneView.startAnimation(phoneRotateAnim);
            // 播放信息提示
        } else if (phoneRotateAnim != null && phoneRotateAnim.hashCode() == arg0.hashCode()) {
            // The first bubble appears 500 ms after the phone stops rotating.
            sendMessage(MSG_NEXT_CHAT, 0, null, 500);
        } else if (chatTransAnim != null && chatTransAnim.hashCode() == arg0.hashCode()) {
            // After the fourth bubble chatIndex is 4, so the OK button is shown instead of another
            // bubble.
            if (chatIndex > 3) {
                okButton.setVisibility(View.VISIBLE);
                okButton.startAnimation(okScaleAnim);
                return;
            }
            // A frame animation runs during the 1000 ms wait before the next bubble; MSG_NEXT_CHAT
            // hides it again.
            loadingView.setVisibility(View.VISIBLE);
            AnimUtil.startFrameAnim(loadingView);
            sendMessage(MSG_NEXT_CHAT, 0, null, 1000);
        }
        else if(okScaleAnim != null && okScaleAnim.hashCode() == arg0.hashCode()){
            // Once the OK button has scaled in, animations left on the earlier views are cleared.
            bgImage.clearAnimation();
            introText.clearAnimation();
            nextArrow.clearAnimation();
            titleView.clearAnimation();
            phoneView.clearAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bgmPlayer != null) {
            // Track 1 plays when the chat was shown first, track 0 otherwise.
            bgmPlayer.playBgm(hintFirst ? 1 : 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bgmPlayer != null) {
            bgmPlayer.stopBgm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }

}

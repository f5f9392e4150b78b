/*
 * Runs a narrated introduction that assigns a course's play role and then launches the course.
 * Audio clips drive the sequence: playAudio's start callback posts the current step's message so
 * onMessage updates text and images, and its finish callback advances mCurIndex through that
 * step's audio array before moving from the first step to the second and the third. After the
 * third step, a tap on the hero image or a 10-second timeout deals 15 cards 200 ms apart, ending
 * on the course's role. The fifth step then prepares animation files on a background task and
 * shows the start button. A per-course preference set by the start button makes initData skip
 * straight to that final state next time.
 */
package com.telnevia.b2s.course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import z.store.ConfigStore.PrefsStore;
import app.frame.SpeechRecorder;
import z.io.AssetCopier;

/**
 * 课程-上课角色
 */
public class ClassRoleFragment extends com.telnevia.b2s.core.BaseTitleFragment implements com.telnevia.b2s.core.ListConstants {

    /**
     * Message codes are consecutive offsets from this base; the step codes double as values of
     * mCurAnimation, so playAudio's callbacks know which audio array they are walking.
     */
    public static final int MSG_IDLE = 16800;
    /** 开场语 hero */
    public static final int MSG_HERO_TEXT = MSG_IDLE + 1;
    /** 开场语 all */
    public static final int MSG_ALL_TEXT = MSG_IDLE + 2;
    /** 开场语 hero */
    public static final int MSG_THIRD_TEXT = MSG_IDLE + 3;
    /** 抽卡动画 每次完成 */
    public static final int MSG_SHUFFLE_CARDS = MSG_IDLE + 4;
    /** 第五段开场语 */
    public static final int MSG_FIFTH_TEXT = MSG_IDLE + 5;
    /** 发牌结束，播放第五段 */
    public static final int MSG_AFTER_FIFTH = MSG_IDLE + 6;
    /** 开始点击 */
    public static final int MSG_START_CLICKED = MSG_IDLE + 7;
    /** 英雄点击 */
    public static final int MSG_HERO_CLICKED = MSG_IDLE + 8;
    /** 显示龙骨动画 */
    public static final int MSG_SHOW_BACKGROUND = MSG_IDLE + 9;
    // ---------------------------------------------------------------

    private static final String ANIMATION_PREF_KEY = "classrole_animation";
    /** 延时时长 */
    private static final int STEP_DELAY_MS = 1000;
    /**
     * Card k (counting from 0) is posted at CARD_DELAY_MS × (k + 1), so 15 cards land at 200, 400,
     * … 3000 ms.
     */
    private static final int CARD_DELAY_MS = 200;
    /**
     * onMessage treats arg1 == 14, that is CARD_COUNT − 1, as the last card.
     */
    private final static int CARD_COUNT = 5 * 3;
    /**
     * Used as both store and key for the role index whose files were last copied into the cache
     * folder.
     */
    private static final String CLASSROLE_PREF_KEY = "classrole";

    // ---------------------------------------------------------------

    /** 底部布局 */
    private RelativeLayout mRlBottom;
    /** 动画作用view */
    private LinearLayout mLlHero, mLlAll, mLlCard, mLlMsg;
    /** 英雄文字 */
    private CustomTextView mTvHeroText;
    /** 提示语 */
    private CustomTextView mTvMsg;
    /** 英雄名称 */
    private CustomTextView mTvHeroName, mTvAllText;
    /**
     * The four card views go into mCardList, whose positions line up with mResetCarts and mRoles.
     */
    private ImageView mIvHeroText, mIvAllText, mIvCarRed, mIvCarYellow, mIvCarBlue, mIvCarGreed, mIvHero;
    private CustomButton mBtnStart;
    /** 动画指针 */
    private ImageView mIvHand;
    /** 英雄动画指针 */
    private ImageView mIvHeroHand;
    /** 英雄动画View */
    private View mDragonBonesView;

    // ---------------------------------------------------------------

    /** 角色 */
    private CourseBeans.CourseBean mCourse;
    /** 是否已经在发牌了 */
    private boolean mIsStartCards;
    /**
     * mCurAnimation holds the running step's message code; mCurIndex is the position in that
     * step's audio and text arrays, reset to 0 by each play method and raised by one per finished
     * clip.
     */
    private int mCurAnimation;
    private int mCurIndex;
    /**
     * Set by onPause so onResume only resumes playback that this fragment paused.
     */
    private boolean mIsPaused;

    // ---------------------------------------------------------------

    /** 第一个动画文字 */
    private int[] mFirstText = {R.string.class_role_first_text0, R.string.class_role_first_text1, R.string.class_role_first_text2};
    /** 英雄图标 */
    private int[] mHeros = {R.drawable.ic_class_role_hero_red, R.drawable.ic_class_role_hero_greed,
            R.drawable.ic_class_role_hero_blue, R.drawable.ic_class_role_hero_yellow};
    /** 第二个动画文字  */
    private int[] mAllText = {R.string.class_role_second_text0, R.string.class_role_second_text3, R.string.class_role_second_text2, R.string.class_role_second_text1};
    /** 第三个动画文字  */
    private int[] mThirdText = {R.string.class_role_third_text0};
    /** 显示在发牌结束文本框里的图片 */
    private int[] mTextHeros = {R.drawable.ic_class_role_red, R.drawable.ic_class_role_greed,
            R.drawable.ic_class_role_blue, R.drawable.ic_class_role_yellow};
    /** 发牌的时候显示的牌 */
    private int[] mResetCarts = {R.drawable.ic_class_role_card_red, R.drawable.ic_class_role_card_greed,
            R.drawable.ic_class_role_card_blue, R.drawable.ic_class_role_card_yellow};
    /** 拿到专属卡背图片 */
    private int[] mRoles = {R.drawable.ic_class_role_bigcard_red, R.drawable.ic_class_role_bigcard_greed,
            R.drawable.ic_class_role_bigcard_blue, R.drawable.ic_class_role_bigcard_yellow};
    /** 第五个动画文字 */
    private int[] mTextRole = {R.string.class_role_fifth_text0};
    /** 第一个动画语音  */
    private int[] mFirstAudios = {R.raw.class_role_first_audio0, R.raw.class_role_first_audio1, R.raw.class_role_first_audio2};
    /** 第二个动画语音  */
    private int[] mSecondAudios = {R.raw.class_role_second_audio0, R.raw.class_role_second_audio1, R.raw.class_role_second_audio2, R.raw.class_role_second_audio3};
    /** 第三个动画语音 */
    private int[] mThirdAudios = {R.raw.class_role_third_audio0};
    /** 第五个动画语音 */
    private int[] mFifthAudios = {R.raw.class_role_fifth_audio0};
    /** 卡片列表 */
    private ArrayList<ImageView> mCardList = new ArrayList<ImageView>();
    /** 角色名 */
    private String mRoleNames[] = {"Emma", "Oscar", "Harry", "Ralph"};
    /** 角色文件夹名 */
    private String mRoleNameDirs[] = {"redhappy", "green", "blue", "yellow"};
    /** 角色索引 */
    private int mRoleIndex = 0;
    /**
     * Loaded from the cache files in showBackground and set as the background of mDragonBonesView.
     */
    private org.anim.bones.BonesDrawable mDrawable = new org.anim.bones.BonesDrawable();
    /**
     * Acquired in onResume and released and cleared in onPause, so each resume creates a fresh
     * lock.
     */
    private PowerManager.WakeLock mWl = null;


    // ---------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so views and data are set up only once and the sequence is
        // not replayed when the view is recreated.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_class_role, null);
            initViews();
            initData();
        }
        return rootView;
    }

    /**
     * Looks up all views; the order of the four card additions defines the index used by
     * resetCardImages and the card-dealing messages.
     */
    private void initViews() {
        // ---------------------------------------------------------------

        mRlBottom = findView(R.id.mRlBottom);
        mLlHero = findView(R.id.mLlHero);
        mLlAll = findView(R.id.mLlAll);
        mLlCard = findView(R.id.mLlCard);
        mLlMsg = findView(R.id.mLlMsg);
        mTvHeroText = findView(R.id.mTvHeroText);
        mIvHeroText = findView(R.id.mIvHeroText);
        mIvAllText = findView(R.id.mIvAllText);
        mIvCarRed = findView(R.id.mIvCarRed);
        mIvCarYellow = findView(R.id.mIvCarYellow);
        mIvCarBlue = findView(R.id.mIvCarBlue);
        mIvCarGreed = findView(R.id.mIvCarGreed);
        mIvHero = findView(R.id.mIvHero);
        mBtnStart = findView(R.id.mBtnStart);
        mTvMsg = findView(R.id.mTvMsg);
        mIvHand = findView(R.id.mIvHand);
        mIvHeroHand = findView(R.id.mIvHeroHand);
        mDragonBonesView = findView(R.id.mDragonBonesView);
        mTvHeroName = findView(R.id.mTvHeroName);
        mTvAllText = findView(R.id.mTvAllText);

        // ---------------------------------------------------------------

        mCardList.add(mIvCarRed);
        mCardList.add(mIvCarYellow);
        mCardList.add(mIvCarBlue);
        mCardList.add(mIvCarGreed);
    }

    private void initData() {
        Bundle b = getArguments();
        // Without arguments mCourse stays null and nothing is played.
        if (null == b) {
            return;
        }
        mCourse = (CourseBeans.CourseBean) b.getSerializable("data");
        if (null == mCourse) {
            close(false);
            return;
        }
        // Computed before any step runs because prepareAssets and its copy helpers read
        // mRoleIndex.
        mRoleIndex = findRoleIndex();
        // The flag key is per course; for courseId 42 it is "classrole_animation42".
        String lastCourse = ANIMATION_PREF_KEY + mCourse.courseId;
        // The flag is written only when the start button is pressed, so an interrupted
        // introduction plays again from the start.
        if (!PrefsStore.getBoolean(ANIMATION_PREF_KEY, lastCourse)) {// 如果没有播放过动画
            playFirstAnimation();
        } else {// 播放过并且也点击过
            restoreAnimationState();
        }
    }

    // ---------------------------------------------------------------

    /**
     * 播放第一个动画
     */
    private void playFirstAnimation() {
        // Each play method resets the index and sets the step before calling playAudio, since the
        // audio callbacks read both fields.
        mCurIndex = 0;
        mCurAnimation = MSG_HERO_TEXT;
        playAudio(mFirstAudios[mCurIndex]);
    }

    /**
     * 播放第二个动画
     */
    private void playSecondAnimation() {
        mCurIndex = 0;
        mCurAnimation = MSG_ALL_TEXT;
        // Four clips; onMessage indexes mHeros, mRoleNames and mAllText with the same index, so
        // all four arrays must stay the same length.
        playAudio(mSecondAudios[mCurIndex]);
    }

    /**
     * 播放第三个动画
     */
    private void playThirdAnimation() {
        mCurIndex = 0;
        mCurAnimation = MSG_THIRD_TEXT;
        // One clip; when it finishes, the hero image becomes tappable instead of moving on
        // automatically.
        playAudio(mThirdAudios[mCurIndex]);
    }

    /**
     * 播放发牌动画
     */
    private void shuffleCards() {
        mCurIndex = 0;
        mCurAnimation = MSG_SHUFFLE_CARDS;
        // Both the hero tap and the 10-second timeout call here; this flag makes the deal happen
        // only once.
        if (mIsStartCards) {
            return;
        }
        mIvHeroHand.clearAnimation();
        mIvHeroHand.setVisibility(View.GONE);
        mIsStartCards = true;
        int index = 0;
        for (int i = 0; i < CARD_COUNT; ++i) {
            // Picks a card position from 0 to 3 for each dealt card; the last one is replaced with
            // the role index in onMessage.
            Integer curRand = new Random().nextInt(mCardList.size());
            // index++ passes the old value as arg1 and raises index before the delay is computed:
            // first card arg1 0 at 200 ms, last card arg1 14 at 3000 ms.
            sendMessage(MSG_SHUFFLE_CARDS, index++, curRand, CARD_DELAY_MS * index);
        }
    }

    /**
     * 恢复卡片原样
     */
    private void resetCardImages() {
        // Puts every card back on its plain face so only the card chosen by the next message
        // stands out.
        for (int i = 0; i < mCardList.size(); i++) {
            mCardList.get(i).setImageResource(mResetCarts[i]);
        }
    }

    /**
     * 播放第五个动画
     */
    private void playFifthAnimation() {
        // Reached one second after the last card; loading starts first so the background animation
        // can appear while the final clip plays.
        mCurIndex = 0;
        mCurAnimation = MSG_FIFTH_TEXT;
        prepareAssets();
        mBtnStart.setVisibility(View.VISIBLE);
        startHandAnimation();
        playAudio(mFifthAudios[mCurIndex]);
    }

    /**
     * 显示角色
     */
    private void showRoleText(int resID) {
        // Switches to the hero text panel, hiding the all-roles and card panels, and shows the
        // bottom area with the role's toast message.
        mLlMsg.setVisibility(View.VISIBLE);
        mRlBottom.setVisibility(View.VISIBLE);
        mLlHero.setVisibility(View.VISIBLE);
        mIvAllText.setVisibility(View.GONE);
        mIvHeroText.setVisibility(View.VISIBLE);
        mLlAll.setVisibility(View.GONE);
        mLlCard.setVisibility(View.GONE);
        String mRoleName = mCourse.playRole.name;
        // The role name is passed for both format arguments of the string resource.
        mTvHeroText.setText(String.format(getString(resID), mRoleName, mRoleName));
        mTvMsg.setText(mCourse.playRole.toast);
    }

    /**
     * 找到角色的索引
     *
     * @return 角色索引，找不到时为 0
     */
    private int findRoleIndex() {
        // Matches by exact name; TextUtils.equals accepts null, and an unmatched or null name
        // falls back to index 0.
        for (int i = 0; i < mRoleNames.length; i++) {
            if (TextUtils.equals(mCourse.playRole.name, mRoleNames[i])) {
                log("选择的角色是" + mCourse.playRole.name + " ,i=" + i);
                return i;
            }
        }
        return 0;
    }

    /**
     * 恢复动画状态 --- 完整动画已点击  --- 直接显示动画最后时的状态
     */
    private void restoreAnimationState() {
        // Shows the end state directly: the final clip plays with no callback so no step follows,
        // cards are marked as dealt so shuffleCards returns at once, and the start button, role
        // image and background animation are set up.
        try {
            MediaPlayerManager.playResource(rootView.getContext(), mFifthAudios[0], null);
            mIsStartCards = true;
            int index = findRoleIndex();
            //结束时文案
            mBtnStart.setVisibility(View.VISIBLE);
            mIvHero.setImageResource(mTextHeros[index]);
            //结束时图片
            mIvHeroText.setVisibility(View.GONE);
            showRoleText(mTextRole[mTextRole.length - 1]);
            startHandAnimation();
            prepareAssets();
            StringBuilder builder = new StringBuilder();
            String mRoleName = mCourse.playRole.name;
            // With the single entry in mTextRole, the loop appends only the formatted first text,
            // the same text showRoleText just set.
            for (int j = 0; j < mTextRole.length; j++) {
                builder.append(j == 0 ? String.format(getString(mTextRole[0]), mRoleName, mRoleName) : getString(mTextRole[1]));
            }
            mTvHeroText.setText(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始动画指针上下移动动画
     */
    private void startHandAnimation() {
        // Animation.INFINITE with REVERSE repeat mode makes the pointer bounce back and forth for
        // as long as it is shown.
        TranslateAnimation ta = AnimUtil.translate(null, 0, -1 * DensityUtil.dpToPx(5.0F), 0,
                -1 * DensityUtil.dpToPx(10.0F), 700, false, Animation.INFINITE);
        ta.setRepeatMode(Animation.REVERSE);
        mIvHand.startAnimation(ta);
        mIvHand.setVisibility(View.VISIBLE);
    }

    /**
     * 开始英雄动画指针上下移动动画
     */
    private void startHeroHandAnimation() {
        // Shown after the third step to point at the hero image; shuffleCards clears it when
        // dealing starts.
        TranslateAnimation ta = AnimUtil.translate(null, DensityUtil.dpToPx(25.0F), 0,
                DensityUtil.dpToPx(40.0F), 0, 800, false, Animation.INFINITE);
        ta.setRepeatMode(Animation.REVERSE);
        mIvHeroHand.startAnimation(ta);
        mIvHeroHand.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化资源
     *
     * @param dirToCopy 目标目录
     */
    private void initMaterial(File dirToCopy) {
        //复制指定目录下的所有文件到 dirToCopy
        if (AssetCopier.copyDir("classrole/" + mRoleNameDirs[mRoleIndex], dirToCopy)) {
            // Copies the role's folder from assets/classrole; the result only chooses the log
            // message, and the role index below is recorded in both cases.
            log("动画素材初始化完成 >> " + mRoleIndex);
        } else {
            log("动画素材初始化失败 >> " + mRoleIndex);
        }
        //把copy 过的标记写入配置文件
        PrefsStore.putInt(CLASSROLE_PREF_KEY, CLASSROLE_PREF_KEY, mRoleIndex);
    }

    /**
     * Set inside the prepareAssets background task; showBackground reads them only after that task
     * posts MSG_SHOW_BACKGROUND, so they are assigned by then.
     */
    private File mAnimDir;
    private File mMaterialDir;
    private File mJSONFile;

    private void initJson(){
        // Copies assets/classrole/<index>.json to mJSONFile; it relies on prepareAssets having set
        // mJSONFile first.
        if (AssetCopier.copyFile("classrole/" + mRoleIndex + ".json", mJSONFile.getAbsolutePath())) {
            log("动画Json文件初始化完成 >> " + mRoleIndex);
        } else {
            log("动画Json文件初始化失败 >> " + mRoleIndex);
        }
        //把copy 过的标记写入配置文件
        PrefsStore.putInt(CLASSROLE_PREF_KEY, CLASSROLE_PREF_KEY, mRoleIndex);
    }

    /**
     * 准备龙骨动画素材
     */
    public void prepareAssets() {
        // The hero image stays hidden while the animation files are prepared.
        mIvHero.setVisibility(View.INVISIBLE);
        // Make sure the file exists.
        SpeechRecorder.runAsync(new Runnable() {

            @Override
            public void run() {
                // Stops if the fragment has no view any more by the time the task runs.
                if (rootView == null) {
                    return;
                }

                mAnimDir = getCacheDir();
                // For role index 2 this is the "blue" folder and "2.json", both inside
                // files/classrole.
                mMaterialDir = new File(mAnimDir, mRoleNameDirs[mRoleIndex]);
                mJSONFile = new File(mAnimDir, mRoleIndex + ".json");
                // Copying is skipped only when the file exists and the stored index equals the
                // current role; with stored 0 and current 2, an existing "blue" folder is copied
                // again and 2 is stored.
                Integer curInitRole = PrefsStore.getInt(CLASSROLE_PREF_KEY, CLASSROLE_PREF_KEY);
                if (!mMaterialDir.exists()) {
                    //该目录不存在，复制
                    initMaterial(mMaterialDir);
                } else {
                    if (curInitRole.intValue() != mRoleIndex) {
                        //当前角色的初始化 不同于 预存的初始化角色 ，所以需要重新复制
                        initMaterial(mMaterialDir);
                    } else {
                        log("动画素材已存在 >> " + mRoleIndex);
                    }
                }
                if (!mJSONFile.exists()) {
                    //该文件不存在，复制
                    initJson();
                } else {
                    if (curInitRole.intValue() != mRoleIndex) {
                        //当前角色的初始化 不同于 预存的初始化角色 ，所以需要重新复制
                        initJson();
                    } else {
                        log("动画Json已存在 >> " + mJSONFile.getName());
                    }
                }
                // Hands off to onMessage, so the drawable is loaded through the message path
                // rather than inside this task.
                sendMessage(MSG_SHOW_BACKGROUND, 0, null, 0);
            }

        });
    }

    private static File getCacheDir() {
        // All role folders and JSON files share this folder under the app's files directory.
        return new File(DensityUtil.context.getFilesDir(), "classrole");
    }

    /**
     * 显示龙骨动画
     */
    private void showBackground() {
        try {
            // Textures load from the shared cache folder and the skeleton from the role's JSON;
            // any exception is printed and leaves the view without the animation.
            mDrawable.setScale(0.9f);
            mDrawable.loadTextures(mAnimDir.getAbsolutePath(), true);
            mDrawable.loadJson(mJSONFile.getAbsolutePath(), null);
            mDragonBonesView.setBackgroundDrawable(mDrawable);
            // Fades the view in over 800 ms; the drawable starts playing only after the fade ends.
            AlphaAnimation alpha = AnimUtil.alpha(null, 0.0f, 1.0f, 0,
                    800);
            alpha.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDragonBonesView.clearAnimation();
                    mDrawable.play(null, true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mDragonBonesView.startAnimation(alpha);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnStart:
                // Marks this course so a later visit goes to restoreAnimationState instead of
                // replaying the narration.
                PrefsStore.putBoolean(ANIMATION_PREF_KEY, ANIMATION_PREF_KEY + mCourse.courseId, true);
                // The fragment closes 3 × STEP_DELAY_MS = 3000 ms after the course is launched,
                // through MSG_START_CLICKED.
                CourseLauncher.enterCourse(this, mCourse);

                // 延时关闭页面
                sendMessage(MSG_START_CLICKED, 0, null, STEP_DELAY_MS * 3);
                break;
            case R.id.mIvHero:
                // Cancels the 10-second automatic deal before dealing on the tap; the listener is
                // attached only after the third step.
                removeMessages(MSG_HERO_CLICKED);
                shuffleCards();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (null != mCourse && null != mCourse.playRole) {
            // Leaving by back clears the role's checked state when a course and role are present.
            mCourse.playRole.isCheck = false;
        }

        return super.onBackPressed();
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case MSG_HERO_TEXT:
                // arg1 is the clip index from playAudio; only the first clip of a step switches
                // panels, later clips just change the text.
                if (arg1 == 0) {
                    mIvHeroText.setVisibility(View.VISIBLE);
                    mLlHero.setVisibility(View.VISIBLE);
                }
                mTvHeroText.setText(mFirstText[arg1]);
                break;
            case MSG_ALL_TEXT:
                if (arg1 == 0) {
                    mIvHeroText.setVisibility(View.GONE);
                    mLlHero.setVisibility(View.GONE);

                    mLlAll.setVisibility(View.VISIBLE);
                    mIvAllText.setVisibility(View.VISIBLE);
                }
                // Shows each role in turn: image, name with a colon, and its line of text.
                mIvAllText.setImageResource(mHeros[arg1]);
                mTvHeroName.setText(mRoleNames[arg1] + ":");
                mTvAllText.setText(mAllText[arg1]);
                break;
            case MSG_THIRD_TEXT:
                if (arg1 == 0) {
                    mIvHeroText.setVisibility(View.VISIBLE);
                    mLlHero.setVisibility(View.VISIBLE);

                    mLlAll.setVisibility(View.GONE);
                    mIvAllText.setVisibility(View.GONE);
                }
                mTvHeroText.setText(mThirdText[arg1]);
                break;
            case MSG_SHUFFLE_CARDS:
                if (arg1 == 0) {
                    mRlBottom.setVisibility(View.INVISIBLE);
                    mIvAllText.setVisibility(View.GONE);
                    mIvHeroText.setVisibility(View.GONE);

                    mLlCard.setVisibility(View.VISIBLE);
                    mIvHero.setVisibility(View.VISIBLE);
                }
                Integer index = (Integer) obj;
                // The last card replaces the random pick with the course's role so the deal ends
                // on it, and the fifth step is scheduled one second later.
                if (arg1 == 14) {
                    index = findRoleIndex();
                    sendMessage(MSG_AFTER_FIFTH, 0, null, STEP_DELAY_MS);
                }
                resetCardImages();
                // Only the chosen card shows its big back image; the hero image follows the same
                // index.
                mCardList.get(index).setImageResource(mRoles[index]);
                mIvHero.setImageResource(mTextHeros[index]);
                break;
            case MSG_FIFTH_TEXT:
                // The first fifth-step clip rebuilds the hero panel; later clips would only
                // replace the text.
                if (arg1 == 0) {
                    showRoleText(mTextRole[arg1]);
                } else
                    mTvHeroText.setText(mTextRole[arg1]);
                break;
            case MSG_AFTER_FIFTH:
                playFifthAnimation();
                break;
            case MSG_START_CLICKED:
                close(false);
                break;
            case MSG_HERO_CLICKED:
                shuffleCards();
                break;
            case MSG_SHOW_BACKGROUND:
                showBackground();
                break;

            default:
                super.onMessage(what, arg1, obj);
                break;
        }
    }

    // ---------------------------------------------------------------

    private void playAudio(int resId) {
        if (rootView == null) {
            return;
        }
        MediaPlayerManager.playResource(rootView.getContext(), resId, new MediaPlayerManager.PlayerCallback() {
            @Override
            public void onStarted(MediaPlayer mediaPlayer, Object arg) {
                // The step's message goes out as each clip starts, so the text appears in sync
                // with the voice.
                sendMessage(mCurAnimation, mCurIndex, null, 0);
            }

            @Override
            public void onFinished(Object arg, int duration) {
                // Advances to the next clip; when the step's array is used up, control passes to
                // the next step.
                mCurIndex += 1;
                log("mCurAnimation=" + mCurAnimation + " ,mCurIndex=" + mCurIndex);
                switch (mCurAnimation) {
                    case MSG_HERO_TEXT:
                        if (mCurIndex < mFirstAudios.length) {
                            playAudio(mFirstAudios[mCurIndex]);
                        } else
                            playSecondAnimation();
                        break;
                    case MSG_ALL_TEXT:
                        if (mCurIndex < mSecondAudios.length) {
                            playAudio(mSecondAudios[mCurIndex]);
                        } else
                            playThirdAnimation();
                        break;
                    case MSG_THIRD_TEXT:
                        if (mCurIndex < mThirdAudios.length) {
                            playAudio(mThirdAudios[mCurIndex]);
                        } else {
                            // 发牌算隐藏式教学 需要手动点击
                            mIvHero.setOnClickListener(ClassRoleFragment.this);

                            startHeroHandAnimation();
                            sendMessage(MSG_HERO_CLICKED, 0, null, 10000);
                        }
                        break;
                    case MSG_FIFTH_TEXT:
                        //结束开场动画
                        if (mCurIndex < mFifthAudios.length) {
                            playAudio(mFifthAudios[mCurIndex]);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onResume() {
        super.onResume();
        // Resumes audio only if onPause paused it.
        if (mIsPaused) {
            MediaPlayerManager.resume();
            mIsPaused = false;
        }

        if (null == mWl) {
            // Without an attached activity no wake lock is created and the method returns.
            if (null == getActivity()) {
                return;
            }
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A full wake lock keeps the screen on while the narration and animations run.
            mWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ClassRoleFrag");
            mWl.acquire();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses narration and releases the lock whenever the fragment leaves the foreground.
        MediaPlayerManager.pause();
        mIsPaused = true;

        if (null != mWl) {
            if (mWl.isHeld()) {
                mWl.release();
            }

            mWl = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops playback for good when the fragment is destroyed.
        MediaPlayerManager.stop(true);
    }
}

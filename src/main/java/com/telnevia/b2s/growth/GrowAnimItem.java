/*
 * Shows one growth level as a looping Lottie animation drawn over an animated background chosen by
 * the level's category, together with medal icons and battle-result effects. bind takes the level
 * at the given index, starts a background load that copies that category's images from assets into
 * a files-dir cache and parses the shared Lottie JSON, then rebuilds the background animations.
 * Timed steps are queued through sendEvent as an id, an int argument, a view and a delay, and
 * handleEvent dispatches those ids to view animations or passes unknown ones to the parent class.
 * Lottie asks fetchBitmap for each image, which reads the cached folder of the current bigLevel.
 */
package com.telnevia.b2s.growth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.growth.GrowBean;
import com.telnevia.b2s.bean.growth.PKResultBean;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;

import z.store.ConfigStore.PrefsStore;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.io.AssetCopier;

import java.io.File;
import java.io.InputStream;

/**
 * 成长类型 Lottie 动画
 * Item
 */
public class GrowAnimItem extends GrowItemHolder implements ImageAssetDelegate, ViewHelper {
    /**
     * Subfolder of the lottie cache directory, with a folder per category; prepareAssets copies a
     * category's images into its folder and fetchBitmap reads them back from it.
     */
    private static String imageDirName = "images";
    /**
     * Lottie JSON opened from assets at lottie/data.json; every category parses this same file,
     * and only the images differ per category.
     */
    private static String dataFileName = "data.json";

    /**
     * Used three ways: as the asset folder, as the cache folder under filesDir, and as the prefs
     * store name holding the last copied category.
     */
    private static final String cacheDirName = "lottie";

    /**
     * Set to loop in the constructor; it receives a new composition each time handleEvent gets
     * 12502.
     */
    private LottieAnimationView lottieView;
    //背景图
    private ImageView bgImage;
    //云
    private ImageView cloudImage;
    //光， 小飞机
    private ImageView light1, light2, aircraft;

    //背景4 相关
    private ImageView bg4Cloud;
    //背景7 相关
    private ImageView camera, cameraLight, cameraStar1, cameraStar2, cameraStar3, cameraStar4;

    /**
     * One icon per honor point; updateMedals shows the first honor icons and hides the rest.
     */
    private ImageView[] medalNormals = new ImageView[5];

    /**
     * medalView is moved over the medal being won and scaled in playMedalFlyAnimation; star1 to
     * star4 blink inside starLayout afterwards.
     */
    private ImageView medalView, star1, star2, star3, star4;
    private RelativeLayout bearBgLayout, starLayout;

    /**
     * Each stub is inflated only the first time category 4 or 7 is shown, so bg4View and bg7View
     * stay null until then.
     */
    private ViewStub bg4Stub, bg7Stub;
    private View bg4View, bg7View;


    private CustomTextView countText, hintText;

    /**
     * Written on the load thread in loadAssetsAsync, handed to lottieView in handleEvent and then
     * set back to null, so a repeated 12502 event returns early instead of resetting the view.
     */
    private LottieComposition composition;

    //默认图片加载配置
    public DisplayImageOptions defaultImageOptions;

    //标签名称
    public TextView levelNameText;

    /**
     * True until the first composition is shown, so the fade-in plays at most once per item unless
     * setPlayIntro sets it again.
     */
    private boolean playIntro = true;

    public View rootItem;
    //战斗消息
    public PKResultBean pkResult;
    //背景图
    private int bgResIds[] = {
            R.drawable.bg_grow_01,
            R.drawable.bg_grow_02,
            R.drawable.bg_grow_03,
            R.drawable.bg_grow_01,
            R.drawable.bg_grow_05,
            R.drawable.bg_grow_06,
            R.drawable.bg_grow_07,
            R.drawable.bg_grow_08,
            R.drawable.bg_grow_09,

    };


    /**
     * Ids queued with sendEvent and handled in handleEvent; param1 selects the step: for
     * MSG_CLOUD_MOVE 0 is the first pass and any other value the later one, for MSG_BEAR_FLY it is
     * flyCloud's position, for MSG_CAMERA_FLASH 0 to 3 pick shake, flash, quick flash or a
     * restart, and for MSG_STAR_BLINK 5 ends the star effect.
     */
    public static final int MSG_IDLE = 12600;
    public static final int MSG_BEAR_FLY = 12601;
    public static final int MSG_CLOUD_MOVE = 12602;
    public static final int MSG_CAMERA_FLASH = 12603;
    public static final int MSG_STAR_BLINK = 12604;


    public GrowAnimItem(PageHost listener) {
        super(listener);
        // With a null host nothing is inflated and every view field stays null.
        if (this.listener == null) {
            return;
        }
        itemView = View.inflate(this.listener.getActivity(), R.layout.page_item_my_growth_anim, null);
        itemView.setTag(this);

        rootItem = itemView.findViewById(R.id.mRlItem);

        levelNameText = (TextView) itemView.findViewById(R.id.mTvLevelName);

        defaultImageOptions = ImageLoaderUtil.buildFadeOptions(R.drawable.bg_default);

        bgImage = (ImageView) itemView.findViewById(R.id.mIvBg);

        bgImage = (ImageView) itemView.findViewById(R.id.mIvBg);
        cloudImage = (ImageView) itemView.findViewById(R.id.mIvCloud);
        light1 = (ImageView) itemView.findViewById(R.id.mIvLight1);
        light2 = (ImageView) itemView.findViewById(R.id.mIvLight2);
        aircraft = (ImageView) itemView.findViewById(R.id.mIvAircraft);
        bearBgLayout = (RelativeLayout) itemView.findViewById(R.id.mRlBearBg);
        //画面飞的小星星
        starLayout = (RelativeLayout) itemView.findViewById(R.id.mRlStar);
        star1 = (ImageView) itemView.findViewById(R.id.mIvStar01);
        star2 = (ImageView) itemView.findViewById(R.id.mIvStar02);
        star3 = (ImageView) itemView.findViewById(R.id.mIvStar03);
        star4 = (ImageView) itemView.findViewById(R.id.mIvStar04);


        medalNormals[0] = (ImageView) itemView.findViewById(R.id.mIvMedalNormal1);
        medalNormals[1] = (ImageView) itemView.findViewById(R.id.mIvMedalNormal2);
        medalNormals[2] = (ImageView) itemView.findViewById(R.id.mIvMedalNormal3);
        medalNormals[3] = (ImageView) itemView.findViewById(R.id.mIvMedalNormal4);
        medalNormals[4] = (ImageView) itemView.findViewById(R.id.mIvMedalNormal5);

        medalView = (ImageView) itemView.findViewById(R.id.mIvMedalNormal);

        lottieView = (LottieAnimationView) itemView.findViewById(R.id.mLottieView);

        bg4Stub = (ViewStub) itemView.findViewById(R.id.mVstubBg4);
        bg7Stub = (ViewStub) itemView.findViewById(R.id.mVstubBg7);

        countText = (CustomTextView) itemView.findViewById(R.id.mTvCount);
        hintText = (CustomTextView) itemView.findViewById(R.id.mTvHint);

        // Lottie gets its images from fetchBitmap instead of its own asset folder.
        lottieView.setImageAssetDelegate(this);
        lottieView.loop(true);
        //分享
        ViewUtil.setClickListener(itemView, R.id.mTvShare, this.listener);

        // The stage-description area reports clicks to the host as well.
        ViewUtil.setClickListener(itemView, R.id.fl_stagedes, this.listener);
    }


    /**
     * Restarts everything only when the level object at index differs from the one already bound;
     * binding the same object again keeps the running animations.
     */
    @Override
    public void bind(GrowBean bean, int index) {
        super.bind(bean, index);
        if (bean == null || bean.list == null || bean.list.size() == 0) {
            return;
        }
        GrowBean.BigLevelBean bigData = bean.list.get(index);

        if (bigData == null || bigData == this.bigLevel) {
            return;
        }

        // Must be set before loadAssetsAsync and resetAnimations, since both read
        // bigLevel.category, the first one from its background task.
        this.bigLevel = bigData;
        loadAssetsAsync();
        // 播放动画
        resetAnimations();

        //标签名称
        levelNameText.setText(bigLevel.mainDanGrading + " " + bigLevel.curDanGrading);
        // A toNumPromote of 0 shows the max-level hint and hides the count row; any other value
        // hides the hint and shows the number.
        if (bean.toNumPromote == 0) {
            ViewUtil.setVisibility(itemView, R.id.mTvHint, View.VISIBLE);
            ViewUtil.setVisibility(itemView, R.id.ll_desc, View.GONE);
            hintText.setText("已达满级");
        } else {
            ViewUtil.setVisibility(itemView, R.id.mTvHint, View.GONE);
            ViewUtil.setVisibility(itemView, R.id.ll_desc, View.VISIBLE);
            countText.setText(bean.toNumPromote + "");
        }


        updateMedals();
    }

    /**
     * Stops and hides every decoration first, so switching from one category to another leaves
     * none of the old category's effects running, then starts the set for bigLevel.category.
     */
    private void resetAnimations() {
        //清空动画闪烁光闪
        light1.clearAnimation();
        light2.clearAnimation();
        //清空动画
        cloudImage.clearAnimation();
        //清空飞机动画
        aircraft.clearAnimation();

        light1.setVisibility(View.GONE);
        light2.setVisibility(View.GONE);
        cloudImage.setVisibility(View.GONE);
        aircraft.setVisibility(View.GONE);
        // Hidden for every category here; inflateBg7 shows it again only for category 7.
        if (bg7View != null) {
            bg7View.setVisibility(View.GONE);
        }
        // 背景图
        if (bigLevel.category != 4) {

            if (bg4View != null) {
                bg4View.setVisibility(View.GONE);
            }

            bgImage.setVisibility(View.VISIBLE);

            //背景图
            try {
                // bgResIds is indexed by category minus one, e.g. category 2 gives index 1 and
                // bg_grow_02; a category outside 1 to 9 throws, which is caught and logged,
                // leaving the previous background in place.
                bgImage.setBackgroundResource(bgResIds[bigLevel.category - 1]);
            } catch (Exception e) {
                e.printStackTrace();
            }


            //熊背景大标签类型
            if (bigLevel.category == 1) {
                cloudImage.setImageResource(R.drawable.bg_grow_cloud);
                //云朵移动
                sendEvent(MSG_CLOUD_MOVE, 0, cloudImage, 0);
                // The first pass, with param1 0, starts at once; the repeating pass is sent 20000
                // later, the same value handleEvent gives the first pass as its duration.
                sendEvent(MSG_CLOUD_MOVE, 1, cloudImage, 20000);
            }
            //熊背景大标签类型
            else if (bigLevel.category == 2) {
                // Both lights fly with flyCloud, light2 trailing light1 by 3000; the second pair
                // of messages switches them to position 1.
                sendEvent(MSG_BEAR_FLY, 0, light1, 0);
                sendEvent(MSG_BEAR_FLY, 0, light2, 3000);

                //下次播放
                sendEvent(MSG_BEAR_FLY, 1, light1, 10000);
                sendEvent(MSG_BEAR_FLY, 1, light2, 13000);
            }
            //熊背景大标签类型
            else if (bigLevel.category == 5) {
                cloudImage.setImageResource(R.drawable.bg_grow_cloud2);
                //云朵移动
                sendEvent(MSG_CLOUD_MOVE, 0, cloudImage, 0);
                sendEvent(MSG_CLOUD_MOVE, 1, cloudImage, 20000);
            }
            //熊背景大标签类型
            else if (bigLevel.category == 6) {
                cloudImage.setImageResource(R.drawable.bg_grow_cloud);
                sendEvent(MSG_CLOUD_MOVE, 0, cloudImage, 0);
                sendEvent(MSG_CLOUD_MOVE, 1, cloudImage, 20000);
                //小飞机飞过
                startAircraftFlight();
            }
            //相机大标签类型
            else if (bigLevel.category == 7) {
                // The camera views exist only after the stub is inflated, so this must run before
                // playCameraSequence.
                inflateBg7();
                //播放相机动画
                playCameraSequence();
            }
        } else {
            bgImage.setVisibility(View.GONE);

            inflateBg4();

            // bg4Cloud lives inside the stub and is null until inflateBg4 has run, so the inflate
            // must come first.
            sendEvent(MSG_CLOUD_MOVE, 0, bg4Cloud, 0);
            sendEvent(MSG_CLOUD_MOVE, 1, bg4Cloud, 20000);
        }
    }

    /**
     * 创建bg4背景
     */
    private void inflateBg4() {
        // A ViewStub can be inflated only once, so the inflated view is kept and just made visible
        // on later calls.
        if (bg4View == null) {
            bg4View = bg4Stub.inflate();
            bg4Cloud = (ImageView) bg4View.findViewById(R.id.mIvBg4Cloud);
        }
        bg4View.setVisibility(View.VISIBLE);
    }

    /**
     * 创建bg7背景
     */
    private void inflateBg7() {
        if (bg7View == null) {
            bg7View = bg7Stub.inflate();
            camera = (ImageView) bg7View.findViewById(R.id.mIvCamera);
            cameraLight = (ImageView) bg7View.findViewById(R.id.mIvCameraLight);
            cameraStar1 = (ImageView) bg7View.findViewById(R.id.mIvCameraStart1);
            cameraStar2 = (ImageView) bg7View.findViewById(R.id.mIvCameraStart2);
            cameraStar3 = (ImageView) bg7View.findViewById(R.id.mIvCameraStart3);
            cameraStar4 = (ImageView) bg7View.findViewById(R.id.mIvCameraStart4);
        }
        bg7View.setVisibility(View.VISIBLE);
    }

    /**
     * 小飞机飞过
     */
    private void startAircraftFlight() {
        aircraft.setVisibility(View.VISIBLE);
        // Moves from 100dp past the right edge to 100dp past the left edge, so the plane enters
        // and leaves off screen.
        AnimUtil.translate(aircraft, DensityUtil.screenWidth + DensityUtil.dpToPx(100), -DensityUtil.dpToPx(100), 0, 0, 20000, false, -1);
    }

    /**
     * 旋转抖动View
     *
     * @param view
     */
    private void rotateShake(View view) {
        // The pivot is the right edge at mid-height; with repeat count 1 and REVERSE it tilts to
        // -10 degrees over 1000 and swings back over another 1000, ending upright.
        RotateAnimation animation = new RotateAnimation(0, -10, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(1);//0：不重复执行。 X：重复执行X次，INFINITE：永远执行
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * 提示闪烁
     *
     * @param view
     */
    private void flashView(final View view) {
        // Fades in from 0 to 1; with the repeat count of 3 it runs four 300 passes, 1200 in all,
        // shows the view at start and hides it at the end.
        AlphaAnimation alphaAnimation = AnimUtil.alpha(null, 0, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setRepeatCount(2);
        alphaAnimation.setRepeatCount(3);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //清除动画
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * 提示闪烁
     *
     * @param view
     */
    private void quickFlash(final View view) {

        // Same as flashView but faster: repeat count 2 gives three 200 passes, 600 in all.
        AlphaAnimation alphaAnimation = AnimUtil.alpha(null, 0, 1);
        alphaAnimation.setDuration(200);
        alphaAnimation.setRepeatCount(2);
        alphaAnimation.setRepeatCount(2);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //消失
                view.setVisibility(View.GONE);
                //清除动画
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * 播放相机动画
     */
    private void playCameraSequence() {
        //清除动画
        camera.clearAnimation();
        // One cycle: the camera shakes at 0, the light flashes at 2000, the four stars flash from
        // 2000 to 2400, and param1 3 at 4400 calls this method again, so the cycle repeats every
        // 4400.
        sendEvent(MSG_CAMERA_FLASH, 0, camera, 0);
        sendEvent(MSG_CAMERA_FLASH, 1, cameraStar1, 2000);
        sendEvent(MSG_CAMERA_FLASH, 1, cameraStar2, 2100);
        sendEvent(MSG_CAMERA_FLASH, 2, cameraLight, 2000);
        sendEvent(MSG_CAMERA_FLASH, 1, cameraStar3, 2300);
        sendEvent(MSG_CAMERA_FLASH, 1, cameraStar4, 2400);

        sendEvent(MSG_CAMERA_FLASH, 3, null, 4400);
    }

    /**
     * 平移并淡出动画
     *
     * @param flyObject
     * @param position
     */
    private void flyCloud(final View flyObject, int position) {
        // The move and the fade are built with a null view and started together through the set;
        // position 0 goes from half the screen width to 0 over 10000, any other position from the
        // full width to 0 over 20000.
        TranslateAnimation anim = AnimUtil.translate(null,
                position == 0 ? DensityUtil.screenWidth / 2 : DensityUtil.screenWidth, 0, 0, 0,
                position == 0 ? 10000 : 20000, false, position == 0 ? 0 : -1);
        // 不透明变为透明
        AlphaAnimation alpha = AnimUtil.alpha(null, 1.0f, 0.0f, -1, 6000);
        // The 6000 fade starts at 4000 or 14000, so it ends at 10000 or 20000, just as the move
        // ends.
        alpha.setStartOffset(position == 0 ? 4000 : 14000);
        // With false, each child animation keeps its own interpolator instead of sharing the
        // set's.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(anim);
        set.addAnimation(alpha);

        flyObject.startAnimation(set);
    }

    /**
     * 设置是否播放渐显动画
     *
     * @param flag
     */
    public void setPlayIntro(boolean flag) {
        this.playIntro = flag;
    }

    @Override
    public Bitmap fetchBitmap(LottieImageAsset asset) {
        // Called by Lottie for each image asset; reads images/<category>/<fileName> from the
        // cache, and BitmapFactory.decodeFile gives null when that file is missing or can't be
        // decoded.
        String imageName = asset.getFileName();
        File file = new File(getLottieCacheDir(), imageDirName + "/" + bigLevel.category);
        File img = new File(file, imageName);
        return BitmapFactory.decodeFile(img.getAbsolutePath());
    }

    /**
     * 准备动画
     */
    public void loadAssetsAsync() {
        // The Runnable passed to SpeechRecorder.runAsync copies the images if needed, parses the
        // JSON, then posts 12502 so handleEvent hands the composition to lottieView.
        if (bigLevel == null) {
            return;
        }
        SpeechRecorder.runAsync(new Runnable() {
            @Override
            public void run() {

                if (itemView == null) {
                    return;
                }

                // Each category's images have their own folder under images, so items of other
                // categories don't overwrite them. The stored int records the category copied
                // last, and a different category copies its images again.
                File lottieDir = getLottieCacheDir();
                // images
                File imageFile = new File(lottieDir, imageDirName + "/" + bigLevel.category);
                //已缓存素材的类别
                Integer category = PrefsStore.getInt(cacheDirName, "lottie");
                // Copies when the category's folder is missing or when the stored category
                // differs; e.g. with 2 stored and category 5 bound, images/5 is copied again even
                // if it exists.
                if (!imageFile.exists()) {
                    prepareAssets(imageFile);
                } else if (category != bigLevel.category) {
                    prepareAssets(imageFile);
                } else {
                    forwardMessage("动画素材已存在 >> " + bigLevel.category);
                }

                try {
                    // The JSON comes straight from assets; only the images go through the cache
                    // folder.
                    InputStream inputStream = DensityUtil.context.getAssets().open(cacheDirName + "/" + dataFileName);
                    composition = LottieComposition.Factory.fromInputStreamSync(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted even when parsing failed; handleEvent then finds composition null and
                // returns.
                sendEvent(12502, 0, null, 0);

            }
        });
    }


    /**
     * 准备动画
     *
     * @param imageFile
     */
    private void prepareAssets(File imageFile) {
        // Only a successful copy records the category, so after a failure the stored value stays
        // as it was and a later load can copy again.
        if (bigLevel == null) {
            return;
        }
        // Copies the asset folder "lottie/<category>", e.g. "lottie/5", into
        // filesDir/lottie/images/5.
        boolean ret = AssetCopier.copyDir(cacheDirName + "/" + bigLevel.category, imageFile);
        if (ret) {
            forwardMessage("动画素材初始化完成 >> " + bigLevel.category);
            PrefsStore.putInt(cacheDirName, "lottie", bigLevel.category);
        } else {
            forwardMessage("动画素材初始化失败 >> " + bigLevel.category);
        }
    }

    /**
     * 获取缓存路径
     */
    private static File getLottieCacheDir() {
        // This is static, so every instance shares the one folder; the categories' images are kept
        // apart under it.
        return new File(DensityUtil.context.getFilesDir(), cacheDirName);
    }

    /**
     * Resumes the looping Lottie and rebuilds the background for the bound category;
     * resetAnimations reads bigLevel, so this needs a prior bind.
     */
    @Override
    public void onRecycle() {
        super.onRecycle();
        if (lottieView != null) {
            lottieView.playAnimation();
        } else {
            loadAssetsAsync();
        }

        resetAnimations();
    }

    /**
     * Stops only the Lottie animation; the view animations are not cleared here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (lottieView != null && lottieView.isAnimating()) {
            lottieView.cancelAnimation();
        }
    }

    /**
     * 更新勋章图标
     */
    private void updateMedals() {

        // Icons before index honor are shown and the rest made INVISIBLE so they keep their layout
        // space; e.g. honor 3 shows icons 0 to 2 and hides 3 and 4. An honor above 5 changes
        // nothing.
        if (medalNormals == null || bigLevel.honor > medalNormals.length) {
            return;
        }

        for (int i = 0; i < bigLevel.honor; i++) {
            medalNormals[i].setVisibility(View.VISIBLE);
        }


        for (int i = bigLevel.honor; i < medalNormals.length; i++) {
            medalNormals[i].setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 显示战斗结果
     *
     * @param pkResult
     */
    public void showBattleResult(PKResultBean pkResult) {
        // A win with honor above 0 hides the icon at honor minus one and queues 12506 with 1 after
        // 700; a loss queues 12506 with 2 unless it returns early on honor of 5 or more or a null
        // loseProp.
        this.pkResult = pkResult;
        if (this.pkResult.isWinner == 1) {

            if (bigLevel.honor > 0) {
                int index = bigLevel.honor - 1 > 0 ? bigLevel.honor - 1 : 0;
                ImageView imageView = medalNormals[index];
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
                sendEvent(12506, 1, null, 700);
            }
        } else {
            if (bigLevel.honor >= medalNormals.length) {
                forwardMessage("战斗失败动画 获得的 mGrowBean.honor=" + bigLevel.honor + " >= mMedalNormals.length=" + medalNormals.length);
                return;
            }
            try {
                if (this.pkResult.loseProp == null) {
                    return;
                }
                if (this.pkResult.loseProp.type == 1) {
                    if (bigLevel.honor == 0) {
                        forwardMessage("勋章数 mGrowBean.honor=" + bigLevel.honor + "不执行失败动画");
                        return;
                    }
                    // With honor from 1 to 4 this shows the slot just after the owned medals, e.g.
                    // honor 2 shows index 2.
                    ImageView imageView = medalNormals[bigLevel.honor];
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            sendEvent(12506, 2, null, 700);
        }
    }

    /**
     * 闪烁
     *
     * @param view
     */
    private void blinkView(final View view) {
        // Fades 0 to 1 with REVERSE and 6 repeats, seven 300 passes, 2100 in all, ending on a
        // fade-in, and then hides the view.
        AlphaAnimation alphaAnimation = AnimUtil.alpha(null, 0, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setRepeatCount(6);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }


    /**
     * 播放勋章飞出动画
     */
    public void playMedalFlyAnimation() {
        // Needs honor of at least 1 and a finished layout, since it reads on-screen positions and
        // widths.
        ImageView imageView = medalNormals[bigLevel.honor - 1];
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        //获取当前的位置

        //设置控件位置
        int[] location = new int[2];
        int[] rootViewlocation = new int[2];
        imageView.getLocationOnScreen(location);
        //星星放在父布局上
        bearBgLayout.getLocationOnScreen(rootViewlocation);
        // Screen positions are turned into offsets inside bearBgLayout, e.g. icon at (300, 500)
        // and layout at (0, 200) give margins of (300, 300).
        location[0] = location[0] - rootViewlocation[0];
        location[1] = location[1] - rootViewlocation[1];
        if (location != null) {
            //显示成功的动效
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) medalView.getLayoutParams();
            //位置
            layoutParams.leftMargin = location[0];
            layoutParams.topMargin = location[1];
            medalView.setLayoutParams(layoutParams);
            //星星
            int starX = (starLayout.getWidth() - imageView.getWidth()) / 2;
            RelativeLayout.LayoutParams starlLayoutParams = (RelativeLayout.LayoutParams) starLayout.getLayoutParams();
            starlLayoutParams.leftMargin = location[0] - starX;
            starlLayoutParams.topMargin = location[1];
            starLayout.setLayoutParams(starlLayoutParams);
        }
        medalView.clearAnimation();
        //缩放 动画
        final ScaleAnimation shrinksScaleAnimation = AnimUtil.scale(null, 1.2f, 1.0f);
        shrinksScaleAnimation.setDuration(300);
        shrinksScaleAnimation.setInterpolator(new OvershootInterpolator());
        shrinksScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //star
                starLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sendEvent(MSG_STAR_BLINK, 1, star1, 100);
                sendEvent(MSG_STAR_BLINK, 2, star2, 200);
                sendEvent(MSG_STAR_BLINK, 3, star3, 100);
                sendEvent(MSG_STAR_BLINK, 4, star4, 200);

                sendEvent(MSG_STAR_BLINK, 5, null, 1200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //缩放 动画
        ScaleAnimation scaleAnimation = AnimUtil.scale(null, 3.0f, 1.0f);
        scaleAnimation.setDuration(800);
        scaleAnimation.setInterpolator(new BounceInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                medalView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    medalView.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                starLayout.startAnimation(shrinksScaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        medalView.startAnimation(scaleAnimation);
    }

    /**
     * 勋章淡入淡出
     */
    public void fadeOutMedal() {
        // Uses the slot at index honor, just after the owned medals, so honor must be below 5; it
        // waits 1500, fades out over 800, hides the icon, clears pkResult and ends the star effect
        // at once.
        final ImageView imageView = medalNormals[bigLevel.honor];
        if (imageView == null) {
            return;
        }
        AlphaAnimation anim = AnimUtil.alpha(null, 1.0f, 0.0f);

        anim.setDuration(800);
        anim.setStartOffset(1500);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //清除动画
                imageView.clearAnimation();
                //隐藏
                imageView.setVisibility(View.INVISIBLE);
                pkResult = null;
                sendEvent(MSG_STAR_BLINK, 5, null, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(anim);


    }

    /**
     * Dispatches the ids queued with sendEvent; param2 carries the target view where one is
     * needed, and ids not handled here go to the parent class.
     */
    @Override
    public void handleEvent(int msgId, int param1, Object param2) {
        switch (msgId) {
            case MSG_CAMERA_FLASH:
                final View cameraView = (View) param2;
                if (param1 == 0) {
                    //晃动相机
                    rotateShake(cameraView);
                } else if (param1 == 1) {
                    flashView(cameraView);
                } else if (param1 == 2) {
                    quickFlash(cameraView);
                } else if (param1 == 3) {
                    playCameraSequence();
                }
                break;

            // Lottie 数据加载完成
            case 12502: {
                if (composition == null) {
                    return;
                }

                // Cancels the running animation before swapping compositions, then clears the
                // field so the parsed composition is handed over once.
                lottieView.cancelAnimation();

                lottieView.setComposition(composition);
                composition = null;

                lottieView.playAnimation();

                // The first composition fades in over 1000; later ones appear without the fade.
                if (playIntro) {
                    playIntro = false;
                    AnimUtil.alpha(lottieView, 0f, 1f, View.VISIBLE, 1000);
                }
            }
            break;
            case MSG_CLOUD_MOVE: {
                View flyObject = (View) param2;
                if (flyObject != null) {
                    flyObject.setVisibility(View.VISIBLE);
                }
                if (param1 == 0) {
                    // The first pass moves the view from 0 to the screen width over 20000.
                    AnimUtil.translate(flyObject, 0, DensityUtil.screenWidth, 0, 0, 20000, false, 0);
                } else {
                    // The repeating pass starts three quarters of a screen to the left, e.g. width
                    // 1080 gives -810 to 1080 over 30000.
                    AnimUtil.translate(flyObject, -DensityUtil.screenWidth / 4 * 3, DensityUtil.screenWidth, 0, 0, 30000, false, -1);
                }
            }
            break;
            case MSG_BEAR_FLY: {
                View flyObject = (View) param2;
                flyCloud(flyObject, param1);
            }
            break;
            case MSG_STAR_BLINK: {
                // 5 ends the star effect by hiding starLayout and clearing pkResult; any other
                // value blinks the view in param2.
                if (param1 == 5) {
                    starLayout.setVisibility(View.INVISIBLE);
                    pkResult = null;
                } else {
                    final View textView = (View) param2;
                    blinkView(textView);
                }
            }
            break;
            default:
                super.handleEvent(msgId, param1, param2);
        }
    }

}

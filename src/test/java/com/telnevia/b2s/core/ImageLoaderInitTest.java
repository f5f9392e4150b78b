/*
 * Checks the image loader as the app sets it up. It is initialised with the default configuration,
 * options are built with ImageLoaderUtil.buildBasicOptions, and displayFile is called for an
 * existing and a missing local file. The results arrive on the main looper, so the await helper
 * runs the looper until the view's drawable changes.
 */
package com.telnevia.b2s.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnevia.b2s.util.ImageLoaderUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image loader as the app starts and calls it: MainApplication inits it with a plain
 * configuration, ImageLoaderUtil shows local files through its basic options (loading, fail and
 * empty image).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderInitTest {

    @Test
    public void initThenLocalFileIsShownAndMissingFileShowsFailImage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // The three drawables are the loading, fail and empty images, in that order; only the fail
        // image, ic_delete, is checked.
        DisplayImageOptions options = ImageLoaderUtil.buildBasicOptions(android.R.drawable.ic_menu_rotate,
                android.R.drawable.ic_delete, android.R.drawable.ic_menu_help);

        File png = new File(app.getCacheDir(), "cover.png");
        // ImageIO writes a real 12 by 8 PNG into the cache dir, so the loader has a real file to
        // decode.
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageView shown = new ImageView(app);
        ImageLoaderUtil.displayFile(png.getAbsolutePath(), shown, options);
        Drawable cover = await(shown);
        // The shown bitmap keeps the file's 12 by 8 size.
        assertEquals(12, ((BitmapDrawable) cover).getBitmap().getWidth());
        assertEquals(8, ((BitmapDrawable) cover).getBitmap().getHeight());

        ImageView missing = new ImageView(app);
        // gone.png is never written, so the load fails and the view ends on the fail image.
        ImageLoaderUtil.displayFile(new File(app.getCacheDir(), "gone.png").getPath(), missing, options);
        await(missing);
        assertEquals(android.R.drawable.ic_delete,
                shadowOf(missing.getDrawable()).getCreatedFromResId());
    }

    /** Runs the main looper until the loader's background task has shown a bitmap or failed. */
    private static Drawable await(ImageView view) throws InterruptedException {
        // Whatever drawable the view holds on entry is the baseline, so if displayFile already set
        // one, only a later change ends the wait.
        Drawable start = view.getDrawable();
        // Runs at most 500 rounds of a 10 ms sleep and a main looper idle, about 5 s. If the
        // drawable never changes, the loop just ends and assertNotNull decides.
        for (int i = 0; i < 500 && view.getDrawable() == start; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        return view.getDrawable();
    }
}

package z.io;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.frame.ViewHelper.DensityUtil;

/**
 * Copies files out of the app's assets into the file system, through the application context.
 */
public class AssetCopier {

    /**
     * Copies every file below the asset folder assetDir into dest (made if missing), keeping the
     * sub-folders. False when the folder has no files or a copy fails.
     */
    public static boolean copyDir(String assetDir, File dest) {
        try {
            AssetManager assets = DensityUtil.context.getAssets();
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                return false;
            }
            if (!dest.exists() && !dest.mkdirs()) {
                return false;
            }
            for (String name : names) {
                String path = assetDir + "/" + name;
                String[] children = assets.list(path);
                if (children != null && children.length > 0) {
                    if (!copyDir(path, new File(dest, name))) {
                        return false;
                    }
                } else if (!copyFile(path, new File(dest, name).getAbsolutePath())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies the asset file assetPath to destPath, making its folder; false when it fails. */
    public static boolean copyFile(String assetPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = DensityUtil.context.getAssets().open(assetPath);
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

package z.io;

import android.content.Context;
import android.content.res.AssetManager;

import app.frame.ViewHelper.DensityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files out of the app's assets into storage (animation images and data that are read from
 * files). The application context comes from DensityUtil.
 */
public class AssetCopier {

    /**
     * Copies every file of the asset folder assetDir, with its subfolders, into dir (made when
     * missing). Returns false when the folder holds no file or a copy fails.
     */
    public static boolean copyDir(String assetDir, File dir) {
        Context context = DensityUtil.context;
        if (context == null || dir == null) {
            return false;
        }
        try {
            return copyDir(context.getAssets(), assetDir, dir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies the asset file assetPath to the file at path, making its folder when missing. */
    public static boolean copyFile(String assetPath, String path) {
        Context context = DensityUtil.context;
        if (context == null || path == null) {
            return false;
        }
        try {
            copy(context.getAssets(), assetPath, new File(path));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copyDir(AssetManager assets, String assetDir, File dir) throws IOException {
        String[] names = assets.list(assetDir);
        if (names == null || names.length == 0) {
            return false;
        }
        dir.mkdirs();
        for (String name : names) {
            String child = assetDir + "/" + name;
            String[] grandChildren = assets.list(child);
            if (grandChildren != null && grandChildren.length > 0) {
                copyDir(assets, child, new File(dir, name));
            } else {
                copy(assets, child, new File(dir, name));
            }
        }
        return true;
    }

    private static void copy(AssetManager assets, String assetPath, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetPath);
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}

package com.telnevia.b2s.core;

import android.text.TextUtils;

import java.io.File;

import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import org.telrofen.AsrUtils;

/**
 * Fetches the packages the pages unpack: a zip is downloaded into the download folder and
 * unzipped into the folder that the page then checks (StoragePaths), and the package's update
 * time, when it has one, is written into that folder's .nomedia, where the picture-book and
 * dubbing pages compare it with the time the server names. Each call returns the key under which
 * DownloadManager runs the download (PollingProgressTask polls it): its progress reaches 100 once
 * the package is unpacked, and -1 when the download or the unzip fails or there is no url.
 */
public class DicFileHelper {

    /** The kind of file getSuffix names: a pronunciation dictionary. */
    public static final int TYPE_DIC = 3;

    /**
     * The file name ending of a kind of file: ".dic" for TYPE_DIC, none for any other.
     */
    public static String getSuffix(int type) {
        return type == TYPE_DIC ? ".dic" : DownloadCallbacks.DEFAULT_SUFFIX;
    }

    /**
     * The package of a homework task, into task/&lt;id&gt; (StoragePaths.isTaskValid).
     */
    public static String downloadTaskPackage(String taskId, String url, String updateTime) {
        return unpack("task_" + taskId, url, StoragePaths.getTaskFile(taskId), updateTime);
    }

    /**
     * The dictionary zip of a read-aloud WeChat task, whose &lt;id&gt;.dic is unpacked into
     * task/&lt;id&gt; (StoragePaths.isDicValid) beside what the task folder already holds.
     */
    public static String downloadTaskDic(String taskId, String url) {
        return unpack("dict_" + taskId, url, StoragePaths.getTaskFile(taskId), null);
    }

    /**
     * The question package of a PK match, into pkTask/&lt;id&gt; (StoragePaths.isTaskCacheValid).
     */
    public static String downloadPkPackage(String homeworkId, String url, String updated) {
        return unpack("pk_" + homeworkId, url, StoragePaths.getPkTaskFile(homeworkId), updated);
    }

    /**
     * The practice package of a dubbing video (sentence.json, dict.dic, audio.aac), into
     * taskCache/&lt;id&gt;.
     */
    public static String downloadDubPackage(String dubId, String url, String lastUpdateTime) {
        return unpack("dub_" + dubId, url, StoragePaths.getTaskCacheFile(dubId), lastUpdateTime);
    }

    /**
     * The package of a picture book (sentence.json, audio.mp3, images/1.jpg ...), into
     * picbooks/&lt;id&gt;.
     */
    public static String downloadPicbookPackage(String bookId, String url, String packageTime) {
        return unpack("book_" + bookId, url, StoragePaths.getPicbookFile(bookId), packageTime);
    }

    /**
     * The package of a game (its cards and background), into game/&lt;id&gt;.
     */
    public static String downloadGamePackage(String gameId, String url, String packageUpdateTime) {
        return unpack("game_" + gameId, url, StoragePaths.getGameFile(gameId), packageUpdateTime);
    }

    /**
     * Starts url into download/&lt;name&gt;_&lt;hash of url&gt;.zip (a new url is a new file, so a
     * partial file of another version is never resumed) and unzips it into dir.
     */
    private static String unpack(String name, String url, final File dir, final String stamp) {
        File zip = StoragePaths.getDownloadFile(name + "_" + Integer.toHexString(String.valueOf(url).hashCode()) + ".zip");
        String key = zip.getAbsolutePath();
        if (TextUtils.isEmpty(url)) {
            // nothing to fetch: the key answers -1
            DownloadManager.cancel(key);
            return key;
        }
        DownloadManager.startDownload(key, url, zip, new DownloadCallbacks.UnzipCallback(dir.getAbsolutePath(), true) {
            @Override
            public boolean onPostDownload(DownloadTask item, boolean success) {
                if (!super.onPostDownload(item, success)) {
                    return false;
                }
                if (TextUtils.isEmpty(stamp)) {
                    return true;
                }
                return AsrUtils.writeFile(new File(dir, StoragePaths.NOMEDIA_FILE).getAbsolutePath(), stamp);
            }
        });
        return key;
    }
}

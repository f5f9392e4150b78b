/*
 * Keeps learning results, course logs and other records as rows in the t_sync table and uploads
 * them to the server in the background, one request at a time. Static record*, save* and schedule*
 * methods write or update rows. Each pass of syncTask on the main-thread handler runs
 * runSyncCheck, which gives the sync types turns in a fixed ring and lets the first type with data
 * build and send one request through sendBatch. Replies come back to onHttpOK or onHttpError,
 * which match them by request code and call flushPending to delete, re-mark or retry the rows and
 * schedule the next pass. The singleton instance, pendingIds, requestSeq, the pending and retry
 * states, lastFailTime and the requesting flag are shared by all of these, alongside daily
 * user-info, version, click-event and push-view requests and a log-directory upload on first use.
 */
package com.telnevia.b2s.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.course.AIExeBean;
import com.telnevia.b2s.bean.course.AfterClassShareBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.service.RemoteService;
import com.gardenor.afast.log.Logger;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z.data.BaseDb;
import z.store.ConfigStore;
import ext.cache.CacheManager;
import app.ext.frame.BackgroundThread;
import app.ext.frame.NotifyCenter;
import app.frame.EventCenter;
import app.frame.JsonWrapper;
import app.frame.NetLis;
import app.frame.ViewHelper;
import app.http.HttpCenter;
import app.http.RequestParams;

/**
 * Every sync request uses this object as its callback, so the request code is the only thing that
 * ties a reply back to its sync type and batch. It also observes network_changed notifications
 * through update.
 */
public class SyncManager implements HttpRequest.ApiCallback, HttpRequest.HttpOkListener, ApiCodes, Observer,
        ViewHelper {

    /** 监听 */
    public static final int MESSAGE_CHANNEL = 20601;

    /** 竞赛成绩 */
    public static final int TYPE_PK = 16;

    /** 上传音频 */
    public static final int TYPE_AUDIO_RECORD = 17;
    /** 上传音频 */
    public static final int TYPE_AUDIO_RECORD_NEW = 18;

    /** 打点记录同步(录播课) */
    public static final int TYPE_RECORD_COURSE = 19;

    /** 打点记录同步(AI录播课) */
    public static final int TYPE_AI_RECORD_COURSE = 20;

    /** AI录播课做题记录同步 */
    public static final int TYPE_AI_TOPIC = 21;

    /** 上传点击事件 */
    public static final int TYPE_EVENT_UPLOAD = 22;

    /** 课后分享 */
    public static final int TYPE_AFTER_SHARE = 23;

    /** push查看上报 */
    public static final int TYPE_MSG_REPORT = 24;

    /** 同步任务等待时间，单位：毫秒 */
    public static final int RETRY_INTERVAL_MS = (int)DateUtils.MINUTE_IN_MILLIS;
    /** 本地数据最多保留一周 */
    private static final int ONE_WEEK_MS = (int)DateUtils.WEEK_IN_MILLIS;
    /** 重试次数超过该值时删除记录 */
    private static final int MAX_PENDING_COUNT = 100;
    /** 同步后状态 */
    public static final int STATE_SYNCED = 10001;
    /** 检测间隔 */
    private static final long REQUEST_GAP_MS = 30 * DateUtils.MINUTE_IN_MILLIS;
    /** -2: 无记录或不需保存本地 */
    public static final int STATE_NONE = -2;
    /** -1: 未初始化 */
    public static final int STATE_UNSET = -1;
    /** 0: 未同步 */
    public static final int STATE_NEW = 0;
    /** 等待同步 */
    public static final int STATE_WAITING = 1;
    /** 已请求 */
    public static final int STATE_SENT = 2;
    /** 请求失败 */
    public static final int STATE_FAILED = 3;

    // 空字符串
    public static final String EMPTY = "";

    // 配置项
    public static final String APP_DIR = "app";
    /**
     * Key under which handleAppVersion saves the examineSet object of the version reply as JSON.
     */
    public static final String SETTING_KEY = "setting";
    /**
     * Key under which handleAppVersion saves the winterVacationSwitch value of the version reply.
     */
    public static final String WINTER_VACATION_KEY = "winterVacationSwitch";

    /**
     * Set from CacheManager when the singleton is created and cleared by release; it is only used
     * to ask NetLis for the network type.
     */
    private Context appContext;
    /**
     * Optional receiver of mission-result successes; onHttpOK forwards only the two mission
     * request types to it.
     */
    private HttpRequest.HttpOkListener listener = null;
    /**
     * Created lazily by getInstance and set to null by release; while it is null, every record*
     * helper drops its data without storing it.
     */
    public static SyncManager instance;

    /** 最后一次请求失败的时间 */
    public static long lastFailTime;

    /**
     * Sync type where the next pass starts in the ring of runSyncCheck. It moves to the type after
     * the one that last sent, so one busy type cannot starve the others.
     */
    private int syncStep = TYPE_MISSION_RES;
    /**
     * Bound to the main looper, so syncTask and the delayed runnables of the schedule* methods all
     * run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One sync pass. A positive return value is the delay to the next pass. A return of 0 posts
     * nothing, because a request is in flight or canSync refused, and the next pass then comes
     * from flushPending or another trigger.
     */
    private Runnable syncTask = new Runnable() {

        @Override
        public void run() {
            int nextTime = runSyncCheck();
            if (nextTime > 0) {
                scheduleSync(nextTime);
            }
        }
    };
    /**
     * The request being filled or in flight. beginSyncBatch clears its callback and code before
     * replacing it, so it no longer reports to this object.
     */
    private HttpRequest apiRequest;
    /**
     * Where-clause text naming the row ids of the batch in flight. It is passed whole to setState
     * and deleteWhere, and a non-empty value means a batch is outstanding.
     */
    private final StringBuilder pendingIds = new StringBuilder(256);
    /**
     * Retry count of the batch, read from the row by checkMission and checkLearnRes only.
     * flushPending raises it on a failure with network and drops the rows once it passes
     * MAX_PENDING_COUNT.
     */
    private int pendingCount = 0;
    /**
     * Raised for every new batch. Its low 16 bits go into the request code, so replies to a
     * superseded request fail the seq check.
     */
    private int requestSeq = 0;
    /**
     * State the batch falls back to when its request fails, or when beginSyncBatch abandons it.
     */
    private int pendingState = 0;
    /**
     * State written to the batch on success. A value of -1 deletes the rows instead.
     */
    private int retryState = -1;
    /**
     * Start time of the current pass, set by runSyncCheck and compared by canSync.
     */
    public static long currentTime;
    /**
     * Time of the last pass that canSync let through.
     */
    private long lastCheckTime = 0;

    /**
     * Day number from currentDay on which user info was last fetched. 0 means it has not been
     * loaded in this process, and 1 forces a new fetch after a version change.
     */
    private int activeDay = 0;

    // type for pending message
    public static final int TYPE_MISSION_RES = 3;
    /**
     * Request-code type for mission results sent through the file-attaching path. MissionCallback
     * reports it as TYPE_MISSION_RES.
     */
    public static final int TYPE_MISSION_RES_EXT = 103;
    public static final int TYPE_LEARN_RES = 4;
    public static final int TYPE_TEST_RES = 6;
    /**
     * Used only as a request-code type for the version check, never as a row type.
     */
    public static final int TYPE_APP_VERSION_REQ = 7;
    /**
     * Request-code type of requestUserInfo, whose code is built as 1 << 19.
     */
    public static final int TYPE_USER_INFO = 8;
    public static final int TYPE_WORD_MARK = 9;
    public static final int TYPE_LESSON_ACT = 10;
    /**
     * In the ring of runSyncCheck, this type is checked after TYPE_PIC_BOOK_COUNT, although its
     * value is lower.
     */
    public static final int TYPE_PIC_BOOK_DAYS = 11;
    public static final int TYPE_PIC_BOOK_COUNT = 12;
    public static final int TYPE_CLASS_STAR = 15;

    public static final String EMPTY_NAME = "";

    // log file name
    public static final String OLD_LOG_DIR = "aclogOld";
    /**
     * Directory under the storage root that is zipped and handed to the upload service with file
     * type 13 when the singleton is first created.
     */
    public static final String AI_LOG_DIR = "AILog";

    /** restart request later */
    public static void setRetryPending(boolean init) {
        // true stamps now as the failure time, so runSyncCheck waits out RETRY_INTERVAL_MS. false
        // clears it and calls triggerDailyCheck, which also schedules a pass in 20 ms.
        if (init) {
            lastFailTime = System.currentTimeMillis();
        } else {
            lastFailTime = 0;
            triggerDailyCheck();
        }
    }

    /** 清除失败记录 */
    public static void clearFailure() {
        // Unlike setRetryPending(false), this schedules nothing; the cleared time only matters to
        // the next pass.
        lastFailTime = 0;
    }

    /**
     * Lazy singleton without locking. The first call registers for network_changed and posts the
     * log-directory upload to the background thread one second later.
     */
    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
            instance.appContext = (Context)CacheManager.get(APP_DIR);
            NotifyCenter.addObserver("network_changed", instance);

            // Each listed directory is deleted after it has been zipped and handed off, so its
            // files are gone even if the upload service never runs.
            BackgroundThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 如果日志存在上传
                    zipAndUploadDir(OLD_LOG_DIR, 10);
                    zipAndUploadDir(EMPTY_NAME, 9);
                    zipAndUploadDir(AI_LOG_DIR, 13);
                }
            }, 1000L);
        }
        return instance;
    }

    /** zip文件夹,并上传服务器 */
    private static File zipAndUploadDir(String dirName, int fileType) {
        // Returns the zip file when the directory had entries, even if zipping threw, and null
        // otherwise. The directory itself is deleted whenever it exists, including when it is
        // empty.
        File zipFile = null;
        File dir = new File(StoragePaths.getRootDir(), dirName);
        if (dir.exists()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                zipFile = new File(StoragePaths.getRootDir(), dirName + ".zip");
                try {
                    // The zip is written next to the directory, named after it plus .zip, and only
                    // its path goes to the upload service, which does the transfer.
                    ZipUtil.zip(zipFile, dir, dir.list());
                    uploadLogFile(zipFile.getAbsolutePath(), fileType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            StoragePaths.deleteDir(dir);
        }
        return zipFile;
    }

    /**
     * Hands the file to RemoteService through an Intent carrying the command id, user id and local
     * path. Nothing happens when the current user has no uid, and a refused startService is only
     * printed.
     */
    private static void uploadLogFile(String path, int fileType) {
        log("upload logs on aliyun oss =====");
        UserBean user = PrefKeys.UserSession.getCurrentUser();
        if (user.uid != null) {
            Intent intent = new Intent(DensityUtil.context, RemoteService.class);
            intent.putExtra("cmdid", fileType);
            intent.putExtra("user_id", user.uid);
            intent.putExtra("file_local_path", path);
            try {
                DensityUtil.context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same hand-off as uploadLogFile with an extra course_id, so one course's log can be uploaded
     * from outside this class.
     */
    public static void uploadCourseLog(String courseId, String path, int fileType) {
        log("upload logs on aliyun oss =====");
        UserBean user = PrefKeys.UserSession.getCurrentUser();
        if (user.uid != null) {
            Intent intent = new Intent(DensityUtil.context, RemoteService.class);
            intent.putExtra("cmdid", fileType);
            intent.putExtra("user_id", user.uid);
            intent.putExtra("course_id", courseId);
            intent.putExtra("file_local_path", path);
            try {
                DensityUtil.context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the queued syncTask and the observer before dropping the singleton. A later
     * getInstance builds a fresh instance and runs the log upload again.
     */
    public static void release() {
        if (instance != null) {
            instance.mainHandler.removeCallbacks(instance.syncTask);
            NotifyCenter.removeObserver("network_changed", instance);

            instance.appContext = null;
            instance = null;
        }
    }

    private static void log(String message) {
        // All messages of this class go out as warnings with an empty tag.
        Logger.w("", message);
    }

    /** 清理旧文件 */
    private void deleteOldFiles(SyncDb db, long pastTime) {
        // Builds one where clause for mission-result rows, filtered by the synced state and by
        // comparison with pastTime. The same clause first lists the rows' files and then deletes
        // the rows.
        StringBuilder where = new StringBuilder(128);
        where.append(EMPTY_NAME).append('=').append(TYPE_MISSION_RES).append(" and (").append(EMPTY_NAME).append('=')
                .append(STATE_SYNCED).append(EMPTY).append(EMPTY).append('<').append(pastTime).append(')');
        // The first column of each matched row holds a file path, possibly followed by more text
        // on later lines.
        if (db.select(new String[] {EMPTY_NAME}, where.toString(), null, null, null, null, null)) {
            int columnAudioFile = db.cursor.getColumnIndex(EMPTY_NAME);
            do {
                try {
                    String fileNamePath = db.cursor.getString(columnAudioFile);
                    // checkMission stores a path and a sentence score on separate lines, so only
                    // the first line is treated as a file.
                    String[] fileNames = fileNamePath.split("\n");
                    if (fileNames.length > 1) {
                        fileNamePath = fileNames[0];
                    }
                    if (!TextUtils.isEmpty(fileNamePath)) {
                        File file = new File(fileNamePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (db.moveToNext());
            db.closeCursor();
            // Rows are deleted only after their files, since the paths are lost once the rows are
            // gone.
            db.deleteWhere(where.toString());
        }
    }

    /**
     * Resets rows left mid-flight by an earlier run, purges data older than a week and starts a
     * pass 20 ms later. Nothing happens before getInstance has run, and the singleton's lock keeps
     * queueRecord and insertRecord out meanwhile.
     */
    public static void clearOldRecords() {
        if (instance == null)
            return;

        synchronized (instance) {
            SyncDb db = new SyncDb();
            db.changeState(STATE_NONE, STATE_NEW);
            db.changeState(STATE_WAITING, STATE_NEW);
            db.changeState(STATE_FAILED, STATE_SENT);

            // handle the old audio record
            long pastTime = System.currentTimeMillis() - ONE_WEEK_MS;
            // Files go first because the purge on the next line removes the rows that hold their
            // paths.
            instance.deleteOldFiles(db, pastTime);

            db.deleteWhere(EMPTY + pastTime);
            db.close();

            // The 20 ms delay lets this call return before the pass runs on the main thread.
            instance.scheduleSync(20);
        }
    }

    /**
     * Record helpers only write when the singleton exists, and they store their data in fixed
     * slots of queueRecord with a 1 s delay before the next pass. Here the course number lands in
     * the star slot and the answers in extra.
     */
    public static void recordLearnStars(String textbook, int course, String answers) {
        if (instance != null)
            instance.queueRecord(null, TYPE_LEARN_RES, 0, 0, course, textbook, null, answers);
    }

    /**
     * The task id goes in the taskId slot and the answer string in extra; checkTestRes reads them
     * back from the row.
     */
    public static void recordTestResult(String textbook, int taskId, String answers) {
        if (instance != null)
            instance.queueRecord(null, TYPE_TEST_RES, 0, taskId, 0, textbook, null, answers);
    }

    /**
     * Time text is stored in the textbook slot and type text in tag.
     */
    public static void recordLessonAct(String timeText, String typeText) {
        if (instance != null)
            instance.queueRecord(null, TYPE_LESSON_ACT, 0, 0, 0, timeText, typeText, null);
    }

    public static void recordWordMark(String word) {
        if (instance != null) {
            word = word.replaceAll(EMPTY, EMPTY);
            instance.queueRecord(null, TYPE_WORD_MARK, 0, 0, 0, word, null, null);
        }

    }

    /**
     * Book id goes in the textbook slot and type text in tag; checkPicBookCount sends both back.
     */
    public static void recordPicBookCount(String picBookId, String typeText) {
        if (instance != null)
            instance.queueRecord(null, TYPE_PIC_BOOK_COUNT, 0, 0, 0, picBookId, typeText, null);
    }

    /**
     * Only the type and timestamp are stored; checkPicBookDays sends nothing from the row.
     */
    public static void recordPicBookDays() {
        if (instance != null)
            instance.queueRecord(null, TYPE_PIC_BOOK_DAYS, 0, 0, 0, null, null, null);
    }

    /**
     * The whole =-separated string is kept in the textbook slot; checkStarData later splits a
     * stored string into six or seven fields.
     */
    public static void recordClassStar(String params) {
        if (instance != null) {
            instance.queueRecord(null, TYPE_CLASS_STAR, 0, 0, 0, params, null, null);
        }
    }

    /**
     * STATE_NONE goes in the course slot and pkId in extra; savePk later finds this row again by
     * TYPE_PK and the same pkId.
     */
    public static void recordPk(String answer, String pkId) {
        if (instance != null) {
            instance.queueRecord(null, TYPE_PK, STATE_NONE, 0, 0, answer, null, pkId);
        }
    }

    /**
     * Course, AI course and AI topic records store STATE_NONE in the course slot, the data in
     * textbook and the tag in extra. They wait until a schedule* method sets the row to state 0.
     */
    public static void recordCourse(String tag, String data) {
        if (instance != null) {
            instance.queueRecord(null, TYPE_RECORD_COURSE, STATE_NONE, 0, 0, data, null, tag);
        }
    }

    public static void recordAiCourse(String tag, String data) {
        if (instance != null) {
            instance.queueRecord(null, TYPE_AI_RECORD_COURSE, STATE_NONE, 0, 0, data, null, tag);
        }
    }

    public static void recordAiTopic(String tag, String data) {
        if (instance != null) {
            instance.queueRecord(null, TYPE_AI_TOPIC, STATE_NONE, 0, 0, data, null, tag);
        }
    }

    public static void saveRecord(String recordTime, int type, int course, int taskId, int star, String textbook,
            String tag, String extra) {
        // Updates the row of this type that matches extra, or queues a new one when none matches.
        // String.valueOf on a null extra yields the text null, so a null extra is looked up as
        // that text.
        SyncDb db = new SyncDb();
        StringBuilder where = new StringBuilder();
        where.append(EMPTY_NAME).append("=").append(type).append(" and ").append(EMPTY_NAME).append("=?");
        if (db.select(new String[] {EMPTY_NAME}, where.toString(), new String[] {String.valueOf(extra)}, null, null,
                null, null)) {
            log(EMPTY_NAME + where.toString());
            ContentValues values = new ContentValues();
            // Nulls are swapped for defaults before writing, and a missing time becomes the
            // current epoch milliseconds as text.
            if (recordTime == null) {
                recordTime = String.valueOf(System.currentTimeMillis());
            }
            if (textbook == null) {
                textbook = EMPTY;
            }
            if (tag == null) {
                tag = EMPTY;
            }
            if (extra == null) {
                extra = EMPTY;
            }
            values.put(EMPTY_NAME, recordTime);
            values.put(EMPTY_NAME, course);
            values.put(EMPTY_NAME, taskId);
            values.put(EMPTY_NAME, star);
            values.put(EMPTY_NAME, textbook);
            values.put(EMPTY_NAME, tag);
            // The row is found again by type and extra, the same pair the existence check used.
            db.updateValues(values, type, extra);
        } else {
            if (instance != null) {
                // When no row matches and the singleton is gone, the data is dropped.
                instance.queueRecord(recordTime, type, course, taskId, star, textbook, tag, extra);
                log(EMPTY_NAME + where.toString());
            }
        }
        // Closed on both branches; queueRecord opens and closes its own connection in between.
        db.close();
    }

    /**
     * Rewrites the answer of the PK row found by TYPE_PK and pkId and puts 0 into one field.
     * triggerDailyCheck then schedules a pass in 20 ms.
     */
    public static void savePk(String answer, String pkId) {
        SyncDb db = new SyncDb();
        ContentValues values = new ContentValues();
        values.put(EMPTY_NAME, answer);
        values.put(EMPTY_NAME, 0);
        db.updateValues(values, TYPE_PK, pkId);
        db.close();
        triggerDailyCheck();
    }

    public static void saveCourseRecord(String data, String tag) {
        SyncDb db = new SyncDb();
        // STATE_UNSET makes updateFields leave the state alone, so this only rewrites stored data.
        // The row becomes eligible for upload only when scheduleCourseRecord writes state 0.
        db.updateFields(TYPE_RECORD_COURSE, data, tag, null, STATE_UNSET);
        db.close();
    }

    public static void saveAiCourseRecord(String data, String tag) {
        SyncDb db = new SyncDb();
        db.updateFields(TYPE_AI_RECORD_COURSE, data, tag, null, STATE_UNSET);
        db.close();
    }

    public static void saveAiTopicRecord(String data, String tag) {
        SyncDb db = new SyncDb();
        db.updateFields(TYPE_AI_TOPIC, data, tag, null, STATE_UNSET);
        db.close();
    }

    /**
     * Same update-or-insert logic as saveRecord, with the type appended directly into the where
     * text and without logging.
     */
    public static void saveOrUpdateRecord(String recordTime, int type, int course, int taskId, int star,
            String textbook, String tag, String extra) {
        SyncDb db = new SyncDb();
        if (db.select(new String[] {EMPTY_NAME}, EMPTY_NAME + type + " and ri=?",
                new String[] {String.valueOf(extra)}, null, null, null, null)) {
            ContentValues values = new ContentValues();
            if (recordTime == null) {
                recordTime = String.valueOf(System.currentTimeMillis());
            }
            if (textbook == null) {
                textbook = EMPTY;
            }
            if (tag == null) {
                tag = EMPTY;
            }
            if (extra == null) {
                extra = EMPTY;
            }
            values.put(EMPTY_NAME, recordTime);
            values.put(EMPTY_NAME, course);
            values.put(EMPTY_NAME, taskId);
            values.put(EMPTY_NAME, star);
            values.put(EMPTY_NAME, textbook);
            values.put(EMPTY_NAME, tag);
            db.updateValues(values, type, extra);
        } else if (instance != null) {
            instance.queueRecord(recordTime, type, course, taskId, star, textbook, tag, extra);
        }
        db.close();
    }

    /**
     * Fixed 1000 ms delay before the next pass. It is synchronized on the singleton like
     * clearOldRecords, so inserts and the startup purge do not interleave.
     */
    public synchronized void queueRecord(String recordTime, int type, int course, int taskId, int star, String textbook,
            String tag, String extra) {

        insertRecord(recordTime, type, course, taskId, star, textbook, tag, extra, 1000);
    }

    /**
     * Fills defaults, inserts one row and reschedules syncTask. Because scheduleSync replaces any
     * queued pass, a pass due sooner is pushed back to delayMs.
     */
    public synchronized void insertRecord(String recordTime, int type, int course, int taskId, int star,
            String textbook, String tag, String extra, int delayMs) {

        ContentValues values = new ContentValues();
        if (recordTime == null) {
            recordTime = String.valueOf(System.currentTimeMillis());
        }
        if (textbook == null) {
            textbook = EMPTY;
        }
        if (tag == null) {
            tag = EMPTY;
        }
        if (extra == null) {
            extra = EMPTY;
        }
        values.put(EMPTY_NAME, recordTime);
        values.put(EMPTY_NAME, type);
        values.put(EMPTY_NAME, course);
        values.put(EMPTY_NAME, taskId);
        values.put(EMPTY_NAME, star);
        values.put(EMPTY_NAME, textbook);
        values.put(EMPTY_NAME, tag);
        values.put(EMPTY_NAME, extra);
        SyncDb db = new SyncDb();
        if (type == TYPE_MISSION_RES) {
            StringBuilder where = new StringBuilder(64);
            where.append(EMPTY_NAME).append('=').append(TYPE_MISSION_RES).append(" and ").append(EMPTY_NAME)
                    .append("='").append(textbook).append("'");
        }
        db.insert(values);
        db.close();

        // May be called from any thread; only the queued pass is bound to the main thread.
        scheduleSync(delayMs);
    }

    public void scheduleCourseRecord(final String log, int delayMs) {
        // After delayMs on the main thread, sets the course-record row matched by type and log to
        // 0, which is STATE_NEW and visible to hasNoData. It then triggers the daily check, which
        // schedules a pass.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncDb db = new SyncDb();
                db.updateFields(TYPE_RECORD_COURSE, log, null, null, 0);
                db.close();

                triggerDailyCheck();
            }
        }, delayMs);
    }

    public void scheduleAiCourse(final String log, int delayMs) {
        // Same as scheduleCourseRecord for AI course records.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncDb db = new SyncDb();
                db.updateFields(TYPE_AI_RECORD_COURSE, log, null, null, 0);
                db.close();

                triggerDailyCheck();
            }
        }, delayMs);
    }

    public void scheduleAiTopic(final String log, int delayMs) {
        // Same as scheduleCourseRecord for AI topic records.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncDb db = new SyncDb();
                db.updateFields(TYPE_AI_TOPIC, log, null, null, 0);
                db.close();

                triggerDailyCheck();
            }
        }, delayMs);
    }

    public void scheduleAfterShare(final String log, int delayMs) {
        // Same as scheduleCourseRecord for after-class share rows.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncDb db = new SyncDb();
                db.updateFields(TYPE_AFTER_SHARE, log, null, null, 0);
                db.close();

                triggerDailyCheck();
            }
        }, delayMs);
    }

    private boolean canSync() {
        // While a batch is outstanding, a new pass is refused until 30 minutes after the last pass
        // that was let through. For example, a batch sent at minute 0 with no reply blocks passes
        // until minute 30; after that, beginSyncBatch abandons it.
        if (pendingIds.length() > 0) {
            if (currentTime - lastCheckTime < REQUEST_GAP_MS) {
                return false;
            }
        }
        lastCheckTime = currentTime;
        return true;
    }

    /**
     * Cancels this object's outstanding requests and rolls their rows back to pendingState. It
     * then detaches the old request and makes a new one under a higher requestSeq, so a late reply
     * to the old batch is ignored.
     */
    private void beginSyncBatch(SyncDb db) {
        if (pendingIds.length() > 0) {
            HttpCenter.cancelRequests(this);
            // rollback sync for un-confirmed items
            db.setState(pendingIds.toString(), pendingState);
            pendingIds.setLength(0);
        }
        if (apiRequest != null) {
            apiRequest.setCallback(null);
            apiRequest.setRequestCode(-1);
            apiRequest = null;
        }
        requestSeq++;
        apiRequest = new HttpRequest();
        apiRequest.setCallback(this);
    }

    private int runSyncCheck() {
        log("check sync cache ===== ");
        // Logged-out users are checked again after 6,000,000 ms, that is 100 minutes.
        if (!PrefKeys.UserSession.isLoggedIn()) {
            return 6000000;
        }

        currentTime = System.currentTimeMillis();
        if (!canSync()) {
            return 0;
        }
        // 网络检测
        int netWorkType = NetLis.getNetType(appContext);
        // NetLis reports 0 for no network; the pass is retried in one minute.
        if (netWorkType == 0) {
            // 无网络
            return RETRY_INTERVAL_MS;
        }
        // 请求失败后，稍后再重试
        if (currentTime < lastFailTime + RETRY_INTERVAL_MS) {
            log("上次请求失败了 等一等 " + (int)(lastFailTime + RETRY_INTERVAL_MS - currentTime));
            // Waits out the rest of the minute after a failure. A failure at t followed by a pass
            // at t + 20 s returns 40,000 ms.
            return (int)(lastFailTime + RETRY_INTERVAL_MS - currentTime);
        }

        SyncDb db = new SyncDb();
        // Any outstanding batch is rolled back here, before a new one is chosen.
        beginSyncBatch(db);

        int newSyncStep = this.syncStep;
        // check sync pending item, one type per step
        boolean isRequested = false;
        // Checks each type of the ring once, starting at syncStep, until one sends or the ring
        // returns to syncStep. From syncStep 4 it checks LEARN, TEST, WORD_MARK, LESSON_ACT,
        // PIC_BOOK_COUNT, PIC_BOOK_DAYS, CLASS_STAR, PK, both audio types, the three course types,
        // AFTER_SHARE and MISSION_RES, then stops.
        do {
            switch (newSyncStep) {
                case TYPE_MISSION_RES:
                    isRequested = checkMissionRes(db);
                    newSyncStep = TYPE_LEARN_RES;
                    break;
                case TYPE_LEARN_RES:
                    isRequested = checkLearnRes(db);
                    newSyncStep = TYPE_TEST_RES;
                    break;
                case TYPE_TEST_RES: // 测试结果
                    isRequested = checkTestRes(db);
                    newSyncStep = TYPE_WORD_MARK;
                    break;
                case TYPE_WORD_MARK: // 单词本
                    isRequested = checkWordMark(db);
                    newSyncStep = TYPE_LESSON_ACT;
                    break;
                case TYPE_LESSON_ACT:
                    isRequested = checkLessonAct(db);
                    newSyncStep = TYPE_PIC_BOOK_COUNT;
                    break;
                case TYPE_PIC_BOOK_DAYS: // 绘本学习天数
                    isRequested = checkPicBookDays(db);
                    newSyncStep = TYPE_CLASS_STAR;
                    break;
                case TYPE_PIC_BOOK_COUNT: // 绘本学习次数
                    isRequested = checkPicBookCount(db);
                    newSyncStep = TYPE_PIC_BOOK_DAYS;
                    break;
                case TYPE_CLASS_STAR: // 上课同步星星数
                    isRequested = checkStarData(db);
                    newSyncStep = TYPE_PK;
                    break;
                case TYPE_PK:
                    isRequested = checkPk(db);
                    newSyncStep = TYPE_AUDIO_RECORD;
                    break;
                case TYPE_AUDIO_RECORD:
                    isRequested = checkAudioRecord(db);
                    newSyncStep = TYPE_AUDIO_RECORD_NEW;
                    break;
                case TYPE_AUDIO_RECORD_NEW:
                    isRequested = checkAudioRecordNew(db);
                    newSyncStep = TYPE_RECORD_COURSE;
                    break;
                case TYPE_RECORD_COURSE: // 录播课打点记录同步
                    isRequested = checkRecordCourse(db);
                    newSyncStep = TYPE_AI_RECORD_COURSE;
                    break;
                case TYPE_AI_RECORD_COURSE: // AI录播课打点记录同步
                    isRequested = checkAiCourse(db);
                    newSyncStep = TYPE_AI_TOPIC;
                    break;
                case TYPE_AI_TOPIC: // AI录播课做题记录同步
                    isRequested = checkAiTopic(db);
                    newSyncStep = TYPE_AFTER_SHARE;
                    break;
                case TYPE_AFTER_SHARE: // 子母班课后分享
                    isRequested = checkAfterShare(db);
                    newSyncStep = TYPE_MISSION_RES;
                    break;
                default:
                    break;
            }
        } while (newSyncStep != this.syncStep && !isRequested);
        if (!isRequested) {
            // checkMission can delete a row and return false, so this second call may find and
            // send the next mission row.
            isRequested = checkMissionRes(db);
        }
        db.close();
        if (isRequested) {
            // The next pass starts at the type after the one that sent.
            this.syncStep = newSyncStep;
            return 0;
        }
        log("checkCache:no task!");
        // Nothing pending: the next check is in ten minutes, 600,000 ms.
        return RETRY_INTERVAL_MS * 10;
    }

    private void scheduleSync(int delayMs) {
        // Removing first keeps at most one syncTask queued; the latest delay always wins, even
        // when it is longer.
        mainHandler.removeCallbacks(syncTask);
        mainHandler.postDelayed(syncTask, delayMs);
    }

    private int prepareBatch(SyncDb db) {
        // Starts a new multi-row id list and returns the id column of the current cursor.
        pendingIds.setLength(0);
        pendingIds.append(EMPTY);
        return db.cursor.getColumnIndex(EMPTY_NAME);
    }

    private void appendId(SyncDb db, int idColumn) {
        // Appends the current row's id and a comma.
        pendingIds.append(db.cursor.getInt(idColumn)).append(',');
    }

    private void closeIdList() {
        // Turns the trailing comma into a closing parenthesis, so it must follow at least one
        // appendId. Ids 5 and 9 become 5,9).
        pendingIds.setCharAt(pendingIds.length() - 1, ')');
    }

    private void sendBatch(SyncDb db, int syncType, int sentState, int state, int retryType) {
        // The type goes in the high bits and the low 16 bits of requestSeq in the low bits. Type 6
        // with seq 70,000 gives 393,216 plus 4,464, which is 397,680. The rows are then marked
        // sentState, and the failure and success states are kept for flushPending.
        int requestId = (syncType << 16) | (requestSeq & 0xFFFF);
        apiRequest.setRequestCode(requestId);
        db.setState(pendingIds.toString(), sentState);
        this.pendingState = state;
        this.retryState = retryType;
    }

    private void setPendingId(Cursor c) {
        // Single-row id list that ends in a space rather than a comma, so closeIdList is not used
        // with it.
        pendingIds.setLength(0);
        int colIndex = c.getColumnIndex(EMPTY_NAME);
        pendingIds.append(EMPTY).append(c.getInt(colIndex)).append(' ');
        log("sync >>> " + pendingIds.toString());
    }

    private boolean hasNoData(SyncDb db, int type) {
        // The SENT query runs first, and && skips the NEW query when it finds rows. So the cursor
        // the caller reads holds previously tried rows before new ones.
        return !db.queryTypeState(type, STATE_SENT) && !db.queryTypeState(type, STATE_NEW);
    }

    private boolean checkMission(SyncDb db, boolean useExt, int state) {
        // Sends one mission row from the cursor the caller's query left. The file field may hold
        // an audio path and a sentence score on two lines.
        pendingCount = db.getInt(EMPTY_NAME);
        setPendingId(db.cursor);

        int star = db.getInt(EMPTY_NAME);
        int flag = db.getInt(EMPTY_NAME);
        String missionName = db.getString(EMPTY_NAME);
        String audioFile = db.getString(EMPTY_NAME);
        String prevScore = EMPTY;
        long sendTime = db.getLong(EMPTY_NAME);

        try {
            String[] fileList = audioFile.split("\n");
            if (fileList.length > 1) {
                audioFile = fileList[0];
                prevScore = fileList[1];
            }
        } catch (Exception e) {
        }

        log("Type_TestRes:" + useExt + ",mission=" + missionName + ",score=" + star + ",file=" + audioFile);
        // With useExt, the row counts as having a file only when the path is non-empty, exists and
        // attaches without error.
        boolean noFile = useExt;
        if (useExt && !TextUtils.isEmpty(audioFile)) {
            File binFile = new File(audioFile);
            if (binFile.exists()) {
                try {
                    apiRequest.getParams().putFile("file", binFile);
                    noFile = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A row already in STATE_SENT without a usable file is deleted. A STATE_NEW row in the
        // same case is still sent, without the file.
        if (noFile && state == STATE_SENT) {
            // 上传文件失败，直接删除，防止重复发送
            apiRequest.cancel();
            db.deleteWhere(pendingIds.toString());
            pendingIds.setLength(0);
            return false;
        }
        apiRequest.addParam("_timestamp", formatSeconds(sendTime));
        // flag packs two bits. Bit 0 is sent as allFinished and bit 1 as a second parameter, so
        // flag 3 sends 1 and 1, and flag 2 sends 0 and 1.
        apiRequest.setUrl(ApiUrls.UPLOAD_QUIZ_URL).addParam("missionId", missionName).addParam("score", star)
                .addParam("allFinished", flag & 1).addParam(EMPTY_NAME, (flag >> 1) & 1)
                .addParam("sentenceScore", prevScore);

        if (useExt) {
            // The file path marks rows 3, falls back to the caller's state on failure and becomes
            // STATE_SYNCED on success. Synced rows remain until deleteOldFiles removes them after
            // a week.
            sendBatch(db, TYPE_MISSION_RES_EXT, 3, state, STATE_SYNCED);
        } else {
            // The plain path marks rows 1, falls back to STATE_NEW on failure and moves to
            // STATE_SENT on success.
            sendBatch(db, TYPE_MISSION_RES, 1, STATE_NEW, STATE_SENT);
        }
        apiRequest.send(this);
        return true;
    }

    /** 同步星星数 */
    private boolean checkStarData(SyncDb db) {
        log("checkStarData >>>");
        final String url = ApiUrls.UPLOAD_STU_STARS_URL;

        if (hasNoData(db, TYPE_CLASS_STAR)) {
            return false;
        }

        // Common single-row pattern: the row is state 3 while in flight, returns to STATE_SENT on
        // failure, and is deleted on success because the success state is -1.
        setPendingId(db.cursor);

        // 发送数据
        sendBatch(db, TYPE_CLASS_STAR, 3, STATE_SENT, -1);
        // Fields are taken in the order of the comment below; starType is sent only when a seventh
        // field exists.
        String params = db.getString(EMPTY_NAME);
        String[] fields = params.split("=");
        // uid, courseId, courseType, textbookId, roomId, stars, starType
        if (fields.length != 6 && fields.length != 7) {
            return false;
        }
        apiRequest.setUrl(url).addParam("uid", fields[0]).addParam("courseId", fields[1])
                .addParam("courseType", fields[2]).addParam("textbookId", fields[3])
                .addParam("roomId", fields[4]).addParam("stars", fields[5]);
        if (fields.length == 7) {
            apiRequest.addParam("starType", fields[6]);
        }
        apiRequest.send(this);

        return true;
    }

    /** 同步绘本学习天数 */
    private boolean checkPicBookDays(SyncDb db) {
        log("checkPicBookStudyDays >>>");
        final String url = ApiUrls.PICTURE_BOOK_UPLOAD_LEARN_DAY_URL;

        if (hasNoData(db, TYPE_PIC_BOOK_DAYS)) {
            return false;
        }

        // No row data is read; each queued row yields one bare report call.
        setPendingId(db.cursor);

        // 发送数据
        sendBatch(db, TYPE_PIC_BOOK_DAYS, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).send(this);

        return true;
    }

    /** 同步绘本学习次数 */
    private boolean checkPicBookCount(SyncDb db) {
        log("checkPicBookStudyCount >>>");
        final String url = ApiUrls.PICTURE_BOOK_UPLOAD_RECORD_URL;

        if (hasNoData(db, TYPE_PIC_BOOK_COUNT)) {
            return false;
        }

        // Both fields are read before setPendingId, and the cursor stays on the same row.
        final String bookId = db.getString(EMPTY_NAME);
        final String type = db.getString(EMPTY_NAME);

        setPendingId(db.cursor);
        log("checkPicBookStudyCount:" + ", bookId=" + bookId + "，type=" + type);

        // 发送数据
        sendBatch(db, TYPE_PIC_BOOK_COUNT, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam("bookId", bookId).addParam("type", type).send(this);

        return true;
    }

    // ========================= 答案上传 ==========================
    private boolean checkMissionRes(SyncDb db) {
        log("checkMissionRes >>>");
        // New mission rows are tried before already-sent ones, the reverse of hasNoData's order,
        // and both use the file-attaching path.
        if (db.queryTypeState(TYPE_MISSION_RES, STATE_NEW)) {
            return checkMission(db, true, STATE_NEW);
        } else if (db.queryTypeState(TYPE_MISSION_RES, STATE_SENT)) {
            return checkMission(db, true, STATE_SENT);
        }
        return false;
    }

    private boolean checkLearnRes(SyncDb db) {
        log("checkLearnRes >>>");
        if (hasNoData(db, TYPE_LEARN_RES)) {
            return false;
        }

        String url = ApiUrls.UPLOAD_PRACTICE_URL;
        // Every row of the chosen state is packed into one JSON array whose ids all join the
        // batch. The task id and retry count come from the first row only.
        int dataCount = db.cursor.getCount();
        int idColumn = prepareBatch(db);
        int courseColumn = db.cursor.getColumnIndex(EMPTY_NAME);
        int starColumn = db.cursor.getColumnIndex(EMPTY_NAME);
        int taskId = db.getInt(EMPTY_NAME);
        pendingCount = db.getInt(EMPTY_NAME);

        JSONArray answers = new JSONArray();
        for (int i = 0; i < dataCount; i++) {
            JSONObject answer = new JSONObject();
            appendId(db, idColumn);

            try {
                answer.put(EMPTY_NAME, db.cursor.getString(courseColumn));
                answer.put("star", db.cursor.getInt(starColumn));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            answers.put(answer); // 打包
            // A failed moveToNext ends the loop before getCount is reached.
            if (!db.cursor.moveToNext()) {
                break;
            }
        }
        closeIdList();
        String req = answers.toString();
        log("checkLearnRes:ids=" + pendingIds.toString() + ",req=" + req + "，taskID=" + taskId);

        sendBatch(db, TYPE_LEARN_RES, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam(EMPTY_NAME, taskId).addParam("answers", req).send(this);
        return true;
    }

    private boolean checkTestRes(SyncDb db) {
        log("checkTestRes >>>");
        if (hasNoData(db, TYPE_TEST_RES)) {
            return false;
        }

        String url = ApiUrls.UPLOAD_QUIZ_URL;
        // Only the first row of the chosen state is sent per pass.
        String req = db.getString(EMPTY_NAME);
        int stars = db.getInt(EMPTY_NAME);
        int taskId = db.getInt(EMPTY_NAME);
        setPendingId(db.cursor);
        log("checkTestRes:" + ", answers=" + req + "，taskID=" + taskId + "，Stars=" + stars);

        sendBatch(db, TYPE_TEST_RES, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam(EMPTY_NAME, taskId).addParam("star", stars).addParam("answers", req)
                .send(this);
        return true;
    }

    /** 课堂行为上报 */
    private boolean checkLessonAct(SyncDb db) {
        log("checkTestRes >>>");
        final String url = ApiUrls.REPORT_URL;

        if (hasNoData(db, TYPE_LESSON_ACT)) {
            return false;
        }

        // All rows go into one data array with their time, type and course id, and all their ids
        // join one batch.
        int dataCount = db.cursor.getCount();
        int idColumn = prepareBatch(db);
        int timeColumn = db.cursor.getColumnIndex(EMPTY_NAME);
        int typeColumn = db.cursor.getColumnIndex(EMPTY_NAME);
        int courseColumn = db.cursor.getColumnIndex(EMPTY_NAME);

        JSONArray records = new JSONArray();
        for (int i = 0; i < dataCount; i++) {
            JSONObject answer = new JSONObject();
            appendId(db, idColumn);

            try {
                answer.put("dateTime", db.cursor.getString(timeColumn));
                answer.put("type", db.cursor.getString(typeColumn));
                answer.put("courseId", db.cursor.getInt(courseColumn));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            records.put(answer); // 打包
            if (!db.cursor.moveToNext()) {
                break;
            }
        }
        closeIdList();

        String req = records.toString();
        log("checkLessonActRes:req=" + req);

        sendBatch(db, TYPE_LESSON_ACT, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam("data", req).send(this);
        return true;
    }
    // ========================= 单词本上传 ==========================

    /** 同步上传单词本数据 */
    private boolean checkWordMark(SyncDb db) {
        log("checkWorMark >>>");
        if (hasNoData(db, TYPE_WORD_MARK)) {
            return false;
        }

        final String url = ApiUrls.UPLOAD_WORD_MARK_URL;
        // Words of all rows are joined with commas into one parameter, so rows apple and pear send
        // apple,pear.
        int totalCount = db.cursor.getCount();
        int idColumn = prepareBatch(db);
        int wordColumn = db.cursor.getColumnIndex(EMPTY_NAME);

        StringBuilder wordBuilder = new StringBuilder();

        db.getString(EMPTY_NAME);
        for (int i = 0; i < totalCount; i++) {
            String word = db.cursor.getString(wordColumn);
            appendId(db, idColumn);
            // The last word gets no trailing comma.
            if (i == totalCount - 1) {
                wordBuilder.append(word);
            } else {
                wordBuilder.append(word + ",");
            }
            if (!db.moveToNext()) {
                break;
            }
        }

        closeIdList();
        log("checkWorMark:" + ", sb=" + wordBuilder.toString());

        sendBatch(db, TYPE_WORD_MARK, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam("word", wordBuilder.toString()).send(this);
        return true;
    }

    /** 回传竞赛成绩 */
    private boolean checkPk(SyncDb db) {
        log("checkPK >>>");
        if (hasNoData(db, TYPE_PK)) {
            return false;
        }

        final String url = ApiUrls.FIGHTER_UPLOAD_RESULTS_URL;
        // Sends the first PK row of the chosen state.
        String answer = db.getString(EMPTY_NAME);
        int fightId = db.getInt(EMPTY_NAME);
        setPendingId(db.cursor);
        log("checkPK:" + ", answer=" + answer + "，fightId=" + fightId);

        // STATE_UNSET is -1, the delete marker flushPending tests, so a successful PK row is
        // deleted. A failed one returns to STATE_SENT.
        sendBatch(db, TYPE_PK, 3, STATE_SENT, STATE_UNSET);
        apiRequest.setUrl(url).addParam("fightId", fightId).addParam("answer", answer).send(this);
        return true;
    }

    /**
     * 整体上传
     *
     * @param db
     * @param syncType 同步类型
     * @param url 同步接口
     * @param jsonParams 参数
     * @param files 文件<json.key, File>
     */
    private boolean sendWithFiles(SyncDb db, int syncType, String url, String jsonParams, HashMap<String, File> files) {
        // Copies each top-level key of the JSON string into a form parameter and attaches each map
        // entry as a file. Any exception, such as malformed JSON, returns false before any row is
        // marked.
        apiRequest.setUrl(url);
        try {
            if (!TextUtils.isEmpty(jsonParams)) {
                final JSONObject json = new JSONObject(jsonParams);
                Iterator<?> ite = json.keys();
                while (ite.hasNext()) {
                    String key = (String)ite.next();
                    String value = json.getString(key);
                    apiRequest.addParam(key, value);
                }
            }
            if (files != null) {
                Iterator<Map.Entry<String, File>> itr = files.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, File> fileEntry = itr.next();
                    String key = fileEntry.getKey();
                    File file = fileEntry.getValue();
                    apiRequest.addParam(key, file);
                }
            }
        } catch (Exception e) {
            return false;
        }

        setPendingId(db.cursor);

        // 发送数据
        sendBatch(db, syncType, 3, STATE_SENT, -1);
        apiRequest.send(this);
        return true;
    }

    /** 上传音频 */
    private boolean checkAudioRecordNew(SyncDb db) {
        log("checkAudioRecordNew >>>");
        final String url = ApiUrls.UPLOAD_INDEX_URL;
        final int syncType = TYPE_AUDIO_RECORD_NEW;

        if (hasNoData(db, syncType)) {
            return false;
        }

        final String syncJson = db.getString(EMPTY_NAME);
        final String syncFiles = db.getString(EMPTY_NAME);
        final File audioPath = StoragePaths.getAcAudioDir();
        boolean finished = false;
        final File audioFile = new File(syncFiles);
        // Sends only when the audio directory and the row's file both exist; otherwise the row
        // stays for a later pass.
        if (audioPath.exists() && audioFile.exists()) {
            HashMap<String, File> fileParams = new HashMap<String, File>(1);
            fileParams.put("audio", audioFile);
            finished = sendWithFiles(db, syncType, url, syncJson, fileParams);
            if (!finished) {
                // When the request cannot be built, the audio file is deleted but its row stays in
                // the table.
                StoragePaths.deleteDir(audioFile);
            } else {
                return true;
            }
        }
        return false;
    }

    /** 上传音频，单个文件 */
    private boolean checkAudioRecord(SyncDb db) {
        log("checkAudioRecord >>>");
        final String url = ApiUrls.UPLOAD_INDEX_URL;

        if (hasNoData(db, TYPE_AUDIO_RECORD)) {
            return false;
        }

        // A missing audio directory leaves the row untouched for a later pass.
        final File audioPath = StoragePaths.getAcAudioDir();
        if (!audioPath.exists()) {
            return false;
        }

        final String audioFilePath = db.getString(EMPTY_NAME);
        final String params = db.getString(EMPTY_NAME);
        final File audioFile = new File(audioFilePath);

        // The row is marked in flight before validation. Without exactly six =-separated fields or
        // an existing file, the row and its audio are deleted below.
        setPendingId(db.cursor);

        // 发送数据
        sendBatch(db, TYPE_AUDIO_RECORD, 3, STATE_SENT, -1);
        String[] fields = params.split("=");
        boolean finished = false;
        if (fields.length == 6 && audioFile.exists()) {
            finished = true;
            apiRequest.setUrl(url).addParam("courseId", fields[0]).addParam("textbookId", fields[1])
                    .addParam("audioTime", fields[2]).addParam("page", fields[3])
                    .addParam("sentence", fields[4]).addParam("score", fields[5])
                    .addParam("audio", audioFile);
            apiRequest.send(this);
        }

        if (!finished) {
            // 长度错误，放弃同步
            db.deleteWhere(pendingIds.toString());

            // 清理音频文件
            StoragePaths.deleteDir(audioFile);

            return false;
        }
        return true;
    }

    /** 上传录播课打点信息 */
    private boolean checkRecordCourse(SyncDb db) {
        log("checkRecordCourse >>>");
        if (hasNoData(db, TYPE_RECORD_COURSE)) {
            return false;
        }
        final String url = ApiUrls.VIDEO_COURSE_RECORD_URL;

        // An array read from the stored JSON gets a closing entry of type 4 stamped with lastTime,
        // and the result is sent as opArr with the course fields.
        final String jsonString = db.getString(EMPTY_NAME);
        com.alibaba.fastjson.JSONArray jsonArray = JsonWrapper
                .parseArray(JsonWrapper.extractString(jsonString, ""));
        final String appointId = JsonWrapper.extractString(jsonString, "appointId");
        final String courseId = JsonWrapper.extractString(jsonString, "courseId");
        final String courseType = JsonWrapper.extractString(jsonString, "courseType");
        final String startTime = JsonWrapper.extractString(jsonString, "startTime");
        final String endTime = JsonWrapper.extractString(jsonString, "endTime");
        final String lastTime = JsonWrapper.extractString(jsonString, "lastTime");
        jsonArray.add(new JsonWrapper().put("timestamp", lastTime).put("type", 4).root);

        setPendingId(db.cursor);
        log("checkRecordCourse:" + ", json=" + jsonString);

        // 发送数据
        sendBatch(db, TYPE_RECORD_COURSE, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam("courseId", courseId).addParam("appointId", appointId)
                .addParam("courseType", courseType).addParam("startTime", startTime).addParam("endTime", endTime)
                .addParam("opArr", JsonWrapper.toJsonString(jsonArray)).send(this);

        return true;
    }

    /** 上传AI课打点信息 */
    private boolean checkAiCourse(SyncDb db) {
        log("checkAICourse >>>");
        if (hasNoData(db, TYPE_AI_RECORD_COURSE)) {
            return false;
        }
        final String url = ApiUrls.VIDEO_COURSE_OPER_RECORD_URL;

        // Same steps as checkRecordCourse without courseId, sent to the operation-record address.
        final String jsonString = db.getString(EMPTY_NAME);
        com.alibaba.fastjson.JSONArray jsonArray = JsonWrapper
                .parseArray(JsonWrapper.extractString(jsonString, ""));
        final String appointId = JsonWrapper.extractString(jsonString, "appointId");
        final String courseType = JsonWrapper.extractString(jsonString, "courseType");
        final String startTime = JsonWrapper.extractString(jsonString, "startTime");
        final String endTime = JsonWrapper.extractString(jsonString, "endTime");
        final String lastTime = JsonWrapper.extractString(jsonString, "lastTime");
        jsonArray.add(new JsonWrapper().put("timestamp", lastTime).put("type", 4).root);

        setPendingId(db.cursor);
        log("checkAICourse:" + ", json=" + jsonString);

        // 发送数据
        sendBatch(db, TYPE_AI_RECORD_COURSE, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam("appointId", appointId)
                .addParam("courseType", courseType).addParam("startTime", startTime).addParam("endTime", endTime)
                .addParam("opArr", JsonWrapper.toJsonString(jsonArray)).send(this);

        return true;
    }

    /** 上传AI课打点信息-做题记录 */
    private boolean checkAiTopic(SyncDb db) {
        log("checkAITopicData >>>");
        if (hasNoData(db, TYPE_AI_TOPIC)) {
            return false;
        }
        final String url = ApiUrls.VIDEO_COURSE_EXERCISE_URL;

        final String jsonString = db.getString(EMPTY_NAME);
        log("checkAITopicData:" + ", json=" + jsonString);

        // Empty or unparsable JSON returns false and leaves the row for a later pass.
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }
        // 解析
        AIExeBean exeBean = JsonWrapper.fromJson(jsonString, AIExeBean.class);
        if (exeBean == null) {
            return false;
        }

        setPendingId(db.cursor);

        // 发送数据
        sendBatch(db, TYPE_AI_TOPIC, 3, STATE_SENT, -1);
        // 更新缓存
        ConfigStore.PrefsStore.putString(EMPTY_NAME, exeBean.key, EMPTY);
        apiRequest.setUrl(url).addParam("lessonId", exeBean.lessonId).addParam("courseType", exeBean.courseType)
                .addParam("exercise", JsonWrapper.toJsonString(exeBean.exercise))
                .addParam("getStar", exeBean.getStar).send(this);

        return true;
    }

    /** 同步课后分享 */
    private boolean checkAfterShare(SyncDb db) {
        log("checkAfterShareData >>>");
        if (hasNoData(db, TYPE_AFTER_SHARE)) {
            return false;
        }
        final String url = ApiUrls.AFTER_CLASS_GET_INFO_URL;

        // Four fields of the stored JSON are sent. onHttpError treats errCode 0 as already
        // uploaded and deletes the row.
        final String jsonString = db.getString(EMPTY_NAME);
        log("checkAfterShareData:" + ", json=" + jsonString);

        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }

        final String appointId = JsonWrapper.extractString(jsonString, "appointId");
        final String inTime = JsonWrapper.extractString(jsonString, "inTime");
        final String answerTimes = JsonWrapper.extractString(jsonString, "answerTimes");
        final String interactiveTimes = JsonWrapper.extractString(jsonString, "interactiveTimes");

        setPendingId(db.cursor);

        // 发送数据
        sendBatch(db, TYPE_AFTER_SHARE, 3, STATE_SENT, -1);
        apiRequest.setUrl(url).addParam("appointId", appointId)
                .addParam("inTime", inTime).addParam("answerTimes", answerTimes)
                .addParam("interactiveTimes", interactiveTimes).send(this);

        return true;
    }

    private void flushPending(boolean success) {
        // Settles the batch: success takes retryState and failure takes pendingState. A value of
        // -1 deletes the rows; otherwise the state is written. With batch states (3, STATE_SENT,
        // -1), failure restores 2 and success deletes.
        if (pendingIds.length() == 0) {
            return;
        }
        SyncDb db = new SyncDb();
        int errState = success ? retryState : pendingState;
        boolean hasNet;
        if (errState == -1) {
            // do not retry:
            db.deleteWhere(pendingIds.toString());
            hasNet = true;
        } else {
            int netWorkType = NetLis.getNetType(appContext);
            hasNet = netWorkType != 0;
            if (hasNet) {
                // 记录失败时间，稍后再重试
                if (lastFailTime == 0) {
                    // The count rises only while lastFailTime is 0, that is, before any failure is
                    // recorded or after clearFailure or setRetryPending(false) reset it.
                    pendingCount += 1;
                }
                setRetryPending(true);

                // Past 100 retries the rows are dropped; otherwise the count is stored with the
                // state.
                if (pendingCount > MAX_PENDING_COUNT) {
                    db.deleteWhere(pendingIds.toString());
                } else {
                    db.setStateAndRetry(pendingIds.toString(), errState, pendingCount);
                }
            } else {
                // Without network the state is restored and the retry count is not changed.
                db.setState(pendingIds.toString(), errState);
            }
        }
        db.close();
        // -2 means no row was loaded. For types whose checker never reads the count, the next
        // failure reaches at most -1, and setStateAndRetry then skips the count.
        pendingCount = -2;
        pendingIds.setLength(0);
        // (hasNet ? 61 : 300) * 1000 gives 61,000 or 300,000 ms; a success reschedules in 20 ms.
        scheduleSync(success ? 20 : (hasNet ? 61 : 300) * 1000);
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse rs) {
        int syncType = rs.code >> 16;

        if (syncType == TYPE_APP_VERSION_REQ) {
            handleAppVersion(rs);
            return true;
        }

        // requestUserInfo's code 1 << 19 shifts down to 8, which is this type.
        if (syncType == TYPE_USER_INFO) {
            handleUserInfo(rs);
            return true;
        }

        if (syncType == TYPE_EVENT_UPLOAD) {
            log("上传点击事件成功");
            return true;
        }

        if (syncType == TYPE_MSG_REPORT) {
            requesting = false;
            log("push查看上报成功");
            return true;
        }

        int seq = rs.code & 0xFFFF;
        // A code of 397,680 gives type 6 and seq 4,464; any other seq belongs to an abandoned
        // batch.
        if (seq != requestSeq) {
            return true;
        }

        switch (syncType) {
            case TYPE_MISSION_RES_EXT:
            case TYPE_MISSION_RES:
                // Only mission replies reach the listener, for example a MissionCallback that
                // filters by mission id.
                if (listener != null) {
                    listener.onHttpOK(url, rs);
                }
                break;
            case TYPE_LEARN_RES:
                log("Type_LearnRes >>> 获得星星数结果数据上传成功");
                break;
            case TYPE_TEST_RES:
                log("Type_TestRes >>> 测试结果数据上传成功");
                break;
            case TYPE_LESSON_ACT:
                log("Type_LessonActRes >> 请求成功");
                break;
            case TYPE_PIC_BOOK_DAYS:
                log("TYPE_REPORT_STUDY_DAYS >>> 绘本学习天数数据上传成功");
                break;
            case TYPE_PIC_BOOK_COUNT:
                EventCenter.send(12, 100, null);
                log("TYPE_REPORT_STUDY_COUNT >>> 绘本学习次数数据上传成功");
                break;
            case TYPE_CLASS_STAR:
                log("Type_Class_Star >> 上课星星同步成功");
                break;
            case TYPE_PK:
                notifyPk(rs);
                log(EMPTY);
                break;
            case TYPE_AUDIO_RECORD:
            case TYPE_AUDIO_RECORD_NEW:
                // File uploads delete their sent files from disk, using the file parameters in the
                // request body.
                deleteResponseFiles(rs);
                break;
            case TYPE_RECORD_COURSE:
                log("Type_RecordCourse >> 录播课打点记录同步成功");
                break;
            case TYPE_AI_RECORD_COURSE:
                log("Type_AIRecordCourse >> AI录播课打点记录同步成功");
                break;
            case TYPE_AI_TOPIC:
                log("Type_AIClass_Topic >> AI录播课做题记录同步成功");
                break;
            case TYPE_AFTER_SHARE:
                log("TYPE_MULTI_AFTER_SHARE >> 子母班课后分享");
                AfterClassShareBean bean = rs.getBean(AfterClassShareBean.class, new String[] {"data"});
                if (bean != null) {
                    EventCenter.send(17403, 0, JsonWrapper.toJsonString(bean));
                }
                break;
            default:
                break;
        }

        flushPending(true);
        return true;
    }

    public static void deleteResponseFiles(BaseResponse rs) {
        // 删除文件上传接口的文件缓存
        if (rs != null && rs.body != null && rs.body.fileParams != null) {
            for (Map.Entry<String, RequestParams.Param> entry : rs.body.fileParams.entrySet()) {
                RequestParams.Param param = entry.getValue();
                if (param == null)
                    continue;
                // 删除文件
                StoragePaths.deleteDir(param.file);
            }
        }
    }

    @Override
    public void onHttpError(int statusCode, int errCode, String errMsg, Throwable e) {
        // statusCode carries the request code here, so the same type and sequence split as
        // onHttpOK applies.
        int syncType = statusCode >> 16;
        // Side requests only clear requesting, where they set it, and return without touching sync
        // rows.
        if (syncType == TYPE_APP_VERSION_REQ) {
            requesting = false;
            return;
        }

        if (syncType == TYPE_LESSON_ACT) {
            log("Type_LessonActRes >> 请求失败");
        }

        if (syncType == TYPE_USER_INFO) {
            requesting = false;
            log("Type_GetUserInfo >> 请求失败");
            return;
        }

        if (syncType == TYPE_EVENT_UPLOAD) {
            requesting = false;
            log("TYPE_EVENT_UPLOAD >> 请求失败");
            return;
        }

        if (syncType == TYPE_MSG_REPORT) {
            requesting = false;
            log("TYPE_MSG_REPORT >> push查看上报，请求失败");
            return;
        }

        int seq = statusCode & 0xFFFF;
        if (seq != requestSeq) {
            return;
        }

        switch (syncType) {
            case TYPE_PK:
                log(EMPTY);
                notifyPk(null);
                break;
            case TYPE_AFTER_SHARE:
                // errCode 0 counts as success so the row is deleted; any other code falls through
                // to the failure path.
                if (errCode == 0) {
                    log("TYPE_MULTI_AFTER_SHARE >> 已经上传过这节课的分享记录了，直接删除");
                    flushPending(true);
                    return;
                }
            default:
        }

        // A failure of the current batch restores its rows through pendingState and schedules a
        // retry.
        flushPending(false);
        return;
    }

    private void handleAppVersion(BaseResponse rs) {
        log("Type_AppVersion >>> 获取app版本号");
        // Stores the reply under the app config key, resets showOnlyWifi when a non-empty version
        // differs from the stored one, and preloads start-up banners. It then clears requesting
        // and broadcasts the bean, or null when parsing failed.
        AppVersionBean versionBean = rs.getBean(AppVersionBean.class, new String[] {"data"});
        if (versionBean != null) {
            ConfigStore.ConfigKey versionKey = new ConfigStore.ConfigKey(APP_DIR);
            String oldVersion = versionKey.getString(EMPTY_NAME);
            versionKey.putString(EMPTY_NAME, versionBean.version);
            versionKey.putString("url", versionBean.upgradeUrl);
            versionKey.putString("info", versionBean.upgradeInfo);
            versionKey.putInt("forceUpdate", versionBean.forceUpdate);
            versionKey.putInt("lastUp", nowSeconds());
            versionKey.putString("shareAdPicture", versionBean.shareAdPicture);
            versionKey.putInt("shareAdChannel", versionBean.shareAdChannel);
            // 合规要求
            versionKey.putString("compliance", JsonWrapper.toJsonString(versionBean.compliance));

            if (!TextUtils.isEmpty(versionBean.version) && !versionBean.version.equals(oldVersion)) {
                versionKey.putBoolean("showOnlyWifi", false);
            }

            // 启动页广告
            versionKey.putString(EMPTY_NAME, JsonWrapper.toJsonString(versionBean.startUpPage));
            versionKey.putString(SETTING_KEY, JsonWrapper.toJsonString(versionBean.examineSet));
            versionKey.putInt(WINTER_VACATION_KEY, versionBean.winterVacationSwitch);
            versionKey.save(false);

            // 提前把图片缓存到磁盘
            ArrayList<AppVersionBean.StartUpPage> startUpPages = versionBean.startUpPage;
            if (startUpPages != null && startUpPages.size() > 0) {
                for (AppVersionBean.StartUpPage ad : startUpPages) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(ad.bannerImg, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener());
                }
            }
        }
        requesting = false;

        // 通知版本信息
        EventCenter.send(MESSAGE_CHANNEL, TYPE_APP_VERSION_REQ, versionBean);
    }

    /** 保存用户信息 */
    private void handleUserInfo(BaseResponse rs) {
        requesting = false;
        // Today is stored in memory and in the checkversion store, so checkDailyRequest skips the
        // user-info fetch until the day number changes.
        activeDay = currentDay();
        ConfigStore.PrefsStore.putInt(VERSION_DIR, "active_ts", activeDay);
        PrefKeys.UserSession.saveUser(rs.getBean(UserBean.class, new String[] {"data"}));
    }

    /** 触发各种检测 */
    public static void triggerDailyCheck() {
        // Creates the singleton if needed; every call also schedules a pass in 20 ms.
        getInstance().checkDailyRequest();
    }

    /** 消息广播PK信息 */
    private void notifyPk(BaseResponse rs) {
        // Sends the reply on MESSAGE_CHANNEL tagged TYPE_PK, or null after a failure.
        EventCenter.send(MESSAGE_CHANNEL, TYPE_PK, rs);
    }

    /** 当前日期 */
    public static int currentDay() {
        // Days since the epoch counted at UTC+8. For 1,700,000,000,000 ms, adding 28,800,000 and
        // dividing by 86,400,000 gives day 19,676.
        return (int)((System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 8) / DateUtils.DAY_IN_MILLIS);
    }

    public static int nowSeconds() {
        // Epoch seconds as an int; handleAppVersion stores it as lastUp.
        return (int)(System.currentTimeMillis() / 1000);
    }

    /**
     * Config key holding the active day and the last app version seen.
     */
    public static final String VERSION_DIR = "checkversion";

    /** 每天请求一次用户信息 */
    private void checkDailyRequest() {
        // Always schedules a pass first, even when requesting then stops the rest.
        scheduleSync(20);

        // 防止异常情况下连续调用
        if (requesting) {
            return;
        }

        // 首次启动业务时
        if (activeDay == 0) {
            // 初始化标志，重启应用时需要重新请求
            final ConfigStore.ConfigKey versionDir = new ConfigStore.ConfigKey(VERSION_DIR);
            // Runs once per process while activeDay is 0: loads the stored day, resets it on a
            // version change and requests the version. The day check below still runs on the same
            // call.
            final String curVersion = DensityUtil.versionName;
            activeDay = versionDir.getInt("active_ts");
            String lastVersion = versionDir.getString(EMPTY_NAME);
            if (lastVersion == null || !lastVersion.equals(curVersion)) {
                // Day 1 never equals a current day number, so user info is fetched again after
                // every upgrade.
                activeDay = 1; // 每次版本升级后都需要请求一次
                versionDir.putInt("active_ts", activeDay);
                versionDir.putString(EMPTY_NAME, curVersion);
                versionDir.save(true);
            }

            requestVersion();
        }

        int curDay = currentDay();
        if (activeDay == curDay) {
            log("checkActive >> DailyRequest接口已请求过");
            return;
        }
        // 每天重新请求
        log("checkActive >> 需要重新请求DailyRequest接口");

        // 自动登录时请求用户信息
        if (PrefKeys.UserSession.isAutoLogin()) {
            // Set before sending, and cleared by handleUserInfo or by onHttpError.
            requesting = true;
            log("checkActive >> 需要重新请求userInfo接口");
            requestUserInfo();
        }
    }

    /**
     * Shared by the version, user-info and push-view requests. While any of them is pending,
     * checkDailyRequest, requestVersion and reportPushViewed return early.
     */
    private boolean requesting = false;

    public static void requestUserInfo() {
        SyncManager sm = getInstance();
        HttpRequest request = new HttpRequest().setCallback(sm);
        // 1 << 19 equals 8 × 65,536, which is 524,288, the TYPE_USER_INFO type with sequence 0.
        // This method does not set requesting itself.
        request.setRequestCode(1 << 19);

        request.setUrl(ApiUrls.USER_INFO_URL).send(sm);
    }

    public static void reportEvent(String pos, String data) {
        // Empty position or data is ignored, and a missing or null user id is sent as 0. Replies
        // are only logged and never touch requesting on success.
        if (TextUtils.isEmpty(pos) || TextUtils.isEmpty(data)) {
            return;
        }
        SyncManager sm = getInstance();
        String uid = UserBean.getId();
        if (TextUtils.isEmpty(uid) || "null".equals(uid)) {
            uid = "0";
        }
        String network = NetUtil.checkNetString(DensityUtil.context);
        HttpRequest request = new HttpRequest().setCallback(sm);
        request.setRequestCode(TYPE_EVENT_UPLOAD << 16);
        request.addParam("network", network).addParam("dpi", DensityUtil.screenWidth + "*" + DensityUtil.screenHeight);
        request.addParam("userId", uid).addParam("pos", pos).addParam("data", data);
        request.setUrl(ApiUrls.REPORT_ST_EV_URL).send(sm);
    }

    /** 请求app版本号 */
    public static void requestVersion() {
        SyncManager sm = getInstance();
        // Skipped while another side request holds requesting; the flag is cleared by
        // handleAppVersion or onHttpError.
        if (sm.requesting) {
            return;
        }
        sm.requesting = true;

        HttpRequest request = new HttpRequest().setCallback(sm);
        request.setRequestCode(TYPE_APP_VERSION_REQ << 16);
        request.addParam("version", DensityUtil.versionName);
        request.addParam(EMPTY_NAME, CommonParams.getGetuiId());
        request.addParam("imei", DensityUtil.imei);
        request.addParam("mac", DensityUtil.mac);
        request.addParam("androidId", DensityUtil.androidId);

        request.setUrl(ApiUrls.APP_VERSION_URL).send(sm);
    }

    /** 上报push查看 */
    public static void reportPushViewed(String taskId) {
        // Skipped when taskId is empty or another side request holds requesting.
        if (TextUtils.isEmpty(taskId))
            return;
        SyncManager sm = getInstance();
        if (sm.requesting) {
            return;
        }
        sm.requesting = true;

        HttpRequest request = new HttpRequest().setCallback(sm);
        request.setRequestCode(TYPE_MSG_REPORT << 16);
        request.addParam("taskId", taskId);
        request.setUrl(ApiUrls.REPORT_ST_PUSH_URL).send(sm);
    }

    // ============================ 网络状态监听 =============================
    /* 网络监听回调 */
    @Override
    public void update(Observable ob, Object event) {
        // network_changed events carry an int array. A non-zero second element starts a pass in 20
        // ms, and arrays shorter than two elements are ignored.
        if (null != event && event instanceof int[]) {
            int[] flag = (int[])event;
            if (flag.length < 2) {
                return;
            }

            int oldFlag = flag[0];

            if (flag[1] != 0) {
                scheduleSync(20);
            }
        }
    }

    public void setListener(HttpRequest.HttpOkListener listener) {
        this.listener = listener;
    }

    public static String formatSeconds(long millis) {
        return String.format("", (double)millis * 0.001);
    }

    public static AppVersionBean loadVersionBean() {
        // Reads back what handleAppVersion stored; showOnlyWifi defaults to false when absent.
        AppVersionBean versionBean = new AppVersionBean();
        ConfigStore.ConfigKey versionKey = new ConfigStore.ConfigKey(APP_DIR);
        versionBean.version = versionKey.getString(EMPTY_NAME);
        versionBean.upgradeUrl = versionKey.getString("url");
        versionBean.upgradeInfo = versionKey.getString("info");
        versionBean.forceUpdate = versionKey.getInt("forceUpdate");
        versionBean.showOnlyWifi = versionKey.getBoolean("showOnlyWifi", false);

        versionBean.shareAdPicture = versionKey.getString("shareAdPicture");
        versionBean.shareAdChannel = versionKey.getInt("shareAdChannel");
        return versionBean;
    }

    /**
     * Access to the t_sync table through BaseDb. Every write opens the database, returns false
     * when opening fails or on an exception, which is logged, and leaves closing to the caller.
     */
    private static class SyncDb extends BaseDb {

        /** 添加记录 */
        public boolean insert(ContentValues values) {
            try {
                if (!open()) {
                    return false;
                }
                database.insert("t_sync", null, values);
                return true;
            } catch (Exception e) {
                log(e.toString());
            }

            return false;
        }

        /**
         * Writes only a non-null ext2 or ext3 and a state other than STATE_UNSET, matching rows
         * with type and extra as the two selection arguments.
         */
        public boolean updateFields(int type, String extra, String ext2, String ext3, int state) {
            try {
                if (!open()) {
                    return false;
                }
                ContentValues values = new ContentValues();
                if (ext2 != null)
                    values.put(EMPTY_NAME, ext2);
                if (ext3 != null)
                    values.put(EMPTY_NAME, ext3);
                if (state != STATE_UNSET)
                    values.put(EMPTY_NAME, state);
                database.update("t_sync", values, EMPTY_NAME,
                        new String[] {EMPTY + type, extra});
                return true;
            } catch (Exception e) {
                log(e.toString());
            }
            return false;
        }

        public boolean updateValues(ContentValues values, int type, String extra) {
            try {
                if (!open()) {
                    return false;
                }
                database.update("t_sync", values, EMPTY_NAME,
                        new String[] {EMPTY + type, extra});
                return true;
            } catch (Exception e) {
                log(e.toString());
            }
            return false;
        }

        public boolean setState(String idList, int state) {
            // A retry count of -1 leaves the stored count unchanged.
            return setStateAndRetry(idList, state, -1);
        }

        public boolean setStateAndRetry(String idList, int state, int retryCount) {
            try {
                if (!open()) {
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put(EMPTY_NAME, state);
                if (retryCount >= 0) {
                    values.put(EMPTY_NAME, retryCount);
                }
                // idList is used as the whole where clause, as pendingIds builds it.
                database.update("t_sync", values, idList, null);
                return true;
            } catch (Exception e) {
                log(e.toString());
            }
            return false;
        }

        public boolean changeState(int type, int state) {
            try {
                if (!open()) {
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put(EMPTY_NAME, state);
                database.update("t_sync", values, EMPTY_NAME + type, null);
                return true;
            } catch (Exception e) {
                log(e.toString());
            }
            return false;
        }

        public boolean deleteWhere(String where) {
            try {
                if (!open()) {
                    return false;
                }
                database.delete("t_sync", where, null);
                return true;
            } catch (Exception e) {
                log(e.toString());
            }
            return false;
        }

        public boolean queryTypeState(int type, int state) {
            StringBuffer where = new StringBuffer(32);
            // A type below 0 drops the type filter; the boolean result and cursor come from
            // BaseDb.query.
            if (type > -1) {
                where.append(EMPTY_NAME).append('=').append(type).append(" and ");
            }
            where.append(EMPTY_NAME).append('=').append(state);
            return query("t_sync", null, where.toString(), null, null, null, EMPTY_NAME, null);
        }

        /** 查询 t_sync 表 */
        public boolean select(String[] cols, String where, String[] args, String groupBy, String having,
                String orderBy, String limit) {
            return query("t_sync", cols, where, args, groupBy, having, orderBy, limit);
        }
    }

    /**
     * Lets a listener see only mission-result replies for one mission id. It shifts rs.code right
     * by 16 in place, so other holders of the same response see the changed code, and the
     * file-path type is reported as TYPE_MISSION_RES.
     */
    public static class MissionCallback implements HttpRequest.HttpOkListener {
        private HttpRequest.HttpOkListener delegate = null;
        private String missionId;

        public MissionCallback(HttpRequest.HttpOkListener callback, String id) {
            delegate = callback;
            missionId = id;
        }

        @Override
        public boolean onHttpOK(String url, BaseResponse rs) {
            rs.code >>= 16;
            switch (rs.code) {
                case TYPE_MISSION_RES_EXT:
                    // Falls through to the mission id check below.
                    rs.code = TYPE_MISSION_RES;
                case TYPE_MISSION_RES:
                    break;
                default:
                    return true;
            }
            // Compares against the missionId form parameter kept in the request body.
            String id = rs.body.get("missionId");
            if (TextUtils.isEmpty(id) || !id.equals(missionId)) {
                return true;
            }

            if (delegate != null) {
                delegate.onHttpOK(url, rs);
            }
            return true;
        }
    }

}

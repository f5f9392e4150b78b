/*
 * Stores sentence records in a SQLite table keyed by id, and reads them back by task or by id.
 * save upserts one bean: it checks whether the row exists and keeps the higher of the incoming and
 * stored star counts. toContentValues maps bean fields to columns and stores extra as JSON. The
 * finders fix their column order with setColumnCount and addColumn, then read by index, so those
 * lists and the reads must stay aligned. buildTaskInClause turns a task's starDetail ids into a
 * parameterised IN clause, which clearExtrasByTask uses to blank the extra column for those tasks.
 */
package com.telnevia.b2s.home.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.home.data.SentenceStore;
import com.gardenor.afast.log.Logger;

import java.util.ArrayList;

import z.data.QueryHelper;
import z.data.Session;
import z.data.SqlHelper;
import app.frame.JsonWrapper;

public class SentenceDao implements SentenceStore {

    public static final String TAG = "c";
    public static final String DICT_FILE = "answers.dic";
    public static final String NO_MEDIA_FILE = ".nomedia";
    public static final String ANSWERS_JSON_FILE = "answers.json";

    public static void save(SentenceBean bean) {

        // Any failure is logged and swallowed. A null bean also ends here, because reading bean.id
        // throws inside the try.
        try {
            SQLiteDatabase db = Session.getDatabase();
            ContentValues cv = new ContentValues();
            String id = bean.id;
            ContentValues contentValues;
            if (QueryHelper.exists(db, TABLE_NAME, "id", id)) { //已经存在对应id 的条目可能需要更新
                // The row is known to exist, so cacheStar is the stored value. Incoming 2 with
                // stored 3 keeps 3; incoming 3 with stored 2 writes 3.
                int cacheStar = getStar(id);
                if (bean.star < cacheStar) { //本地数值较高时以本地为准
                    bean.star = cacheStar; 
                }
                contentValues = toContentValues(bean, cv);
                db.update(TABLE_NAME, contentValues, "id=?", new String[]{id});
            } else {
                contentValues = toContentValues(bean, cv);
                db.insert(TABLE_NAME, null, contentValues);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

    }

    private static ContentValues toContentValues(SentenceBean bean, ContentValues cv) {
        cv.put("id", bean.id);
        cv.put("sent_en", bean.en);
        cv.put("sent_cn", bean.cn);
        cv.put("task_id", bean.taskId);
        cv.put("pic", bean.pic);
        cv.put("sent_order", bean.order);
        cv.put("mp3Url", bean.voice);
        cv.put("curStar", bean.star);
        cv.put("type", bean.type);
        // extra is written only when set, so an update with a null extra leaves the stored column
        // unchanged.
        if (bean.extra != null) {
            cv.put("extra", JsonWrapper.toJsonString(bean.extra));
        }
        return cv;
    }


    public static int sumStarsByTask(String taskId) {

        QueryHelper helper = new QueryHelper();
        int starSum = 0;
        // Sums curStar over every sentence of the task; starSum stays 0 when the query reports no
        // row.
        if (helper.query(TABLE_NAME, new String[]{"sum(curStar)"}, "task_id=?", new String[]{taskId}, null, null, null, null)) {
            starSum = helper.getInt("sum(curStar)");
        }
        helper.close();
        return starSum;
    }

    /**
     * 返回对应taskId的所有sentence数据
     */
    public static ArrayList<SentenceBean> findByTask(String taskId) {
        QueryHelper helper = new QueryHelper();
        ArrayList<SentenceBean> list = new ArrayList<>();
        // Rows come back ordered by sent_order. A row that fails to read is skipped, and the loop
        // goes on with the next one.
        if (helper.query(TABLE_NAME, null, "task_id=?", new String[]{taskId}, null, null, "sent_order", null)) {
            // This column list sets the indices read below; for example, extra is 7 and curStar is
            // 8.
            helper.setColumnCount(10).addColumn("id").addColumn("sent_en").addColumn("sent_cn").addColumn("task_id")
                    .addColumn("pic").addColumn("sent_order").addColumn("mp3Url").addColumn("extra")
                    .addColumn("curStar").addColumn("type");

            SentenceBean bean;
            do {
                try {
                    bean = new SentenceBean();
                    bean.id = helper.getString(0);
                    bean.en = helper.getString(1);
                    bean.cn = helper.getString(2);
                    bean.taskId = helper.getString(3);
                    bean.pic = helper.getString(4);
                    bean.order = helper.getInt(5);
                    bean.voice = helper.getString(6);
                    String extraString = helper.getString(7);
                    if (!TextUtils.isEmpty(extraString)) {
                        bean.extra = JsonWrapper.fromJson(extraString, SentenceBean.Extra.class);
                    }
                    bean.star = helper.getInt(8);
                    bean.type = helper.getInt(9);
                    list.add(bean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (helper.moveToNext());

        }
        helper.close();
        return list;
    }


    /**
     * 返回对应id的sentence数据
     */
    public static SentenceBean findById(String id) {
        QueryHelper helper = new QueryHelper();
        // An empty bean, not null, is returned when no row matches, so a null check cannot detect
        // a missing id.
        SentenceBean bean = new SentenceBean();
        if (helper.query(TABLE_NAME, null, "id=?", new String[]{id}, null, null, null, null)) {
            helper.setColumnCount(10).addColumn("id").addColumn("sent_en").addColumn("sent_cn").addColumn("task_id")
                    .addColumn("pic").addColumn("sent_order").addColumn("mp3Url").addColumn("extra").addColumn("curStar").addColumn("type");

            // An exception at any step stops the remaining reads and leaves the later fields at
            // their defaults.
            try {
                bean.id = helper.getString(0);
                bean.en = helper.getString(1);
                bean.cn = helper.getString(2);
                bean.taskId = helper.getString(3);
                bean.pic = helper.getString(4);
                bean.order = helper.getInt(5);
                bean.voice = helper.getString(6);
                bean.extra = JsonWrapper.fromJson(helper.getString(7), SentenceBean.Extra.class);
                bean.star = helper.getInt(8);
                bean.type = helper.getInt(9);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        helper.close();
        return bean;
    }


    public static int getStar(String id) {
        // -1 means no row; save calls this only after confirming the row exists.
        int star = -1;//默认没有找到star
        QueryHelper helper = new QueryHelper();
        if (helper.query(TABLE_NAME, null, "id=?", new String[]{id}, null, null, null, null)) {
            helper.setColumnCount(1).addColumn("curStar");
            try {
                star = helper.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        helper.close();
        return star;
    }

    public static Object[] buildTaskInClause(TaskBeans.TaskBean bean) {
        if (bean == null || bean.starDetail == null) {
            return null;
        }
        Object[] object = new Object[2];
        // Builds text such as "task_id in (?,?,?)", with one placeholder per starDetail entry, and
        // turns the trailing comma into the closing bracket. Index 0 of the result holds the
        // clause and index 1 the matching String[] of ids.
        StringBuffer sb = new StringBuffer(bean.starDetail.size() * 2 + 10);
        sb.append("task_id").append(" in (");

        String[] params = new String[bean.starDetail.size()];
        for (int i = 0; i < params.length; i++) {
            sb.append("?,");

            params[i] = bean.starDetail.get(i).id;
        }
        // With no entries no comma was appended, so the bracket is added instead, giving "task_id
        // in ()".
        if (params.length == 0) {
            sb.append(')');
        } else {
            sb.setCharAt(sb.length() -1, ')');
        }
        object[0] = sb.toString();
        object[1] = params;
        return object;
    }


    public static void clearExtrasByTask(TaskBeans.TaskBean bean) {
        Object[] inClause = buildTaskInClause(bean);
        // Null means there was no bean or no starDetail, and nothing is updated.
        if (inClause == null) {
            return;
        }
        new SqlHelper.Builder(true).from(TABLE_NAME, null, null)
                .where((String)inClause[0]).args((String[])inClause[1]).update("extra", "", true);
    }

    public static void clearExtras() {
        new SqlHelper.Builder(true).from(TABLE_NAME, "extra", "").where("!=?").update("extra", "", true);
    }


}

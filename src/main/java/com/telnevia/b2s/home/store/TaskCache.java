package com.telnevia.b2s.home.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.telnevia.b2s.bean.task.TaskBeans;

import z.data.QueryHelper;
import z.data.Session;
import app.frame.JsonWrapper;

/**
 * Task beans by id, kept as JSON in the Session database.
 */
public class TaskCache {

    private static final String TABLE_NAME = "task_cache";

    private static SQLiteDatabase database() {
        SQLiteDatabase db = Session.getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id TEXT PRIMARY KEY, data TEXT)");
        return db;
    }

    /**
     * Null when the task was never saved.
     */
    public static TaskBeans.TaskBean getTask(String id) {
        database();
        QueryHelper helper = new QueryHelper();
        TaskBeans.TaskBean bean = null;
        if (helper.query(TABLE_NAME, new String[]{"data"}, "id=?", new String[]{id}, null, null, null, null)) {
            bean = JsonWrapper.fromJson(helper.getString("data"), TaskBeans.TaskBean.class);
        }
        helper.close();
        return bean;
    }

    /**
     * Stores the bean under its id, replacing any earlier copy.
     */
    public static void save(TaskBeans.TaskBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("id", bean.id);
        cv.put("data", JsonWrapper.toJsonString(bean));
        database().replace(TABLE_NAME, null, cv);
    }

    /**
     * Rewrites the stored copy; a task never saved stays unsaved.
     */
    public static void update(TaskBeans.TaskBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("data", JsonWrapper.toJsonString(bean));
        database().update(TABLE_NAME, cv, "id=?", new String[]{bean.id});
    }

    /**
     * Sets the stored task's weixinContent; nothing happens when the task was never saved.
     */
    public static void saveContent(String id, TaskBeans.WXContent content) {
        TaskBeans.TaskBean bean = getTask(id);
        if (bean != null) {
            bean.weixinContent = content;
            save(bean);
        }
    }
}

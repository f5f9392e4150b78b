/*
 * Stores account messages in a SQLite table and reads them back. save writes one message as an
 * upsert: it looks up the id with findById, then updates or inserts. toContentValues flattens the
 * bean and stores content and the extra fields as JSON. Reads go through QueryHelper, where
 * selectColumns fixes the column order that readFromCursor reads by index, so the two must change
 * together. The other methods list messages newest first, mark one as read, fetch the latest
 * creation time and count unread rows.
 */
package com.telnevia.b2s.home.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.telnevia.b2s.bean.AccountMsgBean;
import com.telnevia.b2s.home.data.AccountMsgStore;
import com.gardenor.afast.log.Logger;

import java.util.ArrayList;
import java.util.List;

import z.data.QueryHelper;
import z.data.Session;
import z.data.SqlHelper;
import app.frame.JsonWrapper;

public class AccountMsgDao implements AccountMsgStore {

    public static final String TAG = "b";

    /**
     * Values of the status column; saveAll forces STATUS_UNREAD, and countUnread counts rows with
     * that value.
     */
    public static final int STATUS_READ = 1;
    public static final int STATUS_UNREAD = 0;


    public static void save(AccountMsgBean msgBean) {
        if (msgBean == null) {
            return;
        }

        // Any exception from the lookup or the write is logged and swallowed, so callers get no
        // signal that a save failed.
        SQLiteDatabase db = Session.getDatabase();
        ContentValues cv = new ContentValues();
        try {
            AccountMsgBean cache = findById(msgBean.id);
            toContentValues(msgBean, cv);
            if (cache != null) {
                db.update(TABLE_NAME, cv, "id=?", new String[]{msgBean.id});
            } else {
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

    }

    private static void toContentValues(AccountMsgBean bean, ContentValues cv) {

        // contentWithUid and isShare are wrapped in one extra bean stored in the extBean column.
        // readFromCursor restores it into bean.extBean, not into the two source fields.
        AccountMsgBean.MsgDbExtBean extBean = new AccountMsgBean.MsgDbExtBean();
        extBean.mContentWithUid = bean.contentWithUid;
        extBean.mIsShare = bean.isShare;
        cv.put("id", bean.id);
        cv.put("msg_type", bean.type);
        cv.put("title", bean.title);
        cv.put("status", bean.msgStatus);
        cv.put("create_time", bean.createTime);
        cv.put("icon_url", bean.iconUrl);
        // content is stored as JSON text; readFromCursor leaves content null when this column is
        // empty.
        cv.put("content", JsonWrapper.toJsonString(bean.content));
        cv.put("extBean", JsonWrapper.toJsonString(extBean));
    }

    public static AccountMsgBean findById(String id) {
        QueryHelper helper = new QueryHelper();
        AccountMsgBean bean = null;
        // Returns null when no row matches, and the helper is closed on both paths.
        if (helper.query(TABLE_NAME, null, "id=?", new String[]{id}, null, null, null, null)) {
            selectColumns(helper);
            bean = readFromCursor(helper);
        }
        helper.close();
        return bean;
    }

    private static void selectColumns(QueryHelper helper) {

        // readFromCursor reads indices 0 to 7 in exactly this order.
        helper.setColumnCount(8).addColumn("id").addColumn("msg_type")
                .addColumn("title").addColumn("status").addColumn("create_time")
                .addColumn("icon_url").addColumn("content").addColumn("extBean");
    }


    private static AccountMsgBean readFromCursor(QueryHelper helper) {
        AccountMsgBean bean = new AccountMsgBean();
        bean.id = helper.getString(0);
        bean.type = helper.getInt(1);
        bean.title = helper.getString(2);
        bean.msgStatus = helper.getInt(3);
        bean.createTime = helper.getLong(4);
        bean.iconUrl = helper.getString(5);
        String content = helper.getString(6);
        if (!TextUtils.isEmpty(content)) {
            bean.content = JsonWrapper.fromJson(content, AccountMsgBean.Content.class);
        }
        String extBeanString = helper.getString(7);
        if (!TextUtils.isEmpty(extBeanString)) {
            bean.extBean = JsonWrapper.fromJson(extBeanString, AccountMsgBean.MsgDbExtBean.class);
        }
        return bean;
    }


    public static void saveAll(List<AccountMsgBean> beans) {
        if (beans == null) {
            return;
        }
        for (AccountMsgBean bean : beans) {
            // Every bean passed in is stored as unread. Because save rewrites the status column,
            // this also resets ids that were already marked read.
            bean.msgStatus = STATUS_UNREAD;
            save(bean);
        }
    }

    public static void markRead(String msgId) {
        SqlHelper.Updater.update(true, TABLE_NAME, "id", msgId, "status", STATUS_READ);
    }

    public static ArrayList<AccountMsgBean> findAllOrderedByTime() {
        ArrayList<AccountMsgBean> list = new ArrayList<>();
        QueryHelper helper = new QueryHelper();
        // Each row is read before moveToNext, so the row the query lands on is included; when the
        // query reports no rows, the list stays empty.
        if (helper.query(TABLE_NAME, null, null, null, null, null, "create_time DESC", null)) {
            selectColumns(helper);
            do {
                AccountMsgBean bean = readFromCursor(helper);
                list.add(bean);
            } while (helper.moveToNext());
        }
        helper.close();
        return list;
    }


    public static String getLatestCreateTime() {
        QueryHelper helper = new QueryHelper();
        // Returns the text "-1" when the table has no rows; the "0,1" limit reads only the newest
        // row.
        String time = "-1";
        if (helper.query(TABLE_NAME, null, null, null, null, null, "create_time DESC", "0,1")) {
            time = helper.getString("create_time");
        }
        helper.close();
        return time;
    }

    public static int countUnread() {
        QueryHelper helper = new QueryHelper();
        int result = 0;
        // The unread value is written straight into the selection, so no bind arguments are
        // needed; when the query reports no row, the result stays 0.
        if (helper.query(TABLE_NAME, new String[]{"count(*)"}, "status=" + STATUS_UNREAD, null, null, null, null, null)) {
            result = helper.getInt("count(*)");
        }
        helper.close();
        return result;
    }
}

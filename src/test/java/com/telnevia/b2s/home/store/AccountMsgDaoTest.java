/*
 * Checks the message store on a real database: the table is emptied, two messages are saved, one
 * is replaced by id, and the order, the latest time, the unread count and marking read are checked
 * in turn.
 */
package com.telnevia.b2s.home.store;

import static org.junit.Assert.assertEquals;

import com.telnevia.b2s.bean.AccountMsgBean;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.ViewHelper;

@RunWith(RobolectricTestRunner.class)
public class AccountMsgDaoTest {

    /**
     * Sets only id, time and title; the status stays at the bean's default, which the store counts
     * as read.
     */
    private static AccountMsgBean msg(String id, long time, String title) {
        AccountMsgBean bean = new AccountMsgBean();
        bean.id = id;
        bean.createTime = time;
        bean.title = title;
        return bean;
    }

    @Test
    public void messagesAreUpsertedListedNewestFirstAndMarkedRead() {
        ViewHelper.DensityUtil.context = RuntimeEnvironment.getApplication();
        // the database outlives an application: start from no messages
        z.data.Session.getDatabase().delete(com.telnevia.b2s.home.data.AccountMsgStore.TABLE_NAME, null, null);
        ArrayList<AccountMsgBean> list = new ArrayList<AccountMsgBean>();
        list.add(msg("m1", 100, "old"));
        list.add(msg("m2", 300, "new"));
        AccountMsgDao.saveAll(list);
        // Both rows are new and count as unread; the replacement below drops the count from 2 to
        // 1.
        assertEquals(2, AccountMsgDao.countUnread());
        // the same id again replaces the row, status included (a new bean starts read)
        AccountMsgDao.save(msg("m1", 200, "old, edited"));

        // Newest first: m2 at 300 comes before m1, now at 200, and the latest time comes back as
        // the string "300".
        ArrayList<AccountMsgBean> read = AccountMsgDao.findAllOrderedByTime();
        assertEquals(2, read.size());
        assertEquals("m2", read.get(0).id);
        assertEquals("old, edited", read.get(1).title);
        assertEquals(200, read.get(1).createTime);
        assertEquals("300", AccountMsgDao.getLatestCreateTime());
        assertEquals(1, AccountMsgDao.countUnread());

        AccountMsgDao.markRead("m2");
        assertEquals(0, AccountMsgDao.countUnread());
        assertEquals(AccountMsgDao.STATUS_READ, AccountMsgDao.findById("m2").msgStatus);
    }
}

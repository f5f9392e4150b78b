/*
 * Checks the session helpers against what the login presenter stores under USER_INFO_STORE: the
 * login flag and uid decide whether the user is logged in, a saved bean is read back, logout
 * blanks the user but keeps the uid, and a partial save keeps fields it leaves unset.
 */
package com.telnevia.b2s.home.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.ViewHelper;
import z.store.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void storedLoginLogsInAndLogoutDropsTheStoredUserButKeepsItsUid() {
        ViewHelper.DensityUtil.context = RuntimeEnvironment.getApplication();
        // A fresh application starts with no stored login.
        assertFalse(UserSession.isLoggedIn());
        // what the login presenter stores
        ConfigStore.ConfigKey info = new ConfigStore.ConfigKey(PrefKeys.USER_INFO_STORE);
        // A "login" value of 1 together with the uid is what isLoggedIn and getUserId read below.
        info.putInt("login", 1);
        info.putString("uid", "1001");
        info.save(true);
        assertTrue(UserSession.isLoggedIn());
        assertEquals("1001", UserSession.getUserId());

        UserBean bean = new UserBean();
        bean.uid = "1001";
        bean.nickName = "Ann";
        bean.isBuy = 1;
        UserSession.saveUser(bean);
        assertEquals("Ann", UserSession.getCurrentUser().nickName);
        assertTrue(UserSession.isBought());

        // After logout the uid "1001" stays, the nickname reads as an empty string rather than
        // null, and isBought turns false although isBuy was saved as 1.
        UserSession.logout();
        UserBean after = UserSession.getCurrentUser();
        assertEquals("1001", after.uid);
        assertEquals("", after.nickName);
        assertFalse(UserSession.isBought());

        // Set both ways, so each value is read back and not just a default.
        UserSession.setAutoLogin(true);
        assertTrue(UserSession.isAutoLogin());
        UserSession.setAutoLogin(false);
        assertFalse(UserSession.isAutoLogin());
    }

    /** A user saved with only some fields (a nickname) keeps the stored gift entrance. */
    @Test
    public void aPartialUserKeepsTheStoredGiftEntrance() {
        ViewHelper.DensityUtil.context = RuntimeEnvironment.getApplication();
        UserBean bean = new UserBean();
        bean.uid = "1002";
        bean.pictureBookGiftEntrance = 1;
        UserSession.saveUser(bean);

        UserBean partial = new UserBean();
        partial.uid = "1002";
        partial.nickName = "Ben";
        // This bean leaves the gift entrance unset, yet the stored 1 is read back: saving keeps
        // stored fields the new bean does not set.
        UserSession.saveUser(partial);
        assertEquals("Ben", UserSession.getCurrentUser().nickName);
        assertEquals(1, UserSession.getCurrentUser().pictureBookGiftEntrance);
    }
}

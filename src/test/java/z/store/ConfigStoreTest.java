/*
 * Runs under Robolectric and checks ConfigStore's two ways into named stores: ConfigKey, whose
 * puts, removes and clear wait in memory until save and are then read by new instances, and
 * PrefsStore's static calls, whose values a ConfigKey of the same name reads. Across both, a
 * missing key reads as null, 0 or false unless a default is passed.
 */
package z.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.ViewHelper;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Before
    public void setUp() {
        // Every test sets the application that Robolectric supplies into this static field before
        // it makes any store.
        ViewHelper.DensityUtil.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configKeyEditsWaitForSaveAndAreReadByANewInstance() {
        ConfigStore.ConfigKey key = new ConfigStore.ConfigKey("debug");
        key.putString("name", "Ann");
        key.putInt("score", 7);
        key.putBoolean("enable", true);
        // not saved yet: a page that returns before save leaves the file as it was
        assertNull(new ConfigStore.ConfigKey("debug").getString("name"));
        key.save(false);

        ConfigStore.ConfigKey reread = new ConfigStore.ConfigKey("debug");
        reread.load();
        assertEquals("Ann", reread.getString("name"));
        assertEquals(7, reread.getInt("score"));
        // A missing key gives the default passed in: -1 here, and true for getBoolean below.
        assertEquals(-1, reread.getInt("missing", -1));
        assertTrue(reread.getBoolean("enable"));
        assertTrue(reread.getBoolean("missing", true));

        // clear then puts in one save, as saveUser does for another user: only the new values stay
        reread.clear();
        reread.putString("uid", "2");
        reread.remove("score");
        reread.save(true);
        ConfigStore.ConfigKey after = new ConfigStore.ConfigKey("debug");
        assertNull(after.getString("name"));
        assertEquals(0, after.getInt("score"));
        assertEquals("2", after.getString("uid"));

        // The static clearStore empties the whole 'debug' store, so a new ConfigKey no longer sees
        // uid.
        ConfigStore.ConfigKey.clearStore("debug");
        assertNull(new ConfigStore.ConfigKey("debug").getString("uid"));
    }

    @Test
    public void prefsStoreSharesTheFilesOfConfigKey() {
        // Before any put the 'userbean' store has no nickName: getString gives null and contains
        // gives false.
        assertNull(ConfigStore.PrefsStore.getString("userbean", "nickName"));
        assertFalse(ConfigStore.PrefsStore.contains("userbean", "nickName"));
        ConfigStore.PrefsStore.putString("userbean", "nickName", "Tom");
        ConfigStore.PrefsStore.putInt("userbean", "grade", 3);
        ConfigStore.PrefsStore.putBoolean("guide", "isShow", true);
        // No save follows these puts, yet the new ConfigKey instances below read them, so each
        // PrefsStore put is written at once.
        ConfigStore.PrefsStore.putLong("trigger", "time", 1000);

        assertEquals("Tom", new ConfigStore.ConfigKey("userbean").getString("nickName"));
        assertEquals(3, new ConfigStore.ConfigKey("userbean").getInt("grade"));
        assertTrue(ConfigStore.PrefsStore.contains("userbean", "nickName"));
        // PrefsStore's getInt and getLong answer objects, not primitives, hence intValue and
        // longValue here.
        assertEquals(3, ConfigStore.PrefsStore.getInt("userbean", "grade").intValue());
        assertTrue(ConfigStore.PrefsStore.getBoolean("guide", "isShow"));
        assertFalse(ConfigStore.PrefsStore.getBoolean("guide", "other"));
        assertEquals(1000L, ConfigStore.PrefsStore.getLong("trigger", "time").longValue());
    }
}

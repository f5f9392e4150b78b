/*
 * Tests DiskCache, a key-value store kept in a named file under a directory: values put before
 * close are read back by a new instance after open, as beans, lists of beans, booleans, or JSON
 * strings read as beans. clear through another instance removes the file, so a later open finds
 * nothing.
 */
package z.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCacheTest {

    /**
     * The bean the cache is asked to rebuild by class: a public static class with public fields
     * and the implicit no-argument constructor.
     */
    public static class Item {
        public String id;
        public int star;
    }

    /**
     * JUnit's TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the
     * cache files of one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Item item(String id, int star) {
        Item i = new Item();
        i.id = id;
        i.star = star;
        return i;
    }

    @Test
    public void valuesAndListsSurviveCloseAndReopen() {
        // The folder 'game' is not made here; the values read back after close show the cache
        // writes its file there all the same.
        File dir = new File(tmp.getRoot(), "game");
        DiskCache cache = new DiskCache(dir, "gameList", true);
        cache.open();
        ArrayList<Item> list = new ArrayList<Item>();
        list.add(item("a", 1));
        list.add(item("b", 2));
        cache.put("list", list);
        cache.put("one", item("c", 3));
        cache.put("isShow", true);
        cache.put("share", "{\"id\":\"s\",\"star\":5}");
        cache.close();

        DiskCache reopened = new DiskCache(dir, "gameList", true);
        reopened.open();
        ArrayList<Item> read = reopened.getList("list", Item.class);
        assertEquals(2, read.size());
        assertEquals("b", read.get(1).id);
        assertEquals(2, read.get(1).star);
        assertEquals(3, reopened.get("one", Item.class).star);
        assertTrue(reopened.getBoolean("isShow", false));
        // For a missing key getBoolean gives the default passed in, while get and getList give
        // null.
        assertFalse(reopened.getBoolean("missing", false));
        // a JSON string put by one page is read as a bean by another
        assertEquals(5, reopened.get("share", Item.class).star);
        assertNull(reopened.get("missing", Item.class));
        assertNull(reopened.getList("missing", Item.class));
    }

    @Test
    public void clearEmptiesTheCacheAndItsFile() {
        // Written with save and no open, and then cleared through a separate instance, so clear
        // needs only the directory and the name.
        DiskCache cache = new DiskCache(tmp.getRoot(), "templesson", true);
        cache.put("one", item("c", 3));
        cache.save();
        assertTrue(new File(tmp.getRoot(), "templesson").exists());

        new DiskCache(tmp.getRoot(), "templesson", true).clear();
        assertFalse(new File(tmp.getRoot(), "templesson").exists());
        DiskCache reopened = new DiskCache(tmp.getRoot(), "templesson", true);
        reopened.open();
        assertNull(reopened.get("one", Item.class));
    }
}

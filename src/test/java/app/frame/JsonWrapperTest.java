/*
 * Exercises JsonWrapper's key-chain reads, its defaults for missing keys or unparsable text, its
 * static parse and extract helpers, and its builders. A getter follows the given keys through
 * nested objects. As soon as a key is missing or the root failed to parse, it returns the caller's
 * default, or null for string, object and list results. On bad input, parse leaves root null
 * instead of throwing.
 */
package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonWrapperTest {

    /**
     * Public fields and no constructor, so the JSON mapping in getBean, getList, fromJson and
     * toJsonString fills and reads them by name.
     */
    public static class Item {
        public int x;
        public String s;
    }

    /**
     * ts is 12345678901, which is above the int maximum of 2147483647, so it has to be read with
     * getLong.
     */
    private static final String RESP = "{\"code\":0,\"data\":{\"user\":{\"name\":\"Ann\",\"age\":7,\"vip\":true,"
            + "\"score\":1.5,\"ts\":12345678901},\"items\":[{\"x\":1,\"s\":\"a\"},{\"x\":2}],"
            + "\"first\":{\"x\":3}}}";

    @Test
    public void keyChainLooksThroughNestedObjectsAndFallsBackToDefaults() {
        JsonWrapper w = new JsonWrapper().parse(RESP);
        assertEquals("Ann", w.getString("data", "user", "name"));
        assertEquals(7, w.getInt(-1, "data", "user", "age"));
        assertTrue(w.getBoolean(false, "data", "user", "vip"));
        assertEquals(1.5, w.getDouble(0, "data", "user", "score"), 0);
        assertEquals(12345678901L, w.getLong(0, "data", "user", "ts"));
        assertNotNull(w.getObject("data", "user"));

        // missing key, broken chain, empty chain
        assertEquals(-1, w.getInt(-1, "data", "user", "grade"));
        // A broken chain: nobody is missing, so the lookup stops there and never reaches age.
        assertEquals(-1, w.getInt(-1, "data", "nobody", "age"));
        assertTrue(w.getBoolean(true, "data", "user", "none"));
        assertEquals(9L, w.getLong(9L, "nothing"));
        assertNull(w.getString("data", "nobody", "name"));
        assertNull(w.getObject("data", "nobody", "x"));
        // With no keys there is nothing to look up, and the result is null rather than the root.
        assertNull(w.resolve());

        Item first = w.getBean(Item.class, "data", "first");
        assertEquals(3, first.x);
        ArrayList<Item> items = w.getList(Item.class, "data", "items");
        assertEquals(2, items.size());
        assertEquals("a", items.get(0).s);
        // The second item has no s, so only its x is set.
        assertEquals(2, items.get(1).x);
        assertNull(w.getList(Item.class, "data", "none"));
    }

    @Test
    public void malformedInputLeavesNoRootAndEveryGetterItsDefault() {
        // The text breaks off after the colon, so the parse fails and no root is kept.
        JsonWrapper w = new JsonWrapper().parse("{\"code\":");
        assertNull(w.root);
        assertNull(w.getString("code"));
        assertEquals(-2, w.getInt(-2, "code"));
        assertFalse(w.getBoolean(false, "code"));
        assertNull(w.getArray("code"));
        // While root is null, toString returns null rather than an empty object.
        assertNull(w.toString());
        // a put after a failed parse starts a fresh object
        assertEquals("{\"a\":1}", w.put("a", 1).toString());

        assertNull(JsonWrapper.fromJson("", Item.class));
        assertNull(JsonWrapper.fromJson("{bad", Item.class));
        assertNull(JsonWrapper.parseList(null, Item.class));
        assertNull(JsonWrapper.parseList("[{", Item.class));
        assertNull(JsonWrapper.parseArray("["));
        // Valid input gives one Item for each array element.
        assertEquals(2, JsonWrapper.parseList("[{\"x\":1},{\"x\":2}]", Item.class).size());
    }

    @Test
    public void extractHelpersReadOneTopLevelKeyOrTheDefault() {
        String resp = "{\"msg\":\"ok\",\"n\":5,\"t\":12345678901}";
        assertEquals("ok", JsonWrapper.extractString(resp, "msg"));
        assertNull(JsonWrapper.extractString(resp, "none"));
        assertNull(JsonWrapper.extractString("{x", "msg"));
        assertEquals(5, JsonWrapper.extractInt(resp, "n", -1));
        assertEquals(-1, JsonWrapper.extractInt(resp, "none", -1));
        assertEquals(-1, JsonWrapper.extractInt("", "n", -1));
        assertEquals(-1, JsonWrapper.extractInt("{x", "n", -1));
        assertEquals(12345678901L, JsonWrapper.extractLong(resp, "t", -1));
        assertEquals(-1L, JsonWrapper.extractLong(resp, "none", -1));
    }

    @Test
    public void buildHelpers() {
        assertEquals("{\"a\":1,\"b\":2}", JsonWrapper.buildObject("a", 1, "b", 2).toJSONString());
        // a non-string where a key belongs stops the build; a trailing key is dropped
        assertEquals("{\"a\":1}", JsonWrapper.buildObject("a", 1, 5, "c", 3).toJSONString());
        assertEquals("{\"a\":1}", JsonWrapper.buildObject("a", 1, "b").toJSONString());
        assertEquals("[1,\"x\",null]", JsonWrapper.buildArray(1, "x", null).toJSONString());

        JsonWrapper w = new JsonWrapper();
        // The second putPath reuses the object under a created by the first, so a ends up holding
        // both b and c.
        w.putPath(1, "a", "b").putPath(2, "a", "c").putPath(3, "d");
        assertEquals(1, w.getInt(0, "a", "b"));
        assertEquals(2, w.getInt(0, "a", "c"));
        assertEquals(3, w.getInt(0, "d"));
        // Removing an absent key on a fresh wrapper still serializes as an empty object.
        assertEquals("{}", new JsonWrapper().remove("x").toString());

        Item item = new Item();
        item.x = 4;
        assertEquals(4, JsonWrapper.fromJson(JsonWrapper.toJsonString(item), Item.class).x);
        // A null bean gives null rather than a JSON string.
        assertNull(JsonWrapper.toJsonString(null));
    }
}

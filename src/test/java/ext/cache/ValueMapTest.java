/*
 * Checks ValueMap on a single key: store returns the value it replaced, or null the first time;
 * fetch reads without removing; take returns the value and removes it, leaving snapshot empty.
 */
package ext.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValueMapTest {

    @Test
    public void fetchKeepsTheEntryAndTakeRemovesIt() {
        ValueMap map = new ValueMap();
        assertNull(map.fetch("app"));
        assertNull(map.take("app"));
        assertNull(map.store("app", "first"));
        assertEquals("first", map.store("app", "second"));

        assertEquals("second", map.fetch("app"));
        assertEquals("second", map.fetch("app"));
        assertEquals("second", map.take("app"));
        assertNull(map.fetch("app"));
        assertEquals(0, map.snapshot().size());
    }
}

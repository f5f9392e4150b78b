package org.telrofen;

import static org.junit.Assert.assertArrayEquals;

import java.util.HashMap;

import org.junit.Test;

public class TextIndexerTest {

    @Test
    public void splitsOnSpaceCommaPeriodTabAndMarksUnknownWords() {
        HashMap<String, Integer> dict = new HashMap<String, Integer>();
        dict.put("hello", 0);
        dict.put("world", 1);
        dict.put("cat", 2);

        TextIndexer indexer = new TextIndexer();
        indexer.build(dict, "hello, world.  cat\tzebra Hello");
        // Runs of separators give no empty words; lookups are exact, so "Hello" is unknown.
        assertArrayEquals(new int[] {0, 1, 2, -1, -1}, indexer.getIds());

        indexer.build(dict, "");
        assertArrayEquals(new int[0], indexer.getIds());
    }
}

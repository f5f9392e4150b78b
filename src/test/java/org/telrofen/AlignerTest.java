package org.telrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Aligner maps each expected word (input ids) to a position in the recognized words (target ids).
 */
public class AlignerTest {

    private static MatchState align(int[] expected, int[] recognized) {
        Aligner aligner = new Aligner();
        // MatchEngine passes the recognized length as the gap limit.
        aligner.align(expected, recognized, recognized.length);
        return aligner.getBestState();
    }

    @Test
    public void exactReadingHitsEveryWordInOrder() {
        MatchState s = align(new int[] {1, 2, 3, 4, 5}, new int[] {1, 2, 3, 4, 5});

        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, s.selPos);
        assertEquals(5, s.hit);
        assertEquals(5, s.cont);
        assertEquals(4, s.dist);
        assertEquals(0, s.maxSpace);
    }

    @Test
    public void missedWordsGetMinusOneAndInsertedWordsCountAsGaps() {
        // "Hello how are you today" read as "Hello are today".
        MatchState s = align(new int[] {1, 2, 3, 4, 5}, new int[] {1, 3, 5});
        assertArrayEquals(new int[] {0, -1, 1, -1, 2}, s.selPos);
        assertEquals(3, s.hit);
        assertEquals(2, s.dist);

        // An extra recognized word between the first and second expected word is a gap of 1.
        s = align(new int[] {1, 2, 3}, new int[] {1, 9, 2, 3});
        assertArrayEquals(new int[] {0, 2, 3}, s.selPos);
        assertEquals(1, s.maxSpace);
        assertArrayEquals(new int[] {1, 0, 0, 0}, s.spaces);

        // Nothing recognized: every word is missed.
        s = align(new int[] {1, 2}, new int[0]);
        assertArrayEquals(new int[] {-1, -1}, s.selPos);
        assertEquals(0, s.hit);
    }

    @Test
    public void searchKeepsOrderAndPrefersMoreThenContiguousHits() {
        // Taking the first "1" would leave 2 and 3 unmatched: skipping it gives two hits.
        MatchState s = align(new int[] {1, 2, 3}, new int[] {2, 3, 1});
        assertArrayEquals(new int[] {-1, 0, 1}, s.selPos);
        assertEquals(2, s.hit);

        // Words read out of order cannot both match, and one recognized word serves one word only.
        s = align(new int[] {1, 2}, new int[] {2, 1});
        assertEquals(1, s.hit);
        s = align(new int[] {1, 1}, new int[] {1});
        assertArrayEquals(new int[] {0, -1}, s.selPos);

        // With equal hits, more contiguous hits outrank a shorter span.
        s = align(new int[] {1, 2, 3}, new int[] {1, 2, 1, 9, 2, 9, 3});
        assertArrayEquals(new int[] {0, 1, 6}, s.selPos);
        // With equal contiguity, the shorter span wins: a repeated first word takes the later one.
        s = align(new int[] {1, 2}, new int[] {1, 9, 1, 2, 9});
        assertArrayEquals(new int[] {2, 3}, s.selPos);

        // A false start "1 3" before the real reading: the contiguous run wins over the first "1".
        s = align(new int[] {1, 2, 3}, new int[] {1, 3, 1, 2, 3});
        assertArrayEquals(new int[] {2, 3, 4}, s.selPos);
        assertEquals(2, s.dist);

        // "1 2 ... 1 2 3": a restart is aligned to the full reading, not to "1 2" of the false
        // start plus the final "3" (the last hit is contiguous at the end of the recognized text).
        s = align(new int[] {1, 2, 3}, new int[] {1, 2, 9, 9, 9, 1, 2, 3});
        assertArrayEquals(new int[] {5, 6, 7}, s.selPos);
        assertEquals(2, s.cont);
    }
}

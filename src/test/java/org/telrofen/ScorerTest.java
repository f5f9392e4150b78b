package org.telrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * Scorer: 92 per hit minus a penalty for the recognized-word gaps around it, 40 per missed word,
 * averaged; above 60 a clock-dependent bonus of (2*dist/refLength + 4) * k/4, k in 1..4, is added.
 */
public class ScorerTest {

    private static Scorer score(int[] selPos, int dist, int refLength, int[] nameLens) {
        MatchState state = new MatchState();
        state.selPos = selPos;
        state.dist = dist;
        Scorer scorer = new Scorer();
        scorer.score(state, refLength, nameLens);
        return scorer;
    }

    private static void assertTotalWithBonus(float average, int dist, int refLength, float total) {
        float weight = 2f * dist / refLength + 4f;
        boolean found = false;
        for (int k = 1; k <= 4; k++) {
            found |= Math.abs(total - (average + weight * k / 4)) < 1e-3;
        }
        assertTrue("total " + total + " is not " + average + " plus a bonus step of " + weight, found);
    }

    @Test
    public void perfectReadingScores92PerWordPlusBonus() {
        Scorer s = score(new int[] {0, 1, 2, 3, 4}, 4, 5, new int[] {1, 2, 3, 4, 5});

        assertArrayEquals(new float[] {92, 92, 92, 92, 92}, s.getScores(), 0f);
        assertArrayEquals(new int[] {92, 92, 92, 92, 92}, s.getIndexes());
        assertTotalWithBonus(92f, 4, 5, s.getTotalScore());
    }

    @Test
    public void gapsAroundAHitArePenalisedByTheLargerThenSmallerGap() {
        // {left gap, right gap, score}: a single hit at `left` in a reference of left + 1 + right.
        float[][] cases = {
            {0, 0, 92}, {1, 0, 83.5f}, {0, 1, 83.5f}, {1, 1, 75}, {2, 0, 79.25f}, {0, 2, 79.25f},
            {2, 1, 72.5f}, {2, 2, 70}, {3, 0, 75}, {3, 1, 70}, {3, 2, 67.5f}, {3, 3, 65},
            {4, 0, 72.5f}, {4, 1, 70}, {5, 5, 57.5f}, {6, 6, 55}, {20, 0, 55},
        };
        for (float[] c : cases) {
            int left = (int) c[0];
            int right = (int) c[1];
            Scorer s = score(new int[] {left}, 0, left + 1 + right, new int[] {1});
            assertEquals("gaps " + left + "," + right, c[2], s.getScores()[0], 0f);
        }

        // Gaps are measured between neighbouring hits: "a x b c" for "a b c".
        Scorer s = score(new int[] {0, 2, 3}, 3, 4, new int[] {2, 3});
        assertArrayEquals(new float[] {83.5f, 83.5f, 92}, s.getScores(), 0f);
        // Per-name averages are truncated: (83.5 + 83.5) / 2 and 92.
        assertArrayEquals(new int[] {83, 92}, s.getIndexes());
    }

    @Test
    public void missedWordsScore40AndLowAveragesGetNoBonus() {
        // (40 + 92 + 40) / 3 = 57.33 stays at or below 60: no bonus, so the total is exact.
        Scorer s = score(new int[] {-1, 0, -1}, 0, 1, new int[] {2, 2, 3});
        assertArrayEquals(new float[] {40, 92, 40}, s.getScores(), 0f);
        assertEquals(172f / 3, s.getTotalScore(), 1e-4);
        // Name ranges are cumulative end offsets; an empty range gives -1.
        assertArrayEquals(new int[] {66, -1, 40}, s.getIndexes());

        // Nothing recognized.
        s = score(new int[] {-1, -1}, 0, 0, new int[] {2});
        assertEquals(40f, s.getTotalScore(), 0f);
        assertArrayEquals(new int[] {40}, s.getIndexes());
    }

    @Test
    public void recognizedTextIsIndexedAlignedAndScoredLikeMatchEngine() {
        HashMap<String, Integer> dict = new HashMap<String, Integer>();
        String[] words = {"hello", "how", "are", "you", "today"};
        for (int i = 0; i < words.length; i++) {
            dict.put(words[i], i);
        }
        int[] expected = {0, 1, 2, 3, 4};
        int[] nameLens = {1, 2, 3, 4, 5};

        TextIndexer indexer = new TextIndexer();
        indexer.build(dict, "hello are today");
        int[] recognized = indexer.getIds();
        Aligner aligner = new Aligner();
        aligner.align(expected, recognized, recognized.length);
        Scorer scorer = new Scorer();
        scorer.score(aligner.getBestState(), recognized.length, nameLens);

        assertArrayEquals(new int[] {92, 40, 92, 40, 92}, scorer.getIndexes());
        assertTotalWithBonus(356f / 5, 2, 3, scorer.getTotalScore());
    }
}

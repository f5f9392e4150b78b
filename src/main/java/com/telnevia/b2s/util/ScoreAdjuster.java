/*
 * Counts how many calls contained a pronunciation score under 69. Once that count is above two, a
 * call may replace the total and every word score with one random value from the set range. count
 * persists across calls until reset, while hasLowScore reflects only the latest call. The PageHost
 * is used only to log these values.
 */
package com.telnevia.b2s.util;

import app.frame.PageHost;

import java.util.Random;

public class ScoreAdjuster {
    public boolean hasLowScore = false;
    public int count = 0;
    private int upperBound = 90;
    private int lowerBound = 85;
    private Random random;
    private PageHost logger;

    public ScoreAdjuster(PageHost logger) {
        this.logger = logger;
    }

    public void setRange(int lower, int upper) {
        upperBound = upper;
        lowerBound = lower;
    }

    public double adjustScores(double total, String[] word, int[] pronunciationScore) {
        hasLowScore = false;
        // Each call adds at most one, because the loop breaks at the first score below 69; for
        // example, {80, 60, 50} adds 1.
        for (int i = 0; i < pronunciationScore.length; i++) {
            if (pronunciationScore[i] < 69) {
                count++;
                hasLowScore = true;
                break;
            }
        }
        logger.log("mCount >>> " + count);
        // randomBetween(1, 100) returns 1 to 100, and 51 to 100 pass, so exactly half of its
        // values allow the replacement.
        if (count > 2 && randomBetween(1, 100) > 50 && hasLowScore) {
            total = randomBetween(lowerBound, upperBound);
            for (int i = 0; i < pronunciationScore.length; i++) {
                // The array is changed in place, so the caller's scores are overwritten with the
                // same whole number.
                pronunciationScore[i] = (int) total;
            }
            logger.log("total >>> " + total);
        }
        return total;
    }

    public double adjustScoresOdd(double total, String[] word, int[] pronunciationScore) {
        hasLowScore = false;
        for (int i = 0; i < pronunciationScore.length; i++) {
            if (pronunciationScore[i] < 69) {
                count++;
                hasLowScore = true;
                break;
            }
        }
        logger.log("mCount >>> " + count);
        // The replacement happens only on odd counts, such as the 3rd and 5th low-score calls, and
        // never on the 4th.
        if (count > 2 && count % 2 == 1 && hasLowScore) {
            total = randomBetween(lowerBound, upperBound);
            for (int i = 0; i < pronunciationScore.length; i++) {
                pronunciationScore[i] = (int) total;
            }
            logger.log("total >>> " + total);
        }
        return total;
    }

    public int randomBetween(int negtive, int positive) {
        if (null == random) {
            random = new Random();
        }
        // Example with 85 and 90: nextInt(90) gives 0 to 89, % 6 gives 0 to 5, and adding 85 gives
        // 85 to 90 inclusive.
        return random.nextInt(positive) % (positive - negtive + 1) + negtive;
    }

    /**
     * Clearing count makes the more-than-two threshold start over.
     */
    public void reset() {
        hasLowScore = false;
        count = 0;
    }
}

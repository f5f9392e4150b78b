/*
 * Checks that KeyWordTextView colours each word by its score and, in keyword mode, covers the
 * low-scoring ones. wordColours walks the text one word at a time, with words separated by single
 * spaces, and reads the colour from the first CharacterStyle span over each word.
 */
package com.telnevia.b2s.view;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyWordTextViewTest {
    private static final int HIGH = 0xFF25B525, MID = 0xFF333333, LOW = 0xFFFF5E5E;
    private static final String[] WORDS = {"I", "like", "red", "apples"};

    /** The colour each word is drawn in, or 0 for a word that is covered. */
    private static int[] wordColours(KeyWordTextView view) {
        Spanned text = (Spanned) view.getText();
        int[] colours = new int[WORDS.length];
        int start = 0;
        for (int i = 0; i < WORDS.length; i++) {
            // Words start at offsets 0, 2, 7 and 11, since each word's length plus one space is
            // added: "I" 1+1, "like" 4+1, "red" 3+1.
            CharacterStyle[] spans = text.getSpans(start, start + WORDS[i].length(), CharacterStyle.class);
            // A word whose first span is not a ClickableSpan keeps colour 0.
            if (spans[0] instanceof ClickableSpan) {
                TextPaint paint = new TextPaint();
                spans[0].updateDrawState(paint);
                colours[i] = paint.getColor();
            }
            start += WORDS[i].length() + 1;
        }
        return colours;
    }

    @Test
    public void wordsTakeTheColourOfTheirScoreAndLowOnesAreCoveredInCoverMode() {
        // As the read-aloud pages show a sentence's result.
        KeyWordTextView view = new KeyWordTextView(RuntimeEnvironment.getApplication());
        view.setScoreColors(HIGH, MID, LOW);
        view.setTextData(WORDS, null);
        // Scores 70, 69, 50 and 49 map to HIGH, MID, MID and LOW, so the boundaries fall between
        // 69 and 70 and between 49 and 50.
        view.setScore(new int[]{70, 69, 50, 49});

        view.showKeywords(false);
        // Each word, the last included, is followed by one space.
        assertEquals("I like red apples ", view.getText().toString());
        int[] colours = wordColours(view);
        assertEquals(HIGH, colours[0]);
        assertEquals(MID, colours[1]);
        assertEquals(MID, colours[2]);
        assertEquals(LOW, colours[3]);

        view.showKeywords(true);
        colours = wordColours(view);
        assertEquals(HIGH, colours[0]);
        assertEquals(MID, colours[2]);
        // In cover mode the word scored 49 loses its clickable colour.
        assertEquals("a low word is covered", 0, colours[3]);
    }
}

/*
 * Checks TextParser's markup: square brackets make one word with a label after '#', braces make
 * one word with an alt label after '#', and getWords, getLabels and getAltLabels stay parallel
 * arrays with null where a word has no such label. It also covers malformed markup, reparsing and
 * collectPairs, which copies labelled words and their labels into the caller's lists.
 */
package org.telrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextParserTest {

    @Test
    public void parsesLabelsAltLabelsAndBracketedPhrases() {
        TextParser p = new TextParser();
        // The double space gives no empty word, 'ab[c#x]' joins the text before the bracket into
        // one word 'abc' labelled x, and 'very.' keeps its period.
        p.parse("I like [ice cream#ice-cream] {tomato#tə'mɑːtəʊ}  ab[c#x] very.");

        assertArrayEquals(new String[] {"I", "like", "ice cream", "tomato", "abc", "very."}, p.getWords());
        assertArrayEquals(new String[] {null, null, "ice-cream", null, "x", null}, p.getLabels());
        assertArrayEquals(new String[] {null, null, null, "tə'mɑːtəʊ", null, null}, p.getAltLabels());

        // Nested markup: a brace inside a bracket adds to the word, its # part to the alt label.
        p.parse("[a#l{b#alt}]");
        assertArrayEquals(new String[] {"ab"}, p.getWords());
        assertArrayEquals(new String[] {"l"}, p.getLabels());
        assertArrayEquals(new String[] {"alt"}, p.getAltLabels());
    }

    @Test
    public void toleratesMalformedMarkupAndKeepsListsParallel() {
        TextParser p = new TextParser();
        // Stray closers are dropped, a label without a word is discarded, an unclosed bracket
        // runs to the end.
        p.parse("a]b} [#x] c [d#e");

        // 'a]b}' loses both stray closers and becomes 'ab'; '[#x]' has no word text, so its label
        // x goes with it; the unclosed '[d#e' still gives d labelled e.
        assertArrayEquals(new String[] {"ab", "c", "d"}, p.getWords());
        assertArrayEquals(new String[] {null, null, "e"}, p.getLabels());
        assertEquals(3, p.getAltLabels().length);

        // A new parse starts from scratch.
        p.parse("one");
        assertArrayEquals(new String[] {"one"}, p.getWords());
        p.parse("");
        assertEquals(0, p.getWords().length);
    }

    @Test
    public void collectPairsTakesLabelledWordsOptionallyWithoutPunctuation() {
        TextParser p = new TextParser();
        // 'no' has no label, so collectPairs leaves it out; the other two carry a comma, quotes
        // and an exclamation mark for the stripping case.
        p.parse("[Yes,#y] no [\"OK!\"#ok]");

        List<String> words = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        // With true, punctuation is stripped: 'Yes,' gives 'Yes' and the quoted 'OK!' gives 'OK',
        // while the labels stay as written.
        p.collectPairs(words, labels, true);
        assertEquals(Arrays.asList("Yes", "OK"), words);
        assertEquals(Arrays.asList("y", "ok"), labels);

        words.clear();
        labels.clear();
        p.collectPairs(words, labels, false);
        assertEquals(Arrays.asList("Yes,", "\"OK!\""), words);
    }
}

/*
 * Checks QuestionParser.parse and Question.checkAnswer for each question type code. The helper
 * builds the question JSON from a type, an answer list and an rsp field that holds JSON escaped as
 * a string. In these tests checkAnswer returns 1 when a question is completed, -1 for a step that
 * leaves it open, and 0 for a wrong choice, an unknown item, an unscored type or a finished link
 * question.
 */
package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** checkAnswer compares with TextUtils, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class QuestionParserTest {

    private static QuestionParser.Question question(String type, String answers) {
        QuestionParser.Question q = QuestionParser.parse("p1",
                "{\"questionType\":\"" + type + "\",\"answers\":" + answers + ",\"rsp\":\"{\\\"k\\\":1}\"}");
        // Every question gets a logger before checkAnswer is called.
        q.setLogger(new Logger2());
        return q;
    }

    @Test
    public void parseReadsTheAnswersAndTheResponseAndDefaultsTheStars() {
        QuestionParser.Question q = question("TC", "[\"B\",\"C\"]");
        assertEquals(Arrays.asList("B", "C"), q.answers);
        // The JSON has no star field, so the parsed question defaults to 1.
        assertEquals(1, q.star);
        assertEquals(1, q.response.getInt(0, "k"));
    }

    @Test
    public void choiceAndJudgeQuestionsCompareWithTheFirstAnswer() {
        for (String type : new String[] {"TC", "TT"}) {
            QuestionParser.Question q = question(type, "[\"B\",\"C\"]");
            assertEquals(type, 1, q.checkAnswer("B", "s"));
            assertEquals(type, 0, q.checkAnswer("C", "s"));
        }
        // drag questions are not scored
        assertEquals(0, question("TD", "[\"B\"]").checkAnswer("B", "s"));
    }

    @Test
    public void orderQuestionTakesOnlyTheNextExpectedStep() {
        QuestionParser.Question q = question("TS", "[\"1\",\"2\",\"3\"]");
        // "2" is not the expected first step, so it is not recorded. The second "1" fails because
        // "2" is expected by then.
        assertEquals(-1, q.checkAnswer("2", "s"));
        assertEquals(-1, q.checkAnswer("1", "s"));
        assertEquals(-1, q.checkAnswer("1", "s"));
        assertEquals(-1, q.checkAnswer("2", "s"));
        assertEquals(Arrays.asList("1", "2"), q.studentAnswers);
        assertEquals(1, q.checkAnswer("3", "s"));
        // Answering again after completion yields -1, not another 1.
        assertEquals(-1, q.checkAnswer("3", "s"));
    }

    @Test
    public void linkQuestionCompletesWhenEveryPairIsLinked() {
        // pairs are a/b and c/d
        QuestionParser.Question q = question("TX", "[\"a\",\"b\",\"c\",\"d\"]");
        // "x" is not among the answers, so it scores 0.
        assertEquals(0, q.checkAnswer("x", "s1"));
        assertEquals(-1, q.checkAnswer("a", "s1"));
        // a wrong second pick from another side cancels the open half
        assertEquals(-1, q.checkAnswer("c", "s2"));
        assertEquals(0, q.studentAnswers.size());
        // from the same side it becomes the new open half
        assertEquals(-1, q.checkAnswer("c", "s2"));
        // Here "a" replaces "c" as the open half, which leaves only "a" recorded.
        assertEquals(-1, q.checkAnswer("a", "s2"));
        assertEquals(Arrays.asList("a"), q.studentAnswers);
        // the same item twice adds nothing
        assertEquals(-1, q.checkAnswer("a", "s1"));
        assertEquals(-1, q.checkAnswer("b", "s1"));
        assertEquals(-1, q.checkAnswer("d", "s1"));
        // The last pick completes c/d, and the recorded order follows the picks.
        assertEquals(1, q.checkAnswer("c", "s2"));
        assertEquals(Arrays.asList("a", "b", "d", "c"), q.studentAnswers);
        // a finished question scores nothing more
        assertEquals(0, q.checkAnswer("a", "s1"));
    }

    @Test
    public void linkQuestionDoesNotCountALinkedPairPickedAgain() {
        QuestionParser.Question q = question("TX", "[\"a\",\"b\",\"c\",\"d\"]");
        assertEquals(-1, q.checkAnswer("a", "s1"));
        assertEquals(-1, q.checkAnswer("b", "s2"));
        // the same pair again leaves c/d open
        assertEquals(-1, q.checkAnswer("a", "s1"));
        assertEquals(-1, q.checkAnswer("b", "s2"));
        assertEquals(-1, q.checkAnswer("c", "s1"));
        // The 1 comes only once c/d is linked, so repeating a/b counted for nothing.
        assertEquals(1, q.checkAnswer("d", "s2"));
    }
}

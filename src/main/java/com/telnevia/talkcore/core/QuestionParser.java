/*
 * Turns a recorded answer entry back into a Question and grades a student's steps against it.
 * parse reads the questionType, tplate, answers, star and rsp keys that EventRecorder writes.
 * checkAnswer branches on the type code: 1 means correct or complete, 0 a wrong single answer or
 * an unhandled case, and -1 an ordering or linking answer still in progress or a rejected step.
 * Ordering and linking keep their progress in studentAnswers between calls.
 */
package com.telnevia.talkcore.core;

import android.text.TextUtils;

import app.frame.JsonWrapper;

import java.util.ArrayList;

public class QuestionParser {
    public static final String TYPE_DRAG = "TD";
    public static final String TYPE_JUDGE = "TT";
    public static final String TYPE_LINK_A = "TX";
    public static final String TYPE_LINK_B = "TM";
    public static final String TYPE_ORDER = "TS";
    public static final String TYPE_SINGLE_CHOICE = "TC";

    public class QuestionVariant extends Question {
    }

    public static Question parse(String questionId, String json) {
        JsonWrapper jw = new JsonWrapper().parse(json);
        String questionType = jw.getString("questionType");
        String template = jw.getString("tplate");
        ArrayList<String> answers = jw.getList(String.class, "answers");
        // Defaults to 1, matching the recorder's starting star value.
        int star = jw.getInt(1, "star");
        String response = jw.getString("rsp");
        Question question = new Question();
        question.questionId = questionId;
        question.questionType = questionType;
        question.template = template;
        question.answers = answers;
        question.star = star;
        question.response = new JsonWrapper().parse(response);
        return question;
    }

    public static class Question {
        /**
         * Static, so one last sync name is shared by every Question instance.
         */
        private static String lastSyncName;
        public String questionId;
        public String questionType;
        public String template;
        public ArrayList<String> answers = new ArrayList();
        public ArrayList<String> studentAnswers = new ArrayList();
        public int star;
        public JsonWrapper response;
        private Logger2 logger;
        private String pendingAnswer = null;

        /**
         * Must be called before checkAnswer, which logs on every call.
         */
        public void setLogger(Logger2 logger2) {
            logger = logger2;
        }

        public int checkAnswer(String answer, String syncName) {
            int result = 0;
            logger.log("答题类型=" + this.questionType);
            if (QuestionParser.TYPE_SINGLE_CHOICE.equals(this.questionType)) {
                if (this.answers.size() > 0) {
                    result = this.answers.get(0).equals(answer) ? 1 : 0;
                    logger.log("多选一题型:" + (result == 1 ? "答完正确" : "答案错误"));
                    return result;
                }
            } else if (QuestionParser.TYPE_ORDER.equals(this.questionType)) {
                // Each step must equal the next expected entry: with answers [a,b,c] and
                // studentAnswers [a], "b" is appended and gives -1, then "c" fills the list and
                // gives 1; a wrong step returns -1 and records nothing.
                if (this.answers.size() <= this.studentAnswers.size() || !this.answers.get(this.studentAnswers.size()).equals(answer)) {
                    return -1;
                }
                this.studentAnswers.add(answer);
                result = this.answers.size() == this.studentAnswers.size() ? 1 : -1;
                logger.log("排序题型:" + (result == 1 ? "答完正确" : "还未完成"));
                return result;
            } else if (QuestionParser.TYPE_LINK_A.equals(this.questionType) || QuestionParser.TYPE_LINK_B.equals(this.questionType)) {
                // Answers sit in pairs at positions 0-1, 2-3 and so on; an answer outside the
                // list, or one arriving after every slot is filled, falls through to 0.
                if (this.answers.size() > this.studentAnswers.size() && this.answers.contains(answer)) {
                    if (this.answers.size() > this.studentAnswers.size() && this.answers.contains(answer)) {
                        // An even count means a new pair is being started, so the answer is kept
                        // as its first end.
                        if (this.studentAnswers.size() % 2 == 0) {
                            if (!this.studentAnswers.contains(answer)) {
                                this.studentAnswers.add(answer);
                            }
                            lastSyncName = syncName;
                            return -1;
                        }
                        String prev = this.studentAnswers.get(this.studentAnswers.size() - 1);
                        // Equal index/2 means both ends belong to one pair: with answers
                        // [A1,B1,A2,B2], A1 then B1 gives 0 and 0 and is kept. A mismatch drops
                        // the unfinished end, and the new answer starts a fresh pair only if it
                        // comes from the same sync name as the previous step.
                        if (this.answers.indexOf(prev) / 2 == this.answers.indexOf(answer) / 2) {
                            if (!this.studentAnswers.contains(answer)) {
                                this.studentAnswers.add(answer);
                            }
                        } else {
                            this.studentAnswers.remove(this.studentAnswers.size() - 1);
                            if (TextUtils.equals(lastSyncName, syncName)) {
                                this.studentAnswers.add(answer);
                            }
                        }
                        lastSyncName = syncName;
                    }
                    int linkResult;
                    if (this.answers.size() == this.studentAnswers.size()) {
                        linkResult = 1;
                    } else {
                        linkResult = -1;
                    }
                    logger.log("连线题型: ans.size().size=" + this.answers.size() + ", ans_stu.size()=" + this.studentAnswers.size() + ", mSyncName=" + lastSyncName + ", curSyncName=" + syncName + ", " + (linkResult == 1 ? "答完正确" : "还未完成"));
                    return linkResult;
                }
            } else if (QuestionParser.TYPE_JUDGE.equals(this.questionType)) {
                if (this.answers.size() > 0) {
                    result = this.answers.get(0).equals(answer) ? 1 : 0;
                    logger.log("判断题型:" + (result == 1 ? "答完正确" : "答案错误"));
                    return result;
                }
            } else if (QuestionParser.TYPE_DRAG.equals(this.questionType)) {
                logger.log("拖拽题型");
            }
            return 0;
        }
    }
}

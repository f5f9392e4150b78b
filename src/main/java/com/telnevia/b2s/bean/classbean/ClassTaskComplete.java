/*
 * Holds four completion flags, one for each task part: dialogue, intro video, sentences and words.
 */
package com.telnevia.b2s.bean.classbean;

public class ClassTaskComplete {
    public boolean isTalkComplete;//情景对话
    public boolean isVideoComplete;//引导语
    public boolean isSentenceComplete;//预习短句
    public boolean isWordComplete;//预习单词
}

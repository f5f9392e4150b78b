/*
 * Outcome of a PK round: win and promotion flags as ints, props gained and lost, each side's
 * answers, and remaining shield and strength counts.
 */
package com.telnevia.b2s.bean.growth;

public class PKResultBean {
    public int isWinner;
    public int honorNum;
    public int promotion;
    public Prop obtainProp;
    public Prop loseProp;
    public Answer myAnswer;
    public Answer opAnswer;
    public int shieldNum;
    public int strengthNum;

    public static class Prop {
        public int type;
        public int num;
    }

    /**
     * Both answer values are Strings, unlike the int counters of the outer bean.
     */
    public static class Answer {
        public String passNum;
        public String totalSecond;
    }
}

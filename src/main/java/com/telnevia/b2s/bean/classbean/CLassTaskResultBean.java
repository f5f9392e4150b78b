/*
 * Scoring result made of one int per scoring point and a double total.
 */
package com.telnevia.b2s.bean.classbean;

public class CLassTaskResultBean {
    public int[] scores; //Python返回的每个得分点，单个评估的分数
    public double total;
}

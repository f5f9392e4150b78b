/*
 * Holds two float arrays, named for x and y values.
 */
package com.telnevia.b2s.bean.game;

public class TranArray {


    public float[] mX1;
    public float[] mY1;


}

/*
 * A mutable holder for three ints and an array of longs.
 */
package com.telnevia.talkcore.payload;

public class IntLongBundle {

    public int first;

    public int second;

    public int third;

    public long[] values;

}

/*
 * A mutable holder for three public String fields, first to third.
 */
package com.telnevia.talkcore.payload;

public class StringTriple {

    public String first, second, third;
}

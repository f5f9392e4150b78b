/*
 * Holds three fixed string keys, each starting with CK_.
 */
package com.telnevia.b2s.config;

public interface ClickKeys {
	String SELL_KEY = "CK_INDEX_SELL";
	String ACTIVITY_KEY = "CK_INDEX_ACTIVITY";
	String COURSE_TRAIL_KEY = "CK_COURSE_TRAIL";
}

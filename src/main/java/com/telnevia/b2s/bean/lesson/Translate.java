/*
 * Holds a translation result: an error code, the query and an array of translated strings.
 */
package com.telnevia.b2s.bean.lesson;

/**
 * 测评翻译
 *
 */
public class Translate {
   
	public String errorCode;
	public String query;
	public String[] translation;
	public String remindMsg;// 剩余免费次数
}

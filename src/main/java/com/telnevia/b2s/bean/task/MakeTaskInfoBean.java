/*
 * Wraps a single int field, type, with no other state.
 */
package com.telnevia.b2s.bean.task;

public class MakeTaskInfoBean {

	public int type;	//是否开通

}

/*
 * Holds English name choices in separate man and woman lists, each entry pairing a zh and an en
 * string.
 */
package com.telnevia.b2s.bean.account;

import java.util.List;

/**英语名*/
public class EnglishNameBean {

	public static class NameBean{
		public String zh;
		public String en;
	}

	public List<NameBean> man;
	public List<NameBean> woman;
}

/*
 * A list of gift categories, each with a title, a packageId, a description and a cover image.
 */
package com.telnevia.b2s.bean.account;

import java.util.ArrayList;

public class MyGiftTypeBean {

	public static class GiftTypeBean{
		public String title;
		public String packageId;
		public String desc;
		public String coverImg;
	}

	public ArrayList<GiftTypeBean> list;

}
